package com.garmin.monkeybrains.compiler2.monkeyc.visitors;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.SyntaxAnalyzer;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.monkeyc.LocalsSymbolTable;

import org.antlr.v4.runtime.Token;

/**
 * This visitor determines if a use of a variable reference in an expression
 * might be uninitialized.
 *
 * The flow is:
 *
 * 1. Push a new scope when encountering a local code scope or function block.
 * 2. Add a new local variable with UNITIALIZED state when encountering a
 *    variable definition.
 * 3. If the lvalue in an assignment matches a local symbol name, set its value
 *    to INITIALIZED if the operator is '='.
 * 4. If a variable is encountered in an rvalue expression, give an error if it
 *    was not INITIALIZED.
 * 5. For an 'if'-'then'-'else' statment, if the variable was
 *    INITIALIZED previously, or it is INITIALIZED in the 'then' and 'else'
 *    cases, it is INITIALIZED after the block. If it was UNITIALIZED in all
 *    three cases or not defined in one of the branches, it is UNINITIALIZED
 *    after the block. Otherwise, it is MAYBE_INITIALIZED.
 */
public class VariableInitializedTest extends MonkeyC2020BaseVisitor<VariableInitializedTest.Initialized[]> {
  /**
   * Order does not matter here. States are compared only by identity.
   */
  public enum Initialized {
    NOT_INITIALZED, MAYBE_INITIALIZED, INITIALIZED
  }

  /**
   * RETVAL means every path returned a value or threw, and IFELSE_RETVAL means only some paths
   * returned a value. NO_RETVAL records a bare return, and RETURN_WARNING records value and bare
   * returns mixed.
   */
  public enum RetVal {
    RETURN_WARNING, NO_RETURN, NO_RETVAL, IFELSE_RETVAL, RETVAL, THROW_EXCEPTION
  }

  /**
   * Variables live here.
   */
  private final Initialized[] mVariables;

  /**
   * Symbol table for names of in-scope variables.
   */
  private final LocalsSymbolTable mLocals;

  /**
   * Analyzer object for helper methods.
   */
  private final SyntaxAnalyzer mAnalyzer;

  /**
   * Expression return state statistics
   */
  private RetVal mRetVal;

  /**
   * Set when a call to an error function has been seen
   */
  private boolean mHasError;

  // Number of locals found so far. Kept in sync with LocalsSymbolTable.
  private int mNumVars;

  public VariableInitializedTest(int size, LocalsSymbolTable locals, SyntaxAnalyzer analyzer) {
    // Slot 0 is held at INITIALIZED and locals are numbered from 1, because addLocal
    // pre-increments mNumVars. With size 3 the array has 4 entries and the locals use indices 1 to
    // 3.
    mVariables = new Initialized[size + 1];
    mVariables[0] = Initialized.INITIALIZED;
    for (int i = 1 ; i < size + 1 ; i++) {
      mVariables[i] = Initialized.NOT_INITIALZED;
    }
    mLocals = locals;
    mNumVars = 0;
    mAnalyzer = analyzer;
    mRetVal = RetVal.NO_RETURN;
    mHasError = false;
  }

  /**
   * Branch copy: the state array is duplicated so each branch can change it alone, while mLocals
   * and mAnalyzer are shared, so branch push and pop calls act on the one symbol table. mHasError
   * is not copied and starts false.
   */
  private VariableInitializedTest(VariableInitializedTest that) {
    mVariables = new Initialized[that.mVariables.length];
    System.arraycopy(that.mVariables, 0, this.mVariables, 0, this.mVariables.length);
    mLocals = that.mLocals;
    mAnalyzer = that.mAnalyzer;
    mNumVars = that.mNumVars;
    mRetVal = that.mRetVal;
  }

