package com.garmin.monkeybrains.compiler2;

import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NameTypePair;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Any;
import com.garmin.monkeybrains.compiler2.ir.types.ObjectInstance;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.typechecker.ConstTypeChecker;
import com.garmin.monkeybrains.compiler2.typechecker.FunctionTypeChecker;
import com.garmin.monkeybrains.compiler2.typechecker.TypeCheckerContext;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;

/**
 * Runs the type checking passes over a namespace. It checks the declared types and the constants
 * first, then walks modules, classes, functions and member variables. Problems are reported
 * through the compiler context held by the TypeCheckerContext.
 */
public class TypeChecker {

	private final TypeCheckerContext mContext;
	private final Namespace mNamespace;
	/**
	 * Location attached to errors and warnings. buildFileInfo sets it and every later report reads
	 * it, so a report uses whichever value was built last.
	 */
	private FileInfo mCurFileInfo;

	// ---------------------------------------------------------------

	/**
	 * @param namespace
	 *            Namespace for symbol table lookups.
	 * @param classdef
	 *            Classdef to check for circular inheritance.
	 * @return True if the inheritance hierarchy results in a second pass over
	 *         the first visited class.
	 */
	public static boolean hasCircularInheritance(Namespace namespace, Classdef classdef) {

		// Ancestors seen so far. The starting class is not added, so a cycle is found on the
		// second visit of an ancestor. For A extends B and B extends A, the walk sees B, then A,
		// then B again and returns true.
		ArrayList<NamespaceId> parents = new ArrayList<>();
		NamespaceId parent = classdef.getSuperClass();

		while (parent != null && !parent.equals(NamespaceId.OBJECT)) {
			if (parents.contains(parent)) {
				return true;
			}
			parents.add(parent);
			Type parentType = namespace.find(parent);
			if (!(parentType instanceof Classdef)) {
				// An ancestor that does not resolve to a class ends the walk without reporting a
				// cycle.
				return false;
			}
			Classdef superclass = (Classdef) parentType;
			parent = superclass.getSuperClass();
		}

		return false;
	}

	// ---------------------------------------------------------------

	/**
	 * Constructs a TypeChecker from a {@link TypeCheckerContext}.
	 * 
	 * @param ctx
	 */
	public TypeChecker(TypeCheckerContext ctx) {
		mContext = ctx;
		mNamespace = mContext.getNamespace();
	}

	// ---------------------------------------------------------------

	/**
	 * Type checks the globals module.
	 * 
	 * @return true if typecheck was successful, false otherwise.
	 */
	public boolean runTypeChecker() {
		// Types and constants are checked across the whole namespace before the globals module is
		// walked.
		processTypes();
		processConstants();
		Type globals = mNamespace.find(NamespaceId.GLOBALS);
		if (globals instanceof Moduledef) {
			processModule(NamespaceId.GLOBALS, (Moduledef) globals);
		} else {
			// Returns false only when the globals module is missing. Errors added during checking
			// do not change the return value.
			return false;
		}

		return true;
	}

	/**
	 * Type checks all classdefs, functiondefs, and moduledefs in the provided
	 * fileCtx.
	 * 
	 * @param fileCtx
	 */
	public void runPartialTypeChecker(MonkeyCFileContext fileCtx) {
		// Even a partial check runs the namespace-wide type and constant passes. After that it
		// walks only the values recorded for this file.
		processTypes();
		processConstants();
		Map<NamespaceId, List<Valuedef>> typeMap = fileCtx.getValueMap();

		for (Map.Entry<NamespaceId, List<Valuedef>> member : typeMap.entrySet()) {
			NamespaceId id = member.getKey();
			List<Valuedef> valuedefs = member.getValue();
			for (Valuedef valuedef : valuedefs) {

				Properties props = valuedef.getProperties();
				if (!PropertiesHandler.doTypeCheck(props)) {
					continue;
				}

				if (valuedef instanceof Classdef) {
					// Because fileCtx is passed, processModule skips nested classes, so only this
					// file's own values are walked.
					processModule(id, (Classdef) valuedef, fileCtx);
				} else if (valuedef instanceof Functiondef) {
					// A constructor is recognised by the last segment of its id.
					boolean isInit = id.getLastModule().equals("<init>");
					FunctionTypeChecker ft = new FunctionTypeChecker(mContext, id, isInit, null, false, fileCtx);
					ft.process((Functiondef) valuedef, false, false);
				} else if (valuedef instanceof Variabledef) {
					processVariabledef((Variabledef) valuedef);
				}
			}
		}
	}

