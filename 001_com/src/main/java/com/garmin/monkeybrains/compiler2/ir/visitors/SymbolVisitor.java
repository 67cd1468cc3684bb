/*
 * Walks a parsed IR tree alongside the already-built namespace and records, in the file context,
 * where each symbol is defined and referenced, where locals and symbol constants appear, and which
 * initializers and styles exist. Traversal starts at visitTopLevel. Module and class visits push a
 * name onto mCurrentModule and open matching scopes in the using manager and the alias-map stack,
 * then pop all three in reverse order. Type annotations go through visitType, which sets a shared
 * cursor (properties, key prefix, running index). visitModuleId, visitName, visitInterfaceType and
 * visitNameTypePair then read keys "<prefix><n>" in strict traversal order.
 */
package com.garmin.monkeybrains.compiler2.ir.visitors;

import com.garmin.connectiq.common.antlr.ir.IrBaseVisitor;
import com.garmin.connectiq.common.antlr.ir.IrParser;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.SemanticAnalyzerContext;
import com.garmin.monkeybrains.compiler2.ir.UsingManager;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Aliasdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Enumdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NameTypePair;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Typedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.CallbackType;
import com.garmin.monkeybrains.compiler2.ir.types.InterfaceType;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;
import com.garmin.monkeybrains.languageserver.project.MonkeyCSymbolContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Returns a NamespaceId only from type and module-id visits. Every other visit returns null, and
 * when visitChildren is used, ANTLR's default aggregation passes back the last child's result.
 */
public class SymbolVisitor extends IrBaseVisitor<NamespaceId> {

    /**
     * The already-populated namespace; lookups here decide which parse nodes produce symbols at
     * all, since nodes without a matching definition are skipped.
     */
    private final Namespace mNamespace;
    /**
     * Resolves bare names against the imports and usings registered in the currently open scopes,
     * so it must be entered and exited in step with the module and class nesting.
     */
    private final UsingManager mUsingManager;
    /**
     * Names from the root "$" down to the module or class being visited; NamespaceId.get turns the
     * whole stack into the current id.
     */
    private final Stack<String> mCurrentModule;
    /**
     * Shared with the caller and keyed by namespace id, so a definition and all direct references
     * to the same id end up on one MonkeyCSymbolContext.
     */
    private final Map<NamespaceId, MonkeyCSymbolContext> mSymbolContextMap;
    /**
     * One map per open scope from a using alias name to its context. Each nested scope starts as a
     * copy of its parent, so outer aliases stay visible and inner ones disappear when the scope is
     * popped.
     */
    private final Stack<Map<String, MonkeyCSymbolContext>> mUsingSymbolContextMap;
    private final MonkeyCFileContext mFileContext;
    /**
     * Ids whose definitions also have locations in resource files; addDefinedSymbol redirects the
     * definition to those locations.
     */
    private final Map<NamespaceId, Set<Location>> mResourceLocations;
    private final String mFilePath;

    /**
     * Cursor shared by the type-visiting methods. It is null outside visitType, which makes
     * visitModuleId and visitName do nothing when reached from ordinary statements.
     */
    private Properties mCurProperties;
    private String mPrefix;
    /**
     * The type the currently visited type subtree is expected to describe, used to pair poly,
     * callback and interface members with their resolved types.
     */
    private Type mType;
    /**
     * Position of the next "<prefix><n>" key. Every id, name, interface entry or parameter visited
     * advances it once, even on failure, so later keys stay aligned with later nodes.
     */
    private int mIndex;
    /**
     * Running counter that makes alias ids unique within this visitor.
     */
    private int mNumAliases;

    public SymbolVisitor(
        SemanticAnalyzerContext context,
        MonkeyCFileContext file,
        String path,
        Map<NamespaceId, MonkeyCSymbolContext> symbolContextMap,
        Map<NamespaceId, Set<Location>> resourceLocations) {

        mNamespace = context.getNamespace();
        mUsingManager = new UsingManager(
            mNamespace,
            context.getCompilerContext(),
            context.getNamespaceBuilder(),
            context.getBarrelDependencies());
        mSymbolContextMap = symbolContextMap;
        mUsingSymbolContextMap = new Stack<>();
        mResourceLocations = resourceLocations;
        mFileContext = file;
        mCurrentModule = new Stack<>();
        // Seeded with the root so getCurrentNamespaceId works before visitTopLevel, which resets
        // the stack anyway.
        mCurrentModule.push("$");
        mFilePath = path;
        mNumAliases = 0;
    }

    private NamespaceId getCurrentNamespaceId() {
        return NamespaceId.get(mCurrentModule);
    }

