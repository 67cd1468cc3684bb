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
import com.garmin.monkeybrains.compiler2.ir.types.TypeUtils;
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
 * The TypeChecker is responsible for traversing the namespace and validating
 * types and typed operations.
 *
 * <p>The TypeChecker will:
 *
 * <ul>
 *   <li>Validate concrete types refer to valid classes.
 *   <li>Validate poly types do not self reference.
 *   <li>Validate that member variables are typed and initialized.
 *   <li>Validate that parameters and return types of function overrides match.
 *   <li>Warn about unused private member variables.
 * </ul>
 *
 * @see FileInfo
 */
public class TypeChecker {

  /**
   * Walks the superclass chain from the class's direct parent, stopping at null or Object. Meeting
   * an ancestor id a second time means a cycle, and the flag is set on the class being checked. If
   * class C extends A and A and B extend each other, C is flagged although C is not in the loop. A
   * parent id that does not resolve to a Classdef ends the walk with false, so no cycle is
   * reported through it.
   */
  public static boolean hasCircularInheritance(Namespace namespace, Classdef classdef) {
    ArrayList<NamespaceId> parents = new ArrayList<>();
    Classdef superclass;
    NamespaceId parent = classdef.getSuperClass();
    while (parent != null && !parent.equals(NamespaceId.OBJECT)) {
      if (parents.contains(parent)) {
        classdef.setCircularInheritance();
        return true;
      }
      parents.add(parent);
      Type parentType = namespace.find(parent);
      if (parentType instanceof Classdef) {
        superclass = (Classdef) parentType;
      } else {
        return false;
      }
      parent = superclass.getSuperClass();
    }
    return false;
  }

  /** Shared type checker context holding the namespace and compiler state. */
  private final TypeCheckerContext mContext;

  /** In memory representation of the parsed program. */
  private final Namespace mNamespace;

  /** Current file info used for error messages */
  private FileInfo mCurFileInfo;

  public TypeChecker(TypeCheckerContext ctx) {
    mContext = ctx;
    mNamespace = mContext.getNamespace();
  }

  /**
   * Runs the semantic analyzer.
   */
  public boolean runTypeChecker() {
    // Analyze the types first, then constants and variables, before the modules.

    processTypes();

    // This must run before processModule. hasCircularInheritance sets the circular-inheritance
    // flag on each class here, and processModule only reads that flag.
    processConstantsAndVariables();

    // The result is false only when GLOBALS is missing or is not a module. Type errors go to the
    // compiler context and do not affect the return value.
    Type globals = mNamespace.find(NamespaceId.GLOBALS);
    if (globals instanceof Moduledef) {
      processModule(NamespaceId.GLOBALS, (Moduledef) globals);
    }
    else {
      //if the project does not have GLOBAL naming space, the project is not ok.
      return false;
    }
    return true;
  }

  public void runPartialTypeChecker(MonkeyCFileContext fileCtx) {
    processTypes();
    processConstantsAndVariables();

    //now traverse the values being tracked in this context and run the type checker on them
    Map<NamespaceId, List<Valuedef>> typeMap = fileCtx.getValueMap();
    for(Map.Entry<NamespaceId, List<Valuedef>> member: typeMap.entrySet()) {
      NamespaceId id = member.getKey();
      List<Valuedef> valuedefs = member.getValue();

      for (Valuedef valuedef : valuedefs) {
        if (PropertiesHandler.doTypeCheck(valuedef.getProperties())) {
          if (valuedef instanceof Classdef) {
            // The file context is passed on, so nested classes are not descended into during a
            // partial check.
            processModule(id, (Classdef) valuedef, fileCtx);
          } else if (valuedef instanceof Functiondef) {
            // In a partial check, a function whose last id part is "<init>" is treated as an
            // initializer. No initialized-member map is passed, so initialization is not tracked
            // across functions here.
            boolean isInit = id.getLastModule().equals("<init>");
            FunctionTypeChecker ft = new FunctionTypeChecker(mContext, id, isInit, null, false, fileCtx);
            ft.process((Functiondef) valuedef, false, false);
          } else if (valuedef instanceof Variabledef) {
            processVariabledef((Variabledef) valuedef);
          }
        }
      }
    }
  }