	// ---------------------------------------------------------------

	/**
	 * Builds the current FileInfo for use by error/warning messages.
	 * 
	 * @param v
	 *            Type to process.
	 */
	private void buildFileInfo(Type v) {
		mCurFileInfo = getFileInfo(v);
	}

	private FileInfo getFileInfo(Type v) {
		Properties p = v.getProperties();
		// Missing location properties fall back to "Unknown" and -1. A non-numeric @line makes
		// Integer.valueOf throw NumberFormatException.
		String file = p.getProperty("@file", "Unknown");
		String line = p.getProperty("@line", "-1");
		return new FileInfo(file, Integer.valueOf(line));
	}

	// ---------------------------------------------------------------

	private void processTypes() {
		for (NamespaceId typeId : mNamespace.getTypes()) {
			Type type = mNamespace.find(typeId);
			// Only poly types get the self-reference check.
			if (type instanceof PolyType) {
				checkForCircularPolyType(type, typeId);
			}
			if (type instanceof ObjectInstance) {
				// A concrete object type must name a class in the namespace.
				Type classdef = mNamespace.find(type.getId());
				if (!(classdef instanceof Classdef)) {
					buildFileInfo(type);
					String message = String.format("Concrete type '%s' does not refer to object.", typeId);
					mContext.getCompilerContext().addError(mCurFileInfo, message);
				}
			}
		}
	}

	private void checkForCircularPolyType(Type type, NamespaceId typeId) {
		if (hasCircularPolyType(type)) {
			buildFileInfo(type);
			String message = String.format("Poly type '%s' references self.", typeId);
			mContext.getCompilerContext().addError(mCurFileInfo, message);
		}
	}

	// ---------------------------------------------------------------

	private void processConstants() {
		for (NamespaceId id : mNamespace.getNamespaces()) {
			if (!mContext.processingApi() && id.startsWith(NamespaceId.TOYBOX)) {
				// Skip processing Toybox's contents unless we're processing the
				// API file.
				continue;
			}
			Type value = mNamespace.find(id);
			if (value instanceof Moduledef) {
				Moduledef moduledef = (Moduledef) value;
				// Each module's constants are checked here, separately from the module walk below.
				ConstTypeChecker constCheck = new ConstTypeChecker(moduledef, mNamespace, mContext.getEntryPoints(),
						mContext.getDeviceVersion());
				constCheck.process();
			}
		}
	}

	// ---------------------------------------------------------------

	private void processModule(NamespaceId moduleId, Moduledef moduledef) {
		processModule(moduleId, moduledef, null);
	}

