/*
 * Runs the Monkey C compile pipeline for applications, barrels and API builds, and holds the
 * assembler, debug info and project state that every stage reads and fills. Applications go
 * through buildProject (manifest, jungle files, barrel extraction, resources, then build), then
 * assembleProject, then writePrg. assembleProject and the PRG branch of assemble read the project
 * builder and resource generator that buildProject creates, so that order is required. Barrels
 * call generateBarrelResources before buildBarrel, because buildBarrel reads the barrel manifest
 * stored there, and API builds go through buildApi. Stages add problems to the shared compiler
 * context, check hasErrors after each step, and record the failure in mExitCode.
 */
package com.garmin.monkeybrains.compiler2;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.debug.ApiScopesTableEntry;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.SymbolTableEntry;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.devices.DeviceException;
import com.garmin.connectiq.common.manifest.AppManifestFile;
import com.garmin.connectiq.common.manifest.BarrelInfo;
import com.garmin.connectiq.common.manifest.BarrelManifestFile;
import com.garmin.connectiq.common.manifest.ManifestException;
import com.garmin.connectiq.common.manifest.Permission;
import com.garmin.connectiq.common.resources.ResourceReference;
import com.garmin.monkeybrains.ApiContext;
import com.garmin.monkeybrains.BarrelBuilder;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.MonkeybrainsContext;
import com.garmin.monkeybrains.MonkeybrainsExitCode;
import com.garmin.monkeybrains.asm.Assembler;
import com.garmin.monkeybrains.asm.AssemblerEntry;
import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.EntryPoint;
import com.garmin.monkeybrains.asm.PermissionEntry;
import com.garmin.monkeybrains.compiler2.apigen.ApiGenerator;
import com.garmin.monkeybrains.compiler2.codegen.CodeGeneratorContext;
import com.garmin.monkeybrains.compiler2.debuginfo.DebugInfo;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.NamespaceContext;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.SemanticAnalyzerContext;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.logger.BuildConfigContext;
import com.garmin.monkeybrains.compiler2.monkeyc.SyntaxAnalyzerContext;
import com.garmin.monkeybrains.compiler2.optimizer.OptimizerContext;
import com.garmin.monkeybrains.compiler2.packager.IqPackager;
import com.garmin.monkeybrains.compiler2.packager.PackageException;
import com.garmin.monkeybrains.compiler2.packager.PackagerExitCode;
import com.garmin.monkeybrains.compiler2.project.AssemblerInputGenerator;
import com.garmin.monkeybrains.compiler2.project.BarrelExtractor;
import com.garmin.monkeybrains.compiler2.project.BarrelProject;
import com.garmin.monkeybrains.compiler2.project.ProjectBuilder;
import com.garmin.monkeybrains.compiler2.project.ProjectJungleEvaluator;
import com.garmin.monkeybrains.compiler2.project.ProjectManifestReader;
import com.garmin.monkeybrains.compiler2.project.ProjectWriter;
import com.garmin.monkeybrains.compiler2.project.ResourceGenerator;
import com.garmin.monkeybrains.compiler2.typechecker.TypeCheckerContext;
import com.garmin.monkeybrains.jungle.Qualifier;
import com.garmin.monkeybrains.jungle.StringValue;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.drawables.DrawableResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * One instance serves one build. Its final fields are created in the constructor, and the mutable
 * fields are filled in step by step by the build stages.
 */
public class Compiler2
{
    /**
     * Kind of build being run. It is stored in the compiler context and chooses between the API
     * and PRG assembly paths in assemble.
     */
    public enum BuildType
    {
        API,
        API_SIMULATED_DEVICE,
        LANGUAGE_SERVER,
        PRG;

        /**
         * Relies on declaration order. Only API and API_SIMULATED_DEVICE come before
         * LANGUAGE_SERVER, so only those two count as API builds; a constant inserted before
         * LANGUAGE_SERVER would count too.
         */
        public boolean isApiBuild() { return ordinal() < LANGUAGE_SERVER.ordinal(); }
    }

    // Regex for identifiers in Monkey C
    public static final String MONKEYC_ID_REGEX = "([a-zA-Z_]|[\\u0080-\\ufffe])([a-zA-Z0-9_]|[\\u0080-\\ufffe])*";
    /**
     * Matches a whole symbol made of exactly three ASCII letters in angle brackets, or the literal
     * "<valyrian>". importApi adds such API symbols to both the assembler symbol table and the
     * debug symbol set.
     */
    public static final String API_LANGUAGE_REGEX = "<([a-zA-Z]{3}|valyrian)>";
    /**
     * Matches names such as "Toybox_System" or "Toybox_System_<statics>". At least one underscore
     * segment is needed, so "Toybox" alone does not match. importApi puts matching symbols only in
     * the debug symbol set.
     */
    public static final String API_MODULE_REGEX = "Toybox(_[a-zA-Z0-9]+)+(_<statics>)?";

    /**
     * Permission labels compared against manifest permissions and used as the labels stored in the
     * locked-API map built by getLockedAPIs.
     */
    public static final String PERMISSION_BACKGROUND = "Background";
    public static final String PERMISSION_COMPLICATION_PUBLISHER = "ComplicationPublisher";
    private static final String PERMISSION_COMPLICATION_SUBSCRIBER = "ComplicationSubscriber";
    private static final String PERMISSION_POSITIONING = "Positioning";
    private static final String PERMISSION_PUSH_NOTIFICATION = "PushNotification";

    /**
     * Build options passed in by the caller. They are read throughout the build and never
     * replaced.
     */
    private final MonkeybrainsContext mMonkeybrainsContext;
    private final Compiler2Context mCompilerContext;
    /**
     * Output directory derived from the output file path. It is given to the resource generator
     * and the project builder.
     */
    private final File mOutputDir;
    private final Assembler mAssembler;
    private final DebugInfo mDebugInfo;
    /**
     * Class references for API scopes. The index of each entry is encoded into the matching data
     * label value in importApi, so entries must only ever be appended.
     */
    private final List<ExternalReference> mExternalReferences;
    /**
     * Function ids read from the section after the divider line of the native library database.
     * The count is capped at 1024.
     */
    private final List<NamespaceId> mNativeLibraryMethods;
    private final String mNamespace;
    private final List<Permission> mPermissions;
    private final List<Resource> mResources;
    /**
     * Barrel projects found by extractBarrels. Each starts with a null qualifier, and
     * evaluateBarrelJungleFiles replaces it with the evaluated one.
     */
    private final Map<BarrelProject,Qualifier> mBarrelProjects;
    /**
     * Code page size reported by the device, or 0 when paging is unavailable or no device is set.
     * build treats a non-zero value as code paging support.
     */
    private final int mPageSize;

    private AppManifestFile mManifestFile;
    private BarrelManifestFile mBarrelManifestFile;
    private AppTypeManager.AppType mAppType;
    private Qualifier mEvaluatedTarget;
    /**
     * Scopes the device cannot run, added by setDisabledScopes. generateResources works on a copy
     * so it can also drop BACKGROUND without changing this list.
     */
    private List<ApplicationScope> mDisabledScopes;
    private ProjectBuilder mProjectBuilder;
    private ResourceGenerator mResourceGenerator;
    /**
     * Set only by readAppManifestFile, from the Background and PushNotification permission labels.
     */
    private boolean mBackgroundSupported;
    private boolean mPushNotificationsSupported;

    /**
     * Null until writePrg has run through every step without errors.
     */
    private IqPackager.AppFiles mAppFiles;
    /**
     * Starts as SUCCESS and is overwritten by the stage that fails, so it holds the code of the
     * first failing stage.
     */
    private int mExitCode;

    /**
     * Filled by importApi and handed to the assembler as debug symbols in the PRG branch of
     * assemble.
     */
    private Set<String> mAPIDebugSymbols;

    /**
     * Scopes an application can run in. They are matched against device support and used to
     * disable code and resources.
     */
    public enum ApplicationScope
    {
        APPLICATION,
        GLANCE,
        BACKGROUND
        ;

        /**
         * Lower-case scope name to value, filled once in the static block. Lookups are
         * case-sensitive, so "Glance" finds nothing while "glance" works.
         */
        private static Map<String, ApplicationScope> sNameToValue = new HashMap<String, ApplicationScope>();
        static
        {
            for (ApplicationScope scope : ApplicationScope.values())
            {
                sNameToValue.put(scope.toLowerCase(), scope);
            }
            // Foreground is alias for application
            sNameToValue.put("foreground", ApplicationScope.APPLICATION);
        }

        public String toLowerCase()
        {
            return this.toString().toLowerCase();
        }

        /**
         * Returns null for any name that is not a lower-case scope name or "foreground".
         */
        public static ApplicationScope convertFromString(String aString)
        {
            return sNameToValue.get(aString);
        }
    };

    /**
     * Type-checking strictness, each level tied to an integer code. INVALID, with code -1, is the
     * result for unknown codes.
     */
    public enum TypeCheckLevel
    {
        OFF          (0),
        GRADUAL      (1),
        INFORMATIVE  (2),
        STRICT       (3),
        INVALID      (-1)
        ;

        /**
         * Integer code to level. It holds all five constants, including INVALID under -1.
         */
        private static Map<Integer, TypeCheckLevel> map = new HashMap<Integer, TypeCheckLevel>();
        static
        {
            for (TypeCheckLevel l : TypeCheckLevel.values())
            {
                map.put(l.mLevel, l);
            }
        }