    private NamespaceId resolveNamespaceId(String name) {
        return mUsingManager.find(getCurrentNamespaceId(), name, null);
    }

    private Location buildLocation(Properties properties, String key) {
        if (properties.containsKey(key)) {
            return buildLocation(properties.getProperty(key).split(","));
        }
        return null;
    }

    /**
     * Expects at least four comma-separated fields: field 0 is the symbol text, and fields 1 to 3
     * are passed to Location with this file's path. Fewer fields throw
     * ArrayIndexOutOfBoundsException.
     */
    private Location buildLocation(String[] info) {
        return new Location(mFilePath, info[1], info[2], info[3]);
    }

    /**
     * If the resolved id ends with the written text, the reference is direct and its context is
     * cached per id. Otherwise the text is an alias: with using Toybox.Graphics as Gfx, the text
     * "Gfx" resolves to an id ending in Graphics, so the alias context from the current scope is
     * used and the id is retargeted to the aliased value.
     */
    private void addReferencedSymbol(NamespaceId id, String symbol, Location location) {
        MonkeyCSymbolContext symbolCtx = null;

        // get correct namespace id
        NamespaceId curId = id;
        boolean expectedSymbol = curId.getLastModule().equals(symbol);

        if (!expectedSymbol) {
            Map<String, MonkeyCSymbolContext> usingSymbolContexts = mUsingSymbolContextMap.peek();
            if (usingSymbolContexts.containsKey(symbol)) {
                symbolCtx = usingSymbolContexts.get(symbol);
                Valuedef valuedef = symbolCtx.getValuedef();
                if (valuedef != null) {
                    curId = valuedef.getId();
                }
            }
        } else if (mSymbolContextMap.containsKey(curId)) {
            symbolCtx = mSymbolContextMap.get(curId);
        }

        // No cached or alias context exists, so a fresh one is built. Only Toybox values and the
        // globals id get their valuedef attached here; other ids receive it when their definition
        // passes through addDefinedSymbol. Contexts for non-direct references are not cached.
        if (symbolCtx == null) {
            Valuedef value = mNamespace.findValue(curId);
            symbolCtx = new MonkeyCSymbolContext(symbol, value);

            if (value != null) {
                if (curId.startsWith(NamespaceId.TOYBOX)
                    || curId.equals(NamespaceId.GLOBALS)) {
                    symbolCtx.addValuedef(value);
                }
            }

            if (expectedSymbol) {
                mSymbolContextMap.put(curId, symbolCtx);
            }
        }
        mFileContext.addReferencedSymbol(location, symbolCtx, curId);
    }

    private void addDefinedSymbol(Valuedef value, Location location) {
        addDefinedSymbol(value, Collections.singletonList(location));
    }

    private void addSymbolConstant(Properties properties) {
        if (properties.containsKey("@symbol_symbolConst")) {
            String [] info = properties.getProperty("@symbol_symbolConst").split(",");
            Location location = buildLocation(info);
            String symbol = info[0];
            mFileContext.addSymbolConstant(symbol, location);
        }
    }

    /**
     * Reuses the context cached for the id, or creates and caches one, so earlier references and
     * this definition share it. An id with a non-empty resource set is registered as referenced at
     * its code locations, keeps the first of them as the generated-code location, and is defined
     * at the resource locations instead. Rez style ids are only referenced and collected as style
     * values.
     */
    private void addDefinedSymbol(Valuedef value, List<Location> locations) {
        NamespaceId id = value.getId();

        MonkeyCSymbolContext symbolCtx;
        if (mSymbolContextMap.containsKey(id)) {
            symbolCtx = mSymbolContextMap.get(id);
        }
        else {
            symbolCtx = new MonkeyCSymbolContext(id.getLastModule(), value);
            mSymbolContextMap.put(id, symbolCtx);
        }

        symbolCtx.addValuedef(value);

        //if entry corresponds to a resource, add its definition as a referenced symbol to its corresponding locations
        Location mcGenLocation = null;
        if (mResourceLocations.containsKey(id)) {
            Set<Location> xmlLocations = mResourceLocations.get(id);

            if (xmlLocations != null) {
                if (!xmlLocations.isEmpty()) {
                    for (Location location : locations) {
                        mFileContext.addReferencedSymbol(location, symbolCtx, id);
                    }

                    if (locations.size() > 0) {
                        mcGenLocation = locations.get(0);
                    }
                    locations = new ArrayList<>(xmlLocations);
                }
            }
        }

        //special handling for rez styles
        else if (id.getParent().startsWith(NamespaceId.REZ_STYLES)) {
            for (Location location : locations) {
                mFileContext.addReferencedSymbol(location, symbolCtx, id);
            }

            mFileContext.addRezStylesValue(value);
            return;
        }

        mFileContext.addDefinedSymbol(locations, symbolCtx, mcGenLocation);
    }

