/*
 * Walks a parsed Monkey C source file and records its modules, classes, functions, variables,
 * constants, enums and typedefs in the documentation model held by the HtmlContext, attaching
 * comment attributes, annotations, app types, permissions and supported devices to each entry. A
 * stack of entries, seeded with the context's root module, tracks the enclosing scope: module,
 * class and enum visits push their entry, visit their children, then pop, so every nested
 * declaration is added to whatever entry is on top. Imports collected for the file, plus the scope
 * stack and superclass chain, feed each TypeVisitor used to resolve declared types. Declaration
 * wrappers decide visibility from flags and seeNoEvil annotations before any entry is created, and
 * API builds turn annotations into app type, permission and device data while documentation builds
 * keep the raw annotation text.
 */
package com.garmin.monkeybrains.speaknoevil;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.AliasdefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.AnnotationContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.AnnotationsContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.ClassDeclarationContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.ClassdefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.EnumDeclarationContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.EnumdefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.FunctionSignatureContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.FunctiondefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.ImportdefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.ModuleDeclarationContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.ModuledefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.ParamDeclPairContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.ProgramContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.SymbolOrKeywordContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.TypedefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.VariabledefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.VariabledefPairContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.VisibilityLevelsContext;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.speaknoevil.Error.Code;
import com.garmin.monkeybrains.speaknoevil.html.HtmlContext;
import com.garmin.monkeybrains.speaknoevil.model.Const;
import com.garmin.monkeybrains.speaknoevil.model.EnumGroup;
import com.garmin.monkeybrains.speaknoevil.model.Function;
import com.garmin.monkeybrains.speaknoevil.model.Function.Argument;
import com.garmin.monkeybrains.speaknoevil.model.Module;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry.AppType;
import com.garmin.monkeybrains.speaknoevil.model.MonkeyClass;
import com.garmin.monkeybrains.speaknoevil.model.NamedType;
import com.garmin.monkeybrains.speaknoevil.model.Var;
import com.garmin.monkeybrains.speaknoevil.model.attributes.CommentAttribute;
import com.garmin.monkeybrains.speaknoevil.model.types.AnyType;
import com.garmin.monkeybrains.speaknoevil.model.types.MonkeyType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * Metadata symbol collector responsible for building the symbol tables.
 */
public class CommentVisitor extends MonkeyC2020BaseVisitor<ModuleEntry>
{
    /// Annotation prefix checking for disabled application types
    private static final String ANNOTATION_PREFIX_DISABLE = "disable";

    /// Annotation prefix checking for supported devices
    private static final String ANNOTATION_PREFIX_HAS = "has";

    /// Annotation indicating that a module should not be documented
    private static final String ANNOTATION_SEE_NO_EVIL = "seeNoEvil";

    /// Version annotation for parsing disabled application types for specific versions
    private static final String ANNOTATION_SUFFIX_DISABLE_VERSION = "BeforeVersion";

    /// Application type disable annotations
    private static final Map<String, AppType> DISABLE_ANNOTATIONS = new HashMap<>();

    /// Stack of symbol tables
    private final Stack<ModuleEntry> mModules;

    /// Current list of module imports
    private final List<ModuleId> mImports;

    /// Token stream for looking up comments
    private final CommonTokenStream mTokenStream;

    /// Environment properties
    private final Properties mProperties;

    /// Context
    private final HtmlContext mContext;

    /// File being parsed
    private final File mFile;

    /// True if building for the API
    private final boolean mIsApiBuild;

    /// Optional map of all files to the devices they apply to
    private final Map<String, List<String>> mDeviceFiles;

    /// Optional list of devices to prune from container based on annotations
    private final Map<String, List<String>> mDeviceExcludes;

    /// The number of devices in external info
    private final int mNumDevices;

    /// Number of unnamed enum groups
    private int mGroupCount;

