/*
 * Type-checks one function at a time by walking its intermediate operation nodes in order and
 * inferring a Type for every register. The constructor resolves the enclosing module or class and
 * creates one ControlFlowProcessor for it. process() resets the per-function maps, seeds %self and
 * the parameters, and sends each node through testNode to a matching test overload.
 * RegisterAssignment stores each result in mReferences. Comparisons, instanceof and has checks
 * become Substitution lists keyed by register, which Branch hands to the control flow so each side
 * of a condition sees narrowed types. Diagnostics go through addError, and symbol references are
 * recorded in the file context when one is supplied.
 */
package com.garmin.monkeybrains.compiler2.typechecker;

import static com.garmin.monkeybrains.compiler2.ir.types.Type.QuantumResult.MAYBE;
import static com.garmin.monkeybrains.compiler2.ir.types.Type.QuantumResult.NO;
import static com.garmin.monkeybrains.compiler2.ir.types.Type.QuantumResult.YES;

import com.garmin.connectiq.common.apps.AppTypeManager.AppType;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.compiler2.Compiler2.ApplicationScope;
import com.garmin.monkeybrains.compiler2.Compiler2.TypeCheckLevel;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.Utils;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.assignment.ArrayAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.LocalAssignment;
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
import com.garmin.monkeybrains.compiler2.ir.expressions.Substitutable;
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
import com.garmin.monkeybrains.compiler2.ir.namespace.NameTypePair;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace.SymbolLookupResult;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Any;
import com.garmin.monkeybrains.compiler2.ir.types.CallbackType;
import com.garmin.monkeybrains.compiler2.ir.types.CollectionType;
import com.garmin.monkeybrains.compiler2.ir.types.DictionaryType;
import com.garmin.monkeybrains.compiler2.ir.types.EnumType;
import com.garmin.monkeybrains.compiler2.ir.types.EnumValueType;
import com.garmin.monkeybrains.compiler2.ir.types.ExcludedType;
import com.garmin.monkeybrains.compiler2.ir.types.InterfaceType;
import com.garmin.monkeybrains.compiler2.ir.types.NullType;
import com.garmin.monkeybrains.compiler2.ir.types.ObjectInstance;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.TupleType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.types.TypeUtils;
import com.garmin.monkeybrains.compiler2.ir.types.UninitializedType;
import com.garmin.monkeybrains.compiler2.ir.types.VoidType;
import com.garmin.monkeybrains.compiler2.ir.types.WeakReferenceType;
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
import com.garmin.monkeybrains.compiler2.ir.values.UninitializedValue;
import com.garmin.monkeybrains.compiler2.ir.values.VoidValue;
import com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr.TypeCastExpression;
import com.garmin.monkeybrains.compiler2.project.RezModuleHandler;
import com.garmin.monkeybrains.compiler2.typechecker.Substitution.SubstitutionType;
import com.garmin.monkeybrains.languageserver.completion.ScopeInfo;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;
import com.garmin.monkeybrains.languageserver.project.MonkeyCSymbolContext;
import com.garmin.monkeybrains.languageserver.project.SymbolContext.SymbolType;
import com.garmin.monkeybrains.languageserver.requests.CallHierarchyContext;
import com.garmin.monkeybrains.speaknoevil.markdown.MarkdownRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;

/**
 * One instance is tied to one parent module or class, but process() may be called for several of
 * its functions. Fields above the function-level block keep their values across those calls, and
 * mInitializedMembers keeps growing. The function-level fields are rebuilt at the start of every
 * process() call, so results from getVisited and getTypeForRegister describe only the most recent
 * function.
 */
public class FunctionTypeChecker {

    /**
     * addError maps these levels to output. WARNING always produces a compiler warning, and ERROR
     * and TYPECHECK_ERROR always produce an error. TYPECHECK_WARNING becomes a warning at
     * INFORMATIVE level, an error at STRICT level, and is dropped at any other level.
     */
    private static enum ErrorLevel {WARNING, TYPECHECK_ERROR, TYPECHECK_WARNING, ERROR};
    /**
     * Only used when the declared return type is Any. It starts at RETURN_UNKNOWN and moves to
     * RETURN_VALUE or RETURN_NO_VALUE at the first return. It becomes RETURN_VALUE_NO_VALUE once
     * both kinds have been seen, and doEndOfFunctionReturnCheck reports that mix as an error.
     */
    private static enum ReturnType {RETURN_UNKNOWN, RETURN_VALUE, RETURN_NO_VALUE, RETURN_VALUE_NO_VALUE};

    /**
     * Shared type instances returned by getTypeFor for literal values and used as fallback
     * results. ANY is also the result whenever a check cannot determine a type, so callers can
     * keep going instead of stopping at the first unknown.
     */
    private final static Type ANY = new Any();
    private final static Type UNINITIALIZED_TYPE = new UninitializedType();
    private final static Type NULL_TYPE = new NullType();
    private final static Type VOID_TYPE = new VoidType();
    private final static Type SYMBOL_TYPE = new ObjectInstance(NamespaceId.SYMBOL);

    private final static Type STRING_TYPE = new ObjectInstance(NamespaceId.STRING);
    private final static Type NUMBER_TYPE = new ObjectInstance(NamespaceId.NUMBER);
    private final static Type FLOAT_TYPE = new ObjectInstance(NamespaceId.FLOAT);
    private final static Type LONG_TYPE = new ObjectInstance(NamespaceId.LONG);
    private final static Type DOUBLE_TYPE = new ObjectInstance(NamespaceId.DOUBLE);
    private final static Type BOOLEAN_TYPE = new ObjectInstance(NamespaceId.BOOLEAN);
    private final static Type CHAR_TYPE = new ObjectInstance(NamespaceId.CHAR);
    private final static Type BYTEARRAY_TYPE = new ObjectInstance(NamespaceId.BYTEARRAY);
    private final static Type EXCEPTION_TYPE = new ObjectInstance(NamespaceId.EXCEPTION);
    /**
     * Public so other code can compare against the generic SDK Array and Dictionary classes. Here
     * they mark containers whose element types are unknown, so indexing and assignment on them are
     * accepted without checks.
     */
    public final static Type ARRAY_TYPE = new ObjectInstance(NamespaceId.ARRAY);
    public final static Type DICTIONARY_TYPE = new ObjectInstance(NamespaceId.DICTIONARY);

    /**
     * Fully qualified ids matched against invoked method ids. A call to OBJECT_METHOD yields a
     * CallbackType for the named function. SYSTEM_ERROR, and SYSTEM_EXIT in watch apps, end the
     * current control flow path.
     */
    private final static NamespaceId OBJECT_METHOD = NamespaceId.parse("$.Toybox.Lang.Object.method");
    private final static NamespaceId SYSTEM_ERROR = NamespaceId.parse("$.Toybox.System.error");
    private final static NamespaceId SYSTEM_EXIT = NamespaceId.parse("$.Toybox.System.exit");

    /**
     * Both formats take three arguments: the offending type name, a prefix that is either empty or
     * "a poly type containing ", and the container or target type name. The prefix is placed
     * directly before the quoted target name.
     */
    private static final String INDEX_ERROR_FORMAT = "Cannot use type '%s' to index %s'%s'.";
    private static final String VALUE_ERROR_FORMAT = "Cannot assign type '%s' to %s'%s'.";

    private final TypeCheckerContext mContext;
    private final Namespace mNamespace;
    private final ControlFlowProcessor mControlFlow;
    private final List<NamespaceId> mEntryPoints;
    private final MonkeyCFileContext mFileContext;
    /**
     * Maps a member id to the id of the function that initializes it. testMemberAccess uses it to
     * decide whether an access in this function may see the member before it is set. It may be
     * null, and then every checked member counts as not initialized.
     */
    private final Map<NamespaceId, NamespaceId> mInitInitializedMembers;

    // Non-static class-level variables.
    private final List<Set<Variabledef>> mInitializedMembers;
    /**
     * The enclosing module or class id, with a trailing "<statics>" segment removed, so static
     * functions resolve to the same parent as instance functions.
     */
    private final NamespaceId mParentId;
    private final Moduledef mParent;
    /**
     * When true, member-initialization tracking runs: doInitializedMembersCheck records sets, and
     * member reads are checked for possibly uninitialized values.
     */
    private final boolean mIsInit;
    /**
     * When true, addError discards every diagnostic. The type inference itself still runs fully.
     */
    private final boolean mIsSilent;

    // Function-level variables.
    private NamespaceId mFunctionId;
    private Functiondef mFunctiondef;
    private ObjectInstance mSelf;
    /**
     * Register to inferred type. It is filled by RegisterAssignment and LocalAssignment, and
     * getTypeFor reads it first. A register that was never written here falls back to ANY.
     */
    private Map<RegisterValue, Type> mReferences;
    /**
     * Register to the constant that was loaded into it. Symbol arguments, container indices, array
     * sizes and dictionary keys are resolved through this map so that checks can use literal
     * values.
     */
    private Map<RegisterValue, PrimitiveValue> mValueReferences;
    private FileInfo mErrorInfo;
    private ReturnType mReturnType;
    private Type mSuperClass;
    private String mSuperClassSymbol;
    /**
     * Register holding a condition result mapped to the narrowings that apply when the condition
     * is true or false. Branch passes the list for its test register to the control flow. Calls
     * drop member-variable entries through clearMemberSubstitutions.
     */
    private Map<RegisterValue, List<Substitution>> mSubstitutions;
    /**
     * Register to the local variable it was read from or defined as. Registers present here are
     * treated as locals by createSubstitutions and getSubstitutionVariables.
     */
    private Map<RegisterValue, SubstitutionVariable> mLocals;
    /**
     * Registers that hold a class definition rather than an instance. Creation requires one of
     * these, instanceof needs one on the right, and several checks reject passing or storing them
     * as values.
     */
    private Set<RegisterValue> mClassDefinitions;
    /**
     * Registers that are results of and/or operations. In test(Phi), an and/or result reached
     * through a _true or _false label does not set the operation type again.
     */
    private Set<RegisterValue> mAndOrRegisters;
    /**
     * Two-stage map for array size tests. After size() is called on a tuple, the array register is
     * stored with a null value. Each later invocation result on that register is stored mapping to
     * the array register, so comparing that result with a constant can narrow the tuple by length.
     */
    private Map<RegisterValue, RegisterValue> mArraySizeInvokeRegisters;
    private boolean mSuperClassInitialized;
    private boolean mIsStatic;
    private boolean mIsClass;
    /**
     * Names of private members of self read in this function, exposed through getVisited.
     */
    private Set<String> mVisitedPrivateVars;
    /**
     * Register to the member variables it was loaded from, recorded from ObjectMemberAccess and
     * ArrayAccess nodes. It is used for narrowing and for constant lookup in getValueFor.
     */
    private Map<RegisterValue, Set<SubstitutionVariable>> mMembers;
    private boolean mInRezModule;
    /**
     * Pending source symbol, set by test(SymbolInfo) only when a file context exists. The next
     * member access, assignment or module access consumes it and clears it, so it must be set
     * immediately before the node it describes.
     */
    private SymbolInfo mSymbolInfo;
    /**
     * Symbols whose register type was not yet known when the SymbolInfo node was seen. Creation
     * and invocation look them up later by register to record class instantiations and invokes.
     */
    private Map<RegisterValue, SymbolInfo> mSymbolInfoReg;

    /**
     * Builds a checker with no file context. The call hierarchy, symbol and hover information
     * guarded by mFileContext are then skipped.
     */
    public FunctionTypeChecker(TypeCheckerContext context, NamespaceId id, boolean isInit,
                                Map<NamespaceId, NamespaceId> initInitializedMembers,
                                boolean isSilent) {
        this(context, id, isInit, initInitializedMembers, isSilent, null);
    }

    /**
     * Resolves the parent definition and creates the shared control flow processor. It throws
     * CompilerException when the parent id is not found in the namespace or does not name a
     * Moduledef.
     */
    public FunctionTypeChecker(TypeCheckerContext context, NamespaceId id, boolean isInit,
                               Map<NamespaceId, NamespaceId> initInitializedMembers,
                               boolean isSilent, MonkeyCFileContext fileCtx) {
        mContext = context;
        mNamespace = context.getNamespace();
        mEntryPoints = context.getEntryPoints();
        mFileContext = fileCtx;
        mIsInit = isInit;
        mInitInitializedMembers = initInitializedMembers;
        // For a static function the id looks like $.A.<statics>.foo. The first getParent gives
        // $.A.<statics>, and stripping that segment gives $.A, so lookups use the real module or
        // class.
        NamespaceId parentId = id.getParent();
        if (parentId.getLastModule().equals("<statics>")) {
            parentId = parentId.getParent();
        }
        mParentId = parentId;
        Type parent = mNamespace.find(mParentId);
        ControlFlowProcessor controlFlow = null;
        if (parent != null && parent instanceof Moduledef) {
            controlFlow = new ControlFlowProcessor((Moduledef) parent, isInit);
            mParent = (Moduledef) parent;
            mControlFlow = controlFlow;
            mInitializedMembers = new ArrayList<Set<Variabledef>>();
            mIsSilent = isSilent;
        } else {
            throw new CompilerException("Cannot determine parent for type checking.");
        }
    }

    /**
     * Runs a pass over the Functiondef for the sole purpose of querying the
     * mReferences map for the type of an arbitrary register.
     */
    public Type getTypeForRegister(Functiondef func,
                                   ScopeInfo info,
                                   RegisterValue resultReg,
                                   NamespaceId functionId) {
        // Changes the passed definition by setting its id and, for static scopes, its static flag,
        // before running a dummy pass. The dummy pass skips signature, initialization and return
        // diagnostics. The method returns null when no node assigned resultReg.
        func.setId(functionId);
        if (info.isStatic()) {
            func.setStatic();
        }
        process(func, info.inClass(), true);
        return mReferences.get(resultReg);
    }

    /**
     * Runs the full check of one function. It resets all function-level state, seeds self and
     * parameter types, tests every node in order, and then, unless this is a dummy pass, runs the
     * untyped signature checks. Native functions skip the initialization and end-of-function
     * return checks. The method always returns true.
     */
    public boolean process(Functiondef functiondef, boolean inClass, boolean isDummyFunc) {
        // Populate context-specific (i.e. function, etc.) data structures.
        mFunctiondef = functiondef;
        mIsClass = inClass;
        mFunctionId = functiondef.getId();
        mIsStatic = functiondef.isStatic();
        mContext.getCompilerContext().logFunctiondef(mFunctiondef, inClass);
        mSelf = new ObjectInstance(mParentId);
        mInRezModule = mContext.getRezHandler().isResourceModule(mParentId);
        mReferences = new HashMap<RegisterValue, Type>();
        mValueReferences = new HashMap<RegisterValue, PrimitiveValue>();
        mReturnType = ReturnType.RETURN_UNKNOWN;
        mSubstitutions = new HashMap<RegisterValue, List<Substitution>>();
        mLocals = new HashMap<RegisterValue, SubstitutionVariable>();
        mClassDefinitions = new HashSet<RegisterValue>();
        mAndOrRegisters = new HashSet<RegisterValue>();
        mArraySizeInvokeRegisters = new HashMap<RegisterValue, RegisterValue>();
        mVisitedPrivateVars = new HashSet<String>();
        mMembers = new HashMap<RegisterValue, Set<SubstitutionVariable>>();
        mSymbolInfo = null;
        mSymbolInfoReg = new HashMap<RegisterValue, SymbolInfo>();

        // mSuperClass and mSuperClassSymbol are assigned only for non-static functions in a class.
        // For module functions and static functions they are not reassigned here.
        if (mIsClass && !mIsStatic) {
            NamespaceId superClassId = ((Classdef) mParent).getSuperClass();
            mSuperClass = new ObjectInstance(superClassId);
            mSuperClassSymbol = superClassId.getLastModule();
        }
        Function func = functiondef.getFunction();
        // True means no superclass initialize call is required. That holds when there is no
        // superclass, when the superclass is Object, or when this function is not named
        // initialize. For class B extending A, B.initialize starts false, and
        // test(InvocationOperation) sets it once it sees initialize called on A through a
        // non-local register.
        mSuperClassInitialized = mSuperClass == null ||
                                 mSuperClass.getId().equals(NamespaceId.OBJECT) ||
                                 !func.getFunctionName().equals("initialize");

        // Positions the first diagnostics at the function declaration until the first FileInfo
        // node supplies a statement position.
        buildFileInfo(functiondef);

        // References need to be id relative to the function, so create a %self variable.
        RegisterValue register = new RegisterValue("%self");
        mReferences.put(register, mSelf);
        mControlFlow.addAssignment(new SubstitutionVariable(register), mSelf);

        // Add the function parameters as local assignments.
        for (NameTypePair arg : functiondef.getArguments()) {
            // Each parameter gets a register named "%" plus the parameter name, typed with its
            // declared type. It is also recorded as a local assignment in the control flow, so
            // LocalAccess on the parameter starts from the declared type and narrowing can apply
            // to it.
            register = new RegisterValue("%" + arg.getName());
            mReferences.put(register, arg.getType());
            SubstitutionVariable var = new SubstitutionVariable(register);
            mLocals.put(register, var);
            // Create a temporary argument register so we can substitute in the argument type.
            RegisterValue argTypeRegister = new RegisterValue("%tmpArg." + arg.getName());
            Type argType = arg.getType();
            mReferences.put(argTypeRegister, argType);
            mControlFlow.addAssignment(var, argType);
        }

        // Do the typechecking.
        List<BaseNode> operations = func.getOperations();
        // Order matters. getTypeFor only sees registers written by earlier nodes, so a node read
        // before its defining RegisterAssignment falls back to ANY. The control flow state is also
        // advanced node by node.
        for (BaseNode node : operations) {
            testNode(node);
        }

        // Dummy passes, such as getTypeForRegister, only need mReferences, so they skip every
        // end-of-function diagnostic.
        if (!isDummyFunc) {
            doUntypedSignatureCheck();
            if (!func.isNative()) {
                doInitializedCheck();
                doEndOfFunctionReturnCheck();
            }
        }
        return true;
    }

    public Set<String> getVisited() {
        return mVisitedPrivateVars;
    }

    public List<Set<Variabledef>> getMembersInitialized() {
        return mInitializedMembers;
    }

    private void buildFileInfo(Type element) {
        Properties props = element.getProperties();
        String file = props.getProperty("@file", "Unknown");
        String line = props.getProperty("@line", "-1");
        mErrorInfo = new FileInfo(file, Integer.valueOf(line));
    }

    //---------------------------------------------------------------------------------
    // Initialization checks
    //---------------------------------------------------------------------------------
    private boolean doInitializedMembersCheck() {
        if (mIsInit) {
            Set<Variabledef> initializedMembers = new HashSet<Variabledef>();
            for (String name : mParent.getMemberNames()) {
                Valuedef valuedef = mParent.getMember(name);
                if (valuedef instanceof Variabledef) {
                    Variabledef member = (Variabledef) valuedef;
                    NamespaceId memberId = member.getId();
                    Type initialType = member.getType();
                    PrimitiveValue initialValue = member.getInitialValue();
                    // Defaults to Any so that, when no typed value can be derived, the later
                    // instanceOf test accepts it.
                    Type initialValueType = new Any();
                    // A member with an initial value always counts as initialized. A value whose
                    // type id is unknown is treated as null. It is an error when the declared type
                    // is Null but the value is not null, or when the declared type rejects the
                    // value's type. For example, a member declared as Number with initial value
                    // "abc" gives String, instanceOf returns NO, and an error is reported at the
                    // member's position.
                    if (initialValue != null) {
                        NamespaceId typeId = TypeUtils.getTypeFromValue(initialValue);
                        if (typeId != null) {
                            initialValueType = new ObjectInstance(typeId);
                        }
                        else {
                            // Initial value is null
                            initialValueType = new NullType();
                        }
                        initializedMembers.add(member);
                        if (initialType != null && initialValue != null &&
                            ((initialType instanceof NullType && !(initialValue instanceof NullValue)) ||
                            (initialType.instanceOf(mNamespace, initialValueType) == Type.QuantumResult.NO))) {
                            String message = String.format("Declared variable type conflicts with inferred type '%s'.",
                                                           Utils.getTypeName(initialValueType));
                            buildFileInfo(member);
                            addError(ErrorLevel.ERROR, message);
                        }
                    }
                    else if (initialType.instanceOf(mNamespace, new NullType()) != NO) {
                        initializedMembers.add(member);
                    }
                    else if (PropertiesHandler.isValueInitialized(member.getProperties())) {
                        // An initial value was not inferred and is not necessary due to the @initialized
                        // property.
                        initializedMembers.add(member);
                    }
                    // Check the control flow to see if this variable gets initialized.  If it does not,
                    // skip the check for now since a backing variable or setter may be doing the initialization.
                    else {
                        // Asks the control flow for every assignment of the member along the paths
                        // reaching this point. With no assignments, or when the point is
                        // unreachable, the member is left out of the set. It is not reported
                        // either, since other code may assign it.
                        ArrayList<Type> assignments = mControlFlow.getInitAssignmentsForMember(memberId);
                        boolean initialized = true;
                        // If there are any path through the control flow that do not initialize the variable,
                        // do not do the check.
                        if (assignments.size() == 0 || !mControlFlow.isReachable()) {
                            continue;
                        }
                        // A single UninitializedType among the path assignments means that some
                        // path leaves the member unset, so it is not counted.
                        for (Type type : assignments) {
                            if (type instanceof UninitializedType) {
                                // Memeber is not initialized.
                                initialized = false;
                                break;
                            }
                        }
                        if (initialized) {
                            initializedMembers.add(member);
                        }
                    }
                }
            }
            mInitializedMembers.add(initializedMembers);
        }
        return true;
    }

