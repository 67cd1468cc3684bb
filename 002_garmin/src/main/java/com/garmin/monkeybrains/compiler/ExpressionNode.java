package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.monkeyc.Symbol;
import com.garmin.monkeybrains.asm.AssemblerEntry;
import com.garmin.monkeybrains.asm.Opcode;
import com.garmin.monkeybrains.asm.OpcodeMapEntry;
import com.garmin.monkeybrains.asm.values.DoubleValue;
import com.garmin.monkeybrains.asm.values.FloatValue;
import com.garmin.monkeybrains.asm.values.IntValue;
import com.garmin.monkeybrains.asm.values.LongValue;
import com.garmin.monkeybrains.asm.values.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * A node in the list of expressions.
 *
 */
public class ExpressionNode {

  /**
   * Kinds of expression node; toOpcodes emits a different opcode form for each.
   */
  public enum Type {
    OPERATION,
    SYMBOL,
    INT,
    FLOAT,
    STRING,
    BOOL,
    INVOCATION,
    LABEL,
    NULL,
    LONG,
    DOUBLE,
    CHAR;

    /**
     * User-facing type names; INT reads as "Number", not "Int".
     */
    public String toString() {

      switch (this) {
        case INT:
          return "Number";

        case LONG:
          return "Long";

        case FLOAT:
          return "Float";

        case DOUBLE:
          return "Double";

        case CHAR:
          return "Char";

        case STRING:
          return "String";

        case BOOL:
          return "Boolean";

        case SYMBOL:
          return "Symbol";

        case OPERATION:
          return "Operation";

        case INVOCATION:
          return "Invocation";

        case LABEL:
          return "Label";

        case NULL:
          return "Null";

        default:
          // Reached only if a constant is added without a case here.
          throw new IllegalArgumentException();
      }
    }
  }

  /**
   * Lookup scans in order and takes the first name that matches. Several names share one opcode:
   * 45 for "~" and "!", 7 for "&", "&&" and "and", 8 for "|", "||" and "or".
   */
  public static OpcodeMapEntry[] sOperations = {
    new OpcodeMapEntry(26, "=="),
    new OpcodeMapEntry(27, "<"),
    new OpcodeMapEntry(28, "<="),
    new OpcodeMapEntry(29, ">"),
    new OpcodeMapEntry(30, ">="),
    new OpcodeMapEntry(31, "!="),
    new OpcodeMapEntry(3, "+"),
    new OpcodeMapEntry(4, "-"),
    new OpcodeMapEntry(5, "*"),
    new OpcodeMapEntry(6, "/"),
    new OpcodeMapEntry(10, "<<"),
    new OpcodeMapEntry(11, ">>"),
    new OpcodeMapEntry(9, "%"),
    new OpcodeMapEntry(12, "^"),
    new OpcodeMapEntry(45, "~"),
    new OpcodeMapEntry(45, "!"),
    new OpcodeMapEntry(7, "&"),
    new OpcodeMapEntry(7, "&&"),
    new OpcodeMapEntry(7, "and"),
    new OpcodeMapEntry(8, "|"),
    new OpcodeMapEntry(8, "||"),
    new OpcodeMapEntry(8, "or"),
    new OpcodeMapEntry(13, "."),
    new OpcodeMapEntry(16, "["),
    new OpcodeMapEntry(17, "@["),
    new OpcodeMapEntry(48, "getm"),
    new OpcodeMapEntry(42, "@@"),
    new OpcodeMapEntry(20, "newa"),
    new OpcodeMapEntry(54, "newba"),
    new OpcodeMapEntry(21, "newc"),
    new OpcodeMapEntry(47, "newd"),
    new OpcodeMapEntry(40, "bt"),
    new OpcodeMapEntry(41, "bf"),
    new OpcodeMapEntry(25, "goto"),
    new OpcodeMapEntry(46, "dup"),
    new OpcodeMapEntry(33, "instanceof"),
    new OpcodeMapEntry(34, "has"),
    new OpcodeMapEntry(2, "pop"),
    new OpcodeMapEntry(39, "spush")
  };

