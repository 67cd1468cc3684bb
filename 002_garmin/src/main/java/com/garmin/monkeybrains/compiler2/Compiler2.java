/*
 * Drives the whole Monkey C compile: it turns sources, manifests, jungle files and resources into
 * assembled VM code, and then into a signed PRG or into API output files. An app build calls
 * importApi, then buildProject, assembleProject and writePrg in that order. A barrel build calls
 * generateBarrelResources before buildBarrel. An API build goes through buildApi. All stages share
 * one Assembler, one DebugInfo and one Compiler2Context. After each step the context's error list
 * is checked, and on failure mExitCode is set and false or null is returned. Static helpers work
 * out activity filters, locked APIs and whether a device supports a scope, for use by other
 * builders.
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
import com.garmin.connectiq.common.manifest.Activity;
import com.garmin.connectiq.common.manifest.ActivityFilterManager;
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
import com.garmin.monkeybrains.asm.ActivityFilter;
import com.garmin.monkeybrains.asm.Assembler;
import com.garmin.monkeybrains.asm.AssemblerEntry;
import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.EntryPoint;
import com.garmin.monkeybrains.asm.PermissionEntry;
import com.garmin.monkeybrains.compiler2.apigen.ApiGenerator;
import com.garmin.monkeybrains.compiler2.codegen.CodeGeneratorContext;
import com.garmin.monkeybrains.compiler2.debuginfo.DebugInfo;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.NamespaceContext;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.SemanticAnalyzerContext;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Top-level class of the Monkey C to VM code compiler.
 */
public class Compiler2 {
    public static final String MONKEYC_ID_REGEX = "([a-zA-Z_]|[\\u0080-\\ufffe])([a-zA-Z0-9_]|[\\u0080-\\ufffe])*";
    /**
     * Matches exactly three ASCII letters inside angle brackets, or the literal "valyrian" inside
     * them. For example "<abc>" matches and "<ab>" does not. importApi uses String.matches, so the
     * whole symbol name must fit the pattern.
     */
    public static final String API_LANGUAGE_REGEX = "<([a-zA-Z]{3}|valyrian)>";
    /**
     * Requires "Toybox" followed by at least one underscore-prefixed alphanumeric segment, with an
     * optional trailing "_<statics>". So "Toybox_A" and "Toybox_A_B_<statics>" match, while a bare
     * "Toybox" does not.
     */
    public static final String API_MODULE_REGEX = "Toybox(_[a-zA-Z0-9]+)+(_<statics>)?";

    /**
     * Declaration order is significant, because isApiBuild compares ordinals against
     * LANGUAGE_SERVER.
     */
    public enum BuildType {
        API,
        API_SIMULATED_DEVICE,
        LANGUAGE_SERVER,
        PRG;

        public boolean isApiBuild() {
            // True only for API and API_SIMULATED_DEVICE, since only they are declared before
            // LANGUAGE_SERVER. Adding a constant ahead of LANGUAGE_SERVER would make it count as
            // an API build too.
            return ordinal() < LANGUAGE_SERVER.ordinal();
        }
    }

    /**
     * Application scopes.
     */
    public enum ApplicationScope {
        /**
         * Scopes that setDisabledScopes and generateResources can turn off. supportsAppScope
         * decides support for each one.
         */
        APPLICATION, GLANCE, BACKGROUND;

        /**
         * Filled once by the static block, keyed by the lowercase constant name plus one alias.
         * Lookups through convertFromString are case-sensitive.
         */
        private static Map<String, ApplicationScope> sNameToValue = new HashMap<>();

        static {
            for (ApplicationScope scope : values()) {
                sNameToValue.put(scope.toLowerCase(), scope);
            }

            // The alias makes "foreground" and "application" both resolve to APPLICATION.
            sNameToValue.put("foreground", ApplicationScope.APPLICATION);
        }

        public String toLowerCase() {
            return (toString().toLowerCase());
        }

        /**
         * Returns null for any name not in the map, including an uppercase spelling such as
         * "GLANCE".
         */
        public static ApplicationScope convertFromString(String aString) {
            return (sNameToValue.get(aString));
        }
    }

    /**
     * Type checking levels.
     */
    public enum TypeCheckLevel {
        /**
         * Each constant carries a numeric level used by valueOf(int). INVALID is declared last, so
         * it has the highest ordinal.
         */
        OFF(0),
        GRADUAL(1),
        INFORMATIVE(2),
        STRICT(3),
        INVALID(-1);

        /**
         * Keyed by mLevel, so it holds 0 to 3 and also -1 for INVALID.
         */
        private static Map<Integer, TypeCheckLevel> map = new HashMap<>();

        static {
            for (TypeCheckLevel l : values()) {
                map.put(l.mLevel, l);
            }
        }

        private final int mLevel;

        /**
         * A number with no matching constant, such as 4, yields INVALID instead of null. Passing
         * -1 also yields INVALID.
         */
        public static TypeCheckLevel valueOf(int level) {
            TypeCheckLevel l = map.get(level);

            if (l == null) {
                return INVALID;
            } else {
                return l;
            }
        }

        /**
         * Uppercases the name and then calls the enum's built-in valueOf(String), so "strict"
         * gives STRICT. An unknown name throws IllegalArgumentException and does not return
         * INVALID.
         */
        public static TypeCheckLevel fromName(String name) {
            return valueOf(name.toUpperCase());
        }

        /**
         * Returns the map's key-set view, which includes -1 as well as 0 to 3.
         */
        public static Set<Integer> getLevels() {
            return map.keySet();
        }

        TypeCheckLevel(int level) {
            mLevel = level;
        }

        /**
         * Compares ordinals, not mLevel values. GRADUAL, INFORMATIVE and STRICT give true, OFF
         * gives false, and INVALID, being declared last, also gives true.
         */
        public boolean typeCheck() {
            return this.ordinal() > OFF.ordinal();
        }
    }

    /**
     * Explicit privileges.
     */
    public static final String PERMISSION_BACKGROUND = "Background";
    public static final String PERMISSION_COMPLICATION_PUBLISHER = "ComplicationPublisher";
    /**
     * These two labels, like the public constants above, are compared with Permission labels in
     * readAppManifestFile or are stored as the lock reasons in getLockedAPIs.
     */
    private static final String PERMISSION_COMPLICATION_SUBSCRIBER = "ComplicationSubscriber";
    private static final String PERMISSION_POSITIONING = "Positioning";
    private static final String PERMISSION_PUSH_NOTIFICATION = "PushNotification";

    public enum TestType {
        NONE, APP, BARREL;

        /**
         * True for APP and BARREL; only NONE disables test building.
         */
        public boolean buildTests() { return (this != NONE); }
    }

    // Contains device information and build type
    private final MonkeybrainsContext mMonkeybrainsContext;
    /**
     * Shared error and warning sink. Nearly every stage checks hasErrors afterwards, so errors
     * left over from an earlier stage also fail later checks.
     */
    private final Compiler2Context mCompilerContext;

    // Output directory
    private final File mOutputDir;

    // Assembler
    private final Assembler mAssembler;

    // Debug info
    private final DebugInfo mDebugInfo;

    // External reference list
    private final List<ExternalReference> mExternalReferences;

    // Namespace
    private final String mNamespace;

    // Permissions
    private final List<Permission> mPermissions;

    // Resources
    private final List<Resource> mResources;

    // Barrel projects
    private final Map<BarrelProject, Qualifier> mBarrelProjects;

    // Code page size
    private final int mPageSize;

    //Application type manager
    private AppTypeManager.AppType mAppType;
    /**
     * Set by evaluateAppJungleFiles or passed into buildBarrel. When it is null, extractBarrels
     * skips extraction, but build later dereferences it, so a build needs it set.
     */
    private Qualifier mEvaluatedTarget;
    /**
     * setDisabledScopes only ever appends to this list and never clears it. A second call can
     * therefore add the same scope twice.
     */
    private List<ApplicationScope> mDisabledScopes;

    //Manifest file
    private AppManifestFile mManifestFile;
    /**
     * Assigned only in generateBarrelResources. buildBarrel, and the barrel branches of build and
     * logBuildConfig, read it, so generateBarrelResources has to run first.
     */
    private BarrelManifestFile mBarrelManifestFile;

    // Project builder
    private ProjectBuilder mProjectBuilder;

    // Resource generator
    private ResourceGenerator mResourceGenerator;

    // Explicit privileges
    private boolean mBackgroundSupported;
    /**
     * When true, assembleProject passes the resource generator's string resource symbols to the
     * assembler before assembling.
     */
    private boolean mPushNotificationsSupported;

    // Application binary components
    private IqPackager.AppFiles mAppFiles;

    // Exit code
    private int mExitCode;

    // Debug symbols
    private Set<String> mAPIDebugSymbols;

    /**
     * App build with no preset app type. readAppManifestFile later takes the type from the
     * manifest.
     */
    public Compiler2(MonkeybrainsContext ctx, String namespace) {
        this(ctx, BuildType.PRG, namespace, false);
    }

    /**
     * The given app type is used until readAppManifestFile, if it is called, replaces it with the
     * manifest's type.
     */
    public Compiler2(MonkeybrainsContext ctx, String namespace, AppTypeManager.AppType appType) {
        this(ctx, BuildType.PRG, namespace, appType, null, false);
    }