    /**
     * Records the initialized-member set for the end of the function, then warns when initialize
     * never called the superclass initialize. The warning names the class by its last id segment.
     */
    private void doInitializedCheck() {
        // Check to see that all members are initialized.
        doInitializedMembersCheck();
        if (!mSuperClassInitialized) {
            buildFileInfo(mFunctiondef);
            String warningFormat = "Class '%s' does not initialize its super class '%s'.";
            addError(ErrorLevel.WARNING,
                     String.format(warningFormat, mParentId.getLastModule(), mSuperClassSymbol));
        }
    }

    //---------------------------------------------------------------------------------
    // Untyped signature checks
    //---------------------------------------------------------------------------------
    private void doUntypedSignatureCheck() {
        buildFileInfo(mFunctiondef);
        List<NameTypePair> params = mFunctiondef.getArguments();
        for (int i = 0; i < params.size(); i++) {
            Type paramType = params.get(i).getType();
            if (paramType instanceof Any) {
                String warning = String.format("Parameter %d is untyped.", i + 1);
                addError(ErrorLevel.TYPECHECK_WARNING, warning);
            }
        }
        Type returnType = mFunctiondef.getReturnType();
        if (returnType instanceof Any) {
            String warning = "Function return is untyped.";
            addError(ErrorLevel.TYPECHECK_WARNING, warning);
        }
    }

    //---------------------------------------------------------------------------------
    // End of function return checks
    //---------------------------------------------------------------------------------
    private void doEndOfFunctionReturnCheck() {
        buildFileInfo(mFunctiondef);
        Type returnType = mFunctiondef.getReturnType();
        if (returnType instanceof Any || returnType instanceof VoidType) {
            if ((mReturnType == ReturnType.RETURN_VALUE && mControlFlow.isReachable()) ||
                 mReturnType == ReturnType.RETURN_VALUE_NO_VALUE) {
                // If the return type is any and return contains a value, then all returns must contain a value.
                addError(ErrorLevel.ERROR, "Some but not all code paths return a value.");
            }
        }
        else {
            // The return type is not any and there is a code path at the end of the
            // function, so report an error.
            if (mControlFlow.isReachable()) {
                addError(ErrorLevel.ERROR, "Not all paths return a value.");
            }
        }
    }

    //---------------------------------------------------------------------------------
    // Error/Warning processing
    //---------------------------------------------------------------------------------
    private void addError(ErrorLevel level, String message) {
        if (!mIsSilent) {
            switch (level) {
                case WARNING:
                    mContext.getCompilerContext().addWarning(mErrorInfo, message);
                    break;
                case TYPECHECK_ERROR:
                    mContext.getCompilerContext().addError(mErrorInfo, message);
                    break;
                case TYPECHECK_WARNING:
                    if (mContext.getTypeCheckLevel() == TypeCheckLevel.INFORMATIVE) {
                        mContext.getCompilerContext().addWarning(mErrorInfo, message);
                    }
                    else if (mContext.getTypeCheckLevel() == TypeCheckLevel.STRICT) {
                        mContext.getCompilerContext().addError(mErrorInfo, message);
                    }
                    break;
                case ERROR:
                    mContext.getCompilerContext().addError(mErrorInfo, message);
                    break;
                default:
                    break;
            }
        }
    }

    //---------------------------------------------------------------------------------
    // Reference type processing
    //---------------------------------------------------------------------------------
    private Type getTypeFor(PrimitiveValue reg) {
        if (mReferences.containsKey(reg)) {
            return mReferences.get(reg);
        }
        if (reg instanceof NumberValue) {
            Number value = ((NumberValue) reg).getValue();
            if (value instanceof Integer) return NUMBER_TYPE;
            if (value instanceof Float) return FLOAT_TYPE;
            if (value instanceof Long) return LONG_TYPE;
            if (value instanceof Double) return DOUBLE_TYPE;
        }
        else if (reg instanceof StringValue) {
            return STRING_TYPE;
        }
        else if (reg instanceof SymbolValue) {
            return SYMBOL_TYPE;
        }
        else if (reg instanceof Self) {
            return mSelf;
        }
        else if (reg instanceof BooleanValue) {
            return BOOLEAN_TYPE;
        }
        else if (reg instanceof CharacterValue) {
            return CHAR_TYPE;
        }
        else if (reg instanceof ExceptionValue) {
            return EXCEPTION_TYPE;
        }
        else if (reg instanceof NullValue) {
            return NULL_TYPE;
        }
        else if (reg instanceof VoidValue) {
            return VOID_TYPE;
        }
        else if (reg instanceof UninitializedValue) {
            return UNINITIALIZED_TYPE;
        }
        else if (reg instanceof TBD) {
            return null;
        }
        return ANY;
    }

    private void setTypeFor(RegisterValue reg, Type type) {
        mReferences.put(reg, type);
    }

    /**
     * The identity check with mSelf prints "self" for the function's own object type. Other types
     * go through getPrettyType first, so a poly with one distinct member prints as that member.
     */
    private String getTypeName(Type type) {
        if (type == mSelf) {
            return "self";
        }
        Type prettyType = getPrettyType(type);
        return Utils.getTypeName(prettyType);
    }

    private void setValueFor(RegisterValue reg, PrimitiveValue v) {
        mValueReferences.put(reg, v);
    }

    /**
     * Returns the constant known for a register. Otherwise, when the register was loaded from
     * exactly one member variable, it returns that variable's constant value. With zero or several
     * candidate members it returns null.
     */
    private PrimitiveValue getValueFor(RegisterValue reg) {
        if (mValueReferences.containsKey(reg)) {
            return mValueReferences.get(reg);
        }
        else if (mMembers.containsKey(reg)) {
            Set<SubstitutionVariable> keyVariables = mMembers.get(reg);
            if (keyVariables.size() == 1) {
                for (SubstitutionVariable v : keyVariables) {
                    return v.getConstantValue();
                }
            }
        }
        return null;
    }

    //---------------------------------------------------------------------------------
    // Test methods
    //---------------------------------------------------------------------------------
    private Type testNode(BaseNode node) {
        if (node instanceof Branch) {
            return test((Branch) node);
        }
        if (node instanceof Label) {
            return test((Label) node);
        }
        if (node instanceof JsrReturn) {
            return test((JsrReturn) node);
        }
        if (node instanceof FileInfo) {
            return test((FileInfo) node);
        }
        if (mControlFlow.isReachable()) {
            if (node instanceof Return) {
                return test((Return) node);
            }
            if (node instanceof Throw) {
                return test((Throw) node);
            }
            if (node instanceof StackOperation) {
                return test((StackOperation) node);
            }
            if (node instanceof ArrayAccess) {
                return test((ArrayAccess) node);
            }
            if (node instanceof ArrayAssignment) {
                return test((ArrayAssignment) node);
            }
            if (node instanceof Creation) {
                return test((Creation) node);
            }
            if (node instanceof InvocationOperation) {
                return test((InvocationOperation) node);
            }
            if (node instanceof LocalAccess) {
                return test((LocalAccess) node);
            }
            if (node instanceof LocalAssignment) {
                return test((LocalAssignment) node);
            }
            if (node instanceof PrimitiveValue) {
                return test((PrimitiveValue) node);
            }
            if (node instanceof RegisterAssignment) {
                return test((RegisterAssignment) node);
            }
            if (node instanceof ObjectMemberAccess) {
                return test((ObjectMemberAccess) node);
            }
            if (node instanceof ObjectMemberAssignment) {
                return test((ObjectMemberAssignment) node);
            }
            if (node instanceof LocalDefinition) {
                return test((LocalDefinition) node);
            }
            if (node instanceof InfixOperation) {
                return test((InfixOperation) node);
            }
            if (node instanceof SingleArgumentOperation) {
                return test((SingleArgumentOperation) node);
            }
            if (node instanceof Phi) {
                return test((Phi) node);
            }
            if (node instanceof TypeCast) {
                return test((TypeCast) node);
            }
            if (node instanceof ModuleAccess) {
                return test((ModuleAccess) node);
            }
            if (node instanceof ExceptionInfo) {
                return test((ExceptionInfo) node);
            }
            if (node instanceof ForLoopInfo) {
                return test((ForLoopInfo) node);
            }
            if (node instanceof WhileLoopInfo) {
                return test((WhileLoopInfo) node);
            }
            if (node instanceof SwitchInfo) {
                // Ignore SwitchInfo as there are no type checks to perform for switch statements.
                return null;
            }
            if (node instanceof SymbolInfo) {
                return test((SymbolInfo) node);
            }
            if (node instanceof FileInfo) {
                return test((FileInfo) node);
            }
            return test(node);
        }
        else {
            // If control flow is not reachable (e.g. after a return statement)
            // then do not test any other statments.
            return null;
        }
    }

    /**
     * Fallback for unhandled node classes. Any non-null node aborts compilation with a
     * CompilerException, and a null node gives ANY.
     */
    private Type test(BaseNode node) {
        if (node != null) {
            throw new CompilerException("Could not type check '" + node.toString() + "'");
        }
        return ANY;
    }

    //---------------------------------------------------------------------------------
    // Phi
    //---------------------------------------------------------------------------------
    private Type test(Phi node) {
        List<Type> types = new ArrayList<Type>();
        if (node.getRegisterToLabelMapping() != null) {
            Map<RegisterValue, Label> map = node.getRegisterToLabelMapping();
            // For a ternary, the entry whose label ends in "_begin" is skipped, so only the true
            // and false results are merged. Repeated types are dropped, and a register holding a
            // class definition contributes ANY instead.
            boolean ternaryOp = map.size() == 3;
            List<Type> typeList = new ArrayList<Type>();
            InfixOperation.OperationType operationType = null;
            for (Map.Entry<RegisterValue, Label> e : map.entrySet()) {
                String labelName = e.getValue().getName();
                RegisterValue reg = e.getKey();
                Type type = getTypeFor(reg);
                if (ternaryOp) {
                    // Only add TrueLabel or FalseLabel types.
                    if (!labelName.endsWith("_begin")) {
                        // Do not add duplicate types.
                        if (!types.contains(type)) {
                            if (mClassDefinitions.contains(reg)) {
                                types.add(ANY);
                            }
                            else {
                                types.add(type);
                            }
                        }
                    }
                }
                else {
                    // If the label name ends in _false or _true, then this is the
                    // results of an "and" or "or" operation.
                    boolean isFalseLabel = labelName.endsWith("_false");
                    boolean isTrueLabel = labelName.endsWith("_true");
                    // A "_false" label marks an or, and a "_true" label marks an and. A register
                    // that is itself an and/or result does not set the operation type.
                    if (isFalseLabel || isTrueLabel) {
                        types.add(type);

                        if (!mAndOrRegisters.contains(reg)) {
                            operationType = isFalseLabel ? InfixOperation.OperationType.OR : InfixOperation.OperationType.AND;
                        }
                    }
                    typeList.add(type);
                }
            }
            // For and/or joins, the control flow merges the dependency paths. When an operation
            // was detected, the result type is computed as that infix operation on the first two
            // collected types. Otherwise the method falls through, and since types stays empty it
            // reports "Cannot determine value type".
            if (!ternaryOp) {
                mControlFlow.processPhi(node.getDependencies());
                if (operationType != null) {
                    return testInfixOperation(operationType, typeList.get(0), typeList.get(1));
                }
            }
        }

        if (types.size() == 0) {
            addError(ErrorLevel.ERROR, "Cannot determine value type '" + node.toString() + "'.");
            return UNINITIALIZED_TYPE;
        }
        else if (types.size() == 1) {
            return types.get(0);
        }
        else {
            return new PolyType(NamespaceId.UNKNOWN, types);
        }
    }

    //---------------------------------------------------------------------------------
    // ArrayAccess
    //---------------------------------------------------------------------------------
    private Type test(ArrayAccess node) {
        PrimitiveValue indexValue = null;
        List<Type> results = new ArrayList<Type>();
        RegisterValue objectRegister = node.getArray();
        Type objType = getTypeFor(objectRegister);
        List<Type> types = TypeUtils.getTypeList(objType);
        PrimitiveValue index = node.getIndex();
        // A constant index is needed for per-entry typing of dictionaries and tuples. A
        // non-constant index leaves indexValue null, and only the general checks apply.
        if (index instanceof RegisterValue) {
            indexValue = getValueFor((RegisterValue) index);
        }
        Type indexType = getTypeFor(index);
        if (indexType instanceof VoidType) {
            String errorMsg = String.format(INDEX_ERROR_FORMAT, getTypeName(indexType), "", getTypeName(objType));
            addError(ErrorLevel.TYPECHECK_ERROR, errorMsg);
        }
        for (Type type : types) {
            // Null as the only container type is an error. Null as one member of a poly type is
            // only a warning, since another member may be the real container.
            if (type instanceof NullType) {
                if (types.size() > 1) {
                    addError(ErrorLevel.TYPECHECK_WARNING, "Attempting to perform container access on a poly type containing null.");
                }
                else {
                    addError(ErrorLevel.TYPECHECK_ERROR, "Attempting to perform container access on null.");
                }
            }
            else if (type instanceof CollectionType) {
                CollectionType collectionType = (CollectionType) type;
                Type keyType = collectionType.getKeyType();
                if (!(indexType instanceof VoidType)) {
                    Type.QuantumResult indexResult = keyType.instanceOf(mNamespace, indexType);
                    if (indexResult == Type.QuantumResult.NO) {
                        String error = String.format("Invalid '%s' passed as container index of type '%s'.",
                                                     getTypeName(indexType), getTypeName(keyType));
                        addError(ErrorLevel.TYPECHECK_ERROR, error);
                    }
                    else if (indexResult == Type.QuantumResult.MAYBE) {
                        String error = String.format("Passing '%s' as container index of type '%s'.",
                                                     getTypeName(indexType), getTypeName(keyType));
                        addError(ErrorLevel.TYPECHECK_WARNING, error);
                    }
                }
                Type valueType = collectionType.getValueType();
                if (valueType != null && !results.contains(valueType)) {
                    results.add(valueType);
                }
                // A typed dictionary read also returns Null, since the key may be absent.
                // Map<String, Number> indexed by a String gives Number or Null.
                if (collectionType.isDictionary() && !results.contains(NULL_TYPE)) {
                    // If this is a dictionary, the result can be null if the key does not exist.
                    results.add(NULL_TYPE);
                }
            }
            else if (type instanceof DictionaryType && null != indexValue) {
                DictionaryType dictionaryType = (DictionaryType) type;
                Type valueType = dictionaryType.getTypeFor(indexValue);
                if (valueType != null && !results.contains(valueType)) {
                    results.add(valueType);
                }
                if (!results.contains(NULL_TYPE)) {
                    // Can always result in null.
                    results.add(NULL_TYPE);
                }
            }
            else if (type instanceof TupleType) {
                if (!(indexType instanceof VoidType)) {
                    Type.QuantumResult indexResult = NUMBER_TYPE.instanceOf(mNamespace, indexType);
                    if (indexResult == Type.QuantumResult.NO) {
                        String error = String.format("Invalid '%s' passed as array index of type '%s'.",
                                                     getTypeName(indexType), getTypeName(NUMBER_TYPE));
                        addError(ErrorLevel.TYPECHECK_ERROR, error);
                    }
                    else if (indexResult == Type.QuantumResult.MAYBE) {
                        String error = String.format("Passing '%s' as array index of type '%s'.",
                                                     getTypeName(indexType), getTypeName(NUMBER_TYPE));
                        addError(ErrorLevel.TYPECHECK_WARNING, error);
                    }
                }
                // A tuple yields the type at the constant position. For a tuple [Number, String]
                // at index 1 the result is String. A null result means the index is outside the
                // tuple. That is a warning when the array was loaded from a member variable, whose
                // shape may differ at run time, and an error otherwise.
                Type valueType = ((TupleType) type).getTypeFor(indexValue);
                if (valueType == null) {
                    boolean isMember = false;
                    Set<SubstitutionVariable> member = mMembers.get(objectRegister);
                    if (member != null) {
                        isMember = true;
                    }
                    ErrorLevel level = isMember ? ErrorLevel.WARNING : ErrorLevel.ERROR;
                    addError(level, String.format("Array index is out of bounds for type '%s'.", type));
                }
                else if (!results.contains(valueType)) {
                    results.add(valueType);
                }
            }
            else if (BYTEARRAY_TYPE.instanceOf(mNamespace, type) == YES) {
                results.add(NUMBER_TYPE);
            }
            else if (ARRAY_TYPE.instanceOf(mNamespace, type) == YES ||
                DICTIONARY_TYPE.instanceOf(mNamespace, type) == YES) {
                // Do nothing, not sure yet if this is a generic POTY types or SDK types.
            }
            else if ((type instanceof ObjectInstance || type instanceof Classdef) && SYMBOL_TYPE.equals(indexType)) {
                if (indexValue instanceof SymbolValue) {
                    String name = ((SymbolValue) indexValue).getName();
                    if (name.equals("self") || name.equals("me")) {
                        String error = String.format("Cannot lookup symbol ':%s' on an object type.", name);
                        addError(ErrorLevel.ERROR, error);
                        continue;
                    }
                    results.add(testMemberAccess(type, indexValue, objectRegister, !mClassDefinitions.contains(objectRegister), node));
                } else {
                    // Symbol can be any type.
                    results.addAll(getVariableTypes(type));
                }
            }
            else {
                addError(ErrorLevel.WARNING, "Cannot determine if container access is using container type.");
            }
        }

        // No element type collected, for example when the container is only a generic Array or
        // Dictionary, gives ANY.
        switch (results.size()) {
            case 0: return ANY;
            case 1: return results.get(0);
            default: return new PolyType(NamespaceId.UNKNOWN, results);
        }
    }

    /**
     * Get the types of the members of an object type that are visible here (public members,
     * and protected members when the object is self).
     */
    private List<Type> getVariableTypes(Type objType) {
        // Self must be detected before objType is replaced by its definition, because the identity
        // check only works on mSelf. Protected members count only for self. A single untyped
        // visible member makes the result just [ANY], because any member may be the one read.
        boolean isSelf = objType == mSelf;
        if (objType instanceof ObjectInstance) {
            objType = mNamespace.find(objType.getId());
        }
        List<Variabledef> vars = null;
        if (objType instanceof Classdef) {
            vars = ((Classdef) objType).getMemberVariables(mNamespace, true);
        } else if (objType instanceof Moduledef) {
            vars = ((Moduledef) objType).getMemberVariables();
        }
        List<Type> allVarTypes = new ArrayList<Type>();
        if (vars != null) {
            for (Variabledef var : vars) {
                Valuedef.Visibility visibility = var.getVisibility();
                if (visibility == Valuedef.Visibility.PUBLIC ||
                    (visibility == Valuedef.Visibility.PROTECTED && isSelf)) {
                    if (!var.isTyped()) {
                        allVarTypes.clear();
                        allVarTypes.add(ANY);
                        return allVarTypes;
                    }
                    Type varType = var.getType();
                    List<Type> varTypes = TypeUtils.getTypeListWithTypedefs(varType);
                    for (Type type : varTypes) {
                        if (!allVarTypes.contains(type)) {
                            allVarTypes.add(type);
                        }
                    }
                }
            }
        }
        return allVarTypes;
    }

