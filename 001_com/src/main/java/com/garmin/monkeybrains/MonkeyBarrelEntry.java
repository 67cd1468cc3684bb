/*
 * Parses barrelbuild command-line arguments with Apache Commons CLI and loads everything a barrel
 * build needs into instance fields: the API database, API debug XML, API MIR path, permission data
 * from projectInfo.xml, device definitions, and the jungle and output paths. run fixes the order.
 * Help and version requests return early. Configuration, SDK files, devices and project files are
 * then loaded, followed by the debug-log setup, type-check level and optimization options.
 * Everything is packed into a BarrelContext and handed to BarrelBuilder. Every outcome becomes an
 * ExitCode, and failures print an "ERROR: " line to the error stream, usually followed by usage.
 */
package com.garmin.monkeybrains;

import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.DebugXmlReader;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.DeviceException;
import com.garmin.connectiq.common.manifest.PermissionManager;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Logger;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.jungle.DefaultJungleGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;

/**
 * Command line entry point for Monkeybarrel.
 */
public class MonkeyBarrelEntry {
    
    /**
     * Process exit statuses. simpleMain returns getExitCode of the value run produces, and main
     * passes that integer to System.exit, so SUCCESS is 0 and the failure kinds are 1 through 4.
     */
    public enum ExitCode {
        SUCCESS(0),
        GENERAL_ERROR(1),
        INVALID_ARGUMENTS(2),
        TYPE_CHECKER_ERROR(3),
        ERROR_DEBUG_LOGGING(4);
        
        private final int mExitCode;
    
        private ExitCode(int exitCode) {
            mExitCode = exitCode;
        }
        
        public int getExitCode() {
            return mExitCode;
        }
    }
    
    /**
     * Full option set used for parsing. It also holds override-devices-json and compiler-info-xml,
     * which are added only after PUBLIC_OPTIONS has been copied from it, so the help text never
     * lists those two.
     */
    public static final Options OPTIONS;
    private static final String APP_NAME = "barrelbuild";
    
    // Options: must be single letter except where noted (double-dash used otherwise)
    private static final Options PUBLIC_OPTIONS;
    /**
     * Single-letter names are looked up with the char overloads of CommandLine.hasOption and
     * getOptionValue. They must match the short names registered in the static block below.
     */
    private static final char OPTION_API_DB = 'a';
    private static final char OPTION_API_MIR = 'b';
    private static final char OPTION_IMPORT_DBG = 'i';
    private static final char OPTION_TYPE_CHECK = 'l';
    private static final char OPTION_PROJECT_INFO_XML = 'p';
    private static final char OPTION_DEVICES_XML = 'u';
    private static final char OPTION_BUILD_WARNINGS = 'w';
    private static final char OPTION_OPTIMIZATION = 'O';
    private static final char OPTION_RELEASE = 'r';
    private static final String OPTION_OVERRIDE_DEVICES_JSON = "override-devices-json";   // Internal only
    /**
     * Long-only option despite its prefix. Its presence sets mWarnSymbolInvalid, which is passed
     * into the BarrelContext.
     */
    private static final String OPTION_WARN_SYMBOL_INVALID = "Eno-invalid-symbol";
    private static final String OPTION_NO_GEN_STYLES = "no-gen-styles";
    private static final String OPTION_BUILD_STATS = "build-stats";
    private static final String OPTION_COMPILER_INFO_XML = "compiler-info-xml";     // Internal only
    private static final char OPTION_OUTPUT_FILE = 'o';
    private static final char OPTION_JUNGLE_FILES = 'f';
    private static final char OPTION_GET_VERSION = 'v';
    private static final char OPTION_HELP = 'h';
    
