package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.AssignmentContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.BreakStatementContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.CodeBlockContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ContinueStatementContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.DoStatementContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ForInitializeContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ForStatementContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.FunctionSignatureContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.FunctiondefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.IfStatementContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ParamDeclContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ParamDeclPairContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ProcedureCallContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ReturnStatementContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.StatementContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.SwitchStatementContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ThrowStatementContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.TryStatementContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.VarDeclarationContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.VarDefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.WhileStatementContext;
import com.garmin.monkeybrains.asm.AssemblerEntry;
import com.garmin.monkeybrains.asm.Opcode;
import com.garmin.monkeybrains.asm.values.IntValue;
import com.garmin.monkeybrains.compiler.Compiler.PolyAppType;
import com.garmin.monkeybrains.compiler.LocalsSymbolTable.TableEntry.LocalType;
import com.garmin.monkeybrains.compiler.PrivateClassSymbols.PrivateClassContext;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

public class FunctionProcessor extends MonkeybrainsBaseVisitor<Boolean>
{
    private final ClassProcessor mClassProcessor;
    private final LocalsSymbolTable mLocals;
    private final ImportTable mImports;
    private int mLocalCount;
    private final String mLabelBase;
    private final String mSymbol;
    private final String mFilename;
    private final PrintStream mOut;
    private final Boolean mHidden;
    private final DebugInfo mDebug;
    private final Context mCompilerContext;
    private final PolyAppType mAppType;

    public FunctionProcessor(ClassProcessor aCp, String aSymbol, Context aContext, PrintStream aPs, 
            String aBeginLabel, String aEndLabel, PolyAppType codeType, PrivateClassContext privateSymbols)
    {
        this(aCp, aSymbol, aContext, aPs, aBeginLabel, aEndLabel, codeType, privateSymbols, false);
    }
    
    public FunctionProcessor(ClassProcessor cp, String symbol, Context context, PrintStream ps, 
            String beginLabel, String endLabel, PolyAppType appType, PrivateClassContext privateSymbols, Boolean hidden)
    {
        mClassProcessor = cp;
        mOut = ps;
        mSymbol = symbol;
        mFilename = context.getFileInfo().getFilename();
        mLabelBase = context.getFileInfo().getSanitizedFilename();
        // Slot 0 is never handed out by addLocal. visitFunctiondef stores the module there when
        // one is given. Parameters and locals are numbered from 1.
        mLocalCount = 1;
        mCompilerContext = context;
        mDebug = context.getDebugInfo();
        mHidden = hidden;
        mLocals = new LocalsSymbolTable(mHidden, privateSymbols);
        mLocals.push(beginLabel, endLabel);
        mImports = context.getImportTable();
        mAppType = appType;
        // Each processor advances the function id once, and every line-table entry it writes reads
        // that id.
        mCompilerContext.incrementFunctionId();
    }

    private void addLocal(String name, int line)
    {
        addLocal(name, line, LocalType.LOCAL);
    }
    
    private void addLocal(String name, int line, LocalType type)
    {
        // A duplicate name is reported and consumes no slot.
        if (!alreadyDefined(name)) {
            // mLocalCount only grows. Every local in a function gets its own slot even after its
            // block ends, and scopes affect only name lookup.
            mLocals.addEntry(name, mLocalCount++, type);
        }
        else {
            mCompilerContext.error("Variable " + name + " already defined.", line);
        }
    }

    private boolean alreadyDefined(String name) {
        return mLocals.hasEntry(name);
    }

    public int getLocal(String aName)
    {
        return mLocals.getEntry(aName);
    }
    
    public int getLocalCount()
    {
        return mLocalCount;
    }

    private String createLabel(ParserRuleContext ctx)
    {
        // Labels are built from the sanitized file name, line and column, for example "base_12_4".
        // Uniqueness depends on constructs starting at different positions or on the suffixes
        // callers add.
        StringBuffer stb = new StringBuffer(mLabelBase);
        stb.append('_');
        stb.append(ctx.start.getLine());
        stb.append('_');
        stb.append(ctx.start.getCharPositionInLine());
        return stb.toString();
    }

    private void addLabel(String label)
    {
        mOut.println(label + ":");
    }
    
    private void addCode(List<AssemblerEntry> aEntries)
    {
        for (AssemblerEntry entry : aEntries) {
            addCode(entry);
        }
    }
    
    private void addCode(AssemblerEntry aEntry)
    {
        // Do not output a tab for Assembler Label types
        if (aEntry instanceof AssemblyLabel) {
            mOut.println(aEntry.toString());
        }
        else {
            mOut.println("\t" + aEntry.toString());
        }
    }
    
    @Override
    public Boolean visitParamDecl(ParamDeclContext ctx)
    {
        int line = ctx.start.getLine();
        
        for (ParamDeclPairContext param : ctx.paramDeclPair())
        {
            addLocal(param.arg.getText(), line, LocalType.ARG);
        }
        
        return true;
    }
    
    @Override
    public Boolean visitStatement(StatementContext ctx)
    {
        // The source text of each statement is echoed as an assembler comment, followed by a label
        // that the line table points at.
        mOut.println("\t# " + ctx.getText());
        addLineNumberTableEntry(ctx);
        return super.visitStatement(ctx);
    }    
    
