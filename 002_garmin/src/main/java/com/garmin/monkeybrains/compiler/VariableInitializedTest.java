/*
 * Walks the parse tree of one Monkeybrains function to find local variables that are read before
 * they are surely assigned, and to sum up how the function's code paths return. A single
 * Initialized array holds each local's state, indexed by the slot numbers that LocalsSymbolTable
 * hands out; slot 0 is fixed as initialized. At an if/else, a switch or a try/catch, the visitor
 * clones itself once per arm through the private copy constructor and visits each arm on its own
 * clone. It then folds both arms' arrays and return states back into this instance with
 * meregeIfElseInitialized and mergeIfElseRetVals. Reads are checked in testName and reported
 * through Context.error, and the combined return kind is read afterwards with getReturnState.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;

import org.antlr.v4.runtime.Token;

/**
 * Every visit returns an Initialized array: either this instance's live array or an arm clone's
 * array. The branch handlers merge these per-arm results.
 */
public class VariableInitializedTest extends MonkeybrainsBaseVisitor<VariableInitializedTest.Initialized[]>
{
    /**
     * These are the per-slot states. MAYBE_INITIALIZED comes only from merging two arms that
     * disagree.
     */
    public static enum Initialized {
        NOT_INITIALZED,
        MAYBE_INITIALIZED,
        INITIALIZED,
    }

    /**
     * This is the return kind of the paths visited so far. Two arms' values are combined by the
     * table in mergeIfElseRetVals.
     */
    public static enum RetVal {
        RETURN_WARNING, //Mixed returns with and without a value
        NO_RETURN,      //No difference for reachable code with no return vs unreachable code
        NO_RETVAL,      //Normal return with no value
        IFELSE_RETVAL,  //If/Else merge cases
        RETVAL,         //Normal case where we have a value
        THROW_EXCEPTION, //Throw with no value in the code path
    }

    /**
     * The array is indexed by slot number, and its length is the constructor size plus one because
     * addLocal numbers slots from 1.
     */
    private final Initialized[] mVariables;
    private final LocalsSymbolTable mLocals;
    private final Context mContext;
    private RetVal mRetVal;
    /**
     * This flag is set when a call containing ".error(" is seen. While it is set, getReturnState
     * reports NO_RETURN whatever mRetVal holds.
     */
    private boolean mHasError;
    /**
     * This is the highest slot handed out so far. Branch arms pass it on to each other and back to
     * the parent, so locals declared in different arms never share a slot.
     */
    private int mNumVars;

    public VariableInitializedTest(int size, LocalsSymbolTable locals, Context context)
    {
        // For example, a size of 3 gives a length of 4. Slots 1 to 3 start as NOT_INITIALZED and
        // slot 0 starts as INITIALIZED.
        mVariables = new Initialized[size+1];
        mVariables[0] = Initialized.INITIALIZED;
        for (int i=1; i < size+1; i++) {
            mVariables[i] = Initialized.NOT_INITIALZED;
        }
        mLocals = locals;
        mNumVars = 0;
        mContext = context;
        mRetVal = RetVal.NO_RETURN;
        mHasError = false;
    }

    /**
     * The state array is copied, so an arm's assignments don't reach the parent until the merge.
     * The symbol table and Context are shared with the parent.
     */
    private VariableInitializedTest(VariableInitializedTest that) {
        mVariables = new Initialized[that.mVariables.length];
        System.arraycopy(that.mVariables, 0, mVariables, 0, mVariables.length);
        mLocals = that.mLocals;
        mContext = that.mContext;
        mNumVars = that.mNumVars;
        mRetVal = that.mRetVal;
    }

    /**
     * If the table already defines the name, its existing slot is returned. Otherwise the next
     * slot (mNumVars + 1) is registered. When that slot reaches the array length, an internal
     * error is reported through Context, but the slot is still returned.
     */
    private int addLocal(String name)
    {
        if (mLocals.alreadDefined(name)) {
            return mLocals.getEntry(name);
        } else {
            mLocals.addEntry(name, ++mNumVars);
            if (mNumVars >= mVariables.length) {
                mContext.error("Internal Error: Out of bounds when testing local variables");
            }
        }
        return mNumVars;
    }

