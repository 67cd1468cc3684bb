/*
 * Builds one IR Function from the parse tree of a single function body. visitFunction or
 * visitInitFunction walks the statements in order, and visitFunctionStatement sends each one to a
 * specific visitor and files the returned node into the Function by kind: register operation,
 * memory assignment, label, branch or plain node. The visitors share mutable state across
 * statements: the current source location, which tags diagnostics and drives the excluded flag; a
 * pending local scope that the next local definition consumes; sets of registers holding created
 * objects or arrays being initialized; and a map of defined locals not yet read, which becomes
 * unused-variable warnings at the end. Later visitors look up earlier results in the Function's
 * name map and rely on state set by earlier file-info and local-scope statements, so statements
 * must be visited in source order.
 */
package com.garmin.monkeybrains.compiler2.ir.visitors;

import com.garmin.connectiq.common.antlr.ir.IrBaseVisitor;
import com.garmin.connectiq.common.antlr.ir.IrParser;
import com.garmin.connectiq.common.antlr.ir.IrParser.ArrayAccessContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ArrayAssignmentStatementContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.AssignmentContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.AssignmentTypeContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.BoolContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.BranchContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.CallArgsListContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.CallContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.CharacterContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.CreationContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ExceptionContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ExceptionInfoContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.FileInfoContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ForLoopInfoContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.FunctionContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.FunctionSignatureContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.FunctionStatementContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.InitFunctionContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.InvolatileOpContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.JsrReturnStatementContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.LabelDefinitionContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.LabelReferenceContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.LocalAccessContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.LocalAssignmentStatementContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.LocalDefinitionContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.LocalScopeContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ModuleAccessContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.NameTypePairContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.NullValueContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.NumberContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ObjectMemberAccessContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ObjectMemberAssignmentStatementContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.OpContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.PhiContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.RegdefContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ReturnStatementContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.SelfContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.SingleArgumentOpContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.StackDuplicationContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.StackOperationContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.StringContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.SwitchInfoContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.SymbolContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.SymbolInfoContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.SymbolNameContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ThrowStatementContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.TypeCastContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ValueContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ValueIndexArgumentContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.WhileLoopInfoContext;
import com.garmin.monkeybrains.asm.Stringdef;
import com.garmin.monkeybrains.asm.Stringdef.StringDiagnostics;
import com.garmin.monkeybrains.compiler2.Compiler2.BuildType;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.debuginfo.DebugInfo;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.SymbolFinder;
import com.garmin.monkeybrains.compiler2.ir.SymbolInfoTypes;
import com.garmin.monkeybrains.compiler2.ir.Utils;
import com.garmin.monkeybrains.compiler2.ir.assignment.ArrayAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.LocalAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.MemoryAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.ObjectMemberAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.creation.Creation;
import com.garmin.monkeybrains.compiler2.ir.creation.Creation.CreationType;
import com.garmin.monkeybrains.compiler2.ir.creation.LocalDefinition;
import com.garmin.monkeybrains.compiler2.ir.expressions.ArrayAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ImmutableValueAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.InfixCommutativeOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.InfixOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.InfixOperation.OperationType;
import com.garmin.monkeybrains.compiler2.ir.expressions.InvocationOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.LocalAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ModuleAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ObjectMemberAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.SingleArgumentOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.StackOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.TypeCast;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Branch;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Branch.BranchType;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.JsrReturn;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Phi;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Return;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Throw;
import com.garmin.monkeybrains.compiler2.ir.meta.ExceptionInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.ForLoopInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.LocalScopeInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.SwitchInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.SymbolInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.WhileLoopInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.InterfaceType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.BooleanValue;
import com.garmin.monkeybrains.compiler2.ir.values.CharacterValue;
import com.garmin.monkeybrains.compiler2.ir.values.ExceptionValue;
import com.garmin.monkeybrains.compiler2.ir.values.NullValue;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.Self;
import com.garmin.monkeybrains.compiler2.ir.values.StringValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.ir.values.TBD;
import com.garmin.monkeybrains.compiler2.ir.visitors.NamespaceBuilder.ModuleType;
import com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr.And;
import com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr.CastType;
import com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr.Not;
import com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr.Or;
import com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr.Parenthesis;
import com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr.TypeCastExpression;
import com.garmin.monkeybrains.languageserver.project.Location;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each visitor method returns the IR node for its parse-tree node, or null where nothing should be
 * emitted. Callers read the built result through getFunction after visitFunction or
 * visitInitFunction returns.
 */
public class FunctionVisitor extends IrBaseVisitor<BaseNode> {
    /**
     * Receives every error and warning produced while visiting, and supplies the build type read
     * once in the constructor.
     */
    private final CompilerContext mContext;
    /**
     * Nodes are appended in statement order. Its name map is consulted by visitCall,
     * visitCreation, visitObjectMemberAccess and visitSymbolInfo to find the node that produced a
     * register.
     */
    private final Function mResult;
    private final Namespace mNamespace;
    /**
     * Namespace id of the enclosing module or class. It is the starting point of every
     * SymbolFinder lookup, the prefix of the function label, and is dropped from candidate lists
     * produced by findOnSelf.
     */
    private final NamespaceId mRoot;
    /**
     * Name of the superclass of the enclosing class. A null value is taken to mean the function
     * belongs to a module rather than a class.
     */
    private final String mExtends;
    private final SymbolFinder mUsingManager;
    /**
     * When true, invalid symbols are reported as warnings (and recorded as visible in debug info);
     * when false they are reported as errors.
     */
    private final boolean mWarnSymbolInvalid;
    private final DebugInfo mDebugInfo;
    private final BuildType mBuildType;
    /**
     * Registers known to hold an object: results of NEWC creations, plus results of invocations
     * whose receiver is already in the set. Used to validate new-object instantiation and to keep
     * the member-access form away from created objects.
     */
    private final Set<RegisterValue> mObjectCreated;
    /**
     * Registers holding a creation other than NEWC or NEWBA, extended through DUP stack operations
     * and array assignments on such registers. ArrayAssignment nodes on these registers are
     * flagged as part of initialization.
     */
    private final Set<RegisterValue> mArrayInitialization;
    /**
     * Location of the most recent file-info statement. Every diagnostic, nested TypeVisitor and
     * SymbolInfo location uses it, so it must be set before the statements it describes are
     * visited.
     */
    private FileInfo mCurFileInfo;
    /**
     * Pending scope set by visitLocalScope and cleared by the next visitLocalDefinition, so each
     * scope statement pairs with exactly one following local definition.
     */
    private LocalScopeInfo mCurLocalInfo;
    /**
     * Suffix counter for synthetic registers; it only grows, so names stay unique within one
     * visitor.
     */
    private int mTbdCount;
    /**
     * Recomputed on every file-info statement from the namespace's exclusion check. While true,
     * file-info nodes are not emitted, and in an init function the other statements are skipped as
     * well.
     */
    private boolean mExcluded;
    /**
     * Locals that have been defined but not yet read, mapped to the location where they were
     * defined. A local access removes its entry, and whatever remains after visitFunction becomes
     * unused-variable warnings.
     */
    private Map<RegisterValue, FileInfo> mUnvisitedLocals;
    /**
     * Set by a local scope whose start label ends in "_catch" or "_next"; the next local
     * definition then skips unused tracking and clears the flag.
     */
    private boolean mNextLocalCatchVar;
    /**
     * True only while visitInitFunction walks its statements. It enables module and class id
     * resolution in visitObjectMemberAccess.
     */
    private boolean mIsInit;

    /**
     * Immutable bundle of everything the visitor needs from its caller, passed as one constructor
     * argument.
     */
    public static class FunctionVisitorContext {
        private final CompilerContext mCompilerContext;
        private final Namespace mNamespace;
        private final NamespaceId mRoot;
        private final String mExtends;
        private final SymbolFinder mUsingManager;
        private final Integer mNativeMethodNum;
        private final boolean mWarnSymbolInvalid;
        private final DebugInfo mDebugInfo;

        /**
         * Convenience form for functions with no native method number; it delegates with null for
         * that value.
         */
        public FunctionVisitorContext(CompilerContext context, Namespace namespace, NamespaceId root, String xtends, SymbolFinder usingManager, boolean warnSymbolInvalid, DebugInfo debugInfo) {
            this(context, namespace, root, xtends, usingManager, null, warnSymbolInvalid, debugInfo);
        }