	/**
	 * Main Module processing loop. Will handle all functions, variables,
	 * classdefs, and moduledefs in a given Moduledef.
	 * 
	 * @param moduleId
	 * @param moduledef
	 *            Moduledef to process. Could be a Classdef or Moduledef.
	 * @param fileContext
	 *            A {@link MonkeyCFileContext}.
	 */
	private void processModule(NamespaceId moduleId, Moduledef moduledef, MonkeyCFileContext fileContext) {
		// A module excluded from type checking skips all member, initializer and initialization
		// checks.
		if (!PropertiesHandler.doTypeCheck(moduledef.getProperties())) {
			return;
		}

		Classdef parentClass = null;
		boolean isClass = false;
		// The first set holds members assigned by the module's initializers. The list holds one
		// set per checked function, used below to require that every such function assigned a
		// member.
		Set<Variabledef> membersInitializedInit = new HashSet<>();
		List<Set<Variabledef>> membersInitialized = new ArrayList<>();
		Set<String> visitedPrivateVars = new HashSet<>();
		HashMap<String, FileInfo> privateVarInfo = new HashMap<>();
		List<Functiondef> initFunctions = new ArrayList<>();
		// Initializers are checked before the members loop, so initializedMembers is already
		// filled when the loop passes it to each function checker.
		initFunctions.addAll(moduledef.getInitializers());

		if (moduledef instanceof Classdef) {
			isClass = true;
			buildFileInfo(moduledef);
			if (hasCircularInheritance(mNamespace, (Classdef) moduledef)) {
				String message = String.format("Class '%s' has circular inheritance hierarchy.", moduleId);
				mContext.getCompilerContext().addError(mCurFileInfo, message);
			} else {
				// parentClass stays null on circular inheritance, which disables the override and
				// deprecation checks below.
				parentClass = (Classdef) mNamespace.find(((Classdef) moduledef).getSuperClass());
			}
			// process static initializer here; "initialize" is handled in the
			// members loop
			Classdef classdef = (Classdef) moduledef;
			if (classdef.hasStatics()) {
				initFunctions.add(classdef.getStaticInitializer());
			}
		}

		// Deprecation warnings cover only Toybox parent classes, and are skipped when processing
		// the API file.
		if (!mContext.processingApi() && parentClass != null) {
			// Check for deprecated parent class use
			NamespaceId parentId = parentClass.getId();
			if (parentId.startsWith(NamespaceId.TOYBOX)) {
				Properties parentProperties = parentClass.getProperties();
				if (PropertiesHandler.isDeprecated(parentProperties)) {
					String message = String.format("'%s' is deprecated.", parentId);
					mContext.getCompilerContext().addWarning(mCurFileInfo, message);
				}
			}
		}

		Map<NamespaceId, NamespaceId> initializedMembers = new HashMap<>();
		for (Functiondef initializer : initFunctions) {
			if (!PropertiesHandler.doTypeCheck(initializer.getProperties())) {
				continue;
			}

			FunctionTypeChecker checker = processFunction(initializer, isClass, true, initializedMembers, false,
					fileContext);
			visitedPrivateVars.addAll(checker.getVisited());
			List<Set<Variabledef>> initialized = checker.getMembersInitialized();
			if (initialized != null && !initialized.isEmpty()) {
				membersInitializedInit.addAll(initialized.get(0));
				// Every member collected so far is mapped to the current initializer's id,
				// replacing entries made by earlier initializers.
				membersInitializedInit.forEach(v -> initializedMembers.put(v.getId(), initializer.getId()));
			}
		}

		Valuedef initialize = moduledef instanceof Classdef ? moduledef.getMember("initialize") : null;

		for (String key : moduledef.getMemberNames()) {
			NamespaceId id = NamespaceId.get(moduleId, key);
			Valuedef member = moduledef.getMember(key);

			Properties properties = member.getProperties();
			if (!PropertiesHandler.doTypeCheck(properties)) {
				// initialize is still checked silently when excluded, so the members it
				// initializes count in the initialization check below.
				if (initialize != null && id.equals(initialize.getId())) {
					FunctionTypeChecker checker = processFunction((Functiondef) member, isClass, true,
							initializedMembers, true, fileContext);
					membersInitialized.addAll(checker.getMembersInitialized());
				}
				continue;
			}

			// Set before the override checks so their errors point at this member.
			buildFileInfo(member);

			if (parentClass != null) {
				if (member instanceof Variabledef) {
					Valuedef value = parentClass.getMember(key, mNamespace);
					if (value != null && value instanceof Variabledef) {
						if (value.getVisibility() == Valuedef.Visibility.PROTECTED) {
							mContext.getCompilerContext().addError(mCurFileInfo,
									"Attempting to override protected variable from a parent class.");
						}
					}
				} else if (member instanceof Functiondef) {
					// Runs before the member's own function check because it may copy parent
					// parameter and return types into untyped child slots.
					checkFunctionOverrides(parentClass, key, (Functiondef) member);
				}
			}

			if (member instanceof Classdef) {
				// If we're doing single file checking, don't typecheck any
				// classes we find along the way
				if (fileContext == null) {
					processModule(id, (Classdef) member);
				}
			} else if (member instanceof Functiondef) {
				boolean isInit = false;
				if (initialize != null) {
					isInit = id.equals(initialize.getId());
				}

				FunctionTypeChecker checker = processFunction((Functiondef) member, isClass, isInit,
						initializedMembers, false, fileContext);
				visitedPrivateVars.addAll(checker.getVisited());
				membersInitialized.addAll(checker.getMembersInitialized());
			} else if (member instanceof Moduledef) {
				if (!mContext.processingApi()) {
					// Skip processing Toybox's contents unless we're processing
					// the API file.
					NamespaceId api = NamespaceId.TOYBOX;
					if (member.getId().equals(api)) {
						continue;
					}
				}
				processModule(id, (Moduledef) member);
			} else if (member instanceof Variabledef) {
				processVariabledef((Variabledef) member);

				// Private variables are recorded for the unused-variable warning. When processing
				// the API file, only those whose properties request that check are recorded.
				if (member.getVisibility() == Valuedef.Visibility.PRIVATE) {
					if (!mContext.processingApi() || PropertiesHandler.doUnusedVariableCheck(properties)) {
						privateVarInfo.put(key, mCurFileInfo);
					}
				}
			}
		}

		// Unused private variable warnings apply only to classes.
		if (isClass) {
			for (String varName : privateVarInfo.keySet()) {
				if (!visitedPrivateVars.contains(varName)) {
					mContext.getCompilerContext().addWarning(privateVarInfo.get(varName),
							"Member variable '" + varName + "' is not used.");
				}
			}
		}

		// This pass covers every member variable, including those excluded from type checking.
		for (String memberName : moduledef.getMemberNames()) {
			Valuedef member = moduledef.getMember(memberName);
			if (member instanceof Variabledef) {
				Variabledef result = (Variabledef) member;
				// Check if the member has been explicitly initialized
				boolean initialized = membersInitializedInit.contains(result);
				// A member counts as initialized if an initializer set it, or if every collected
				// set contains it. With no collected sets and no initializer assignment, it is
				// reported.
				if (!initialized && !membersInitialized.isEmpty()) {
					// Check if every constructor has set the member
					initialized = true;
					for (Set<Variabledef> inits : membersInitialized) {
						if (!inits.contains(result)) {
							initialized = false;
							break;
						}
					}
				}

				// If the member hasn't been initialized, there's an error
				if (!initialized) {
					buildFileInfo(result);
					String message = String.format("Member '%s' may not be initialized but does not accept Null.",
							member.getId());
					mContext.getCompilerContext().addError(mCurFileInfo, message);
				}
			}
		}

		// Called once per processed module or class.
		mContext.recordProgress();
	}