    /**
     * Names with no entry in the locals table are ignored, so only locals are checked. A MAYBE
     * slot gives the "all code paths" message, and a NOT slot gives the plain one, both at the
     * token's line.
     */
    private void testName(String name, Token token)
    {
        if (mLocals.hasEntry(name)) {
            int index = mLocals.getEntry(name);
            if (mVariables[index] == Initialized.MAYBE_INITIALIZED) {
                mContext.error("Variable " + name + " may not have been initialized in all code paths.", token.getLine());
            }
            else if (mVariables[index] != Initialized.INITIALIZED) {
                mContext.error("Variable " + name + " may not have been initialized.", token.getLine());
            }
        }
    }

    /**
     * Branch handlers use this to carry the slot counter from one arm clone to the next and back
     * to the parent.
     */
    public void setNumVars(int value)
    {
        mNumVars = value;
    }

    public RetVal getReturnState()
    {
        return mHasError ? RetVal.NO_RETURN : mRetVal;
    }

    @Override
    public Initialized[] visitFunctiondef(MonkeybrainsParser.FunctiondefContext ctx)
    {
        // Parameters take the first slots inside a scope that is pushed and popped before the body
        // is visited. As a result, the body's locals are numbered after them.
        mLocals.push();
        for (MonkeybrainsParser.ParamDeclPairContext param : ctx.functionSignature().paramDecl().paramDeclPair()) {
            addLocal(param.arg.getText());
        }
        mLocals.pop();
        return visitChildren(ctx);
    }

    @Override
    public Initialized[] visitVarDef(MonkeybrainsParser.VarDefContext ctx)
    {
        String name = ctx.id.ID().getText();
        // The slot is taken before the initializer is visited. So in "var x = x + 1" the inner
        // read of x sees x's earlier state and can be reported.
        int index = addLocal(name);
        if (ctx.expression() != null) visitExpression(ctx.expression());
        // A declaration without an initializer resets the slot to NOT_INITIALZED, even if the slot
        // was reused from an earlier definition.
        mVariables[index] = ctx.expression() != null ? Initialized.INITIALIZED : Initialized.NOT_INITIALZED;
        return mVariables;
    }

    @Override
    public Initialized[] visitAssignment(MonkeybrainsParser.AssignmentContext ctx)
    {
        MonkeybrainsParser.LvalueContext token = ctx.lvalue();
        // The whole lvalue text is the lookup key, so only a text that matches a table entry
        // exactly is checked or marked.
        String name = token.getText();
        if (ctx.expression() != null) visitExpression(ctx.expression());
        // Only a plain "=" marks the target as initialized. A compound operator such as "+=", or a
        // missing operator, counts as a read of the old value and is checked instead.
        if (ctx.op == null || !ctx.op.getText().equals("=")) {
            testName(name, token.start);
        } else if (mLocals.hasEntry(name)) {
            int entry = mLocals.getEntry(name);
            mVariables[entry] = Initialized.INITIALIZED;
        }
        return mVariables;
    }

    @Override
    public Initialized[] visitForStatement(MonkeybrainsParser.ForStatementContext ctx)
    {
        // The initializer gets its own scope, so names it declares are popped once the body is
        // done. The body is visited once with no merge, so assignments inside it count as done
        // after the loop.
        if (ctx.forInitialize() != null) {
            mLocals.push();
            visitForInitialize(ctx.forInitialize());
        }
        visitCodeBlock(ctx.codeBlock());
        if (ctx.forInitialize() != null) {
            mLocals.pop();
        }
        return mVariables;
    }

    @Override
    public Initialized[] visitLiteral(MonkeybrainsParser.LiteralContext ctx)
    {
        // The literal's whole text is looked up as a name. Text that isn't a local, such as a
        // number, finds no entry and is ignored by testName.
        String name = ctx.getText();
        testName(name, ctx.start);
        return mVariables;
    }

    @Override
    public Initialized[] visitCodeBlock(MonkeybrainsParser.CodeBlockContext ctx)
    {
        // Each block gets its own scope, so names declared inside it are popped afterwards. Their
        // slots and states stay in the array.
        mLocals.push();
        visitChildren(ctx);
        mLocals.pop();
        return mVariables;
    }

