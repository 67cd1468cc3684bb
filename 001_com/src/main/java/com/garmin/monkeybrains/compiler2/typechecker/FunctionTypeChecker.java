/*
 * Infers a type for every register of one function's intermediate code and reports type errors and
 * warnings through the compiler context. The constructor binds the checker to the enclosing module
 * or class. process then resets the per-function maps, seeds self and the arguments, and feeds
 * each operation in order through testNode to an overloaded test method. It finishes with the
 * signature, member-initialization and return checks. Branches, labels, returns and throws drive a
 * ControlFlowProcessor that tracks local and member assignments and reachability. Comparisons, has
 * checks and and/or results become Substitutions that narrow a variable's type on each side of a
 * branch. When a file context is given, symbol references, locals and outgoing calls are also
 * recorded for the language server.
 */
package com.garmin.monkeybrains.compiler2.typechecker;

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
import com.garmin.monkeybrains.compiler2.ir.creation.Creation.CreationType;
import com.garmin.monkeybrains.compiler2.ir.creation.LocalDefinition;
import com.garmin.monkeybrains.compiler2.ir.expressions.ArrayAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.InfixOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.InfixOperation.OperationType;
import com.garmin.monkeybrains.compiler2.ir.expressions.InvocationOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.LocalAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ModuleAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ObjectMemberAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.SingleArgumentOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.StackOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.StackOperation.Operation;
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
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef.Visibility;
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
import com.garmin.monkeybrains.compiler2.ir.types.Type.QuantumResult;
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
import com.garmin.monkeybrains.compiler2.typechecker.ExpressionTypeTest.Error;
import com.garmin.monkeybrains.languageserver.completion.ScopeInfo;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;
import com.garmin.monkeybrains.languageserver.project.MonkeyCSymbolContext;
import com.garmin.monkeybrains.languageserver.project.SymbolContext.SymbolType;
import com.garmin.monkeybrains.languageserver.requests.CallHierarchyContext.CallHierarchyValueType;
import com.garmin.monkeybrains.speaknoevil.markdown.MarkdownRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;

/**
 * The fields that are final are fixed by the constructor for one parent namespace. The others,
 * from mFunctionId down, are re-created or reassigned by each process call. mInitializedMembers
 * and the ControlFlowProcessor are created once and are not reset by process.
 */
@SuppressWarnings("restriction")
public class FunctionTypeChecker {

	/**
	 * addError maps these levels as follows. WARNING is always a warning, and TYPECHECK_ERROR and
	 * ERROR are always errors. TYPECHECK_WARNING becomes a warning at the INFORMATIVE type-check
	 * level, an error at STRICT, and is dropped at any other level.
	 */
	private enum ErrorLevel {
		WARNING, TYPECHECK_ERROR, TYPECHECK_WARNING, ERROR
	}

	/**
	 * Used only for functions whose declared return type is Any. It records whether the return
	 * statements seen so far carried a value, and reaches RETURN_VALUE_NO_VALUE once both kinds
	 * have appeared. doEndOfFunctionReturnCheck reads it after the last operation.
	 */
	private enum ReturnType {
		RETURN_UNKNOWN, RETURN_VALUE, RETURN_NO_VALUE, RETURN_VALUE_NO_VALUE
	}
	
	/**
	 * The narrowed type of a variable on one side of a condition, plus whether that side can be
	 * reached. combineSubstitutions skips a null type when it builds a union, and clearType sets
	 * exactly that null.
	 */
	public class SubstitutionType {
		
		private Type mType;
		
		private boolean mIsReachable;
		
		public SubstitutionType(Type type, boolean isReachable) {
			mType = type;
			mIsReachable = isReachable;
		}
		
		public Type getType() {
			return mType;
		}
		
		public boolean isReachable() {
			return mIsReachable;
		}
		
		/**
		 * Drops the narrowed type for this side, so the variable keeps its ordinary type there.
		 */
		public void clearType() {
			mType = null;
		}
		
		/**
		 * Sets the flag to true whatever it was before, so this side is no longer treated as
		 * unreachable.
		 */
		public void clearReachable() {
			mIsReachable = true;		
		}
	}

	/**
	 * Links one condition register to the narrowing it implies. The "if" side holds the variable's
	 * type when the condition is true, and the "else" side holds it when the condition is false.
	 * The lists stored in mSubstitutions are handed to mControlFlow.processBranch when a Branch
	 * tests that register.
	 */
	public class Substitution {

		/**
		 * The local variable register being narrowed. It is null for a module substitution, which
		 * records a namespace id made available by a has or instanceof check instead of narrowing
		 * a local.
		 */
		private RegisterValue mVariable;

		private SubstitutionType mIfType;

		private SubstitutionType mElseType;

		/**
		 * Module substitution. The if side holds an ObjectInstance of the checked id, and the else
		 * side is untyped. Both sides are reachable.
		 */
		public Substitution(NamespaceId id) {
			this(null, new SubstitutionType(new ObjectInstance(id), true), new SubstitutionType(null, true));
		}

		public Substitution(RegisterValue variable, SubstitutionType ifType, SubstitutionType elseType) {
			this.mVariable = variable;
			this.mIfType = ifType;
			this.mElseType = elseType;
		}
		
		public boolean moduleSubstitution() {
			return mVariable == null;
		}

		public RegisterValue getVariable() {
			return mVariable;
		}

		public SubstitutionType getIfType() {
			return mIfType;
		}

		public SubstitutionType getElseType() {
			return mElseType;
		}
		
		public void clearElse() {
			mElseType.clearType();
		}
		
		public void clearIf() {
			mIfType.clearType();
		}
		
		/**
		 * An operand that narrows alone cannot decide the opposite outcome of the combined
		 * condition. For AND the false outcome may come from the other operand, so the else side
		 * is forced reachable. For OR the same reasoning forces the if side reachable.
		 */
		public void clearReachable(boolean isAnd) {
			if (isAnd) {
				mElseType.clearReachable();
			}
			else {
				mIfType.clearReachable();
			}
		}

		/**
		 * Shallow copy: the new Substitution shares the same SubstitutionType objects. clearIf,
		 * clearElse and clearReachable called on the clone therefore also change the sides seen
		 * through the original.
		 */
		@Override
		public Substitution clone() {
			return new Substitution(mVariable, mIfType, mElseType);
		}
	}

	/**
	 * Shared type singletons returned by getTypeFor and used as reference types in instanceOf
	 * checks. getTypeName compares only mSelf by identity, so these are printed by name.
	 */
	private static final Type ANY = new Any();

	private static final Type UNINITIALIZED_TYPE = new UninitializedType();

	private static final Type NULL_TYPE = new NullType();

	private static final Type VOID_TYPE = new VoidType();

	private static final Type SYMBOL_TYPE = new ObjectInstance(NamespaceId.SYMBOL);

	private static final Type STRING_TYPE = new ObjectInstance(NamespaceId.STRING);

	private static final Type NUMBER_TYPE = new ObjectInstance(NamespaceId.NUMBER);

	private static final Type FLOAT_TYPE = new ObjectInstance(NamespaceId.FLOAT);

	private static final Type LONG_TYPE = new ObjectInstance(NamespaceId.LONG);

	private static final Type DOUBLE_TYPE = new ObjectInstance(NamespaceId.DOUBLE);

	private static final Type BOOLEAN_TYPE = new ObjectInstance(NamespaceId.BOOLEAN);

	private static final Type CHAR_TYPE = new ObjectInstance(NamespaceId.CHAR);

	private static final Type BYTEARRAY_TYPE = new ObjectInstance(NamespaceId.BYTEARRAY);

	private static final Type EXCEPTION_TYPE = new ObjectInstance(NamespaceId.EXCEPTION);

	public static final Type ARRAY_TYPE = new ObjectInstance(NamespaceId.ARRAY);

	public static final Type DICTIONARY_TYPE = new ObjectInstance(NamespaceId.DICTIONARY);

	/**
	 * Ids of Lang.Object.method, System.error and System.exit, each of which gets special
	 * treatment in test(InvocationOperation).
	 */
	private static final NamespaceId OBJECT_METHOD = NamespaceId.parse("$.Toybox.Lang.Object.method");

	private static final NamespaceId SYSTEM_ERROR = NamespaceId.parse("$.Toybox.System.error");

	private static final NamespaceId SYSTEM_EXIT = NamespaceId.parse("$.Toybox.System.exit");

	/**
	 * Both formats take a type name, an optional prefix such as "a poly type containing ", and the
	 * container's type name. For example, a String index on an array of Numbers gives "Cannot use
	 * type 'String' to index 'Array<Number>'.", with the names as getTypeName renders them.
	 */
	private static final String INDEX_ERROR_FORMAT = "Cannot use type '%s' to index %s'%s'.";

	private static final String VALUE_ERROR_FORMAT = "Cannot assign type '%s' to %s'%s'.";

	private final TypeCheckerContext mContext;

	private final Namespace mNamespace;

	private final ControlFlowProcessor mControlFlow;

	private final List<NamespaceId> mEntryPoints;

	private final MonkeyCFileContext mFileContext;

	/**
	 * Maps a member id to the id of the function that initializes it. It may be null.
	 * testMemberAccess treats a function id whose last module is not "initialize" as
	 * initializedInInit.
	 */
	private final Map<NamespaceId, NamespaceId> mInitInitializedMembers;

	/**
	 * Grows by one set each time doInitializedMembersCheck runs in init mode. That happens at
	 * every Return and at the end of process, so there is one set per exit path, and the sets
	 * accumulate across process calls.
	 */
	private final List<Set<Variabledef>> mInitializedMembers;

	/**
	 * The enclosing module or class, with any "<statics>" level skipped, so that static functions
	 * resolve against the same class as instance functions.
	 */
	private final NamespaceId mParentId;

	private final Moduledef mParent;

	/**
	 * Passed to the ControlFlowProcessor. It turns on the member-initialization bookkeeping in
	 * doInitializedMembersCheck and testMemberAccess.
	 */
	private final boolean mIsInit;

	/**
	 * When true, addError reports nothing, while type inference and control-flow tracking still
	 * run normally.
	 */
	private final boolean mIsSilent;

	private NamespaceId mFunctionId;

	private Functiondef mFunctiondef;

	private ObjectInstance mSelf;

	/**
	 * The inferred type for each register written so far. getTypeFor consults it before falling
	 * back to the literal's own type, and getTypeForRegister reads the final result from it.
	 */
	private Map<RegisterValue, Type> mReferences;

	/**
	 * The literal a register was loaded from, recorded in test(RegisterAssignment). Later steps
	 * use it to see constant indexes, dictionary keys, method symbols, array sizes and Self
	 * receivers through the register.
	 */
	private Map<RegisterValue, PrimitiveValue> mValueReferences;

	private FileInfo mErrorInfo;

	/**
	 * Starts at RETURN_UNKNOWN for each function and is advanced by test(Return).
	 */
	private ReturnType mReturnType;

	/**
	 * Set only for non-static functions of a class. mSuperClassSymbol is the last module of the
	 * super class id and is compared against member names in testMemberAccess.
	 */
	private Type mSuperClass;

	private String mSuperClassSymbol;

	/**
	 * Maps a condition register to its narrowing list. Comparisons, has, not, dup and and/or fill
	 * it, and test(Branch) reads the entry for the register it tests.
	 */
	private Map<RegisterValue, List<Substitution>> mSubstitutions;

	/**
	 * Maps a register to the local variable register it stands for. A register loaded by
	 * LocalAccess points to that local, and a LocalDefinition register or argument points to
	 * itself. A TypeCast inherits its source's local. Narrowing only applies to registers found
	 * here.
	 */
	private Map<RegisterValue, RegisterValue> mLocals;

	/**
	 * Registers that hold a class definition rather than an instance, set when a member access
	 * yields Classdef types only. They change creation, instanceof, assignment and member lookup
	 * rules.
	 */
	private Set<RegisterValue> mClassDefinitions;

	/**
	 * Result registers of and/or infix operations. test(Phi) does not let these registers pick the
	 * phi's operation type.
	 */
	private Set<RegisterValue> mAndOrRegisters;

	/**
	 * Two-stage link for size() calls on tuples. The receiver register is first stored with a null
	 * value, and the register receiving the call result is then mapped to that receiver. A later
	 * "result == n" comparison can then narrow the receiver's local.
	 */
	private Map<RegisterValue, RegisterValue> mArraySizeInvokeRegisters;

	/**
	 * Starts true unless this is "initialize" of a class with a non-Object super class. A call to
	 * the super class's initialize sets it.
	 */
	private boolean mSuperClassInitialized;

	private boolean mIsStatic;

	private boolean mIsClass;

	/**
	 * Names of self's private members read by this function, exposed through getVisited.
	 */
	private Set<String> mVisitedPrivateVars;

	/**
	 * The member access that loaded a register. Container writes and tuple methods use it to push
	 * the member's new type back into the control-flow state.
	 */
	private Map<RegisterValue, ObjectMemberAccess> mMembers;

	/**
	 * True when the parent is a resource module. Such code is exempt from the BackgroundRez and
	 * GlanceRez access errors.
	 */
	private boolean mInRezModule;

	/**
	 * A pending SymbolInfo set by test(SymbolInfo) and consumed, then reset to null, by whichever
	 * later node resolves the symbol.
	 */
	private SymbolInfo mSymbolInfo;

	/**
	 * Pending SymbolInfos by register, for registers whose type was unknown when the symbol was
	 * seen. Creation and invocation use it to attach language-server data.
	 */
	private Map<RegisterValue, SymbolInfo> mSymbolInfoReg;

	public FunctionTypeChecker(TypeCheckerContext context, NamespaceId id, boolean isInit, Map<NamespaceId, NamespaceId> initInitializedMembers, boolean isSilent) {
		this(context, id, isInit, initInitializedMembers, isSilent, null);
	}