	// ---------------------------------------------------------------

	private void processVariabledef(Variabledef var) {
		if (!var.isTyped()) {
			String message = "Member '" + var.getId() + "' is untyped.";
			// Untyped members of a rez styles module are always errors. Otherwise INFORMATIVE
			// gives a warning, STRICT gives an error, and other levels stay silent.
			if (mContext.getRezHandler().isRezStylesModule(var.getId())) {
				mContext.getCompilerContext().addError(mCurFileInfo, message);
			} else if (mContext.getTypeCheckLevel() == Compiler2.TypeCheckLevel.INFORMATIVE) {
				mContext.getCompilerContext().addWarning(mCurFileInfo, message);
			} else if (mContext.getTypeCheckLevel() == Compiler2.TypeCheckLevel.STRICT) {
				mContext.getCompilerContext().addError(mCurFileInfo, message);
			}
		}
	}

	// ---------------------------------------------------------------

	/**
	 * Instantiates a {@link FunctionTypeChecker} and processes the input
	 * function.
	 * 
	 * @param member
	 *            Function to process.
	 * @param inClass
	 *            True if the function is part of a class, false otherwise
	 * @param isInit
	 *            True if the function is a constructor, false otherwise
	 * @param initializedMembers
	 *            Map of member namespace ids to the function namespace ids
	 *            initializing those members.
	 * @param isSilent
	 *            True if the function should only generate check specific log
	 *            messages.
	 * @param fileContext
	 *            Current MonkeyCFileContext.
	 * @return the function type checker that processed the function.
	 */
	private FunctionTypeChecker processFunction(Functiondef member, boolean inClass, boolean isInit,
			Map<NamespaceId, NamespaceId> initializedMembers, boolean isSilent, MonkeyCFileContext fileContext) {

		// Without a given file context, one is looked up from the function's @file. It stays null
		// when no FileManager is available.
		if (fileContext == null) {
			fileContext = getFileContext(member);
		}

		FunctionTypeChecker ft = new FunctionTypeChecker(mContext, member.getId(), isInit, initializedMembers,
				isSilent, fileContext);
		ft.process(member, inClass, false);
		return ft;
	}