        private final int mLevel;

        /**
         * Looks up by the integer code rather than the name. For example, 2 gives INFORMATIVE and
         * 7 gives INVALID.
         */
        public static TypeCheckLevel valueOf(int level)
        {
            TypeCheckLevel l =  map.get(level);
            if (l == null)
            {
                return INVALID;
            }

            return l;
        }

        /**
         * Upper-cases the name and calls the enum's built-in valueOf(String). "strict" gives
         * STRICT, and an unknown name throws IllegalArgumentException instead of returning
         * INVALID.
         */
        public static TypeCheckLevel fromName(String name)
        {
            return valueOf(name.toUpperCase());
        }

        /**
         * Returns the key view of the static map, which includes -1 for INVALID.
         */
        public static Set<Integer> getLevels()
        {
            return map.keySet();
        }

        TypeCheckLevel(int level)
        {
            this.mLevel = level;
        }

        /**
         * Compares declaration order, not the numeric code, with OFF.
         */
        public boolean typeCheck()
        {
            return ordinal() > TypeCheckLevel.OFF.ordinal();
        }
    }

    /**
     * Test build mode. buildTests is false only for NONE.
     */
    public enum TestType
    {
        NONE,
        APP,
        BARREL
        ;

        public boolean buildTests()
        {
            return this != NONE;
        }
    }

    /**
     * Module and class names of one API scope class. Its position in mExternalReferences is what
     * the matching data label points to.
     */
    public static class ExternalReference
    {
        private final String mModuleId;
        private final String mClassId;

        public ExternalReference(String moduleId, String classId)
        {
            mModuleId = moduleId;
            mClassId = classId;
        }

        public String getModuleId()
        {
            return mModuleId;
        }

        public String getClassId()
        {
            return mClassId;
        }
    }

    /**
     * Feeds each IR file, in list order, into the shared semantic analyzer. Each file gets its own
     * properties handler built from that file's excluded annotations. The stream is closed after
     * each file, and an IOException stops the loop and reaches the caller.
     */
    public static void buildNamespace(CompilerContext context, SemanticAnalyzer semanticAnalyzer,
                                      List<SyntaxAnalyzer.IrFileContext> mirFiles) throws IOException
    {
        for (SyntaxAnalyzer.IrFileContext ctx : mirFiles)
        {
            File irFile = ctx.getIrFile();
            try (InputStream stream = new FileInputStream(irFile))
            {
                PropertiesHandler propertiesHandler = new PropertiesHandler(ctx.getExcludedAnnotations(), context);

                NamespaceContext namespaceCtx = new NamespaceContext(irFile.getAbsolutePath(),
                                                                     stream,
                                                                     propertiesHandler,
                                                                     ctx.getSymbolsMap(),
                                                                     false,
                                                                     ctx.getSourceFile());
                semanticAnalyzer.buildNamespace(namespaceCtx);
            }
        }
    }

    /**
     * Loads the API mir first, with the API flag set and no properties handler, symbol map or
     * source file. The project IR files are then added to the same namespace, so project code can
     * resolve API names.
     */
    public static void buildNamespace(CompilerContext context, SemanticAnalyzer semanticAnalyzer, File apiMir,
                                      List<SyntaxAnalyzer.IrFileContext> mirFiles) throws IOException
    {
        try (InputStream stream = new FileInputStream(apiMir))
        {
            NamespaceContext namespaceCtx = new NamespaceContext(apiMir.getAbsolutePath(), stream, null, null, true, null);
            semanticAnalyzer.buildNamespace(namespaceCtx);
        }

        buildNamespace(context, semanticAnalyzer, mirFiles);
    }

    /**
     * Builds a map from API namespace to the permission labels it needs, for every permission the
     * manifest does not declare. It then applies special rules for Position and Complications. The
     * set of permissions the manifest does contain is checked with List.contains, so it relies on
     * Permission equality.
     */
    public static Map<NamespaceId, String[]> getLockedAPIs(List<Permission> manifestPerms,
                                                           List<Permission> allPerms,
                                                           AppTypeManager.AppType appType,
                                                           Set<ApplicationScope> projectScopes)
    {
        Map<NamespaceId, String[]> lockedAPIs = new HashMap<>();
        for (Permission permission : allPerms)
        {
            // For example, a symbol "Toybox_Sensor" that is not in the manifest becomes the module
            // "Toybox.Sensor", locked under its label.
            if (!manifestPerms.contains(permission))
            {
                // Convert the permission symbol into a module name
                String module = permission.getSymbol().replaceAll("_", ".");
                lockedAPIs.put(NamespaceId.parse("$", module), new String[] { permission.getLabel() });
            }
        }

        // Block Position.X methods unless the Position permission exists.
        if (lockedAPIs.containsKey(NamespaceId.POSITION))
        {
            // When the whole Position module would be locked, only getInfo and
            // enableLocationEvents stay locked, so the rest of the module can still be used
            // without the permission.
            lockedAPIs.remove(NamespaceId.POSITION);
            String[] positionPermission = new String[]{ PERMISSION_POSITIONING };
            lockedAPIs.put(NamespaceId.POSITION_GETINFO, positionPermission);
            lockedAPIs.put(NamespaceId.POSITION_ENABLELOCATIONEVENTS, positionPermission);
        }
        // Block Position.enableLocationEvents if position permission is not declared.
        else if (!((appType == AppTypeManager.AppType.WATCH_APP) ||
                   (appType == AppTypeManager.AppType.WIDGET) ||
                   (appType == AppTypeManager.AppType.BARREL) ||
                   projectScopes.contains(ApplicationScope.GLANCE)))
        {
            // Position is declared here, but types other than watch app, widget and barrel still
            // lose enableLocationEvents unless the project has a glance scope.
            lockedAPIs.put(NamespaceId.POSITION_ENABLELOCATIONEVENTS, new String[]{ PERMISSION_POSITIONING });
        }

        // The subscriber and publisher keys come from the loop above, so these flags mean the
        // manifest lacks the matching permission.
        boolean lockSubscriber = lockedAPIs.containsKey(NamespaceId.COMPLICATION_SUBSCRIBER);
        boolean lockPublisher = lockedAPIs.containsKey(NamespaceId.COMPLICATION_PUBLISHER);

        // With both permissions missing, the whole Complications module is locked and lists both
        // labels. The per-method entries below are still added as well.
        if (lockSubscriber && lockPublisher)
        {
            lockedAPIs.put(NamespaceId.COMPLICATIONS, new String[]{PERMISSION_COMPLICATION_PUBLISHER,
                                                                   PERMISSION_COMPLICATION_SUBSCRIBER});
        }

        // Without the subscriber permission, only the methods that read, subscribe to or leave
        // complications are locked.
        if (lockSubscriber)
        {
            String[] subscriberPermission = new String[] {PERMISSION_COMPLICATION_SUBSCRIBER};
            lockedAPIs.put(NamespaceId.COMPLICATIONS_EXITTO, subscriberPermission);
            lockedAPIs.put(NamespaceId.COMPLICATIONS_GETCOMPLICATION, subscriberPermission);
            lockedAPIs.put(NamespaceId.COMPLICATIONS_GETCOMPLICATIONS, subscriberPermission);
            lockedAPIs.put(NamespaceId.COMPLICATIONS_REGISTERCOMPLICATION, subscriberPermission);
            lockedAPIs.put(NamespaceId.COMPLICATIONS_SUBSCRIBE, subscriberPermission);
            lockedAPIs.put(NamespaceId.COMPLICATIONS_UNSUBSCRIBE, subscriberPermission);
            lockedAPIs.put(NamespaceId.COMPLICATIONS_UNSUBSCRIBEALL, subscriberPermission);
        }

        // Without the publisher permission, only updateComplication is locked.
        if (lockPublisher)
        {
            lockedAPIs.put(NamespaceId.COMPLICATIONS_UPDATECOMPLICATION, new String[] {PERMISSION_COMPLICATION_PUBLISHER});
        }

        return lockedAPIs;
    }

    /**
     * Reports whether a device and part number can run the given scope. With no device every scope
     * counts as supported, and APPLICATION is always supported.
     */
    public static boolean supportsAppScope(AppTypeManager.AppType appType, ApplicationScope appScopeType, Device aDevice, String partNumber)
    {
        boolean hasSupport = false;
        if (aDevice != null)
        {
            switch (appScopeType)
            {
            case BACKGROUND:
                // BACKGROUND needs both the background flag of the part number's version and
                // device support for the BACKGROUND app type.
                hasSupport = aDevice.getConnectIQVersion(partNumber).hasBackgroundSupport()
                             && aDevice.supportsAppType(AppTypeManager.AppType.BACKGROUND);
                break;

            case GLANCE:
                hasSupport = appTypeHasGlanceSupport(appType, aDevice, partNumber);
                break;

            case APPLICATION:
                hasSupport = true;
                break;
            }
        }
        else
        {
            hasSupport = true;
        }
        return hasSupport;
    }

    /**
     * The null check matters only to direct callers, since supportsAppScope already handles a null
     * device. Widgets and barrels follow the version's glance flag, watch apps its super-app flag,
     * and every other type returns false.
     */
    private static boolean appTypeHasGlanceSupport(AppTypeManager.AppType aAppType, Device aDevice, String aPartNumber)
    {
        if (aDevice == null)
        {
            return true;
        }

        if (!aDevice.supportsAppType(AppTypeManager.AppType.GLANCE))
        {
            return false;
        }

        ConnectIQVersion version = aDevice.getConnectIQVersion(aPartNumber);
        if (aAppType == AppTypeManager.AppType.WIDGET)
        {
            return version.hasGlanceSupport();
        }
        else if (aAppType == AppTypeManager.AppType.WATCH_APP)
        {
            return version.hasSuperAppSupport();
        }
        else if (aAppType == AppTypeManager.AppType.BARREL)
        {
            return version.hasGlanceSupport();
        }

        return false;
    }