    /**
     * Registers each disable annotation twice, once bare and once with the BeforeVersion suffix,
     * so lookups by the name cut before "(" find the app type either way; for example both
     * disableWidget and disableWidgetBeforeVersion map to WIDGET.
     */
    static
    {
        DISABLE_ANNOTATIONS.put("disableAudioContentProvider",
                AppType.AUDIO_CONTENT_PROVIDER);
        DISABLE_ANNOTATIONS.put("disableAudioContentProvider" +
                ANNOTATION_SUFFIX_DISABLE_VERSION, AppType.AUDIO_CONTENT_PROVIDER);
        DISABLE_ANNOTATIONS.put("disableBackground",
                AppType.BACKGROUND);
        DISABLE_ANNOTATIONS.put("disableBackground" +
                ANNOTATION_SUFFIX_DISABLE_VERSION, AppType.BACKGROUND);
        DISABLE_ANNOTATIONS.put("disableDataField",
                AppType.DATA_FIELD);
        DISABLE_ANNOTATIONS.put("disableDataField" +
                ANNOTATION_SUFFIX_DISABLE_VERSION, AppType.DATA_FIELD);
        DISABLE_ANNOTATIONS.put("disableGlance",
                AppType.GLANCE);
        DISABLE_ANNOTATIONS.put("disableGlance" +
                ANNOTATION_SUFFIX_DISABLE_VERSION, AppType.GLANCE);
        DISABLE_ANNOTATIONS.put("disableWatchApp",
                AppType.WATCH_APP);
        DISABLE_ANNOTATIONS.put("disableWatchApp" +
                ANNOTATION_SUFFIX_DISABLE_VERSION, AppType.WATCH_APP);
        DISABLE_ANNOTATIONS.put("disableWatchFace",
                AppType.WATCH_FACE);
        DISABLE_ANNOTATIONS.put("disableWatchFace" +
                ANNOTATION_SUFFIX_DISABLE_VERSION, AppType.WATCH_FACE);
        DISABLE_ANNOTATIONS.put("disableWidget",
                AppType.WIDGET);
        DISABLE_ANNOTATIONS.put("disableWidget" +
                ANNOTATION_SUFFIX_DISABLE_VERSION, AppType.WIDGET);
    }

    /**
     * Takes the token stream for the same file being visited, because comment lookup uses token
     * indexes from this parse tree's start tokens.
     */
    public CommentVisitor(HtmlContext aContext, File aFile, CommonTokenStream aTokenStream,
                          Properties aProps,
                          Map<String, List<String>> deviceFiles,
                          Map<String, List<String>> deviceExcludes,
                          int numDevices)
    {
        mTokenStream = aTokenStream;
        mProperties = aProps;
        mContext = aContext;
        mFile = aFile;
        mModules = new Stack<>();
        // The root module is pushed first so the stack is never empty while visiting; top-level
        // declarations peek it and cast it to Module.
        mModules.push(mContext.getRootModule());
        mImports = new ArrayList<>();
        mGroupCount = 0;
        mIsApiBuild = aContext.isApiBuild();
        mDeviceFiles = deviceFiles;
        mDeviceExcludes = deviceExcludes;
        mNumDevices = numDevices;
    }

    public Context getContext()
    {
        return mContext;
    }

    /**
     * Reports an unknown-syntax error at the rule's first line, with the matched rule's whole text
     * as the detail.
     */
    private void reportSyntaxError(ParserRuleContext ruleCtx, String type)
    {
        mContext.getErrorHandler().reportError(mFile, ruleCtx.start.getLine(),
                Code.UNKNOWN_SYNTAX, type, ruleCtx.getText());
    }

    @Override
    public ModuleEntry visitProgram(ProgramContext ctx)
    {
        // The attribute list built from the leading comment is not kept here; the call only runs
        // decomposition over the comment block before the program's first token.
        processCommentBlock(ctx.start);
        // Clears imports so those gathered for any earlier program do not leak into this program's
        // type resolution.
        mImports.clear();
        // Import definitions reached below append to mImports before later declarations build
        // their TypeVisitors, so an import only affects types declared after it.
        return visitChildren(ctx);
    }

    @Override
    public ModuleEntry visitImportdef(ImportdefContext ctx)
    {
        // Prefixes "$." so the import is parsed as an id rooted at the top-level module, matching
        // the "$.Toybox.Lang" form used in getImports.
        ModuleId module = ModuleId.parse("$." + ctx.importModule.getText());
        // Add it to the list
        mImports.add(module);

        // This does not represent an object that we should include in our tree, but
        // does give us valuable information about the following things.
        return null;
    }