        public FunctionVisitorContext(CompilerContext context, Namespace namespace, NamespaceId root, String xtends, SymbolFinder usingManager, Integer nativeMethodNum, boolean warnSymbolInvalid, DebugInfo debugInfo) {
            mCompilerContext = context;
            mNamespace = namespace;
            mRoot = root;
            mExtends = xtends;
            mUsingManager = usingManager;
            mNativeMethodNum = nativeMethodNum;
            mWarnSymbolInvalid = warnSymbolInvalid;
            mDebugInfo = debugInfo;
        }

        public CompilerContext getCompilerContext() {
            return mCompilerContext;
        }

        public Namespace getNamespace() {
            return mNamespace;
        }

        public NamespaceId getRoot() {
            return mRoot;
        }

        public String getExtends() {
            return mExtends;
        }

        public SymbolFinder getUsingManager() {
            return mUsingManager;
        }

        public Integer getNativeMethodNum() {
            return mNativeMethodNum;
        }

        public boolean warnSymbolInvalid() {
            return mWarnSymbolInvalid;
        }

        public DebugInfo getDebugInfo() {
            return mDebugInfo;
        }
    }

    /**
     * The initial file info ("Unknown", line -1) gives diagnostics a location before any file-info
     * statement is seen. Both visitFunction and visitInitFunction overwrite it with the value
     * their caller supplies.
     */
    public FunctionVisitor(FunctionVisitorContext context) {
        mResult = new Function(context.getNativeMethodNum());
        mContext = context.getCompilerContext();
        mNamespace = context.getNamespace();
        mRoot = context.getRoot();
        mExtends = context.getExtends();
        mUsingManager = context.getUsingManager();
        mWarnSymbolInvalid = context.warnSymbolInvalid();
        mDebugInfo = context.getDebugInfo();
        mBuildType = mContext.getBuildType();
        mCurFileInfo = new FileInfo("Unknown", -1);
        mTbdCount = 0;
        mObjectCreated = new HashSet<>();
        mArrayInitialization = new HashSet<>();
        mExcluded = false;
        mUnvisitedLocals = new HashMap<>();
        mNextLocalCatchVar = false;
    }

    public Function getFunction(){
        return mResult;
    }

    /**
     * Produces registers named "%<TBD>." plus the counter, for example "%<TBD>.0" and then
     * "%<TBD>.1". visitObjectMemberAccess uses them for synthetic module-access assignments.
     */
    private RegisterValue newTbdRegister() {
        String register = "%<TBD>." + mTbdCount++;
        return new RegisterValue(register);
    }

    /**
     * Recursive descent over a type-check expression. Parentheses, negation, "&&" and "||" are
     * tested in that order, and anything else is a leaf type parsed by a TypeVisitor built with
     * the extra true flag. For example, "!(A && B)" yields Not(Parenthesis(And(CastType(A),
     * CastType(B)))). Interface types found at a leaf are marked as having a has-check.
     */
    private TypeCastExpression parseTypeCastExpression(IrParser.TypeCastExpressionContext ctx) {
        if (ctx.LPAREN() != null) {
            return new Parenthesis(parseTypeCastExpression(ctx.typeCastExpression(0)));
        }
        if (ctx.EXCLAMATION() != null) {
            return new Not(parseTypeCastExpression(ctx.typeCastExpression(0)));
        }
        if (ctx.DOUBLEAMPERSAND() != null) {
            return new And(parseTypeCastExpression(ctx.typeCastExpression(0)),
                            parseTypeCastExpression(ctx.typeCastExpression(1)));
        }
        if (ctx.DOUBLEPIPE() != null) {
            return new Or(parseTypeCastExpression(ctx.typeCastExpression(0)),
                            parseTypeCastExpression(ctx.typeCastExpression(1)));
        }
        TypeVisitor visitor = new TypeVisitor(mContext, mNamespace, mRoot, mUsingManager, mCurFileInfo, mBuildType, true);
        Type exprType = visitor.visitType(ctx.type());
        if (exprType instanceof InterfaceType) {
            ((InterfaceType) exprType).setHasCheck();
        }
        return new CastType(exprType);
    }

    /**
     * Constant symbols are only marked constant and never looked up. Other symbols are first
     * checked for existence and then for private visibility from mRoot; the first failure produces
     * the message. Either way visiting continues: a warning is recorded when mWarnSymbolInvalid is
     * set, otherwise an error.
     */
    private void validateSymbol(SymbolValue symbolValue, boolean isConstant) {
        String symbol = symbolValue.getName();
        if (isConstant) {
            symbolValue.setConstant(true);
        } else {
            String errorMsg = null;
            if (!mNamespace.isSymbolValid(symbol)) {
                errorMsg = String.format("Undefined symbol '%s' detected.", symbolValue.toString());
            } else if (mNamespace.isInvalidPrivateSymbol(symbol, mRoot)) {
                errorMsg = String.format("Cannot find symbol '%s' in current scope.", symbolValue.toString());
            }

            if (errorMsg != null) {
                if (mWarnSymbolInvalid) {
                    if (mDebugInfo != null) {
                        mDebugInfo.addVisibleSymbol(symbol);
                    }
                    mContext.addWarning(mCurFileInfo, errorMsg);
                } else {
                    mContext.addError(mCurFileInfo, errorMsg);
                }
            }
        }
    }

    /**
     * The grammar-driven entry passes a null file info, which replaces the constructor's default
     * location.
     */
    @Override
    public BaseNode visitFunction(FunctionContext ctx) {
        return visitFunction(ctx, null);
    }

    /**
     * Records the name, argument names and label, then visits every statement in order and finally
     * reports leftover unused locals. Always returns null; the built Function is read through
     * getFunction.
     */
    public BaseNode visitFunction(FunctionContext ctx, FileInfo curFileInfo) {
        List<String> args = new ArrayList<>();
        FunctionSignatureContext fsCtx = ctx.functionSignature();
        String functionName = fsCtx.functionName.getText();

        List<NameTypePairContext> npCtx = fsCtx.nameTypePair();
        if (npCtx != null) {
            for(NameTypePairContext arg : npCtx) {
                args.add(arg.argName.getText());
            }
        }

        // The label is derived from mRoot plus the function name, and its form depends on whether
        // this is an API build.
        boolean isApiBuild = mBuildType.isApiBuild();
        String label = NamespaceId.get(mRoot, functionName).getLabel(isApiBuild);
        mResult.setFunctionInfo(functionName, args, label);
        mCurFileInfo = curFileInfo;

        // HasCheckVisitor runs over the whole function first, so its temporary symbols are already
        // in the namespace when validateSymbol checks symbols during the statement walk.
        HasCheckVisitor hv = new HasCheckVisitor();
        hv.visitFunction(ctx);
        mNamespace.addTemporarySymbols(hv.getTemporarySymbols());

        for (FunctionStatementContext statement : ctx.functionStatement()) {
            visitFunctionStatement(statement);
        }

        // Unused-local warnings are given for API builds or for roots outside TOYBOX, but never
        // when the last seen file ends in ".mcgen". For example, a non-API build under TOYBOX
        // gives none. mCurFileInfo here is the location from the last file-info statement visited.
        if ((isApiBuild || !mRoot.startsWith(NamespaceId.TOYBOX))
            && !mCurFileInfo.getFile().endsWith(".mcgen")) {
            for (Map.Entry<RegisterValue, FileInfo> local : mUnvisitedLocals.entrySet()) {
                mContext.addWarning(local.getValue(), "Local variable '" + local.getKey().getName() + "' is not used.");
            }
        }
        // Clearing here stops this function's temporary symbols from affecting later functions
        // that use the same namespace.
        mNamespace.clearTemporarySymbols();

        return null;
    }

    @Override
    public BaseNode visitInitFunction(InitFunctionContext ctx) {
        return visitInitFunction(ctx, null);
    }

    /**
     * Builds the "<init>" function with no arguments, keeping mIsInit true during the walk so
     * member accesses resolve module and class ids. Unlike visitFunction, it does not run
     * HasCheckVisitor and gives no unused-local warnings.
     */
    public BaseNode visitInitFunction(InitFunctionContext ctx, FileInfo curFileInfo) {
        String label = NamespaceId.get(mRoot, "<init>").getLabel(mBuildType.isApiBuild());
        mResult.setFunctionInfo("<init>", new ArrayList<>(), label);
        mCurFileInfo = curFileInfo;
        mIsInit = true;

        for (FunctionStatementContext statement : ctx.functionStatement()) {
            // While the current location is excluded, only file-info statements are visited,
            // because they are the only ones that can recompute mExcluded and end the skipping.
            if (mExcluded && statement.fileInfo() == null) {
                continue;
            }
            visitFunctionStatement(statement);
        }

        mIsInit = false;

        return null;
    }