    /**
     * Turns an unexpected CompilerException into a single reported error. With logging on, the
     * exception goes to the log. With logging off, the message gets advice to re-run with logging
     * and report it. The result is always the general error code.
     */
    public static int generateInternalError(CompilerException ex, CompilerContext context)
    {
        String message = "A critical error has occurred.";
        if (!context.log())
        {
            message += " Please re-run the Monkey C Compiler with logging enabled and file a report with the Connect IQ support team (support@sdk-help.example).";
        }
        else
        {
            context.logInternalError(ex);
        }

        context.addError(message);
        return MonkeybrainsExitCode.ERROR_GENERAL.code();
    }

    /**
     * Defaults to a PRG build with no app type. readAppManifestFile sets the type later from the
     * manifest.
     */
    public Compiler2(MonkeybrainsContext ctx, String namespace)
    {
        this(ctx, BuildType.PRG, namespace);
    }

    public Compiler2(MonkeybrainsContext ctx, String namespace, AppTypeManager.AppType appType)
    {
        this(ctx, BuildType.PRG, namespace, appType, null);
    }

    public Compiler2(MonkeybrainsContext ctx, BuildType buildType, String namespace)
    {
        this(ctx, buildType, namespace, null, null);
    }

    /**
     * Every other constructor ends here. A given context is used as is; otherwise one is built
     * from the build options, so buildType and appType only affect a newly built context.
     */
    public Compiler2(MonkeybrainsContext ctx, BuildType buildType, String namespace, AppTypeManager.AppType appType, Compiler2Context context)
    {
        mMonkeybrainsContext = ctx;
        Device device = ctx.getDevice();
        String partNumber = ctx.getPartNumber();

        if (context == null)
        {
            mCompilerContext = new Compiler2Context(buildType,
                                                    device,
                                                    partNumber,
                                                    ctx.releaseBuild(),
                                                    ctx.getLogConfig(),
                                                    appType);
        }
        else
        {
            mCompilerContext = context;
        }
        // The page size must be final before configureAssembler runs, because it passes mPageSize
        // to the assembler.
        mOutputDir = Monkeybrains.getOutputDir(mMonkeybrainsContext.getOutputFilePath());

        // For example, a device whose version supports code paging gives its own page size.
        // Without a device, mPageSize is 0 and build runs with paging off.
        if ((device != null) && device.getConnectIQVersion(partNumber).hasCodePagingSupport())
        {
            mPageSize = device.getCodePageSize();
        }
        else
        {
            mPageSize = 0;
        }

        // The assembler is configured before DebugInfo wraps it, so the debug info sees the
        // release, profiling and page-size settings.
        mAssembler = new Assembler();
        configureAssembler();

        mDebugInfo = new DebugInfo(mAssembler, mCompilerContext);
        mExternalReferences = new ArrayList<ExternalReference>();
        mNativeLibraryMethods = new ArrayList<NamespaceId>();

        mNamespace = namespace;
        mAppType = appType;
        mPermissions = new ArrayList<Permission>();
        mResources = new ArrayList<Resource>();
        mBarrelProjects = new HashMap<BarrelProject,Qualifier>();

        mBackgroundSupported = false;
        mPushNotificationsSupported = false;
        mExitCode = MonkeybrainsExitCode.SUCCESS.code();

        mDisabledScopes = new ArrayList<ApplicationScope>();
        mAPIDebugSymbols = new HashSet<>();
    }

    /**
     * Registers every API database symbol with the assembler, then the symbol kinds from the API
     * debug XML, then external references for API scopes on non-API builds. It returns true in
     * every case, so callers learn nothing from the result.
     */
    public boolean importApi()
    {
        ApiDb apiDb = mMonkeybrainsContext.getApiDb();
        DebugXml apiDebugXml = mMonkeybrainsContext.getApiDebugXml();

        // Add the API version string.
        mAssembler.setApiVersion(apiDb.getVersion().toString());

        for (ApiDb.Symbol s : apiDb.getSymbolMap().values())
        {
            String symbolName = s.getSymbolName();
            // Every database symbol is first registered as a non-debug API symbol. The regex
            // checks below decide which ones are also tracked for debugging.
            mAssembler.addApiSymbol(symbolName, s.getSymbolId(), false);

            // Language-form names are also added to the ordinary symbol table. Module-form names
            // only join the debug set.
            if (symbolName.matches(API_LANGUAGE_REGEX))
            {
                mAssembler.addSymbol(symbolName);
                mAPIDebugSymbols.add(symbolName);
            }
            else if (symbolName.matches(API_MODULE_REGEX))
            {
                mAPIDebugSymbols.add(symbolName);
            }
        }

        if (apiDebugXml != null)
        {
            // Determine if each symbol is an object, method, module, or field.
            for (SymbolTableEntry entry : apiDebugXml.getSymbolTable().getSymbolNameToSymbolTable().values())
            {
                int id = entry.getId();
                // Kind bits: method 1, object 2, module 4, field 8. An entry that is both a module
                // and an object gets 4 | 2 = 6.
                int flags = 0;

                if (entry.isMethod())
                {
                    flags |= 1;
                }
                if (entry.isModule())
                {
                    flags |= 4;
                }
                if (entry.isField())
                {
                    flags |= 8;
                }
                if (entry.isObject())
                {
                    flags |= 2;
                }

                // The same symbol may already be registered from the database above. Here it is
                // registered with the debug flag set, and its kind flags are stored under its id.
                mAssembler.addApiSymbol(entry.getSymbol(), id, true);
                mAssembler.setSymbolFlags(id, flags);
                mAPIDebugSymbols.add(entry.getSymbol());
            }
        }

        // Only non-API builds give API scope labels data values that point into
        // mExternalReferences.
        if (!mCompilerContext.getBuildType().isApiBuild())
        {
            // Set up the external references for the API scopes. Each label is mapped to
            // its sysargs index.
            for (ApiScopesTableEntry entry : apiDebugXml.getApiScopesTable())
            {
                // Bit 30 marks the value as an external reference, and the low bits are the index.
                // The third entry, index 2, gives 1073741824 | 2 = 1073741826.
                int value = (1 << 30) | mExternalReferences.size();
                mExternalReferences.add(new ExternalReference(entry.getModuleName(), entry.getClassName()));
                mAssembler.addDataLabel(entry.getLabel(), value);
            }
        }

        return true;
    }

    /**
     * Reads the native library database into the assembler and mNativeLibraryMethods. Returns
     * false, with an error and exit code set, when the device or build type rules it out or the
     * file is malformed.
     */
    public boolean importNativeLibrary()
    {
        File libraryDb = mMonkeybrainsContext.getLibraryDbFile();
        // No library database means nothing to import, which counts as success.
        if (libraryDb == null)
        {
            return true;
        }

        Device device = mCompilerContext.getDevice();
        String partNumber = mCompilerContext.getPartNumber();

        // A null device counts as supported, so in the branch below the device is always non-null.
        boolean hasNativeLibrarySupport = ((device == null) ||
                                           device.getConnectIQVersion(partNumber).hasNativeLibrarySupport());

        if (!hasNativeLibrarySupport)
        {
            // The part number is named in the message only when the worldwide part supports native
            // libraries, which shows that this particular part number is what lacks support.
            boolean hasWWNativeLibrarySupport = device.getConnectIQVersion(device.getWorldwidePartNumber()).hasNativeLibrarySupport();
            String errorFormat = "Native libraries are not supported by device '%s'%s.";

            String pn = "";
            if (hasWWNativeLibrarySupport)
            {
                pn = String.format(" with part number '%s'", partNumber);
            }

            mCompilerContext.addError(String.format(errorFormat, device.getId(), pn));
            mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
            return false;
        }

        // Unit test builds reject native libraries even on capable devices.
        if (mMonkeybrainsContext.testsBuild())
        {
            String message = "Native libraries are not supported for unit test compilation.";
            mCompilerContext.addError(message);
            mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
            return false;
        }

        try
        {
            // The file holds "symbol value" lines, with "#" lines skipped, then a line starting
            // with three dashes, then one function id per line. The bytes are decoded with the
            // platform default charset.
            byte[] bytes = Files.readAllBytes(libraryDb.toPath());
            String dbString = new String(bytes);
            Pattern p = Pattern.compile("---\\R");
            Matcher m = p.matcher(dbString);

            // Only the first divider counts. A file with no divider is rejected outright.
            if (m.find())
            {
                int divider = m.start();
                String symbols = dbString.substring(0, divider);
                String[] lines = symbols.split("\\R");

                for (String line : lines)
                {
                    if (line.startsWith("#"))
                    {
                        continue;
                    }

                    String[] tokens = line.split(" ");
                    // Every non-comment line before the divider needs exactly two space-separated
                    // tokens. "foo 12" registers foo as 12, while "foo  12" (two spaces) or a
                    // blank line fails.
                    if (tokens.length != 2)
                    {
                        mCompilerContext.addError("Could not import native library.");
                        mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                        return false;
                    }

                    String symbol = tokens[0];
                    // A non-numeric value throws NumberFormatException, which the catch below
                    // reports as a failed import together with the exception message.
                    int value = Integer.valueOf(tokens[1]);
                    mAssembler.addLibrarySymbol(symbol, value, false);
                }

                // Moves past the divider and its line break, so the function list starts on the
                // next line.
                divider = m.end();
                String methods = dbString.substring(divider);
                lines = methods.split("\\R");

                for (String line : lines)
                {
                    NamespaceId functionId = NamespaceId.parse(line);
                    mNativeLibraryMethods.add(functionId);

                    // The check runs after each add, so the 1025th function id fails the import.
                    // Up to 1024 are accepted.
                    if (mNativeLibraryMethods.size() > 1024)
                    {
                        String format = "Too many native functions imported. Only %d native functions are allowed.";
                        mCompilerContext.addError(String.format(format, Integer.valueOf(1024)));
                        mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                        return false;
                    }
                }
            }
            else
            {
                mCompilerContext.addError("Could not import native library.");
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }
        }
        catch (Exception ex)
        {
            // Read errors, parse errors and number format errors all end up here as one import
            // error.
            String message = String.format("Could not import native library: %s", ex.getMessage());
            mCompilerContext.addError(message);
            mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
            return false;
        }

        return true;
    }