    //---------------------------------------------------------------------------------
    // ArrayAssignment
    //---------------------------------------------------------------------------------
    private Type test(ArrayAssignment node) {
        RegisterValue objectReg = node.getObject();
        Type objType = getTypeFor(objectReg);
        List<Type> types = new ArrayList<Type>();
        boolean updatedAllDictionaries = false;
        boolean updatedAllTuples = false;
        // Variables the container register came from. When they are known, updates are recorded as
        // new control-flow assignments instead of changing the type object in place, so that later
        // reads on this path see the new shape.
        Set<SubstitutionVariable> vars = getSubstitutionVariables(objectReg);
        if (objType instanceof PolyType) {
            types.addAll(((PolyType) objType).getAllTypes());
        }
        else {
            types.add(objType);
        }
        // Constant index value where one is known, used for per-slot typing. idxType at the next
        // lines is still taken from the original index operand.
        PrimitiveValue idx = node.getIndex();
        if (idx instanceof RegisterValue) {
            idx = (PrimitiveValue) getValueFor((RegisterValue) idx);
        }
        PrimitiveValue value = node.getValue();
        Type valueType = getTypeFor(value);
        Type idxType = getTypeFor(node.getIndex());
        boolean assignmentError = false;

        if (idxType instanceof VoidType) {
            String errorMsg = String.format(INDEX_ERROR_FORMAT, getTypeName(idxType), "", getTypeName(objType));
            addError(ErrorLevel.TYPECHECK_ERROR, errorMsg);
            assignmentError = true;
        }
        else if (valueType instanceof VoidType) {
            String errorMsg = String.format(VALUE_ERROR_FORMAT, getTypeName(valueType), "", getTypeName(objType));
            addError(ErrorLevel.TYPECHECK_ERROR, errorMsg);
            assignmentError = true;
        }
        else if (valueType instanceof Functiondef) {
            String errorMsg = String.format("Cannot assign function definition '%s' to %s'%s'. Consider using a 'Toybox.Lang.Method' object.",
                                             getTypeName(valueType), "", getTypeName(objType));
            addError(ErrorLevel.TYPECHECK_ERROR, errorMsg);
            assignmentError = true;
        }

        for (Type type : types) {
            if (type instanceof NullType) {
                if (types.size() > 1) {
                    addError(ErrorLevel.TYPECHECK_WARNING, "Attempting to perform container assignment on a poly type containing null.");
                }
                else {
                    addError(ErrorLevel.TYPECHECK_ERROR, "Attempting to perform container assignment on null.");
                }
            }
            else if (type instanceof DictionaryType) {
                // For a poly containing several dictionaries, updateDictionary already replaces
                // every variable's type in one call, so the flag stops later dictionary members
                // from repeating it. Without variables the dictionary type object itself is
                // changed.
                if (!assignmentError && !updatedAllDictionaries) {
                    if (!updateDictionary(objType, vars, idx, valueType, false)) {
                        ((DictionaryType) type).addAssignment(mNamespace, idxType, idx, valueType);
                    }
                    else {
                        updatedAllDictionaries = true;
                    }
                }
            }
            else if (type instanceof TupleType) {
                if (!assignmentError && !updatedAllTuples) {
                    if (vars != null) {
                        for (SubstitutionVariable v : vars) {
                            Type varType = objType;
                            Type clone = null;
                            boolean isMemberVar = v.isMember();
                            if (isMemberVar) {
                                varType = getAssignmentType(v);
                            }
                            if (varType instanceof TupleType) {
                                // Each variable gets a copy of its tuple with the slot set. For a
                                // tuple [Number, Number] and a String value at index 1,
                                // doOperation receives (TUPLE_SET, String, 1, null). A null copy
                                // means the index is out of range. That is an error, or only a
                                // warning for member variables, since their shape may change
                                // elsewhere.
                                clone = ((TupleType) varType).doOperation(TupleType.TUPLE_SET, valueType, idx, null);
                            }
                            else if (varType instanceof PolyType) {
                                clone = ((PolyType) varType).cloneWithUpdatedTuple(TupleType.TUPLE_SET, valueType, idx, null);
                            }
                            else {
                                continue;
                            }
                            if (clone == null) {
                                ErrorLevel level = ErrorLevel.TYPECHECK_ERROR;
                                if (isMemberVar) {
                                    level = ErrorLevel.TYPECHECK_WARNING;
                                }
                                String message = String.format("Array index is out of bounds for type '%s'.", getTypeName(varType));
                                addError(level, message);
                            }
                            else {
                                mControlFlow.addAssignment(v, clone);
                            }
                        }
                        // After one tuple has been handled, every variable has been updated, so
                        // other tuple members of the same poly are skipped. Without variables the
                        // tuple type object is changed in place.
                        updatedAllTuples = true;
                    }
                    else {
                        ((TupleType) type).addAssignment(mNamespace, idxType, idx, valueType);
                    }
                }
            }
            else if (type instanceof CollectionType) {
                // Typed arrays and typed dictionaries check the key against the key type and the
                // value against the value type. NO is an error and anything else short of YES is a
                // warning. Initializing assignments that build a literal are not checked.
                if (!assignmentError && !node.isInitializing()) {
                    Type.QuantumResult keyResult = ((CollectionType) type).getKeyType().instanceOf(mNamespace, idxType);
                    if (keyResult != YES) {
                        String polyType = "";
                        if (types.size() > 1) {
                            polyType = "a poly type containing ";
                        }
                        if (keyResult == NO) {
                            String errorMsg = String.format(INDEX_ERROR_FORMAT, getTypeName(idxType), polyType, getTypeName(type));
                            addError(ErrorLevel.TYPECHECK_ERROR, errorMsg);
                        }
                        else {
                            String errorMsg = String.format("Indexing %s'%s' with type '%s'.", polyType, getTypeName(type), getTypeName(idxType));
                            addError(ErrorLevel.TYPECHECK_WARNING, errorMsg);
                        }
                    }
                    Type.QuantumResult valueResult = ((CollectionType) type).getValueType().instanceOf(mNamespace, valueType);
                    if (valueResult != YES) {
                        String polyType = "";
                        if (types.size() > 1) {
                            polyType = "a poly type containing ";
                        }
                        if (valueResult == NO) {
                            String errorMsg = String.format(VALUE_ERROR_FORMAT, getTypeName(valueType), polyType, getTypeName(type));
                            addError(ErrorLevel.TYPECHECK_ERROR, errorMsg);
                        }
                        else {
                            String errorMsg = String.format("Assigning type '%s' to %s'%s'.", getTypeName(valueType), polyType, getTypeName(type));
                            addError(ErrorLevel.TYPECHECK_WARNING, errorMsg);
                        }
                    }
                }
            }
            else if (BYTEARRAY_TYPE.instanceOf(mNamespace, type) == YES) {
                List<Type> entryTypes;
                PrimitiveValue entryValue = null;
                if (valueType instanceof PolyType) {
                    entryTypes = TypeUtils.getTypeList(valueType);
                }
                else {
                    entryTypes = Arrays.asList(valueType);
                    entryValue = value;
                    if (entryValue instanceof RegisterValue) {
                        entryValue = getValueFor((RegisterValue) entryValue);
                    }
                }
                for (Type entryType : entryTypes) {
                    testByteArrayEntry(entryType, entryValue);
                }
            }
            else if (ARRAY_TYPE.instanceOf(mNamespace, type) == YES ||
                     BYTEARRAY_TYPE.instanceOf(mNamespace, type) == YES ||
                     DICTIONARY_TYPE.instanceOf(mNamespace, type) == YES ||
                     node.isInitializing()) {
                // Do nothing, not sure yet if this is a generic POTY types or SDK types.
            }
            else if ((type instanceof ObjectInstance || type instanceof Classdef) && SYMBOL_TYPE.equals(idxType)) {
                if (idx instanceof SymbolValue) {
                    testMemberAssignment(type, idx, value, !mClassDefinitions.contains(objectReg), objectReg);
                }
                else {
                    addError(ErrorLevel.TYPECHECK_WARNING, "Cannot determine type for object variable.");
                }
            }
            else {
                addError(ErrorLevel.WARNING, "Cannot determine if container assignment is using container type.");
            }
        }
        return objType;
    }

    /**
     * Records the updated dictionary shape for each variable the container came from. A member
     * variable uses its current path type, and non-dictionary types are skipped. Returns true
     * whenever a variable set is given, even if none was a dictionary, and false tells the caller
     * to change the type in place. Members updated by a put() call are recorded through
     * addNextMemberAssignment.
     */
    private boolean updateDictionary(Type objectType, Set<SubstitutionVariable> vars,
                                     PrimitiveValue index, Type valueType, boolean isInvocation) {
        if (vars != null) {
            for (SubstitutionVariable v : vars) {
                Type clone = null;
                Type varType = objectType;
                boolean isMemberVar = v.isMember();
                if (isMemberVar) {
                    varType = getAssignmentType(v);
                }
                if (varType instanceof DictionaryType) {
                    clone = ((DictionaryType) varType).clone();
                    ((DictionaryType) clone).addAssignment(mNamespace, null, index, valueType);
                }
                else if (varType instanceof PolyType) {
                    clone = ((PolyType) varType).cloneWithUpdatedDictionary(mNamespace, index, valueType);
                }
                else {
                    // type is not a dictionary
                    continue;
                }
                if (isMemberVar && isInvocation) {
                    mControlFlow.addNextMemberAssignment(v, clone);
                }
                else {
                    mControlFlow.addAssignment(v, clone);
                }
            }
            return true;
        }
        return false;
    }

    //---------------------------------------------------------------------------------
    // Branch
    //---------------------------------------------------------------------------------
    private Type test(Branch node) {
        RegisterValue test = node.getArg();
        if (test != null) {
            Type objType = getTypeFor(test);

            if (BOOLEAN_TYPE.instanceOf(mNamespace, objType) == NO &&
                NUMBER_TYPE.instanceOf(mNamespace, objType) == NO &&
                LONG_TYPE.instanceOf(mNamespace, objType) == NO) {
                String warning = "Unexpected type: expected '" + getTypeName(BOOLEAN_TYPE) + "' but received '" + getTypeName(objType) + "'.";
                addError(ErrorLevel.WARNING, warning);
            }
        }
        mNamespace.clearTemporarySymbols();
        mControlFlow.processBranch(node, mSubstitutions.get(test));

        return null;
    }

    //---------------------------------------------------------------------------------
    // Throw
    //---------------------------------------------------------------------------------
    private Type test(Throw node) {
        Type toThrow = getTypeFor(node.getException());
        Type.QuantumResult result = EXCEPTION_TYPE.instanceOf(mNamespace, toThrow);
        if (result == NO) {
            String error = "Cannot throw object of type '" + getTypeName(toThrow) + "'.";
            addError(ErrorLevel.TYPECHECK_ERROR, error);
        }
        else if (result == MAYBE) {
            String warning = "Cannot guarantee object of type '" + getTypeName(toThrow) + "' is an instance of type '" + "$.Toybox.Lang.Exception" + "'.";
            addError(ErrorLevel.TYPECHECK_WARNING, warning);
        }
        mNamespace.clearTemporarySymbols();
        mControlFlow.processThrow();
        return null;
    }

    //---------------------------------------------------------------------------------
    // Creation
    //---------------------------------------------------------------------------------
    private Type test(Creation node) {

        PrimitiveValue argRegister = node.getArgument();
        Type type = getTypeFor(argRegister);
        MonkeyCSymbolContext callbackCtx = null;
        Creation.CreationType op = node.getCreationType();
        switch (op) {
            case NEWC:
                // If it is not a class definition, then check to see if this is an existing excluded type.
                if (!mClassDefinitions.contains(argRegister)) {
                    if (type instanceof ExcludedType) {
                        if (!mControlFlow.includedInHasCheck(type.getId())) {
                            addError(ErrorLevel.ERROR, "Cannot instantiate object of excluded type '" + getTypeName(type) + "'.");
                        }
                        else {
                            return type;
                        }
                    }
                    else if (!(type instanceof Any)) {
                        addError(ErrorLevel.TYPECHECK_ERROR, "Cannot instantiate object of type '" + getTypeName(type) + "'.");
                    }
                    else {
                        addError(ErrorLevel.TYPECHECK_WARNING, "Cannot determine type for creation.");
                    }
                    return ANY;
                }
                // Test the creation.  Since type can be a poly type, iterate over the classes.
                List<Classdef> classes = new ArrayList<Classdef>();
                if (type instanceof Classdef) {
                    classes.add((Classdef) type);
                }
                else if (type instanceof PolyType) {
                    for (Type t : TypeUtils.getTypeList(type)) {
                        if (t instanceof Classdef) {
                            classes.add((Classdef) t);
                        }
                        else if (!(t instanceof Any)) {
                            addError(ErrorLevel.TYPECHECK_ERROR, "Cannot instantiate object of type '" + getTypeName(t) + "'.");
                        }
                        else {
                            addError(ErrorLevel.TYPECHECK_WARNING, "Cannot determine type for creation.");
                        }
                    }
                }
                List<Type> results = new ArrayList<Type>();
                List<PrimitiveValue> args = node.getArguments();
                List<String> permissionErrors = new ArrayList<String>();
                int numResults = 0;
                boolean isToyboxInvoke = true;
                for (Classdef classType : classes) {
                    NamespaceId classId = classType.getId();
                    // The flag stays true only if every created class lives under
                    // NamespaceId.TOYBOX. clearMemberSubstitutions then drops only narrowings of
                    // variables marked as Toybox variables instead of all member narrowings.
                    if (!classId.startsWith(NamespaceId.TOYBOX)) {
                        isToyboxInvoke = false;
                    }
                    // Special case for Method objects: resolve the referenced function into a callback type.
                    if (classId.equals(NamespaceId.METHOD)) {
                        // The expected argument count comes from the initialize of the Method
                        // class found in the namespace. A missing definition aborts compilation,
                        // and a wrong argument count skips this class with an error.
                        int initializeArgCount = -1;
                        Type langMethodType = mNamespace.find(NamespaceId.METHOD);
                        if (langMethodType instanceof Classdef) {
                            Type initializeType = ((Moduledef) langMethodType).getMember("initialize", mNamespace);
                            if (initializeType instanceof Functiondef) {
                                Functiondef initialize = (Functiondef) initializeType;
                                initializeArgCount = initialize.getArguments().size();
                            }
                        }
                        if (initializeArgCount == -1) {
                            String message = String.format("Cannot find '%s' constructor in the namespace.", "$.Toybox.Lang.Method");
                            throw new CompilerException(message);
                        }
                        if (initializeArgCount != args.size()) {
                            String message = String.format("Cannot instantiate object of type '%s' with the wrong number of arguments.", "$.Toybox.Lang.Method");
                            addError(ErrorLevel.ERROR, message);
                            continue;
                        }
                        // The first argument is the object and the second the method symbol. For
                        // each possible object type, a resolved function gives a CallbackType for
                        // that function, so new Method(self, :onTimer) becomes a callback of
                        // onTimer. An unresolved symbol falls back to a plain Method instance.
                        PrimitiveValue objArg = args.get(0);
                        PrimitiveValue symbolArg = args.get(1);
                        Type objType = getTypeFor(objArg);
                        List<Type> objects = TypeUtils.getTypeList(objType);
                        for (Type object : objects) {
                            Functiondef funcdef = getFunction(object, symbolArg);
                            if (funcdef != null) {
                                callbackCtx = updateSymbolReference(callbackCtx, funcdef, symbolArg);
                                CallbackType result = new CallbackType(funcdef);
                                if (!results.contains(result)) {
                                    results.add(result);
                                }
                            }
                            else {
                                ObjectInstance obj = new ObjectInstance(classId);
                                if (!results.contains(obj)) {
                                    results.add(obj);
                                }
                            }
                        }
                    }
                    else {
                        ObjectInstance obj = new ObjectInstance(classId);
                        if (!results.contains(obj)) {
                            results.add(obj);
                        }
                    }
                    // Check to see if the "initialize" function exists.  If it does, process the invocation.
                    Namespace.SymbolLookupResult symbolLookup = findSymbolOnSingleType(classType, new SymbolValue("initialize"),
                                                                                       true, null, permissionErrors);
                    if (symbolLookup.hasUnknownResult()) {
                        addError(ErrorLevel.ERROR, "The constructor for '" + classType.getId() + "' is not visible in the current scope.");
                        continue;
                    }
                    for (Type initialize : symbolLookup.getTypes()) {
                        numResults++;
                        if (initialize instanceof Functiondef) {
                            List<NameTypePair> params = ((Functiondef) initialize).getArguments();
                            if (args.size() != params.size()) {
                                addError(ErrorLevel.ERROR, "Trying to call function '" + initialize.getId() + "' with the wrong number of arguments.");
                            }
                            else {
                                testArguments(args, params);
                            }
                            // Build out the call hierarchy graph.
                            if (mFileContext != null) {
                                mFunctiondef.addOutgoingCall(classId, CallHierarchyContext.CallHierarchyValueType.CLASS);
                                SymbolInfo symbolInfo = mSymbolInfoReg.get(argRegister);
                                if (symbolInfo != null) {
                                    MonkeyCSymbolContext ctx = mFileContext.getMonkeyCSymbolContext(symbolInfo.getLocation());
                                    if (ctx != null) {
                                        ctx.setClassInstantiation();
                                    }
                                }
                            }
                        }
                    }
                }
                clearMemberSubstitutions(isToyboxInvoke);
                // Permission errors appear only when every constructor found requires a
                // permission. If some alternative needs none, nothing is reported.
                emitPermissionErrors(permissionErrors, numResults);
                switch (results.size()) {
                    case 0: return ANY;
                    case 1: return results.get(0);
                    default: return new PolyType(NamespaceId.UNKNOWN, results);
                }
            case NEWA:
                // A typed array literal. After a single-member poly is collapsed, an array
                // collection type is used as is, and a non-array collection is an error. Any other
                // type becomes the element type of a new collection.
                Type initialTypePrefix = node.getInitialTypePrefix();
                if (initialTypePrefix != null) {
                    visitTypeSymbols(initialTypePrefix, node.getSymbolInfo());
                    if (initialTypePrefix instanceof PolyType) {
                        List<Type> types = TypeUtils.getTypeList(initialTypePrefix);
                        if (types.size() == 1) {
                            initialTypePrefix = types.get(0);
                        }
                    }
                    if (initialTypePrefix instanceof CollectionType) {
                        CollectionType container = (CollectionType) initialTypePrefix;
                        if (container.isArray()) {
                            return container;
                        }
                        else {
                            addError(ErrorLevel.ERROR, "Cannot initialize array with type '" + getTypeName(initialTypePrefix) + "'.");
                            return new CollectionType();
                        }
                    }
                    return new CollectionType(initialTypePrefix);
                }
                Type initialType = node.getInitialType();
                // With no initial type and a constant size, the result is a tuple of that many
                // slots, so new [3] gives TupleType(3). A non-constant size gives an untyped
                // collection, and a non-register argument gives an empty tuple.
                if (initialType == null) {
                    if (argRegister instanceof RegisterValue) {
                        PrimitiveValue sizeVal = getValueFor((RegisterValue) argRegister);
                        Integer size = TupleType.getIndex(sizeVal);
                        if (size != null) {
                            return new TupleType(size);
                        }
                        return new CollectionType();
                    }
                    return new TupleType();
                }
                if (initialType instanceof PolyType) {
                    List<Type> types = TypeUtils.getTypeList(initialType);
                    if (types.size() == 1) {
                        initialType = types.get(0);
                    }
                }
                visitTypeSymbols(initialType, node.getSymbolInfo());
                return initialType;
            case NEWD:
                initialType = node.getInitialType();
                if (initialType == null) {
                    return new DictionaryType();
                }
                if (initialType instanceof PolyType) {
                    List<Type> types = TypeUtils.getTypeList(initialType);
                    if (types.size() == 1) {
                        initialType = types.get(0);
                    }
                }
                visitTypeSymbols(initialType, node.getSymbolInfo());
                return initialType;
            // A byte array creation always types as ByteArray, whatever its arguments.
            case NEWBA:
                return BYTEARRAY_TYPE;
        }

        // Reached only for a creation type not handled by the switch, which aborts compilation.
        throw new CompilerException("Cannot determine opcode type for creation '" + op + "'.");
    }