    static {
        // Options registered with a null short name are long-only and are given on the command
        // line with a double dash.
        OPTIONS = new Options();
        OPTIONS.addOption(String.valueOf(OPTION_OUTPUT_FILE),
                "output",
                true,
                "Output file to create");
        OPTIONS.addOption(String.valueOf(OPTION_JUNGLE_FILES),
                "jungle-files",
                true,
                "Jungle files");
        OPTIONS.addOption(String.valueOf(OPTION_API_DB),
                "apidb",
                true,
                "API import file");
        OPTIONS.addOption(String.valueOf(OPTION_API_MIR),
                "apimir",
                true,
                "API MIR file");
        // run reads this value with Integer.parseInt, so a non-numeric value raises
        // NumberFormatException. That falls to the general catch in run and yields GENERAL_ERROR
        // rather than INVALID_ARGUMENTS.
        OPTIONS.addOption(String.valueOf(OPTION_TYPE_CHECK),
                "typecheck",
                true,
                "Type check [0=off, 1=gradual, 2=informative, 3=strict]");
        OPTIONS.addOption(String.valueOf(OPTION_IMPORT_DBG),
                "import-dbg",
                true,
                "Import api.debug.xml");
        OPTIONS.addOption(String.valueOf(OPTION_BUILD_WARNINGS),
                "warn",
                false,
                "Show compiler warnings");
        // Takes an argument, but only its presence is checked. loadDeviceManager reports it, and
        // run then appends a deprecation warning to the build warnings.
        OPTIONS.addOption(String.valueOf(OPTION_DEVICES_XML),
                "devices",
                true,
                "devices.xml file to use when compiling (deprecated)");
        // Still honoured: loadSupplementarySdkFiles reads this value, through the literal 'p', as
        // the projectInfo.xml path.
        OPTIONS.addOption(String.valueOf(OPTION_PROJECT_INFO_XML),
                "project-info",
                true,
                "projectInfo.xml file to use when compiling (deprecated)");
        OPTIONS.addOption(String.valueOf(OPTION_GET_VERSION),
                "version",
                false,
                "Prints the compiler version");
        OPTIONS.addOption(String.valueOf(OPTION_HELP),
                "help",
                false,
                "Prints help information");
        OPTIONS.addOption(null,
                OPTION_WARN_SYMBOL_INVALID,
                false,
                "Do not error when a symbol is found to be invalid");
        // The three debug-log options are never read in this class; the whole CommandLine is
        // handed to Logger.loadDebugLogConfiguration.
        OPTIONS.addOption(null,
                "debug-log-level",
                true,
                "Debug logging verbosity [0=errors, 1=basic, 2=intermediate, 3=verbose]");
        OPTIONS.addOption(null,
                "debug-log-output",
                true,
                "Output log zip file");
        OPTIONS.addOption(null,
                "debug-log-device",
                true,
                "Target device for which debug logging is enabled");
        // The raw string, such as a level digit or the p/z letters, is passed unparsed to
        // Optimizer.parseConfiguration.
        OPTIONS.addOption(String.valueOf(OPTION_OPTIMIZATION),
                "optimization",
                true,
                "Optimization level [0=none, 1=basic, 2=fast optimizations, 3=slow optimizations] "
                + "[p=optimize performance, z=optimize code space]");
        OPTIONS.addOption(String.valueOf(OPTION_RELEASE), 
                "release", 
                false, 
                "Strip debug information");
        OPTIONS.addOption(null,
                OPTION_NO_GEN_STYLES, 
                false, 
                "Do not generate Rez.Styles module");
        // Declared with an argument, but run only tests whether the option is present.
        OPTIONS.addOption(null,
                OPTION_BUILD_STATS, 
                true, 
                "Print build stats [0=basic]");
        // Snapshot of the public options, taken before the internal ones are added.
        // printHelpMessage formats only this set.
        PUBLIC_OPTIONS = new Options();
        for (Option opt : OPTIONS.getOptions()) {
            PUBLIC_OPTIONS.addOption(opt);
        }
        OPTIONS.addOption(null, 
                OPTION_OVERRIDE_DEVICES_JSON, 
                true, 
                "Override the root configuration folder of device JSON files");
        OPTIONS.addOption(null, 
                OPTION_COMPILER_INFO_XML, 
                true, 
                "compilerInfo.xml file to use when compiling");
    }

    /**
     * Entry point for barrelbuild.
     */
    public static int simpleMain(String[] args, PrintStream out, PrintStream err) {
        // Passes null for the native keyword flag, and the constructor stores that into the static
        // Monkeybrains field.
        final MonkeyBarrelEntry monkeyBarrel = new MonkeyBarrelEntry(args, out, err, null);
        return monkeyBarrel.run().getExitCode();
    }
    