    /**
     * Builds an API from Monkey C sources through syntax analysis, semantic analysis, optional
     * type checking and optimization, code generation and, when optimizing, assembly and the debug
     * XML and api.db files. It finishes by writing the mir files. Returns the namespace on
     * success. Returns null when errors were reported, and throws CompilerException for optimizer,
     * validator, type checker or I/O failures.
     */
    public Namespace buildApi(ApiContext apiContext, String[] apiExcludes, String[] mappingExcludes, PrintStream errorStream, File outputFile) throws CompilerException
    {
        // The project directory is the parent of the first source file, so at least one source
        // file is required.
        File projectDir = new File(apiContext.getSourceFiles()[0]).getAbsoluteFile().getParentFile();
        File outputDir = new File(outputFile, "mir");
        boolean writePcToLineNumTable = apiContext.writePcToLineNumTable();
        mDebugInfo.writeApiLineNumTable(writePcToLineNumTable);

        List<String> exclusions = new ArrayList<>();
        // "test" is always excluded, so the exclusion list is never empty when it reaches
        // writeApiMir.
        exclusions.add("test");

        boolean hideApi = false;
        if (apiExcludes != null)
        {
            exclusions.addAll(Arrays.asList(apiExcludes));
            // Only API excludes hide symbols. Mapping excludes also filter the mir but leave
            // hideApi false.
            hideApi = apiExcludes.length > 0;
        }

        if (mappingExcludes != null)
        {
            exclusions.addAll(Arrays.asList(mappingExcludes));
        }

        SyntaxAnalyzerContext syntaxAnalyzerContext = new SyntaxAnalyzerContext(mCompilerContext,
                                                                                projectDir,
                                                                                outputDir,
                                                                                apiContext.disableV2Opcodes());
        SyntaxAnalyzer syntaxAnalyzer = new SyntaxAnalyzer(syntaxAnalyzerContext);

        for (String filename : apiContext.getSourceFiles())
        {
            File apiFile = new File(filename);
            try (FileInputStream inputStream = new FileInputStream(apiFile))
            {
                syntaxAnalyzer.runSyntaxAnalysis(apiFile.getAbsolutePath(),
                                                 inputStream,
                                                 SyntaxAnalyzer.FileType.MONKEY_C,
                                                 exclusions);
            }
            catch (IOException ex)
            {
                throw new CompilerException("Could not run syntax analysis: " + ex.getMessage());
            }
        }

        // Syntax errors are checked only after every file has been read, so errors from all files
        // are reported together.
        if (mCompilerContext.hasErrors())
        {
            return null;
        }

        // Excluded annotations are applied here, so the analyzed namespace omits excluded
        // declarations.
        SemanticAnalyzer semanticAnalyzer = runSemanticAnalysis(syntaxAnalyzer.getIrFiles(), apiContext, true);
        if (mCompilerContext.hasErrors())
        {
            return null;
        }

        Namespace namespace = semanticAnalyzer.getNamespace();
        addVisibleSymbols(semanticAnalyzer);

        // The requested level only decides whether checking happens. When it does, it always runs
        // at INFORMATIVE.
        boolean typeCheck = apiContext.getTypeCheckLevel().typeCheck();
        if (typeCheck)
        {
            TypeCheckerContext typeCheckerContext = new TypeCheckerContext(mCompilerContext,
                                                                           namespace,
                                                                           TypeCheckLevel.INFORMATIVE,
                                                                           new HashSet<>(),
                                                                           new HashSet<>());
            TypeChecker typeChecker = new TypeChecker(typeCheckerContext);
            if (!typeChecker.runTypeChecker())
            {
                throw new CompilerException("Could not run type checker");
            }

            if (mCompilerContext.hasErrors())
            {
                return null;
            }
        }

        boolean supportsV2Opcodes = false;
        boolean disableV2Opcodes = apiContext.disableV2Opcodes();
        Optimizer.OptimizationConfiguration optConfig = apiContext.getOptimizationConfig();
        boolean initReturnFunction = false;

        // A null configuration skips both the optimizer and the validator, and initReturnFunction
        // stays false.
        if (optConfig != null)
        {
            OptimizerContext ctx = new OptimizerContext(mCompilerContext, namespace, optConfig, disableV2Opcodes);
            Optimizer optimizer = new Optimizer(ctx);
            optimizer.runOptimizer();
            initReturnFunction = optimizer.getInitReturnFunction();

            // Unlike the other stages, optimizer errors throw instead of returning null.
            if (mCompilerContext.hasErrors())
            {
                throw new CompilerException("Could not optimize Monkey C IR.");
            }

            Validator validator = new Validator(mCompilerContext, namespace);
            validator.runValidator();

            // Each validator error is logged as an internal error before the build aborts, so the
            // details reach the log.
            if (validator.hasErrors())
            {
                for (com.garmin.monkeybrains.compiler2.errors.Error e : validator.getErrors())
                {
                    mCompilerContext.logInternalError(new CompilerException(e.toString()));
                }

                throw new CompilerException("Could not validate optimized Monkey C IR.");
            }
        }

        // V2 opcodes are used when they are not disabled and either no device is set or its
        // version supports them.
        if(!disableV2Opcodes)
        {
            Device device = mCompilerContext.getDevice();
            supportsV2Opcodes = ((device == null) ||
                                 device.getConnectIQVersion(mCompilerContext.getPartNumber()).hasOpcodesV2Support());
        }

        // Run the code generator.
        CodeGeneratorContext ctx = new CodeGeneratorContext(mCompilerContext, namespace, mDebugInfo, initReturnFunction,
                                                            supportsV2Opcodes, optConfig, new HashSet<>());
        CodeGenerator codeGenerator = new CodeGenerator(ctx);
        String generatedCode = codeGenerator.generateCode();
        if (mCompilerContext.hasErrors())
        {
            return null;
        }

        // Assembly, api.debug.xml and api.db happen only when the configuration has optimizations.
        // Otherwise only the mir files are written.
        if ((optConfig != null) && optConfig.hasOptimizations())
        {
            // Assemble and create debug.xml, if optimizing.
            if (!assembleApi(generatedCode, codeGenerator.getExceptionInfo(), hideApi, writePcToLineNumTable,
                             supportsV2Opcodes, errorStream))
            {
                return null;
            }

            if (mCompilerContext.hasErrors())
            {
                return null;
            }

            // writeApi reports an error if the namespace has no globals module.
            Moduledef globals = (Moduledef)namespace.find(NamespaceId.GLOBALS);
            if (!writeApi(apiContext.writeApiDb(), hideApi, globals, apiContext.getVisibleSymbols()))
            {
                return null;
            }

            if (mCompilerContext.hasErrors())
            {
                return null;
            }
        }

        // Dump out the api.mir file.
        if (!writeApiMir(exclusions, namespace, apiContext, syntaxAnalyzer.getIrFiles()))
        {
            return null;
        }

        return namespace;
    }

    /**
     * Builds a fresh semantic analyzer over the given IR files and runs the analysis.
     * CompilerException must be unchecked, because this method declares no checked exceptions; I/O
     * failures are wrapped in it.
     */
    private SemanticAnalyzer runSemanticAnalysis(List<SyntaxAnalyzer.IrFileContext> irFileContexts,
                                                 ApiContext apiContext,
                                                 boolean excludeAnnotations)
    {
        SemanticAnalyzerContext context = new SemanticAnalyzerContext(mCompilerContext,
                                                                      mMonkeybrainsContext.warnSymbolInvalid(),
                                                                      mDebugInfo);
        SemanticAnalyzer semanticAnalyzer = new SemanticAnalyzer(context);

        for (SyntaxAnalyzer.IrFileContext ctx : irFileContexts)
        {
            File irFile = ctx.getIrFile();
            try (FileInputStream inputStream = new FileInputStream(irFile))
            {
                PropertiesHandler propertiesHandler = null;
                // Passing false keeps every annotated declaration. writeApiMir relies on this to
                // build the private mir from the full source.
                List<String> excludedAnnotations = excludeAnnotations ? ctx.getExcludedAnnotations() :
                                                   new ArrayList<String>();

                // With symbol visibility configured, the handler also gets the SDK version.
                if (apiContext.getApiSymbolVisibility() != null)
                {
                    propertiesHandler = new PropertiesHandler(excludedAnnotations, mCompilerContext,
                                                              apiContext.getSdkVersion());
                }
                else
                {
                    propertiesHandler = new PropertiesHandler(excludedAnnotations, mCompilerContext);
                }

                NamespaceContext namespaceCtx = new NamespaceContext(irFile.getAbsolutePath(),
                                                                     inputStream,
                                                                     propertiesHandler,
                                                                     ctx.getSymbolsMap(),
                                                                     false,
                                                                     null);
                semanticAnalyzer.buildNamespace(namespaceCtx);
            }
            catch (IOException ex)
            {
                throw new CompilerException("Could not build namespace: " + ex.getMessage());
            }
        }

        semanticAnalyzer.runSemanticAnalysis();
        return semanticAnalyzer;
    }