  private void buildFileInfo(Type v) {
    mCurFileInfo = getFileInfo(v);
  }

  /** Creates FileInfo object for a type object. */
  private FileInfo getFileInfo(Type v) {
    Properties p = v.getProperties();
    // A missing @file defaults to "Unknown" and a missing @line to -1. A non-numeric @line makes
    // Integer.valueOf throw NumberFormatException.
    String file = p.getProperty("@file", "Unknown");
    String line = p.getProperty("@line", "-1");
    return new FileInfo(file, Integer.valueOf(line));
  }

  /**
   * Analyze types and poly types. This checks that poly types don't form a circular reference and
   * that concrete types reference valid classes.
   */
  private void processTypes() {
    for (NamespaceId typeId : mNamespace.getTypes()) {
      Type type = mNamespace.find(typeId);
      checkForCircularPolyType(type, typeId);
      // is the concrete class it references is actually a class
      if (type instanceof ObjectInstance) {
        Type classdef = mNamespace.find(type.getId());

        if (!(classdef instanceof Classdef)) {
          buildFileInfo(type);
          String message = String.format("Concrete type '%s' does not refer to object.",
              typeId);
          mContext.getCompilerContext().addError(mCurFileInfo, message);
        }
      }
    }
  }

  /** Examines the type for circular references. */
  private void checkForCircularPolyType(Type type, NamespaceId typeId) {
    if (hasCircularPolyType(type)) {
      buildFileInfo(type);
      String message = String.format("Poly type '%s' references self.", typeId);
      mContext.getCompilerContext().addError(mCurFileInfo, message);
    }
  }

  /**
   * This step does the following:
   * 1) Runs the constant checks on every module.
   * 2) Marks member variables of classes that override non-private variables
   * 	of Toybox classes as toybox variables.
   */
  private void processConstantsAndVariables() {
    for (NamespaceId id : mNamespace.getNamespaces()) {
      // Skip toybox modules unless the api is being processed.
      if (!mContext.processingApi() && id.startsWith(NamespaceId.TOYBOX)) {
        continue;
      }
      Type value = mNamespace.find(id);
      if (value instanceof Moduledef) {
        Moduledef moduledef = (Moduledef) value;
        ConstTypeChecker constCheck = new ConstTypeChecker(
          moduledef, mNamespace, mContext.getEntryPoints(), mContext.getDeviceVersion()
        );
        constCheck.process();

        if (value instanceof Classdef) {
          Classdef classdef = (Classdef) value;
          // Circular classes are skipped because checkVariableOverrides walks the superclass chain
          // until Object and would never end on a loop. This call also sets the flag that
          // processModule later reads.
          if (hasCircularInheritance(mNamespace, classdef)) {
            continue;
          }

          // Check whether member variables override variables of a Toybox super class.
          Type parentType = mNamespace.find(classdef.getSuperClass());
          if (!(parentType instanceof Classdef)) {
            continue;
          }
          Classdef parentClass = (Classdef) parentType;
          for (Variabledef v : moduledef.getMemberVariables()) {
            checkVariableOverrides(parentClass, v.getId().getLastModule(), v);
          }
        }
      }
    }
  }

  private void processModule(NamespaceId moduleId, Moduledef moduledef) {
    processModule(moduleId, moduledef, null);
  }