  public Type mType;
  public String mOperation;
  public String mSymbol;
  public int mIntValue;
  public float mFloatValue;
  public long mLongValue;
  public double mDoubleValue;
  public char mCharValue;
  public String mStringLabel;
  public boolean mIsSymbol;
  public boolean mIsSymbolRef;
  public boolean mBoolValue;
  public boolean mIsConstructor;
  public Stack<ExpressionNode> mExpressionStack;

  /**
   * Debug form: an INT 5 gives "[I 5]", and a NULL gives "[]".
   */
  public String toString() {

    StringBuffer result = new StringBuffer();
    result.append('[');
    switch (mType) {
      case INT:
        result.append("I ");
        result.append(mIntValue);
        break;

      case LONG:
        result.append("L ");
        result.append(mLongValue);
        break;

      case FLOAT:
        result.append("F ");
        result.append(mFloatValue);
        break;

      case DOUBLE:
        result.append("D ");
        result.append(mDoubleValue);
        break;

      case CHAR:
        result.append("C ");
        result.append(mCharValue);
        break;

      case STRING:
        result.append("STR ");
        result.append(mStringLabel);
        break;

      case BOOL:
        result.append("B ");
        result.append(mBoolValue);
        break;

      case SYMBOL:
        result.append("SYM ");
        result.append(mSymbol);
        break;

      case OPERATION:
        result.append("OP ");
        result.append(mOperation);
        break;

      case INVOCATION:
        result.append("INV ");
        // For INVOCATION, mIntValue holds the parameter count, not a literal.
        result.append("numParameters = ").append(mIntValue);
        break;

      case LABEL:
        result.append("LABEL ").append(mStringLabel);
        break;

      case NULL:
        break;
    }

    result.append(']');
    return result.toString();
  }