    @Override
    public Boolean visitVarDeclaration(VarDeclarationContext ctx) 
    {
        if (ctx.varDef().size() > 0)
        {
            for (VarDefContext v : ctx.varDef())
            {
                visitVarDef(v);
            }
            return true;
        }
        else
        {
            return false;
        }
    }
    
    @Override
    public Boolean visitFunctiondef(FunctiondefContext ctx)
    {   
        return visitFunctiondef(ctx, null);
    }
    
    public Boolean visitFunctiondef(FunctiondefContext ctx, String module)
    {        
        // Prescan function to count local variables
        LocalVariableCounter lvc = new LocalVariableCounter();
        
        // Create unique labels for start/stop of function
        FunctionSignatureContext funcsig = ctx.functionSignature();
        // createLabel depends only on the position, so both calls give the same base and differ
        // only by suffix.
        String startLabel = createLabel(ctx) + "_start";
        String endLabel = createLabel(ctx) + "_stop";
        
        // Push new start and stop labels on the stack
        mLocals.push(startLabel, endLabel);
        
        // Add start label
        addLabel(startLabel);
        
        // Parameters are registered before the body is scanned, so they take the first slots after
        // 0. For example, two parameters take slots 1 and 2.
        visitParamDecl(funcsig.paramDecl());
        
        // Count local variables in this function
        lvc.visitFunctiondef(ctx);
        
        addLineNumberTableEntry(ctx);
        
        // Record number of parameters
        int numParams = funcsig.paramDecl().paramDeclPair().size();
        
        // Without a known device, the argument count opcode is always emitted
        if ((mCompilerContext.getDevice() == null) || mCompilerContext.getDevice().getConnectIQVersion(mCompilerContext.getPartNumber()).hasArgcSupport())
        {
            // Enter the calling function.
            addCode(new Opcode(53, new IntValue(numParams + 1), null, null));
        }
             
        // Allocate space for local (non-argument) variables.
        IntValue numLocals = new IntValue(lvc.getCount());
        Opcode locals = new Opcode(1, numLocals, null, null);
        
        // Test that variables are initialized before use along all code paths
        // Using special symbol table with dummy values.  Initialization status is all that matters.
        VariableInitializedTest initTest = new VariableInitializedTest(lvc.getCount() + numParams,
                                                                       new LocalsSymbolTable(mHidden, null),
                                                                       mCompilerContext);
        // The analysis uses a separate symbol table so it cannot change the slots recorded in
        // mLocals.
        initTest.visitFunctiondef(ctx);
        
        if (initTest.getReturnState() == VariableInitializedTest.RetVal.RETURN_WARNING || 
            initTest.getReturnState() == VariableInitializedTest.RetVal.IFELSE_RETVAL)
        {
            mCompilerContext.warning("Some but not all code paths return a value", ctx.start.getLine());
        }
        
        // Check the scoping of switch statement blocks
        SwitchBlockScopeTest switchTest = new SwitchBlockScopeTest(mCompilerContext);
        switchTest.visitFunctiondef(ctx);
        
        // Output the local allocation opcode
        addCode(locals);
        
        if(module != null)
        {
        	// Store the module as local 0
        	addCode(new Opcode(39, null, null, module));

        	addCode(new Opcode(48, null, null, null));
        	
        	addCode(new Opcode(19, new IntValue(0), null, null));
        }
        
        // Process everything else in the tree
        visitCodeBlock(ctx.codeBlock());        
        
        // Return if there is code after the end of the codeBlock
        addCode(new Opcode(22, null, null, null));
        
        // Pop start and stop labels off stack
        mLocals.pop();
        
        addLabel(endLabel);
        
        // This runs after the function's scope is popped, so the table handed over is the same
        // object that collected this function's entries.
        mCompilerContext.getDebugInfo().addLocalsSymbolTable(mLocals);
        
        return true;
    }
    
    @Override
    public Boolean visitIfStatement(IfStatementContext ctx)
    {
        // Create labels for if statement
        String labelBase = createLabel(ctx);
        String ifLabel = labelBase + "_if";
        String elseLabel = labelBase + "_else";
        String endLabel = labelBase + "_end";
        
        ExpressionProcessor ep = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mAppType);
        ep.visitExpression(ctx.expression());
        addLabel(ifLabel);
        // The condition was built before ifLabel but is emitted after it. A false result skips to
        // the else branch, or to the end when there is none.
        addCode(ep.toOpcodes(mLocals, mImports, ctx));
        if (ctx.elseCase == null && ctx.elseIfCase == null) {
            addCode(new Opcode(41, null, endLabel, null) );
        }
        else {
            addCode(new Opcode(41, null, elseLabel, null) );
        }
        visitCodeBlock(ctx.ifCase);
        addCode(new Opcode(25, null, endLabel, null));