    /**
     * All positions but the last pair a register with the label it comes from. The last position
     * contributes only its label reference, as the end label, and its register is not read. For
     * example, three regdefs give two entries, and labelReference(2) becomes the end label.
     * LinkedHashMap keeps the entries in source order.
     */
    @Override
    public BaseNode visitPhi(PhiContext ctx) {
        Map<RegisterValue, Label> entries = new LinkedHashMap<>();
        Label endLabel = null;
        int size = ctx.regdef().size();
        for (int i = 0; i < size; i++) {
            if (i < size - 1) {
                RegisterValue reg = (RegisterValue)visitRegdef(ctx.regdef(i));
                Label label = (Label)visitLabelReference(ctx.labelReference(i));
                entries.put(reg, label);
            } else {
                endLabel = (Label)visitLabelReference(ctx.labelReference(i));
            }
        }
        return new Phi(entries, endLabel);
    }

    @Override
    public BaseNode visitFunctionSignature(FunctionSignatureContext ctx) {
        return super.visitFunctionSignature(ctx);
    }

    /**
     * Dispatches on which alternative the statement holds and files the result into mResult by
     * kind. A null from an assignment or call is dropped without error. Local scopes are only
     * stored as pending state and are never emitted. An unrecognized statement throws.
     */
    @Override
    public BaseNode visitFunctionStatement(FunctionStatementContext ctx) {
        BaseNode child = null;
        // visitAssignment returns a RegisterAssignment for "reg = ..." forms, and for memory forms
        // whatever the memory visitor produced; only these two kinds are filed, so anything else
        // is silently not added.
        if(ctx.assignment() != null) {
            child = visitAssignment(ctx.assignment());
            if (child instanceof RegisterAssignment) {
                mResult.addRegisterOperation((RegisterAssignment)child);
            } else if (child instanceof MemoryAssignment) {
                mResult.addMemoryAssignment((MemoryAssignment)child);
            }
        } else if(ctx.labelDefinition() != null) {
            child = visitLabelDefinition(ctx.labelDefinition());
            mResult.addLabel((Label)child);
        } else if(ctx.branch() != null) {
            child = visitBranch(ctx.branch());
            mResult.addBranch((Branch)child);
        } else if(ctx.call() != null) {
            // visitCall returns null when the function register has no entry in the name map, so
            // such calls emit nothing.
            child = visitCall(ctx.call());
            if (child != null) {
                mResult.add(child);
            }
        } else if(ctx.returnStatement() != null) {
            child = visitReturnStatement(ctx.returnStatement());
            mResult.add(child);
        } else if(ctx.stackOperation() != null) {
            child = visitStackOperation(ctx.stackOperation());
            mResult.add(child);
        } else if(ctx.fileInfo() != null) {
            // The file info is always visited so the location and excluded flag stay current, even
            // when the node itself is suppressed.
            child = visitFileInfo(ctx.fileInfo());
            if(!mExcluded) {
                mResult.add(child);
            }
        } else if(ctx.exceptionInfo() != null) {
            child = visitExceptionInfo(ctx.exceptionInfo());
            mResult.add(child);
        } else if(ctx.forLoopInfo() != null) {
            child = visitForLoopInfo(ctx.forLoopInfo());
            mResult.add(child);
        } else if(ctx.whileLoopInfo() != null) {
            child = visitWhileLoopInfo(ctx.whileLoopInfo());
            mResult.add(child);
        } else if(ctx.switchInfo() != null) {
            child = visitSwitchInfo(ctx.switchInfo());
            mResult.add(child);
        } else if(ctx.jsrReturnStatement() != null) {
            child = visitJsrReturnStatement(ctx.jsrReturnStatement());
            mResult.add(child);
        } else if(ctx.throwStatement() != null) {
            child = visitThrowStatement(ctx.throwStatement());
            mResult.add(child);
        } else if(ctx.creation() != null) {
            child = visitCreation(ctx.creation());
            mResult.add(child);
        } else if(ctx.localScope() != null) {
            // Only updates mCurLocalInfo (and possibly the catch-variable flag); the scope is
            // carried into the Function by the following LocalDefinition.
            child = visitLocalScope(ctx.localScope());
        }else if(ctx.symbolInfo() != null) {
            // Symbol info is visited only for language-server builds; in other builds this returns
            // null without visiting. A null from visitSymbolInfo means the info was attached to an
            // existing node instead.
            if(mBuildType == BuildType.LANGUAGE_SERVER) {
                child = visitSymbolInfo(ctx.symbolInfo());
                if (child != null) {
                    mResult.add(child);
                }
            }
            return child;
        } else {
            // Any statement alternative not handled above aborts compilation of the function.
            throw new CompilerException("Cannot parse unsupported statement '" + ctx.getText() + "'");
        }
        return child;
    }

    /**
     * Only the named form is supported; anything else throws.
     */
    @Override
    public BaseNode visitLabelDefinition(LabelDefinitionContext ctx) {
        Label result = null;
        if (ctx.name() != null) {
            result = new Label(ctx.name().getText());
            return result;
        }
        throw new CompilerException("Cannot parse unsupported label definition '" + ctx.getText() + "'");
    }

    /**
     * Besides wrapping the operation in a RegisterAssignment, updates the tracking sets by the
     * kind of operation. For example, "%1 = newc" adds %1 to mObjectCreated, and "%2 = invoke on
     * %1" then adds %2 as well. A creation of any type except NEWC or NEWBA adds the register to
     * mArrayInitialization, and "%3 = dup %2" or an array assignment on %2 carries that to the
     * result.
     */
    @Override
    public BaseNode visitAssignment(AssignmentContext ctx) {
        if(ctx.result != null) {
            RegisterValue result = (RegisterValue)visitRegdef(ctx.result);

            BaseNode operation = visitAssignmentType(ctx.assignmentType());
            // visitCall can also return a NEWC Creation, so registers assigned from calls through
            // a plain member access are tracked as created objects too.
            if (operation instanceof Creation) {
                CreationType creationType = ((Creation)operation).getCreationType();
                if (creationType == CreationType.NEWC) {
                    mObjectCreated.add(result);
                } else if (creationType != CreationType.NEWBA) {
                    mArrayInitialization.add(result);
                }
            } else if (operation instanceof InvocationOperation) {
                RegisterValue obj = ((InvocationOperation)operation).getObject();
                if (mObjectCreated.contains(obj)) {
                    mObjectCreated.add(result);
                }
            } else if (operation instanceof LocalDefinition) {
                // The flag exempts only one definition and is reset here, so later locals are
                // tracked normally.
                if (mNextLocalCatchVar) {
                    mNextLocalCatchVar = false;
                } else {
                    mUnvisitedLocals.put(result, mCurFileInfo);
                }
            } else if (operation instanceof StackOperation) {
                StackOperation stackOp = (StackOperation)operation;
                if (stackOp.getOperation() == StackOperation.Operation.DUP
                    && mArrayInitialization.contains(stackOp.getArgument())) {
                    mArrayInitialization.add(result);
                }
            } else if (operation instanceof ArrayAssignment) {
                if (mArrayInitialization.contains(((ArrayAssignment)operation).getObject())) {
                    mArrayInitialization.add(result);
                }
            }

            // A null operation comes from a call whose function register was not found; the whole
            // assignment is then dropped.
            if(operation != null) {
                return new RegisterAssignment(result, operation);
            } else {
                return null;
            }
        } else if(ctx.memoryModifyingOperation() != null) {
            // This visitor is inherited rather than overridden here, and it reaches the overrides
            // below, such as visitObjectMemberAssignmentStatement and
            // visitLocalAssignmentStatement.
            return visitMemoryModifyingOperation(ctx.memoryModifyingOperation());
        } else {
            throw new CompilerException("Cannot parse unsupported assignment '" + ctx.getText() + "'");
        }
    }

