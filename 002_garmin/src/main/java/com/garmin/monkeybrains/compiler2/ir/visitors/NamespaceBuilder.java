/*
 * Walks a parsed IR tree and builds a symbol table of the program's namespaces. The table records
 * each declared name's fully qualified id and kind, class-to-super-class links, alias targets,
 * per-name symbol flags, names declared only privately, annotation-driven exclusions, imported
 * modules, unit test paths and the application scopes the annotations request. Each add() call
 * resets the per-file state and feeds one file's top-level statements to visitModuleStatements.
 * Module and class visitors push their name on mCurrentModule and swap mBaseModule before
 * recursing, then restore both, so every declaration is qualified by its enclosing namespace.
 * Excluded declarations go to visitExcludedClass/visitExcludedModule instead, which only fill
 * mExcludedMap. Results are read through the getters, and cloneWithReplacement copies the gathered
 * tables into a fresh builder.
 */
package com.garmin.monkeybrains.compiler2.ir.visitors;

import com.garmin.connectiq.common.antlr.ir.IrBaseVisitor;
import com.garmin.connectiq.common.antlr.ir.IrParser;
import com.garmin.connectiq.common.antlr.ir.IrParser.AliasdefContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ClassDefinitionContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ClassStatementContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ClassStatementsContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ConstDefinitionContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.EnumDeclarationContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.EnumdefContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.FunctionContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.FunctionSignatureContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ImportdefContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.InitFunctionContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.InterfaceEntryContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.InterfaceTypeContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ModuleDefinitionContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ModuleStatementContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.ModuleStatementsContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.TypedeclContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.UsingdefContext;
import com.garmin.connectiq.common.antlr.ir.IrParser.VarDefinitionContext;
import com.garmin.connectiq.common.apps.AppTypeManager.AppType;
import com.garmin.monkeybrains.compiler2.Compiler2.ApplicationScope;
import com.garmin.monkeybrains.compiler2.Compiler2.BuildType;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.SemanticAnalyzer;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace.ExcludedContext;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace.ExcludedType;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

public class NamespaceBuilder extends IrBaseVisitor<NamespaceBuilder.ModuleType> {
    /**
     * Parsed into the root namespace id for globals, and also pushed as the bottom entry of
     * mCurrentModule, so top-level private symbols are recorded under the global namespace.
     */
    private static final String LABEL_NAMESPACEID_GLOBALS = "$";

    /**
     * Kind stored for each namespace id. The visit methods also return it: the kind of the
     * definition they registered, or UNKNOWN when a statement defines no namespace entry or its
     * name is absent.
     */
    public enum ModuleType {
        MODULE,
        CLASS,
        ALIAS,
        TYPE,
        ENUM,
        FUNCTION,
        VARIABLE,
        UNKNOWN
    }

    /**
     * Qualified id of every declaration seen so far, mapped to its kind. A second declaration of
     * the same id overwrites the earlier kind.
     */
    private final Map<NamespaceId, ModuleType> mModuleMap = new HashMap<>();
    /**
     * Class id to super class id. An explicit extends clause is parsed from its text as written;
     * otherwise OBJECT is used, except for OBJECT itself, which gets no entry.
     */
    private final Map<NamespaceId, NamespaceId> mSuperClassMap = new HashMap<>();
    /**
     * Alias id (toName) to the id it stands for (fromName). Both are qualified under the namespace
     * in which the alias statement appears.
     */
    private final Map<NamespaceId, NamespaceId> mAliasMap = new HashMap<>();
    /**
     * Simple names from the global label down to the module or class being visited. The
     * private-symbol bookkeeping in addValidSymbol reads it. The excluded-class and
     * excluded-module walks move mBaseModule but never push here.
     */
    private final Stack<String> mCurrentModule;
    /**
     * Simple name to the OR of every kind flag declared under that name, across all namespaces.
     * The code uses 1 for functions, 2 for classes, 4 for modules and 8 for variables, constants
     * and enum values.
     */
    private final Map<String, Integer> mValidSymbolsMap = new HashMap<>();
    /**
     * Names seen so far only in private declarations, each mapped to the namespaces that declare
     * it privately.
     */
    private final Map<String, Set<NamespaceId>> mPrivateOnlySymbols = new HashMap<>();
    private final Map<NamespaceId, ExcludedContext> mExcludedMap = new HashMap<>();
    /**
     * Filled from init functions through HasCheckVisitor, and from barrel interface types. A null
     * value means the entry came from a named interface member rather than a function signature.
     */
    private final Map<String, Integer> mTemporarySymbols = new HashMap<>();
    private final Set<String> mImportedModules = new HashSet<>();
    /**
     * Source locations of excluded variables, constants and enum values. Only the location is
     * kept, not the symbol name.
     */
    private final Set<FileInfo> mExcludedVarInfo = new HashSet<>();
    private final Set<ApplicationScope> mProjectScopes;  // This must be modifiable; scopes found in annotations are added to it
    /**
     * Scopes listed here are never added to mProjectScopes, even when an annotation asks for them.
     */
    private final List<ApplicationScope> mDisabledScopes;
    private final CompilerContext mCompilerContext;
    private final BuildType mBuildType;
    private final AppType mAppType;
    /**
     * Qualified id of the namespace currently being visited; every new declaration is qualified
     * with it. It is reset to the global namespace on each add().
     */
    private NamespaceId mBaseModule;
    /**
     * Assigned only in add(), so add() must run before any visit path that asks it about
     * exclusions, API symbols or unit tests.
     */
    private PropertiesHandler mPropertiesHandler;
    /**
     * When true, the reserved-name check on module and class names is skipped for this file.
     */
    private boolean mIsApiMir;
    @SuppressWarnings("deprecation")
    private FileInfo mCurFileInfo;
    /**
     * Module lists of the qualified ids of unit test functions found in the current file. They are
     * cleared on every add().
     */
    private final List<List<String>> mUnitTestPaths = new ArrayList<>();

