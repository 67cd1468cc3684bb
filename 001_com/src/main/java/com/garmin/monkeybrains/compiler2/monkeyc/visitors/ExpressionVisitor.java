/*
 * Turns parsed expression trees into text assembler instructions and returns, for each visited
 * node, the name of the register holding its value, or null when no value is produced. All
 * instructions, labels, registers and debug records go through the shared SyntaxAnalyzer, and
 * locals and recorded type narrowings come from the LocalsSymbolTable. Boolean operators and the
 * ternary form short-circuit with labels, pushes and phi merges. When V2 opcodes are enabled, the
 * true and false labels of an enclosing test travel on two stacks, so nested && and || can branch
 * straight to them. Each expression also builds a TypeSubstitution, which callers read after
 * visitExpression returns and which is pushed onto the locals table while guarded operands are
 * visited.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.connectiq.common.monkeyc.AssemblerOpcode;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.SyntaxAnalyzer;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.monkeyc.LocalsSymbolTable;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution.TypeSubstitution;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution.TypeSubstitutionNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * Each visit method emits code as a side effect and returns a register name. Instances hold
 * per-expression state (label stacks, current substitution, whether a value is wanted), so one
 * visitor should not be used from more than one place at the same time.
 */
public class ExpressionVisitor extends MonkeyC2020BaseVisitor<String> {

  /**
   * Maps operator source text to the assembler mnemonic placed in the emitted instruction. Both
   * spellings of the logical operators ("&&"/"and", "||"/"or") map to the same mnemonic.
   */
  private static final Map<String, String> sOperationMap = new HashMap<>();
  static {
    sOperationMap.put("==", "eq");
    sOperationMap.put("<", "lt");
    sOperationMap.put("<=", "lte");
    sOperationMap.put(">", "gt");
    sOperationMap.put(">=", "gte");
    sOperationMap.put("!=", "ne");
    sOperationMap.put("+", "add");
    sOperationMap.put("-", "sub");
    sOperationMap.put("*", "mul");
    sOperationMap.put("/", "div");
    sOperationMap.put("<<", "shl");
    sOperationMap.put(">>", "shr");
    sOperationMap.put("%", "mod");
    sOperationMap.put("^", "xor");
    sOperationMap.put("~", "compl");
    sOperationMap.put("&", "bitand");
    sOperationMap.put("&&", "and");
    sOperationMap.put("and", "and");
    sOperationMap.put("|", "bitor");
    sOperationMap.put("||", "or");
    sOperationMap.put("or", "or");
    sOperationMap.put("instanceof", "isa");
    sOperationMap.put("has", "canhazplz");
    sOperationMap.put("!", "not");
  }

  /**
   * Reported through the compiler context whenever an expression that only yields a value is
   * visited while no value is wanted. That visit then returns null instead of a register.
   */
  public static final String ERROR_UNUSED_EXPRESSION = "The result of this expression is not used.";
  /**
   * Suffixes appended to a label base from newLabel, so the begin, true, false and end points of
   * one construct share a common prefix.
   */
  public static final String LABEL_END = "_end";
  public static final String LABEL_FALSE = "_false";
  public static final String LABEL_TRUE = "_true";
  public static final String LABEL_ELSE_FALSE = "_else_false";

  private final SyntaxAnalyzer mAnalyzer;
  private final LocalsSymbolTable mLocals;
  private final LocalTypeSubstitutionExpressionVisitor mTypeExpressionVisitor;
  /**
   * Read once from the analyzer at construction. When set, the label stacks are never pushed, and
   * every && and || falls back to the dup/branch/phi form.
   */
  private final boolean mDisableV2Opcodes;
  /**
   * Innermost-last stacks of branch targets for the test being evaluated; peek() gives the label
   * that && and || jump to when they short-circuit. They are cleared around arithmetic, comparison
   * and factor operands and restored afterwards.
   */
  private final Stack<String> mTrueLabels;
  private final Stack<String> mFalseLabels;
  /**
   * Narrowing proven by the most recently visited expression. It is reset to EMPTY at every
   * visitExpression call and then replaced or wrapped as operators are visited.
   */
  private TypeSubstitution mCurSubstitution;
  /**
   * Whether the current expression's value is consumed. When false, value-only constructs report
   * ERROR_UNUSED_EXPRESSION, and calls are emitted without storing their result.
   */
  private boolean mReturnValue;

  /**
   * Defaults to wanting the expression's value.
   */
  public ExpressionVisitor(SyntaxAnalyzer analyzer, LocalsSymbolTable locals) {
    this(analyzer, locals, true);
  }

  public ExpressionVisitor(
      SyntaxAnalyzer context, LocalsSymbolTable locals, boolean ret) {
    mAnalyzer = context;
    mLocals = locals;
    mTypeExpressionVisitor = new LocalTypeSubstitutionExpressionVisitor(locals);
    mReturnValue = ret;
    mCurSubstitution = TypeSubstitution.EMPTY;
    // The label stacks start empty, so a top-level && or || uses the dup/phi form unless a caller
    // passes labels to visitExpression.
    mDisableV2Opcodes = context.disableV2Opcodes();
    mTrueLabels = new Stack<>();
    mFalseLabels = new Stack<>();
  }

  private String newRegister() {
    return mAnalyzer.newRegister();
  }

  private String newLabel(ParserRuleContext ctx) {
    return mAnalyzer.newLabel(ctx);
  }

  /**
   * The analyzer receives each instruction with a trailing semicolon added here.
   */
  private void emitCode(String operation) {
    mAnalyzer.emit(operation + ";");
  }

  private void emitLabel(String label) {
    mAnalyzer.emitLabel(label);
  }

  /**
   * Throws CompilerException for any operator text not in sOperationMap. For example, "<=" yields
   * "lte", and "**" throws.
   */
  public static String mapToOpcode(String operation) {
    if (sOperationMap.containsKey(operation)) {
      return sOperationMap.get(operation);
    } else {
      throw new CompilerException("No operation defined for " + operation);
    }
  }

  /**
   * Holds the result of the last visitExpression call on this instance. Read it before visiting
   * another expression, because the next visit resets it.
   */
  public TypeSubstitution getExpressionSubstitution() {
    return mCurSubstitution;
  }

  /**
   * Builds "invoke <object> <symbol>(<args>)", where symbol is normally the register returned by
   * emitMethodLookup. With needResult it emits "R = invoke ..." into a fresh register R and
   * returns R; without it the bare statement is emitted and null is returned, so callers must not
   * use the result.
   */
  private String createInvocation(
      String object,
      String symbol,
      MonkeyC2020Parser.InvocationContext ctx,
      boolean needResult) {
    StringBuilder statement = new StringBuilder(String.format("invoke %s %s(", object, symbol));
    if (ctx.expression != null) {
      statement.append(createArguments(ctx.expression()));
    }
    statement.append(")");

    // Member narrowings are cleared on every invocation, after the argument code has been emitted
    // but before the call instruction itself, so narrowings recorded before a call are not applied
    // to member reads after it.
    mLocals.clearMemberSubstitutions();

    if (needResult) {
      final String register = newRegister();
      emitCode(register + " = " + statement.toString());
      return register;
    } else {
      emitCode(statement.toString());
      return null;
    }
  }

