/*
 * Translates one parsed function body into text assembler. Each visitor prints labels and
 * tab-indented opcodes to mOut as it walks the statements, and hands each expression to an
 * ExpressionProcessor whose opcode list it then prints. mLocals is a stack of scopes shared by all
 * the methods: functions, blocks, loops, switches and catch clauses push a scope that holds their
 * labels, break and continue read their targets from it, and the scope is popped afterwards, so
 * each push must stay paired with a pop. Local slots come from mLocalCount. Line-number and
 * exception-table entries go to the compile context while code is printed.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.asm.AssemblerEntry;
import com.garmin.monkeybrains.asm.Opcode;
import com.garmin.monkeybrains.asm.values.IntValue;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Monkey Brains Function symbol definition processor.  This class
 * knows how to visit different structures in the Monkey Brains
 * language and generate intermediate assembler text.
 */
public class FunctionProcessor extends MonkeybrainsBaseVisitor<Boolean> {

  /**
   * Next free local slot. It starts at 1 and only grows, so slots are not reused after a scope
   * pops. Slot 0 stays free for the module that visitFunctiondef may store.
   */
  private int mLocalCount;
  private final String mSymbol;
  private final LocalsSymbolTable mLocals;
  private final PrintStream mOut;
  /**
   * Sanitized file name that createLabel puts in front of every position-based label.
   */
  private final String mLabelBase;
  private final ClassProcessor mClassProcessor;
  private final Boolean mHidden;
  private final ConnectIQVersion mMinSdkVersion;
  private final ImportTable mImports;
  private final DebugInfo mDebug;
  private final Context mCompilerContext;
  private final Compiler.PolyAppType mAppType;
  /**
   * May be null. When set, addLineNumberTableEntry records the mangled symbol name instead of
   * mSymbol.
   */
  private final PrivateClassSymbols.PrivateClassContext mPrivateSymbols;
  private final String mFilename;

  public FunctionProcessor(ClassProcessor cp, String symbol, Context context, PrintStream ps, String beginLabel, String endLabel, Compiler.PolyAppType appType, PrivateClassSymbols.PrivateClassContext privateSymbols) {
    this(cp, symbol, context, ps, beginLabel, endLabel, appType, privateSymbols, false, null);
  }

  /**
   * Takes a new function id from the context and opens the outermost scope with the given labels.
   * The shorter constructor passes hidden=false and a null SDK version.
   */
  public FunctionProcessor(ClassProcessor cp, String symbol, Context context, PrintStream ps, String beginLabel, String endLabel, Compiler.PolyAppType appType, PrivateClassSymbols.PrivateClassContext privateSymbols, Boolean hidden, ConnectIQVersion sdkVersion) {
    mClassProcessor = cp;
    mOut = ps;
    mSymbol = symbol;
    mFilename = context.getFileInfo().getFilename();
    mLabelBase = context.getFileInfo().getSanitizedFilename();
    mLocalCount = 1;
    mCompilerContext = context;
    mDebug = context.getDebugInfo();
    mHidden = hidden;
    mMinSdkVersion = sdkVersion;
    mLocals = new LocalsSymbolTable(mHidden, privateSymbols);
    mLocals.push(beginLabel, endLabel);
    mImports = context.getImportTable();
    mAppType = appType;
    mPrivateSymbols = privateSymbols;
    mCompilerContext.incrementFunctionId();
  }

  private void addLocal(String name, int line) {
    addLocal(name, line, LocalsSymbolTable.TableEntry.LocalType.LOCAL);
  }

  /**
   * A duplicate name in the visible scopes is reported as an error and gets no slot, so
   * mLocalCount is not advanced. Otherwise the name gets the current count, and the count is then
   * incremented.
   */
  private void addLocal(String name, int line, LocalsSymbolTable.TableEntry.LocalType type) {
    if (!alreadyDefined(name)) {
      mLocals.addEntry(name, mLocalCount++, type);
    } else {
      mCompilerContext.error("Variable " + name + " already defined.", line);
    }
  }

  private boolean alreadyDefined(String name) {
    return mLocals.hasEntry(name);
  }

  public int getLocal(String name) {
    return mLocals.getEntry(name);
  }

  public int getLocalCount() {
    return mLocalCount;
  }

  private String createLabel(ParserRuleContext ctx) {
    StringBuffer stb = new StringBuffer(mLabelBase);
    stb.append('_');
    stb.append(ctx.start.getLine());
    stb.append('_');
    stb.append(ctx.start.getCharPositionInLine());
    return stb.toString();
  }

  private void addLabel(String label) {
    mOut.println(label + ":");
  }

  private void addCode(List<AssemblerEntry> entries) {
    for (AssemblerEntry entry : entries) {
      addCode(entry);
    }
  }

  /**
   * Label entries are printed flush left so they read as labels. Every other entry is indented
   * with a tab.
   */
  private void addCode(AssemblerEntry entry) {
    if (entry instanceof AssemblyLabel) {
      mOut.println(entry.toString());
    } else {
      mOut.println("\t" + entry.toString());
    }
  }

