package com.garmin.monkeybrains.compiler2.ir.visitors;

import com.garmin.connectiq.common.antlr.ir.IrBaseVisitor;
import com.garmin.connectiq.common.antlr.ir.IrParser;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2.ApplicationScope;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.SemanticAnalyzer;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace.ExcludedContext;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace.ExcludedType;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

/**
 * Builds Namespace information used to disambiguate symbols later in the compilation process
 */
public class NamespaceBuilder extends IrBaseVisitor<NamespaceBuilder.ModuleType> {
    private static final String LABEL_NAMESPACEID_GLOBALS = "$";

    public enum ModuleType { MODULE, CLASS, ALIAS, TYPE, ENUM, UNKNOWN};
    private final Map<NamespaceId, ModuleType> mModuleMap = new HashMap<>();
    private final Map<NamespaceId, NamespaceId> mSuperClassMap = new HashMap<>();
    private final Set<NamespaceId> mFunctionVarSet = new HashSet<>();
    private final Map<NamespaceId, NamespaceId> mAliasMap = new HashMap<>();

    private final Stack<String> mCurrentModule;
    /**
     * Keyed by the simple name, not the full path, so the same name declared in different modules
     * shares one entry and one combined flag value.
     */
    private final Map<String, Integer> mValidSymbolsMap = new HashMap<>();
    private final Map<String, Set<NamespaceId>> mPrivateOnlySymbols = new HashMap<>();

    private final Map<NamespaceId, ExcludedContext> mExcludedMap = new HashMap<>();
    private final Set<String> mTemporarySymbols = new HashSet<>();
    private final Set<String> mImportedModules = new HashSet<>();
    private final Set<FileInfo> mExcludedVarInfo = new HashSet<>();
    private final Set<ApplicationScope> mProjectScopes;
    private final List<ApplicationScope> mDisabledScopes;
    private final CompilerContext mCompilerContext;
    private final Compiler2.BuildType mBuildType;

    private NamespaceId mBaseModule;
    private PropertiesHandler mPropertiesHandler;
    private boolean mIsApiMir;
    private FileInfo mCurFileInfo;

    private final List<List<String>> mUnitTestPaths = new ArrayList<>();

    public NamespaceBuilder(CompilerContext context, Set<ApplicationScope> projectScopes, List<ApplicationScope> disabledScopes) {
        mCompilerContext = context;
        mBuildType = context.getBuildType();
        mIsApiMir = false;
        mCurFileInfo = new FileInfo("Unknown", -1);
        // The global module is registered as a MODULE up front. The stack below starts with the
        // same label, so NamespaceId.get(mCurrentModule) always yields at least the global module.
        mBaseModule = NamespaceId.parse(LABEL_NAMESPACEID_GLOBALS);
        mModuleMap.put(mBaseModule, ModuleType.MODULE);
        mProjectScopes = projectScopes;
        mDisabledScopes = disabledScopes;

        mCurrentModule = new Stack<>();
        mCurrentModule.push(LABEL_NAMESPACEID_GLOBALS);
    }

    /**
     * Each call resets the base module to globals and resets the file info. Everything gathered by
     * earlier calls is kept, so symbols accumulate across calls. mCurrentModule is not reset;
     * balanced pushes and pops leave only the globals label on it.
     */
    public void add(SemanticAnalyzer.IrParserContext ctx, boolean isApiMir) {
        mIsApiMir = isApiMir;
        mCurFileInfo = new FileInfo("Unknown", -1);

        mBaseModule = NamespaceId.parse(LABEL_NAMESPACEID_GLOBALS);
        mPropertiesHandler = ctx.getPropertiesHandler();
        visitModuleStatements(mBaseModule, ctx.getTopLevelContext().moduleStatements());
    }

    /**
     * Get type of module a NamespaceId refers to
     *
     * @param id NamespaceId to query
     *
     * @return Type of module that the NamespaceId refers to, or UNKNOWN if id was not found
     */
    public ModuleType getModuleType(NamespaceId id) {
        if (mModuleMap.containsKey(id)) {
            return mModuleMap.get(id);
        } else {
            return ModuleType.UNKNOWN;
        }
    }

    /**
     * Check if a NamespaceId refers an identifier used for a function or variable
     *
     * @param id NamespaceId to query
     *
     * @return true, if id refers to a function or variable
     */
    public boolean isFunctionVarId(NamespaceId id) {
        return mFunctionVarSet.contains(id);
    }