    /**
     * Used for API and other build types. The app type and compiler context are left null, so the
     * main constructor creates a fresh context.
     */
    public Compiler2(MonkeybrainsContext ctx, BuildType buildType, String namespace,
                     boolean isApiPublicReleaseBuild) {
        this(ctx, buildType, namespace, null, null, isApiPublicReleaseBuild);
    }

    /**
     * Order matters here: mPageSize must be set before configureAssembler runs, and the compiler
     * context must exist before DebugInfo is built.
     */
    public Compiler2(
        MonkeybrainsContext ctx, BuildType buildType, String namespace, AppTypeManager.AppType appType,
        Compiler2Context context, boolean isApiPublicReleaseBuild) {
        mMonkeybrainsContext = ctx;
        Device device = ctx.getDevice();
        String partNumber = ctx.getPartNumber();

        // With no supplied context, one is built from the build type, device, part number, release
        // flag and log configuration of ctx.
        if (context == null) {
            mCompilerContext = new Compiler2Context(
                buildType, device, partNumber, ctx.releaseBuild(), ctx.getLogConfig(), appType);
        } else {
            mCompilerContext = context;
        }

        // Directory files
        mOutputDir = Monkeybrains.getOutputDir(mMonkeybrainsContext.getOutputFilePath());

        // Code paging
        if ((device != null) && device.getConnectIQVersion(partNumber).hasCodePagingSupport()) {
            // Uses the device's code page size only when its version for this part number supports
            // code paging. Otherwise the size is 0, which build treats as no code paging.
            mPageSize = device.getCodePageSize();
        } else {
            mPageSize = 0;
        }

        // Assembler
        mAssembler = new Assembler();
        // Reads mPageSize, so it must stay after the page size is assigned above.
        configureAssembler();

        // Debug info
        mDebugInfo = new DebugInfo(mAssembler, mCompilerContext, isApiPublicReleaseBuild);

        // External references
        mExternalReferences = new ArrayList<>();

        // Namespace
        mNamespace = namespace;

        // Application typing
        mAppType = appType;

        // Permissions
        mPermissions = new ArrayList<>();

        // Resources
        mResources = new ArrayList<>();

        // Barrels
        mBarrelProjects = new HashMap<>();

        // Explicit privileges
        mBackgroundSupported = false;
        mPushNotificationsSupported = false;

        // Disabled scopes
        mDisabledScopes = new ArrayList<>();

        // Debug symbols
        mAPIDebugSymbols = new HashSet<>();

        // Exit code
        mExitCode = MonkeybrainsExitCode.SUCCESS.code();
    }

    /**
     * Imports the API database and optional API debug XML into the assembler, and records which
     * names count as debug symbols. The only return statement returns true; failures surface as
     * exceptions from the calls it makes.
     */
    public boolean importApi() {
        ApiDb apiDb = mMonkeybrainsContext.getApiDb();
        DebugXml apiDebugXml = mMonkeybrainsContext.getApiDebugXml();
        mAssembler.setApiVersion(apiDb.getVersion().toString());

        // Every database symbol is registered under its id with the flag false. Only symbols
        // matching the two patterns below are kept in mAPIDebugSymbols.
        for (ApiDb.Symbol s : apiDb.getSymbolMap().values()) {
            String symbolName = s.getSymbolName();
            mAssembler.addApiSymbol(symbolName, s.getSymbolId(), false);

            // A language symbol is also added as an ordinary assembler symbol. Module symbols are
            // only remembered for debugging.
            if (symbolName.matches(Compiler2.API_LANGUAGE_REGEX)) {
                // Language symbols are added to the assembler and kept as debug symbols
                mAssembler.addSymbol(symbolName);
                mAPIDebugSymbols.add(symbolName);
            } else if (symbolName.matches(Compiler2.API_MODULE_REGEX)) {
                // Keep the Toybox_* and Toybox_*_<statics> modules as debug symbols
                mAPIDebugSymbols.add(symbolName);
            }
        }

        // The debug XML is optional here. Without it, no symbol flags are set.
        if (apiDebugXml != null) {
            for (SymbolTableEntry entry :
                apiDebugXml.getSymbolTable().getSymbolNameToSymbolTable().values()) {
                int id = entry.getId();
                // The flags are OR-ed bits. For example, an entry that is both a module and an
                // object ends up with 4 | 2 = 6.
                int flags = 0;

                if (entry.isMethod()) {
                    flags |= 1; // method
                }
                if (entry.isModule()) {
                    flags |= 4; // module
                }
                if (entry.isField()) {
                    flags |= 8; // field
                }
                if (entry.isObject()) {
                    flags |= 2; // object
                }

                // The entry is registered with the flag true, and its kind bits are then attached
                // by the same id.
                mAssembler.addApiSymbol(entry.getSymbol(), id, true);
                mAssembler.setSymbolFlags(id, flags);
                mAPIDebugSymbols.add(entry.getSymbol());
            }
        }

        // External references are generated only for non-API builds. Each one is given a data
        // label with the value 0x40000000 plus its index in the external reference list.
        if (!mCompilerContext.getBuildType().isApiBuild()) {
            // This loop reads apiDebugXml without the null check used above, so non-API builds
            // need the API debug XML to be present.
            for (ApiScopesTableEntry entry : apiDebugXml.getApiScopesTable()) {
                // The list size is below 0x40000000, so OR-ing behaves like adding. For example,
                // the third reference, at index 2, gets 0x40000002.
                int value = 0x40000000 | mExternalReferences.size();
                mExternalReferences.add(
                    new ExternalReference(entry.getModuleName(), entry.getClassName()));
                mAssembler.addDataLabel(entry.getLabel(), value);
            }
        }

        return true;
    }

