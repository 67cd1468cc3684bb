/*
 * Packages a compiler run's logged diagnostics into one zip archive, with the configured verbosity
 * level deciding which entries go in. The constructor reads the logger's verbosity level and
 * output file once. write() opens a ZipPackager on that file and calls private add* helpers in a
 * fixed order, with each helper adding one entry or folder to the shared packager. Most text
 * entries are built in memory by a PrintWriter over a ByteArrayOutputStream and handed over as
 * bytes. Checked failures from the packager and manifest writers are rethrown as
 * Logger.LogException naming the output file, and the packager is closed in a finally block.
 */
package com.garmin.monkeybrains.compiler2.logger;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.apps.AppTypeManager.AppType;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.manifest.AppManifestWriter;
import com.garmin.connectiq.common.manifest.BarrelManifestWriter;
import com.garmin.connectiq.common.manifest.ManifestException;
import com.garmin.connectiq.common.manifest.ManifestFile;
import com.garmin.connectiq.common.manifest.Permission;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.Logger;
import com.garmin.monkeybrains.compiler2.Logger.FunctiondefLogContext;
import com.garmin.monkeybrains.compiler2.Logger.LogException;
import com.garmin.monkeybrains.compiler2.Logger.VerbosityLevel;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.packager.PackageException;
import com.garmin.monkeybrains.compiler2.packager.ZipPackager;
import com.garmin.monkeybrains.compiler2.project.ProjectIrWriter;
import com.garmin.monkeybrains.jungle.StringValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * Writes Logger information to a zip file.
 * 
 */
public class LogWriter {
    
    /**
     * Indent placed before each list item in the config, error and runtime entries, so items sit
     * under their heading line.
     */
    private static final String TAB = "    ";
    
    /**
     * Entry names written at the archive root; only the manifest name is placed under the content
     * folder instead, by addManifestFile.
     */
    private static final String NAMESPACE_FILE = "namespace.mir"; //$NON-NLS-1$
    private static final String OPTIMIZER_FILE = "optimizer.mir"; //$NON-NLS-1$
    private static final String DEBUG_FILE = "debug.txt"; //$NON-NLS-1$
    private static final String CONFIG_FILE = "config.txt"; //$NON-NLS-1$
    private static final String MANIFEST_FILE = "manifest.xml"; //$NON-NLS-1$
    private static final String FUNCTION_FILE = "function.mir"; //$NON-NLS-1$
    private static final String ASSEMBLER_FILE = "assembler.txt"; //$NON-NLS-1$
    private static final String ERROR_FILE = "error.txt"; //$NON-NLS-1$
    private static final String RUNTIME_FILE = "runtime.txt"; //$NON-NLS-1$
    
    /**
     * Source of every logged artifact; write() pulls namespaces, MIRs, code text, errors and file
     * lists from it at write time, not at construction.
     */
    private final Logger mLogger;
    /**
     * Read once from the logger configuration in the constructor; write() and addErrorFile compare
     * it against fixed levels to choose what to include.
     */
    private final Logger.VerbosityLevel mVerbosityLevel;
    /**
     * Target zip path; it also appears in every failure message, and addMirFolder uses its parent
     * directory as the base for the MIR files.
     */
    private final File mOutputFile;
    
    /**
     * Constructs a LogWriter.
     * 
     * @param logger  The Logger.
     */
    public LogWriter(Logger logger) {
        mLogger = logger;
        mVerbosityLevel = logger.getConfiguration().getLogLevel();
        mOutputFile = logger.getConfiguration().getLogFile();
    }
    
