/*
 * Drives one build of a main project together with the barrels it depends on, each barrel getting
 * its own Project, compiler and jungle manager wrapped in a ProjectContext. createBarrelContexts
 * reads the barrel paths from the main target, builds a context per barrel and keeps only those
 * that a dependency list requires, storing them in mBarrelProjectContexts. The later steps
 * (preprocessing, processing, resource generation, the second compiler pipeline and assembly) each
 * walk the main context first and then that list. The main context, the barrel list, the
 * accumulated string resources and the shared Compiler2Context are the state these steps pass
 * between them. The error collectors then merge the errors and warnings from every context into
 * caller-supplied lists.
 */
package com.garmin.monkeybrains;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.devices.DeviceException;
import com.garmin.connectiq.common.manifest.AppManifestFile;
import com.garmin.connectiq.common.manifest.BarrelInfo;
import com.garmin.connectiq.common.manifest.BarrelManifestFile;
import com.garmin.connectiq.common.manifest.BarrelVersion;
import com.garmin.connectiq.common.manifest.ManifestException;
import com.garmin.connectiq.common.manifest.ManifestFile;
import com.garmin.connectiq.common.manifest.PermissionManager;
import com.garmin.connectiq.common.resources.ResourceReference;
import com.garmin.monkeybrains.Monkeybrains.Compiler2.TypeCheckLevel;
import com.garmin.monkeybrains.Packager.PackageException;
import com.garmin.monkeybrains.asm.AssemblerEntry;
import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.EntryPoint;
import com.garmin.monkeybrains.compiler.ClassProcessor;
import com.garmin.monkeybrains.compiler.Compiler;
import com.garmin.monkeybrains.compiler.Compiler.PolyAppType;
import com.garmin.monkeybrains.compiler.Context;
import com.garmin.monkeybrains.compiler.Context.ErrorLevel;
import com.garmin.monkeybrains.compiler.errors.Error;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.SemanticAnalyzer;
import com.garmin.monkeybrains.compiler2.SyntaxAnalyzer;
import com.garmin.monkeybrains.compiler2.SyntaxAnalyzer.IrFileContext;
import com.garmin.monkeybrains.compiler2.TypeChecker;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.typechecker.FunctionTypeChecker.ApplicationScope;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.jungle.GroupValue;
import com.garmin.monkeybrains.jungle.JungleManager;
import com.garmin.monkeybrains.jungle.Qualifier;
import com.garmin.monkeybrains.jungle.Qualifier.QualifierProperty;
import com.garmin.monkeybrains.jungle.StringValue;
import com.garmin.monkeybrains.resourcecompiler.BuildFile;
import com.garmin.monkeybrains.resourcecompiler.DocumentParser;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceException;
import com.garmin.monkeybrains.resourcecompiler.ResourceReferences;
import com.garmin.monkeybrains.resourcecompiler.drawables.BasicDrawable.BasicDrawableException;
import com.garmin.monkeybrains.resourcecompiler.strings.StringResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.RecognitionException;

public class ProjectBuilder {
    /**
     * Exact file name looked for among the top-level entries of an unpacked barrel in
     * getMonkeyBarrelJungles.
     */
    public static final String FILENAME_JUNGLE = "barrel.jungle";
    /**
     * Top-level folder that must exist in an unpacked barrel; if it is missing,
     * getMonkeyBarrelJungles throws a PackageException.
     */
    public static final String FOLDER_CONTENT = "content";
    /**
     * Member looked up on the manifest's entry class by isGlanceImplemented, and named in the
     * warning issued when that member is missing.
     */
    public static final String METHOD_GET_GLANCE_VIEW = "getGlanceView";

    /**
     * Context of the main project; every build step starts from it before visiting the barrels.
     */
    private final ProjectContext mCIQProjectContext;
    /**
     * Barrels accepted by createBarrelContexts because a dependency list names them; it is empty
     * until that method runs, and assembleProject may append the main context itself.
     */
    private final List<ProjectContext> mBarrelProjectContexts;
    /**
     * String resources gathered by generateProjectResources from the main project and every
     * barrel; the list only grows, and getStringResourceSymbols and validateAppNameStringResource
     * read it.
     */
    private final List<Resource> mStringResources;
    /**
     * Also applied to each barrel compiler that createBarrelContexts creates, so the main project
     * and its barrels report invalid symbols at the same level.
     */
    private final boolean mWarnSymbolInvalid;
    /**
     * Shared by every stage of runCompiler2; its error list decides whether the next stage runs
     * and is what compiler2ErrorsFound reports.
     */
    private final Compiler2Context mCompiler2Context;

    public ProjectBuilder(ProjectContext ciqProjectContext, boolean warnSymbolInvalid, Compiler2Context compiler2) {
        mCIQProjectContext = ciqProjectContext;
        mBarrelProjectContexts = new ArrayList<ProjectContext>();
        mStringResources = new ArrayList<Resource>();
        mWarnSymbolInvalid = warnSymbolInvalid;
        // Only the WARN level is ever set here; when the flag is false the main compiler keeps
        // whatever level its context already had.
        if (mWarnSymbolInvalid) {
            Context ciqContext = mCIQProjectContext.getProject().getCompiler().getContext();
            ciqContext.setInvalidSymbolCheck(ErrorLevel.WARN);
        }
        mCompiler2Context = compiler2;
    }