    /**
     * Picks the visitor for whichever right-hand-side alternative is present and returns its node
     * unchanged. Only a value that visits to null is rejected here; a null from visitCall passes
     * through for visitAssignment to drop.
     */
    @Override
    public BaseNode visitAssignmentType(AssignmentTypeContext ctx) {
        BaseNode child = null;
        if (ctx.call() != null) {
            child = visitCall(ctx.call());
        } else if(ctx.value() != null) {
            child = visitValue(ctx.value());
            if (child == null) {
                throw new CompilerException("Cannot parse unsupported value '" + ctx.getText() + "'");
            }
        } else if(ctx.localDefinition() != null) {
            child = visitLocalDefinition(ctx.localDefinition());
        } else if(ctx.localAccess() != null) {
            child = visitLocalAccess(ctx.localAccess());
        } else if(ctx.objectMemberAccess() != null) {
            child = visitObjectMemberAccess(ctx.objectMemberAccess());
        } else if(ctx.moduleAccess() != null) {
            child = visitModuleAccess(ctx.moduleAccess());
        } else if(ctx.arrayAccess() != null) {
            child = visitArrayAccess(ctx.arrayAccess());
        } else if(ctx.arrayAssignmentStatement() != null) {
            child = visitArrayAssignmentStatement(ctx.arrayAssignmentStatement());
        } else if(ctx.involatileOp() != null) {
            child = visitInvolatileOp(ctx.involatileOp());
        } else if(ctx.singleArgumentOp() != null) {
            child = visitSingleArgumentOp(ctx.singleArgumentOp());
        } else if(ctx.creation() != null) {
            child = visitCreation(ctx.creation());
        } else if(ctx.typeCast() != null) {
            child = visitTypeCast(ctx.typeCast());
        } else if(ctx.stackDuplication() != null) {
            child = visitStackDuplication(ctx.stackDuplication());
        } else if(ctx.phi() != null) {
            child = visitPhi(ctx.phi());
        }else {
            throw new CompilerException("Cannot parse unsupported assignment type '" + ctx.getText() + "'");
        }
        return child;
    }

    /**
     * Both the receiver and the function register are required. The function register is looked up
     * in the name map. If it is missing, null is returned. If it is a member access that is not an
     * ImmutableValueAccess, the call is treated as a NEWC creation with the function register as
     * the class value and no types. Otherwise it becomes an invocation on the receiver.
     */
    @Override
    public BaseNode visitCall(CallContext ctx) {
        BaseNode obj = null;
        if(ctx.obj != null) {
            obj = visitRegdef(ctx.obj);
        } else {
            throw new CompilerException("Cannot parse unsupported call '" + ctx.getText() + "'");
        }

        BaseNode func = null;
        if(ctx.func != null) {
            func = visitRegdef(ctx.func);
        } else {
            throw new CompilerException("Cannot parse unsupported call '" + ctx.getText() + "'");
        }

        List<PrimitiveValue> args = new ArrayList<>();
        if(ctx.callArgsList() != null) {
            args = getArguments(ctx.callArgsList());
        }

        // The lookup relies on the function register having been assigned by an earlier statement
        // of this function; a function value from elsewhere yields null.
        BaseNode funcNode = mResult.getNameMap().get(func);

        if (funcNode == null) {
            return null;
        } else if (funcNode instanceof ObjectMemberAccess && !(funcNode instanceof ImmutableValueAccess)) {
            return new Creation(CreationType.NEWC, (RegisterValue)func, null, null, args);
        } else{
            return new InvocationOperation((RegisterValue)obj, (RegisterValue)func, args);
        }
    }

    /**
     * Every argument must visit to a PrimitiveValue; a null result or any other node type throws.
     * With no arguments the list is empty.
     */
    private List<PrimitiveValue> getArguments(CallArgsListContext ctx) {
        List<PrimitiveValue> args = new ArrayList<>();
        for(ValueContext arg : ctx.value()){
            BaseNode a = visitValue(arg);
            if (a != null) {
                if (a instanceof PrimitiveValue) {
                    args.add((PrimitiveValue)a);
                } else {
                    throw new CompilerException("Found unsupported value '" + arg.getText() + "' of type '" + a.getClass().toString() + "'");
                }
            } else {
                throw new CompilerException("Cannot parse unsupported value '" + arg.getText() + "'");
            }
        }
        return args;
    }

    /**
     * "self" becomes Self with no id, "?" becomes a TBD marking an unknown receiver that
     * visitObjectMemberAccess resolves, and a name becomes a RegisterValue. Each call creates a
     * new object.
     */
    @Override
    public BaseNode visitRegdef(RegdefContext ctx) {
        if(ctx.self() != null) {
            return visitSelf(ctx.self());
        } else if(ctx.QUESTION() != null) {
            return new TBD();
        } else if(ctx.regname != null) {
            return new RegisterValue(ctx.regname.getText());
        } else {
            throw new CompilerException("Cannot parse unsupported regdef '" + ctx.getText() + "'");
        }
    }

    /**
     * The BEGIN token selects the type-check expression form, parsed by parseTypeCastExpression;
     * otherwise a polyType is parsed by a TypeVisitor built without the extra flag. The value to
     * cast is required in both forms.
     */
    @Override
    public BaseNode visitTypeCast(TypeCastContext ctx) {
        PrimitiveValue value = null;
        if(ctx.value() != null){
            value = (PrimitiveValue)visitValue(ctx.value());
        } else {
            throw new CompilerException("Cannot parse unsupported type cast '" + ctx.getText() + "'");
        }

        if(ctx.BEGIN() != null){
            TypeCastExpression expr = parseTypeCastExpression(ctx.typeCastExpression());
            return new TypeCast(value, expr);
        } else {
            TypeVisitor visitor = new TypeVisitor(mContext, mNamespace, mRoot, mUsingManager, mCurFileInfo, mBuildType);

            Type type = null;
            if(ctx.value() != null){
                type = visitor.visitPolyType(ctx.polyType());
                return new TypeCast(value, type);
            } else {
                throw new CompilerException("Cannot parse unsupported type cast '" + ctx.getText() + "'");
            }

        }

    }

    /**
     * The register is built directly from the regdef's text rather than through visitRegdef, so
     * "self" and "?" are not turned into Self or TBD here.
     */
    @Override
    public BaseNode visitThrowStatement(ThrowStatementContext ctx) {
        String regdef = null;
        if(ctx.regdef() != null){
            regdef = ctx.regdef().getText();
            RegisterValue exception = new RegisterValue(regdef);
            return new Throw(exception);
        } else {
            throw new CompilerException("Cannot parse unsupported throw statement '" + ctx.getText() + "'");
        }
    }

    /**
     * The inherited visitor picks the concrete value visitor. Symbol results are then validated,
     * and a CONST marker makes them constants that skip the namespace check.
     */
    @Override
    public BaseNode visitValue(ValueContext ctx) {
        BaseNode value = super.visitValue(ctx);
        if (value instanceof SymbolValue) {
            validateSymbol((SymbolValue)value, ctx.CONST() != null);
        }

        return value;
    }

    /**
     * Only the keyword-name form of a symbol is accepted.
     */
    @Override
    public BaseNode visitSymbol(SymbolContext ctx) {
        String name = null;
        if(ctx.keywordName() != null) {
            name = ctx.keywordName().getText();
            return new SymbolValue(name);
        } else {
            throw new CompilerException("Cannot parse unsupported symbol '" + ctx.getText() + "'");
        }
    }

    /**
     * The diagnostics are run on the raw text including its delimiters. A size error or a
     * null-terminator warning is recorded, but a value is still produced. The first and last
     * characters are then stripped, so the text "\"abc\"" yields abc.
     */
    @Override
    public BaseNode visitString(StringContext ctx) {
        String value = ctx.getText();
        StringDiagnostics diagnostics = Stringdef.generateStringDiagnostics(value);
        if (diagnostics.exceedsSizeLimit()) {
            mContext.addError(mCurFileInfo, Stringdef.STRING_SIZE_ERROR);
        }
        if (diagnostics.truncatedByNullTerminator()) {
            mContext.addWarning(mCurFileInfo, "String truncated by null character.");
        }

        return new StringValue(value.substring(1, value.length()-1));
    }

    /**
     * Strips the surrounding delimiters and lets Utils.extractCharFromString turn the remaining
     * text into the character.
     */
    @Override
    public BaseNode visitCharacter(CharacterContext ctx) {
        String value = ctx.getText();
        return new CharacterValue(Utils.extractCharFromString(value.substring(1, value.length()-1)));
    }

    @Override
    public BaseNode visitException(ExceptionContext ctx) {
        // No value, return new ExceptionValue
        return new ExceptionValue();
    }

    @Override
    public BaseNode visitNullValue(NullValueContext ctx) {
        // No value, return NullValue instance
        return new NullValue();
    }