  /**
   * Arguments are visited left to right by a separate visitor that always wants values. This gives
   * each argument its own empty label stacks and substitution, and leaves this visitor's
   * mCurSubstitution unchanged. The result is the comma-joined list of argument registers, for
   * example "R1, R2"; an empty list yields "".
   */
  private String createArguments(List<MonkeyC2020Parser.ExpressionContext> args) {
    StringBuilder statement = new StringBuilder();
    ExpressionVisitor expParser =
        new ExpressionVisitor(mAnalyzer, mLocals, true);

    boolean first = true;
    for (MonkeyC2020Parser.ExpressionContext arg : args) {
      if (first) {
        first = false;
      } else {
        statement.append(", ");
      }
      statement.append(expParser.visitExpression(arg));
    }
    return statement.toString();
  }

  private String emitSelf() {
    return emitSelf(null);
  }

  /**
   * Emits "R = self" into a fresh register. When a source context is given, a debug record ties
   * the source text to that register.
   */
  private String emitSelf(MonkeyC2020Parser.SelfContext ctx) {
    String result = newRegister();
    emitCode(String.format("%s = %s", result, "self"));
    if (ctx != null) {
      mAnalyzer.emitInfo(ctx.getText(), result, ctx.start);
    }
    return result;
  }

  /**
   * Emits "R = <GETV opcode> function <object> :<symbol>" to fetch a callable member. When
   * inNewLvalue is set, " ?" is inserted after "function", which marks the class reference used by
   * newc. checkIfMeSelf and the debug record are issued before the instruction.
   */
  private String emitMethodLookup(
      String object, Token start, String symbol, boolean inNewLvalue, FileInfo info) {
    String result = newRegister();
    mAnalyzer.checkIfMeSelf(symbol, info, false);
    mAnalyzer.emitInfo(symbol, result, start);
    String newLvalueStr = inNewLvalue ? " ?" : "";
    emitCode(String.format("%s = %s function%s %s :%s",
        result,
        AssemblerOpcode.GETV.getOpcodeId(),
        newLvalueStr,
        object, symbol));
    return result;
  }

  /**
   * A positive entry number gives a versioned local name: for example, local "count" with entry 3
   * becomes "%count.3". Otherwise the bare "%name" is used, with "me" rewritten to "%self".
   */
  private String getLocalsRegister(String localName) {
    int localNum = mLocals.getEntry(localName);
    if (localNum > 0) {
      return "%" + localName + "." + localNum;
    } else {
      if (localName.equals("me")) {
        localName = "self";
      }
      return "%" + localName;
    }
  }

  /**
   * Consumes the collected dotted path: the list is mutated (its last element is removed, and in
   * the long case so is the first). For path A.B.C, if "A.B.C" does not resolve, the code emits
   * get A into r1, get B from r1 into r2, and get C from r2 into r3, and returns r3. If the path
   * does resolve, a single module load into the first register is used.
   */
  private String emitToyboxModule(
      List<MonkeyC2020Parser.SymbolReferenceContext> symbols, String module, FileInfo info) {
    String result = newRegister();

    final MonkeyC2020Parser.SymbolReferenceContext last = symbols.remove(symbols.size() - 1);
    String toyboxModule = mAnalyzer.resolveModuleId(module);
    // When the collected path resolves to a module id, one module load replaces the whole path.
    if (toyboxModule != null) {
      // The first symbol's text and token are used for the debug record, even though the module id
      // covers the whole path.
      final MonkeyC2020Parser.SymbolReferenceContext symbol = symbols.get(0);
      mAnalyzer.emitGetModule(toyboxModule, result, symbol.getText(), symbol.start);
      return result;
    } else if (symbols.isEmpty()) {
      // Only a single symbol was collected, so it is fetched directly.
      emitGet(last.getText(), info, result, null, last.start);
      return result;
    } else {
      // Here at least two symbols were collected: the head is fetched without an object, and each
      // later one is fetched from the previous register.
      final MonkeyC2020Parser.SymbolReferenceContext symbolCtx = symbols.remove(0);
      emitGet(symbolCtx.getText(), info, result, null, symbolCtx.start);

      // emit the gets for all the toybox stored stuff.
      for (final MonkeyC2020Parser.SymbolReferenceContext object : symbols) {
        final String tmp = newRegister();
        emitGet(object.getText(), info, tmp, result, object.start);
        result = tmp;
      }
    }

    // finally emit the last of them
    final String tmp = newRegister();
    emitGet(last.getText(), info, tmp, result, last.start);
    result = tmp;

    return result;
  }

  @Override
  public String visitLvalue(MonkeyC2020Parser.LvalueContext ctx) {
    return visitLvalue(ctx, false);
  }

  /**
   * Evaluates an assignable chain in two phases. First the base (optional $ prefix plus symbol or
   * call, object creation, or self), with an optional cast; then each extension (.call(), [index],
   * .member) in turn, with each step's result register becoming the receiver of the next. With
   * inNewLvalue set, a trailing .member is looked up as a function so the chain can name a class
   * for newc.
   */
  public String visitLvalue(MonkeyC2020Parser.LvalueContext ctx, boolean inNewLvalue) {
    FileInfo info = new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine());

    // register for invocations with an lvalueextension, includes objectcreation
    String lregister = newRegister();

    // result of stuff
    String result = newRegister();

    // storage if we are handling some toybox stuff.
    List<MonkeyC2020Parser.SymbolReferenceContext> toyboxSymbols = null;
    String toyboxString = null;

    // was the previous part of the lvalue "self"
    boolean prevSelf = false;

    // do we just have a symbolReference, if so return a lget resultstr
    if (ctx.symbolReference() != null) {
      String object = null;
      String symbol = ctx.symbolReference().getText();

      // The $ prefix loads the "$" module into a register, which becomes the object for the call
      // or get that follows.
      if (ctx.BLING() != null) {
        object = newRegister();
        emitGetModule("$", object, ctx.BLING().getSymbol());
      }

      if (ctx.invocation() != null) {
        if (object == null) {
          object = "self";
        }
        lregister =
            emitMethodLookup(
                object, ctx.symbolReference().start, symbol, inNewLvalue, info);
        // A call on the base keeps its result only if the caller wants a value or an extension
        // follows, since a following extension uses the result as its receiver.
        boolean needsReturn = mReturnValue;

        if (ctx.lvalueExtension() != null) {
          needsReturn = true;
        }

        result = createInvocation(object, lregister, ctx.invocation(), needsReturn);
      } else if (mLocals.hasEntry(symbol)) {
        result = visitSymbol(ctx.symbolReference().start, symbol, object);
      } else {
        String module = mAnalyzer.resolveModuleId(symbol);
        if (module != null) {
          mAnalyzer.emitGetModule(module, result, symbol, ctx.symbolReference().start);
        } else if (symbol.equals(NamespaceId.TOYBOX.getLastModule())) {
          toyboxSymbols = new ArrayList<>();
          toyboxSymbols.add(ctx.symbolReference());
          toyboxString = ctx.symbolReference().getText();
        } else {
          result = visitSymbol(ctx.symbolReference().start, symbol, object);
        }
      }
    } else if (ctx.objectCreation() != null) {
      result = visitObjectCreation(ctx.objectCreation(), true);
    } else if (ctx.self() != null) {
      result = emitSelf(ctx.self());
      prevSelf = true;
    } else {
      throw new CompilerException("Cannot parse unsupported lvalue '" + ctx.getText() + "'.");
    }