    //---------------------------------------------------------------------------------
    // InvocationOperation
    //---------------------------------------------------------------------------------
    private Type test(InvocationOperation node) {
        Type srcType = getTypeFor(node.getObject());
        RegisterValue methodReg = node.getMethod();
        Type methodsType = getTypeFor(methodReg);
        boolean updatedAllTuples = false;
        boolean updatedAllDictionaries = false;
        List<Type> objects = TypeUtils.getTypeList(srcType);
        List<Type> methods = TypeUtils.getTypeList(methodsType);
        List<Type> results = new ArrayList<Type>();
        boolean exits = false;
        MonkeyCSymbolContext callbackCtx = null;
        boolean isToyboxInvoke = true;
        for (Type objType : objects) {
            if (objType instanceof ExcludedType) {
                // Do not do invocation checks for excluded types.
                continue;
            }
            for (Type methodType : methods) {
                if (methodType instanceof Functiondef) {
                    NamespaceId methodId = methodType.getId();
                    // A method with no id is only allowed on interfaces. Every receiver type is
                    // checked, and any non-interface receiver aborts compilation.
                    if (methodId == null) {
                        // Calls with no id are only allowed on interfaces.
                        for (Type object : objects) {
                            if (!(object instanceof InterfaceType)) {
                                throw new CompilerException("Cannot determine namespace id for invocation");
                            }
                        }
                        isToyboxInvoke = false;
                    }
                    else if (!methodId.startsWith(NamespaceId.TOYBOX)) {
                        isToyboxInvoke = false;
                    }
                    Functiondef functiondef = (Functiondef) methodType;
                    List<PrimitiveValue> args = node.getArguments();
                    List<NameTypePair> params = functiondef.getArguments();
                    boolean hasFileContext = mFileContext != null;
                    if (hasFileContext && methodId != null) {
                        mFunctiondef.addOutgoingCall(methodId, CallHierarchyContext.CallHierarchyValueType.FUNCTION);
                    }
                    // The argument count must equal the parameter count. Container-specific
                    // rewrites below only apply when it does. Otherwise an error is reported later
                    // instead of the argument checks.
                    boolean checkArgSize = args.size() == params.size();
                    if (objType instanceof CollectionType) {
                        functiondef = ContainerFunctionMutator.modifyFunctiondefs((CollectionType) objType, functiondef);
                    }
                    else if (objType instanceof TupleType && checkArgSize) {
                        // The first matching tuple receiver adapts the signature and updates all
                        // variables. Later tuple receivers in the same poly get a copy with a null
                        // return type, which the null check below leaves out of the results.
                        if (updatedAllTuples) {
                            functiondef = new Functiondef(functiondef.getArguments(), null);
                        }
                        else {
                            Functiondef updatedFunc = modifyTupleFunctiondef(functiondef, methodId, node);
                            if (updatedFunc != null) {
                                functiondef = updatedFunc;
                            }
                            updatedAllTuples = true;
                            // A size() call on a tuple starts the two-stage size tracking
                            // described at mArraySizeInvokeRegisters.
                            if (methodId.equals(ContainerFunctionMutator.ARRAY_SIZE)) {
                                mArraySizeInvokeRegisters.put(node.getObject(), null);
                            }
                        }
                    }
                    else if (methodId != null) {
                        if (objType instanceof DictionaryType && checkArgSize) {
                            // get() with a constant key returns that entry's typed value. put()
                            // records the new entry shape for the receiver's variables once per
                            // call, or, with no variables, changes the dictionary type in place.
                            if (methodId.equals(DictionaryFunctionMutator.DICTIONARY_GET)) {
                                PrimitiveValue key = getValueFor((RegisterValue) args.get(0));
                                functiondef = DictionaryFunctionMutator.modifyGetFunctiondef((DictionaryType) objType, functiondef, key);
                            }
                            else if (methodId.equals(DictionaryFunctionMutator.DICTIONARY_PUT) && !updatedAllDictionaries) {
                                PrimitiveValue key = args.get(0);
                                if (key instanceof RegisterValue) {
                                    key = getValueFor((RegisterValue) key);
                                }
                                Type valueType = getTypeFor(args.get(1));
                                if (!updateDictionary(srcType,
                                                      getSubstitutionVariables(node.getObject()),
                                                      key, valueType, true)) {
                                    ((DictionaryType) objType).addAssignment(mNamespace, null, key, valueType);
                                }
                                else {
                                    updatedAllDictionaries = true;
                                }
                            }
                        }
                        else if (methodId.equals(GetAppFunctionMutator.GET_APP) && functiondef.getReturnType().getId().equals(GetAppFunctionMutator.APP_BASE)) {
                            functiondef = GetAppFunctionMutator.modifyFunctiondef(mNamespace, mEntryPoints, functiondef);
                        }
                        else if (methodId.equals(WeakReferenceFunctionMutator.WEAK_METHOD)) {
                            functiondef = WeakReferenceFunctionMutator.modifyWeakFunctiondef(srcType, functiondef);
                        }
                        else if (objType instanceof WeakReferenceType && methodId.equals(WeakReferenceFunctionMutator.GET_METHOD)) {
                            functiondef = WeakReferenceFunctionMutator.modifyGetFunctiondef(mNamespace, (WeakReferenceType) objType, functiondef);
                        }
                    }
                    params = functiondef.getArguments();
                    // For Method.invoke, argument checks run only against callback receivers,
                    // whose signature comes from the referenced function. A plain Method
                    // definition of invoke is not checked.
                    boolean isInvoke = methodId != null && methodId.equals(NamespaceId.METHOD_INVOKE);
                    // Special case for Method#invoke overloads.  We want to perform the function invocation checks on
                    // any callbacks added to the CallbackType, but not on the Method#invoke definitions itself.
                    if (!isInvoke || objType instanceof CallbackType) {
                        if (!checkArgSize) {
                            String id;
                            if (functiondef.isInterfaceFunc()) {
                                id = "anonymous interface function";
                            }
                            else {
                                id = String.format("function '%s'", methodId);
                            }
                            addError(ErrorLevel.ERROR, String.format("Trying to call %s with wrong number of arguments.", id));
                        }
                        else {
                            testArguments(args, params);
                        }
                    }
                    // Build out the call hierarchy graph.
                    if (hasFileContext) {
                        if (isInvoke && objType instanceof CallbackType) {
                            NamespaceId funcId = ((CallbackType) objType).getFunctionId();
                            if (funcId != null) {
                                mFunctiondef.addOutgoingCall(funcId, CallHierarchyContext.CallHierarchyValueType.FUNCTION);
                                if (mSymbolInfoReg.containsKey(methodReg)) {
                                    SymbolInfo info = mSymbolInfoReg.get(methodReg);
                                    mFileContext.addInvoke(funcId, mFunctionId, info.getLocation().getRange());
                                }
                            }
                        }
                    }
                    if (methodId != null) {
                        // obj.method(:name) resolves :name on each receiver and returns a
                        // CallbackType. The continue skips adding the declared return type, so the
                        // callback replaces it in the results.
                        if (methodId.equals(OBJECT_METHOD) && args.size() >= 1) {
                            PrimitiveValue arg = args.get(0);
                            Functiondef funcdef = getFunction(objType, arg);
                            if (funcdef != null) {
                                callbackCtx = updateSymbolReference(callbackCtx, funcdef, arg);
                                CallbackType result = new CallbackType(funcdef);
                                if (!results.contains(result)) {
                                    results.add(result);
                                }
                                continue;
                            }
                        }
                        else if (methodId.equals(SYSTEM_ERROR) || methodId.equals(SYSTEM_EXIT) &&
                                 mContext.getAppType() == AppType.WATCH_APP) {
                            exits = true;
                        }
                    }
                    // Is this is a super class call?
                    Function func = functiondef.getFunction();
                    // !mSuperClassInitialized guarantees that mSuperClass is non-null, so the id
                    // comparison cannot fail. The receiver must not be a local register; only a
                    // call through self or the super symbol counts as the superclass initialize.
                    if (func != null && func.getFunctionName().equals("initialize") &&
                                !mSuperClassInitialized && objType.getId().equals(mSuperClass.getId())) {
                        // This call needs to go on the original object (not the the field) otherwise
                        // it is not a super class call, it is just another function call on something called initialize.
                        if (!mLocals.containsKey(node.getObject())) {
                            mSuperClassInitialized = true;
                        }
                    }
                    Type result = functiondef.getReturnType();
                    if (result != null && !results.contains(result)) {
                        results.add(result);
                    }
                }
                else if (!(methodType instanceof Any)) {
                    // A non-function method type is an error only when its last id segment is a
                    // valid symbol and a valid method name in the namespace. Otherwise nothing is
                    // reported.
                    String symbol = methodType.getId().getLastModule();
                    if (mNamespace.isSymbolValid(symbol) && mNamespace.isSymbolValidMethod(symbol)) {
                        addError(ErrorLevel.TYPECHECK_ERROR, "Cannot invoke type '" + getTypeName(methodType) + "'.");
                    }
                }
                else {
                    addError(ErrorLevel.TYPECHECK_WARNING, "Cannot determine type for method invocation.");
                }
            }
        }
        // Member narrowings taken before the call are dropped, since the callee may change
        // members. When the call always exits, temporary symbols are cleared and the path ends as
        // if it returned.
        clearMemberSubstitutions(isToyboxInvoke);
        // If we called system.error or system.exit then pop off any temporary
        // symbols and end this control flow path.
        if (exits) {
            mNamespace.clearTemporarySymbols();
            mControlFlow.processReturn();
        }
        switch (results.size()) {
            case 0: return ANY;
            case 1: return results.get(0);
            default: return new PolyType(NamespaceId.UNKNOWN, results);
        }
    }

    /**
     * Resolves a constant symbol argument to a function member of the object's definition. A
     * missing member is an error unless it is both inside a has check and an excluded function. A
     * non-function member is an error. Non-symbol arguments return null silently.
     */
    private Functiondef getFunction(Type objType, PrimitiveValue symbolArg) {
        if (symbolArg instanceof RegisterValue) {
            symbolArg = getValueFor((RegisterValue) symbolArg);
        }
        if (symbolArg instanceof SymbolValue) {
            Type classdef = mNamespace.find(objType.getId());
            if (classdef instanceof Moduledef) {
                String name = ((SymbolValue) symbolArg).getName();
                Type functionType = ((Moduledef) classdef).getMember(name, mNamespace);
                if (functionType instanceof Functiondef) {
                    return (Functiondef) functionType;
                }
                else if (functionType == null) {
                    if (!mControlFlow.includedInHasCheck(NamespaceId.get(classdef.getId(), name)) ||
                        !((Moduledef) classdef).hasExcludedFunction(name, mNamespace)) {
                        addError(ErrorLevel.TYPECHECK_ERROR, "Could not find method '" + name + "' on object '" + getTypeName(classdef) + "'.");
                    }
                }
                else {
                    addError(ErrorLevel.TYPECHECK_ERROR, "Attempting to get method on non-function '" + getTypeName(functionType) + "'.");
                }
            }
        }
        return null;
    }

    /**
     * Only applies when the pending source symbol is exactly the symbol argument register. The
     * first resolved function creates an object-method context and removes the constant symbol
     * entry. Later functions from other receivers add references to the same context, which is
     * returned so the caller can pass it back on the next iteration.
     */
    private MonkeyCSymbolContext updateSymbolReference(MonkeyCSymbolContext functionCtx, Functiondef funcdef, PrimitiveValue symbol) {
        // If the symbol being added is a function symbol then update it's mapping to have the associated callback.
        if (mSymbolInfo != null && symbol instanceof RegisterValue && mSymbolInfo.getRegister().equals((RegisterValue) symbol)) {
            if (functionCtx == null) {
                functionCtx = addReferencedSymbol(mSymbolInfo, funcdef, true);
                // Remove the symbol mapping for the constant and replace it with the callback.
                mFileContext.removeSymbolConstant(mSymbolInfo.getSymbol(), mSymbolInfo.getLocation());
            }
            else {
                mFileContext.addReferencedSymbol(mSymbolInfo.getLocation(), functionCtx, funcdef.getId());
            }
            functionCtx.addValuedef(funcdef);
        }
        return functionCtx;
    }

