package com.garmin.monkeybrains.compiler2.codegen;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.monkeyc.AssemblerOpcode;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.compiler2.debuginfo.DebugInfo;
import com.garmin.monkeybrains.compiler2.debuginfo.FunctionLineTable;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.assignment.ArrayAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.LocalAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.MemoryAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.ObjectMemberAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.creation.Creation;
import com.garmin.monkeybrains.compiler2.ir.creation.LocalDefinition;
import com.garmin.monkeybrains.compiler2.ir.expressions.ArrayAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.InfixOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.InvocationOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.LocalAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ModuleAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ObjectMemberAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.SingleArgumentOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.StackOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.TypeCast;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Branch;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.JsrReturn;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Phi;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Return;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Throw;
import com.garmin.monkeybrains.compiler2.ir.meta.ExceptionInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.ForLoopInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.SwitchInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.SymbolInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.WhileLoopInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.ArrayValue;
import com.garmin.monkeybrains.compiler2.ir.values.BooleanValue;
import com.garmin.monkeybrains.compiler2.ir.values.ByteArrayValue;
import com.garmin.monkeybrains.compiler2.ir.values.CharacterValue;
import com.garmin.monkeybrains.compiler2.ir.values.ContainerValue;
import com.garmin.monkeybrains.compiler2.ir.values.DictionaryValue;
import com.garmin.monkeybrains.compiler2.ir.values.ExceptionValue;
import com.garmin.monkeybrains.compiler2.ir.values.NullValue;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.Self;
import com.garmin.monkeybrains.compiler2.ir.values.StringValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.ir.values.TBD;
import com.garmin.monkeybrains.compiler2.project.RezModuleHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

public class FunctionCodeGenerator
{
    public static final String FORMAT_CODE = "    %s";
    public static final String FORMAT_LABEL = "%s:";

    /**
     * Signed 24-bit range, -8388608..8388607, the bound for the three-byte integer push.
     */
    private static final int BYTE_3_MIN_VALUE = -0x800000;
    private static final int BYTE_3_MAX_VALUE = 0x7fffff;

    private final CodeGeneratorContext mContext;
    private final DebugInfo mDebugInfo;

    private final boolean mIsApiBuild;
    private final boolean mSupportsV2Opcodes;
    private final boolean mBranchEliminationOptApplied;

    private final Device mDevice;
    private final ConnectIQVersion mDeviceVersion;

    private StringWriter mOutput;
    private PrintWriter mWriter;

    private Moduledef mParent;
    private HashMap<String, String> mPrivateSymbols;

    private boolean mIsInit;
    private boolean mIsHidden;
    private boolean mIsSelfLookup;
    private boolean mInRezModule;
    private boolean mCatchBreak;

    // Last object fetched within the code sequence. Used for bytecode optimization.
    private BaseNode mFetchPtr;

    // Value stack to track what "self" values are currently loaded onto the value
    // stack during code generation.
    private Stack<BaseNode> mValueStack;

    // Locals represent the current local registers that are tracked on the stack frame base pointer
    // during code generation.
    private List<RegisterValue> mLocals;

    // Register Map defines values stored in Monkey C "registers". A register is like a normal variable
    // but it is not a formal declared local variable. Registers are conjured up by the compiler and
    // are used for storing in-process calculations and temporary values that result from generating
    // the components of a larger calculation. Registers are only valid during the current function
    // being generated.
    private Map<RegisterValue, BaseNode> mRegisterMap;
    private Map<RegisterValue, BaseNode> mPhiNodeRegisterMap;
    private Map<RegisterValue, List<RegisterValue>> mContainerCreationMap;
    private Map<RegisterValue, RegisterValue> mContainerCreationRegisterMap;
    private Map<Label, BaseNode> mPhiNodeLabelMap;
    private Map<RegisterValue, RegisterValue> mArrayDictRegisterMap;

    private FileInfo mCurFileInfo;
    private FunctionLineTable mFunctionLineTable;

    // Exception Info Table
    private Stack<ExceptionInfo> mExceptionInfoStack;
    private Stack<Label> mCatchLabelStack;
    private Stack<RegisterValue> mExceptionStack;
    private Map<Label, RegisterValue> mExceptionsThrown;
    private Stack<SwitchInfo> mSwitchInfoStack;
    private Stack<RegisterValue> mCatchExceptionStack;
    private List<Label> mJsrLabels;

    private Map<NamespaceId, Set<NamespaceId>> mInitDependencies;
    private NamespaceId mParentId;

    public FunctionCodeGenerator(CodeGeneratorContext context)
    {
        mContext = context;
        mDebugInfo = context.getDebugInfo();
        mIsApiBuild = context.isApiBuild();
        mSupportsV2Opcodes = context.supportsV2Opcodes();
        mInitDependencies = new HashMap<>();

        CompilerContext ctx = mContext.getCompilerContext();
        mDevice = ctx.getDevice();
        mDeviceVersion = mDevice != null ? mDevice.getConnectIQVersion(ctx.getPartNumber()) : null;

        boolean branchEliminationOptApplied = false;
        Optimizer.OptimizationConfiguration optConfig = mContext.getOptimizationConfig();
        if (optConfig != null) {
            if (optConfig.contains(Optimizer.OptimizationType.OPTIMIZATION_STATIC_BRANCH_ELIMINATION))
                branchEliminationOptApplied = true;
        }
        mBranchEliminationOptApplied = branchEliminationOptApplied;
    }

    public String process(Functiondef functiondef, Moduledef moduledef)
    {
        return process(functiondef, moduledef, false);
    }

