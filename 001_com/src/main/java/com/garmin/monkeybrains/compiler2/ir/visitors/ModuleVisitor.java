/*
 * Walks a parsed Monkey C IR tree and registers its modules, classes, enums, variables, constants,
 * functions and type declarations in a shared Namespace. visitTopLevel resets the per-file stacks
 * and visits each module statement. visitModuleStatements and visitClassStatements read a
 * statement's annotation properties, push merged scope properties, and dispatch through
 * visitModuleStatement or visitClassStatement to build the definition. They then set its id,
 * properties, documentation and visibility and add it to the enclosing module or class as a
 * member, static member or initializer. The stacks of names, superclasses and properties describe
 * where the walk is, so every push must be matched by a pop in reverse order. Function bodies go
 * to FunctionVisitor, types to TypeVisitor, and name lookup to UsingManager.
 */
package com.garmin.monkeybrains.compiler2.ir.visitors;

import com.garmin.connectiq.common.antlr.ir.IrBaseVisitor;
import com.garmin.connectiq.common.antlr.ir.IrParser;
import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.asm.Stringdef;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.debuginfo.DebugInfo;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.SemanticAnalyzerContext;
import com.garmin.monkeybrains.compiler2.ir.UsingManager;
import com.garmin.monkeybrains.compiler2.ir.Utils;
import com.garmin.monkeybrains.compiler2.ir.creation.LocalDefinition;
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
import com.garmin.monkeybrains.compiler2.ir.types.EnumType;
import com.garmin.monkeybrains.compiler2.ir.types.NullType;
import com.garmin.monkeybrains.compiler2.ir.types.ObjectInstance;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.types.TypeUtils;
import com.garmin.monkeybrains.compiler2.ir.types.VoidType;
import com.garmin.monkeybrains.compiler2.ir.values.BooleanValue;
import com.garmin.monkeybrains.compiler2.ir.values.CharacterValue;
import com.garmin.monkeybrains.compiler2.ir.values.NullValue;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.StringValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.speaknoevil.CommentLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.eclipse.lsp4j.Position;

/**
 * Monkey C IR Module Visitor
 */
public class ModuleVisitor extends IrBaseVisitor<Type> {

    /**
     * Shared registry that receives every definition this visitor builds and answers lookups by
     * NamespaceId, including definitions made while visiting earlier files.
     */
    private final Namespace mNamespace;
    /**
     * Tracks using, import and superclass scopes for name resolution; each top level, module and
     * class visit brackets its statements with enterScope and exitScope.
     */
    private final UsingManager mUsingManager;
    private final CompilerContext mContext;
    /**
     * Name segments from the root "$" down to the module or class being visited; NamespaceId.get
     * turns it into the current id, so visiting class Foo inside module Bar gives the segments $,
     * Bar, Foo.
     */
    private final Stack<String> mCurrentModule;
    /**
     * Runs parallel to mCurrentModule: the top is the superclass id of the innermost class, or
     * null inside a module or at the top level.
     */
    private final Stack<NamespaceId> mCurrentExtends;
    /**
     * Scope properties that the statements under the current position inherit; each statement
     * visit pushes a merged frame, and addValueProperties copies the top frame into every value it
     * touches.
     */
    private final Stack<Properties> mCurrentModuleProps;
    /**
     * Collects background and glance tags seen on members; when a module definition ends, its
     * frame tags the module itself and is merged into the enclosing frame, so the tags climb to
     * every enclosing module.
     */
    private final Stack<Properties> mCurrentMemberProps;
    /**
     * Class scope properties computed ahead of time for nested classes by getClassScopeProperties,
     * keyed by class id; visitClassDefinition removes its entry so it is used once.
     */
    private final HashMap<NamespaceId, Properties> mClassProps;
    /**
     * Application scopes the build supports; a background or glance annotation for a scope missing
     * here is removed from the value with a warning.
     */
    private final Set<Compiler2.ApplicationScope> mProjectScopes;
    /**
     * For each scope, the ids of values annotated with it; addValueProperties adds ids and creates
     * the set on first use, and the map comes from the analyzer context.
     */
    private final Map<Compiler2.ApplicationScope, Set<NamespaceId>> mProjectScopesMap;
    private final Compiler2.BuildType mBuildType;
    private final AppTypeManager.AppType mAppType;
    private final Device mDevice;
    private final ConnectIQVersion mDeviceVersion;
    private final PropertiesHandler mPropertiesHandler;
    /**
     * Passed to each FunctionVisitor context, where function bodies and enum initializers are
     * parsed.
     */
    private final boolean mWarnSymbolInvalid;
    /**
     * When false and a device is set, addValueProperties strips extendedCode with a warning; when
     * true, extendedCode on enums, variables and constants draws an "ignored" warning instead.
     */
    private final boolean mSupportsCodePaging;
    /**
     * Annotations listed in the barrel manifest; checkBarrelAnnotations compares top-level module
     * annotations against this list.
     */
    private final List<String> mBarrelAnnotations;
    /**
     * Root id of the barrel being built; when non-null, classes, modules and functions outside it
     * and outside Toybox are errors.
     */
    private final NamespaceId mBarrelId;
    /**
     * True only for language server builds given API MIR input; then each class and module member
     * gets its source position recorded.
     */
    private final boolean mAddApiMirLocations;
    private final DebugInfo mDebugInfo;

    private FileInfo mCurFileInfo;
    /**
     * Next implicit enum value: set to 0 at the start of each enum, incremented for each member
     * without an initializer, and reset to an integer initializer plus one, so enum {A, B = 5, C}
     * gives 0, 5 and 6.
     */
    private int mEnumValue;

    /**
     * Builds the parameter list in declaration order, giving untyped parameters the Any type; a
     * signature with no parameters yields an empty list, and a parameter without a name throws
     * CompilerException with the whole signature text.
     */
    public static List<NameTypePair> getArgumentTypes(IrParser.FunctionSignatureContext funCtx, TypeVisitor typeVisitor) {
        List<NameTypePair> args = new ArrayList<NameTypePair>();
        if (funCtx.nameTypePair() != null) {
            for (IrParser.NameTypePairContext arg : funCtx.nameTypePair()) {
                String name = null;
                if (arg.argName != null) {
                    name = arg.argName.getText();
                } else {
                    throw new CompilerException("Cannot parse unsupported name type pair '" + funCtx.getText() + "'.");
                }
                Type type = new Any();
                if (arg.argType != null) {
                    type = typeVisitor.visitTypedef(arg.argType);
                }
                NameTypePair pair = new NameTypePair(name, type);
                args.add(pair);
            }
        }
        return args;
    }

    /**
     * A signature without a declared return type gets Any, so callers never receive null.
     */
    public static Type getReturnType(IrParser.FunctionSignatureContext funCtx, TypeVisitor typeVisitor) {
        Type returnType = new Any();
        if (funCtx.typedef() != null) {
            returnType = typeVisitor.visitTypedef(funCtx.typedef());
        }
        return returnType;
    }

    /**
     * Copies build settings from the analyzer context and seeds each stack with one root frame
     * ("$", a null superclass, empty property sets), so peeks succeed before visitTopLevel runs.
     */
    public ModuleVisitor(SemanticAnalyzerContext context, PropertiesHandler handler, boolean isApiMir) {
        mNamespace = context.getNamespace();
        mUsingManager = new UsingManager(mNamespace, context.getCompilerContext(), context.getNamespaceBuilder(), context.getBarrelDependencies());
        mContext = context.getCompilerContext();
        mBuildType = mContext.getBuildType();
        mAppType = context.getAppType();
        mWarnSymbolInvalid = context.warnSymbolInvalid();
        mSupportsCodePaging = context.supportsCodePaging();
        mBarrelAnnotations = context.getBarrelAnnotations();
        mBarrelId = context.getBarrelId();
        mDebugInfo = context.getDebugInfo();
        mProjectScopes = context.getProjectScopes();
        mProjectScopesMap = context.getScopeNamespaceIds();
        mPropertiesHandler = handler;
        mDevice = mContext.getDevice();
        // The device's Connect IQ version for the configured part number; null when there is no
        // device.
        mDeviceVersion = (mDevice != null) ? mDevice.getConnectIQVersion(mContext.getPartNumber()) : null;
        mCurrentModule = new Stack<String>();
        mCurrentModule.push("$");
        mCurrentExtends = new Stack<NamespaceId>();
        mCurrentExtends.push(null);
        mCurrentModuleProps = new Stack<Properties>();
        mCurrentModuleProps.push(new Properties());
        mCurrentMemberProps = new Stack<Properties>();
        mCurrentMemberProps.push(new Properties());
        mClassProps = new HashMap<NamespaceId, Properties>();
        mCurFileInfo = new FileInfo("Unknown", -1);
        // API MIR positions are only recorded for language server builds, whatever isApiMir says
        // for other build types.
        mAddApiMirLocations = (mBuildType == Compiler2.BuildType.LANGUAGE_SERVER) ? isApiMir : false;        
    }

    /**
     * The current id is built from every segment on mCurrentModule, so it changes with each push
     * and pop.
     */
    private NamespaceId getCurrentNamespaceId() {
        return NamespaceId.get(mCurrentModule);
    }

    /**
     * Gives only the last segment of the superclass id, such as "View" for an id ending in View;
     * returns null inside modules or at the top level.
     */
    private String getCurrentExtendsName() {
        NamespaceId id = mCurrentExtends.peek();
        if (id != null) {
            return id.getLastModule();
        }
        return null;
    }

    /**
     * Resolves a possibly relative module name against the current namespace and the active using
     * statements, reporting at the current file position.
     */
    private NamespaceId resolveNamespaceId(String moduleId) {
        return mUsingManager.find(getCurrentNamespaceId(), moduleId, mCurFileInfo);
    }