    /**
     * Tells the control flow to forget members, then removes substitutions on member variables
     * from every condition. For a call into Toybox code only variables marked as Toybox variables
     * are removed, and for any other call all member variables are. Conditions left with no
     * substitutions, or with a null list, are dropped.
     */
    private void clearMemberSubstitutions(boolean isToyboxInvoke) {
        mControlFlow.clearMembers(isToyboxInvoke);
        Iterator<Map.Entry<RegisterValue, List<Substitution>>> it = mSubstitutions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<RegisterValue, List<Substitution>> entry = it.next();
            List<Substitution> sub = entry.getValue();
            if (sub != null) {
                sub.removeIf(e -> { SubstitutionVariable var = e.getVariable();
                                    return var != null && var.isMember() && (!isToyboxInvoke || var.isToyboxVar()); });
                if (sub.isEmpty()) {
                    it.remove();
                }
            }
            else {
                it.remove();
            }
        }

    }

    /**
     * Adapts a tuple method signature to the receiver's actual shape. add, addAll, remove and
     * removeAll change the variable, while add, addAll, slice and reverse change the return type.
     * Other methods are returned unchanged. The returned definition carries the new tuple type or
     * types as its return.
     */
    private Functiondef modifyTupleFunctiondef(Functiondef functiondef, NamespaceId methodId, InvocationOperation node) {
        final boolean isAddAll = methodId.equals(ContainerFunctionMutator.ARRAY_ADD_ALL);
        final boolean isAddOp = methodId.equals(ContainerFunctionMutator.ARRAY_ADD) || isAddAll;
        final boolean modifyVar = isAddOp ||
                                  methodId.equals(ContainerFunctionMutator.ARRAY_REMOVE) ||
                                  methodId.equals(ContainerFunctionMutator.ARRAY_REMOVE_ALL);

        final boolean modifyReturn = isAddOp ||
                                     methodId.equals(ContainerFunctionMutator.ARRAY_SLICE) ||
                                     methodId.equals(ContainerFunctionMutator.ARRAY_REVERSE);

        if (!modifyVar && !modifyReturn) {
            // Nothing to modify, so return the functiondef unchanged.
            return functiondef;
        }
        Type argType = null;
        PrimitiveValue start = null;
        PrimitiveValue end = null;
        List<PrimitiveValue> args = node.getArguments();
        List<NameTypePair> resultArgs = functiondef.getArguments();
        // With two arguments, they are taken as constant start and end positions, for slice. With
        // one, its type is the added or removed element. For addAll with an Array argument, the
        // parameter is retyped to that argument type so the argument check accepts it.
        if (args.size() == 2) {
            start = args.get(0);
            end = args.get(1);
            if (start instanceof RegisterValue) {
                start = getValueFor((RegisterValue) start);
            }
            if (end instanceof RegisterValue) {
                end = getValueFor((RegisterValue) end);
            }
        }
        else if (!args.isEmpty()) {
            argType = getTypeFor(args.get(0));
            if (isAddAll && ARRAY_TYPE.instanceOf(mNamespace, argType) == YES) {
                String argName = resultArgs.get(0).getName();
                resultArgs = new ArrayList<NameTypePair>();
                resultArgs.add(new NameTypePair(argName, argType));
            }
        }
        RegisterValue objectReg = node.getObject();
        Set<SubstitutionVariable> variables = getSubstitutionVariables(objectReg);
        List<Type> results = new ArrayList<Type>();
        // A receiver with no tracked variables, such as a temporary, only yields the adjusted
        // return type, and no assignment is recorded.
        if (variables == null || variables.isEmpty()) {
            Type srcType = getTypeFor(objectReg);
            if (srcType instanceof PolyType) {
               results.add(((PolyType) srcType).cloneWithUpdatedTuple(methodId, argType, start, end));
            }
            else if (srcType instanceof TupleType) {
               results.add(((TupleType) srcType).doOperation(methodId, argType, start, end));
            }
        }
        else {
            // Each variable is adjusted from its own current type, the path type for members and
            // the register type for locals. For ARRAY_ADD with argType String, doOperation
            // receives (ARRAY_ADD, String, null, null). Changed members are recorded through
            // addNextMemberAssignment and locals through addAssignment.
            for (SubstitutionVariable var : variables) {
                Type srcType = null;
                if (var.isMember()) {
                    srcType = getAssignmentType(var);
                }
                else {
                    srcType = getTypeFor(objectReg);
                }
                Type clonedType = null;
                if (srcType instanceof PolyType) {
                    clonedType = ((PolyType) srcType).cloneWithUpdatedTuple(methodId, argType, start, end);
                }
                else if (srcType instanceof TupleType) {
                    clonedType = ((TupleType) srcType).doOperation(methodId, argType, start, end);
                }
                else {
                    continue;
                }
                if (!results.contains(clonedType)) {
                    results.add(clonedType);
                }
                if (modifyVar) {
                    if (var.isMember()) {
                        mControlFlow.addNextMemberAssignment(var, clonedType);
                    }
                    else {
                        mControlFlow.addAssignment(var, clonedType);
                    }
                }
            }
        }
        // Several distinct adjusted shapes make the return type an unnamed PolyType of them.
        // addAll keeps its declared return type but still uses the possibly retyped parameter
        // list.
        if (modifyReturn) {
            if (results.size() == 1) {
                return new Functiondef(resultArgs, results.get(0));
            }
            return new Functiondef(resultArgs, new PolyType(NamespaceId.UNKNOWN, results));
        }
        else if (isAddAll) {
            return new Functiondef(resultArgs, functiondef.getReturnType());
        }
        return functiondef;
    }

    //---------------------------------------------------------------------------------
    // LocalDefinition
    //---------------------------------------------------------------------------------
    private Type test(LocalDefinition node) {
        return UNINITIALIZED_TYPE;
    }

    //---------------------------------------------------------------------------------
    // LocalAccess
    //---------------------------------------------------------------------------------
    private Type test(LocalAccess node) {
        Type result = getAssignmentType(new SubstitutionVariable(node.getLocal()));
        if (result == null) {
            if (mControlFlow.isReachable()) {
                addError(ErrorLevel.ERROR, "Trying to access an uninitialized variable.");
            }
            result = UNINITIALIZED_TYPE;
        }
        return result;
    }

    /**
     * Unions the types assigned to a variable on all paths reaching here, and returns null when
     * there are none. A reachable Any makes the result ANY. An unreachable Any is ignored when
     * other types exist: [Number, unreachable Any] gives Number, while [unreachable Any] alone
     * gives ANY. Uninitialized on a local path is reported as "may not be initialized".
     */
    @SuppressWarnings("unlikely-arg-type")
    private Type getAssignmentType(SubstitutionVariable var) {
        ArrayList<Type> values = mControlFlow.getAssignments(var);
        Type result = null;
        if (!values.isEmpty()) {
            ArrayList<Type> types = new ArrayList<Type>();
            boolean containsAny = false;
            boolean hasUnreachableAny = false;
            for (Type type : values) {
                if (type instanceof Any) {
                    // Don't use an "any" that is unreachable if there are other
                    // types. I.e. assume the unreachable path is invalid.
                    if (!containsAny || hasUnreachableAny) {
                        hasUnreachableAny = !((Any) type).isReachable();
                    }
                    containsAny = true;
                }
                else if (!types.contains(type)) {
                    if (type instanceof UninitializedType && !var.isMember()) {
                        addError(ErrorLevel.ERROR, "Value may not be initialized.");
                    }
                    types.add(type);
                }
            }
            if (containsAny && (!hasUnreachableAny || types.isEmpty())) {
                result = ANY;
            }
            else if (types.size() == 1) {
                result = types.get(0);
            }
            else {
                result = new PolyType(NamespaceId.UNKNOWN, types);
            }
        }
        return result;
    }

    //---------------------------------------------------------------------------------
    // LocalAssignment
    //---------------------------------------------------------------------------------
    private Type test(LocalAssignment node) {
        RegisterValue local = node.getLocal();
        PrimitiveValue value = node.getValue();
        SubstitutionVariable var = new SubstitutionVariable(local);
        Type valueType = getTypeFor(value);
        if (valueType instanceof VoidType) {
            String error = String.format("Cannot assign value '%s' to variable.", getTypeName(valueType));
            addError(ErrorLevel.TYPECHECK_ERROR, error);
        }
        else if (valueType instanceof Functiondef) {
            String error = String.format("Cannot assign function definition '%s' to local variable. Consider using a 'Toybox.Lang.Method' object.",
                                         getTypeName(valueType));
            addError(ErrorLevel.TYPECHECK_ERROR, error);
            mControlFlow.addAssignment(var, valueType);
        }
        else if (!mClassDefinitions.contains(value)) {
            if (!(valueType instanceof Moduledef) || valueType instanceof Classdef) {
                setTypeFor(local, valueType);
                mControlFlow.addAssignment(var, valueType);
            }
            else {
                mControlFlow.addAssignment(var, ANY);
            }
        }
        else {
            mControlFlow.addAssignment(var, ANY);
        }
        return valueType;
    }

    //---------------------------------------------------------------------------------
    // PrimitiveValue
    //---------------------------------------------------------------------------------
    private Type test(PrimitiveValue node) {
        return getTypeFor(node);
    }

    //---------------------------------------------------------------------------------
    // RegisterAssignment
    //---------------------------------------------------------------------------------
    private Type test(RegisterAssignment node) {
        RegisterValue reg = node.getResult();
        BaseNode op = node.getOperation();
        Type resultType = testNode(op);
        setTypeFor(reg, resultType);

        // Constant loads are remembered, which is how getValueFor later resolves symbols, indices
        // and sizes.
        if (op instanceof PrimitiveValue) {
            setValueFor(reg, (PrimitiveValue) op);
        }
        if (op instanceof LocalAccess) {
            mLocals.put(reg, mLocals.get(((LocalAccess) op).getLocal()));
        }
        else if (op instanceof LocalDefinition) {
            mLocals.put(reg, new SubstitutionVariable(reg));
        }
        else if (op instanceof TypeCast) {
            // A cast keeps the local or member origin of its value, so narrowing still applies
            // through it. A class-definition register stays one only through a has-check cast.
            PrimitiveValue val = ((TypeCast) op).getValue();
            if (mLocals.containsKey(val)) {
                mLocals.put(reg, mLocals.get(val));
            }
            else if (mMembers.containsKey(val)) {
                mMembers.put(reg, mMembers.get(val));
            }
            if (mClassDefinitions.contains(val) && ((TypeCast) op).isHasCheck()) {
                mClassDefinitions.add(reg);
            }
        }
        else if (op instanceof ObjectMemberAccess) {
            // A member read whose result is a class definition, or a poly made only of class
            // definitions, marks the register as holding class definitions.
            if (resultType instanceof Classdef) {
                mClassDefinitions.add(reg);
            }
            else if (resultType instanceof PolyType) {
                boolean allClasses = true;
                for (Type t : TypeUtils.getTypeList(resultType)) {
                    if (!(t instanceof Classdef)) {
                        allClasses = false;
                    }
                }
                if (allClasses) {
                    mClassDefinitions.add(reg);
                }
            }
            mMembers.put(reg, ((ObjectMemberAccess) op).getMemberVariables());
        }
        else if (mSymbolInfo != null && op instanceof ModuleAccess && mSymbolInfo.getRegister().equals(reg)) {
            // When the symbol info's register value is assigned in a module access,
            // add the symbol context as a reference to the module.
            String name = mSymbolInfo.getSymbol();
            if (!name.equals(((ModuleAccess) op).getModule().getLastModule())) {
                // ModuleAccess is actually a "using as", thus we need to find the context pointing to the imported value.
                MonkeyCSymbolContext ctx = mFunctiondef.getAlias(name);
                if (ctx != null) {
                    Valuedef valuedef = ctx.getValuedef();
                    if (valuedef != null) {
                        mFileContext.addReferencedSymbol(mSymbolInfo.getLocation(), ctx, valuedef.getId());
                    }
                }
            }
            else {
                MonkeyCSymbolContext ctx = addReferencedSymbol(mSymbolInfo, resultType);
                if (resultType instanceof Moduledef) {
                    ctx.addValuedef((Moduledef) resultType);
                }
            }
            mSymbolInfo = null;
        }
        else if (op instanceof InvocationOperation) {
            RegisterValue object = ((InvocationOperation) op).getObject();
            // Second stage of the size tracking. After size() was called on array register a,
            // every invocation result on a maps back to a, so that result == 3 can narrow a by
            // length.
            if (mArraySizeInvokeRegisters.containsKey(object) && mArraySizeInvokeRegisters.get(object) == null) {
                mArraySizeInvokeRegisters.put(reg, object);
            }
        }
        else if (op instanceof ArrayAccess) {
            mMembers.put(reg, ((ArrayAccess) op).getMemberVariables());
        }

        if (op instanceof InfixOperation) {
            InfixOperation infixOperation = (InfixOperation) op;
            PrimitiveValue left = infixOperation.getLeft();
            PrimitiveValue right = infixOperation.getRight();
            InfixOperation.OperationType operation = infixOperation.getOp();
            Boolean isNotEqual = operation == InfixOperation.OperationType.NE;
            Boolean isEqual = operation == InfixOperation.OperationType.EQ;
            Boolean isInstanceOf = operation == InfixOperation.OperationType.ISA;
            Boolean isAnd = operation == InfixOperation.OperationType.AND;
            // == and != create null-narrowing or tuple-length substitutions, and instanceof
            // creates type narrowing. For instanceof against an excluded type, a module
            // substitution for that id is also added, and outside a matching has check that use is
            // an error.
            if (isEqual || isNotEqual || isInstanceOf) {
                List<Substitution> subs = createSubstitutions(left, right, isInstanceOf, isNotEqual, isEqual);
                if (!subs.isEmpty()) {
                    mSubstitutions.put(reg, subs);
                }
                if (isInstanceOf) {
                    Type rightType = getTypeFor(right);
                    if (rightType instanceof ExcludedType) {
                        Substitution moduleSub = new Substitution(rightType.getId());
                        List<Substitution> regSubs = mSubstitutions.get(reg);
                        if (regSubs == null) {
                            mSubstitutions.put(reg, Arrays.asList(moduleSub));
                        }
                        else {
                            regSubs.add(moduleSub);
                        }
                        if (!mControlFlow.includedInHasCheck(rightType.getId())) {
                            String error = "Cannot perform operation 'instanceof' with excluded type '" + getTypeName(rightType) + "'.";
                            addError(ErrorLevel.TYPECHECK_ERROR, error);
                        }
                    }
                }
            }
            else if (isAnd || operation == InfixOperation.OperationType.OR) {
                // and/or combine the substitutions of both operands, and the control flow also
                // receives the operation. The right operand is cast to RegisterValue, so it must
                // be a register here.
                mAndOrRegisters.add(reg);
                List<Substitution> leftSub = mSubstitutions.get(left);
                List<Substitution> rightSub = mSubstitutions.get(right);
                if (leftSub != null || rightSub != null) {
                    mSubstitutions.put(reg, combineSubstitutions(leftSub, rightSub, isAnd));
                }
                mControlFlow.processInfixOperation(reg, operation, left, right, mReferences, getValueFor((RegisterValue) right));
            }
            else if (operation == InfixOperation.OperationType.CANHAZPLZ) {
                Type leftType = getTypeFor(left);
                if (right instanceof RegisterValue) {
                    PrimitiveValue rightValue = getValueFor((RegisterValue) right);
                    if (rightValue instanceof SymbolValue) {
                        // x has :name adds a module substitution for each type of x that declares
                        // the symbol. When none declares it, a substitution for the id of each
                        // type joined with the symbol is still recorded.
                        List<Substitution> x = testHasCheck(leftType, ((SymbolValue) rightValue).getName());
                        if (!x.isEmpty()) {
                            mSubstitutions.put(reg, x);
                        }
                        else {
                            List<Type> types = TypeUtils.getTypeList(leftType);
                            List<Substitution> subs = new ArrayList<Substitution>();
                            for (Type t : types) {
                                NamespaceId hasCheckId = NamespaceId.get(t.getId(), ((SymbolValue) rightValue).getName());
                                subs.add(new Substitution(hasCheckId));
                            }
                            mSubstitutions.put(reg, subs);
                        }
                    }
                }
                mControlFlow.processInfixOperation(reg, operation, left, right, mReferences, getValueFor((RegisterValue) right));
            }
        }
        else if (op instanceof Phi) {
            Phi phiOp = (Phi) op;
            List<RegisterValue> dep = phiOp.getDependencies();
            // A two-dependency phi is an and/or joined through labels. Its dependency
            // substitutions are combined as for an infix and/or.
            if (dep.size() == 2) {
                RegisterValue leftDep = dep.get(0);
                RegisterValue rightDep = dep.get(1);
                List<Substitution> leftSub = mSubstitutions.get(leftDep);
                List<Substitution> rightSub = mSubstitutions.get(rightDep);
                boolean isAnd = phiOp.isAndOperation();
                if (leftSub != null || rightSub != null) {
                    mSubstitutions.put(reg, combineSubstitutions(leftSub, rightSub, isAnd));
                }
                mControlFlow.processInfixOperation(reg,
                        isAnd ? InfixOperation.OperationType.AND : InfixOperation.OperationType.OR, leftDep, rightDep, mReferences, getValueFor(rightDep));
            }
        }
        else if (op instanceof SingleArgumentOperation) {
            // Negation swaps the true and false narrowings of its argument's substitutions.
            if (((SingleArgumentOperation) op).getOp() == InfixOperation.OperationType.NOT) {
                PrimitiveValue arg = ((SingleArgumentOperation) op).getArg();
                if (mSubstitutions.containsKey(arg)) {
                    List<Substitution> subs = mSubstitutions.get(arg);
                    List<Substitution> notSubs = new ArrayList<Substitution>();
                    for (Substitution sub : subs) {
                        notSubs.add(new Substitution(sub.getVariable(), sub.getElseType(), sub.getIfType()));
                    }
                    mSubstitutions.put(reg, notSubs);
                }
                mControlFlow.processNot(reg, arg);
            }
        }
        else if (op instanceof StackOperation) {
            StackOperation stackOp = (StackOperation) op;
            // A duplicated register shares the original's substitution list, or null when there is
            // none.
            if (stackOp.getOperation() == StackOperation.Operation.DUP) {
                mSubstitutions.put(reg, mSubstitutions.get(stackOp.getArgument()));
            }
        }
        return resultType;
    }

    /**
     * Builds narrowings for ==, != and instanceof. The variable side is the left operand when it
     * is a member or local register. For ==/!= the right operand may also be the variable side. A
     * size-result compared with a constant yields only tuple-length narrowings. A comparison with
     * a plain module type yields none. With no variable side found, the result is empty.
     */
    private List<Substitution> createSubstitutions(PrimitiveValue left, PrimitiveValue right,
                                                   boolean isInstanceOf, boolean isNotEqual, boolean isEqual) {
        Set<SubstitutionVariable> variables = new HashSet<SubstitutionVariable>();
        List<Substitution> result = new ArrayList<Substitution>();
        Type variableType = null;
        Type ifType = null;
        PrimitiveValue otherReg = null;

        if (mMembers.containsKey(left)) {
            variables = mMembers.get(left);
            otherReg = right;
        }
        else if (mLocals.containsKey(left)) {
            variables.add(mLocals.get(left));
            variableType = getTypeFor(left);
            otherReg = right;
        }
        else if (!isInstanceOf) {
            if (mMembers.containsKey(right)) {
                variables = mMembers.get(right);
                otherReg = left;
            }
            else if (mLocals.containsKey(right)) {
                variables.add(mLocals.get(right));
                variableType = getTypeFor(right);
                otherReg = left;
            }
        }

        if (isEqual || isNotEqual) {
            result.addAll(getTupleSizeSubstitution(left, right, isNotEqual));
            if (!result.isEmpty()) {
                return result;
            }
        }

        Type nonVariableType = getTypeFor(otherReg);
        if (nonVariableType instanceof Moduledef && !(nonVariableType instanceof Classdef)) {
            // Do not do substitution for module types (e.g. Globals) as we
            // do not want to substitute for "xxxx->foo == null" if foo
            // is declared in the Globals module.
            return result;
        }

        // If type is the overlap of the current type with the other side, and else type is the
        // rest. For x of type Number or Null and x != null, the overlap is Null and the rest
        // Number, then swapped, giving if Number and else Null. For x of type Number and x == null
        // there is no overlap, so the if side is unreachable and else keeps Number.
        for (SubstitutionVariable variable : variables) {
            Type curVarType = variableType;
            if (curVarType == null) {
                curVarType = getAssignmentType(variable);
            }
            ifType = getOverlap(curVarType, nonVariableType);
            Type elseType = null;
            boolean isIfReachable = true;
            boolean isElseReachable = true;

            if (ifType != null) {
                elseType = getDifference(curVarType, nonVariableType);
                if (elseType == null) {
                    isElseReachable = false;
                }
                // For ==/!=, only a comparison against null narrows. A non-null overlap drops the
                // variable, since equal values need not share a single type.
                if (isNotEqual || isEqual) {
                    if (!(ifType instanceof NullType)) {
                        variable = null;
                    }
                    else if (isNotEqual) {
                        ifType = elseType;
                        elseType = new NullType();
                    }
                }
            }
            // otherType and types of variables have no overlap
            else if (isInstanceOf) {
                isIfReachable = false;
                elseType = curVarType;
            }
            else if (nonVariableType instanceof NullType) {
                if (isEqual) {
                    elseType = curVarType;
                    isIfReachable = false;
                }
                else {
                    ifType = curVarType;
                    isElseReachable = false;
                }
            }
            if (variable != null) {
                result.add(new Substitution(variable, new SubstitutionType(ifType, isIfReachable),
                                            new SubstitutionType(elseType, isElseReachable)));
            }
        }
        return result;
    }

    // Builds substitutions for comparing the result of an array size() call against a constant.
    private List<Substitution> getTupleSizeSubstitution(PrimitiveValue left, PrimitiveValue right,
                                                        boolean isNotEqual) {
        // Either operand may be the size() result; the other must be a register holding a constant
        // Number. For arr possibly [A] or [A, B], arr.size() == 2 narrows to [A, B] on the true
        // side and [A] on the false side.
        PrimitiveValue size = null;
        RegisterValue type = mArraySizeInvokeRegisters.get(left);
        if (type != null) {
            if (right instanceof RegisterValue) {
                size = getValueFor((RegisterValue) right);
            }
        }
        else {
            type = mArraySizeInvokeRegisters.get(right);
            if (type != null && left instanceof RegisterValue) {
                size = getValueFor((RegisterValue) left);
            }
        }
        List<Substitution> subs = new ArrayList<Substitution>();
        if (type != null && size instanceof NumberValue) {
            Set<SubstitutionVariable> vars = getSubstitutionVariables(type);
            if (vars != null) {
                for (SubstitutionVariable v : vars) {
                    Substitution sub = getTupleSubstitutions(((NumberValue) size).getValue(), v, isNotEqual);
                    subs.add(sub);
                }
            }
        }
        return subs;
    }

    /**
     * A local gives a new one-element set. A member origin returns the stored set itself, so
     * callers must not change it. null means the register is neither.
     */
    private Set<SubstitutionVariable> getSubstitutionVariables(RegisterValue value) {
        if (mLocals.containsKey(value)) {
            Set<SubstitutionVariable> result = new HashSet<SubstitutionVariable>();
            result.add(mLocals.get(value));
            return result;
        }
        else if (mMembers.containsKey(value)) {
            return mMembers.get(value);
        }
        return null;
    }

    /**
     * Merges operand narrowings for and/or. For the same variable on both sides, and takes the
     * overlap of the if types and a poly of the else types; or takes the overlap of the else types
     * and a poly of the if types. Reachability is combined with and/or in the same way. Module
     * substitutions and variables that appear on one side only are copied over.
     */
    private List<Substitution> combineSubstitutions(List<Substitution> leftSubs, List<Substitution> rightSubs, Boolean isAnd) {

        List<Substitution> combinedSubs = new ArrayList<Substitution>();
        boolean hasRightSub = rightSubs != null;
        boolean hasLeftSub = leftSubs != null;
        if (hasRightSub && hasLeftSub) {
            List<SubstitutionVariable> seenVariables = new ArrayList<SubstitutionVariable>();
            for (Substitution leftSub : leftSubs) {
                if (leftSub.moduleSubstitution()) {
                    combinedSubs.add(leftSub.clone());
                    continue;
                }
                SubstitutionVariable leftVar = leftSub.getVariable();
                for (Substitution rightSub : rightSubs) {
                    if (rightSub.moduleSubstitution()) {
                        continue;
                    }
                    SubstitutionVariable rightVar = rightSub.getVariable();
                    // If we have the same variable substitution on both sides,
                    // make a substitution where the if and else are a comibination
                    // of both.
                    if (leftVar.equals(rightVar)) {
                        SubstitutionType leftIf = leftSub.getIfType();
                        SubstitutionType rightIf = rightSub.getIfType();
                        SubstitutionType leftElse = leftSub.getElseType();
                        SubstitutionType rightElse = rightSub.getElseType();
                        if (isAnd) {
                            Type ifType = getOverlap(leftIf.getType(), rightIf.getType());
                            ArrayList<Type> elseType = new ArrayList<Type>();
                            if (leftElse.getType() != null) {
                                elseType.add(leftElse.getType());
                            }
                            if (rightElse.getType() != null) {
                                elseType.add(rightElse.getType());
                            }
                            boolean ifIsReachable = leftIf.isReachable() && rightIf.isReachable();
                            boolean isElseReachable = leftElse.isReachable() || rightElse.isReachable();
                            combinedSubs.add(new Substitution(leftVar, new SubstitutionType(ifType, ifIsReachable),
                                                              new SubstitutionType(new PolyType(NamespaceId.UNKNOWN, elseType), isElseReachable)));
                        }
                        else {
                            Type elseType = getOverlap(leftElse.getType(), rightElse.getType());
                            ArrayList<Type> ifType = new ArrayList<Type>();
                            if (leftIf.getType() != null) {
                                ifType.add(leftIf.getType());
                            }
                            if (rightIf.getType() != null) {
                                ifType.add(rightIf.getType());
                            }
                            boolean isElseReachable = leftElse.isReachable() && rightElse.isReachable();
                            boolean isIfReachable = leftIf.isReachable() || rightIf.isReachable();
                            combinedSubs.add(new Substitution(leftVar, new SubstitutionType(new PolyType(NamespaceId.UNKNOWN, ifType), isIfReachable),
                                             new SubstitutionType(elseType, isElseReachable)));
                        }
                        seenVariables.add(leftVar);
                    }
                    else {
                        combinedSubs.add(leftSub.clone());
                    }
                }
            }
            for (Substitution rightSub : rightSubs) {
                if (rightSub.moduleSubstitution()) {
                    combinedSubs.add(rightSub.clone());
                    continue;
                }
                // combine the rightSubs
                if (!seenVariables.contains(rightSub.getVariable())) {
                    combinedSubs.add(rightSub.clone());
                }
            }
        }
        else {
            if (hasLeftSub) {
                for (Substitution leftSub : leftSubs) {
                    Substitution sub = leftSub.clone();
                    sub.clearReachable(isAnd);
                    combinedSubs.add(sub);
                }
            }
            if (hasRightSub) {
                for (Substitution rightSub : rightSubs) {
                    Substitution sub = rightSub.clone();
                    sub.clearReachable(isAnd);
                    combinedSubs.add(sub);
                }
            }
        }

        // Marks which sub types branch is unreachable.
        if (combinedSubs.size() > 1 || !hasRightSub || !hasLeftSub) {
            for (Substitution sub : combinedSubs) {
                sub.clearReachable(isAnd);
                if (isAnd) {
                    sub.clearElse();
                }
                else {
                    sub.clearIf();
                }
            }
        }
        return combinedSubs;
    }

    /**
     * Keeps the narrower type of every compatible pair. b accepting a keeps a, otherwise a
     * accepting b keeps b. For a of Number or Null and b of Null the result is Null. A null
     * argument or no compatible pair gives null.
     */
    private Type getOverlap(Type a, Type b) {
        if (a == null || b == null) {
            return null;
        }
        List<Type> aTypes = TypeUtils.getTypeList(a);
        List<Type> bTypes = TypeUtils.getTypeList(b);
        List<Type> overlap = new ArrayList<Type>();
        for (Type aType : aTypes) {
            for (Type bType : bTypes) {
                if (bType.instanceOf(mNamespace, aType) == YES) {
                    if (!overlap.contains(aType)) {
                        overlap.add(aType);
                    }
                }
                else if (aType.instanceOf(mNamespace, bType) == YES) {
                    if (!overlap.contains(bType)) {
                        overlap.add(bType);
                    }
                }
            }
        }
        switch (overlap.size()) {
            case 0: return null;
            case 1: return overlap.get(0);
            default: return new PolyType(NamespaceId.UNKNOWN, overlap);
        }
    }

    /**
     * Keeps each member of a that some member of b does not accept, checked pair by pair. For a of
     * Number or Null and b of Null, Number is kept and Null dropped, giving Number. Returns null
     * when nothing remains.
     */
    private Type getDifference(Type a, Type b) {
        List<Type> aTypes = TypeUtils.getTypeList(a);
        List<Type> bTypes = TypeUtils.getTypeList(b);
        List<Type> difference = new ArrayList<Type>();
        for (Type aType : aTypes) {
            for (Type bType : bTypes) {
                if (bType.instanceOf(mNamespace, aType) != YES) {
                    difference.add(aType);
                }
            }
        }
        switch (difference.size()) {
            case 0: return null;
            case 1: return difference.get(0);
            default: return new PolyType(NamespaceId.UNKNOWN, difference);
        }
    }

    /**
     * Splits a variable's assignments by tuple length. Poly members are expanded through the work
     * list. Tuples of exactly the compared size go to the if side, other tuples to the else side,
     * and non-tuple types to both. For [Tuple(2), Tuple(3), Null] and size 2, the result is if
     * [Tuple(2), Null] and else [Tuple(3), Null]. An empty side is unreachable, and != swaps the
     * sides.
     */
    private Substitution getTupleSubstitutions(Number size, SubstitutionVariable var, boolean negate) {
        int sizeInt = size.intValue();
        List<Type> types = mControlFlow.getAssignments(var);
        List<Type> aTypes = new ArrayList<Type>();
        List<Type> bTypes = new ArrayList<Type>();
        while (!types.isEmpty()) {
            Type t = types.remove(0);
            if (t instanceof TupleType) {
                int tSize = ((TupleType) t).getSize();
                if (tSize == sizeInt) {
                   aTypes.add(t);
                }
                else {
                   bTypes.add(t);
                }
            }
            else if (t instanceof PolyType) {
                types.addAll(((PolyType) t).getAllTypes());
            }
            else {
                aTypes.add(t);
                bTypes.add(t);
            }
        }
        Type aType = null;
        boolean isAReachable = true;
        switch (aTypes.size()) {
            case 0:
                aType = null;
                isAReachable = false;
                break;
            case 1:
                aType = aTypes.get(0);
                break;
            default:
                aType = new PolyType(NamespaceId.UNKNOWN, aTypes);
                break;
        }
        Type bType = null;
        boolean isBReachable = true;
        switch (bTypes.size()) {
            case 0:
                bType = null;
                isBReachable = false;
                break;
            case 1:
                bType = bTypes.get(0);
                break;
            default:
                bType = new PolyType(NamespaceId.UNKNOWN, bTypes);
                break;
        }
        SubstitutionType aSub = new SubstitutionType(aType, isAReachable);
        SubstitutionType bSub = new SubstitutionType(bType, isBReachable);
        if (negate) {
            return new Substitution(var, bSub, aSub);
        }
        return new Substitution(var, aSub, bSub);
    }

    //---------------------------------------------------------------------------------
    // ObjectMemberAccess
    //---------------------------------------------------------------------------------
    private Type test(ObjectMemberAccess node) {
        RegisterValue objectRegister = node.getObject();
        return testMemberAccess(getTypeFor(objectRegister), node.getSymbol(), objectRegister, isObject(objectRegister), node);
    }

    /**
     * A symbol known to the namespace is valid. For barrel builds, a symbol is also valid when
     * every candidate type is an interface declaring it; an empty candidate list therefore passes.
     * In any other app type the symbol is invalid.
     */
    private boolean isSymbolValid(String symbol, List<Type> types) {
        if (mNamespace.isSymbolValid(symbol)) {
            return true;
        }
        // For barrels we need to make sure that the symbol is on all the interfaces.
        if (mContext.getAppType() != AppType.BARREL) {
            return false;
        }
        for (Type t : types) {
            if (!(t instanceof InterfaceType) || !((InterfaceType) t).getMembers().containsKey(symbol)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Types obj.symbol for each included type of the object. It records language-server
     * references, warns about deprecated Toybox members, and rejects direct access to background
     * or glance Rez modules. Member variables read their narrowed current type, and init functions
     * also check that the member is initialized. An unknown symbol may still resolve to an
     * excluded member, with ANY as the fallback.
     */
    private Type testMemberAccess(Type objectType, PrimitiveValue symbol, RegisterValue objectReg,
                                  boolean isObject, Substitutable node) {

        if (objectType instanceof UninitializedType) {
            addError(ErrorLevel.ERROR, "Cannot get value of uninitialized variable.");
        }
        else if (objectType == null) {
            addError(ErrorLevel.TYPECHECK_WARNING, "Cannot determine type for parent.");
            objectType = ANY;
        }
        if (symbol instanceof SymbolValue) {
            String key = ((SymbolValue) symbol).getName();
            List<Type> types = getIncludedTypeList(objectType);
            if (!isSymbolValid(key, types)) {
                Type result = findExcludedMember(objectType, key, objectReg);
                if (result == null) {
                    result = ANY;
                }
                if (mSymbolInfo != null && !mSymbolInfo.isConstant()) {
                    MonkeyCSymbolContext symbolCtx = new MonkeyCSymbolContext(mSymbolInfo.getSymbol(), result);
                    mFileContext.addReferencedSymbol(mSymbolInfo.getLocation(), symbolCtx,
                                                     NamespaceId.get(objectType.getId(), key));
                    mSymbolInfo = null;
                }
                return result;
            }
            else if (!(objectType instanceof Any)) {
                MonkeyCSymbolContext symbolCtx = null;
                Location symbolPos = null;
                if (mSymbolInfo != null && !mSymbolInfo.isConstant()) {
                    symbolCtx = new MonkeyCSymbolContext(mSymbolInfo.getSymbol());
                    symbolPos = mSymbolInfo.getLocation();
                    mSymbolInfo = null;
                }
                if (types.isEmpty()) {
                    addError(ErrorLevel.ERROR, "Type '" + getTypeName(objectType) + "' is excluded.");
                    return ANY;
                }
                List<Type> results = new ArrayList<Type>();
                // Reading the superclass symbol on the superclass type returns the superclass type
                // itself.
                if (key.equals(mSuperClassSymbol) && objectType.equals(mSuperClass)) {
                    return mSuperClass;
                }
                List<String> lookupWarnings = new ArrayList<String>();
                List<String> permissionErrors = new ArrayList<String>();
                int numResults = 0;
                for (Type objectTypeToTest : types) {
                    Namespace.SymbolLookupResult lookupResult = findSymbolOnSingleType(objectTypeToTest, (SymbolValue) symbol,
                                                                                       isObject, objectReg, permissionErrors);
                    List<Type> lookupTypes = lookupResult.getTypes();
                    numResults += lookupTypes.size();
                    // A lookup that fails on one member of a poly is not an error yet. The message
                    // is kept and reported as a warning only if some other member resolves. If
                    // none does, a single error is reported below.
                    if (lookupResult.hasUnknownResult()) {
                        Type found = findExcludedMember(objectTypeToTest, key, objectReg);
                        if (found == null) {
                            String type = "type";
                            if (!isObject && !objectTypeToTest.getId().equals(mSelf.getId()) &&
                                !mNamespace.isSuperClass(objectTypeToTest, mSelf, mIsStatic)) {
                                type = "class definition";
                            }
                            String message = String.format("Cannot find symbol '%s' on %s '%s'.", symbol, type,
                                                           getTypeName(objectTypeToTest));
                            lookupWarnings.add(message);
                            continue;
                        }
                        else {
                            lookupTypes.add(found);
                        }
                    }
                    for (Type found : lookupTypes) {
                        NamespaceId foundId = found.getId();
                        if (symbolCtx != null && found instanceof Valuedef) {
                            symbolCtx.addValuedef((Valuedef) found);
                            symbolCtx.addParentId(mFunctionId);
                            mFileContext.addReferencedSymbol(symbolPos, symbolCtx, foundId);
                        }
                        if (!mContext.processingApi() &&
                            foundId != null &&
                            foundId.startsWith(NamespaceId.TOYBOX) &&
                            PropertiesHandler.isDeprecated(found.getProperties())) {
                            String message = String.format("'%s' is deprecated.", foundId);
                            addError(ErrorLevel.WARNING, message);
                        }
                        else if (!mInRezModule) {
                            RezModuleHandler rezHandler = mContext.getRezHandler();
                            // Accessing a background or glance Rez id from outside a resource
                            // module is an error. The suggested replacement is the Rez module
                            // beside the id's parent when the id has exactly three segments, and
                            // NamespaceId.REZ otherwise.
                            if (rezHandler.getBackgroundRezIds().contains(foundId) ||
                                rezHandler.getGlanceRezIds().contains(foundId)) {
                                NamespaceId validId = NamespaceId.REZ;
                                if (foundId.getModules().size() == 3) {
                                    validId = NamespaceId.get(foundId.getParent(), "Rez");
                                }
                                String message = String.format("Cannot access module '%s'. Use '%s' instead.", foundId, validId);
                                addError(ErrorLevel.ERROR, message);
                            }
                        }
                        // For variables, use the current assignment type (or the declared type)
                        // of the member rather than its definition.
                        if (found instanceof Variabledef) {
                            Variabledef memberdef = (Variabledef) found;
                            NamespaceId memberId = memberdef.getId();
                            if (objectType.equals(mSelf) && memberdef.getVisibility() == Valuedef.Visibility.PRIVATE) {
                                mVisitedPrivateVars.add(key);
                            }
                            Type memberType = null;
                            // Substitutable members read their current path type, which includes
                            // narrowing, and the node records the member so later comparisons on
                            // the result can narrow it. Otherwise the declared type is used.
                            if (isSubstitutableVar(memberdef, objectReg)) {
                                SubstitutionVariable v = new SubstitutionVariable(memberdef);
                                node.addMemberVariable(v);
                                memberType = getAssignmentType(v);
                            }
                            if (memberType == null) {
                                memberType = memberdef.getType();
                            }
                            // Check to see if the member is initialized here. Members with an initial
                            // value are skipped.  Also note if any path does not initialize the member,
                            // the access is checked.
                            if (mControlFlow.isReachable() &&
                                mIsInit &&
                                memberId != null &&
                                memberId.getParent().equals(mSelf.getId()) &&
                                memberdef.getInitialValue() == null &&
                                mIsStatic == memberdef.isStatic()) {
                                ArrayList<Type> assignments = mControlFlow.getInitAssignmentsForMember(memberId);
                                boolean check = assignments.size() == 0;
                                if (!check) {
                                    for (Type type : assignments) {
                                        if (type instanceof UninitializedType) {
                                            check = true;
                                        }
                                    }
                                }
                                if (check) {
                                    if (PropertiesHandler.isValueInitialized(memberdef.getProperties())) {
                                        // If the symbol has the @initialized property then skip the check.
                                    }
                                    else {
                                        List<Type> memberTypes = TypeUtils.getTypeList(memberType);
                                        boolean isInitialized = false;
                                        boolean initializedInInit = false;
                                        if (mInitInitializedMembers != null &&
                                            mInitInitializedMembers.containsKey(memberId)) {
                                            isInitialized = true;
                                            NamespaceId functionId = mInitInitializedMembers.get(memberId);
                                            if (!functionId.getLastModule().equals("initialize")) {
                                                initializedInInit = true;
                                            }
                                        }
                                        boolean isInitialize = mIsClass && mFunctionId.getLastModule().equals("initialize");
                                        boolean containsNull = false;
                                        boolean containsAny = false;
                                        for (Type type : memberTypes) {
                                            if (type instanceof NullType) {
                                                containsNull = true;
                                            }
                                            else if (type instanceof Any) {
                                                containsAny = true;
                                            }
                                        }
                                        // Check that either member is not initialized set, or
                                        // member is initialized prior to this function and this
                                        // function is initialize, or member is initialized in
                                        // this function and this function is not initialize.
                                        // Note, if containsNull is true the member can be null and does not need
                                        // to be initialized. Also, if containsAny then do not do the test because
                                        // we don't know the type of the member.
                                        if (!containsNull &&
                                            !containsAny &&
                                            (!isInitialized ||
                                             (initializedInInit && !isInitialize) ||
                                             (!initializedInInit && isInitialize))) {
                                            // A possibly uninitialized member read is an error in
                                            // classes and only a warning in modules.
                                            ErrorLevel level = ErrorLevel.WARNING;
                                            if (mIsClass) {
                                                level = ErrorLevel.ERROR;
                                            }
                                            String message = String.format("Trying to access member '%s', which may not be initialized.",
                                                                            memberId.toString());
                                            addError(level, message);
                                        }
                                    }
                                }
                            }
                            if (memberType != null) {
                                // A named enum member reads as an EnumValueType carrying its enum,
                                // its type and its constant value. A class-definition type reads
                                // as an instance of that class, also inside a poly.
                                if (memberdef.isNamedEnum()) {
                                    PrimitiveValue initialValue = memberdef.getInitialValue();
                                    found = new EnumValueType(memberdef.getEnumType(), memberType, initialValue);
                                }
                                else {
                                    if (memberType instanceof Classdef) {
                                        found = new ObjectInstance(memberType.getId());
                                    }
                                    else if (memberType instanceof PolyType) {
                                        List<Type> t = new ArrayList<Type>();
                                        for (Type aType : TypeUtils.getTypeList(memberType)) {
                                            if (aType instanceof Classdef) {
                                                t.add(new ObjectInstance(aType.getId()));
                                            }
                                            else {
                                                t.add(aType);
                                            }
                                        }
                                        found = new PolyType(NamespaceId.UNKNOWN, t);
                                    }
                                    else {
                                        found = memberType;
                                    }
                                }
                            }
                        }
                        if (!results.contains(found)) {
                            results.add(found);
                        }
                    }
                }
                Type result = null;
                switch (results.size()) {
                    // No result from any candidate gives one error. The wording says "class
                    // definition" when the object is not an instance, not self and not a
                    // superclass of self.
                    case 0:
                        String type = "type";
                        if (!isObject && !objectType.getId().equals(mSelf.getId()) &&
                            !mNamespace.isSuperClass(objectType, mSelf, mIsStatic)) {
                            type = "class definition";
                        }
                        String error = String.format("Cannot find symbol '%s' on %s '%s'.", symbol, type,
                                                     getTypeName(objectType));
                        addError(ErrorLevel.TYPECHECK_ERROR, error);
                        result = ANY;
                        break;
                    case 1:
                        for (String message : lookupWarnings) {
                            addError(ErrorLevel.TYPECHECK_WARNING, message);
                        }
                        result = results.get(0);
                        break;
                    default:
                        for (String message : lookupWarnings) {
                            addError(ErrorLevel.TYPECHECK_WARNING, message);
                        }
                        result = new PolyType(NamespaceId.UNKNOWN, results);
                        break;
                }
                // Permission errors are reported only when every candidate found needed one.
                emitPermissionErrors(permissionErrors, numResults);
                if (symbolCtx != null) {
                    symbolCtx.setType(result);
                }
                return result;
            }
        }
        else {
            addError(ErrorLevel.TYPECHECK_ERROR, "Cannot find symbol '" + symbol + "' on type '" + getTypeName(objectType) + "'.");
        }
        // Non-symbol keys and Any objects end here, and any pending symbol is discarded.
        mSymbolInfo = null;
        return ANY;
    }

    //---------------------------------------------------------------------------------
    // ObjectMemberAssignment
    //---------------------------------------------------------------------------------
    private Type test(ObjectMemberAssignment node) {
        // Get the left and right registers and determine their types.
        RegisterValue objectRegister = node.getObject();
        return testMemberAssignment(getTypeFor(objectRegister), node.getSymbol(), node.getValue(),
                                    isObject(objectRegister), objectRegister);
    }

    /**
     * Checks obj.symbol = value against each included type of the object. Per member it enforces
     * const, rejects function, module and class definitions as values, and records the new value
     * type for narrowing. YES accepts the assignment and MAYBE warns. NO is reported only when no
     * candidate accepted it, otherwise as a warning. Unknown symbols on excluded types are allowed
     * inside has checks. Returns ANY.
     */
    private Type testMemberAssignment(Type objectType, PrimitiveValue symbol, PrimitiveValue valueRegister,
                                      boolean isObject, RegisterValue objectReg) {
        if (objectType instanceof UninitializedType) {
            addError(ErrorLevel.ERROR, "Cannot get value of uninitialized variable.");
        }
        if (symbol instanceof SymbolValue) {
            String key = ((SymbolValue) symbol).getName();
            List<Type> types = getIncludedTypeList(objectType);
            if (isSymbolValid(key, types)) {
                if (!(objectType instanceof Any)) {
                    Type memberType = new Any();
                    Type valueType = getTypeFor(valueRegister);
                    MonkeyCSymbolContext symbolCtx = null;
                    Location symbolPos = null;
                    List<Type> symbolTypes = new ArrayList<Type>();
                    if (mSymbolInfo != null && !mSymbolInfo.isConstant()) {
                        symbolCtx = new MonkeyCSymbolContext(mSymbolInfo.getSymbol());
                        symbolPos = mSymbolInfo.getLocation();
                        mSymbolInfo = null;
                    }
                    if (types.isEmpty()) {
                        addError(ErrorLevel.ERROR, "Type '" + getTypeName(objectType) + "' is excluded.");
                        return ANY;
                    }
                    boolean assigned = false;
                    List<String> lookupWarnings = new ArrayList<String>();
                    List<String> invalidTypeWarnings = new ArrayList<String>();
                    List<String> permissionErrors = new ArrayList<String>();
                    int numTypes = 0;
                    // Look up each type and determine if the assignment is appropriate.
                    for (Type objectTypeToTest : types) {
                        // The final true marks a member assignment. In "<init>", assignments
                        // through self are then looked up through the parent instead of the self
                        // scope.
                        Namespace.SymbolLookupResult lookupResult = findSymbolOnSingleType(objectTypeToTest, (SymbolValue) symbol,
                                                                                           isObject, objectReg, permissionErrors, true);
                        List<Type> lookupTypes = lookupResult.getTypes();
                        numTypes += lookupTypes.size();
                        if (lookupResult.hasUnknownResult()) {
                            Type found = findExcludedMember(objectTypeToTest, key, null);
                            if (found == null) {
                                String type = "type";
                                if (!isObject && !objectTypeToTest.getId().equals(mSelf.getId()) &&
                                    !mNamespace.isSuperClass(objectTypeToTest, mSelf, mIsStatic)) {
                                    type = "class definition";
                                }
                                String message = String.format("Cannot find symbol '%s' on %s '%s'.", symbol, type,
                                                               getTypeName(objectTypeToTest));
                                lookupWarnings.add(message);
                                continue;
                            }
                            else {
                                lookupTypes.add(found);
                            }
                        }
                        for (Type found : lookupTypes) {
                            NamespaceId foundId = found.getId();
                            if (symbolCtx != null && found instanceof Valuedef) {
                                symbolCtx.addValuedef((Valuedef) found);
                                mFileContext.addReferencedSymbol(symbolPos, symbolCtx, foundId);
                                if (found instanceof Variabledef) {
                                    symbolTypes.add(((Variabledef) found).getType());
                                }
                                else {
                                    symbolTypes.add(found);
                                }
                            }
                            if (!mContext.processingApi() &&
                                foundId != null &&
                                foundId.startsWith(NamespaceId.TOYBOX) &&
                                PropertiesHandler.isDeprecated(found.getProperties())) {
                                String message = String.format("'%s' is deprecated.", foundId);
                                addError(ErrorLevel.WARNING, message);
                            }
                            if (found instanceof Variabledef) {
                                Variabledef memberdef = (Variabledef) found;
                                memberType = memberdef.getType();
                                SubstitutionVariable var = null;
                                if (isSubstitutableVar(memberdef, objectReg)) {
                                    var = new SubstitutionVariable(memberdef);
                                }
                                // A const member can only be assigned in "<init>". Anywhere else
                                // this is an error.
                                if (memberdef.isConstVal() && !mFunctionId.getLastModule().equals("<init>")) {
                                    addError(ErrorLevel.ERROR, "Cannot assign value to const '" + getTypeName(memberdef) + "'.");
                                }
                                // In "<init>", every pending symbol from this initializer is
                                // attached to the member being assigned, invokes are attributed to
                                // it, and the pending map is cleared for the next member.
                                if (mFunctionId.getLastModule().equals("<init>") && mFileContext != null) {
                                    NamespaceId memberId = memberdef.getId();
                                    for (SymbolInfo info : mSymbolInfoReg.values()) {
                                        MonkeyCSymbolContext ctx = mFileContext.getMonkeyCSymbolContext(info.getLocation());
                                        if (ctx != null) {
                                            ctx.addParentId(memberId);
                                        }
                                    }
                                    mFileContext.addMemberIdToInvokes(mFunctionId, memberId);
                                    mSymbolInfoReg.clear();
                                }
                                boolean isValueModule = valueType instanceof Moduledef &&
                                                        !(valueType instanceof Classdef);
                                if (valueType instanceof Functiondef) {
                                    String errorFormat = "Cannot assign function definition '%s' to member variable '%s'. Consider using a 'Toybox.Lang.Method' object.";
                                    addError(ErrorLevel.TYPECHECK_ERROR, String.format(errorFormat, getTypeName(valueType),
                                                                                       key));
                                }
                                // Module and class definitions cannot be assigned to member variables.
                                else if (isValueModule || mClassDefinitions.contains(valueRegister)) {
                                    if (!(memberType instanceof Any)) {
                                        boolean isMemberModule = false;
                                        if (memberType instanceof ObjectInstance) {
                                            Type type = mNamespace.find(memberType.getId());
                                            if (type != null && type instanceof Moduledef && !(type instanceof Classdef)) {
                                                isMemberModule = true;
                                            }
                                        }
                                        else if (memberType instanceof PolyType) {
                                            PolyType poly = (PolyType) memberType;
                                            for (Type t : poly.getAllTypes()) {
                                                if (t instanceof ObjectInstance) {
                                                    Type type = mNamespace.find(t.getId());
                                                    if (type != null && type instanceof Moduledef && !(type instanceof Classdef)) {
                                                        isMemberModule = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        String memberTypeStr = null;
                                        if (isMemberModule) {
                                            memberTypeStr = String.format("unrecognized type '%s'", getTypeName(memberType));
                                        }
                                        else {
                                            memberTypeStr = String.format("type '%s'", getTypeName(memberType));
                                        }
                                        String error;
                                        if (isValueModule) {
                                            String errorFormat = "Cannot assign module definition '%s' to member variable '%s' of %s.";
                                            error = String.format(errorFormat, getTypeName(valueType), getTypeName(memberdef),
                                                                  memberTypeStr);
                                        }
                                        else {
                                            String errorFormat = "Cannot assign class definition '%s' to member variable '%s' of %s.";
                                            error = String.format(errorFormat, getTypeName(valueType), getTypeName(memberdef),
                                                                  memberTypeStr);
                                            if (memberType.instanceOf(mNamespace, valueType) == Type.QuantumResult.YES) {
                                                // An instance of the class would match the member type.
                                                error += " Try instantiating the class.";
                                            }
                                        }
                                        addError(ErrorLevel.TYPECHECK_ERROR, error);

                                        if (mFunctionId.getLastModule().equals("<init>")) {
                                            memberdef.setType(ANY);
                                        }
                                    }
                                    assigned = true;
                                    if (var != null) {
                                        mControlFlow.addAssignment(var, ANY);
                                    }
                                    continue;
                                }
                                if (var != null) {
                                    mControlFlow.addAssignment(var, valueType);
                                }
                            }
                            // A Void value skips the compatibility test. The member still counts
                            // as unassigned unless another candidate accepts it.
                            if (valueType instanceof VoidType) {
                                continue;
                            }
                            // Untyped members accept anything. Function definitions were already
                            // reported above, so no further test is made.
                            if (memberType instanceof Any ||
                                valueType instanceof Functiondef) {
                                assigned = true;
                                continue;
                            }
                            // NO is kept in invalidTypeWarnings and MAYBE is warned at once. The
                            // message says "non-poly type" when a poly value goes to a non-poly
                            // member and "poly type" when the member is poly. Named types whose
                            // definitions are polys count as polys.
                            Type.QuantumResult testResult = memberType.instanceOf(mNamespace, valueType);
                            boolean isNo = false;
                            switch (testResult) {
                                case YES:
                                    assigned = true;
                                    break;
                                case NO:
                                    isNo = true;
                                    // fall through
                                case MAYBE:
                                    valueType = getPrettyType(valueType);
                                    boolean isValuePolyType = valueType instanceof PolyType;
                                    if (!isValuePolyType && valueType instanceof ObjectInstance) {
                                        Type type = mNamespace.find(valueType.getId());
                                        if (type != null && type instanceof PolyType) {
                                            isValuePolyType = true;
                                        }
                                    }
                                    memberType = getPrettyType(memberType);
                                    boolean isMemberPolyType = memberType instanceof PolyType;
                                    if (!isMemberPolyType && memberType instanceof ObjectInstance) {
                                        Type type = mNamespace.find(memberType.getId());
                                        if (type != null && type instanceof PolyType) {
                                            isMemberPolyType = true;
                                        }
                                    }
                                    String warning = "Assigned value type '" + getTypeName(valueType) + "' " +
                                                      "to member '" + getTypeName(found) + "' of %s " +
                                                      "'" + getTypeName(memberType) + "'.";
                                    if (isValuePolyType && !isMemberPolyType) {
                                        warning = String.format(warning, "non-poly type");
                                    }
                                    else if (isMemberPolyType) {
                                        warning = String.format(  warning, "poly type");
                                    }
                                    else {
                                        warning = String.format(  warning, "type");
                                    }
                                    if (isNo) {
                                        invalidTypeWarnings.add(warning);
                                    }
                                    else {
                                        addError(ErrorLevel.TYPECHECK_WARNING, warning);
                                        assigned = true;
                                    }
                                    break;
                            }
                        }
                    }
                    // When no candidate accepted the value, a single error is given. It says the
                    // symbol was not found when every candidate failed lookup, and otherwise that
                    // the value cannot be assigned.
                    if (!assigned) {
                        String error;
                        if (lookupWarnings.size() == types.size()) {
                            String type = "type";
                            if (!isObject && !objectType.getId().equals(mSelf.getId()) &&
                                !mNamespace.isSuperClass(objectType, mSelf, mIsStatic)) {
                                type = "class definition";
                            }
                            error = String.format("Cannot find symbol '%s' on %s '%s'.", symbol, type,
                                                  getTypeName(objectType));
                        }
                        else {
                            error = "Cannot assign value '" + getTypeName(valueType) + "' to member '" + symbol + "'.";
                        }
                        addError(ErrorLevel.TYPECHECK_ERROR, error);
                    }
                    else {
                        for (String message : lookupWarnings) {
                            addError(ErrorLevel.TYPECHECK_WARNING, message);
                        }
                        for (String message : invalidTypeWarnings) {
                            addError(ErrorLevel.TYPECHECK_WARNING, message);
                        }
                    }
                    emitPermissionErrors(permissionErrors, numTypes);
                    // The language-server type of the assigned symbol is the union of the declared
                    // types of the members it resolved to, or ANY when none were recorded.
                    if (symbolCtx != null) {
                        Type result = null;
                        switch (symbolTypes.size()) {
                            case 0:
                                result = ANY;
                                break;
                            case 1:
                                result = symbolTypes.get(0);
                                break;
                            default:
                                result = new PolyType(NamespaceId.UNKNOWN, symbolTypes);
                                break;
                        }
                        symbolCtx.setType(result);
                    }
                }
            }
            else if (objectType instanceof ExcludedType) {
                if (!mControlFlow.includedInHasCheck(objectType.getId())) {
                    addError(ErrorLevel.ERROR, "Cannot assign excluded type '" + getTypeName(objectType) + "'.");
                }
                if (mSymbolInfo != null && !mSymbolInfo.isConstant()) {
                    addReferencedSymbol(mSymbolInfo, objectType);
                    mSymbolInfo = null;
                }
            }
        }
        else {
            addError(ErrorLevel.TYPECHECK_ERROR, "Cannot find symbol '" + symbol + "' on type '" + getTypeName(objectType) + "'.");
        }
        mSymbolInfo = null;
        return ANY;
    }

    /**
     * A non-static class member is narrowed only when reached through self: the Self value, a
     * register holding Self, or a register typed as this function's self instance. Statics, module
     * variables and other non-class members are always narrowable. A member of another object may
     * be different storage that this path does not track.
     */
    private boolean isSubstitutableVar(Variabledef memberdef, RegisterValue objectReg) {
        if (!memberdef.isStatic() && memberdef.isClassMember()) {
            if (objectReg instanceof Self) {
                return true;
            }
            else if (getValueFor(objectReg) instanceof Self) {
                return true;
            }
            else if (getTypeFor(objectReg) == mSelf) {
                return true;
            }
            return false;
        }
        return true;
    }

    //---------------------------------------------------------------------------------
    // Return
    //---------------------------------------------------------------------------------
    private Type test(Return node) {
        Functiondef functiondef = (Functiondef) mNamespace.find(mFunctionId);
        Type returnType = functiondef.getReturnType();
        Type opType = getTypeFor(node.getReturnValue());
        // For an untyped function, return 1 followed later by a bare return moves RETURN_UNKNOWN
        // to RETURN_VALUE and then to RETURN_VALUE_NO_VALUE, which the end-of-function check
        // reports.
        if (returnType instanceof Any) {
            switch (mReturnType) {
                case RETURN_UNKNOWN:
                    mReturnType = opType == null ? ReturnType.RETURN_NO_VALUE : ReturnType.RETURN_VALUE;
                    break;
                case RETURN_NO_VALUE:
                    if (opType != null) {
                        mReturnType = ReturnType.RETURN_VALUE_NO_VALUE;
                    }
                    break;
                case RETURN_VALUE:
                    if (opType == null) {
                        mReturnType = ReturnType.RETURN_VALUE_NO_VALUE;
                    }
                    break;
                default:
                    break;
            }
        }
        else {
            boolean error = false;
            if (returnType instanceof VoidType) {
                if (opType != null) {
                    error = true;
                }
            }
            else {
                Type.QuantumResult typeMatch = returnType.instanceOf(mNamespace, opType, true);
                if (typeMatch == Type.QuantumResult.NO) {
                    error = true;
                }
                else if (typeMatch == Type.QuantumResult.MAYBE) {
                    String warning = String.format("Object of type '%s' does not match return type '%s'.",
                                                   getTypeName(opType), getTypeName(returnType));
                    addError(ErrorLevel.TYPECHECK_WARNING, warning);
                }
            }
            if (error) {
                String errorMsg = null;
                if (opType == null) {
                    errorMsg = String.format("Return with no value does not match return type '%s'.", getTypeName(returnType));
                }
                else {
                    errorMsg = String.format("Object of type '%s' does not match return type '%s'.",
                                                getTypeName(opType), getTypeName(returnType));
                }
                addError(ErrorLevel.TYPECHECK_ERROR, errorMsg);
            }
            else if (mFunctionId.getLastModule().equals("getInitialView") &&
                mContext.getAppType() == AppType.WATCH_FACE) {
                // Make sure that one page of return type is a WatchFace.
                for (NamespaceId entryPoint : mEntryPoints) {
                    if (mFunctionId.getParent().equals(entryPoint) && returnType instanceof PolyType) {
                        Type watchFaceView = mNamespace.find(NamespaceId.WATCHUI_WATCHFACE);
                        Type modifiedReturnType = ((PolyType) returnType).cloneWithUpdatedTuple(TupleType.TUPLE_SET,
                                                                                                watchFaceView,
                                                                                                new NumberValue(0),
                                                                                                null);
                        if (modifiedReturnType.instanceOf(mNamespace, opType) == Type.QuantumResult.NO) {
                            String errorMsg = String.format("Object of type '%s' does not match return type '%s' for app type '%s'.",
                                                            getTypeName(opType), modifiedReturnType,
                                                            AppType.WATCH_FACE.getXmlAppType());
                            addError(ErrorLevel.TYPECHECK_WARNING, errorMsg);
                        }
                    }
                }
            }
        }
        // The initialized-member set must be recorded before processReturn ends the path, while
        // this path's assignments are still visible.
        doInitializedMembersCheck();
        mNamespace.clearTemporarySymbols();
        mControlFlow.processReturn();
        return opType;
    }

    //---------------------------------------------------------------------------------
    // StackOperation
    //---------------------------------------------------------------------------------
    private Type test(StackOperation node) {
        if (node.getOperation() == StackOperation.Operation.DUP) {
            RegisterValue reg = node.getArgument();
            return getTypeFor(reg);
        }
        return UNINITIALIZED_TYPE;
    }

    //---------------------------------------------------------------------------------
    // InfixOperation
    //---------------------------------------------------------------------------------
    private Type test(InfixOperation node) {
        // Determine the test types.
        InfixOperation.OperationType op = node.getOp();
        PrimitiveValue rightVal = node.getRight();
        Type typeA = getTypeFor(node.getLeft());
        Type typeB = getTypeFor(rightVal);
        return testInfixOperation(op, typeA, typeB, rightVal);
    }

    private Type testInfixOperation(InfixOperation.OperationType op, Type typeA, Type typeB) {
        return testInfixOperation(op, typeA, typeB, null);
    }

    /**
     * ExpressionTypeTest computes the result type for the device version. A null result means no
     * combination is valid, which is an error, and gives ANY. Individual invalid type pairs become
     * warnings. For instanceof, the right side must also be a class-definition register or an
     * excluded type. Phi callers pass a null right value, which is never a class-definition
     * register.
     */
    private Type testInfixOperation(InfixOperation.OperationType op, Type typeA, Type typeB, PrimitiveValue rightVal) {
        ExpressionTypeTest tester = new ExpressionTypeTest();
        List<ExpressionTypeTest.Error> errors = new ArrayList<ExpressionTypeTest.Error>();
        Type c = tester.getTypeFor(op, typeA, typeB, mNamespace, errors, mContext.getDeviceVersion());
        if (c == null) {
            String error = "Cannot perform operation '" + op + "' on types '" + getTypeName(typeA) +
                            "' and '" + getTypeName(typeB) + "'.";
            addError(ErrorLevel.TYPECHECK_ERROR, error);
            return ANY;
        }
        if (errors.size() > 0) {
            for (ExpressionTypeTest.Error error : errors) {
                String warning = "Attempting to perform operation '" + op + "' with invalid types '" +
                                  getTypeName(error.a) + "' and '" + getTypeName(error.b) + "'.";
                addError(ErrorLevel.TYPECHECK_WARNING, warning);
            }
        }
        else if (op == InfixOperation.OperationType.ISA) {
            if (typeB instanceof Any) {
                String warning = "Cannot determine type for operation '" + op + "'.";
                addError(ErrorLevel.TYPECHECK_WARNING, warning);
            }
            else if ((mClassDefinitions.contains(rightVal)) || (typeB instanceof ExcludedType)) {
                testInstanceOf(typeA, typeB);
            }
            else {
                String error = "Cannot perform operation '" + op + "' on type '" + getTypeName(typeB) + "'.";
                addError(ErrorLevel.TYPECHECK_ERROR, error);
            }
        }
        return c;
    }

    /**
     * Warns when typeA can never be a typeB. When typeB does not directly accept typeA, typeB's
     * superclass chain is walked up to Object looking for a member of typeA. For class B extending
     * A, x of type A tested with instanceof B finds A in B's chain, so the downcast is allowed and
     * no warning is given.
     */
    private void testInstanceOf(Type typeA, Type typeB) {
        if (typeB.instanceOf(mNamespace, typeA) == NO) {
            if (typeB instanceof ObjectInstance) {
                typeB = mNamespace.find(typeB.getId());
            }
            if (typeB instanceof Classdef) {
                Set<Type> toProcess = new HashSet<Type>();
                toProcess.addAll(TypeUtils.getTypeList(typeA));
                // Walk the super classes of typeB looking for a match with typeA.
                for (Type aType : toProcess) {
                    NamespaceId aTypeId = aType.getId();
                    Classdef classToTest = (Classdef) typeB;
                    NamespaceId classId = null;
                    do {
                        classToTest = (Classdef) mNamespace.find(classToTest.getSuperClass());
                        classId = classToTest.getId();
                        if (classId.equals(aTypeId)) {
                            return;
                        }
                    } while (!classId.equals(NamespaceId.OBJECT));
                }
            }
            String error = "Type '" + getTypeName(typeA) + "' is not an instance of '" + getTypeName(typeB) + "'.";
            addError(ErrorLevel.TYPECHECK_WARNING, error);
        }
    }

    /**
     * For each distinct type of the value, instances, containers and weak references are resolved
     * to their definitions. A module-defined or excluded member with the symbol gives a module
     * substitution for definition id joined with the symbol. The order follows the HashSet, so it
     * is unspecified.
     */
    private List<Substitution> testHasCheck(Type type, String symbol) {
        Set<Type> toProcess = new HashSet<Type>();
        toProcess.addAll(TypeUtils.getTypeList(type));
        List<Substitution> subs = new ArrayList<Substitution>();
        for (Type curType : toProcess) {
            if (curType instanceof ObjectInstance ||
                curType instanceof DictionaryType ||
                curType instanceof CollectionType ||
                curType instanceof WeakReferenceType) {
                curType = mNamespace.find(curType.getId());
            }
            if (curType instanceof Moduledef) {
                Moduledef curModule = (Moduledef) curType;
                if (curModule.getMember(symbol, mNamespace) != null ||
                    curModule.hasExcludedMember(symbol, mNamespace)) {
                    subs.add(new Substitution(NamespaceId.get(curModule.getId(), symbol)));
                }
            }
        }
        return subs;
    }

    //---------------------------------------------------------------------------------
    // Single Argument Operation
    //---------------------------------------------------------------------------------
    private Type test(SingleArgumentOperation node) {
        ExpressionTypeTest tester = new ExpressionTypeTest();
        InfixOperation.OperationType op = node.getOp();
        List<ExpressionTypeTest.Error> errors = new ArrayList<ExpressionTypeTest.Error>();
        PrimitiveValue arg = node.getArg();
        Type typeA = getTypeFor(arg);
        Type c = tester.getTypeFor(op, typeA, mNamespace, errors);
        if (c == null) {
            String error = "Cannot perform operation '" + op + "' on type '" + getTypeName(typeA) + "'.";
            addError(ErrorLevel.TYPECHECK_ERROR, error);
            return ANY;
        }
        if (errors.size() > 0) {
            for (ExpressionTypeTest.Error error : errors) {
                String warning = "Attempting to perform operation '" + op + "' with invalid type '" +
                                  getTypeName(error.a) + "'.";
                addError(ErrorLevel.TYPECHECK_WARNING, warning);
            }
        }
        return c;
    }

    //---------------------------------------------------------------------------------
    // TypeCast
    //---------------------------------------------------------------------------------
    private Type test(TypeCast node) {
        Type sourceType = getTypeFor(node.getValue());
        Type resultType = node.getType();
        if (node.hasCastExpression()) {
            Set<Type> toProcess = new HashSet<Type>();
            if (sourceType instanceof PolyType) {
                PolyType poly = (PolyType) sourceType;
                toProcess.addAll(poly.getTypes());
            }
            else {
                toProcess.add(sourceType);
            }
            TypeCastExpression castExpr = node.getCastExpression();
            Set<Type> exprResult = castExpr.process(toProcess, mNamespace);
            List<Type> types = new ArrayList<Type>();
            types.addAll(exprResult);
            switch (types.size()) {
                case 0:
                    return sourceType;
                case 1:
                    // If we cast using instanceof on an interface type, filter out the excluded modules.
                    resultType = types.get(0);
                    if (resultType instanceof InterfaceType) {
                        InterfaceType resultInterface = (InterfaceType) resultType;
                        List<Type> excluded = new ArrayList<Type>();
                        for (Type type : toProcess) {
                            if (type instanceof ObjectInstance) {
                                type = mNamespace.find(type.getId());
                            }
                            if (type instanceof Moduledef) {
                                if (resultInterface.instanceOfExcluded(mNamespace, (Moduledef) type)) {
                                    excluded.add(type);
                                }
                            }
                        }
                        if (!excluded.isEmpty()) {
                            if (excluded.size() == 1) {
                                return excluded.get(0);
                            }
                            else {
                                return new PolyType(NamespaceId.UNKNOWN, excluded);
                            }
                        }
                    }
                    return resultType;
                default:
                    return new PolyType(NamespaceId.UNKNOWN, types);
            }
        }
        if (sourceType instanceof Functiondef) {
            String message = String.format("Cannot cast function definition to type '%s'.",
                                           getTypeName(resultType));
            addError(ErrorLevel.TYPECHECK_ERROR, message);
            return sourceType;
        }
        // Check to see if the resultType is non implementable.
        if (resultType instanceof Moduledef && !(resultType instanceof ObjectInstance) &&
            !(resultType instanceof Classdef)) {
            String message = String.format("Cannot cast to non-concrete type '%s'.",
                                            getTypeName(resultType));
            addError(ErrorLevel.TYPECHECK_ERROR, message);
        }
        visitTypeSymbols(resultType, node.getSymbolInfo());
        return resultType;
    }

    /**
     * Walks a written type together with the queue of its source symbols, taking one queue entry
     * per named part. The recursion order must therefore match the order the symbols were written:
     * callback parameters before the return, dictionary key before value. Each named part is
     * registered as a reference or definition in the file context. Null, Any, an empty queue, or
     * no file context add nothing.
     */
    private void visitTypeSymbols(Type type, Queue<SymbolInfo> symbolInfo) {
        if (symbolInfo.isEmpty() || type instanceof Any || mFileContext == null) {
            return;
        }
        // If the type is an unnamed poly type, process each type in order.
        if (type instanceof PolyType && type.getId() == NamespaceId.UNKNOWN) {
            for (Type aType : ((PolyType) type).getOrderedTypes()) {
                visitTypeSymbols(aType, symbolInfo);
            }
        }
        else if (type instanceof CallbackType) {
            CallbackType callbackType = (CallbackType) type;
            visitNameTypePairSymbols(callbackType.getArguments(), symbolInfo);
            Type returnType = callbackType.getReturnType();
            if (!(returnType instanceof VoidType)) {
                visitTypeSymbols(returnType, symbolInfo);
            }
        }
        else if (type instanceof InterfaceType) {
            // Process one symbol for each interface member.
            InterfaceType interfaceType = (InterfaceType) type;
            for (int i = 0; i < interfaceType.getMembers().size(); i++) {
                SymbolInfo curInfo = symbolInfo.poll();
                String name = curInfo.getSymbol();
                Valuedef value = interfaceType.getValuedef(name);
                MonkeyCSymbolContext ctx = new MonkeyCSymbolContext(name, value);
                MarkdownRenderer markdown = mContext.getMarkdownRenderer();
                if (markdown != null) {
                    markdown.buildDocumentation(value);
                }
                ctx.addValuedef(value);
                NamespaceId valueId = value.getId();
                if (!mFileContext.getDefinedSymbolMap().containsKey(valueId)) {
                    List<Location> locs = new ArrayList<Location>();
                    locs.add(curInfo.getLocation());
                    mFileContext.addDefinedSymbol(locs, ctx);
                }
                else {
                    mFileContext.addReferencedSymbol(curInfo.getLocation(), ctx, valueId);
                }
                if (value instanceof Variabledef) {
                    Type varType = ((Variabledef) value).getType();
                    visitTypeSymbols(varType, symbolInfo);
                }
                else if (value instanceof Functiondef) {
                    Functiondef func = (Functiondef) value;
                    visitNameTypePairSymbols(func.getArguments(), symbolInfo);
                    Type returnType = func.getReturnType();
                    if (!(returnType instanceof VoidType)) {
                        visitTypeSymbols(returnType, symbolInfo);
                    }
                }
            }
        }
        else if (type instanceof DictionaryType) {
            @SuppressWarnings("unchecked")
            Collection<Type> valueTypes = (Collection<Type>) ((DictionaryType) type).getValues();
            for (Type valueType : valueTypes) {
                visitTypeSymbols(valueType, symbolInfo);
            }
        }
        else if (type instanceof TupleType) {
            for (Type valueType : ((TupleType) type).getTypes()) {
                visitTypeSymbols(valueType, symbolInfo);
            }
        }
        else if (!(type instanceof NullType)) {
            // A named type's first symbol supplies an id. Further symbols are appended one at a
            // time until the id equals the type's id. If the first id is $.A and the type is
            // $.A.B, one more entry B is taken and referenced. An empty id stops the walk for this
            // part.
            SymbolInfo curInfo = symbolInfo.poll();
            NamespaceId id = curInfo.getId();
            if (id == null || id.isEmpty()) {
                return;
            }
            Valuedef value = mNamespace.findValue(id);
            if (value != null) {
                MonkeyCSymbolContext ctx = addReferencedSymbol(curInfo, value);
                ctx.addValuedef(value);
            }
            NamespaceId typeId = (NamespaceId) type.getId();
            while (!id.equals(typeId)) {
                if (symbolInfo.isEmpty()) {
                    break;
                }
                curInfo = symbolInfo.poll();
                id = NamespaceId.get(id, curInfo.getSymbol());
                value = mNamespace.findValue(id);
                if (value != null) {
                    MonkeyCSymbolContext ctx = addReferencedSymbol(curInfo, value);
                    ctx.addValuedef(value);
                }
            }
            if (type instanceof CollectionType) {
                CollectionType collectionType = (CollectionType) type;
                if (collectionType.isDictionary()) {
                    visitTypeSymbols(collectionType.getKeyType(), symbolInfo);
                }
                visitTypeSymbols(collectionType.getValueType(), symbolInfo);
            }
            else if (type instanceof WeakReferenceType) {
                visitTypeSymbols(((WeakReferenceType) type).getReferencedObjectType(), symbolInfo);
            }
        }
    }

    /**
     * Each parameter takes one symbol. The written name is matched to the parameter list, its type
     * symbols are walked, and a hover symbol is added for it. An entry whose name matches no
     * parameter is still taken from the queue but adds nothing.
     */
    private void visitNameTypePairSymbols(List<NameTypePair> params, Queue<SymbolInfo> symbolInfo) {
        Map<String, Type> paramTypes = new HashMap<String, Type>();
        for (NameTypePair param : params) {
            paramTypes.put(param.getName(), param.getType());
        }
        for (int i = 0; i < params.size(); i++) {
            SymbolInfo paramInfo = symbolInfo.poll();
            String paramName = paramInfo.getSymbol();
            if (paramTypes.containsKey(paramName)) {
                Type paramType = paramTypes.get(paramName);
                if (!(paramType instanceof Any)) {
                    visitTypeSymbols(paramType, symbolInfo);
                }
                MonkeyCSymbolContext symbolCtx = new MonkeyCSymbolContext(paramName, paramType);
                symbolCtx.addVariableHoverInfo();
                mFileContext.addSymbol(paramInfo.getLocation(), symbolCtx);
                }
        }
    }

    //---------------------------------------------------------------------------------
    // Module Access
    //---------------------------------------------------------------------------------
    private Type test(ModuleAccess node) {
        Type moduleType = mNamespace.find(node.getModule());
        if (moduleType != null) {
            NamespaceId id = moduleType.getId();
            if (!mContext.processingApi() &&
                    id != null &&
                    id != NamespaceId.UNKNOWN &&
                    id.startsWith(NamespaceId.TOYBOX) &&
                    PropertiesHandler.isDeprecated(moduleType.getProperties())) {
                String message = String.format("'%s' is deprecated.", id);
                addError(ErrorLevel.WARNING, message);
            }
            List<String> modules = id.getModules();
            NamespaceId parentId = null;
            // The background/glance Rez check uses the first three segments, or two for shorter
            // ids. With three segments, the suggestion is the Rez beside a BackgroundRez or
            // GlanceRez module; otherwise the message names the parent of the matched prefix.
            if (modules.size() >= 3) {
                parentId = NamespaceId.get(modules.subList(0, 3));
            }
            else if (modules.size() >= 2) {
                parentId = NamespaceId.get(modules.subList(0, 2));
            }
            if (!mInRezModule && parentId != null) {
                RezModuleHandler rezHandler = mContext.getRezHandler();
                if (rezHandler.isBackgroundRezModule(parentId) || rezHandler.isGlanceRezModule(parentId)) {
                    NamespaceId validId = NamespaceId.REZ;
                    if (modules.size() >= 3) {
                        String lastModule = parentId.getLastModule();
                        if (lastModule.equals("BackgroundRez") || lastModule.equals("GlanceRez")) {
                            validId = NamespaceId.get(parentId.getParent(), "Rez");
                        }
                        else {
                            parentId = parentId.getParent();
                        }
                    }
                    String message = String.format("Cannot access module '%s'. Use '%s' instead.", parentId, validId);
                    addError(ErrorLevel.ERROR, message);
                }
            }
            // Check to see if there is a permission problem.
            parentId = id.getParent();
            if (parentId != null && parentId != NamespaceId.UNKNOWN) {
                Type type = mNamespace.find(parentId);
                if (type != null) {
                    List<String> permissionErrors = new ArrayList<String>();
                    findSymbolOnSingleType(type, new SymbolValue(id.getLastModule()), false, null, permissionErrors);
                    for (String error : permissionErrors) {
                        addError(ErrorLevel.ERROR, error);
                    }
                }
            }
        }
        return moduleType;
    }

    //---------------------------------------------------------------------------------
    // Try/Catch Block
    //---------------------------------------------------------------------------------
    private Type test(ExceptionInfo node) {
        mControlFlow.processTry(node);
        return null;
    }

    //---------------------------------------------------------------------------------
    // Jsr Return statements
    //---------------------------------------------------------------------------------
    private Type test(JsrReturn node) {
        mNamespace.clearTemporarySymbols();
        mControlFlow.processJsrReturn();
        return null;
    }

    //---------------------------------------------------------------------------------
    // For Loop information
    //---------------------------------------------------------------------------------
    private Type test(ForLoopInfo node) {
        mControlFlow.processForLoop(node);
        return null;
    }

    //---------------------------------------------------------------------------------
    // While Loop information
    //---------------------------------------------------------------------------------
    private Type test(WhileLoopInfo node) {
        mControlFlow.processWhileLoop(node);
        return null;
    }

    //---------------------------------------------------------------------------------
    // Label information
    //---------------------------------------------------------------------------------
    private Type test(Label node) {
        mControlFlow.processLabel(node);
        return null;
    }

    //---------------------------------------------------------------------------------
    // File information
    //---------------------------------------------------------------------------------
    private Type test(FileInfo node) {
        mErrorInfo = node;

        if (mControlFlow.addReachableError()) {
            addError(ErrorLevel.WARNING, "Statement is not reachable.");
        }
        return null;
    }

    //---------------------------------------------------------------------------------
    // Source Position information
    //---------------------------------------------------------------------------------
    private Type test(SymbolInfo node) {
        if (mFileContext != null) {
            if (node.isConstant()) {
                mSymbolInfo = node;
                mFileContext.addSymbolConstant(node.getSymbol(), node.getLocation());
            }
            else {
                RegisterValue register = node.getRegister();
                Type type = mReferences.get(register);
                // If a register is added to mSymbolInfoReg, then we need to add the reference after
                // its reference type has been resolved in the test methods.
                if (register instanceof TBD || type == null) {
                    mSymbolInfo = node;
                    mSymbolInfoReg.put(register, mSymbolInfo);
                }
                else if (mLocals.containsKey(register) || mLocals.containsValue(new SubstitutionVariable(register))) {
                    SubstitutionVariable localReg = mLocals.get(register);
                    if (localReg == null) {
                        localReg = new SubstitutionVariable(register);
                    }
                    String localName = localReg.getRegisterValue().getFullName();
                    if (localName.equals("self")) {
                        addReferencedSymbol(node, mNamespace.find(type.getId()));
                    }
                    else {
                        NamespaceId localId = NamespaceId.parse(mFunctionId.toString(), localName);
                        MonkeyCSymbolContext ctx = new MonkeyCSymbolContext(node.getSymbol(),
                                                                            type,
                                                                            localId, mFunctionId);
                        mFileContext.addLocal(node.getLocation(), ctx, localId);
                    }

                }
                else {
                    addReferencedSymbol(node, type);
                }
            }
        }
        return null;
    }

    private MonkeyCSymbolContext addReferencedSymbol(SymbolInfo node, Type type) {
        return addReferencedSymbol(node, type, false);
    }

    /**
     * Records a namespace-symbol reference at the node's location, with this function as its
     * parent, and returns the context so callers can attach definitions.
     */
    private MonkeyCSymbolContext addReferencedSymbol(SymbolInfo node, Type type, boolean isObjMethod) {
        MonkeyCSymbolContext symbolCtx = new MonkeyCSymbolContext(node.getSymbol(),
                                                                  type, null,
                                                                  SymbolType.NAMESPACE_SYMBOL,
                                                                  mFunctionId, isObjMethod);
        mFileContext.addReferencedSymbol(node.getLocation(), symbolCtx, type.getId());
        return symbolCtx;
    }

    //---------------------------------------------------------------------------------
    // Helper methods to test various types of operations.
    //---------------------------------------------------------------------------------
    private Type findExcludedMember(Type object, String member, RegisterValue objectReg) {
        NamespaceId objectMemberId = NamespaceId.get(object.getId(), member);
        if (object instanceof ExcludedType) {
            if (!mControlFlow.includedInHasCheck(object.getId())) {
                addError(ErrorLevel.ERROR, "Type '" + getTypeName(object) + "' is excluded.");
            }
            else if (mNamespace.isExcludedModule(objectMemberId)) {
                return new ExcludedType(objectMemberId);
            }
            return ANY;
        }
        if (mNamespace.isExcludedModule(objectMemberId)) {
            return new ExcludedType(objectMemberId);
        }
        // A member covered by a has check resolves to any.
        if (mControlFlow.includedInHasCheck(objectMemberId)) {
            return ANY;
        }
        if (objectReg instanceof Self) {
            NamespaceId objectId = ((Self) objectReg).altExcludedId();
            if (objectId != null) {
                objectMemberId = NamespaceId.get(objectId, member);
                if (mNamespace.isExcludedModule(objectMemberId)) {
                    return new ExcludedType(objectMemberId);
                }
            }
        }
        return null;
    }

    /**
     * Every scope in a, except disabled ones, must also be in b. A function in [APPLICATION,
     * BACKGROUND] using a value in [APPLICATION] with nothing disabled fails, and the caller
     * warns.
     */
    private boolean testIfScopesMatch(List<ApplicationScope> a, List<ApplicationScope> b,
                                      List<ApplicationScope> disabledScopes) {
        for (ApplicationScope toTest : a) {
            if (!disabledScopes.contains(toTest) && !b.contains(toTest)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Enum values are checked by their underlying constant. A constant Number or Char must be in
     * the range -128 to 255, so 300 is an error. Non-constant numbers pass, Any passes, and any
     * other type is an error.
     */
    private void testByteArrayEntry(Type entryType, PrimitiveValue entryValue) {
        if (entryType instanceof EnumValueType) {
            entryValue = ((EnumValueType) entryType).getValue();
            entryType = getTypeFor(entryValue);
        }
        NamespaceId entryId = entryType.getId();
        if (entryId != null && (entryId.equals(NamespaceId.NUMBER) || entryId.equals(NamespaceId.CHAR))) {
            int byteValue = 0;
            if (entryValue instanceof NumberValue) {
                byteValue = (Integer) (Number) ((NumberValue) entryValue).getValue();
            }
            else if (entryValue instanceof CharacterValue) {
                byteValue = ((CharacterValue) entryValue).getValue();
            }
            else {
                return;
            }
            if (byteValue < -128 || byteValue > 255) {
                addError(ErrorLevel.ERROR, "Byte array instantiated with value '" + byteValue + "', which is not >= -128 and <= 255.");
            }
        }
        else if (!(entryType instanceof Any)) {
            addError(ErrorLevel.ERROR, "Byte array instantiated with invalid type '" + getTypeName(entryType) + "'.");
        }
    }

    private List<ApplicationScope> getApplicationScopes(Valuedef value) {
        List<ApplicationScope> result = new ArrayList<ApplicationScope>();
        boolean isBackgroundAvailable = mContext.isBackgroundAvailable();
        boolean isGlanceAvailable = mContext.isGlanceAvailable();
        result.add(ApplicationScope.APPLICATION);
        Properties props = value.getProperties();
        NamespaceId id = (NamespaceId) value.getId();
        if (id.startsWith(NamespaceId.TOYBOX)) {
            // Check disableBackgroundBeforeVersion if available
            ConnectIQVersion version = mContext.getDeviceVersion();
            if (isBackgroundAvailable &&
                !props.containsKey("disableBackground") &&
                (!props.containsKey("disableBackgroundBeforeVersion") ||
                version == null ||
                version.greaterThanOrEqualTo(PropertiesHandler.getAppTypeVersion(props, "disableBackgroundBeforeVersion")))) {
                if (mContext.isAPIAvailableToScopeType(id, ApplicationScope.BACKGROUND)) {
                    result.add(ApplicationScope.BACKGROUND);
                }
            }
            if (isGlanceAvailable && mContext.isAPIAvailableToScopeType(id, ApplicationScope.GLANCE)) {
                result.add(ApplicationScope.GLANCE);
            }
            // A Toybox definition whose "typecheck" property is "internal", compared without case,
            // is warned about when used outside resource modules and outside API processing.
            if (!mInRezModule && !mContext.processingApi() && props.containsKey("typecheck")) {
                Object typecheckValue = props.get("typecheck");
                // If the symbol is toybox internal and we are in the typechecker, warn that
                // this is not accessible to the public.
                if (typecheckValue instanceof String && ((String) typecheckValue).equalsIgnoreCase("internal")) {
                    addError(ErrorLevel.TYPECHECK_WARNING, "Cannot access internal symbol '" + id + "'.");
                }
            }
        }
        else {
            // Look for @background and @glance properties to identify the scopes.
            if (isBackgroundAvailable &&
                (props.containsKey(ApplicationScope.BACKGROUND.toLowerCase()) ||
                 mContext.isAppFullyScoped(ApplicationScope.BACKGROUND))) {
                result.add(ApplicationScope.BACKGROUND);
            }
            if (isGlanceAvailable &&
                (props.containsKey(ApplicationScope.GLANCE.toLowerCase()) ||
                 mContext.isAppFullyScoped(ApplicationScope.GLANCE))) {
                result.add(ApplicationScope.GLANCE);
            }
            // Special case for Rez symbols.  If there is either a Background or Glance module opposite of
            // the Rez module, then this symbol is available in both scopes.
            RezModuleHandler rezHandler = mContext.getRezHandler();
            // For an id under rezId $.Rez, the suffix after "$.Rez" is appended to
            // "$.BackgroundRez" and "$.GlanceRez". Finding either counterpart adds that scope. A
            // rez id not ending in Rez aborts compilation.
            for (NamespaceId rezId : rezHandler.getRezIds()) {
                if (id.startsWith(rezId)) {
                    String rezIdStr = rezId.toString();
                    String rezSuffix = id.toString().substring(rezIdStr.length());
                    String prefix;
                    if (rezId.equals(NamespaceId.REZ)) {
                        prefix = "$";
                    }
                    else if (rezId.getLastModule().equals("Rez")) {
                        prefix = rezId.getParent().toString();
                    }
                    else {
                        throw new CompilerException(String.format("Could not parse rez id '%s'.", rezId));
                    }
                    prefix += ".";
                    String backgroundRezId = prefix + "BackgroundRez" + rezSuffix;
                    if (mNamespace.find(NamespaceId.parse(backgroundRezId)) != null) {
                        result.add(ApplicationScope.BACKGROUND);
                    }
                    String glanceRezId = prefix + "GlanceRez" + rezSuffix;
                    if (mNamespace.find(NamespaceId.parse(glanceRezId)) != null && isGlanceAvailable) {
                        result.add(ApplicationScope.GLANCE);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Scopes whose checks are turned off by the definition's properties. testIfScopesMatch ignores
     * them.
     */
    private List<ApplicationScope> getDisabledScopes(Valuedef value) {
        List<ApplicationScope> result = new ArrayList<ApplicationScope>();
        if (!PropertiesHandler.doBackgroundScopeCheck(value.getProperties())) {
            result.add(ApplicationScope.BACKGROUND);
        }
        if (!PropertiesHandler.doGlanceScopeCheck(value.getProperties())) {
            result.add(ApplicationScope.GLANCE);
        }
        return result;
    }

    private SymbolLookupResult findSymbolOnSingleType(Type objectType, SymbolValue symbol,
                                                      boolean isObject, RegisterValue objectReg,
                                                      List<String> permissionErrors) {
        return findSymbolOnSingleType(objectType, symbol, isObject, objectReg, permissionErrors, false);
    }

    /**
     * Looks up a symbol on one type. Instances resolve to non-module definitions, interfaces
     * answer directly, and enum values look up on their value type. Self-based access searches
     * this function's scope, except for assignments inside "<init>". For user functions each
     * result is then checked for scope coverage and permissions. A null type gives an unknown
     * result.
     */
    private SymbolLookupResult findSymbolOnSingleType(Type objectType, SymbolValue symbol,
                                                      boolean isObject, RegisterValue objectReg,
                                                      List<String> permissionErrors, boolean isObjAssignment) {
        String key = ((SymbolValue) symbol).getName();
        SymbolLookupResult lookupResult;
        List<Type> types = new ArrayList<Type>();
        // Resolve an ObjectInstance to its definition, unless the definition is a module
        // (or class), in which case the instance itself is used for the lookup.
        if (objectType instanceof ObjectInstance) {
            NamespaceId objId = objectType.getId();
            Type objType = mNamespace.find(objId);
            if (!(objType instanceof Moduledef)) {
                objectType = objType;
            }
        }
        // Interfaces look up the member directly.  For an EnumValueType, do the lookup
        // on its value type.
        if (objectType instanceof InterfaceType) {
            InterfaceType interfaceType = (InterfaceType) objectType;
            Type result = interfaceType.getValuedef(key);
            if (result != null) {
                types.add(result);
                return new SymbolLookupResult(types, false);
            }
        }
        else if (objectType instanceof EnumValueType) {
            EnumValueType enumValueType = (EnumValueType) objectType;
            Type valueType = enumValueType.getValueType();
            if (valueType instanceof Any) {
                objectType = new ObjectInstance(NamespaceId.OBJECT);
            }
            else {
                objectType = valueType;
            }
        }
        if (objectType != null) {
            // If this is a self reference, then the symbol can be found in the outer scope.
            // Otherwise, do a lookup on the object type.
            boolean isObjSelf = (objectReg != null &&
                                 (objectReg instanceof Self || getValueFor(objectReg) instanceof Self));
            boolean isInit = mFunctionId.getLastModule().equals("<init>");
            if (isObjSelf && (!isInit || !isObjAssignment)) {
                lookupResult = mNamespace.findSymbolOnSelf(key, mParent, mIsStatic, isObject);
            }
            else {
                lookupResult = mNamespace.findSymbolByParent(objectType, key, mSelf, mIsStatic, isObject, isObjSelf);
            }
            for (Type result : lookupResult.getTypes()) {
                if (!mFunctionId.startsWith(NamespaceId.TOYBOX) && result instanceof Valuedef) {
                    Valuedef valueResult = (Valuedef) result;
                    List<ApplicationScope> functionScopes = getApplicationScopes(mFunctiondef);
                    List<ApplicationScope> objectScopes = getApplicationScopes(valueResult);
                    List<ApplicationScope> disabledScopes = getDisabledScopes(mFunctiondef);
                    disabledScopes.addAll(getDisabledScopes((Valuedef) valueResult));
                    if (!testIfScopesMatch(functionScopes, objectScopes, disabledScopes)) {
                        addError(ErrorLevel.TYPECHECK_WARNING, "Value '" + key + "' not available in all function scopes.");
                    }

                    NamespaceId id = valueResult.getId();
                    String[] permissions = mContext.getPermissionRequired(id);
                    // A required permission on an API this app type may use is only collected, and
                    // the caller reports it when all candidates need one. An API unavailable to
                    // this app type is an error right away. At most two alternative permissions
                    // are named, joined with "or".
                    if (permissions != null) {
                        if (mContext.isAPIAvailableToAppType(id)) {
                            String permissionStr = "'" + permissions[0] + "'";
                            if (permissions.length == 2) {
                                permissionStr += " or '" + permissions[1] + "'";
                            }
                            if (permissionErrors != null) {
                                permissionErrors.add(String.format("Permission %s required for '%s'.", permissionStr, id));
                            }
                        }
                        else {
                            AppType appType = mContext.getAppType();
                            if (appType != null) {
                                addError(ErrorLevel.TYPECHECK_ERROR,
                                         String.format("'%s' is unavailable to app type '%s'.", id, appType.getXmlAppType()));
                            }
                            else {
                                addError(ErrorLevel.TYPECHECK_ERROR, String.format("'%s' is unavailable to app type.", id));
                            }
                        }
                    }
                }
            }
        }
        else {
            lookupResult = new SymbolLookupResult(new ArrayList<Type>(), true);
        }
        return lookupResult;
    }

    /**
     * Example: with two candidates and one needing a permission, nothing is reported, since the
     * other may be used. With two of two, both errors are reported. With zero candidates and zero
     * errors, the empty loop reports nothing.
     */
    private void emitPermissionErrors(List<String> permissionErrors, int numResults) {
        // If all the results require permissions, then emit all the required permissions as an error.
        // Otherwise, emit no error as only a subset of the results require permissions.
        if (permissionErrors.size() == numResults) {
            for (String error : permissionErrors) {
                addError(ErrorLevel.ERROR, error);
            }
        }
    }

    /**
     * A register is treated as an instance unless it holds a class definition. In a static
     * function, Self, or a register whose constant is Self, refers to the class itself and is not
     * an instance.
     */
    public boolean isObject(RegisterValue objectRegister) {
        boolean isObject = !mClassDefinitions.contains(objectRegister) &&
                           (!mIsStatic || !(objectRegister instanceof Self));
        if (isObject && mIsStatic) {
            // In a static context, a register whose value is self is not an object.
            PrimitiveValue v = getValueFor(objectRegister);
            if (v != null && v instanceof Self) {
                isObject = false;
            }
        }
        return isObject;
    }

    /**
     * Expands a type into the members that lookups should consider. Enums use their value type.
     * Excluded types are kept only inside a has check. An empty result means every member is
     * excluded, and callers report that.
     */
    private List<Type> getIncludedTypeList(Type type) {
        List<Type> types = new ArrayList<Type>();
        if (type instanceof EnumType) {
            // If this is an instance of a enum variable, get the value type
            // as we want to do the look up on the value type and not the enum instance.
            type = ((EnumType) type).getValueType();
        }
        else if (type instanceof EnumValueType) {
            // If this is an instance of a enum variable, get the value type
            // as we want to do the look up on the value type and not the enum instance.
            type = ((EnumValueType) type).getValueType();
        }
        if (type instanceof PolyType) {
            for (Type expandedType : PolyType.expandPolyType((PolyType) type)) {
                // If a hasCheck has not been done on the ExcludedType, the ignore
                // ignore it from the type list.  Any symbol lookups will be ok
                // because the typechecker will allow any symbol on ExcludedType and
                // that will be good enough for tests on the includedType.
                if (expandedType instanceof ExcludedType &&
                    !mControlFlow.includedInHasCheck(expandedType.getId())) {
                    continue;
                }
                types.add(expandedType);
            }
        }
        else {
            // An ExcludedType that is not in a hasCheck is left out of the list.
            if (type instanceof ExcludedType &&
                !mControlFlow.includedInHasCheck(type.getId())) {
            }
            else {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Callers only call this when the argument and parameter counts match, so params.get(i) is
     * always in range. Untyped parameters only reject function definitions. Typed ones use
     * instanceOf: NO is an error, MAYBE a warning, and YES still rejects class-definition
     * registers with a hint to instantiate. Parameter numbers in messages are 1-based.
     */
    private void testArguments(List<PrimitiveValue> args, List<NameTypePair> params) {
        for (int i = 0; i < args.size(); i++) {
            Type paramType = params.get(i).getType();
            PrimitiveValue argRegister = args.get(i);
            Type argType = getTypeFor(argRegister);
            if (paramType instanceof Any) {
                if (argType instanceof Functiondef) {
                    String errorFormat = "Invalid function definition '%s' passed as parameter %d. Consider using a 'Toybox.Lang.Method' object.";
                    addError(ErrorLevel.TYPECHECK_ERROR,
                                String.format(errorFormat, getTypeName(argType), i + 1));
                }
            }
            else {
                boolean isParamModule = false;
                if (paramType instanceof ObjectInstance) {
                    Type type = mNamespace.find(paramType.getId());
                    if (type != null && type instanceof Moduledef && !(type instanceof Classdef)) {
                        isParamModule = true;
                    }
                }
                else if (paramType instanceof PolyType) {
                    PolyType poly = (PolyType) paramType;
                    for (Type t : poly.getAllTypes()) {
                        if (t instanceof ObjectInstance) {
                            Type type = mNamespace.find(t.getId());
                            if (type != null && type instanceof Moduledef && !(type instanceof Classdef)) {
                                isParamModule = true;
                                break;
                            }
                        }
                    }
                }
                String paramTypeStr = null;
                if (isParamModule) {
                    paramTypeStr = String.format("unrecognized type '%s'", getTypeName(paramType));
                }
                else {
                    paramTypeStr = String.format("type '%s'", getTypeName(paramType));
                }
                Type.QuantumResult test = paramType.instanceOf(mNamespace, argType, true);
                String errorFormat = null;
                switch (test) {
                    case NO:
                        if (argType instanceof Functiondef) {
                            errorFormat = "Invalid function definition '%s' passed as parameter %d. Consider using a 'Toybox.Lang.Method' object.";
                            addError(ErrorLevel.TYPECHECK_ERROR,
                                       String.format(errorFormat, getTypeName(argType), i + 1));
                        }
                        else if (mClassDefinitions.contains(argRegister)) {
                            errorFormat = "Invalid class definition '%s' passed as parameter %d of %s.";
                            addError(ErrorLevel.TYPECHECK_ERROR,
                                       String.format(errorFormat, getTypeName(argType), i + 1, paramTypeStr));
                        }
                        else {
                            errorFormat = "Invalid '%s' passed as parameter %d of %s.";
                            addError(ErrorLevel.TYPECHECK_ERROR,
                                       String.format(errorFormat, getTypeName(argType), i + 1, paramTypeStr));
                        }
                        break;
                    case MAYBE:
                        argType = getPrettyType(argType);
                        boolean isArgPolyType = argType instanceof PolyType;
                        if (!isArgPolyType && argType instanceof ObjectInstance) {
                            Type type = mNamespace.find(argType.getId());
                            if (type != null && type instanceof PolyType) {
                                isArgPolyType = true;
                            }
                        }
                        paramType = getPrettyType(paramType);
                        boolean isParamPolyType = paramType instanceof PolyType;
                        if (!isParamPolyType && paramType instanceof ObjectInstance) {
                            Type type = mNamespace.find(paramType.getId());
                            if (type != null && type instanceof PolyType) {
                                isParamPolyType = true;
                            }
                        }
                        String warning = "Passing '" + getTypeName(argType) + "' as parameter " + (i + 1) + " of %s " +
                                          "'" + getTypeName(paramType) + "'.";
                        if (isArgPolyType && !isParamPolyType) {
                            warning = String.format(warning, "non-poly type");
                        }
                        else if (isParamPolyType) {
                            warning = String.format(  warning, "poly type");
                        }
                        else {
                            warning = String.format(  warning, "type");
                        }
                        addError(ErrorLevel.TYPECHECK_WARNING, warning);
                        break;
                    case YES:
                        if (mClassDefinitions.contains(argRegister)) {
                            errorFormat = "Invalid class definition '%s' passed as parameter %d of %s. Try instantiating the class.";
                        }
                        if (errorFormat != null) {
                            addError(ErrorLevel.TYPECHECK_ERROR,
                                       String.format(errorFormat, getTypeName(argType), i + 1, paramTypeStr));
                        }
                        break;
                }
            }
        }
    }

    /**
     * Removes repeated members of a poly and returns the single member when only one distinct type
     * remains. Otherwise the original type is returned unchanged, not the list without repeats.
     */
    private Type getPrettyType(Type type) {
        if (type instanceof PolyType) {
            PolyType poly = (PolyType) type;
            List<Type> polyTypes = new ArrayList<Type>();
            for (Type t : poly.getAllTypes()) {
                if (!polyTypes.contains(t)) {
                    polyTypes.add(t);
                }
            }
            if (polyTypes.size() == 1) {
                return polyTypes.get(0);
            }
        }
        return type;
    }
}