    /**
     * Locals such as parameters are not cached in mSymbolContextMap. Each gets a fresh context
     * carrying its own id and the enclosing function id as parent.
     */
    private void addDefinedLocalSymbol(String name, NamespaceId parent, Type type, Location location) {
        NamespaceId id = NamespaceId.get(parent, name);
        MonkeyCSymbolContext symbolCtx = new MonkeyCSymbolContext(name, type, id, parent);
        mFileContext.addLocal(location, symbolCtx, id);
    }

    /**
     * Looks the name up directly under the current module or class id, without using or import
     * resolution, so only definitions nested at exactly this path are found.
     */
    private Valuedef find(String symbol) {
        return mNamespace.findValue(NamespaceId.get(getCurrentNamespaceId(), symbol));
    }

    private void visitImportdef(IrParser.ImportdefContext ctx, Properties properties) {
        NamespaceId id = visitType(
            ctx.importModule,
            properties,
            "@symbol_importdef",
            null);

        mUsingManager.addImportStatement(id);
    }

    private void visitUsingdef(IrParser.UsingdefContext usingCtx, Properties properties) {
        NamespaceId id = visitType(
            usingCtx.usingModule,
            properties,
            "@symbol_usingdef",
            null);

        if (id == null) {
            return;
        }

        // add alias definition as referenced
        String as = null;
        if (usingCtx.aliasName != null) {
            as = usingCtx.aliasName.keywordName().getText();

            Valuedef value = mNamespace.findValue(id);

            if (value != null) {

                // Two "as Gfx" aliases in the same module get ids ending Gfx.0 and Gfx.1, because
                // the counter grows with every alias created by this visitor.
                NamespaceId aliasId = NamespaceId.get(
                    NamespaceId.get(getCurrentNamespaceId(), as),
                    Integer.toString(mNumAliases));
                mNumAliases++;
                Aliasdef alias = new Aliasdef(aliasId, value);
                MonkeyCSymbolContext symbolCtx = new MonkeyCSymbolContext(as, value);
                symbolCtx.addValuedef(alias);

                Location location = buildLocation(properties, "@symbol_usingAlias");

                if (location == null) {
                    LSClientLogger.getInstance().logError(String.format("Unable to get location for definition of using alias '%s'.", aliasId));
                }
                else {
                    mFileContext.addDefinedSymbol(Collections.singletonList(location), symbolCtx);
                }

                mUsingSymbolContextMap.peek().put(as, symbolCtx);
            }
        }

        // The alias name is passed even when the aliased value was not found, so resolution
        // through the alias still works.
        mUsingManager.addUsingStatement(id, as);
    }

    /**
     * Resets the module stack and the using manager, then opens the root scope with an empty alias
     * map. Statements are visited only when the root id resolves to a Moduledef; the root's
     * initializers are recorded after them. The three stacks are unwound in reverse order of
     * setup.
     */
    @Override
    public NamespaceId visitTopLevel(IrParser.TopLevelContext ctx) {
        String moduleName = "$";
        mCurrentModule.clear();
        mCurrentModule.push(moduleName);

        mUsingManager.clear();
        mUsingManager.enterScope();
        mUsingSymbolContextMap.push(new HashMap<>());

        NamespaceId curId = getCurrentNamespaceId();
        Type valuedef = mNamespace.findValue(curId);

        if (valuedef instanceof Moduledef) {
            for (IrParser.ModuleStatementsContext statement : ctx.moduleStatements()) {
                visitModuleStatements(statement);
            }

            for (Functiondef func :
                ((Moduledef) valuedef).getInitializers()) {

                mFileContext.addInitValue(func);
            }
        }

        mUsingManager.exitScope();
        mUsingSymbolContextMap.pop();
        mCurrentModule.pop();

        return null;
    }