    /**
     * Get NamespaceId associated with an alias
     *
     * @param alias NamespaceId for alias to be resolved
     *
     * @return NamespaceId that an alias refers to, or NamespaceId.UNKNOWN if it not found
     *
     */
    public NamespaceId resolveAlias(NamespaceId alias) {
        if (mAliasMap.containsKey(alias)) {
            return mAliasMap.get(alias);
        } else {
            return NamespaceId.UNKNOWN;
        }
    }

    /**
     * Query and remove super class associated with a class
     *
     * @param classId NamespaceId of class to query
     *
     * @return NamespaceId of super class, or NamespaceId.UNKNOWN if it not found
     */
    public NamespaceId getSuperClass(NamespaceId classId) {
        // Removing the entry makes this a one-shot query: a second call for the same class returns
        // NamespaceId.UNKNOWN.
        NamespaceId result = mSuperClassMap.remove(classId);
        if (result == null) {
            result = NamespaceId.UNKNOWN;
        }
        return result;
    }

    /**
     * Add super class for a class
     *
     * @param classId NamespaceId of class
     * @param superClassId NamespaceId of super class
     */
    public void addSuperClass(NamespaceId classId, NamespaceId superClassId) {
        mSuperClassMap.put(classId, superClassId);
    }

    /**
     * Get map containing information needed to identify module types
     *
     * @return Module Map
     */
    public Map<NamespaceId, ModuleType> getModuleMap() {
        // The getters return the live collections rather than copies; clone fills its result
        // through them.
        return mModuleMap;
    }

    /**
     *  Get set of functions and variable IDs
     *
     * @return Function and var ID set
     */
    public Set<NamespaceId> getFunctionVarSet() {
        return mFunctionVarSet;
    }

    /**
     * Get map of valid symbols (i.e. Modules, classes, functions, var, const, etc.)
     *
     * @return Map of symbols to ast symbol type
     */
    public Map<String, Integer> getValidSymbolsMap() {
        return mValidSymbolsMap;
    }

    /**
     * Get map of symbols that are only declared private
     *
     * @return Map containing: symbol to the modules declaring it
     */
    public Map<String, Set<NamespaceId>> getPrivateOnlySymbols() {
        return mPrivateOnlySymbols;
    }

    /**
     * Add a symbol to the list of valid symbols based on its identifier
     *
     * @param name identifier of symbol
     * @param symbolType AST symbol type of identifier
     * @param isPrivate true if symbol is private, otherwise false
     */
    public void addValidSymbol(String name, int symbolType, boolean isPrivate) {
        // A name stays private-only only while every declaration seen so far was private. Its
        // module set is started only if no declaration of the name exists yet. Later private
        // declarations add their enclosing module, and any non-private declaration drops the name
        // for good. The containsKey check must run before the merge below, or every first private
        // declaration would already look known.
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
        // Symbol kinds are bit flags combined with OR, so one name can carry several kinds at
        // once: 1 for a function, 2 for a class, 4 for a module and 8 for a variable, constant or
        // enum value. A name declared both as a function and as a class ends up as 3.
        mValidSymbolsMap.merge(name, symbolType, (prev, cur) -> prev | cur);
    }

    /**
     * Get set of symbols that can be included based on a : symbol
     *
     * @return Set of temporary symbols
     */
    public Set<String> getTemporarySymbols() {
        return mTemporarySymbols;
    }

    /**
     * Get map containing excluded information
     *
     * @return Excluded map
     */
    public Map<NamespaceId, ExcludedContext> getExcludedMap() {
        return mExcludedMap;
    }

    /**
     * Get set of excluded variable information
     *
     * @return Set of excluded variable information
     */
    public Set<FileInfo> getExcludedVarInfo() {
        return mExcludedVarInfo;
    }

    /**
     * Get set of modules that have been imported
     *
     * @return Set of imported modules
     */
    public Set<String> getImportedModules() {
        return mImportedModules;
    }

    /**
     * Get set of project scopes
     *
     * @return Project Scope Set
     */
    public Set<ApplicationScope> getProjectScopes() {
        return mProjectScopes;
    }

    /**
     * Get list of unit test paths
     *
     * @return List of unit test paths
     */
    public List<List<String>> getUnitTestPaths() {
        return mUnitTestPaths;
    }