    @SuppressWarnings("deprecation")
    public NamespaceBuilder(CompilerContext context, Set<ApplicationScope> projectScopes,
                            List<ApplicationScope> disabledScopes, AppType appType) {
        // Registering the global id as MODULE lets lookups of the root namespace succeed. Pushing
        // the label keeps the stack's bottom entry fixed while module and class visits push and
        // pop above it. The scope set is stored as given, so scopes added from annotations are
        // visible to the caller's set.
        mCompilerContext = context;
        mBuildType = context.getBuildType();
        mAppType = appType;
        mIsApiMir = false;
        mCurFileInfo = new FileInfo("Unknown", -1);
        mBaseModule = NamespaceId.parse(LABEL_NAMESPACEID_GLOBALS);
        mModuleMap.put(mBaseModule, ModuleType.MODULE);
        mProjectScopes = projectScopes;
        mDisabledScopes = disabledScopes;
        mCurrentModule = new Stack<>();
        mCurrentModule.push(LABEL_NAMESPACEID_GLOBALS);
    }

    @SuppressWarnings("deprecation")
    public void add(SemanticAnalyzer.IrParserContext ctx, boolean isApiMir) {
        // Only per-file state is reset here. The maps collected from earlier files are kept, so
        // one builder accumulates several files. mCurrentModule is not reset; it depends on every
        // push being matched by a pop.
        mIsApiMir = isApiMir;
        mCurFileInfo = new FileInfo("Unknown", -1);
        mBaseModule = NamespaceId.parse(LABEL_NAMESPACEID_GLOBALS);
        mPropertiesHandler = ctx.getPropertiesHandler();
        mUnitTestPaths.clear();
        visitModuleStatements(mBaseModule, ctx.getTopLevelContext().moduleStatements());
    }

    public ModuleType getModuleType(NamespaceId id) {
        if (mModuleMap.containsKey(id)) {
            return mModuleMap.get(id);
        }

        return ModuleType.UNKNOWN;
    }

    /**
     * Does a single lookup: if an alias points at another alias, the intermediate alias id is
     * returned, not the final target. Ids that are not aliases give UNKNOWN.
     */
    public NamespaceId resolveAlias(NamespaceId alias) {
        if (mAliasMap.containsKey(alias)) {
            return mAliasMap.get(alias);
        }

        return NamespaceId.UNKNOWN;
    }

    // Only allow for super classes to be retrieved once
    public NamespaceId getSuperClass(NamespaceId classId) {
        NamespaceId result = mSuperClassMap.remove(classId);

        if (result == null) {
            return NamespaceId.UNKNOWN;
        }

        return result;
    }

    /**
     * Also re-arms a super class already consumed by getSuperClass. cloneWithReplacement uses it
     * to copy the entries that have not been consumed yet.
     */
    public void addSuperClass(NamespaceId classId, NamespaceId superClassId) {
        mSuperClassMap.put(classId, superClassId);
    }

    /**
     * Returns the live map, so callers that change it change this builder's table. The same holds
     * for the other collection getters.
     */
    public Map<NamespaceId, ModuleType> getModuleMap() {
        return mModuleMap;
    }

    public Map<String, Integer> getValidSymbolsMap() {
        return mValidSymbolsMap;
    }

    public Map<String, Set<NamespaceId>> getPrivateOnlySymbols() {
        return mPrivateOnlySymbols;
    }

    // symbolType is a bit flag; flags for the same name are combined
    public void addValidSymbol(String name, int symbolType, boolean isPrivate) {
        // Example: a private "foo" in module A starts the set {A}, and a later private "foo" in B
        // makes it {A, B}. A public "foo" anywhere removes the entry. After that, a private "foo"
        // does not bring it back, because the name is already in mValidSymbolsMap. For the same
        // reason, a name first declared privately after a public declaration is never recorded
        // here.
        if (isPrivate) {
            if (mPrivateOnlySymbols.containsKey(name)) {
                mPrivateOnlySymbols.get(name).add(NamespaceId.get(mCurrentModule));
            } else if (!mValidSymbolsMap.containsKey(name)) {
                Set<NamespaceId> modules = new HashSet<>();
                modules.add(NamespaceId.get(mCurrentModule));
                mPrivateOnlySymbols.put(name, modules);
            }
        } else {
            mPrivateOnlySymbols.remove(name);
        }
        // Flags from different declarations accumulate. For example, a function foo (1) and a
        // class foo (2) leave foo mapped to 3.
        mValidSymbolsMap.merge(name, symbolType, (prev, cur) -> prev | cur);
    }