    /**
     * Entry point for barrelbuild with native keyword flag.
     */
    public static int simpleMain(String[] args, PrintStream out, PrintStream err, Boolean supportsNativeKeyword) {
        final MonkeyBarrelEntry monkeyBarrel = new MonkeyBarrelEntry(args, out, err, supportsNativeKeyword);
        return monkeyBarrel.run().getExitCode();
    }

    /**
     * Exits the JVM with the ExitCode integer, so callers that must keep running should use
     * simpleMain instead.
     */
    public static void main(String[] args) {
        final int exitCode = simpleMain(args, System.out, System.err);
        System.exit(exitCode);
    }

    private final String[] mArgs;
    private final PrintStream mOutStream;
    private final PrintStream mErrorStream;
    
    /**
     * Set from -w and consulted only by printWarnings. Errors are printed regardless of it.
     */
    private boolean mPrintBuildWarnings;
    /**
     * Set from --Eno-invalid-symbol and forwarded through the BarrelContext.
     */
    private boolean mWarnSymbolInvalid;

    /**
     * Parsed from api.db in loadSupplementarySdkFiles. A parse failure aborts the run with
     * INVALID_ARGUMENTS.
     */
    private ApiDb mApiDb;
    private DebugXml mApiDebugXml;
    /**
     * Only the path is stored; the file is checked to exist but is not read here.
     */
    private File mApiMir;
    private PermissionManager mPermissionManager;
    /**
     * Either the internal override folder or Monkeybrains.getDevicesRootFolder, and it is also
     * passed into the BarrelContext.
     */
    private File mDevicesJsonFolder;
    private File mBarrelOutputFile;
    /**
     * SDK default.jungle path. It is assigned only when an SDK path is found; otherwise it keeps
     * its null default and buildABarrel receives null.
     */
    private File mDefaultJungle;
    /**
     * Filled by loadProjectFiles from -f. It is never empty once that method returns normally.
     */
    private List<File> mJungleFiles;
    private DeviceManager mDeviceManager;
    /**
     * Assigned only by parseCompilerVersion. That runs for -v or when debug logging is configured,
     * so otherwise the BarrelContext receives null.
     */
    private ConnectIQVersion mCompilerVersion;

    /**
     * Only stores arguments. It writes the native keyword flag into static Monkeybrains state,
     * which is shared by every instance in the JVM.
     */
    private MonkeyBarrelEntry(String[] args, PrintStream outStream, PrintStream errorStream, Boolean supportsNativeKeyword) {
        mArgs = args;
        mOutStream = outStream;
        mErrorStream = errorStream;
        mCompilerVersion = null;
        Monkeybrains.mSupportsNativeKeyword = supportsNativeKeyword;
    }