    /**
     * A malformed number is recorded as an error and NumberValue 0 is returned, so the walk goes
     * on and can report further errors in the same function.
     */
    @Override
    public BaseNode visitNumber(NumberContext ctx) {
        try {
            return Utils.parseNumberValue(ctx);
        } catch(NumberFormatException ex){
            mContext.addError(mCurFileInfo, ex.getMessage());
            return new NumberValue(0);
        }
    }
    /**
     * The operation text is uppercased and mapped by name to OperationType; a name with no
     * constant, for example text "xyz" giving "XYZ", turns the IllegalArgumentException into a
     * CompilerException. The argument and the operation are both required.
     */
    @Override
    public BaseNode visitSingleArgumentOp(SingleArgumentOpContext ctx) {
        BaseNode result = null;
        PrimitiveValue arg = null;
        if (ctx.arg != null) {
            arg = (PrimitiveValue)visitValue(ctx.arg);
            if (ctx.operation!= null) {
                try {
                    OperationType opcode = OperationType.valueOf(
                        ctx.operation.getText().toUpperCase());
                    result = new SingleArgumentOperation(opcode, arg);
                    return result;
                } catch(IllegalArgumentException ex){
                    throw new CompilerException("Cannot parse unsupported single argument op '" + ctx.operation.getText() + "'");
                }
            }
            else {
                throw new CompilerException("Cannot parse unsupported single argument op '" + ctx.getText() + "'");
            }
        } else {
            throw new CompilerException("Cannot parse unsupported single argument op '" + ctx.getText() + "'");
        }
    }

    /**
     * Needs left, right and operation. The same OperationType lookup as for single-argument ops
     * gives the opcode, and the grammar alternative decides the node class: commutativeOp gives
     * InfixCommutativeOperation, nonCommutativeOp gives InfixOperation. Every missing part throws.
     */
    @Override
    public BaseNode visitInvolatileOp(InvolatileOpContext ctx) {
        BaseNode result = null;
        PrimitiveValue left = null;
        if (ctx.left != null) {
            left = (PrimitiveValue)visitValue(ctx.left);
            PrimitiveValue right = null;
            if (ctx.right != null) {
                right = (PrimitiveValue)visitValue(ctx.right);
                OpContext op = ctx.operation;
                if (op != null) {
                    OperationType opcode;
                    try {
                        opcode = OperationType.valueOf(
                            ctx.operation.getText().toUpperCase());
                    } catch(IllegalArgumentException ex){
                        throw new CompilerException("Cannot parse unsupported involatile operation '" + ctx.operation.getText() + "'");
                    }
                    if (op.commutativeOp() != null) {
                        result = new InfixCommutativeOperation(opcode, left, right);
                    } else if (op.nonCommutativeOp() != null) {
                        result = new InfixOperation(opcode, left, right);
                    } else {
                        throw new CompilerException("Cannot parse unsupported operation '" + opcode + "'");
                    }

                    return result;
                }
                else {
                    throw new CompilerException("Cannot parse unsupported involatile operation '" + ctx.getText() + "'");
                }
            }
            else {
                throw new CompilerException("Cannot parse unsupported involatile operation '" + ctx.getText() + "'");
            }
        }
        else {
            throw new CompilerException("Cannot parse unsupported involatile operation '" + ctx.getText() + "'");
        }
    }

    /**
     * A branch with a branch type is conditional and needs a register argument. Its type name is
     * uppercased into BranchType, where an unknown name throws IllegalArgumentException. A GOTO
     * has no argument and records whether BREAK was present. A JSR has neither argument nor flag.
     */
    @Override
    public BaseNode visitBranch(BranchContext ctx) {
        Label label = null;
        if (ctx.labelReference() != null) {
            label = (Label)visitLabelReference(ctx.labelReference());
            if (ctx.branchTypes() != null) {
                RegisterValue argument = null;
                if (ctx.regdef() != null) {
                    argument = (RegisterValue)visitRegdef(ctx.regdef());
                    return new Branch(Branch.BranchType.valueOf(ctx.branchTypes().getText().toUpperCase()), argument, label);
                } else {
                    throw new CompilerException("Cannot parse unsupported branch '" + ctx.getText() + "'");
                }
            } else if (ctx.GOTO() != null) {
                return new Branch(BranchType.GOTO, null, label, ctx.BREAK() != null);
            } else if (ctx.JSR() != null) {
                return new Branch(BranchType.JSR, null, label);
            } else {
                throw new CompilerException("Cannot parse unsupported branch '" + ctx.getText() + "'");
            }
        } else {
            throw new CompilerException("Cannot parse unsupported branch '" + ctx.getText() + "'");
        }
    }

    /**
     * Consumes the pending scope and clears it, so a local scope statement must come before each
     * local definition; a definition with no pending scope throws.
     */
    @Override
    public BaseNode visitLocalDefinition(LocalDefinitionContext ctx) {
        BaseNode result = null;
        if (mCurLocalInfo != null) {
            result = new LocalDefinition(mCurLocalInfo, false);
            mCurLocalInfo = null;
            return result;
        } else {
            throw new CompilerException("Cannot find local scope.");
        }
    }

    /**
     * Reading a local removes it from the unused map. Assigning to it does not, so a local that is
     * only written is still reported as unused.
     */
    @Override
    public BaseNode visitLocalAccess(LocalAccessContext ctx) {
        BaseNode result = null;
        if (ctx.regdef() != null) {
            RegisterValue r = new RegisterValue(ctx.regdef().getText());
            result = new LocalAccess(r);
            mUnvisitedLocals.remove(r);
            return result;
        } else {
            throw new CompilerException("Cannot parse unsupported local access '" + ctx.getText() + "'");
        }
    }