    /*
     * This holds a mapping of symbol names to types
     */
    public Map<String, Integer> getTemporarySymbols() {
        return mTemporarySymbols;
    }

    /*
     * This holds a mapping of excluded symbols (module, class, field, function)
     * to a set of files (declaration and imports) that can exclude the symbol
     */
    public Map<NamespaceId, ExcludedContext> getExcludedMap() {
        return mExcludedMap;
    }

    public Set<FileInfo> getExcludedVarInfo() {
        return mExcludedVarInfo;
    }

    public Set<String> getImportedModules() {
        return mImportedModules;
    }

    public Set<ApplicationScope> getProjectScopes() {
        return mProjectScopes;
    }

    public List<List<String>> getUnitTestPaths() {
        return mUnitTestPaths;
    }

    /*
     * enumDefinition: ENUM name OPENBLOCK enumDeclarationList (id=name)? CLOSEBLOCK SEMICOLON
     */
    @Override
    public ModuleType visitEnumdef(EnumdefContext ctx) {
        // Passing null properties means none of the enum's values are registered on this path;
        // only the optional enum type id is recorded.
        return visitEnumdef(ctx, null, false);
    }

    private ModuleType visitEnumdef(EnumdefContext ctx, Properties props,
                                    @SuppressWarnings("SameParameterValue") boolean isPrivate) {
        // Enum values are registered under the enclosing namespace (mBaseModule), not under the
        // enum's own name, with flag 8 and kind VARIABLE.
        for (EnumDeclarationContext def : ctx.enumDeclaration()) {
            String name = def.name().getText();

            // Check for an exclude block and if so then skip adding any symbols belonging
            // to this enum
            Properties enumProperties = PropertiesHandler.buildProperties(def.properties());

            if (props != null) {   // Being called as part of handling a module or class statement
                // Each value's own annotations can exclude it alone. An excluded value records
                // only its location in mExcludedVarInfo.
                if (!mPropertiesHandler.isExcluded(enumProperties)) {
                    addValidSymbol(name, 8, isPrivate);
                    NamespaceId id = NamespaceId.get(mBaseModule, name);
                    mModuleMap.put(id, ModuleType.VARIABLE);

                    // Include any appropriate properties from the enum
                    mPropertiesHandler.findApiSymbols(enumProperties);

                    addApplicationScopes(enumProperties);
                } else {
                    // If the value carries no "@file" property, mCurFileInfo keeps the enclosing
                    // statement's location, and that location is the one recorded.
                    buildFileInfo(enumProperties);
                    mExcludedVarInfo.add(mCurFileInfo);
                }
            }
        }

        // ctx.id is the optional trailing name that gives the enum a type. Without it, UNKNOWN is
        // returned even though the values may have been registered.
        if (ctx.id != null) {
            String enumId = ctx.id.getText();
            NamespaceId id = NamespaceId.get(mBaseModule, enumId);
            mModuleMap.put(id, ModuleType.ENUM);
            return ModuleType.ENUM;
        }

        return ModuleType.UNKNOWN;
    }

    /*
     * constDefinition: CONST cname name (assign = constInitialization)? SEMICOLON
     */
    @Override
    public ModuleType visitConstDefinition(ConstDefinitionContext ctx) {
        return visitConstDefinition(ctx, false);
    }

    /**
     * Constants register exactly as variables do: flag 8 and kind VARIABLE, qualified under the
     * current namespace.
     */
    private ModuleType visitConstDefinition(ConstDefinitionContext ctx, boolean isPrivate) {
        if (ctx.cname != null) {
            String cName = ctx.cname.getText();
            addValidSymbol(cName, 8, isPrivate);
            NamespaceId id = NamespaceId.get(mBaseModule, cName);
            mModuleMap.put(id, ModuleType.VARIABLE);
        }

        return ModuleType.UNKNOWN;
    }

    /*
     * varDefinition     : VAR vname name (assign = varInitialization)? varInfo SEMICOLON
     */
    @Override
    public ModuleType visitVarDefinition(VarDefinitionContext ctx) {
        return visitVarDefinition(ctx, false);
    }

    /**
     * A definition without a vname registers nothing and returns UNKNOWN.
     */
    private ModuleType visitVarDefinition(VarDefinitionContext ctx, boolean isPrivate) {
        if (ctx.vname != null) {
            String vName = ctx.vname.getText();
            addValidSymbol(vName, 8, isPrivate);
            NamespaceId id = NamespaceId.get(mBaseModule, vName);
            mModuleMap.put(id, ModuleType.VARIABLE);
        }

        return ModuleType.UNKNOWN;
    }

