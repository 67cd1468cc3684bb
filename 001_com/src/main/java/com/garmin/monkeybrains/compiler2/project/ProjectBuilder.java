/*
 * Drives a Monkey C build through its phases, all sharing the state held on one instance. The
 * phases are: syntax analysis of the target's and its barrels' sources plus a generated Rez.mcgen
 * file; semantic analysis, which builds the namespace and checks entry points and scopes; type
 * checking; optimization with IR validation; and code generation. Calls must follow that order.
 * Semantic analysis returns null until a syntax pass has created the analyzer, and the type
 * checker, optimizer and code generator do nothing while no namespace exists. Partial variants
 * rerun the syntax or type-check step for a single file in language-server builds, and the nested
 * context class bundles the fixed inputs and derives the gen output directory.
 */
package com.garmin.monkeybrains.compiler2.project;

import com.garmin.connectiq.common.apps.AppTypeManager.AppType;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.manifest.BarrelInfo;
import com.garmin.connectiq.common.manifest.ManifestException;
import com.garmin.connectiq.common.manifest.Permission;
import com.garmin.connectiq.common.manifest.PermissionManager;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.compiler2.CodeGenerator;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2.ApplicationScope;
import com.garmin.monkeybrains.compiler2.Compiler2.BuildType;
import com.garmin.monkeybrains.compiler2.Compiler2.TestType;
import com.garmin.monkeybrains.compiler2.Compiler2.TypeCheckLevel;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.compiler2.Optimizer.OptimizationConfiguration;
import com.garmin.monkeybrains.compiler2.SemanticAnalyzer;
import com.garmin.monkeybrains.compiler2.SyntaxAnalyzer;
import com.garmin.monkeybrains.compiler2.SyntaxAnalyzer.FileType;
import com.garmin.monkeybrains.compiler2.SyntaxAnalyzer.IrFileContext;
import com.garmin.monkeybrains.compiler2.TypeChecker;
import com.garmin.monkeybrains.compiler2.Validator;
import com.garmin.monkeybrains.compiler2.codegen.CodeGeneratorContext;
import com.garmin.monkeybrains.compiler2.codegen.CodeGeneratorContext.ExceptionContext;
import com.garmin.monkeybrains.compiler2.debuginfo.DebugInfo;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.ir.NamespaceContext;
import com.garmin.monkeybrains.compiler2.ir.SemanticAnalyzerContext;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.ir.visitors.NamespaceBuilder;
import com.garmin.monkeybrains.compiler2.monkeyc.SyntaxAnalyzerContext;
import com.garmin.monkeybrains.compiler2.optimizer.OptimizerContext;
import com.garmin.monkeybrains.compiler2.typechecker.TypeCheckerContext;
import com.garmin.monkeybrains.jungle.Qualifier;
import com.garmin.monkeybrains.jungle.Qualifier.QualifierProperty;
import com.garmin.monkeybrains.jungle.StringValue;
import com.garmin.monkeybrains.languageserver.LSClientLogger.ProgressTracker;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;
import com.garmin.monkeybrains.speaknoevil.markdown.MarkdownRenderer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ProjectBuilder {

    /**
     * Base names and directory names used to build paths under the output directory; the generated
     * files are named base name plus LABEL_GEN_MC_EXTENSION, giving Rez.mcgen and UnitTests.mcgen.
     */
    public static final String LABEL_REZ = "Rez";
    public static final String LABEL_UNIT_TESTS = "UnitTests";
    public static final String LABEL_NO_DEVICE = "no-device"; // directory name when there is no associated Garmin device for compilation
    public static final String LABEL_GEN = "gen"; // gen directory
    public static final String LABEL_SOURCE = "source"; // source directory
    public static final String LABEL_RESOURCES = "resources"; // development resources directory
    public static final String LABEL_CACHE = "cache"; // disposable cache directory
    public static final String LABEL_GEN_MC_EXTENSION = ".mcgen"; // gen monkey c file extension

    // Builder context
    private final ProjectBuilderContext mContext;

    // Project scopes
    private final Set<ApplicationScope> mProjectScopes;
    /**
     * Unlike mProjectScopes, which holds scopes found in annotated source (with GLANCE dropped
     * when no getGlanceView exists), this holds scopes for which the whole application is loaded
     * because a permission or app type calls for a scope no source was annotated with; it is
     * filled only by processProjectScopes and handed to the type checker.
     */
    private final Set<ApplicationScope> mFullProjectScopes;
    /**
     * Ids of the form Globals.<barrel namespace>, one for each barrel dependency that has a
     * resolved qualifier; used to tell barrel symbols from app symbols in scope warnings and
     * GlanceRez checks.
     */
    private final Set<NamespaceId> mBarrelNamespaceIds;
    /**
     * Exception context per label, merged in from each code-generation run.
     */
    private final Map<Label, ExceptionContext> mExceptionInfo;
    /**
     * Barrel dependencies and their evaluated qualifiers; a barrel whose qualifier is null has its
     * namespace recorded but its sources are never parsed.
     */
    private final Map<BarrelProject, Qualifier> mBarrelProjects;
    /**
     * The project's own namespace symbol, if any, followed by every barrel namespace; shared with
     * the Rez handler, optimizer and code generator. Entries are appended on each syntax-analysis
     * call.
     */
    private final List<String> mBarrelNamespaces;
    /**
     * Scopes the resource generator reports as validated; a GLANCE entry here keeps the
     * missing-getGlanceView warning even when only GlanceRez ids are glance scoped.
     */
    private final Set<ApplicationScope> mValidatedRezScopes;
    /**
     * Present in language-server builds; when null, folding ranges, symbol analysis and partial
     * type checking are skipped.
     */
    private final FileManager mFileManager;

    // Compiler context
    private CompilerContext mCompilerContext;

    // Syntax Analyzer
    private SyntaxAnalyzer mSyntaxAnalyzer;

    // Symbolic References
    private Namespace mNamespace;
    /**
     * Namespace and builder taken from the semantic analyzer; while the namespace is null, type
     * checking, optimization and code generation return without doing anything.
     */
    private NamespaceBuilder mNamespaceBuilder;

    // Code Generator
    private String mGeneratedCode;
    /**
     * Whether an entry class defines getGlanceView as a function; set during semantic analysis of
     * apps and read when deciding on an implicit glance scope.
     */
    private boolean mIsGlanceImplemented;
    /**
     * True only when sensor pairing is supported (or no device is known) and an entry class
     * defines getSensorDelegate as a function.
     */
    private boolean mIsSensorPairingImplemented;

    // Optimization
    private HashSet<SymbolValue> mUnknownSymbols;
    /**
     * Results of the last optimizer run that finished without errors, passed on to code
     * generation; they stay null and false if the optimizer never ran or stopped on errors.
     */
    private HashSet<NamespaceId> mIncludedConstants;
    private boolean mInitReturnFunction;

    // Rez modules
    private RezModuleHandler mRezHandler;

    /**
     * Bundle of the inputs one builder needs. Only the gen output path is derived; every other
     * value is returned exactly as passed.
     */
    public static class ProjectBuilderContext {


        // Variables
        private final CompilerContext mCompilerContext;
        private final DebugXml mApiDebugXml;
        private final File mApiMir;
        private final PermissionManager mPermissionManager;
        private final File mProjectPath;
        private final File mOutputPath;
        private final File mGenOutputPath;
        private final String mNamespaceSymbol;
        private final TypeCheckLevel mTypeCheckLevel;
        private final AppType mAppType;
        private final TestType mTestType;
        private final DebugInfo mDebugInfo;
        private final boolean mWarnSymbolInvalid;
        private final boolean mDisableV2Opcodes;
        private final FileManager mFileManager;
        private final Namespace mApiNamespace;
        private final NamespaceBuilder mApiNamespaceBuilder;
        private final boolean mLineFoldingOnly;
        private final ProgressTracker mProgressTracker;

        public ProjectBuilderContext(
                CompilerContext compilerContext,
                DebugXml apiDebugXml,
                File apiMir,
                PermissionManager permissionManager,
                File projectPath,
                File outputPath,
                String namespaceSymbol,
                TypeCheckLevel typeCheckLevel,
                AppType appType,
                TestType testType,
                boolean warnSymbolInvalid,
                boolean disableV2Opcodes,
                DebugInfo debugInfo,
                FileManager fileManager,
                Namespace apiNamespace,
                NamespaceBuilder apiNamespaceBuilder,
                boolean lineFoldingOnly,
                ProgressTracker progressTracker) {
            mCompilerContext = compilerContext;
            mApiDebugXml = apiDebugXml;
            mApiMir = apiMir;
            mPermissionManager = permissionManager;
            mProjectPath = projectPath;
            mOutputPath = outputPath;
            // The part number picks the gen subdirectory, with no-device used when it is null or
            // empty. A build for part P1 with output /out writes to /out/gen/P1/source; a
            // device-less build writes to /out/gen/no-device/source.
            String partNumber = mCompilerContext.getPartNumber();
            if (partNumber == null || partNumber.isEmpty()) {
                partNumber = LABEL_NO_DEVICE;
            }
            mGenOutputPath = new File(Paths.get(outputPath.getAbsolutePath(), LABEL_GEN, partNumber, LABEL_SOURCE).toString());
            mNamespaceSymbol = namespaceSymbol;
            mTypeCheckLevel = typeCheckLevel;
            mAppType = appType;
            mTestType = testType;
            mDebugInfo = debugInfo;
            mWarnSymbolInvalid = warnSymbolInvalid;
            mDisableV2Opcodes = disableV2Opcodes;
            mFileManager = fileManager;
            mApiNamespace = apiNamespace;
            mApiNamespaceBuilder = apiNamespaceBuilder;
            mLineFoldingOnly = lineFoldingOnly;
            mProgressTracker = progressTracker;
        }

        public CompilerContext getCompilerContext() {
            return mCompilerContext;
        }

        public DebugXml getApiDebugXml() {
            return mApiDebugXml;
        }

        public File getApiMir() {
            return mApiMir;
        }

        public PermissionManager getPermissionManager() {
            return mPermissionManager;
        }

        public File getProjectPath() {
            return mProjectPath;
        }

        public File getOutputPath() {
            return mOutputPath;
        }

        /**
         * Absolute directory where Rez.mcgen and UnitTests.mcgen are written and read back.
         */
        public File getGenOutputPath() {
            return mGenOutputPath;
        }

        public String getNamespaceSymbol() {
            return mNamespaceSymbol;
        }

        public TypeCheckLevel getTypeCheckLevel() {
            return mTypeCheckLevel;
        }

        /**
         * Delegates to the test type, so whether tests are built is decided by TestType alone.
         */
        public boolean testsBuild() {
            return mTestType.buildTests();
        }

        public TestType getTestType() {
            return mTestType;
        }

        public DebugInfo getDebugInfo() {
            return mDebugInfo;
        }

        public boolean warnSymbolInvalid() {
            return mWarnSymbolInvalid;
        }

        public boolean disableV2Opcodes() {
            return mDisableV2Opcodes;
        }

        public AppType getAppType() {
            return mAppType;
        }

        public FileManager getFileManager() {
            return mFileManager;
        }

        public Namespace getApiNamespace() {
            return mApiNamespace;
        }

        public NamespaceBuilder getApiNamespaceBuilder() {
            return mApiNamespaceBuilder;
        }

        public boolean isLineFoldingOnly() {
            return mLineFoldingOnly;
        }

        public ProgressTracker getProgressTracker() {
            return mProgressTracker;
        }
    }

    /**
     * Only stores the context and prepares empty collections and cleared flags; the build phases
     * fill them in as they run, in order.
     */
    public ProjectBuilder(ProjectBuilderContext context) {

        // Store parameters
        mContext = context;
        mCompilerContext = context.getCompilerContext();
        mFileManager = context.getFileManager();

        // Initialize project scopes
        mProjectScopes = new HashSet<>();
        mFullProjectScopes = new HashSet<>();
        mBarrelNamespaceIds = new HashSet<>();
        mExceptionInfo = new HashMap<>();
        mBarrelProjects = new HashMap<>();
        mBarrelNamespaces = new ArrayList<>();
        mValidatedRezScopes = new HashSet<>();

        // Initialize Glance
        mIsGlanceImplemented = false;
        mIsSensorPairingImplemented = false;

        // Initialize members used with partial builds
        mUnknownSymbols = null;
        mIncludedConstants = null;
        mInitReturnFunction = false;

        // Initialize rez module handler
        mRezHandler = new RezModuleHandler();
    }

    /**
     * It will generate a file with all the registered Rez variables in Rez.mcgen.
     * It will also perform the syntax analyzer for all files that the manifest.xml
     * refers to (even the barrels). Also, all barrel project files are processed.
     *
     * @param evaluatedTarget
     * @param barrelProjects
     * @param resourceGenerator
     * @throws IOException
     */
    public void runSyntaxAnalysis(
            Qualifier evaluatedTarget,
            Map<BarrelProject, Qualifier> barrelProjects,
            ResourceGenerator resourceGenerator) throws IOException {

        // Verify evaluated target
        if (evaluatedTarget == null) {
            // A null target leaves the analyzer unset, so a later runSemanticAnalysis returns
            // null.
            return;
        }

        // A fresh analyzer replaces any earlier one, dropping the IR files it had collected.
        SyntaxAnalyzerContext context = new SyntaxAnalyzerContext(
                mCompilerContext,
                mContext.getProjectPath(),
                mContext.getOutputPath(),
                mContext.disableV2Opcodes(),
                mContext.getFileManager());
        mSyntaxAnalyzer = new SyntaxAnalyzer(context);

        // Always Excludes
        boolean isBarrel = false;
        // excludes applies to the target itself. globalExcludes is the base reused for each barrel
        // dependency, and it stays empty when the project is itself a barrel.
        List<String> excludes = new ArrayList<>();
        List<String> globalExcludes = new ArrayList<>();

        // Determine app type
        if (mContext.getAppType() == AppType.BARREL) {
            // A barrel project excludes only debug-annotated code and ignores the target's exclude
            // annotations.
            isBarrel = true;
            excludes.add("debug"); // always exclude debug
        } else {

            // Determine global excludes
            if (!mContext.testsBuild()) {
                // Code annotated test is dropped unless tests are built.
                globalExcludes.add("test");
            }

            // Release builds drop debug code and other builds drop release code, so an app always
            // excludes exactly one of the two.
            if (mCompilerContext.releaseBuild()) {
                globalExcludes.add("debug");
            } else {
                globalExcludes.add("release");
            }

            // Add exclude annotations for all apps
            excludes.addAll(globalExcludes);

            // Add barrel annotations
            for (StringValue barrelAnnotation : evaluatedTarget.getExcludeAnnotations()) {
                // The target's own exclude annotations apply to the app's files only; barrels
                // start again from globalExcludes below.
                excludes.add(barrelAnnotation.toString());
            }
        }

        ProgressTracker progress = mContext.getProgressTracker();
        if (progress != null) {
            // Determine total
            int numFiles = evaluatedTarget.getSourcePath().size() + 1;
            for (Qualifier barrelQual : barrelProjects.values()) {
                if (barrelQual != null) {
                    numFiles += barrelQual.getSourcePath().size();
                }
            }
            progress.setNumToProcess(numFiles);
        }

        // Set the target as a project
        runSyntaxAnalysis(evaluatedTarget, isBarrel ? FileType.BARREL : FileType.MONKEY_C, excludes, progress);

        // Add all barrels to the list of project target
        mBarrelProjects.putAll(barrelProjects);

        // Build barrel namespaces list
        String namespaceSymbol = mContext.getNamespaceSymbol();
        // The namespace list must be complete before the Rez handler is told about barrel Rez ids.
        if (namespaceSymbol != null) {
            mBarrelNamespaces.add(namespaceSymbol);
        }
        for (BarrelProject p : mBarrelProjects.keySet()) {
            mBarrelNamespaces.add(p.getBarrelNamespace());
        }
        mRezHandler.addBarrelRezIds(mBarrelNamespaces);

        // Process all barrel projects
        for (Entry<BarrelProject, Qualifier> p : mBarrelProjects.entrySet()) {

            // Determine if target is a barrel
            excludes = new ArrayList<>(globalExcludes);
            // Each barrel starts from a fresh copy of the global excludes, so one barrel's
            // excludes and the target's own annotations do not carry into the next barrel.
            Qualifier target = p.getValue();
            if (target != null) {

                BarrelProject barrel = p.getKey();

                // Build barrel namespace
                NamespaceId barrelNamespaceId = NamespaceId.get(NamespaceId.GLOBALS, barrel.getBarrelNamespace());
                // Recorded before parsing so that scope checks can recognise symbols under this
                // barrel's namespace.
                mBarrelNamespaceIds.add(barrelNamespaceId);

                // Fetch barrel annotations
                QualifierProperty property = evaluatedTarget.getBarrelAnnotationsProperties().get(barrelNamespaceId.getLastModule());
                // The target lists, per barrel name, which of that barrel's annotations it
                // selects; every barrel annotation not selected is excluded. For example, barrel
                // annotations {lite, full} with {full} selected exclude lite. If the target names
                // no property for this barrel, none of its annotations are excluded.
                if (property != null) {
                    Set<StringValue> barrelAnnotations = property.getPropertySet();

                    // If a barrel annotation was annotated in the manifest.xml exclude it, else keep it
                    for (String barrelAnnotation : barrel.getBarrelAnnotations()) {
                        if (!barrelAnnotations.contains(new StringValue(barrelAnnotation))) {
                            excludes.add(barrelAnnotation);
                        }
                    }
                }
            }

            // Process target
            if (target != null) {
                // Barrel sources are parsed as FileType.BARREL whatever the project's own type.
                runSyntaxAnalysis(target, FileType.BARREL, excludes, progress);
            }
        }

        // Write out gen file
        File rezFile = new File(mContext.getGenOutputPath(), LABEL_REZ + LABEL_GEN_MC_EXTENSION);
        // The gen directory is created on demand. Without a resource generator, an existing
        // Rez.mcgen is left as is and a missing one is created empty, so the parse below always
        // has a file to open.
        rezFile.getParentFile().mkdirs();
        if (!rezFile.exists()) {
            rezFile.createNewFile();
        }

        // Fetch code map
        if (resourceGenerator != null) {
            // PrintWriter truncates the file, so the Rez code is rewritten from scratch on each
            // full pass.
            PrintWriter out = new PrintWriter(rezFile);

            // Write all required imports before writing out resources
            out.print("import Toybox.Lang;\nusing Toybox.WatchUi;\nusing Toybox.WatchUi as Ui;\nusing Toybox.Graphics;\nusing Toybox.Graphics as Gfx;\n");

            // Write resources to file
            for (Entry<String, StringBuilder> e : resourceGenerator.getRezCodeMap().entrySet()) {
                // Each non-empty generated block is written followed by a newline and empty ones
                // are skipped. The header written above makes Lang, WatchUi and Graphics, with the
                // Ui and Gfx aliases, available to the generated code.
                StringBuilder rezCode = e.getValue();
                if (rezCode.length() > 0) {
                    out.write(rezCode.toString());
                    out.write("\n");
                }
            }
            out.flush();
            out.close();
        }

        // Log Generated Code
        mCompilerContext.logGeneratedCode(rezFile);

        // We need to keep track of the scopes that have been validated so we don't add glance warnings for them
        if (resourceGenerator != null) {
            mValidatedRezScopes.addAll(resourceGenerator.getValidatedRezScopes());
        }

        // Perform syntax analysis for the generated file
        try (InputStream stream = new FileInputStream(rezFile)) {
            // The generated file is parsed as GENERATED with no exclude list.
            mSyntaxAnalyzer.runSyntaxAnalysis(rezFile.getAbsolutePath(), stream, FileType.GENERATED);
        }

        // Collect folding ranges for the rez file if in Language Server mode
        if (mCompilerContext.getBuildType() == BuildType.LANGUAGE_SERVER && mFileManager != null) {
            // Folding ranges are collected only in language-server builds that have a file
            // manager.
            mSyntaxAnalyzer.runFoldingRangeAnalysis(rezFile, mContext.isLineFoldingOnly());
        }
        
        if (progress != null) {
            // This records the extra unit counted for the Rez file.
            progress.recordProgress();
        }

        // Log MIR
        for (IrFileContext ir : mSyntaxAnalyzer.getIrFiles()) {
            // Logs the IR of every file parsed in this pass: project, barrels and generated Rez
            // alike.
            mCompilerContext.logMir(ir.getIrFile());
        }
    }

    /**
     * Replaces the mir ir file of a partially parsed source file from a set containing all old irFiles
     *
     * @param sourceFile
     * @param sourceText
     * @param fileType
     * @param irFiles
     * @param target
     * @throws IOException
     */
    public void runPartialSyntaxAnalysis(
            File sourceFile,
            String sourceText,
            FileType fileType,
            Set<IrFileContext> irFiles,
            Qualifier target,
            Map<BarrelProject, Qualifier> barrelProjects,
            ResourceGenerator resourceGenerator) throws IOException {

        // Verify evaluated target
        if (target == null) {
            // Without a target nothing changes, including the existing analyzer and its IR.
            return;
        }

        // Initialize syntax analyzer
        SyntaxAnalyzerContext context = new SyntaxAnalyzerContext(
                mCompilerContext,
                mContext.getProjectPath(),
                mContext.getOutputPath(),
                mContext.disableV2Opcodes(),
                mContext.getFileManager());
        // The new analyzer starts empty, so after the parse below it holds only the edited file's
        // IR until the merge restores the rest.
        mSyntaxAnalyzer = new SyntaxAnalyzer(context);

        // Retrieve the list of always excludes
        List<String> excludes = new ArrayList<String>();
        List<String> globalExcludes = new ArrayList<String>();

        // Exclude rules for the target match the full pass; barrels are not reparsed here, so no
        // per-barrel excludes are built.
        if (mContext.getAppType() == AppType.BARREL) {
            // Always exclude debug
            excludes.add("debug");
        } else {
            // Global excludes
            if (!mContext.testsBuild()) {
                globalExcludes.add("test");
            }

            if (mCompilerContext.releaseBuild()) {
                globalExcludes.add("debug");
            } else {
                globalExcludes.add("release");
            }

            // Add exclude annotations for all apps
            excludes.addAll(globalExcludes);

            // Add the barrel annotations from the manifest.
            for (StringValue barrelAnnotation : target.getExcludeAnnotations()) {
                excludes.add(barrelAnnotation.toString());
            }
        }

        // Perform syntax analysis
        try (InputStream stream = new ByteArrayInputStream(sourceText.getBytes())) {
            // The edited text comes from memory rather than disk; getBytes encodes it with the
            // platform default charset.
            mSyntaxAnalyzer.runSyntaxAnalysis(
                    sourceFile.getAbsolutePath(),
                    stream,
                    fileType,
                    excludes);

            // Collect folding ranges for the file if in Language Server mode
            if (mCompilerContext.getBuildType() == BuildType.LANGUAGE_SERVER && mFileManager != null) {
                mSyntaxAnalyzer.runFoldingRangeAnalysis(sourceFile, mContext.isLineFoldingOnly());
            }
        }

            // Replace only the MIR ir file corresponding to the source file being parsed
        Set<IrFileContext> mir = new HashSet<>();
        // Merges the fresh IR into the old set given by the caller. An old context whose source
        // file matches a freshly parsed one is swapped for it and the others are carried over; for
        // example, old {A, B, C} and a new B' give {A, B', C}.
        for (IrFileContext newCtx : mSyntaxAnalyzer.getIrFiles()) {
            for (IrFileContext ctx : irFiles) {
                if (newCtx.getSourceFile().equals(ctx.getSourceFile())) {
                    mir.add(newCtx);
                } else {
                    mir.add(ctx);
                }
            }
        }
        // The analyzer's list is refilled from the merged set so later phases see the whole
        // project again; its order then follows HashSet iteration.
        mSyntaxAnalyzer.getIrFiles().clear();
        mSyntaxAnalyzer.getIrFiles().addAll(mir);

        // Add all barrels to the list of project target
        mBarrelProjects.putAll(barrelProjects);

        // Build barrel namespaces list
        String namespaceSymbol = mContext.getNamespaceSymbol();
        // Barrel namespace bookkeeping repeats the full pass, minus parsing any barrel sources.
        if (namespaceSymbol != null) {
            mBarrelNamespaces.add(namespaceSymbol);
        }
        for (BarrelProject p : mBarrelProjects.keySet()) {
            mBarrelNamespaces.add(p.getBarrelNamespace());
        }
        mRezHandler.addBarrelRezIds(mBarrelNamespaces);

        // Process all barrel projects
        for (Entry<BarrelProject, Qualifier> p : mBarrelProjects.entrySet()) {
            Qualifier targetBarrel = p.getValue();
            if (targetBarrel != null) {

                BarrelProject barrel = p.getKey();

                // Build barrel namespace
                NamespaceId barrelNamespaceId = NamespaceId.get(NamespaceId.GLOBALS, barrel.getBarrelNamespace());
                // Only the ids are recorded; barrel annotations are not consulted because barrel
                // IR comes from the old set.
                mBarrelNamespaceIds.add(barrelNamespaceId);
            }
        }

        // Existing gen file
        File rezFile = new File(mContext.getGenOutputPath(), "Rez" + LABEL_GEN_MC_EXTENSION);

        // Log the code.
        mCompilerContext.logGeneratedCode(rezFile);

        // We need to keep track of the scopes that have been validated so we don't add glance warnings for them
        if (resourceGenerator != null) {
            mValidatedRezScopes.addAll(resourceGenerator.getValidatedRezScopes());
        }

        // Log MIR files.
        for (IrFileContext ir : mSyntaxAnalyzer.getIrFiles()) {
            mCompilerContext.logMir(ir.getIrFile());
        }
    }

    /**
     * This is the main function that kicks in all sematic analysis (symbolic references and other important operations).
     *
     * @param permissions
     * @param entryNames
     * @param disabledScopes
     * @return
     * @throws IOException
     * @throws ManifestException
     */
    public SemanticAnalyzer runSemanticAnalysis(
            List<Permission> permissions,
            List<NamespaceId> entryNames,
            List<ApplicationScope> disabledScopes,
            boolean supportsCodePaging,
            Map<NamespaceId, Set<Location>> resourceLocations,
            boolean isPartialNamespaceBuild)
                throws IOException, ManifestException {
        // Form for apps: no barrel dependencies, annotations or barrel id, and an empty native
        // method list.
        return runSemanticAnalysis(
                permissions,
                entryNames,
                disabledScopes,
                supportsCodePaging,
                null,
                null,
                null,
                resourceLocations,
                isPartialNamespaceBuild,
                new ArrayList<>());
    }

    public SemanticAnalyzer runSemanticAnalysis(
            List<Permission> permissions,
            List<NamespaceId> entryNames,
            List<ApplicationScope> disabledScopes,
            boolean supportsCodePaging,
            Map<NamespaceId, Set<Location>> resourceLocations,
            boolean isPartialNamespaceBuild,
            List<NamespaceId> nativeLibraryMethods)
                throws IOException, ManifestException {
        // Same as the form above, but with caller-supplied native library methods.
        return runSemanticAnalysis(
                permissions,
                entryNames,
                disabledScopes,
                supportsCodePaging,
                null,
                null,
                null,
                resourceLocations,
                isPartialNamespaceBuild,
                nativeLibraryMethods);
    }

    public SemanticAnalyzer runSemanticAnalysis(
            List<Permission> permissions,
            List<NamespaceId> entryNames,
            List<ApplicationScope> disabledScopes,
            boolean supportsCodePaging,
            List<BarrelInfo> barrelDependencies,
            List<String> barrelAnnotations,
            NamespaceId barrelId,
            Map<NamespaceId, Set<Location>> resourceLocations,
            List<NamespaceId> nativeLibraryMethods)
                throws IOException, ManifestException {
        // Barrel-aware form that always runs as a full namespace build, never a partial one.
        return runSemanticAnalysis(
                permissions,
                entryNames,
                disabledScopes,
                supportsCodePaging,
                barrelDependencies,
                barrelAnnotations,
                barrelId,
                resourceLocations,
                false,
                nativeLibraryMethods);
    }

    public SemanticAnalyzer runSemanticAnalysis(
            List<Permission> permissions,
            List<NamespaceId> entryNames,
            List<ApplicationScope> disabledScopes,
            boolean supportsCodePaging,
            List<BarrelInfo> barrelDependencies,
            List<String> barrelAnnotations,
            NamespaceId barrelId,
            Map<NamespaceId, Set<Location>> resourceLocations,
            boolean isPartialNamespaceBuild,
            List<NamespaceId> nativeLibraryMethods)
                throws IOException, ManifestException {

        AppType appType = mContext.getAppType();
        // Requires a prior syntax pass; without one, or without an app type, no analysis runs and
        // null is returned.
        if (mSyntaxAnalyzer == null || appType == null) {
            return null;
        }

        boolean isBarrel = (appType == AppType.BARREL);

        // Get API namespace
        Namespace apiNamespace = mContext.getApiNamespace();
        NamespaceBuilder apiNamespaceBuilder = mContext.getApiNamespaceBuilder();

        // Initialize semantic analyzer context
        SemanticAnalyzerContext context = new SemanticAnalyzerContext(
                mCompilerContext,
                disabledScopes,
                entryNames,
                barrelDependencies,
                barrelAnnotations,
                barrelId,
                appType,
                mContext.warnSymbolInvalid(),
                mContext.getDebugInfo(),
                supportsCodePaging,
                apiNamespace,
                apiNamespaceBuilder);
        SemanticAnalyzer semanticAnalyzer = new SemanticAnalyzer(context);

        // Build typesystem namespace
        if (apiNamespace != null) {
            Compiler2.buildNamespace(
                    mCompilerContext,
                    semanticAnalyzer,
                    mSyntaxAnalyzer.getIrFiles());
        } else {

            // Build typesystem namespace
            Compiler2.buildNamespace(
                    mCompilerContext,
                    semanticAnalyzer,
                    mContext.getApiMir(),
                    mSyntaxAnalyzer.getIrFiles());
        }

        // Retrieve the scopes project
        mProjectScopes.addAll(semanticAnalyzer.getProjectScopes());

        // Generate unit test file if present and no syntax errors
        if (!projectHasErrors() && mContext.testsBuild() && !isBarrel) {

            // For partial namespace builds we handle unit tests differently
            if (isPartialNamespaceBuild) {
                // A partial build reuses the UnitTests.mcgen already on disk and only logs it; no
                // tests are generated or parsed.
                File unitTestsFile = new File(mContext.getGenOutputPath(), LABEL_UNIT_TESTS + LABEL_GEN_MC_EXTENSION);
                mCompilerContext.logGeneratedCode(unitTestsFile);
            } else {
                // Full builds regenerate, parse and add the unit test code to the namespace before
                // the namespace is fetched below.
                buildUnitTestsNamespace(semanticAnalyzer);
            }
        }

        // Generate namespace
        mNamespace = semanticAnalyzer.getNamespace();
        mNamespaceBuilder = semanticAnalyzer.getNamespaceBuilder();

        // Native methods are registered only when the SDK supports native libraries; otherwise the
        // list is ignored.
        if (Monkeybrains.hasSdkNativeLibrarySupport()) {
            // Add native methods
            for (NamespaceId id : nativeLibraryMethods) {
                mNamespace.addNativeMethod(id);
            }
        }

        // Earlier errors skip semantic analysis, but the entry point and scope checks below still
        // run for apps.
        if (!projectHasErrors()) {

            // Execute semantic analysis
            semanticAnalyzer.runSemanticAnalysis(mContext.getProgressTracker());

            // Execute symbol analysis and register symbols
            if (!projectHasErrors() &&
                    mCompilerContext.getBuildType() == BuildType.LANGUAGE_SERVER &&
                    mFileManager != null) {
                // Symbols are registered for the language server only when semantic analysis added
                // no errors.
                semanticAnalyzer.runSymbolAnalysis(
                        mFileManager,
                        resourceLocations);
            }
        }

        // Entry point, glance, scope and sensor checks apply only to apps; barrels skip them.
        if (!isBarrel) {

            // Validate entry point
            validateEntryPoint(entryNames);

            // Check if the app contains an implementation for Glance
            if (!disabledScopes.contains(ApplicationScope.GLANCE)) {
                // If no entry class defines getGlanceView, GLANCE is removed from the scopes, so
                // glance-annotated code is not treated as a glance process.
                mIsGlanceImplemented = isGlanceImplemented(entryNames);

                // Remove glance scope and add warning if glance is not implemented and
                // the project contains glance scoped declarations
                if (!mIsGlanceImplemented && mProjectScopes.contains(ApplicationScope.GLANCE)) {
                    // The warning is issued unless every glance-scoped id is a GlanceRez id (of
                    // the app or of a barrel) and the resource generator did not validate the
                    // GLANCE scope.
                    mProjectScopes.remove(ApplicationScope.GLANCE);

                    // Skip the warning when the glance scope only comes from GlanceRez ids not validated through Rez
                    if (!isGlanceRezIds(semanticAnalyzer.getScopeNamespaceIds())
                            || mValidatedRezScopes.contains(ApplicationScope.GLANCE)) {
                        String message = "Detected (:%s) annotation but function getGlanceView() not defined in AppBase.";
                        mCompilerContext.addWarning(String.format(message, "glance"));
                    }
                }
            }

            // Process scopes annotations
            processProjectScopes(disabledScopes, permissions);

            // Ensure that symbols with scopes that appear in entry points are all scoped
            if (!mProjectScopes.isEmpty()) {
                // Runs only when some scope remains; it may add scope properties to entry classes
                // and their members.
                checkEntryPointsScopes(entryNames, semanticAnalyzer.getScopeNamespaceIds());
            }

            // Check if the app contains an implementation for SensorDelegate
            boolean supportsV2 = true;
            // Without a device, sensor pairing support is assumed; with a device, the ConnectIQ
            // version for the part number decides.
            Device device = mCompilerContext.getDevice();
            if (device != null) {
                String partNumber = mCompilerContext.getPartNumber();
                supportsV2 = device.getConnectIQVersion(partNumber).hasSensorPairingSupport();
            }
            mIsSensorPairingImplemented = (supportsV2 && isSensorPairingImplemented(entryNames));
        }

        // Log namespace
        mCompilerContext.logNamespace(mNamespace);

        // Log the project scopes.
        mCompilerContext.logProjectScopes(mProjectScopes);

        // The analyzer is returned for further queries; its namespace and builder are also kept on
        // this builder for the later phases.
        return semanticAnalyzer;
    }

    /**
     * Performs typechecking on the Monkey C programing file.
     *
     * @param permissions
     * @param entryNames
     */
    public void runTypeChecker(
            List<Permission> permissions,
            List<NamespaceId> entryNames,
            MarkdownRenderer markdownRenderer,
            ProgressTracker progress) {

        // Validate level
        TypeCheckLevel level = mContext.getTypeCheckLevel();
        // Levels that do not call for type checking make this a no-op.
        if (!level.typeCheck()) {
            return;
        }

        AppType appType = mContext.getAppType();
        // Needs the namespace from semantic analysis; without it nothing is checked and no error
        // is raised.
        if (mNamespace == null || appType == null) {
            return;
        }

        // Intialize typechecker context
        PermissionManager pmanager = mContext.getPermissionManager();
        // APIs the app may not use are derived from the granted permissions against all known
        // permissions, the app type and the project scopes.
        Map<NamespaceId, String[]> lockedAPIs = Compiler2.getLockedAPIs(
                permissions,
                pmanager.getAllPermissions(),
                appType,
                mProjectScopes);
        // mFullProjectScopes is filled only by processProjectScopes during semantic analysis, so
        // type checking must come after it to see implicit scopes.
        TypeCheckerContext ctx = new TypeCheckerContext(
                mCompilerContext,
                mNamespace,
                level,
                mProjectScopes,
                mFullProjectScopes,
                entryNames,
                appType,
                lockedAPIs,
                mRezHandler,
                mFileManager,
                markdownRenderer,
                progress);

        // Execute typechecker
        TypeChecker typeChecker = new TypeChecker(ctx);
        if (!typeChecker.runTypeChecker()) {
            // A failed check is reported by throwing rather than by a return value.
            throw new CompilerException("Could not type check Monkey C.");
        }
    }

    /**
     * Runs partial type checking of a language file.
     *
     * @param sourceFile
     * @param permissions
     * @param entryNames
     * @param markdownRenderer
     */
    public void runPartialTypeChecker(
            File sourceFile,
            List<Permission> permissions,
            List<NamespaceId> entryNames,
            MarkdownRenderer markdownRenderer) {

        // Validate level
        TypeCheckLevel level = mContext.getTypeCheckLevel();
        if (!level.typeCheck()) {
            return;
        }

        AppType appType = mContext.getAppType();
        if (mNamespace == null || appType == null) {
            return;
        }

        // Intialize typechecker context
        PermissionManager pmanager = mContext.getPermissionManager();
        Map<NamespaceId, String[]> lockedAPIs = Compiler2.getLockedAPIs(
                permissions,
                pmanager.getAllPermissions(),
                appType,
                mProjectScopes);
        // Same setup as the full check, but with no progress tracker.
        TypeCheckerContext ctx = new TypeCheckerContext(
                mCompilerContext,
                mNamespace,
                level,
                mProjectScopes,
                mFullProjectScopes,
                entryNames,
                appType,
                lockedAPIs,
                mRezHandler,
                mFileManager,
                markdownRenderer,
                null);

        // Execute typechecker
        TypeChecker typeChecker = new TypeChecker(ctx);
        // Without a file manager, the checker is built but never run.
        if (mFileManager != null) {
            MonkeyCFileContext fileContext = mFileManager.getContextForMonkeyCFile(sourceFile);
            if (fileContext == null) {
                // The file must already be known to the file manager; otherwise the partial check
                // fails with an exception.
                throw new CompilerException("Could not type check Monkey C.");
            }
            typeChecker.runPartialTypeChecker(fileContext);
        }
    }

    /**
     * Execute the optimizer on the namespace and validate
     * the optimized IR.
     *
     * @param optimizationConfig
     */
    public void runOptimizer(OptimizationConfiguration optimizationConfig) {
        // Skipped when there is no namespace or no configuration, leaving the optimizer results as
        // they were.
        if (mNamespace == null || optimizationConfig == null) {
            return;
        }

        // Intialize optimizer context
        OptimizerContext ctx = new OptimizerContext(
                mCompilerContext,
                mNamespace,
                optimizationConfig,
                mContext.disableV2Opcodes(),
                null,
                mBarrelNamespaces,
                mRezHandler);

        // Create optimizer
        Optimizer optimizer = new Optimizer(ctx);

        // Run optimization passes
        optimizer.runOptimizer();

        // If there were any errors don't do any more processing
        Compiler2Context context = (Compiler2Context) mCompilerContext;
        // On errors the optimizer's results are not taken and the IR is not validated, so code
        // generation sees earlier values, null at first. The cast throws if the context is not a
        // Compiler2Context.
        if (context.hasErrors()) {
            return;
        }

        mUnknownSymbols = optimizer.getUnknownSymbols();
        mIncludedConstants = optimizer.getIncludedConstants();
        mInitReturnFunction = optimizer.getInitReturnFunction();

        // Validate the IR after optimization passes
        Validator validator = new Validator(mCompilerContext, mNamespace);
        // The validator checks the optimized IR; each of its errors is logged as an internal error
        // before a single exception ends the build.
        validator.runValidator();

        if (validator.hasErrors()) {
            for (Error e : validator.getErrors()) {
                mCompilerContext.logInternalError(new CompilerException(e.toString()));
            }
            throw new CompilerException("Could not validate optimized Monkey C IR.");
        }

        // Rez style modules reported by the optimizer are marked visible in the debug info, so the
        // context must carry a non-null DebugInfo.
        mContext.getDebugInfo().addVisibleSymbols(optimizer.getRezStylesModules());
    }

    public Set<IrFileContext> getMirFiles() {
        if (mSyntaxAnalyzer != null) {
            // Returns a copy, so callers may change it without touching the analyzer's list; the
            // copy is empty before any syntax pass.
            return new HashSet<>(mSyntaxAnalyzer.getIrFiles());
        }
        return new HashSet<>();
    }

    /**
     * Generates the final source code for the currently loaded namespace
     * using the information from the optimization.
     *
     * @param debugInfo
     * @param optConfig
     * @param supportsV2Opcodes
     * @return
     */
    public String runCodeGeneration(
            DebugInfo debugInfo,
            OptimizationConfiguration optConfig,
            boolean supportsV2Opcodes,
            boolean supportsCodePaging) {
        // Code generation takes the optimizer results, which are null when runOptimizer did not
        // complete. The generator's exception info is merged into mExceptionInfo, with later runs
        // overwriting equal labels.
        if (mNamespace != null) {
            CodeGeneratorContext ctx = new CodeGeneratorContext(
                    mCompilerContext,
                    mNamespace,
                    debugInfo,
                    mBarrelNamespaces,
                    mUnknownSymbols,
                    mIncludedConstants,
                    mInitReturnFunction,
                    supportsV2Opcodes,
                    supportsCodePaging,
                    optConfig,
                    mProjectScopes,
                    mRezHandler);
            CodeGenerator codeGenerator = new CodeGenerator(ctx);
            mGeneratedCode = codeGenerator.generateCode();
            mExceptionInfo.putAll(codeGenerator.getExceptionInfo());
            return mGeneratedCode;
        }
        // No namespace means nothing was analysed; null is returned and the stored generated code
        // is left unchanged.
        return null;
    }

    public Namespace getNamespace() {
        return mNamespace;
    }

    public NamespaceBuilder getNamespaceBuilder() {
        return mNamespaceBuilder;
    }

    public Set<ApplicationScope> getProjectScopes() {
        // Returns the live set, which later phases keep changing.
        return mProjectScopes;
    }

    public String getGeneratedCode() {
        return mGeneratedCode;
    }

    public Map<Label, ExceptionContext> getExceptionInfo() {
        return mExceptionInfo;
    }

    public boolean isGlanceImplemented() {
        return mIsGlanceImplemented;
    }

    public boolean isSensorPairingImplemented() {
        return mIsSensorPairingImplemented;
    }

    public void setCompilerContext(CompilerContext compilerContext) throws CompilerException {
        // Only a language-server context may replace the one given at construction. mContext keeps
        // the original, so processProjectScopes still reads the device and part number from it.
        if (compilerContext == null || compilerContext.getBuildType() != BuildType.LANGUAGE_SERVER) {
            throw new CompilerException("Could not build Monkey C project.");
        }
        mCompilerContext = compilerContext;
    }

    /**
     * @param evaluatedTarget
     * @param fileType
     * @param excludes
     * @throws IOException
     */
    private void runSyntaxAnalysis(
            Qualifier evaluatedTarget,
            FileType fileType,
            List<String> excludes,
            ProgressTracker progress) throws IOException {
        // Sort the paths for syntax analyzer
        List<StringValue> sourcePaths = evaluatedTarget.getSourcePath();
        // Sorts the list getSourcePath returns, so files are parsed in a stable order however the
        // paths were listed.
        Collections.sort(sourcePaths);
        for (StringValue sv : sourcePaths) {
            File file = new File(sv.toString());
            try (InputStream stream = new FileInputStream(file)) {
                // Each file is opened from disk, parsed with the given type and excludes, and
                // closed before the next one.
                mSyntaxAnalyzer.runSyntaxAnalysis(file.getAbsolutePath(), stream, fileType, excludes);
    
                // Collect folding ranges for the file if in Language Server mode
                if (mCompilerContext.getBuildType() == BuildType.LANGUAGE_SERVER && mFileManager != null) {
                    mSyntaxAnalyzer.runFoldingRangeAnalysis(file, mContext.isLineFoldingOnly());
                }
            }
    
            // Recored progress if supplied
            if (progress != null) {
                // One unit per source file, matching the count set in the public entry point.
                progress.recordProgress();
            }
        }
    }

    /**
     * @param semanticAnalyzer
     * @throws IOException
     */
    private void buildUnitTestsNamespace(SemanticAnalyzer semanticAnalyzer) throws IOException {
        // Generate unit tests
        String unitTestsCode = TestsGenerator.generateTests(semanticAnalyzer.getUnitTestPaths(), mContext.getTestType());
        // Empty generated code means there is nothing to compile, so no file is written or parsed.
        if (unitTestsCode.length() > 0) {

            // Keep number of MIR before running syntax analysis
            int numIrFiles = mSyntaxAnalyzer.getIrFiles().size();
    
            // Create unit tests file
            File unitTestsFile = new File(mContext.getGenOutputPath(), LABEL_UNIT_TESTS + LABEL_GEN_MC_EXTENSION);
            // The output directory and file are created on demand before writing.
            unitTestsFile.getParentFile().mkdirs();
            if (!unitTestsFile.exists()) {
                unitTestsFile.createNewFile();
            }
            // The file is overwritten with freshly generated tests on every full run.
            PrintWriter out = new PrintWriter(unitTestsFile);
            out.write(unitTestsCode);
            out.flush();
            out.close();

            // Log Generated Code
            mCompilerContext.logGeneratedCode(unitTestsFile);
    
            // Perform syntax and semantic analysis
            try (InputStream stream = new FileInputStream(unitTestsFile)) {
                // Parsed as GENERATED with no exclude list, like Rez.mcgen.
                mSyntaxAnalyzer.runSyntaxAnalysis(unitTestsFile.getAbsolutePath(), stream, FileType.GENERATED);
            }

            // Collect folding ranges for the file if in Language Server mode
            if (mCompilerContext.getBuildType() == BuildType.LANGUAGE_SERVER && mFileManager != null) {
                mSyntaxAnalyzer.runFoldingRangeAnalysis(unitTestsFile, mContext.isLineFoldingOnly());
            }
    
            // Compile unit test code
            if (!projectHasErrors()) {
                // The tests IR is looked up by the count taken before parsing: with 5 IR files
                // already present it reads index 5, the entry added for UnitTests.mcgen. It is
                // read only when parsing added no errors.
                File unitTestsIr = mSyntaxAnalyzer.getIrFiles().get(numIrFiles).getIrFile();
                try (InputStream stream = new FileInputStream(unitTestsIr)) {
                    // The context names the generated tests file as the source of this IR.
                    NamespaceContext ctx = new NamespaceContext(
                            unitTestsIr.getAbsolutePath(),
                            stream,
                            null,
                            null,
                            false,
                            unitTestsFile);
                    // Adds the test code to the semantic analyzer's namespace before the caller
                    // fetches that namespace.
                    semanticAnalyzer.buildNamespace(ctx);
                }
            }
        }
    }

    private void processProjectScopes(List<ApplicationScope> disabledScopes, List<Permission> permissions) throws ManifestException {
        // Get the app type
        AppType appType = mContext.getAppType();

        // Determine if there is device context
        CompilerContext compilerContext = mContext.getCompilerContext();
        // Device data comes from the construction-time context. Without a device, connectIqVersion
        // stays null and every device-dependent check below is false.
        Device device = compilerContext.getDevice();
        String partNumber = compilerContext.getPartNumber();
        boolean hasDeviceContext = false;
        ConnectIQVersion connectIqVersion = null;
        if (device != null) {
            hasDeviceContext = true;
            connectIqVersion = device.getConnectIQVersion(partNumber);
        }

        // Handle background permissions
        if (appType != AppType.BARREL) {
            // Get the status of the background permission
            boolean backgroundPermissionSet = hasPermission(permissions, "background");

            // Background permission set but no background code was annotated, load the whole app as background
            if (!disabledScopes.contains(ApplicationScope.BACKGROUND) &&
                    !mProjectScopes.contains(ApplicationScope.BACKGROUND)) {
                // With the background permission but no background-annotated code, the whole app
                // gets the BACKGROUND full scope and a warning; without the permission nothing is
                // added.
                if (backgroundPermissionSet) {
                    mFullProjectScopes.add(ApplicationScope.BACKGROUND);

                    String message = "The 'Background' permission was enabled but no source code was annotated. ";
                    message += "The entire application will be loaded as a background process.";
                    mCompilerContext.addWarning(message);
                }
            }

            // Background App but missing background permission in manifest file
            if (mProjectScopes.contains(ApplicationScope.BACKGROUND) &&
                    !backgroundPermissionSet) {
                // Background-annotated code without the permission is a manifest error, thrown out
                // of semantic analysis.
                throw new ManifestException("The 'Background' permission is required in the manifest file " +
                        "in order to create a background application.");
            }

            // Widget or super app but missing the glance annotation
            if (!disabledScopes.contains(ApplicationScope.GLANCE) &&
                    !mProjectScopes.contains(ApplicationScope.GLANCE)) {
                // A super app is a watch app on a device whose ConnectIQ version supports super
                // apps; hasDeviceContext is tested first, so the null version is never
                // dereferenced.
                boolean isSuperApp = appType == AppType.WATCH_APP &&
                        hasDeviceContext &&
                        connectIqVersion.hasSuperAppSupport();
                // Widgets and super apps that define getGlanceView but annotate no glance code are
                // loaded whole as glance processes, with a warning naming the manifest app type.
                if ((appType == AppType.WIDGET || isSuperApp) && mIsGlanceImplemented) {
                    mFullProjectScopes.add(ApplicationScope.GLANCE);

                    String message = "This is a '%s' app type but no source code was annotated with (:%s). ";
                    message += "The entire application will be loaded as a glance process.";
                    mCompilerContext.addWarning(String.format(message, appType.getXmlAppType(), "glance"));
                }
            }
        }
    }

    /**
     * @param permission
     * @return
     */
    private boolean hasPermission(List<Permission> permissions, final String permission) {

        // Only the label is lower-cased, so the argument must already be lower case; a label
        // Background matches background. An empty list gives false.
        for (Permission p : permissions) {
            if (p.getLabel().toLowerCase().equals(permission)) {
                return true;
            }
        }

        // no match found
        return false;
    }

    private boolean isGlanceImplemented(List<NamespaceId> entryNames) {

        // Returns true at the first entry name that resolves to a class whose getGlanceView member
        // is a function. Unknown ids and non-class entries are skipped, and the member name is the
        // last module of APPLICATION_GETGLANCEVIEW.
        for (NamespaceId id : entryNames) {
            if (id == NamespaceId.UNKNOWN) {
                continue;
            }
            Type type = mNamespace.find(id);
            if (type instanceof Classdef) {
                Classdef clazz = (Classdef) type;
                Valuedef justGlance = clazz.getMember(NamespaceId.APPLICATION_GETGLANCEVIEW.getLastModule());
                if (justGlance instanceof Functiondef) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isSensorPairingImplemented(List<NamespaceId> entryNames) {

        // Same search as isGlanceImplemented, but for the getSensorDelegate member.
        for (NamespaceId id : entryNames) {
            if (id == NamespaceId.UNKNOWN) {
                continue;
            }
            Type type = mNamespace.find(id);
            if (type instanceof Classdef) {
                Classdef clazz = (Classdef) type;
                Valuedef sensorDelegate = clazz.getMember(NamespaceId.APPLICATION_GETSENSORDELEGATE.getLastModule());
                if (sensorDelegate instanceof Functiondef) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ensure that the provided entry point names point to classes at the top-level
     *
     * @param entryNames
     */
    private void validateEntryPoint(List<NamespaceId> entryNames) {
        // Each entry must resolve to a class whose parent is not itself a class. Every failure
        // adds its own error, so several bad entries add several errors.
        for (NamespaceId id : entryNames) {
            Type type = mNamespace.find(id);
            if (type instanceof Classdef) {
                // A nested entry class is detected by resolving the parent id and testing whether
                // it is a class.
                type = mNamespace.find(id.getParent());
                if (type instanceof Classdef) {
                    String message = "Entry point cannot have a class as its parent.";
                    mCompilerContext.addError(message);
                }
            } else {
                String message = "Cannot find entry point class '%s'.";
                mCompilerContext.addError(String.format(message, id));
            }
        }
    }

    private boolean projectHasErrors() {
        // Any error recorded in the compiler context counts, including errors from earlier phases.
        return !mCompilerContext.getErrors().isEmpty();
    }

    private void checkEntryPointsScopes(
            List<NamespaceId> entryNames,
            Map<ApplicationScope, Set<NamespaceId>> scopeNamespaceIds) {
        // For each entry class and each project scope it lacks as a property, a warning names the
        // entry point, and the class and all its members get that property set to true.
        for (NamespaceId id : entryNames) {

            if (id == NamespaceId.UNKNOWN) {
                continue;
            }
            Type type = mNamespace.find(id);
            if (type instanceof Classdef) {

                Classdef clazz = (Classdef) type;

                // Check entry points properties only if there are project synchronized scopes
                for (ApplicationScope scope : mProjectScopes) {

                    // Scope name as used in the properties
                    String scopeString = scope.toLowerCase();

                    // Add the scope if it was not defined in the entry point class
                    if (!clazz.getProperties().containsKey(scopeString)) {

                        // Get project type
                        String projectType = "app contains";

                        // Determine if all scoped declarations come from barrels
                        Set<NamespaceId> scopeIds = scopeNamespaceIds.get(scope);
                        // The warning wording depends on whether every declaration in this scope
                        // lives under a barrel namespace; if no ids are recorded for the scope, it
                        // says the app contains them.
                        if (scopeIds != null) {

                            // Starts true, so a scope whose only id is Globals, removed next,
                            // counts as all-barrel. The removal changes the set held in the
                            // analyzer's map.
                            boolean isAllBarrel = true;

                            // Remove global namespace
                            scopeIds.remove(NamespaceId.GLOBALS);

                            for (NamespaceId scopeId : scopeIds) {

                                // Check if the symbol is part of barrels
                                boolean isBarrel = false;

                                for (NamespaceId barrel : mBarrelNamespaceIds) {
                                    // startsWith matches the barrel's own id and anything beneath
                                    // it, such as Globals.MyBarrel.Foo under Globals.MyBarrel.
                                    if (scopeId.startsWith(barrel)) {
                                        isBarrel = true;
                                        break;
                                    }
                                }

                                if (!isBarrel) {
                                    isAllBarrel = false;
                                    break;
                                }
                            }

                            if (isAllBarrel) {
                                projectType = "app barrels contain";
                            }
                        }

                        String format = "The entry point '%s' was implicitly added to the %s process since the %s declarations annotated with (:%s).";
                        // For an entry MyApp, a scope whose lower-case name is background, and
                        // barrel-only declarations, this gives "The entry point 'MyApp' was
                        // implicitly added to the background process since the app barrels contain
                        // declarations annotated with (:background)."
                        String message = String.format(format, new Object[] { id.toString(), scopeString, projectType, scopeString });

                        // Add the entry point as a warning
                        mCompilerContext.addWarning(message);

                        // Annotate the entry point class and its members
                        clazz.getProperties().put(scopeString, "true");
                        // Marking the class and every member means a later check finds the scope
                        // key on the class and issues no second warning for it.
                        for (String name : clazz.getMemberNames()) {
                            Valuedef v = clazz.getMember(name);
                            v.getProperties().put(scopeString, "true");
                        }
                    }
                }
            }
        }
    }

    private boolean isGlanceRezIds(Map<ApplicationScope, Set<NamespaceId>> scopeNamespaceIds) {
        // True when every glance-scoped id lies under NamespaceId.GLANCE_REZ or under some
        // barrel's GlanceRez, for example Globals.MyBarrel.GlanceRez.x with barrel
        // Globals.MyBarrel. Any other id makes it false, as does any non-GlanceRez id when there
        // are no barrels.
        Set<NamespaceId> scopeIds = scopeNamespaceIds.get(ApplicationScope.GLANCE);

        // If any namespace id is not from the GlanceRez namespace we return false
        for (NamespaceId id : scopeIds) {
            if (!id.startsWith(NamespaceId.GLANCE_REZ)) {

                // If there are no barrel namespace ids return false
                if (mBarrelNamespaceIds.isEmpty()) {
                    return false;
                }

                // Check if any barrel has an annotation on a GlanceRez resource
                boolean isBarrelGlanceRez = false;

                for (NamespaceId barrel : mBarrelNamespaceIds) {
                    // A barrel's GlanceRez namespace is formed by appending GlanceRez to that
                    // barrel's namespace id.
                    if (id.startsWith(NamespaceId.get(barrel, "GlanceRez"))) {
                        isBarrelGlanceRez = true;
                        break;
                    }
                }

                if (!isBarrelGlanceRez) {
                    return false;
                }
            }
        }

        // Also reached when the glance set is empty, since no id fails the test.
        return true;
    }
}