    /**
     * Compiles API sources through syntax analysis, semantic analysis, optional type checking,
     * optional optimization with validation, code generation, assembly and API file writing. It
     * returns the namespace, or null once the context holds errors. I/O failures and some internal
     * failures throw CompilerException.
     */
    public Namespace buildApi(
        ApiContext apiContext, String[] apiExcludes, String[] mappingExcludes,
        PrintStream errorStream, File outputFile) throws CompilerException {
        String[] sourceFiles = apiContext.getSourceFiles();

        // An empty source list is reported as an error, and null is returned before any directory
        // is derived from sourceFiles[0].
        if (sourceFiles.length == 0) {
            mCompilerContext.addError("No API source files were provided for the API build.");
            return null;
        }

        // The parent directory of the first source file acts as the project directory for every
        // file.
        File projectDir = new File(sourceFiles[0]).getParentFile();
        // The syntax analyzer's intermediate output goes into a "mir" subdirectory of outputFile.
        File outputDir = new File(outputFile, "mir");

        boolean writePcToLineNumTable = apiContext.writePcToLineNumTable();
        mDebugInfo.writeApiLineNumTable(writePcToLineNumTable);

        // This list is passed to every syntax analysis call. writeApiMir later appends
        // "privateApi" to this same list object.
        List<String> exclusions = new ArrayList<>();
        // Exclude tests
        exclusions.add("test");

        boolean hideApi = false;
        if (apiExcludes != null) {
            exclusions.addAll(Arrays.asList(apiExcludes));
            // Only apiExcludes can hide API symbols. mappingExcludes extend the exclusions but
            // leave hideApi false.
            hideApi = (apiExcludes.length > 0);
        }

        if (mappingExcludes != null) {
            exclusions.addAll(Arrays.asList(mappingExcludes));
        }

        SyntaxAnalyzerContext syntaxAnalyzerContext = new SyntaxAnalyzerContext(
            mCompilerContext, projectDir, outputDir, apiContext.disableV2Opcodes());
        SyntaxAnalyzer syntaxAnalyzer = new SyntaxAnalyzer(syntaxAnalyzerContext);

        // Run the syntax analysis on each source file
        for (String filename : sourceFiles) {
            File apiFile = new File(filename);

            // Each stream is closed after its file. An IOException from any file aborts the whole
            // API build through CompilerException.
            try (FileInputStream inputStream = new FileInputStream(apiFile)) {
                syntaxAnalyzer.runSyntaxAnalysis(apiFile.getAbsolutePath(), inputStream,
                    SyntaxAnalyzer.FileType.MONKEY_C,
                    exclusions);
            } catch (IOException ex) {
                throw new CompilerException("Could not run syntax analysis: " + ex.getMessage());
            }
        }

        // Syntax errors stop the build before semantic analysis, because the IR files may be
        // incomplete.
        if (mCompilerContext.hasErrors()) {
            return null;
        }

        // Run the semantic analysis
        SemanticAnalyzer semanticAnalyzer = runSemanticAnalysis(syntaxAnalyzer.getIrFiles(),
            apiContext, true);
        // Annotations are excluded in this pass, so the namespace reflects the exclusions passed
        // to syntax analysis.
        if (mCompilerContext.hasErrors()) {
            return null;
        }
        Namespace namespace = semanticAnalyzer.getNamespace();
        // The build type here is an API build, so every API symbol from the analyzer is added to
        // the assembler and marked visible in the debug info.
        addVisibleSymbols(semanticAnalyzer);

        // The configured level only decides whether the checker runs. The checker itself always
        // runs at INFORMATIVE.
        boolean typeCheck = apiContext.getTypeCheckLevel().typeCheck();

        // Run the type checker
        if (typeCheck) {
            TypeCheckerContext typeCheckerContext = new TypeCheckerContext(
                mCompilerContext, namespace, TypeCheckLevel.INFORMATIVE, new HashSet<>(), new HashSet<>());
            TypeChecker typeChecker = new TypeChecker(typeCheckerContext);
            // A false result from runTypeChecker throws, while errors the checker records in the
            // context make the method return null.
            if (!typeChecker.runTypeChecker()) {
                throw new CompilerException("Could not run type checker");
            }
            if (mCompilerContext.hasErrors()) {
                return null;
            }
        }

        boolean disableV2Opcodes = apiContext.disableV2Opcodes();

        // Optimize the Monkey C IR
        Optimizer.OptimizationConfiguration optConfig = apiContext.getOptimizationConfig();
        // Stays false when no optimization configuration is given, and is passed to the code
        // generator either way.
        boolean initReturnFunction = false;
        if (optConfig != null) {
            OptimizerContext ctx = new OptimizerContext(mCompilerContext, namespace,
                                                        optConfig, disableV2Opcodes);
            Optimizer optimizer = new Optimizer(ctx);
            optimizer.runOptimizer();
            initReturnFunction = optimizer.getInitReturnFunction();

            // Optimizer errors throw instead of returning null, which sets them apart from the
            // syntax and semantic stages.
            if (mCompilerContext.hasErrors()) {
                throw new CompilerException("Could not optimize Monkey C IR.");
            }

            // The optimized IR is validated. Each validator error is logged as an internal error
            // before a single exception is thrown.
            Validator validator = new Validator(mCompilerContext, namespace);
            validator.runValidator();
            if (validator.hasErrors()) {
                for (Error e : validator.getErrors()) {
                    mCompilerContext.logInternalError(new CompilerException(e.toString()));
                }
                throw new CompilerException("Could not validate optimized Monkey C IR.");
            }
        }

        boolean supportsV2Opcodes = false;
        if (!disableV2Opcodes) {
            Device device = mCompilerContext.getDevice();
            // False when V2 opcodes are disabled. Otherwise true when there is no device, or when
            // the device's version for the part number supports them. For example, a null device
            // with opcodes enabled gives true.
            supportsV2Opcodes = (device == null)
                || device.getConnectIQVersion(mCompilerContext.getPartNumber()).hasOpcodesV2Support();
        }

        // Generate the Monkey C VM code
        CodeGeneratorContext ctx = new CodeGeneratorContext(
            mCompilerContext, namespace, mDebugInfo, initReturnFunction, supportsV2Opcodes,
            optConfig, new HashSet<>());
        CodeGenerator codeGenerator = new CodeGenerator(ctx);
        // The generated code is assembler text. It is used below only when optimizations are
        // enabled.
        String generatedCode = codeGenerator.generateCode();

        if (mCompilerContext.hasErrors()) {
            return null;
        }

        // Assemble the API when optimizations are enabled
        if (optConfig != null && optConfig.hasOptimizations()) {
            // Assembly and the api.debug.xml and api.db files are produced only when the
            // configuration has optimizations. Without them, only the mir files are written.
            if (!assembleApi(
                generatedCode, codeGenerator.getExceptionInfo(), hideApi, writePcToLineNumTable,
                supportsV2Opcodes, errorStream)) {
                return null;
            }

            if (mCompilerContext.hasErrors()) {
                return null;
            }

            // Write out the api.db and api.debug.xml
            Moduledef globals = (Moduledef) namespace.find(NamespaceId.GLOBALS);
            // The cast assumes the globals entry is a Moduledef. writeApi reports an error when it
            // is null.
            if (!writeApi(
                apiContext.writeApiDb(), apiContext.isPublicReleaseBuild(), globals,
                apiContext.getVisibleSymbols())) {
                return null;
            }

            if (mCompilerContext.hasErrors()) {
                return null;
            }
        }

        // writeApiMir may rebuild a namespace internally, but the namespace returned here is the
        // one built above.
        if (!writeApiMir(exclusions, namespace, apiContext, syntaxAnalyzer.getIrFiles())) {
            return null;
        }

        return namespace;
    }

    /**
     * Builds one namespace from all IR files and then runs the analysis once. With
     * excludeAnnotations false, an empty list is passed, so no annotations are excluded;
     * writeApiMir relies on this to rebuild a complete namespace.
     */
    private SemanticAnalyzer runSemanticAnalysis(List<SyntaxAnalyzer.IrFileContext> irFileContexts,
                                                 ApiContext apiContext, boolean excludeAnnotations) {
        SemanticAnalyzerContext context = new SemanticAnalyzerContext(
            mCompilerContext, mMonkeybrainsContext.warnSymbolInvalid(), mDebugInfo);
        SemanticAnalyzer semanticAnalyzer = new SemanticAnalyzer(context);

        for (SyntaxAnalyzer.IrFileContext ctx : irFileContexts) {
            File irFile = ctx.getIrFile();
            try (FileInputStream inputStream = new FileInputStream(irFile)) {
                PropertiesHandler propertiesHandler = null;

                List<String> excludedAnnotations = excludeAnnotations ? ctx.getExcludedAnnotations() : new ArrayList<>();

                // When symbol visibility is configured, the handler also receives the SDK version;
                // otherwise it receives only the included APIs.
                if (apiContext.getApiSymbolVisibility() != null) {
                    propertiesHandler = new PropertiesHandler(excludedAnnotations, mCompilerContext,
                        apiContext.getIncludedApis(), apiContext.getSdkVersion());
                } else {
                    propertiesHandler =
                        new PropertiesHandler(excludedAnnotations, mCompilerContext,
                            apiContext.getIncludedApis());
                }

                NamespaceContext namespaceCtx = new NamespaceContext(
                    irFile.getAbsolutePath(), inputStream, propertiesHandler, ctx.getSymbolsMap(),
                    false, null);
                semanticAnalyzer.buildNamespace(namespaceCtx);
            } catch (IOException ex) {
                throw new CompilerException("Could not build namespace: " + ex.getMessage());
            }
        }

        // Runs only after every file's namespace has been added. An IOException on any file aborts
        // with CompilerException before this line.
        semanticAnalyzer.runSemanticAnalysis();

        return semanticAnalyzer;
    }

    /**
     * Runs the app build stages in a fixed order: manifest, app jungles, barrel extraction, barrel
     * jungles, resources, then compilation. Each failed stage records an exit code. Manifest and
     * packaging problems throw, with the exit code set before the throw.
     */
    public boolean buildProject() throws ManifestException, PackageException {
        // Read the application manifest file
        readAppManifestFile();

        // Jungle files
        if (!evaluateAppJungleFiles()) {
            // The jungle evaluation, barrel extraction and barrel jungle stages all report the
            // same bad-jungle exit code.
            mExitCode = MonkeybrainsExitCode.ERROR_BAD_JUNGLE_FILE.code();
            return false;
        }
        if (!extractBarrels()) {
            mExitCode = MonkeybrainsExitCode.ERROR_BAD_JUNGLE_FILE.code();
            return false;
        }
        if (!evaluateBarrelJungleFiles()) {
            mExitCode = MonkeybrainsExitCode.ERROR_BAD_JUNGLE_FILE.code();
            return false;
        }

        // Resource files
        if (!generateResources()) {
            // Resource generation failures use the general error code, but generateInternalError
            // may already have set it.
            mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
            return false;
        }

        // Build the Monkey C project
        return (build());
    }

    /**
     * Turns the generated code and resources into assembled output. The PRG branch of assemble
     * reads mProjectBuilder and mResourceGenerator, so buildProject or buildBarrel must have run
     * first.
     */
    public boolean assembleProject(PrintStream errorStream) {
        // String resource symbols are passed to the assembler only when the manifest granted the
        // push notification permission.
        if ((mResourceGenerator != null) && mPushNotificationsSupported) {
            mAssembler.includeStringResourceSymbols(mResourceGenerator.getStringResourceSymbols());
        }

        // Generate the assembler input
        AssemblerInputGenerator generator = new AssemblerInputGenerator(
            mCompilerContext, mDebugInfo, mPermissions, mExternalReferences);
        String input = null;

        try {
            // A CompilerException here is turned into the generic critical-error message, and the
            // exit code is set to general.
            input = generator.generateAssemblerInput(mProjectBuilder, mResourceGenerator, mPageSize);
        } catch (CompilerException ex) {
            generateInternalError(ex);
            return false;
        }

        if (mCompilerContext.hasErrors()) {
            mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
            return false;
        }

        // When debug output is on, the full assembler text is echoed to errorStream before
        // assembly.
        if (mMonkeybrainsContext.printDebugOutput()) {
            errorStream.print(input);
        }

        boolean supportsV2Opcodes = false;
        if (!mMonkeybrainsContext.disableV2Opcodes()) {
            Device device = mCompilerContext.getDevice();
            // Same rule as in buildApi: disabled opcodes give false; otherwise a missing device or
            // a supporting device version gives true.
            supportsV2Opcodes = (device == null)
                || device.getConnectIQVersion(mCompilerContext.getPartNumber()).hasOpcodesV2Support();
        }

        // Assemble the project
        try {
            // Assembler exceptions become ordinary errors. Execution continues so that the
            // assembler's own error list is still collected below.
            assemble(input, supportsV2Opcodes);
        } catch (AssemblerException | IOException ex) {
            String message =
                String.format("Error occurred while assembling Monkey C project: %s", ex.getMessage());
            mCompilerContext.addError(message);
        }

        List<String> assemblerErrors = mAssembler.getErrors();
        // Each message from the assembler's error list goes through generateInternalError, so each
        // one adds the same critical-error text to the context.
        for (String e : assemblerErrors) {
            generateInternalError(new CompilerException(e));
        }

        // Either source of errors fails the step with the general exit code.
        if (mCompilerContext.hasErrors() || !assemblerErrors.isEmpty()) {
            mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
            return false;
        }

        return true;
    }