    /**
     * Runs one build. loadProjectFiles must come before the logger setup because that call
     * dereferences mBarrelOutputFile to find the log directory. Any ParseException or
     * ParameterException from the loaders maps to INVALID_ARGUMENTS, and other exceptions map to
     * GENERAL_ERROR.
     */
    private ExitCode run() {
        try {

            // Parse arguments
            
            DefaultParser parser = new DefaultParser();
            // Throws ParseException for an unknown option or a missing required argument, which is
            // caught below as INVALID_ARGUMENTS.
            CommandLine cmdLine = parser.parse(OPTIONS, mArgs);
            
            // Check for -h (show usage)
            
            if (cmdLine.hasOption(OPTION_HELP)) {
                // Help is tested before version, so "-h -v" prints only the help and returns
                // SUCCESS without reading compilerInfo.xml.
                printHelpMessage();
                return ExitCode.SUCCESS;
            }
            
            // Check for -v (show version)
            
            if (cmdLine.hasOption(OPTION_GET_VERSION)) {
                return loadCompilerVersion(cmdLine);
            }
            
            // Load configuration
            
            loadCompilerConfiguration(cmdLine);
            // The SDK files are loaded before devices and project files, so a missing api.db is
            // reported even when -o or -f is also missing.
            loadSupplementarySdkFiles(cmdLine);
            // True when -u was given; it is consumed later when the build warnings are collected.
            final boolean generateDevicesXmlWarning = loadDeviceManager(cmdLine);
            loadProjectFiles(cmdLine);
            
            // Load debug logging configuration; logging also needs the compiler version
            
            final Logger.LoggerConfiguration logConfig = Logger.loadDebugLogConfiguration(cmdLine, mDeviceManager, mBarrelOutputFile.getCanonicalFile().getParentFile());
            
            // A non-null logging configuration requires the compiler version. A failure to read
            // compilerInfo.xml then aborts with that error code before any build starts.
            if (logConfig != null) {
                final ExitCode versionResult = parseCompilerVersion(cmdLine);
                if (versionResult != ExitCode.SUCCESS) {
                    return versionResult;
                }
            }
            
            // Up to the type checker:
            
            Compiler2.TypeCheckLevel typeCheck = Compiler2.TypeCheckLevel.INVALID;
            
            // Without -l the level stays INVALID and is passed on unchanged. With -l, a number
            // that maps to INVALID is rejected as a ParameterException, which becomes
            // INVALID_ARGUMENTS.
            if (cmdLine.hasOption(OPTION_TYPE_CHECK)) {
                typeCheck = Compiler2.TypeCheckLevel.valueOf(Integer.parseInt(cmdLine.getOptionValue(OPTION_TYPE_CHECK)));
                if (typeCheck == Compiler2.TypeCheckLevel.INVALID) {
                    throw new ParameterException("Please provide a valid Type Checker strictness level.");
                }
            }
            
            // Other options:
            
            final boolean releaseBuild = cmdLine.hasOption(OPTION_RELEASE);
            // Style generation defaults to on and is turned off only by --no-gen-styles.
            final boolean generateStyles = !cmdLine.hasOption(OPTION_NO_GEN_STYLES);
            final boolean printBuildStats = cmdLine.hasOption(OPTION_BUILD_STATS);
            Optimizer.OptimizationConfiguration optimizationConfig = null;
            // Stays null when -O is absent, and the null is forwarded in the BarrelContext.
            if (cmdLine.hasOption(OPTION_OPTIMIZATION)) {
                optimizationConfig = Optimizer.parseConfiguration(cmdLine.getOptionValue(OPTION_OPTIMIZATION));
            }

            // Build files

            final BarrelContext ctx = new BarrelContext(mApiDb,
                    mApiDebugXml,
                    mApiMir,
                    mDevicesJsonFolder,
                    mDeviceManager,
                    mPermissionManager,
                    typeCheck,
                    mWarnSymbolInvalid,
                    releaseBuild,
                    generateStyles,
                    printBuildStats,
                    optimizationConfig,
                    logConfig,
                    mCompilerVersion);

            // Perform the build
            final BarrelBuilder barrelBuilder = new BarrelBuilder(ctx);

            // A BuildException is reported with its own message. Any other exception is first
            // logged through the builder's compiler context and the log file is written, and the
            // result of that write is ignored on this path.
            try {
                barrelBuilder.buildABarrel(mDefaultJungle, mJungleFiles, mBarrelOutputFile);
            } catch (BarrelBuilder.BuildException ex) {
                // If an error is thrown by the builder, encapsulate it in the exit code
                return error(ExitCode.GENERAL_ERROR, "Barrel build failed: " + ex.getMessage(), true);
            } catch (Exception ex) {
                // If a general exception occurs, write log before reporting the error
                barrelBuilder.getCompilerContext().logException(ex);
                barrelBuilder.writeLogFile();
                return error(ExitCode.GENERAL_ERROR, "An unknown error occurred: " + ex.getMessage(), true);
            }

        	// Collect errors and warnings from the builder
            final List<com.garmin.monkeybrains.compiler2.errors.Error> buildErrors = barrelBuilder.getErrors(); 
            // The deprecation warning below is added to this same list, so it is printed together
            // with the builder's warnings.
            final List<Warning> buildWarnings = barrelBuilder.getWarnings();

            // Add a warning if the -u option was used
            
            if (generateDevicesXmlWarning) {
                // Added only when -u was present. It prints only when -w is on, because
                // printWarnings filters on that flag.
                final Warning warning = new Warning("The command line option -u has been deprecated and is no longer used.");
                buildWarnings.add(warning);
            }

            // Print warnings and errors to stderr

            printWarnings(buildWarnings);
            // Warnings are printed before errors, and both go to the error stream.
            printErrors(buildErrors);

            // Write and save log
            if (!barrelBuilder.writeLogFile()) {
            	// The log-writing result is checked before build errors. A failed log write
            	// therefore returns ERROR_DEBUG_LOGGING even when errors also occurred.
            	return ExitCode.ERROR_DEBUG_LOGGING;
            }

            // If there was a build error, return the exit code
            if (!buildErrors.isEmpty()) {
                // Uses the builder's own exit code and suppresses usage, because the arguments
                // themselves were valid.
                return error(barrelBuilder.getExitCode(), "Barrel build failed", false);
            }
            
            // Reached only when no build error occurred. Each entry of getBuildTimes, keyed by
            // name with a long value, is printed to the error stream.
            for (final Map.Entry<String, Long> entry : barrelBuilder.getBuildTimes().entrySet()) {
            	Monkeybrains.printBuildStats(mErrorStream, entry.getValue(), entry.getKey(), null, null);
            }

            // The success message goes to the output stream, while diagnostics and build times go
            // to the error stream.
            mOutStream.println("BUILD SUCCESSFUL");
            return ExitCode.SUCCESS;
        } catch (final ParseException | ParameterException ex) {

            // We'll print the help message as well
            return error(ExitCode.INVALID_ARGUMENTS, "Invalid arguments provided: " + ex.getMessage(), true);
        } catch (final Exception ex) {
            // Also catches NumberFormatException from a bad -l value and IOException from
            // resolving the canonical output path.
            return error(ExitCode.GENERAL_ERROR, "An unknown error occurred: " + ex.getMessage(), true);
        }
    }
    