    /**
     * Returns the assembly text for one function. The result is empty for native functions and for
     * empty functions other than init. All per-function state is reset after the native and empty
     * checks.
     */
    public String process(Functiondef functiondef, Moduledef moduledef, boolean statics)
    {
        // Initialization
        Properties props = functiondef.getProperties();
        String file = props.getProperty("@file", "Unknown");
        String line = props.getProperty("@line", "-1");
        mCurFileInfo = new FileInfo(file, Integer.parseInt(line));
        mIsHidden = mContext.isHidden(props);
        mParent = moduledef;
        NamespaceId parentId = mParent.getId();
        Function f = functiondef.getFunction();
        NamespaceId funcId = functiondef.getId();
        String label = funcId.getLabel(mIsApiBuild);

        mIsInit = funcId.getLastModule().equals("<init>");

        // Globals and Toybox functions count as a globals function for this debug-entry check.
        boolean globalsFunction = parentId.equals(NamespaceId.GLOBALS) || parentId.equals(NamespaceId.TOYBOX);
        boolean isClass = mParent instanceof Classdef;
        mInRezModule = mContext.getRezHandler().isResourceModule(parentId);

        mContext.getCompilerContext().logFunctiondef(functiondef, isClass);

        // Module initialisers of the globals or Toybox namespace, and hidden functions, get no
        // debug function entry.
        if ((!mIsInit || !globalsFunction) && !mIsHidden)
            mDebugInfo.addFunctionEntry(functiondef);

        if (f.isNative())
            return "";

        // If this function is an empty function then we reserve an entry in the function line table
        // but do not generate any code (for example, an empty constructor).
        mFunctionLineTable = mDebugInfo.addFunctionLineTable(functiondef, mContext.getStringTable());
        // An empty function still gets a line table entry. Only an init function goes on to
        // generate code.
        if (f.isEmptyFunction() && !mIsInit)
            return "";

        // If the current function is not module initialization, emit a new line number entry
        // for the function's label.
        if (!mIsInit)
            mFunctionLineTable.addLineEntry(label, mCurFileInfo.getLine());

        // Initialize Data
        mOutput = new StringWriter();
        mWriter = new PrintWriter(mOutput);
        mFetchPtr = null;
        mValueStack = new Stack<>();
        mLocals = new ArrayList<>();
        mRegisterMap = new HashMap<>();
        mArrayDictRegisterMap = new HashMap<>();
        mPhiNodeRegisterMap = new HashMap<>();
        mPhiNodeLabelMap = new HashMap<>();
        mContainerCreationMap = new HashMap<>();
        mContainerCreationRegisterMap = new HashMap<>();
        mExceptionInfoStack = new Stack<>();
        mCatchLabelStack = new Stack<>();
        mExceptionStack = new Stack<>();
        mExceptionsThrown = new HashMap<>();
        mCatchExceptionStack = new Stack<>();
        mJsrLabels = new ArrayList<>();
        mCatchBreak = false;
        mSwitchInfoStack = new Stack<>();

        LinkedHashMap<String, LocalDefinition> args = f.getArguments();
        List<BaseNode> nodes = f.getOperations();
        int size = nodes.size();

        if (!mIsInit)
        {
            // Log a placeholder size of 0 for the function.
            mContext.getCompilerContext().logFunctionSize(label, 0);

            // Function Label
            mWriter.println(String.format(FORMAT_LABEL, label));

            // Each local definition reserves one slot, even when the name repeats.
            int numLocals = countLocals(nodes);

            // Argc is supported when no device is set or when the device version supports it.
            boolean hasArgcSupport = mDevice == null || mDeviceVersion.hasArgcSupport();

            boolean hasLocals = numLocals > 0;
            if (mSupportsV2Opcodes && hasArgcSupport && hasLocals) {
                // Combine the argument count and the local allocation into a single opcode.
                int argCount = args.size() + 1;
                emitCode(AssemblerOpcode.ARGCINCSP, argCount, numLocals);
            }
            else {
                if (hasArgcSupport) {
                    int argCount = args.size() + 1;
                    emitCode(AssemblerOpcode.ARGC, argCount);
                }

                if (hasLocals)
                    emitCode(AssemblerOpcode.INCSP, numLocals);
            }
        }

        if (size > 0)
        {
            // Build the mangled private symbol table for the members of a class or of a
            // module's statics.

            String parentLabel = parentId.getLabel(mIsApiBuild);

            if (isClass)
            {
                Classdef classdef = (Classdef)mParent;
                Set<String> nonStaticMembers = classdef.getNonStaticMemberNames();

                String staticsParentLabel = null;
                if (classdef.hasStatics())
                    staticsParentLabel = classdef.getStatics().getId().getLabel(mIsApiBuild);

                // Private members of a class are mangled with the class label when non-static, and
                // with the statics label otherwise. Private statics of a class without a statics
                // module get no entry.
                mPrivateSymbols = new HashMap<>();
                for (String name : classdef.getPrivateMemberNames())
                {
                    if (nonStaticMembers.contains(name)) {
                        mPrivateSymbols.put(name, Utils.mangleSymbol(name, parentLabel, mIsApiBuild));
                    }
                    else if (staticsParentLabel != null) {
                        mPrivateSymbols.put(name, Utils.mangleSymbol(name, staticsParentLabel, mIsApiBuild));
                    }
                }
            }
            else if (statics)
            {
                mPrivateSymbols = new HashMap<>();
                for (String member : mParent.getMemberNames())
                {
                    Valuedef v = mParent.getMember(member);
                    Valuedef.Visibility visibility = v.getVisibility();
                    if ((v instanceof Functiondef || v instanceof Variabledef) && visibility == Valuedef.Visibility.PRIVATE) {
                        mPrivateSymbols.put(member, Utils.mangleSymbol(member, parentLabel, mIsApiBuild));
                    }
                }
            }

            // Module functions other than init overwrite local 0 with the module object fetched by
            // label, so self references inside them resolve against the module.
            if (!isClass && !mIsInit)
            {
                emitCode(AssemblerOpcode.SPUSH, parentLabel);
                emitCode(AssemblerOpcode.GETM);
                emitCode(AssemblerOpcode.LPUTV, 0);

                // Null this out, the module has been initialized by the module init, no need to search as private.
                mPrivateSymbols = null;
            }

            // Local layout: index 0 is self, then the arguments in declaration order (args is a
            // LinkedHashMap), then local definitions in node order. Argument registers carry a
            // leading %.
            RegisterValue self = new RegisterValue(String.format("%%%s", "self"));
            mLocals.add(self);

            for (Map.Entry<String, LocalDefinition> arg : args.entrySet()) {
                String name = arg.getKey();
                addLocalSymbolEntry(arg.getValue(), name);
                mLocals.add(new RegisterValue(String.format("%%%s", name)));
            }

            // The bare "self" register, without %, resolves to the Self node instead of a local
            // slot.
            self = new RegisterValue("self");
            mRegisterMap.put(self, new Self());

            mParentId = parentId;
            if (mIsInit)
                addSuperClassDependencies();

            processPhiNodes(nodes);
            processContainers(nodes);
            for (BaseNode node : nodes) {
                processNode(node);
            }

            // If the operation before the trailing node is not a return statement, emit a return
            // for any function that is not the initialization function for a module.
            // Note: If branch elimination optimization is applied and the last operation is not
            // a label, the last operation is checked for a return instead.
            if (!mIsInit) {
                // The last node is normally the trailing label, so the node before it is checked
                // for a return. With branch elimination, a last node that is not a label is
                // checked instead. A one-node body checks that node.
                BaseNode lastNode;
                if (size > 1) {
                    lastNode = nodes.get(size - 2);
                    if (mBranchEliminationOptApplied) {
                        BaseNode optimizedLastNode = nodes.get(size - 1);
                        if (!(optimizedLastNode instanceof Label))
                            lastNode = optimizedLastNode;
                    }
                }
                else
                    lastNode = nodes.get(0);

                if (!(lastNode instanceof Return))
                    emitCode(AssemblerOpcode.RETURN);
            }
        }
        else if (!mIsInit) {
            // If function body is empty and this is not a module init function, emit a return code.
            emitCode(AssemblerOpcode.RETURN);
        }
        else {
            // Set our parentId if this is a module init function.
            mParentId = parentId;
            addSuperClassDependencies();
        }

        // For debugging, we emit a label at the end of the code for this function.
        if (!mIsInit)
            mWriter.println(String.format(FORMAT_LABEL, label + "_func_end"));

        // With branch elimination optimization, there are edge cases where there may be a leftover
        // exception info or stack operation. For instance, if only one of the branches in a conditional
        // calls function to terminate the application, such as:
        //
        //   if (!(x instanceof Number)) {
        //     throw new Lang.InvalidValueException("Invalid argument")
        //   }
        //
        // In this case we want to make sure we haven't accumulated any hanging exception infos
        // or switch expressions that can't be optimized away.
        if (mBranchEliminationOptApplied) {
            // Drops exception infos whose finally label had its exception thrown. The try body
            // collapsed, so that finally label is never reached.
            while (!mExceptionInfoStack.isEmpty() && !mCatchLabelStack.isEmpty()) {
                // There will be some cases where, due to multiple exception info and throw
                // traversals in code gen, there is leftover exception info while the underlying
                // value stack no longer holds a reference of the exception.
                if (mExceptionsThrown.containsKey(mExceptionInfoStack.peek().getFinallyLabel())) {
                    mExceptionInfoStack.pop();
                    mCatchLabelStack.pop();
                    mCatchExceptionStack.pop();
                }
                else
                    break;
            }
            // Drops switch expressions that are still on top of the value stack when their end
            // label was eliminated.
            while (!mSwitchInfoStack.isEmpty() && !mValueStack.isEmpty()) {
                if (mSwitchInfoStack.peek().getExpressionReg().equals(mValueStack.peek())) {
                    mSwitchInfoStack.pop();
                    popValue();
                }
                else
                    break;
            }
        }

        // Validate
        if (!mValueStack.empty())
            throw new CompilerException("Code generation detected invalid stack.");
        if (!mPhiNodeRegisterMap.isEmpty() || !mPhiNodeLabelMap.isEmpty())
            throw new CompilerException("Code generation could not process a phi node.");
        if (!mContainerCreationRegisterMap.isEmpty())
            throw new CompilerException("Code generation could not process a container node.");
        if (!mExceptionInfoStack.isEmpty() || !mCatchLabelStack.isEmpty() || !mCatchExceptionStack.isEmpty() || !mJsrLabels.isEmpty())
            throw new CompilerException("Code generation could not process an ExceptionInfo node.");
        if (!mSwitchInfoStack.isEmpty())
            throw new CompilerException("Code generation could not process a SwitchInfo node.");

        // Return
        return getOutput();
    }

    /**
     * Ensures mParentId has a dependency set, then records the superclass and its statics as init
     * dependencies. Superclasses under Toybox are skipped.
     */
    private void addSuperClassDependencies() {
        if(!mInitDependencies.containsKey(mParentId)) {
            mInitDependencies.put(mParentId, new HashSet<>());
        }
        if(mParent instanceof Classdef) {
            Classdef classdef = (Classdef) mParent;
            NamespaceId superClassId = classdef.getSuperClass();
            if (!superClassId.startsWith(NamespaceId.TOYBOX)) {
                checkForCircularInitDependency(superClassId);
                Type superClass = mContext.getNamespace().find(superClassId);
                if (superClass instanceof Classdef && ((Classdef) superClass).hasStatics()) {
                    checkForCircularInitDependency(((Classdef) superClass).getStatics().getId());
                }
            }
        }
    }

    private void emitCode(AssemblerOpcode opcode)
    {
        emitCode(opcode, new Object[] {});
    }

    private void emitCode(AssemblerOpcode opcode, Object arg)
    {
        emitCode(opcode, new Object[] {arg});
    }

    private void emitCode(AssemblerOpcode opcode, Object arg1, Object arg2)
    {
        emitCode(opcode, new Object[] {arg1, arg2});
    }

    private void emitCode(AssemblerOpcode opcode, Object[] arguments)
    {
        // This method ensures code is being properly generated, such as ensuring the
        // correct number of arguments are passed in and they have the proper format.
        // Each argument can only be a specific type, either a symbol, label,
        // number, etc. We also need to ensure proper argument naming (such as GOTO
        // operations prefixed by @).
        List<AssemblerOpcode.ArgumentType> opcodeArgs = opcode.getArguments();
        String code = opcode.getOpcodeId();
        String errorMsg = null;

        // The argument count must match the opcode's declared arguments exactly. A null argument,
        // an empty string, or an argument of the wrong type throws CompilerException, and nothing
        // is written.
        if (arguments.length == opcodeArgs.size()) {
            for (int i=0; i<arguments.length; i++) {
                Object argument = arguments[i];

                if (argument == null) {
                    errorMsg = "null argument";
                    break;
                }

                String prefix = " ";
                // ARGUMENT_LABEL falls through into the symbol case on purpose, only changing the
                // prefix. A label "end" is written as " @end", and a symbol is written after a
                // plain space.
                switch (opcodeArgs.get(i)) {
                    case ARGUMENT_LABEL:
                        prefix = " @";
                    case ARGUMENT_SYMBOL:
                        if (argument instanceof String && !((String)argument).isEmpty()) {
                            code += prefix + argument;
                        }
                        else
                            errorMsg = "invalid argument '" + argument + "'";

                        break;
                    case ARGUMENT_NUMBER:
                        if (argument instanceof Number)
                            code += " " + argument.toString();
                        else
                            errorMsg = "invalid argument '" + argument + "'";

                        break;
                    default:
                        errorMsg = "invalid argument '" + argument + "'";
                        break;
                }
            }
        }
        else
            errorMsg = "wrong number of arguments";

        if (errorMsg != null) {
            throw new CompilerException(String.format("Trying to write opcode '%s' with %s.",
                opcode.getOpcodeId(), errorMsg));
        }

        mWriter.println(String.format(FORMAT_CODE, code));
    }

    private void emitLabel(String label)
    {
        mWriter.println(String.format(FORMAT_LABEL, label));
    }

    private String getOutput()
    {
        mWriter.flush();
        return mOutput.toString();
    }

    private int countLocals(List<BaseNode> nodes)
    {
        int locals = 0;

        // Every local definition creates a local. A local can override another local
        // with the same name, so it's not erroneous if we have this case.
        for (BaseNode node : nodes)
        {
            // Resolve local definition
            if (!(node instanceof RegisterAssignment))
                continue;

            RegisterAssignment regAssign = (RegisterAssignment)node;
            BaseNode operation = regAssign.getOperation();

            if (!(operation instanceof LocalDefinition))
                continue;

            locals++;
        }

        return locals;
    }