    /**
     * Parses all annotations for a given module entry and adds the results to
     * the entry.  Additionally, if supported devices has been specified
     * the devices are saved off.
     *
     * @param ctx   Antlr parser context.
     * @param entry ModuleEntry specified annotation is associated with.
     */
    public void visitAnnotations(AnnotationsContext ctx, ModuleEntry entry)
    {
        // Collects app types named by disable annotations, each with the version derived for it,
        // which may be null.
        Map<AppType, ConnectIQVersion> disabled = new HashMap<>();
        Properties props = new Properties();
        List<String> keys = new ArrayList<>();
        // Stays null unless a minSdk annotation is present; the device filter below uses it and
        // the first loop finishes before the second starts, so minSdk applies to every has
        // annotation wherever it appears in the list.
        ConnectIQVersion minVersion = null;

        // For API builds, we process annotations and handle all of the
        // associated attributes
        if (mIsApiBuild)
        {
            // We collect the disabled annotations up first to make sure we can construct our
            // disabled application types map correctly below
            for (AnnotationContext annotation : ctx.annotation())
            {
                String key = annotation.annotationId().getText();
                if (key.startsWith("minSdk"))
                {
                    // Takes the text between the first and last double quote, so minSdk("3.1.0")
                    // yields "3.1.0"; an annotation with no quotes makes both indexes -1 and
                    // substring throws.
                    String version = key.substring(key.indexOf("\"") + 1, key.lastIndexOf("\""));
                    minVersion = new ConnectIQVersion(version);
                    keys.add(key);
                }
                else if (key.startsWith(ANNOTATION_PREFIX_DISABLE) && key.contains("("))
                {
                    // Drops the argument list so the bare annotation name can be matched against
                    // DISABLE_ANNOTATIONS.
                    String keyAnnotation = key.substring(0, key.indexOf("("));
                    String version = null;
                    if (DISABLE_ANNOTATIONS.containsKey(keyAnnotation))
                    {
                        // This means that the current annotation can be versioned
                        if (keyAnnotation.endsWith(ANNOTATION_SUFFIX_DISABLE_VERSION))
                        {
                            // Only the BeforeVersion forms carry a version, read from the quoted
                            // argument and stored in props under the bare annotation name.
                            version = key.substring(key.indexOf("\""), key.lastIndexOf("\""));
                        }
                    }
                    keys.add(keyAnnotation);
                    if (version != null)
                    {
                        props.put(keyAnnotation, version);
                    }
                }
                else
                {
                    // Any other annotation is kept as-is so the checks below can match
                    // requiresPermission, has-prefixed device keys and seeNoEvil.
                    keys.add(key);
                }
            }
        }
        else
        {
            // For documentation builds, we just add the annotations in and are done
            for (AnnotationContext annotation : ctx.annotation())
            {
                String key = annotation.annotationId().getText();
                keys.add(key);
            }
        }

        // Only documentation type builds deviate at this point, so eat that event now
        if (!mIsApiBuild)
        {
            // Documentation builds store the raw annotation text; setDuplicateInfo later uses it
            // to prune devices and merge parent annotations.
            entry.addAnnotations(keys);
        }
        else
        {
            // Loop through the processed keys
            for (String key : keys)
            {
                if (DISABLE_ANNOTATIONS.containsKey(key))
                {
                    AppType appType = DISABLE_ANNOTATIONS.get(key);
                    // The version comes from props, which holds an entry only for BeforeVersion
                    // annotations that carried a quoted argument; a null result marks an
                    // unconditional disable.
                    ConnectIQVersion version = PropertiesHandler.getAppTypeVersion(props, key);
                    disabled.put(appType, version);
                }
                if (key.equals("requiresPermission"))
                {
                    // Permissions are recorded only for module declarations that wrap a moduledef;
                    // the module's name is the permission unless the environment properties map
                    // that name to another value.
                    ParserRuleContext context = ctx.getParent();
                    if (context instanceof ModuleDeclarationContext)
                    {
                        ModuleDeclarationContext module = (ModuleDeclarationContext) context;
                        if (module.moduledef() != null)
                        {
                            String name = module.moduledef().id.getText();
                            if (mProperties.containsKey(name))
                            {
                                name = mProperties.getProperty(name);
                            }
                            entry.addPermission(name);
                        }
                    }
                }
                // Device keys must both start with "has" and be defined in the environment
                // properties; the value is a comma list of entries, each "name" or "name;version".
                if (mProperties.containsKey(key) && key.startsWith(ANNOTATION_PREFIX_HAS))
                {
                    String[] haz = mProperties.getProperty(key).split(",");
                    for (String device : haz)
                    {
                        String[] deviceInfo = device.split(";");
                        // Without minSdk every listed device name is added, and any version part
                        // is ignored.
                        if (minVersion == null)
                        {
                            entry.addSupportedDevice(deviceInfo[0].trim());
                        }
                        else
                        {
                            try
                            {
                                ConnectIQVersion deviceVersion = new ConnectIQVersion(deviceInfo[1].trim());

                                // A device is kept when its version is at or above the minimum;
                                // for minSdk 3.1.0, "devA;3.2.0" and "devB;3.1.0" are kept and
                                // "devC;3.0.0" is dropped.
                                if (!minVersion.greaterThan(deviceVersion))
                                {
                                    entry.addSupportedDevice(deviceInfo[0].trim());
                                }
                            }
                            catch (ArrayIndexOutOfBoundsException | IllegalArgumentException ex)
                            {
                                // Reached when an entry has no ";version" part (index 1 is out of
                                // bounds) or its version cannot be parsed; the device is skipped
                                // and the rest of the list is still processed.
                                mContext.getErrorHandler().reportError(
                                        Code.FAILED_READING_DEVICE, deviceInfo[0].trim(), key);
                            }
                        }
                    }
                }

                if (key.equals(ANNOTATION_SEE_NO_EVIL))
                {
                    entry.setSeeNoEvil(true);
                }
            }

            // With no disable annotation no app types are added at all; otherwise the entry gets
            // an explicit list covering every AppType.
            if (!disabled.isEmpty())
            {
                for (AppType appType : AppType.values())
                {
                    if (disabled.containsKey(appType))
                    {
                        ConnectIQVersion version = disabled.get(appType);
                        // A type disabled with a version is added with that version, while a type
                        // disabled without one is left out; so disableWidget alone yields every
                        // app type except WIDGET, each with a null version.
                        if (version != null)
                        {
                            entry.addAppType(appType, version);
                        }
                    }
                    else
                    {
                        // App types not named by any disable annotation are added with no version
                        // limit.
                        entry.addAppType(appType, null);
                    }
                }
            }
        }
    }