  /**
   * Processes a module.
   *
   * @param moduleId the module id of the module.
   * @param moduledef moduledef for the module.
   * @param fileContext the file context, or null to look it up per function.
   */
  private void processModule(NamespaceId moduleId, Moduledef moduledef, MonkeyCFileContext fileContext) {
    if (!PropertiesHandler.doTypeCheck(moduledef.getProperties())) {
      return;
    }
    Classdef parentClass = null;
    boolean isClass = false;

    // members that are initialized through the initialize function.
    Set<Variabledef> membersInitializedInit = new HashSet<>();

    // members initialized by each of the other functions.
    List<Set<Variabledef>> membersInitialized = new ArrayList<>();

    // variables used in the given type file
    Set<String> visitedPrivateVars = new HashSet<>();

    // all of the private variables defined in the given type file
    HashMap<String, FileInfo> privateVarInfo = new HashMap<>();

    List<Functiondef> initFunctions = new ArrayList<>();

    // Go through all top level initialization statements that are not inside of functions.
    // Once we have accumulated vars we can determine if other functions are accessing
    // unitialized vars.
    initFunctions.addAll(moduledef.getInitializers());

    if (moduledef instanceof Classdef) {
      isClass = true;
      Classdef classdef = (Classdef) moduledef;
      buildFileInfo(classdef);
      if (classdef.hasCircularInheritance()) {
        String message = String.format("Class '%s' has circular inheritance hierarchy.",
            moduleId);
        mContext.getCompilerContext().addError(mCurFileInfo, message);
      } else {
        parentClass = (Classdef)mNamespace.find(classdef.getSuperClass());
      }

      if (classdef.hasStatics()) {
        initFunctions.add(classdef.getStaticInitializer());
      }
    }

    // Warn when a class inherits from a deprecated Toybox class.
    if (!mContext.processingApi() && parentClass != null) {
      NamespaceId parentId = parentClass.getId();
      if (parentId.startsWith(NamespaceId.TOYBOX)) {
        if (PropertiesHandler.isDeprecated(parentClass.getProperties())) {
          String message = String.format("'%s' is deprecated.", parentId);
          mContext.getCompilerContext().addWarning(mCurFileInfo, message);
        }
      }
    }

    // Store key/value (initialized member variable/function that initialized it)
    // Initialized here so that all methods have access to
    // whether a variable was initialized previously
    Map<NamespaceId, NamespaceId> initializedMembers = new HashMap<>();

    // Process init functions first so that any init failures can be identified later.
    for (Functiondef initializer : initFunctions) {
      if (!PropertiesHandler.doTypeCheck(initializer.getProperties())) {
        continue;
      }

      // Initializers and the static initializer are checked as constructors. This lets their
      // assignments be tracked before any ordinary member function is checked.
      boolean iShouldBeTheConstructor = true;
      FunctionTypeChecker checker = processFunction(initializer, isClass, iShouldBeTheConstructor, initializedMembers, false, fileContext);
      visitedPrivateVars.addAll(checker.getVisited());
      List<Set<Variabledef>> initialized = checker.getMembersInitialized();
      if (initialized != null && !initialized.isEmpty()) {
        // Only the first set returned by the checker is taken from an initializer. Every member in
        // the accumulated set is then mapped to this initializer's id, so later functions can see
        // that it was already initialized.
        membersInitializedInit.addAll(initialized.get(0));
        membersInitializedInit.forEach((Variabledef v) -> initializedMembers.put(v.getId(), initializer.getId()));
      }
    }

    // Only classes have an initialize member that is treated as the constructor. Modules have
    // none.
    Valuedef initialize = (moduledef instanceof Classdef) ? moduledef.getMember("initialize") : null;

    for (String key : moduledef.getMemberNames()) {
      NamespaceId id = NamespaceId.get(moduleId, key);
      Valuedef member = moduledef.getMember(key);
      Properties properties = member.getProperties();
      if (!PropertiesHandler.doTypeCheck(properties)) {
        // Members with type checking turned off are skipped, except initialize, which is still run
        // silently. Its assignments must still count toward member initialization, or every member
        // it sets would be reported as uninitialized.
        if (initialize != null && id.equals(initialize.getId())) {
          FunctionTypeChecker checker = processFunction((Functiondef) member, isClass, true, initializedMembers, true, fileContext);
          membersInitialized.addAll(checker.getMembersInitialized());
        }
        continue;
      }
      buildFileInfo(member);

      if (parentClass != null) {
        if (member instanceof Variabledef) {
          Valuedef value = parentClass.getMember(key, mNamespace);
          // Subclasses may not redeclare a protected variable of a parent class.
          if (value != null && (value instanceof Variabledef) && value.getVisibility() == Valuedef.Visibility.PROTECTED) {
            mContext.getCompilerContext().addError(mCurFileInfo,
                "Attempting to override protected variable from a parent class.");
          }
        } else if (member instanceof Functiondef) {
          checkFunctionOverrides(parentClass, key, (Functiondef) member);
        }
      }

      if (member instanceof Classdef) {
        // Nested classes are only processed in runTypeChecker, not runPartialTypeChecker.
        if (fileContext == null) {
          processModule(id, (Classdef) member);
        }
      } else if (member instanceof Functiondef) {
        boolean isInit = false;
        if (initialize != null) {
          isInit = id.equals(initialize.getId());
        }
        FunctionTypeChecker checker = processFunction((Functiondef) member, isClass, isInit, initializedMembers, false, fileContext);
        visitedPrivateVars.addAll(checker.getVisited());
        membersInitialized.addAll(checker.getMembersInitialized());
      } else if (member instanceof Moduledef) {
        // Only process toybox submodules if we are processing the api module.
        if (!mContext.processingApi()) {
          NamespaceId api = NamespaceId.TOYBOX;
          // When not processing the API, only the Toybox module itself is skipped. Other
          // submodules are processed recursively.
          if (member.getId().equals(api)) {
            continue;
          }
        }
        processModule(id, (Moduledef) member);
      } else if (member instanceof Variabledef) {
        processVariabledef((Variabledef) member);
        if (member.getVisibility() == Valuedef.Visibility.PRIVATE) {
          // During API processing, private variables are tracked for the unused warning only when
          // their properties opt in.
          if (!mContext.processingApi() || PropertiesHandler.doUnusedVariableCheck(properties)) {
            // Record private variables so unused ones can be reported.
            privateVarInfo.put(key, mCurFileInfo);
          }

        }
      }
    }
    // now process private variable usage
    if (isClass) {
      // Unused-variable warnings are given for classes only. Names are collected from every
      // function checked above, initializers included.
      for (String varName : privateVarInfo.keySet()) {
        if (!visitedPrivateVars.contains(varName)) {
          mContext.getCompilerContext().addWarning(privateVarInfo.get(varName),
              "Member variable '" + varName + "' is not used.");
        }
      }
    }

    for (String memberName : moduledef.getMemberNames()) {
      Valuedef member = moduledef.getMember(memberName);
      if (member instanceof Variabledef) {
        Variabledef result = (Variabledef) member;
        boolean initialized = membersInitializedInit.contains(result);
        // A member counts as initialized if an initializer set it, or if every other function's
        // set contains it. With no other function sets and no initializer entry, the member is
        // reported.
        if (!initialized && !membersInitialized.isEmpty()) {
          initialized = true;
          for(Set<Variabledef> inits : membersInitialized) {
            if (!inits.contains(result)) {
              initialized = false;
              break;
            }
          }
        }
        if (!initialized) {
          buildFileInfo(result);
          String message = String.format(
              "Member '%s' may not be initialized but does not accept Null.",
              member.getId());
          mContext.getCompilerContext().addError(mCurFileInfo, message);
        }
      }
    }

    // Progress is recorded once per processed module, nested modules included.
    mContext.recordProgress();
  }