    // A type declaration on the base becomes "R = as <base> <type>", and the type's symbol tokens
    // are recorded against R when the TypeVisitor reports any.
    if (ctx.typedecl() != null) {
      MonkeyC2020Parser.TypedeclContext typeCtx = ctx.typedecl();
      String type = null;
      List<Token> typeSymbols = null;
      List<Token> constSymbols = null;

      if (typeCtx.polyType() == null) {
        // Only the polyType form of a type declaration is handled; anything else aborts
        // compilation.
        throw new CompilerException("Cannot parse unsupported term '" + typeCtx.getText() + "'.");
      }

      TypeVisitor typeVisitor = new TypeVisitor();
      type = typeVisitor.visitPolyType(typeCtx.polyType());
      typeSymbols = typeVisitor.getSymbolTokens();
      constSymbols = typeVisitor.getSymbolConstantTokens();

      final String tmp = newRegister();
      emitCode(String.format("%s = as %s %s", tmp, result, type));

      if (typeSymbols != null) {
        mAnalyzer.emitInfo(tmp, typeSymbols, constSymbols);
      }
      result = tmp;
    }

    for (MonkeyC2020Parser.LvalueExtensionContext cur = ctx.lvalueExtension();
        cur != null;
        cur = cur.lvalueExtension()) {
      // A pending dotted path is flushed before it is called, so the method lookup receives a real
      // object register.
      if (cur.invocation() != null) {
        // we have an invocation for classes from this module.
        if (toyboxSymbols != null) {
          result = emitToyboxModule(toyboxSymbols, toyboxString, info);
          toyboxSymbols = null;
        }

        MonkeyC2020Parser.SymbolReferenceContext symbolCtx = cur.symbolReference();
        lregister = emitMethodLookup(result, symbolCtx.start, symbolCtx.getText(), inNewLvalue, info);
        // As with the base, an intermediate call must keep its result because the next extension
        // uses it as the receiver.
        boolean needsReturn = mReturnValue;

        if (cur.lvalueExtension() != null) {
          needsReturn = true;
        }
        result = createInvocation(result, lregister, cur.invocation(), needsReturn);
      } else if (cur.expression() != null) {
        if (toyboxSymbols != null) {
          result = emitToyboxModule(toyboxSymbols, toyboxString, info);
          toyboxSymbols = null;
        }
        // The index is always evaluated for its value, and then "R = agetv <object> <index>" reads
        // the element.
        lregister = visitExpression(cur.expression(), true);
        final String tmp = newRegister();
        emitCode(String.format("%s = agetv %s %s", tmp, result, lregister));
        result = tmp;
      } else if (cur.symbolReference() != null) {
        String symbol = cur.symbolReference().getText();

        if (toyboxSymbols != null) {
          toyboxSymbols.add(cur.symbolReference());
          toyboxString += "." + symbol;
        } else if (inNewLvalue && cur.lvalueExtension() == null) {
          // must get the method here
          final String tmp = emitMethodLookup(result, cur.symbolReference().start, symbol, inNewLvalue, info);
          result = tmp;
        } else {
          final String tmp = newRegister();
          emitGet(symbol, info, tmp, result, cur.symbolReference().start);
          result = tmp;

          if (prevSelf) {
            result = addSubstitutions(symbol, TypeSubstitution.VariableScope.MEMBER, result);
          }
        }
      } else {
        throw new CompilerException(
            "Cannot parse unsupported lvalue extension '" + cur.getText() + "'.");
      }
      prevSelf = false;
    }

    // A chain that ends while still collecting a dotted path is resolved here, so the returned
    // register always holds the loaded value.
    if (toyboxSymbols != null) {
      result = emitToyboxModule(toyboxSymbols, toyboxString, info);
    }