  /**
   * Add a local variable to the test scope.
   * @param name Name of the local.
   * @return index of the local.
   */
  private int addLocal(String name) {
    // A name mLocals already reports as defined reuses its index, and no new slot is consumed.
    if (mLocals.alreadyDefined(name)) {
      return mLocals.getEntry(name);
    }

    FileInfo fileInfo = new FileInfo(mAnalyzer.getFileName(), -1);
    mLocals.addEntry(name, ++mNumVars, fileInfo);

    // Oops! We ran out of space!
    if (mNumVars >= mVariables.length) {
      throw new CompilerException("Testing local variables went out of bounds.");
    }
    return mNumVars;
  }

  /**
   * Names not in mLocals are not checked. A MAYBE_INITIALIZED local gets the all-code-paths
   * message, and NOT_INITIALZED gets the plain one.
   */
  private void testName(String name, Token token) {
    if (mLocals.hasEntry(name)) {
      int index = mLocals.getEntry(name);

      FileInfo fileInfo = new FileInfo(mAnalyzer.getFileName(), token.getLine());

      if (mVariables[index] == Initialized.MAYBE_INITIALIZED) {
        mAnalyzer.getCompilerContext().addError(fileInfo, "Variable " + name + " may not have been initialized in all code paths.");
      } else if (mVariables[index] != Initialized.INITIALIZED) {
        mAnalyzer.getCompilerContext().addError(fileInfo, "Variable " + name + " may not have been initialized.");
      }
    }
  }

  /**
   * Lets a branch continue numbering locals after its sibling's last index.
   */
  public void setNumVars(int nVars) {
    mNumVars = nVars;
  }

  public RetVal getReturnState() {
    // Once an error call has been seen, the return state is reported as NO_RETURN whatever returns
    // were recorded.
    if (mHasError) {
      return RetVal.NO_RETURN;
    }
    return mRetVal;
  }

  @Override
  public Initialized[] visitFunctiondef(MonkeyC2020Parser.FunctiondefContext ctx) {
    mLocals.push();

    MonkeyC2020Parser.FunctionSignatureContext fCtx = ctx.functionSignature();
    if (fCtx != null) {
      MonkeyC2020Parser.ParamDeclContext pCtx = fCtx.paramDecl();
      if ((pCtx != null) && (pCtx.paramDeclPair() != null)) {
        // Parameters take indices here, so locals in the body are numbered after them.
        for (MonkeyC2020Parser.ParamDeclPairContext node : pCtx.paramDeclPair()) {
          // Add local variable
          addLocal(node.arg.getText());
        }
      }
    } else {
      // throw an exepction
      throw new CompilerException("Cannot parse unsupported function definition '" + ctx.getText() + "'.");
    }
    mLocals.pop();

    return super.visitChildren(ctx);
  }

  /* "var" id=Identifier type=typeSpec ( '=' expression )? */
  @Override
  public Initialized[] visitVarDef(MonkeyC2020Parser.VarDefContext ctx) {
    String name = null;

    if (ctx.id != null) {
      name = ctx.id.getText();

      int index = addLocal(name);

      // The initializer is visited before the variable is marked, so "var x = x" reports x. A
      // definition without an initializer resets a reused slot to NOT_INITIALZED.
      if (ctx.expression() != null) {
        visitExpression(ctx.expression());
      }

      mVariables[index] = (ctx.expression() != null) ? Initialized.INITIALIZED : Initialized.NOT_INITIALZED;
    } else {
      // throw an exepction
      throw new CompilerException("Cannot parse unsupported variable definition '" + ctx.getText() + "'.");
    }
    return mVariables;
  }

  @Override
  public Initialized[] visitAssignment(MonkeyC2020Parser.AssignmentContext ctx) {
    String name = null;
    MonkeyC2020Parser.LvalueContext lvalueCtx = null;

    if (ctx.lvalue() != null) {
      lvalueCtx = ctx.lvalue();
      // The name is the whole lvalue text, so only a bare identifier can match a local.
      name = lvalueCtx.getText();

      // The right side is checked before the target is marked, so "x = x" reports x.
      if (ctx.expression() != null) {
        visitExpression(ctx.expression());
      }

      // Only '=' sets the variable. Any other operator reads it first and must find it
      // initialized.
      if ((ctx.op != null) && ctx.op.getText().equals("=")) {
        if (mLocals.hasEntry(name)) {
          int entry = mLocals.getEntry(name);
          mVariables[entry] = Initialized.INITIALIZED;
        }
      } else {
        // If this is '+=' then it is an rvalue, we better have been initialized
        testName(name, lvalueCtx.start);
      }
    } else {
      // throw an exception
      throw new CompilerException("Cannot parse unsupported assignment '" + ctx.getText() + "'.");
    }

    return mVariables;
  }