  private void processVariabledef(Variabledef var) {
    if (!var.isTyped()) {
      String message = "Member '" + var.getId() + "' is untyped.";
      // Untyped Rez styles members are an error at any check level. Other untyped members give a
      // warning at INFORMATIVE, an error at STRICT, and nothing at other levels.
      if (mContext.getRezHandler().isRezStylesModule(var.getId())) {
        // Untyped Rez styles members should always be an error.
        mContext.getCompilerContext().addError(mCurFileInfo, message);
        return;
      }
      if (mContext.getTypeCheckLevel() == Compiler2.TypeCheckLevel.INFORMATIVE) {
        mContext.getCompilerContext().addWarning(mCurFileInfo, message);
      } else if (mContext.getTypeCheckLevel() == Compiler2.TypeCheckLevel.STRICT) {
        mContext.getCompilerContext().addError(mCurFileInfo, message);
      }
    }
  }

  private FunctionTypeChecker processFunction(Functiondef member, boolean inClass, boolean isInit,
                                              Map<NamespaceId, NamespaceId> initializedMembers,
                                              boolean isSilent, MonkeyCFileContext fileContext) {
    // Without a given file context, look it up from the function's file.
    if (fileContext == null) {
      // fileContext stays null when there is no FileManager.
      fileContext = getFileContext(member);
    }
    FunctionTypeChecker ft = new FunctionTypeChecker(mContext, member.getId(), isInit, initializedMembers, isSilent, fileContext);
    ft.process(member, inClass, false);
    return ft;
  }