    /**
     * Locals are identified by RegisterValue equality. Adding the same register twice throws.
     */
    private void createLocal(RegisterValue local)
    {
        if (mLocals.indexOf(local) == -1) {
            mLocals.add(local);
        }
        else
            throw new CompilerException("Local '" + local + "' already exists.");
    }

    /**
     * Pre-pass that marks every phi input register and its branch label, plus the phi end label,
     * with a null value. The main pass then defers those nodes into these maps instead of emitting
     * them, and evaluate(Phi) replays and removes them. Any entry left behind fails validation in
     * process.
     */
    private void processPhiNodes(List<BaseNode> nodes)
    {
        for (BaseNode node : nodes) {
            if (!(node instanceof RegisterAssignment))
                continue;

            RegisterAssignment regAssign = (RegisterAssignment)node;
            node = regAssign.getOperation();

            if (!(node instanceof Phi))
                continue;

            Phi phi = (Phi)node;
            List<RegisterValue> dependencies = phi.getDependencies();
            Map<RegisterValue, Label> map = phi.getRegisterToLabelMapping();

            for (RegisterValue reg : dependencies) {
                mPhiNodeRegisterMap.put(reg, null);
                mPhiNodeLabelMap.put(map.get(reg), null);
            }

            // Due to branch elimination optimization, there may be a GOTO statement
            // following the Phi operation. When generating the code for the Phi node,
            // the GOTO operation is no longer needed, so we will process this node as if
            // it's a label and not generate this GOTO operation.
            mPhiNodeLabelMap.put(phi.getEndLabel(), null);
        }
    }

    /**
     * Pre-pass that links each array, dictionary or byte-array creation register to the array
     * assignments that fill it. For example, R1 = NEWA, R2 = DUP R1 and R3 = (R2[0] = 1) give
     * R2->R1 and R3->R1, and R1 lists [R3]. These assignments are later emitted together by
     * iterateContainerInstantiation.
     */
    private void processContainers(List<BaseNode> nodes) {
        for (BaseNode node : nodes)
        {
            if (!(node instanceof RegisterAssignment))
                continue;

            RegisterAssignment regAssign = (RegisterAssignment)node;
            RegisterValue result = regAssign.getResult();
            node = regAssign.getOperation();

            if (node instanceof Creation) {
                Creation creation = (Creation)node;
                switch (creation.getCreationType()) {
                    case NEWA:
                    case NEWD:
                    case NEWBA:
                        mContainerCreationMap.put(result, new ArrayList<>());
                        break;
                }
            }
            else if (node instanceof StackOperation) {
                StackOperation op = (StackOperation)node;
                switch(op.getOperation()) {
                    case DUP:
                        RegisterValue arg = op.getArgument();
                        if (mContainerCreationMap.containsKey(arg))
                            mContainerCreationRegisterMap.put(result, arg);
                        else if (mContainerCreationRegisterMap.containsKey(arg))
                            mContainerCreationRegisterMap.put(result, mContainerCreationRegisterMap.get(arg));
                        break;
                }
            }
            else if (node instanceof ArrayAssignment)
            {
                RegisterValue object = ((ArrayAssignment)node).getObject();
                if (mContainerCreationRegisterMap.containsKey(object))
                {
                    RegisterValue value = mContainerCreationRegisterMap.get(object);
                    // The result of an assignment is mapped back to the creation as well, so a DUP
                    // of that result keeps chaining to the same container.
                    mContainerCreationRegisterMap.put(result, value);
                    if (mContainerCreationMap.containsKey(value))
                    {
                        List<RegisterValue> dependencies = mContainerCreationMap.get(value);
                        dependencies.add(result);
                        mContainerCreationMap.put(value, dependencies);
                    }
                    else
                        throw new CompilerException("Could not process function containers.");
                }
            }
        }
    }

    private void processNode(BaseNode node)
    {
        // Generate appropriate code based on node type to build code sequence for evaluating function.
        if (node instanceof RegisterAssignment) {
            processNode((RegisterAssignment)node);
        } else if (node instanceof MemoryAssignment) {
            processNode((MemoryAssignment)node);
        } else if (node instanceof InvocationOperation) {
            processNode((InvocationOperation)node);
        } else if (node instanceof Label) {
            processNode((Label)node);
        } else if (node instanceof Branch) {
            processNode((Branch)node);
        } else if (node instanceof Throw) {
            processNode((Throw)node);
        } else if (node instanceof Return) {
            processNode((Return)node);
        } else if (node instanceof StackOperation) {
            processNode((StackOperation)node);
        } else if (node instanceof JsrReturn) {
            processNode((JsrReturn)node);
        } else if (node instanceof Creation) {
            evaluate((Creation)node);
        } else if(node instanceof FileInfo) {
            mCurFileInfo = (FileInfo)node;
            addLineNumberTableEntry();
        } else if (node instanceof ExceptionInfo) {
            ExceptionInfo info = (ExceptionInfo)node;
            Label finallyLabel = info.getFinallyLabel();

            // If the try end label and the catch label are identical, the exception info is only
            // attached to an already registered exception context. Otherwise it is tracked and
            // stored in the exception table.
            // Note: with branch elimination optimization, there's an edge case with compound
            // conditionals where we don't want to skip processing for these try-catch blocks.
            boolean equalTryEndToCatchLabel = info.getTryEndLabel().equals(info.getCatchLabel());
            if (!equalTryEndToCatchLabel || (mBranchEliminationOptApplied && info.getTryLabel().getName().endsWith("_beginTry"))) {
                mExceptionInfoStack.push(info);
                mContext.getExceptionInfo().put(finallyLabel, new CodeGeneratorContext.ExceptionContext(info, mCurFileInfo));
            }
            else if (mContext.getExceptionInfo().containsKey(finallyLabel))
                mContext.getExceptionInfo().get(finallyLabel).setCatchExceptionInfo(info);
        } else if (node instanceof ForLoopInfo || node instanceof WhileLoopInfo || node instanceof SymbolInfo) {
            // No-op, debug info
        } else if (node instanceof SwitchInfo) {
            mSwitchInfoStack.push((SwitchInfo)node);
        } else {
            throw new CompilerException("Generating code for unsupported operation '" + node + "'.");
        }
    }

    /**
     * Non-local operations emit no code here. They are stored in the register map and generated
     * only when the register is first evaluated, so code order follows use order rather than node
     * order.
     */
    private void processNode(RegisterAssignment node)
    {
        // Register assignments are meant to store calculations or function invocations as the result
        // of a lexical operation (in contrast to a member variable assignment). As such they are stored
        // in the compiler's register map for future reference.
        RegisterValue reg = node.getResult();
        BaseNode op = node.getOperation();

        if (op instanceof LocalDefinition) {
            addLocalSymbolEntry((LocalDefinition)op, reg.getRegister());
            createLocal(reg);
        }
        else {
            mRegisterMap.put(reg, op);
        }
    }

    private void processNode(MemoryAssignment node)
    {
        if (node instanceof LocalAssignment)
        {
            LocalAssignment assign = (LocalAssignment) node;
            evaluateFirstArg(assign.getValue());
            int index = mLocals.indexOf(assign.getLocal());
            if (index == -1)
                throw new CompilerException("Unable to find local " + assign.getLocal());

            emitCode(AssemblerOpcode.LPUTV, index);
            popValue();
        }
        else if (node instanceof ArrayAssignment)
        {
            ArrayAssignment assign = (ArrayAssignment) node;
            RegisterValue array = assign.getObject();
            evaluateFirstArg(array);
            // mIsSelfLookup is set only while the index or symbol is evaluated, so getSymbol
            // mangles private names only for accesses through self.
            mIsSelfLookup = isSelfLookup(array);
            evaluate(assign.getIndex());
            mIsSelfLookup = false;

            boolean dupOptimized = false;
            if (assign.isAssignOp())
                dupOptimized = generateAssignOp(assign.getValue(), AssemblerOpcode.AGETV);

            if (!dupOptimized)
                evaluate(assign.getValue());

            emitCode(AssemblerOpcode.APUTV);
            popValue();popValue();popValue();
        }
        else if (node instanceof ObjectMemberAssignment)
        {
            ObjectMemberAssignment assign = (ObjectMemberAssignment) node;
            RegisterValue object = assign.getObject();
            PrimitiveValue symbol = assign.getSymbol();

            evaluateFirstArg(object);
            mIsSelfLookup = isSelfLookup(object);
            evaluate(symbol);

            // Assigning a const of the current module through self is reported as an error, except
            // in init where consts are set.
            if (mIsSelfLookup && !mIsInit && symbol instanceof SymbolValue) {
                // Generate an error if trying to change the value of a const in the current module.
                String symbolName = ((SymbolValue)symbol).getName();
                Valuedef value = mParent.getMember(symbolName);

                if (value != null && value instanceof Variabledef) {
                    Variabledef member = (Variabledef)value;
                    if (member.isConstVal()) {
                        String error = String.format("Cannot assign value to const '%s'.", member.getId().toString());
                        mContext.getCompilerContext().addError(mCurFileInfo, error);
                    }
                }
            }

            mIsSelfLookup = false;

            boolean dupOptimized = false;
            if (assign.isAssignOp())
                dupOptimized = generateAssignOp(assign.getValue(), AssemblerOpcode.GETV);

            if (!dupOptimized)
                evaluate(assign.getValue());

            emitCode(AssemblerOpcode.PUTV);

            popValue();popValue();popValue();
        }
    }

    /**
     * A call used as a statement discards its result with POPV.
     */
    private void processNode(InvocationOperation node)
    {
        generateInvocation(node);
        emitCode(AssemblerOpcode.POPV);
    }