  @Override
  public Initialized[] visitForStatement(MonkeyC2020Parser.ForStatementContext ctx) {
    // Push a new scope
    if (ctx.forInitialize() != null) {
      mLocals.push();
      visitForInitialize(ctx.forInitialize());
    }

    // Only visit the block
    if (ctx.forCode != null) {
      // Visit the body
      visitCodeBlock(ctx.forCode);

      // Pop the scope
      if (ctx.forInitialize() != null) {
        mLocals.pop();
      }
    } else {
      // throw an exception
      throw new CompilerException("Cannot parse unsupported for statement '" + ctx.getText() + "'.");
    }

    return mVariables;
  }

  /**
   * This is the guy that will actually check the variable.
   */
  @Override
  public Initialized[] visitLiteral(MonkeyC2020Parser.LiteralContext ctx) {
    // The whole literal text is looked up, so only literals that name a local in mLocals are
    // checked.
    String name = ctx.getText();
    testName(name, ctx.start);

    return mVariables;
  }

  @Override
  public Initialized[] visitCodeBlock(MonkeyC2020Parser.CodeBlockContext ctx) {
    // Push a new scope
    mLocals.push();

    // Visit the body
    visitChildren(ctx);

    // Pop the scope
    mLocals.pop();

    return mVariables;
  }

  /**
   * If the variable was INITIALIZED in all 'if' branches or the branches that are hit
   * then we can conclude that it is INITIALIZED. Otherwise, it is only
   * MAYBE_INITIALIZED. If it was not defined in all branches or never INITIALIZED then
   * it is not INITIALZED.
   */
  @Override
  public Initialized[] visitIfStatement(MonkeyC2020Parser.IfStatementContext ctx) {
    Initialized[] ifTrue = null;
    Initialized[] ifFalse = null;

    // Make two scopes to test in
    VariableInitializedTest trueCase = new VariableInitializedTest(this);
    VariableInitializedTest elseCase = new VariableInitializedTest(this);

    if (ctx.expression() != null) {
      visitExpression(ctx.expression());
    } else {
      // throw an exception
      throw new CompilerException("Cannot parse unsupported if statement '" + ctx.getText() + "'.");
    }

    if (ctx.ifCase != null) {
      ifTrue = trueCase.visitCodeBlock(ctx.ifCase);
      // The true branch's scope is popped but its locals kept their indices, so the else branch
      // numbers its own locals after them. Reusing those indices would let one branch's state
      // overwrite the other's in the merge.
      elseCase.setNumVars(trueCase.mNumVars);

      // If this is the last case, we are done.
      if (ctx.elseIfCase != null) {
        ifFalse = elseCase.visitIfStatement(ctx.elseIfCase);
      } else if (ctx.elseCase != null) {
        ifFalse = elseCase.visitCodeBlock(ctx.elseCase);
      } else {
        // With no else branch, the false side is a copy of the state before the if.
        ifFalse = new Initialized[mVariables.length];
        System.arraycopy(mVariables, 0, ifFalse, 0, mVariables.length);
      }
      // The parent continues numbering after both branches, so later locals never share a slot
      // with any branch local.
      setNumVars(elseCase.mNumVars);
    } else {
      // throw an exception
      throw new CompilerException("Cannot parse unsupported if statement '" + ctx.getText() + "'.");
    }

    // Post merges of if and else
    meregeIfElseInitialized(trueCase, ifTrue, elseCase, ifFalse);
    RetVal trueRet = trueCase.getReturnState();
    RetVal falseRet = elseCase.getReturnState();
    mergeIfElseRetVals(trueRet, falseRet);

    return mVariables;
  }