    /**
     * @param ctx the parse tree
     *
     * @return ModuleType.ENUM if id is available, otherwise ModuleType.UNKNOWN
     */
    @Override
    public ModuleType visitEnumdef(IrParser.EnumdefContext ctx) {
        return visitEnumdef(ctx, null, false);
    }

    /**
     * Add symbol information for an enum definition
     *
     * @param ctx  the parse tree
     * @param props Properties associated with the enum
     * @param isPrivate true if enum is private
     *
     * @return ModuleType.ENUM if id is available, otherwise type as ModuleType.UNKNOWN
     */
    private ModuleType visitEnumdef(IrParser.EnumdefContext ctx, Properties props, boolean isPrivate) {
        for (IrParser.EnumDeclarationContext def : ctx.enumDeclaration()) {
            String name = def.name().getText();
            Properties enumProperties = PropertiesHandler.buildProperties(def.properties());

            // Enum values are registered only when properties are supplied, which happens from
            // module and class statement handling. The plain visitor override passes null and
            // records only the enum type.
            if (props != null) {
                // A value is dropped either when the enclosing properties exclude it by name or
                // when its own properties exclude it.
                if (mPropertiesHandler.isEnumExcluded(props, name) || mPropertiesHandler.isExcluded(enumProperties)) {
                    buildFileInfo(enumProperties);
                    mExcludedVarInfo.add(mCurFileInfo);
                } else {
                    addValidSymbol(name, 8, isPrivate);

                    // Enum values are registered directly in the enclosing module or class, not
                    // under the enum's own name.
                    NamespaceId id = NamespaceId.get(mBaseModule, name);
                    mFunctionVarSet.add(id);
                    mPropertiesHandler.findApiSymbols(enumProperties);
                    addApplicationScopes(enumProperties);
                }
            }
        }

        if (ctx.id != null) {
            String enumId = ctx.id.getText();
            NamespaceId id = NamespaceId.get(mBaseModule, enumId);
            // Only the enum type gets a module map entry; its values go to the function and
            // variable set instead.
            mModuleMap.put(id, ModuleType.ENUM);
            return ModuleType.ENUM;
        } else {
            return ModuleType.UNKNOWN;
        }
    }

    /**
    * @param ctx The parse tree
    *
    * @return ModuleType.UNKNOWN, cannot be placed in module space
    */
    @Override
    public ModuleType visitConstDefinition(IrParser.ConstDefinitionContext ctx) {
        return visitConstDefinition(ctx, false);
    }

    /**
     * Add symbol information for an constant definition
     *
     * @param ctx  the parse tree
     * @param isPrivate true if constant is private
     *
     * @return ModuleType.UNKNOWN as it can't be placed in module space
     */
    private ModuleType visitConstDefinition(IrParser.ConstDefinitionContext ctx, boolean isPrivate) {
        if (ctx.cname != null) {
            String cName = ctx.cname.getText();
            addValidSymbol(cName, 8, isPrivate);
            NamespaceId id = NamespaceId.get(mBaseModule, cName);
            mFunctionVarSet.add(id);
        }
        return ModuleType.UNKNOWN;
    }

    /**
     * @param ctx The parse tree
     *
     * @return ModuleType.UNKNOWN, cannot be placed in module space
     */
    @Override
    public ModuleType visitVarDefinition(IrParser.VarDefinitionContext ctx) {
        return visitVarDefinition(ctx, false);
    }

    /**
     * Add symbol information for an variable definition
     *
     * @param ctx The parse tree
     * @param isPrivate true if var def is private
     *
     * @return ModuleType.UNKNOWN as it can't be placed in module space
     */
    private ModuleType visitVarDefinition(IrParser.VarDefinitionContext ctx, boolean isPrivate) {
        if (ctx.vname != null) {
            String vName = ctx.vname.getText();
            addValidSymbol(vName, 8, isPrivate);
            NamespaceId id = NamespaceId.get(mBaseModule, vName);
            mFunctionVarSet.add(id);
        }
        return ModuleType.UNKNOWN;
    }

    /**
    * @param ctx the parse tree
    *
    * @return ModuleType.UNKNOWN, cannot be placed in module space
    */
    @Override
    public ModuleType visitInitFunction(IrParser.InitFunctionContext ctx) {
        HasCheckVisitor hv = new HasCheckVisitor();
        hv.visitInitFunction(ctx);
        // Symbols collected from the init function accumulate across every visited init function
        // and are never removed here.
        mTemporarySymbols.addAll(hv.getTemporarySymbols());
        return ModuleType.UNKNOWN;
    }