    /**
     * Matches visibility keywords case-insensitively; a null flag list counts as no flags.
     */
    private boolean containsFlag(List<VisibilityLevelsContext> flags, String flag)
    {
        if (flags != null)
        {
            for (VisibilityLevelsContext f : flags)
            {
                if (f.getText().equalsIgnoreCase(flag))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Merges the parent annotations into an entry and adds its supported device information.
     *
     * @param entry ModuleEntry to update with annotation and supported device information.
     */
    private void setDuplicateInfo(ModuleEntry entry)
    {
        // Only documentation builds merge annotations and device lists; API builds get this data
        // from visitAnnotations instead.
        if (!mIsApiBuild)
        {
            List<String> annotations = entry.getAnnotations();
            // The enclosing entry's annotations are added to the list this entry returns, so
            // annotations on an outer module or class also drive device pruning for its members
            // until that scope is cleared after its visit.
            annotations.addAll(mModules.peek().getAnnotations());
            // Modules never get a device list from file membership; a null device map turns off
            // pruning entirely.
            if (mDeviceFiles != null && !(entry instanceof Module))
            {
                List<String> fileDevices = mDeviceFiles.get(mFile.getAbsolutePath());
                if (fileDevices != null && !fileDevices.isEmpty())
                {
                    // Works on a copy so removing excluded devices does not alter the shared
                    // per-file list in mDeviceFiles.
                    List<String> devices = new ArrayList<String>(fileDevices);
                    for (String annotation : annotations)
                    {
                        if (mDeviceExcludes.containsKey(annotation))
                        {
                            devices.removeAll(mDeviceExcludes.get(annotation));
                        }
                    }
                    // A list as long as the total device count adds nothing; for example with 10
                    // known devices, a file listing all 10 and one annotation excluding 2 leaves
                    // 8, which is recorded, while no exclusions leave 10 and nothing is recorded.
                    if (devices.size() != mNumDevices)
                    {
                        entry.addSupportedDevices(devices);
                    }
                }
            }
        }
    }

    @Override
    public ModuleEntry visitModuleDeclaration(ModuleDeclarationContext ctx)
    {
        AnnotationsContext annotations = ctx.annotations();
        // A declaration carrying seeNoEvil is skipped before any entry is made when secret symbols
        // are hidden, so nothing inside it reaches the model.
        if (isHidden(annotations))
        {
            // Return with a null result, which would clear any prior results that
            // the entry might have.
            return defaultResult();
        }

        // Collect up any comment block that is present
        List<CommentAttribute> attributes = processCommentBlock(ctx.start);

        ModuleEntry child = null;
        if (ctx.moduledef() != null)
        {
            // Modules and classes take their annotations through their own def visitor, which
            // applies them and the duplicate info before children are visited.
            child = visitModuledef(ctx.moduledef(), annotations);
            child.addCommentAttributes(attributes, mContext.getErrorHandler());
        }
        else if (ctx.classdef() != null)
        {
            child = visitClassdef(ctx.classdef(), annotations);
            child.addCommentAttributes(attributes, mContext.getErrorHandler());
        }
        else
        {
            if (ctx.enumdef() != null)
            {
                // Enums handle annotations in their own time
                child = visitEnumdef(ctx.enumdef());
            }
            else if (ctx.functiondef() != null)
            {
                child = visitFunctiondef(ctx.functiondef());
            }
            else if (ctx.variabledef() != null)
            {
                child = visitVariabledef(ctx.variabledef());
            }
            else if (ctx.typedef() != null)
            {
                child = visitTypedef(ctx.typedef());
            }
            else if (ctx.importdef() != null)
            {
                child = visitImportdef(ctx.importdef());
            }
            else if (ctx.usingdef() != null)
            {
                child = visitUsingdef(ctx.usingdef());
            }
            else if (ctx.aliasdef() != null)
            {
                child = visitAliasdef(ctx.aliasdef());
            }
            else
            {
                // Reached only when the declaration matched none of the known alternatives; no
                // entry is produced.
                reportSyntaxError(ctx, "module declaration");
                return null;
            }

            // Import and alias visits return null, so they get no comments, annotations or device
            // info.
            if (child != null)
            {
                // Add comment attributes to the entry
                child.addCommentAttributes(attributes, mContext.getErrorHandler());

                // All non-module entries create annotations here
                if (annotations != null)
                {
                    // Enum groups also pass through here, so the enclosing declaration's
                    // annotations land both on the group and, from visitEnumdef, on each member.
                    visitAnnotations(annotations, child);
                }
                // Runs after visitAnnotations so, in documentation builds, the entry's own
                // annotations are already present when parent annotations are merged and devices
                // pruned.
                setDuplicateInfo(child);
            }
        }

        return child;
    }

    @Override
    public ModuleEntry visitClassDeclaration(ClassDeclarationContext ctx)
    {
        AnnotationsContext annotations = ctx.annotations();
        // Unlike module declarations, class members are also dropped by private, protected or
        // hidden visibility flags according to the context's hiding settings.
        if (isDisabled(ctx.visibilityLevels(), annotations))
        {
            // Return with a null result, which would clear any prior results that
            // the entry might have.
            return defaultResult();
        }

        // Collect up any comment block that is present
        List<CommentAttribute> attributes = processCommentBlock(ctx.start);

        ModuleEntry child = null;
        if (ctx.classdef() != null)
        {
            // Nested classes go through visitClassdef with their annotations; the other member
            // kinds are handled the same way as in visitModuleDeclaration.
            child = visitClassdef(ctx.classdef(), annotations);
            child.addCommentAttributes(attributes, mContext.getErrorHandler());
        }
        else
        {
            if (ctx.enumdef() != null)
            {
                // Enums handle annotations in their own time
                child = visitEnumdef(ctx.enumdef());
            }
            else if (ctx.functiondef() != null)
            {
                child = visitFunctiondef(ctx.functiondef());
            }
            else if (ctx.variabledef() != null)
            {
                child = visitVariabledef(ctx.variabledef());
            }
            else if (ctx.typedef() != null)
            {
                child = visitTypedef(ctx.typedef());
            }
            else if (ctx.importdef() != null)
            {
                child = visitImportdef(ctx.importdef());
            }
            else if (ctx.usingdef() != null)
            {
                child = visitUsingdef(ctx.usingdef());
            }
            else if (ctx.aliasdef() != null)
            {
                child = visitAliasdef(ctx.aliasdef());
            }
            else
            {
                // Reached only when the member matched none of the known alternatives; no entry is
                // produced.
                reportSyntaxError(ctx, "class declaration");
                return null;
            }

            if (child != null)
            {
                // Add comment attributes to the entry
                child.addCommentAttributes(attributes, mContext.getErrorHandler());

                // All non-module entries create annotations here
                if (annotations != null)
                {
                    visitAnnotations(annotations, child);
                }
                // Applied after the member's own annotations so parent annotations and device
                // pruning see both.
                setDuplicateInfo(child);
            }
        }

        return child;
    }

    @Override
    public ModuleEntry visitModuledef(ModuledefContext ctx)
    {
        // Used when the generic tree walk reaches a moduledef directly, so no annotations are
        // applied.
        return visitModuledef(ctx, null);
    }

    public ModuleEntry visitModuledef(ModuledefContext ctx, AnnotationsContext annotations)
    {
        String module = ctx.id.getText();
        Module parent = (Module) mModules.peek();
        // An existing entry of that name is reused, so a module declared several times, in one
        // file or across files, collects all its members in one entry.
        ModuleEntry cur = parent.find(module);
        if (cur == null)
        {
            // A new module inherits the parent's seeNoEvil state, so members of a hidden parent
            // are created hidden as well.
            cur = new Module(parent.getModuleId(), module, mFile, ctx.start.getLine(),
                    parent.isSeeNoEvil());
            parent.addEntry(cur);
        }

        if (annotations != null)
        {
            visitAnnotations(annotations, cur);
        }
        setDuplicateInfo(cur);

        // Pushing cur before visiting children makes every nested declaration peek this module as
        // its parent; the pop restores the outer scope.
        mModules.push(cur);
        visitChildren(ctx);
        mModules.pop();

        //NOTE: Required to ensure later modifications by classes and enums do not end up
        //with things like @seeNoEvil being propagated up the parse tree when it should not.
        cur.getAnnotations().clear();
        
        return cur;
    }

    @Override
    public ModuleEntry visitClassdef(ClassdefContext ctx)
    {
        return visitClassdef(ctx, null);
    }

    public ModuleEntry visitClassdef(ClassdefContext ctx, AnnotationsContext annotations)
    {
        // Same lookup as for modules, except that an existing entry of another kind does not
        // count, and a new MonkeyClass is created and added.
        String module = ctx.id.getText();
        Module parent = (Module) mModules.peek();
        ModuleEntry cur = parent.find(module);
        if (cur == null || !(cur instanceof MonkeyClass))
        {
            cur = new MonkeyClass(parent.getModuleId(), module, mFile, ctx.start.getLine(),
                    parent.isSeeNoEvil());
            parent.addEntry(cur);
        }

        if (annotations != null)
        {
            visitAnnotations(annotations, cur);
        }
        setDuplicateInfo(cur);

        // The superclass is stored as a parsed id; getImports follows these ids to add superclass
        // scopes for type resolution.
        if (ctx.extendsValue != null)
        {
            String extendText = ctx.extendsValue.getText();
            ModuleId extendId = ModuleId.parse(extendText);
            ((MonkeyClass) cur).setExtends(extendId);
        }

        // The class must be on the stack while its members are visited so they attach to it and
        // getImports sees the class and its superclass chain.
        mModules.push(cur);
        visitChildren(ctx);
        mModules.pop();

        //NOTE: Required to ensure later modifications by classes and enums do not end up
        //with things like @seeNoEvil being propagated up the parse tree when it should not.
        cur.getAnnotations().clear();
        
        return cur;
    }

    @Override
    public ModuleEntry visitVariabledef(VariabledefContext ctx)
    {
        // Casts the top of the stack to Module, so this requires the enclosing scope to be a
        // module or class rather than an enum group.
        Module parent = (Module) mModules.peek();

        // The TypeVisitor is built once per declaration from the imports known at this point,
        // including file imports seen earlier.
        TypeVisitor typeVisitor = new TypeVisitor(getImports());
        Var cur = null;
        // Each name in a multi-name declaration becomes its own entry; all share the declaration's
        // line number and the method returns the entry for the last name, or null when there are
        // none.
        for (VariabledefPairContext pair : ctx.variabledefPair())
        {
            // An untyped variable is recorded with AnyType.
            MonkeyType type = new AnyType();
            if (pair.typedecl() != null)
            {
                type = typeVisitor.visitTypedecl(pair.typedecl());
            }

            String name = pair.id.getText();
            Var var;
            // A const keyword makes a Const entry; the duplicate id lets entries with the same
            // name in one scope be told apart.
            if (ctx.CONST() != null)
            {
                var = new Const(parent.getModuleId(), name, type, mFile, ctx.start.getLine(),
                        parent.isSeeNoEvil(), parent.getDuplicateId(name));
            }
            else
            {
                var = new Var(parent.getModuleId(), name, type, mFile, ctx.start.getLine(),
                        parent.isSeeNoEvil(), parent.getDuplicateId(name));
            }

            // Initial values are recorded only when the declaration has no var keyword.
            if (pair.initializer != null && ctx.VAR() == null)
            {
                var.setInitialValue(pair.initializer.getText());
            }

            parent.addEntry(var);
            cur = var;
        }

        return cur;
    }

    @Override
    public ModuleEntry visitAliasdef(AliasdefContext ctx)
    {
        // Aliases are not added to the tree
        return null;
    }

    @Override
    public ModuleEntry visitEnumdef(EnumdefContext ctx)
    {
        // Holds the value for the next member without an initializer; it restarts at 0 for each
        // enum.
        int enumValue = 0;
        Module parent = (Module) mModules.peek();
        EnumGroup cur;
        if (ctx.id != null)
        {
            String name = ctx.id.getText();
            cur = new EnumGroup(parent.getModuleId(), name, mFile, ctx.start.getLine(),
                    parent.isSeeNoEvil());
        }
        else
        {
            // Anonymous enums get a sequence number from the visitor-wide counter, so each unnamed
            // group in this file gets a distinct number, counted from 0.
            cur = new EnumGroup(parent.getModuleId(), mGroupCount++, mFile, ctx.start.getLine(),
                    parent.isSeeNoEvil());
        }

        // Enum handles annotations differently from everything else in the parse tree
        ParserRuleContext parentCtx = ctx.getParent();
        AnnotationsContext annotationCtx = null;
        List<VisibilityLevelsContext> flags = null;
        boolean isDisabled = false;
        // Visibility and annotations come from the wrapping declaration, since enums skip the
        // annotation handling done by the declaration visitors.
        if (parentCtx instanceof ModuleDeclarationContext)
        {
            annotationCtx = ((ModuleDeclarationContext) parentCtx).annotations();
            isDisabled = isHidden(annotationCtx);
        }
        else if (parentCtx instanceof ClassDeclarationContext)
        {
            annotationCtx = ((ClassDeclarationContext) parentCtx).annotations();
            flags = ((ClassDeclarationContext) parentCtx).visibilityLevels();
            isDisabled = isDisabled(flags, annotationCtx);
        }

        // Pushing the group lets visitEnumDeclaration peek it as an EnumGroup and add each member
        // to it.
        mModules.push(cur);
        for (EnumDeclarationContext mynum : ctx.enumDeclaration())
        {
            // A disabled enclosing declaration skips every member, and a seeNoEvil list on the
            // enclosing declaration can skip single members by name.
            if (isDisabled
                    || isEnumDisabled(mynum.id.getText(), annotationCtx))
            {
                continue;
            }

            AnnotationsContext enumAnnotationCtx = mynum.annotations();
            // A member carrying its own bare seeNoEvil annotation is skipped too.
            if (isHidden(enumAnnotationCtx))
            {
                continue;
            }

            // Creates the member Const and adds it to the group, with the initializer text already
            // stored when one is given.
            ModuleEntry entry = visitEnumDeclaration(mynum);
            if (annotationCtx != null)
            {
                // Each member receives the enclosing declaration's annotations, not its own.
                visitAnnotations(annotationCtx, entry);
            }

            // Collect up any enum comment block that is present
            List<CommentAttribute> attributes = processCommentBlock(mynum.start);

            // Add comment attributes to the entry
            entry.addCommentAttributes(attributes, mContext.getErrorHandler());

            // An explicit integer initializer resets the counter, so enum { A, B = 5, C } gives A
            // 0, B 5 and C 6; a non-integer initializer leaves the counter where it was.
            if (mynum.initializer != null)
            {
                String value = mynum.initializer.getText();
                try
                {
                    enumValue = Integer.parseInt(value) + 1;
                }
                catch (NumberFormatException e)
                {
                    // allow non-ints
                }
            }
            else
            {
                ((Const) entry).setInitialValue(Integer.toString(enumValue));
                // Members without initializers get the current counter as text and advance it by
                // one.
                ++enumValue;
            }
        }
        // The group is popped and added to its parent only after its members are built; skipped
        // members are not in it, and a group whose members are all skipped is still added.
        mModules.pop();

        // Anonymous groups are added with their counter-based identity rather than a name.
        parent.addEntry(cur);
        return cur;
    }

    @Override
    public ModuleEntry visitEnumDeclaration(EnumDeclarationContext ctx)
    {
        String name = ctx.id.getText();
        EnumGroup parent = (EnumGroup) mModules.peek();
        // Enum members are typed AnyType; their values are stored only as initializer text.
        Const cur = new Const(parent.getModuleId(), name, new AnyType(), mFile, ctx.start.getLine(),
                parent.isSeeNoEvil(), parent.getDuplicateId(name));
        if (ctx.initializer != null)
        {
            cur.setInitialValue(ctx.initializer.getText());
        }

        parent.addEntry(cur);
        return cur;
    }

    @Override
    public ModuleEntry visitTypedef(TypedefContext ctx)
    {
        String name = ctx.name.getText();

        TypeVisitor typeVisitor = new TypeVisitor(getImports());
        Module parent = (Module) mModules.peek();
        // Resolves the aliased type with the imports known at this point, so a typedef can refer
        // to classes imported earlier in the file.
        MonkeyType type = typeVisitor.visitTypedecl(ctx.typedecl());

        NamedType namedType = new NamedType(parent.getModuleId(), name, type,  mFile, ctx.start.getLine(),
                parent.isSeeNoEvil(), parent.getDuplicateId(name));
        // The typedef is added to the enclosing module with a duplicate id like other named
        // members.
        parent.addEntry(namedType);

        return namedType;
    }

    private boolean isEnumDisabled(String enumId, AnnotationsContext aCtx)
    {
        // Only applies when secret symbols are hidden; otherwise every enum member is shown.
        if (aCtx != null && mContext.secretSymbolsHidden())
        {
            for (AnnotationContext annotation : aCtx.annotation())
            {
                // Only the array form of an annotation, an id followed by a list of symbols, is
                // examined here.
                MonkeyC2020Parser.SymbolrefIdArrayContext array = annotation.annotationId().symbolrefId().symbolrefIdArray();
                if (array != null)
                {
                    String key = array.id.getText();
                    if (key.equals(ANNOTATION_SEE_NO_EVIL))
                    {
                        for (SymbolOrKeywordContext s : array.symbolOrKeyword())
                        {
                            // The member is hidden when its exact name appears in the list under a
                            // seeNoEvil annotation.
                            if (enumId.equals(s.getText()))
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public ModuleEntry visitFunctiondef(FunctiondefContext ctx)
    {
        Module parent = (Module) mModules.peek();
        List<Argument> paramList = new ArrayList<>();
        TypeVisitor typeVisitor = new TypeVisitor(getImports());

        FunctionSignatureContext funcsig = ctx.functionSignature();
        // Parameters keep their declared order; a parameter without a type is recorded as AnyType.
        for (ParamDeclPairContext param : funcsig.paramDecl().paramDeclPair())
        {
            String name = param.arg.getText();
            MonkeyType type = new AnyType();
            if (param.argType != null)
            {
                type = typeVisitor.visitTypedecl(param.argType);
            }
            paramList.add(new Argument(name, type));
        }
        MonkeyType returnType = new AnyType();
        // A function without a return declaration is recorded with an AnyType return.
        if (funcsig.returndecl() != null)
        {
            returnType = typeVisitor.visitReturndecl(funcsig.returndecl());
        }

        String name = funcsig.id.getText();
        // Overloads or redefinitions with the same name in one scope are told apart by the
        // parent's duplicate id.
        Function cur = new Function(parent.getModuleId(), funcsig.id.getText(), paramList,
                returnType, mFile, ctx.start.getLine(), parent.isSeeNoEvil(),
                parent.getDuplicateId(name));
        parent.addEntry(cur);

        return cur;
    }

    /**
     * Decomposes a comment block into an attribute list, if one exists, for processing
     *
     * @param start Starting token whos previous lines indicate a possible comment block
     *
     * @return List of processed comment attributes
     */
    private List<CommentAttribute> processCommentBlock(Token start)
    {
        List<CommentLine> commentLines = new ArrayList<>();
        // Only hidden tokens directly before the start token are examined, so a comment separated
        // from the declaration by other code is not picked up; the call gives null when there are
        // none.
        List<Token> tokens = mTokenStream.getHiddenTokensToLeft(start.getTokenIndex());
        if (tokens != null)
        {
            for (Token token : tokens)
            {
                // Comment token type
                if (token.getType() == 96)
                {
                    String commentText = token.getText().trim();
                    if (commentText.startsWith("//"))
                    {
                        // The line number is kept with each comment so the decomposer can report
                        // errors at the right line.
                        commentLines.add(new CommentLine(token.getLine(), commentText));
                    }
                }
            }
        }

        CommentDecomposer decomposer = new CommentDecomposer();
        // Errors found while decomposing go to the context's error handler; the attribute list is
        // returned either way.
        return decomposer.decompose(commentLines, mFile, mContext.getErrorHandler());
    }

    private boolean isDisabled(List<VisibilityLevelsContext> aFlags, AnnotationsContext aCtx)
    {
        // Private members are dropped only when the context hides private symbols.
        boolean isPrivate = containsFlag(aFlags, "private");
        if (isPrivate && mContext.privateSymbolsHidden())
        {
            return true;
        }

        // Both hidden and protected flags count as protected for hiding.
        boolean isProtected = containsFlag(aFlags, "hidden") || containsFlag(aFlags, "protected");
        if (isProtected && mContext.protectedSymbolsHidden())
        {
            return true;
        }

        // A bare seeNoEvil annotation hides the member when secret symbols are hidden, whatever
        // its flags.
        if (isHidden(aCtx))
        {
            return true;
        }

        return false;
    }

    private boolean isHidden(AnnotationsContext aCtx)
    {
        // Nothing is hidden unless the context hides secret symbols.
        if (aCtx != null && mContext.secretSymbolsHidden())
        {
            for (AnnotationContext annotation : aCtx.annotation())
            {
                // Compares the whole annotation text, so only the bare seeNoEvil form matches; the
                // list form is handled by isEnumDisabled.
                String key = annotation.annotationId().getText();
                if (key.equals(ANNOTATION_SEE_NO_EVIL))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private List<ModuleId> getImports()
    {
        List<ModuleId> imports = new ArrayList<>();
        ModuleId lang = ModuleId.parse("$.Toybox.Lang");

        Stack<ModuleEntry> moduleRoots = new Stack<>();
        // Copying into a new Stack leaves mModules untouched; popping the copy yields scopes from
        // the innermost out to the root.
        moduleRoots.addAll(mModules);
        while (!moduleRoots.isEmpty())
        {
            // The scope ids come first, so type names resolve against the nearest enclosing scope
            // before outer ones.
            imports.add(moduleRoots.peek().getModuleId());
            moduleRoots.pop();
        }

        // Follow the extension implementation structure to fill out the imports
        // for type resolution.
        if (mModules.peek() instanceof MonkeyClass)
        {
            // Class I am in
            MonkeyClass cur = (MonkeyClass) mModules.peek();
            // Climbs the superclass chain, adding each superclass id; the climb stops at a class
            // without extends or one the context cannot find as a MonkeyClass.
            while (cur != null)
            {
                // Class it is extending
                ModuleId superclass = cur.getExtends();
                if (superclass == null)
                {
                    break;
                }
                imports.add(superclass);

                // Super-super class, if any
                ModuleEntry entry = mContext.find(cur.getExtends());
                if (entry instanceof MonkeyClass)
                {
                    cur = (MonkeyClass) entry;
                }
                else
                {
                    cur = null;
                }
            }
        }

        // Toybox.Lang is always available for resolution, added after the scope and superclass ids
        // unless already among them.
        if (!imports.contains(lang))
        {
            imports.add(lang);
        }

        // File imports come last, in the order they appeared before this point in the file.
        imports.addAll(mImports);
        return imports;
    }
}