    /**
     * Handles -v: the version is printed to the output stream only when parsing succeeded;
     * otherwise the error code is returned as is.
     */
    private ExitCode loadCompilerVersion(CommandLine cmdLine) {
        ExitCode result = parseCompilerVersion(cmdLine);
        
        if (result == ExitCode.SUCCESS) {
            mOutStream.println("Connect IQ Compiler version: " + mCompilerVersion.toString());
        }
        
        return result;
    }
    
    /**
     * Resolves compilerInfo.xml from --compiler-info-xml first, falling back to compilerInfo.xml
     * in the SDK folder. It sets mCompilerVersion as a side effect, and every failure returns
     * GENERAL_ERROR with usage printed.
     */
    private ExitCode parseCompilerVersion(CommandLine cmdLine) {
        File compilerInfoXmlFile = null;
        
        if (cmdLine.hasOption(OPTION_COMPILER_INFO_XML)) {
            compilerInfoXmlFile = new File(cmdLine.getOptionValue(OPTION_COMPILER_INFO_XML));
        } else {
            final File sdkPath = Monkeybrains.getSdkPath();
            if (sdkPath != null) {
                compilerInfoXmlFile = new File(sdkPath.getAbsolutePath() + File.separator + "compilerInfo.xml");
            }
        }
        
        // Null only when the option is absent and no SDK path is known.
        if (compilerInfoXmlFile == null) {
            final String message = "Unable to load compilerInfo.xml.";
            return error(ExitCode.GENERAL_ERROR, message, true);
        } else if (!compilerInfoXmlFile.exists()) {
        	final String message = String.format("Unable to load compilerInfo.xml: %s", compilerInfoXmlFile.getAbsolutePath());
        	return error(ExitCode.GENERAL_ERROR, message, true);
        }

        // Load compiler info file
        try (InputStream compilerInfoXml = FileUtils.openInputStream(compilerInfoXmlFile)) {
            if (compilerInfoXml != null) {
                try {
                    // compilerInfo file must have a valid format
                    mCompilerVersion = CompilerInfo.getInstance(compilerInfoXml).getVersion();
                } catch (final Exception ex) {
                    // Failures while parsing the file carry the "compiler version" message, while
                    // failures while opening it fall to the outer catch with the
                    // "compilerInfo.xml" message.
                    final String message = String.format("Unable to load compiler version: %s", ex.getMessage());
                    return error(ExitCode.GENERAL_ERROR, message, true);
                }
            }
        } catch (final Exception ex) {
            final String message = String.format("Unable to load compilerInfo.xml: %s", ex.getMessage());
            return error(ExitCode.GENERAL_ERROR, message, true);
        }
        
        // Covers the case where parsing succeeded but yielded no version.
        if (mCompilerVersion == null) {
            return error(ExitCode.GENERAL_ERROR, "Unable to load compiler version.", true);
        }

        return ExitCode.SUCCESS;
    }