    /**
     * Runs the project stages in order and stops at the first failure with its own exit code.
     * Jungle and barrel problems report a bad jungle file, and resource problems a general error.
     * Manifest and package exceptions propagate to the caller.
     */
    public boolean buildProject() throws ManifestException, PackageException
    {
        readAppManifestFile();
        if (!evaluateAppJungleFiles())
        {
            mExitCode = MonkeybrainsExitCode.ERROR_BAD_JUNGLE_FILE.code();
            return false;
        }

        if (!extractBarrels())
        {
            mExitCode = MonkeybrainsExitCode.ERROR_BAD_JUNGLE_FILE.code();
            return false;
        }

        if (!evaluateBarrelJungleFiles())
        {
            mExitCode = MonkeybrainsExitCode.ERROR_BAD_JUNGLE_FILE.code();
            return false;
        }

        if (!generateResources())
        {
            mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
            return false;
        }

        return build();
    }

    /**
     * Generates assembler input from the built project and assembles it. Any assembler error,
     * reported or collected, fails the step with the general exit code.
     */
    public boolean assembleProject(PrintStream errorStream)
    {
        // String resource symbols are included only when the manifest grants push notifications.
        if ((mResourceGenerator != null) && mPushNotificationsSupported)
        {
            mAssembler.includeStringResourceSymbols(mResourceGenerator.getStringResourceSymbols());
        }

        AssemblerInputGenerator generator;
        generator = new AssemblerInputGenerator(mCompilerContext, mDebugInfo, mPermissions, mExternalReferences);

        String input = null;
        try
        {
            // The page size goes into input generation, so the text matches the paging mode the
            // assembler was configured with.
            input = generator.generateAssemblerInput(mProjectBuilder, mResourceGenerator, mPageSize);
        }
        catch (CompilerException ex)
        {
            // Failures in input generation are internal errors, so they only appear in detail when
            // logging is on.
            generateInternalError(ex);
            return false;
        }

        if (mCompilerContext.hasErrors())
        {
            mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
            return false;
        }

        // With debug output on, the full assembler input is echoed before assembling, which helps
        // trace assembler errors back to generated text.
        if (mMonkeybrainsContext.printDebugOutput())
        {
            errorStream.print(input);
        }

        boolean supportsV2Opcodes = false;
        if(!mMonkeybrainsContext.disableV2Opcodes())
        {
            Device device = mCompilerContext.getDevice();
            supportsV2Opcodes = ((device == null) ||
                                 device.getConnectIQVersion(mCompilerContext.getPartNumber()).hasOpcodesV2Support());
        }

        try
        {
            assemble(input, supportsV2Opcodes);
        }
        catch (AssemblerException | IOException ex)
        {
            String message = String.format("Error occurred while assembling Monkey C project: %s", ex.getMessage());
            mCompilerContext.addError(message);
        }

        // Errors collected by the assembler are treated as internal errors, unlike in assembleApi
        // where they are added as plain errors.
        List<String> assemblerErrors = mAssembler.getErrors();
        for (String e : assemblerErrors)
        {
            generateInternalError(new CompilerException(e));
        }

        if (mCompilerContext.hasErrors() || (!assemblerErrors.isEmpty()))
        {
            mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
            return false;
        }

        return true;
    }

    /**
     * Writes the unsigned prg, signs it, then checks its size, writes the debug XML and the
     * optional JSON outputs. It stops at the first step that reports errors. The app file set is
     * stored only when every step succeeds.
     */
    public boolean writePrg() throws DeviceException
    {
        ProjectWriter writer = new ProjectWriter(mCompilerContext, mAssembler, mDebugInfo,
                                                 new File(mMonkeybrainsContext.getOutputFilePath()));

        // Write the unsigned prg.
        writer.writePrg();
        // Signing works on the prg just written, so a write failure must stop here.
        if (mCompilerContext.hasErrors())
        {
            mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
            return false;
        }

        // Sign the prg.
        writer.signPrg(mMonkeybrainsContext.getPrivateKey());
        if (mCompilerContext.hasErrors())
        {
            mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
            return false;
        }

        // The size check and the debug XML need the project builder, which exists only after build
        // has run.
        if (mProjectBuilder != null)
        {
            // Validate the application's prg file size.
            if (!mMonkeybrainsContext.testsBuild())
            {
                // Skipped for test builds. The limit depends on app type, scopes, background
                // permission and whether a glance is implemented.
                writer.validatePrgSize(mAppType,
                                       mProjectBuilder.getProjectScopes(),
                                       mBackgroundSupported,
                                       mProjectBuilder.isGlanceImplemented());
            }
            if (mCompilerContext.hasErrors())
            {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }

            // Write the debug table
            writer.writeDebugXml(mProjectBuilder.getNamespace(), mMonkeybrainsContext.getManifestFilePath());
            if (mCompilerContext.hasErrors())
            {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }
        }

        // The resource generator is null when no resources were generated, and then no JSON files
        // are written.
        if (mResourceGenerator != null)
        {
            // Write the settings JSON file (if necessary).
            writer.writeSettingsJson(mResourceGenerator);
            if (mCompilerContext.hasErrors())
            {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }

            // Write the fit contributions JSON (if necessary).
            writer.writeFitContributionsJson(mResourceGenerator);
            if (mCompilerContext.hasErrors())
            {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }

            // Write the complications JSON (if necessary).
            writer.writeComplicationsJson(mResourceGenerator);
            if (mCompilerContext.hasErrors())
            {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }
        }

        // Generate the app file handler.
        mAppFiles = writer.getAppFiles();
        // getAppFiles returns null until this line has run.
        return true;
    }

    public IqPackager.AppFiles getAppFiles()
    {
        return mAppFiles;
    }

    /**
     * When requested, writes the public api.mir, filtered by exclusions, and the private.mir,
     * unfiltered. The public text is first parsed back and analyzed, and it is written only if
     * that reports no errors. The caller's exclusion list is modified.
     */
    private boolean writeApiMir(List<String> exclusions, Namespace namespace, ApiContext apiContext,
                                List<SyntaxAnalyzer.IrFileContext> irFileContexts) throws CompilerException
    {
        if (apiContext.writeApiMir())
        {
            // Measured before the two extra tags are added. From buildApi the list always holds
            // "test", so this is true there.
            boolean hasExclusions = !exclusions.isEmpty();
            exclusions.add("hideSpotifyApi");
            exclusions.add("seeNoEvil");

            // The generator drops declarations tagged with any of the exclusions.
            ApiGenerator generator = new ApiGenerator(namespace, exclusions);
            StringWriter publicIrWriter = new StringWriter();
            generator.print(new PrintWriter(publicIrWriter));

            // Parse the public api mir and make sure its valid.
            SemanticAnalyzerContext context = new SemanticAnalyzerContext(mCompilerContext);
            // A separate analyzer checks the public text as an API mir, in the same way the API
            // mir is loaded as an API namespace in buildNamespace.
            SemanticAnalyzer semanticAnalyzer = new SemanticAnalyzer(context);

            File apiMirFile = new File(apiContext.getOutputFile().getAbsolutePath(), "api.mir");
            try(InputStream inputStream = IOUtils.toInputStream(publicIrWriter.toString(), StandardCharsets.UTF_8))
            {
                NamespaceContext namespaceCtx = new NamespaceContext(apiMirFile.getAbsolutePath(),
                                                                     inputStream,
                                                                     null,
                                                                     null,
                                                                     true, null);
                semanticAnalyzer.buildNamespace(namespaceCtx);
            }
            catch (IOException ex)
            {
                throw new CompilerException("Could not build namespace: " + ex.getMessage());
            }

            semanticAnalyzer.runSemanticAnalysis();
            if (mCompilerContext.hasErrors())
            {
                return false;
            }

            try
            {
                // Written with the platform default charset, not UTF-8, while it was parsed from a
                // UTF-8 stream above.
                FileUtils.writeStringToFile(apiMirFile, publicIrWriter.toString(), Charset.defaultCharset());
            }
            catch (IOException ex)
            {
                throw new CompilerException("Could not write api.mir: " + ex.getMessage());
            }


            // Write out a private mir:
            if (hasExclusions)
            {
                // Re-analyzes the original IR without excluded annotations, so the private mir
                // also contains declarations the public one hides.
                semanticAnalyzer = runSemanticAnalysis(irFileContexts, apiContext, false);
                if (mCompilerContext.hasErrors())
                {
                    return false;
                }

                namespace = semanticAnalyzer.getNamespace();
            }

            // An empty exclusion list prints the namespace in full.
            generator = new ApiGenerator(namespace, new ArrayList<>());
            StringWriter privateIrWriter = new StringWriter();
            generator.print(new PrintWriter(privateIrWriter));
            File privateMirFile = new File(apiContext.getOutputFile().getAbsolutePath(), "private.mir");
            try
            {
                FileUtils.writeStringToFile(privateMirFile, privateIrWriter.toString(), Charset.defaultCharset());
            }
            catch (IOException ex)
            {
                throw new CompilerException("Could not write private api.mir: " + ex.getMessage());
            }
        }

        return true;
    }