    /**
     * Pushes the module name and opens a scope whose alias map copies the parent's. Every exit
     * path, including the Toybox early return, must pop all three stacks, or later ids and scopes
     * would be computed against the wrong nesting.
     */
    @Override
    public NamespaceId visitModuleDefinition(IrParser.ModuleDefinitionContext ctx) {
        String moduleName = ctx.modulename.getText();
        mCurrentModule.push(moduleName);

        mUsingManager.enterScope();
        mUsingSymbolContextMap.push(new HashMap<>(mUsingSymbolContextMap.peek()));

        NamespaceId curId = getCurrentNamespaceId();

        // Ignore any nested modules under @toybox.
        if (curId.startsWith(NamespaceId.TOYBOX)) {
            mUsingManager.exitScope();
            mUsingSymbolContextMap.pop();
            mCurrentModule.pop();
            return null;
        }

        Type result = mNamespace.findValue(curId);

        if (result instanceof Moduledef) {
            // A module already defined in this file is not defined again, but its statements are
            // still visited.
            if (!mFileContext.getDefinedSymbolMap().containsKey(curId)) {
                Properties properties = result.getProperties();

                if (properties.containsKey("@symbol_moduledef")) {
                    // Entries are separated by ";" and each carries its own file path in field 4
                    // rather than this file's path. For example, "x,a,b,c,p1;y,d,e,f,p2" yields
                    // two locations in files p1 and p2.
                    String[] moduleProperties = properties.getProperty("@symbol_moduledef").split(";");

                    List<Location> locations = new ArrayList<>();

                    for (String moduleProperty : moduleProperties) {
                        String[] info = moduleProperty.split(",");
                        locations.add(new Location(info[4], info[1], info[2], info[3]));
                    }

                    addDefinedSymbol((Moduledef) result, locations);
                }
                else {
                    LSClientLogger.getInstance().logError(String.format("Unable to get properties for definition of module with id '%s'.", curId));
                }
            }

            for (IrParser.ModuleStatementsContext statement:
                ctx.moduleStatements()) {
                visitModuleStatements(statement);
            }

            for (Functiondef func :
                ((Moduledef) result).getInitializers()) {

                mFileContext.addInitValue(func);
            }
        }

        mUsingManager.exitScope();
        mUsingSymbolContextMap.pop();
        mCurrentModule.pop();

        return null;
    }

    @Override
    public NamespaceId visitClassDefinition(IrParser.ClassDefinitionContext ctx) {
        String className = ctx.classname.getText();

        mCurrentModule.push(className);

        mUsingManager.enterScope();
        mUsingSymbolContextMap.push(new HashMap<>(mUsingSymbolContextMap.peek()));

        NamespaceId curId = getCurrentNamespaceId();
        Type result = mNamespace.findValue(curId);

        if (result instanceof Classdef) {
            Classdef classdef = (Classdef) result;
            Properties properties = result.getProperties();

            Location location = buildLocation(properties, "@symbol_classdef");

            if (location == null) {
                LSClientLogger.getInstance().logError(String.format("Unable to get location for definition of class with id '%s'.", curId));
            }
            else {
                addDefinedSymbol(classdef, location);
            }

            if (ctx.superclass != null) {
                NamespaceId id = visitType(
                    ctx.superclass,
                    properties,
                    "@symbol_extends",
                    null);

                if (id != null && id.startsWith(NamespaceId.TOYBOX)) {
                    mFileContext.addApiSubClass(id, curId);
                }
            }

            for (IrParser.ClassStatementsContext statement:
                ctx.classStatements()) {
                visitClassStatements(statement);
            }
        }

        mUsingManager.exitScope();
        mUsingSymbolContextMap.pop();
        mCurrentModule.pop();

        return null;
    }

    /**
     * Imports and usings are handled here because their properties sit on the statement wrapper,
     * not on the nested node. For other statements, the defined name is derived only to check
     * exclusion; kinds not listed, such as enums, get no name and are never exclusion-checked.
     */
    @Override
    public NamespaceId visitModuleStatements(IrParser.ModuleStatementsContext statement) {
        IrParser.ModuleStatementContext moduleCtx = statement.moduleStatement();

        if (moduleCtx != null) {

            //special handling for import and using since current design will not visit type name ctx otherwise
            if (moduleCtx.importdef() != null) {
                Properties properties = PropertiesHandler.buildProperties(statement.properties());
                visitImportdef(moduleCtx.importdef(), properties);
            }
            else if (moduleCtx.usingdef() != null) {
                Properties properties = PropertiesHandler.buildProperties(statement.properties());
                visitUsingdef(moduleCtx.usingdef(), properties);
            }
            else {
                String name = null;

                if (moduleCtx.classDefinition() != null) {
                    name = moduleCtx.classDefinition().name().getText();
                }
                else if (moduleCtx.constDefinition() != null) {
                    name = moduleCtx.constDefinition().cname.getText();
                }
                else if (moduleCtx.function() != null) {
                    IrParser.FunctionSignatureContext funcSigCtx = moduleCtx.function().functionSignature();
                    name = funcSigCtx.functionName.getText();
                }
                else if (moduleCtx.moduleDefinition() != null) {
                    name = moduleCtx.moduleDefinition().modulename.getText();
                }
                else if (moduleCtx.typedecl() != null) {
                    name = moduleCtx.typedecl().name().getText();
                }
                else if (moduleCtx.varDefinition() != null) {
                    name = moduleCtx.varDefinition().vname.getText();
                }

                if (name != null) {
                    NamespaceId id = NamespaceId.get(getCurrentNamespaceId(), name);
                    if (isExcluded(id, statement.properties())) {
                        return null;
                    }
                }
                visitChildren(moduleCtx);
            }
        }

        return null;
    }