    /**
     * Stores flags only; neither affects loading, but both are applied after the build.
     */
    private void loadCompilerConfiguration(final CommandLine cmdLine)
    {
        // Compiler config options
        mPrintBuildWarnings = cmdLine.hasOption(OPTION_BUILD_WARNINGS);
        mWarnSymbolInvalid = cmdLine.hasOption(OPTION_WARN_SYMBOL_INVALID);
    }

    /**
     * For each support file, an explicit option path takes precedence over the file of the same
     * name in the SDK folder. A file that cannot be resolved, does not exist or fails to parse
     * raises ParameterException. api.db and api.debug.xml are parsed, api.mir is only checked for
     * existence, and projectInfo.xml produces the PermissionManager.
     */
    private void loadSupplementarySdkFiles(final CommandLine cmdLine) throws ParameterException
    {
        File apiDbFile = null;
        // Read once and reused for all four default paths below.
        final File sdkPath = Monkeybrains.getSdkPath();

        if (cmdLine.hasOption(OPTION_API_DB)) {
            apiDbFile = new File(cmdLine.getOptionValue(OPTION_API_DB));
        } else if (sdkPath != null) {
            apiDbFile = new File(sdkPath.getAbsolutePath() + File.separator + "api.db");
        }

        // Null only when -a is absent and no SDK path is known.
        if (apiDbFile == null) {
            throw new ParameterException("Unable to load api.db.");
        } else if (!apiDbFile.exists()) {
            throw new ParameterException("Unable to load api.db: " + apiDbFile.getAbsolutePath());
        }

        // Load API database
        
        mApiDb = null;
        // try-with-resources closes the stream whether parsing succeeds or throws, and any parse
        // exception is rethrown as ParameterException with the same message.
        try (InputStream apiDbIs = FileUtils.openInputStream(apiDbFile)) {
            mApiDb = new ApiDb(apiDbIs);
        } catch (final Exception ex) {
            throw new ParameterException("Unable to load api.db: " + ex.getMessage());
        }

        // Load API debug XML

        File apiDebugXmlFile = null;

        if (cmdLine.hasOption(OPTION_IMPORT_DBG)) {
            apiDebugXmlFile = new File(cmdLine.getOptionValue(OPTION_IMPORT_DBG));
        } else if (sdkPath != null) {
            apiDebugXmlFile = new File(sdkPath.getAbsolutePath() + File.separator + "api.debug.xml");
        }

        if (apiDebugXmlFile == null) {
            throw new ParameterException("Unable to load api.debug.xml.");
        } else if (!apiDebugXmlFile.exists()) {
            throw new ParameterException("Unable to load api.debug.xml: " + apiDebugXmlFile.getAbsolutePath());
        }

        mApiDebugXml = null;
        try (InputStream debugXmlIs = FileUtils.openInputStream(apiDebugXmlFile)) {
            mApiDebugXml = new DebugXmlReader().readDebugXml(debugXmlIs);
        } catch (final Exception ex) {
            throw new ParameterException("Unable to load api.debug.xml: " + ex.getMessage());
        }

        // Load API MIR

        mApiMir = null;
        if (cmdLine.hasOption(OPTION_API_MIR)) {
            mApiMir = new File(cmdLine.getOptionValue(OPTION_API_MIR));
        } else if (sdkPath != null) {
            mApiMir = new File(sdkPath.getAbsolutePath() + File.separator + "api.mir");
        }

        if (mApiMir == null) {
            throw new ParameterException("Unable to load api.mir.");
        } else if (!mApiMir.exists()) {
            throw new ParameterException("Unable to load api.mir.");
        }
        
        // The PermissionManager singleton is retired before PermissionManager.instance is called
        // with this run's projectInfo.xml.
        PermissionManager.retireInstance();

        File projectInfoXmlFile = null;
        // 'p' is the same letter as OPTION_PROJECT_INFO_XML.
        if (cmdLine.hasOption('p')) {
            projectInfoXmlFile = new File(cmdLine.getOptionValue('p'));
        } else if (sdkPath != null) {
            projectInfoXmlFile = new File(sdkPath.getAbsolutePath() + File.separator + "projectInfo.xml");
        }

        if (projectInfoXmlFile == null) {
            throw new ParameterException("Unable to load projectInfo.xml.");
        } else if (!projectInfoXmlFile.exists()) {
            throw new ParameterException("Unable to load projectInfo.xml: " + projectInfoXmlFile.getAbsolutePath());
        }

        // Load project information file
        
        mPermissionManager = null;
        try (InputStream projectInfoXml = FileUtils.openInputStream(projectInfoXmlFile)) {
            if (projectInfoXml != null) {
                mPermissionManager = PermissionManager.instance(projectInfoXml);
            }
        } catch (final Exception ex) {
            throw new ParameterException("Unable to load projectInfo.xml: " + ex.getMessage());
        }
        // Guards against instance returning null without throwing.
        if (mPermissionManager == null) {
            throw new ParameterException("Unable to load app permissions.");
        }
    }