    private void processNode(Label node)
    {
        // If the label exists within the phi nodes, we will store it for later reference.
        if (mPhiNodeLabelMap.containsKey(node)) {
            // putIfAbsent keeps a GOTO already stored for this label at 869 from being replaced by
            // the label itself.
            mPhiNodeLabelMap.putIfAbsent(node, node);

            return;
        }

        // This a special case to ensure that we pop off the exception info
        // stack even if the finally label is dropped. With branch optimization,
        // there may be cases where the end of an exceptinfo struct collapses into
        // the catch label. In this case we remove the finally label, but we still
        // accumulate the catch label and need to remove it off the catch label stack.
        if (!mExceptionInfoStack.isEmpty()) {
            // The catch label is pushed when reached, so reaching the finally label can pop it
            // even if branch elimination dropped the finally.
            if (mExceptionInfoStack.peek().getCatchLabel().equals(node))
                mCatchLabelStack.push(node);

            Label finallyLabel = mExceptionInfoStack.peek().getFinallyLabel();
            if (finallyLabel.equals(node)) {
                // The finally label has been reached, so we pop the information
                // for this invocation off the stack. If break was caught, we pop
                // this off the stack as well.
                mExceptionInfoStack.pop();
                mCatchLabelStack.pop();
                mCatchExceptionStack.pop();
                // A break or return inside a catch pushed the catch exception registers, so
                // reaching the finally pops them again.
                if (mCatchBreak)
                    popValue();
            }
            else if (mBranchEliminationOptApplied && mExceptionsThrown.containsKey(finallyLabel)) {
                mExceptionInfoStack.pop();
                mCatchLabelStack.pop();
                mCatchExceptionStack.pop();
                if (mCatchBreak)
                    popValue();
            }
        }

        // It's not safe to assume the break is caught the following label. In the case
        // where a throw and finally occur at the end of a break body we need to make
        // sure we skip the finally and don't pop off the value.
        mCatchBreak = false;

        // Stop tracking Switch statement when the end label has been reached.
        if (!mSwitchInfoStack.isEmpty() && mSwitchInfoStack.peek().getEndLabel().equals(node))
            mSwitchInfoStack.pop();

        // Everything's right with the world. Just emit the label.
        emitLabel(node.getName());
    }

    private void processNode(Branch node)
    {
        Label label = node.getLabel();
        Branch.BranchType branchType = node.getBranchType();
        RegisterValue arg = node.getArg();
        boolean hasArg = arg != null;

        if (hasArg) {
            // The branch belongs to a phi input: it is stored and replayed when the phi is
            // evaluated, not emitted now.
            if (mPhiNodeRegisterMap.containsKey(arg)) {
                // This phi node operation has been reached, so we store this
                // node inline so we generate its code when we come back for
                // the next registers in the phi condition.
                mPhiNodeRegisterMap.put(arg, node);
                return;
            }
            else
                evaluate(arg);
        }

        AssemblerOpcode branchOpcode = null;
        switch (branchType)
        {
            case BT:
                branchOpcode = AssemblerOpcode.BT;
                break;
            case BF:
                branchOpcode = AssemblerOpcode.BF;
                break;
            case GOTO:
                emitStoredJsr();

                // When the GOTO statement corresponds to the end label of a Phi operation, we want to process it inline so
                // that we generate the proceeding code for the phi registers validated by the conditional above.
                if (mPhiNodeLabelMap.containsKey(label)) {
                    mPhiNodeLabelMap.put(label, node);
                    return;
                }

                branchOpcode = AssemblerOpcode.GOTO;
                break;
            case JSR:
                // JSRs are not emitted here; they are stored and emitted before the next
                // GOTO, throw, return or pop.
                mJsrLabels.add(label);
                return;
            default:
                throw new CompilerException("Generating code for unsupported branch type '" + branchType + "'.");
        }

        emitCode(branchOpcode, label.getName());
        if (hasArg)
            popValue();

        // A break out of a catch block pushes every active catch exception register so the finally
        // can pop them.
        if (!mCatchExceptionStack.isEmpty() && node.isBreak()) {
            // Catch may not have actually run yet until it runs its finally, but we track it now
            // in case we hit a GOTO before we hit that finally block, as we need to know the catch
            // value occurred earlier in the code sequence. As long as we can properly handle the
            // situation as if that operation has already occurred, we're good.
            mCatchBreak = true;
            for (RegisterValue reg : mCatchExceptionStack)
                pushValue(reg);
        }
    }

    private void processNode(Throw node)
    {
        // Any throws that occur should flush out the current JSR stack first if a
        // JSR was triggered, as throws will result in a jump of execution point.
        emitStoredJsr();

        // With branch elimination optimization we need to track the exceptions being thrown
        // by the application and use this information in conjunction with the exception info
        // stack to make sure that we know about exceptions that won't actually be caught
        // due to a collapse of the code of a try-catch block into a single label after
        // the branch elimination pass.
        RegisterValue exception = node.getException();
        // An exception thrown right after it was pushed inside a try is recorded against that
        // try's finally label. Later passes use it to drop the exception info when the finally
        // never appears.
        if (!mExceptionInfoStack.isEmpty() && !mExceptionStack.isEmpty()) {
            RegisterValue e = mExceptionStack.peek();
            if (e.equals(exception)) {
                mExceptionStack.pop();
                mExceptionsThrown.put(mExceptionInfoStack.peek().getFinallyLabel(), e);
            }
        }

        // Evaluate the exception argument on the stack then throw it.
        evaluateFirstArg(node.getException());
        emitCode(AssemblerOpcode.THROW);
        popValue();
    }

    private void processNode(Return node)
    {
        PrimitiveValue returnValue = node.getReturnValue();

        if (returnValue != null) {
            // TBD return values do not push a value before the return.
            boolean returnsValue = !(returnValue instanceof TBD);

            if (returnsValue)
                evaluate(returnValue);

            emitStoredJsr();
            emitCode(AssemblerOpcode.RETURN);

            if (returnsValue)
                popValue();
        }
        else {
            // No return value
            emitStoredJsr();
            emitCode(AssemblerOpcode.RETURN);
        }

        if (!mCatchExceptionStack.isEmpty()) {
            // Catch may not have actually run yet until it runs its finally, but we track it now
            // in case we hit a GOTO before we hit that finally block, as we need to know the catch
            // value occurred earlier in the code sequence. As long as we can properly handle the
            // situation as if that operation has already occurred, we're good.
            mCatchBreak = true;
            for (RegisterValue reg : mCatchExceptionStack)
                pushValue(reg);
        }
    }

    private void processNode(StackOperation node)
    {
        switch (node.getOperation()) {
            case PUSH:
                // We will want to generate the code for this register by evaluating the contained
                // BaseNode in the future. If this value originated from a phi node operation which
                // hasn't been been met by a branch, we do not summon the code just yet because its
                // not part of the exec sequence.
                RegisterValue arg = node.getArgument();
                // This push feeds a phi, so it is deferred until the phi is evaluated.
                if (mPhiNodeRegisterMap.containsKey(arg)) {
                    // This phi node operation has been reached, so we store this
                    // node inline so we generate its code when we come back for
                    // the next registers in the phi condition.
                    mPhiNodeRegisterMap.put(arg, node);
                    return;
                }
                else {
                    evaluate(arg);
                    BaseNode argNode = mRegisterMap.get(arg);
                    // Exception values pushed here are tracked so a following throw can match
                    // them.
                    if (argNode instanceof ExceptionValue)
                        mExceptionStack.push(arg);
                }

                break;
            case POP:
                emitStoredJsr();
                emitCode(AssemblerOpcode.POPV);
                popValue();
                break;
            default:
                throw new CompilerException("Generating code for unsupported stack operation '" + node + "'.");
        }
    }

    private void processNode(JsrReturn node)
    {
        emitCode(AssemblerOpcode.RET);
    }

    private void evaluateFirstArg(PrimitiveValue v)
    {
        // If the register is already on top of the value stack, the runtime value produced just
        // before is reused and no code is emitted. The comparison uses the string forms, so two
        // distinct nodes that print alike count as the same value.
        if (!(v instanceof RegisterValue) || mValueStack.size() <= 0 || !mValueStack.peek().toString().equals(v.toString()))
            evaluate(v);
    }

    private void evaluate(RegisterValue v)
    {
        boolean pushResult = true;
        BaseNode operation = mRegisterMap.get(v);

        if (operation instanceof ArrayAccess) {
            evaluate((ArrayAccess)operation);
        }
        else if (operation instanceof Creation) {
            Creation creationOp = (Creation)operation;
            evaluate(creationOp);
            // Arrays, dictionaries and byte arrays are their own origin in mArrayDictRegisterMap.
            // DUPs, casts and assignments derived from them can then be traced back to the
            // creation register when an invocation checks for object reuse.
            if (creationOp.getCreationType() != Creation.CreationType.NEWC)
                mArrayDictRegisterMap.put(v, v);
        }
        else if (operation instanceof SingleArgumentOperation) {
            evaluate((SingleArgumentOperation)operation);
        }
        else if (operation instanceof InfixOperation) {
            evaluate((InfixOperation)operation);
        }
        else if (operation instanceof InvocationOperation) {
            evaluate((InvocationOperation)operation);
        }
        else if (operation instanceof LocalAccess) {
            evaluate((LocalAccess)operation);
        }
        else if (operation instanceof ModuleAccess) {
            evaluate((ModuleAccess) operation);
        }
        else if (operation instanceof ObjectMemberAccess) {
            evaluate((ObjectMemberAccess)operation);
        }
        else if (operation instanceof Phi) {
            evaluate((Phi)operation);
        }
        else if (operation instanceof Self) {
            evaluate((Self)operation);
        }
        else if (operation instanceof StackOperation) {
            // These paths keep the value stack balanced themselves. Pushing v again here would
            // leave an extra entry.
            pushResult = false;
            StackOperation stackOp = (StackOperation)operation;
            evaluate(stackOp);

            if (stackOp.getOperation() == StackOperation.Operation.DUP)
                updateArrayDictMap(v, stackOp.getArgument());
        }
        else if (operation instanceof ExceptionValue) {
            // No code is emitted because the exception value is already on the runtime stack at
            // the catch. It is tracked at most once per register.
            if (!mCatchExceptionStack.contains(v))
                mCatchExceptionStack.push(v);
        }
        else if (operation instanceof PrimitiveValue) {
            // Pushed with false because v itself is pushed at the end of this method.
            evaluate((PrimitiveValue)operation, false);
        }
        else if (operation instanceof ArrayAssignment) {
            pushResult = false;
            ArrayAssignment assign = (ArrayAssignment)operation;
            evaluate(assign);

            updateArrayDictMap(v, assign.getObject());
        }
        else if (operation instanceof TypeCast) {
            TypeCast typeCast = (TypeCast)operation;
            evaluate(typeCast);
            PrimitiveValue value = typeCast.getValue();
            if (value instanceof RegisterValue)
                updateArrayDictMap(v, (RegisterValue)value);
        }
        else {
            throw new CompilerException("Generating code for unsupported operation '" + operation + "'.");
        }

        if (pushResult)
            pushValue(v);
    }