  /**
   * Each case is compared against the remaining cases in the same way as the
   * branches of an 'if' statement. If a case does not end in a break or return,
   * its return state is taken from the following cases.
   */
  @Override
  public Initialized[] visitSwitchStatement(MonkeyC2020Parser.SwitchStatementContext ctx) {
    // visit the switch expression only once and register any errors
    visitExpression(ctx.expression());

    // The switch expression is checked here once, so the recursion over the cases does not report
    // its errors again.
    return visitSwitchStatement(ctx, 0);
  }

  public Initialized[] visitSwitchStatement(MonkeyC2020Parser.SwitchStatementContext ctx, int n) {
    // Make two scopes to test in
    VariableInitializedTest trueCase = new VariableInitializedTest(this);
    VariableInitializedTest elseCase = new VariableInitializedTest(this);

    // The pushed scope encloses this case and every later one in the recursion, and is popped
    // after the merge.
    mLocals.push();
    Initialized[] caseTrue = trueCase.visitCaseStatement(ctx.caseStatement(n));
    elseCase.setNumVars(trueCase.mNumVars);
    Initialized[] caseFalse;

    // A switch with a single case is compared against the state before the switch, as an if
    // without an else.
    if (ctx.caseStatement().size() == 1 ) {
      caseFalse = new Initialized[mVariables.length];
      System.arraycopy(mVariables, 0, caseFalse, 0, mVariables.length);
    } else if (n == ctx.caseStatement().size() - 2) {
      caseFalse = elseCase.visitCaseStatement(ctx.caseStatement(n + 1));
    } else {
      caseFalse = elseCase.visitSwitchStatement(ctx, n + 1);
    }

    BreakReturnTest brt = new BreakReturnTest();
    brt.visitCaseStatement(ctx.caseStatement(n));

    // A case that does not end in break or return falls through, so unless it threw, its return
    // state becomes that of the following cases.
    if ((!brt.getResult()) && (trueCase.getReturnState() != RetVal.THROW_EXCEPTION)) {
      trueCase.mRetVal = elseCase.getReturnState();
    }

    setNumVars(elseCase.mNumVars);

    meregeIfElseInitialized(trueCase, caseTrue, elseCase, caseFalse);
    mLocals.pop();

    RetVal trueRet = trueCase.getReturnState();
    RetVal falseRet = elseCase.getReturnState();
    mergeIfElseRetVals(trueRet, falseRet);

    return mVariables;
  }

  @Override
  public Initialized[] visitCaseStatement(MonkeyC2020Parser.CaseStatementContext ctx) {
    mLocals.push();
    visitChildren(ctx.caseStmt);
    mLocals.pop();
    return mVariables;
  }

  /**
   * This is similar to visitIfStatement, but the state of the variables
   * are compared for each catch clause to the others.
   */
  @Override
  public Initialized[] visitTryStatement(MonkeyC2020Parser.TryStatementContext ctx) {
    // The try body and its catches are merged first, and only then is the finally block run on the
    // merged state.
    visitTryStatement(ctx, -1);
    if (ctx.finallyBlock() != null) {
      visitCodeBlock(ctx.finallyBlock().codeBlock());
    }
    return mVariables;
  }