	/**
	 * Finds the {@link MonkeyCFileContext} for the provided {@link Functiondef}
	 * .
	 * 
	 * @param member
	 *            Find the file context for this type.
	 * @return the {@link MonkeyCFileContext} for the provided type.
	 */
	private MonkeyCFileContext getFileContext(Functiondef member) {
		// grab file context for the provided member function
		FileInfo info = getFileInfo(member);
		FileManager fileManager = mContext.getFileManager();
		MonkeyCFileContext fileContext = null;
		if (fileManager != null) {
			fileContext = fileManager.getContextForMonkeyCFile(new File(info.getFile()));
		}
		return fileContext;
	}

	// ---------------------------------------------------------------

	/**
	 * Determines if the provided PolyType has a path to an object instance of
	 * itself.
	 * 
	 * @param type
	 *            Type to check for circular reference.
	 * @return True if circular, false otherwise
	 */
	private boolean hasCircularPolyType(Type type) {

		// Breadth-first walk over member types. Only poly types and object instances are seeded;
		// any other type returns false.
		Queue<Type> types = new LinkedList<>();
		Set<PolyType> seenPolyTypes = new HashSet<>();
		if (type instanceof PolyType) {
			PolyType typePolyType = (PolyType) type;
			types.addAll(typePolyType.getTypes());
			// The starting poly type is marked seen, so reaching it again counts as a loop.
			seenPolyTypes.add(typePolyType);
		} else if (type instanceof ObjectInstance) {
			types.add(type);
		}

		while (!types.isEmpty()) {
			Type that = types.remove();

			// Get the next type
			NamespaceId thatId = that.getId();
			if (thatId == null) {
				// Members without an id cannot lead back and are skipped.
				continue;
			}
			that = mNamespace.find(thatId);
			// An unresolved name ends the check without reporting an error here.
			if (that == null || type == null) {
				// Type resolution should've caught this; another type probably
				// has an unresolved type
				return false;
			}

			// Reaching the starting type's own id is a cycle, and a poly type is also flagged
			// circular.
			if (thatId.equals(type.getId())) {
				// We found ourselves
				if (type instanceof PolyType) {
					((PolyType) type).setCircular();
				}
				return true;
			}

			if (that instanceof PolyType) {
				// A poly type met twice had its subtypes queued already, so it is skipped.
				if (seenPolyTypes.contains(that)) {
					continue;
				}
				PolyType thatPolyType = (PolyType) that;
				types.addAll(thatPolyType.getTypes());
				seenPolyTypes.add(thatPolyType);
			}
		}

		return false;

	}