  @Override
  public Boolean visitParamDecl(MonkeybrainsParser.ParamDeclContext ctx) {
    int line = ctx.start.getLine();
    // Parameters become ARG locals in declaration order. With no prior locals, the first parameter
    // takes slot 1 and the second takes slot 2.
    for (MonkeybrainsParser.ParamDeclPairContext param : ctx.paramDeclPair()) {
      addLocal(param.arg.getText(), line, LocalsSymbolTable.TableEntry.LocalType.ARG);
    }
    return true;
  }

  @Override
  public Boolean visitStatement(MonkeybrainsParser.StatementContext ctx) {
    mOut.println("\t# " + ctx.getText()); // source text as an assembler comment
    // Emits a label and a debug line entry before the statement's own code, so the line maps to
    // the first instruction of that statement.
    addLineNumberTableEntry(ctx);
    return super.visitStatement(ctx);
  }

  @Override
  public Boolean visitVarDeclaration(MonkeybrainsParser.VarDeclarationContext ctx) {
    // Returns false only when the declaration has no definitions. The boolean result of
    // visitVarDef is ignored.
    if (ctx.varDef().size() > 0) {
      for (MonkeybrainsParser.VarDefContext v : ctx.varDef()) {
        visitVarDef(v);
      }
      return true;
    } else {
      return false;
    }
  }

  @Override
  public Boolean visitFunctiondef(MonkeybrainsParser.FunctiondefContext ctx) {
    return visitFunctiondef(ctx, null);
  }

  /**
   * The function's own scope is pushed before the parameters are added, so the parameters sit in
   * that scope and leave with the pop before the end label is printed. The opcode 1 entry is built
   * early but printed only after the diagnostic passes have run.
   */
  public Boolean visitFunctiondef(MonkeybrainsParser.FunctiondefContext ctx, String module) {
    LocalVariableCounter lvc = new LocalVariableCounter();
    MonkeybrainsParser.FunctionSignatureContext funcsig = ctx.functionSignature();
    String startLabel = createLabel(ctx) + "_start";
    String endLabel = createLabel(ctx) + "_stop";
    mLocals.push(startLabel, endLabel);
    addLabel(startLabel);
    visitParamDecl(funcsig.paramDecl());
    // The count comes from a separate pass over the whole function, so locals declared in nested
    // blocks are included before any of them is visited here.
    lvc.visitFunctiondef(ctx); // we need to count all of the local variable declarations to initialize the stack frame appropriately
    addLineNumberTableEntry(ctx);

    // Tell the VM how many parameters are passed in, if the target device supports it
    int numParams = funcsig.paramDecl().paramDeclPair().size();
    // With no target device the opcode is always emitted. Otherwise the device's version for the
    // part number decides. For two parameters the operand is 2 + 1 = 3.
    if (mCompilerContext.getDevice() == null || mCompilerContext.getDevice().getConnectIQVersion(mCompilerContext.getPartNumber()).hasArgcSupport()) {
      addCode(new Opcode(53, new IntValue(numParams + 1), null, null));
    }

    // initialize the stack frame with enough variables for all of the locals
    IntValue numLocals = new IntValue(lvc.getCount());
    Opcode locals = new Opcode(1, numLocals, null, null);

    // warn if only some of the code paths return a value
    VariableInitializedTest initTest = new VariableInitializedTest(lvc.getCount() + numParams, new LocalsSymbolTable(mHidden, null), mCompilerContext);
    initTest.visitFunctiondef(ctx);
    if (initTest.getReturnState() == VariableInitializedTest.RetVal.RETURN_WARNING 
            || initTest.getReturnState() == VariableInitializedTest.RetVal.IFELSE_RETVAL) {
      mCompilerContext.warning("Some but not all code paths return a value", ctx.start.getLine());
    }

    // check the scoping of the switch case blocks
    SwitchBlockScopeTest switchTest = new SwitchBlockScopeTest(mCompilerContext);
    // Like the initialization test, this is given the context and no output stream. It is used
    // here only for the diagnostics it reports.
    switchTest.visitFunctiondef(ctx);

    addCode(locals);

    // When a module is given, store it in local 0 before running the function body
    if (module != null) {
      addCode(new Opcode(39, null, null, module));
      addCode(new Opcode(48, null, null, null));
      addCode(new Opcode(19, new IntValue(0), null, null));
    }

    visitCodeBlock(ctx.codeBlock());
    // Printed after the body without checking how it ends, so a body that falls off its end still
    // reaches opcode 22.
    addCode(new Opcode(22, null, null, null)); // make sure we always return
    mLocals.pop();
    addLabel(endLabel);
    // The whole mLocals stack is passed to the debug info after this function's scope has been
    // popped.
    mCompilerContext.getDebugInfo().addLocalsSymbolTable(mLocals);
    return true;
  }

  @Override
  public Boolean visitIfStatement(MonkeybrainsParser.IfStatementContext ctx) {
    String labelBase = createLabel(ctx);
    String ifLabel = labelBase + "_if";
    String elseLabel = labelBase + "_else";
    String endLabel = labelBase + "_end";

    ExpressionProcessor ep = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mMinSdkVersion, mAppType);
    ep.visitExpression(ctx.expression());