    /**
     * Writes out the logged information.
     * 
     * @throws LogException if unable to write to log.
     */
    public void write() throws LogException {
        // Declared outside the try so the finally block below can close it.
        ZipPackager packager;
        try {
            // Opening the packager is kept outside the try/finally, so if creation fails there is
            // nothing to close and the failure surfaces at once as a LogException.
            packager = new ZipPackager(mOutputFile);
        } catch (PackageException ex) {
            throw new Logger.LogException(ex.getMessage(), ex);
        }
        // May be null; when it is, the config entry, the jungle file and the content folder are
        // all skipped, while every other entry is still written.
        BuildConfigContext buildConfig = mLogger.getBuildConfig();
        
        try {
            // The debug and error entries are attempted at every verbosity level; the error helper
            // filters its own sections by level and may add nothing.
            addDebugFile(packager);
            addErrorFile(packager, mLogger);
            
            // Error context, runtime messages and build configuration are written only when the
            // level is greater than ERROR.
            if (mVerbosityLevel.greaterThan(VerbosityLevel.ERROR)) {
                // Add internal error context (ERROR)
                if (!mLogger.getInternalErrors().isEmpty()) {
                    // The function context is dumped only when internal errors were recorded; the
                    // helper also returns early if that context is null.
                    addFunctiondefFile(packager, mLogger.getNamespace(), mLogger.getFunctiondefLogContext());
                }
                
                // Add runtime messages
                addRuntimeFile(packager, mLogger);
                
                // Write the config file
                if (buildConfig != null) {
                    // The config text is rendered entirely from the build configuration, which is
                    // why it needs the null check above.
                    addConfigFile(packager, buildConfig);
                }
            }
            // Intermediate dumps are written only when the level is greater than BASIC; a null
            // namespace or empty code text makes its helper skip quietly.
            if (mVerbosityLevel.greaterThan(VerbosityLevel.BASIC)) {
                // Add Namespace pre-optimizer (INTERMEDIATE)
                // Add Namespace post-optimizer (INTERMEDIATE)
                // Add MIRs (INTERMEDIATE)
                // Add Final code gen (INTERMEDIATE)
                addNamespaceFile(packager, mLogger.getNamespace(), NAMESPACE_FILE);
                // The optimized namespace goes under its own entry name, so the pre-optimizer and
                // post-optimizer dumps can sit side by side in the archive.
                addNamespaceFile(packager, mLogger.getOptimizedNamespace(), OPTIMIZER_FILE);
                // The MIR files are copied into a folder named mir, using the log file's directory
                // as their base.
                addMirFolder(packager, mLogger.getMirs());
                // Both code strings are passed; the assembler entry is written only when the
                // second, codeGen, is non-empty.
                addAssemblerFile(packager, mLogger.getCodePageGen(), mLogger.getCodeGen());
            }
            
            // Project content, barrels and generated code are added only when the level is greater
            // than INTERMEDIATE.
            if (mVerbosityLevel.greaterThan(VerbosityLevel.INTERMEDIATE)) {
                // Add Content folder (CONTENT) [Source, Resource, and Manifest]
                // Add barrels folder (ALL)      [all barrel content]
                // Add Generated Pre-processor and link generated (ALL)
                    // (Distinguished by code page generation sections, if applicable)
                if (buildConfig != null) {
                    // The jungle and content steps both need the project path and app type from
                    // the build configuration.
                    addJungleFile(packager, buildConfig);
                    addContentFolder(packager, buildConfig, mLogger.getRawResourceFiles());
                }
                // Barrel contents come straight from the logger, so they are written even when
                // there is no build configuration.
                addBarrelsFolder(packager, mLogger.getBarrelContents());
                // Generated code files go to the archive root under their bare file names.
                addGeneratedCode(packager, mLogger.getGeneratedCode());
            }
        } finally {
            // Close runs even when an add step threw. If close also fails, the LogException thrown
            // here replaces the one already in flight, as Java does with an exception thrown from
            // a finally block.
            try {
                packager.close();
            } catch (PackageException ex) {
                throw new Logger.LogException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Adds the debug file information
     * 
     * @param packager The zip packager
     * @throws LogException if unable to write to log.
     */
    private void addDebugFile(ZipPackager packager)
        throws LogException
    {
        // A single line, with no trailing newline, recording the level that governed what went
        // into this archive.
        String entryPath = DEBUG_FILE;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The PrintWriter buffers its text, so it must be closed before the bytes are taken,
            // or part of the text could be missing.
            PrintWriter printWriter = new PrintWriter(baos);
            
            printWriter.print("Debug verbosity level = " + mVerbosityLevel);

            printWriter.close();
            // The whole entry is handed over as one byte array. An IOException here or from the
            // stream close is reported with the entry name and the archive path.
            packager.addBytes(entryPath, baos.toByteArray());
            
            baos.close();
        } catch (IOException ex) {
            throw new Logger.LogException(String.format("Failure writing %s to %s.", //$NON-NLS-1$
                                                        entryPath, 
                                                        mOutputFile.getAbsolutePath()), 
                                          ex);
        }
    }
    
    /**
     * Adds the config file information
     * 
     * @param packager The zip packager
     * @param config The build configuration
     * @throws LogException if unable to write to log.
     */
    private void addConfigFile(ZipPackager packager, BuildConfigContext config)
            throws LogException
    {
        // Builds a plain-text summary of the build configuration as "Key = value" lines, followed
        // by blank-line-separated sections for file lists. Optional items are left out when they
        // are null or empty.
        String entryPath = CONFIG_FILE;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter printWriter = new PrintWriter(baos);
            
            // App type is always printed, even if it is null.
            printWriter.println("App Type = " + config.getAppType());

            // Device is optional; when it is null the line is omitted entirely rather than printed
            // empty.
            Device device = config.getDevice();
            if (device != null) {
                printWriter.println("Device = " + device.getName());
            }
            
            String partNumber = config.getPartNumber();
            // A null or empty part number is treated the same way and produces no line.
            if (partNumber != null && !partNumber.isEmpty()) {
                printWriter.println("Part Number = " + partNumber);
            }
            
            printWriter.println("Type Checker Level = " + config.getTypeCheckLevel());
            
            // Optimization types are joined with a bare comma, for example two types A and B print
            // as "Optimization Level = [A,B]"; with no types the line is left out.
            Set<Optimizer.OptimizationType> optimizationLevels = 
                    config.getOptimizationConfiguration().getAll();
            if (!optimizationLevels.isEmpty()) {
                printWriter.println("Optimization Level = [" + 
                    optimizationLevels.stream()
                                      .map(Object::toString)
                                      .collect(Collectors.joining(",")) + "]");
            }
            
            // FOREGROUND is always listed first, even though it is never in the stored scopes.
            // With no scopes the line reads [FOREGROUND]; with scopes A and B it reads
            // [FOREGROUND, A,B], since only the first separator has a space.
            if (config.getProjectScopes().isEmpty()) {
                printWriter.println("Project Scopes = [FOREGROUND]");
            } else {
                printWriter.println("Project Scopes = [FOREGROUND, " +
                        config.getProjectScopes()
                              .stream()
                              .map(Object::toString)
                              .collect(Collectors.joining(",")) + "]");
            }
            
            // Permissions are printed by their getName value, comma-joined, and the line is
            // omitted when there are none.
            if (!config.getPermissions().isEmpty()) {
                printWriter.println("Permissions = [" + 
                        config.getPermissions()
                              .stream()
                              .map(Permission::getName)
                              .collect(Collectors.joining(",")) + "]");
            }
            
            // The two boolean flags are printed as words: release or debug, and enabled or
            // disabled.
            String build = config.releaseBuild() ? "release" : "debug";
            printWriter.println("Build = " + build);
            
            String testBuild = config.testsBuild() ? "enabled" : "disabled";
            printWriter.println("Run No Evil (Unit Tests) = " + testBuild);
            
            ConnectIQVersion compilerVersion = config.getCompilerVersion();
            // A missing compiler version prints "not found", so this line is always present.
            String version = (compilerVersion == null) ? "not found" : compilerVersion.toString();
            printWriter.println("Compiler Version = " + version);

            // Starts a new section after a blank line, printed only when at least one annotation
            // is excluded.
            if (!config.getExcludedAnnotations().isEmpty()) {
                printWriter.println();
                printWriter.println("Excluded Annotations = [" + String.join(",", config.getExcludedAnnotations()) + "]");
            }
            
            // One line per barrel key. The stream already joins the values with commas, so the
            // outer String.join gets a single string and returns it unchanged; for example, key K
            // with values x and y prints "K = [x,y]".
            Map<String, HashSet<StringValue>> barrelIncludedAnnotations = config.getBarrelIncludedAnnotations();
            if (!barrelIncludedAnnotations.isEmpty()) {
                printWriter.println();
                printWriter.println("Barrel Annotations: ");
                for (Map.Entry<String, HashSet<StringValue>> entry : barrelIncludedAnnotations.entrySet()) {
                    printWriter.println(entry.getKey() + " = [" +
                        String.join(",", entry.getValue().stream()
                                                         .map(Object::toString)
                                                         .collect(Collectors.joining(","))) + "]");
                }
            }
            
            // The source, resource and barrel file sections each print a heading and then one
            // indented absolute path per file, and each is skipped when its list is empty.
            if (!config.getSourceFiles().isEmpty()) {
                printWriter.println();
                printWriter.println("Project Source Files: ");
                for (File f : config.getSourceFiles()) {
                    printWriter.println(TAB + f.getAbsolutePath());
                }
            }
            
            if (!config.getResourceFiles().isEmpty()) {
                printWriter.println();
                printWriter.println("Project Resource Files: ");
                for (File f : config.getResourceFiles()) {
                    printWriter.println(TAB + f.getAbsolutePath());
                }
            }
            
            if (!config.getBarrelFiles().isEmpty()) {
                printWriter.println();
                printWriter.println("Project Barrel Files: ");
                for (File f : config.getBarrelFiles()) {
                    printWriter.println(TAB + f.getAbsolutePath());
                }
            }
            
            // The manifest path is printed as given, not made absolute, and only when it is
            // non-null.
            String manifestPath = config.getManifestPath();
            if (manifestPath != null) {
                printWriter.println();
                printWriter.println("Project Manifest File:");
                printWriter.println(TAB + manifestPath);
            }
            
            // Only null is checked here, so an empty jungle list still prints the heading with no
            // paths under it.
            List<File> jungles = config.getJungleFiles();
            if (jungles != null) {
                printWriter.println();
                printWriter.println("Project Jungle Files:");
                for (File f : jungles) {
                    printWriter.println(TAB + f.getAbsolutePath());
                }
            }
            
            // Close flushes the buffered text into the byte stream before it is copied into the
            // archive.
            printWriter.close();
            packager.addBytes(entryPath, baos.toByteArray());
            
            baos.close();
        } catch (IOException ex) {
            throw new Logger.LogException(String.format("Failure writing %s to %s.", //$NON-NLS-1$
                                                        entryPath, 
                                                        mOutputFile.getAbsolutePath()), 
                                          ex);
        }
    }
    
    /**
     * Writes the project context.
     * 
     * @param packager The zip packager
     * @param config The project configuration information.
     * @param rawResourceFiles A list of source resource files, as passed into the resource loader.
     * @throws LogException if unable to write to log.
     */
    private void addContentFolder(ZipPackager packager, BuildConfigContext config, List<File>rawResourceFiles)
        throws LogException
    {
        // Add the manifest to the content folder.
        addManifestFile(packager, config.getAppType(), config.getManifestFile());
        
        // The manifest is written before this try, so a manifest failure is reported with its own
        // entry path rather than as a content-folder failure.
        try { 
            // The project path is passed to the packager as the base directory for the content
            // files.
            File projectDir = new File(config.getProjectPath());
            List<File> projectFiles = new ArrayList<>();
            
            // All source files, the resource files, and the raw resource files.
            ZipPackager.addAllUniqueFiles(projectFiles, config.getSourceFiles());
            // Files are merged in order: sources first, then resources, then the raw resource
            // files given to the resource loader, all through addAllUniqueFiles.
            ZipPackager.addAllUniqueFiles(projectFiles, config.getResourceFiles());
            ZipPackager.addAllUniqueFiles(projectFiles, rawResourceFiles);
            
            // All gathered project files are placed under the content folder in a single packager
            // call.
            packager.addProjectFiles(projectFiles, projectDir, "content");
        } catch (PackageException ex) {
            throw new Logger.LogException(String.format("Failure writing the content folder to %s.", //$NON-NLS-1$
                                                        mOutputFile.getAbsolutePath()), 
                                          ex);
        }
    }
    
    /**
     * Copies each barrel's files into the barrels folder, one packager call per barrel. A
     * PackageException from any barrel stops the loop and is rethrown, leaving earlier barrels
     * already added.
     */
    private void addBarrelsFolder(ZipPackager packager, Map<String, List<File>> barrelContents)
        throws LogException
    {
        try {
            for (Map.Entry<String, List<File>> barrel : barrelContents.entrySet()) {
                List<File> barrelFiles = barrel.getValue();
                // The parent of the first file is the base directory, so every barrel's file list
                // must be non-empty, or get(0) throws.
                File projectDir = barrelFiles.get(0).getParentFile(); 
                List<File> projectFiles = new ArrayList<>();
                
                ZipPackager.addAllUniqueFiles(projectFiles, barrelFiles);
                
                // A barrel with one file goes straight into barrels; one with three files goes
                // into barrels plus File.separator plus its key, so it gets its own subfolder.
                String destFolder = "barrels";
                if (barrelFiles.size() > 1) {
                    destFolder += File.separator + barrel.getKey();
                }
                
                packager.addProjectFiles(projectFiles, projectDir, destFolder);
            }
        } catch (PackageException ex) {
            throw new Logger.LogException(String.format("Failure writing the barrels folder to %s.", //$NON-NLS-1$
                                                        mOutputFile.getAbsolutePath()), 
                                          ex);
        }
    }

    /**
     * Writes the manifest file to the package.
     * 
     * @param packager The zip packager
     * @param appType The application type.
     * @param file    The manifest file.
     * @throws LogException if unable to write to log.
     */
    private void addManifestFile(ZipPackager packager, AppTypeManager.AppType appType, ManifestFile file)
        throws LogException
    {
        // Built with File.separator, so the entry name uses the host's separator character.
        String entryPath = "content" + File.separator + MANIFEST_FILE;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Barrel projects are saved with the barrel manifest writer, and every other app type
            // with the app manifest writer. Both write XML into the in-memory stream, and XML or
            // manifest errors are reported like IO errors.
            if (appType == AppTypeManager.AppType.BARREL) {
                BarrelManifestWriter writer = new BarrelManifestWriter(baos);
                writer.save(file);
            } else {
                AppManifestWriter writer = new AppManifestWriter(baos);
                writer.save(file);
            }
            packager.addBytes(entryPath, baos.toByteArray());
            
            baos.close();
        } catch (IOException | ParserConfigurationException | TransformerException | ManifestException ex) {
            throw new Logger.LogException(String.format("Failure writing %s to %s.", //$NON-NLS-1$
                                                        entryPath, 
                                                        mOutputFile.getAbsolutePath()), 
                                          ex);
        }
    }
    