    /*
     * initFunction: INITIALIZE OPENPAREN CLOSEPAREN block;
     */
    @Override
    public ModuleType visitInitFunction(InitFunctionContext ctx) {
        // Temporarily create and use a HasCheckVisitor just to find barrel symbols
        HasCheckVisitor hv = new HasCheckVisitor(mAppType);
        // The init function is scanned by a separate HasCheckVisitor, and its temporary symbols
        // are merged in. A later entry for the same name overwrites an earlier one.
        hv.visitInitFunction(ctx);
        mTemporarySymbols.putAll(hv.getTemporarySymbols());

        return ModuleType.UNKNOWN;
    }

    /*
     * function: functionSignature block
     */
    @Override
    public ModuleType visitFunction(FunctionContext ctx) {
        return visitFunction(ctx, false);
    }

    /**
     * Public so that callers can register a function with an explicit visibility. Functions use
     * flag 1 and kind FUNCTION.
     */
    public ModuleType visitFunction(FunctionContext ctx, boolean isPrivate) {
        FunctionSignatureContext fsCtx = ctx.functionSignature();

        if (fsCtx != null && fsCtx.functionName != null) {
            String functionName = fsCtx.functionName.getText();
            addValidSymbol(functionName, 1, isPrivate);
            NamespaceId id = NamespaceId.get(mBaseModule, functionName);
            mModuleMap.put(id, ModuleType.FUNCTION);
        }

        return ModuleType.UNKNOWN;
    }

    /*
     * moduleDefinition: MODULE modname=name OPENBLOCK moduleStatements* CLOSEBLOCK SEMICOLON;
     */
    @Override
    public ModuleType visitModuleDefinition(ModuleDefinitionContext ctx) {
        // Order matters. The module is registered under its parent before mBaseModule switches to
        // it, and both mBaseModule and mCurrentModule are restored after the recursion, so sibling
        // declarations that follow are qualified at the parent level again.
        if (ctx.modulename != null) {
            String moduleName = ctx.modulename.getText();
            mCurrentModule.push(moduleName);

            // Disallow apps from declaring a module named Toybox in non api Build
            if (!mBuildType.isApiBuild()) {
                // The error is only recorded. The module is still registered and its contents are
                // still visited.
                if (!mIsApiMir && moduleName.equals("Toybox")) {
                    mCompilerContext.addError(mCurFileInfo, "'Toybox' is a reserved word.");
                }
            }

            // Module names are always registered as public (flag 4), so a module name is never
            // kept in mPrivateOnlySymbols.
            addValidSymbol(moduleName, 4, false);
            NamespaceId id = NamespaceId.get(mBaseModule, moduleName);
            NamespaceId old = mBaseModule;
            mModuleMap.put(id, ModuleType.MODULE);
            mBaseModule = id;

            visitModuleStatements(id, ctx.moduleStatements());

            // Set this back to what it was
            mBaseModule = old;
            mCurrentModule.pop();

            return ModuleType.MODULE;
        }

        return ModuleType.UNKNOWN;
    }