    /**
    * @param ctx the parse tree
    *
    * @return ModuleType.UNKNOWN, cannot be placed in module space
    */
    @Override
    public ModuleType visitFunction(IrParser.FunctionContext ctx) {
        return visitFunction(ctx, false);
    }

    /**
     * Add symbol information for an function definition
     *
     * @param ctx the parse tree
     * @param isPrivate true if function is private
     *
     * @return ModuleType.UNKNOWN as it can't be placed in module space
     */
    public ModuleType visitFunction(IrParser.FunctionContext ctx, boolean isPrivate) {
        IrParser.FunctionSignatureContext fsCtx = ctx.functionSignature();

        if ((fsCtx != null) && (fsCtx.functionName != null)) {
            String functionName = fsCtx.functionName.getText();
            addValidSymbol(functionName, 1, isPrivate);
            NamespaceId id = NamespaceId.get(mBaseModule, functionName);
            mFunctionVarSet.add(id);
        }
        return ModuleType.UNKNOWN;
    }

    /**
     * Recursively visit children of a module definition and add symbol information
     *
     * @param ctx the parse tree
     *
     * @return ModuleType.MODULE, or ModuleType.UNKNOWN if the module has no name
     */
    @Override
    public ModuleType visitModuleDefinition(IrParser.ModuleDefinitionContext ctx) {
        if (ctx.modulename != null) {
            String moduleName = ctx.modulename.getText();
            // Pushed before the statements are visited, so private symbols inside record this
            // module. It is popped again after mBaseModule is restored.
            mCurrentModule.push(moduleName);
            // 'Toybox' is rejected only for ordinary input. API builds and API MIR input may
            // define it.
            if (!mBuildType.isApiBuild() && !mIsApiMir) {
                if (moduleName.equals("Toybox")) {
                    mCompilerContext.addError(mCurFileInfo, "'Toybox' is a reserved word.");
                }
            }
            addValidSymbol(moduleName, 4, false);
            NamespaceId id = NamespaceId.get(mBaseModule, moduleName);

            NamespaceId old = mBaseModule;
            mModuleMap.put(id, ModuleType.MODULE);

            mBaseModule = id;
            visitModuleStatements(id, ctx.moduleStatements());
            mBaseModule = old;
            mCurrentModule.pop();
            return ModuleType.MODULE;
        } else {
            return ModuleType.UNKNOWN;
        }
    }