	// ---------------------------------------------------------------

	/**
	 * Check to make sure that the provided child function passes the override
	 * rules against the nearest non-private matching function of the parent
	 * classes.
	 * 
	 * @param parentClass
	 *            Parent class of the provided function.
	 * @param functionName
	 *            The child function's short name.
	 * @param childFunction
	 *            Child function to check for override conditions.
	 */
	private void checkFunctionOverrides(Classdef parentClass, String functionName, Functiondef childFunction) {

		// WARNING: This method relies on using mutable state

		Valuedef value = parentClass.getMember(functionName, mNamespace);

		// Walks up past private members and non-function members to the nearest non-private
		// function of that name. It stops at Object or at an unresolved superclass.
		while (value != null && (!(value instanceof Functiondef) || value.getVisibility() == Valuedef.Visibility.PRIVATE)) {
			if (parentClass.getId().equals(NamespaceId.OBJECT)) {
				break;
			}

			parentClass = (Classdef) mNamespace.find(parentClass.getSuperClass());
			if (parentClass == null) {
				break;
			}
			value = parentClass.getMember(functionName, mNamespace);
		}

		// No override rules apply to initialize, to private child functions, or to names with no
		// inherited non-private function.
		if (value == null || !(value instanceof Functiondef) || functionName.equals("initialize")
				|| childFunction.getVisibility() == Valuedef.Visibility.PRIVATE) {
			return;
		}

		Functiondef functiondef = (Functiondef) value;

		// A static parent function imposes no signature rules.
		if (functiondef.isStatic()) {
			return;
		}

		List<NameTypePair> childArgs = childFunction.getArguments();
		List<NameTypePair> parentArgs = functiondef.getArguments();
		// The parameter count must match exactly. Parameter types are compared only when the
		// counts agree.
		if (childArgs.size() != parentArgs.size()) {
			mContext.getCompilerContext().addError(mCurFileInfo,
					"Cannot override '" + value.getId() + "' with a different number of parameters.");
		} else {
			for (int i = 0; i < childArgs.size(); i++) {
				Type childArg = childArgs.get(i).getType();
				Type parentArg = parentArgs.get(i).getType();

				// This represents an implicit type in the child argument.
				// Let's replace it with the parent argument type.
				if (childArg instanceof Any && !(parentArg instanceof Any)) {
					// This writes into the child's own argument list, so later checks of the child
					// function see the parent's type.
					childArgs.get(i).setType(parentArg);
				} else if (!mContext.processingApi()) {
					// Ignore overloads for the API file.
					if (!(childArg instanceof Any) && !(parentArg instanceof Any)) {
						// When both sides are explicitly typed they must be equal. Differences are
						// ignored when processing the API file.
						if (!childArg.equals(parentArg)) {
							mContext.getCompilerContext().addError(
									mCurFileInfo, String
											.format("Cannot override parameter %d of '" + value.getId() + "' with type '%s'.",
													i + 1, Utils.getTypeName(childArg)));
						}
					}
				}
			}
		}

		Type childReturn = childFunction.getReturnType();
		Type parentReturn = ((Functiondef) value).getReturnType();
		// Return types follow the same rule: explicit types must match, and an untyped child
		// return takes the parent's type.
		if (!(childReturn instanceof Any) && !(parentReturn instanceof Any) && !childReturn.equals(parentReturn)) {
			mContext.getCompilerContext().addError(mCurFileInfo,
					"Cannot override '" + value.getId() + "' with a different return type.");
		} else if (childReturn instanceof Any && !(parentReturn instanceof Any)) {
			childFunction.setReturnType(parentReturn);
		}
	}
}