    addLabel(ifLabel);
    addCode(ep.toOpcodes(mLocals, mImports, ctx));
    // The else label is printed only when an else or else-if part exists. The branch after the
    // condition must therefore target the end label when neither exists, or it would name a label
    // that is never printed.
    if (ctx.elseCase == null && ctx.elseIfCase == null) {
      // if there's no else case, then goto end to avoid running any else code
      addCode(new Opcode(41, null, endLabel, null));
    } else {
      // if there is an else case, then goto else to avoid running if code
      addCode(new Opcode(41, null, elseLabel, null));
    }

    visitCodeBlock(ctx.ifCase);

    // Skips over the else part once the if body finishes. When there is no else part this jump
    // lands directly on the end label.
    addCode(new Opcode(25, null, endLabel, null));

    if (ctx.elseIfCase != null) {
      addLabel(elseLabel);
      addLineNumberTableEntry(ctx.elseIfCase); // used so devices can associate the else if case statement with a line of code
      // An else-if is the nested if statement itself. It prints its own labels and its own end
      // label, which comes before this statement's end label.
      visitIfStatement(ctx.elseIfCase);
    } else if (ctx.elseCase != null) {
      addLabel(elseLabel);
      visitCodeBlock(ctx.elseCase);
    }

    addLabel(endLabel);