    /**
     * Writes, signs and checks the PRG, then writes the debug XML and JSON side files, stopping at
     * the first step that leaves errors. mAppFiles is set only when every step succeeds.
     */
    public boolean writePrg() throws DeviceException {
        // Create the VM code container file
        ProjectWriter writer =
            new ProjectWriter(mCompilerContext, mAssembler, mDebugInfo,
                              new File(mMonkeybrainsContext.getOutputFilePath()));
        // Signing reads the file written here, so writing must come first.
        writer.writePrg();

        if (mCompilerContext.hasErrors()) {
            mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
            return false;
        }

        // Sign the PRG file
        writer.signPrg(mMonkeybrainsContext.getPrivateKey());
        if (mCompilerContext.hasErrors()) {
            mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
            return false;
        }

        // Validate the PRG size and write the debug XML
        if (mProjectBuilder != null) {
            // Test builds skip the size check, but still write the debug XML.
            if (!mMonkeybrainsContext.testsBuild()){
                writer.validatePrgSize(
                    mAppType, mProjectBuilder.getProjectScopes(), mBackgroundSupported,
                    mProjectBuilder.isGlanceImplemented());
            }

            if (mCompilerContext.hasErrors()) {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }

            // The debug XML is built from the project namespace. This is skipped when no project
            // builder exists, as in a writer-only use.
            writer.writeDebugXml(mProjectBuilder.getNamespace(),
                                 mMonkeybrainsContext.getManifestFilePath());

            if (mCompilerContext.hasErrors()) {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }
        }

        // Write additional JSON files
        if (mResourceGenerator != null) {
            // The settings, FIT contributions and complications JSON files are written in that
            // order, each followed by an error check.
            writer.writeSettingsJson(mResourceGenerator);
            if (mCompilerContext.hasErrors()) {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }

            writer.writeFitContributionsJson(mResourceGenerator);
            if (mCompilerContext.hasErrors()) {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }

            writer.writeComplicationsJson(mResourceGenerator);
            if (mCompilerContext.hasErrors()) {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }
        }

        // Until this point getAppFiles returns null.
        mAppFiles = writer.getAppFiles();
        return true;
    }

    public IqPackager.AppFiles getAppFiles() {
        return (mAppFiles);
    }

    /**
     * Generates the public and private mir files
     */
    private boolean writeApiMir(
        List<String> exclusions, Namespace namespace, ApiContext apiContext,
        List<SyntaxAnalyzer.IrFileContext> irFileContexts) throws CompilerException {
        // Does nothing unless the API context asks for mir output. The public mir omits
        // "privateApi" and the other exclusions, and is checked by semantic analysis before it is
        // written. The private mir is generated from the full namespace.
        if (apiContext.writeApiMir()) {
            // Generate public api.mir
            boolean hasExclusions = !exclusions.isEmpty();
            // hasExclusions is computed before "privateApi" is added. When called from buildApi
            // the list already holds "test", so hasExclusions comes out true. The addition also
            // changes the caller's list.
            exclusions.add("privateApi");
            ApiGenerator generator = new ApiGenerator(
                namespace, exclusions, apiContext.getIncludedApis());
            StringWriter publicIrWriter = new StringWriter();
            generator.print(new PrintWriter(publicIrWriter));

            // Build and run semantic analyzer on the public api
            SemanticAnalyzerContext context = new SemanticAnalyzerContext(mCompilerContext);
            SemanticAnalyzer semanticAnalyzer = new SemanticAnalyzer(context);
            // api.mir goes directly under the API context's output file, not into the "mir"
            // subdirectory that buildApi uses for intermediate IR.
            File apiMirFile = new File(apiContext.getOutputFile().getAbsolutePath(), "api.mir");

            // The generated text is parsed from memory as UTF-8, so a public mir that fails
            // semantic analysis is never written to disk.
            try (InputStream inputStream = IOUtils.toInputStream(
                publicIrWriter.toString(), StandardCharsets.UTF_8)) {
                NamespaceContext namespaceCtx = new NamespaceContext(apiMirFile.getAbsolutePath(),
                    inputStream, null, null, true, null);
                semanticAnalyzer.buildNamespace(namespaceCtx);
            } catch (IOException ex) {
                throw new CompilerException("Could not build namespace: " + ex.getMessage());
            }

            semanticAnalyzer.runSemanticAnalysis();
            if (mCompilerContext.hasErrors()) {
                return false;
            }

            try {
                // This write happens only after the in-memory copy passed semantic analysis
                // without errors.
                FileUtils.writeStringToFile(
                    apiMirFile, publicIrWriter.toString(), Charset.defaultCharset());
            } catch (IOException ex) {
                throw new CompilerException("Could not write api.mir: " + ex.getMessage());
            }

            // When there were exclusions, rebuild the namespace without excluding annotations
            if (hasExclusions) {
                // The rebuild passes excludeAnnotations false, so the private mir includes the
                // declarations that the exclusions removed from the first namespace.
                semanticAnalyzer = runSemanticAnalysis(irFileContexts, apiContext, false);

                if (mCompilerContext.hasErrors()) {
                    return false;
                }

                namespace = semanticAnalyzer.getNamespace();
            }

            // Generate private mir
            generator = new ApiGenerator(namespace, new ArrayList<>(), null);
            // The private generator gets no exclusions and null included APIs, so it prints the
            // whole namespace.
            StringWriter privateIrWriter = new StringWriter();
            generator.print(new PrintWriter(privateIrWriter));

            File privateMirFile =
                new File(apiContext.getOutputFile().getAbsolutePath(), "private.mir");
            try {
                FileUtils.writeStringToFile(
                    privateMirFile, privateIrWriter.toString(), Charset.defaultCharset());
            } catch (IOException ex) {
                throw new CompilerException("Could not write private api.mir: " + ex.getMessage());
            }
        }

        return true;
    }

    private boolean assembleApi(
        String generatedCode, Map<Label, CodeGeneratorContext.ExceptionContext> exceptionInfo,
        boolean hideApi, boolean writeLineNumTable, boolean supportsV2Opcodes,
        PrintStream errorStream) {
        AssemblerInputGenerator generator = new AssemblerInputGenerator(
            mCompilerContext, mDebugInfo, mPermissions, mExternalReferences);
        // Uses the overload that takes the generated code text and exception info directly,
        // instead of a project builder.
        String input = generator.generateAssemblerInput(
            generatedCode, exceptionInfo, mResourceGenerator, writeLineNumTable);

        if (mCompilerContext.hasErrors()) {
            return false;
        }

        if (mMonkeybrainsContext.printDebugOutput()) {
            errorStream.print(input);
        }

        try {
            // hideApi selects HIDE_SYMBOLS in assemble. Assembler exceptions are recorded as
            // errors instead of being thrown.
            assemble(input, hideApi, supportsV2Opcodes);
        } catch (AssemblerException | IOException ex) {
            String message =
                String.format("Error occurred while assembling API: %s", ex.getMessage());
            mCompilerContext.addError(message);
        }

        // Unlike assembleProject, assembler messages here are added as plain errors, not as
        // internal errors.
        for (String e : mAssembler.getErrors()) {
            mCompilerContext.addError(e);
        }

        if (mCompilerContext.hasErrors()) {
            return false;
        }

        return true;
    }

    /**
     * Writes api.debug.xml and, on request, api.db from the assembled API. A null globals module
     * is reported as an error, and every failure returns false.
     */
    private boolean writeApi(
        boolean writeApiDb, boolean isPublicReleaseBuild, Moduledef globals,
        Map<String, Integer> visibleSymbols) {
        // Generate the debug info for the project
        Device device = mCompilerContext.getDevice();

        if (globals != null) {
            // Generate api.debug.xml
            try {
                // The debug table is generated from the globals module, with null as the second
                // argument.
                Document debugInfo = mDebugInfo.generateDebugTable(globals, null);
                Monkeybrains.writeApiDebugXml(debugInfo, mMonkeybrainsContext.getOutputFilePath(), device);
            } catch (IOException | ParserConfigurationException | TransformerException |
                     SAXException ex) {
                mCompilerContext.addError(
                    String.format("Could not write api.debug.xml: %s", ex.getMessage()));
                return false;
            }

            if (mCompilerContext.hasErrors()) {
                return false;
            }

            // api.db is written only when the API context asks for it. api.debug.xml is written in
            // every case that reaches here.
            if (writeApiDb) {
                // Write out api.db symbols
                ConnectIQVersion version = mMonkeybrainsContext.getApiDb().getVersion();
                // A missing database version throws RuntimeException instead of recording an
                // error.
                if (version == null) {
                    throw new RuntimeException("API database version is invalid.");
                }

                File outputFile = new File(mMonkeybrainsContext.getOutputFilePath(), "api.db");
                Monkeybrains.ApiBuildType type;

                // The file starts with the version string on its own line, followed by the symbols
                // the assembler writes.
                try (PrintStream out = new PrintStream(new FileOutputStream(outputFile))) {
                    // Write out the new database version.
                    out.println(version.toString());

                    // Public release builds write symbols with HIDE_SYMBOLS; other builds write
                    // all symbols.
                    type = isPublicReleaseBuild ? Monkeybrains.ApiBuildType.HIDE_SYMBOLS :
                        Monkeybrains.ApiBuildType.ALL_SYMBOLS;

                    mAssembler.writeApiDb(out, type, visibleSymbols, isPublicReleaseBuild);
                } catch (IOException ex) {
                    mCompilerContext.addError("Could not write api.db: " + ex.getMessage());
                    return false;
                }

                if (mCompilerContext.hasErrors()) {
                    return false;
                }
            }

            return true;
        } else {
            mCompilerContext.addError("Could not write api.debug.xml.");
            return false;
        }
    }