    /**
     * The new register maps to the original creation, not to prevRegister. For example, R1 = NEWA,
     * R2 = DUP R1 and R3 = DUP R2 all map to R1. Registers that do not derive from a tracked
     * creation are left out.
     */
    private void updateArrayDictMap(RegisterValue newRegister, RegisterValue prevRegister)
    {
        if (mArrayDictRegisterMap.containsKey(prevRegister))
            mArrayDictRegisterMap.put(newRegister, mArrayDictRegisterMap.get(prevRegister));
    }

    private void evaluate(ArrayAccess op)
    {
        RegisterValue array = op.getArray();
        evaluateFirstArg(array);
        mIsSelfLookup = isSelfLookup(array);
        evaluate(op.getIndex());
        mIsSelfLookup = false;
        emitCode(AssemblerOpcode.AGETV);
        popValue();popValue();
    }

    private void evaluate(Creation op)
    {
        PrimitiveValue container = op.getContainerValue();
        String label;

        if (container != null)
        {
            if (container instanceof ContainerValue) {
                label = mContext.getContainerTable().addContainer((ContainerValue)container);

                if (container instanceof ArrayValue)
                    emitCode(AssemblerOpcode.APUSH, label);
                else if (container instanceof ByteArrayValue)
                {
                    // The error shows the part number only when the worldwide part supports byte
                    // arrays, so the limit is specific to that part.
                    if (mDevice != null) {
                        CompilerContext ctx = mContext.getCompilerContext();
                        String partNumber = ctx.getPartNumber();

                        if (!mDevice.getConnectIQVersion(partNumber).hasByteArraySupport()) {
                            boolean hasWorldWideByteArraySupport = mDevice.getConnectIQVersion(mDevice.getWorldwidePartNumber()).hasByteArraySupport();
                            String message = String.format(
                                    "Byte arrays are not supported by device '%s'%s.",
                                    mDevice.getId(),
                                    hasWorldWideByteArraySupport ? " with part number '" + partNumber + "'" : ""
                            );
                            ctx.addError(mCurFileInfo, message);
                        }
                    }

                    emitCode(AssemblerOpcode.BAPUSH, label);
                }
                else if (container instanceof DictionaryValue)
                    emitCode(AssemblerOpcode.HPUSH, label);

            }
            else
                throw new CompilerException("Unsupported creation container value '" + container + "'.");

            return;
        }

        // The first pop is for the class or size operand evaluated at 1142. Each constructor
        // argument adds one more pop.
        int popCount = 1;
        boolean newObjectCreation = false;

        Creation.CreationType creationType = op.getCreationType();
        PrimitiveValue object = op.getArgument();
        evaluate(object);

        switch (creationType) {
            // Falls through on purpose. NEWC only sets the flag and then shares the validation
            // with the container creations.
            case NEWC:
                newObjectCreation = true;
            case NEWA:
            case NEWD:
            case NEWBA:
                break;
            default:
                throw new CompilerException("Generating code for unsupported creation '" + op + "'.");
        }

        emitCode(creationType.getAssemblerOp());

        if (newObjectCreation) {
            if (mIsInit) {
                BaseNode objectNode = mRegisterMap.get(object);

                if (objectNode instanceof ObjectMemberAccess) {
                    List<NamespaceId> dependencyIds = ((ObjectMemberAccess)objectNode).getSearchedModuleIds();
                    for (NamespaceId dependencyId : dependencyIds) {
                        checkForCircularInitDependency(dependencyId);
                    }
                }
            }

            // Object creation stack trace: [class] NEWC -> [obj], DUP 0 -> [obj, obj], initialize
            // lookup -> [obj, ctor], DUP 1 -> [obj, ctor, obj], then the arguments, INVOKE ->
            // [obj, ret], POPV -> [obj]. None of these intermediate entries is recorded on the
            // value stack.
            emitCode(AssemblerOpcode.DUP,0);

            // Check for a constructor
            String symbol = "initialize";
            // The private, mangled constructor name is used only when the class is reached through
            // self. Otherwise the plain "initialize" symbol is looked up.
            if (mPrivateSymbols != null && object instanceof RegisterValue && isSelfLookup((RegisterValue)object))
                symbol = mPrivateSymbols.containsKey(symbol) ? mPrivateSymbols.get(symbol) : symbol;

            if (mSupportsV2Opcodes)
                emitCode(AssemblerOpcode.GETSV, symbol);
            else {
                emitCode(AssemblerOpcode.SPUSH, symbol);
                emitCode(AssemblerOpcode.GETV);
            }

            emitCode(AssemblerOpcode.DUP, 1);

            // Constructor
            List<PrimitiveValue> args = op.getArguments();
            for (PrimitiveValue arg : args)
            {
                evaluate(arg);
                popCount++;
            }

            // For new object creation, a dup instruction is used to ensure that the constructor
            // has an argument index of zero so that (with private symbols) the generated GETVs
            // returns the private initialization symbol. As such we need to account for this
            // new argument in the proceeding INVOKE.
            emitCode(AssemblerOpcode.INVOKE, args.size() + 1);
            emitCode(AssemblerOpcode.POPV);
        }
        else if (creationType == Creation.CreationType.NEWBA && mDevice != null)
        {
            // DevicePoly: API Check - Byte Array
            CompilerContext ctx = mContext.getCompilerContext();
            String partNumber = ctx.getPartNumber();
            if (!mDevice.getConnectIQVersion(partNumber).hasByteArraySupport()) {
                boolean hasWorldWideByteArraySupport = mDevice.getConnectIQVersion(mDevice.getWorldwidePartNumber()).hasByteArraySupport();
                String message = String.format(
                        "Byte arrays are not supported by device '%s'%s.",
                        mDevice.getId(),
                        hasWorldWideByteArraySupport ? " with part number '" + partNumber + "'" : ""
                );
                ctx.addError(mCurFileInfo, message);
            }
        }

        for (int i=0; i<popCount; i++)
            popValue();
    }

    private void evaluate(SingleArgumentOperation operation)
    {
        InfixOperation.OperationType op = operation.getOp();
        evaluateFirstArg(operation.getArg());
        emitCode(op.getAssemblerOpcode());
        popValue();
    }

    private void evaluate(InfixOperation operation)
    {
        InfixOperation.OperationType op = operation.getOp();
        PrimitiveValue left = operation.getLeft();
        PrimitiveValue right = operation.getRight();

        // A comparison against a null literal becomes a single-operand ISNULL or ISNOTNULL. EQ
        // always qualifies, NE only with V2 opcodes. If both sides are null the right side is
        // tested.
        boolean isEqualOp = op == InfixOperation.OperationType.EQ;
        if (isEqualOp || (op == InfixOperation.OperationType.NE && mSupportsV2Opcodes)) {
            PrimitiveValue arg = null;
            if (mRegisterMap.get(left) instanceof NullValue)
                arg = right;
            else if (mRegisterMap.get(right) instanceof NullValue)
                arg = left;

            if (arg != null) {
                evaluateFirstArg(arg);
                AssemblerOpcode asmOp = isEqualOp ? AssemblerOpcode.ISNULL : AssemblerOpcode.ISNOTNULL;
                emitCode(asmOp);
                popValue();
                return;
            }
        }

        evaluateFirstArg(left);
        evaluate(right);
        emitCode(op.getAssemblerOpcode());
        popValue();popValue();
    }

    private void evaluate(InvocationOperation operation)
    {
        generateInvocation(operation);
    }

    private void evaluate(LocalAccess operation)
    {
        int index = getLocalIndex(operation);
        // Local 0 is self, read with GETSELF when V2 opcodes are available.
        if (mSupportsV2Opcodes && index == 0)
            emitCode(AssemblerOpcode.GETSELF);
        else if (index != -1)
            emitCode(AssemblerOpcode.LGETV, index);
    }

    private int getLocalIndex(LocalAccess operation)
    {
        RegisterValue reg = operation.getLocal();
        int index = mLocals.indexOf(reg);
        if (index != -1)
            return index;
        else
            throw new CompilerException("Cannot reference local value '" + reg.getRegister() + "'.");
    }

    private void evaluate(ModuleAccess operation)
    {
        NamespaceId moduleId = operation.getModule();

        // If the module id is the same as the parent, no need to actually install the
        // symbol, just push self.
        if (moduleId.equals(mParent.getId())) {
            if (mSupportsV2Opcodes)
                emitCode(AssemblerOpcode.GETSELF);
            else
                emitCode(AssemblerOpcode.LGETV, 0);

            return;
        }

        String moduleLabel = getModule(operation);

        if (moduleLabel != null) {
            emitCode(AssemblerOpcode.SPUSH, moduleLabel);
            emitCode(AssemblerOpcode.GETM);
        }
    }