    /**
     * Recursively visit children of a class definition and add symbol information
     *
     * @param ctx the parse tree
     *
     * @return ModuleType.CLASS, or ModuleType.UNKNOWN if the class has no name
     */
    @Override
    public ModuleType visitClassDefinition(IrParser.ClassDefinitionContext ctx) {
        if (ctx.classname != null) {
            String className = ctx.classname.getText();
            // The class name is pushed before its members are visited, so private members record
            // this class as the module that declares them. Every push must be matched by the pop
            // at the end of this branch, or later private symbols are filed under the wrong
            // module.
            mCurrentModule.push(className);

            if (!mBuildType.isApiBuild() && !mIsApiMir) {
                if (className.equals("Toybox")) {
                    mCompilerContext.addError(mCurFileInfo, "'Toybox' is a reserved word.");
                }
            }
            addValidSymbol(className, 2, false);
            NamespaceId id = NamespaceId.get(mBaseModule, className);

            NamespaceId old = mBaseModule;
            mModuleMap.put(id, ModuleType.CLASS);
            // A class without an explicit superclass gets NamespaceId.OBJECT. OBJECT itself is
            // skipped so it never becomes its own superclass.
            if (ctx.superclass != null) {
                mSuperClassMap.put(id, NamespaceId.parse(ctx.superclass.getText()));
            } else if (!id.equals(NamespaceId.OBJECT)) {
                // Set the base class for all classes
                mSuperClassMap.put(id, NamespaceId.OBJECT);
            }
            // mBaseModule is switched to the class id for the member loop and restored afterwards.
            // Nested ids and enum values resolve relative to it.
            mBaseModule = id;
            for (IrParser.ClassStatementsContext stmts : ctx.classStatements()) {

                // Using, import and alias statements are never checked for exclusion and are
                // always visited.
                boolean checkExcludes = (stmts.statement.usingdef() == null) &&
                                        (stmts.statement.importdef() == null) &&
                                        (stmts.statement.aliasdef() == null);
                boolean exclude = false;
                Properties props = PropertiesHandler.buildProperties(stmts.prop);
                buildFileInfo(props);
                if (checkExcludes) {
                    exclude = mPropertiesHandler.isExcluded(props);
                    if (!exclude) {
                        mPropertiesHandler.findApiSymbols(props);
                        addApplicationScopes(props);

                        // A unit test function records its full path. It also registers
                        // NamespaceId.TEST_TEST as a class, so that id resolves whenever at least
                        // one test is present.
                        if ((stmts.statement.function() != null) && mPropertiesHandler.isUnitTest(props)) {
                            String functionId = stmts.statement.function().functionSignature().name().getText();
                            mUnitTestPaths.add(NamespaceId.get(id, functionId).getModules());
                            mModuleMap.put(NamespaceId.TEST_TEST, ModuleType.CLASS);
                        }
                    }
                }
                boolean isPrivate = false;
                // Only class members can be private. Module-level statements always pass false.
                if (stmts.visibility != null) {
                    isPrivate = (stmts.visibility.PRIVATE() != null);
                }

                if (!exclude) {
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
                    // An excluded class member is handled by kind. A nested class is recorded
                    // recursively, and variables and constants record only their location. An enum
                    // records its type plus one location per value, and a typedef records its
                    // type.
                    IrParser.ClassStatementContext classCtx = stmts.classStatement();

                    Set<FileInfo> infos = new HashSet<>();
                    infos.add(mCurFileInfo);
                    if (classCtx.classDefinition() != null) {
                        visitExcludedClass(classCtx.classDefinition());
                    } else if ((classCtx.varDefinition() != null) ||
                                (classCtx.constDefinition() != null)) {
                        mExcludedVarInfo.add(mCurFileInfo);
                    } else if (classCtx.enumdef() != null) {
                        IrParser.NameContext enumName = classCtx.enumdef().name();

                        if (enumName != null) {
                            mExcludedMap.put(
                                NamespaceId.get(id, enumName.getText()),
                                new ExcludedContext(ExcludedType.TYPE, infos)
                            );
                        }

                        for (IrParser.EnumDeclarationContext def : classCtx.enumdef().enumDeclaration()) {
                            props = PropertiesHandler.buildProperties(def.prop);
                            buildFileInfo(props);
                            mExcludedVarInfo.add(mCurFileInfo);
                        }
                    } else if (classCtx.typedecl() != null) {
                        addExcludedTypedef(classCtx.typedecl(), id, infos);
                    }
                }
            }

            mBaseModule = old;
            mCurrentModule.pop();
            return ModuleType.CLASS;
        } else {
            return ModuleType.UNKNOWN;
        }
    }

    /**
     * @param ctx The parse tree
     *
     * @return  ModuleType.TYPE if name can be accessed, ModuleType.UNKNOWN otherwise
     */
    @Override
    public ModuleType visitTypedecl(IrParser.TypedeclContext ctx) {
        if (ctx.name() != null) {
            // A typedef is registered as a TYPE under the current base module.
            NamespaceId id = NamespaceId.get(mBaseModule, ctx.name(). getText());
            mModuleMap.put(id, ModuleType.TYPE);
            return ModuleType.TYPE;
        } else {
            return ModuleType.UNKNOWN;
        }
    }

    /**
     * @param ctx the parse tree
     *
     * @return ModuleType.ALIAS if name can be accessed, ModuleType.UNKNOWN otherwise
     */
    @Override
    public ModuleType visitAliasdef(IrParser.AliasdefContext ctx) {
        if (ctx.fromName != null && ctx.toName != null) {
            NamespaceId fromId = NamespaceId.get(mBaseModule, ctx.fromName.getText());
            NamespaceId toId = NamespaceId.get(mBaseModule, ctx.toName.getText());
            mModuleMap.put(toId, ModuleType.ALIAS);
            // The alias map is keyed by the new name and points at the original. Both names
            // resolve relative to the current base module.
            mAliasMap.put(toId, fromId);
            return ModuleType.ALIAS;
        } else {
            return ModuleType.UNKNOWN;
        }
    }