    private boolean isExcluded(NamespaceId id, IrParser.PropertiesContext propCtx) {
        // if def is excluded, ignore instead of making it excluded
        if (mNamespace.isExcluded(id)) {
            Set<FileInfo> excludedInfo = mNamespace.getExcludedFileInfo(id);
            Properties properties = PropertiesHandler.buildProperties(propCtx);

            String file = properties.getProperty("@file", "Unknown");
            String line = properties.getProperty("@line", "-1");

            FileInfo curInfo = new FileInfo(file, Integer.parseInt(line));
            if (excludedInfo.contains(curInfo)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Mirrors visitModuleStatements for class bodies; nested module definitions are not among the
     * checked kinds.
     */
    @Override
    public NamespaceId visitClassStatements(IrParser.ClassStatementsContext statement) {
        IrParser.ClassStatementContext classCtx = statement.classStatement();

        if (classCtx != null) {

            //special handling for import and using since current design will not visit type name ctx otherwise
            if (classCtx.importdef() != null) {
                Properties properties = PropertiesHandler.buildProperties(statement.properties());
                visitImportdef(classCtx.importdef(), properties);
            }
            else if (classCtx.usingdef() != null) {
                Properties properties = PropertiesHandler.buildProperties(statement.properties());
                visitUsingdef(classCtx.usingdef(), properties);
            }
            else {
                String name = null;

                if (classCtx.classDefinition() != null) {
                    name = classCtx.classDefinition().name().getText();
                }
                else if (classCtx.constDefinition() != null) {
                    name = classCtx.constDefinition().cname.getText();
                }
                else if (classCtx.function() != null) {
                    IrParser.FunctionSignatureContext funcSigCtx = classCtx.function().functionSignature();
                    name = funcSigCtx.functionName.getText();
                }
                else if (classCtx.typedecl() != null) {
                    name = classCtx.typedecl().name().getText();
                }
                else if (classCtx.varDefinition() != null) {
                    name = classCtx.varDefinition().vname.getText();
                }

                if (name != null) {
                    NamespaceId id = NamespaceId.get(getCurrentNamespaceId(), name);
                    if (isExcluded(id, statement.properties())) {
                        return null;
                    }
                }

                visitChildren(classCtx);
            }
        }

        return null;
    }

    /**
     * The enum name is defined only if it resolves to an Enumdef. Each member is then
     * exclusion-checked and visited with an id built directly under the current module or class,
     * not under the enum name, so members are looked up as siblings of the enum.
     */
    @Override
    public NamespaceId visitEnumdef(IrParser.EnumdefContext ctx) {
        if (ctx.id != null) {
            String name = ctx.id.getText();

            Valuedef enumdef = find(name);
            if (enumdef instanceof Enumdef) {
                Properties properties = enumdef.getProperties();

                Location location = buildLocation(properties, "@symbol_enumdef");

                if (location == null) {
                    LSClientLogger.getInstance().logError(String.format("Unable to get location for definition of enum with id '%s'.", enumdef.getId()));
                }
                else {
                    addDefinedSymbol(enumdef, location);
                }
            }
        }

        for (IrParser.EnumDeclarationContext def : ctx.enumDeclaration()) {
            String name = def.name().getText();
            NamespaceId id = NamespaceId.get(getCurrentNamespaceId(), name);

            if (isExcluded(id, def.properties())) {
                continue;
            }
            visitEnumDeclaration(def);
        }

        return null;
    }

    /**
     * Only members resolving to a Variabledef are recorded; besides the definition, a member may
     * carry a symbol constant.
     */
    @Override
    public NamespaceId visitEnumDeclaration(IrParser.EnumDeclarationContext def) {
        String name = def.id.getText();

        Type enumDec = find(name);
        if (enumDec instanceof Variabledef) {
            Properties properties = enumDec.getProperties();

            Location location = buildLocation(properties, "@symbol_enumdec");

            if (location == null) {
                LSClientLogger.getInstance().logError(String.format("Unable to get location for definition of enum declaration with id '%s'.", enumDec.getId()));
            }
            else {
                addDefinedSymbol((Variabledef) enumDec, location);
            }

            addSymbolConstant(properties);
        }

        return null;
    }

    /**
     * Defines the variable and any symbol constant, then visits its type annotation with the
     * resolved type as the expected type, so nested poly, callback and interface parts can be
     * matched member by member.
     */
    @Override
    public NamespaceId visitVarDefinition(IrParser.VarDefinitionContext ctx) {
        String name = ctx.vname.getText();

        Type type = find(name);
        if (type instanceof Variabledef) {
            Variabledef var = (Variabledef) type;
            Properties properties = var.getProperties();

            Location location = buildLocation(properties, "@symbol_vardef");

            if (location == null) {
                LSClientLogger.getInstance().logError(String.format("Unable to get location for definition of variable with id '%s'.", var.getId()));
            }
            else {
                addDefinedSymbol(var, location);
            }

            addSymbolConstant(properties);

            if (ctx.typedef() != null) {
                visitType(ctx.typedef(), properties, "@symbol_type" , var.getType());
            }
        }

        return null;
    }

    @Override
    public NamespaceId visitConstDefinition(IrParser.ConstDefinitionContext ctx) {
        String name = ctx.cname.getText();

        Type type = find(name);
        if (type instanceof Variabledef) {
            Variabledef constVar = (Variabledef) type;
            Properties properties = constVar.getProperties();

            Location location = buildLocation(properties, "@symbol_constdef");

            if (location == null) {
                LSClientLogger.getInstance().logError(String.format("Unable to get location for definition of constant with id '%s'.", constVar.getId()));
            }
            else {
                addDefinedSymbol(constVar, location);
            }

            addSymbolConstant(properties);

            if (ctx.typedef() != null) {
                visitType(ctx.typedef(), properties, "@symbol_type", constVar.getType());
            }
        }

        return null;
    }


    /**
     * Like a variable, except the definition must resolve to a Typedef and the annotation is
     * matched against the aliased type.
     */
    @Override
    public NamespaceId visitTypedecl(IrParser.TypedeclContext ctx) {
        String name = ctx.name().getText();

        Valuedef typedef = find(name);
        if (typedef instanceof Typedef) {
            Properties properties = typedef.getProperties();

            Location location = buildLocation(properties, "@symbol_typedef");

            if (location == null) {
                LSClientLogger.getInstance().logError(String.format("Unable to get location for definition of typedef with id '%s'.", typedef.getId()));
            }
            else {
                addDefinedSymbol(typedef, location);
            }

            if (ctx.typedef() != null) {
                visitType(ctx.typedef(), properties, "@symbol_type", ((Typedef) typedef).getType());
            }
        }

        return null;
    }

    @Override
    public NamespaceId visitFunction(IrParser.FunctionContext ctx) {
        IrParser.FunctionSignatureContext funcSigCtx = ctx.functionSignature();
        String name = funcSigCtx.functionName.getText();

        Type type = find(name);
        if (type instanceof Functiondef) {
            Functiondef func = (Functiondef) type;
            Properties properties = func.getProperties();

            Location location = buildLocation(properties, "@symbol_functiondef");

            if (location == null) {
                LSClientLogger.getInstance().logError(String.format("Unable to get location for definition of function with id '%s'.", func.getId()));
            }
            else {
                addDefinedSymbol(func, location);
            }

            //visit parameters
            Map<String, Type> paramTypes = new HashMap<>();
            NamespaceId funcId = type.getId();

            for (NameTypePair arg:
                 func.getArguments()) {

                paramTypes.put(arg.getName(), arg.getType());
            }

            List<IrParser.NameTypePairContext> params = funcSigCtx.nameTypePair();

            for (int i = 0; i < params.size(); i++) {
                String prefix = "@symbol_param<" + i + ">";
                if (properties.containsKey(prefix)) {
                    String[] info = properties.getProperty(prefix).split(",");
                    String paramName = info[0];

                    if (paramTypes.containsKey(paramName)) {
                        Type paramType = paramTypes.get(paramName);
                        addDefinedLocalSymbol(paramName, funcId, paramType, buildLocation(info));

                        IrParser.TypedefContext paramTypeCtx = params.get(i).typedef();
                        if (paramTypeCtx != null) {
                            visitType(paramTypeCtx, properties, prefix + "_type", paramType);
                        }
                    }
                }
                else {
                    LSClientLogger.getInstance().logError(String.format("Unable to get parameter properties for '%s'.", funcId));
                }
            }

            if (funcSigCtx.typedef() != null) {
                visitType(funcSigCtx.typedef(), properties, "@symbol_return", func.getReturnType());
            }

            //add aliases to func
            func.addAliases(mUsingSymbolContextMap.peek());
        }

        return null;
    }

    private NamespaceId visitType(ParserRuleContext ctx, Properties properties, String prefix, Type type) {
        mCurProperties = properties;
        mPrefix = prefix;
        mIndex = 0;
        mType = null;

        //visit symbol constants
        int num = 0;
        prefix += "_const";
        String key = String.format("%s<%d>", prefix, num);

        while (mCurProperties.containsKey(key)) {
            String[] info = mCurProperties.getProperty(key).split(",");
            Location loc = buildLocation(info);
            String name = info[0];

            mFileContext.addSymbolConstant(name, loc);

            key = String.format("%s<%d>", prefix, ++num);
        }

        NamespaceId id = visitType(ctx, type);

        mCurProperties = null;
        mPrefix = null;
        mIndex = 0;
        mType = null;

        return id;
    }

    /**
     * Swaps in the expected type for this subtree and restores the outer one afterwards, but
     * leaves mIndex running so keys keep counting across the whole type expression. Module ids are
     * dispatched directly because visitChildren would visit only their children, never the node
     * itself.
     */
    private NamespaceId visitType(ParserRuleContext ctx, Type type) {
        Type prevType = mType;
        mType = type;

        NamespaceId id;
        if (ctx instanceof IrParser.ModuleIdContext) {
            id = visitModuleId((IrParser.ModuleIdContext) ctx);
        }
        else {
            id = visitChildren(ctx);
        }

        mType = prevType;

        return id;
    }

    /**
     * A dotted id recurses to its leftmost part first, so each component consumes one key from
     * left to right. In Toybox.Lang, "Toybox" reads key 0 and the built Toybox.Lang reads key 1. A
     * failed prefix makes the whole id null while still consuming its key, and self always yields
     * null.
     */
    @Override
    public NamespaceId visitModuleId(IrParser.ModuleIdContext ctx) {
        if (mCurProperties == null) {
            return null;
        }

        NamespaceId id;
        if (ctx.moduleId() != null) {
            id = visitModuleId(ctx.moduleId());

            if (id != null) {
                id = NamespaceId.get(id, ctx.name().getText());
            }
        }
        else if (ctx.BLING() != null) {
            id = NamespaceId.GLOBALS;
        }
        else if (ctx.self() != null) {
            id = null;
        }
        else {
            id = resolveNamespaceId(ctx.name().getText());
        }

        if (id == null || id.isEmpty()) {
            ++mIndex;
            return null;
        }

        String key = String.format("%s<%d>", mPrefix, mIndex);
        if (mCurProperties.containsKey(key)) {
            String[] info = mCurProperties.getProperty(key).split(",");
            Location loc = buildLocation(info);
            String name = info[0];

            addReferencedSymbol(id, name, loc);
        } else {
            LSClientLogger.getInstance()
                    .logError(String.format("Unable to get properties for id '%s' in module '%s'.",
                            id,
                        getCurrentNamespaceId()));
        }
        ++mIndex;
        return id;
    }

    /**
     * Pairs each member subtree with the PolyType's ordered type at the same position when the
     * counts match. Otherwise the members are visited with no expected type. When the expected
     * type is not a PolyType, the children keep the current expected type.
     */
    @Override
    public NamespaceId visitPolyType(IrParser.PolyTypeContext ctx) {
        if (mType instanceof PolyType) {
            List<Type> types = ((PolyType)mType).getOrderedTypes();
            List<IrParser.TypeContext> typeCtxs = ctx.type();
            if (types.size() == typeCtxs.size()) {
                for (int i = 0; i < types.size(); ++i) {
                    visitType(typeCtxs.get(i), types.get(i));
                }
            } else {
                visitType(ctx, null);
            }
        } else {
            visitChildren(ctx);
        }
        return null;
    }

    /**
     * Parameters are matched through visitNameTypePair and the return annotation against the
     * callback's return type. Without a CallbackType, the children are visited with no expected
     * type.
     */
    @Override
    public NamespaceId visitCallbackType(IrParser.CallbackTypeContext ctx) {
        if (mType instanceof CallbackType) {
            CallbackType callbackType = (CallbackType) mType;
            visitNameTypePair(callbackType.getArguments(), ctx.nameTypePair());

            if (ctx.typedef() != null) {
                visitType(ctx.typedef(), callbackType.getReturnType());
            }
        } else {
            visitType(ctx, null);
        }
        return null;
    }

    /**
     * Each entry's key gives a member name, consumed before the member's own type keys. The
     * member's type is visited, then the member is defined at that key's location. An unknown name
     * rewinds mIndex to the interface start and revisits it with no expected type. Without an
     * InterfaceType, the subtree is not visited and no keys are consumed.
     */
    @Override
    public NamespaceId visitInterfaceType(IrParser.InterfaceTypeContext ctx) {
        if (mType instanceof InterfaceType) {
            InterfaceType interfaceType = (InterfaceType) mType;
            List<IrParser.InterfaceEntryContext> entryCtxs = ctx.interfaceEntry();
            if (interfaceType.getMembers().size() == entryCtxs.size()) {
                int startIndex = mIndex;
                for (IrParser.InterfaceEntryContext entryCtx: ctx.interfaceEntry()) {
                    String key = String.format("%s<%d>", mPrefix, mIndex);

                    if (mCurProperties.containsKey(key)) {
                        String[] info = mCurProperties.getProperty(key).split(",");
                        String name = info[0];

                        ++mIndex;
                        Valuedef v = interfaceType.getValuedef(name);
                        if (v != null) {
                            visitInterfaceEntry(entryCtx, name, v);
                            Location location = buildLocation(info);
                            addDefinedSymbol(v, location);
                        } else {
                            // mismatch
                            mIndex = startIndex;
                            visitType(ctx, null);
                            return null;
                        }
                    } else {
                        ++mIndex;
                        LSClientLogger.getInstance()
                            .logError(String.format("Unable to get interface type properties for '%s' in module '%s'.",
                                entryCtx.getText(),
                                getCurrentNamespaceId()));
                    }
                }
            } else {
                visitType(ctx, null);
            }
        }
        return null;
    }

    /**
     * Variables match their annotation against the member's type, and functions match parameters
     * and return type. Any other member kind is visited with no expected type.
     */
    private void visitInterfaceEntry(IrParser.InterfaceEntryContext ctx, String name, Valuedef value) {
        // visit entry type
        if (value instanceof Variabledef) {
            if (ctx.typedef() != null) {
                Type type = ((Variabledef) value).getType();

                visitType(ctx.typedef(), type);
            }
        } else if (value instanceof Functiondef) {
            Functiondef func = (Functiondef) value;

            IrParser.FunctionSignatureContext funcSigCtx = ctx.functionSignature();
            visitNameTypePair(func.getArguments(), funcSigCtx.nameTypePair());

            if (funcSigCtx.typedef() != null) {
                visitType(funcSigCtx.typedef(), func.getReturnType());
            }
        } else {
            visitType(ctx, null);
        }

    }

    /**
     * Consumes one key and records a plain symbol carrying only its text, with no namespace id or
     * definition.
     */
    @Override
    public NamespaceId visitName(IrParser.NameContext ctx) {
        if (mCurProperties == null) {
            return null;
        }

        String key = String.format("%s<%d>", mPrefix, mIndex);
        if (mCurProperties.containsKey(key)) {
            String[] info = mCurProperties.getProperty(key).split(",");
            mFileContext.addSymbol(buildLocation(info), new MonkeyCSymbolContext(info[0]));
        } else {
            LSClientLogger.getInstance()
                .logError(String.format("Unable to get name properties for '%s' in module '%s'.",
                    ctx.getText(),
                    getCurrentNamespaceId()));
        }
        ++mIndex;
        return null;
    }

    /**
     * Returns without visiting children, so symbol literals inside a type consume no keys; they
     * are covered by the "_const" keys read in visitType.
     */
    @Override
    public NamespaceId visitSymbol(IrParser.SymbolContext ctx) {

        return null;
    }

    private void visitNameTypePair(List<NameTypePair> params, List<IrParser.NameTypePairContext> paramsCtxs) {
        Map<String, Type> paramTypes = new HashMap<>();

        for (NameTypePair param:
                params) {

            paramTypes.put(param.getName(), param.getType());
        }

        for (int i = 0; i < params.size(); ++i) {
            String prefix = mPrefix + "<" + mIndex + ">";

            if (mCurProperties.containsKey(prefix)) {
                String[] paramInfo = mCurProperties.getProperty(prefix).split(",");
                String paramName = paramInfo[0];
                ++mIndex;

                if (paramTypes.containsKey(paramName)) {
                    Type paramType = paramTypes.get(paramName);
                    IrParser.TypedefContext paramTypeCtx = paramsCtxs.get(i).typedef();
                    if (paramTypeCtx != null) {
                        visitType(paramTypeCtx, paramType);
                    }

                    MonkeyCSymbolContext symbolCtx =
                        new MonkeyCSymbolContext(paramName, paramType);
                    symbolCtx.addVariableHoverInfo();
                    mFileContext.addSymbol(buildLocation(paramInfo), symbolCtx);
                }
            }
            else {
                ++mIndex;
                LSClientLogger.getInstance().logError(String.format("Unable to get name type pair properties for '%s' in module '%s'.", params.get(i).getName(), getCurrentNamespaceId()));
            }
        }
    }
}