    /**
     * Resolves a module for a push. For a rez module the lookup is emitted here and null is
     * returned. Otherwise it returns the label for the caller to push.
     */
    private String getModule(ModuleAccess operation)
    {
        NamespaceId moduleId = operation.getModule();
        List<String> modules = moduleId.getModules();

        boolean isRezModule = false;
        NamespaceId parentId = null;

        // Only the first two or three components are tested to decide whether the access is a rez
        // module.
        if (modules.size() >= 3)
            parentId = NamespaceId.get(modules.subList(0,3));
        else if (modules.size() >= 2)
            parentId = NamespaceId.get(modules.subList(0,2));

        if (parentId != null)
        {
            RezModuleHandler rezHandler = mContext.getRezHandler();
            boolean isRestrictedRezModule = rezHandler.isBackgroundRezModule(parentId) || rezHandler.isGlanceRezModule(parentId);
            boolean isBarrelRez = false;

            if (rezHandler.isRezModule(parentId) || isRestrictedRezModule)
            {
                isRezModule = true;
                if (modules.size() >= 3)
                {
                    // Barrel rez type, correct the parent id.
                    String lastModule = parentId.getLastModule();
                    isBarrelRez = lastModule.equals("Rez") || lastModule.equals("BackgroundRez") || lastModule.equals("GlanceRez");
                    // A three-component id whose last part is not one of the rez names is not a
                    // barrel rez, so it is trimmed to its two-component parent.
                    if (!isBarrelRez)
                        parentId = parentId.getParent();
                }
            }

            // Background and glance rez modules may only be used from inside a resource module.
            // Elsewhere an error names Rez, or the barrel's Rez, as the one to use.
            if (isRestrictedRezModule && !mInRezModule)
            {
                NamespaceId validId = NamespaceId.REZ;
                if (isBarrelRez)
                    validId = NamespaceId.get(parentId.getParent(), "Rez");

                String error = String.format("Cannot access module '%s'. Use '%s' instead.", parentId, validId);
                mContext.getCompilerContext().addError(mCurFileInfo, error);
            }
        }

        String moduleLabel = moduleId.getLabel(mIsApiBuild);

        if (isRezModule)
        {
            // rezIndex is the position of the rez component in modules. The walk starts at the
            // module before it and then fetches the rez component and every later name.
            int rezIndex = (parentId.getModules().size() == 2) ? 1 : 2;
            NamespaceId pp = parentId.getParent();
            moduleLabel = pp.getLabel(mIsApiBuild);

            // When the rez module belongs to the current parent, self is pushed instead of looking
            // the module up.
            if (pp.equals(mParent.getId())) {
                moduleLabel = null;
                if (mSupportsV2Opcodes)
                    emitCode(AssemblerOpcode.GETSELF);
                else
                    emitCode(AssemblerOpcode.LGETV, 0);
            }

            if (moduleLabel != null) {
                if (mSupportsV2Opcodes)
                    emitCode(AssemblerOpcode.GETMV, moduleLabel, modules.get(rezIndex++));
                else {
                    emitCode(AssemblerOpcode.SPUSH, moduleLabel);
                    emitCode(AssemblerOpcode.GETM);
                }

                if (mIsInit) {
                    checkForCircularInitDependency(pp);
                }
            }

            for (int i=rezIndex; i<modules.size(); i++)
            {
                if (mSupportsV2Opcodes)
                    emitCode(AssemblerOpcode.GETSV, modules.get(i));
                else
                {
                    emitCode(AssemblerOpcode.SPUSH, modules.get(i)); // Resolve constant as string
                    emitCode(AssemblerOpcode.GETV);
                }
            }

            // The code has already been emitted here, so callers must not push a label.
            return null;
        }

        if (moduleLabel != null) {
            if (mIsInit) {
                checkForCircularInitDependency(moduleId);
            }
        }
        return moduleLabel;
    }

    private void evaluate(ObjectMemberAccess operation)
    {
        RegisterValue object = operation.getObject();
        PrimitiveValue symbol = operation.getSymbol();

        // The V2 combined opcodes fetch the object and the member in one instruction. The object
        // is pushed on the value stack without code so that the two pops at the end stay balanced.
        if (mSupportsV2Opcodes && symbol instanceof SymbolValue)
        {
            AssemblerOpcode opcode;
            BaseNode objectNode = mRegisterMap.get(object);
            Object argument = null;

            if (objectNode instanceof ModuleAccess)
            {
                NamespaceId moduleId = ((ModuleAccess)objectNode).getModule();

                pushValue(object);

                if (moduleId.equals(mParent.getId()))
                    opcode = AssemblerOpcode.GETSELFV;
                else
                {
                    // getModule returns null for rez modules after emitting their lookup itself.
                    // The member is then read with GETSV from what it left on the stack.
                    String moduleLabel = getModule((ModuleAccess)objectNode);
                    if (moduleLabel != null) {
                        opcode = AssemblerOpcode.GETMV;
                        argument = moduleLabel;
                    }
                    else
                        opcode = AssemblerOpcode.GETSV;
                }
            }
            else if (objectNode instanceof LocalAccess)
            {
                int index = getLocalIndex((LocalAccess)objectNode);

                pushValue(object);

                if (index == -1)
                    return;

                if (index == 0)
                    opcode = AssemblerOpcode.GETSELFV;
                else
                {
                    opcode = AssemblerOpcode.GETLOCALV;
                    argument = index;
                }
            }
            else if (objectNode instanceof Self)
            {
                pushValue(object);
                opcode = AssemblerOpcode.GETSELFV;

                checkForCircularInitDependency((Self)objectNode);
            }
            else
            {
                evaluate(object);
                opcode = AssemblerOpcode.GETSV;
            }

            mIsSelfLookup = isSelfLookup(object);
            String symbolName = getSymbol((SymbolValue)symbol);
            pushValue(symbol);
            mIsSelfLookup = false;

            if (argument != null)
                emitCode(opcode, argument, symbolName);
            else
                emitCode(opcode, symbolName);
        }
        else
        {
            evaluate(object); // Search target
            mIsSelfLookup = isSelfLookup(object);
            evaluate(symbol); // Resolve constant as string (symbol value replacement)
            mIsSelfLookup = false;

            emitCode(AssemblerOpcode.GETV);
        }

        // Find initialize dependency
        if (mIsInit) {
            BaseNode objectNode = mRegisterMap.get(object);
            List<NamespaceId> searchedModules = null;

            if (objectNode instanceof ObjectMemberAccess) {
                searchedModules = ((ObjectMemberAccess)objectNode).getSearchedModuleIds();
            } else if (objectNode instanceof Self) {
                searchedModules = operation.getSearchedModuleIds();
            }

            if (searchedModules != null) {
                for (NamespaceId dependencyId : searchedModules) {
                    Namespace.ModuledefContext moduleContext = mContext.getNamespace().getModuledefContext(dependencyId);
                    if (moduleContext.getModuledef() instanceof Classdef){
                        dependencyId = NamespaceId.get(dependencyId, "<statics>");
                    }
                    checkForCircularInitDependency(dependencyId);
                }
            }
        }

        popValue();popValue();
    }

    private void evaluate(Phi operation)
    {
        int popCount = 0;

        List<RegisterValue> dependencies = operation.getDependencies();
        // This sorts the phi's own dependency list in place, so branches are replayed in register
        // order. Labels are looked up per register, not by position.
        Collections.sort(dependencies);

        Map<RegisterValue, Label> map = operation.getRegisterToLabelMapping();
        Label phiLabel = operation.getEndLabel();
        int size = dependencies.size();

        for (int i=0; i<size; i++) {
            RegisterValue reg = dependencies.get(i);

            // Process any stored label entry for this register's branch before the register itself.
            BaseNode node = mPhiNodeLabelMap.remove(map.get(reg));
            if (node != null)
                processNode(node);

            node = mPhiNodeRegisterMap.remove(reg);
            if (node != null) {
                // Each deferred PUSH adds a value-stack entry for its branch, but only one value
                // exists after the join. The caller pushes the phi register for it, so these
                // branch entries are popped after the end label.
                if (node instanceof StackOperation)
                    popCount++;

                processNode(node);
            }

            // With branch elimination, some phi operations do not write to a register at all. In this
            // case, the GOTO operation that completes the Phi sequence is turned into a label. Hence,
            // we add this to the list of phi results (only on the second iteration, when we have entered
            // the second condition branch). If the result of the register is void, we need to factor
            // this in as well to avoid a corruption of the execution stack.
            if (i == 1) {
                BaseNode gotoNode = mPhiNodeLabelMap.remove(phiLabel);
                if (gotoNode != null && !(gotoNode instanceof Label)) {
                    if (node == null)
                        popCount++;

                    processNode(gotoNode);
                }
            }
        }

        // Proceed to ending label
        processNode(phiLabel);

        // Pop value stack up to proceeding register store operation
        for (int i=0; i<popCount; i++)
            popValue();
    }

    private void evaluate(Self operation)
    {
        if (mSupportsV2Opcodes)
            emitCode(AssemblerOpcode.GETSELF);
        else
            emitCode(AssemblerOpcode.LGETV, 0);

        checkForCircularInitDependency(operation);
    }

    private void evaluate(StackOperation operation)
    {
        StackOperation.Operation op = operation.getOperation();
        switch (op) {
            case DUP:
                RegisterValue arg = operation.getArgument();

                // If we find the value on the stack already, we can just duplicate what's on the stack
                int index = -1;
                int size = mValueStack.size();
                // The search runs from the top, so the nearest copy of the value is duplicated.
                for (int i= size -1;i>=0; i--) {
                    if (mValueStack.get(i).equals(arg)) {
                        index = i;
                        break;
                    }
                }

                if (index == -1) {
                    if (arg != null) {
                        // With the array dictionary optimization, some DUP args can directly
                        // reference AGET/PUT operations. In this case we generate the code
                        // for the container access the DUP is referencing and perform the
                        // DUP inline.
                        if (mSupportsV2Opcodes) {
                            // With V2 opcodes, a DUP of an array assignment is merged into
                            // APUTVDUP. The assignment leaves its value on the stack, and the top
                            // entry is recorded again as the duplicate.
                            BaseNode node = mRegisterMap.get(arg);
                            if (node instanceof ArrayAssignment) {
                                ArrayAssignment arrayNode = (ArrayAssignment)node;
                                evaluate(arrayNode, true);
                                pushValue(mValueStack.peek());
                                updateArrayDictMap(arg, arrayNode.getObject());
                                return;
                            }
                        }

                        evaluate(arg);
                    }

                    // No dup value on stack, so just push a new duplicate onto the stack
                    emitCode(AssemblerOpcode.DUP, 0);
                    pushValue(mValueStack.peek());
                }
                else {
                    // The DUP index is counted from the top of the stack, so convert the
                    // bottom-up position found above.
                    index = mValueStack.size() - index - 1;
                    // Example: with a, b, c on the value stack and c on top, duplicating b finds
                    // position 1 and emits DUP 1.
                    emitCode(AssemblerOpcode.DUP, index);
                    pushValue(mValueStack.get(mValueStack.size() - index - 1));
                }

                break;
            default:
                throw new CompilerException("Generating code for unsupported stack operation '" + op + "'.");
        }
    }