    @Override
    public Initialized[] visitIfStatement(MonkeybrainsParser.IfStatementContext ctx)
    {
        // Both clones are taken before the condition is visited. The condition itself is checked
        // on this instance, so its messages appear once.
        VariableInitializedTest trueCase	= new VariableInitializedTest(this);
        VariableInitializedTest elseCase	= new VariableInitializedTest(this);

        visitExpression(ctx.expression());

        Initialized[] ifTrue = trueCase.visitCodeBlock(ctx.ifCase);
        // The else arm continues numbering after the true arm, so new locals in the two arms get
        // distinct slots.
        elseCase.setNumVars(trueCase.mNumVars);

        Initialized[] ifFalse;

        if (ctx.elseIfCase != null) {
            // An else-if chain recurses on the else clone. For example, if / else if / else
            // becomes two nested two-way merges.
            ifFalse = elseCase.visitIfStatement(ctx.elseIfCase);
        }
        else if (ctx.elseCase != null) {
            ifFalse = elseCase.visitCodeBlock(ctx.elseCase);
        }
        else {
            // With no else, the false path is the state from before the if, copied so the merge
            // can read it.
            ifFalse = new Initialized[mVariables.length];
            System.arraycopy(mVariables, 0, ifFalse, 0, mVariables.length);
        }

        // This instance adopts the last arm's counter before merging, so later declarations don't
        // reuse an arm's slots.
        this.setNumVars(elseCase.mNumVars);
        meregeIfElseInitialized(trueCase, ifTrue, elseCase, ifFalse);
        RetVal t = trueCase.getReturnState();
        RetVal f = elseCase.getReturnState();
        mergeIfElseRetVals(t, f);
        return mVariables;
    }

    @Override
    public Initialized[] visitSwitchStatement(MonkeybrainsParser.SwitchStatementContext ctx)
    {
        visitExpression(ctx.expression());
        return visitSwitchStatement(ctx, 0);
    }

    /**
     * Case caseIndex is one arm, and the rest of the cases form the other arm, handled
     * recursively. For example, with three cases: case 0 against (case 1 against case 2).
     */
    public Initialized[] visitSwitchStatement(MonkeybrainsParser.SwitchStatementContext ctx, int caseIndex)
    {
        VariableInitializedTest trueCase = new VariableInitializedTest(this);
        VariableInitializedTest elseCase = new VariableInitializedTest(this);
        Initialized[] caseFalse;

        mLocals.push();

        Initialized[] caseTrue = trueCase.visitCaseStatement(ctx.caseStatement(caseIndex));
        elseCase.setNumVars(trueCase.mNumVars);

        // With a single case, the other arm is the state from before the switch.
        if (ctx.caseStatement().size() == 1) {
            caseFalse = new Initialized[mVariables.length];
            System.arraycopy(mVariables, 0, caseFalse, 0, mVariables.length);
        } else if (caseIndex == ctx.caseStatement().size()-2) {
            caseFalse = elseCase.visitCaseStatement(ctx.caseStatement(caseIndex+1));
        } else {
            caseFalse = elseCase.visitSwitchStatement(ctx, caseIndex+1);
        }

        BreakReturnTest brt = new BreakReturnTest();
        brt.visitCaseStatement(ctx.caseStatement(caseIndex));
        // When BreakReturnTest's result is false for this case and the case did not throw, the
        // case adopts the remaining cases' return state before the merge.
        if (!brt.getResult() && (trueCase.getReturnState() != RetVal.THROW_EXCEPTION)) {
            trueCase.mRetVal = elseCase.getReturnState();
        }

        setNumVars(elseCase.mNumVars);
        meregeIfElseInitialized(trueCase, caseTrue, elseCase, caseFalse);

        mLocals.pop();

        RetVal t = trueCase.getReturnState();
        RetVal f = elseCase.getReturnState();
        mergeIfElseRetVals(t, f);
        return mVariables;
    }

    @Override
    public Initialized[] visitCaseStatement(MonkeybrainsParser.CaseStatementContext ctx)
    {
        mLocals.push();
        visitChildren(ctx.caseStmt);
        mLocals.pop();
        return mVariables;
    }

    @Override
    public Initialized[] visitTryStatement(MonkeybrainsParser.TryStatementContext ctx)
    {
        // First the try block is merged against all the catches. The finally block is then visited
        // on this instance after the merge, so its assignments and returns always apply.
        visitTryStatement(ctx, -1);

        if (ctx.finallyBlock() != null) {
            visitCodeBlock(ctx.finallyBlock().codeBlock());
        }

        return mVariables;
    }