    /**
     * Generates assembler input from already generated API code and assembles it. Assembler errors
     * become ordinary compiler errors. Returns false if any error was reported.
     */
    private boolean assembleApi(String generatedCode, Map<Label, CodeGeneratorContext.ExceptionContext> exceptionInfo,
                                boolean hideApi, boolean writeLineNumTable, boolean supportsV2Opcodes, PrintStream errorStream)
    {
        AssemblerInputGenerator generator;
        generator = new AssemblerInputGenerator(mCompilerContext, mDebugInfo, mPermissions, mExternalReferences);

        // mResourceGenerator is null unless resources were generated on this instance.
        String input = generator.generateAssemblerInput(generatedCode, exceptionInfo, mResourceGenerator,
                                                        writeLineNumTable);
        if (mCompilerContext.hasErrors())
        {
            return false;
        }

        if (mMonkeybrainsContext.printDebugOutput())
        {
            errorStream.print(input);
        }

        try
        {
            assemble(input, hideApi, supportsV2Opcodes);
        }
        catch (AssemblerException | IOException ex)
        {
            String message = String.format("Error occurred while assembling API: %s", ex.getMessage());
            mCompilerContext.addError(message);
        }

        for (String e : mAssembler.getErrors())
        {
            mCompilerContext.addError(e);
        }

        if (mCompilerContext.hasErrors())
        {
            return false;
        }

        return true;
    }

    /**
     * Writes api.debug.xml from the globals module and, when requested, an api.db whose first line
     * is the API version, followed by the assembler's symbols. A missing globals module is
     * reported as an error.
     */
    private boolean writeApi(boolean writeApiDb, boolean hideApi,
                             Moduledef globals, Map<String, Integer> visibleSymbols)
    {
        Device device = mCompilerContext.getDevice();
        if (globals != null)
        {
            // Write the debug XML
            try
            {
                Document debugInfo = mDebugInfo.generateDebugTable(globals, null);
                Monkeybrains.writeApiDebugXml(debugInfo, mMonkeybrainsContext.getOutputFilePath(), device);
            }
            catch (IOException | ParserConfigurationException | TransformerException | SAXException ex)
            {
                mCompilerContext.addError(String.format("Could not write api.debug.xml: %s", ex.getMessage()));
                return false;
            }

            if (mCompilerContext.hasErrors())
            {
                return false;
            }

            // Write the api.db if requested.
            if (writeApiDb)
            {
                // A null version throws instead of reporting an error, so the build stops at once.
                ConnectIQVersion version = mMonkeybrainsContext.getApiDb().getVersion();
                if (version == null)
                {
                    throw new RuntimeException("API database version is invalid.");
                }

                File outputFile = new File(mMonkeybrainsContext.getOutputFilePath(), "api.db");
                try (PrintStream out = new PrintStream(new FileOutputStream(outputFile)))
                {
                    out.println(version.toString());

                    // hideApi decides whether the database lists all symbols or hides them.
                    Monkeybrains.ApiBuildType type = hideApi
                                                     ? Monkeybrains.ApiBuildType.HIDE_SYMBOLS
                                                     : Monkeybrains.ApiBuildType.ALL_SYMBOLS;

                    mAssembler.writeApiDb(out, type, visibleSymbols);
                }
                catch (IOException ex)
                {
                    mCompilerContext.addError("Could not write api.db: " + ex.getMessage());
                    return false;
                }

                if (mCompilerContext.hasErrors())
                {
                    return false;
                }
            }
        }
        else
        {
            mCompilerContext.addError("Could not write api.debug.xml.");
            return false;
        }

        return true;
    }

    /**
     * Marks symbols found by semantic analysis as visible to debug output. A null analyzer does
     * nothing.
     */
    private void addVisibleSymbols(SemanticAnalyzer sa)
    {
        if (sa != null)
        {
            // Only API builds add their API symbols, because they can't be turned into absolute
            // ids or optimized away.
            if (mCompilerContext.getBuildType().isApiBuild())
            {
                // Add symbols that should appear in the assembler file since they can't be resolved
                // to an absolute symbol id and can't be optimized out.
                for (String symbol : sa.getApiSymbols())
                {
                    mAssembler.addSymbol(symbol);
                    mDebugInfo.addVisibleSymbol(symbol);
                }
            }

            // Imported modules and has-check symbols are marked visible for every build type.
            mDebugInfo.addVisibleSymbols(sa.getImportedModules());
            mDebugInfo.addVisibleSymbols(sa.getNamespace().getHasCheckSymbols());
        }
    }

    /**
     * Warnings come first, and only when warnings are enabled. Errors are always printed after
     * them.
     */
    public void printErrors(PrintStream errorStream)
    {
        printWarnings(errorStream);

        for (com.garmin.monkeybrains.compiler2.errors.Error e : mCompilerContext.getErrors())
        {
            errorStream.println(e.toString());
        }
    }

    /**
     * Build option warnings are printed before compiler warnings, and neither is printed unless
     * warnings are enabled.
     */
    public void printWarnings(PrintStream errorStream)
    {
        if (mMonkeybrainsContext.printBuildWarnings())
        {
            for (Warning w : mMonkeybrainsContext.getBuildOptionWarnings())
            {
                errorStream.println(w.toString());
            }

            for (Warning w : mCompilerContext.getWarnings())
            {
                errorStream.println(w.toString());
            }
        }
    }

    public Assembler getAssembler()
    {
        return mAssembler;
    }

    public Compiler2Context getCompilerContext()
    {
        return mCompilerContext;
    }

    public DebugInfo getDebugInfo()
    {
        return mDebugInfo;
    }

    public int getExitCode()
    {
        return mExitCode;
    }

    private void configureAssembler()
    {
        // Release builds leave out the symbol table.
        mAssembler.includeSymbolTable(!mMonkeybrainsContext.releaseBuild());
        mAssembler.setProfilingEnabled(mMonkeybrainsContext.profileBuild());
        mAssembler.setPageSize(mPageSize);

        Device device = mCompilerContext.getDevice();
        if (device != null)
        {
            String partNumber = mCompilerContext.getPartNumber();
            // Without a device the assembler keeps its own resource id setting.
            mAssembler.setResourceIdSupported(device.getConnectIQVersion(partNumber).hasResourceIdSupport());
        }
    }

    /**
     * Reads the app manifest and pushes its data into the assembler: entry point, permissions,
     * trial flag and barrel dependencies. It also sets the app type, the background and push flags
     * and the disabled scopes. A manifest failure sets the bad-manifest exit code and is rethrown
     * with only its message.
     */
    private void readAppManifestFile() throws ManifestException
    {
        ProjectManifestReader manifestReader;
        manifestReader = new ProjectManifestReader(mCompilerContext,
                                                   mMonkeybrainsContext.getDeviceManager(),
                                                   mMonkeybrainsContext.getPermissionManager());

        try
        {
            // The reader also adds the manifest's resources to mResources, which generateResources
            // uses later.
            mManifestFile = manifestReader.readAppManifestFile(new File(mMonkeybrainsContext.getManifestFilePath()),
                                                               mResources,
                                                               mMonkeybrainsContext.testsBuild(),
                                                               (mMonkeybrainsContext.getLibraryDbFile() != null));

            mAppType = mManifestFile.getApplicationType();

            ResourceReference iconRef = mManifestFile.getLauncherIcon();
            String launcherIconLabel = DrawableResource.getLauncherIconLabel(iconRef);

            // Barrel test builds keep the launcher icon symbol visible.
            if (mMonkeybrainsContext.getTestType() == TestType.BARREL)
            {
                mDebugInfo.addVisibleSymbol(iconRef.getResourceId().getName());
            }

            mAssembler.addEntryPoint(new EntryPoint(mManifestFile.getId(), mManifestFile.getEntryClass(),
                                                    mAppType.getAppTypeId(),
                                                    mManifestFile.getAppName().getResourceId().getName(),
                                                    launcherIconLabel, mMonkeybrainsContext.testsBuild()));

            List<Permission> permissions = new ArrayList<Permission>();
            permissions.addAll(mManifestFile.getPermissions(mMonkeybrainsContext.getPermissionManager()));
            // Widgets drop ComplicationPublisher completely. It reaches neither the assembler nor
            // mPermissions, so getLockedAPIs would lock the publisher API for them.
            for (Permission permission : permissions)
            {
                // Widgets don't get the complication publisher permission
                if (permission.getLabel().equals(PERMISSION_COMPLICATION_PUBLISHER) &&
                    (mAppType == AppTypeManager.AppType.WIDGET))
                {
                    continue;
                }

                if (permission.getLabel().equals(PERMISSION_BACKGROUND))
                {
                    mBackgroundSupported = true;
                }

                if (permission.getLabel().equals(PERMISSION_PUSH_NOTIFICATION))
                {
                    mPushNotificationsSupported = true;
                }

                // Every kept permission goes both to the assembler and to mPermissions, which
                // later feeds semantic analysis and the type checker.
                mAssembler.addPerrmissionEntry(new PermissionEntry(permission.getSymbol()));
                mPermissions.add(permission);
            }
            // Must follow the mAppType assignment above, because setDisabledScopes does nothing
            // while the type is null.
            setDisabledScopes();

            if (mManifestFile.getAppTrialConfiguration() != null)
            {
                mAssembler.setAppTrialEnabled(true);
            }

            // Add the barrel dependencies to the jungle manager.
            HashSet<String> barrels = new HashSet<String>();

            // Barrel names are collected in a set, so a dependency listed twice is added once.
            List<BarrelInfo> dependencies = mManifestFile.getBarrelDependencies();
            if (dependencies != null)
            {
                for (BarrelInfo info : dependencies)
                {
                    barrels.add(info.getName());
                }
            }

            mMonkeybrainsContext.getJungleManager().addBarrelDependencies(barrels);
        }
        catch (ManifestException ex)
        {
            mExitCode = MonkeybrainsExitCode.ERROR_BAD_MANIFEST_FILE.code();
            throw new ManifestException(ex.getMessage());
        }
    }