  /**
   * Appends this node's opcodes to aOpcodes. The SYMBOL case inspects the last entry already in
   * aOpcodes, so nodes must be emitted in stack order.
   */
  public void toOpcodes(
    ClassProcessor aCp,
    Context aCompilerContext,
    ParserRuleContext aCtx,
    LocalsSymbolTable aLocals,
    ImportTable aImports,
    List<AssemblerEntry> aOpcodes) {

    switch (mType) {
      case INT:
        aOpcodes.add(new Opcode(37, new IntValue(mIntValue), null, null));
        break;

      case LONG:
        aOpcodes.add(new Opcode(49, new LongValue(mLongValue), null, null));
        break;

      case FLOAT:
        aOpcodes.add(new Opcode(38, new FloatValue(mFloatValue), null, null));
        break;

      case DOUBLE:
        aOpcodes.add(new Opcode(50, new DoubleValue(mDoubleValue), null, null));
        break;

      case CHAR:
        // A char is emitted as its code point, so 'A' becomes 65.
        aOpcodes.add(new Opcode(52, new IntValue(mCharValue), null, null));
        break;

      case STRING:
        aOpcodes.add(new Opcode(24, null, mStringLabel, null));
        break;

      case BOOL:
        // A boolean is encoded as 1 for true and 0 for false.
        aOpcodes.add(
          new Opcode(
            43,
            new IntValue((mBoolValue == true) ? 1 : 0),
            null,
            null));
        break;

      case SYMBOL:
        // A plain local variable loads its slot. A :symbol or symbol reference is pushed by name.
        // Anything else goes to the import table or a lookup on the root object.
        if (aLocals.hasEntry(mSymbol) && !mIsSymbol && !mIsSymbolRef) {
          aOpcodes.add(
            new Opcode(18, new IntValue(aLocals.getEntry(mSymbol)), null, null));
        } else if (mIsSymbol || mIsSymbolRef) {

          String symbol = mSymbol;
          // NONE skips the check entirely; ERROR reports an error, and any other level a warning.
          Context.ErrorLevel snf = aCompilerContext.getInvalidSymbolErrorLevel();
          if (snf != Context.ErrorLevel.NONE) {
            // Symbol references are exempt; other symbols must be known to the symbol context map.
            if (!mIsSymbolRef && !aCompilerContext.getSymbolContextMap().containsKey(mSymbol)) {
              String message = "Undefined symbol \"" + mSymbol + "\" detected.";
              if (snf == Context.ErrorLevel.ERROR) {
                aCompilerContext.error(message, aCtx.start.getLine());
              } else {
                aCompilerContext.warning(message, aCtx.start.getLine());
              }
            }
          }

          if (!mIsSymbolRef) {
            // Local mangling runs first; the class's private names are tried only when this gives
            // no mangled name.
            symbol = aLocals.getMangledName(mSymbol);
            boolean isMangledSymbol = Symbol.isMangledSymbol(symbol);


            if (aCp != null) {

              // Initial symbol may be an instance variable. If it is, then
              // we will not have a mangled name.
              if (!isMangledSymbol && !aOpcodes.isEmpty()) {
                // The previous entry is the receiver emitted just before this node.
                AssemblerEntry aAssemblerEntry = aOpcodes.get(aOpcodes.size() - 1);

                // Do we have a PUSHL 0?
                if (aAssemblerEntry instanceof Opcode) {
                  Opcode opcode = (Opcode)aAssemblerEntry;
                  Value value = opcode.getValue();
                  // Opcode 18 with int 0 is the same prefix the root lookup below emits, so
                  // "spush" after it indexes an instance variable.
                  if (opcode.getOpcodeValue() == 18
                    && value.getType() == Value.Type.INT && value.getValue() == 0) {

                    // We may have an instance variable. If so, try and mangle the name.
                    PrivateClassSymbols.PrivateClassContext classPrivateSymbols = aCp.getPrivateSymbols();
                    if (classPrivateSymbols != null) {

                      // See if we have a private instance variable with this name
                      String classSymbol = classPrivateSymbols.getMangledName(mSymbol);
                      isMangledSymbol = Symbol.isMangledSymbol(classSymbol);

                      // Did we get a mangled name? If so, then update the symbol that
                      // we place into the opcodes. Together with the preceding PUSHL 0,
                      // the SPUSH symbol we add below still works as the indexing
                      // statement to an instance variable.
                      if (isMangledSymbol) {
                        symbol = classSymbol;
                      }
                    }
                  }
                }
              }

              // Don't have a mangled symbol. Try and get the scope/label for the
              // symbol, and if it refers to the current class, warn when it may be
              // a private instance variable.
              if (!isMangledSymbol) {
                // Passing false here means an unresolved scope raises no warning on this path.
                String symbolScope = buildSymbolScope(mSymbol, aCp, aCompilerContext, aLocals, aImports, false, aCtx.start.getLine());
                if (symbolScope != null && symbolScope.endsWith(".")) {
                  // Remove the trailing period
                  symbolScope = symbolScope.substring(0, symbolScope.length() - 1);

                  // See if we have an implicit symbol that may be an instance variable
                  if (aCp.getLabel().equals("globals/" + symbolScope)) {

                    // Test to see that we do not have a private mangled instance variable.
                    PrivateClassSymbols.PrivateClassContext classPrivateSymbols = aCp.getPrivateSymbols();
                    if (classPrivateSymbols != null) {
                      if (Symbol.isMangledSymbol(classPrivateSymbols.getMangledName(mSymbol))) {
                        aCompilerContext.warning("Unable to detect if symbol '" + mSymbol + "' is a private instance variable.", aCtx.start.getLine());
                      }
                    }
                  }
                }
              }
            }


            // If we have a mangled symbol we want to test to see that the scope
            // is correct.
            if (isMangledSymbol) {

              // Try and grab the scope that could be associated with the symbol.
              String symbolScope = buildSymbolScope(mSymbol, aCp, aCompilerContext, aLocals, aImports, true, aCtx.start.getLine());
              if (symbolScope != null) {
                // We have a valid scope. Convert the mangled symbol to the original
                // scope so we can test. If they don't match, keep the original symbol
                // and hope a runtime error will happen.
                String symbolScopeFromMangled = Symbol.unmangleScope(symbol);
                // The unmangled scope ends with the label separator, so one is appended before
                // comparing.
                if (symbolScopeFromMangled.equals(symbolScope + aCompilerContext.getLabelSeparator())) {
                  // Scope matches -- so keep the mangled symbol.
                } else {
                  symbol = mSymbol;
                }
              } else {

                // We were unable to determine a scope, so strip the mangled name and
                // hope at runtime we will find the correct scope.
                symbol = mSymbol;
              }
            } else {


              // For constructors and initializers, check that the initializer
              // is accessible from the current scope.
              if (aCp != null && (mIsConstructor || mSymbol.equals("initialize"))) {

                String symbolScope = buildSymbolScope(mSymbol, aCp, aCompilerContext, aLocals, aImports, mIsConstructor, aCtx.start.getLine());
                // Private access is tested first; protected access is tested only when the symbol
                // is not private in that scope.
                if (!aCp.canAccessPrivate(symbolScope)) {

                  PrivateClassSymbols.PrivateClassContext privateSymbols =
                    aCompilerContext.getPrivateClassSymbols().getPrivateContext(symbolScope);
                  if (privateSymbols != null && privateSymbols.hasPrivateSymbol(mSymbol)) {
                    aCompilerContext.error("Private initializer is not accessible from the current scope", aCtx.start.getLine());
                  } else if (!aCp.canAccessProtected(symbolScope)) {
                    ProtectedClassSymbols.ProtectedClassContext protectedSymbols =
                      aCompilerContext.getProtectedClassSymbols().getProtectedContext(symbolScope);
                    if (protectedSymbols != null && protectedSymbols.hasProtectedSymbol(mSymbol)) {
                      aCompilerContext.error("Protected initializer is not accessible from the current scope", aCtx.start.getLine());
                    }
                  }
                }
              }
            }
          } else {
            if (Symbol.isMangledSymbol(aLocals.getMangledName(mSymbol))) {
              aCompilerContext.warning("Unable to detect scope for the symbol reference '" + mSymbol + "'.", aCtx.start.getLine());
            }
          }

          // Pushes either the mangled name or the name as written, whichever survived the checks
          // above.
          aOpcodes.add(new Opcode(39, null, null, symbol));
        }
        // Symbol we don't know about in the local scope
        else {

          // Obtain the symbol in the import table, if available.
          // If found, then spush the symbol and call getm to obtain
          // the value of the symbol.
          if (aImports.find(mSymbol) != null) {
            // Pushes the imported module name, then "getm" (48) fetches its value.
            aOpcodes.add(new Opcode(39, null, null, aImports.find(mSymbol)));
            aOpcodes.add(new Opcode(48, null, null, null));
          }
          // Symbol is not in the import table. Report it unless it has a
          // known symbol context, then at runtime attempt to access the symbol
          // by indexing the root object by the search symbol.
          else {

            Context.ErrorLevel snf = aCompilerContext.getInvalidSymbolErrorLevel();
            if (snf != Context.ErrorLevel.NONE) {
              // If we have no symbol context, then generate a warning or error.
              if (!aCompilerContext.getSymbolContextMap().containsKey(mSymbol)) {
                String message = "Undefined symbol \"" + mSymbol + "\" detected.";
                if (snf == Context.ErrorLevel.ERROR) {
                  aCompilerContext.error(message, aCtx.start.getLine());
                } else {
                  aCompilerContext.warning(message, aCtx.start.getLine());
                }
              }
            }

            mSymbol = aLocals.getMangledName(mSymbol);
            // Root lookup: opcode 18 with int 0, "spush" of the name, then "." (13).
            aOpcodes.add(new Opcode(18, new IntValue(0), null, null));
            aOpcodes.add(new Opcode(39, null, null, mSymbol));
            aOpcodes.add(new Opcode(13, null, null, null));
          }
        }

        break;

      case OPERATION:
        String label = null;
        String symbol = null;
        Value v = null;
        boolean found = false;

        // For Goto and jump statements
        if (mOperation.equals("bt") || mOperation.equals("bf") || mOperation.equals("goto")) {
          label = mStringLabel;
        } else if (mOperation.equals("dup")) {
          // For duplicating the top N objects on the stack
          v = new IntValue(mIntValue);
        } else if (mOperation.equals("spush")) {
          symbol = mSymbol;
        }

        for (OpcodeMapEntry m : sOperations) {
          if (m.mName.equals(mOperation)) {
            aOpcodes.add(new Opcode(m.mOp, v, label, symbol));
            found = true;
            break;
          }
        }

        // An unknown operation appends nothing; only a message is printed and compilation goes on.
        if (!found) {
          System.out.println("Cannot find opcode " + mOperation);
        }

        break;

      case INVOCATION:
        // Invocation opcode 15 takes the parameter count from mIntValue.
        aOpcodes.add(new Opcode(15, new IntValue(mIntValue), null, null));
        break;

      case LABEL:
        aOpcodes.add(new AssemblyLabel(mStringLabel));
        break;

      case NULL:
        aOpcodes.add(new Opcode(44, null, null, null));
        break;
    }
  }