    /**
     * A catchIndex of -1 makes the try block the first arm. Otherwise the first arm is typed catch
     * catchIndex, and the second arm is the catches after it, with the untyped catch last. For
     * example, with try, two typed catches and an untyped catch: try against (catch0 against
     * (catch1 against catch-all)).
     */
    public Initialized[] visitTryStatement(MonkeybrainsParser.TryStatementContext ctx, int catchIndex)
    {
        int numCatchTypeBlock = ctx.catchTypeBlock().size();
        VariableInitializedTest trueCatch = new VariableInitializedTest(this);
        VariableInitializedTest elseCatch = new VariableInitializedTest(this);

        Initialized[] catchTrue;
        Initialized[] catchFalse;

        if (catchIndex < 0) {
            catchTrue = trueCatch.visitCodeBlock(ctx.tryBlock().codeBlock());

            //With at most one catch in total the try block is merged directly against it
            if ((numCatchTypeBlock > 1) || ((numCatchTypeBlock == 1) && (ctx.catchBlock() != null))) {
                // Here there is more than one catch, so the recursion starts at typed catch 0.
                catchFalse = elseCatch.visitTryStatement(ctx, 0);
            } else {
                elseCatch.setNumVars(trueCatch.mNumVars);
                if (ctx.catchBlock() != null) {
                    catchFalse = elseCatch.visitCodeBlock(ctx.catchBlock().codeBlock());
                } else if (numCatchTypeBlock == 1) {
                    catchFalse = elseCatch.visitCodeBlock(ctx.catchTypeBlock(0).codeBlock());
                } else {
                    //If no catches then the state is unchanged
                    catchFalse = new Initialized[mVariables.length];
                    System.arraycopy(mVariables, 0, catchFalse, 0, mVariables.length);
                }
            }
        } else {
            catchTrue = trueCatch.visitCodeBlock(ctx.catchTypeBlock(catchIndex).codeBlock());
            elseCatch.setNumVars(trueCatch.mNumVars);

            // The last typed catch pairs directly with the untyped catch when there is one.
            if ((catchIndex == numCatchTypeBlock-1) && (ctx.catchBlock() != null)) {
                catchFalse = elseCatch.visitCodeBlock(ctx.catchBlock().codeBlock());
            } else if ((catchIndex == numCatchTypeBlock-2) && (ctx.catchBlock() == null)) {
                catchFalse = elseCatch.visitCodeBlock(ctx.catchTypeBlock(catchIndex+1).codeBlock());
            } else {
                catchFalse = elseCatch.visitTryStatement(ctx, catchIndex+1);
            }
        }

        // The counter and state merge follow the same order as in visitIfStatement.
        setNumVars(elseCatch.mNumVars);
        meregeIfElseInitialized(trueCatch, catchTrue, elseCatch, catchFalse);
        RetVal t = trueCatch.getReturnState();
        RetVal f = elseCatch.getReturnState();
        mergeIfElseRetVals(t, f);
        return mVariables;
    }

    @Override
    public Initialized[] visitProcedureCall(MonkeybrainsParser.ProcedureCallContext ctx) {

        //Check for the existence of the error() api. If it is in the code path then the return will not be an error
        //even if it does not exist
        String text = ctx.getText();
        // This is a plain substring test on the call's whole text, so any call whose text contains
        // ".error(" sets the flag.
        if (text.contains(".error(")) {
            mHasError = true;
        }

        return super.visitProcedureCall(ctx);
    }

    @Override
    public Initialized[] visitThrowStatement(MonkeybrainsParser.ThrowStatementContext ctx)
    {
        // A throw after no return, or after another throw, gives THROW_EXCEPTION. After an if/else
        // with a value return in some arm, it gives RETVAL. Any other state is kept.
        switch (mRetVal) {
            case NO_RETURN:
            case THROW_EXCEPTION:
                mRetVal = RetVal.THROW_EXCEPTION;
                break;

            case IFELSE_RETVAL:
                mRetVal = RetVal.RETVAL;
                break;
            default:
                break;
        }
        return mVariables;
    }