    return true;
  }

  @Override
  public Boolean visitDoStatement(MonkeybrainsParser.DoStatementContext ctx) {
    String labelBase = createLabel(ctx);
    String beginLabel = labelBase + "_begin";
    String testLabel = labelBase + "_test";
    String endLabel = labelBase + "_end";

    ExpressionProcessor ep = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mMinSdkVersion, mAppType);
    // The condition is parsed before the body but its opcodes are printed after the body at the
    // test label, which the body's continue statements also target.
    ep.visitExpression(ctx.expression());
    addLabel(beginLabel);
    mLocals.push(testLabel, endLabel, testLabel, endLabel); // note that in a do/while loop continue also goes to the test (not to begin)
    visitCodeBlock(ctx.whileCode);
    mLocals.pop();
    addLabel(testLabel);
    addCode(ep.toOpcodes(mLocals, mImports, ctx));
    // Opcode 40 is the only jump back to beginLabel. The body is entered first without a test.
    addCode(new Opcode(40, null, beginLabel, null));
    addLabel(endLabel);
    return true;
  }

  @Override
  public Boolean visitWhileStatement(MonkeybrainsParser.WhileStatementContext ctx) {
    String labelBase = createLabel(ctx);
    String testLabel = labelBase + "_test";
    String endLabel = labelBase + "_end";

    ExpressionProcessor ep = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mMinSdkVersion, mAppType);
    ep.visitExpression(ctx.expression());
    addLabel(testLabel);
    addCode(ep.toOpcodes(mLocals, mImports, ctx));
    // Opcode 41 targets endLabel right after the condition. Each pass through the body ends with
    // opcode 25 back to testLabel.
    addCode(new Opcode(41, null, endLabel, null));

    // allow for break/continue statements
    mLocals.push(testLabel, endLabel, testLabel, endLabel);
    visitCodeBlock(ctx.whileCode);
    mLocals.pop();

    addCode(new Opcode(25, null, testLabel, null));
    addLabel(endLabel);
    return true;
  }

  @Override
  public Boolean visitForInitialize(MonkeybrainsParser.ForInitializeContext ctx) {
    // An assignment list takes priority. A variable declaration is used only when there are no
    // assignments.
    if (ctx.assignment() != null && ctx.assignment().size() > 0) {
      for (int i = 0; i < ctx.assignment().size(); i++) {
        visitAssignment(ctx.assignment().get(i));
      }
    } else if (ctx.varDeclaration() != null) {
      visitVarDeclaration(ctx.varDeclaration());
    }
    return true;
  }

  @Override
  public Boolean visitForStatement(MonkeybrainsParser.ForStatementContext ctx) {
    String labelBase = createLabel(ctx);
    String beginLabel = labelBase + "_begin";
    String testLabel = labelBase + "_test";
    String assignLabel = labelBase + "_assign";
    String endLabel = labelBase + "_end";

    // allow for break/continue statements
    mLocals.push(beginLabel, endLabel, assignLabel, endLabel); // note that in a for loop continue goes to the assignment (not to begin or to test)

    if (ctx.initialize != null) {
      visitForInitialize(ctx.initialize);
    }
    addLabel(testLabel);

    if (ctx.test != null) {
      ExpressionProcessor ep = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mMinSdkVersion, mAppType);
      ep.visitExpression(ctx.test);
      addCode(ep.toOpcodes(mLocals, mImports, ctx));
      addCode(new Opcode(41, null, endLabel, null));
    } else {
      // A loop with no test has no exit through the condition, so the body must contain a break or
      // a return. Otherwise an error is reported, but code is still printed.
      BreakReturnTest brt = new BreakReturnTest();
      brt.visitCodeBlock(ctx.forCode);
      if (!brt.getResult()) {
        mCompilerContext.error("No code path exists that allows for breaking out of or returning from the for loop", ctx.start.getLine());
      }
    }

    addLabel(beginLabel);
    visitCodeBlock(ctx.forCode);

    // Add label just above the assignment (for "continue" statements).
    addLabel(assignLabel);
    // Every increment assignment runs in order, and then opcode 25 jumps back to the test label.
    if (ctx.forIncrement() != null) {
      for (MonkeybrainsParser.AssignmentContext a : ctx.forIncrement().assignment()) {
        visitAssignment(a);
      }
    }
    addCode(new Opcode(25, null, testLabel, null));
    addLabel(endLabel);
    mLocals.pop();

    return true;
  }

  @Override
  public Boolean visitCodeBlock(MonkeybrainsParser.CodeBlockContext ctx) {
    String startLabel = createLabel(ctx) + "_start";
    String endLabel = createLabel(ctx) + "_stop";
    // Each block gets its own scope, so locals declared inside it can no longer be found by name
    // once it is popped. Their slots stay taken.
    mLocals.push(startLabel, endLabel);
    addLabel(startLabel);
    Boolean result = visitChildren(ctx);
    mLocals.pop();
    addLabel(endLabel);
    return result;
  }

  @Override
  public Boolean visitProcedureCall(MonkeybrainsParser.ProcedureCallContext ctx) {
    ExpressionProcessor factor = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mMinSdkVersion, mAppType);
    ExpressionNode e = factor.visitFactor(ctx.factor());
    // When the factor processor returns no node, nothing is printed, including the opcode 2 that
    // would otherwise follow.
    if (e == null) {
      return true; // nothing to emit
    }
    List<AssemblerEntry> factorOpp = factor.toOpcodes(mLocals, mImports, ctx);
    addCode(factorOpp);
    addCode(new Opcode(2, null, null, null));  // throw away the return value
    return true;
  }

  @Override
  public Boolean visitAssignment(MonkeybrainsParser.AssignmentContext ctx) {
    ExpressionNode postOp = null;
    ExpressionProcessor lvalue = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mMinSdkVersion, mAppType);
    ExpressionProcessor expression = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mMinSdkVersion, mAppType);

    // Picks the operator for compound forms. "++" gives "+", "--" gives "-", and any other
    // operator except "=" loses its last character, so "-=" becomes "-" and "+=" becomes "+".
    if (ctx.incrDecr() != null) {
      postOp = new ExpressionNode();
      postOp.mType = ExpressionNode.Type.OPERATION;
      postOp.mOperation = ctx.incrDecr().getText().equals("++") ? "+" : "-";
    } else if (!ctx.op.getText().equals("=")) {
      postOp = new ExpressionNode();
      postOp.mType = ExpressionNode.Type.OPERATION;
      postOp.mOperation = ctx.op.getText().substring(0, ctx.op.getText().length() - 1);
    }

    lvalue.visitLvalue(ctx.lvalue());
    List<AssemblerEntry> expressionOpp;
    if (ctx.expression() != null) {
      expression.visitExpression(ctx.expression());
      expressionOpp = expression.toOpcodes(mLocals, mImports, ctx);
    } else {
      // For "++" and "--" there is no right-hand expression. It is replaced by opcode 37 with
      // operand 1, so "x++" is built like "x += 1".
      expressionOpp = new ArrayList<AssemblerEntry>();
      expressionOpp.add(new Opcode(37, new IntValue(1), null, null));
    }
    List<AssemblerEntry> assignmentOpp = lvalue.toOpcodes(mLocals, mImports, ctx);
    // The last lvalue opcode decides how the store is done and is held back. The rest, which
    // computes the target, is printed now, and the final store opcode is chosen from the held-back
    // one.
    Opcode opp = (Opcode) assignmentOpp.remove(assignmentOpp.size() - 1);
    addCode(assignmentOpp);
    
    // For a compound assignment the current value is loaded first. For opcodes 13 and 16 two
    // opcode 46 entries with operand 1 are printed and then the held-back opcode is reissued. For
    // opcode 18 the same operand is reloaded. Any other form is reported as an error.
    if (postOp != null) {
      switch (opp.getOpcodeValue()) {
        case 13:
          addCode(new Opcode(46, new IntValue(1), null, null));
          addCode(new Opcode(46, new IntValue(1), null, null));
          addCode(new Opcode(13, null, null, null));
          break;
        case 16:
          addCode(new Opcode(46, new IntValue(1), null, null));
          addCode(new Opcode(46, new IntValue(1), null, null));
          addCode(new Opcode(16, null, null, null));
          break;
        case 18:
          addCode(new Opcode(18, opp.getValue(), null, null));
          break;
        default:
          mCompilerContext.error("Cannot process assignment", ctx.start.getLine());
          break;
      }
      // The operation node is handed the expression list before that list is printed, so its
      // opcodes and the loaded current value are used together.
      postOp.toOpcodes(mClassProcessor, mCompilerContext, ctx, mLocals, mImports, expressionOpp);
    }

    addCode(expressionOpp);

    // Each load form has a matching store: 13 maps to 14, 16 to 17, and 18 to 19 with the same
    // operand. Opcode 19 with a slot operand is the same store that visitVarDef uses for locals.
    switch (opp.getOpcodeValue()) {
      case 13:
        addCode(new Opcode(14, null, null, null));
        break;
      case 16:
        addCode(new Opcode(17, null, null, null));
        break;
      case 18:
        addCode(new Opcode(19, opp.getValue(), null, null));
        break;
      default:
        mCompilerContext.error("Cannot process assignment", ctx.start.getLine());
        break;
    }

    return true;
  }

  @Override
  public Boolean visitVarDef(MonkeybrainsParser.VarDefContext ctx) {
    String localName = ctx.id.ID().getText();
    // A duplicate is reported here with its own message and is not added again. The initializer
    // below still runs and stores into whatever slot getLocal finds for the name.
    if (alreadyDefined(localName)) {
      mCompilerContext.error("Variable " + localName + " already declared at this scope level.", ctx.start.getLine());
    } else {
      // The slot is taken before the initializer is printed, so the initializer already sees the
      // new name.
      addLocal(localName, ctx.start.getLine());
    }

    if (ctx.expression() != null) {
      ExpressionProcessor processor = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mMinSdkVersion, mAppType);
      processor.visitExpression(ctx.expression());
      String label = createLabel(ctx);
      addLabel(label);
      addCode(processor.toOpcodes(mLocals, mImports, ctx));
      addCode(new Opcode(19, new IntValue(getLocal(localName)), null, null));
    }

    // Returns false even after a successful definition. visitVarDeclaration does not read this
    // value.
    return false;
  }

  @Override
  public Boolean visitReturnStatement(MonkeybrainsParser.ReturnStatementContext ctx) {
    // A bare return prints only opcode 22. A value return evaluates its expression first.
    if (ctx.op != null) {
      ExpressionProcessor processor = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mMinSdkVersion, mAppType);
      processor.visitExpression(ctx.expression());
      addCode(processor.toOpcodes(mLocals, mImports, ctx));
    }
    addCode(new Opcode(22, null, null, null));
    return true;
  }

  @Override
  public Boolean visitBreakStatement(MonkeybrainsParser.BreakStatementContext ctx) {
    // The label comes from the nearest scope that was pushed with a break label, such as a loop's
    // or a switch's end label. A null label means no such scope is open.
    String label = mLocals.getBreakLabel();
    if (label != null) {
      addCode(new Opcode(25, null, label, null));
    } else {
      mCompilerContext.error("Break statement outside of loop", ctx.start.getLine());
    }
    return defaultResult();
  }

  @Override
  public Boolean visitContinueStatement(MonkeybrainsParser.ContinueStatementContext ctx) {
    // A switch passes on the outer continue label, so continue inside a switch reaches the
    // enclosing loop.
    String label = mLocals.getContinueLabel();
    if (label != null) {
      addCode(new Opcode(25, null, label, null));
    } else {
      mCompilerContext.error("Continue statement outside of loop", ctx.start.getLine());
    }
    return defaultResult();
  }

  @Override
  public Boolean visitTryStatement(MonkeybrainsParser.TryStatementContext ctx) {
    String beginTry = mCompilerContext.createLabel(ctx) + "_beginTry";
    String endTry = mCompilerContext.createLabel(ctx) + "_endTry";
    String catchBegin = mCompilerContext.createLabel(ctx) + "_catchBegin";
    String beginFinally = mCompilerContext.createLabel(ctx) + "_beginFinally";
    String endFinally = mCompilerContext.createLabel(ctx) + "_endFinally";
    
    addLabel(beginTry);
    visitCodeBlock(ctx.tryBlock().codeBlock());
    addLabel(endTry);
    
    // normal exit from the try block: run the finally code, then skip over the catch handlers
    addCode(new Opcode(35, null, beginFinally, null));
    addCode(new Opcode(25, null, endFinally, null));
    
    // catchBegin is the handler address in the exception-table entry added at the end, which
    // covers only the code from beginTry to endTry.
    addLabel(catchBegin);

    for (int i = 0; i < ctx.catchTypeBlock().size(); i++) {
      // a one-off scope for the variable declaration
      String catchLabel = createLabel(ctx) + "_typed" + i;
      String beginLabel = catchLabel + "_begin";
      String assignLabel = catchLabel + "_assign";
      String endLabel = catchLabel + "_end";
      String outerContinue = mLocals.getContinueLabel();
      String outerBreak = mLocals.getBreakLabel();
      // Continue and break inside the handler are redirected to the local assignLabel and endLabel
      // only when an outer target exists. addCatchExits prints those two labels under exactly the
      // same conditions, so the two must stay in step.
      mLocals.push(beginLabel, endLabel, outerContinue == null ? null : assignLabel, outerBreak == null ? null : endLabel);
      // The catch variable gets a new slot in this one-off scope. A name already visible is
      // reported as a duplicate.
      addLocal(ctx.catchTypeBlock(i).symbol().getText(), ctx.catchTypeBlock(i).start.getLine());
      int stackIndex = mLocals.getEntry(ctx.catchTypeBlock(i).symbol().getText());
      
      addCode(new Opcode(46, new IntValue(0), null, null)); // duplicates the exception on top of the stack
      addCode(new Opcode(19, new IntValue(stackIndex), null, null)); // store the top of the stack to the variable in the catch clause
      addCode(new Opcode(46, new IntValue(0), null, null)); // duplicates the exception again on top of the stack
      
      String lvalueText = ctx.catchTypeBlock(i).lvalue().getText();
      String[] lvalue = lvalueText.split("\\.");
      // An unqualified name is looked up through slot 0 with opcodes 18, 39 and 13.
      if (lvalue.length == 1) {
        // an unqualified type name
        addCode(new Opcode(18, new IntValue(0), null, null));
        addCode(new Opcode(39, null, null, lvalue[0]));
        addCode(new Opcode(13, null, null, null));
      } else {
        // a qualified type name: resolve the module path first
        StringBuilder sb;
        // A qualified name such as "A.B.C" keeps every segment but the last as the module path.
        // The first segment is replaced by its import mapping when there is one. Segments are
        // joined with "/", giving module "A/B" and type "C". When the first segment is literally
        // "Toybox", "_" is used instead.
        if (mImports.find(lvalue[0]) != null) {
          sb = new StringBuilder(mImports.find(lvalue[0]));
        } else {
          sb = new StringBuilder(lvalue[0]);
        }

        String labelSeparator = lvalue[0].equals("Toybox") ? "_" : "/";
        for (int j = 1; j < lvalue.length - 1; j++) {
          sb.append(labelSeparator + lvalue[j]);
        }
        
        String module = sb.toString();
        
        addCode(new Opcode(39, null, null, module));
        addCode(new Opcode(48, null, null, null));
        addCode(new Opcode(39, null, null, lvalue[lvalue.length-1]));
        addCode(new Opcode(13, null, null, null));
      }
      
      addCode(new Opcode(33, null, null, null)); // test the exception against the type we just added
      
      String nextCodeBlockLabel = mCompilerContext.createLabel(ctx) + "_catch_" + (i+1);
      // If the test fails, control goes to the next handler's label, which is printed after this
      // handler's exit code. After the last typed catch, that label leads to the untyped catch or
      // to the rethrow.
      addCode(new Opcode(41, null, nextCodeBlockLabel, null));
      
      visitCodeBlock(ctx.catchTypeBlock(i).codeBlock());
      // After the handler body, the finally code runs, opcode 2 is printed, and control jumps past
      // the finally block.
      addCode(new Opcode(35, null, beginFinally, null));
      addCode(new Opcode(2, null, null, null));
      addCode(new Opcode(25, null, endFinally, null));
      addCatchExits(assignLabel, outerContinue, endLabel, outerBreak, beginFinally);
      addLabel(nextCodeBlockLabel);
      
      mLocals.pop();
    }
    
    if (ctx.catchBlock() != null) {
      String catchLabel = createLabel(ctx);
      String beginLabel = catchLabel + "_begin";
      String assignLabel = catchLabel + "_assign";
      String endLabel = catchLabel + "_end";
      String outerContinue = mLocals.getContinueLabel();
      String outerBreak = mLocals.getBreakLabel();

      // Uses the same label scheme as the typed catches, but without a type test, so it takes any
      // exception that reaches it.
      mLocals.push(beginLabel, endLabel, outerContinue == null ? null : assignLabel, outerBreak == null ? null : endLabel);
      addLocal(ctx.catchBlock().symbol().getText(), ctx.catchBlock().start.getLine());
      int stackIndex = mLocals.getEntry(ctx.catchBlock().symbol().getText());
      addCode(new Opcode(46, new IntValue(0), null, null));
      addCode(new Opcode(19, new IntValue(stackIndex), null, null));
      visitCodeBlock(ctx.catchBlock().codeBlock());
      addCode(new Opcode(35, null, beginFinally, null));
      addCode(new Opcode(2, null, null, null)); 
      addCode(new Opcode(25, null, endFinally, null));
      addCatchExits(assignLabel, outerContinue, endLabel, outerBreak, beginFinally);
      mLocals.pop();
    } 
    
    // no catch block matched: run the finally code and rethrow
    addCode(new Opcode(35, null, beginFinally, null));
    addCode(new Opcode(51, null, null, null));
    
    // this will be used for a traditional finally block
    addLabel(beginFinally);
    // The finally body is printed once, even when there is no finally block. Each exit path
    // reaches it through opcode 35 or Opcode.JSR, and it ends with opcode 23.
    if (ctx.finallyBlock() != null && ctx.finallyBlock().codeBlock() != null) {
      visitCodeBlock(ctx.finallyBlock().codeBlock());
    }
    addCode(new Opcode(23, null, null, null));
    addLabel(endFinally);
    
    // finally we add an entry into the exception map for this try catch
    mCompilerContext.addExceptionTableEntry(new ExceptionTableEntry(beginTry, endTry, catchBegin));
    
    return true;
  }

  // break and continue inside a catch block run the finally code and drop the exception before
  // leaving for the enclosing loop's target
  private void addCatchExits(String assignLabel, String outerContinue, String endLabel, String outerBreak, String beginFinally) {
    // Each exit runs the finally code and prints Opcode.POPV before the GOTO to the outer target.
    // For example, a break inside a catch within a while loop lands on endLabel, runs finally, and
    // then jumps to the loop's end.
    if (outerContinue != null) {
      addLabel(assignLabel);
      addCode(new Opcode(Opcode.JSR, null, beginFinally, null));
      addCode(new Opcode(Opcode.POPV, null, null, null));
      addCode(new Opcode(Opcode.GOTO, null, outerContinue, null));
    }
    if (outerBreak != null) {
      addLabel(endLabel);
      addCode(new Opcode(Opcode.JSR, null, beginFinally, null));
      addCode(new Opcode(Opcode.POPV, null, null, null));
      addCode(new Opcode(Opcode.GOTO, null, outerBreak, null));
    }
  }

  @Override
  public Boolean visitThrowStatement(MonkeybrainsParser.ThrowStatementContext ctx) {
    ExpressionProcessor processor = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mMinSdkVersion, mAppType);
    // The thrown value is either a new object or an lvalue. Its opcodes are followed by opcode 51.
    if (ctx.creation() != null) {
      processor.visitCreation(ctx.creation());
    } else {
      processor.visitLvalue(ctx.lvalue());
    }
    addCode(processor.toOpcodes(mLocals, mImports, ctx));
    addCode(new Opcode(51, null, null, null));
    return true;
  }

  @Override
  public Boolean visitSwitchStatement(MonkeybrainsParser.SwitchStatementContext ctx) {
    String switchBase = createLabel(ctx);
    String switchExpBegin = switchBase + "_switchExpBegin";
    String switchExpEnd = switchBase + "_switchExpEnd";
    String switchCaseBegin = switchBase + "_switchCaseBegin";
    String switchCaseEnd = switchBase + "_switchCaseEnd";
    
    String[] caseLabels = new String[ctx.caseStatement().size()];
    
    String defaultBegin = switchBase + "_defaultBegin";
    String defaultEnd = switchBase + "_defaultEnd";
    String defaultCodeBegin = switchBase + "_defaultCodeBegin";
    String defaultCodeEnd = switchBase + "_defaultCodeEnd";
    
    Boolean onlyDefault = false;
    // True only when every case is an instanceof case or the default. A single value case adds the
    // "equals" prologue and changes the stack offsets and clean-up used below.
    Boolean allInstanceOfOrOnlyDefault = true;
    int defaultIndex = -1;
    
    ExpressionProcessor switchExp = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mMinSdkVersion, mAppType);
    switchExp.visitExpression(ctx.expression());

    addLabel(switchExpBegin);
    addCode(switchExp.toOpcodes(mLocals, mImports, ctx));
    addLabel(switchExpEnd);
    
    // With only a default case, no case code blocks are laid out after the default code.
    onlyDefault = ctx.caseStatement().size() == 1 && ctx.caseStatement(0).DEFAULT() != null;
    
    for (int i = 0; i < ctx.caseStatement().size(); i++) {
      if (ctx.caseStatement(i).INSTANCEOF() == null && ctx.caseStatement(i).DEFAULT() == null) {
        allInstanceOfOrOnlyDefault = false;
        break;
      }
    }
    
    // allow for break statements
    mLocals.push(switchCaseBegin, switchCaseEnd, mLocals.getContinueLabel(), switchCaseEnd);
    
    addLabel(switchCaseBegin);

    // value cases compare with the switch value's "equals" method, so load it once up front
    if (!allInstanceOfOrOnlyDefault) {
      addCode(new Opcode(46, new IntValue(0), null, null));
      addCode(new Opcode(39, null, null, "equals"));
      addCode(new Opcode(13, null, null, null));
    }
    
    for (int i = 0; i < ctx.caseStatement().size(); i++) {
      
      // handle the default statement later
      if (ctx.caseStatement(i).DEFAULT() != null) {
        // A second default case is reported, and the break stops the loop, so any cases after it
        // get no tests and no case labels.
        if (defaultIndex >= 0) {
          mCompilerContext.error("More than one default case defined for switch statement.", ctx.start.getLine());
          break;
        }
        
        defaultIndex = i;
        
        // Case slot entries record which label each case's code starts at. Default code always
        // starts at defaultCodeBegin.
        caseLabels[defaultIndex] = defaultCodeBegin;
      } else {
        // evaluate the case condition
        ExpressionProcessor caseExp = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mMinSdkVersion, mAppType);
        if (ctx.caseStatement(i).INSTANCEOF() != null) {
          // instanceof 
          addCode(new Opcode(46, new IntValue(allInstanceOfOrOnlyDefault ? 0 : 1), null, null));
          caseExp.visitLvalue(ctx.caseStatement(i).lvalue());
          addCode(caseExp.toOpcodes(mLocals, mImports, ctx));
          addCode(new Opcode(33, null, null, null));
        } else {
          // A value case pushes copies of the entries at offsets 0 and 2, then the case value, and
          // then opcode 15 with operand 2.
          addCode(new Opcode(46, new IntValue(0), null, null));
          addCode(new Opcode(46, new IntValue(2), null, null));
          caseExp.visitExpression(ctx.caseStatement(i).expression());
          addCode(caseExp.toOpcodes(mLocals, mImports, ctx));
          addCode(new Opcode(15, new IntValue(2), null, null));
        }
        
        // lastCase depends only on the position in the list. If the default case is last, the
        // value case before it still branches to its own next-case label, which is printed right
        // before defaultBegin.
        boolean lastCase = (i+1) == ctx.caseStatement().size();
        String nextCaseExp = switchBase + "_caseExpBegin_" + (i+1);
        
        if (!lastCase) {
          // if the condition is false, then go to the next case
          addCode(new Opcode(41, null, nextCaseExp, null));
        } else {
          // after the last case, fall back to the default block
          addCode(new Opcode(41, null, defaultBegin, null));
        }
        
        // clean up the stack before entering the case code block
        if (!allInstanceOfOrOnlyDefault) {
          addCode(new Opcode(2, null, null, null));
        }

        // When a test succeeds, the stack is cleaned up just as it is on the default path, so both
        // paths enter case code with the same stack.
        addCode(new Opcode(2, null, null, null));
        
        // trigger the case code block
        String codeBlockLabel = switchBase + "_caseCodeBegin_" + i;
        caseLabels[i] = codeBlockLabel;
        addCode(new Opcode(25, null, codeBlockLabel, null));
        
        if (!lastCase) {
          addLabel(nextCaseExp);
        }
      }
    }
    
    addLabel(defaultBegin);
    
    // clean up the stack
    if (!allInstanceOfOrOnlyDefault) {
      addCode(new Opcode(2, null, null, null));
    }
    
    // Every failed test, including that of the last case, ends here. When there is no default
    // case, control goes straight to switchCaseEnd.
    addCode(new Opcode(2, null, null, null));
    
    addLabel(defaultEnd);
    
    addLabel(defaultCodeBegin);
    if (defaultIndex >= 0) {
      // Default code comes first in the layout and falls through to the case listed after it. For
      // cases [A, default, B], default code jumps to B's code block, and A's code jumps back to
      // defaultCodeBegin.
      visitChildren(ctx.caseStatement(defaultIndex).caseStmt);
      if (defaultIndex < (ctx.caseStatement().size() - 1)) {
        // if we don't break out of the default code, then we fall through to the next case's code
        addCode(new Opcode(25, null, caseLabels[defaultIndex+1], null));
      } else {
        // if this is the last case statement in the list, then just go to the end
        addCode(new Opcode(25, null, switchCaseEnd, null));
      }
    } else {
      addCode(new Opcode(25, null, switchCaseEnd, null));
    }
    addLabel(defaultCodeEnd);

    // given how the previous block is constructed with an
    // unconditional jump at the end, at this point we're
    // safe to lay out the remaining case code blocks
    if (!onlyDefault) {
      // Case code blocks are laid out in source order after the default code. A block that does
      // not break simply runs into the next one printed, except that the case just before the
      // default jumps to defaultCodeBegin.
      for (int i = 0; i < ctx.caseStatement().size(); i++) {
        if (i != defaultIndex) {
          String caseEnd = switchBase + "_caseCodeEnd_" + i;
          
          addLabel(caseLabels[i]);
          visitChildren(ctx.caseStatement(i).caseStmt);
          
          // if we don't break out of the code, then we should fall through to the default code block when it comes next
          if ((i+1) == defaultIndex) {
            addCode(new Opcode(25, null, defaultCodeBegin, null));
          }
          addLabel(caseEnd);
        }
      }
    }
    
    addLabel(switchCaseEnd);
    mLocals.pop();

    return true;
  }

  /**
   * Prints the same position-based label that it records with the line number, together with the
   * current function id and the class label. For private symbols the recorded name is the mangled
   * one.
   */
  private void addLineNumberTableEntry(ParserRuleContext ctx) {
    String codeLabel = createLabel(ctx);
    int lineNum = ctx.start.getLine();
    int functionId = mCompilerContext.getFunctionId();
    String symbol = mSymbol;
    if (mPrivateSymbols != null) {
      symbol = mPrivateSymbols.getMangledName(mSymbol);
    }
    LineNumberTableEntry l = new LineNumberTableEntry(mCompilerContext, codeLabel, mFilename, symbol, lineNum, functionId, mClassProcessor.getLabel());
    mDebug.addLineNumberTableEntry(l);
    mOut.println(codeLabel + ":");
  }
}