  /**
   * Build a class scope (i.e. module.class.member) for the specified symbol.
   */
  private String buildSymbolScope(String symbol, ClassProcessor cp, Context ctx, LocalsSymbolTable locals, ImportTable imports, boolean report, int line) {
    // Returns null when no qualifier symbols are found and cp is null. With no symbols and a
    // non-null cp, it returns the class label.
    String scope = null;

    ArrayList<String> symbols = getSymbols(cp, locals, imports);
    if (!symbols.isEmpty()) {

      ModuleIdList moduleIdList = new ModuleIdList(ctx, symbols, ModuleIdList.LabelAction.APPEND_NOTHING, ctx.getImportTable());
      ClassProcessor.SymbolScope ss = ClassProcessor.buildSymbolScope(moduleIdList, cp);
      scope = ss.getScope();
      // The warning depends on report, so callers choose whether a missing scope is reported.
      if (report && !ss.found()) {
        ctx.warning("Unable to detect scope '" + moduleIdList.getPrettyLabel() + "' for the symbol '" + symbol + "'.", line);
      }

    } else if (cp != null) {
      scope = cp.getLabel();
    }

    return scope;
  }

  /**
   * Get a module/class/symbol from the expression stack. Used to
   * build a scoping name for a symbol.
   */
  private ArrayList<String> getSymbols(ClassProcessor cp, LocalsSymbolTable locals, ImportTable imports) {
    // Finds this node in mExpressionStack by identity, since equals is not overridden. It then
    // walks down the stack, collecting SYMBOL nodes nearest first and skipping other kinds. The
    // result is empty when the stack is null or this node is not in it.
    ArrayList<String> symbols = new ArrayList<String>();
    ExpressionNode node;
    if (mExpressionStack != null) {
      for (int i = mExpressionStack.size() - 1; i >= 0; --i) {
        node = mExpressionStack.get(i);
        if (node.equals(this)) {
          for (int j = i - 1; j >= 0; --j) {
            node = mExpressionStack.get(j);
            if (node.mType == ExpressionNode.Type.SYMBOL) {
              if (locals.hasEntry(node.mSymbol) && !node.mIsSymbol && !node.mIsSymbolRef) {
                // A local in slot 0 ends the walk without being added.
                if (locals.getEntry(node.mSymbol) == 0) {
                  return symbols;
                }
                symbols.add(node.mSymbol);
                return symbols;
              } else if (node.mIsSymbol || node.mIsSymbolRef) {
                // :symbols and references are added and the walk goes on.
                symbols.add(node.mSymbol);
              } else {
                // An unresolved plain name is the last qualifier taken.
                symbols.add(node.mSymbol);
                break;
              }
            }
          }
          break;
        }
      }
    }
    return symbols;
  }
}