  private MonkeyCFileContext getFileContext(Functiondef member) {
    FileInfo info = getFileInfo(member);
    FileManager fileManager = mContext.getFileManager();
    MonkeyCFileContext fileContext = null;
    if (fileManager != null) {
      fileContext = fileManager.getContextForMonkeyCFile(new File(info.getFile()));
    }
    return fileContext;
  }

  /**
   * Analyze the polytype to ensure there are no circular references. This uses a breadth
   * first search over the subtypes, using a queue to remember the next type to examine.
   * A subtype that refers to the type being checked is a circular reference. If a subtype
   * is itself a poly type that was already visited, it is not searched again.
   *
   * @param type
   *     the Type to check
   * @return true if the type contains a circular reference otherwise false.
   */
  private boolean hasCircularPolyType(Type type) {
    Queue<Type> types = new LinkedList<Type>();
    Set<PolyType> seenPolyTypes = new HashSet<>();

    if (type instanceof PolyType) {
      // If the type is a poly type add all the subtypes from the poly type.
      PolyType typePolyType = (PolyType) type;
      types.addAll(typePolyType.getTypes());
      seenPolyTypes.add(typePolyType);
    } else if (type instanceof ObjectInstance) {
      types.add(type);
    }
    
    while (!types.isEmpty()) {
      Type that = types.remove();
      NamespaceId thatId = that.getId();

      if (thatId != null) {
        // Look up the type by id in order to use the PolyType code below.
        that = mNamespace.find(thatId);
      } else {
        // Types without an id are skipped.
        continue;
      }

      // A failed lookup ends the whole search with false rather than skipping that subtype.
      if (that == null || type == null) {
        // A missing type is probably the result of previous semantic errors, so just exit.
        return false;
      }

      // Subtypes are compared by id, so a subtype that names the checked type is a circular
      // reference.
      if (thatId.equals(type.getId())) {
        // If the type is a poly type then mark it as circular.
        if (type instanceof PolyType) {
          ((PolyType)type).setCircular();
        }
        // We found our match we can stop the search.
        return true;
      }

      if (that instanceof PolyType) {
        // If the current subtype is a poly type, if the poly type is already visited then
        // its subtypes were already queued, so skip it.
        if (seenPolyTypes.contains(that)) {
          // Already searched.
          continue;
        }
        // Add the subtypes from the found poly type and keep on searching.
        PolyType thatPolyType = (PolyType) that;
        types.addAll(thatPolyType.getTypes());
        seenPolyTypes.add(thatPolyType);
      }
    }
    // Didn't find a match.
    return false;
  }