    /**
     * Returns the live list, so callers see the barrels added by createBarrelContexts and, later,
     * the main context if assembleProject appended it.
     */
    List<ProjectContext> getBarrelProjectContexts() { return mBarrelProjectContexts; }

    /**
     * Tracks one required barrel: which project listed it as a dependency, and whether a barrel
     * built from the jungle paths matched it.
     */
    private static class BarrelResolutionContext {
        /**
         * Name of the main project or of the barrel whose manifest listed the dependency; the
         * unresolved-dependency message compares it with the main name to tell direct from
         * indirect dependencies.
         */
        private final String mDependent;
        private boolean mResolved;

        public BarrelResolutionContext (String dependent) {
            mDependent = dependent;
            mResolved = false;
        }

        public void setResolved (){
            mResolved = true;
        }

        public boolean getResolved() {
            return mResolved;
        }

        public String getDependent() {
            return mDependent;
        }
    }

    /**
     * Registers every file and directory under the path for deletion at JVM exit. Directories are
     * registered in preVisitDirectory, before their contents, and File.deleteOnExit deletes in the
     * reverse order of registration, so the children go first and each directory is empty when its
     * turn comes.
     */
    public static void recursiveDeleteOnExit(Path path) throws IOException {
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                file.toFile().deleteOnExit();
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                dir.toFile().deleteOnExit();
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Adds the main project's resources and sources for the evaluated jungle target; when no
     * target was evaluated (a null qualifier), nothing is added.
     */
    public void addCIQProjectFiles() throws ResourceException, IOException {
        Qualifier ciqQualifier = mCIQProjectContext.getEvaluatedTarget();

        if (ciqQualifier != null) {
            Project ciqProject = mCIQProjectContext.getProject();
            // Add project resources
            ciqProject.addProjectResources(
                    ciqQualifier,
                    mCIQProjectContext.getManifestFile().getSupportedLanguages(),
                    null
                );
            BuildFile buildFile = ciqProject.getDocumentParser().getBuildFile();

            // Add project filenames
            int i = 0;
            // The array is sized from the source path and filled in iteration order, with i as the
            // next free slot.
            String[] sources = new String[ciqQualifier.getSourcePath().size()];
            for (StringValue source : ciqQualifier.getSourcePath()) {
                sources[i++] = source.toString();
            }
            // The deprecated <build> tag still works: its excluded annotations go to the compiler
            // and its exclusions trim the source list, both before addProjectSources adds the
            // jungle's exclude annotations.
            if (buildFile != null) {
                ciqProject.getCompiler().getContext().warningBare(
                        "The <build> tag has been deprecated. Please use Jungle files for build exclusions.");
                // Configure Compiler
                ciqProject.getCompiler().addExcludes(buildFile.getExcludedAnnotationsAsArray());
                // Trim source files based on build exclusions
                sources = buildFile.trimSourceFiles(sources);
            }
            List<File> sourceFiles = new ArrayList<File>();
            for (String s : sources) {
                sourceFiles.add(new File(s));
            }
            addProjectSources(ciqQualifier, mCIQProjectContext, sourceFiles);
        }
    }

    /**
     * Builds one ProjectContext for each barrel path of the main target, collects the dependencies
     * required by the main manifest and by each barrel's manifest, and keeps only the built
     * barrels that some dependency names. A required barrel that was not built raises a
     * ManifestException, and a built barrel that nothing requires is dropped with a warning.
     * Example: the main manifest requires A, the jungle paths provide A and B, and A's manifest
     * requires C; A is kept, and because C is never built the method throws, naming A as the
     * indirect dependent.
     */
    public void createBarrelContexts(
            DeviceManager dm,
            PermissionManager permissionManager,
            List<String> validLocaleQualifiers,
            Boolean buildTests)
            throws PackageException, DeviceException, ManifestException, IOException, ResourceException
    {
        Compiler ciqCompiler = mCIQProjectContext.getProject().getCompiler();
        Context ciqCompilerContext = ciqCompiler.getContext();
        // Every barrel found in the jungle paths, keyed by name and version, whether or not it is
        // required; HashMap lookups with these keys depend on BarrelInfo's equals and hashCode.
        HashMap<BarrelInfo, ProjectContext> tempBarrelProjectContexts = new HashMap<BarrelInfo, ProjectContext>();
        // Required barrels mapped to their resolution state; the map starts from the main manifest
        // and grows with each built barrel's own dependencies.
        HashMap<BarrelInfo, BarrelResolutionContext> ciqManifestBarrels = new HashMap<BarrelInfo, BarrelResolutionContext>();

        List<BarrelInfo> manifestBarrels = mCIQProjectContext.getManifestFile().getBarrelDependencies();
        // Store the Barrels listed in the main application's manifest file
        if (manifestBarrels != null) {
            // Every dependency from the main manifest records the main project as its dependent:
            // the app name's resource id for an app manifest, otherwise the module name.
            for (BarrelInfo b : mCIQProjectContext.getManifestFile().getBarrelDependencies()) {
                String name;
                if (mCIQProjectContext.getManifestFile() instanceof AppManifestFile) {
                    name = ((AppManifestFile) mCIQProjectContext.getManifestFile()).getAppName().getResourceId().getName();
                } else {
                    name = ((BarrelManifestFile) mCIQProjectContext.getManifestFile()).getModule().getName();
                }
                ciqManifestBarrels.put(b, new BarrelResolutionContext(name));
            }
        }

        HashMap<String, ArrayList<File>> barrelJungles = getMonkeyBarrelJungles();
        for (Entry<String, ArrayList<File>> jungles : barrelJungles.entrySet()) {
            // Create Compiler for the current barrel jungle
            Compiler barrelCompiler = new Compiler(
                    !ciqCompilerContext.isReleaseBuild(),
                    ciqCompilerContext.getDevice(),
                    ciqCompilerContext.getPartNumber()
                );
            // Without test builds, code annotated "test" is excluded from every barrel.
            if (!buildTests) {
                barrelCompiler.addExcludes(new String[]{"test"});
            }
            // Create the JungleManager to be used for creating the Barrel's ProjectContext object
            JungleManager barrelJungleManager = new JungleManager(dm, jungles.getValue());
            if (barrelJungleManager.getManifestFile() == null) {
                throw new PackageException("[" + PackagerExitCode.ERROR_INVALID_BARREL.code() +
                        "] The Monkey Barrel manifest could not be extracted from " + jungles.getKey() +
                        ". The manifest must be defined using 'project.manifest' within the barrel's jungle file.");
            }
            // Parse the Barrel's manifest file
            ManifestFile barrelManifestFile = null;
            ManifestFile ciqManifestFile = mCIQProjectContext.getManifestFile();
            try {
                // The barrel manifest is read against the main app type, permissions and supported
                // languages; a ManifestException is rethrown with the bad-manifest exit code
                // prefixed to its message.
                barrelManifestFile = barrelCompiler.readBarrelManifestFile(
                        barrelJungleManager.getManifestFile().getAbsolutePath(),
                        permissionManager,
                        dm,
                        ciqCompiler.getAppType(),
                        ciqManifestFile.getPermissions(permissionManager),
                        mCIQProjectContext.getManifestFile().getSupportedLanguages()
                    );
            } catch (ManifestException ex) {
                throw new ManifestException("[" + MonkeybrainsExitCode.ERROR_BAD_MANIFEST_FILE.code() + "] " + ex.getMessage());
            }
            String barrelName = ((BarrelManifestFile) barrelManifestFile).getModule().getName();
            // Create the Project for the Barrel
            Project barrelProject = new Project(
                    barrelCompiler,
                    new DocumentParser(
                        barrelName,
                        dm,
                        ciqCompilerContext.getDevice(),
                        ciqCompilerContext.getPartNumber(),
                        ciqCompiler.getAppType(),
                        validLocaleQualifiers
                        )
                    );
            // The barrel's module name becomes its compiler namespace, which assembleProject and
            // generateProjectResources later read back.
            barrelCompiler.getContext().setBarrelNamespace(barrelName);
            if (mWarnSymbolInvalid) {
                barrelCompiler.getContext().setInvalidSymbolCheck(ErrorLevel.WARN);
            }
            // Store the barrel's info used when processing the main application's manifest, if necessary
            BarrelInfo barrelInfo = new BarrelInfo(
                    barrelName,
                    new BarrelVersion(barrelManifestFile.getVersion().toString())
                );
            // Create the ProjectContext for the current Barrel
            ProjectContext barrelProjectContext = new ProjectContext(
                    barrelProject, barrelManifestFile, barrelJungleManager);
            // Evaluate the barrels jungle files
            Device device = barrelProjectContext.getProject().getCompiler().getContext().getDevice();
            // With no device in the context, evaluateJungleFiles receives a null id.
            String deviceId = device == null ? null : device.getId();
            barrelProjectContext.evaluateJungleFiles(deviceId);
            // Obtain the barrel's evaluated build paths
            Qualifier barrelQualifier = barrelProjectContext.getEvaluatedTarget();
            // Barrel resources are added with the barrel's own languages, and the main project's
            // languages are passed as the third argument, which the main project passes as null.
            if (barrelQualifier != null) {
                // Add project resources
                barrelProjectContext.getProject().addProjectResources(
                        barrelQualifier,
                        barrelProjectContext.getManifestFile().getSupportedLanguages(),
                        mCIQProjectContext.getManifestFile().getSupportedLanguages()
                    );
                // Add project filenames
                List<File> sourceFiles = new ArrayList<File>();
                for (StringValue source : barrelQualifier.getSourcePath()) {
                    sourceFiles.add(new File(source.toString()));
                }
                addProjectSources(barrelQualifier, barrelProjectContext, sourceFiles);
            }
            // Stored whether or not it is required; the resolution pass below decides whether it
            // is kept.
            tempBarrelProjectContexts.put(barrelInfo, barrelProjectContext);
            // Add any barrels specified in the imported barrel's manifest file to be resolved,
            // in case another barrel is listed by the imported barrel, but missing from the
            // main applications manifest file.
            if (barrelManifestFile.getBarrelDependencies() != null) {
                for (BarrelInfo d : barrelManifestFile.getBarrelDependencies()) {
                    // Only the first dependent seen is kept for a dependency, so entries from the
                    // main manifest always keep the main name; which barrel wins between barrels
                    // follows HashMap iteration order.
                    if (!ciqManifestBarrels.containsKey(d)) {
                        ciqManifestBarrels.put(d, new BarrelResolutionContext(
                                ((BarrelManifestFile) barrelManifestFile).getModule().getName()));
                    }
                }
            }
        }
        // Attempt to resolve all unmet barrel dependencies for the project
        HashSet<String> noDependencyBarrels = new HashSet<String>();
        // A built barrel whose name and version match a required entry marks that entry resolved
        // and joins mBarrelProjectContexts, in HashMap iteration order; any other built barrel is
        // only remembered by name so a warning can be issued.
        for (Entry<BarrelInfo, ProjectContext> e : tempBarrelProjectContexts.entrySet()) {
            if (ciqManifestBarrels.containsKey(e.getKey())) {
                BarrelResolutionContext ctx = ciqManifestBarrels.get(e.getKey());
                ctx.setResolved();
                mBarrelProjectContexts.add(e.getValue());
            } else {
                noDependencyBarrels.add(e.getKey().getName());
            }
        }
        // If there are any unresolved dependencies, report the barrel and the dependent
        for (Entry<BarrelInfo, BarrelResolutionContext> e : ciqManifestBarrels.entrySet()) {
            // The first unresolved entry found aborts the build; the "indirectly depended upon"
            // clause appears only when the dependent differs from the main project's name.
            if (!e.getValue().getResolved()) {
                String name;
                if (mCIQProjectContext.getManifestFile() instanceof AppManifestFile) {
                    name = ((AppManifestFile) mCIQProjectContext.getManifestFile()).getAppName().getResourceId().getName();
                } else {
                    name = ((BarrelManifestFile) mCIQProjectContext.getManifestFile()).getModule().getName();
                }
                throw new ManifestException(
                        "[" + MonkeybrainsExitCode.ERROR_BAD_MANIFEST_FILE.code() + "] The Monkey Barrel dependency " +
                        e.getKey().getName() + " (version " + e.getKey().getVersion().toString() + ") could not be resolved" +
                        (e.getValue().mDependent.equals(name) ? ""
                            : ", which is indirectly depended upon by barrel " + e.getValue().getDependent())
                        + ". Please make sure the barrel path was linked to within the main application's jungle file.");
            }
        }
        // These warnings are issued only when every dependency resolved, since an unresolved one
        // throws before this point.
        for (String bName : noDependencyBarrels) {
            mCIQProjectContext.getProject().getCompiler().getContext().warningBare(
                    bName + " was not defined as a Monkey Barrel dependency within the Connect IQ Project's manifest file. " +
                    "It will not be included in the project build.");
        }
    }

    /**
     * Runs the second compiler pipeline in stages, each one skipped once the shared context holds
     * errors: syntax analysis of the main project and then each barrel, the namespace from the API
     * MIR and the IR files, the optional unit test namespace, semantic analysis from the
     * assembler's entry points, and type checking over the project scopes that remain.
     */
    public void runCompiler2(
            File apiMir,
            File projectDir,
            File outputDir,
            boolean buildTests,
            TypeCheckLevel typeCheckLevel,
            List<ApplicationScope> disabledScopes)
       throws FileNotFoundException, IOException {
        Project ciqProject = mCIQProjectContext.getProject();
        ManifestFile manifest = mCIQProjectContext.getManifestFile();

        SyntaxAnalyzer syntaxAnalyzer = new SyntaxAnalyzer(mCompiler2Context, projectDir, outputDir);
        // The main project is analysed first and the barrels after it, all into one analyzer, so
        // getIrFiles holds every IR file in that order; buildUnitTestsNamespace relies on the
        // list's size before it appends.
        ciqProject.runSyntaxAnalysis(syntaxAnalyzer);
        for (ProjectContext barrelContext : mBarrelProjectContexts) {
            barrelContext.getProject().runSyntaxAnalysis(syntaxAnalyzer);
        }

        SemanticAnalyzer semanticAnalyzer = new SemanticAnalyzer(mCompiler2Context);
        // The namespace is built only after syntax analysis succeeded; a failed build is turned
        // into a generic error so that the later stages are skipped.
        if (!mCompiler2Context.hasErrors() && !buildNamespace(semanticAnalyzer, apiMir, syntaxAnalyzer.getIrFiles())) {
            mCompiler2Context.addError("Could not parse Monkey C IR.");
        }
        // Generate the unit test code and build its namespace
        if (!mCompiler2Context.hasErrors() && buildTests && !buildUnitTestsNamespace(syntaxAnalyzer, semanticAnalyzer)) {
            mCompiler2Context.addError("Could not parse Monkey C IR.");
        }

        // Disabled scopes are removed from the set that the syntax analyzer returned, before it
        // reaches the glance check and the type checker.
        Set<ApplicationScope> projectScopes = syntaxAnalyzer.getProjectScopes();
        for (ApplicationScope scope : disabledScopes) {
            projectScopes.remove(scope);
        }

        if (!mCompiler2Context.hasErrors()) {
            List<AssemblerEntry> entryPoints = ciqProject.getCompiler().getAssembler().getEntryPoints();
            List<NamespaceId> entryNames = new ArrayList<NamespaceId>();
            for (AssemblerEntry entry : entryPoints) {
                // Each assembler entry is cast to EntryPoint and its class id is parsed with the
                // same "$" argument that isGlanceImplemented uses, so the entry classes become the
                // roots of semantic analysis.
                entryNames.add(NamespaceId.parse("$", ((EntryPoint)entry).getClassId()));
            }
            semanticAnalyzer.runSemanticAnalysis(projectScopes, entryNames);
        }

        // This check is not gated on earlier errors. If the app's entry class lacks the glance
        // method, the warning is added and GLANCE is removed, so the type checker does not check
        // that scope.
        if (manifest instanceof AppManifestFile) {
            if (projectScopes.contains(ApplicationScope.GLANCE)) {
                if (!isGlanceImplemented((AppManifestFile)manifest, semanticAnalyzer.getNamespace())) {
                    mCompiler2Context.addWarning(
                        "Detected :glance" +
                        " annotation but function " + METHOD_GET_GLANCE_VIEW + "() not defined in AppBase.");
                    projectScopes.remove(ApplicationScope.GLANCE);
                }
            }
        }

        // The checker is always constructed but runs only if no stage so far reported errors.
        TypeChecker typeChecker = new TypeChecker(
            mCompiler2Context, semanticAnalyzer.getNamespace(), false, typeCheckLevel, projectScopes);
        if (!mCompiler2Context.hasErrors() && !typeChecker.runTypeChecker()) {
            mCompiler2Context.addError("Could not type check Monkey C.");
        }
    }

    /**
     * Generates the unit test source from the test paths that the semantic analyzer found, so it
     * must follow buildNamespace. The source is parsed as "UnitTests", and the resulting IR file's
     * namespace is built. Empty test code returns true. If syntax analysis reports errors, the
     * namespace step is skipped and true is still returned; runCompiler2's later hasErrors checks
     * then stop the remaining stages.
     */
    private boolean buildUnitTestsNamespace(SyntaxAnalyzer syntaxAnalyzer, SemanticAnalyzer semanticAnalyzer) throws FileNotFoundException, IOException {
        Compiler compiler = mCIQProjectContext.getProject().getCompiler();

        StringBuilder unitTestsCode = compiler.generateTestCode(semanticAnalyzer.getUnitTestPaths());
        if (unitTestsCode.length() > 0) {
            // The IR list size is taken before parsing, so the new IR file sits at that index:
            // with five IR files from the project and its barrels, the test IR is get(5).
            int numIrFiles = syntaxAnalyzer.getIrFiles().size();
            try (InputStream stream = new ByteArrayInputStream(unitTestsCode.toString().getBytes("UTF-8"))) {
                syntaxAnalyzer.runSyntaxAnalysis("UnitTests", stream, true);
            }
            if (!mCompiler2Context.hasErrors()) {
                File unitTestsIr = syntaxAnalyzer.getIrFiles().get(numIrFiles).getIrFile();
                try (InputStream unitTestsStream = new FileInputStream(unitTestsIr)) {
                    boolean namespaceBuilt = semanticAnalyzer.buildNamespace(unitTestsStream);
                    if (!namespaceBuilt) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Appends this pipeline's errors, and its warnings if asked, to the caller's lists; the result
     * is true when the error list is non-empty, including any entries the caller already had.
     */
    public boolean compiler2ErrorsFound(
            List<com.garmin.monkeybrains.compiler2.errors.Error> errors,
            List<com.garmin.monkeybrains.compiler2.errors.Warning> warnings,
            boolean printWarnings) {
        errors.addAll(mCompiler2Context.getErrors());
        if (printWarnings) {
            warnings.addAll(mCompiler2Context.getWarnings());
        }
        return !errors.isEmpty();
    }

    /**
     * The main project is preprocessed first; each barrel is then preprocessed with the main
     * compiler's context. The background-permission check runs only after all of them.
     */
    public void preProcessProject() throws IOException, ManifestException {
        Project ciqProject = mCIQProjectContext.getProject();
        ciqProject.preProcessFiles();
        for (ProjectContext barrelContext : mBarrelProjectContexts) {
            barrelContext.getProject().preProcessFiles(ciqProject.getCompiler().getContext());
        }
        if (!mCIQProjectContext.isBackgroundValid()) {
            throw new ManifestException("[" + MonkeybrainsExitCode.ERROR_BAD_MANIFEST_FILE.code()
                + "] The Background permission is required in the manifest file in order to create a background application.");
        }
    }

    /**
     * The main project is processed first so that its globals for this app type exist; each barrel
     * compiler is then handed those globals before its own files are processed.
     */
    public void processProject(PolyAppType type) throws IOException {
        Project ciqProject = mCIQProjectContext.getProject();
        ciqProject.processFiles(type);
        ClassProcessor globals = ciqProject.getCompiler().getGlobals(type);
        for (ProjectContext barrelContext : mBarrelProjectContexts) {
            Project barrelProject = barrelContext.getProject();
            Compiler barrelCompiler = barrelProject.getCompiler();
            barrelCompiler.setGlobals(globals, type);
            barrelProject.processFiles(type);
        }
    }

    /**
     * Generates resource code for the main project and for each barrel, then checks the app name
     * string and every resource reference across all of them. The casts require the main manifest
     * to be an AppManifestFile. The main project passes its launcher icon to getResources, while
     * barrels pass null.
     */
    public void generateProjectResources(ArrayList<String> barrelModules)
        throws UnsupportedEncodingException, ResourceException, IOException, BasicDrawableException, ManifestException {
        Project project = mCIQProjectContext.getProject();
        Compiler compiler = project.getCompiler();
        DocumentParser dp = project.getDocumentParser();
        Qualifier qualifier = mCIQProjectContext.getEvaluatedTarget();
        StringBuilder rezCode;
        List<Resource> resources = new ArrayList<Resource>();
        List<Resource> allResources = new ArrayList<Resource>();

        if (qualifier != null) {
            dp.addBarrelModules(barrelModules);
            // Get main application resources
            resources = dp.getResources(
                    ((AppManifestFile) mCIQProjectContext.getManifestFile()).getLauncherIcon());
        }
        // For an app project the namespace is normally unset, so generateResourcesCode may receive
        // null here.
        String barrelName = compiler.getContext().getBarrelNamespace();
        rezCode = compiler.generateResourcesCode(resources, barrelName);
        // Resource code is generated even for an empty resource list, but it is only added to the
        // project when it is not empty.
        if (rezCode.length() > 0) {
            project.addGeneratedResources(rezCode);
        }
        allResources.addAll(resources);
        mStringResources.addAll(dp.getStringResources());
        // Get all Monkey Barrel resources
        for (ProjectContext barrelContext : mBarrelProjectContexts) {
            project = barrelContext.getProject();
            dp = project.getDocumentParser();
            qualifier = barrelContext.getEvaluatedTarget();
            resources = new ArrayList<Resource>();

            if (qualifier != null) {
                dp.addBarrelModules(barrelModules);
                resources = dp.getResources(null);
            }
            compiler = project.getCompiler();
            barrelName = compiler.getContext().getBarrelNamespace();
            rezCode = compiler.generateResourcesCode(resources, barrelName);
            if (rezCode.length() > 0) {
                project.addGeneratedResources(rezCode);
            }
            allResources.addAll(resources);
            mStringResources.addAll(dp.getStringResources());
        }

        // Validate string resource for application name
        validateAppNameStringResource(((AppManifestFile) mCIQProjectContext.getManifestFile()).getAppName());
        // Check for any invalid resource references
        ResourceReferences.checkResourceReferences(
                allResources,
                mergeReferences(),
                mCIQProjectContext.getProject().getDocumentParser().getContext()
            );
    }

    /**
     * Collects the symbols of default-language string resources only: each resource's barrel
     * module name, when it has one, and every string key, with duplicates merged by the set.
     * Example: a main-project string AppName plus a string Title in barrel Foo give {AppName, Foo,
     * Title}. It returns an empty set until generateProjectResources has filled mStringResources.
     */
    public HashSet<String> getStringResourceSymbols() {
        HashSet<String> resourceSymbols = new HashSet<String>();
        for (Resource r : mStringResources) {
            if (StringResource.isDefaultLanguage(r.getId())) {
                String barrelName = r.getBarrelModule();
                if (barrelName != null) {
                    resourceSymbols.add(barrelName);
                }
                for (Entry<String, String> sym : ((StringResource)r).getStrings().entrySet()) {
                    resourceSymbols.add(sym.getKey());
                }
            }
        }
        return resourceSymbols;
    }

    /**
     * Scans every string of every resource, in all languages, for the entry whose key matches the
     * app name's resource id in the same barrel, and rejects a value containing any of the
     * characters " & ' < >. Example: the value "Tom & Jerry" matches '&' at index 4, and the
     * message quotes '&'.
     */
    private void validateAppNameStringResource(ResourceReference appName) throws ManifestException {
        // Ensure there are no XML entities within the resource value
        Pattern entityPattern = Pattern.compile("[\"&'<>]");

        for (Resource r : mStringResources) {
            // Each entry of mStringResources is cast to StringResource.
            for (Entry<String, String> e : ((StringResource) r).getStrings().entrySet()) {
                String resourceBarrel = r.getBarrelModule();
                String appNameBarrel = ((appName.getBarrelModule() != null) ? appName.getBarrelModule().getName() : null);
                // The barrels match when both are null (both belong to the main project) or when
                // both names are equal.
                boolean sameBarrel =
                        (resourceBarrel == appNameBarrel) ||
                        (resourceBarrel != null && appNameBarrel != null && resourceBarrel.equals(appNameBarrel));
                if (sameBarrel && appName.getResourceId().getName().equals(e.getKey())) {
                    Matcher matcher = entityPattern.matcher(e.getValue());
                    if (matcher.find()) {
                        throw new ManifestException(
                                "[" + MonkeybrainsExitCode.ERROR_BAD_MANIFEST_FILE.code() + "] " +
                                "Invalid application name resource. Please remove the XML entity reference '" +
                                e.getValue().substring(matcher.start(), matcher.end()) + "' from the string resource.");
                    }
                }
            }
        }
    }

    /**
     * When the main project is itself a barrel (its compiler has a namespace), it is appended to
     * the barrel list so that the assembler receives it together with its dependencies; the
     * context stays in the list afterwards.
     */
    public void assembleProject() throws RecognitionException, IOException, AssemblerException {
        Compiler compiler = mCIQProjectContext.getProject().getCompiler();
        if (compiler.getContext().getBarrelNamespace() != null) {
            mBarrelProjectContexts.add(mCIQProjectContext);
        }
        compiler.assemble(mBarrelProjectContexts);
    }

    public boolean jungleErrorsFound(
            List<Error> errors,
            List<com.garmin.monkeybrains.compiler.errors.Warning> warnings,
            boolean printWarnings) {
        // The boolean results of the per-manager calls are ignored; only the final state of the
        // shared error list decides the result.
        jungleFileErrorsFound(mCIQProjectContext.getJungleManager(), errors, warnings, printWarnings);
        for (ProjectContext barrelContext : mBarrelProjectContexts) {
            jungleFileErrorsFound(barrelContext.getJungleManager(), errors, warnings, printWarnings);
        }
        return !errors.isEmpty();
    }

    /**
     * Appends one jungle manager's errors, and its warnings if asked, to the caller's lists; the
     * result reflects the whole error list, not just this manager's part.
     */
    public static boolean jungleFileErrorsFound(
            JungleManager jm,
            List<Error> errors,
            List<com.garmin.monkeybrains.compiler.errors.Warning> warnings,
            boolean printWarnings) {
        errors.addAll(jm.getErrors());
        if (printWarnings) {
            warnings.addAll(jm.getWarnings());
        }
        return !errors.isEmpty();
    }

    /**
     * Gathers the resource parser errors of the main project and every barrel, and their warnings
     * if asked; true when the combined error list is non-empty.
     */
    public boolean resourceProcessingErrorsFound(
            List<Error> errors,
            List<com.garmin.monkeybrains.compiler.errors.Warning> warnings,
            boolean printWarnings) {
        DocumentParser dp = mCIQProjectContext.getProject().getDocumentParser();
        errors.addAll(dp.getContext().getErrors());
        if (printWarnings) {
            warnings.addAll(dp.getContext().getWarnings());
        }
        for (ProjectContext barrelContext : mBarrelProjectContexts) {
            dp = barrelContext.getProject().getDocumentParser();
            errors.addAll(dp.getContext().getErrors());
            if (printWarnings) {
                warnings.addAll(dp.getContext().getWarnings());
            }
        }
        return !errors.isEmpty();
    }

    /**
     * Same collection as above, but for the first compiler's source errors and warnings of the
     * main project and every barrel.
     */
    public boolean sourceProcessingErrorsFound(
            List<Error> errors,
            List<com.garmin.monkeybrains.compiler.errors.Warning> warnings,
            boolean printWarnings) {
        Compiler compiler = mCIQProjectContext.getProject().getCompiler();
        errors.addAll(compiler.getErrors());
        if (printWarnings) {
            warnings.addAll(compiler.getWarnings());
        }
        for (ProjectContext barrelContext : mBarrelProjectContexts) {
            compiler = barrelContext.getProject().getCompiler();
            errors.addAll(compiler.getErrors());
            if (printWarnings) {
                warnings.addAll(compiler.getWarnings());
            }
        }
        return !errors.isEmpty();
    }

    /**
     * Registers the target's exclude annotations, plus any extra ones for barrels, with the
     * project's compiler and then adds the source files. For a barrel whose name has an entry in
     * the main target's barrel annotation properties, every annotation the barrel declares as
     * supported but that entry does not list is excluded. Example: the barrel supports round and
     * square and the main jungle lists round, so square is excluded. When there is no entry, no
     * extra annotations are excluded.
     */
    private void addProjectSources(Qualifier qualifier, ProjectContext ctx, List<File> sourceFiles) {
        ArrayList<String> excludedAnnotations = new ArrayList<String>();
        Project project = ctx.getProject();

        // Configure Compiler
        for (StringValue annotation : qualifier.getExcludeAnnotations()) {
            excludedAnnotations.add(annotation.toString());
        }
        // Reference comparison: only the main context itself skips the barrel annotation filter.
        if (ctx != mCIQProjectContext) {
            // Check if barrel annotations exist for the current qualifier target
            Qualifier ciqQualifier = mCIQProjectContext.getEvaluatedTarget();
            if (ciqQualifier != null) {
                String barrelName = ((BarrelManifestFile) ctx.getManifestFile()).getModule().getName();
                QualifierProperty property = ciqQualifier.getBarrelAnnotationsProperties().get(barrelName);
                if (property != null) {
                    HashSet<StringValue> barrelAnnotations = property.getPropertySet();
                    // Exclude all annotations from the barrel for which the barrel.jungle
                    // file isn't configured to support
                    for (String supportedAnnotation : ((BarrelManifestFile) ctx.getManifestFile()).getSupportedAnnotations()) {
                        if (!barrelAnnotations.contains(new StringValue(supportedAnnotation))) {
                            excludedAnnotations.add(supportedAnnotation);
                        }
                    }
                }
            }
        }
        project.getCompiler().addExcludes(excludedAnnotations.toArray(new String[excludedAnnotations.size()]));
        project.addSourceFiles(sourceFiles);
    }

    /**
     * Maps each barrel path of the main target to its jungle files. A group value yields its
     * member files, keyed by the group's string. A path ending in ".jungle" is used directly.
     * Anything else is treated as a packaged barrel, which is unpacked into a temp directory and
     * must contain barrel.jungle and a content folder; it is keyed by the package's file name.
     * With no evaluated target the map is empty.
     */
    private HashMap<String, ArrayList<File>> getMonkeyBarrelJungles()
            throws PackageException, IOException {
        HashMap<String, ArrayList<File>> barrelJungles = new HashMap<String, ArrayList<File>>();
        Qualifier ciqQualifier = mCIQProjectContext.getEvaluatedTarget();
        if (ciqQualifier != null) {
            for (StringValue barrelPath : ciqQualifier.getBarrelPath()) {
                if (barrelPath instanceof GroupValue) {
                    ArrayList<File> jungles = new ArrayList<File>();
                    for (StringValue sv : ((GroupValue)barrelPath).getGroupValues()) {
                        jungles.add(new File(sv.toString()));
                    }
                    barrelJungles.put(barrelPath.toString(), jungles);
                } else if (barrelPath.toString().endsWith(".jungle")) {
                    barrelJungles.put(barrelPath.toString(), new ArrayList<File>(Collections.singletonList(new File(barrelPath.toString()))));
                } else {
                    // Obtain the Jungle file from the barrel's temp project
                    File barrelDir = new File(barrelPath.toString());
                    String barrelName = barrelDir.getName();
                    // The temp directory's name starts with the barrel's file name, and it is
                    // registered for deletion at exit only after unpacking, so the extracted files
                    // are deleted as well.
                    Path tempProject = Files.createTempDirectory(barrelName);
                    Packager.unpackageApp(barrelDir, tempProject.toFile());
                    recursiveDeleteOnExit(tempProject);
                    if (tempProject.toFile().isDirectory()) {
                        File barrelContent = null;
                        ArrayList<File> jungles = new ArrayList<File>();
                        for (File f : tempProject.toFile().listFiles()) {
                            if (f.getName().equals(FILENAME_JUNGLE)) {
                                jungles.add(f);
                            }
                            if (f.getName().equals(FOLDER_CONTENT)) {
                                barrelContent = f;
                            }
                            // Once everything has been extracted, break out of the loop
                            if (!jungles.isEmpty() && barrelContent != null) {
                                break;
                            }
                        }
                        if (jungles.isEmpty()) {
                            throw new PackageException(
                                    "[" + PackagerExitCode.ERROR_INVALID_BARREL.code() +
                                    "] The Monkey Barrel jungle file could not be extracted from " + barrelName + ".");
                        }
                        if (barrelContent == null) {
                            throw new PackageException(
                                    "[" + PackagerExitCode.ERROR_INVALID_BARREL.code() +
                                    "] The Monkey Barrel content folder could not be extracted from " + barrelName + ".");
                        }
                        barrelJungles.put(barrelName, jungles);
                    } else {
                        throw new PackageException("[" + PackagerExitCode.ERROR_INVALID_BARREL.code() + "] "  +
                                barrelName + " is not a valid Monkey Barrel.");
                    }
                }
            }
        }
        return barrelJungles;
    }

    /**
     * Merges every barrel parser's referenced resources into the main parser's reference map, in
     * place, and returns that map. The map nests the module key, then the barrel key, then a set
     * of resource ids. Example: the project holds {m:{b1:{x}}} and a barrel holds
     * {m:{b1:{y},b2:{z}}}, giving {m:{b1:{x,y},b2:{z}}}.
     */
    private ResourceReferences mergeReferences() {
        DocumentParser dp = mCIQProjectContext.getProject().getDocumentParser();
        ResourceReferences projectReferences = dp.getContext().getReferencedResources();
        // Merge the resource references of all Monkey Barrels into the project's references
        for (ProjectContext barrelContext : mBarrelProjectContexts) {
            dp = barrelContext.getProject().getDocumentParser();
            ResourceReferences barrelReferences = dp.getContext().getReferencedResources();
            for (Entry<String, HashMap<String, HashSet<String>>> module : barrelReferences.getReferences().entrySet()) {
                HashMap<String, HashSet<String>>  barrels = module.getValue();
                for (Entry<String, HashSet<String>> b : barrels.entrySet()) {
                    if (projectReferences.getReferences().get(module.getKey()).containsKey(b.getKey())) {
                        HashSet<String> resourceIds = projectReferences.getReferences().get(module.getKey()).get(b.getKey());
                        resourceIds.addAll(b.getValue());
                    } else {
                        // A new barrel key gets a copy of the barrel's set, so later merges into
                        // the project map do not change the barrel's own set.
                        projectReferences.getReferences().get(module.getKey()).put(b.getKey(), new HashSet<String>(b.getValue()));
                    }
                }
            }
        }
        return projectReferences;
    }

    /**
     * True only when the manifest's entry class parses to a known id, resolves in the namespace to
     * a class definition, and that class has a member of the glance method name that is a
     * function; a missing class, a missing member or a non-function member gives false.
     */
    private boolean isGlanceImplemented(AppManifestFile manifestFile, Namespace namespace) {
        String entryClass = manifestFile.getEntryClass();
        NamespaceId id = NamespaceId.parse("$", entryClass);
        boolean result = false;
        if (id != NamespaceId.UNKNOWN) {
            Type type = namespace.find(id);
            if (type instanceof Classdef) {
                Classdef clazz = (Classdef)type;
                Valuedef justGlance = clazz.getMember(METHOD_GET_GLANCE_VIEW);
                if (justGlance instanceof Functiondef) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Builds the namespace from the API MIR first; if that fails, false is returned and no IR file
     * is read. Each IR file is then added with a PropertiesHandler built from that file's excluded
     * annotations, and the first failure returns false. An empty IR list returns true once the API
     * has been built.
     */
    public static boolean buildNamespace(SemanticAnalyzer semanticAnalyzer, File apiMir, List<IrFileContext> mirFiles)
            throws FileNotFoundException, IOException {
        boolean namespaceBuilt = true;
        try (InputStream stream = new FileInputStream(apiMir)) {
            namespaceBuilt = semanticAnalyzer.buildNamespace(stream);
        }
        if (namespaceBuilt) {
            for (IrFileContext ctx : mirFiles) {
                try (InputStream fileStream = new FileInputStream(ctx.getIrFile())) {
                    PropertiesHandler propertiesHandler = new PropertiesHandler(ctx.getExcludedAnnotations());
                    namespaceBuilt = semanticAnalyzer.buildNamespace(fileStream, propertiesHandler);
                    if (!namespaceBuilt) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }
}