    return result;
  }

  @Override
  public String visitLiteral(MonkeyC2020Parser.LiteralContext ctx) {
    return visitLiteral(ctx, null);
  }

  /**
   * The sign is used only for integer and float literals, where it is written in front of the
   * literal text: sign "-" with text "5" emits "R = -5". Symbol constants, symbol references and
   * self return their own registers, and the sign is ignored for them.
   */
  public String visitLiteral(MonkeyC2020Parser.LiteralContext ctx, String sign) {
    String result = newRegister();
    if (ctx.symbolConstant() != null) {
      return visitSymbolConstant(ctx.symbolConstant());
    } else if (ctx.symbolReference() != null) {
      return visitSymbolReference(ctx.symbolReference());
    } else if (ctx.self() != null) {
      return emitSelf(ctx.self());
    } else if (ctx.BLING() != null) {
      // load $ ?
      emitGetModule("$", result, ctx.BLING().getSymbol());
    } else if (ctx.integerLiteral() != null || ctx.floatLiteral() != null) {
      sign = sign == null ? "" : sign;
      emitCode(String.format("%s = %s%s", result, sign, ctx.getText()));
    } else {
      emitCode(String.format("%s = %s", result, ctx.getText()));
    }
    return result;
  }

  @Override
  public String visitExpression(MonkeyC2020Parser.ExpressionContext ctx) {
    // Uses the visitor's current setting for whether the value is wanted.
    return visitExpression(ctx, mReturnValue);
  }

  public String visitExpression(MonkeyC2020Parser.ExpressionContext ctx, boolean returnValue) {
    return visitExpression(ctx, returnValue, null, null);
  }

  public String visitExpression(
      MonkeyC2020Parser.ExpressionContext ctx, String trueLabel, String falseLabel) {
    return visitExpression(ctx, mReturnValue, trueLabel, falseLabel);
  }

  /**
   * Temporarily replaces mReturnValue with returnValue and restores it before returning, so nested
   * visits can demand or discard values without affecting the caller. Labels are pushed only when
   * both are non-null and V2 opcodes are enabled; otherwise they are ignored and short-circuit
   * operators produce values.
   */
  public String visitExpression(
      MonkeyC2020Parser.ExpressionContext ctx,
      boolean returnValue,
      String trueLabel,
      String falseLabel) {
    boolean captureReturn = mReturnValue;
    mReturnValue = returnValue;

    boolean hasLabels = false;
    if (!mDisableV2Opcodes) {
      hasLabels = trueLabel != null && falseLabel != null;
    }

    if (hasLabels) {
      // Encode our bool states for the operation here to use to decide how to
      // generate the booleans
      mTrueLabels.push(trueLabel);
      mFalseLabels.push(falseLabel);
    }

    // Reset before evaluation so that getExpressionSubstitution afterwards reflects only this
    // expression.
    mCurSubstitution = TypeSubstitution.EMPTY;
    String result = getExpressionRegister(ctx);

    // Popped in the same order they were pushed, so labels from enclosing expressions remain on
    // the stacks when this visit ends.
    if (hasLabels) {
      mTrueLabels.pop();
      mFalseLabels.pop();
    }

    mReturnValue = captureReturn;
    return result;
  }

  /**
   * Dispatches on the grammar shape without resetting mCurSubstitution or mReturnValue, so the
   * visit methods it calls share the caller's state. The ternary, ||, && and parenthesis cases
   * keep the label stacks; all other shapes hide them.
   */
  public String getExpressionRegister(MonkeyC2020Parser.ExpressionContext ctx) {
    if (ctx.QUESTION() != null) {
      return visitConditionalExpression(ctx);
    } else if (ctx.orOps() != null) {
      return visitConditionalOrExpression(ctx);
    } else if (ctx.andOps() != null) {
      return visitConditionalAndExpression(ctx);
    } else if (ctx.LPAREN() != null && ctx.RPAREN() != null) {
      // A parenthesised expression must contain exactly one inner expression. Its narrowing is
      // wrapped in a PARENTHESIS node so it stays grouped when combined with neighbouring
      // operators.
      List<MonkeyC2020Parser.ExpressionContext> expressions = ctx.expression();
      if (expressions.size() != 1) {
        throw new CompilerException(
            "Cannot parse unsupported expression '" + ctx.getText() + "'.");
      }
      String reg = getExpressionRegister(expressions.get(0));
      // update our substitution for the parenthesis
      mCurSubstitution =
          new TypeSubstitutionNode(TypeSubstitutionNode.Operation.PARENTHESIS, mCurSubstitution);
      return reg;
    } else {
      // The branch labels are hidden from the sub-expressions visited here and
      // restored afterwards
      Stack<String> trueLabels = (Stack<String>) mTrueLabels.clone();
      Stack<String> falseLabels = (Stack<String>) mFalseLabels.clone();
      mTrueLabels.clear();
      mFalseLabels.clear();

      String result = null;
      if (ctx.expressionOps() != null) {
        result = visitEqualityExpression(ctx);
      } else if (ctx.simpleExpressionOps() != null) {
        result = visitSimpleExpression(ctx);
      } else if (ctx.termOps() != null) {
        result = visitTerm(ctx);
      } else if (ctx.factor() != null) {
        result = visitFactor(ctx.factor());
      } else {
        throw new CompilerException(
            "Cannot parse unsupported expression '" + ctx.getText() + "'.");
      }

      mTrueLabels.addAll(trueLabels);
      mFalseLabels.addAll(falseLabels);

      return result;
    }
  }

  /**
   * Lays out begin, true, false and end labels around the test. The test branches to the false
   * label with bf, each branch pushes its value, and a phi merges four inputs: the test register
   * at begin, the true value, the false value, and the result at end. With no value wanted, the
   * unused-expression error is reported and null is returned.
   */
  public String visitConditionalExpression(MonkeyC2020Parser.ExpressionContext ctx) {
    if (!mReturnValue) {
      FileInfo info = new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine());
      mAnalyzer.getCompilerContext().addError(info, ERROR_UNUSED_EXPRESSION);
      return null;
    } else {
      List<MonkeyC2020Parser.ExpressionContext> test = ctx.expression();
      if (test.size() != 1) {
        throw new CompilerException(
            "Cannot parse unsupported conditional expression '" + ctx.getText() + "'.");
      }
      List<MonkeyC2020Parser.ExpressionContext> expressions = ctx.ternaryExpressionRest().expression();
      if (expressions.size() != 2) {
        throw new CompilerException(
            "Cannot parse unsupported conditional expression '" + ctx.getText() + "'.");
      }
      String labelBase = newLabel(ctx);
      String beginLabel = labelBase + "_begin";
      String trueLabel = labelBase + LABEL_TRUE;
      String falseLabel = labelBase + LABEL_FALSE;
      String endLabel = labelBase + LABEL_END;

      // While the test is evaluated, a && or || inside it can branch directly to this ternary's
      // true and false labels.
      if (!mDisableV2Opcodes) {
        mTrueLabels.push(trueLabel);
        mFalseLabels.push(falseLabel);
      }

      String testCase;
      String trueCase, falseCase, result;

      // test case
      emitLabel(beginLabel);
      testCase = getExpressionRegister(test.get(0));
      emitCode(String.format("bf %s @%s", testCase, falseLabel));
      TypeSubstitution substitutions = mCurSubstitution;
      // The true branch is visited with the test's narrowing active, because it runs only when the
      // test held.
      mLocals.push(substitutions);

      // TRUE
      emitLabel(trueLabel);
      // Popped before the true branch so that boolean operators inside the branch values do not
      // jump to this ternary's labels.
      if (!mDisableV2Opcodes) {
        mTrueLabels.pop();
        mFalseLabels.pop();
      }
      trueCase = visitExpression(expressions.get(0));
      emitCode("push " + trueCase);
      emitCode("goto @" + endLabel);
      // The true branch's narrowing is removed before the false branch, whose narrowing is pushed
      // next.
      mLocals.pop();

      // FALSE
      emitLabel(falseLabel);
      // The false branch runs only when the test failed, so it is visited under the negation of
      // the parenthesised test narrowing. That narrowing stays pushed until after the end label.
      TypeSubstitution negations =
          new TypeSubstitutionNode(TypeSubstitutionNode.Operation.PARENTHESIS, substitutions);
      mLocals.push(TypeSubstitutionNode.createNegatedTypeSubstitution(negations));
      falseCase = getExpressionRegister(expressions.get(1));
      emitCode("push " + falseCase);

      // END
      emitLabel(endLabel);
      mLocals.pop();

      result = newRegister();

      emitCode(
          String.format(
              "%s = phi [%s @%s] [%s @%s] [%s @%s] [%s @%s]",
              result,
              testCase,
              beginLabel,
              trueCase,
              trueLabel,
              falseCase,
              falseLabel,
              result,
              endLabel));

      return result;
    }
  }

  public String visitConditionalOrExpression(MonkeyC2020Parser.ExpressionContext ctx) {
    if (!mReturnValue) {
      FileInfo info = new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine());
      mAnalyzer.getCompilerContext().addError(info, ERROR_UNUSED_EXPRESSION);
      return null;
    } else {
      List<MonkeyC2020Parser.ExpressionContext> expCtx = ctx.expression();

      if (expCtx.size() != 2) {
        throw new CompilerException(
            "Cannot parse unsupported conditional or expression '" + ctx.getText() + "'.");
      }

      // The shared label base comes from the right operand and the begin label from the whole
      // expression, so the false and end labels of nested operators stay distinct.
      String labelBase = newLabel(expCtx.get(1));
      String beginLabel = newLabel(ctx) + "_begin";
      String falseLabel = labelBase + LABEL_FALSE;
      String endLabel = labelBase + LABEL_END;

      emitLabel(beginLabel);

      // Enclosing labels are used only when both stacks are non-empty, which happens only when an
      // enclosing test supplied them through visitExpression or a ternary.
      boolean hasLabels =
          (!mDisableV2Opcodes) && (!mFalseLabels.isEmpty()) && (!mTrueLabels.isEmpty());
      if (hasLabels) {
        // Pushing this false label makes an && nested in the left operand jump to the right
        // operand when it fails, rather than to the outer false target.
        mFalseLabels.push(falseLabel);
      }
      String lregister = getExpressionRegister(expCtx.get(0));
      // The left narrowing is saved and mCurSubstitution cleared so that the right operand starts
      // from EMPTY; the two are combined with OR at the end.
      final TypeSubstitution leftSubs = mCurSubstitution;
      mCurSubstitution = TypeSubstitution.EMPTY;
      String dupRegister = lregister;

      // TRUE label, skip the rest
      if (hasLabels) {
        emitCode(String.format("bt %s @%s", lregister, mTrueLabels.peek()));
      } else {
        // The left value is duplicated so the branch consumes the copy, while the original
        // register remains available as the or operand.
        dupRegister = newRegister();
        emitCode(String.format("%s = dup %s", dupRegister, lregister));
        emitCode(String.format("bt %s @%s", dupRegister, endLabel));
      }

      // FALSE label
      emitLabel(falseLabel);
      if (hasLabels) {
        mFalseLabels.pop();
      }
      String opcode = null;
      String op = null;
      String tmp = null;

      if (ctx.orOps() != null) {
        op = ctx.orOps().getText();
        opcode = mapToOpcode(op);
      } else {
        throw new CompilerException(
            "Cannot parse unsupported conditional or expression '" + ctx.getText() + "'.");
      }

      // We can only visit the right now, because if the left is false, we
      // want to remove the negated type substitutions on the right
      TypeSubstitution negations =
          new TypeSubstitutionNode(TypeSubstitutionNode.Operation.PARENTHESIS, leftSubs);
      mLocals.push(
          TypeSubstitutionNode.createNegatedTypeSubstitution(
              negations));
      String rregister = getExpressionRegister(expCtx.get(1));
      mLocals.pop();

      tmp = rregister;
      if (!hasLabels) {
        tmp = newRegister();
        emitCode(String.format("%s = %s %s %s", tmp, opcode, lregister, rregister));
      }

      emitCode("push " + tmp);

      // END label
      emitLabel(endLabel);
      final String result = newRegister();
      emitCode(
          String.format(
              "%s = phi [%s @%s] [%s @%s] [%s @%s]",
              result, dupRegister, beginLabel, tmp, falseLabel, result, endLabel));

      // The resulting narrowing is an OR node of the left and right narrowings.
      mCurSubstitution =
          new TypeSubstitutionNode(TypeSubstitutionNode.Operation.OR, leftSubs, mCurSubstitution);

      return result;
    }
  }

  /**
   * Mirrors the || form with the roles swapped. A false left side skips to the end label (or, with
   * enclosing labels, to the outer false label). The right operand is evaluated only when the left
   * held, and the combined value is "and left right" in the no-label form.
   */
  public String visitConditionalAndExpression(MonkeyC2020Parser.ExpressionContext ctx) {
    if (!mReturnValue) {
      FileInfo info = new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine());
      mAnalyzer.getCompilerContext().addError(info, ERROR_UNUSED_EXPRESSION);
      return null;
    } else {
      List<MonkeyC2020Parser.ExpressionContext> expCtx = ctx.expression();

      if (expCtx.size() != 2) {
        throw new CompilerException(
            "Cannot parse unsupported conditional and expression '" + ctx.getText() + "'.");
      }

      String labelBase = newLabel(expCtx.get(1));
      String beginLabel = newLabel(ctx) + "_begin";
      String trueLabel = labelBase + LABEL_TRUE;
      String endLabel = labelBase + LABEL_END;

      emitLabel(beginLabel);

      boolean hasLabels = (!mDisableV2Opcodes) && (!mFalseLabels.isEmpty()) && (!mTrueLabels.isEmpty());
      if (hasLabels) {
        // Pushing this true label makes a || nested in the left operand jump to the right operand
        // when it succeeds, rather than to the outer true target.
        mTrueLabels.push(trueLabel);
      }
      String lregister = getExpressionRegister(expCtx.get(0));
      final TypeSubstitution leftSubs = mCurSubstitution;
      mCurSubstitution = TypeSubstitution.EMPTY;
      String dupRegister = lregister;

      // FALSE label, skip the rest
      if (hasLabels) {
        emitCode(String.format("bf %s @%s", lregister, mFalseLabels.peek()));
      } else {
        dupRegister = newRegister();
        emitCode(String.format("%s = dup %s", dupRegister, lregister));
        emitCode(String.format("bf %s @%s", dupRegister, endLabel));
      }

      // TRUE label
      emitLabel(trueLabel);
      if (hasLabels) {
        mTrueLabels.pop();
      }
      String opcode = null;
      String op = null;
      String tmp = null;

      if (ctx.andOps() != null) {
        op = ctx.andOps().getText();
        opcode = mapToOpcode(op);
      } else {
        throw new CompilerException(
            "Cannot parse unsupported conditional and expression '" + ctx.getText() + "'.");
      }

      // We can only visit the right now, because if the left is false, we
      // don't care about what we could have done on the right
      mLocals.push(leftSubs);
      String rregister = getExpressionRegister(expCtx.get(1));
      mLocals.pop();

      tmp = rregister;
      if (!hasLabels) {
        tmp = newRegister();
        emitCode(String.format("%s = %s %s %s", tmp, opcode, lregister, rregister));
      }

      emitCode("push " + tmp);

      // END label
      emitLabel(endLabel);
      final String result = newRegister();
      emitCode(
          String.format(
              "%s = phi [%s @%s] [%s @%s] [%s @%s]",
              result, dupRegister, beginLabel, tmp, trueLabel, result, endLabel));

      // The resulting narrowing is an AND node of the left and right narrowings.
      mCurSubstitution =
          new TypeSubstitutionNode(TypeSubstitutionNode.Operation.AND, leftSubs, mCurSubstitution);

      return result;
    }
  }

  /**
   * Evaluates the left operand and then the right one, emits "R = <op> left right", and takes the
   * narrowing from the type substitution visitor for the same parse node. For example, "==" gives
   * "R = eq L R".
   */
  public String visitEqualityExpression(MonkeyC2020Parser.ExpressionContext ctx) {
    if (!mReturnValue) {
      FileInfo info = new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine());
      mAnalyzer.getCompilerContext().addError(info, ERROR_UNUSED_EXPRESSION);
      return null;
    } else {
      List<MonkeyC2020Parser.ExpressionContext> expCtx = ctx.expression();

      if (expCtx.size() != 2) {
        throw new CompilerException(
            "Cannot parse unsupported equality expression '" + ctx.getText() + "'.");
      }

      String lregister = getExpressionRegister(expCtx.get(0));
      String tmp = lregister;
      String rregister = getExpressionRegister(expCtx.get(1));

      String op = ctx.expressionOps().getText();
      String opcode = mapToOpcode(op);

      tmp = newRegister();
      emitCode(String.format("%s = %s %s %s", tmp, opcode, lregister, rregister));
      mCurSubstitution = mTypeExpressionVisitor.visitEqualityExpression(ctx);
      return tmp;
    }
  }

  /**
   * Same scheme as the equality case, for the additive and shift-level operators of
   * simpleExpressionOps.
   */
  public String visitSimpleExpression(MonkeyC2020Parser.ExpressionContext ctx) {
    if (!mReturnValue) {
      FileInfo info = new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine());
      mAnalyzer.getCompilerContext().addError(info, ERROR_UNUSED_EXPRESSION);
      return null;
    } else {
      List<MonkeyC2020Parser.ExpressionContext> expCtx = ctx.expression();

      if (expCtx.size() != 2) {
        throw new CompilerException(
            "Cannot parse unsupported simple expression '" + ctx.getText() + "'.");
      }

      String lregister = getExpressionRegister(expCtx.get(0));
      String tmp = lregister;
      String rregister = getExpressionRegister(expCtx.get(1));

      String op = ctx.simpleExpressionOps().getText();
      String opcode = mapToOpcode(op);

      tmp = newRegister();
      emitCode(String.format("%s = %s %s %s", tmp, opcode, lregister, rregister));
      mCurSubstitution = mTypeExpressionVisitor.visitSimpleExpression(ctx);
      return tmp;
    }
  }

  /**
   * Same scheme as the equality case, for the termOps operators.
   */
  public String visitTerm(MonkeyC2020Parser.ExpressionContext ctx) {
    if (!mReturnValue) {
      FileInfo info = new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine());
      mAnalyzer.getCompilerContext().addError(info, ERROR_UNUSED_EXPRESSION);
      return null;
    } else {
      List<MonkeyC2020Parser.ExpressionContext> expCtx = ctx.expression();

      if (expCtx.size() != 2) {
        throw new CompilerException(
            "Cannot parse unsupported term expression '" + ctx.getText() + "'.");
      }

      String lregister = getExpressionRegister(expCtx.get(0));
      String tmp = lregister;
      String rregister = getExpressionRegister(expCtx.get(1));

      String op = ctx.termOps().getText();
      String opcode = mapToOpcode(op);

      tmp = newRegister();
      emitCode(String.format("%s = %s %s %s", tmp, opcode, lregister, rregister));
      mCurSubstitution = mTypeExpressionVisitor.visitTerm(ctx);
      return tmp;
    }
  }

  @Override
  public String visitFactor(MonkeyC2020Parser.FactorContext ctx) {
    FileInfo info = new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine());
    String sign = null;

    if (ctx.sign() != null) {
      sign = ctx.sign().getText();
    }

    MonkeyC2020Parser.PrimaryContext pCtx = ctx.primary();
    MonkeyC2020Parser.PrimaryFirstContext pFirstCtx = pCtx.primaryFirst();
    List<MonkeyC2020Parser.PrimarySuffixContext> pSuffixCtx = pCtx.primarySuffix();

    MonkeyC2020Parser.PrimarySuffixContext lastSuffix = null;
    if (pSuffixCtx.size() > 0) {
      lastSuffix = pSuffixCtx.get(pSuffixCtx.size() - 1);
    }

    // The unused check accepts only factors whose final step is a call or an object creation. Any
    // other factor visited without a wanted value reports an error and returns null, and no code
    // for it is emitted.
    if (((lastSuffix != null && lastSuffix.invocation() == null)
            || (lastSuffix == null
                && pFirstCtx.invocation() == null
                && (pFirstCtx.creation() == null || pFirstCtx.creation().objectCreation() == null)))
        && !mReturnValue) {
      mAnalyzer.getCompilerContext().addError(info, ERROR_UNUSED_EXPRESSION);
      return null;
    }

    String register = visitPrimary(pCtx, sign);
    String result = register;

    // A bare numeric literal already had the sign written into its text by visitLiteral, so the
    // sign is cleared to avoid emitting a second negation.
    if (lastSuffix == null && pFirstCtx.literal() != null) {
      MonkeyC2020Parser.LiteralContext lCtx = pFirstCtx.literal();
      if (lCtx.integerLiteral() != null || lCtx.floatLiteral() != null) {
        sign = null;
      }
    }

    if (sign != null) {
      if (!mReturnValue) {
        mAnalyzer.getCompilerContext().addError(info, ERROR_UNUSED_EXPRESSION);
        return null;
      }
      if (sign.equals("-")) {
        result = newRegister();
        // Negation is emitted as subtraction from zero, for example "R = sub 0 X".
        emitCode(String.format("%s = sub 0 %s", result, register));
      }
    } else if (ctx.factorPrefix() != null) {
      List<MonkeyC2020Parser.FactorPrefixContext> prefixCtx = ctx.factorPrefix();
      // Prefixes are applied from the innermost outwards: for !~x, compl is emitted first and not
      // second. Each "!" negates the current narrowing.
      for (int i = prefixCtx.size() - 1; i >= 0; i--) {
        if (!mReturnValue) {
          mAnalyzer.getCompilerContext().addError(info, ERROR_UNUSED_EXPRESSION);
          return null;
        }
        String opText = prefixCtx.get(i).getText();
        String op = mapToOpcode(opText);

        // Our substitution here is going to negate our current state, the parser will right now
        // do a traversal of the expression to get the substitutions, and we only care about the
        // top most not that this is modifying here.
        if (opText.equals("!")) {
          mCurSubstitution = TypeSubstitutionNode.createNegatedTypeSubstitution(mCurSubstitution);
        }

        result = newRegister();
        emitCode(String.format("%s = %s %s", result, op, register));
        register = result;
      }
    }

    // Casts are applied in source order, each one emitting "R = as <previous> <type>" on the
    // previous result.
    if (ctx.typedecl() != null) {
      List<MonkeyC2020Parser.TypedeclContext> typedeclCtx = ctx.typedecl();
      for (int i = 0; i < typedeclCtx.size(); i++) {
        String type = null;
        List<Token> typeSymbols = null;
        List<Token> constSymbols = null;
        MonkeyC2020Parser.TypedeclContext typedecl = typedeclCtx.get(i);

        if (typedecl.polyType() == null) {
          throw new CompilerException(
              "Cannot parse unsupported term '" + ctx.getText() + "'.");
        }

        TypeVisitor typeVisitor = new TypeVisitor();
        type = typeVisitor.visitPolyType(typedecl.polyType());
        typeSymbols = typeVisitor.getSymbolTokens();
        constSymbols = typeVisitor.getSymbolConstantTokens();

        result = newRegister();
        emitCode(String.format("%s = as %s %s", result, register, type));

        if (typeSymbols != null) {
          mAnalyzer.emitInfo(result, typeSymbols, constSymbols);
        }
        register = result;
      }
    }

    return result;
  }

  @Override
  public String visitPrimary(MonkeyC2020Parser.PrimaryContext ctx) {
    return visitPrimary(ctx, mReturnValue, null);
  }

  public String visitPrimary(MonkeyC2020Parser.PrimaryContext ctx, String sign) {
    return visitPrimary(ctx, mReturnValue, sign);
  }

  /**
   * keepInvokeReturnValue says whether the whole primary's value is wanted. Earlier links are
   * always evaluated for their values because they feed later ones; when the value is not wanted,
   * only the final suffix may discard its result. For a statement foo.bar(), foo is loaded and the
   * call is emitted without a result register.
   */
  public String visitPrimary(
      MonkeyC2020Parser.PrimaryContext ctx, boolean keepInvokeReturnValue, String sign) {
    List<MonkeyC2020Parser.PrimarySuffixContext> suffixes = ctx.primarySuffix();
    int numSuffixes = suffixes.size();
    boolean hasSuffixes = numSuffixes != 0;

    List<MonkeyC2020Parser.ArrayAccessContext> arrays = ctx.arrayAccess();
    boolean hasArrayAccess = !arrays.isEmpty();
    boolean curKeepInvokeReturn = keepInvokeReturnValue;
    if (hasSuffixes || hasArrayAccess) {
      curKeepInvokeReturn = true;
    }

    MonkeyC2020Parser.PrimaryFirstContext primaryFirst = ctx.primaryFirst();
    String result = visitPrimaryFirst(primaryFirst, curKeepInvokeReturn, sign);

    // Array accesses directly after the first element must keep their values if suffixes follow.
    curKeepInvokeReturn = keepInvokeReturnValue || hasSuffixes;
    if (hasArrayAccess) {
      result = visitArrayAccess(arrays, result, curKeepInvokeReturn);
    }
    boolean prevSelf = false;
    // self narrowing applies only when the first element is a bare self literal that is not
    // indexed before the first suffix.
    if (!hasArrayAccess
        && primaryFirst.literal() != null
        && ctx.primaryFirst().literal().self() != null) {
      prevSelf = true;
    }
    curKeepInvokeReturn = keepInvokeReturnValue;
    for (int i = 0; i < numSuffixes; i++) {
      if (!keepInvokeReturnValue) {
        curKeepInvokeReturn = i != (numSuffixes - 1);
      }
      MonkeyC2020Parser.PrimarySuffixContext suffix = suffixes.get(i);
      result = visitPrimarySuffix(suffix, result, curKeepInvokeReturn, prevSelf);
      // A null from a suffix means an error was already reported, so the rest of the chain is
      // skipped.
      if (result == null) {
        return null;
      }
      prevSelf = false;
    }
    return result;
  }

  /**
   * Locals are read with a local get and get their LOCAL-scope narrowing applied. Names that
   * resolve to modules become module loads. Anything else is emitted as a literal. A bare name
   * followed by a call is invoked on self.
   */
  public String visitPrimaryFirst(
      MonkeyC2020Parser.PrimaryFirstContext ctx, boolean keepInvokeReturnValue, String sign) {
    FileInfo info = new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine());

    if (ctx.literal() != null) {
      MonkeyC2020Parser.LiteralContext literalCtx = ctx.literal();
      String primary = literalCtx.getText();
      if (literalCtx.self() != null) {
        return emitSelf(literalCtx.self());
      } else if (mLocals.hasEntry(primary)) {
        String result = newRegister();
        String registerName = getLocalsRegister(primary);
        mAnalyzer.emitLocalGet(result, registerName, primary, ctx.start);
        result = addSubstitutions(primary, TypeSubstitution.VariableScope.LOCAL, result);
        return result;
      } else {
        String module = mAnalyzer.resolveModuleId(primary);
        if (module != null) {
          String result = newRegister();
          mAnalyzer.emitGetModule(module, result, primary, literalCtx.start);
          return result;
        } else {
          return visitLiteral(literalCtx, sign);
        }
      }
    } else if (ctx.expression() != null) {
      // Uses visitExpression, which resets mCurSubstitution, and then wraps the inner narrowing in
      // a PARENTHESIS node.
      String reg = visitExpression(ctx.expression(), keepInvokeReturnValue);
      mCurSubstitution =
          new TypeSubstitutionNode(TypeSubstitutionNode.Operation.PARENTHESIS, mCurSubstitution);
      return reg;
    } else if (ctx.symbolReference() != null) {
      String symbol = ctx.symbolReference().getText();
      String object = emitSelf(); // Load self
      String method =
          emitMethodLookup(object, ctx.symbolReference().start, symbol, false, info);
      return createInvocation(object, method, ctx.invocation(), keepInvokeReturnValue);
    } else if (ctx.creation() != null) {
      return visitCreation(ctx.creation(), keepInvokeReturnValue);
    } else {
      throw new CompilerException(
          "Cannot parse unsupported primary '" + ctx.getText() + "'.");
    }
  }

  /**
   * Emits "R = agetv <object> <index>", evaluating the index for its value. When no value is
   * wanted, it reports the unused-expression error and returns null.
   */
  public String visitArrayAccess(
      MonkeyC2020Parser.ArrayAccessContext ctx, String object, boolean keepInvokeReturnValue) {
    if (!keepInvokeReturnValue) {
      FileInfo info = new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine());
      mAnalyzer.getCompilerContext().addError(info, ERROR_UNUSED_EXPRESSION);
      return null;
    } else {
      String index = visitExpression(ctx.expression(), true);
      String result = newRegister();
      emitCode(String.format("%s = agetv %s %s", result, object, index));
      return result;
    }
  }

  /**
   * Every access except the last is forced to keep its value, because the next index reads from
   * it. A null result stops the loop early.
   */
  public String visitArrayAccess(
      List<MonkeyC2020Parser.ArrayAccessContext> ctx,
      String result,
      boolean keepInvokeReturnValue) {
    int numArrayAccess = ctx.size();
    boolean curKeepInvokeReturn = keepInvokeReturnValue;
    for (int i = 0; i < numArrayAccess; i++) {
      if (!keepInvokeReturnValue) {
        curKeepInvokeReturn = i != (numArrayAccess - 1);
      }
      MonkeyC2020Parser.ArrayAccessContext arrayAccess = ctx.get(i);
      result = visitArrayAccess(arrayAccess, result, curKeepInvokeReturn);
      if (result == null) {
        return null;
      }
    }
    return result;
  }

  /**
   * A call suffix looks up the method on the object and invokes it. A plain member suffix is
   * fetched only when its value is wanted, and otherwise reports an error. Any array accesses on
   * the suffix are then applied to the result.
   */
  public String visitPrimarySuffix(
      MonkeyC2020Parser.PrimarySuffixContext ctx,
      String object,
      boolean keepInvokeReturnValue,
      boolean isObjSelf) {
    FileInfo info = new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine());
    String symbol = ctx.symbolReference().getText();
    String result = null;

    if (ctx.invocation() != null) {
      String method =
          emitMethodLookup(object, ctx.symbolReference().start, symbol, false, info);
      result = createInvocation(object, method, ctx.invocation(), keepInvokeReturnValue);
    } else if (keepInvokeReturnValue) {
      result = newRegister();
      emitGet(symbol, info, result, object, ctx.symbolReference().start);
      // Member narrowing applies only when the object is the self register itself.
      if (isObjSelf) {
        result = addSubstitutions(symbol, TypeSubstitution.VariableScope.MEMBER, result);
      }
    } else {
      mAnalyzer.getCompilerContext().addError(info, ERROR_UNUSED_EXPRESSION);
      return null;
    }

    List<MonkeyC2020Parser.ArrayAccessContext> arrays = ctx.arrayAccess();
    if (!arrays.isEmpty()) {
      result = visitArrayAccess(arrays, result, keepInvokeReturnValue);
    }
    return result;
  }

  @Override
  public String visitSymbol(MonkeyC2020Parser.SymbolContext ctx) {
    return visitSymbol(ctx.start, ctx.getText(), null);
  }

  @Override
  public String visitSymbolReference(MonkeyC2020Parser.SymbolReferenceContext ctx) {
    return visitSymbol(ctx.start, ctx.getText(), null);
  }

  /**
   * A known local is read from its local register and uses LOCAL scope. Any other name uses MEMBER
   * scope: with no object it becomes either a module load or an implicit get, and otherwise it is
   * a get on the given object. Any narrowing recorded for the name is then applied.
   */
  private String visitSymbol(Token start, String symbol, String object) {
    FileInfo info = new FileInfo(mAnalyzer.getFileName(), start.getLine());
    final String result = newRegister();
    TypeSubstitution.VariableScope varScope = null;
    if (mLocals.hasEntry(symbol)) {
      varScope = TypeSubstitution.VariableScope.LOCAL;
      String registerName = getLocalsRegister(symbol);
      mAnalyzer.emitLocalGet(result, registerName, symbol, start);
    } else {
      varScope = TypeSubstitution.VariableScope.MEMBER;
      if (object == null) {
        String module = mAnalyzer.resolveModuleId(symbol);
        if (module != null) {
          mAnalyzer.emitGetModule(module, result, symbol, start);
        } else {
          emitGet(symbol, info, result, null, start);
        }
      } else {
        emitGet(symbol, info, result, object, start);
      }
    }
    return addSubstitutions(symbol, varScope, result);
  }

  /**
   * If a narrowing is recorded for this name and scope, the loaded value is cast into a new
   * register, for example "R2 = as R1 { <types> }", and R2 is returned; otherwise the original
   * register is returned.
   */
  private String addSubstitutions(
      String symbol, TypeSubstitution.VariableScope varScope, String register) {
    TypeSubstitution.Variable var = new TypeSubstitution.Variable(symbol, varScope);
    if (mLocals.hasTypeSubstitution(var)) {
      String substitutions = mLocals.getTypeSubstitutions(var);
      final String lgetvReg = register;
      register = newRegister();
      emitCode(String.format("%s = as %s { %s }", register, lgetvReg, substitutions));
    }
    return register;
  }

  /**
   * Emits "R = const <text>" and records the constant id against R; the trailing true argument
   * distinguishes this record from ordinary symbol records.
   */
  @Override
  public String visitSymbolConstant(MonkeyC2020Parser.SymbolConstantContext ctx) {
    String result = newRegister();
    emitCode(String.format("%s = const %s", result, ctx.getText()));
    MonkeyC2020Parser.SymbolConstantIdContext idCtx = ctx.symbolConstantId();
    mAnalyzer.emitInfo(idCtx.getText(), result, idCtx.start, true);
    return result;
  }

  @Override
  public String visitCreation(MonkeyC2020Parser.CreationContext ctx) {
    return visitCreation(ctx, true);
  }

  /**
   * Handles object creation, sized new arrays and byte arrays, and literal arrays and
   * dictionaries. Every other shape throws CompilerException.
   */
  public String visitCreation(MonkeyC2020Parser.CreationContext ctx, boolean keepReturnValue) {
    if (ctx.objectCreation() != null) {
      return visitObjectCreation(ctx.objectCreation(), keepReturnValue);
    }

    String result = newRegister();

    if (ctx.op != null) {
      if (ctx.NEW() != null) {
        List<MonkeyC2020Parser.ExpressionContext> expCtx = ctx.expression();
        // A sized creation needs exactly one size expression. The element type, when present, is
        // written before the size, as in "R = newa <type> <size>".
        if (expCtx != null && expCtx.size() == 1) {
          final String size = visitExpression(ctx.expression(0), true);

          if (ctx.CLOSEBRACKET() != null) {
            String typeString = "";
            List<Token> typeSymbols = null;
            List<Token> constSymbols = null;

            if (ctx.initialType != null) {
              TypeVisitor typeVisitor = new TypeVisitor();
              typeString = typeVisitor.visitMonkeyType(ctx.initialType) + " ";
              typeSymbols = typeVisitor.getSymbolTokens();
              constSymbols = typeVisitor.getSymbolConstantTokens();
            }
            emitCode(String.format("%s = newa %s%s", result, typeString, size));

            if (typeSymbols != null) {
              mAnalyzer.emitInfo(result, typeSymbols, constSymbols);
            }

            return result;
          } else if (ctx.CLOSEBRACKETB() != null) {
            emitCode(String.format("%s = newba %s", result, size));
            return result;
          } else {
            throw new CompilerException(
                "Cannot parse unsupported array creation '" + ctx.getText() + "'.");
          }
        } else {
          throw new CompilerException(
              "Cannot parse unsupported array creation '" + ctx.getText() + "'.");
        }
      } else if (ctx.OPENBRACKET() != null) {

        // For a literal array the element count is the size, and the optional type is written
        // after it, as in "R = newa <count> <type>".
        int size = 0;
        List<MonkeyC2020Parser.ExpressionContext> expCtx = ctx.expression();
        if (expCtx != null) {
          size = expCtx.size();
        }

        if (ctx.CLOSEBRACKET() != null) {
          String typeString = "";
          List<Token> typeSymbols = null;
          List<Token> constSymbols = null;

          if (ctx.initialType != null) {
            TypeVisitor typeVisitor = new TypeVisitor();
            typeString = " " + typeVisitor.visitMonkeyType(ctx.initialType);
            typeSymbols = typeVisitor.getSymbolTokens();
            constSymbols = typeVisitor.getSymbolConstantTokens();
          }
          emitCode(String.format("%s = newa %d%s", result, size, typeString));

          if (typeSymbols != null) {
            mAnalyzer.emitInfo(result, typeSymbols, constSymbols);
          }
        } else if (ctx.CLOSEBRACKETB() != null) {
          emitCode(String.format("%s = newba %d", result, size));
        } else {
          throw new CompilerException(
              "Cannot parse unsupported array creation '" + ctx.getText() + "'.");
        }

        // Each element is written into a dup of the current array register, and the aputv result
        // becomes the next array register. For [x, y]: R0 = newa 2; R1 = dup R0; R2 = aputv R1 0
        // x; R3 = dup R2; R4 = aputv R3 1 y. R4 is returned.
        String assignRegister = result;
        if (expCtx != null) {
          int i = 0;
          for (MonkeyC2020Parser.ExpressionContext exp : expCtx) {
            String item = visitExpression(exp, true);

            // dup
            String dupRegister = newRegister();
            emitCode(String.format("%s = dup %s", dupRegister, assignRegister));

            // aputv
            assignRegister = newRegister();
            emitCode(String.format("%s = aputv %s %s %s", assignRegister, dupRegister, i, item));
            i++;
          }
        }
        return assignRegister;
      } else if (ctx.BEGIN() != null) {
        // Dictionary literals are created with "newd [type ]<pair count>".
        int size = 0;
        List<MonkeyC2020Parser.KeyValuePairContext> kvCtx = ctx.keyValuePair();
        if (kvCtx != null) {
          size = kvCtx.size();
        }

        String typeString = "";
        List<Token> typeSymbols = null;
        List<Token> constSymbols = null;

        if (ctx.initialType != null) {
          TypeVisitor typeVisitor = new TypeVisitor();
          typeString = typeVisitor.visitMonkeyType(ctx.initialType) + " ";
          typeSymbols = typeVisitor.getSymbolTokens();
          constSymbols = typeVisitor.getSymbolConstantTokens();
        }
        emitCode(String.format("%s = newd %s%s", result, typeString, size));

        if (typeSymbols != null) {
          mAnalyzer.emitInfo(result, typeSymbols, constSymbols);
        }

        String assignRegister = result;
        if (kvCtx != null) {
          for (MonkeyC2020Parser.KeyValuePairContext exp : kvCtx) {
            // The key is evaluated before the value, and each pair is stored with the same
            // dup-then-aputv chaining as array elements.
            String key = visitExpression(exp.key, true);
            String value = visitExpression(exp.value, true);

            // dup
            String dupRegister = newRegister();
            emitCode(String.format("%s = dup %s", dupRegister, assignRegister));

            // aputv
            assignRegister = newRegister();
            emitCode(String.format("%s = aputv %s %s %s", assignRegister, dupRegister, key, value));
          }
        }
        return assignRegister;
      } else {
        throw new CompilerException(
            "Cannot parse unsupported creation '" + ctx.getText() + "'.");
      }
    } else {
      throw new CompilerException(
          "Cannot parse unsupported creation '" + ctx.getText() + "'.");
    }
  }

  /**
   * The class is evaluated with visitLvalue in new-lvalue mode, so its final member is looked up
   * as a function. Arguments are evaluated by a separate visitor. When the result is not wanted,
   * the newc statement is emitted without an assignment and null is returned.
   */
  public String visitObjectCreation(
      MonkeyC2020Parser.ObjectCreationContext ctx, boolean keepReturnValue) {
    // A creation whose class expression is itself an object creation is reported as a compile
    // error, and null is returned without emitting code.
    if (ctx.lvalue().objectCreation() != null) {
      FileInfo info = new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine());
      mAnalyzer.getCompilerContext().addError(info, "Cannot parse unsupported creation '" + ctx.getText() + "'.");
      return null;
    } else {
      String result = newRegister();
      StringBuilder statement;

      String classdef = visitLvalue(ctx.lvalue(), true);

      if (keepReturnValue) {
        statement = new StringBuilder(String.format("%s = newc %s (", result, classdef));
      } else {
        statement = new StringBuilder(String.format("newc %s (", classdef));
        result = null;
      }

      MonkeyC2020Parser.InvocationContext invocation = ctx.invocation();
      if (invocation != null && invocation.expression != null) {
        statement.append(createArguments(invocation.expression()));
      }
      statement.append(")");

      emitCode(statement.toString());
      return result;
    }
  }

  private void emitGet(String symbol, FileInfo info, String result, String object, Token start) {
    emitGet(symbol, info, result, object, start, false);
  }

  /**
   * A null object is replaced by "?", meaning the name is fetched without an explicit receiver.
   * checkIfMeSelf runs for every get before it is emitted.
   */
  private void emitGet(String symbol, FileInfo info, String result, String object, Token start, boolean isFunction) {
    mAnalyzer.checkIfMeSelf(symbol, info, false);
    if (object == null) {
      object = "?"; // Don't need to load anything
    }
    mAnalyzer.emitGet(result, object, symbol, start, isFunction);
  }

  /**
   * Uses the module text both as the module id and as the name shown in the debug record; here it
   * loads "$".
   */
  private void emitGetModule(String module, String result, Token start) {
    mAnalyzer.emitGetModule(module, result, module, start);
  }
}