    /**
     * Turns a literal from a variable or constant declaration into a PrimitiveValue. A bad number
     * is reported as an error and replaced by 0 so analysis can continue; anything that is not a
     * known literal kind throws.
     */
    private PrimitiveValue parseValue(IrParser.ValueContext context) {
        if (context.number() != null) {
            try {
                return Utils.parseNumberValue(context.number());
            } catch (NumberFormatException ex) {
                mContext.addError(mCurFileInfo, ex.getMessage());
                return new NumberValue(0);
            }
        } else if (context.bool() != null) {
            return new BooleanValue(Boolean.parseBoolean(context.bool().getText()));
        } else if (context.symbol() != null) {
            return new SymbolValue(context.symbol().keywordName().getText(), true);
        } else if (context.string() != null) {
            // The token text still holds its surrounding quote characters, so size and
            // null-character diagnostics run on the raw text before the quotes are cut off.
            String value = context.getText();
            Stringdef.StringDiagnostics diagnostics = Stringdef.generateStringDiagnostics(value);
            if (diagnostics.exceedsSizeLimit()) {
                mContext.addError(mCurFileInfo, Stringdef.STRING_SIZE_ERROR);
            }
            if (diagnostics.truncatedByNullTerminator()) {
                mContext.addWarning(mCurFileInfo, "String truncated by null character.");
            }
            // Drops the first and last character, the quotes, so a literal written as "abc" with
            // its quotes is stored as abc.
            return new StringValue(value.substring(1, value.length() - 1));
        } else if (context.character() != null) {
            String value = context.getText();
            // The quotes are cut the same way before Utils.extractCharFromString reads the
            // character.
            return new CharacterValue(Utils.extractCharFromString(value.substring(1, value.length() - 1)));
        } else if (context.nullValue() != null) {
            return new NullValue();
        } else {
            throw new CompilerException("Cannot parse primitive value '" + context.getText() + "'.");
        }
    }

    /**
     * Merges annotation properties into the value's own Properties and returns the same value. The
     * statement's props go in first and the enclosing scope frame second, so the scope wins on any
     * shared key. Afterwards extendedCode and the background and glance scopes are filtered. A
     * type with no Properties object throws.
     */
    private Type addValueProperties(Properties props, Type parent) {
        Properties valueProperties = parent.getProperties();
        if (valueProperties == null) {
            throw new CompilerException("Attempting to set properties on invalid type '" + com.garmin.monkeybrains.compiler2.Utils.getTypeName(parent) + "'.");
        }
        // Repeated definitions build a list of name,file entries joined by ";" in the incoming
        // props: an existing entry A,f1 plus a new entry B from file f2 becomes A,f1;B,f2. The
        // passed-in props are changed in place.
        if (props.containsKey("@symbol_moduledef")) {
            String propWithFile = props.getProperty("@symbol_moduledef") + "," + props.getProperty("@file");
            if (valueProperties.containsKey("@symbol_moduledef")) {
                props.put("@symbol_moduledef", valueProperties.getProperty("@symbol_moduledef") + ";" + propWithFile);
            } else {
                props.put("@symbol_moduledef", propWithFile);
            }
        }
        valueProperties.putAll(props);
        valueProperties.putAll(mCurrentModuleProps.peek());
        // extendedCode is dropped with a warning naming the device when code paging is
        // unsupported; the next check removes it from any value that is neither a Moduledef nor a
        // Functiondef.
        if (valueProperties.containsKey("extendedCode") && mDevice != null && !mSupportsCodePaging) {
            String message = "Extended code space is not supported for device '%s'. The (:%s) annotation will be ignored.";
            mContext.addWarning(String.format(message, mDevice.getId(), "extendedCode"));
            valueProperties.remove("extendedCode");
        }
        // The extendedCode annotation is only kept on modules, classes and functions.
        if (!(parent instanceof Moduledef) && !(parent instanceof Functiondef)) {
            valueProperties.remove("extendedCode");
        }

        // Check if this object applies to any of the project scopes
        // Background scope
        if (!mProjectScopes.contains(Compiler2.ApplicationScope.BACKGROUND)) {
            if (valueProperties.remove("background") != null) {
                String message = "Background applications are not supported on device '%s' with minimum API Level %s. The (:%s) annotation will be ignored.";
                message = String.format(message, mDevice.getId(), mDeviceVersion.toString(), "background");
                mContext.addWarning(mCurFileInfo, message);
            }
        } else if (valueProperties.containsKey("background")){
            Set<NamespaceId> value = mProjectScopesMap.get(Compiler2.ApplicationScope.BACKGROUND);
            if (value == null) {
                value = new HashSet<NamespaceId>();
            }
            value.add(parent.getId());
            mProjectScopesMap.put(Compiler2.ApplicationScope.BACKGROUND, value);
        }
        // Glance scope
        if (!mProjectScopes.contains(Compiler2.ApplicationScope.GLANCE)) {
            if (valueProperties.remove("glance") != null) {
                String message = null;
                if (mAppType != null && mAppType != AppTypeManager.AppType.BARREL) {
                    message = "Glance applications are not supported for app type '%s' on device '%s' with minimum API Level %s. The (:%s) annotation will be ignored.";
                    message = String.format(message, mAppType.getXmlAppType(), mDevice.getId(), mDeviceVersion.toString(), "glance");
                } else {
                    message = "Glance applications are not supported on device '%s' with minimum API Level %s. The (:%s) annotation will be ignored.";
                    message = String.format(message, mDevice.getId(), mDeviceVersion.toString(), "glance");
                }
                mContext.addWarning(mCurFileInfo, message);
            }
        } else if (valueProperties.containsKey("glance")) {
            Set<NamespaceId> value = mProjectScopesMap.get(Compiler2.ApplicationScope.GLANCE);
            if (value == null) {
                value = new HashSet<NamespaceId>();
            }
            value.add(parent.getId());
            mProjectScopesMap.put(Compiler2.ApplicationScope.GLANCE, value);
        }

        return parent;
    }

    /**
     * Merges the enum-wide props and the member's own props into an enum value, then decides the
     * hidden, Spotify-hidden and completion flags. The flags are read from the inputs before
     * merging, because addValueProperties may rewrite entries in props.
     */
    private Type addEnumValueProperties(Properties props, Properties enumProps, Type parent, String id) {
        boolean isHidden = mPropertiesHandler.isHidden(enumProps);
        boolean isHiddenSpotify = mPropertiesHandler.isHiddenSpotify(enumProps);
        boolean suggestCompletion = PropertiesHandler.suggestCompletion(enumProps);
        boolean isHiddenEnum = mPropertiesHandler.isEnumHidden(props, id);
        boolean isHiddenSpotifyEnum = mPropertiesHandler.isHiddenSpotifyEnum(props, id);
        boolean suggestCompletionEnum = PropertiesHandler.suggestCompletion(props);
        
        // Enum-wide props go in first and member props second, so a member's own annotation
        // overrides the enum's on a shared key; each call also reapplies the scope frame.
        parent = addValueProperties(props, parent);
        parent = addValueProperties(enumProps, parent);
        
        Properties properties = parent.getProperties();
        // seeNoEvil is set when the enum or this member is hidden, or when the merged result is
        // hidden though the enum-wide props are not, such as hiding inherited from the scope.
        // Otherwise API builds remove it.
        if (isHidden || isHiddenEnum) {
            properties.put("seeNoEvil", "true");
        } else if (mPropertiesHandler.isHidden(properties) && !mPropertiesHandler.isHidden(props)) {
            properties.put("seeNoEvil", "true");
        }  else if (mBuildType.isApiBuild()) {
            properties.remove("seeNoEvil");
        }
        // Same three-way rule for the Spotify hiding flag.
        if (isHiddenSpotify || isHiddenSpotifyEnum) {
            properties.put("hideSpotifyApi", "true");
        } else if (mPropertiesHandler.isHiddenSpotify(properties) && !mPropertiesHandler.isHiddenSpotify(props)) {
            properties.put("hideSpotifyApi", "true");
        } else if (mBuildType.isApiBuild()) {
            properties.remove("hideSpotifyApi");
        }
        // Completion is turned off when the enum props or the member props disable it, or when the
        // merged props disable it while the member props allow it.
        if (!suggestCompletion || !suggestCompletionEnum || (!PropertiesHandler.suggestCompletion(properties) && suggestCompletionEnum)) {
            properties.put("languageServer", "do_not_complete");
        }
        
        return parent;
    }

    private void buildFileInfo(Properties props) {
        FileInfo info = getFileInfo(props);
        if (info != null) {
            mCurFileInfo = info;
        }
    }

    private FileInfo getFileInfo(Properties props) {
        if (props.containsKey("@file")) {
            String file = props.getProperty("@file", "Unknown");
            String line = props.getProperty("@line", "-1");
            return new FileInfo(file, Integer.parseInt(line));
        }
        return null;
    }

    /**
     * Applies a visibility keyword to a definition: an unknown keyword throws, a non-public
     * keyword on a Classdef is warned about and ignored, and every other case sets the visibility.
     */
    private void visitClassVisibilityLevels(IrParser.ClassVisibilityLevelsContext ctx, Valuedef parent) {
        String visibilityString = ctx.getText();
        Valuedef.Visibility visibility = Valuedef.Visibility.getVisiblity(visibilityString);
        if (visibility == null) {
            throw new CompilerException("Cannot parse unsupported visibility level '" + visibilityString + "'.");
        } else if (visibility != Valuedef.Visibility.PUBLIC && parent instanceof Classdef) {
            String warning = String.format("Classes are always public. The '%s' keyword will be ignored.", visibility.toString());
            mContext.addWarning(mCurFileInfo, warning);
        } else {
            parent.setVisibility(visibility);
        }
    }