  private void checkFunctionOverrides(Classdef parentClass, String functionName, Functiondef childFunction) {
    // Walk up the parent classes until a non-private function with this name is found,
    // stopping at the base Object class.
    Valuedef value = parentClass.getMember(functionName, mNamespace);
    // Keeps climbing while the found member is missing as a non-private function, stopping at
    // Object or at an unresolved superclass. The loop ends with value as the nearest visible
    // parent function, or a non-function or private member if none was found.
    while (value != null &&
           (!(value instanceof Functiondef) ||
            value.getVisibility() == Valuedef.Visibility.PRIVATE) &&
           !parentClass.getId().equals(NamespaceId.OBJECT)) {
      parentClass = (Classdef)mNamespace.find(parentClass.getSuperClass());
      if (parentClass == null) {
        break;
      }
      value = parentClass.getMember(functionName, mNamespace);
    }
    // initialize, private child functions and static parent functions are exempt from the
    // parameter and return checks.
    if (value != null &&
        (value instanceof Functiondef) &&
        !functionName.equals("initialize") &&
        childFunction.getVisibility() != Valuedef.Visibility.PRIVATE) {
      Functiondef functiondef = (Functiondef)value;
      if (functiondef.isStatic()) {
        return;
      }

      // Validate that the overridden function takes matching parameters.
      List<NameTypePair> childArgs = childFunction.getArguments();
      List<NameTypePair> parentArgs = functiondef.getArguments();
      if (childArgs.size() != parentArgs.size()) {
        mContext.getCompilerContext().addError(mCurFileInfo,
            "Cannot override '" + value.getId() + "' with a different number of parameters.");
      } else {
        for (int i = 0; i < childArgs.size(); ++i) {
          Type childArg = childArgs.get(i).getType();
          Type parentArg = parentArgs.get(i).getType();
          // Both sides are wrapped in PolyTypes with the UNKNOWN id, so single types and unions
          // are compared by their type lists through PolyType equality.
          PolyType childPolyType = new PolyType(NamespaceId.UNKNOWN, TypeUtils.getTypeList(childArg));
          PolyType parentPolyType = new PolyType(NamespaceId.UNKNOWN, TypeUtils.getTypeList(parentArg));
          // An untyped (Any) child parameter takes the parent's parameter type instead of raising
          // an error. A mismatch between two typed parameters is an error only outside API
          // processing.
          if (childArg instanceof Any && !(parentArg instanceof Any)) {
            childArgs.get(i).setType(parentArg);
          } else if (!mContext.processingApi() &&
                     !(childArg instanceof Any) &&
                     !(parentArg instanceof Any) &&
                     !childPolyType.equals(parentPolyType)) {
            mContext.getCompilerContext().addError(mCurFileInfo,
                String.format(
                    "Cannot override parameter %d of '" + value.getId() + "' with type '%s'.",
                    i + 1,
                    Utils.getTypeName(childArg)));
          }
        }
      }

      // Validate that the overridden function returns a valid type.
      Type childReturn = childFunction.getReturnType();
      Type parentReturn = ((Functiondef)value).getReturnType();
      PolyType childPolyType = new PolyType(NamespaceId.UNKNOWN, TypeUtils.getTypeList(childReturn));
      PolyType parentPolyType = new PolyType(NamespaceId.UNKNOWN, TypeUtils.getTypeList(parentReturn));
      if (!(childReturn instanceof Any) &&
          !(parentReturn instanceof Any) &&
          !childPolyType.equals(parentPolyType)) {
        mContext.getCompilerContext().addError(mCurFileInfo,
            "Cannot override '" + value.getId() + "' with a different return type.");
      } else if (childReturn instanceof Any && !(parentReturn instanceof Any)) {
        childFunction.setReturnType(parentReturn);
      }
    }
  }

  private void checkVariableOverrides(Classdef parentClass, String variableName, Variabledef childVariable) {
    // Only non-private, non-const variables not already marked are examined. Marking stops at the
    // first Toybox ancestor that has a non-private variable of the same name.
    if (childVariable.isToyboxVar() ||
        childVariable.getVisibility() == Valuedef.Visibility.PRIVATE ||
        childVariable.isConstVal()) {
      return;
    }

    // Search the Toybox classes in the inheritance hierarchy for a non-private variable with the same name.
    NamespaceId parentId = parentClass.getId();
    // Only ancestors whose id starts with the Toybox prefix are looked at. Ancestors outside
    // Toybox are passed over while walking up to Object.
    while (!parentId.equals(NamespaceId.OBJECT)) {
      if (parentId.startsWith(NamespaceId.TOYBOX)) {
        // Check to see if there is a non-private variable with the same name.
        Valuedef value = parentClass.getMember(variableName, mNamespace);
        if (value instanceof Variabledef) {
          Variabledef superVar = (Variabledef) value;
          if (superVar.getVisibility() != Valuedef.Visibility.PRIVATE) {
            childVariable.setToyboxVar(true);
            return;
          }
        }
      }
      Type superType = mNamespace.find(parentClass.getSuperClass());
      if (!(superType instanceof Classdef)) {
        return;
      }
      parentClass = (Classdef) superType;
      parentId = parentClass.getId();
    }
  }
}