    /**
     * The evaluated target may be null. extractBarrels then skips extraction.
     */
    private boolean evaluateAppJungleFiles()
    {
        ProjectJungleEvaluator evaluator = new ProjectJungleEvaluator(mCompilerContext);
        mEvaluatedTarget = evaluator.evaluateAppJungleFiles(mMonkeybrainsContext.getJungleManager());
        return !mCompilerContext.hasErrors();
    }

    /**
     * Extracts the barrels named in the target's barrel path, provided a target exists and the
     * device supports barrels or no device is set. Manifest and package errors set their exit
     * codes and are rethrown, and any other exception becomes a RuntimeException.
     */
    private boolean extractBarrels() throws ManifestException, PackageException
    {
        Device device = mCompilerContext.getDevice();
        if ((mEvaluatedTarget != null) &&
            ((device == null) || device.getConnectIQVersion(mCompilerContext.getPartNumber()).hasMonkeyBarrelSupport()))
        {
            BarrelExtractor extractor = new BarrelExtractor(mManifestFile, mCompilerContext,
                                                            mMonkeybrainsContext.getDeviceManager(),
                                                            mMonkeybrainsContext.getPermissionManager());
            try
            {
                List<StringValue> barrelPath = mEvaluatedTarget.getBarrelPath();
                if (!barrelPath.isEmpty())
                {
                    List<BarrelProject> barrelProjects = extractor.extractBarrels(barrelPath);
                    for (BarrelProject p : barrelProjects)
                    {
                        // Qualifiers stay null here and are filled in by
                        // evaluateBarrelJungleFiles.
                        mBarrelProjects.put(p, null);
                    }
                }
            }
            catch (ManifestException ex)
            {
                mExitCode = MonkeybrainsExitCode.ERROR_BAD_MANIFEST_FILE.code();
                throw new ManifestException(ex.getMessage());
            }
            catch (PackageException ex)
            {
                mExitCode = PackagerExitCode.ERROR_INVALID_BARREL.code();
                throw new PackageException(ex.getMessage());
            }
            catch (Exception ex)
            {
                String message = String.format("Unable to extract barrels: %s", ex.getMessage());
                throw new RuntimeException(message);
            }
        }

        return !mCompilerContext.hasErrors();
    }

    /**
     * Evaluates each extracted barrel's jungle files. The results replace the null qualifiers
     * through putAll, and a null result leaves the map unchanged.
     */
    private boolean evaluateBarrelJungleFiles()
    {
        ProjectJungleEvaluator evaluator = new ProjectJungleEvaluator(mCompilerContext);
        Map<BarrelProject,Qualifier> barrelProjects = evaluator.evaluateBarrelJungleFiles(mBarrelProjects.keySet());

        if (barrelProjects != null)
        {
            mBarrelProjects.putAll(barrelProjects);
        }

        return !mCompilerContext.hasErrors();
    }

    /**
     * Creates the resource generator for the app, generates the resources, then hands the
     * complications, watch face configuration and native library found to the assembler.
     */
    private boolean generateResources() throws ManifestException
    {
        ResourceGenerator.ResourceGeneratorContext ctx = new ResourceGenerator.ResourceGeneratorContext(mCompilerContext,
                                                                    mMonkeybrainsContext.getDeviceManager(),
                                                                    mOutputDir,
                                                                    mMonkeybrainsContext.getValidLocaleQualifiers(),
                                                                    mMonkeybrainsContext.getTestType(),
                                                                    mMonkeybrainsContext.generateStyles(),
                                                                    mMonkeybrainsContext.disableV2Opcodes());
        // Background is disabled for resources when the manifest lacks the Background permission,
        // even on devices that support it.
        List<ApplicationScope> disabledScopes = new ArrayList<ApplicationScope>(mDisabledScopes);
        if (!mBackgroundSupported)
        {
            disabledScopes.add(ApplicationScope.BACKGROUND);
        }
        mResourceGenerator = new ResourceGenerator(ctx, mResources, mNamespace, disabledScopes);

        try
        {
            mResourceGenerator.generateResources(mManifestFile, mEvaluatedTarget, mBarrelProjects);
            // Add the complications, watchface config and native library
            mAssembler.addComplicationEntries(mResourceGenerator.getComplications());
            mAssembler.addWatchfaceConfigEntry(mResourceGenerator.getWatchfaceConfig());
            mAssembler.addNativeLibrary(mResourceGenerator.getNativeLibrary());
        }
        catch (CompilerException ex)
        {
            generateInternalError(ex);
            return false;
        }

        return !mCompilerContext.hasErrors();
    }

    /**
     * Sets up resource generation for a barrel build and stores the barrel manifest that
     * buildBarrel reads, so it must be called first. Background is disabled unless the barrel
     * manifest lists the Background permission id.
     */
    public boolean generateBarrelResources(BarrelManifestFile manifest, BarrelBuilder.BarrelProjectContext barrelContext)
    {
        mBarrelManifestFile = manifest;
        List<ApplicationScope> disabledScopes = new ArrayList<>();
        if (!mBarrelManifestFile.getPermissionIds().contains(PERMISSION_BACKGROUND))
        {
            disabledScopes.add(ApplicationScope.BACKGROUND);
        }

        String barrelName = mBarrelManifestFile.getModule().getName();
        // Barrels get no device manager or locale qualifiers, and always use TestType.NONE.
        ResourceGenerator.ResourceGeneratorContext resourceGenContext = new ResourceGenerator.ResourceGeneratorContext(mCompilerContext, null,
                                                                                   mOutputDir, null, TestType.NONE,
                                                                                   mMonkeybrainsContext.generateStyles(),
                                                                                   mMonkeybrainsContext.disableV2Opcodes());

        mResourceGenerator = new ResourceGenerator(resourceGenContext, new ArrayList<Resource>(),
                                                   barrelName, disabledScopes);

        try
        {
            mResourceGenerator.generateBarrelResources(barrelContext);
        }
        catch (CompilerException ex)
        {
            generateInternalError(ex);
            return false;
        }

        return !mCompilerContext.hasErrors();
    }

    /**
     * Needs generateBarrelResources to have run first for the manifest and resource generator. It
     * adds the barrel's permissions and disabled scopes and then runs the shared build.
     */
    public boolean buildBarrel(Qualifier evaluatedTarget) throws ManifestException
    {
        mEvaluatedTarget = evaluatedTarget;
        mPermissions.addAll(mBarrelManifestFile.getPermissions(mMonkeybrainsContext.getPermissionManager()));
        setDisabledScopes();

        boolean result = build();

        if (mCompilerContext.getDevice() != null)
        {
            // A log write failure replaces the result only when the build itself succeeded, so an
            // earlier exit code is never overwritten.
            if (!writeLogFile() && result)
            {
                result = false;
                mExitCode = MonkeybrainsExitCode.ERROR_DEBUG_LOGGING.code();
            }
        }

        return result;
    }

    /**
     * On failure it adds an error naming the log file and schedules that file for deletion when
     * the JVM exits.
     */
    public boolean writeLogFile()
    {
        try
        {
            mCompilerContext.writeLog();
        }
        catch (Exception ex)
        {
            File logFile = mCompilerContext.getLogger().getConfiguration().getLogFile();
            mCompilerContext.addError(new com.garmin.monkeybrains.compiler2.errors.Error(
                String.format("Unable to write the debug log file '%s': '%s'", logFile.getAbsolutePath(), ex.getMessage())));
            Monkeybrains.recursiveDeleteOnExit(logFile);
            return false;
        }

        return true;
    }

    /**
     * Requires a completed build, since it reads the project builder's namespace. Failures become
     * warnings and the method returns null.
     */
    public Document generateDebugXml()
    {
        Moduledef globals = (Moduledef)mProjectBuilder.getNamespace().find(NamespaceId.GLOBALS);
        Document debugXml = null;
        try
        {
            debugXml = mDebugInfo.generateDebugTable(globals, null);
        }
        catch (Exception ex)
        {
            mCompilerContext.addWarning(new Warning(ex));
        }

        return debugXml;
    }