    /**
     * A null analyzer is ignored. For API builds, each API symbol becomes an assembler symbol and
     * a visible debug symbol. In every build type, imported modules and has-check symbols are
     * marked visible.
     */
    private void addVisibleSymbols(SemanticAnalyzer sa) {
        if (sa != null) {
            if (mCompilerContext.getBuildType().isApiBuild()) {
                for (String symbol : sa.getApiSymbols()) {
                    mAssembler.addSymbol(symbol);
                    mDebugInfo.addVisibleSymbol(symbol);
                }
            }

            mDebugInfo.addVisibleSymbols(sa.getImportedModules());
            mDebugInfo.addVisibleSymbols(sa.getNamespace().getHasCheckSymbols());
        }
    }

    /**
     * Warnings are printed before errors. Both go to the same stream.
     */
    public void printErrors(PrintStream errorStream) {
        printWarnings(errorStream);
        for (Error e : mCompilerContext.getErrors()) {
            errorStream.println(e.toString());
        }
    }

    public void printWarnings(PrintStream errorStream) {
        // Build option warnings and compiler warnings are printed only when build warnings are
        // enabled. Errors from printErrors are printed regardless.
        if (mMonkeybrainsContext.printBuildWarnings()) {
            for (Warning w : mMonkeybrainsContext.getBuildOptionWarnings()) {
                errorStream.println(w.toString());
            }

            for (Warning w : mCompilerContext.getWarnings()) {
                errorStream.println(w.toString());
            }
        }
    }

    public Assembler getAssembler() {
        return (mAssembler);
    }

    public Compiler2Context getCompilerContext() {
        return(mCompilerContext);
    }

    public DebugInfo getDebugInfo() {
        return (mDebugInfo);
    }

    /**
     * Holds SUCCESS until a stage sets a failure code.
     */
    public int getExitCode() {
        return (mExitCode);
    }

    /**
     * The symbol table is kept only in non-release builds. A page size of 0 is passed when paging
     * is unsupported. Resource id support is set only when a device is known; otherwise the
     * assembler's default is kept.
     */
    private void configureAssembler() {
        mAssembler.includeSymbolTable(!mMonkeybrainsContext.releaseBuild());
        mAssembler.setProfilingEnabled(mMonkeybrainsContext.profileBuild());
        mAssembler.setPageSize(mPageSize);

        // Resource ids
        Device device = mCompilerContext.getDevice();

        if (device != null) {
            String partNumber = mCompilerContext.getPartNumber();
            mAssembler.setResourceIdSupported(
                device.getConnectIQVersion(partNumber).hasResourceIdSupport());
        }
    }

    /**
     * Reads the manifest into mManifestFile and adds its resources to mResources. It sets the app
     * type, entry point, permissions, disabled scopes, trial flag, activity filter and barrel
     * dependencies, in that order.
     */
    private void readAppManifestFile() throws ManifestException {
        ProjectManifestReader manifestReader = new ProjectManifestReader(
            mCompilerContext, mMonkeybrainsContext.getDeviceManager(),
            mMonkeybrainsContext.getPermissionManager());
        File manifestFile = new File(mMonkeybrainsContext.getManifestFilePath());
        String manifestPath = manifestFile.getAbsolutePath();

        try {
            mManifestFile = manifestReader.readAppManifestFile(manifestFile, mResources,
                                                               mMonkeybrainsContext.testsBuild());

            // The manifest's application type replaces whatever type the constructor received.
            mAppType = mManifestFile.getApplicationType();
            ResourceReference launcherIcon = mManifestFile.getLauncherIcon();
            // The launcher icon label is computed before the barrel-test check, which also reads
            // launcherIcon.
            String launcherIconLabel = DrawableResource.getLauncherIconLabel(launcherIcon);

            // Only barrel test builds make the launcher icon's resource name a visible debug
            // symbol.
            if (mMonkeybrainsContext.getTestType() == TestType.BARREL) {
                // Expose the launcher icon symbol for barrel tests
                mDebugInfo.addVisibleSymbol(launcherIcon.getResourceId().getName());
            }

            // Create the entry point
            mAssembler.addEntryPoint(new EntryPoint(
                mManifestFile.getId(), mManifestFile.getEntryClass(), mAppType.getAppTypeId(),
                mManifestFile.getAppName().getResourceId().getName(),
                launcherIconLabel, mMonkeybrainsContext.testsBuild()));

            // Capture the permissions
            List<Permission> permissions = new ArrayList<>();
            // The permissions are copied into a fresh list before filtering.
            permissions.addAll(mManifestFile.getPermissions(mMonkeybrainsContext.getPermissionManager()));

            for (Permission permission : permissions) {
                // The complication publisher permission is skipped for widgets
                if (permission.getLabel().equals(PERMISSION_COMPLICATION_PUBLISHER) &&
                    mAppType == AppTypeManager.AppType.WIDGET) {
                    // For widgets, the complication publisher permission is left out of both the
                    // assembler and mPermissions.
                    continue;
                }

                // Track supported scopes
                if (permission.getLabel().equals(PERMISSION_BACKGROUND)) {
                    // This flag decides whether generateResources disables the background scope
                    // and whether writePrg's size check counts background code.
                    mBackgroundSupported = true;
                }
                if (permission.getLabel().equals(PERMISSION_PUSH_NOTIFICATION)) {
                    mPushNotificationsSupported = true;
                }

                // Each accepted permission is registered with the assembler by symbol and is also
                // kept for semantic analysis and type checking.
                mAssembler.addPerrmissionEntry(new PermissionEntry(permission.getSymbol()));
                mPermissions.add(permission);
            }

            // Set the disabled scopes
            setDisabledScopes();

            // Any trial configuration in the manifest enables the assembler's trial flag.
            if (mManifestFile.getAppTrialConfiguration() != null) {
                mAssembler.setAppTrialEnabled(true);
            }

            // Validate the activity filter
            ActivityFilter filter = validateActivityFilter(mManifestFile, manifestPath, mCompilerContext);
            // A null filter means the manifest had no activities or the device lacks filter
            // support. A filter is added to the assembler only after it resolves without new
            // errors.
            if (filter != null) {
                resolveActivityFilter(
                    filter, mMonkeybrainsContext.getActivityFilterManager(), mCompilerContext,
                    manifestPath);
                mAssembler.addActivityFilter(filter);
            }

            // Store barrel dependencies
            HashSet<String> barrels = new HashSet<>();
            // Dependencies are collected into a set, so duplicate barrel names appear once. An
            // empty set is still passed to the jungle manager.
            List<BarrelInfo> dependencies = mManifestFile.getBarrelDependencies();
            if (dependencies != null) {
                for (BarrelInfo info : dependencies) {
                    barrels.add(info.getName());
                }
            }
            mMonkeybrainsContext.getJungleManager().addBarrelDependencies(barrels);
        } catch (ManifestException ex) {
            // The manifest exit code is set first. The exception is then rethrown as a new one
            // carrying only the message.
            mExitCode = MonkeybrainsExitCode.ERROR_BAD_MANIFEST_FILE.code();
            throw new ManifestException(ex.getMessage());
        }
    }

    /**
     * Stores the evaluated target, which may be null. Success means the context holds no errors at
     * all, including errors from earlier stages.
     */
    private boolean evaluateAppJungleFiles() {
        ProjectJungleEvaluator evaluator = new ProjectJungleEvaluator(mCompilerContext);
        mEvaluatedTarget = evaluator.evaluateAppJungleFiles(mMonkeybrainsContext.getJungleManager());

        return (!mCompilerContext.hasErrors());
    }