	/**
	 * Fails with a CompilerException unless the function's parent id resolves to a Moduledef. The
	 * control-flow processor is built for that parent and reused by every process call on this
	 * instance.
	 */
	public FunctionTypeChecker(TypeCheckerContext context, NamespaceId id, boolean isInit, Map<NamespaceId, NamespaceId> initInitializedMembers, boolean isSilent, MonkeyCFileContext fileCtx) {
		mContext = context;
		mNamespace = context.getNamespace();
		mEntryPoints = context.getEntryPoints();
		mFileContext = fileCtx;
		mIsInit = isInit;
		mInitInitializedMembers = initInitializedMembers;
		// For example, a function whose parent ends in "<statics>" is checked against the parent
		// one level up.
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
		} else {
			throw new CompilerException("Cannot determine parent for type checking.");
		}
		mControlFlow = controlFlow;
		mInitializedMembers = new ArrayList<Set<Variabledef>>();
		mIsSilent = isSilent;
	}

	/**
	 * Sets the given id on func, and its static flag from info, which mutates the caller's
	 * Functiondef. It then runs process as a dummy function, so the end-of-function checks are
	 * skipped, and returns the type inferred for resultReg. The result is null when no operation
	 * wrote that register.
	 */
	public Type getTypeForRegister(Functiondef func, ScopeInfo info, RegisterValue resultReg, NamespaceId functionId) {
		func.setId(functionId);
		if (info.isStatic()) {
			func.setStatic();
		}
		process(func, info.inClass(), true);
		return mReferences.get(resultReg);
	}

	/**
	 * Runs the whole check for one function. All per-function maps are rebuilt first, so a checker
	 * can process functions one after another. Operations are visited once, in order, with no
	 * fixpoint iteration; loops rely on the ForLoopInfo and WhileLoopInfo hooks in the
	 * control-flow processor. Always returns true.
	 */
	public boolean process(Functiondef functiondef, boolean inClass, boolean isDummyFunc) {
		mFunctiondef = functiondef;
		mIsClass = inClass;
		mFunctionId = functiondef.getId();
		mIsStatic = functiondef.isStatic();

		mContext.getCompilerContext().logFunctiondef(mFunctiondef, inClass);

		// A fresh instance each call. getTypeName and getVariableTypes compare against it by
		// identity to recognise self.
		mSelf = new ObjectInstance(mParentId);
		// Looked up once per function, because every member access and module access below
		// consults it.
		mInRezModule = mContext.getRezHandler().isResourceModule(mParentId);

		// Initialize various data structures
		mReferences = new HashMap<RegisterValue, Type>();
		// Every per-function map is replaced here rather than cleared, so earlier results handed
		// out, such as the set returned by getVisited, are not touched.
		mValueReferences = new HashMap<RegisterValue, PrimitiveValue>();
		mReturnType = ReturnType.RETURN_UNKNOWN;
		mSubstitutions = new HashMap<RegisterValue, List<Substitution>>();
		mLocals = new HashMap<RegisterValue, RegisterValue>();
		mClassDefinitions = new HashSet<RegisterValue>();
		mAndOrRegisters = new HashSet<RegisterValue>();
		mArraySizeInvokeRegisters = new HashMap<RegisterValue, RegisterValue>();
		mVisitedPrivateVars = new HashSet<String>();
		mMembers = new HashMap<RegisterValue, ObjectMemberAccess>();
		mSymbolInfo = null;
		mSymbolInfoReg = new HashMap<RegisterValue, SymbolInfo>();

		// Only non-static class functions get a super class. For static functions or modules,
		// mSuperClass keeps whatever value it already had.
		if (mIsClass && !mIsStatic) {
			// Get super class
			NamespaceId superClassId = ((Classdef) mParent).getSuperClass();
			mSuperClass = new ObjectInstance(superClassId);
			mSuperClassSymbol = superClassId.getLastModule();
		}
		Function func = functiondef.getFunction();
		// For example, "initialize" in a class whose super is Object starts as initialized.
		// "initialize" in a class with another super class starts false and needs a call to the
		// super's initialize, otherwise doInitializedCheck warns.
		mSuperClassInitialized = mSuperClass == null || (mSuperClass.getId().equals(NamespaceId.OBJECT))
				|| (!func.getFunctionName().equals("initialize"));

		// Errors raised before the first FileInfo node point at the function declaration.
		buildFileInfo(functiondef);

		// Add self register
		RegisterValue register = new RegisterValue("%self");
		// The self register is typed as an instance of the parent and recorded as an assignment,
		// so it resolves like any other register.
		mReferences.put(register, mSelf);
		mControlFlow.addAssignment(register, mSelf);
		// Add arguments to references map
		for (NameTypePair arg : functiondef.getArguments()) {
			// Each argument register "%name" gets its declared type and maps to itself in mLocals,
			// so conditions on arguments can narrow them. A separate "%tmpArg.name" register also
			// keeps the declared type.
			register = new RegisterValue("%" + arg.getName());
			mReferences.put(register, arg.getType());
			mLocals.put(register, register);
			RegisterValue argTypeRegister = new RegisterValue("%tmpArg." + arg.getName());
			Type argType = arg.getType();
			mReferences.put(argTypeRegister, argType);
			mControlFlow.addAssignment(register, argType);
		}

		// Process operations
		List<BaseNode> operations = func.getOperations();
		// testNode skips most nodes after the control flow becomes unreachable, so dead code
		// raises no type errors.
		for (BaseNode node : operations) {
			testNode(node);
		}

		// Dummy runs, such as getTypeForRegister, only need inferred types, so the diagnostics
		// about signature, initialization and returns are skipped.
		if (!isDummyFunc) {
			// Perform untyped signature check
			doUntypedSignatureCheck();

			// Native functions have no body to analyse for initialization or fall-through returns.
			if (!func.isNative()) {
				// Initialized check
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

	private void buildFileInfo(Type type) {
		Properties properties = type.getProperties();
		String file = properties.getProperty("@file", "Unknown");
		String line = properties.getProperty("@line", "-1");
		mErrorInfo = new FileInfo(file, Integer.valueOf(line));
	}

	/**
	 * In init mode only, computes which member variables of the parent count as initialized at
	 * this point and appends that set to mInitializedMembers. Members with an initial value count,
	 * and their declared type is checked against the value. A non-nullable member without a value
	 * counts if it is marked value-initialized, or if the init assignments are non-empty,
	 * reachable and none is uninitialized. Members whose type allows null always count. Always
	 * returns true.
	 */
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
					// Default used when the member has no initial value. It is replaced by the
					// value's type when one exists.
					Type initialValueType = new Any();
					if (initialValue != null) {
						// A value with no matching type id is treated as null, so "var x as String
						// = null" gives NullType here.
						NamespaceId typeId = TypeUtils.getTypeFromValue(initialValue);
						if (null != typeId) {
							initialValueType = new ObjectInstance(typeId);
						}
						else {
							initialValueType = new NullType();
						}

						initializedMembers.add(member);

						if (initialType != null && initialValue != null) {
							// Two conflicts are reported: a member declared as Null with a
							// non-null value, and a declared type that definitely cannot hold the
							// value's type. A MAYBE result passes.
							if ((initialType instanceof NullType && !(initialValue instanceof NullValue)) || initialType.instanceOf(mNamespace, initialValueType) == QuantumResult.NO) {
								String message = String.format("Declared variable type conflicts with inferred type '%s'.", Utils.getTypeName(initialValueType));
								// Moves mErrorInfo to the member's declaration so the error points
								// there. mErrorInfo stays there until the next FileInfo or
								// buildFileInfo call.
								buildFileInfo(member);
								addError(ErrorLevel.ERROR, message);
							}
						}
					}
					else if (initialType.instanceOf(mNamespace, new NullType()) == QuantumResult.NO) {
						// A member marked value-initialized in its properties counts as set
						// without looking at assignments.
						if (PropertiesHandler.isValueInitialized(member.getProperties())) {
							initializedMembers.add(member);
							continue;
						}
						// No recorded assignment, or an unreachable current point, leaves the
						// member out of the set.
						ArrayList<Type> assignments = mControlFlow.getInitAssignmentsForMember(memberId);
						if (assignments.size() != 0 && mControlFlow.isReachable()) {
							boolean initialized = true;
							// One UninitializedType among the assignments means some path reaches
							// here without setting the member.
							for (Type type : assignments) {
								if (type instanceof UninitializedType) {
									initialized = false;
									break;
								}
							}
							if (initialized) {
								initializedMembers.add(member);
							}
						}
					}
					else {
						// Nullable members start out as null, so they never need an explicit
						// assignment.
						initializedMembers.add(member);
					}
				}
			}
			mInitializedMembers.add(initializedMembers);
		}
		return true;
	}

	/**
	 * The member snapshot is taken for the end of the function, then the super-initialize warning
	 * is checked.
	 */
	private void doInitializedCheck() {
		doInitializedMembersCheck();

		// Still false here means process saw no call to the super class's initialize on a
		// non-local receiver.
		if (!mSuperClassInitialized) {
			buildFileInfo(mFunctiondef);
			String warningFormat = "Class '%s' does not initialize its super class '%s'.";
			addError(ErrorLevel.WARNING, String.format(warningFormat, mParentId.getLastModule(), mSuperClassSymbol));
		}
	}

	/**
	 * Warnings are reported against the function declaration. Parameter numbers are 1-based, so an
	 * untyped second parameter gives "Parameter 2 is untyped."
	 */
	private void doUntypedSignatureCheck() {
		buildFileInfo(mFunctiondef);
		List<NameTypePair> params = mFunctiondef.getArguments();
		for (int i = 0; i < params.size(); i++) {
			Type paramType = params.get(i).getType();
			if (paramType instanceof Any) {
				String warning = String.format("Parameter %d is untyped.", (i + 1));
				addError(ErrorLevel.TYPECHECK_WARNING, warning);
			}
		}

		Type returnType = mFunctiondef.getReturnType();
		if (returnType instanceof Any) {
			String warning = "Function return is untyped.";
			addError(ErrorLevel.TYPECHECK_WARNING, warning);
		}

	}

	/**
	 * Falling off the end is a return with no value. For an untyped or Void return, it is an error
	 * if a value-returning path coexists with a reachable end, or if explicit returns already
	 * mixed both kinds. For any other declared type, a reachable end means some path returns
	 * nothing.
	 */
	private void doEndOfFunctionReturnCheck() {
		buildFileInfo(mFunctiondef);
		Type returnType = mFunctiondef.getReturnType();
		if ((returnType instanceof Any) || (returnType instanceof VoidType)) {
			if ((mReturnType == ReturnType.RETURN_VALUE && mControlFlow.isReachable()) || (mReturnType == ReturnType.RETURN_VALUE_NO_VALUE)) {
				addError(ErrorLevel.ERROR, "Some but not all code paths return a value.");
			}
		} else {
			if (mControlFlow.isReachable()) {
				addError(ErrorLevel.ERROR, "Not all paths return a value.");
			}
		}
	}

	private void addError(ErrorLevel level, String message) {
		// Silent checkers discard every level here, including ERROR.
		if (!mIsSilent) {
			switch (level) {
				case WARNING:
					mContext.getCompilerContext().addWarning(mErrorInfo, message);
					break;
				case TYPECHECK_ERROR:
					mContext.getCompilerContext().addError(mErrorInfo, message);
					break;
				case TYPECHECK_WARNING:
					// TYPECHECK_WARNING follows the project's type-check level and is dropped when
					// the level is neither INFORMATIVE nor STRICT.
					if (mContext.getTypeCheckLevel() == TypeCheckLevel.INFORMATIVE) {
						mContext.getCompilerContext().addWarning(mErrorInfo, message);
					}
					else if (mContext.getTypeCheckLevel() == TypeCheckLevel.STRICT) {
						mContext.getCompilerContext().addError(mErrorInfo, message);
					}
					// Do nothing
					break;
				case ERROR:
					mContext.getCompilerContext().addError(mErrorInfo, message);
					break;
			}
		}
	}

	/**
	 * A register with a recorded type wins. Literals map by their boxed Java class: Integer to
	 * Number, Float, Long and Double to their own types. Self maps to mSelf and TBD to null.
	 * Anything else maps to ANY, including a register never written and a NumberValue of another
	 * Number class.
	 */
	private Type getTypeFor(PrimitiveValue reg) {
		if (mReferences.containsKey(reg)) {
			return mReferences.get(reg);
		}

		if (reg instanceof NumberValue) {
			Number value = ((NumberValue) reg).getValue();
			if (value instanceof Integer) {
				return NUMBER_TYPE;
			}
			else if (value instanceof Float) {
				return FLOAT_TYPE;
			}
			else if (value instanceof Long) {
				return LONG_TYPE;
			}
			else if (value instanceof Double) {
				return DOUBLE_TYPE;
			}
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
			// TBD yields null, which callers such as test(Return) treat as "no value".
			return null;
		}
		return ANY;
	}

	private void setTypeFor(RegisterValue reg, Type type) {
		mReferences.put(reg, type);
	}

	/**
	 * mSelf is printed as "self". Other types are first collapsed by getPrettyType, so a poly of
	 * identical members prints as the single type.
	 */
	private String getTypeName(Type type)
	{
		if (type == mSelf) {
			return "self";
		}
		else {
			type = getPrettyType(type);
			return Utils.getTypeName(type);
		}
	}

	private void setValueFor(RegisterValue reg, PrimitiveValue v) {
		mValueReferences.put(reg, v);
	}

	private PrimitiveValue getValueFor(RegisterValue reg) {
		return mValueReferences.get(reg);
	}

	/**
	 * Branch, Label, JsrReturn and FileInfo are always processed, because they change reachability
	 * or the error location. Every other node is handled only while the current point is reachable
	 * and otherwise yields null. SwitchInfo is accepted and ignored, and an unknown node type
	 * reaches test(BaseNode), which throws.
	 */
	private Type testNode(BaseNode node) {
		Type type = null;
		if (node instanceof Branch) {
			type = test((Branch) node);
		} else if (node instanceof Label) {
			type = test((Label) node);
		} else if (node instanceof JsrReturn) {
			type = test((JsrReturn) node);
		} else if (node instanceof FileInfo) {
			type = test((FileInfo) node);
		} else if (mControlFlow.isReachable()) {
			if (node instanceof Return) {
				type = test((Return) node);
			} else if (node instanceof Throw) {
				type = test((Throw) node);
			} else if (node instanceof StackOperation) {
				type = test((StackOperation) node);
			} else if (node instanceof ArrayAccess) {
				type = test((ArrayAccess) node);
			} else if (node instanceof ArrayAssignment) {
				type = test((ArrayAssignment) node);
			} else if (node instanceof Creation) {
				type = test((Creation) node);
			} else if (node instanceof InvocationOperation) {
				type = test((InvocationOperation) node);
			} else if (node instanceof LocalAccess) {
				type = test((LocalAccess) node);
			} else if (node instanceof LocalAssignment) {
				type = test((LocalAssignment) node);
			} else if (node instanceof PrimitiveValue) {
				type = test((PrimitiveValue) node);
			} else if (node instanceof RegisterAssignment) {
				type = test((RegisterAssignment) node);
			} else if (node instanceof ObjectMemberAccess) {
				type = test((ObjectMemberAccess) node);
			} else if (node instanceof ObjectMemberAssignment) {
				type = test((ObjectMemberAssignment) node);
			} else if (node instanceof LocalDefinition) {
				type = test((LocalDefinition) node);
			} else if (node instanceof InfixOperation) {
				type = test((InfixOperation) node);
			} else if (node instanceof SingleArgumentOperation) {
				type = test((SingleArgumentOperation) node);
			} else if (node instanceof Phi) {
				type = test((Phi) node);
			} else if (node instanceof TypeCast) {
				type = test((TypeCast) node);
			} else if (node instanceof ModuleAccess) {
				type = test((ModuleAccess) node);
			} else if (node instanceof ExceptionInfo) {
				type = test((ExceptionInfo) node);
			} else if (node instanceof ForLoopInfo) {
				type = test((ForLoopInfo) node);
			} else if (node instanceof WhileLoopInfo) {
				type = test((WhileLoopInfo) node);
			} else if (node instanceof SwitchInfo) {
				// Do nothing
			} else if (node instanceof SymbolInfo) {
				type = test((SymbolInfo) node);
			} else if (node instanceof FileInfo) {
				type = test((FileInfo) node);
			} else {
				// Any node class not listed above ends here.
				type = test(node);
			}
		}
		return type;
	}

	/**
	 * Any non-null node that reaches this point is unsupported, and compilation aborts. null
	 * yields ANY.
	 */
	private Type test(BaseNode node) {
		if (node != null) {
			throw new CompilerException("Could not type check '" + node.toString() + "'");
		}
		return ANY;
	}

	/**
	 * Merges the values reaching a join. Three incoming registers mean a ternary: the distinct
	 * types of the non-"_begin" arms are collected, and an arm holding a class definition
	 * contributes ANY. Otherwise the join ends a short-circuit and/or. Its "_true" and "_false"
	 * arms are collected, processPhi updates control flow, and the result comes from
	 * testInfixOperation on the first two entries in the map's iteration order.
	 */
	private Type test(Phi node) {
		List<Type> types = new ArrayList<Type>();
		if (null != node.getRegisterToLabelMapping()) {
			Map<RegisterValue, Label> map = node.getRegisterToLabelMapping();
			// Three entries are treated as a ternary; any other count is treated as an and/or
			// join.
			Boolean ternaryOp = map.size() == 3;
			List<Type> typeList = new ArrayList<Type>();
			OperationType operationType = null;
			for (Entry<RegisterValue, Label> e : map.entrySet()) {
				String labelName = e.getValue().getName();
				RegisterValue reg = e.getKey();
				Type type = getTypeFor(reg);
				if (!ternaryOp) {
					boolean isFalseLabel = labelName.endsWith("_false");
					boolean isTrueLabel = labelName.endsWith("_true");
					if (isFalseLabel || isTrueLabel) {
						types.add(type);
						// An arm reached on "_false" implies OR and one on "_true" implies AND. A
						// register that is itself an and/or result does not set the operation.
						if (!mAndOrRegisters.contains(reg)) {
							operationType = isFalseLabel ? OperationType.OR : OperationType.AND;
						}
					}
					typeList.add(type);
				}
				else if (!labelName.endsWith("_begin") && !types.contains(type)) {
					if (mClassDefinitions.contains(reg)) {
						types.add(ANY);
					}
					else {
						types.add(type);
					}
				}
			}
			if (!ternaryOp) {
				// Control flow must see the join before the result type is computed.
				mControlFlow.processPhi(node.getDependencies());
				if (operationType != null) {
					return testInfixOperation(operationType, typeList.get(0), typeList.get(1));
				}
			}
		}
		// No type gives an error and UNINITIALIZED_TYPE, one type is returned as is, and several
		// become an unnamed PolyType.
		if (types.size() == 0) {
			addError(ErrorLevel.ERROR, "Cannot determine value type '" + node.toString() + "'.");
			return UNINITIALIZED_TYPE;
		} else if (types.size() == 1) {
			return types.get(0);
		} else {
			return new PolyType(NamespaceId.UNKNOWN, types);
		}
	}

	/**
	 * Types a container read by handling each member of a poly receiver separately. Null members
	 * are reported, as a warning inside a poly or an error when alone. Collections check the key
	 * type and yield their value type, and dictionaries also yield Null. Tuples need a Number
	 * index and yield the element type. ByteArray yields Number. Other objects or classes indexed
	 * by a symbol do a member lookup. The result collects the distinct types found.
	 */
	private Type test(ArrayAccess node) {
		PrimitiveValue indexValue = null;
		List<Type> types = new ArrayList<Type>();
		List<Type> results = new ArrayList<Type>();
		RegisterValue objectRegister = node.getArray();
		Type objType = getTypeFor(objectRegister);
		if (objType instanceof PolyType) {
			types.addAll(((PolyType) objType).getTypes());
		} else {
			types.add(objType);
		}
		// The index's literal value, when known through mValueReferences, lets dictionaries and
		// tuples pick the exact entry.
		PrimitiveValue index = node.getIndex();
		if (index instanceof RegisterValue) {
			indexValue = getValueFor((RegisterValue) index);
		}
		Type indexType = getTypeFor(index);
		// A Void index is reported once, before any member is examined.
		if (indexType instanceof VoidType) {
			String errorMsg = String.format(INDEX_ERROR_FORMAT, getTypeName(indexType), "", getTypeName(objType));
			addError(ErrorLevel.TYPECHECK_ERROR, errorMsg);
		}
		// Each member is checked on its own, so one bad member of a poly does not hide errors or
		// results from the others.
		for (Type type : types) {
			if (type instanceof NullType) {
				if (types.size() > 1) {
					addError(ErrorLevel.TYPECHECK_WARNING, "Attempting to perform container access on a poly type containing null.");
				} else {
					addError(ErrorLevel.TYPECHECK_ERROR, "Attempting to perform container access on null.");
				}
			} else if (type instanceof CollectionType) {
				CollectionType collectionType = (CollectionType) type;
				Type keyType = collectionType.getKeyType();
				// A Void index was already reported above, so it is not reported again per member.
				if (keyType.instanceOf(mNamespace, indexType) == QuantumResult.NO && !(indexType instanceof VoidType)) {
					String error = "Invalid '" + indexType + "' passed as container index of type '" + keyType + "'.";
					addError(ErrorLevel.TYPECHECK_ERROR, error);
				}
				Type valueType = collectionType.getValueType();
				if (valueType != null && !results.contains(valueType)) {
					results.add(valueType);
				}
				// A missing dictionary key reads as null, so Null joins the result once.
				if (collectionType.isDictionary() && !results.contains(NULL_TYPE)) {
					results.add(NULL_TYPE);
				}
			} else if ((type instanceof DictionaryType) && (null != indexValue)) {
				// Typed dictionaries with a known literal key give that key's value type. Null is
				// added as well, since the key may be absent.
				Type valueType = ((DictionaryType) type).getTypeFor(indexValue);
				if (valueType != null && !results.contains(valueType)) {
					results.add(valueType);
				}

				if (!results.contains(NULL_TYPE)) {
					results.add(NULL_TYPE);
				}
			} else if (type instanceof TupleType) {
				// The index must possibly be a Number. The literal index then picks the element.
				if (NUMBER_TYPE.instanceOf(mNamespace, indexType) == QuantumResult.NO && !(indexType instanceof VoidType)) {
					String error = "Invalid '" + getTypeName(indexType) + "' passed as array " + "index of type '" + getTypeName(NUMBER_TYPE) + "'.";
					addError(ErrorLevel.TYPECHECK_ERROR, error);
				}
				Type valueType = ((TupleType) type).getTypeFor(indexValue);
				// A null element type means the literal index falls outside the tuple. When the
				// tuple came from a member variable it is only a warning, otherwise an error.
				if (valueType == null) {
					ObjectMemberAccess member = mMembers.get(objectRegister);
					ErrorLevel level = member != null ? ErrorLevel.WARNING : ErrorLevel.ERROR;
					addError(level, String.format("Array index is out of bounds for type '%s'.", type));
				} else {
					if (!results.contains(valueType)) {
						results.add(valueType);
					}
				}
			} else if (BYTEARRAY_TYPE.instanceOf(mNamespace, type) == QuantumResult.YES) {
				// Reading a ByteArray element always yields Number.
				results.add(NUMBER_TYPE);
			} else if ((ARRAY_TYPE.instanceOf(mNamespace, type) != QuantumResult.YES) && (DICTIONARY_TYPE.instanceOf(mNamespace, type) != QuantumResult.YES)) {
				// obj[:name] on an object or class is a member lookup. The literal symbols :self
				// and :me are rejected. A symbol not known as a literal yields the union of all
				// visible member variable types.
				if (((type instanceof ObjectInstance) || (type instanceof Classdef)) && SYMBOL_TYPE.equals(indexType)) {
					if (indexValue instanceof SymbolValue) {
						String name = ((SymbolValue) indexValue).getName();
						if (name.equals("self") || name.equals("me")) {
							String error = String.format("Cannot lookup symbol ':%s' on an object type.", name);
							addError(ErrorLevel.ERROR, error);
						} else {
							results.add(testMemberAccess(type, indexValue, objectRegister, !mClassDefinitions.contains(objectRegister)));
						}
					} else {
						results.addAll(getVariableTypes(type));
					}
				} else {
					// Non-container, non-symbol indexing cannot be judged and only warns.
					addError(ErrorLevel.WARNING, "Cannot determine if container access is using container type.");
				}
			}
		}
		// No member produced a type, for example a receiver of ANY, so the result is ANY.
		switch (results.size()) {
			case 0:
				return ANY;
			case 1:
				return results.get(0);
			default:
				return new PolyType(NamespaceId.UNKNOWN, results);
		}
	}

	/**
	 * Returns the types of the member variables that obj[symbol] could reach. Public members
	 * count, and protected ones count only when the object is self. If any such member is untyped,
	 * the whole result is just [ANY]. Typedefs are expanded and duplicates are dropped. Types that
	 * are neither class nor module give an empty list.
	 */
	private List<Type> getVariableTypes(Type objType) {
		// The self test must happen before objType is replaced by its definition below.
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
				// Private members never count, and protected members count only on self.
				if ((visibility != Visibility.PUBLIC) && !((visibility == Visibility.PROTECTED) && isSelf)) {
					continue;
				}
				// One untyped visible member makes the union meaningless, so the result collapses
				// to ANY.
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

		return allVarTypes;
	}

	/**
	 * Checks a container write and updates container types where it can. Void indexes, Void values
	 * and raw function values are reported, and these suppress dictionary and tuple updates. Local
	 * or member-backed dictionaries and tuples are rewritten as new assignments in control flow;
	 * otherwise the type object is updated in place. Typed collections check key and value types,
	 * ByteArray checks each entry, and symbol indexes on objects become member assignments.
	 * Returns the receiver's type as it was before the write.
	 */
	private Type test(ArrayAssignment node) {
		RegisterValue objectReg = node.getObject();
		Type objType = getTypeFor(objectReg);

		List<Type> types = new ArrayList<Type>();

		boolean updatedAllDictionaries = false;
		boolean updatedAllTuples = false;

		// Whether the receiver came from a local or from a member access decides where an updated
		// container type is stored.
		RegisterValue local = mLocals.get(objectReg);
		ObjectMemberAccess member = mMembers.get(objectReg);

		if (objType instanceof PolyType) {
			types.addAll(((PolyType) objType).getTypes());
		} else {
			types.add(objType);
		}
		// idx becomes the literal index, or null when the register has no known literal. idxType
		// below still comes from the original operand, so type checks work either way.
		PrimitiveValue idx = node.getIndex();
		if (idx instanceof RegisterValue) {
			idx = getValueFor((RegisterValue) idx);
		}
		PrimitiveValue value = node.getValue();
		Type valueType = getTypeFor(value);
		Type idxType = getTypeFor(node.getIndex());
		boolean assignmentError = false;
		// Only the first matching error is reported, and the flag stops the dictionary, tuple and
		// collection updates below.
		if (idxType instanceof VoidType) {
			String errorMsg = String.format(INDEX_ERROR_FORMAT, getTypeName(idxType), "", getTypeName(objType));
			addError(ErrorLevel.TYPECHECK_ERROR, errorMsg);
			assignmentError = true;
		} else if (valueType instanceof VoidType) {
			String errorMsg = String.format(VALUE_ERROR_FORMAT, getTypeName(valueType), "", getTypeName(objType));
			addError(ErrorLevel.TYPECHECK_ERROR, errorMsg);
			assignmentError = true;
		} else if (valueType instanceof Functiondef) {
			String errorMsg = String.format(VALUE_ERROR_FORMAT + " Consider using a Toybox.Lang.Method Object.", getTypeName(valueType), "", getTypeName(objType));
			addError(ErrorLevel.TYPECHECK_ERROR, errorMsg);
			assignmentError = true;
		}
		// Each member of a poly receiver is handled separately.
		for (Type type : types) {
			if (type instanceof NullType) {
				if (types.size() > 1) {
					addError(ErrorLevel.TYPECHECK_WARNING, "Attempting to perform container assignment on a poly type containing null.");
				} else {
					addError(ErrorLevel.TYPECHECK_ERROR, "Attempting to perform container assignment on null.");
				}
			} else if (type instanceof DictionaryType) {
				// updateDictionary rewrites the whole receiver type, poly included, in one call.
				// Once it succeeds, later dictionary members of the same poly are skipped.
				if (!assignmentError && !updatedAllDictionaries) {
					// false means the receiver is neither local nor member, so this DictionaryType
					// object is updated in place instead.
					if (!updateDictionary(objType, objectReg, idx, valueType, false)) {
						((DictionaryType) type).addAssignment(mNamespace, idxType, idx, valueType);
					} else {
						updatedAllDictionaries = true;
					}
				}
			} else if (type instanceof TupleType) {
				if (!assignmentError && !updatedAllTuples) {
					// For a local, a copy of the tuple with the element set is recorded as the
					// local's new assignment. A null copy means the literal index is out of
					// bounds.
					if (local != null) {
						Type clone = null;
						if (objType instanceof TupleType) {
							clone = ((TupleType) objType).doOperation(TupleType.TUPLE_SET, valueType, idx, null);
						}
						else if (objType instanceof PolyType) {
							clone = ((PolyType) objType).cloneWithUpdatedTuple(TupleType.TUPLE_SET, valueType, idx, null);
						}
						if (clone == null) {
							String message = String.format("Array index is out of bounds for type '%s'.", getTypeName(objType));
							addError(ErrorLevel.TYPECHECK_ERROR, message);
						}
						else {
							mControlFlow.addAssignment(local, clone);
						}
						// The copy covers every tuple member of a poly, so the rest of this loop
						// skips tuples.
						updatedAllTuples = true;
					} else if (member != null) {
						// For a member, the member's type is rewritten through control flow. The
						// last argument, null, is the unused end index of a set.
						updateTupleMemberAssignment(member, !mClassDefinitions.contains(objectReg), true, TupleType.TUPLE_SET, valueType, idx, null);
						updatedAllTuples = true;
					} else {
						((TupleType) type).addAssignment(mNamespace, idxType, idx, valueType);
					}
				}
			} else if (type instanceof CollectionType) {
				// Writes that fill a literal array or dictionary during its creation skip the key
				// and value checks.
				if (!assignmentError && !node.isInitializing()) {
					QuantumResult keyResult = ((CollectionType) type).getKeyType().instanceOf(mNamespace, idxType);
					if (keyResult == QuantumResult.NO) {
						String polyType = "";
						if (types.size() > 1) {
							polyType = "a poly type containing ";
						}
						String errorMsg = String.format(INDEX_ERROR_FORMAT, getTypeName(idxType), polyType, getTypeName(type));
						addError(ErrorLevel.TYPECHECK_ERROR, errorMsg);
					}
					QuantumResult valueResult = ((CollectionType) type).getValueType().instanceOf(mNamespace, valueType);
					if (valueResult == QuantumResult.NO) {
						String polyType = "";
						if (types.size() > 1) {
							polyType = "a poly type containing ";
						}
						String errorMsg = String.format(VALUE_ERROR_FORMAT, getTypeName(valueType), polyType, getTypeName(type));
						addError(ErrorLevel.TYPECHECK_ERROR, errorMsg);
					}
				}
			} else if (BYTEARRAY_TYPE.instanceOf(mNamespace, type) == QuantumResult.YES) {
				List<Type> entryTypes;
				PrimitiveValue entryValue = null;
				// For a poly value each member is checked without a literal. For a single type,
				// the literal behind a register is looked up so the byte range can be checked.
				if (valueType instanceof PolyType) {
					entryTypes = ((PolyType) valueType).getTypes();
				} else {
					entryTypes = Arrays.asList(valueType);
					entryValue = value;
					if (entryValue instanceof RegisterValue) {
						entryValue = getValueFor((RegisterValue) entryValue);
					}
				}
				for (Type entryType : entryTypes) {
					testByteArrayEntry(entryType, entryValue);
				}
			} else if ((ARRAY_TYPE.instanceOf(mNamespace, type) != QuantumResult.YES) && (BYTEARRAY_TYPE.instanceOf(mNamespace, type) != QuantumResult.YES)
					&& (DICTIONARY_TYPE.instanceOf(mNamespace, type) != QuantumResult.YES) && !node.isInitializing()) {
				// obj[:name] = value on an object or class is a member assignment when the symbol
				// is a literal.
				if (((type instanceof ObjectInstance) || (type instanceof Classdef)) && SYMBOL_TYPE.equals(idxType)) {
					if (idx instanceof SymbolValue) {
						testMemberAssignment(type, idx, value, !mClassDefinitions.contains(objectReg), objectReg);
					} else {
						addError(ErrorLevel.TYPECHECK_WARNING, "Cannot determine type for object variable.");
					}
				} else {
					addError(ErrorLevel.WARNING, "Cannot determine if container assignment is using container type.");
				}
			}
		}
		// The pre-assignment receiver type is returned. Any new container type is visible through
		// control flow instead.
		return objType;
	}

	/**
	 * Records the receiver's dictionary type after adding the key and value. Returns true when the
	 * result was stored, either as a new assignment of the local the receiver came from or through
	 * the member it was read from. Returns false when the receiver is neither, so the caller
	 * updates the DictionaryType in place. isInvocation selects the next-member assignment path
	 * used for put().
	 */
	private boolean updateDictionary(Type objectType, RegisterValue objectReg, PrimitiveValue index, Type valueType, boolean isInvocation) {
		Type newObjectType = objectType;

		RegisterValue local = mLocals.get(objectReg);
		ObjectMemberAccess member = mMembers.get(objectReg);

		// Determine what the dictionary type is after the addition
		if (local != null) {
			// The local's type is copied before adding the entry, so earlier assignments of that
			// local keep their old shape.
			Type clone = null;
			if (objectType instanceof DictionaryType) {
				clone = ((DictionaryType) objectType).clone();
				((DictionaryType) clone).addAssignment(mNamespace, null, index, valueType);
			}
			else if (objectType instanceof PolyType) {
				clone = ((PolyType) objectType).cloneWithUpdatedDictionary(mNamespace, index, valueType);
			}
			newObjectType = clone;
			mControlFlow.addAssignment(local, newObjectType);
		}
		else if (member != null) {
			// isObject decides whether the member is looked up as an instance member or on a class
			// definition.
			updateDictionaryMemberAssignment(member, isObject(objectReg), index, valueType, isInvocation);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Finds the member variable named by the access on each included type of its owning object.
	 * Each Variabledef whose declared type is a dictionary, or a poly containing one, is copied
	 * with the new entry and recorded as a member assignment. Invalid symbols and Any owners are
	 * skipped. Unlike the tuple version, the declared type is used, not the type tracked by
	 * control flow.
	 */
	private void updateDictionaryMemberAssignment(ObjectMemberAccess memberAccess, boolean isObject, PrimitiveValue index, Type valueType, boolean isInvocation) {
		PrimitiveValue symbol = memberAccess.getSymbol();
		if (symbol instanceof SymbolValue) {
			String key = ((SymbolValue) symbol).getName();
			RegisterValue objRegister = memberAccess.getObject();

			Type objectType = getTypeFor(objRegister);
			// An invalid symbol or an untyped owner gives nothing to update.
			if (!mNamespace.isSymbolValid(key) || (objectType instanceof Any)) {
				return;
			}

			List<Type> types = getIncludedTypeList(objectType);

			for (Type objectTypeToTest : types) {

				SymbolLookupResult lookupResult = findSymbolOnSingleType(objectTypeToTest, (SymbolValue) symbol, isObject, objRegister, null);

				for (Type found : lookupResult.getTypes()) {
					if (found instanceof Variabledef) {
						Variabledef memberdef = (Variabledef) found;
						Type memberType = memberdef.getType();
						Type newMemberType = null;
						// Members of any other type are left alone.
						if (memberType instanceof DictionaryType) {
							newMemberType = ((DictionaryType) memberType).clone();
							((DictionaryType) newMemberType).addAssignment(mNamespace, null, index, valueType);
						}
						else if (memberType instanceof PolyType) {
							newMemberType = ((PolyType) memberType).cloneWithUpdatedDictionary(mNamespace, index, valueType);
						}
						else {
							continue;
						}

						// put() calls record through addNextMemberAssignment, and direct index
						// writes through addMemberAssignment.
						if (isInvocation) {
							mControlFlow.addNextMemberAssignment(memberdef.getId(), newMemberType);
						}
						else {
							mControlFlow.addMemberAssignment(memberdef.getId(), newMemberType);
						}
					}
				}
			}
		}
	}

	/**
	 * Applies a tuple operation to the member variable named by the access, for every owner type
	 * it may resolve on. The member's current control-flow type is preferred over its declared
	 * type. A null result from the tuple operation means the literal indexes are out of bounds and
	 * gives a warning. When updateMemberType is set, the new type is stored: TUPLE_SET through
	 * addMemberAssignment, other methods through addNextMemberAssignment. Returns the new tuple
	 * types, or ANY if none.
	 */
	private Type updateTupleMemberAssignment(ObjectMemberAccess memberAccess, boolean isObject, boolean updateMemberType, NamespaceId method, Type argType, PrimitiveValue startIndex, PrimitiveValue endIndex) {

		// Only TUPLE_SET is treated as a direct member write.
		boolean isSetOp = method.equals(TupleType.TUPLE_SET);
		// Determine what the tuple type is after the operation
		PrimitiveValue symbol = memberAccess.getSymbol();
		List<Type> results = new ArrayList<Type>();
		if (symbol instanceof SymbolValue) {
			String key = ((SymbolValue) symbol).getName();
			RegisterValue objRegister = memberAccess.getObject();

			Type objectType = getTypeFor(objRegister);
			// ANY is returned so callers leave the function's return type unspecialised.
			if (!mNamespace.isSymbolValid(key) || (objectType instanceof Any)) {
				return ANY;
			}

			List<Type> types = getIncludedTypeList(objectType);
			for (Type objectTypeToTest : types) {
				SymbolLookupResult lookupResult = findSymbolOnSingleType(objectTypeToTest, (SymbolValue) symbol, isObject, objRegister, null);
				for (Type found : lookupResult.getTypes()) {
					if (found instanceof Variabledef) {
						Variabledef memberdef = (Variabledef) found;
						NamespaceId memberId = memberdef.getId();
						// A type already assigned on this path takes precedence, so successive
						// operations build on each other.
						Type memberType = mControlFlow.getAssignmentsForMember(memberId);
						if (null == memberType) {
							memberType = memberdef.getType();
						}
						Type clone = null;
						if (memberType instanceof TupleType) {
							clone = ((TupleType) memberType).doOperation(method, argType, startIndex, endIndex);
						}
						else if (memberType instanceof PolyType) {
							clone = ((PolyType) memberType).cloneWithUpdatedTuple(method, argType, startIndex, endIndex);
						}
						else {
							continue;
						}

						if (clone == null) {
							String message = String.format("Array index is out of bounds for type '%s'.", getTypeName(memberType));
							addError(ErrorLevel.TYPECHECK_WARNING, message);
						}
						else {
							// modifyTupleFunctiondef passes false for slice and reverse, which
							// compute a result without changing the member.
							if (updateMemberType) {
								if (isSetOp) {
									mControlFlow.addMemberAssignment(memberId, clone);
								}
								else {
									mControlFlow.addNextMemberAssignment(memberId, clone);
								}
							}
							results.add(clone);
						}
					}
				}
			}
		}
		switch (results.size()) {
			case 0:
				return ANY;
			case 1:
				return results.get(0);
			default:
				return new PolyType(NamespaceId.UNKNOWN, results);
		}
	}

	/**
	 * Only warns unless the condition could be a Boolean, Number or Long, for example a String
	 * condition. Temporary symbols are then cleared, and the branch is handed to control flow
	 * together with any narrowing recorded for the condition register, or null if there is none.
	 */
	private Type test(Branch node) {
		RegisterValue test = node.getArg();
		if (test != null) {
			Type objType = getTypeFor(test);
			if ((BOOLEAN_TYPE.instanceOf(mNamespace, objType) == QuantumResult.NO) && (NUMBER_TYPE.instanceOf(mNamespace, objType) == QuantumResult.NO)
					&& (LONG_TYPE.instanceOf(mNamespace, objType) == QuantumResult.NO)) {
				String warning = "Unexpected type: expected '" + getTypeName(BOOLEAN_TYPE) + "' but received '" + getTypeName(objType) + "'.";
				addError(ErrorLevel.WARNING, warning);
			}
		}

		// Symbols made temporarily valid, such as by a has check, do not outlive the branch point.
		mNamespace.clearTemporarySymbols();
		mControlFlow.processBranch(node, mSubstitutions.get(test));
		return null;
	}

	/**
	 * Requires the thrown value to be an Exception: a definite mismatch is an error and a possible
	 * mismatch a warning. The current path then ends in control flow.
	 */
	private Type test(Throw node) {
		Type toThrow = getTypeFor(node.getException());
		QuantumResult result = EXCEPTION_TYPE.instanceOf(mNamespace, toThrow);
		if (result == QuantumResult.NO) {
			String error = "Cannot throw object of type '" + getTypeName(toThrow) + "'.";
			addError(ErrorLevel.TYPECHECK_ERROR, error);
		} else if (result == QuantumResult.MAYBE) {
			String warning = new StringBuilder().append("Cannot guarantee object of type '").append(getTypeName(toThrow))
					.append("' is an instance of type '").append("$.Toybox.Lang.Exception").append("'.").toString();
			addError(ErrorLevel.TYPECHECK_WARNING, warning);
		}
		mNamespace.clearTemporarySymbols();
		mControlFlow.processThrow();
		return null;
	}

	/**
	 * Types an allocation by its creation opcode. NEWA builds an array or tuple type, NEWC an
	 * instance of the class definitions in the argument register, NEWBA a ByteArray, and NEWD a
	 * dictionary. NEWC also checks the constructor's visibility and arguments. Explicit types
	 * written in source are walked for language-server symbols. Any other opcode aborts
	 * compilation.
	 */
	private Type test(Creation node) {
		PrimitiveValue argRegister = node.getArgument();
		Type type = getTypeFor(argRegister);
		CreationType op = node.getCreationType();
		switch (op) {
			case NEWA: {
				// An explicit element type such as "new [n] as Array<Number>" takes precedence. A
				// typed Array collection is returned as is. A non-array collection type is an
				// error and falls back to an untyped collection, and any other type becomes the
				// element type of a new CollectionType.
				Type initialTypePrefix = node.getInitialTypePrefix();
				if (initialTypePrefix != null) {
					visitTypeSymbols(initialTypePrefix, node.getSymbolInfo());
					// A poly with one member is unwrapped so the instanceof tests below see the
					// real type.
					if (initialTypePrefix instanceof PolyType) {
						List<Type> types = ((PolyType) initialTypePrefix).getTypes();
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
					else {
						return new CollectionType(initialTypePrefix);
					}
				}
				Type initialType = node.getInitialType();
				// Without any declared type, a literal size gives a fixed-size tuple, for example
				// new [3] gives a 3-element tuple. A size from an unknown register gives an
				// untyped collection, and a non-register argument gives the default TupleType.
				if (initialType == null) {
					if (argRegister instanceof RegisterValue) {
						PrimitiveValue sizeVal = getValueFor((RegisterValue) argRegister);
						Integer size = TupleType.getIndex(sizeVal);
						if (null != size) {
							return new TupleType(size);
						}
						else {
							return new CollectionType();
						}
					}
					return new TupleType();
				}
				else {
					// Literal initializers arrive as a declared type. A single-member poly is
					// unwrapped before returning it.
					if (initialType instanceof PolyType) {
						List<Type> types = ((PolyType) initialType).getTypes();
						if (types.size() == 1) {
							initialType = types.get(0);
						}
					}
					visitTypeSymbols(initialType, node.getSymbolInfo());
					return initialType;
				}
			}
			case NEWC: {
				// The argument must hold a class definition. An excluded class may only be
				// instantiated inside a has check for it. ANY, for example, gives only a warning,
				// while a known non-class type is an error.
				if (!mClassDefinitions.contains(argRegister)) {
					if (type instanceof ExcludedType) {
						if (!mControlFlow.includedInHasCheck(type.getId())) {
							addError(ErrorLevel.ERROR, "Cannot instantiate object of excluded type '" + getTypeName(type) + "'.");
							return ANY;
						} else {
							return type;
						}
					}
					if (!(type instanceof Any)) {
						addError(ErrorLevel.TYPECHECK_ERROR, "Cannot instantiate object of type '" + getTypeName(type) + "'.");
					} else {
						addError(ErrorLevel.TYPECHECK_WARNING, "Cannot determine type for creation.");
					}
					return ANY;
				} else {
					// A poly of classes instantiates each member. Members that are not classes are
					// reported one by one.
					List<Classdef> classes = new ArrayList<Classdef>();
					if (type instanceof Classdef) {
						classes.add((Classdef) type);
					} else if (type instanceof PolyType) {
						for (Type t : ((PolyType) type).getTypes()) {
							if (t instanceof Classdef) {
								classes.add((Classdef) t);
							} else if (!(t instanceof Any)) {
								addError(ErrorLevel.TYPECHECK_ERROR, "Cannot instantiate object of type '" + getTypeName(t) + "'.");
							} else {
								addError(ErrorLevel.TYPECHECK_WARNING, "Cannot determine type for creation.");
							}
						}
					}

					List<String> permissionErrors = new ArrayList<String>();
					int numResults = 0;
					for (Classdef classType : classes) {
						// The constructor is looked up as "initialize" on each class. An unknown
						// result means it is not visible from here.
						SymbolLookupResult symbolLookup = findSymbolOnSingleType(classType, new SymbolValue("initialize"), true, null, permissionErrors);
						// Only the hidden class is skipped. Other classes in a poly are still
						// checked.
						if (symbolLookup.hasUnknownResult()) {
							addError(ErrorLevel.ERROR, "The constructor for '" + classType.getId() + "' is not visible in the current scope.");
							continue;
						}
						for (Type initialize : symbolLookup.getTypes()) {
							numResults++;
							if (initialize instanceof Functiondef) {
								List<PrimitiveValue> args = node.getArguments();
								List<NameTypePair> params = ((Functiondef) initialize).getArguments();
								if (args.size() != params.size()) {
									addError(ErrorLevel.ERROR, "Trying to call function '" + initialize.getId() + "' with the wrong number of arguments.");
								} else {
									testArguments(args, params);
								}

								// For the language server, the class is recorded as an outgoing
								// call, and the symbol that named the class is marked as an
								// instantiation.
								if (mFileContext != null) {
									mFunctiondef.addOutgoingCall(classType.getId(), CallHierarchyValueType.CLASS);
									SymbolInfo symbolInfo = mSymbolInfoReg.get(argRegister);
									if (null != symbolInfo) {
										MonkeyCSymbolContext ctx = mFileContext.getMonkeyCSymbolContext(symbolInfo.getLocation());
										if (ctx != null) {
											ctx.setClassInstantiation();
										}
									}
								}
							}
						}
					}

					// Permission errors are reported only if every constructor found had one.
					emitPermissionErrors(permissionErrors, numResults);

					// The result is an instance of each class: one class gives a single
					// ObjectInstance, several give a poly, and none gives ANY.
					switch (classes.size()) {
						case 0:
							return ANY;
						case 1:
							return new ObjectInstance(classes.get(0).getId());
						default: {
							List<Type> types = new ArrayList<Type>();
							for (Classdef classType : classes) {
								types.add(new ObjectInstance(classType.getId()));
							}
							return new PolyType(NamespaceId.UNKNOWN, types);
						}
					}
				}
			}
			case NEWBA:
				return BYTEARRAY_TYPE;
			case NEWD: {
				Type initialType = node.getInitialType();
				if (initialType == null) {
					return new DictionaryType();
				}
				else {
					if (initialType instanceof PolyType) {
						List<Type> types = ((PolyType) initialType).getTypes();
						if (types.size() == 1) {
							initialType = types.get(0);
						}
					}
					visitTypeSymbols(initialType, node.getSymbolInfo());
					return initialType;
				}
			}
			default:
				throw new CompilerException("Cannot determine opcode type for creation '" + op + "'.");
		}
	}

	/**
	 * Checks a call for each pair of receiver type and method type and merges the return types.
	 * Before checking, the Functiondef is specialised for its receiver: collections, tuples,
	 * dictionary get and put, getApp, and weak references each get their own rules. Argument count
	 * and types are then checked. Object.method(:name) is turned into a CallbackType, and
	 * System.error, or System.exit in a watch app, ends the path. A call to the super class's
	 * initialize sets mSuperClassInitialized.
	 */
	private Type test(InvocationOperation node) {
		Type srcType = getTypeFor(node.getObject());
		RegisterValue methodReg = node.getMethod();
		Type methodsType = getTypeFor(methodReg);
		boolean updatedAllTuples = false;
		boolean updatedAllDictionaries = false;

		// Poly receivers and methods are expanded into lists, so every combination is checked.
		List<Type> objects = TypeUtils.getTypeList(srcType);
		List<Type> methods = TypeUtils.getTypeList(methodsType);
		List<Type> results = new ArrayList<Type>();

		boolean exits = false;
		MonkeyCSymbolContext callbackCtx = null;

		for (Type objType : objects) {
			// Calls on excluded receivers are not checked.
			if (objType instanceof ExcludedType) {
				continue;
			}
			for (Type methodType : methods) {
				if (methodType instanceof Functiondef) {
					NamespaceId methodId = methodType.getId();
					// A method without an id is accepted only when every receiver is an interface
					// type.
					if (methodId == null) {
						// Only interface functions may lack a namespace id
						for (Type object : objects) {
							if (!(object instanceof InterfaceType)) {
								throw new CompilerException("Cannot determine namespace id for invocation");
							}
						}
					}

					Functiondef functiondef = (Functiondef) methodType;

					List<PrimitiveValue> args = node.getArguments();
					List<NameTypePair> params = functiondef.getArguments();

					boolean hasFileContext = (mFileContext != null);

					if (hasFileContext && (methodId != null)) {
						mFunctiondef.addOutgoingCall(methodId, CallHierarchyValueType.FUNCTION);
					}

					boolean checkArgSize = args.size() == params.size();
					// Collections get their signatures specialised to the element type, for
					// example an add whose parameter is the element type.
					if (objType instanceof CollectionType) {
						functiondef = ContainerFunctionMutator.modifyFunctiondefs((CollectionType) objType, functiondef);
					} else if ((objType instanceof TupleType) && checkArgSize) {
						// modifyTupleFunctiondef handles the whole receiver, poly included, in its
						// first call. Later tuple members reuse the parameters with a null return
						// type, and results skips null.
						if (updatedAllTuples) {
							// Toss out the return type
							functiondef = new Functiondef(functiondef.getArguments(), null);
						} else {
							Functiondef updatedFunc = modifyTupleFunctiondef(functiondef, methodId, node);
							if (updatedFunc != null) {
								functiondef = updatedFunc;
							}
							updatedAllTuples = true;
							// Marks the receiver so test(RegisterAssignment) can link the size()
							// result register to it.
							if (methodId.equals(ContainerFunctionMutator.ARRAY_SIZE)) {
								mArraySizeInvokeRegisters.put(node.getObject(), null);
							}
						}
					} else if (methodId != null) {
						if ((objType instanceof DictionaryType) && checkArgSize) {
							// get(key) with a literal key returns that key's value type.
							if (methodId.equals(DictionaryFunctionMutator.DICTIONARY_GET)) {
								PrimitiveValue key = args.get(0);
								if (key instanceof RegisterValue) {
									key = getValueFor((RegisterValue) key);
								}
								functiondef = DictionaryFunctionMutator.modifyGetFunctiondef((DictionaryType) objType, functiondef, key);
							}
							else if (methodId.equals(DictionaryFunctionMutator.DICTIONARY_PUT) && !updatedAllDictionaries) {
								// put(key, value) adds the entry once per call. A local or member
								// receiver is rewritten through control flow, otherwise the
								// DictionaryType is changed in place.
								PrimitiveValue key = args.get(0);
								if (key instanceof RegisterValue) {
									key = getValueFor((RegisterValue) key);
								}
								Type valueType = getTypeFor(args.get(1));
								if (!updateDictionary(srcType, node.getObject(), key, valueType, true)) {
									((DictionaryType) objType).addAssignment(mNamespace, null, key, valueType);
								} else {
									updatedAllDictionaries = true;
								}
							}
						} else if (methodId.equals(GetAppFunctionMutator.GET_APP) && (functiondef.getReturnType().getId().equals(GetAppFunctionMutator.APP_BASE))) {
							// getApp is specialised from the project's entry points when its
							// declared return type is the application base id.
							functiondef = GetAppFunctionMutator.modifyFunctiondef(mNamespace, mEntryPoints, functiondef);
						} else if (methodId.equals(WeakReferenceFunctionMutator.WEAK_METHOD)) {
							functiondef = WeakReferenceFunctionMutator.modifyWeakFunctiondef(srcType, functiondef);
						} else if ((objType instanceof WeakReferenceType) && methodId.equals(WeakReferenceFunctionMutator.GET_METHOD)) {
							functiondef = WeakReferenceFunctionMutator.modifyGetFunctiondef(mNamespace, (WeakReferenceType) objType, functiondef);
						}
					}

					// Parameters are re-read because the specialisation above may have changed
					// them.
					params = functiondef.getArguments();

					// Method.invoke on a receiver that is not a callback has unknown parameters,
					// so its arguments are not checked.
					boolean isInvoke = methodId != null && methodId.equals(NamespaceId.METHOD_INVOKE);
					if (!isInvoke || objType instanceof CallbackType) {
						if (!checkArgSize) {
							String id = functiondef.isInterfaceFunc() ? "anonymous interface function" : String.format("function '%s'", methodId);
							addError(ErrorLevel.ERROR, String.format("Trying to call %s with wrong number of arguments.", id));
						} else {
							testArguments(args, params);
						}
					}

					// Invoking a known callback records an outgoing call to the function it wraps,
					// and the source range of the invoke when a symbol was seen for the method
					// register.
					if (hasFileContext && isInvoke && (objType instanceof CallbackType)) {
						NamespaceId funcId = ((CallbackType) objType).getFunctionId();
						if (funcId != null) {
							mFunctiondef.addOutgoingCall(funcId, CallHierarchyValueType.FUNCTION);
							if (mSymbolInfoReg.containsKey(methodReg)) {
								SymbolInfo info = mSymbolInfoReg.get(methodReg);
								mFileContext.addInvoke(funcId, mFunctionId, info.getLocation().getRange());
							}
						}
					}

					if (methodId != null) {
						// method(:name) resolves the symbol on the receiver's definition. A
						// function becomes a CallbackType carrying its arguments, return type and
						// id, and the usual return-type handling for this pair is skipped.
						if (methodId.equals(OBJECT_METHOD) && (args.size() >= 1)) {
							PrimitiveValue arg = args.get(0);
							RegisterValue argReg = null;
							if (arg instanceof RegisterValue) {
								argReg = (RegisterValue) arg;
								arg = getValueFor(argReg);
							}
							if (arg instanceof SymbolValue) {
								Type classdef = mNamespace.find(objType.getId());
								if (classdef instanceof Moduledef) {
									String name = ((SymbolValue) arg).getName();
									Type functionType = ((Moduledef) classdef).getMember(name, mNamespace);
									if (functionType instanceof Functiondef) {
										Functiondef funcdef = (Functiondef) functionType;
										// The pending symbol is linked to the found function. The
										// first receiver creates the reference context and removes
										// the symbol-constant entry, and further receivers add
										// their functions to the same context.
										if ((mSymbolInfo != null) && (argReg != null) && mSymbolInfo.getRegister().equals(argReg)) {
											if (callbackCtx == null) {
												callbackCtx = addReferencedSymbol(mSymbolInfo, functionType, true);
												mFileContext.removeSymbolConstant(mSymbolInfo.getSymbol(), mSymbolInfo.getLocation());
											}
											else {
												mFileContext.addReferencedSymbol(mSymbolInfo.getLocation(), callbackCtx, funcdef.getId());
											}
											callbackCtx.addValuedef(funcdef);
										}
										CallbackType result = new CallbackType(funcdef.getArguments(), funcdef.getReturnType(), funcdef.getId());
										if (!results.contains(result)) {
											results.add(result);
										}
										continue;
									}
									else if (functionType == null) {
										addError(ErrorLevel.TYPECHECK_ERROR, "Could not find method '" + name + "' on object '" + getTypeName(classdef) + "'.");
									} else {
										addError(ErrorLevel.TYPECHECK_ERROR, "Attempting to get method on non-function '" + getTypeName(functionType) + "'.");
									}
								}
							}
						} else if (methodId.equals(SYSTEM_ERROR) || (methodId.equals(SYSTEM_EXIT) && (mContext.getAppType() == AppType.WATCH_APP))) {
							// System.error always ends the path, System.exit only for watch apps,
							// and the path is closed after the loops.
							exits = true;
						}
					}

					Function func = functiondef.getFunction();
					// Detects super.initialize(): a call to "initialize" whose receiver type is
					// the super class and whose receiver is not a local variable.
					if ((func != null) && (func.getFunctionName().equals("initialize")) && !mSuperClassInitialized && objType.getId().equals(mSuperClass.getId())
							&& !mLocals.containsKey(node.getObject())) {
						mSuperClassInitialized = true;
					}

					// A null return type, as set for later tuple receivers, adds nothing to the
					// result.
					Type result = functiondef.getReturnType();
					if (result != null && !results.contains(result)) {
						results.add(result);
					}
				} else {
					// Invoking a non-function is an error only when its symbol is known as a valid
					// method name. An ANY method gives only a warning.
					if (!(methodType instanceof Any)) {
						String symbol = methodType.getId().getLastModule();
						if (mNamespace.isSymbolValid(symbol) && mNamespace.isSymbolValidMethod(symbol)) {
							addError(ErrorLevel.TYPECHECK_ERROR, "Cannot invoke type '" + getTypeName(methodType) + "'.");
						}
					} else {
						addError(ErrorLevel.TYPECHECK_WARNING, "Cannot determine type for method invocation.");
					}
				}
			}
		}

		// Called after every invocation, whatever was called.
		mControlFlow.clearMembers();

		// Temporary symbols are cleared and the path is closed exactly as for a return statement.
		if (exits) {
			mNamespace.clearTemporarySymbols();
			mControlFlow.processReturn();
		}

		switch (results.size()) {
			case 0:
				return ANY;
			case 1:
				return results.get(0);
			default:
				return new PolyType(NamespaceId.UNKNOWN, results);
		}
	}

	/**
	 * Specialises a tuple method for the receiver's exact tuple type. add and addAll change both
	 * the variable and the return type, remove and removeAll change only the variable, and slice
	 * and reverse change only the return type. Other methods are returned unchanged. Two arguments
	 * are taken as literal start and end indexes, and one argument as the value's type.
	 */
	private Functiondef modifyTupleFunctiondef(Functiondef functiondef, NamespaceId methodId, InvocationOperation node) {
		boolean isAddAll = methodId.equals(ContainerFunctionMutator.ARRAY_ADD_ALL);
		boolean isAddOp = methodId.equals(ContainerFunctionMutator.ARRAY_ADD) || isAddAll;
		boolean modifyVar = isAddOp || methodId.equals(ContainerFunctionMutator.ARRAY_REMOVE) || methodId.equals(ContainerFunctionMutator.ARRAY_REMOVE_ALL);
		// For example, slice(1, 3) only computes a new return type, while add(x) both extends the
		// receiver and returns the extended type.
		boolean modifyReturn = isAddOp || methodId.equals(ContainerFunctionMutator.ARRAY_SLICE) || methodId.equals(ContainerFunctionMutator.ARRAY_REVERSE);

		if (!modifyVar && !modifyReturn) {
			return functiondef;
		}

		Type argType = null;
		PrimitiveValue start = null;
		PrimitiveValue end = null;
		List<PrimitiveValue> args = node.getArguments();
		List<NameTypePair> resultArgs = functiondef.getArguments();

		// Two arguments, as in slice, are read as literal indexes through mValueReferences. Either
		// may become null when not a literal.
		if (args.size() == 2) {
			start = args.get(0);
			end = args.get(1);
			if (start instanceof RegisterValue) {
				start = getValueFor((RegisterValue) start);
			}
			if (end instanceof RegisterValue) {
				end = getValueFor((RegisterValue) end);
			}
		} else if (!args.isEmpty()) {
			argType = getTypeFor(args.get(0));
			// addAll with an array argument narrows the parameter to that argument's own type, so
			// testArguments accepts it.
			if (isAddAll && (ARRAY_TYPE.instanceOf(mNamespace, argType) == QuantumResult.YES)) {
				String argName = resultArgs.get(0).getName();
				resultArgs = new ArrayList<NameTypePair>();
				resultArgs.add(new NameTypePair(argName, argType));
			}
		}

		RegisterValue objectReg = node.getObject();
		RegisterValue local = mLocals.get(objectReg);
		ObjectMemberAccess member = mMembers.get(objectReg);

		Type result = null;
		// A receiver not read from a member has its new type computed directly, and stored on its
		// local when the operation changes the variable.
		if (member == null) {
			Type srcType = getTypeFor(objectReg);
			if (srcType instanceof PolyType) {
				result = ((PolyType) srcType).cloneWithUpdatedTuple(methodId, argType, start, end);
			} else if (srcType instanceof TupleType) {
				result = ((TupleType) srcType).doOperation(methodId, argType, start, end);
			}
			if (modifyVar) {
				mControlFlow.addAssignment(local, result);
			}
		} else {
			// A member receiver is updated through control flow, for each owner type it may
			// resolve on.
			result = updateTupleMemberAssignment(member, !mClassDefinitions.contains(objectReg), modifyVar, methodId, argType, start, end);
		}

		// slice, reverse, add and addAll return the new tuple type. addAll otherwise keeps its
		// declared return type but uses the narrowed parameter.
		if (modifyReturn) {
			return new Functiondef(resultArgs, result);
		} else if (isAddAll) {
			return new Functiondef(resultArgs, functiondef.getReturnType());
		}

		return functiondef;
	}

	/**
	 * A newly defined local has no value until its first assignment.
	 */
	private Type test(LocalDefinition node) {
		return UNINITIALIZED_TYPE;
	}

	/**
	 * The type of a local read is the set of assignments that reach this point. No assignment on a
	 * reachable path is an error, and an UninitializedType among them means some path skips the
	 * assignment. For example, paths assigning Number and String give a poly of both, while any
	 * ANY among them makes the result ANY.
	 */
	private Type test(LocalAccess node) {
		Type result = UNINITIALIZED_TYPE;
		ArrayList<Type> values = mControlFlow.getAssignmentsForLocal(node.getLocal());
		// Unreachable reads stay silent and yield UNINITIALIZED_TYPE.
		if (values.size() == 0) {
			if (mControlFlow.isReachable()) {
				addError(ErrorLevel.ERROR, "Trying to access an uninitialized variable.");
			}
		} else {
			ArrayList<Type> types = new ArrayList<Type>();
			boolean containsAny = false;
			for (Type type : values) {
				if (type instanceof Any) {
					containsAny = true;
				}
				if (!types.contains(type)) {
					// The "may not be initialized" error is raised once per read, since duplicates
					// are skipped.
					if (type instanceof UninitializedType) {
						addError(ErrorLevel.ERROR, "Value may not be initialized.");
					}
					types.add(type);
				}
			}
			// ANY absorbs every other possibility.
			if (containsAny) {
				result = ANY;
			} else if (types.size() == 1) {
				result = types.get(0);
			} else {
				result = new PolyType(NamespaceId.UNKNOWN, types);
			}
		}

		return result;
	}

	/**
	 * Checks a store to a local and records it in control flow. A Void value is reported and not
	 * recorded. A raw function is reported but still recorded. A class definition or a plain
	 * module (not a class) is recorded as ANY, so the local is never typed as a definition. Any
	 * other value becomes both the register's type and the local's new assignment. Returns the
	 * value's type in every case.
	 */
	private Type test(LocalAssignment node) {
		RegisterValue local = node.getLocal();
		PrimitiveValue value = node.getValue();
		Type valueType = getTypeFor(value);
		if (valueType instanceof VoidType) {
			String error = String.format("Cannot assign value '%s' to variable.", getTypeName(valueType));
			addError(ErrorLevel.TYPECHECK_ERROR, error);
		}
		else if (valueType instanceof Functiondef) {
			String error = String.format("Cannot assign '%s' to local variable. Consider using a Toybox.Lang.Method object.", getTypeName(valueType));
			addError(ErrorLevel.TYPECHECK_ERROR, error);
			mControlFlow.addAssignment(local, valueType);
		}
		else if (mClassDefinitions.contains(value) || ((valueType instanceof Moduledef) && !(valueType instanceof Classdef))) {
			mControlFlow.addAssignment(local, ANY);
		} else {
			setTypeFor(local, valueType);
			mControlFlow.addAssignment(local, valueType);
		}
		return valueType;
	}

	/**
	 * A literal or register used as an operation yields its own type.
	 */
	private Type test(PrimitiveValue node) {
		return getTypeFor(node);
	}

	/**
	 * Runs the operation, stores its type on the result register, and then records where the value
	 * came from. That covers literals, locals, class definitions, members, pending symbols and
	 * size() results. The method then derives narrowing for conditions: ==, != and instanceof on
	 * locals, tuple size comparisons, has checks, and/or combinations, not, and dup. The order
	 * matters, because later steps read the maps filled earlier in the same call.
	 */
	private Type test(RegisterAssignment node) {
		RegisterValue reg = node.getResult();
		BaseNode op = node.getOperation();
		// The operation is visited here, so it is checked before its result is recorded.
		Type resultType = testNode(op);
		setTypeFor(reg, resultType);
		// Keeping the literal lets later nodes see constant indexes, keys, symbols and sizes
		// through the register.
		if (op instanceof PrimitiveValue) {
			setValueFor(reg, (PrimitiveValue) op);
		}
		// Tracking which local a register stands for is what lets a later comparison narrow that
		// local.
		if (op instanceof LocalAccess) {
			mLocals.put(reg, ((LocalAccess) op).getLocal());
		} else if (op instanceof LocalDefinition) {
			mLocals.put(reg, reg);
		} else if (op instanceof TypeCast) {
			PrimitiveValue val = ((TypeCast) op).getValue();
			if (mLocals.containsKey(val)) {
				mLocals.put(reg, mLocals.get(val));
			}
		} else if (op instanceof ObjectMemberAccess) {
			// A register holding class definitions only, such as the result of looking up a class
			// name, is marked as a definition rather than an instance.
			if (resultType instanceof Classdef) {
				mClassDefinitions.add(reg);
			} else if (resultType instanceof PolyType) {
				boolean allClasses = true;
				for (Type t : ((PolyType) resultType).getTypes()) {
					if (!(t instanceof Classdef)) {
						allClasses = false;
					}
				}
				if (allClasses) {
					mClassDefinitions.add(reg);
				}
			}

			// Remembers the member access so container updates through this register can be
			// written back to the member.
			mMembers.put(reg, (ObjectMemberAccess) op);
		}
		else if ((mSymbolInfo != null) && (op instanceof ModuleAccess) && mSymbolInfo.getRegister().equals(reg)) {
			// A pending symbol for a module access: a name that differs from the module's last
			// name is an alias and resolves through the function's alias table, otherwise it
			// references the module directly.
			String name = mSymbolInfo.getSymbol();
			if (!name.equals(((ModuleAccess) op).getModule().getLastModule())) {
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
			// The pending symbol is consumed either way.
			mSymbolInfo = null;
		} else if (op instanceof InvocationOperation) {
			RegisterValue object = ((InvocationOperation) op).getObject();
			if (mArraySizeInvokeRegisters.containsKey(object) && (mArraySizeInvokeRegisters.get(object) == null)) {
				mArraySizeInvokeRegisters.put(reg, object);
			}
		}

		if (op instanceof InfixOperation) {
			InfixOperation infixOperation = (InfixOperation) op;
			PrimitiveValue left = infixOperation.getLeft();
			PrimitiveValue right = infixOperation.getRight();
			OperationType operation = infixOperation.getOp();
			Boolean isNotEqual = operation == OperationType.NE;
			Boolean isEqual = operation == OperationType.EQ;
			Boolean isInstanceOf = operation == OperationType.ISA;
			Boolean isAnd = operation == OperationType.AND;
			// Narrowing from a comparison. The variable is the left operand when it is a local,
			// otherwise the right one, but only for == and !=. The if type is the overlap of the
			// variable's type with the other operand's type.
			if (isEqual || isNotEqual || isInstanceOf) {
				RegisterValue variable = null;
				Type variableType = null;
				Type ifType = null;
				Type nonVariableType = null;
				// instanceof needs the local on the left, since the right operand is the class.
				if (!mLocals.containsKey(left)) {
					if (mLocals.containsKey(right) && !isInstanceOf) {
						variable = mLocals.get(right);
						variableType = getTypeFor(right);
						nonVariableType = getTypeFor(left);
						ifType = getOverlap(variableType, nonVariableType);
					}
				} else {
					variable = mLocals.get(left);
					variableType = getTypeFor(left);
					nonVariableType = getTypeFor(right);
					ifType = getOverlap(variableType, nonVariableType);
				}
				Type elseType = null;
				boolean isIfReachable = true;
				boolean isElseReachable = true;
				if (ifType != null) {
					// The else side holds what remains after removing the overlap. Nothing left
					// means the false outcome cannot happen.
					elseType = getDifference(variableType, nonVariableType);
					if (elseType == null) {
						isElseReachable = false;
					}					
					if (isNotEqual || isEqual) {
						// Equality narrows only against null. For example, with x a poly of Number
						// and Null, "x != null" has overlap Null and difference Number, and the
						// swap gives if Number and else Null.
						if ((ifType instanceof NullType)) {
							if (isNotEqual) {
								ifType = elseType;
								elseType = new NullType();
								boolean wasIfReachable = isIfReachable;
								isIfReachable = isElseReachable;
								isElseReachable = wasIfReachable;
							}
						}
						else {
							// Comparison with a non-null value, such as x == 5, produces no
							// narrowing.
							variable = null;
						}
					}
				} 
				else if (isInstanceOf) {
					// instanceof with no possible overlap can never be true, so the if side is
					// unreachable and the else side keeps the whole type.
					isIfReachable = false;
					elseType = variableType;
				}
				else if (nonVariableType instanceof NullType) {
					// The variable cannot be null, so "== null" is never true and "!= null" never
					// false.
					if (isEqual) {
						elseType = variableType;
						isIfReachable = false;
					}
					else {
						ifType = variableType;
						isElseReachable = false;
					}
				}
				else if (isEqual || isNotEqual) {
					// Comparing a tuple's size() result with a literal narrows the tuple's local
					// to the tuples of that size.
					PrimitiveValue size = null;
					RegisterValue type = mArraySizeInvokeRegisters.get(left);
					if (type != null) {
						size = mValueReferences.get(right);
					} else {
						type = mArraySizeInvokeRegisters.get(right);
						if (type != null) {
							size = mValueReferences.get(left);
						}
					}
					if ((type != null) && (size instanceof NumberValue) && mLocals.containsKey(type)) {
						Substitution sub = getTupleSubstitutions(((NumberValue) size).getValue(), mLocals.get(type), isNotEqual);
						if (sub != null) {
							List<Substitution> subs = new ArrayList<Substitution>();
							subs.add(sub);
							mSubstitutions.put(reg, subs);
						}
					}
				}
				// A variable substitution replaces any size substitution stored above for the same
				// register.
				if (variable != null) {
					List<Substitution> sub = new ArrayList<Substitution>();
					sub.add(new Substitution(variable, new SubstitutionType(ifType, isIfReachable), new SubstitutionType(elseType, isElseReachable)));
					mSubstitutions.put(reg, sub);
				}
				// instanceof against an excluded class adds a module substitution for that class.
				// It is an error unless a has check already covers the class.
				if (isInstanceOf) {
					Type rightType = getTypeFor(right);
					if (rightType instanceof ExcludedType) {
						Substitution moduleSub = new Substitution(rightType.getId());
						List<Substitution> regSubs = mSubstitutions.get(reg);
						if (regSubs == null) {
							mSubstitutions.put(reg, Arrays.asList(moduleSub));
						} else {
							regSubs.add(moduleSub);
						}
						if (!mControlFlow.includedInHasCheck(rightType.getId())) {
							String error = "Cannot perform operation 'instanceof' with excluded type '" + getTypeName(rightType) + "'.";
							addError(ErrorLevel.TYPECHECK_ERROR, error);
						}
					}
				}
			} else if ((isAnd) || (operation == OperationType.OR)) {
				// The and/or result combines the narrowing of both operands, and control flow
				// evaluates the operation.
				mAndOrRegisters.add(reg);
				List<Substitution> leftSub = mSubstitutions.get(left);
				List<Substitution> rightSub = mSubstitutions.get(right);
				if ((null != leftSub) || (null != rightSub)) {
					mSubstitutions.put(reg, combineSubstitutions(leftSub, rightSub, isAnd));
				}
				mControlFlow.processInfixOperation(reg, operation, left, right, mReferences, mValueReferences);
			} else if (operation == OperationType.CANHAZPLZ) {
				Type leftType = getTypeFor(left);
				if (right instanceof RegisterValue) {
					PrimitiveValue rightValue = getValueFor((RegisterValue) right);
					if (rightValue instanceof SymbolValue) {
						List<Substitution> x = testHasCheck(leftType, ((SymbolValue) rightValue).getName());
						if (!x.isEmpty()) {
							mSubstitutions.put(reg, x);
						} else {
							NamespaceId hasCheckId = NamespaceId.get(leftType.getId(), ((SymbolValue) rightValue).getName());
							mSubstitutions.put(reg, Arrays.asList(new Substitution(hasCheckId)));
						}
					}
				}
				mControlFlow.processInfixOperation(reg, operation, left, right, mReferences, mValueReferences);
			}
		} else if (op instanceof Phi) {
			Phi phiOp = (Phi) op;
			List<RegisterValue> dep = phiOp.getDependencies();
			if (dep.size() == 2) {
				RegisterValue leftDep = dep.get(0);
				RegisterValue rightDep = dep.get(1);
				List<Substitution> leftSub = mSubstitutions.get(leftDep);
				List<Substitution> rightSub = mSubstitutions.get(rightDep);
				boolean isAnd = phiOp.isAndOperation();
				if ((null != leftSub) || (null != rightSub)) {
					mSubstitutions.put(reg, combineSubstitutions(leftSub, rightSub, isAnd));
				}
				mControlFlow.processInfixOperation(reg, isAnd ? OperationType.AND : OperationType.OR, leftDep, rightDep, mReferences, mValueReferences);
			}
		} else if (op instanceof SingleArgumentOperation) {
			// not swaps the if and else sides of each substitution.
			if (((SingleArgumentOperation) op).getOp() == OperationType.NOT) {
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
		} else if (op instanceof StackOperation) {
			StackOperation stackOp = (StackOperation) op;
			// A duplicated register shares the same substitution list.
			if (stackOp.getOperation() == Operation.DUP) {
				mSubstitutions.put(reg, mSubstitutions.get(stackOp.getArgument()));
			}
		}

		return resultType;
	}

	/**
	 * Merges the narrowing of two operands of and or or. If both sides narrow the same variable,
	 * AND intersects the if types and unions the else types, and OR does the reverse. The if side
	 * of an AND is reachable only if both operands' if sides are, the else side if either is.
	 * Variables seen on only one side and module substitutions are copied. Finally, when the
	 * result has several entries or only one operand narrowed, the side that cannot be attributed
	 * to one operand is cleared and made reachable.
	 */
	private List<Substitution> combineSubstitutions(List<Substitution> leftSubs, List<Substitution> rightSubs, Boolean isAnd) {
		List<Substitution> combinedSubs = new ArrayList<Substitution>();
		boolean hasRightSub = rightSubs != null;
		boolean hasLeftSub = leftSubs != null;
		// Both operands have narrowing, so variables shared by both are merged and the rest are
		// copied.
		if (hasRightSub && hasLeftSub) {
			List<RegisterValue> seenVariables = new ArrayList<RegisterValue>();
			for (Substitution leftSub : leftSubs) {
				// Module substitutions are copied as they are.
				if (leftSub.moduleSubstitution()) {
					combinedSubs.add(leftSub.clone());
				}
				else {
					RegisterValue leftVar = leftSub.getVariable();
					for (Substitution rightSub : rightSubs) {
						if (rightSub.moduleSubstitution()) {
							continue;
						}
						RegisterValue rightVar = rightSub.getVariable();
						if (leftVar.equals(rightVar)) {
							// There is an element in the if for both left and right, so create a new combined one
							SubstitutionType leftIf = leftSub.getIfType();
							// Same variable on both sides, for example "x != null and x instanceof
							// Foo": the merged entry replaces the two separate ones.
							SubstitutionType rightIf = rightSub.getIfType();
							SubstitutionType leftElse = leftSub.getElseType();
							SubstitutionType rightElse = rightSub.getElseType();
							// AND: the if side needs both narrowings, so their overlap is taken,
							// and the else side may come from either, so it is their union.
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
								combinedSubs.add(new Substitution(leftVar, new SubstitutionType(ifType, ifIsReachable), new SubstitutionType(new PolyType(NamespaceId.UNKNOWN, elseType), isElseReachable)));
							} else {
								// OR mirrors AND: the else side needs both to fail, and the if
								// side may come from either.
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
								combinedSubs.add(new Substitution(leftVar, new SubstitutionType(new PolyType(NamespaceId.UNKNOWN, ifType), isIfReachable), new SubstitutionType(elseType, isElseReachable)));
							}
							seenVariables.add(leftVar);
						} else {
							// A left substitution is copied for each right substitution that names
							// another variable.
							combinedSubs.add(leftSub.clone());
						}
					}
				}
			}
			// Right substitutions for variables not merged above are appended.
			for (Substitution rightSub : rightSubs) {
				if (rightSub.moduleSubstitution()) {
					combinedSubs.add(rightSub.clone());
				}
				else if (!seenVariables.contains(rightSub.getVariable())) {
					combinedSubs.add(rightSub.clone());
				}
			}
		} else {
			// Only one operand narrows, so the other outcome of that operand's narrowing cannot be
			// relied on.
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

		// For example, "x != null and y != null" gives two entries. In the else branch it is
		// unknown which test failed, so both else types are cleared and reachable, while the if
		// branch narrows both.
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
	 * Returns the types of a that are compatible with b, keeping the more specific type of each
	 * compatible pair, as a single type, a poly, or null if nothing overlaps. For example, with a
	 * a poly of Number and Null and b Null, the result is Null. A null argument gives null.
	 */
	private Type getOverlap(Type a, Type b) {
		if (a == null || b == null) {
			return null;
		}
		List<Type> aTypes = TypeUtils.getTypeList(a);
		List<Type> bTypes = TypeUtils.getTypeList(b);
		List<Type> overlap = new ArrayList<Type>();
		// For each pair, whichever type is definitely an instance of the other is kept, and pairs
		// with only a MAYBE relation are dropped.
		for (Type aType : aTypes) {
			for (Type bType : bTypes) {					
				if (bType.instanceOf(mNamespace, aType) == QuantumResult.YES) {
					if (!overlap.contains(aType)) {
						overlap.add(aType);
					}
				}
				else if (aType.instanceOf(mNamespace, bType) == QuantumResult.YES) {
					if (!overlap.contains(bType)) {
						overlap.add(bType);
					}
				}
			}
		}
		switch (overlap.size()) {
			case 0:
				return null;
			case 1:
				return overlap.get(0);
			default:
				return new PolyType(NamespaceId.UNKNOWN, overlap);
		}
	}

	/**
	 * Returns the members of a not definitely covered by a member of b, used as the else type of a
	 * comparison. With a a poly of Number and Null and b Null, the result is Number. An empty
	 * result is null, which callers treat as an unreachable else side.
	 */
	private Type getDifference(Type a, Type b) {
		List<Type> aTypes = TypeUtils.getTypeList(a);
		List<Type> bTypes = TypeUtils.getTypeList(b);
		List<Type> difference = new ArrayList<Type>();
		// A member of a is added once for each member of b that is not definitely an instance of
		// it.
		for (Type aType : aTypes) {
			for (Type bType : bTypes) {					
				if (bType.instanceOf(mNamespace, aType) != QuantumResult.YES) {
					difference.add(aType);
				}
			}
		}
		switch (difference.size()) {
			case 0:
				return null;
			case 1:
				return difference.get(0);
			default:
				return new PolyType(NamespaceId.UNKNOWN, difference);
		}
	}

	/**
	 * Splits the possible types of a local by tuple size. Tuples of exactly size go to the
	 * matching side and other tuples to the other side. Non-tuple types go to both sides, since
	 * their size is unknown here. An empty side is null and unreachable. negate swaps the sides
	 * for "!=". For example, with the local a 2-tuple or a 3-tuple and "a.size() == 2", the if
	 * side is the 2-tuple and the else side the 3-tuple.
	 */
	private Substitution getTupleSubstitutions(Number size, RegisterValue localReg, boolean negate) {
		int sizeInt = size.intValue();
		ArrayList<Type> types = mControlFlow.getAssignmentsForLocal(localReg);
		List<Type> aTypes = new ArrayList<Type>();
		List<Type> bTypes = new ArrayList<Type>();
		// Poly members are flattened onto the work list, so nested polys are split too.
		while (!types.isEmpty()) {
			Type t = types.remove(0);
			if (t instanceof TupleType) {
				int tSize = ((TupleType) t).getSize();
				if (tSize == sizeInt) {
					aTypes.add(t);
				} else {
					bTypes.add(t);
				}
			} else if (t instanceof PolyType) {
				types.addAll(((PolyType) t).getAllTypes());
			} else {
				aTypes.add(t);
				bTypes.add(t);
			}
		}
		Type aType;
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
		Type bType;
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
		// For "!=", the matching tuples belong to the else side.
		if (negate) {
			return new Substitution(localReg, bSub, aSub);
		} else {
			return new Substitution(localReg, aSub, bSub);
		}
	}

	/**
	 * Whether the receiver is an instance or a class definition decides which members are visible.
	 */
	private Type test(ObjectMemberAccess node) {
		RegisterValue objectRegister = node.getObject();
		return testMemberAccess(getTypeFor(objectRegister), node.getSymbol(), objectRegister, isObject(objectRegister));
	}

	/**
	 * Resolves a member read on every included type of the receiver and returns the union of what
	 * it finds. Variables use their current control-flow type, and in init code they are checked
	 * for possibly missing initialization. Along the way it reports deprecated API members, direct
	 * access to background or glance resource modules, scope and permission problems, and
	 * unresolved symbols. Language-server references are recorded when a symbol is pending.
	 */
	private Type testMemberAccess(Type objectType, PrimitiveValue symbol, RegisterValue objectReg, boolean isObject) {
		// Reading through an uninitialized value is an error but lookup continues. An unknown
		// receiver type gives a warning and is treated as ANY.
		if (objectType instanceof UninitializedType) {
			addError(ErrorLevel.ERROR, "Cannot get value of uninitialized variable.");
		} else if (objectType == null) {
			addError(ErrorLevel.TYPECHECK_WARNING, "Cannot determine type for parent.");
			objectType = ANY;
		}
		if (symbol instanceof SymbolValue) {
			String key = ((SymbolValue) symbol).getName();
			// A symbol the namespace does not know may still be an excluded member. If not, the
			// result is ANY.
			if (!mNamespace.isSymbolValid(key)) {
				Type result = findExcludedMember(objectType, key, objectReg);
				if (result == null) {
					result = ANY;
				}

				if ((mSymbolInfo != null) && !mSymbolInfo.isConstant()) {
					MonkeyCSymbolContext symbolCtx = new MonkeyCSymbolContext(mSymbolInfo.getSymbol(), result);
					mFileContext.addReferencedSymbol(mSymbolInfo.getLocation(), symbolCtx, NamespaceId.get(objectType.getId(), key));
					mSymbolInfo = null;
				}
				return result;
			} else if (!(objectType instanceof Any)) {
				MonkeyCSymbolContext symbolCtx = null;
				Location symbolPos = null;
				// The pending symbol is taken now, so nested lookups cannot consume it.
				if ((mSymbolInfo != null) && !mSymbolInfo.isConstant()) {
					symbolCtx = new MonkeyCSymbolContext(mSymbolInfo.getSymbol());
					symbolPos = mSymbolInfo.getLocation();
					mSymbolInfo = null;
				}

				// An empty list means every member was excluded, and getIncludedTypeList has
				// already reported it.
				List<Type> types = getIncludedTypeList(objectType);
				if (types.isEmpty()) {
					return ANY;
				}

				List<Type> results = new ArrayList<Type>();
				// Naming the super class through the super class type returns it directly.
				if (key.equals(mSuperClassSymbol) && (objectType.equals(mSuperClass))) {
					return mSuperClass;
				}

				List<String> lookupWarnings = new ArrayList<String>();
				List<String> permissionErrors = new ArrayList<String>();
				int numResults = 0;
				// A type that lacks the symbol only adds a warning message. The message is
				// reported if another type supplies the member, and a single error is reported
				// instead if none does.
				for (Type objectTypeToTest : types) {
					SymbolLookupResult lookupResult = findSymbolOnSingleType(objectTypeToTest, (SymbolValue) symbol, isObject, objectReg, permissionErrors);
					List<Type> lookupTypes = lookupResult.getTypes();
					numResults += lookupTypes.size();

					if (lookupResult.hasUnknownResult()) {
						Type found = findExcludedMember(objectTypeToTest, key, objectReg);
						if (found == null) {
							String type = "type";
							// Describes the receiver as a "class definition" when it is not an
							// instance, not self's class, and not a super class of self.
							if (!isObject && !objectTypeToTest.getId().equals(mSelf.getId()) && !mNamespace.isSuperClass(objectTypeToTest, mSelf, mIsStatic)) {
								type = "class definition";
							}
							String message = String.format("Cannot find symbol '%s' on %s '%s'.", symbol, type, getTypeName(objectTypeToTest));
							lookupWarnings.add(message);
							continue;
						} else {
							lookupTypes.add(found);
						}
					}

					for (Type found : lookupTypes) {
						NamespaceId foundId = found.getId();

						if ((symbolCtx != null) && (found instanceof Valuedef)) {
							symbolCtx.addValuedef((Valuedef) found);
							symbolCtx.addParentId(mFunctionId);
							mFileContext.addReferencedSymbol(symbolPos, symbolCtx, foundId);
						}

						// Deprecated API members warn, unless the API itself is being compiled.
						// The resource-module check below is skipped for them.
						if (((foundId != null) && !mContext.processingApi() && foundId.startsWith(NamespaceId.TOYBOX) && PropertiesHandler.isDeprecated(found.getProperties()))) {
							String message = String.format("'%s' is deprecated.", foundId);
							addError(ErrorLevel.WARNING, message);
						} else if (!mInRezModule) {
							RezModuleHandler rezHandler = mContext.getRezHandler();
							// Outside resource modules, background and glance resource ids must be
							// reached through Rez. A three-module id points to its parent's "Rez",
							// any other to NamespaceId.REZ.
							if (rezHandler.getBackgroundRezIds().contains(foundId) || rezHandler.getGlanceRezIds().contains(foundId)) {
								NamespaceId validId = NamespaceId.REZ;
								if (foundId.getModules().size() == 3) {
									validId = NamespaceId.get(foundId.getParent(), "Rez");
								}
								String message = String.format("Cannot access module '%s'. Use '%s' instead.", foundId, validId);
								addError(ErrorLevel.ERROR, message);
							}
						}

						if (found instanceof Variabledef) {
							Variabledef memberdef = (Variabledef) found;
							NamespaceId memberId = memberdef.getId();
							// Private member reads on self are collected for getVisited.
							if (objectType.equals(mSelf) && (memberdef.getVisibility() == Visibility.PRIVATE)) {
								mVisitedPrivateVars.add(key);
							}

							// The type assigned on the current path overrides the declared type.
							Type memberType = mControlFlow.getAssignmentsForMember(memberId);
							if (memberType == null) {
								memberType = memberdef.getType();
								// The possibly-missing-initialization check applies only in init
								// mode, on a reachable path, to self's own members with no initial
								// value and matching static-ness. It applies when no init
								// assignment exists or one is uninitialized.
								if (mControlFlow.isReachable() && mIsInit && (memberId != null) && memberId.getParent().equals(mSelf.getId()) && (memberdef.getInitialValue() == null)
										&& (mIsStatic == memberdef.isStatic())) {
									ArrayList<Type> assignments = mControlFlow.getInitAssignmentsForMember(memberId);
									boolean check = assignments.size() == 0;
									if (!check) {
										for (Type type : assignments) {
											if (type instanceof UninitializedType) {
												check = true;
											}
										}

									}
									// Members marked value-initialized in their properties are
									// never reported.
									if (check) {
										if (!PropertiesHandler.isValueInitialized(memberdef.getProperties())) {
											List<Type> memberTypes = new ArrayList<Type>();
											if (memberType instanceof PolyType) {
												memberTypes.addAll(((PolyType) memberType).getTypes());
											} else {
												memberTypes.add(memberType);
											}
											boolean isInitialized = false;
											boolean initializedInInit = false;
											// A member with an entry in mInitInitializedMembers is
											// known initialized. initializedInInit is set when the
											// recorded function's last module is not "initialize".
											if ((mInitInitializedMembers != null) && mInitInitializedMembers.containsKey(memberId)) {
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
											// Members whose type includes Null or ANY are never
											// reported. Otherwise the report happens when the
											// member has no recorded initializer, or when
											// initializedInInit differs from isInitialize. It is
											// an error in classes and a warning in modules.
											if (!containsNull && !containsAny && (!isInitialized || (initializedInInit && !isInitialize) || (!initializedInInit && isInitialize))) {

												ErrorLevel level = ErrorLevel.WARNING;
												if (mIsClass) {
													level = ErrorLevel.ERROR;
												}
												String message = String.format("Trying to access member '%s', which may not be initialized.", memberId.toString());
												addError(level, message);
											}
										}
									}
								}
							}
							// Enum members become EnumValueType carrying their initial value.
							// Class definitions, alone or in a poly, become instances, since a
							// member holds objects.
							if (memberType != null) {
								if (memberdef.isNamedEnum()) {
									PrimitiveValue initialValue = memberdef.getInitialValue();
									found = new EnumValueType(memberdef.getEnumType(), memberType, initialValue);
								}
								else if (memberType instanceof Classdef) {
									found = new ObjectInstance(memberType.getId());
								} else if (memberType instanceof PolyType) {
									List<Type> t = new ArrayList<Type>();
									for (Type aType : ((PolyType) memberType).getTypes()) {
										if (aType instanceof Classdef) {
											t.add(new ObjectInstance(aType.getId()));
										} else {
											t.add(aType);
										}
									}
									
									found = new PolyType(NamespaceId.UNKNOWN, t);
								} else {
									found = memberType;
								}
							}
						}
						// Duplicate results from several receiver types are kept only once.
						if (!results.contains(found)) {
							results.add(found);
						}
					}
				}

				Type result;
				// Nothing found on any type is one error. Otherwise the collected per-type misses
				// are reported as warnings.
				switch (results.size()) {
					case 0: {
						String type = "type";
						if (!isObject && !objectType.getId().equals(mSelf.getId()) && !mNamespace.isSuperClass(objectType, mSelf, mIsStatic)) {
							type = "class definition";
						}
						String error = String.format("Cannot find symbol '%s' on %s '%s'.", symbol, type, getTypeName(objectType));
						addError(ErrorLevel.TYPECHECK_ERROR, error);
						result = ANY;
						break;
					}
					case 1:
						// There can be multiple types found during lookup, but only one type was returned.
						// So emit any light-weight information we couldn't emit during symbol lookup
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

				// Permission errors are reported only if every result found needed a permission.
				emitPermissionErrors(permissionErrors, numResults);

				if (symbolCtx != null) {
					symbolCtx.setType(result);
				}

				return result;
			}
		} else {
			// A non-symbol member key cannot be resolved.
			addError(ErrorLevel.TYPECHECK_ERROR, "Cannot find symbol '" + symbol + "' on type '" + getTypeName(objectType) + "'.");
		}
		mSymbolInfo = null;
		return ANY;
	}

	private Type test(ObjectMemberAssignment node) {
		RegisterValue objectRegister = node.getObject();
		return testMemberAssignment(getTypeFor(objectRegister), node.getSymbol(), node.getValue(), isObject(objectRegister), objectRegister);
	}

	/**
	 * Checks a member store against each included type of the receiver. A const may only be set in
	 * "<init>". Raw functions, class definitions and plain modules are rejected unless the member
	 * is untyped. The member's control-flow type is updated, and the value type is then tested
	 * against the declared member type: a definite mismatch counts only if no other type accepts
	 * the value, and a possible mismatch gives a warning.
	 */
	private Type testMemberAssignment(Type objectType, PrimitiveValue symbol, PrimitiveValue valueRegister, boolean isObject, RegisterValue objectReg) {
		// Continues after the error so the member and value are still checked.
		if (objectType instanceof UninitializedType) {
			addError(ErrorLevel.ERROR, "Cannot get value of uninitialized variable.");
		}
		if (symbol instanceof SymbolValue) {
			String key = ((SymbolValue) symbol).getName();
			// Invalid symbols are only meaningful on excluded types, which are handled in the
			// final else branch.
			if (mNamespace.isSymbolValid(key)) {
				if (!(objectType instanceof Any)) {

					Type memberType = new Any();
					Type valueType = getTypeFor(valueRegister);
					MonkeyCSymbolContext symbolCtx = null;
					Location symbolPos = null;
					List<Type> symbolTypes = new ArrayList<Type>();
					// The pending symbol is taken now, so later lookups cannot consume it.
					if ((mSymbolInfo != null) && !mSymbolInfo.isConstant()) {
						symbolCtx = new MonkeyCSymbolContext(mSymbolInfo.getSymbol());
						symbolPos = mSymbolInfo.getLocation();
						mSymbolInfo = null;
					}

					List<Type> types = getIncludedTypeList(objectType);
					if (types.isEmpty()) {
						return ANY;
					}

					boolean assigned = false;
					List<String> lookupWarnings = new ArrayList<String>();
					List<String> invalidTypeWarnings = new ArrayList<String>();
					List<String> permissionErrors = new ArrayList<String>();
					int numTypes = 0;
					for (Type objectTypeToTest : types) {
						// Passing true as isObjAssignment makes stores to self inside "<init>"
						// resolve by parent instead of on self.
						SymbolLookupResult lookupResult = findSymbolOnSingleType(objectTypeToTest, (SymbolValue) symbol, isObject, objectReg, permissionErrors, true);
						List<Type> lookupTypes = lookupResult.getTypes();
						numTypes += lookupTypes.size();

						if (lookupResult.hasUnknownResult()) {
							Type found = findExcludedMember(objectTypeToTest, key, null);
							if (found == null) {
								String type = "type";
								if (!isObject && !objectTypeToTest.getId().equals(mSelf.getId()) && !mNamespace.isSuperClass(objectTypeToTest, mSelf, mIsStatic)) {
									type = "class definition";
								}
								String message = String.format("Cannot find symbol '%s' on %s '%s'.", symbol, type, getTypeName(objectTypeToTest));
								lookupWarnings.add(message);
								continue;
							} else {
								lookupTypes.add(found);
							}
						}

						for (Type found : lookupTypes) {
							NamespaceId foundId = found.getId();

							if ((symbolCtx != null) && (found instanceof Valuedef)) {
								symbolCtx.addValuedef((Valuedef) found);
								mFileContext.addReferencedSymbol(symbolPos, symbolCtx, foundId);
								if (found instanceof Variabledef) {
									symbolTypes.add(((Variabledef) found).getType());
								}
								else {
									symbolTypes.add(found);
								}
							}

							if (((foundId != null) && !mContext.processingApi() && foundId.startsWith(NamespaceId.TOYBOX) && PropertiesHandler.isDeprecated(found.getProperties()))) {
								String message = String.format("'%s' is deprecated.", foundId);
								addError(ErrorLevel.WARNING, message);
							}
							if (found instanceof Variabledef) {
								Variabledef memberdef = (Variabledef) found;
								memberType = memberdef.getType();
								// Const members can only be written in the "<init>" function.
								if (memberdef.isConstVal() && !mFunctionId.getLastModule().equals("<init>")) {
									addError(ErrorLevel.ERROR, "Cannot assign value to const '" + getTypeName(memberdef) + "'.");
								}

								// In "<init>" with a file context, every pending symbol and invoke
								// recorded so far is attributed to the member being initialized,
								// and the pending symbols are cleared.
								if (mFunctionId.getLastModule().equals("<init>") && (mFileContext != null)) {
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

								// A plain module, as opposed to a class, counts as a module value.
								boolean isValueModule = (valueType instanceof Moduledef) && !(valueType instanceof Classdef);
								if (valueType instanceof Functiondef) {
									String error = String.format("Cannot assign '%s' to member variable '%s'. Consider using a Toybox.Lang.Method object.", getTypeName(valueType), key);
									addError(ErrorLevel.TYPECHECK_ERROR, error);
								} else if (mClassDefinitions.contains(valueRegister) || isValueModule) {
									if (!(memberType instanceof Any)) {
										String error = null;
										if (isValueModule) {
											error = String.format("Cannot assign module definition '%s' to member variable '%s' of unrecognized type '%s'.", getTypeName(valueType),
													getTypeName(memberdef), getTypeName(memberType));
										} else {
											error = String.format("Cannot assign class definition '%s' to member variable '%s' of type '%s'.", getTypeName(valueType), getTypeName(memberdef),
													getTypeName(memberType));
											// When the member type accepts the class, the hint to
											// instantiate it is added.
											if ((memberType.instanceOf(mNamespace, valueType) == QuantumResult.YES)) {
												error = error + " Try instantiating the class.";
											}
										}
										addError(ErrorLevel.TYPECHECK_ERROR, error);
										if (mFunctionId.getLastModule().equals("<init>")) {
											memberdef.setType(ANY);
										}
									}
									assigned = true;
									mControlFlow.addMemberAssignment(memberdef.getId(), ANY);
									continue;
								} else {
									mControlFlow.addMemberAssignment(memberdef.getId(), valueType);
								}
							}
							// A Void value is never counted as assigned, so it ends in the "Cannot
							// assign value" error below.
							if (!(valueType instanceof VoidType)) {
								if ((memberType instanceof Any) || (valueType instanceof Functiondef)) {
									assigned = true;
								} else {
									// A definite mismatch on one owner type is kept and reported
									// only if another type accepts the value. A possible mismatch
									// warns and counts as assigned.
									QuantumResult testResult = memberType.instanceOf(mNamespace, valueType);
									boolean isNo = false;
									switch (testResult) {
										case NO:
											isNo = true;
											// fallthrough
										case MAYBE: {
											// Type names are cleaned before printing, and typedefs
											// that resolve to polys are reported as poly types.
											valueType = getPrettyType(valueType);
											boolean isValuePolyType = valueType instanceof PolyType;
											if (!isValuePolyType && (valueType instanceof ObjectInstance)) {
												Type type = mNamespace.find(valueType.getId());
												if ((type != null) && (type instanceof PolyType)) {
													isValuePolyType = true;
												}
											}
											memberType = getPrettyType(memberType);
											boolean isMemberPolyType = memberType instanceof PolyType;
											if (!isMemberPolyType && (memberType instanceof ObjectInstance)) {
												Type type = mNamespace.find(memberType.getId());
												if ((type != null) && (type instanceof PolyType)) {
													isMemberPolyType = true;
												}
											}
											String warning = "Assigned value type '" + getTypeName(valueType) + "' to member '" + getTypeName(found) + "' of %s '"
													+ getTypeName(memberType) + "'.";
											if (isValuePolyType && !isMemberPolyType) {
												warning = String.format(warning, "non-poly type");
											} else if (isMemberPolyType) {
												warning = String.format(warning, "poly type");
											} else {
												warning = String.format(warning, "type");
											}
											if (isNo) {
												invalidTypeWarnings.add(warning);
											} else {
												addError(ErrorLevel.TYPECHECK_WARNING, warning);
												assigned = true;
											}
											break;
										}
										default:
											assigned = true;
											break;
									}
								}
							}
						}
					}
					// If every type failed lookup, the error says the symbol cannot be found.
					// Otherwise it says the value cannot be assigned.
					if (!assigned) {
						String error;
						if (lookupWarnings.size() == types.size()) {
							String type = "type";
							if (!isObject && !objectType.getId().equals(mSelf.getId()) && !mNamespace.isSuperClass(objectType, mSelf, mIsStatic)) {
								type = "class definition";
							}
							error = String.format("Cannot find symbol '%s' on %s '%s'.", symbol, type, getTypeName(objectType));
						} else {
							error = "Cannot assign value '" + getTypeName(valueType) + "' to member '" + symbol + "'.";
						}
						addError(ErrorLevel.TYPECHECK_ERROR, error);
					} else {

						for (String message : lookupWarnings) {
							addError(ErrorLevel.TYPECHECK_WARNING, message);
						}
						for (String message : invalidTypeWarnings) {
							addError(ErrorLevel.TYPECHECK_WARNING, message);
						}
					}

					emitPermissionErrors(permissionErrors, numTypes);

					if (symbolCtx != null) {
						Type result;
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
			} else {
				// A store to an excluded type is an error unless a has check covers it, and the
				// pending symbol still gets a reference.
				if (objectType instanceof ExcludedType) {
					if (!mControlFlow.includedInHasCheck(objectType.getId())) {
						addError(ErrorLevel.ERROR, "Cannot assign excluded type '" + getTypeName(objectType) + "'.");
					}

					if ((mSymbolInfo != null) && !mSymbolInfo.isConstant()) {
						addReferencedSymbol(mSymbolInfo, objectType);
						mSymbolInfo = null;
					}
				}
			}
		} else {
			addError(ErrorLevel.TYPECHECK_ERROR, "Cannot find symbol '" + symbol + "' on type '" + getTypeName(objectType) + "'.");
		}
		// Any pending symbol not consumed above is dropped.
		mSymbolInfo = null;
		return ANY;
	}

	/**
	 * Checks a return against the function's declared return type, then snapshots member
	 * initialization for this exit and ends the path. For untyped functions it only tracks whether
	 * returns carry values. For example, "return 1;" followed later by "return;" moves
	 * RETURN_UNKNOWN to RETURN_VALUE and then to RETURN_VALUE_NO_VALUE.
	 */
	private Type test(Return node) {
		// The Functiondef is re-read from the namespace by id.
		Functiondef functiondef = (Functiondef) mNamespace.find(mFunctionId);
		Type returnType = functiondef.getReturnType();
		Type opType = getTypeFor(node.getReturnValue());
		// A null operand type is treated as a return without a value.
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
		} else {
			boolean error = false;
			// Void functions must not return a value.
			if (returnType instanceof VoidType) {
				// There should be no return value...
				if (opType != null) {
					error = true;
				}
			} else {
				// A definite mismatch is an error, and a possible one a warning.
				QuantumResult typeMatch = returnType.instanceOf(mNamespace, opType, true);
				if (typeMatch == QuantumResult.NO) {
					error = true;
				} else if (typeMatch == QuantumResult.MAYBE) {
					String warning = String.format("Object of type '%s' does not match return type '%s'.", getTypeName(opType), getTypeName(returnType));
					addError(ErrorLevel.TYPECHECK_WARNING, warning);
				}
			}
			if (error) {
				String errorMsg = null;
				if (opType == null) {
					errorMsg = String.format("Return with no value does not match return type '%s'.", getTypeName(returnType));
				} else {
					errorMsg = String.format("Object of type '%s' does not match return type '%s'.", getTypeName(opType), getTypeName(returnType));
				}
				addError(ErrorLevel.TYPECHECK_ERROR, errorMsg);
			} else if (mFunctionId.getLastModule().equals("getInitialView") && (mContext.getAppType() == AppType.WATCH_FACE)) {
				for (NamespaceId entryPoint : mEntryPoints) {
					if (mFunctionId.getParent().equals(entryPoint) && (returnType instanceof PolyType)) {
						Type watchFaceView = mNamespace.find(NamespaceId.WATCHUI_WATCHFACE);
						Type modifiedReturnType = ((PolyType) returnType).cloneWithUpdatedTuple(TupleType.TUPLE_SET, watchFaceView, new NumberValue(0), null);
						if (modifiedReturnType.instanceOf(mNamespace, opType) == QuantumResult.NO) {
							String errorMsg = String.format("Object of type '%s' does not match return type '%s' for app type '%s'.", getTypeName(opType), modifiedReturnType, AppType.WATCH_FACE.getXmlAppType());
							addError(ErrorLevel.TYPECHECK_WARNING, errorMsg);
						}
					}
				}
			}
		}
		// Each exit path gets its own member-initialization snapshot before the path is closed.
		doInitializedMembersCheck();
		mNamespace.clearTemporarySymbols();
		mControlFlow.processReturn();
		return opType;
	}

	/**
	 * Only dup carries a type, its argument's. Other stack operations yield UNINITIALIZED_TYPE.
	 */
	private Type test(StackOperation node) {
		if (node.getOperation() == Operation.DUP) {
			RegisterValue reg = node.getArgument();
			return getTypeFor(reg);
		}
		return UNINITIALIZED_TYPE;
	}

	private Type test(InfixOperation node) {
		OperationType op = node.getOp();
		PrimitiveValue rightVal = node.getRight();
		Type typeA = getTypeFor(node.getLeft());
		Type typeB = getTypeFor(rightVal);
		return testInfixOperation(op, typeA, typeB, rightVal);
	}

	/**
	 * Used by test(Phi), which has no right-hand operand to pass along.
	 */
	private Type testInfixOperation(OperationType op, Type typeA, Type typeB) {
		return testInfixOperation(op, typeA, typeB, null);
	}

	/**
	 * ExpressionTypeTest gives the result type of the operator for the operand types and the
	 * device version. null means the operator cannot apply, which is an error giving ANY. Partial
	 * failures become warnings. instanceof without errors also requires the right operand to be a
	 * class definition or an excluded type, and then runs testInstanceOf.
	 */
	private Type testInfixOperation(OperationType op, Type typeA, Type typeB, PrimitiveValue rightVal) {
		ExpressionTypeTest tester = new ExpressionTypeTest();
		List<Error> errors = new ArrayList<Error>();
		Type c = tester.getTypeFor(op, typeA, typeB, mNamespace, errors, mContext.getDeviceVersion());
		if (c == null) {
			String error = "Cannot perform operation '" + op + "' on types '" + getTypeName(typeA) + "' and '" + getTypeName(typeB) + "'.";
			addError(ErrorLevel.TYPECHECK_ERROR, error);
			return ANY;
		}
		if (errors.size() > 0) {
			for (Error error : errors) {
				String warning = "Attempting to perform operation '" + op + "' with invalid types '" + getTypeName(error.a) + "' and '"
						+ getTypeName(error.b) + "'.";
				addError(ErrorLevel.TYPECHECK_WARNING, warning);
			}
		} else if (op == OperationType.ISA) {
			if (typeB instanceof Any) {
				String warning = "Cannot determine type for operation '" + op + "'.";
				addError(ErrorLevel.TYPECHECK_WARNING, warning);
			} else if (!mClassDefinitions.contains(rightVal) && !(typeB instanceof ExcludedType)) {
				String error = "Cannot perform operation '" + op + "' on type '" + getTypeName(typeB) + "'.";
				addError(ErrorLevel.TYPECHECK_ERROR, error);
			} else {
				testInstanceOf(typeA, typeB);
			}
		}
		return c;
	}

	/**
	 * Warns when typeA cannot hold typeB. Before warning, it walks typeB's super class chain up to
	 * Object: if any ancestor equals a member of typeA, the check is a valid downcast and no
	 * warning is given. For example, a Parent-typed value tested against Child passes because
	 * Child's super class is Parent.
	 */
	private void testInstanceOf(Type typeA, Type typeB) {
		if (typeB.instanceOf(mNamespace, typeA) == QuantumResult.NO) {
			if (typeB instanceof ObjectInstance) {
				typeB = mNamespace.find(typeB.getId());
			}
			if (typeB instanceof Classdef) {
				Set<Type> toProcess = new HashSet<Type>();
				if (typeA instanceof PolyType) {
					PolyType poly = (PolyType) typeA;
					toProcess.addAll(poly.getTypes());
				} else {
					toProcess.add(typeA);
				}
				// Each member of a poly left operand is tried, and the first ancestor match
				// returns.
				for (Type aType : toProcess) {
					NamespaceId aTypeId = aType.getId();
					Classdef curParent = (Classdef) typeB;
					NamespaceId curId;
					do {
						curParent = (Classdef) mNamespace.find(curParent.getSuperClass());
						curId = curParent.getId();
						if (curId.equals(aTypeId)) {
							// The type passes the instance of check!
							return;
						}
					} while (!curId.equals(NamespaceId.OBJECT));
				}
			}
			String error = "Type '" + getTypeName(typeA) + "' is not an instance of '" + getTypeName(typeB) + "'.";
			addError(ErrorLevel.TYPECHECK_WARNING, error);
		}
	}

	/**
	 * Returns module substitutions for the has check: one per member type whose module declares
	 * the symbol or lists it as excluded. Instances and container or weak-reference types are
	 * first resolved to their definitions.
	 */
	private List<Substitution> testHasCheck(Type type, String symbol) {
		Set<Type> toProcess = new HashSet<Type>();

		if (type instanceof PolyType) {
			PolyType poly = (PolyType) type;
			toProcess.addAll(poly.getTypes());
		} else {
			toProcess.add(type);
		}

		List<Substitution> subs = new ArrayList<Substitution>();

		for (Type curType : toProcess) {
			if ((curType instanceof ObjectInstance) || (curType instanceof DictionaryType) || (curType instanceof CollectionType) || (curType instanceof WeakReferenceType)) {
				curType = mNamespace.find(curType.getId());
			}
			if (curType instanceof Moduledef) {
				Moduledef curModule = (Moduledef) curType;
				if ((curModule.getMember(symbol, mNamespace) != null) || curModule.hasExcludedMember(symbol, mNamespace)) {
					subs.add(new Substitution(NamespaceId.get(curModule.getId(), symbol)));
				}
			}
		}
		return subs;
	}

	/**
	 * Same pattern as testInfixOperation for unary operators: an inapplicable operator is an error
	 * giving ANY, and partial failures are warnings.
	 */
	private Type test(SingleArgumentOperation node) {
		ExpressionTypeTest tester = new ExpressionTypeTest();
		OperationType op = node.getOp();
		List<Error> errors = new ArrayList<Error>();
		PrimitiveValue arg = node.getArg();
		Type typeA = getTypeFor(arg);
		Type c = tester.getTypeFor(op, typeA, mNamespace, errors);
		if (c == null) {
			String error = "Cannot perform operation '" + op + "' on type '" + getTypeName(typeA) + "'.";
			addError(ErrorLevel.TYPECHECK_ERROR, error);
			return ANY;
		}
		if (errors.size() > 0) {
			for (Error error : errors) {
				String warning = "Attempting to perform operation '" + op + "' with invalid type '" + getTypeName(error.a) + "'.";
				addError(ErrorLevel.TYPECHECK_WARNING, warning);
			}
		}
		return c;
	}

	/**
	 * Types a cast. A cast expression filters the source types. No match leaves the source type
	 * unchanged, several matches give a poly, and a single interface match prefers the source
	 * types that are excluded instances of it. A plain cast returns the target type. Casting a raw
	 * function is an error and keeps the source type, and casting to a module that is not a class
	 * is an error.
	 */
	private Type test(TypeCast node) {
		Type sourceType = getTypeFor(node.getValue());
		Type resultType = node.getType();
		if (node.hasCastExpression()) {
			Set<Type> toProcess = new HashSet<Type>();
			if (sourceType instanceof PolyType) {
				PolyType poly = (PolyType) sourceType;
				toProcess.addAll(poly.getTypes());
			} else {
				toProcess.add(sourceType);
			}

			TypeCastExpression castExpr = node.getCastExpression();
			// The expression is evaluated against each member of a poly source separately.
			Set<Type> exprResult = castExpr.process(toProcess, mNamespace);

			List<Type> types = new ArrayList<Type>();
			types.addAll(exprResult);
			switch (types.size()) {
				case 0:
					return sourceType;
				case 1:
					resultType = types.get(0);
					// Excluded source types that satisfy the interface are returned themselves, so
					// their members stay excluded.
					if (resultType instanceof InterfaceType) {
						InterfaceType resultInterface = (InterfaceType) resultType;
						List<Type> excluded = new ArrayList<Type>();
						for (Type type : toProcess) {
							if (type instanceof ObjectInstance) {
								type = mNamespace.find(type.getId());
							}
							if ((type instanceof Moduledef) && resultInterface.instanceOfExcluded(mNamespace, (Moduledef) type)) {
								excluded.add(type);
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
			String message = String.format("Cannot cast function definition to type '%s'.", getTypeName(resultType));
			addError(ErrorLevel.TYPECHECK_ERROR, message);
			return sourceType;
		}
		else if ((resultType instanceof Moduledef) && !((resultType instanceof ObjectInstance) || (resultType instanceof Classdef))) {
			// The cast still yields the target type after the error.
			String message = String.format("Cannot cast to non-concrete type '%s'.", getTypeName(resultType));
			addError(ErrorLevel.TYPECHECK_ERROR, message);
		}

		visitTypeSymbols(resultType, node.getSymbolInfo());
		return resultType;
	}

	/**
	 * Records language-server symbols for a type written in source. The queue holds one SymbolInfo
	 * per written name, in source order, and each visited name polls exactly one. Traversal must
	 * therefore follow that textual order. Unnamed polys, callbacks, interfaces, typed
	 * dictionaries and tuples recurse into their parts. A named type resolves its first entry's id
	 * and then appends further entries until the type's id is reached. For example, a type written
	 * with two dotted parts consumes two entries.
	 */
	private void visitTypeSymbols(Type type, Queue<SymbolInfo> symbolInfo) {
		// Empty queues, ANY, and runs without a file context record nothing.
		if (symbolInfo.isEmpty() || (type instanceof Any) || (mFileContext == null)) {
			return;
		}

		// Only polys with the UNKNOWN id, compared by identity, are split here. A named poly
		// typedef is handled as one named type below.
		if ((type instanceof PolyType) && (type.getId() == NamespaceId.UNKNOWN)) {
			for (Type aType : ((PolyType) type).getOrderedTypes()) {
				visitTypeSymbols(aType, symbolInfo);
			}

			return;
		}
		else if (type instanceof CallbackType) {
			CallbackType callbackType = (CallbackType) type;
			visitNameTypePairSymbols(callbackType.getArguments(), symbolInfo);

			Type returnType = callbackType.getReturnType();

			if (!(returnType instanceof VoidType)) {
				visitTypeSymbols(returnType, symbolInfo);
			}

			return;
		}
		else if (type instanceof InterfaceType) {
			InterfaceType interfaceType = (InterfaceType) type;
			// Each interface member consumes one entry for its name, then entries for its types.
			// The first sighting of a member id defines it, and later ones reference it.
			for (int i = 0; i < interfaceType.getMembers().size(); ++i) {
				SymbolInfo curInfo = symbolInfo.poll();
				String name = curInfo.getSymbol();
				Valuedef value = interfaceType.getValuedef(name);
				MonkeyCSymbolContext ctx = new MonkeyCSymbolContext(name, value);

				// Build markdown
				MarkdownRenderer markdown = mContext.getMarkdownRenderer();
				if (null != markdown) {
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
					Type type2 = ((Variabledef) value).getType();
					visitTypeSymbols(type2, symbolInfo);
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

			return;
		}
		else if (type instanceof DictionaryType) {
			Collection<Type> valueTypes = ((DictionaryType)type).getValues();
			for (Type valueType : valueTypes) {
				visitTypeSymbols(valueType, symbolInfo);
			}
			return;
		}
		else if (type instanceof TupleType) {
			for (Type valueType : ((TupleType)type).getTypes()) {
				visitTypeSymbols(valueType, symbolInfo);
			}
			return;
		}
		else if (type instanceof NullType) {
			return;
		}

		// Each step resolves the dotted id built so far and references any value found.
		SymbolInfo curInfo = symbolInfo.poll();
		NamespaceId id = curInfo.getId();
		if ((id != null) && !id.isEmpty()) {

			Valuedef value = mNamespace.findValue(id);
			MonkeyCSymbolContext ctx;
			if (value != null) {
				ctx = addReferencedSymbol(curInfo, value);
				ctx.addValuedef(value);
			}

			NamespaceId typeId = type.getId();

			// Stops at the type's own id or when the queue runs out.
			while (!id.equals(typeId) && !symbolInfo.isEmpty()) {
				curInfo = symbolInfo.poll();
				id = NamespaceId.get(id, curInfo.getSymbol());
				value = mNamespace.findValue(id);
				if (value != null) {
					ctx = addReferencedSymbol(curInfo, value);
					ctx.addValuedef(value);
				}
			}

			// Typed containers continue with their key types, for dictionaries only, and then
			// their value types.
			if (type instanceof CollectionType) {
				CollectionType collectionType = (CollectionType) type;
				if (collectionType.isDictionary()) {
					visitTypeSymbols(collectionType.getKeyType(), symbolInfo);
				}

				visitTypeSymbols(collectionType.getValueType(), symbolInfo);
			}
			else if (type instanceof WeakReferenceType) {
				visitTypeSymbols(((WeakReferenceType)type).getReferencedObjectType(), symbolInfo);
			}
		}
	}

	/**
	 * Each parameter consumes one entry for its name and, when typed, the entries for its type.
	 * Parameters are matched by the name in the entry, not by position, and each name is
	 * registered with hover information.
	 */
	private void visitNameTypePairSymbols(List<NameTypePair> params, Queue<SymbolInfo> symbolInfo) {
		Map<String, Type> paramTypes = new HashMap<String, Type>();
		for (NameTypePair param : params) {
			paramTypes.put(param.getName(), param.getType());
		}

		for (int i = 0; i < params.size(); ++i) {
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

	/**
	 * Resolves a module reference. It warns on deprecated API modules and blocks direct access to
	 * background or glance resource modules outside resource modules. Any permission errors from
	 * looking the module up on its parent are reported as errors. The resolved type is returned,
	 * or null if not found.
	 */
	private Type test(ModuleAccess node) {
		Type moduleType = mNamespace.find(node.getModule());
		if (moduleType != null) {
			NamespaceId id = moduleType.getId();
			if ((id != null) && (id != NamespaceId.UNKNOWN) && !mContext.processingApi() && id.startsWith(NamespaceId.TOYBOX) && PropertiesHandler.isDeprecated(moduleType.getProperties())) {
				String message = String.format("'%s' is deprecated.", id);
				addError(ErrorLevel.WARNING, message);
			}

			List<String> modules = id.getModules();
			NamespaceId parentId = null;
			// The prefix made of the first three, or two, module names is what may be a background
			// or glance resource module.
			if (modules.size() >= 3) {
				parentId = NamespaceId.get(modules.subList(0, 3));
			}
			else if (modules.size() >= 2) {
				parentId = NamespaceId.get(modules.subList(0, 2));
			}
			else {
				parentId = null;
			}

			if (!mInRezModule && (parentId != null)) {
				RezModuleHandler rezHandler = mContext.getRezHandler();
				if (rezHandler.isBackgroundRezModule(parentId) || rezHandler.isGlanceRezModule(parentId)) {
					NamespaceId validId = NamespaceId.REZ;
					// For a three-part prefix, a BackgroundRez or GlanceRez module is redirected
					// to its parent's Rez. Otherwise the message names the parent module.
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

			// Looking the module up on its parent collects permission errors, which are all
			// reported here without the result-count filter used elsewhere.
			parentId = id.getParent();
			if ((parentId != null) && (parentId != NamespaceId.UNKNOWN)) {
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

	/**
	 * Opens a try region in control flow.
	 */
	private Type test(ExceptionInfo node) {
		mControlFlow.processTry(node);
		return null;
	}

	/**
	 * Ends a subroutine return path, clearing temporary symbols as other path ends do.
	 */
	private Type test(JsrReturn node) {
		mNamespace.clearTemporarySymbols();
		mControlFlow.processJsrReturn();
		return null;
	}

	/**
	 * Loop metadata lets the control-flow processor handle the back edge.
	 */
	private Type test(ForLoopInfo node) {
		mControlFlow.processForLoop(node);
		return null;
	}

	private Type test(WhileLoopInfo node) {
		mControlFlow.processWhileLoop(node);
		return null;
	}

	private Type test(Label node) {
		mControlFlow.processLabel(node);
		return null;
	}

	/**
	 * Every statement moves the error location here. When control flow reports an unreachable
	 * statement to flag, a warning is given.
	 */
	private Type test(FileInfo node) {
		mErrorInfo = node;
		if (mControlFlow.addReachableError()) {
			addError(ErrorLevel.WARNING, "Statement is not reachable.");
		}
		return null;
	}

	/**
	 * Routes a source symbol to the language server. Constants stay pending for the next resolving
	 * node. Symbols whose register is TBD or untyped are pending and kept by register. Locals and
	 * arguments become local symbols, except "self", which references the class definition. Any
	 * other typed register references its type.
	 */
	private Type test(SymbolInfo node) {
		if (mFileContext != null) {
			if (node.isConstant()) {
				mSymbolInfo = node;
				mFileContext.addSymbolConstant(node.getSymbol(), node.getLocation());
			}
			else {
				RegisterValue register = node.getRegister();
				Type type = mReferences.get(register);
				if ((register instanceof TBD) || (type == null)) {
					mSymbolInfo = node;
					mSymbolInfoReg.put(register, mSymbolInfo);
				}
				else {
					// A register mapped in mLocals, or a local register itself, names a local
					// variable.
					if (mLocals.containsKey(register) || mLocals.containsValue(register)) {
						RegisterValue localReg = mLocals.get(register);
						if (localReg == null) {
							localReg = register;
						}
						String localName = localReg.getFullName();
						if (localName.equals("self")) {
							addReferencedSymbol(node, mNamespace.find(type.getId()));
						}
						else {
							// Local ids are the function id extended with the local's full name.
							NamespaceId localId = NamespaceId.parse(mFunctionId.toString(), localName);
							MonkeyCSymbolContext ctx = new MonkeyCSymbolContext(node.getSymbol(), type, localId, mFunctionId);
							mFileContext.addLocal(node.getLocation(), ctx, localId);
						}
					}
					else {
						addReferencedSymbol(node, type);
					}
				}
			}
		}
		return null;
	}

	private MonkeyCSymbolContext addReferencedSymbol(SymbolInfo node, Type type) {
		return addReferencedSymbol(node, type, false);
	}

	/**
	 * Records a namespace-symbol reference at the node's location to the type's id, and returns
	 * the context so callers can attach definitions.
	 */
	private MonkeyCSymbolContext addReferencedSymbol(SymbolInfo node, Type type, boolean isObjMethod) {
		MonkeyCSymbolContext symbolCtx = new MonkeyCSymbolContext(node.getSymbol(), type, null, SymbolType.NAMESPACE_SYMBOL, mFunctionId, isObjMethod);
		mFileContext.addReferencedSymbol(node.getLocation(), symbolCtx, type.getId());

		return symbolCtx;
	}

	/**
	 * Handles a member missing from the namespace. For an excluded receiver, it reports an error
	 * unless a has check covers it, and otherwise returns the excluded member type or ANY. For
	 * other receivers, it returns an ExcludedType for an excluded member, ANY inside a covering
	 * has check, or a match through the Self receiver's alternate id. Returns null when none
	 * applies.
	 */
	private Type findExcludedMember(Type object, String member, RegisterValue objectReg) {
		NamespaceId objectMemberId = NamespaceId.get(object.getId(), member);
		if (object instanceof ExcludedType) {
			if (!mControlFlow.includedInHasCheck(object.getId())) {
				addError(ErrorLevel.ERROR, "Type '" + getTypeName(object) + "' is excluded.");
			} else if (mNamespace.isExcludedModule(objectMemberId)) {
				return new ExcludedType(objectMemberId);
			}
			return ANY;
		}

		if (mNamespace.isExcludedModule(objectMemberId)) {
			return new ExcludedType(objectMemberId);
		}
		else if (mControlFlow.includedInHasCheck(objectMemberId)) {
			return ANY;
		}
		else if (objectReg instanceof Self) {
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
	 * Every scope of a must be in b or in the disabled list. An empty a always matches.
	 */
	private boolean testIfScopesMatch(List<ApplicationScope> a, List<ApplicationScope> b, List<ApplicationScope> disabledScopes) {
		for (ApplicationScope toTest : a) {
			if (disabledScopes.contains(toTest) || b.contains(toTest)) {
				continue;
			}
			return false;
		}

		return true;
	}

	/**
	 * Checks one ByteArray element. Enum values are unwrapped to their literal. Number and Char
	 * literals must lie from Byte.MIN_VALUE to Byte.MAX_VALUE minus Byte.MIN_VALUE, that is -128
	 * to 127 - (-128) = 255. For example, 200 passes and 256 is an error. Values not known as
	 * literals are not range-checked. Other types are an error unless ANY.
	 */
	private void testByteArrayEntry(Type entryType, PrimitiveValue entryValue) {
		if (entryType instanceof EnumValueType) {
			entryValue = ((EnumValueType)entryType).getValue();
			entryType = getTypeFor(entryValue);
		}

		NamespaceId entryId = entryType.getId();
		if ((entryId != null) && (entryId.equals(NamespaceId.NUMBER) || entryId.equals(NamespaceId.CHAR))) {

			int byteValue = 0;
			if (entryValue instanceof NumberValue) {
				byteValue = (Integer) ((NumberValue)entryValue).getValue();
			}
			else if (entryValue instanceof CharacterValue) {
				byteValue = ((CharacterValue)entryValue).getValue().charValue();
			}
			else {
				// A Number or Char element without a literal value cannot be range-checked.
				return;
			}

			if ((byteValue < Byte.MIN_VALUE) || (byteValue > (Byte.MAX_VALUE - Byte.MIN_VALUE))) {
				addError(ErrorLevel.ERROR, "Byte array instantiated with value '" + byteValue + "', which is not >= " + Byte.MIN_VALUE + " and <= " + (Byte.MAX_VALUE - Byte.MIN_VALUE) + ".");
			}
		}
		else if (!(entryType instanceof Any)) {
			addError(ErrorLevel.ERROR, "Byte array instantiated with invalid type '" + getTypeName(entryType) + "'.");
		}
	}

	/**
	 * Lists the application scopes a value is available in, always starting with APPLICATION. API
	 * values also get BACKGROUND and GLANCE when the app has them and the context allows the API
	 * there. For BACKGROUND, the value must not disable it and, for the device version if any,
	 * must be at or past the disableBackgroundBeforeVersion property. User values get a scope from
	 * a matching lower-case property or a fully scoped app. Resources also get scopes for ids
	 * mirrored under BackgroundRez or GlanceRez.
	 */
	private List<ApplicationScope> getApplicationScopes(Valuedef value) {
		List<ApplicationScope> result = new ArrayList<ApplicationScope>();

		boolean isBackgroundAvailable = mContext.isBackgroundAvailable();
		boolean isGlanceAvailable = mContext.isGlanceAvailable();

		result.add(ApplicationScope.APPLICATION);

		Properties props = value.getProperties();
		NamespaceId id = value.getId();
		// API values are gated by context availability and version. User values are gated by
		// annotations.
		if (id.startsWith(NamespaceId.TOYBOX)) {
			ConnectIQVersion version = mContext.getDeviceVersion();
			if (isBackgroundAvailable &&
				!props.containsKey("disableBackground") &&
				(!props.containsKey("disableBackgroundBeforeVersion") ||
						(
							(version == null) || version.greaterThanOrEqualTo(PropertiesHandler.getAppTypeVersion(props, "disableBackgroundBeforeVersion"))
						)
				) &&
				mContext.isAPIAvailableToScopeType(id, ApplicationScope.BACKGROUND)
			)
			{
				result.add(ApplicationScope.BACKGROUND);
			}

			if (isGlanceAvailable &&
				mContext.isAPIAvailableToScopeType(id, ApplicationScope.GLANCE)
			)
			{
				result.add(ApplicationScope.GLANCE);
			}
		}
		else {
			// User defined scopes
			if (isBackgroundAvailable &&
				(props.containsKey(ApplicationScope.BACKGROUND.toLowerCase()) || mContext.isAppFullyScoped(ApplicationScope.BACKGROUND))
				)
			{
				result.add(ApplicationScope.BACKGROUND);
			}

			if (isGlanceAvailable &&
				(props.containsKey(ApplicationScope.GLANCE.toLowerCase()) || mContext.isAppFullyScoped(ApplicationScope.GLANCE))
				)
			{
				result.add(ApplicationScope.GLANCE);
			}

			if (id.startsWith(NamespaceId.REZ)) {
				String rezId = id.toString();

				// For example, a resource id under $.Rez is looked up again under $.BackgroundRez,
				// and under $.GlanceRez below.
				String backgroundRezId = rezId.replaceFirst("\\$\\.Rez", "\\$.BackgroundRez");
				if (mNamespace.find(NamespaceId.parse(backgroundRezId)) != null) {
					result.add(ApplicationScope.BACKGROUND);
				}

				String glanceRezId = rezId.replaceFirst("\\$\\.Rez", "\\$.GlanceRez");
				if (mNamespace.find(NamespaceId.parse(glanceRezId)) != null && isGlanceAvailable) {
					result.add(ApplicationScope.GLANCE);
				}
			}
		}

		return result;
	}

	/**
	 * Scopes whose checks the value's properties turn off. They are ignored in testIfScopesMatch.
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

	private SymbolLookupResult findSymbolOnSingleType(Type objectType, SymbolValue symbol, boolean isObject, RegisterValue objectReg, List<String> permissionErrors) {
		return findSymbolOnSingleType(objectType, symbol, isObject, objectReg, permissionErrors, false);
	}

	/**
	 * Looks up one symbol on one type. Instances resolve to their definition unless it is a module
	 * or class. Interfaces answer directly, and enum values look up on their value type, or on
	 * Object for ANY. Self receivers use findSymbolOnSelf, except stores in "<init>". Outside the
	 * API namespace, each result is checked for scope compatibility and permissions. Permission
	 * messages go to the caller's list, while API unavailable to the app type is an error at once.
	 * A null type gives an unknown result.
	 */
	private SymbolLookupResult findSymbolOnSingleType(Type objectType, SymbolValue symbol, boolean isObject, RegisterValue objectReg, List<String> permissionErrors, boolean isObjAssignment) {
		String key = symbol.getName();
		List<Type> types = new ArrayList<Type>();

		if (objectType instanceof ObjectInstance) {
			NamespaceId objId = objectType.getId();

			Type objType = mNamespace.find(objId);

			// Only non-module definitions, such as interfaces or typedefs, replace the instance.
			if (!(objType instanceof Moduledef)) {
				objectType = objType;
			}
		}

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
			} else {
				objectType = valueType;
			}
		}

		SymbolLookupResult lookupResult;
		if (objectType != null) {

			boolean isObjSelf = (objectReg != null) &&
					((objectReg instanceof Self) || (getValueFor(objectReg) instanceof Self));

			boolean isInit = mFunctionId.getLastModule().equals("<init>");

			// Self receivers search the parent directly, except stores in "<init>", which resolve
			// by parent.
			if (isObjSelf && (!isInit || !isObjAssignment)) {
				lookupResult = mNamespace.findSymbolOnSelf(key, mParent, mIsStatic, isObject);
			}
			else {
				lookupResult = mNamespace.findSymbolByParent(objectType, key, mSelf, mIsStatic, isObject, isObjSelf);
			}
			for (Type result : lookupResult.getTypes()) {
				// API functions skip the scope and permission checks on their own lookups.
				if (!mFunctionId.startsWith(NamespaceId.TOYBOX) && (result instanceof Valuedef)) {
					Valuedef valueResult = (Valuedef) result;

					List<ApplicationScope> functionScopes = getApplicationScopes(mFunctiondef);
					List<ApplicationScope> objectScopes = getApplicationScopes(valueResult);
					List<ApplicationScope> disabledScopes = getDisabledScopes(mFunctiondef);
					disabledScopes.addAll(getDisabledScopes(valueResult));

					// The function must be available in every scope the value is, apart from
					// disabled scopes. Otherwise a warning is given.
					if (!testIfScopesMatch(functionScopes, objectScopes, disabledScopes)) {
						addError(ErrorLevel.TYPECHECK_WARNING, "Value '" + key + "' not available in all function scopes.");
					}

					NamespaceId id = valueResult.getId();
					String[] permissions = mContext.getPermissionRequired(id);
					if (permissions != null) {
						// The message lists one permission, or two joined by "or". It is kept
						// until emitPermissionErrors decides whether to report it.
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
								addError(ErrorLevel.TYPECHECK_ERROR, String.format("'%s' is unavailable to app type '%s'.", id, appType.getXmlAppType()));
							}
							else {
								addError(ErrorLevel.TYPECHECK_ERROR, String.format("'%s' is unavailable to app type.", id));
							}
						}
					}
				}
			}
		} else {
			lookupResult = new SymbolLookupResult(new ArrayList<Type>(), true);
		}

		return lookupResult;
	}

	/**
	 * Reports the collected permission errors only when their count equals the number of results,
	 * so every result needed a permission. For example, 1 error among 2 results reports nothing,
	 * since another result is usable, while 1 of 1 reports it as an error.
	 */
	private void emitPermissionErrors(List<String> permissionErrors, int numResults) {
		if (permissionErrors.size() == numResults) {
			// Emit the permission errors, as at no point in the lookup was a result found that was
			// not a permissions issue
			for (String error : permissionErrors) {
				addError(ErrorLevel.ERROR, error);
			}
		}
	}

	/**
	 * A register is an instance unless it holds a class definition, or is Self or holds Self in a
	 * static function.
	 */
	public boolean isObject(RegisterValue objectRegister) {
		boolean isObject = !mClassDefinitions.contains(objectRegister) && !(mIsStatic && objectRegister instanceof Self);

		if (isObject && mIsStatic) {
			PrimitiveValue value = getValueFor(objectRegister);
			isObject = (value != null) && value instanceof Self ? false : isObject;
		}

		return isObject;
	}

	/**
	 * Flattens a type into the members a lookup should try. Enums are unwrapped to their value
	 * types and polys are expanded. Excluded types are kept only when a has check covers them. An
	 * empty list is reported as an excluded-type error.
	 */
	private List<Type> getIncludedTypeList(Type type) {
		List<Type> types = new ArrayList<Type>();

		if (type instanceof EnumType) {
			type = ((EnumType) type).getValueType();
		} else if (type instanceof EnumValueType) {
			type = ((EnumValueType) type).getValueType();
		}

		if (type instanceof PolyType) {
			for (Type expandedType : PolyType.expandPolyType((PolyType) type)) {
				if (expandedType instanceof ExcludedType) {
					if (mControlFlow.includedInHasCheck(expandedType.getId())) {
						types.add(expandedType);
					}
				} else {
					types.add(expandedType);
				}
			}
		} else if (type instanceof ExcludedType) {
			if (mControlFlow.includedInHasCheck(type.getId())) {
				types.add(type);
			}
		} else {
			types.add(type);
		}

		if (types.isEmpty()) {
			addError(ErrorLevel.ERROR, "Type '" + getTypeName(type) + "' is excluded.");
		}

		return types;
	}

	/**
	 * Checks each argument against its parameter. Callers have already checked that the counts
	 * match. A definite mismatch is an error, with a hint for raw functions. A possible mismatch
	 * is a warning that says whether the argument or parameter is a poly type. Untyped parameters
	 * accept anything.
	 */
	private void testArguments(List<PrimitiveValue> args, List<NameTypePair> params) {
		for (int i = 0; i < args.size(); ++i) {
			Type paramType = params.get(i).getType();
			Type argType = getTypeFor(args.get(i));

			if (!(paramType instanceof Any)) {
				QuantumResult test = paramType.instanceOf(mNamespace, argType, true);
				switch (test) {
					case NO: {
						if (argType instanceof Functiondef) {
							String error = String.format("Invalid '%s' passed as parameter %d. Consider using a Toybox.Lang.Method object.", getTypeName(argType), (i+1));
							addError(ErrorLevel.TYPECHECK_ERROR, error);
						}
						else {
							String error = "Invalid '" + getTypeName(argType) + "' passed as parameter " + (i + 1) + " of type '" + getTypeName(paramType) + "'.";
							addError(ErrorLevel.TYPECHECK_ERROR, error);
						}
						break;
					}
					case MAYBE: {
						argType = getPrettyType(argType);
						boolean isArgPolyType = argType instanceof PolyType;
						if (!isArgPolyType && (argType instanceof ObjectInstance)) {
							Type type = mNamespace.find(argType.getId());
							if ((type != null) && (type instanceof PolyType)) {
								isArgPolyType = true;
							}
						}
						paramType = getPrettyType(paramType);
						boolean isParamPolyType = paramType instanceof PolyType;
						if (!isParamPolyType && (paramType instanceof ObjectInstance)) {
							Type type = mNamespace.find(paramType.getId());
							if ((type != null) && (type instanceof PolyType)) {
								isParamPolyType = true;
							}
						}
						String warning = "Passing '" + getTypeName(argType) + "' as parameter " + (i + 1) + " of %s '" + getTypeName(paramType) + "'.";
						if (isArgPolyType && !isParamPolyType) {
							warning = String.format(warning, "non-poly type");
						}
						else if (isParamPolyType) {
							warning = String.format(warning, "poly type");
						}
						else {
							warning = String.format(warning, "type");
						}
						addError(ErrorLevel.TYPECHECK_WARNING, warning);
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Flattens a poly and, when its distinct members reduce to one, returns that single type. For
	 * example, a poly of String and String becomes String. Any other type is returned unchanged.
	 */
	private Type getPrettyType(Type type) {
		if (type instanceof PolyType) {
			// Clean up poly type if possible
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