    /**
     * Add imported modules to list
     *
     * @param ctx the parse tree
     *
     * @return ModuleType.UNKNOWN, cannot be placed in module space
     */
    @Override
    public ModuleType visitUsingdef(IrParser.UsingdefContext ctx) {
        if (ctx.usingModule != null) {
            // When a using statement gives an alias, the alias is recorded instead of the module
            // name.
            if (ctx.aliasName != null) {
                mImportedModules.add(ctx.aliasName.keywordName().getText());
            } else {
                mImportedModules.add(ctx.moduleId().name().getText());
            }
        }
        return ModuleType.UNKNOWN;
    }

    /**
     * Add imported modules to list
     *
     * @param ctx the parse tree
     *
     * @return ModuleType.UNKNOWN, cannot be placed in module space
     */
    @Override
    public ModuleType visitImportdef(IrParser.ImportdefContext ctx) {
        if (ctx.moduleId() != null) {
            mImportedModules.add(ctx.moduleId().name().getText());
        }
        return ModuleType.UNKNOWN;
    }

    /**
     * Handles visiting all moduleStatements
     *
     * @param parentId Namespace id of parent module
     * @param statements parsed moduleStatements to add
     */
    private void visitModuleStatements(NamespaceId parentId, List<IrParser.ModuleStatementsContext> statements) {

        for (IrParser.ModuleStatementsContext stmts : statements) {

            boolean checkExcludes = (stmts.statement.usingdef() == null) &&
                                    (stmts.statement.importdef() == null) &&
                                    (stmts.statement.aliasdef() == null);
            boolean exclude = false;
            Properties props = PropertiesHandler.buildProperties(stmts.prop);
            buildFileInfo(props);
            if (checkExcludes) {
                exclude = mPropertiesHandler.isExcluded(props);
                // Exclusion of a class is decided by properties first; the resource id check below
                // may then undo it.
                if (exclude && (stmts.statement.classDefinition() != null)) {
                    String className = stmts.statement.classDefinition().name().getText();
                    // An excluded class that resolves to NamespaceId.RESOURCEID is kept anyway.
                    if (NamespaceId.get(mBaseModule, className).equals(NamespaceId.RESOURCEID)) {
                        exclude = false;
                    }
                }
                if (!exclude) {
                    mPropertiesHandler.findApiSymbols(props);
                    addApplicationScopes(props);

                    if ((stmts.statement.function() != null) && mPropertiesHandler.isUnitTest(props)) {
                        String functionId = stmts.statement.function().functionSignature().name().getText();
                        mUnitTestPaths.add(NamespaceId.get(parentId, functionId).getModules());
                        mModuleMap.put(NamespaceId.TEST_TEST, ModuleType.CLASS);

                    }
                }
            }

            if (!exclude) {
                // At module level only enums need the properties passed along. Everything else is
                // dispatched through visitChildren to the overrides, which always treat it as
                // non-private.
                if (stmts.statement.enumdef() != null) {
                    visitEnumdef(stmts.statement.enumdef(), props, false);
                } else {
                    visitChildren(stmts);
                }
            } else {
                IrParser.ModuleStatementContext stmt = stmts.statement;

                Set<FileInfo> infos = new HashSet<>();
                infos.add(mCurFileInfo);
                if (stmt.classDefinition() != null) {
                    visitExcludedClass(stmt.classDefinition());
                } else if (stmt.moduleDefinition() != null) {
                    // An excluded module excludes its whole subtree, and none of its symbols are
                    // added as valid.
                    visitExcludedModule(stmt.moduleDefinition());
                } else if ((stmt.varDefinition() != null) || (stmt.constDefinition() != null)) {
                    // Excluded variables and constants record only their location, not an id in
                    // the excluded map.
                    mExcludedVarInfo.add(mCurFileInfo);
                } else if (stmt.enumdef() != null) {
                    IrParser.NameContext enumName = stmt.enumdef().name();

                    if (enumName != null) {
                        mExcludedMap.put(
                            NamespaceId.get(parentId, enumName.getText()),
                            new ExcludedContext(ExcludedType.TYPE, infos)
                        );
                    }

                    for (IrParser.EnumDeclarationContext def : stmt.enumdef().enumDeclaration()) {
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

    private void addApplicationScopes(Properties props) {

        // Scopes are added to the set passed into the constructor, so the caller sees them. A
        // scope in the disabled list is never added.
        if (props.containsKey("background") && !mDisabledScopes.contains(ApplicationScope.BACKGROUND)) {
          mProjectScopes.add(ApplicationScope.BACKGROUND);
        }
        if (props.containsKey("glance") && !mDisabledScopes.contains(ApplicationScope.GLANCE)) {
          mProjectScopes.add(ApplicationScope.GLANCE);
        }

    }

    /**
     * Update the current file information from the properties, if they name a file.
     *
     * @param props Properties to parse file info from.
     */
    private void buildFileInfo(Properties props) {
        // Without @file the previous file info is kept, so a statement without a location inherits
        // the last one seen. Line and position default to -1, and a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        if (props.containsKey("@file")) {
            String file = props.getProperty("@file", "Unknown");
            String line = props.getProperty("@line", "-1");
            String position = props.getProperty("@position", "-1");
            mCurFileInfo = new FileInfo(file, Integer.parseInt(line), Integer.parseInt(position));
        }
    }

    /**
     * Recursively visits and excludes children of an excluded class.
     *
     * @param ctx The parse tree.
     */
    private void visitExcludedClass(IrParser.ClassDefinitionContext ctx) {
        if (ctx.classname != null) {
            String className = ctx.classname.getText();
            NamespaceId id = NamespaceId.get(mBaseModule, className);

            NamespaceId old = mBaseModule;
            Set<FileInfo> infos = new HashSet<>();
            infos.add(mCurFileInfo);
            // An excluded class is recorded as ExcludedType.MODULE, the same as a module. Every
            // member then gets its own info set built from its own properties.
            mExcludedMap.put(id, new ExcludedContext(ExcludedType.MODULE, infos));

            mBaseModule = id;
            for (IrParser.ClassStatementsContext stmts : ctx.classStatements()) {
                IrParser.ClassStatementContext stmt = stmts.classStatement();

                Properties props = PropertiesHandler.buildProperties(stmts.prop);
                buildFileInfo(props);

                // A new set per member ties each excluded entry to that member's location, not to
                // the enclosing class's location.
                infos = new HashSet<>();
                infos.add(mCurFileInfo);
                if (stmt.classDefinition() != null) {
                    visitExcludedClass(stmt.classDefinition());
                } else if (stmt.varDefinition() != null) {
                    String name = stmt.varDefinition().vname.getText();
                    mExcludedMap.put(
                        NamespaceId.get(id, name),
                        new ExcludedContext(ExcludedType.FIELD, infos));
                } else if (stmt.constDefinition() != null) {
                    String name = stmt.constDefinition().cname.getText();
                    mExcludedMap.put(
                            NamespaceId.get(id, name),
                            new ExcludedContext(ExcludedType.FIELD, infos)
                    );
                } else if (stmt.function() != null) {
                    String name = stmt.function().functionSignature().functionName.getText();
                    mExcludedMap.put(
                            NamespaceId.get(id, name),
                            new ExcludedContext(ExcludedType.FIELD, infos)
                    );
                } else if (stmt.enumdef() != null) {
                    addExcludedEnum(stmt.enumdef(), id, infos);
                } else if (stmt.typedecl() != null) {
                    addExcludedTypedef(stmt.typedecl(), id, infos);
                }
            }
            mBaseModule = old;
        }
    }

    /**
     * Recursively visits and excludes children of an excluded module.
     *
     * @param ctx The parse tree.
     */
    private void visitExcludedModule(IrParser.ModuleDefinitionContext ctx) {
        if (ctx.modulename != null) {
            String moduleName = ctx.modulename.getText();
            NamespaceId id = NamespaceId.get(mBaseModule, moduleName);

            NamespaceId old = mBaseModule;
            Set<FileInfo> infos = new HashSet<>();
            infos.add(mCurFileInfo);
            // Recorded before the children are visited, using the location of the module statement
            // itself.
            mExcludedMap.put(id, new ExcludedContext(ExcludedType.MODULE, infos));

            mBaseModule = id;
            for (IrParser.ModuleStatementsContext stmts : ctx.moduleStatements()) {
                IrParser.ModuleStatementContext stmt = stmts.statement;

                Properties props = PropertiesHandler.buildProperties(stmts.prop);
                buildFileInfo(props);

                infos = new HashSet<>();
                infos.add(mCurFileInfo);
                if (stmt.classDefinition() != null) {
                    visitExcludedClass(stmt.classDefinition());
                } else if (stmt.moduleDefinition() != null) {
                    visitExcludedModule(stmt.moduleDefinition());
                } else if (stmt.varDefinition() != null) {
                    String name = stmt.varDefinition().vname.getText();
                    mExcludedMap.put(
                        NamespaceId.get(id, name),
                        new ExcludedContext(ExcludedType.FIELD, infos)
                    );
                } else if (stmt.constDefinition() != null) {
                    String name = stmt.constDefinition().cname.getText();
                    mExcludedMap.put(
                            NamespaceId.get(id, name),
                            new ExcludedContext(ExcludedType.FIELD, infos)
                    );
                } else if (stmt.function() != null) {
                    String name = stmt.function().functionSignature().functionName.getText();
                    mExcludedMap.put(
                            NamespaceId.get(id, name),
                            new ExcludedContext(ExcludedType.FIELD, infos)
                    );
                } else if (stmt.enumdef() != null) {
                    addExcludedEnum(stmt.enumdef(), id, infos);
                } else if (stmt.typedecl() != null) {
                    addExcludedTypedef(stmt.typedecl(), id, infos);
                }
            }
            mBaseModule = old;
        }
    }

    /**
     * Add an excluded enum definition.
     *
     * @param ctx Enum definition context.
     * @param parentId Parent NamespaceId
     * @param infos Set of infos associated
     */
    private void addExcludedEnum(IrParser.EnumdefContext ctx, NamespaceId parentId, Set<FileInfo> infos) {
        IrParser.NameContext enumName = ctx.name();

        if (enumName != null) {
            mExcludedMap.put(
                NamespaceId.get(parentId, enumName.getText()),
                new Namespace.ExcludedContext(ExcludedType.TYPE, infos)
            );
        }

        // Excluded enum values are keyed under the parent, not under the enum name, matching where
        // visitEnumdef registers included values.
        for (IrParser.EnumDeclarationContext def : ctx.enumDeclaration()) {
            String name = def.name().getText();
            mExcludedMap.put(
                NamespaceId.get(parentId, name),
                new ExcludedContext(ExcludedType.FIELD, infos)
            );
        }
    }

    /**
     * Add an excluded typedef
     *
     * @param ctx Typedef context.
     * @param parentId Parent NamespaceId
     * @param infos Set of infos associated with the typedef
     */
    private void addExcludedTypedef(IrParser.TypedeclContext ctx, NamespaceId parentId, Set<FileInfo> infos) {
        NamespaceId typedefId = NamespaceId.get(parentId, ctx.name().getText());
        mExcludedMap.put(
                typedefId,
                new ExcludedContext(ExcludedType.TYPE, infos)
        );
    }

     @Override
    public NamespaceBuilder clone() {
        // The clone gets a fresh Compiler2Context, so errors it reports do not reach this
        // builder's context.
        CompilerContext context = new Compiler2Context(
            mCompilerContext.getBuildType(),
            mCompilerContext.getDevice(),
            mCompilerContext.getPartNumber(),
            mCompilerContext.releaseBuild()
        );
        Set<ApplicationScope> projectScopes = new HashSet<>();
        projectScopes.addAll(mProjectScopes);
        List<ApplicationScope> disabledScopes = new ArrayList<>();
        disabledScopes.addAll(mDisabledScopes);

        NamespaceBuilder result = new NamespaceBuilder(context, projectScopes, disabledScopes);

        // The copies are shallow, except for the sets inside the private-only map. The lists inside
        // the unit test paths are shared with this builder, so changing them through either object
        // affects both. The base module, file info, API MIR flag and properties handler are not
        // copied; add must run before the clone visits anything, to set the handler.
        result.getModuleMap().putAll(mModuleMap);
        result.mAliasMap.putAll(mAliasMap);
        result.getFunctionVarSet().addAll(mFunctionVarSet);
        result.getValidSymbolsMap().putAll(mValidSymbolsMap);
        result.getExcludedMap().putAll(mExcludedMap);
        result.getTemporarySymbols().addAll(mTemporarySymbols);
        result.getImportedModules().addAll(mImportedModules);
        result.getExcludedVarInfo().addAll(mExcludedVarInfo);
        result.getUnitTestPaths().addAll(mUnitTestPaths);
        for (Map.Entry<String, Set<NamespaceId>> e : mPrivateOnlySymbols.entrySet()) {
            result.getPrivateOnlySymbols().put(e.getKey(), new HashSet<>(e.getValue()));
        }

        for (Map.Entry<NamespaceId, NamespaceId> e : mSuperClassMap.entrySet()) {
            result.addSuperClass(e.getKey(), e.getValue());
        }

        return result;
    }
}