  public Initialized[] visitTryStatement(MonkeyC2020Parser.TryStatementContext ctx, int catchIndex) {
    Initialized[] catchTrue;
    Initialized[] catchFalse;

    int numCatchTypeBlock = ctx.catchTypeBlock().size();

    // The contexts for former and latter catch blocks
    VariableInitializedTest trueCatch = new VariableInitializedTest(this);
    VariableInitializedTest elseCatch = new VariableInitializedTest(this);

    if (catchIndex < 0) {
      // Test against the body
      catchTrue = trueCatch.visitCodeBlock(ctx.tryBlock().codeBlock());

      // Direct pairing happens only with no typed catch, or with one typed catch and no catch-all.
      // Every other shape recurses through the typed catches starting at index 0.
      if ((numCatchTypeBlock <= 1) && ((numCatchTypeBlock != 1) || (ctx.catchBlock() == null))) {
        elseCatch.setNumVars(trueCatch.mNumVars);

        if (ctx.catchBlock() != null) {
          catchFalse = elseCatch.visitCodeBlock(ctx.catchBlock().codeBlock());
        } else if (numCatchTypeBlock == 1) {
          catchFalse = elseCatch.visitCodeBlock(ctx.catchTypeBlock(0).codeBlock());
        } else {
          // No catch of any kind: the try body is compared against the unchanged state before it.
          catchFalse = new Initialized[mVariables.length];
          System.arraycopy(mVariables, 0, catchFalse, 0, mVariables.length);
        }
      } else {
        catchFalse = elseCatch.visitTryStatement(ctx, 0);
      }
    } else {
      catchTrue = trueCatch.visitCodeBlock(ctx.catchTypeBlock(catchIndex).codeBlock());
      elseCatch.setNumVars(trueCatch.mNumVars);

      // Inside the chain, the last typed catch is paired with the catch-all when there is one.
      // Without a catch-all the second-last is paired with the last. With three typed catches and
      // no catch-all, catch 0 is paired with the recursion from 1, and catch 1 with catch 2.
      if ((catchIndex == (numCatchTypeBlock - 1)) && (ctx.catchBlock() != null)) {
        // Need to diff the last one with the catch-all if it exists
        catchFalse = elseCatch.visitCodeBlock(ctx.catchBlock().codeBlock());
      } else if ((catchIndex == (numCatchTypeBlock - 2)) && (ctx.catchBlock() == null)) {
        // If there is no catch all, test one-to-one
        catchFalse = elseCatch.visitCodeBlock(ctx.catchTypeBlock(catchIndex + 1).codeBlock());
      } else {
        catchFalse = elseCatch.visitTryStatement(ctx, catchIndex + 1);
      }
    }

    setNumVars(elseCatch.mNumVars);

    // Merge the result
    meregeIfElseInitialized(trueCatch, catchTrue, elseCatch, catchFalse);

    RetVal trueRet = trueCatch.getReturnState();
    RetVal falseRet = elseCatch.getReturnState();
    mergeIfElseRetVals(trueRet, falseRet);

    return mVariables;
  }

  @Override
  public Initialized[] visitProcedureCall(MonkeyC2020Parser.ProcedureCallContext ctx) {
    // Matches on the call's source text, so any call containing ".error(" sets the flag. Its
    // arguments are still visited afterwards.
    if (ctx.getText().contains(".error(")) {
      mHasError = true;
    }

    return super.visitProcedureCall(ctx);
  }

  @Override
  public Initialized[] visitThrowStatement(MonkeyC2020Parser.ThrowStatementContext ctx) {
    // A throw after IFELSE_RETVAL means the remaining paths now leave too, so the whole becomes
    // RETVAL. Other states with a return already recorded are left unchanged.
    switch (mRetVal) {
      case IFELSE_RETVAL:
        mRetVal = RetVal.RETVAL;
        break;
      case NO_RETURN:
      case THROW_EXCEPTION:
        mRetVal = RetVal.THROW_EXCEPTION;
        break;
      default:
        break;
    }
    return mVariables;
  }