    /**
     * Parses an enum initializer with a FunctionVisitor so literals are read the same way as in
     * function bodies. Only Integer-valued numbers move mEnumValue to value plus one; other number
     * kinds leave the counter alone. A symbol that does not parse to a SymbolValue yields null.
     */
    private PrimitiveValue parseEnumValue(IrParser.EnumValueContext ctx) {
        PrimitiveValue initialValue = null;
        BaseNode node = null;

        // The visitor context uses the current namespace id and superclass name, so symbol
        // initializers resolve in the scope where the enum is declared.
        FunctionVisitor.FunctionVisitorContext fctx = new FunctionVisitor.FunctionVisitorContext(mContext, mNamespace, getCurrentNamespaceId(), getCurrentExtendsName(), mUsingManager, mWarnSymbolInvalid, mDebugInfo);
        FunctionVisitor fv = new FunctionVisitor(fctx);

        if (ctx.bool() != null) {
            node = fv.visitBool(ctx.bool());
            initialValue = (BooleanValue) node;
        } else if (ctx.number() != null) {
            node = fv.visitNumber(ctx.number());
            NumberValue nv = (NumberValue) node;
            initialValue = nv;
            // With B = 5 the next implicit member gets 6; a non-Integer value such as a Long would
            // not change the counter.
            if (nv.getValue() instanceof Integer) {
                mEnumValue = ((NumberValue) initialValue).getValue().intValue() + 1;
            }
        } else if (ctx.string() != null) {
            node = fv.visitString(ctx.string());
            initialValue = (StringValue) node;
        } else if (ctx.character() != null) {
            node = fv.visitCharacter(ctx.character());
            initialValue = (CharacterValue) node;
        } else if (ctx.symbol() != null) {
            node = fv.visitSymbol(ctx.symbol());
            if (node instanceof SymbolValue) {
                ((SymbolValue) node).setConstant(true);
                initialValue = (SymbolValue) node;
            }
        } else if (ctx.nullValue() != null) {
            node = fv.visitNullValue(ctx.nullValue());
            initialValue = (NullValue) node;
        } else {
            throw new CompilerException("Cannot parse unsupported enum value '" + ctx.getText() + "'.");
        }
        
        return initialValue;
    }

    /**
     * Turns each documentation comment token into a trimmed CommentLine with indent 0; a null or
     * empty token list gives an empty list.
     */
    private List<CommentLine> getDocumentation(List<TerminalNode> comments) {
        List<CommentLine> lines = new ArrayList<CommentLine>();
        if (comments != null && comments.size() > 0) {
            for (TerminalNode token : comments) {
                lines.add(new CommentLine(0, token.getText().trim()));
            }
        }
        return lines;
    }

    /**
     * Keeps background and glance only when the project supports that scope, storing each as
     * "true" whatever its original value.
     */
    private Properties getAppScopeProperties(Properties properties) {
        Properties scopeProps = new Properties();
        if (properties.containsKey("background") && 
            mProjectScopes.contains(Compiler2.ApplicationScope.BACKGROUND)) {
            scopeProps.put("background", "true");
        }
        if (properties.containsKey("glance") && 
            mProjectScopes.contains(Compiler2.ApplicationScope.GLANCE)) {
            scopeProps.put("glance", "true");
        }
        return scopeProps;
    }

    /**
     * Adds the scope-disabling flags to the app scope set; the two version-limited flags keep
     * their original values.
     */
    private Properties getScopeProperties(Properties properties) {
        Properties scopeProps = getAppScopeProperties(properties);
        if (properties.containsKey("disableBackground")) {
            scopeProps.put("disableBackground", "true");
        }
        if (properties.containsKey("disableBackgroundBeforeVersion")) {
            scopeProps.put("disableBackgroundBeforeVersion", 
                           properties.get("disableBackgroundBeforeVersion"));
        }
        if (properties.containsKey("disableGlance")) {
            scopeProps.put("disableGlance", "true");
        }
        if (properties.containsKey("disableGlanceBeforeVersion")) {
            scopeProps.put("disableGlanceBeforeVersion", 
                           properties.get("disableGlanceBeforeVersion"));
        }
        return scopeProps;
    }

    /**
     * Builds the complete set of properties that nested statements inherit: scope flags, check
     * toggles, typecheck, seeNoEvil, extendedCode, the language server flag, and every key
     * starting with "has".
     */
    private Properties getStatementProperties(Properties properties) {
        Properties scopeProps = getScopeProperties(properties);
        if (properties.containsKey("disableBackgroundCheck")) {
            scopeProps.put("disableBackgroundCheck", "true");
        }
        if (properties.containsKey("disableGlanceCheck")) {
            scopeProps.put("disableGlanceCheck", "true");
        }
        if (properties.containsKey("typecheck")) {
            scopeProps.put("typecheck", properties.get("typecheck"));
        }
        if (properties.containsKey("seeNoEvil")) {
            scopeProps.put("seeNoEvil", properties.get("seeNoEvil"));
        }
        if (properties.containsKey("extendedCode")) {
            scopeProps.put("extendedCode", "true");
        }
        if (properties.containsKey("languageServer")) {
            scopeProps.put("languageServer", properties.get("languageServer"));
        }
        // Any key starting with "has" is copied as "true", so a key hasFoo with any value is
        // inherited as hasFoo=true.
        for (Object key : properties.keySet()) {
            if (key instanceof String) {
                String value = (String) key;
                if (value.startsWith("has")) {
                    scopeProps.put(key, "true");
                }
            }
        }
        return scopeProps;
    }

    /**
     * Collects scope properties for a class statement, and recursively for every statement of a
     * nested class, so an annotation deep inside a class reaches its outer classes. Each nested
     * class's union is cached in mClassProps under its id. The push and pop around the recursion
     * are needed only to compute that id.
     */
    private Properties getClassScopeProperties(IrParser.ClassStatementsContext statement) {
        Properties properties = PropertiesHandler.buildProperties(statement.properties());
        Properties scopeProps = getScopeProperties(properties);

        IrParser.ClassStatementContext stmtCtx = statement.classStatement();
        if (stmtCtx.classDefinition() != null) {
            IrParser.ClassDefinitionContext classCtx = stmtCtx.classDefinition();
            mCurrentModule.push(classCtx.classname.getText());

            Properties classProps = new Properties();
            for (IrParser.ClassStatementsContext classStatement : classCtx.classStatements()) {
                Properties props = getClassScopeProperties(classStatement);
                classProps.putAll(props);
            }
            mClassProps.put(getCurrentNamespaceId(), classProps);

            mCurrentModule.pop();

            scopeProps.putAll(classProps);
        }

        return scopeProps;
    }

    /**
     * Check to see if the top level module annotations conform to the supported annotations in the barrel manifest file.
     *  
     * @param parentId Parent namespace where the top Level module needs to be added under.
     * @param moduleName The name of the top level module.
     * @param properties The annotation/list of properties for the top Level module.
     * @param fileInfo The file / line information for the top level module declaration.
     */
    private void checkBarrelAnnotations(NamespaceId parentId, String moduleName, Properties properties, FileInfo fileInfo) {
        // The check runs only when a barrel id and a non-empty manifest list exist and the parent
        // lies inside the barrel.
        if ((mBarrelId != null) && parentId.startsWith(mBarrelId) && mBarrelAnnotations != null && !mBarrelAnnotations.isEmpty()) {
            List<String> annotations = PropertiesHandler.getAnnotations(properties);
            // An unannotated module is warned about only when it sits directly under the barrel
            // root and is not the Rez module.
            if (annotations.isEmpty()) {
                if (parentId.equals(mBarrelId) && !moduleName.equals(NamespaceId.REZ.getLastModule())) {
                    mContext.addWarning(fileInfo, String.format("Top level module '%s' is not decorated with an annotation despite supported annotations being specified in the manifest file.", NamespaceId.get(parentId, moduleName)));
                }
            } else if (!annotations.removeAll(mBarrelAnnotations)) {
                Collections.sort(annotations);
                // Builds a sorted, space-separated list: annotations glance and background are
                // shown as (:background :glance).
                StringBuilder annotationStr = new StringBuilder("(");
                for (String annotation : annotations) {
                    if (annotationStr.length() > 1) {
                        annotationStr.append(" ");
                    }
                    annotationStr.append(":").append(annotation);
                }
                annotationStr.append(")");
                String message = "The annotation '%s' is defined for '%s' but is not indicated as a supported annotation in the manifest file.";
                if (annotations.size() > 1) {
                    message = "The annotations '%s' are defined for '%s' but none of them are indicated as supported annotations in the manifest file.";
                }
                mContext.addWarning(fileInfo, String.format(message, annotationStr.toString(), NamespaceId.get(parentId, moduleName)));
            }
        }
    }

    /**
     * Validate that all identifiers belong to the barrel namespace if a barrel has been specified.
     * Toybox identifiers are exempt.
     * 
     * @param curId The current namespace id of the identifier being verified.
     * @param name The name of the identifier being validated.
     * @param objectType A string representing the entity type of the object (class, module, function, etc.).
     */
    private void checkBarrelNamespace(NamespaceId curId, String name, String objectType) {
        // Reports an error when a barrel is being built and the id is neither under the barrel
        // root nor under Toybox.
        if ((mBarrelId != null) && !curId.startsWith(NamespaceId.TOYBOX) && !curId.startsWith(mBarrelId)) {
            mContext.addError(mCurFileInfo, String.format("%s '%s' does not belong to the Monkey Barrel namespace '%s'.", objectType, name, mBarrelId.getLastModule()));
        }
    }

    /**
     * Warn the user if a namespace identifier has a name that matches one of it's parent's names. This check is
     * only done for non-toybox scenarios.
     * 
     * @param curId The current namespace id of the identifier being verified.
     * @param objectType A string representing the entity type of the object (class, module, function, etc.).
     */
    private void checkAmbiguousName(NamespaceId curId, String objectType) {
        // Warn the user if a namespace identifier has a name that matches one of it's parent's names.
        Stack<String> currentModule = (Stack<String>) mCurrentModule.clone();
        // The clone is popped so mCurrentModule is not disturbed; the first pop takes the name
        // just pushed, and the loop compares it with each ancestor segment. Segments $, A, B, A
        // warn about A.
        String name = currentModule.pop();
        // API builds, Toybox ids and the name "globals" are not checked; at most one warning is
        // issued per name.
        if (!mBuildType.isApiBuild() && !(curId.startsWith(NamespaceId.TOYBOX)) && !name.equals("globals")) {
            while (!currentModule.empty()) {
                if (name.equals(currentModule.pop())) {
                    mContext.addWarning(mCurFileInfo, objectType + " '" + name + "' shares the same name as a parent module/class.");
                    break;
                }
            }
        }
    }