    /*
     * classDefinition: CLASS classname=name (EXTENDS superclass)? OPENBLOCK classStatements* CLOSEBLOCK SEMICOLON
     */
    @Override
    public ModuleType visitClassDefinition(ClassDefinitionContext ctx) {
        // Follows the module pattern: push, reserved-name check, register under the parent, switch
        // mBaseModule, restore. Class statements are handled inline here rather than through
        // visitModuleStatements, so member visibility can be passed on.
        if (ctx.classname != null) {
            String className = ctx.classname.getText();
            mCurrentModule.push(className);

            // Disallow apps from declaring a class named Toybox in non api build
            if (!mBuildType.isApiBuild()) {
                if (!mIsApiMir && className.equals("Toybox")) {
                    mCompilerContext.addError(mCurFileInfo, "'Toybox' is a reserved word.");
                }
            }

            // Class names are always registered as public, with flag 2.
            addValidSymbol(className, 2, false);
            NamespaceId id = NamespaceId.get(mBaseModule, className);
            NamespaceId old = mBaseModule;
            mModuleMap.put(id, ModuleType.CLASS);

            // Note the class's super class if one is defined, otherwise assume Object
            if (ctx.superclass != null) {
                mSuperClassMap.put(id, NamespaceId.parse(ctx.superclass.getText()));
            } else if (!id.equals(NamespaceId.OBJECT)) {
                mSuperClassMap.put(id, NamespaceId.OBJECT);
            }

            mBaseModule = id;

            // For each member, its annotations are turned into properties and mCurFileInfo is
            // updated before exclusion is decided, so both error reports and exclusion records
            // carry the member's own location.
            for (ClassStatementsContext stmts : ctx.classStatements()) {
                // Ignore using/import/alias statements
                boolean checkExcludes = stmts.statement.usingdef() == null &&
                                        stmts.statement.importdef() == null &&
                                        stmts.statement.aliasdef() == null;
                boolean exclude = false;
                Properties props = PropertiesHandler.buildProperties(stmts.prop);
                buildFileInfo(props);
                if (checkExcludes) {
                    // Check for and record any excluded symbol declarations
                    exclude = mPropertiesHandler.isExcluded(props);

                    if (!exclude) {
                        mPropertiesHandler.findApiSymbols(props);
                        addApplicationScopes(props);
                        // Detect any unit test annotations and if found then add the test to
                        // the unit test list and also register the test.test class
                        if (stmts.statement.function() != null &&
                            mPropertiesHandler.isUnitTest(props)) {
                            // name : functionSignature : functionName
                            String functionId = stmts.statement.function().functionSignature()
                                                                         .name().getText();
                            // The path is the class id extended by the function name. Registering
                            // TEST_TEST as a CLASS makes the test class resolvable once any unit
                            // test is found.
                            mUnitTestPaths.add(NamespaceId.get(id, functionId).getModules());
                            mModuleMap.put(NamespaceId.TEST_TEST, ModuleType.CLASS);
                        }
                    }
                }

                boolean isPrivate = false;
                // Only an explicit PRIVATE marks a member private; a member without a visibility
                // keyword is treated as public.
                if (stmts.visibility != null) {
                    isPrivate = stmts.visibility.PRIVATE() != null;
                }

                if (!exclude) {
                    // Enums receive the properties so their values get registered. Constants,
                    // variables and functions go through the private-aware overloads. Anything
                    // else, such as nested classes, typedefs or aliases, goes through
                    // visitChildren, where visibility is not passed on.
                    if (stmts.statement.enumdef() != null) {
                        visitEnumdef(stmts.statement.enumdef(), props, isPrivate);
                    } else if (stmts.statement.constDefinition() != null) {
                        visitConstDefinition(stmts.statement.constDefinition(), isPrivate);
                    } else if (stmts.statement.varDefinition() != null) {
                        visitVarDefinition(stmts.statement.varDefinition(), isPrivate);
                    } else if (stmts.statement.function() != null) {
                        visitFunction(stmts.statement.function(), isPrivate);
                    } else {
                        visitChildren(stmts);
                    }
                } else {
                    // Build a set for the file names containing the annotation/import(s)
                    IrParser.ClassStatementContext classCtx = stmts.classStatement();
                    Set<FileInfo> infos = new HashSet<>();
                    infos.add(mCurFileInfo);
                    // Add the symbols defined herein as being excluded
                    if (classCtx.classDefinition() != null) {
                        visitExcludedClass(classCtx.classDefinition());
                    } else if (classCtx.varDefinition() != null ||
                               classCtx.constDefinition() != null) {
                        mExcludedVarInfo.add(mCurFileInfo);
                    } else if (classCtx.enumdef() != null) {
                        IrParser.NameContext enumName = classCtx.enumdef().name();
                        if (enumName != null) {
                            mExcludedMap.put(NamespaceId.get(id, enumName.getText()),
                                             new ExcludedContext(ExcludedType.TYPE,
                                                                 infos));
                        }
                        /*
                         * If this is an excluded enum, mark the contents of the enum and
                         * also mark the enum variable names
                         */
                        for (EnumDeclarationContext def :
                                classCtx.enumdef().enumDeclaration()) {
                            // Each enum value may carry its own "@file", so the location is
                            // rebuilt per value before it is recorded.
                            props = PropertiesHandler.buildProperties(def.prop);
                            buildFileInfo(props);
                            mExcludedVarInfo.add(mCurFileInfo);
                        }
                    } else if (classCtx.typedecl() != null) {
                        // Add the typedef without a type mapping
                        addExcludedTypedef(classCtx.typedecl(), id, infos);
                    }
                }
            }

            // Set this back to what it was
            mBaseModule = old;
            mCurrentModule.pop();
            return ModuleType.CLASS;
        }

        return ModuleType.UNKNOWN;
    }

    @Override
    public ModuleType visitTypedecl(TypedeclContext ctx) {
        // The typedef body is visited first, so interface types inside it reach visitInterfaceType
        // before the alias name is recorded as TYPE.
        visitChildren(ctx.typedef());

        if (ctx.name() != null) {
            NamespaceId id = NamespaceId.get(mBaseModule, ctx.name().getText());
            mModuleMap.put(id, ModuleType.TYPE);
            return ModuleType.TYPE;
        }

        return ModuleType.UNKNOWN;
    }

    @Override
    public ModuleType visitInterfaceType(InterfaceTypeContext ctx) {
        // Only barrel builds collect these. A named entry is stored with a null type; otherwise
        // the entry is read as a function signature and stored with flag 1.
        if (mAppType == AppType.BARREL) {
            // Only collect barrel type info at this point
            for (InterfaceEntryContext entry : ctx.interfaceEntry()) {
                IrParser.NameContext name = entry.name();

                if (name != null) {
                    mTemporarySymbols.put(name.getText(), null);
                } else {
                    IrParser.FunctionSignatureContext func = entry.functionSignature();
                    mTemporarySymbols.put(func.name().getText(), 1);
                }
            }
        }

        return ModuleType.UNKNOWN;
    }