  @Override
  public Initialized[] visitReturnStatement(MonkeyC2020Parser.ReturnStatementContext ctx) {
    if (ctx.expression() != null) {
      visitExpression(ctx.expression());
      // A value return after a bare return, or after a warning, becomes RETURN_WARNING. Otherwise
      // it becomes RETVAL.
      switch (mRetVal) {
        case RETVAL:
        case IFELSE_RETVAL:
        case NO_RETURN:
        case THROW_EXCEPTION:
          mRetVal = RetVal.RETVAL;
          break;
        case NO_RETVAL:
        case RETURN_WARNING:
          mRetVal = RetVal.RETURN_WARNING;
          break;
        default:
          break;
      }
    } else {
      // A bare return after any value return becomes RETURN_WARNING.
      switch (mRetVal) {
        case NO_RETVAL:
        case NO_RETURN:
        case THROW_EXCEPTION:
          mRetVal = RetVal.NO_RETVAL;
          break;
        case IFELSE_RETVAL:
        case RETVAL:
        case RETURN_WARNING:
          mRetVal = RetVal.RETURN_WARNING;
          break;
        default:
          break;
      }
    }
    return mVariables;
  }

  /**
   * Function to determine if a given variable will be initialized
   * after an if-then-else statemnts or try-catch statements.
   * @param trueCase Context for "true" case
   * @param ifTrue  State of variables after block is excuted
   * @param elseCase Context for "false" case
   * @param ifFalse State of varaibles after block is executed
   */
  private void meregeIfElseInitialized(VariableInitializedTest trueCase, Initialized[] ifTrue,
      VariableInitializedTest elseCase, Initialized[] ifFalse) {
    // A variable already INITIALIZED before the statement stays so whatever the branches did,
    // because only unset or partly set entries are recomputed.
    for (int i = 0 ; i < mVariables.length ; i++) {
      Initialized current = mVariables[i];
      Initialized trueState = ifTrue[i];
      Initialized falseState = ifFalse[i];

      // Set in one branch only still counts as INITIALIZED when the other branch ends in RETVAL,
      // NO_RETVAL or THROW_EXCEPTION, since that path never reaches the code after the statement.
      // IFELSE_RETVAL and RETURN_WARNING do not count as leaving.
      if (current != Initialized.INITIALIZED) {
        if (trueState == Initialized.INITIALIZED && falseState == Initialized.INITIALIZED) {
          current = Initialized.INITIALIZED;
        } else if ((trueState == Initialized.INITIALIZED && falseState != Initialized.INITIALIZED
            && (elseCase.getReturnState() == RetVal.RETVAL || elseCase.getReturnState() == RetVal.NO_RETVAL
            || elseCase.getReturnState() == RetVal.THROW_EXCEPTION))
          || (trueState != Initialized.INITIALIZED && falseState == Initialized.INITIALIZED
            && (trueCase.getReturnState() == RetVal.RETVAL || trueCase.getReturnState() == RetVal.NO_RETVAL
            || trueCase.getReturnState() == RetVal.THROW_EXCEPTION))) {
          current = Initialized.INITIALIZED;
        }
        else if ((trueState == Initialized.MAYBE_INITIALIZED || falseState == Initialized.MAYBE_INITIALIZED)
            || (trueState == Initialized.INITIALIZED && falseState != Initialized.INITIALIZED)
            || (trueState != Initialized.INITIALIZED && falseState == Initialized.INITIALIZED)) {
          current = Initialized.MAYBE_INITIALIZED;
        } else {
          current = Initialized.NOT_INITIALZED;
        }

        mVariables[i] = current;
      }
    }
  }