        if (ctx.elseIfCase != null) {
            addLabel(elseLabel);
            addLineNumberTableEntry(ctx.elseIfCase);
            // An else-if is compiled as a nested if statement with its own end label. The outer
            // branch has already jumped to this statement's endLabel.
            visitIfStatement(ctx.elseIfCase);
        }
        else if (ctx.elseCase != null){
            addLabel(elseLabel);
            visitCodeBlock(ctx.elseCase);
        }
        addLabel(endLabel);
        return true;
    }
    
    @Override
    public Boolean visitDoStatement(DoStatementContext ctx)
    {
        String labelBase = createLabel(ctx);
        String beginLabel = labelBase + "_begin";
        String testLabel = labelBase + "_test";
        String endLabel = labelBase + "_end";

        // Do/while loops still need to test for the expression
        ExpressionProcessor ep = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mAppType);
        ep.visitExpression(ctx.expression());
        
        addLabel(beginLabel);
        // The third and fourth labels are the continue and break targets. Here continue goes to
        // the condition test and break goes past the loop.
        mLocals.push(testLabel, endLabel, testLabel, endLabel);
        visitCodeBlock(ctx.whileCode);
        mLocals.pop();
        
        addLabel(testLabel);
        addCode(ep.toOpcodes(mLocals, mImports, ctx));
        // The condition is compiled after the body but evaluated before it is emitted. Opcode 40
        // loops back to beginLabel, and the other outcome falls through to endLabel.
        addCode(new Opcode(40, null, beginLabel, null) );
        addLabel(endLabel);
        return true;
    }
    
    @Override
    public Boolean visitWhileStatement(WhileStatementContext ctx)
    {
        String labelBase = createLabel(ctx);
        String testLabel = labelBase + "_test";
        String endLabel = labelBase + "_end";
        
        ExpressionProcessor ep = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mAppType);
        ep.visitExpression(ctx.expression());
        addLabel(testLabel);
        addCode(ep.toOpcodes(mLocals, mImports, ctx));
        addCode(new Opcode(41, null, endLabel, null) );
        
        // The condition has already been tested and its exit jump emitted. The scope is pushed
        // only around the body, so break and continue inside the test are not affected.
        mLocals.push(testLabel, endLabel, testLabel, endLabel);
        visitCodeBlock(ctx.whileCode);
        mLocals.pop();
        
        addCode(new Opcode(25, null, testLabel, null) );
        addLabel(endLabel);
        return true;
    }
    
    @Override
    public Boolean visitForInitialize(ForInitializeContext ctx)
    {
        // Assignments take precedence. A declaration is compiled only when no assignment is
        // present.
        if ((ctx.assignment() != null) && (ctx.assignment().size() > 0))
        {
            // Initial assignment
            for (int i = 0; i < ctx.assignment().size(); i++)
            {
                visitAssignment(ctx.assignment().get(i));
            }
        }
        else if (ctx.varDeclaration() != null)
        {
            visitVarDeclaration(ctx.varDeclaration());
        }
        
        return true;
    }
    
    @Override
    public Boolean visitForStatement(ForStatementContext ctx)
    {
        String labelBase = createLabel(ctx);
        String beginLabel = labelBase + "_begin";
        String testLabel = labelBase + "_test";
        String assignLabel = labelBase + "_assign";
        String endLabel = labelBase + "_end";
        
        // The scope is pushed before the initializer, so variables it declares are visible only
        // inside the loop. Continue targets assignLabel, so the increment still runs before the
        // test.
        mLocals.push(beginLabel, endLabel, assignLabel, endLabel);
        
        if (ctx.initialize != null)
        {
            visitForInitialize(ctx.initialize);
        }
        
        // Loop test
        addLabel(testLabel);
        
        if (ctx.test != null)
        {
            ExpressionProcessor ep = new ExpressionProcessor(mClassProcessor, this, 
                                                             mCompilerContext, mHidden, mAppType);
            ep.visitExpression(ctx.test);
            addCode(ep.toOpcodes(mLocals, mImports, ctx));
            addCode(new Opcode(41, null, endLabel, null));
        }
        else
        {   
            // Check if there is code that can break out of a for(;;)
            BreakReturnTest brt = new BreakReturnTest();
            // Without a test, the loop can end only through break or return. A body with neither
            // is rejected.
            brt.visitCodeBlock(ctx.forCode);
            if (!brt.getResult())
            {
                mCompilerContext.error("No code path exists that allows for breaking out of or returning from the for loop", ctx.start.getLine());
            }
        }
        
        addLabel(beginLabel);
        visitCodeBlock(ctx.forCode);
        
        // Process last statements on the for line
        addLabel(assignLabel);
        if (ctx.forIncrement() != null)
        {
            for (AssignmentContext a : ctx.forIncrement().assignment())
            {
                visitAssignment(a);
            }
        }
        addCode(new Opcode(25, null, testLabel, null));
        addLabel(endLabel);
        
        mLocals.pop();
        
        return true;
    }
    
    @Override
    public Boolean visitCodeBlock(CodeBlockContext ctx)
    {
        // Create unique labels for start/stop of code block
        String startLabel = createLabel(ctx) + "_start";
        // Each block opens a name scope, so names declared inside are dropped at the closing
        // label.
        String endLabel = createLabel(ctx) + "_stop";
        
        // Push new start and stop labels on the stack
        mLocals.push(startLabel, endLabel);
        
        // Add start label
        addLabel(startLabel);
        
        Boolean result = visitChildren(ctx);

        // Pop start and stop labels off stack
        mLocals.pop();
        
        addLabel(endLabel);
        
        return result;
    }
    
    @Override
    public Boolean visitProcedureCall(ProcedureCallContext ctx)
    {
        ExpressionProcessor factor = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mAppType);
        // A factor that yields no node emits nothing, not even the drop.
        ExpressionNode e = factor.visitFactor(ctx.factor());
        
        // Nothing to emit if the factor produced no node.
        if(e == null)
        {
            return true;
        }
        
        List<AssemblerEntry> factorOpp = factor.toOpcodes(mLocals, mImports, ctx);
        addCode(factorOpp);
        
        // Throw away the result of the procedure. the expression processor has
        // already generated the CALL opcode
        addCode(new Opcode(2, null, null, null));
        
        return true;
    }
    
    @Override
    public Boolean visitAssignment(AssignmentContext ctx)
    {
        ExpressionNode postOp = null;
        ExpressionProcessor lvalue = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mAppType);
        ExpressionProcessor expression = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mAppType);

        if (ctx.incrDecr() != null)
        {
            postOp = new ExpressionNode();
            postOp.mType = ExpressionNode.Type.OPERATION;
            // "x++" and "x--" are compiled as "x += 1" and "x -= 1", with the 1 supplied at line
            // 501.
            postOp.mOperation = ctx.incrDecr().getText().equals("++") ? "+" : "-";
        }
        else if (!(ctx.op.getText().equals("=")))
        {
            postOp = new ExpressionNode();
            postOp.mType = ExpressionNode.Type.OPERATION;
            // The operator is derived by dropping the trailing "=": "+=" gives "+" and "<<=" gives
            // "<<".
            postOp.mOperation = ctx.op.getText().substring(0, ctx.op.getText().length()-1);
        }
        
        lvalue.visitLvalue(ctx.lvalue());
        List<AssemblerEntry> expressionOpp;
        if (ctx.expression() != null)
        {
            expression.visitExpression(ctx.expression());
            expressionOpp = expression.toOpcodes(mLocals, mImports, ctx);
        }
        else
        {
            expressionOpp = new ArrayList<AssemblerEntry>();
            expressionOpp.add(new Opcode(37, new IntValue(1), null, null));
        }
        List<AssemblerEntry> assignmentOpp = lvalue.toOpcodes(mLocals, mImports, ctx);
        // The lvalue processor ends with the opcode that reads the target. It is removed here and
        // replaced below by the matching store: 13 becomes 14, 16 becomes 17, and 18 becomes 19
        // with the same local index. Any other final opcode is reported as an unsupported
        // assignment.
        Opcode opp = (Opcode)assignmentOpp.remove(assignmentOpp.size()-1);
        addCode(assignmentOpp);
        if (postOp != null)
        {
            switch (opp.getOpcodeValue())
            {
                case 13:
                case 16:
                    // Opcode 46 n copies the entry n places below the top, as the switch and catch
                    // code also rely on. With the two operands of a 13 or 16 read on the stack,
                    // two copies of entry 1 turn [a, b] into [a, b, a, b]. The read then consumes
                    // one pair and the later store still has the other.
                    addCode(new Opcode(46, new IntValue(1), null, null));
                    addCode(new Opcode(46, new IntValue(1), null, null));
                    addCode(new Opcode(opp.getOpcodeValue() == 13 ? 13 : 16, null, null, null));
                    break;
                case 18:
                    // A local needs no extra operands, so for "x += e" the current value is loaded
                    // from the same slot that opcode 19 stores back into.
                    addCode(new Opcode(18, opp.getValue(), null, null));
                    break;
                default:
                    mCompilerContext.error("Cannot process assignment", ctx.start.getLine());
            }
            
            // For compound forms the current value is already on the stack. The operation appends
            // to expressionOpp so the value, then the right operand, then the operator are emitted
            // together before the store.
            postOp.toOpcodes(mClassProcessor, mCompilerContext, ctx, 
                    mLocals, mImports, expressionOpp);
        }
        addCode(expressionOpp);
        switch (opp.getOpcodeValue())
        {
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
        }
        return true;
    }
    
    @Override
    public Boolean visitVarDef(VarDefContext ctx)
    {
        // Add to the local symbol table
        String localName = ctx.id.ID().getText();       
        // The duplicate check here gives the scope-specific message. addLocal is reached only for
        // new names, so a duplicate is reported once.
        if(alreadyDefined(localName))
        {
            mCompilerContext.error("Variable " + localName + " already declared at " + 
                                   "this scope level.", ctx.start.getLine());
        }
        else
        {
            addLocal(localName, ctx.start.getLine());
        }
        
        // A declaration without an initializer still reserves its slot but emits no store.
        if (ctx.expression() != null)
        {
            // Process the expression assigned to the local.
            ExpressionProcessor processor = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mAppType);
            processor.visitExpression(ctx.expression());
            String label = createLabel(ctx);
            addLabel(label);
            addCode(processor.toOpcodes(mLocals, mImports, ctx));
            
            // Set the bytecode local.
            addCode(new Opcode(19, new IntValue(getLocal(localName)), null, null));
        }
        
        return false;
    }
    
    @Override
    public Boolean visitReturnStatement(ReturnStatementContext ctx)
    {        
        // A bare return emits only opcode 22, with no value pushed first.
        if (ctx.op != null)
        {
            ExpressionProcessor processor = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mAppType);
            processor.visitExpression(ctx.expression());
            addCode(processor.toOpcodes(mLocals, mImports, ctx));
        }

        addCode(new Opcode(22, null, null, null));
        return true;
    }
    
    @Override
    public Boolean visitBreakStatement(BreakStatementContext ctx)
    {
        // A null label means no enclosing loop or switch has pushed targets.
        String label = mLocals.getBreakLabel();
        if (label != null)
        {
            addCode(new Opcode(25, null, label, null) );
        }
        else
        {
            mCompilerContext.error("Break statement outside of loop", ctx.start
                    .getLine());
        }
        return defaultResult();
    }
    
    @Override
    public Boolean visitContinueStatement(ContinueStatementContext ctx)
    {
        String label = mLocals.getContinueLabel();
        if (label != null)
        {
            addCode(new Opcode(25, null, label, null) );
        }
        else
        {
            mCompilerContext.error("Continue statement outside of loop", ctx.start
                    .getLine());
        }
        return defaultResult();
    }

    @Override
    public Boolean visitTryStatement(TryStatementContext ctx)
    {
        // Add the begin, end, and catch labels to the bytecode for the try statement.
        String beginTry = mCompilerContext.createLabel(ctx) + "_beginTry";
        String endTry = mCompilerContext.createLabel(ctx) + "_endTry";
        String catchBegin = mCompilerContext.createLabel(ctx) + "_catchBegin";
        String beginFinally = mCompilerContext.createLabel(ctx) + "_beginFinally";
        String endFinally = mCompilerContext.createLabel(ctx) + "_endFinally";

        // Output the begin label for the try block.
        addLabel(beginTry);

        // Process the try code block.
        visitCodeBlock(ctx.tryBlock().codeBlock());

        // Output the end label for the try block.
        addLabel(endTry);
        
        // If the try block succeeds, run the finally block.
        addCode(new Opcode(35, null, beginFinally, null));
        
        // Then continue after the try statement.
        addCode(new Opcode(25, null, endFinally, null));

        // Output the catch label.
        addLabel(catchBegin);
        
        // A thrown exception arrives at the catchBegin label. This label contains the code for all catch-typed
        // blocks and any catch-all block in the order located in the source code. Each catch-typed block's code will
        // execute if the exception is an instance of its type. If no block matches, the exception is
        // rethrown. A catch-all block, upon completion, runs the same finally block as the try block
        // and all catch-typed blocks.
        for (int i = 0; i < ctx.catchTypeBlock().size(); i++)
        {
            String catchLabel = createLabel(ctx) + "_typed" + i;
            String beginLabel = catchLabel + "_begin";
            String assignLabel = catchLabel + "_assign";
            String endLabel = catchLabel + "_end";
            String outerContinue = mLocals.getContinueLabel();
            String outerBreak = mLocals.getBreakLabel();
            
            mLocals.push(beginLabel, endLabel, outerContinue == null ? null : assignLabel, outerBreak == null ? null : endLabel);
            
            // Add the exception instance to local symbol table as a local.
            addLocal(ctx.catchTypeBlock(i).symbol().getText(), ctx.catchTypeBlock(i).start.getLine());
            
            int stackIndex = mLocals.getEntry(ctx.catchTypeBlock(i).symbol().getText());
            
            // Duplicate the thrown exception, which is on the stack, and copy it into the local 
            // variable for the catch code block.
            addCode(new Opcode(46, new IntValue(0), null, null));
            // The exception stays on the stack throughout. One copy goes into the catch variable
            // and another feeds the instanceof test, so the original is still there for the next
            // catch, the drop, or the rethrow.
            addCode(new Opcode(19, new IntValue(stackIndex), null, null));
            addCode(new Opcode(46, new IntValue(0), null, null));
            String lvalueText = ctx.catchTypeBlock(i).lvalue().getText();

            String [] lvalue = lvalueText.split("\\.");
            if(lvalue.length == 1)
            {
                // A type given as a bare name is looked up on the value in local slot 0.
                addCode(new Opcode(18, new IntValue(0), null, null));
                addCode(new Opcode(39, null, null, lvalue[0]));
                addCode(new Opcode(13, null, null, null));
            }
            else
            {
                StringBuilder sb;
                // This is an import....we need to get the module 
                if (mImports.find(lvalue[0]) != null) {
                    // An imported alias is replaced by its module. The remaining segments are then
                    // joined with "_" under Toybox and "/" otherwise. For example,
                    // "Toybox.Lang.Err" gives module "Toybox_Lang" with type "Err", and "A.B.C"
                    // gives "A/B" with type "C".
                    sb = new StringBuilder(mImports.find(lvalue[0]));
                }
                else
                {
                    sb = new StringBuilder(lvalue[0]);
                }
                String labelSeparator = lvalue[0].equals("Toybox") ? "_" : "/";
                // The last segment is the type name, not part of the module. A two-part name such
                // as "A.C" therefore uses "A" alone as the module.
                for(int j = 1; j < (lvalue.length - 1); j++)
                {
                    sb.append(labelSeparator + lvalue[j]);
                }
                String module = sb.toString();
                addCode(new Opcode(39, null, null, module));
                addCode(new Opcode(48, null, null, null));
                addCode(new Opcode(39, null, null, lvalue[lvalue.length - 1]));
                addCode(new Opcode(13, null, null, null));
            }
            
            // Check if the type matches to the exception get the result onto the stack.
            addCode(new Opcode(33, null, null, null));

            // Calculate the label for the next catch test.
            String nextCodeBlockLabel = mCompilerContext.createLabel(ctx) + "_catch_" + (i + 1);
            
            // If the comparison fails add a jump to the next catch block.
            addCode(new Opcode(41, null, nextCodeBlockLabel, null));
            
            // The type matched: process this catch's block.
            visitCodeBlock(ctx.catchTypeBlock(i).codeBlock());

            // Run the finally block, drop the exception and continue after the try statement.
            addCode(new Opcode(35, null, beginFinally, null));
            // After the finally subroutine returns, the exception copy still on the stack is
            // dropped before leaving the try statement.
            addCode(new Opcode(2, null, null, null));
            addCode(new Opcode(25, null, endFinally, null));

            addCatchExits(assignLabel, outerContinue, endLabel, outerBreak, beginFinally);

            // Output the next catch block labels [if any] or the rethrow instruction.
            addLabel(nextCodeBlockLabel);
            
            // Popping the scope removes the catch variable's name, so later catch blocks may reuse
            // it. Its slot is not reused.
            mLocals.pop();
        }
        
        // Check for catch-all block
        if(ctx.catchBlock() != null)
        {
            String catchLabel = createLabel(ctx);
            String beginLabel = catchLabel + "_begin";
            String assignLabel = catchLabel + "_assign";
            String endLabel = catchLabel + "_end";
            String outerContinue = mLocals.getContinueLabel();
            String outerBreak = mLocals.getBreakLabel();
            
            mLocals.push(beginLabel, endLabel, outerContinue == null ? null : assignLabel, outerBreak == null ? null : endLabel);

            // Add the exception instance to local symbol table as a local.
            addLocal(ctx.catchBlock().symbol().getText(), ctx.catchBlock().start.getLine());
            
            int stackIndex = mLocals.getEntry(ctx.catchBlock().symbol().getText());
            
            // Duplicate the thrown exception, which is on the stack, and copy it into the local 
            // variable for the catch code block.
            addCode(new Opcode(46, new IntValue(0), null, null));
            addCode(new Opcode(19, new IntValue(stackIndex), null, null));
            
            // Process the catch code block.
            visitCodeBlock(ctx.catchBlock().codeBlock());
            
            // Run the finally block, drop the exception and continue after the try statement.
            addCode(new Opcode(35, null, beginFinally, null));
            addCode(new Opcode(2, null, null, null));
            addCode(new Opcode(25, null, endFinally, null));
            
            addCatchExits(assignLabel, outerContinue, endLabel, outerBreak, beginFinally);
            
            mLocals.pop();
        }

        // Rethrow the exception since all the catch typed blocks and the catch-all did not execute.
        addCode(new Opcode(35, null, beginFinally, null));
        // The finally block runs before the rethrow. The exception that reached catchBegin is
        // still on the stack for opcode 51.
        addCode(new Opcode(51, null, null, null));

        // Output the finally label so the try block and all catch blocks run this code.
        addLabel(beginFinally);
        
        // Compile the finally part of the try statement here.
        if(ctx.finallyBlock() != null && ctx.finallyBlock().codeBlock() != null)
        {
            visitCodeBlock(ctx.finallyBlock().codeBlock());
        }

        // Return from the finally block.
        addCode(new Opcode(23, null, null, null));

        // Output the label where code continues after the try-statement.
        addLabel(endFinally);
        
        // Only the range between beginTry and endTry is routed to catchBegin. An exception raised
        // inside a catch or the finally code leaves this statement.
        mCompilerContext.addExceptionTableEntry(new ExceptionTableEntry(beginTry, endTry, catchBegin));
        
        return true;
    }

    // Break and continue inside a catch block run the finally block and drop the exception
    // before leaving for the enclosing loop's target.
    private void addCatchExits(String assignLabel, String outerContinue, String endLabel, String outerBreak, String beginFinally)
    {
        if (outerContinue != null)
        {
            addLabel(assignLabel);
            addCode(new Opcode(Opcode.JSR, null, beginFinally, null));
            addCode(new Opcode(Opcode.POPV, null, null, null));
            addCode(new Opcode(Opcode.GOTO, null, outerContinue, null));
        }
        if (outerBreak != null)
        {
            addLabel(endLabel);
            addCode(new Opcode(Opcode.JSR, null, beginFinally, null));
            addCode(new Opcode(Opcode.POPV, null, null, null));
            addCode(new Opcode(Opcode.GOTO, null, outerBreak, null));
        }
    }

    @Override
    public Boolean visitThrowStatement(ThrowStatementContext ctx)
    {
        // Process the expression provided for the throw statement.
        ExpressionProcessor processor = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mAppType);
        
        // An exception object could be created in the throw statement or ...
        if (ctx.creation() != null)
        {
            processor.visitCreation(ctx.creation());
            
        }
        // ...an exception object could be provided to the throw statement.
        else
        {
            processor.visitLvalue(ctx.lvalue());
        }

        // Instantiate/load a local or field exception object.
        addCode(processor.toOpcodes(mLocals, mImports, ctx));

        // Throw the exception.
        addCode(new Opcode(51, null, null, null));

        return true;
    }

    @Override
    public Boolean visitSwitchStatement(SwitchStatementContext ctx)
    {
        // Calculate the switch base label
        String switchBase = createLabel(ctx);
        
        // Create the labels used in the switch expression
        String switchExpBegin = switchBase + "_switchExpBegin";
        String switchExpEnd = switchBase + "_switchExpEnd";
        
        // Create the labels used for the start and the end of the case expression 
        String switchCaseBegin = switchBase + "_switchCaseBegin";
        String switchCaseEnd = switchBase + "_switchCaseEnd";
        
        // Keep track of the case code labels so we can jump to the correct index
        // from the test statements
        String [] caseLabels = new String[ctx.caseStatement().size()];
        
        // Create labels for the start and end of default case expression
        String defaultBegin = switchBase + "_defaultBegin";
        String defaultEnd = switchBase + "_defaultEnd";
        
        // Create the labels that bracket start and end of default case code
        String defaultCodeBegin = switchBase + "_defaultCodeBegin";
        String defaultCodeEnd = switchBase + "_defaultCodeEnd";
        
        // Flags used for optimization
        // True if the only case is a default case
        Boolean onlyDefault = false;
        
        // True if all cases are using instanceof or there is only a default case
        Boolean allInstanceOfOrOnlyDefault = true;
        
        // Index used if we have a default case statement
        int defaultIndex = -1;

        // Process the switch expression.
        ExpressionProcessor switchExp = new ExpressionProcessor(mClassProcessor, this, mCompilerContext,mHidden, mAppType);
        switchExp.visitExpression(ctx.expression());

        // Output the beginning of the switch expression
        addLabel(switchExpBegin);
        
        // Output the switch expression processor's opcodes.  leaves switch expression value on stack.
        addCode(switchExp.toOpcodes(mLocals, mImports, ctx));
        
        addLabel(switchExpEnd);
        
        // Make sure there is more than just a default case being used
        onlyDefault = (ctx.caseStatement().size() == 1) && (ctx.caseStatement(0).DEFAULT() != null);
        
        // Are we all instanceOf or are we only using a default?
        for (int i = 0; i < ctx.caseStatement().size(); i++)
        {
            // If we aren't using INSTANCEOF then we can't use it as the only test statement
            if (ctx.caseStatement(i).INSTANCEOF() == null 
                    && ctx.caseStatement(i).DEFAULT() == null)
            {
                allInstanceOfOrOnlyDefault = false;
                break;
            }    
        }
        
        // Push the label that break inside the cases jumps to; continue keeps the enclosing target
        mLocals.push(switchCaseBegin, switchCaseEnd, mLocals.getContinueLabel(), switchCaseEnd);
        
        // Start of the case tests
        addLabel(switchCaseBegin);
        
        if (!allInstanceOfOrOnlyDefault)
        {
            // If any case is an equality test, the switch value is copied and "equals" is looked
            // up on it, so the stack holds [value, method] for every test. With only instanceof or
            // default cases this pair is never built.
            addCode(new Opcode(46, new IntValue(0), null, null));
            addCode(new Opcode(39, null, null, "equals"));
            addCode(new Opcode(13, null, null, null));
        }
        
        // This first loop must finish before any case code is emitted, because the default code's
        // fallthrough jump reads caseLabels[defaultIndex + 1].
        for (int i = 0; i < ctx.caseStatement().size(); i++)
        {
            if (ctx.caseStatement(i).DEFAULT() != null)
            {
                // A second default stops label assignment. Any later cases are left without a
                // test.
                if (defaultIndex >= 0)
                {
                    mCompilerContext.error("More than one default case defined for switch statement.", ctx.start.getLine());
                    break;
                }
                defaultIndex = i;
                caseLabels[defaultIndex] = defaultCodeBegin;
            }
            else
            {
                // Create a processor for the case expression
                ExpressionProcessor caseExp = new ExpressionProcessor(mClassProcessor, this, mCompilerContext, mHidden, mAppType);

                if (ctx.caseStatement(i).INSTANCEOF() != null)
                {
                    // The copied entry is the switch value: at depth 1 when the equals method sits
                    // above it, otherwise at depth 0.
                    addCode(new Opcode(46, new IntValue(allInstanceOfOrOnlyDefault ? 0 : 1), null, null));
                    
                    // Grammar restricts instanceof switch statement cases to be
                    // symbols so we just go ahead and execute the INSTANCEOF
                    // opcode here
                    caseExp.visitLvalue(ctx.caseStatement(i).lvalue());
                    addCode(caseExp.toOpcodes(mLocals, mImports, ctx));
                    addCode(new Opcode(33, null, null, null));
                }
                else
                {
                    // Duplicate the equals method and the switch value
                    // for the call to equals()
                    addCode(new Opcode(46, new IntValue(0), null, null));
                    // Starting from [value, method], copying depth 0 and then depth 2 gives
                    // [value, method, method, value]. The case expression is pushed next, and 15
                    // with 2 consumes the copies and leaves the test result.
                    addCode(new Opcode(46, new IntValue(2), null, null));
                    
                    // Use the processor to resolve either a symbol or a expression.
                    // This will have a minimum of one entry on the stack 
                    // that contains the value that the switch expression will 
                    // be tested against.
                    caseExp.visitExpression(ctx.caseStatement(i).expression());
                    addCode(caseExp.toOpcodes(mLocals, mImports, ctx));
                    addCode(new Opcode(15, new IntValue(2), null, null));
                }
                
                // If this is the last case statement
                boolean isLastCaseStmt = (((i+1) == ctx.caseStatement().size()));
                
                // The last non-default case jumps to defaultBegin on a mismatch instead, so this
                // label is emitted only when another case follows.
                String nextCaseExp = switchBase + "_caseExpBegin_" + (i+1);
                
                if (!isLastCaseStmt)
                {
                    // If the expression not matched then jump to the next one
                    addCode(new Opcode(41, null, nextCaseExp, null));
                }
                else 
                {   
                    // If not matched on the last test then go to default
                    addCode(new Opcode(41, null, defaultBegin, null));
                }

                // Both the match path and the no-match path at defaultBegin drop the same entries.
                // Control therefore reaches any case or default code with the stack as it was
                // before the switch.
                if (!allInstanceOfOrOnlyDefault)
                {
                    // Discard the equals method
                    addCode(new Opcode(2, null, null, null));
                }
                
                // Discard the switch expression value
                addCode(new Opcode(2, null, null, null));
                
                // Remember the label of this case's code
                String codeBlockLabel = switchBase + "_caseCodeBegin_" + i;
                caseLabels[i] = codeBlockLabel;
                
                // Add a jump to the corresponding case block
                addCode(new Opcode(25, null, codeBlockLabel, null));
                
                // Start of the next case test
                if (!isLastCaseStmt)
                {
                    addLabel(nextCaseExp);
                }
            }
        }
        
        // Reached when no case matched
        addLabel(defaultBegin);
        
        // No instanceOf or default only present, clean up the stack
        if (!allInstanceOfOrOnlyDefault)
        {
            addCode(new Opcode(2, null, null, null));
        }
        
        addCode(new Opcode(2, null, null, null));

        addLabel(defaultEnd);
        addLabel(defaultCodeBegin);
        
        // The default code is placed ahead of the other case bodies, so fallthrough out of it
        // needs an explicit jump to the next case's code. If default is the last case, it jumps
        // straight to the end.
        if (defaultIndex >= 0)
        {
            // Directly visit the statements
            visitChildren(ctx.caseStatement(defaultIndex).caseStmt);
            
            // Jump to next case to do a fallthrough
            if (defaultIndex < ctx.caseStatement().size() - 1)
            {              
                addCode(new Opcode(25, null, caseLabels[defaultIndex + 1], null));
            }  
            else
            {
                addCode(new Opcode(25, null, switchCaseEnd, null));
            }
        }
        else
        {
            // No default case: jump to the end of all the cases
            addCode(new Opcode(25, null, switchCaseEnd, null));
        }
         
        addLabel(defaultCodeEnd);
        
        // When default is the only case its code is already emitted, so no other bodies remain.
        if (!onlyDefault)
        {
            // Process all the cases
            for (int i = 0; i < ctx.caseStatement().size(); i++)
            {
                if (i != defaultIndex)
                {
                    // All cases jump to their code if they make it past the expression test
                    String caseEnd = switchBase + "_caseCodeEnd_" + i;

                    // Place the case statement after all jumps to get here from the 
                    // switch expression and between the case expressions
                    addLabel(caseLabels[i]);
                    
                    // Process its code 
                    visitChildren(ctx.caseStatement(i).caseStmt);
                    
                    // Generate an jump down a case to get to a default statement
                    if (i + 1 == defaultIndex)
                    {
                        // The case just before the default cannot fall through by position,
                        // because the default code was emitted earlier. It jumps there instead.
                        // All other cases fall into the next body because bodies are emitted in
                        // source order.
                        addCode(new Opcode(25, null, defaultCodeBegin, null));
                    }
                    
                    // Place the end of the case
                    addLabel(caseEnd);
                }
            }
        }
        
        // Break statements in the cases jump here.
        addLabel(switchCaseEnd);
        
        // Break inside a case resolves to switchCaseEnd while this scope is on the stack.
        mLocals.pop();
        
        return true;
    }
    
    /**
     * The emitted label marks the code address for this source line. The entry is tagged with the
     * function id counted up in the constructor.
     */
    private void addLineNumberTableEntry(ParserRuleContext ctx)
    {
        String codeLabel = createLabel(ctx);
        int lineNum = ctx.start.getLine();
        int functionId = mCompilerContext.getFunctionId();
        LineNumberTableEntry l = new LineNumberTableEntry(mCompilerContext, codeLabel, mFilename, 
                mSymbol, lineNum, functionId, mAppType);
        mDebug.addLineNumberTableEntry(l);
        mOut.println(codeLabel + ":");
    }
}