    /**
     * Builds a member access and, where the receiver is unknown or inside an init function,
     * resolves which namespace id the member names. Resolution applies only to symbol members. The
     * result is a ModuleAccess for a plain access to a module, an ImmutableValueAccess for most
     * function accesses, or an ObjectMemberAccess otherwise; ids and search lists are attached
     * mainly in init functions.
     */
    @Override
    public BaseNode visitObjectMemberAccess(ObjectMemberAccessContext ctx) {
        RegisterValue obj = null;
        PrimitiveValue arg = null;
        if (ctx.obj != null) {
            obj = (RegisterValue)visitRegdef(ctx.obj);
        } else {
            throw new CompilerException("Cannot parse unsupported object member access '" + ctx.getText() + "'");
        }

        if (ctx.arg != null) {
            arg = (PrimitiveValue)visitValueIndexArgument(ctx.arg);
        } else {
            throw new CompilerException("Cannot parse unsupported object member access '" + ctx.getText() + "'");
        }

        boolean isFunction = ctx.FUNCTION() != null;

        NamespaceId id = NamespaceId.UNKNOWN;
        List<NamespaceId> searchedIds = new ArrayList<>();

        if (arg instanceof SymbolValue) {
            String symbol = ((SymbolValue)arg).getName();
            if (obj instanceof TBD) {
                // mExtends being null is the module test. In a class, a member named after the
                // superclass skips the import lookup and goes straight to Self.
                boolean isModule = mExtends == null;
                boolean foundExtendsSymbol = !isModule && mExtends.equals(symbol);
                boolean generateSelf = true;
                if (!foundExtendsSymbol) {
                    if (isModule) {
                        // Modules search everything visible from mRoot, while classes search only
                        // their imports; a result equal to mRoot is treated like no result.
                        id = mUsingManager.find(mRoot, symbol, mCurFileInfo);
                    } else {
                        id = mUsingManager.findInImports(mRoot, symbol, mCurFileInfo);
                    }
                    if (id != NamespaceId.UNKNOWN && !id.equals(mRoot)) {
                        // For example, in a module, "? .X" with X found as a module id A.X and no
                        // function marker returns ModuleAccess(A.X) directly.
                        if (!isFunction && mUsingManager.getModuleType(id) == ModuleType.MODULE) {
                            return new ModuleAccess(id);
                        } else {
                            NamespaceId parent = id.getParent();
                            // When the found member's parent is a module, a synthetic register
                            // assigned ModuleAccess(parent) becomes the receiver. The assignment
                            // is added to mResult now, so it comes before the statement containing
                            // this access.
                            if (mUsingManager.getModuleType(parent) == ModuleType.MODULE) {
                                generateSelf = false;
                                obj = newTbdRegister();
                                mResult.add(new RegisterAssignment(obj, new ModuleAccess(parent)));
                            }
                        }
                    }
                }

                // Reached for superclass members, unresolved symbols, symbols that resolve to
                // mRoot, and symbols whose parent is not a module. The receiver becomes Self,
                // tagged with the parent of the id reported by foundExcluded, or null when that id
                // is UNKNOWN.
                if (generateSelf) {
                    // Create excluded id
                    id = mUsingManager.foundExcluded();
                    id = id != NamespaceId.UNKNOWN ? id.getParent() : null;

                    // Create a Self() as the type of the current local and replacing the value of the extends value ({})
                    obj = new Self(id);
                    // For a class member named after the superclass this search is skipped and id
                    // stays the Self tag's value.
                    if (isModule || !foundExtendsSymbol) { // Action to be skipped if foundExtendsSymbol in class file.
                        searchedIds = mUsingManager.findOnSelf(mRoot, symbol);
                        if (!searchedIds.isEmpty()) {
                            // The first candidate becomes the id and mRoot is dropped from the
                            // rest. For example, candidates [A.x, mRoot, B] give id A.x and
                            // searched [B].
                            id = searchedIds.remove(0);
                            searchedIds.remove(mRoot);
                        }
                    }
                }
            }

            else if (mIsInit && obj instanceof RegisterValue) {
                // In init, the receiver's defining node decides the id: a module access gives
                // module.symbol, a member access with a known module id gives that id.symbol, and
                // Self searches on self as above, except for the superclass name.
                BaseNode objectNode = mResult.getNameMap().get(obj);
                if (objectNode instanceof ModuleAccess) {
                    id = NamespaceId.get(((ModuleAccess)objectNode).getModule(), symbol);
                } else if (objectNode instanceof ObjectMemberAccess) {
                    NamespaceId objId = ((ObjectMemberAccess) objectNode).getModuleId();
                    if (objId != null) {
                        id = NamespaceId.get(objId, symbol);
                    }
                } else if (objectNode instanceof Self) {
                    boolean foundExtendsSymbol = mExtends != null && mExtends.equals(symbol);
                    if (!foundExtendsSymbol) { // Action to be skipped if foundExtendsSymbol in Contructor.
                        searchedIds = mUsingManager.findOnSelf(mRoot, symbol);
                        if (!searchedIds.isEmpty()) {
                            id = searchedIds.remove(0);
                            searchedIds.remove(mRoot);
                        }
                    }
                }
            }
        }

        if (isFunction) {
            if (arg instanceof SymbolValue) {
                SymbolValue value = ((SymbolValue)arg);
                String symbol = value.getName();
                // A "?" function access to a symbol that is a valid object or field, on a receiver
                // that is not a created object, stays an ObjectMemberAccess. Its id is attached
                // only in init when it names a class.
                if (ctx.QUESTION() != null && mNamespace.isSymbolValidObjectOrField(symbol) && !mObjectCreated.contains(obj)) {
                    ModuleType moduleType = mUsingManager.getModuleType(id);
                    if (mIsInit && moduleType == ModuleType.CLASS) {
                        return new ObjectMemberAccess(obj, arg, id, searchedIds);
                    } else {
                        return new ObjectMemberAccess(obj, arg, null, searchedIds);
                    }
                } else  if (mNamespace.isSymbolValid(symbol) && !(mNamespace.isSymbolValidMethod(symbol))) {
                    String errorMsg = String.format("Invalid symbol '%s' used in the context of a function invocation. No function exists with the given symbol name.", arg);
                    mContext.addWarning(mCurFileInfo, errorMsg);
                }
            }
            // In init, a class id is attached; an id that isFunctionVarId accepts keeps only the
            // search list. Everything else gets the plain two-argument form.
            if (mIsInit) {
                ModuleType moduleType = mUsingManager.getModuleType(id);
                if (moduleType == ModuleType.CLASS) {
                    return new ImmutableValueAccess(obj, arg, id, searchedIds);
                } else if (mUsingManager.isFunctionVarId(id)) {
                    return new ImmutableValueAccess(obj, arg, null, searchedIds);
                }
            }
            return new ImmutableValueAccess(obj, arg);
        } else {
            // Non-function accesses attach the id only in init and only for class or module ids;
            // an id that isFunctionVarId accepts keeps only the search list.
            ModuleType moduleType = mUsingManager.getModuleType(id);
            if (mIsInit) {
                if (moduleType == ModuleType.CLASS || moduleType == ModuleType.MODULE) {
                    return new ObjectMemberAccess(obj, arg, id, searchedIds);
                } else if (mUsingManager.isFunctionVarId(id)) {
                    return new ObjectMemberAccess(obj, arg, null, searchedIds);
                }
                
            }
            return new ObjectMemberAccess(obj, arg);
        }   
    }

    /**
     * Member names given as symbols are always validated as non-constant, so undefined or
     * inaccessible members are reported here. Register arguments pass through visitRegdef
     * unchanged.
     */
    @Override
    public BaseNode visitValueIndexArgument(ValueIndexArgumentContext ctx) {
        if (ctx.regdef() != null) {
            return visitRegdef(ctx.regdef());
        } else if (ctx.symbol() != null){
            BaseNode node = visitSymbol(ctx.symbol());
            if (node instanceof SymbolValue) {
                validateSymbol((SymbolValue)node, false);
            }
            return node;
        } else {
            throw new CompilerException("Cannot parse unsupported value index argument '" + ctx.getText() + "'");
        }
    }

    /**
     * The index goes through the inherited visitArrayIndexArgument, since that visitor is not
     * overridden here. Both the array and the index are required.
     */
    @Override
    public BaseNode visitArrayAccess(ArrayAccessContext ctx) {
        RegisterValue obj = null;
        PrimitiveValue arg = null;
        if (ctx.obj != null) {
            obj = (RegisterValue)visitRegdef(ctx.obj);
        } else {
            throw new CompilerException("Cannot parse unsupported array access '" + ctx.getText() + "'");
        }

        if (ctx.arg != null) {
            arg = (PrimitiveValue)visitArrayIndexArgument(ctx.arg);
        } else {
            throw new CompilerException("Cannot parse unsupported array access '" + ctx.getText() + "'");
        }

        return new ArrayAccess(obj, arg);
    }

    /**
     * Receiver, member and value are all required. The value must be a register, and the DUP token
     * is recorded as a flag on the node.
     */
    @Override
    public BaseNode visitObjectMemberAssignmentStatement(ObjectMemberAssignmentStatementContext ctx) {
        RegisterValue obj = null;
        PrimitiveValue arg = null;
        PrimitiveValue val = null;
        if (ctx.obj != null) {
            obj = (RegisterValue)visitRegdef(ctx.obj);
        } else {
            throw new CompilerException("Cannot parse unsupported object member assignment statement '" + ctx.getText() + "'");
        }

        if (ctx.arg != null) {
            arg = (PrimitiveValue)visitValueIndexArgument(ctx.arg);
        } else {
            throw new CompilerException("Cannot parse unsupported object member assignment statement '" + ctx.getText() + "'");
        }

        if (ctx.val != null) {
            val = (RegisterValue)visitRegdef(ctx.val);
        } else {
            throw new CompilerException("Cannot parse unsupported object member assignment statement '" + ctx.getText() + "'");
        }

        return new ObjectMemberAssignment(obj, arg, val, ctx.DUP() != null);
    }

    /**
     * Builds the write to a local without touching the unused-local map.
     */
    @Override
    public BaseNode visitLocalAssignmentStatement(LocalAssignmentStatementContext ctx) {
        RegisterValue local = null;
        PrimitiveValue value = null;
        if (ctx.local != null) {
            local = (RegisterValue)visitRegdef(ctx.local);
        } else {
            throw new CompilerException("Cannot parse unsupported local assignment statement '" + ctx.getText() + "'");
        }

        if (ctx.value() != null) {
            value = (PrimitiveValue)visitValue(ctx.value());
        } else {
            throw new CompilerException("Cannot parse unsupported local assignment statement '" + ctx.getText() + "'");
        }

        return new LocalAssignment(local, value);
    }