    private void evaluate(PrimitiveValue v)
    {
        evaluate(v, true);
    }

    private void evaluate(PrimitiveValue v, boolean pushValue)
    {
        if (v instanceof RegisterValue) {
            evaluate((RegisterValue)v);
            if (!pushValue)
                popValue();
        }
        else {
            // Non-register values are recorded on the value stack before their code is emitted. A
            // register evaluated with pushValue false is popped again right after evaluate pushes
            // it.
            if (pushValue)
                pushValue(v);

            // An exception value only occupies a value-stack entry; it emits no code.
            if (v instanceof ExceptionValue)
                return;

            if (v instanceof NumberValue) {
                Number n = ((NumberValue) v).getValue();

                if (n instanceof Integer) {
                    Integer i = (Integer)n;
                    AssemblerOpcode opcode = null;

                    if (mSupportsV2Opcodes) {
                        if (i == 0)
                            emitCode(AssemblerOpcode.IPUSHZ);
                        else if (i >= Byte.MIN_VALUE && i <= Byte.MAX_VALUE)
                            opcode = AssemblerOpcode.IPUSH1;
                        else if (i >= Short.MIN_VALUE && i <= Short.MAX_VALUE)
                            opcode = AssemblerOpcode.IPUSH2;
                        else if (i >= BYTE_3_MIN_VALUE && i <= BYTE_3_MAX_VALUE)
                            opcode = AssemblerOpcode.IPUSH3;
                        else
                            opcode = AssemblerOpcode.IPUSH;
                    } else
                        opcode = AssemblerOpcode.IPUSH;

                    if (opcode != null)
                        emitCode(opcode, i);
                }
                else if (n instanceof Float)
                {
                    // Float.equals distinguishes -0.0f from 0.0f, so negative zero still goes
                    // through FPUSH with its value. The same holds for the Double check below.
                    if (mSupportsV2Opcodes && n.equals(new Float(0.0f)))
                        emitCode(AssemblerOpcode.FPUSHZ);
                    else
                        emitCode(AssemblerOpcode.FPUSH, n);
                }
                else if (n instanceof Long)
                {
                    if (mSupportsV2Opcodes && n.equals(new Long(0)))
                        emitCode(AssemblerOpcode.LPUSHZ);
                    else
                        emitCode(AssemblerOpcode.LPUSH, n);
                }
                else if (n instanceof Double)
                {
                    if (mSupportsV2Opcodes && n.equals(new Double(0.0)))
                        emitCode(AssemblerOpcode.DPUSHZ);
                    else
                        emitCode(AssemblerOpcode.DPUSH, n);
                }
            }
            else if (v instanceof NullValue)
            {
                emitCode(AssemblerOpcode.NPUSH);
            }
            else if (v instanceof StringValue)
            {
                String strLabel = mContext.getStringTable().addString(((StringValue)v).getValue());
                emitCode(AssemblerOpcode.NEWS, strLabel);
            }
            else if (v instanceof CharacterValue)
            {
                // The character is pushed as its integer code, for example 'A' as 65.
                int charValue = ((CharacterValue)v).getValue().charValue();
                emitCode(AssemblerOpcode.CPUSH, charValue);
            }
            else if (v instanceof BooleanValue)
            {
                boolean value = ((BooleanValue)v).getValue();

                if (mSupportsV2Opcodes)
                {
                    if (value)
                        emitCode(AssemblerOpcode.BTPUSH);
                    else
                        emitCode(AssemblerOpcode.BFPUSH);
                }
                else
                {
                    int bool = value ? 1 : 0;
                    emitCode(AssemblerOpcode.BPUSH, bool);
                }
            }
            else if (v instanceof SymbolValue)
            {
                String symbol = getSymbol((SymbolValue)v);
                emitCode(AssemblerOpcode.SPUSH, symbol);
            }
            else
            {
                throw new CompilerException("Generating code for unsupported primitive type '" + v + "'.");
            }
        }
    }

    private String getSymbol(SymbolValue value)
    {
        boolean isConstant = value.isConstant();
        String symbol = value.getName();

        if (isConstant && !mIsHidden)
            mDebugInfo.addVisibleSymbol(symbol);

        // Private names are mangled only for self lookups of non-constant symbols. A symbol
        // constant keeps its plain name and produces a warning instead.
        if (mPrivateSymbols != null && mPrivateSymbols.containsKey(symbol)) {
            if (mIsSelfLookup && !isConstant)
                symbol = mPrivateSymbols.get(symbol);
            else if (isConstant) {
                String warning = String.format("The private symbol '%s' will not be found when using the indirect lookup syntax '%s'. Consider making '%s' public / protected or use a direct reference 'self.%s'.",
                            symbol, value.toString(), symbol, symbol);
                mContext.getCompilerContext().addWarning(mCurFileInfo, warning);
            }
        }

        return symbol;
    }

    private void evaluate(ArrayAssignment assign) {
        evaluate(assign, false);
    }

    private void evaluate(ArrayAssignment assign, boolean hasDupAfter)
    {
        RegisterValue object = assign.getObject();

        if (mContainerCreationRegisterMap.containsKey(object)) {
            iterateContainerInstantiation(assign);
        }
        else {
            evaluateFirstArg(object);
            evaluate(assign.getIndex());
            evaluate(assign.getValue());

            if (hasDupAfter)
                emitCode(AssemblerOpcode.APUTVDUP);
            else
                emitCode(AssemblerOpcode.APUTV);

            popValue();popValue();popValue();
        }
    }

    /**
     * Emits a whole container initialisation at once, but only when evaluated through the last
     * assignment of that creation. Any other assignment throws. The creation entry is removed, so
     * a second evaluation of the same creation also throws.
     */
    private void iterateContainerInstantiation(ArrayAssignment assign)
    {
        RegisterValue creation = mContainerCreationRegisterMap.get(assign.getObject());
        if (mContainerCreationMap.containsKey(creation))
        {
            List<RegisterValue> dependencies = mContainerCreationMap.remove(creation);

            if (!dependencies.isEmpty())
            {
                int size = dependencies.size();
                RegisterValue lastAssign = dependencies.get(size-1);
                if (mRegisterMap.containsKey(lastAssign))
                {
                    BaseNode node = mRegisterMap.get(lastAssign);
                    if (node.equals(assign))
                    {
                        // List size (4)
                        // { 1, 2, 3, 4 }
                        //
                        // Container Creation (R1)
                        // NEWA @0x1
                        // DUP
                        // Array Assignments
                        // DUP
                        // APUTV
                        // DUP
                        // APUTV
                        // DUP
                        // APUTV
                        // DUP
                        // APUTV

                        evaluate(creation);

                        for (int i=0; i<size; i++) {
                            RegisterValue r = dependencies.get(i);
                            if (mRegisterMap.containsKey(r)) {
                                node = mRegisterMap.get(r);
                                if (node instanceof ArrayAssignment) {
                                    ArrayAssignment aputv = (ArrayAssignment)node;
                                    RegisterValue object = aputv.getObject();

                                    if (mRegisterMap.containsKey(object)) {
                                        node = mRegisterMap.get(object);
                                        if (node instanceof StackOperation) {
                                            StackOperation op = (StackOperation)node;

                                            // With V2 opcodes only the first array operation emits a DUP;
                                            // every following one relies on the APUTVDUP of the previous one.
                                            if (op.getOperation() == StackOperation.Operation.DUP && mContainerCreationRegisterMap.containsKey(object)) {
                                                // With V1 opcodes every element gets DUP 0 then
                                                // APUTV. With V2 only the first element is
                                                // duplicated and every element except the last uses
                                                // APUTVDUP. For four elements that is DUP, APUTVDUP,
                                                // APUTVDUP, APUTVDUP, APUTV.
                                                if (!mSupportsV2Opcodes || i == 0)
                                                    emitCode(AssemblerOpcode.DUP, 0);

                                                mContainerCreationRegisterMap.remove(object);
                                                updateArrayDictMap(object, op.getArgument());
                                                updateArrayDictMap(r, object);

                                                evaluate(aputv.getIndex());
                                                evaluate(aputv.getValue());

                                                if (mSupportsV2Opcodes && i+1 < size)
                                                    emitCode(AssemblerOpcode.APUTVDUP);
                                                else
                                                    emitCode(AssemblerOpcode.APUTV);

                                                // Only the index and the value are popped. The
                                                // container pushed by evaluate(creation) stays on
                                                // the stack as the result.
                                                popValue();popValue();
                                                // Each handled register is removed so the final
                                                // validation in process finds no leftover container
                                                // entries.
                                                mContainerCreationRegisterMap.remove(r);
                                            }
                                            else
                                                throw new CompilerException(String.format("Invalid container assignment object '%s' found while iterating over instantiation.", object.toString()));
                                        }
                                        else
                                            throw new CompilerException(String.format("Invalid container assignment object node '%s' found while iterating over instantiation.", node.toString()));
                                    }
                                    else
                                        throw new CompilerException(String.format("Invalid container assignment object '%s' found while iterating over instantiation.", object.toString()));
                                }
                                else
                                    throw new CompilerException(String.format("Invalid container assignment register node '%s' found while iterating over instantiation.", node.toString()));
                            }
                            else
                                throw new CompilerException(String.format("Could not find container assignment register '%s' while iterating over instantiation.", r.toString()));
                        }
                    }
                    else
                        throw new CompilerException(String.format("Invalid container assignment register '%s' found while iterating over instantiation.", lastAssign.toString()));
                }
                else
                    throw new CompilerException(String.format("Could not find container assignment register '%s' while iterating over instantiation.", lastAssign.toString()));
            }
            else
                throw new CompilerException("Invalid container creation dependencies found while iterating over instantiation.");
        }
        else
            throw new CompilerException(String.format("Could not find container creation register '%s' while iterating over instantiation.", creation.toString()));
    }