    /**
     * Loads the device definitions and makes sure default.jungle exists in the SDK folder. It
     * returns whether -u was given, so that run can add the deprecation warning later.
     */
    private boolean loadDeviceManager(final CommandLine cmdLine) throws ParameterException
    {
        final boolean generateDevicesXmlWarning = cmdLine.hasOption(OPTION_DEVICES_XML);

        // Load devices JSON folder
        
        mDevicesJsonFolder = null;
        // The internal override replaces the devices root folder that Monkeybrains supplies.
        if (cmdLine.hasOption(OPTION_OVERRIDE_DEVICES_JSON)) {
            mDevicesJsonFolder = new File(cmdLine.getOptionValue(OPTION_OVERRIDE_DEVICES_JSON));
        } else {
            mDevicesJsonFolder = Monkeybrains.getDevicesRootFolder();
        }

        try {
            // IOException and DeviceException are both rewrapped, so a bad devices folder exits
            // with INVALID_ARGUMENTS.
            mDeviceManager = Monkeybrains.loadDeviceManager(mDevicesJsonFolder);
        } catch (final IOException | DeviceException ex) {
            throw new ParameterException("Unable to load devices: " + ex.getMessage());
        }
        
        // Generate the default jungle file from the loaded devices if it doesn't exist
        
        final File sdkPath = Monkeybrains.getSdkPath();
        if (sdkPath != null) {
            mDefaultJungle = new File(sdkPath.getAbsolutePath() + File.separator + "default.jungle");
            // The generator runs only when the file is absent, so an existing default.jungle is
            // used unchanged.
            if (!mDefaultJungle.exists()) {
                try {
                     final DefaultJungleGenerator generator = new DefaultJungleGenerator(mDeviceManager,
                              sdkPath.getAbsolutePath());
                    generator.generate();
                } catch (IOException ex) {
                    throw new ParameterException("Unable to generate default.jungle: " + ex.getMessage());
                }
            }
        }
        
        return generateDevicesXmlWarning;
    }
    