    /*
     * aliasName: ALIAS fromName=name TO toName=name SEMICOLON;
     */
    @Override
    public ModuleType visitAliasdef(AliasdefContext ctx) {
        // Both names are qualified under the current namespace. For example, an alias with
        // fromName A and toName B inside module M maps M.B to M.A and records M.B as ALIAS.
        if (ctx.fromName != null && ctx.toName != null) {
            NamespaceId fromId = NamespaceId.get(mBaseModule, ctx.fromName.getText());
            NamespaceId toId = NamespaceId.get(mBaseModule, ctx.toName.getText());
            mModuleMap.put(toId, ModuleType.ALIAS);
            mAliasMap.put(toId, fromId);
            return ModuleType.ALIAS;
        }

        return ModuleType.UNKNOWN;
    }

    /*
     * | using usingModule=fullyQualifiedName (DOT namedImportStatement =
     * namedImport)? (AS aliasName = keywordName)? SEMICOLON
     */
    @Override
    public ModuleType visitUsingdef(UsingdefContext ctx) {
        if (ctx.usingModule != null) {
            // With an "as" clause, the alias name is what the file sees, so that name is recorded
            // instead of the module's own name.
            if (ctx.aliasName != null) {
                mImportedModules.add(ctx.aliasName.keywordName().getText());
            } else {
                mImportedModules.add(ctx.moduleId().name().getText());
            }
        }

        return ModuleType.UNKNOWN;
    }

    // IMPORT moduleId SEMICOLON
    @Override
    public ModuleType visitImportdef(ImportdefContext ctx) {
        // Records the name text of the imported module id in the same set as using statements.
        if (ctx.moduleId() != null) {
            mImportedModules.add(ctx.moduleId().name().getText());
        }

        return ModuleType.UNKNOWN;
    }

    /*
     * Visits the statements of a module or of the top level
     */
    private void visitModuleStatements(NamespaceId parentId,
                                       List<ModuleStatementsContext> statements) {
        // Used for the top level (from add) and for module bodies. Module statements carry no
        // visibility, so nothing registered from here is private. At both call sites parentId
        // equals mBaseModule.
        for (ModuleStatementsContext stmts : statements) {
            // Ignore using/import/alias statements
            boolean checkExcludes = stmts.statement.usingdef() == null &&
                                    stmts.statement.importdef() == null &&
                                    stmts.statement.aliasdef() == null;
            boolean exclude = false;
            Properties props = PropertiesHandler.buildProperties(stmts.prop);
            buildFileInfo(props);
            if (checkExcludes) {
                // Check for and record any excluded symbol declarations
                exclude = mPropertiesHandler.isExcluded(props);

                // An exclusion annotation on the class whose qualified id equals RESOURCEID is
                // ignored, so that class is always registered normally.
                if (exclude && stmts.statement.classDefinition() != null) {
                    String className = stmts.statement.classDefinition().name().getText();
                    if (NamespaceId.get(mBaseModule, className).equals(NamespaceId.RESOURCEID)) {
                        exclude = false;
                    }
                }

                if (!exclude) {
                    mPropertiesHandler.findApiSymbols(props);
                    addApplicationScopes(props);
                    // Detect any unit test annotations and if found then add the test to
                    // the unit test list and also register the test.test class
                    if (stmts.statement.function() != null && mPropertiesHandler.isUnitTest(props)) {
                        // name : functionSignature : functionName
                        String functionId = stmts.statement.function().functionSignature()
                                                                     .name().getText();
                        mUnitTestPaths.add(NamespaceId.get(parentId, functionId).getModules());
                        mModuleMap.put(NamespaceId.TEST_TEST, ModuleType.CLASS);
                    }
                }
            }

            if (!exclude) {
                // Enums get the properties so their values are registered. Every other statement
                // is dispatched through visitChildren to the matching overridden visit method,
                // which registers it as public.
                if (stmts.statement.enumdef() != null) {
                    visitEnumdef(stmts.statement.enumdef(), props, false);
                } else {
                    visitChildren(stmts);
                }
            } else {
                // Same handling as excluded class members, with one more branch: excluded modules
                // are walked so their inner ids are recorded as excluded too.
                ModuleStatementContext stmt = stmts.statement;
                // Build a set for the file names containing the annotation(s)
                Set<FileInfo> infos = new HashSet<>();
                infos.add(mCurFileInfo);
                if (stmt.classDefinition() != null) {
                    visitExcludedClass(stmt.classDefinition());
                } else if (stmt.moduleDefinition() != null) {
                    visitExcludedModule(stmt.moduleDefinition());
                } else if (stmt.varDefinition() != null ||
                           stmt.constDefinition() != null) {
                    mExcludedVarInfo.add(mCurFileInfo);
                } else if (stmt.enumdef() != null) {
                    IrParser.NameContext enumName = stmt.enumdef().name();
                    if (enumName != null) {
                        mExcludedMap.put(NamespaceId.get(parentId, enumName.getText()),
                                         new ExcludedContext(ExcludedType.TYPE, infos));
                    }
                    /*
                     * If this is an excluded enum, mark the contents of the enum and
                     * also mark the enum variable names
                     */
                    for (EnumDeclarationContext def : stmt.enumdef().enumDeclaration()) {
                        props = PropertiesHandler.buildProperties(def.prop);
                        buildFileInfo(props);
                        mExcludedVarInfo.add(mCurFileInfo);
                    }
                } else if (stmt.typedecl() != null) {
                    addExcludedTypedef(stmt.typedecl(), parentId, infos);
                }
            }
        }
    }