    /**
     * A cast emits no code of its own. Its value is evaluated without a push because the caller
     * pushes the cast register.
     */
    private void evaluate(TypeCast cast) {
        evaluate(cast.getValue(), false);
    }

    /**
     * Compound assignment such as a[i] += x. With a and i on the stack, DUP 1 twice gives [a, i,
     * a, i]. The get opcode gives [a, i, a[i]], and the right operand and operator give [a, i,
     * a[i]+x], ready for the store. The infix's left operand is never evaluated because the
     * fetched element takes its place. On the value stack, the entry for the right operand stands
     * in for the stored value that the caller pops.
     */
    private boolean generateAssignOp(PrimitiveValue value, AssemblerOpcode opcode)
    {
        if (value instanceof RegisterValue)
        {
            BaseNode regValue = mRegisterMap.get((RegisterValue)value);
            if (regValue instanceof InfixOperation)
            {
                emitCode(AssemblerOpcode.DUP, 1);
                emitCode(AssemblerOpcode.DUP, 1);
                emitCode(opcode);

                InfixOperation infixOp = (InfixOperation)regValue;
                evaluate(infixOp.getRight());
                emitCode(infixOp.getOp().getAssemblerOpcode());
                return true;
            }
        }

        // Returning false tells the caller to evaluate the value normally.
        return false;
    }

    private void generateInvocation(InvocationOperation node)
    {
        int popCount = 1;

        evaluate(node.getMethod());

        RegisterValue object = node.getObject();
        List<PrimitiveValue> args = node.getArguments();

        // Reuse the last fetched object when it is the target of the invocation.
        if (mFetchPtr != null && (object.equals(mFetchPtr) || mFetchPtr.equals(mArrayDictRegisterMap.get(object)))) {
            // With V2 opcodes and no arguments, INVOKEMZ covers the whole call. Only the method
            // entry is popped here, because the object was never pushed a second time.
            if (mSupportsV2Opcodes && args.isEmpty())
            {
                emitCode(AssemblerOpcode.INVOKEMZ);
                popValue();
                return;
            }
            else
                emitCode(AssemblerOpcode.FRPUSH);
        }
        else {
            evaluate(object);
            popCount++;
        }

        for (PrimitiveValue arg : args)
        {
            evaluate(arg);
            popCount++;
        }

        // The invoke count is the argument count plus one for the receiver. For example, obj.f(a,
        // b) gives INVOKE 3. popCount pops the method, the object (unless it was reused), and each
        // argument.
        emitCode(AssemblerOpcode.INVOKE, args.size() + 1);
        for (int i=0; i<popCount; i++)
            popValue();
    }

    /**
     * Also true when the accessed chain spells out the parent's own namespace id. idStack collects
     * the module names from the root outward, and they are compared with the parent id.
     */
    private boolean isSelfLookup(RegisterValue value) {
        Stack<String> idStack = new Stack<>();
        boolean isSelfLookup = isSelfLookup(value, idStack);
        if(!isSelfLookup && !idStack.isEmpty()) {
            NamespaceId id = NamespaceId.get(idStack);
            if(id.equals(mParent.getId())) {
                return true;
            }
        }
        return isSelfLookup;
    }

    private boolean isSelfLookup(RegisterValue value, Stack<String> idStack)
    {
        BaseNode object = mRegisterMap.get(value);

        // A Self with no module id is the current object.
        if (idStack.isEmpty() && object instanceof Self) {
            NamespaceId moduleId = ((Self)object).moduleId();
            if (moduleId == null)
                return true;
            else {
                for (String s :moduleId.getModules())
                    idStack.push(s);
            }
        }
        else if (idStack.isEmpty() && object instanceof LocalAccess) {
            RegisterValue local = ((LocalAccess)object).getLocal();
            int index = mLocals.indexOf(local);
            // Local 0 always holds self.
            if (index == 0)
                return true;
        }
        else if (object instanceof ObjectMemberAccess) {
            ObjectMemberAccess oma = (ObjectMemberAccess)object;
            PrimitiveValue pv = oma.getSymbol();
            if (pv instanceof SymbolValue)
            {
                String name = ((SymbolValue)pv).getName();

                // self followed by a member named like the parent's last module also refers to the
                // parent.
                if (idStack.isEmpty() && isSelfLookup(oma.getObject(), idStack)) {
                    if (name.equals(mParent.getId().getLastModule()))
                        return true;
                }
                else
                    idStack.push(name);
            }
        }

        else if (object instanceof ModuleAccess) {
            NamespaceId moduleId = ((ModuleAccess)object).getModule();
            for (String s : moduleId.getModules())
                idStack.push(s);
        }

        return false;
    }

    private void pushValue(BaseNode value)
    {
        mValueStack.push(value);
    }

    private void popValue()
    {
        // Every pop records the removed entry as mFetchPtr, which generateInvocation uses to reuse
        // the last fetched object. Any push or pop between a fetch and an invocation changes which
        // object can be reused.
        mFetchPtr = mValueStack.pop();
    }

    /**
     * Uses the line table of the last process call that got past the native-function check.
     */
    public void addLineNumberTableEntries(List<FileInfo> fileInfo)
    {
        for (FileInfo info : fileInfo)
            mFunctionLineTable.addLineEntry(info.getLabel(), info.getLine());
    }

    public void addLineNumberTableEntry(String label, int line)
    {
        mFunctionLineTable.addLineEntry(label, line);
    }

    private void addLineNumberTableEntry()
    {
        // A position of -1 adds neither a line entry nor a label.
        if (mCurFileInfo.getPosition() != -1)
        {
            String codeLabel = mCurFileInfo.getLabel();
            mFunctionLineTable.addLineEntry(codeLabel, mCurFileInfo.getLine());
            emitLabel(codeLabel);
        }
    }

    private void addLocalSymbolEntry(LocalDefinition localDef, String register)
    {
        if (!mIsHidden) {
            // Strip % and any sub-local definition suffixes
            if (register.startsWith("%"))
                register = register.substring(1);

            // Everything after the first dot is dropped, so "%count.1" is recorded as "count".
            String[] regInfo = register.split("\\.");
            // The index recorded is mLocals.size() before the local is added, which equals the
            // slot it will get. Callers must call this before adding the local, as at 325 and 699.
            localDef.setLocalInfo(regInfo[0], mLocals.size());

            mDebugInfo.addLocalsSymbolTable(localDef);
        }
    }

    /**
     * Stored JSRs are emitted in the order they were added, then cleared so each is emitted once.
     */
    private void emitStoredJsr()
    {
        if (!mJsrLabels.isEmpty()) {
            for (Label label : mJsrLabels)
                emitCode(AssemblerOpcode.JSR, label.getName());

            mJsrLabels.clear();
        }
    }

    /**
     * Only a self that names a module other than the parent adds a dependency, and only while
     * generating init.
     */
    private void checkForCircularInitDependency(Self self) {
        NamespaceId moduleId = self.moduleId();
        if(moduleId != null && !moduleId.equals(mParent.getId()) && mIsInit) {
            checkForCircularInitDependency(moduleId);
        }
    }

    private void checkForCircularInitDependency(NamespaceId dependencyId) {
        if(dependencyId.equals(mParentId)) {
            // a module can access its own initializer
            return;
        }
        // mInitDependencies must already hold an entry for mParentId, or this lookup throws.
        // addSuperClassDependencies creates that entry, and every caller here runs only while an
        // init function is generated after that call.
        if(mInitDependencies.get(mParentId).contains(dependencyId)) {
            // already handled this module
            return;
        }

        mInitDependencies.get(mParentId).add(dependencyId);
        if(!mInitDependencies.containsKey(dependencyId)) {
            // no conflict
            return;
        }

        // because we are building the dependency graph dynamically, there may be some
        // circular dependencies that we aren't able to catch. This sets up a BFS of the
        // dependencies of the current dependent to see if we manage to find it anywhere
        // and issue an error when that occurs
        Queue<NamespaceId> dependencies = new LinkedList<>();
        // The edge mParentId -> dependencyId was just added. If dependencyId can reach mParentId,
        // the breadth-first search returns to dependencyId through it. Example: B's init already
        // uses A, and A's init now uses B. B's set holds A and A's set holds B, so the search
        // finds B and reports the cycle.
        dependencies.addAll(mInitDependencies.get(dependencyId));
        Set<NamespaceId> seen = new HashSet<>();
        seen.add(dependencyId);
        while(!dependencies.isEmpty()) {
            NamespaceId dependency = dependencies.remove();
            if(dependency.equals(dependencyId)) {
                // Ids that end in "<statics>" are reported by their parent, so the message names
                // the class rather than its statics module.
                String message = String.format("Circular dependency detected during initialization between '%s' and '%s'.",
                        (dependencyId.getLastModule().equals("<statics>"))
                                ? dependencyId.getParent() : dependencyId,
                        (mParentId.getLastModule().equals("<statics>"))
                                ? mParentId.getParent() : mParentId);
                mContext.getCompilerContext().addError(mCurFileInfo, message);
                return;
            }
            // seen keeps a module from being expanded twice, so cycles that do not involve
            // dependencyId still end the loop.
            if(!mInitDependencies.containsKey(dependency) || seen.contains(dependency)) {
                // nothing to check or already checked
                continue;
            }

            dependencies.addAll(mInitDependencies.get(dependency));
            seen.add(dependency);
        }
    }

}