    /**
     * Adds the project's jungle file, telling the packager whether to treat the project as a
     * barrel or an app.
     */
    private void addJungleFile(ZipPackager packager, BuildConfigContext config)
        throws LogException
    {
        try {
            File projectDir = new File(config.getProjectPath());
            // Only the BARREL app type maps to the BARREL package type; every other app type is
            // packaged as APP.
            ZipPackager.PackageType packageType = (config.getAppType() == AppType.BARREL) ?
                    ZipPackager.PackageType.BARREL : ZipPackager.PackageType.APP;
            // The project directory is passed as the base for the jungle file, as the content
            // folder does.
            packager.addJungleFile(config.getJungleFile(), projectDir, packageType);
        } catch (IOException | PackageException ex) {
            throw new Logger.LogException(String.format("Failure writing the jungle file to %s.", //$NON-NLS-1$
                                                        mOutputFile.getAbsolutePath()),
                                          ex);
        }
    }
    
    /**
     * Writes the mirs to the package into a folder called mir.
     * 
     * @param packager The zip packager
     * @param mirs     The mir files.
     * @throws LogException if unable to write to log.
     */
    private void addMirFolder(ZipPackager packager, List<File>mirs) 
            throws LogException 
    {
        try {
            // The MIR files are placed in the mir folder relative to the directory containing the
            // log archive.
            File projectDir = mOutputFile.getParentFile();
            packager.addProjectFiles(mirs, projectDir, "mir");
        } catch (PackageException ex) {
            throw new Logger.LogException(String.format("Failure writing the mir folder to %s.", //$NON-NLS-1$
                                                        mOutputFile.getAbsolutePath()), 
                                          ex);
        }
    }
    