    /**
     * Processes one annotated statement inside a module body. It pushes the statement's scope
     * frame, builds the definition through visitModuleStatement, then registers it: enums and type
     * declarations go to the namespace and the module's lexical types, other definitions become
     * members or initializers, and excluded ones are recorded as exclusions.
     */
    @Override
    public Type visitModuleStatements(IrParser.ModuleStatementsContext statement) {
        NamespaceId curId = getCurrentNamespaceId();
        Type modType = mNamespace.find(curId);
        Properties properties = PropertiesHandler.buildProperties(statement.properties());
        boolean extendedCode = properties.containsKey("extendedCode");
        buildFileInfo(properties);
        // Background and glance tags of this statement go into the member frame, so the enclosing
        // module definition is tagged when any of its members is.
        Properties scopeProps = getAppScopeProperties(properties);
        mCurrentMemberProps.peek().putAll(scopeProps);
        // The statement's own properties are merged with the enclosing frame, and the enclosing
        // values overwrite the statement's on shared keys; this frame stays on the stack while
        // nested definitions are visited and is popped once the statement is done.
        scopeProps = getStatementProperties(properties);
        scopeProps.putAll(mCurrentModuleProps.peek());
        mCurrentModuleProps.push(scopeProps);
        Moduledef destModule = null;
        if (modType instanceof Moduledef) {
            destModule = (Moduledef) modType;

            IrParser.ModuleStatementContext moduleCtx = statement.moduleStatement();
            if (moduleCtx != null) {
                if (moduleCtx.enumdef() != null) {
                    if (!mPropertiesHandler.isExcluded(properties)) {
                        EnumType enumType = null;
                        IrParser.EnumdefContext enumCtx = moduleCtx.enumdef();
                        if (enumCtx.id != null) {
                            String enumName = enumCtx.id.getText();
                            NamespaceId name = NamespaceId.get(curId, enumName);
                            // When a temporary type is registered at this id, it is removed and
                            // reused if it is an EnumType; otherwise a new EnumType is made.
                            Type tempEnum = mNamespace.removeTemporaryType(name);
                            if (tempEnum instanceof EnumType) {
                                enumType = (EnumType) tempEnum;
                            } else {
                                enumType = new EnumType();
                            }
                            enumType.setId(name);
                            // addType fails on a duplicate id; the error is skipped for Toybox
                            // enums, and only a successful addition puts the enum in the module's
                            // lexical types with its documentation.
                            if (!mNamespace.addType(name, enumType, mCurFileInfo) && !enumType.getId().startsWith(NamespaceId.TOYBOX)) {
                                Namespace.TypeContext typeCtx = mNamespace.getTypeContext(name);
                                mContext.addError(mCurFileInfo, "Redefinition of '" + enumName + "' in '" + destModule.getId() + "'. Previous definition at " + typeCtx.getFileLine() + ".");
                            } else {
                                Namespace.TypeContext typeCtx = mNamespace.getTypeContext(name);
                                if (typeCtx != null) {
                                    Valuedef value = typeCtx.getValuedef();
                                    destModule.addLexicalType(value);
                                    if (statement.comments != null) {
                                        value.setDocumentation(getDocumentation(statement.DOXYCOMMENT()));
                                    }
                                }
                            }
                        }
                        // Implicit numbering restarts at 0 for every enum.
                        mEnumValue = 0;
                        List<Type> enumValueTypes = new ArrayList<Type>();
                        for (IrParser.EnumDeclarationContext def : enumCtx.enumDeclaration()) {
                            String name = def.name().getText();
                            Properties enumProperties = PropertiesHandler.buildProperties(def.properties());
                            // Once the enum or any member carries extendedCode, the flag stays set
                            // for the rest of the enum.
                            extendedCode = extendedCode ? extendedCode : enumProperties.containsKey("extendedCode");

                            // Check if we need to exclude this member
                            if (!(mPropertiesHandler.isEnumExcluded(properties, name) || mPropertiesHandler.isExcluded(enumProperties))) {
                                boolean hasInitializer = def.initializer != null;
                                PrimitiveValue initialValue = null;
                                Type valueType = null;
                                // An equals sign with no parsed initializer gives a null value of
                                // type Any, and that type is not added to the enum's value types.
                                if ((def.EQUALS() != null) && !hasInitializer) {
                                    valueType = new Any();
                                } else {
                                    if (hasInitializer) {
                                        initialValue = parseEnumValue(def.initializer);
                                    } else {
                                        // Members without an initializer take the counter and
                                        // advance it, so A, B gives 0 and 1.
                                        initialValue = new NumberValue(mEnumValue++);
                                    }
                                    // The member's type comes from its value: an object instance
                                    // of the value's type id, NullType for null, else Any. Each
                                    // distinct type is collected once, with equality decided by
                                    // Type.equals.
                                    NamespaceId typeId = TypeUtils.getTypeFromValue(initialValue);
                                    if (typeId != null) {
                                        valueType = new ObjectInstance(typeId);
                                    } else if (initialValue instanceof NullValue) {
                                        valueType = new NullType();
                                    } else {
                                        valueType = new Any();
                                    }
                                    if (!enumValueTypes.contains(valueType)) {
                                        enumValueTypes.add(valueType);
                                    }
                                }
                                // The enum value is a constant Variabledef tied to enumType, which
                                // is null when the enum has no name.
                                Variabledef enumVal = new Variabledef(initialValue, true, valueType, enumType);
                                enumVal.setId(NamespaceId.get(curId, name));
                                if (def.comments != null) {
                                    enumVal.setDocumentation(getDocumentation(def.DOXYCOMMENT()));
                                }
                                // The return value is not needed because enumVal is changed in
                                // place.
                                addEnumValueProperties(properties, enumProperties, enumVal, name);
                                // A member name already defined in the module is reported with the
                                // location of the earlier definition.
                                if (!destModule.addMember(name, enumVal, mCurFileInfo)) {
                                    Moduledef.MemberContext memberCtx = destModule.getMemberContext(name);
                                    mContext.addError(mCurFileInfo, "Redefinition of '" + name + "' in '" + destModule.getId() + "'. Previous definition at " + memberCtx.getFileLine() + ".");
                                }
                            } else {
                                mNamespace.addExcluded(NamespaceId.get(curId, name), Namespace.ExcludedType.FIELD, getFileInfo(enumProperties));
                            }
                        }
                        // One distinct value type becomes the enum's value type and several become
                        // a PolyType. With no typed members the value type is left unset. The
                        // enum's properties are merged only for named enums.
                        if (enumType != null) {
                            if (enumValueTypes.size() == 1) {
                                enumType.setValueType(enumValueTypes.get(0));
                            } else if (enumValueTypes.size() > 1) {
                                enumType.setValueType(new PolyType(NamespaceId.UNKNOWN, enumValueTypes));
                            }
                            addValueProperties(properties, enumType);
                        }

                        // extendedCode is not honoured on enums, so a warning is issued when the
                        // device would otherwise support it.
                        if (extendedCode && mSupportsCodePaging) {
                            String message = "The (:%s) annotation is only valid on module, class, and function statements. It will be ignored.";
                            mContext.addWarning(mCurFileInfo, String.format(message, "extendedCode"));
                        }
                    } else {
                        // An excluded enum records every member as a FIELD exclusion using that
                        // member's own file position.
                        for (IrParser.EnumDeclarationContext def : moduleCtx.enumdef().enumDeclaration()) {
                            String name = def.name().getText();
                            Properties enumProperties = PropertiesHandler.buildProperties(def.properties());
                            mNamespace.addExcluded(NamespaceId.get(curId, name), Namespace.ExcludedType.FIELD, getFileInfo(enumProperties));
                        }
                    }
                } else if ((moduleCtx.usingdef() != null) || (moduleCtx.aliasdef() != null) || (moduleCtx.importdef() != null)) {
                    // using, alias and import statements only change name resolution state;
                    // nothing is added as a member.
                    visitModuleStatement(moduleCtx);
                } else if (moduleCtx.typedecl() != null) {
                    // The type declaration is built by TypeVisitor, given its id here and, when
                    // the namespace has a context for that id, added to the module's lexical
                    // types.
                    if (!mPropertiesHandler.isExcluded(properties)) {
                        Type value = visitModuleStatement(moduleCtx);
                        String name = moduleCtx.typedecl().name().getText();
                        NamespaceId typeId = NamespaceId.get(curId, name);
                        value.setId(typeId);
                        addValueProperties(properties, value);
                        Namespace.TypeContext typeCtx = mNamespace.getTypeContext(typeId);
                        if (typeCtx != null) {
                            Valuedef typeValue = typeCtx.getValuedef();
                            destModule.addLexicalType(typeValue);
                            if (statement.comments != null) {
                                typeValue.setDocumentation(getDocumentation(statement.DOXYCOMMENT()));
                            }
                        }
                    } else {
                        String name = moduleCtx.typedecl().name().getText();
                        mNamespace.addExcluded(NamespaceId.get(curId, name), Namespace.ExcludedType.TYPE, mCurFileInfo);
                    }
                } else {
                    // Excluded classes are dropped, except the class whose id equals
                    // NamespaceId.RESOURCEID, which is always kept.
                    boolean isExcluded = mPropertiesHandler.isExcluded(properties);
                    if (isExcluded && moduleCtx.classDefinition() != null) {
                        String className = moduleCtx.classDefinition().name().getText(); 
                        if (NamespaceId.get(curId, className).equals(NamespaceId.RESOURCEID)) {
                            isExcluded = false;
                        }
                    }

                    if (!isExcluded) {
                        // The position is captured before visiting, because nested statements can
                        // move mCurFileInfo; errors and barrel checks for this statement use the
                        // captured location.
                        FileInfo fileInfo = mCurFileInfo;
                        Type value = visitModuleStatement(moduleCtx);
                        
                        if (value != null) {
                            String name = null;
                            if (moduleCtx.moduleDefinition() != null) {
                                name = moduleCtx.moduleDefinition().modulename.getText();
                                if (mPropertiesHandler.isPrimitiveObject(properties)) {
                                    mNamespace.addPrimitiveObject(value);
                                }
                                // Only module definitions are checked against the barrel manifest
                                // annotations.
                                checkBarrelAnnotations(curId, name, properties, fileInfo);
                            } else if (moduleCtx.classDefinition() != null) {
                                name = moduleCtx.classDefinition().classname.getText();
                                if (mPropertiesHandler.isPrimitiveObject(properties)) {
                                    mNamespace.addPrimitiveObject(value);
                                }
                            } else if (moduleCtx.varDefinition() != null) {
                                name = moduleCtx.varDefinition().vname.getText();
                                if (extendedCode && mSupportsCodePaging) {
                                    String message = "The (:%s) annotation is only valid on module, class, and function statements. It will be ignored.";
                                    mContext.addWarning(mCurFileInfo, String.format(message, "extendedCode"));
                                }
                            } else if (moduleCtx.constDefinition() != null) {
                                name = moduleCtx.constDefinition().cname.getText();
                                if (extendedCode && mSupportsCodePaging) {
                                    String message = "The (:%s) annotation is only valid on module, class, and function statements. It will be ignored.";
                                    mContext.addWarning(mCurFileInfo, String.format(message, "extendedCode"));
                                }
                            } else if (moduleCtx.function() != null) {
                                // Module functions are marked with false and class methods with
                                // true when function info is set.
                                name = moduleCtx.function().functionSignature().functionName.getText();
                                ((Functiondef) value).setFunctionInfo(false, name);
                            } else if (moduleCtx.initFunction() != null) {
                                // Module initializers are all named "<init>" and are added through
                                // addInitializer instead of as named members.
                                name = "<init>";
                                ((Functiondef) value).setFunctionInfo(false, name);
                            } else {
                                throw new CompilerException("Cannot parse unsupported module statement '" + moduleCtx.getText() + "'.");
                            }

                            // The id is assigned only after the nested visit, since that visit
                            // pushes its own names onto mCurrentModule.
                            value.setId(NamespaceId.get(curId, name));
                            addValueProperties(properties, value);
                            if (value instanceof Valuedef) {
                                Valuedef module = (Valuedef) value;
                                if (mAddApiMirLocations) {
                                    addMirLocation(module, moduleCtx.start);
                                }
                                if (statement.comments != null) {
                                    module.setDocumentation(getDocumentation(statement.DOXYCOMMENT()));
                                }                            
                                if (moduleCtx.initFunction() != null) {
                                    destModule.addInitializer((Functiondef) module);
                                } else {
                                    // A module may be reopened: an existing Moduledef member with
                                    // a new module definition raises no error. A module A defined
                                    // twice is accepted, while a variable A then a module A is a
                                    // redefinition error.
                                    if (!destModule.addMember(name, module, fileInfo)) {
                                        Moduledef.MemberContext memberCtx = destModule.getMemberContext(name);
                                        Valuedef member = memberCtx.getMember();
                                        if ((moduleCtx.moduleDefinition() == null) || !(member instanceof Moduledef)) {
                                            mContext.addError(fileInfo, "Redefinition of '" + name + "' in '" + destModule.getId() + "'. Previous definition at " + memberCtx.getFileLine() + ".");
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Excluded variables, constants and functions are recorded as FIELD
                        // exclusions; excluded classes and modules are not recorded here.
                        if (moduleCtx.varDefinition() != null) {
                            String name = moduleCtx.varDefinition().vname.getText();
                            mNamespace.addExcluded(NamespaceId.get(curId, name), Namespace.ExcludedType.FIELD, mCurFileInfo);
                        } else if (moduleCtx.constDefinition() != null) {
                            String name = moduleCtx.constDefinition().cname.getText();
                            mNamespace.addExcluded(NamespaceId.get(curId, name), Namespace.ExcludedType.FIELD, mCurFileInfo);
                        } else if (moduleCtx.function() != null) {
                            String name = moduleCtx.function().functionSignature().functionName.getText();
                            mNamespace.addExcluded(NamespaceId.get(curId, name), Namespace.ExcludedType.FIELD, mCurFileInfo);
                        }
                    }
                }

                // Removes the frame pushed for this statement.
                mCurrentModuleProps.pop();
            } else {
                throw new CompilerException("Cannot parse unsupported module statements '" + statement.getText() + "'.");
            }
        } else {
            // The current id does not resolve to a module or class, so the statement is reported
            // and not processed.
            mContext.addError(mCurFileInfo, "Type '" + curId + "' is not a module / class.");
        }
        
        return null;
    }

    /**
     * Processes one annotated statement inside a class body, like visitModuleStatements but with
     * class rules: static members go to the class's static table, static initializers become
     * statics initializers, visibility keywords apply, private methods get mangled symbols, and
     * members may not share the superclass's name.
     */
    @Override
    public Type visitClassStatements(IrParser.ClassStatementsContext statement) {
        NamespaceId curId = getCurrentNamespaceId();
        String superClassName = getCurrentExtendsName();
        Type modType = mNamespace.find(curId);
        // Read once and used both to pick the static member table and to build the private-method
        // symbol.
        boolean isStatic = statement.STATIC() != null;
        Properties properties = PropertiesHandler.buildProperties(statement.properties());
        boolean extendedCode = properties.containsKey("extendedCode");
        // Unlike the module version, class statements do not add to the member frame; they only
        // push their merged scope frame.
        Properties scopeProps = getStatementProperties(properties);
        scopeProps.putAll(mCurrentModuleProps.peek());
        mCurrentModuleProps.push(scopeProps);
        buildFileInfo(properties);
        Moduledef destModule = null;
        if (modType instanceof Moduledef) {
            destModule = (Moduledef)modType;

            IrParser.ClassStatementContext classCtx = statement.classStatement();
            if (classCtx != null) {
                if (classCtx.enumdef() != null) {
                    if (!mPropertiesHandler.isExcluded(properties)) {
                        EnumType enumType = null;
                        IrParser.EnumdefContext enumCtx = classCtx.enumdef();
                        if (enumCtx.id != null) {
                            String enumName = enumCtx.id.getText();
                            NamespaceId name = NamespaceId.get(curId, enumName);
                            Type tempEnum = mNamespace.removeTemporaryType(name);
                            if (tempEnum instanceof EnumType) {
                                enumType = (EnumType) tempEnum;
                            } else {
                                enumType = new EnumType();
                            }
                            enumType.setId(name);
                            // Unlike module enums, a duplicate class enum is an error even under
                            // Toybox.
                            if (!mNamespace.addType(name, enumType, mCurFileInfo)) {
                                Namespace.TypeContext typeCtx = mNamespace.getTypeContext(name);
                                mContext.addError(mCurFileInfo, "Redefinition of '" + enumName + "' in '" + destModule.getId() + "'. Previous definition at " + typeCtx.getFileLine() + ".");
                            } else {
                                Namespace.TypeContext typeCtx = mNamespace.getTypeContext(name);
                                if (typeCtx != null) {
                                    Valuedef value = typeCtx.getValuedef();
                                    destModule.addLexicalType(value);
                                    if (statement.comments != null) {
                                        value.setDocumentation(getDocumentation(statement.DOXYCOMMENT()));
                                    }
                                }
                            }
                        }
                        mEnumValue = 0;
                        List<Type> enumValueTypes = new ArrayList<Type>();
                        for (IrParser.EnumDeclarationContext def : enumCtx.enumDeclaration()) {
                            String name = def.name().getText();
                            Properties enumProperties = PropertiesHandler.buildProperties(def.properties());                            
                            extendedCode = extendedCode ? extendedCode : enumProperties.containsKey("extendedCode");

                            // Check if we need to exclude this member
                            if (!(mPropertiesHandler.isEnumExcluded(properties, name) || mPropertiesHandler.isExcluded(enumProperties))) {                            
                                boolean hasInitializer = def.initializer != null;
                                PrimitiveValue initialValue = null;
                                Type valueType = null;
                                if ((def.EQUALS() != null) && !hasInitializer) {
                                    valueType = new Any();
                                } else {
                                    if (hasInitializer) {
                                        initialValue = parseEnumValue(def.initializer);
                                    } else {
                                        initialValue = new NumberValue(mEnumValue++);
                                    }
                                    NamespaceId typeId = TypeUtils.getTypeFromValue(initialValue);
                                    if (typeId != null) {
                                        valueType = new ObjectInstance(typeId);
                                    } else if (initialValue instanceof NullValue) {
                                        valueType = new NullType();
                                    } else {
                                        valueType = new Any();
                                    }
                                    if (!enumValueTypes.contains(valueType)) {
                                        enumValueTypes.add(valueType);
                                    }
                                }
                                Variabledef enumVal = new Variabledef(initialValue, true, valueType, enumType);
                                enumVal.setId(NamespaceId.get(curId, name));
                                if (def.comments != null) {
                                    enumVal.setDocumentation(getDocumentation(def.DOXYCOMMENT()));
                                }
                                addEnumValueProperties(properties, enumProperties, enumVal, name);
                                // A visibility keyword on the statement applies to each enum value
                                // in it.
                                if (statement.visibility != null) {
                                    visitClassVisibilityLevels(statement.visibility, enumVal);
                                }
                                // A member named like the last segment of the superclass id is an
                                // error: class Foo extending a class named View cannot declare a
                                // member View.
                                if (name.equals(superClassName)) {
                                    mContext.addError(mCurFileInfo, "Member '" + name + "' in class '" + destModule.getId() + "' shares the same name as the super class.");
                                }
                                // Enum values in a class are always static members; an enum in a
                                // non-class module reaching this path is reported as an error.
                                if (destModule instanceof Classdef) {
                                    enumVal.setStatic();
                                    if (!((Classdef)destModule).addStaticMember(name, enumVal, mCurFileInfo)) {
                                        Moduledef.MemberContext memberCtx = destModule.getMemberContext(name);
                                        mContext.addError(mCurFileInfo, "Redefinition of '" + name + "' in '" + destModule.getId() + "'. Previous definition at " + memberCtx.getFileLine() + ".");
                                    }
                                } else {
                                    mContext.addError(mCurFileInfo, "Cannot have static members in modules");
                                }

                                // The extendedCode warning is issued once per kept member here,
                                // not once per enum.
                                if (extendedCode && mSupportsCodePaging) {
                                    String message = "The (:%s) annotation is only valid on module, class, and function statements. It will be ignored.";
                                    mContext.addWarning(mCurFileInfo, String.format(message, "extendedCode"));
                                }
                            } else {
                                mNamespace.addExcluded(NamespaceId.get(curId, name), Namespace.ExcludedType.FIELD, getFileInfo(enumProperties));
                            }
                        }
                        if (enumType != null) {
                            if (enumValueTypes.size() == 1) {
                                enumType.setValueType(enumValueTypes.get(0));
                            } else if (enumValueTypes.size() > 1) {
                                enumType.setValueType(new PolyType(NamespaceId.UNKNOWN, enumValueTypes));
                            }
                            addValueProperties(properties, enumType);
                        }
                    } else {
                        for (IrParser.EnumDeclarationContext def : classCtx.enumdef().enumDeclaration()) {
                            String name = def.name().getText();
                            Properties enumProperties = PropertiesHandler.buildProperties(def.properties());
                            mNamespace.addExcluded(NamespaceId.get(curId, name), Namespace.ExcludedType.FIELD, getFileInfo(enumProperties));
                        }
                    }                    
                } else if ((classCtx.usingdef() != null) || (classCtx.aliasdef() != null) || (classCtx.importdef() != null)) {
                    visitClassStatement(classCtx);
                } else if (classCtx.typedecl() != null) {
                    if (!mPropertiesHandler.isExcluded(properties)) {
                        Type value = visitClassStatement(classCtx);
                        String name = classCtx.typedecl().name().getText();
                        NamespaceId typeId = NamespaceId.get(curId, name);
                        value.setId(typeId);
                        addValueProperties(properties, value);
                        Namespace.TypeContext typeCtx = mNamespace.getTypeContext(typeId);
                        if (typeCtx != null) {
                            Valuedef typeValue = typeCtx.getValuedef();
                            destModule.addLexicalType(typeValue);
                            if (statement.comments != null) {
                                typeValue.setDocumentation(getDocumentation(statement.DOXYCOMMENT()));
                            }
                        }
                    } else {
                        String name = classCtx.typedecl().name().getText();
                        mNamespace.addExcluded(NamespaceId.get(curId, name), Namespace.ExcludedType.TYPE, mCurFileInfo);
                    }
                } else if (!mPropertiesHandler.isExcluded(properties)) {
                    FileInfo fileInfo = mCurFileInfo;
                    Type value = visitClassStatement(classCtx);
                    
                    if (value != null) {
                        String name = null;
                        if (classCtx.classDefinition() != null) {
                            name = classCtx.classDefinition().classname.getText();
                            // Unlike modules, classes are registered as primitive objects only in
                            // API builds.
                            if (mPropertiesHandler.isPrimitiveObject(properties) && mBuildType.isApiBuild()) {
                                mNamespace.addPrimitiveObject(value);
                            }
                        } else if (classCtx.varDefinition() != null) {
                            name = classCtx.varDefinition().vname.getText();
                            if (extendedCode && mSupportsCodePaging) {
                                String message = "The (:%s) annotation is only valid on module, class, and function statements. It will be ignored.";
                                mContext.addWarning(mCurFileInfo, String.format(message, "extendedCode"));
                            }
                        } else if (classCtx.constDefinition() != null) {
                            name = classCtx.constDefinition().cname.getText();
                            if (extendedCode && mSupportsCodePaging) {
                                String message = "The (:%s) annotation is only valid on module, class, and function statements. It will be ignored.";
                                mContext.addWarning(mCurFileInfo, String.format(message, "extendedCode"));
                            }
                        } else if (classCtx.function() != null) {
                            name = classCtx.function().functionSignature().functionName.getText();
                            String symbol = name;
                            // Private methods use a mangled symbol built from the parent's label;
                            // static methods use the label of the "<statics>" child of the class
                            // id instead of the class id.
                            if (statement.visibility != null && statement.visibility.PRIVATE() != null) {
                                NamespaceId parentId = curId;
                                if (isStatic) {
                                    parentId = NamespaceId.get(curId, "<statics>");
                                }
                                boolean isApiBuild = mBuildType.isApiBuild();
                                String label = parentId.getLabel(isApiBuild);
                                symbol = com.garmin.monkeybrains.compiler2.codegen.Utils.mangleSymbol(name, label, isApiBuild);
                            }
                            ((Functiondef) value).setFunctionInfo(true, symbol);
                        } else if (classCtx.initFunction() != null) {
                            name = "<init>";
                            ((Functiondef) value).setFunctionInfo(true, name);
                        } else {
                            throw new CompilerException("Cannot parse unsupported class statement '" + classCtx.getText() + "'.");
                        }
                        // Same superclass-name rule as for enum values.
                        if (name.equals(superClassName)) {
                            mContext.addError(mCurFileInfo, "Member '" + name + "' in class '" + destModule.getId() + "' shares the same name as the super class.");
                        }
                        
                        value.setId(NamespaceId.get(curId, name));
                        addValueProperties(properties, value);
                        if (value instanceof Valuedef) {
                            Valuedef module = (Valuedef) value;
                            if (mAddApiMirLocations) {
                                addMirLocation(module, classCtx.start);
                            }
                            if (statement.comments != null) {
                                module.setDocumentation(getDocumentation(statement.DOXYCOMMENT()));
                            }
                            if (statement.visibility != null) {
                                visitClassVisibilityLevels(statement.visibility, module);
                            }
                            // Variables declared in a class are flagged as class members, unlike
                            // module variables.
                            if (value instanceof Variabledef) {
                                ((Variabledef)value).setIsClassMember();
                            }

                            // A static init function in a class becomes the statics initializer;
                            // any other init function is an ordinary initializer of the class or
                            // module.
                            if (classCtx.initFunction() != null) {
                                if (destModule instanceof Classdef && isStatic) {
                                    module.setStatic();
                                    ((Classdef)destModule).addStaticsInitializer((Functiondef) module, true);
                                } else {
                                    destModule.addInitializer((Functiondef) module);
                                }
                            } else if (isStatic) {
                                // Static members are allowed only in classes; in a module they are
                                // reported and not added.
                                if (destModule instanceof Classdef) {
                                    module.setStatic();
                                    if (!((Classdef)destModule).addStaticMember(name, module, fileInfo)) {
                                        Moduledef.MemberContext memberCtx = destModule.getMemberContext(name);
                                        mContext.addError(fileInfo, "Redefinition of '" + name + "' in '" + destModule.getId() + "'. Previous definition at " + memberCtx.getFileLine() + ".");
                                    }
                                } else {
                                    mContext.addError(fileInfo, "Cannot have static members in modules");
                                }
                            } else {
                                if (!destModule.addMember(name, module, fileInfo)) {
                                    Moduledef.MemberContext memberCtx = destModule.getMemberContext(name);
                                    mContext.addError(fileInfo, "Redefinition of '" + name + "' in '" + destModule.getId() + "'. Previous definition at " + memberCtx.getFileLine() + ".");
                                }
                            }
                        }
                    }
                } else {
                    // Excluded class variables, constants and functions are recorded as FIELD
                    // exclusions; excluded nested classes are not recorded.
                    if (classCtx.varDefinition() != null) {
                        String name = classCtx.varDefinition().vname.getText();
                        mNamespace.addExcluded(NamespaceId.get(curId, name), Namespace.ExcludedType.FIELD, mCurFileInfo);
                    } else if (classCtx.constDefinition() != null) {
                        String name = classCtx.constDefinition().cname.getText();
                        mNamespace.addExcluded(NamespaceId.get(curId, name), Namespace.ExcludedType.FIELD, mCurFileInfo);
                    } else if (classCtx.function() != null) {
                        String name = classCtx.function().functionSignature().functionName.getText();
                        mNamespace.addExcluded(NamespaceId.get(curId, name), Namespace.ExcludedType.FIELD, mCurFileInfo);
                    } 
                }

                mCurrentModuleProps.pop();
            } else {
                throw new CompilerException("Cannot parse unsupported class statements '" + statement.getText() + "'.");
            }
        } else {
            mContext.addError(mCurFileInfo, "Type '" + curId + "' is not a module / class.");
        }
        
        return null;
    }

    /**
     * Entry point for one parsed file. It empties every stack and the using scopes and reseeds
     * them, so nothing carries over from an earlier file. It reuses the root module "$" if one
     * exists or creates it, visits the statements only when the root is a Moduledef, and leaves
     * all stacks empty on return. It returns the root module, or null on a conflict.
     */
    @Override
    public Valuedef visitTopLevel(IrParser.TopLevelContext ctx) {
        Moduledef result = null;
        Type valuedef = null;
        String moduleName = "$";
        mCurrentModule.clear();
        mCurrentModule.push("$");
        mCurrentExtends.clear();
        mCurrentExtends.push(null);
        mCurrentModuleProps.clear();
        mCurrentModuleProps.push(new Properties());
        mCurrentMemberProps.clear();
        mCurrentMemberProps.push(new Properties());
        mUsingManager.clear();
        mUsingManager.enterScope();
        NamespaceId curId = getCurrentNamespaceId();
        valuedef = mNamespace.find(curId);
        if (valuedef == null) {
            result = new Moduledef();
            result.setId(curId);
            // The root is created only on the first file; later files find and extend the same
            // Moduledef.
            if (!mNamespace.addModuledef(curId, result, mCurFileInfo)) {
                mContext.addError("Could not add '" + curId.toString() + "' to the namespace.");
            }
        } else if (valuedef instanceof Moduledef) {
            result = (Moduledef) valuedef;
        } else {
            Namespace.ModuledefContext moduledefCtx = mNamespace.getModuledefContext(curId);
            mContext.addError(mCurFileInfo, "Redefinition of '" + curId.toString() + "'. Previous definition at " + moduledefCtx.getFileLine() + ".");
        }
        if (result != null) {
            for (IrParser.ModuleStatementsContext statement : ctx.moduleStatements()) {
                visitModuleStatements(statement);
            }
        }
        // The pops undo the pushes above; the next call reseeds the now-empty stacks.
        mUsingManager.exitScope();
        mCurrentModule.pop();
        mCurrentExtends.pop();
        mCurrentModuleProps.pop();
        mCurrentMemberProps.pop();
        return result;
    }

    /**
     * Defines one class: pushes its name, an Object superclass and a using scope, creates the
     * Classdef, resolves the superclass, then visits the class statements. Afterwards it adds a
     * default "initialize" when the namespace has none, and pops everything in reverse order.
     */
    @Override
    public Valuedef visitClassDefinition(IrParser.ClassDefinitionContext ctx) {
        Classdef result = null;
        NamespaceId superClass = null;
        FileInfo fileInfo = mCurFileInfo;
        String className = null;
        if (ctx.classname != null) {
            className = ctx.classname.getText();
            mCurrentModule.push(className);
            // Object is the default superclass while the superclass clause is resolved; it is
            // replaced when a superclass is declared.
            mCurrentExtends.push(NamespaceId.OBJECT);
            mUsingManager.enterScope();
            NamespaceId curId = getCurrentNamespaceId();         
            checkBarrelNamespace(curId, className, "Class");
            checkAmbiguousName(curId, "Class");

            // A class can only be defined once: any existing type at this id is an error, reported
            // without a location for Toybox ids or when no module context exists. Statements are
            // then skipped because result stays null.
            Type curType = mNamespace.find(curId);
            if (curType == null) {
                result = new Classdef();
                result.setId(curId);
                if (!mNamespace.addModuledef(curId, result, fileInfo)) {
                    mContext.addError(fileInfo, "Could not add '" + curId.toString() + "' to the namespace.");
                }
            } else {
                Namespace.ModuledefContext moduledefCtx = mNamespace.getModuledefContext(curId);
                if ((moduledefCtx != null) && !(curId.startsWith(NamespaceId.TOYBOX))) {                
                    mContext.addError(fileInfo, "Redefinition of '" + curId.toString() + "'. Previous definition at " + moduledefCtx.getFileLine() + ".");
                } else {
                    mContext.addError(fileInfo, "Redefinition of '" + curId.toString() + "'. ");
                }
            }

            if (result != null) {
                // Classes visited earlier that already named this id as their superclass are
                // attached as subclasses.
                result.setSubClasses(mNamespace.getSubClasses(curId));
                if (ctx.superclass != null) {
                    // The default Object entry is popped so that exactly one superclass entry
                    // stays for this class.
                    mCurrentExtends.pop();
                    String superClassText = ctx.superclass.getText();
                    
                    // A name starting with "self." is looked up inside the class's parent and
                    // recorded as the superclass; the prefix is then cut so later messages use the
                    // plain name. In $.A.Foo, self.Base is looked up in $.A.
                    if (superClassText.startsWith("self.")) {
                        superClass = mUsingManager.findInClass(curId.getParent(), superClassText, false);
                        mUsingManager.addSuperClass(curId, superClass);
                        superClassText = superClassText.substring("self.".length());
                    } else {
                        superClass = resolveNamespaceId(superClassText);
                    }
                    // A resolved superclass that is not a class is reported, but it is still
                    // recorded as the superclass and as the owner of this subclass.
                    if (superClass != NamespaceId.UNKNOWN) {
                        if  (mUsingManager.getModuleType(superClass) != NamespaceBuilder.ModuleType.CLASS) {
                            mContext.addError(fileInfo, "Cannot resolve super class '" + superClass + "'.");
                        }
                        mNamespace.addSubClass(superClass, curId);
                        result.setSuperClass(superClass);
                        mCurrentExtends.push(superClass);
                    } else { // Check if this is possibly a barrel dependency
                        // An unresolved name is rooted at "$" and accepted without error only when
                        // it names a barrel dependency; it is pushed either way so the stack pop
                        // at the end stays matched.
                        NamespaceId id = NamespaceId.parse(superClassText);
                        if (!id.toString().startsWith("$")) {
                            id = NamespaceId.parse("$", id.toString());
                        }
                        if (!mUsingManager.isBarrelDependency(id)) {
                            mContext.addError(fileInfo, "Cannot resolve super class name '" + superClassText + "'.");
                        }
                        mCurrentExtends.push(id);
                    }
                } else if (!curId.equals(NamespaceId.OBJECT)) {
                    mUsingManager.addSuperClass(curId, NamespaceId.OBJECT);
                }

                // The class's scope properties come from the mClassProps cache when an outer class
                // computed them, else from its statements. They go into the enclosing statement
                // frame and member frame, because this method pushes no property frames of its
                // own.
                Properties classProps = new Properties();
                NamespaceId currentModule = NamespaceId.get(mCurrentModule);
                if (mClassProps.containsKey(currentModule)) {
                    classProps = mClassProps.remove(currentModule);
                } else {
                    for (IrParser.ClassStatementsContext statement : ctx.classStatements()) {
                        classProps.putAll(getClassScopeProperties(statement));
                    }
                }
                mCurrentModuleProps.peek().putAll(classProps);
                mCurrentMemberProps.peek().putAll(classProps);

                for (IrParser.ClassStatementsContext statement : ctx.classStatements()) {
                    visitClassStatements(statement);
                }
            }

            if (result != null) {
                // mNamespace.find is used to detect an "initialize" member added by the class
                // statements; when none exists, an empty Void one is added at the class's file
                // position so every class has an initializer.
                NamespaceId initializeId = NamespaceId.get(curId, "initialize");
                Type initialize = mNamespace.find(initializeId);
                if (initialize == null) {
                    Functiondef initializeFunction = new Functiondef(new ArrayList<NameTypePair>(), new VoidType());
                    initializeFunction.setId(initializeId);
                    initializeFunction.setFunctionInfo(true, "initialize");
                    initializeFunction.setFunction(new Function(null, "initialize", new LinkedHashMap<String,LocalDefinition>(), true));
                    Properties props = new Properties();
                    props.put("@file", fileInfo.getFile());
                    props.put("@line", Integer.toString(fileInfo.getLine()));
                    addValueProperties(props, initializeFunction);
                    // A failed addition means a member named "initialize" already exists, which is
                    // reported with the earlier definition's location.
                    if (!result.addMember("initialize", initializeFunction, fileInfo)) {
                        Moduledef.MemberContext memberCtx = result.getMemberContext("initialize");
                        String message = String.format("Redefinition of '%s' in '%s'. Previous definition at %s.", "initialize", result.getId(), memberCtx.getFileLine());
                        mContext.addError(fileInfo, message);
                    }
                }
            }

            // Unwinds the using scope, name and superclass pushed at the start.
            mUsingManager.exitScope();
            mCurrentModule.pop();
            mCurrentExtends.pop();
            return result;
        }
        // A class definition without a name cannot be processed.
        throw new CompilerException("Cannot parse unsupported class definition '" + ctx.getText() + "'.");
    }

    /**
     * Defines or reopens a module: an existing Moduledef is reused, with a warning under Toybox,
     * while a non-module type at the id is an error and the body is skipped. Each module gets its
     * own member frame, which is merged into the enclosing frame when the module ends.
     */
    @Override
    public Valuedef visitModuleDefinition(IrParser.ModuleDefinitionContext ctx) {
        Moduledef result = null;
        Valuedef valuedef = null;
        String moduleName = null;
        if (ctx.modulename != null) {
            moduleName = ctx.modulename.getText();
            mCurrentModule.push(moduleName);
            mCurrentExtends.push(null);
            mUsingManager.enterScope();
            mCurrentMemberProps.push(new Properties()); 

            NamespaceId curId = getCurrentNamespaceId();
            checkBarrelNamespace(curId, moduleName, "Module");
            checkAmbiguousName(curId, "Module");

            // The lookup result is cast directly to Valuedef, so find is expected to return a
            // Valuedef or null here.
            valuedef = (Valuedef) mNamespace.find(curId);
            if (valuedef == null) {
                result = new Moduledef();
                result.setId(curId);
                if (!mNamespace.addModuledef(curId, result, mCurFileInfo)) {
                    mContext.addError(mCurFileInfo, "Could not add '" + curId.toString() + "' to the namespace.");
                }
            } else if (valuedef instanceof Moduledef) {
                result = (Moduledef) valuedef;
                if (curId.startsWith(NamespaceId.TOYBOX)) {
                    mContext.addWarning(mCurFileInfo, "Redefinition of '" + curId.toString() + "'. ");
                }
            } else {
                Namespace.ModuledefContext moduledefCtx = mNamespace.getModuledefContext(curId);
                mContext.addError(mCurFileInfo, "Redefinition of '" + curId.toString() + "'. Previous definition at " + moduledefCtx.getFileLine() + ".");
            }

            if (result != null) {
                for (IrParser.ModuleStatementsContext statement : ctx.moduleStatements()) {
                    visitModuleStatements(statement);
                }
                // After all statements are visited, background and glance tags collected from
                // members are set on the module's own properties.
                Properties props = result.getProperties();
                Properties memberProps = mCurrentMemberProps.peek();
                props.putAll(getAppScopeProperties(memberProps));
            }

            // The module's member frame is merged into its parent's, so a background function
            // inside $.A.B tags both B and A.
            Properties previous = mCurrentMemberProps.pop();
            mCurrentMemberProps.peek().putAll(previous);
            mUsingManager.exitScope();
            mCurrentModule.pop();
            mCurrentExtends.pop();
            return result;
        }
        throw new CompilerException("Cannot parse unsupported module definition '" + ctx.getText() + "'.");
    }

    /**
     * Dispatches a class statement to its specific visitor; module definitions are not accepted
     * inside classes, so they fall to the throw.
     */
    @Override
    public Type visitClassStatement(IrParser.ClassStatementContext ctx) {
        if (ctx.varDefinition() != null) {
            return visitVarDefinition(ctx.varDefinition());
        } else if (ctx.constDefinition() != null) {
            return visitConstDefinition(ctx.constDefinition());
        } else if (ctx.function() != null) {
            return visitFunction(ctx.function());
        } else if (ctx.classDefinition() != null) {
            return visitClassDefinition(ctx.classDefinition());
        } else if (ctx.typedecl() != null) {
            return visitTypedecl(ctx.typedecl());
        } else if (ctx.usingdef() != null) {
            return visitUsingdef(ctx.usingdef());
        } else if (ctx.importdef() != null) {
            return visitImportdef(ctx.importdef());
        } else if (ctx.aliasdef() != null) {
            return visitAliasdef(ctx.aliasdef());
        } else if (ctx.initFunction() != null) {
            return visitInitFunction(ctx.initFunction());
        } else {
            throw new CompilerException("Cannot parse unsupported class statement '" + ctx.getText() + "'.");
        }
    }

    /**
     * Dispatches a module statement to its specific visitor; unlike class statements, nested
     * module definitions are allowed.
     */
    @Override
    public Type visitModuleStatement(IrParser.ModuleStatementContext ctx) {
        if (ctx.varDefinition() != null) {
            return visitVarDefinition(ctx.varDefinition());
        } else if (ctx.constDefinition() != null) {
            return visitConstDefinition(ctx.constDefinition());
        } else if (ctx.function() != null) {
            return visitFunction(ctx.function());
        } else if (ctx.classDefinition() != null) {
            return visitClassDefinition(ctx.classDefinition());
        } else if (ctx.typedecl() != null) {
            return visitTypedecl(ctx.typedecl());
        } else if (ctx.moduleDefinition() != null) {
            return visitModuleDefinition(ctx.moduleDefinition());
        } else if (ctx.usingdef() != null) {
            return visitUsingdef(ctx.usingdef());
        } else if (ctx.importdef() != null) {
            return visitImportdef(ctx.importdef());
        } else if (ctx.aliasdef() != null) {
            return visitAliasdef(ctx.aliasdef());
        } else if (ctx.initFunction() != null) {
            return visitInitFunction(ctx.initFunction());
        } else {
            throw new CompilerException("Cannot parse unsupported module statement '" + ctx.getText() + "'.");
        }
    }

    /**
     * Builds a non-constant variable: an explicit type is resolved in the current namespace,
     * otherwise it stays Any. Unlike constants, the type is not inferred from the initial value,
     * and a missing value leaves it null.
     */
    @Override
    public Valuedef visitVarDefinition(IrParser.VarDefinitionContext ctx) {
        PrimitiveValue initialValue = null;
        Type initialType = new Any();

        if (ctx.typedef() != null) {
            TypeVisitor visitor = new TypeVisitor(mContext, mNamespace, getCurrentNamespaceId(), mUsingManager, mCurFileInfo, mBuildType);
            initialType = visitor.visitTypedef(ctx.typedef());
        }
        if (ctx.val != null) {
            initialValue = parseValue(ctx.val);
        }
        Variabledef result = new Variabledef(initialValue, false, initialType);

        return result;
    }

    /**
     * Builds a constant: the type is first inferred from the value's type id, with NullType when
     * the value has none, and an explicit type then overrides it. Without value or type it stays
     * Any.
     */
    @Override
    public Valuedef visitConstDefinition(IrParser.ConstDefinitionContext ctx) {
        PrimitiveValue initialValue = null;
        Type initialType = new Any();
        if (ctx.val != null) {
            initialValue = parseValue(ctx.val);
            NamespaceId inferredTypeId = TypeUtils.getTypeFromValue(initialValue);
            if (inferredTypeId != null) {
                initialType = new ObjectInstance(inferredTypeId);
            } else {
                initialType = new NullType();
            }
        }
        if (ctx.typedef() != null) {
            TypeVisitor visitor = new TypeVisitor(mContext, mNamespace, getCurrentNamespaceId(), mUsingManager, mCurFileInfo, mBuildType);
            initialType = visitor.visitTypedef(ctx.typedef());
        }
        Variabledef result = new Variabledef(initialValue, true, initialType);
        return result;
    }

    /**
     * Builds a Functiondef from the signature and hands the body to FunctionVisitor. Native
     * functions get their method number from the namespace and, in non-API, non-language-server
     * builds with native library support, are checked for being imported and for their argument
     * count.
     */
    @Override
    public Valuedef visitFunction(IrParser.FunctionContext ctx) {
        Functiondef result = null;
        NamespaceId curId = getCurrentNamespaceId();

        IrParser.FunctionSignatureContext funCtx = ctx.functionSignature();
        String funcName = funCtx.functionName.getText();

        checkBarrelNamespace(curId, funcName, "Function");
        
        TypeVisitor typeVisitor = new TypeVisitor(mContext, mNamespace, curId, mUsingManager, mCurFileInfo, mBuildType);
        Type returnType = getReturnType(funCtx, typeVisitor);
        List<NameTypePair> args = getArgumentTypes(funCtx, typeVisitor);
        Integer nativeMethodNum = null;
        if (ctx.NATIVE() != null) {
            NamespaceId functionId = NamespaceId.get(curId, funcName);
            nativeMethodNum = mNamespace.getNativeMethod(functionId, mBuildType);
            if (!mBuildType.isApiBuild() && mBuildType != Compiler2.BuildType.LANGUAGE_SERVER && Monkeybrains.hasSdkNativeLibrarySupport()) {
                // A method number of -1 means the native function was not imported.
                if (nativeMethodNum == -1) {
                    String format = "Native function '%s' was not imported into the compilation. Use the '--%s' command line option to import a native library.";
                    String message =  String.format(format, functionId, "library-symbols");
                    mContext.addError(mCurFileInfo, message);
                }
                // A native function may take at most 10 arguments; 11 or more is an error.
                if (args.size() > 10) {
                    String format = "Too many arguments passed to native function '%s'. Only %d arguments are allowed.";
                    String message =  String.format(format, functionId, 10);
                    mContext.addError(mCurFileInfo, message);
                }
            }
        }
        result = new Functiondef(args, returnType);

        // This context also carries the native method number, which is null for non-native
        // functions.
        FunctionVisitor.FunctionVisitorContext fctx = new FunctionVisitor.FunctionVisitorContext(mContext, mNamespace, getCurrentNamespaceId(), getCurrentExtendsName(), mUsingManager, nativeMethodNum, mWarnSymbolInvalid, mDebugInfo);
        FunctionVisitor fv = new FunctionVisitor(fctx);
        fv.visitFunction(ctx, mCurFileInfo);
        result.setFunction(fv.getFunction());

        return result;
    }

    /**
     * An init function always has no arguments and a Void return; only its body is built by
     * FunctionVisitor.
     */
    @Override
    public Type visitInitFunction(IrParser.InitFunctionContext ctx) {
        Functiondef result = new Functiondef(new ArrayList<NameTypePair>(), new VoidType());
        FunctionVisitor.FunctionVisitorContext fctx = new FunctionVisitor.FunctionVisitorContext(mContext, mNamespace, getCurrentNamespaceId(), getCurrentExtendsName(), mUsingManager, mWarnSymbolInvalid, mDebugInfo);
        FunctionVisitor fv = new FunctionVisitor(fctx);
        fv.visitInitFunction(ctx, mCurFileInfo);
        result.setFunction(fv.getFunction());
        return result;
    }

    /**
     * A new TypeVisitor resolves the declaration relative to the current namespace and using
     * statements.
     */
    @Override
    public Type visitTypedecl(IrParser.TypedeclContext ctx) {
        TypeVisitor typeVisitor = new TypeVisitor(mContext, mNamespace, getCurrentNamespaceId(), mUsingManager, mCurFileInfo, mBuildType);
        return typeVisitor.visitTypedecl(ctx);
    }

    /**
     * Registers a using statement with an optional alias. The module id is prefixed with the root
     * "$" when not already rooted. An unknown module is only a warning, and null is returned
     * because nothing is added as a member.
     */
    @Override
    public Type visitUsingdef(IrParser.UsingdefContext ctx) {
        NamespaceId id = null;
        if (ctx.usingModule != null) {
            id = NamespaceId.parse(ctx.usingModule.getText());
            if (!id.toString().startsWith("$")) {
                id = NamespaceId.parse("$", id.toString());
            }
            String as = null;
            if (ctx.aliasName != null) {
                as = ctx.aliasName.keywordName().getText();
            }
            if (!mUsingManager.addUsingStatement(id, as)) {
                mContext.addWarning(mCurFileInfo, "Cannot find module '" + id.toString() + "' in using statement.");
            }
            return null;
        }
        throw new CompilerException("Cannot parse unsupported using statement '" + ctx.getText() + "'.");
    }

    /**
     * Registers an import the same way as a using statement, without an alias; an unknown module
     * is a warning.
     */
    @Override
    public Type visitImportdef(IrParser.ImportdefContext ctx) {
        NamespaceId id = null;
        if (ctx.moduleId() != null) {
            id = NamespaceId.parse(ctx.moduleId().getText());
            if (!id.toString().startsWith("$")) {
                id = NamespaceId.parse("$", id.toString());
            }
            if (!mUsingManager.addImportStatement(id)) {
                mContext.addWarning(mCurFileInfo, "Cannot find module '" + id.toString() + "' in import statement.");
            }
            return null;
        }
        throw new CompilerException("Cannot parse unsupported import statement '" + ctx.getText() + "'.");
    }

    /**
     * ANTLR lines start at 1 and LSP positions at 0, so the line is reduced by one while the
     * 0-based column is kept. The position is stored on the value and indexed in the namespace by
     * id.
     */
    private void addMirLocation(Valuedef value, Token token) {
        Position pos = new Position(token.getLine() - 1, token.getCharPositionInLine());
        value.setApiMirPosition(pos);
        mNamespace.addApiPosition(pos, value.getId());
    }
}