    private boolean extractBarrels() throws ManifestException, PackageException {
        // Don't extract barrels unless the app jungle has barrels
        Device device = mCompilerContext.getDevice();
        // Extraction happens only when a target exists and either no device is known or the
        // device's version supports barrels.
        if (mEvaluatedTarget != null &&
            (device == null ||
             device.getConnectIQVersion(mCompilerContext.getPartNumber()).hasMonkeyBarrelSupport())) {
            BarrelExtractor extractor = new BarrelExtractor(
                mManifestFile, mCompilerContext, mMonkeybrainsContext.getDeviceManager(),
                mMonkeybrainsContext.getPermissionManager());

            try {
                List<StringValue> barrelPath = mEvaluatedTarget.getBarrelPath();
                // An empty barrel path leaves mBarrelProjects empty.
                if (!barrelPath.isEmpty()) {
                    List<BarrelProject> barrelProjects = extractor.extractBarrels(barrelPath);
                    for (BarrelProject p : barrelProjects){
                        // Each barrel starts with a null qualifier; evaluateBarrelJungleFiles
                        // fills in the qualifiers later.
                        mBarrelProjects.put(p, null);
                    }
                }
            } catch (ManifestException ex) {
                // Manifest and packaging failures get their own exit codes before being rethrown
                // as new exceptions with the same message.
                mExitCode = MonkeybrainsExitCode.ERROR_BAD_MANIFEST_FILE.code();
                throw new ManifestException(ex.getMessage());
            } catch (PackageException ex) {
                mExitCode = PackagerExitCode.ERROR_INVALID_BARREL.code();
                throw new PackageException(ex.getMessage());
            } catch (Exception ex) {
                // Any other exception becomes a RuntimeException, and mExitCode is left unchanged.
                String message = String.format("Unable to extract barrels: %s", ex.getMessage());
                throw new RuntimeException(message);
            }
        }

        return (!mCompilerContext.hasErrors());
    }

    private boolean evaluateBarrelJungleFiles() {
        ProjectJungleEvaluator evaluator = new ProjectJungleEvaluator(mCompilerContext);
        Map<BarrelProject, Qualifier> barrelProjects =
            evaluator.evaluateBarrelJungleFiles(mBarrelProjects.keySet());

        // A null result leaves every barrel with its null qualifier.
        if (barrelProjects != null) {
            mBarrelProjects.putAll(barrelProjects);
        }

        return (!mCompilerContext.hasErrors());
    }

    /**
     * Creates mResourceGenerator, runs it on the manifest, target and barrels, and copies its
     * complication and watch face configuration entries into the assembler.
     */
    private boolean generateResources() throws ManifestException {
        ResourceGenerator.ResourceGeneratorContext ctx =
            new ResourceGenerator.ResourceGeneratorContext(
                mCompilerContext, mMonkeybrainsContext.getDeviceManager(), mOutputDir,
                mMonkeybrainsContext.getValidLocaleQualifiers(), mMonkeybrainsContext.getTestType(),
                mMonkeybrainsContext.generateStyles(), mMonkeybrainsContext.disableV2Opcodes());

        // A copy is used, so adding BACKGROUND for an app without the background permission does
        // not change mDisabledScopes. If setDisabledScopes already added BACKGROUND, the copy
        // holds it twice.
        List<ApplicationScope> disabledScopes = new ArrayList<>(mDisabledScopes);

        if (!mBackgroundSupported) {
            disabledScopes.add(ApplicationScope.BACKGROUND);
        }

        mResourceGenerator = new ResourceGenerator(ctx, mResources, mNamespace, disabledScopes);

        try {
            mResourceGenerator.generateResources(
                mManifestFile, mEvaluatedTarget, mBarrelProjects);

            // These entries are copied only after generation finishes without throwing.
            mAssembler.addComplicationEntries(mResourceGenerator.getComplications());
            mAssembler.addWatchfaceConfigEntry(mResourceGenerator.getWatchfaceConfig());
        } catch (CompilerException ex) {
            generateInternalError(ex);
            return false;
        }

        return (!mCompilerContext.hasErrors());
    }

    /**
     * Prepares barrel resources and stores the barrel manifest that buildBarrel reads afterwards.
     */
    public boolean generateBarrelResources(BarrelManifestFile manifest,
                                           BarrelBuilder.BarrelProjectContext barrelContext) {
        mBarrelManifestFile = manifest;
        List<ApplicationScope> disabledScopes = new ArrayList<>();

        // Without the background permission id, the background scope is disabled for resource
        // generation only; mDisabledScopes is not changed here.
        if(!mBarrelManifestFile.getPermissionIds().contains(PERMISSION_BACKGROUND)){
            disabledScopes.add(ApplicationScope.BACKGROUND);
        }

        String barrelName = mBarrelManifestFile.getModule().getName();
        // The barrel context passes null for the device manager and locale qualifiers, and uses
        // TestType.NONE.
        ResourceGenerator.ResourceGeneratorContext resourceGenContext =
            new ResourceGenerator.ResourceGeneratorContext(mCompilerContext, null, mOutputDir, null,
                TestType.NONE, mMonkeybrainsContext.generateStyles(),
                mMonkeybrainsContext.disableV2Opcodes());

        // The barrel's module name is used as the namespace, and the resource list starts empty.
        mResourceGenerator = new ResourceGenerator(resourceGenContext, new ArrayList<>(),
                                                   barrelName, disabledScopes);

        try {
            mResourceGenerator.generateBarrelResources(barrelContext);
        } catch (CompilerException ex) {
            generateInternalError(ex);
            return false;
        }

        return (!mCompilerContext.hasErrors());
    }

    /**
     * Compiles a barrel against the given target using the barrel manifest's permissions. When a
     * device is set, the debug log is also written.
     */
    public boolean buildBarrel(Qualifier evaluatedTarget) throws ManifestException {
        mEvaluatedTarget = evaluatedTarget;
        mPermissions.addAll(mBarrelManifestFile.getPermissions(
            mMonkeybrainsContext.getPermissionManager()));
        // Permissions must be added before setDisabledScopes and build, because build passes
        // mPermissions into semantic analysis.
        setDisabledScopes();

        boolean result = build();

        if (mCompilerContext.getDevice() != null) {
            // A log failure turns only a successful build into a failure with the logging exit
            // code. A failed build keeps the exit code build set.
            if ((writeLogFile() == false) && (result == true)) {
                result = false;
                mExitCode = MonkeybrainsExitCode.ERROR_DEBUG_LOGGING.code();
            }
        }

        return result;
    }

    /**
     * A write failure is recorded as an error naming the log file, that file is scheduled for
     * deletion, and false is returned.
     */
    public boolean writeLogFile() {
        try {
            mCompilerContext.writeLog();
            return true;
        } catch (Exception ex) {
            File logFile = mCompilerContext.getLogger().getConfiguration().getLogFile();
            mCompilerContext.addError(
                new Error(
                    String.format(
                        "Unable to write the debug log file '%s': '%s'",
                        logFile.getAbsolutePath(), ex.getMessage())));
            Monkeybrains.recursiveDeleteOnExit(logFile);
        }

        return false;
    }

    /**
     * Needs mProjectBuilder, so build must have run. Any exception becomes a warning, and null is
     * returned.
     */
    public Document generateDebugXml() {
        // Generate the debug info for the project
        Moduledef globals = (Moduledef) mProjectBuilder.getNamespace().find(NamespaceId.GLOBALS);
        Document debugXml = null;

        try {
            debugXml = mDebugInfo.generateDebugTable(globals, null);
        } catch (Exception ex) {
            mCompilerContext.addWarning(new Warning(ex));
        }

        return(debugXml);
    }