    /**
     * Writes the generated code files to the package.
     * 
     * @param packager The zip packager
     * @param generatedCodeFiles Generated code files.
     * @throws LogException if unable to write to log.
     */
    private void addGeneratedCode(ZipPackager packager, List<File> generatedCodeFiles)
            throws LogException
    {
        // Each file is added at the root under its name alone. The loop stops at the first
        // failure, and files added before it stay in the archive.
        for (File file : generatedCodeFiles) {
            try {
                packager.addFile(file.getName(), file);
            } catch (IOException ex) {
                throw new Logger.LogException(String.format("Failure writing the file '%s' to %s.", //$NON-NLS-1$
                                                            file.getName(),
                                                            mOutputFile.getAbsolutePath()), 
                                              ex);
            }
        }
    }
    
    /**
     * Writes the functiondef context to the package.
     * 
     * @param packager The zip packager
     * @param namespace The namespace.
     * @param functiondefCtx The functiondef context.
     * @throws LogException if unable to write to log.
     */
    private void addFunctiondefFile(ZipPackager packager, Namespace namespace,
                                    FunctiondefLogContext functiondefCtx)
        throws LogException
    {
        // With no function context there is nothing to print and no entry is written.
        if (functiondefCtx == null) {
            return;
        }
        
        String entryPath = FUNCTION_FILE;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter irWriter = new PrintWriter(baos);
            
            // The writer is built over the whole namespace but prints only the given function
            // context, which places that context within the namespace.
            ProjectIrWriter writer = new ProjectIrWriter(namespace);
            
            writer.print(functiondefCtx, irWriter);
            irWriter.close();
            packager.addBytes(entryPath, baos.toByteArray());
            
            baos.close();
        } catch (IOException ex) {
            throw new Logger.LogException(String.format("Failure writing %s to %s.", //$NON-NLS-1$
                                                        entryPath, 
                                                        mOutputFile.getAbsolutePath()), 
                                          ex);
        }
    }
    
    /**
     * Writes a namespace MIR file to the package.
     * 
     * @param packager The zip packager
     * @param namespace The namespace to write
     * @param entryPath The name (path) of the file within the package.
     * @throws LogException if unable to write to log.
     */
    private void addNamespaceFile(ZipPackager packager, Namespace namespace, String entryPath)
        throws LogException
    {
        // A null namespace, for example when the optimizer never produced one, leaves that entry
        // out of the archive.
        if (namespace == null) {
            return;
        }
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter irWriter = new PrintWriter(baos);
            
            ProjectIrWriter writer = new ProjectIrWriter(namespace);
            
            // Prints the entire namespace IR through the wrapping PrintWriter.
            writer.print(irWriter);
            irWriter.close();
            packager.addBytes(entryPath, baos.toByteArray());
            
            baos.close();
        } catch (IOException ex) {
            throw new Logger.LogException(String.format("Failure writing %s to %s.", //$NON-NLS-1$
                                                        entryPath, 
                                                        mOutputFile.getAbsolutePath()), 
                                          ex);
        }
    }
    
    /**
     * Writes the assembler file to the package.
     * 
     * @param packager The zip packager
     * @param codePageGen The code page-processed assembler code. (Optional)
     * @param codeGen The code gen-processed assembler code. (Optional)
     * @throws LogException if unable to write to log.
     */
    private void addAssemblerFile(ZipPackager packager,
                                  String codePageGen,
                                  String codeGen)
        throws LogException
    {
        // codeGen is required and codePageGen is optional; without codeGen no assembler entry is
        // written at all.
        if (codeGen == null || codeGen.isEmpty()) {
            return;
        }
        
        String entryPath = ASSEMBLER_FILE;
        String title = "Generated assembler input";
        // Non-empty page-processed code switches the entry to the two-section layout below.
        boolean hasCodePages = codePageGen != null && !codePageGen.isEmpty();
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter printWriter = new PrintWriter(baos);
            
            // The processed text comes first and the unprocessed text second, each under its own
            // heading and separated by a blank line. Without page code, one heading is followed by
            // codeGen alone.
            if (hasCodePages) {
                printWriter.println(String.format("%s (extended code section processed):", title));
                printWriter.print(codePageGen);
                printWriter.println();
                printWriter.println(String.format("%s (extended code section unprocessed):", title));
                printWriter.print(codeGen);
            } else {
                printWriter.println(String.format("%s:", title));
                printWriter.print(codeGen);
            }

            printWriter.close();
            // The constant here is the same value held in entryPath.
            packager.addBytes(ASSEMBLER_FILE, baos.toByteArray());
            
            baos.close();
        } catch (IOException ex) {
            throw new Logger.LogException(String.format("Failure writing %s to %s.", //$NON-NLS-1$
                                                        ASSEMBLER_FILE, 
                                                        mOutputFile.getAbsolutePath()), 
                                          ex);
        }
    }
    
    /**
     * Writes the error file to the package.
     * 
     * @param packager The zip packager
     * @param logger The logger.
     * @throws LogException if unable to write to log.
     */
    private void addErrorFile(ZipPackager packager, Logger logger)
        throws LogException
    {
        String entryPath = ERROR_FILE;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter printWriter = new PrintWriter(baos);

            // Internal compiler exceptions are written at every verbosity level, each as an
            // indented message, an indent-only line, and then its full stack trace.
            List<CompilerException> internalErrors = logger.getInternalErrors();
            if (!internalErrors.isEmpty()) {
                printWriter.println("Compiler internal exceptions: " + internalErrors.size());
                for (CompilerException ex : internalErrors) {
                    printWriter.println(TAB + ex.getMessage());
                    printWriter.println(TAB);
                    ex.printStackTrace(printWriter);
                }
            }

            // Ordinary exceptions, compiler errors and warnings are added only when the level is
            // greater than ERROR.
            List<Exception> exceptions = logger.getExceptions();
            if (!exceptions.isEmpty() &&
                mVerbosityLevel.greaterThan(VerbosityLevel.ERROR)) {
                
                printWriter.println("Exceptions: " + exceptions.size());
                for (Exception ex : exceptions) {
                    printWriter.println(TAB + ex.getMessage());
                    printWriter.println(TAB);
                    ex.printStackTrace(printWriter);
                }
            }

            List<Error> errors = logger.getErrors();
            if (!errors.isEmpty() &&
                mVerbosityLevel.greaterThan(VerbosityLevel.ERROR)) {
                
                printWriter.println("Compiler Errors: " + errors.size());
                for (Error e : errors) {
                    printWriter.println(TAB + e.toString());
                }
            }

            List<Warning> warnings = logger.getWarnings();
            if (!warnings.isEmpty() &&
                mVerbosityLevel.greaterThan(VerbosityLevel.ERROR)) {

                printWriter.println("Compiler Warnings: " + warnings.size());
                for (Warning w : warnings) {
                    printWriter.println(TAB + w.toString());
                }
            }
            
            printWriter.close();
            // The size is checked after close has flushed the writer. No entry is added when
            // nothing was written, for example at ERROR level with only warnings logged.
            if (baos.size() > 0) {
                packager.addBytes(entryPath, baos.toByteArray());
            }
            
            baos.close();
        } catch (IOException ex) {
            throw new Logger.LogException(String.format("Failure writing %s to %s.", //$NON-NLS-1$
                                                        entryPath, 
                                                        mOutputFile.getAbsolutePath()), 
                                          ex);
        }
    }
    
    /**
     * Writes the runtime messages file to the package.
     * 
     * @param packager The zip packager
     * @param logger The logger.
     * @throws LogException if unable to write to log.
     */
    private void addRuntimeFile(ZipPackager packager, Logger logger)
        throws LogException
    {
        List<String> messages = logger.getMessages();
        // No messages means no runtime entry at all, at any level.
        if (messages.isEmpty()) {
            return;
        }
        
        String entryPath = RUNTIME_FILE;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter printWriter = new PrintWriter(baos);
            
            // write() calls this only when the level is greater than ERROR, so there this check
            // always passes and the heading plus indented messages are written.
            if (!messages.isEmpty() &&
                mVerbosityLevel.greaterThan(VerbosityLevel.ERROR)) {
                
                printWriter.println("Compiler runtime messages:");
                for (String m : messages) {
                    printWriter.println(TAB + m);
                }
            }
            printWriter.close();
            // The entry is added after the writer is closed, so every buffered message line is
            // included.
            packager.addBytes(entryPath, baos.toByteArray());
            
            baos.close();
        } catch (IOException ex) {
            throw new Logger.LogException(String.format("Failure writing %s to %s.", //$NON-NLS-1$
                                                        entryPath, 
                                                        mOutputFile.getAbsolutePath()), 
                                          ex);
        }
    }
}