  /**
   * Folds the two branch states into the state before the statement. RETURN_WARNING never changes
   * once set. For example, from NO_RETURN, a true branch of RETVAL with a false branch of
   * NO_RETURN gives IFELSE_RETVAL, and RETVAL on both gives RETVAL. Mixing NO_RETVAL with any
   * value return gives RETURN_WARNING.
   */
  private void mergeIfElseRetVals(RetVal trueRet, RetVal falseRet) {
    switch (mRetVal) {
      case RETURN_WARNING:
        break;
      case NO_RETURN:
        switch (trueRet) {
          case RETURN_WARNING:
            mRetVal = RetVal.RETURN_WARNING;
            break;
          case NO_RETURN:
            switch (falseRet) {
              case NO_RETVAL:
              case RETURN_WARNING:
              case NO_RETURN:
              case THROW_EXCEPTION:
              case IFELSE_RETVAL:
                mRetVal = falseRet;
                break;
              case RETVAL:
                mRetVal = RetVal.IFELSE_RETVAL;
                break;
              default:
                break;
            }
            break;
          case NO_RETVAL:
            switch (falseRet) {
              case NO_RETVAL:
              case NO_RETURN:
              case THROW_EXCEPTION:
                mRetVal = RetVal.NO_RETVAL;
                break;
              case RETVAL:
              case RETURN_WARNING:
              case IFELSE_RETVAL:
                mRetVal = RetVal.RETURN_WARNING;
                break;
              default:
                break;
            }
            break;
          case IFELSE_RETVAL:
            switch (falseRet) {
              case RETURN_WARNING:
              case NO_RETVAL:
                mRetVal = RetVal.RETURN_WARNING;
                break;
              case RETVAL:
              case IFELSE_RETVAL:
              case THROW_EXCEPTION:
                mRetVal = RetVal.IFELSE_RETVAL;
                break;
              case NO_RETURN:
                mRetVal = RetVal.NO_RETURN;
                break;
              default:
                break;
            }
            break;
          case THROW_EXCEPTION:
            switch (falseRet) {
              case RETVAL:
              case RETURN_WARNING:
              case IFELSE_RETVAL:
              case NO_RETVAL:
                mRetVal = falseRet;
                break;
              case NO_RETURN:
              case THROW_EXCEPTION:
                mRetVal = RetVal.THROW_EXCEPTION;
                break;
              default:
                break;
            }
            break;
          case RETVAL:
            switch (falseRet) {
              case IFELSE_RETVAL:
              case NO_RETURN:
                mRetVal = RetVal.IFELSE_RETVAL;
                break;
              case NO_RETVAL:
              case RETURN_WARNING:
                mRetVal = RetVal.RETURN_WARNING;
                break;
              case THROW_EXCEPTION:
              case RETVAL:
                mRetVal = RetVal.RETVAL;
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }
        break;
      case THROW_EXCEPTION:
        switch (trueRet) {
          case RETURN_WARNING:
            mRetVal = RetVal.RETURN_WARNING;
            break;
          case NO_RETURN:
            switch (falseRet) {
              case NO_RETVAL:
              case RETURN_WARNING:
              case NO_RETURN:
              case THROW_EXCEPTION:
              case IFELSE_RETVAL:
                mRetVal = falseRet;
                break;
              case RETVAL:
                mRetVal = RetVal.IFELSE_RETVAL;
                break;
              default:
                break;
            }
            break;
          case NO_RETVAL:
            switch (falseRet) {
              case NO_RETVAL:
              case NO_RETURN:
              case THROW_EXCEPTION:
                mRetVal = RetVal.NO_RETVAL;
                break;
              case RETVAL:
              case RETURN_WARNING:
              case IFELSE_RETVAL:
                mRetVal = RetVal.RETURN_WARNING;
                break;
              default:
                break;
            }
            break;
          case IFELSE_RETVAL:
            switch (falseRet) {
              case RETURN_WARNING:
              case NO_RETVAL:
                mRetVal = RetVal.RETURN_WARNING;
                break;
              case RETVAL:
              case IFELSE_RETVAL:
              case THROW_EXCEPTION:
                mRetVal = RetVal.IFELSE_RETVAL;
                break;
              case NO_RETURN:
                mRetVal = RetVal.NO_RETURN;
                break;
              default:
                break;
            }
            break;
          case THROW_EXCEPTION:
            mRetVal = falseRet;
            break;
          case RETVAL:
            switch (falseRet) {
              case IFELSE_RETVAL:
              case NO_RETURN:
                mRetVal = RetVal.IFELSE_RETVAL;
                break;
              case NO_RETVAL:
              case RETURN_WARNING:
                mRetVal = RetVal.RETURN_WARNING;
                break;
              case THROW_EXCEPTION:
              case RETVAL:
                mRetVal = RetVal.RETVAL;
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }
        break;
      case IFELSE_RETVAL:
        switch (trueRet) {
          case RETURN_WARNING:
          case NO_RETVAL:
            mRetVal = RetVal.RETURN_WARNING;
            break;
          case NO_RETURN:
          case IFELSE_RETVAL:
            switch (falseRet) {
              case RETVAL:
              case IFELSE_RETVAL:
              case NO_RETURN:
              case THROW_EXCEPTION:
                mRetVal = RetVal.IFELSE_RETVAL;
                break;
              case RETURN_WARNING:
              case NO_RETVAL:
                mRetVal = RetVal.RETURN_WARNING;
                break;
              default:
                break;
            }
            break;
          case THROW_EXCEPTION:
            switch (falseRet) {
              case RETURN_WARNING:
              case NO_RETVAL:
                mRetVal = RetVal.RETURN_WARNING;
                break;
              case IFELSE_RETVAL:
              case NO_RETURN:
                mRetVal = RetVal.IFELSE_RETVAL;
                break;
              case THROW_EXCEPTION:
              case RETVAL:
                mRetVal = RetVal.RETVAL;
                break;
              default:
                break;
            }
            break;
          case RETVAL:
            switch (falseRet) {
              case IFELSE_RETVAL:
              case NO_RETURN:
                mRetVal = RetVal.IFELSE_RETVAL;
                break;
              case THROW_EXCEPTION:
              case RETVAL:
                mRetVal = RetVal.RETVAL;
                break;
              case RETURN_WARNING:
              case NO_RETVAL:
                mRetVal = RetVal.RETURN_WARNING;
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }
        break;
      case NO_RETVAL:
        switch (trueRet) {
          case NO_RETURN:
          case NO_RETVAL:
            switch (falseRet) {
              case NO_RETVAL:
              case NO_RETURN:
              case THROW_EXCEPTION:
                mRetVal = RetVal.NO_RETVAL;
                break;
              case RETVAL:
              case IFELSE_RETVAL:
              case RETURN_WARNING:
                mRetVal = RetVal.RETURN_WARNING;
                break;
              default:
                break;
            }
            break;
          case THROW_EXCEPTION:
            switch (falseRet) {
              case RETURN_WARNING:
              case IFELSE_RETVAL:
              case RETVAL:
                mRetVal = RetVal.RETURN_WARNING;
                break;
              case NO_RETURN:
              case THROW_EXCEPTION:
              case NO_RETVAL:
                mRetVal = RetVal.NO_RETVAL;
                break;
              default:
                break;
            }
            break;
          case RETVAL:
          case IFELSE_RETVAL:
            mRetVal = RetVal.RETURN_WARNING;
            break;
          case RETURN_WARNING:
            mRetVal = RetVal.RETURN_WARNING;
            break;
          default:
            break;
        }
        break;
      case RETVAL:
        switch (trueRet) {
          case RETURN_WARNING:
            mRetVal = RetVal.RETURN_WARNING;
            break;
          case NO_RETURN:
            switch (falseRet) {
              case RETVAL:
              case IFELSE_RETVAL:
              case NO_RETURN:
              case THROW_EXCEPTION:
                mRetVal = RetVal.RETVAL;
                break;
              case RETURN_WARNING:
              case NO_RETVAL:
                mRetVal = RetVal.RETURN_WARNING;
                break;
              default:
                break;
            }
            break;
          case IFELSE_RETVAL:
          case RETVAL:
          case THROW_EXCEPTION:
            switch (falseRet) {
              case RETVAL:
              case IFELSE_RETVAL:
              case NO_RETURN:
              case THROW_EXCEPTION:
                mRetVal = RetVal.RETVAL;
                break;
              case RETURN_WARNING:
              case NO_RETVAL:
                mRetVal = RetVal.RETURN_WARNING;
                break;
              default:
                break;
            }
            break;
          case NO_RETVAL:
            mRetVal = RetVal.RETURN_WARNING;
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }
}