    /**
     * Only the presence of each key matters, not its value. The set is shared with the caller, so
     * a scope requested by any annotation in any file stays in it.
     */
    private void addApplicationScopes(Properties props) {
        if (props.containsKey("background")) {
            if (!mDisabledScopes.contains(ApplicationScope.BACKGROUND)) {
                mProjectScopes.add(ApplicationScope.BACKGROUND);
            }
        }
        if (props.containsKey("glance")) {
            if (!mDisabledScopes.contains(ApplicationScope.GLANCE)) {
                mProjectScopes.add(ApplicationScope.GLANCE);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void buildFileInfo(Properties props) {
        // Build a file info using these properties
        if (props.containsKey("@file")) {
            String file = props.getProperty("@file", "Unknown");
            String line = props.getProperty("@line", "-1");
            String position = props.getProperty("@position", "-1");
            mCurFileInfo = new FileInfo(file, Integer.parseInt(line), Integer.parseInt(position));
        }
    }

    /*
     * classDefinition: CLASS classname=name (EXTENDS superclass)? OPENBLOCK classStatements* CLOSEBLOCK SEMICOLON
     */
    @SuppressWarnings("deprecation")
    private void visitExcludedClass(ClassDefinitionContext ctx) {
        if (ctx.classname != null) {
            String className = ctx.classname.getText();
            NamespaceId id = NamespaceId.get(mBaseModule, className);
            NamespaceId old = mBaseModule;
            Set<FileInfo> infos = new HashSet<>();
            infos.add(mCurFileInfo);
            mExcludedMap.put(id, new ExcludedContext(ExcludedType.MODULE, infos));
            // Now gather any inner symbols
            mBaseModule = id;

            for (ClassStatementsContext stmts : ctx.classStatements()) {
                ClassStatementContext stmt = stmts.classStatement();
                // Each member gets a fresh location set built from its own annotations, so its
                // exclusion points at its own declaration rather than the class's.
                Properties props = PropertiesHandler.buildProperties(stmts.prop);
                buildFileInfo(props);
                // Build a set for the file names containing the annotation(s)
                infos = new HashSet<>();
                infos.add(mCurFileInfo);

                if (stmt.classDefinition() != null) {
                    visitExcludedClass(stmt.classDefinition());
                } else if (stmt.varDefinition() != null) {
                    String name = stmt.varDefinition().vname.getText();
                    mExcludedMap.put(NamespaceId.get(id, name),
                                     new ExcludedContext(ExcludedType.FIELD, infos));
                } else if (stmt.constDefinition() != null) {
                    String name = stmt.constDefinition().cname.getText();
                    mExcludedMap.put(NamespaceId.get(id, name),
                                     new ExcludedContext(ExcludedType.FIELD, infos));
                } else if (stmt.function() != null) {
                    String name = stmt.function().functionSignature().functionName.getText();
                    mExcludedMap.put(NamespaceId.get(id, name),
                                     new ExcludedContext(ExcludedType.FUNCTION, infos));
                } else if (stmt.enumdef() != null) {
                    addExcludedEnum(stmt.enumdef(), id, infos);
                } else if (stmt.typedecl() != null) {
                    addExcludedTypedef(stmt.typedecl(), id, infos);
                }
            }

            // Set this back to what it was
            mBaseModule = old;
        }
    }

    /*
     * moduleDefinition: MODULE modname=name OPENBLOCK moduleStatements* CLOSEBLOCK SEMICOLON;
     */
    @SuppressWarnings("deprecation")
    private void visitExcludedModule(ModuleDefinitionContext ctx) {
        if (ctx.modulename != null) {
            String moduleName = ctx.modulename.getText();
            NamespaceId id = NamespaceId.get(mBaseModule, moduleName);
            NamespaceId old = mBaseModule;
            Set<FileInfo> infos = new HashSet<>();
            infos.add(mCurFileInfo);
            mExcludedMap.put(id, new ExcludedContext(ExcludedType.MODULE, infos));
            // Now gather any inner symbols
            mBaseModule = id;

            for (ModuleStatementsContext stmts : ctx.moduleStatements()) {
                ModuleStatementContext stmt = stmts.statement;
                Properties props = PropertiesHandler.buildProperties(stmts.prop);
                buildFileInfo(props);
                // Build a set for the file names containing the annotation(s)
                infos = new HashSet<>();
                infos.add(mCurFileInfo);

                if (stmt.classDefinition() != null) {
                    visitExcludedClass(stmt.classDefinition());
                } else if (stmt.moduleDefinition() != null) {
                    visitExcludedModule(stmt.moduleDefinition());
                } else if (stmt.varDefinition() != null) {
                    String name = stmt.varDefinition().vname.getText();
                    mExcludedMap.put(NamespaceId.get(id, name),
                                     new ExcludedContext(ExcludedType.FIELD, infos));
                } else if (stmt.constDefinition() != null) {
                    String name = stmt.constDefinition().cname.getText();
                    mExcludedMap.put(NamespaceId.get(id, name),
                                     new ExcludedContext(ExcludedType.FIELD, infos));
                } else if (stmt.function() != null) {
                    String name = stmt.function().functionSignature().functionName.getText();
                    mExcludedMap.put(NamespaceId.get(id, name),
                                     new ExcludedContext(ExcludedType.FUNCTION, infos));
                } else if (stmt.enumdef() != null) {
                    addExcludedEnum(stmt.enumdef(), id, infos);
                } else if (stmt.typedecl() != null) {
                    addExcludedTypedef(stmt.typedecl(), id, infos);
                }
            }

            // Set this back to what it was
            mBaseModule = old;
        }
    }

    /*
     * enumDefinition: ENUM name OPENBLOCK enumDeclarationList (id=name)? CLOSEBLOCK SEMICOLON
     */
    private void addExcludedEnum(EnumdefContext ctx, NamespaceId parentId, Set<FileInfo> infos) {
        // Unlike the direct excluded-enum path, which records only value locations, this path
        // records each value name as a FIELD under the parent namespace, beside the enum's TYPE
        // entry. All these entries share one location set.
        IrParser.NameContext enumName = ctx.name();
        if (enumName != null) {
            mExcludedMap.put(NamespaceId.get(parentId, enumName.getText()),
                             new ExcludedContext(ExcludedType.TYPE, infos));
        }
        /*
         * If this is an excluded enum, mark the contents of the enum and
         * also mark the enum variable names
         */
        for (EnumDeclarationContext def : ctx.enumDeclaration()) {
            String name = def.name().getText();
            mExcludedMap.put(NamespaceId.get(parentId, name),
                             new ExcludedContext(ExcludedType.FIELD, infos));
        }
    }

    /*
     * typeDecl: TYPEDEF name IS typedef SEMICOLON
     */
    private void addExcludedTypedef(TypedeclContext ctx, NamespaceId parentId,
                                    Set<FileInfo> infos) {
        // Only the name is recorded; the typedef body is not visited. The name is read without a
        // null check, unlike visitTypedecl.
        NamespaceId typedefId = NamespaceId.get(parentId, ctx.name().getText());
        mExcludedMap.put(typedefId, new ExcludedContext(ExcludedType.TYPE, infos));
    }

    @Override
    public NamespaceBuilder clone() {
        // Keeps the same app type; see cloneWithReplacement for what is and is not carried over.
        return cloneWithReplacement(mAppType);
    }

    public NamespaceBuilder cloneWithReplacement(AppType appType) {
        // The clone reports to a fresh Compiler2Context built from the same build type, device,
        // part number and release flag, so errors it adds do not reach this builder's context. The
        // scope collections are copied, so scopes found by the clone do not leak back.
        CompilerContext context = new Compiler2Context(mCompilerContext.getBuildType(), mCompilerContext.getDevice(), mCompilerContext.getPartNumber(), mCompilerContext.releaseBuild());
        Set<ApplicationScope> projectScopes = new HashSet<>();
        projectScopes.addAll(mProjectScopes);
        List<ApplicationScope> disabledScopes = new ArrayList<>();
        disabledScopes.addAll(mDisabledScopes);
        NamespaceBuilder result = new NamespaceBuilder(context, projectScopes,
                                                       disabledScopes, appType);

        // The maps and sets are copied shallowly: ExcludedContext objects, FileInfo values and the
        // inner unit test path lists are shared with this builder. mBaseModule, mCurrentModule,
        // mCurFileInfo, mIsApiMir and mPropertiesHandler start fresh, so add() must run before the
        // clone visits anything.
        result.getModuleMap().putAll(mModuleMap);
        result.mAliasMap.putAll(mAliasMap);
        result.getValidSymbolsMap().putAll(mValidSymbolsMap);
        result.getExcludedMap().putAll(mExcludedMap);
        result.getTemporarySymbols().putAll(mTemporarySymbols);
        result.getImportedModules().addAll(mImportedModules);
        result.getExcludedVarInfo().addAll(mExcludedVarInfo);
        result.getUnitTestPaths().addAll(mUnitTestPaths);
        // Each Set value is copied, so a private declaration added through either builder does
        // not show up in the other one.
        for (Entry<String, Set<NamespaceId>> e : mPrivateOnlySymbols.entrySet()) {
            result.getPrivateOnlySymbols().put(e.getKey(), new HashSet<>(e.getValue()));
        }

        // Only super classes not yet consumed through getSuperClass remain in the map, so only
        // those reach the clone.
        for (Entry<NamespaceId, NamespaceId> e : mSuperClassMap.entrySet()) {
            result.addSuperClass(e.getKey(), e.getValue());
        }

        return result;
    }
}