    @Override
    public Initialized[] visitReturnStatement(MonkeybrainsParser.ReturnStatementContext ctx)
    {
        // The returned expression is visited first so its reads are checked. A value return after
        // a no-value return, or after a warning, gives RETURN_WARNING.
        if (ctx.expression() != null) {
            visitExpression(ctx.expression());
            switch(mRetVal) {
                case IFELSE_RETVAL:
                case NO_RETURN:
                case THROW_EXCEPTION:
                    mRetVal = RetVal.RETVAL;
                    break;
                case NO_RETVAL:
                case RETURN_WARNING:
                    mRetVal = RetVal.RETURN_WARNING;
                    break;
                case RETVAL:
            }
        } else {
            // A bare return after any value return gives RETURN_WARNING. Otherwise it gives
            // NO_RETVAL.
            switch(mRetVal) {
                case IFELSE_RETVAL:
                case RETVAL:
                case RETURN_WARNING:
                    mRetVal = RetVal.RETURN_WARNING;
                    break;
                case NO_RETURN:
                case NO_RETVAL:
                case THROW_EXCEPTION:
                    mRetVal = RetVal.NO_RETVAL;
                    break;
            }
        }

        return mVariables;
    }

    private void meregeIfElseInitialized(VariableInitializedTest trueCase, Initialized[] ifTrue, VariableInitializedTest elseCase, Initialized[] ifFalse)
    {
        //Entries already initialized stay initialized. Otherwise an entry becomes initialized when both paths
        //initialize it, or one path does and the other path leaves the block (return or throw). It is maybe
        //initialized when only some paths initialize it, and not initialized otherwise.

        for (int i=0; i<mVariables.length; i++) {
            Initialized c, t, f;
            c = mVariables[i];
            t = ifTrue[i];
            f = ifFalse[i];

            // A slot that was already initialized before the branch stays initialized whatever the
            // arms did.
            if (c == Initialized.INITIALIZED) {
                continue;
            }

            // For example, take x as NOT before an if with no else. If the true arm assigns x,
            // then t is INIT and f is NOT. The else clone's state is NO_RETURN, so x becomes
            // MAYBE. If instead the true arm returns a value and the else arm assigns x, then
            // trueCase is RETVAL and x becomes INITIALIZED.
            c = (   ((t == Initialized.INITIALIZED) && (f == Initialized.INITIALIZED))
                || (((t == Initialized.INITIALIZED) && (f != Initialized.INITIALIZED)) && ((elseCase.getReturnState() == RetVal.RETVAL) || (elseCase.getReturnState() == RetVal.NO_RETVAL) || (elseCase.getReturnState() == RetVal.THROW_EXCEPTION)))
                || (((t != Initialized.INITIALIZED) && (f == Initialized.INITIALIZED)) && ((trueCase.getReturnState() == RetVal.RETVAL) || (trueCase.getReturnState() == RetVal.NO_RETVAL) || (trueCase.getReturnState() == RetVal.THROW_EXCEPTION)))) ? Initialized.INITIALIZED
                : (   ((t == Initialized.MAYBE_INITIALIZED) || (f == Initialized.MAYBE_INITIALIZED))
                    || ((t == Initialized.INITIALIZED)      && (f != Initialized.INITIALIZED))
                    || ((t != Initialized.INITIALIZED)      && (f == Initialized.INITIALIZED))
            ) ? Initialized.MAYBE_INITIALIZED
                : Initialized.NOT_INITIALZED;

            mVariables[i] = c;
        }
    }