    /**
     * Runs syntax analysis, semantic analysis, type checking, optimization and code generation
     * through the project builder. It stops at the first stage with errors and sets its exit code;
     * the type checker has its own code. Unexpected CompilerExceptions become internal errors.
     */
    private boolean build() throws ManifestException
    {
        // Create the project builder.
        boolean disableV2Opcodes = mMonkeybrainsContext.disableV2Opcodes();
        ProjectBuilder.ProjectBuilderContext ctx = new ProjectBuilder.ProjectBuilderContext(mCompilerContext,
                                                              mMonkeybrainsContext.getApiDebugXml(),
                                                              mMonkeybrainsContext.getApiMir(),
                                                              mMonkeybrainsContext.getPermissionManager(),
                                                              new File(mMonkeybrainsContext.getJungleManager().getProjectPath()),
                                                              mOutputDir,
                                                              mNamespace,
                                                              mMonkeybrainsContext.getTypeCheckLevel(),
                                                              mAppType,
                                                              mMonkeybrainsContext.getTestType(),
                                                              mMonkeybrainsContext.warnSymbolInvalid(),
                                                              disableV2Opcodes,
                                                              mDebugInfo,
                                                              null, null, null, false, null);
        mProjectBuilder = new ProjectBuilder(ctx);

        Device device = mCompilerContext.getDevice();
        // Paging is on exactly when the constructor found a non-zero page size.
        boolean supportsCodePaging = (mPageSize != 0);

        // Handle opcode support
        boolean supportsV2Opcodes = false;
        if (!disableV2Opcodes)
        {
            supportsV2Opcodes = ((device == null) ||
                                 device.getConnectIQVersion(mCompilerContext.getPartNumber()).hasOpcodesV2Support());
        }

        try
        {
            // The build configuration is logged before any analysis, so it is recorded even if a
            // later stage fails.
            if (mCompilerContext.log())
            {
                // Log the build config information.
                logBuildConfig();
            }

            // Run syntax analysis.
            try
            {
                mProjectBuilder.runSyntaxAnalysis(mEvaluatedTarget, mBarrelProjects, mResourceGenerator);
            }
            catch (IOException ex)
            {
                String message = String.format("Error occurred while reading Monkey C file: %s", ex.getMessage());
                mCompilerContext.addError(message);
            }

            if (mCompilerContext.hasErrors())
            {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }

            List<NamespaceId> entryNames = new ArrayList<>();
            // Every entry point here was added as an EntryPoint by readAppManifestFile, which
            // makes the cast hold for app builds.
            for (AssemblerEntry entry : mAssembler.getEntryPoints())
            {
                entryNames.add(((EntryPoint)entry).getNamespaceId());
            }

            // Run semantic analysis.
            try
            {
                SemanticAnalyzer sa = null;
                // Barrels are analyzed under their own module id, with their dependencies and
                // supported annotations. Apps pass no barrel data.
                if (mAppType == AppTypeManager.AppType.BARREL)
                {
                    NamespaceId barrelId = NamespaceId.get(NamespaceId.GLOBALS, mBarrelManifestFile.getModule().getName());
                    sa = mProjectBuilder.runSemanticAnalysis(mPermissions, entryNames, mDisabledScopes,
                                                             supportsCodePaging,
                                                             mBarrelManifestFile.getBarrelDependencies(),
                                                             mBarrelManifestFile.getSupportedAnnotations(), barrelId, null,
                                                             mNativeLibraryMethods);
                }
                else
                {
                    sa = mProjectBuilder.runSemanticAnalysis(mPermissions, entryNames, mDisabledScopes, supportsCodePaging,
                                                             null, false, mNativeLibraryMethods);
                }

                addVisibleSymbols(sa);
                // Assembler symbols are resolved against the analyzed namespace before type
                // checking and code generation.
                mAssembler.resolveWithNamespace(mCompilerContext, sa.getNamespace());
            }
            catch (IOException ex)
            {
                String message = String.format("Error occurred while reading Monkey C file: %s", ex.getMessage());
                mCompilerContext.addError(message);
            }
            catch (ManifestException ex)
            {
                mExitCode = MonkeybrainsExitCode.ERROR_BAD_MANIFEST_FILE.code();
                throw new ManifestException(ex.getMessage());
            }

            if (mCompilerContext.hasErrors())
            {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }

            // Run the type checker.
            mProjectBuilder.runTypeChecker(mPermissions, entryNames, null, null);
            // Type checker failures get a separate exit code from the other stages.
            if (mCompilerContext.hasErrors())
            {
                mExitCode = MonkeybrainsExitCode.ERROR_TYPE_CHECKER.code();
                return false;
            }

            // Optimize and code generate.
            Optimizer.OptimizationConfiguration optConfig = mMonkeybrainsContext.getOptimizationConfig();
            mProjectBuilder.runOptimizer(optConfig);

            // Personality styles can be removed only when both constant folding and lexical-only
            // constants are enabled. Otherwise a warning is added and the build goes on.
            if (!mEvaluatedTarget.getPersonalityPath().isEmpty() &&
                (!optConfig.contains(Optimizer.OptimizationType.OPTIMIZATION_LEXICAL_ONLY_CONSTANTS) ||
                 !optConfig.contains(Optimizer.OptimizationType.OPTIMIZATION_CONSTANT_FOLDING)))
            {
                String message = String.format("The Rez.Styles module can't be removed. Enable both the '%s' and '%s' optimizations to ensure its removal.", Optimizer.OptimizationType.OPTIMIZATION_CONSTANT_FOLDING.getId(), Optimizer.OptimizationType.OPTIMIZATION_LEXICAL_ONLY_CONSTANTS.getId());
                mCompilerContext.addWarning(message);
            }

            if (mCompilerContext.hasErrors())
            {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }

            // Code generation writes into the shared debug info, which writePrg later uses for the
            // debug XML.
            mProjectBuilder.runCodeGeneration(mDebugInfo, optConfig, supportsV2Opcodes, supportsCodePaging);
            if (mCompilerContext.hasErrors())
            {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }
        }
        catch (CompilerException ex)
        {
            generateInternalError(ex);
            return false;
        }

        return true;
    }

    /**
     * Records the general error code returned by the static helper.
     */
    private void generateInternalError(CompilerException ex)
    {
        mExitCode = generateInternalError(ex, mCompilerContext);
    }

    /**
     * Barrel builds log the barrel manifest. Every other type logs the app manifest.
     */
    private void logBuildConfig()
    {
        BuildConfigContext buildConfig;
        if (mAppType == AppTypeManager.AppType.BARREL)
        {
            buildConfig = new BuildConfigContext(mMonkeybrainsContext, mAppType, mPermissions,
                                                 mEvaluatedTarget, mBarrelProjects, mBarrelManifestFile,
                                                 mCompilerContext);
        }
        else
        {
            buildConfig = new BuildConfigContext(mMonkeybrainsContext, mAppType, mPermissions,
                                                 mEvaluatedTarget, mBarrelProjects, mManifestFile,
                                                 mCompilerContext);
        }

        mCompilerContext.logBuildConfig(buildConfig);
    }

    /**
     * Adds BACKGROUND and GLANCE to the disabled scopes when the device and part number don't
     * support them for the current app type. Nothing is added before the app type is known, or
     * when no device is set.
     */
    private void setDisabledScopes()
    {
        if (mAppType != null)
        {
            Device device = mCompilerContext.getDevice();
            String partNumber = mCompilerContext.getPartNumber();

            if (!Compiler2.supportsAppScope(mAppType, ApplicationScope.BACKGROUND, device, partNumber))
            {
                mDisabledScopes.add(ApplicationScope.BACKGROUND);
            }

            if (!Compiler2.supportsAppScope(mAppType, ApplicationScope.GLANCE, device, partNumber))
            {
                mDisabledScopes.add(ApplicationScope.GLANCE);
            }
        }
    }

    /**
     * The project path never hides API symbols.
     */
    private void assemble(String input, boolean supportsV2Opcodes) throws IOException, AssemblerException
    {
        assemble(input, false, supportsV2Opcodes);
    }

    /**
     * The PRG path needs both mProjectBuilder and mResourceGenerator, so it runs only after build
     * and resource generation. API builds instead register the two root names before assembling.
     * The input is encoded as UTF-8, as the assembler reads it.
     */
    private void assemble(String input, boolean hiddenApi, boolean supportsV2Opcodes) throws IOException,
                                                                                                                 AssemblerException
    {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8));
        // PRG builds use the glance and sensor pairing results and the resource cache from build.
        // Every other build type, including the language server, takes the API path.
        if (mCompilerContext.getBuildType() == BuildType.PRG)
        {
            mAssembler.setGlanceViewSupported(mProjectBuilder.isGlanceImplemented());
            mAssembler.setSensorPairingSupported(mProjectBuilder.isSensorPairingImplemented());
            // Adds the API symbols collected by importApi and the symbols marked visible by
            // addVisibleSymbols as debug symbols.
            mAssembler.addDebugSymbols(mAPIDebugSymbols);
            mAssembler.addDebugSymbols(mDebugInfo.getVisibleSymbols());
            mAssembler.assemble(inputStream, mResourceGenerator.getCachedResourceFolder(), supportsV2Opcodes);
        }
        else
        {
            mAssembler.addSymbol("globals");
            mAssembler.addSymbol("Toybox");
            // The hidden flag decides whether the API is assembled with symbols hidden or with all
            // symbols.
            mAssembler.assembleApi(inputStream, hiddenApi ? Monkeybrains.ApiBuildType.HIDE_SYMBOLS : Monkeybrains.ApiBuildType.ALL_SYMBOLS,
                                   supportsV2Opcodes);
        }
    }
}