    /**
     * Runs syntax analysis, semantic analysis, type checking, optimization and code generation
     * through a new ProjectBuilder, checking for errors after each stage. Type checker failures
     * get their own exit code, and CompilerExceptions become internal errors.
     */
    private boolean build() throws ManifestException {
        boolean disableV2Opcodes = mMonkeybrainsContext.disableV2Opcodes();
        // The builder receives the API debug XML, API mir, project path and output directory from
        // the shared contexts. The trailing arguments are left as nulls and false.
        ProjectBuilder.ProjectBuilderContext ctx = new ProjectBuilder.ProjectBuilderContext(
            mCompilerContext, mMonkeybrainsContext.getApiDebugXml(),
            mMonkeybrainsContext.getApiMir(), mMonkeybrainsContext.getPermissionManager(),
            new File(mMonkeybrainsContext.getJungleManager().getProjectPath()), mOutputDir,
            mNamespace, mMonkeybrainsContext.getTypeCheckLevel(), mAppType,
            mMonkeybrainsContext.getTestType(), mMonkeybrainsContext.warnSymbolInvalid(),
            disableV2Opcodes, mDebugInfo, null, null, null, false, null);
        mProjectBuilder = new ProjectBuilder(ctx);

        // Generate internal capabilities based on the specified
        // device
        Device device = mCompilerContext.getDevice();
        // Code paging is on exactly when the constructor found a nonzero page size.
        boolean supportsCodePaging = (mPageSize != 0);
        boolean supportsV2Opcodes = false;

        if (!disableV2Opcodes) {
            supportsV2Opcodes = (device == null)
                || device.getConnectIQVersion(mCompilerContext.getPartNumber()).hasOpcodesV2Support();
        }

        try {
            // Generate a build config log entry
            if (mCompilerContext.log()) {
                // The build configuration is logged only when logging is enabled, and before any
                // analysis runs.
                logBuildConfig();
            }

            // Run the syntax analysis on each source file
            try {
                // A read failure is recorded as an error, so the check below stops the build.
                mProjectBuilder.runSyntaxAnalysis(mEvaluatedTarget, mBarrelProjects, mResourceGenerator);
            } catch (IOException ex) {
                String message = String.format(
                    "Error occurred while reading Monkey C file: %s", ex.getMessage());
                mCompilerContext.addError(message);
            }

            if (mCompilerContext.hasErrors()) {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }

            // Run the semantic analysis
            List<NamespaceId> entryNames = new ArrayList<>();
            // Entry points come from the assembler, which readAppManifestFile fills for apps. The
            // cast assumes every entry is an EntryPoint.
            for (AssemblerEntry entry : mAssembler.getEntryPoints()) {
                entryNames.add(((EntryPoint)entry).getNamespaceId());
            }

            try {
                SemanticAnalyzer sa = null;
                // Barrels are analyzed under a namespace id made from globals and the barrel
                // module name, using the barrel manifest's dependencies and supported annotations.
                if (mAppType == AppTypeManager.AppType.BARREL) {
                    NamespaceId barrelId =
                        NamespaceId.get(NamespaceId.GLOBALS, mBarrelManifestFile.getModule().getName());

                    sa = mProjectBuilder.runSemanticAnalysis(
                        mPermissions, entryNames, mDisabledScopes, supportsCodePaging,
                        mBarrelManifestFile.getBarrelDependencies(),
                        mBarrelManifestFile.getSupportedAnnotations(),
                        barrelId, null);
                } else {
                    sa = mProjectBuilder.runSemanticAnalysis(
                        mPermissions, entryNames, mDisabledScopes, supportsCodePaging, null, false);
                }

                addVisibleSymbols(sa);
                // After analysis, the assembler resolves its entries against the resulting
                // namespace.
                mAssembler.resolveWithNamespace(mCompilerContext, sa.getNamespace());
            } catch (IOException ex) {
                String message =
                    String.format("Error occurred while reading Monkey C file: %s", ex.getMessage());
                mCompilerContext.addError(message);
            } catch (ManifestException ex) {
                mExitCode = MonkeybrainsExitCode.ERROR_BAD_MANIFEST_FILE.code();
                throw new ManifestException(ex.getMessage());
            }

            if (mCompilerContext.hasErrors()) {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }

            // Run the type checker
            mProjectBuilder.runTypeChecker(mPermissions, entryNames, null, null);

            // Type checker errors get their own exit code, unlike the general code the other
            // stages use.
            if (mCompilerContext.hasErrors()) {
                mExitCode = MonkeybrainsExitCode.ERROR_TYPE_CHECKER.code();
                return false;
            }

            // Optimize the Monkey C IR
            Optimizer.OptimizationConfiguration optConfig = mMonkeybrainsContext.getOptimizationConfig();
            // The configuration is also dereferenced by the personality check that follows.
            mProjectBuilder.runOptimizer(optConfig);

            // A non-empty personality path leads to a warning unless both constant-related
            // optimizations are enabled. It is only a warning, so the build continues.
            if (!mEvaluatedTarget.getPersonalityPath().isEmpty()) {
                if (!optConfig.contains(Optimizer.OptimizationType.OPTIMIZATION_LEXICAL_ONLY_CONSTANTS) ||
                    !optConfig.contains(Optimizer.OptimizationType.OPTIMIZATION_CONSTANT_FOLDING)) {
                    String message = String.format(
                        "The Rez.Styles module can't be removed. Enable both the '%s' and '%s' " +
                            "optimizations to ensure its removal.",
                        Optimizer.OptimizationType.OPTIMIZATION_CONSTANT_FOLDING.getId(),
                        Optimizer.OptimizationType.OPTIMIZATION_LEXICAL_ONLY_CONSTANTS.getId());
                    mCompilerContext.addWarning(message);
                }
            }

            // Only errors stop the build here; the Rez.Styles warning above does not.
            if (mCompilerContext.hasErrors()) {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }

            // Generate the Monkey C VM code
            mProjectBuilder.runCodeGeneration(
                mDebugInfo, optConfig, supportsV2Opcodes, supportsCodePaging);

            if (mCompilerContext.hasErrors()) {
                mExitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
                return false;
            }
        } catch (CompilerException ex) {
            // Any CompilerException from these stages is reported as a critical error with the
            // general exit code.
            generateInternalError(ex);
            return false;
        }

        return true;
    }

    /**
     * Stores the exit code returned by the static variant.
     */
    private void generateInternalError(CompilerException ex) {
        mExitCode = generateInternalError(ex, mCompilerContext);
    }

    /**
     * When logging is off, the message tells the user to re-run with logging enabled and file a
     * report. When logging is on, the exception is logged instead. The return value is the general
     * error code in both cases.
     */
    public static int generateInternalError(CompilerException ex, CompilerContext context) {
        String message = "A critical error has occurred.";
        if (context.log() == false) {
            message += " Please re-run the Monkey C" +
                " Compiler with logging enabled and file a report with the Connect IQ" +
                " support team (devsupport@sdk-vendor.example).";
        } else {
            context.logInternalError(ex);
        }

        context.addError(message);
        return MonkeybrainsExitCode.ERROR_GENERAL.code();
    }

    /**
     * Barrels log their barrel manifest; other app types log the app manifest. Both use the same
     * permissions, target and barrel projects.
     */
    private void logBuildConfig() {
        // Write out a log entry about the configuration
        BuildConfigContext buildConfig;

        if (mAppType == AppTypeManager.AppType.BARREL) {
            buildConfig = new BuildConfigContext(
                    mMonkeybrainsContext, mAppType, mPermissions, mEvaluatedTarget,
                    mBarrelProjects, mBarrelManifestFile, mCompilerContext);
        } else {
            buildConfig = new BuildConfigContext(
                mMonkeybrainsContext, mAppType, mPermissions, mEvaluatedTarget,
                mBarrelProjects, mManifestFile, mCompilerContext);
        }

        mCompilerContext.logBuildConfig(buildConfig);
    }

    /**
     * With no app type, nothing is disabled. Otherwise BACKGROUND and GLANCE are each appended
     * when supportsAppScope denies them.
     */
    private void setDisabledScopes() {
        if (mAppType != null) {
            Device device = mCompilerContext.getDevice();
            String partNumber = mCompilerContext.getPartNumber();

            if (!supportsAppScope(mAppType, ApplicationScope.BACKGROUND, device, partNumber)) {
                mDisabledScopes.add(ApplicationScope.BACKGROUND);
            }

            if (!supportsAppScope(mAppType, ApplicationScope.GLANCE, device, partNumber)) {
                mDisabledScopes.add(ApplicationScope.GLANCE);
            }
        }
    }

    private void assemble(String input, boolean supportsV2Opcodes)
        throws IOException, AssemblerException {
        // Non-API callers never hide symbols.
        this.assemble(input, false, supportsV2Opcodes);
    }

    private void assemble(String input, boolean hiddenApi, boolean supportsV2Opcodes)
        throws IOException, AssemblerException {
        // The assembler text is turned into bytes with the platform default charset.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(input.getBytes());

        // A PRG build needs mProjectBuilder and mResourceGenerator for the glance and
        // sensor-pairing flags and the resource cache, and it adds both sets of debug symbols
        // first. Every other build type adds the "globals" and "Toybox" symbols and assembles as
        // an API.
        if (mCompilerContext.getBuildType() == BuildType.PRG) {
            mAssembler.setGlanceViewSupported(mProjectBuilder.isGlanceImplemented());
            mAssembler.setSensorPairingSupported(mProjectBuilder.isSensorPairingImplemented());
            mAssembler.addDebugSymbols(mAPIDebugSymbols);
            mAssembler.addDebugSymbols(mDebugInfo.getVisibleSymbols());
            mAssembler.assemble(
                inputStream, mResourceGenerator.getCachedResourceFolder(), supportsV2Opcodes);
        } else {
            mAssembler.addSymbol("globals");
            mAssembler.addSymbol("Toybox");

                mAssembler.assembleApi(inputStream,
                    hiddenApi ? Monkeybrains.ApiBuildType.HIDE_SYMBOLS : Monkeybrains.ApiBuildType.ALL_SYMBOLS,
                    supportsV2Opcodes);
        }
    }

    /**
     * Counts the errors before resolving and throws only when the count grew. For example, 2
     * errors before and 3 after throws, while 2 and 2 does not.
     */
    public static void resolveActivityFilter(
        ActivityFilter filter, ActivityFilterManager manager, CompilerContext context,
        String manifestPath) throws ManifestException {
        int numExistingErrors = context.getErrors().size();
        filter.resolveWithManager(context, manager);

        List<?> errors = context.getErrors();
        if (!errors.isEmpty() && errors.size() != numExistingErrors) {
            throw new ManifestException(
                String.format("Errors occurred while reading manifest file '%s'.", manifestPath));
        }
    }