    /**
     * Requires -o and -f. It validates the output path and resolves the jungle list, trying ';' as
     * the separator first and ':' second.
     */
    private void loadProjectFiles(final CommandLine cmdLine) throws ParameterException
    {
        // Get output file path

        final String outputFilePath = cmdLine.getOptionValue(OPTION_OUTPUT_FILE);
        if (outputFilePath == null) {
            throw new ParameterException("Output file argument is required");
        } 
        mBarrelOutputFile = new File(outputFilePath);

        // Make sure the output file path is valid

        try {
            // The result is discarded. The call is made only so that an unresolvable path raises
            // IOException or SecurityException here rather than later.
            mBarrelOutputFile.getCanonicalPath();
        } catch (final IOException | SecurityException ex) {
            throw new ParameterException("Invalid output file path provided: " + outputFilePath);
        }

        // Find jungle file(s)

        final String jungleFilesOptionValue = cmdLine.getOptionValue(OPTION_JUNGLE_FILES);

        // -f is mandatory; without it the run ends with INVALID_ARGUMENTS.
        if (jungleFilesOptionValue == null) {
            throw new ParameterException("Jungle file(s) argument is required");
        }

        mJungleFiles = new ArrayList<>();
        
        // Check jungle file paths with a semicolon as the path separator
        if (jungleFilesOptionValue != null) {
            // For example, "a.jungle;b.jungle" gives two files when both exist. The first missing
            // piece clears the list and is remembered for the fallback below.
            String[] splitJungleFilesOptionValue = jungleFilesOptionValue.split(";");
            String invalidFile = null;
            
            for (String jungleFilePath : splitJungleFilesOptionValue) {
                File jungleFile = new File(jungleFilePath);
                if (!jungleFile.getAbsoluteFile().exists()) {
                    invalidFile = jungleFilePath;
                    mJungleFiles.clear();
                    break;
                }
                mJungleFiles.add(jungleFile);
            }
            
            // Fall back to splitting by colon
            if (invalidFile != null) {
                // Retried with ':' for values such as "a.jungle:b.jungle". A single path with no
                // separator yields the same one piece in both passes, so a missing file fails
                // here.
                splitJungleFilesOptionValue = jungleFilesOptionValue.split(":");
                
                for (String jungleFilePath : splitJungleFilesOptionValue) {
                    File jungleFile = new File(jungleFilePath);
                    if (!jungleFile.getAbsoluteFile().exists()) {
                        // With ':' as the platform separator and no ';' in the value, the missing
                        // colon piece is reported. Otherwise the piece remembered from the
                        // semicolon pass is reported. For example, "C:\p\a.jungle;C:\p\x.jungle"
                        // with x missing first fails on "C" here but reports "C:\p\x.jungle".
                        throw new ParameterException("Provided jungle file doesn't exist: "
                                + (File.pathSeparatorChar == ':' && !jungleFilesOptionValue.contains(";") ? jungleFilePath : invalidFile));
                    }
                    mJungleFiles.add(jungleFile);
                }
            }
        }
    }

    /**
     * Renders usage for the public options into a string, strips the prefix, and reuses that text
     * as the command-line syntax of the full help. Both passes use a width of 80, and the help
     * goes to the output stream.
     */
    private void printHelpMessage() {
        final StringWriter stw = new StringWriter();
        final PrintWriter pw = new PrintWriter(stw);
        HelpFormatter help = new HelpFormatter();
        help.printUsage(pw, 80, APP_NAME, PUBLIC_OPTIONS);

        // Remove the "usage: " prefix (control of --wrap and --prefix is
        // spotty.)
        String usage = stw.toString();
        // Drops the 7 characters of the "usage: " prefix that printUsage writes.
        usage = usage.substring(7);

        final String header = null; // Leave out the leading description
        final String footer = null; // Nothing more to be said!
        final int leftPad = 0;
        final int descPad = 0;
        final boolean autoUsage = false; // We already computed that above

        // Flushed but never closed, so mOutStream stays open for later output.
        final PrintWriter out = new PrintWriter(mOutStream);
        help.printHelp(out, 80, usage, header, PUBLIC_OPTIONS, leftPad, descPad,
                footer, autoUsage);
        out.flush();
    }

    /**
     * A null message returns the code without printing anything. Otherwise the message goes to the
     * error stream with a single "ERROR: " prefix, and when printUsage is set the help follows on
     * the output stream.
     */
    private ExitCode error(ExitCode exitCode, String message, boolean printUsage) {
        if (message == null) {
            return exitCode;
        }
        // Keeps a message that already starts with the prefix from getting it twice.
        if (!message.startsWith("ERROR: ")) {
            message = "ERROR: " + message;
        }
        mErrorStream.println(message);
        
        if (printUsage) {
            printHelpMessage();
        }
        return exitCode;
    }

    /**
     * Errors are printed unconditionally, in the order the builder returned them.
     */
    private void printErrors(List<com.garmin.monkeybrains.compiler2.errors.Error> errors) {
        for (com.garmin.monkeybrains.compiler2.errors.Error e : errors) {
            e.print(mErrorStream);
        }
    }

    /**
     * Prints nothing unless -w was given, and warnings with a null message are skipped, each one
     * printing itself.
     */
    private void printWarnings(List<Warning> warnings) {
        if (mPrintBuildWarnings) {
            for (Warning w : warnings) {
                if (w.getMessage() == null) {
                    continue;
                }
                w.print(mErrorStream);
            }
        }
    }
}