    /**
     * The last flag is true when the target array register is in mArrayInitialization, marking
     * stores that belong to the array's own initialization.
     */
    @Override
    public BaseNode visitArrayAssignmentStatement(ArrayAssignmentStatementContext ctx) {
        RegisterValue arr = null;
        PrimitiveValue index = null;
        PrimitiveValue val = null;
        if (ctx.obj != null) {
            arr = (RegisterValue)visitRegdef(ctx.obj);
        } else {
            throw new CompilerException("Cannot parse unsupported array assignment statement '" + ctx.getText() + "'");
        }

        if (ctx.arg != null) {
            index = (PrimitiveValue)visitArrayIndexArgument(ctx.arg);
        } else {
            throw new CompilerException("Cannot parse unsupported array assignment statement '" + ctx.getText() + "'");
        }

        if (ctx.val != null) {
            val = (PrimitiveValue)visitValue(ctx.val);
        } else {
            throw new CompilerException("Cannot parse unsupported array assignment statement '" + ctx.getText() + "'");
        }

        return new ArrayAssignment(arr, index, val, ctx.DUP() != null, mArrayInitialization.contains(arr));
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; any other text gives
     * false.
     */
    @Override
    public BaseNode visitBool(BoolContext ctx) {
        return new BooleanValue(Boolean.parseBoolean(ctx.getText()));
    }

    /**
     * A Self from syntax carries no namespace id, unlike the Self built for unknown receivers in
     * visitObjectMemberAccess.
     */
    @Override
    public BaseNode visitSelf(SelfContext ctx) {
        return new Self();
    }

    /**
     * A value is required; the grammar has no bare return in this visitor.
     */
    @Override
    public BaseNode visitReturnStatement(ReturnStatementContext ctx) {
        PrimitiveValue retval = null;
        if (ctx.value() != null) {
            retval = (PrimitiveValue)visitValue(ctx.value());
        } else {
            throw new CompilerException("Cannot parse unsupported return statement '" + ctx.getText() + "'");
        }

        return new Return(retval);
    }

    /**
     * The creation keyword is uppercased into CreationType, where an unknown name throws
     * IllegalArgumentException. At most one of initialType and initialTypePrefix is parsed, with
     * initialType taking precedence. A NEWC whose class register was produced by an
     * ImmutableValueAccess is turned into an invocation on that access's receiver; an error is
     * recorded if that receiver is not a created object, but the invocation is still returned.
     */
    @Override
    public BaseNode visitCreation(CreationContext ctx) {
        CreationType creationType = null;
        Type initialType = null;
        Type initialTypePrefix = null;
        PrimitiveValue value = null;

        if (ctx.cop != null) {
            creationType = CreationType.valueOf(ctx.cop.getText().toUpperCase());
        } else {
            throw new CompilerException("Cannot parse unsupported creation '" + ctx.getText() + "'");
        }

        if (ctx.value() != null) {
            value = (PrimitiveValue)visitValue(ctx.value());
        } else {
            throw new CompilerException("Cannot parse unsupported creation '" + ctx.getText() + "'");
        }

        if (ctx.initialType != null) {
            TypeVisitor visitor = new TypeVisitor(mContext, mNamespace, mRoot, mUsingManager, mCurFileInfo, mBuildType);
            initialType = visitor.visitType(ctx.initialType);
        } else if (ctx.initialTypePrefix != null) {
            TypeVisitor visitor = new TypeVisitor(mContext, mNamespace, mRoot, mUsingManager, mCurFileInfo, mBuildType);
            initialTypePrefix = visitor.visitType(ctx.initialTypePrefix);
        }

        List<PrimitiveValue> args = new ArrayList<>();
        if(ctx.callArgsList() != null) {
            args = getArguments(ctx.callArgsList());
        }

        BaseNode valueNode = mResult.getNameMap().get(value);
        // For example, with %f assigned an immutable access on %o and %o in mObjectCreated, "newc
        // %f(args)" becomes an invocation of %f on %o and records no error.
        if (creationType == CreationType.NEWC && valueNode instanceof ImmutableValueAccess) {
            RegisterValue obj = ((ImmutableValueAccess)valueNode).getObject();
            if (!mObjectCreated.contains(obj)) {
                mContext.addError(mCurFileInfo, "No class found for new object instantiation.");
            }
            return new InvocationOperation(obj, (RegisterValue)value, args);
        } else {
            return new Creation(creationType, value, initialType, initialTypePrefix, args);    
        }
    }

    /**
     * A "self." prefix is resolved within the class using the full text, then stripped for the
     * message. Other ids are resolved from mRoot. An unresolved id records an error but still
     * returns a ModuleAccess of the parsed text, so later statements have a node to refer to. For
     * example, unresolved "self.Foo" reports "Cannot resolve module 'Foo'."
     */
    @Override
    public BaseNode visitModuleAccess(ModuleAccessContext ctx) {
        if (ctx.moduleId() != null) {
            String moduleId = ctx.moduleId().getText();
            final NamespaceId result;
            if (moduleId.startsWith("self.")) {
                result = mUsingManager.findInClass(mRoot, moduleId, false);
                moduleId = moduleId.substring("self.".length());
            } else {
                result = mUsingManager.find(mRoot, moduleId, mCurFileInfo);
            }
            if (result == NamespaceId.UNKNOWN) {
                mContext.addError(mCurFileInfo, "Cannot resolve module '" + moduleId + "'.");
                return new ModuleAccess(NamespaceId.parse(moduleId));
            } else {
                return new ModuleAccess(result);
            }
        } else {
            throw new CompilerException("Cannot parse unsupported module access '" + ctx.getText() + "'");
        }
    }

    @Override
    public BaseNode visitFileInfo(FileInfoContext ctx) {
        String filename = null;
        String lineNum = null;
        int position = -1;

        if (ctx.filename != null) {
            filename = ctx.filename.getText();
            if (filename.startsWith("\"") && filename.endsWith("\"")) {
                filename = filename.substring(1, filename.length() - 1);
            }
        } else {
            throw new CompilerException("Cannot parse unsupported file info '" + ctx.getText() + "'");
        }

        if (ctx.lineNo != null) {
            lineNum = ctx.lineNo.getText();
        } else {
            throw new CompilerException("Cannot parse unsupported creation '" + ctx.getText() + "'");
        }

        if (ctx.position != null) {
            position = Integer.parseInt(ctx.position.getText());
        }

        // Updating the current location and the excluded flag here affects every following
        // statement until the next file-info statement.
        mCurFileInfo = new FileInfo(filename, Integer.parseInt(lineNum), position);
        mExcluded = mNamespace.isVarExcluded(mCurFileInfo);
        return mCurFileInfo;
    }

    /**
     * Strips optional quotes from both labels and stores the scope as pending for the next local
     * definition. Both labels are required.
     */
    @Override
    public BaseNode visitLocalScope(LocalScopeContext ctx) {
        String startLabel = null;
        String endLabel = null;

        if (ctx.start != null) {
            startLabel = ctx.start.getText();
            if (startLabel.startsWith("\"") && startLabel.endsWith("\"")) {
                startLabel = startLabel.substring(1, startLabel.length() - 1);
            }
        } else {
            throw new CompilerException("Cannot parse unsupported file info '" + ctx.getText() + "'");
        }

        if (ctx.end != null) {
            endLabel = ctx.end.getText();
            if (endLabel.startsWith("\"") && endLabel.endsWith("\"")) {
                endLabel = endLabel.substring(1, endLabel.length() - 1);
            }
        } else {
            throw new CompilerException("Cannot parse unsupported file info '" + ctx.getText() + "'");
        }

        mCurLocalInfo = new LocalScopeInfo(startLabel, endLabel);

        // Exception vars use the next variable for their value.  If allowed to mark it as unused, then false warnings will be given
        if (startLabel.endsWith("_catch") || startLabel.endsWith("_next")) {
            mNextLocalCatchVar = true;
        }

        return mCurLocalInfo;
    }

    /**
     * A fresh Label is made from the name on each reference.
     */
    @Override
    public BaseNode visitLabelReference(LabelReferenceContext ctx) {
        String labelRef = null;
        if (ctx.name() != null) {
            labelRef = ctx.name().getText();
            return new Label(labelRef);
        } else {
            throw new CompilerException("Cannot parse unsupported label reference '" + ctx.getText() + "'");
        }
    }

    /**
     * PUSH requires a register argument; POP has none. If the stack-operation token is present but
     * is neither PUSH nor POP, the node is built with a null operation.
     */
    @Override
    public BaseNode visitStackOperation(StackOperationContext ctx) {
        RegisterValue arg = null;
        StackOperation.Operation op = null;

        if (ctx.sop != null) {
            if (ctx.PUSH() != null) {
                op = StackOperation.Operation.PUSH;
                if (ctx.obj != null) {
                    arg = (RegisterValue)visitRegdef(ctx.obj);
                } else {
                    throw new CompilerException("Cannot parse unsupported push stack operation '" + ctx.getText() + "'");
                }   
            } else if (ctx.POP() != null) {
                op = StackOperation.Operation.POP;
            }
        } else {
            throw new CompilerException("Cannot parse unsupported stack operation '" + ctx.getText() + "'");
        }

        return new StackOperation(op, arg);
    }

    /**
     * DUP of a register; visitAssignment uses it to carry array-initialization tracking to the
     * result register.
     */
    @Override
    public BaseNode visitStackDuplication(StackDuplicationContext ctx) {
        RegisterValue arg = null;

        if (ctx.obj != null) {
            arg = (RegisterValue)visitRegdef(ctx.obj);
        } else {
            throw new CompilerException("Cannot parse unsupported stack duplication '" + ctx.getText() + "'");
        }

        return new StackOperation(StackOperation.Operation.DUP, arg);
    }

    /**
     * All four labels are required. The finally label is built straight from its name text instead
     * of through visitLabelReference.
     */
    @Override
    public BaseNode visitExceptionInfo(ExceptionInfoContext ctx) {
        Label tryLabel = null;
        Label tryEndLabel = null;
        Label catchLabel = null;
        Label finallyLabel = null;

        if (ctx.tryLabel != null) {
            tryLabel = (Label)visitLabelReference(ctx.tryLabel);
        } else {
            throw new CompilerException("Cannot parse unsupported exception info '" + ctx.getText() + "'");
        }

        if (ctx.tryEndLabel != null) {
            tryEndLabel = (Label)visitLabelReference(ctx.tryEndLabel);
        } else {
            throw new CompilerException("Cannot parse unsupported exception info '" + ctx.getText() + "'");
        }

        if (ctx.catchLabel != null) {
            catchLabel = (Label)visitLabelReference(ctx.catchLabel);
        } else {
            throw new CompilerException("Cannot parse unsupported exception info '" + ctx.getText() + "'");
        }

        if (ctx.finallyLabel != null) {
            finallyLabel = new Label(ctx.finallyLabel.name().getText());
        } else {
            throw new CompilerException("Cannot parse unsupported exception info '" + ctx.getText() + "'");
        }

        return new ExceptionInfo(tryLabel, tryEndLabel, catchLabel, finallyLabel);
    }

    @Override
    public BaseNode visitJsrReturnStatement(JsrReturnStatementContext ctx) {
        // Carries no operands; the grammar form has nothing to read.
        return new JsrReturn();
    }

    /**
     * Collects the test, increment and end labels of a for loop; all three are required.
     */
    @Override
    public BaseNode visitForLoopInfo(ForLoopInfoContext ctx) {
        Label testLabel = null;
        Label incrLabel = null;
        Label endLabel = null;

        if (ctx.testLabel != null) {
            testLabel = (Label)visitLabelReference(ctx.testLabel);
        } else {
            throw new CompilerException("Cannot parse unsupported for loop info '" + ctx.getText() + "'");
        }

        if (ctx.incrLabel != null) {
            incrLabel = (Label)visitLabelReference(ctx.incrLabel);
        } else {
            throw new CompilerException("Cannot parse unsupported for loop info '" + ctx.getText() + "'");
        }

        if (ctx.endLabel != null) {
            endLabel = (Label)visitLabelReference(ctx.endLabel);
        } else {
            throw new CompilerException("Cannot parse unsupported for loop info '" + ctx.getText() + "'");
        }

        return new ForLoopInfo(testLabel, incrLabel, endLabel);
    }

    /**
     * Collects the test and end labels of a while loop; both are required.
     */
    @Override
    public BaseNode visitWhileLoopInfo(WhileLoopInfoContext ctx) {
        Label testLabel = null;
        Label endLabel = null;

        if (ctx.testLabel != null) {
            testLabel = (Label)visitLabelReference(ctx.testLabel);
        } else {
            throw new CompilerException("Cannot parse unsupported while loop info '" + ctx.getText() + "'");
        }

        if (ctx.endLabel != null) {
            endLabel = (Label)visitLabelReference(ctx.endLabel);
        } else {
            throw new CompilerException("Cannot parse unsupported while loop info '" + ctx.getText() + "'");
        }

        return new WhileLoopInfo(testLabel, endLabel);
    }

    /**
     * Records the register holding the switch expression and the label where the switch ends; both
     * are required.
     */
    @Override
    public BaseNode visitSwitchInfo(SwitchInfoContext ctx) {
        RegisterValue reg = null;
        Label endLabel = null;

        if (ctx.expression != null) {
            reg = (RegisterValue)visitRegdef(ctx.expression);
        } else {
            throw new CompilerException("Cannot parse unsupported switch info '" + ctx.getText() + "'");
        }

        if (ctx.endLabel != null) {
            endLabel = (Label)visitLabelReference(ctx.endLabel);
        } else {
            throw new CompilerException("Cannot parse unsupported switch info '" + ctx.getText() + "'");
        }

        return new SwitchInfo(reg, endLabel);
    }

    /**
     * Builds symbol location info for the language server from the name, register, line and start
     * and end positions, all of them required, located in the current file. A non-constant symbol
     * whose register came from a SymbolInfoTypes node is given a namespace id and attached to that
     * node, and null is returned so visitFunctionStatement does not add it again.
     */
    @Override
    public BaseNode visitSymbolInfo(SymbolInfoContext ctx) {
        String symbol = null;
        RegisterValue reg = null;
        String line = null;
        String start = null;
        String end = null;

        SymbolNameContext nameCtx = ctx.symbolName();
        if (nameCtx != null) {
            symbol = nameCtx.getText();
        } else {
            throw new CompilerException("Cannot parse unsupported symbol info '" + ctx.getText() + "'");
        }

        RegdefContext regCtx = ctx.regdef();
        if (regCtx != null) {
            reg = (RegisterValue)visitRegdef(regCtx);
        } else {
            throw new CompilerException("Cannot parse unsupported symbol info '" + ctx.getText() + "'");
        }

        if (ctx.lineNo != null){
            line = ctx.lineNo.getText();
        } else {
            throw new CompilerException("Cannot parse unsupported symbol info '" + ctx.getText() + "'");
        }

        if (ctx.posStart != null){
            start = ctx.posStart.getText();
        } else {
            throw new CompilerException("Cannot parse unsupported symbol info '" + ctx.getText() + "'");
        }

        if (ctx.posEnd != null){
            end = ctx.posEnd.getText();
        } else {
            throw new CompilerException("Cannot parse unsupported symbol info '" + ctx.getText() + "'");
        }

        Location loc = new Location(mCurFileInfo.getFile(), line, start, end);

        boolean isConst = ctx.CONST() != null;
        SymbolInfo result = new SymbolInfo(symbol, reg, loc, isConst);

        // Add SymbolInfo to SymbolInfoTypes if one exists for the current register
        if (!isConst) {
            BaseNode node = mResult.getNameMap().get(reg);
            if (node instanceof SymbolInfoTypes) {
                SymbolInfoTypes typesNode = (SymbolInfoTypes)node;
                NamespaceId id = null;
    
                // If the last SymbolInfo is a prefix for this one, then we use that as our module context
                Deque<SymbolInfo> prevSymbolInfo = typesNode.getSymbolInfo();
                if(!prevSymbolInfo.isEmpty()) {
                    SymbolInfo prevSymbol = prevSymbolInfo.getLast();
                    Location prevLoc = prevSymbol.getLocation();
                    // The previous symbol counts as a qualifier only on the same line and when it
                    // ends exactly one position before this one starts. For example, a previous
                    // end of 9 with a current start of 10 qualifies, and this symbol's id becomes
                    // the previous id plus this name.
                    if (prevLoc.getLine() == loc.getLine() && prevLoc.getEndPosition() == loc.getStartPosition() - 1) {
                        NamespaceId prevId = prevSymbol.getId();
                        if (prevId != null
                            && !prevId.equals(NamespaceId.DICTIONARY)
                            && !prevId.equals(NamespaceId.ARRAY)
                            && !prevId.equals(NamespaceId.WEAKREFERENCE)) { //Static dictionary access uses class name while non-static is global
                            id = NamespaceId.get(prevId, symbol);
                        }
                    }
                }

                // Without a qualifier, "$" maps to GLOBALS and any other name is looked up from
                // mRoot.
                if (id == null) {
                    if (symbol.equals("$")) {
                        id = NamespaceId.GLOBALS;
                    } else {
                        id = mUsingManager.find(mRoot, symbol, mCurFileInfo);
                    }
                }
                result.setId(id);
                typesNode.addSymbolInfo(result);
                return null;
            }
        }

        return result;
    }
}