    /**
     * Returns the validated filter, or null when there are no activities or the device lacks
     * filter support. Unsupported devices with activities only get a warning, while a failed
     * validation throws.
     */
    public static ActivityFilter validateActivityFilter(
        AppManifestFile manifestFile, String manifestPath, CompilerContext context)
        throws ManifestException {
        Device device = context.getDevice();
        String partNumber = context.getPartNumber();
        FileInfo fileInfo = new FileInfo(manifestPath);

        if (device != null &&
            !device.getConnectIQVersion(partNumber).hasActivityFilterSupport()) {
            List<Activity> activities = manifestFile.getActivities();

            if ((activities != null) && (!activities.isEmpty())) {
                // The part number is named in the warning only when the worldwide part supports
                // filters and a non-empty part number is set. For example: "Activity filters are
                // not supported by device 'd' with part number 'p'."
                boolean hasWorldWideActivityFilterSupport = device.getConnectIQVersion(
                    device.getWorldwidePartNumber()).hasActivityFilterSupport();
                String partNumberStr = "";

                if (hasWorldWideActivityFilterSupport &&
                    ((partNumber != null) && (!partNumber.isEmpty()))) {
                    partNumberStr = String.format(" with part number '%s'", partNumber);
                }

                String message = String.format(
                    "Activity filters are not supported by device '%s'%s.", device.getId(),
                    partNumberStr);
                context.addWarning(fileInfo, message);
            }
        } else {
            // This branch also covers a null device, so activities are validated whenever no
            // device is known.
            List<Activity> activities = manifestFile.getActivities();

            if ((activities != null) && (!activities.isEmpty())) {
                ActivityFilter filter =
                    ActivityFilter.validateActivities(activities, fileInfo, context);

                if (filter != null) {
                    return filter;
                } else {
                    // A null filter from validation means errors were recorded, so the manifest is
                    // rejected.
                    throw new ManifestException(
                        String.format(
                            "Errors occurred while reading manifest file '%s'.", manifestPath));
                }
            }
        }

        return null;
    }

    /**
     * Maps each API whose permission is in allPerms but missing from manifestPerms to the labels
     * of the missing permissions. Position and Complications then get special handling.
     */
    public static Map<NamespaceId, String[]> getLockedAPIs(
        List<Permission> manifestPerms, List<Permission> allPerms, AppTypeManager.AppType appType,
        Set<ApplicationScope> projectScopes) {
        Map<NamespaceId, String[]> lockedAPIs = new HashMap<>();

        for (Permission p : allPerms) {
            if (!manifestPerms.contains(p)) {
                // The permission symbol's underscores become dots before parsing, so a symbol
                // "A_B" is parsed as "A.B".
                String module = p.getSymbol().replaceAll("_", ".");
                lockedAPIs.put(NamespaceId.parse("$", module), new String[] {p.getLabel()});
            }
        }

        // Positioning special case. If the whole Position module is locked, only
        // Position.getInfo and Position.enableLocationEvents are locked instead.
        // Otherwise Position.enableLocationEvents is still locked for every app type other than
        // watch apps, widgets and barrels, unless the project has a glance scope.
        if (lockedAPIs.containsKey(NamespaceId.POSITION)) {
            // The module-wide lock is replaced by locks on the two functions only.
            lockedAPIs.remove(NamespaceId.POSITION);
            String[] modules = { Compiler2.PERMISSION_POSITIONING };
            lockedAPIs.put(NamespaceId.POSITION_GETINFO, modules);
            lockedAPIs.put(NamespaceId.POSITION_ENABLELOCATIONEVENTS, modules);
        } else if ((appType != AppTypeManager.AppType.WATCH_APP) &&
            (appType != AppTypeManager.AppType.WIDGET) &&
            (appType != AppTypeManager.AppType.BARREL) &&
            (!projectScopes.contains(ApplicationScope.GLANCE))) {

            // This branch runs only when Position is not already locked by a missing permission.
            lockedAPIs.put(
                NamespaceId.POSITION_ENABLELOCATIONEVENTS, new String[] {Compiler2.PERMISSION_POSITIONING});
        }

        // Complications special case.
        //     If both the subscriber and publisher modules are locked, the whole Complications
        //     module is locked with [PUBLISHER, SUBSCRIBER].
        //     If the subscriber module is locked, the subscriber functions are locked with
        //     [SUBSCRIBER].
        //     If the publisher module is locked, Complications.updateComplication is locked with
        //     [PUBLISHER].
        boolean lockSubscriber = lockedAPIs.containsKey(NamespaceId.COMPLICATION_SUBSCRIBER);
        boolean lockPublisher = lockedAPIs.containsKey(NamespaceId.COMPLICATION_PUBLISHER);

        // When both are locked, the whole module is locked and the individual functions below are
        // locked as well.
        if (lockSubscriber && lockPublisher) {
            lockedAPIs.put(
                NamespaceId.COMPLICATIONS,
                new String[] { Compiler2.PERMISSION_COMPLICATION_PUBLISHER,
                    Compiler2.PERMISSION_COMPLICATION_SUBSCRIBER });
        }

        // The seven subscriber functions share one array instance.
        if (lockSubscriber) {
            String[] modules = { Compiler2.PERMISSION_COMPLICATION_SUBSCRIBER };
            lockedAPIs.put(NamespaceId.COMPLICATIONS_EXITTO, modules);
            lockedAPIs.put(NamespaceId.COMPLICATIONS_GETCOMPLICATION, modules);
            lockedAPIs.put(NamespaceId.COMPLICATIONS_GETCOMPLICATIONS,modules);
            lockedAPIs.put(NamespaceId.COMPLICATIONS_REGISTERCOMPLICATION, modules);
            lockedAPIs.put(NamespaceId.COMPLICATIONS_SUBSCRIBE, modules);
            lockedAPIs.put(NamespaceId.COMPLICATIONS_UNSUBSCRIBE, modules);
            lockedAPIs.put(NamespaceId.COMPLICATIONS_UNSUBSCRIBEALL, modules);
        }

        if (lockPublisher) {
            lockedAPIs.put(
                NamespaceId.COMPLICATIONS_UPDATECOMPLICATION,
                new String[]{Compiler2.PERMISSION_COMPLICATION_PUBLISHER});
        }

        return lockedAPIs;
    }

    /**
     * Without a device, every scope is supported. With a device, APPLICATION is always supported,
     * BACKGROUND needs both version support and background app type support, and GLANCE depends on
     * the app type.
     */
    public static boolean supportsAppScope(
        AppTypeManager.AppType appType, Compiler2.ApplicationScope appScopeType, Device device,
        String partNumber) {
        boolean hasSupport = false;

        if(device != null) {
            switch (appScopeType) {
                case APPLICATION:
                    hasSupport = true;
                    break;
                case BACKGROUND:
                    // Both checks must pass. For example, a device whose version supports
                    // background code but which lacks the BACKGROUND app type gives false.
                    hasSupport = device.getConnectIQVersion(partNumber).hasBackgroundSupport() &&
                        device.supportsAppType(AppTypeManager.AppType.BACKGROUND);
                    break;
                case GLANCE:
                    hasSupport = appTypeHasGlanceSupport(appType, device, partNumber);

                    break;
                default:
                    break;
            }
        } else {
            // No device information is provided. Need to allow everything
            hasSupport = true;
        }

        return(hasSupport);
    }

    /**
     * Devices without the GLANCE app type fail. Widgets and barrels need glance support, watch
     * apps need super app support, and every other app type gets false.
     */
    private static boolean appTypeHasGlanceSupport(
        AppTypeManager.AppType aAppType, Device aDevice, String aPartNumber) {
        if (aDevice == null) {
            return true;
        }

        if (!aDevice.supportsAppType(AppTypeManager.AppType.GLANCE)) {
            return false;
        }

        ConnectIQVersion version = aDevice.getConnectIQVersion(aPartNumber);

        if (aAppType == AppTypeManager.AppType.WIDGET) {
            return version.hasGlanceSupport();
        } else if (aAppType == AppTypeManager.AppType.WATCH_APP) {
            return version.hasSuperAppSupport();
        } else if (aAppType == AppTypeManager.AppType.BARREL) {
            return version.hasGlanceSupport();
        }

        return false;
    }

    /**
     * A module and class name pair. Its position in mExternalReferences sets the data label value
     * assigned in importApi.
     */
    public static class ExternalReference {
        private final String mModuleId;
        private final String mClassId;

        public ExternalReference(String moduleId, String classId) {
            mModuleId = moduleId;
            mClassId = classId;
        }

        public String getModuleId() {
            return (mModuleId);
        }

        public String getClassId() {
            return (mClassId);
        }
    }

    /**
     * Adds each IR file to the analyzer, applying the file's excluded annotations and passing its
     * source file. The analysis itself is left to the caller.
     */
    public static void buildNamespace(
        CompilerContext context, SemanticAnalyzer semanticAnalyzer,
        List<SyntaxAnalyzer.IrFileContext> mirFiles)
        throws IOException {
        for (SyntaxAnalyzer.IrFileContext ctx : mirFiles) {
            File irFile = ctx.getIrFile();

            try (InputStream stream = new FileInputStream(irFile)) {
                PropertiesHandler propertiesHandler =
                    new PropertiesHandler(ctx.getExcludedAnnotations(), context);
                NamespaceContext namespaceCtx = new NamespaceContext(
                    irFile.getAbsolutePath(), stream, propertiesHandler, ctx.getSymbolsMap(), false,
                    ctx.getSourceFile());
                semanticAnalyzer.buildNamespace(namespaceCtx);
            }
        }
    }

    /**
     * The API mir is read first, with no properties handler or symbols map. The project's IR files
     * are read after it.
     */
    public static void buildNamespace(
        CompilerContext context, SemanticAnalyzer semanticAnalyzer, File apiMir,
        List<SyntaxAnalyzer.IrFileContext> mirFiles)
        throws IOException {
        try (InputStream stream = new FileInputStream(apiMir)) {
            NamespaceContext namespaceCtx =
                new NamespaceContext(apiMir.getAbsolutePath(), stream, null, null, true, null);
            semanticAnalyzer.buildNamespace(namespaceCtx);
        }

        buildNamespace(context, semanticAnalyzer, mirFiles);
    }
}