    /**
     * This is a table keyed first on this instance's state, then on the true arm t, then on the
     * false arm f. For example, NO_RETURN with t RETVAL and f NO_RETURN gives IFELSE_RETVAL. With
     * both arms RETVAL it gives RETVAL, and t NO_RETVAL with f RETVAL gives RETURN_WARNING.
     */
    private void mergeIfElseRetVals(RetVal t, RetVal f)
    {
        switch(mRetVal) {
        case NO_RETURN:
            switch(t) {
            // When the true arm did nothing, the false arm's state is taken, except that a lone
            // RETVAL becomes IFELSE_RETVAL.
            case NO_RETURN:
                switch(f) {
                case NO_RETURN:
                case NO_RETVAL:
                case THROW_EXCEPTION:
                case RETURN_WARNING:
                case IFELSE_RETVAL:
                    mRetVal = f;
                    break;
                case RETVAL:
                    mRetVal = RetVal.IFELSE_RETVAL;
                    break;
                }
                break;
            case IFELSE_RETVAL:
                switch(f) {
                case NO_RETURN:
                    mRetVal = RetVal.IFELSE_RETVAL;
                    break;
                case IFELSE_RETVAL:
                case RETVAL:
                case THROW_EXCEPTION:
                    mRetVal = RetVal.IFELSE_RETVAL;
                    break;
                case NO_RETVAL:
                case RETURN_WARNING:
                    mRetVal = RetVal.RETURN_WARNING;
                    break;
                }
                break;
            case NO_RETVAL:
                switch(f) {
                case NO_RETURN:
                case NO_RETVAL:
                case THROW_EXCEPTION:
                    mRetVal = RetVal.NO_RETVAL;
                    break;
                case IFELSE_RETVAL:
                case RETVAL:
                case RETURN_WARNING:
                    mRetVal = RetVal.RETURN_WARNING;
                    break;
                }
                break;
            case RETVAL:
                switch(f) {
                case NO_RETURN:
                case IFELSE_RETVAL:
                    mRetVal = RetVal.IFELSE_RETVAL;
                    break;
                case RETVAL:
                case THROW_EXCEPTION:
                    mRetVal = RetVal.RETVAL;
                    break;
                case NO_RETVAL:
                case RETURN_WARNING:
                    mRetVal = RetVal.RETURN_WARNING;
                    break;
                }
                break;
            case RETURN_WARNING:
                mRetVal = RetVal.RETURN_WARNING;
                break;
            case THROW_EXCEPTION:
                switch(f) {
                case NO_RETURN:
                case THROW_EXCEPTION:
                    mRetVal = RetVal.THROW_EXCEPTION;
                    break;
                case RETVAL:
                case NO_RETVAL:
                case RETURN_WARNING:
                case IFELSE_RETVAL:
                    mRetVal = f;
                    break;
                }
                break;
            }
            break;

        // Once some earlier arm returned a value, a no-value return in either arm gives
        // RETURN_WARNING. Value returns and throws in both arms give RETVAL only when t is RETVAL
        // or THROW_EXCEPTION.
        case IFELSE_RETVAL:
            switch(t) {
            case NO_RETURN:
            case IFELSE_RETVAL:
                switch(f) {
                case NO_RETURN:
                case IFELSE_RETVAL:
                case THROW_EXCEPTION:
                case RETVAL:
                    mRetVal = RetVal.IFELSE_RETVAL;
                    break;
                case NO_RETVAL:
                case RETURN_WARNING:
                    mRetVal = RetVal.RETURN_WARNING;
                    break;
                }
                break;
            case RETVAL:
                switch(f) {
                case NO_RETURN:
                case IFELSE_RETVAL:
                    mRetVal = RetVal.IFELSE_RETVAL;
                    break;
                case RETVAL:
                case THROW_EXCEPTION:
                    mRetVal = RetVal.RETVAL;
                    break;
                case NO_RETVAL:
                case RETURN_WARNING:
                    mRetVal = RetVal.RETURN_WARNING;
                    break;
                }
                break;
            case NO_RETVAL:
            case RETURN_WARNING:
                mRetVal = RetVal.RETURN_WARNING;
                break;
            case THROW_EXCEPTION:
                switch(f) {
                case NO_RETURN:
                case IFELSE_RETVAL:
                    mRetVal = RetVal.IFELSE_RETVAL;
                    break;
                case RETVAL:
                case THROW_EXCEPTION:
                    mRetVal = RetVal.RETVAL;
                    break;
                case NO_RETVAL:
                case RETURN_WARNING:
                    mRetVal = RetVal.RETURN_WARNING;
                    break;
                }
                break;
            }
            break;
        // From NO_RETVAL, any value return or warning in either arm gives RETURN_WARNING, and the
        // other combinations keep NO_RETVAL.
        case NO_RETVAL:
            switch(t) {
            case NO_RETURN:
                switch(f) {
                case NO_RETURN:
                case NO_RETVAL:
                case THROW_EXCEPTION:
                    mRetVal = RetVal.NO_RETVAL;
                    break;
                case IFELSE_RETVAL:
                case RETVAL:
                case RETURN_WARNING:
                    mRetVal = RetVal.RETURN_WARNING;
                    break;
                }
                break;
            case IFELSE_RETVAL:
            case RETVAL:
            case RETURN_WARNING:
                mRetVal = RetVal.RETURN_WARNING;
                break;
            case NO_RETVAL:
            case THROW_EXCEPTION:
                switch(f) {
                case NO_RETURN:
                case NO_RETVAL:
                case THROW_EXCEPTION:
                    mRetVal = RetVal.NO_RETVAL;
                    break;
                case IFELSE_RETVAL:
                case RETVAL:
                case RETURN_WARNING:
                    mRetVal = RetVal.RETURN_WARNING;
                    break;
                }
                break;
            }
            break;
            // From RETVAL, the result stays RETVAL unless either arm has a no-value return or a
            // warning, which gives RETURN_WARNING.
            case RETVAL:
                switch(t) {
                case NO_RETURN:
                    switch(f) {
                    case NO_RETURN:
                    case IFELSE_RETVAL:
                    case RETVAL:
                    case THROW_EXCEPTION:
                        mRetVal = RetVal.RETVAL;
                        break;
                    case NO_RETVAL:
                    case RETURN_WARNING:
                        mRetVal = RetVal.RETURN_WARNING;
                        break;
                    }
                    break;
                case IFELSE_RETVAL:
                case RETVAL:
                case THROW_EXCEPTION:
                    switch(f) {
                    case NO_RETURN:
                    case IFELSE_RETVAL:
                    case RETVAL:
                    case THROW_EXCEPTION:
                        mRetVal = RetVal.RETVAL;
                        break;
                    case NO_RETVAL:
                    case RETURN_WARNING:
                        mRetVal = RetVal.RETURN_WARNING;
                        break;
                    }
                    break;
                case NO_RETVAL:
                case RETURN_WARNING:
                    mRetVal = RetVal.RETURN_WARNING;
                    break;
                }
                break;
                // A warning is kept whatever the arms hold.
                case RETURN_WARNING:
                    mRetVal = RetVal.RETURN_WARNING;
                    break;
                // From THROW_EXCEPTION, the arms decide the result. For example, t THROW_EXCEPTION
                // takes f as it is, and t NO_RETURN with f RETVAL gives IFELSE_RETVAL.
                case THROW_EXCEPTION:
                    switch(t) {
                    case NO_RETURN:
                        switch(f) {
                        case NO_RETURN:
                        case NO_RETVAL:
                        case THROW_EXCEPTION:
                        case RETURN_WARNING:
                        case IFELSE_RETVAL:
                            mRetVal = f;
                            break;
                        case RETVAL:
                            mRetVal = RetVal.IFELSE_RETVAL;
                            break;
                        }
                        break;
                    case THROW_EXCEPTION:
                        mRetVal = f;
                        break;
                    case IFELSE_RETVAL:
                        switch(f) {
                        case NO_RETURN:
                            mRetVal = RetVal.NO_RETURN;
                            break;
                        case IFELSE_RETVAL:
                        case RETVAL:
                        case THROW_EXCEPTION:
                            mRetVal = RetVal.IFELSE_RETVAL;
                            break;
                        case NO_RETVAL:
                        case RETURN_WARNING:
                            mRetVal = RetVal.RETURN_WARNING;
                            break;
                        }
                        break;
                    case NO_RETVAL:
                        switch(f) {
                        case NO_RETURN:
                        case NO_RETVAL:
                        case THROW_EXCEPTION:
                            mRetVal = RetVal.NO_RETVAL;
                            break;
                        case IFELSE_RETVAL:
                        case RETVAL:
                        case RETURN_WARNING:
                            mRetVal = RetVal.RETURN_WARNING;
                            break;
                        }
                        break;
                    case RETVAL:
                        switch(f) {
                        case NO_RETURN:
                        case IFELSE_RETVAL:
                            mRetVal = RetVal.IFELSE_RETVAL;
                            break;
                        case RETVAL:
                        case THROW_EXCEPTION:
                            mRetVal = RetVal.RETVAL;
                            break;
                        case NO_RETVAL:
                        case RETURN_WARNING:
                            mRetVal = RetVal.RETURN_WARNING;
                            break;
                        }
                        break;
                    case RETURN_WARNING:
                        mRetVal = RetVal.RETURN_WARNING;
                        break;
                    }
                    break;
        }
    }
}
