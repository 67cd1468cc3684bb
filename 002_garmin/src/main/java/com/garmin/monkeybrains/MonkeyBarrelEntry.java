/*
 * Command-line barrel builder: run() parses the arguments with Apache Commons CLI, then loads SDK
 * data files, device definitions and project paths into instance fields, in an order where later
 * steps read what earlier ones set (the logger needs the device manager and the output file's
 * folder). These fields and the parsed flags are packed into a BarrelContext, and BarrelBuilder
 * does the actual build. Every outcome, including failures, becomes an ExitCode rather than an
 * exception escaping. main() passes that code to System.exit, while simpleMain() returns it so a
 * host build system can keep running.
 */
package com.garmin.monkeybrains;

import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.DebugXmlReader;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.DeviceException;
import com.garmin.connectiq.common.manifest.ActivityFilterManager;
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
 * Command line entry point that builds a barrel from one or more jungle files
 */
public class MonkeyBarrelEntry {

    /**
     * Process exit statuses; callers such as build scripts see only the integer from
     * getExitCode(), so reordering constants is harmless but changing the numbers changes the
     * external contract.
     */
    public enum ExitCode {
        SUCCESS(0),
        GENERAL_ERROR(1),
        INVALID_ARGUMENTS(2),
        TYPE_CHECKER_ERROR(3),
        ERROR_DEBUG_LOGGING(4)
        ;

        private final int mExitCode;
        ExitCode(int code) { mExitCode = code; }

        public int getExitCode() {
            return mExitCode;
        }
    }

    /**
     * Every recognised option, including the hidden internal ones, is used for parsing so that
     * those internal flags are still accepted on the command line.
     */
    public static final Options OPTIONS;

    /**
     * Program name shown in the usage line of the help text.
     */
    private static final String APP_NAME = "barrelbuild";

    // @formatter:off
    private static final Options PUBLIC_OPTIONS;
    /**
     * Single-character short names; they are turned into strings with String.valueOf when
     * registered, and the char is passed straight to hasOption when queried.
     */
    private static final char OPTION_API_DB           = 'a';
    private static final char OPTION_API_MIR          = 'b';
    private static final char OPTION_IMPORT_DBG       = 'i';
    private static final char OPTION_TYPE_CHECK       = 'l';
    private static final char OPTION_PROJECT_INFO_XML = 'p';
    private static final char OPTION_DEVICES_XML      = 'u';
    private static final char OPTION_BUILD_WARNINGS   = 'w';
    private static final char OPTION_OPTIMIZATION     = 'O';
    private static final char OPTION_RELEASE          = 'r';

    /**
     * Options that exist only in long form, looked up by this long name since they have no short
     * letter.
     */
    private static final String OPTION_OVERRIDE_DEVICES_JSON = "override-devices-json";
    private static final String OPTION_WARN_SYMBOL_INVALID = "Eno-invalid-symbol";
    private static final String OPTION_NO_GEN_STYLES       = "no-gen-styles";
    private static final String OPTION_BUILD_STATS = "build-stats";
    private static final String OPTION_COMPILER_INFO_XML     = "compiler-info-xml";
        
    // @formatter:on

    private static final char OPTION_OUTPUT_FILE = 'o';
    /**
     * Holds one or more jungle paths in a single argument, separated by ';' or ':' (see
     * loadProjectFiles).
     */
    private static final char OPTION_JUNGLE_FILES = 'f';
    private static final char OPTION_GET_VERSION = 'v';
    private static final char OPTION_HELP = 'h';

    static {
        // Registers the public options; everything added in this block is later copied into
        // PUBLIC_OPTIONS and so appears in the help output.
        OPTIONS = new Options();
        // @formatter:off
        OPTIONS.addOption(String.valueOf(OPTION_OUTPUT_FILE),        "output",       true,  "Output file to create");
        OPTIONS.addOption(String.valueOf(OPTION_JUNGLE_FILES),       "jungle-files", true,  "Jungle files");    
        OPTIONS.addOption(String.valueOf(OPTION_API_DB),             "apidb",        true,  "API import file");
        OPTIONS.addOption(String.valueOf(OPTION_API_MIR),            "apimir",       true,  "API MIR file");
        // The numeric value is turned into a TypeCheckLevel in run(); a non-numeric value fails in
        // Integer.parseInt there.
        OPTIONS.addOption(String.valueOf(OPTION_TYPE_CHECK),         "typecheck",    true,  "Type check "
                + "[0=off, 1=gradual, 2=informative, 3=strict]");
        OPTIONS.addOption(String.valueOf(OPTION_IMPORT_DBG),         "import-dbg",   true,  "Import api.debug.xml");
        OPTIONS.addOption(String.valueOf(OPTION_BUILD_WARNINGS),     "warn",         false, "Show compiler warnings");
        OPTIONS.addOption(String.valueOf(OPTION_DEVICES_XML),        "devices",      true,  "devices.xml file to use " +
                "when compiling (deprecated)");
        OPTIONS.addOption(String.valueOf(OPTION_PROJECT_INFO_XML),   "project-info", true,  "projectInfo.xml file to use"
                + " when compiling (deprecated)");
        OPTIONS.addOption(String.valueOf(OPTION_GET_VERSION),        "version",      false, "Prints the compiler version");
        OPTIONS.addOption(String.valueOf(OPTION_HELP),               "help",         false, "Prints help information");
        // Registered with a literal string equal to OPTION_WARN_SYMBOL_INVALID, which
        // loadCompilerConfiguration later queries, so the two must stay identical.
        OPTIONS.addOption(null,                                      "Eno-invalid-symbol", false, "Do not error when a "
                + "symbol is found to be invalid");

        // Debug logger options
        OPTIONS.addOption(null, "debug-log-level", true, "Debug logging verbosity [0=errors, 1=basic, 2=intermediate, 3=verbose]");
        OPTIONS.addOption(null, "debug-log-output", true, "Output log zip file");
        OPTIONS.addOption(null, "debug-log-device", true, "Target device for which debug logging is enabled");

        // Optimization options
        OPTIONS.addOption(String.valueOf(OPTION_OPTIMIZATION),       "optimization", true, "Optimization level [0=none, 1=basic, 2=fast optimizations, 3=slow optimizations]"
                + " [p=optimize performance, z=optimize code space]");
        OPTIONS.addOption(String.valueOf(OPTION_RELEASE), "release", false, "Strip debug information");
        OPTIONS.addOption(null, OPTION_NO_GEN_STYLES, false, "Do not generate Rez.Styles module");
        // Takes an argument, but run() only checks that the option is present, so any value
        // enables stats.
        OPTIONS.addOption(null, OPTION_BUILD_STATS, true, "Print build stats [0=basic]");
    }

    // @formatter:on

    static {
        // Java runs static initialisers in textual order, so this copy sees exactly the options
        // from the earlier block; the two options added below go only into OPTIONS and are
        // therefore accepted but never listed by printHelpMessage.
        PUBLIC_OPTIONS = new Options();
        for (final Option opt : OPTIONS.getOptions()) {
            PUBLIC_OPTIONS.addOption(opt);
        }

        // Internal options (hidden from the public help options)
        OPTIONS.addOption(null, OPTION_OVERRIDE_DEVICES_JSON, true, "Override the root configuration "
                + "folder of device JSON files");
        // Lets parseCompilerVersion read a compilerInfo.xml from an explicit path instead of the
        // SDK folder.
        OPTIONS.addOption(null, OPTION_COMPILER_INFO_XML, true, "compilerInfo.xml file to use when "
                + "compiling");
    }

    /**
     * The raw arguments and output streams are fixed at construction; all other state is filled in
     * by the load methods during run().
     */
    private final String[] mArgs;
    private final PrintStream mOutStream;
    private final PrintStream mErrorStream;

    // Information loaded from command line arguments and environment
    private boolean mPrintBuildWarnings;
    /**
     * Set from the Eno-invalid-symbol flag and handed to BarrelContext unchanged.
     */
    private boolean mWarnSymbolInvalid;
    private ApiDb mApiDb;
    private DebugXml mApiDebugXml;
    private File mApiMir;
    private PermissionManager mPermissionManager;
    private ActivityFilterManager mActivityFilterManager;
    /**
     * Either the override folder or the default devices root; also passed on to BarrelContext
     * after the device manager is loaded from it.
     */
    private File mDevicesJsonFolder;
    private File mBarrelOutputFile;
    /**
     * Stays null when no SDK path is known; run() still passes it to buildABarrel in that case.
     */
    private File mDefaultJungle;
    /**
     * Filled by loadProjectFiles in the order the paths appear in the argument.
     */
    private List<File> mJungleFiles;
    private DeviceManager mDeviceManager;
    /**
     * Only set when --version is requested or debug logging is enabled; otherwise it stays null
     * and BarrelContext receives null.
     */
    private ConnectIQVersion mCompilerVersion;

    /**
     * System.exit ends the JVM, so embedding code should call simpleMain instead.
     */
    public static void main(final String[] args) {
        final int exitCode = simpleMain(args, System.out, System.err);
        System.exit(exitCode);
    }

    /**
     * The simplest way to invoke the monkey barrel builder. Useful for integrating into build systems.
     * @param args The command line arguments
     * @param out The output stream to send status messages
     * @param err The error stream to send errors
     * @return The exit code of the build (see values in {@link ExitCode})
     */
    public static int simpleMain(final String[] args, final PrintStream out, final PrintStream err) {
        // A fresh instance per call keeps the loaded fields from leaking between builds; the
        // manager singletons are reset separately in loadSupplementarySdkFiles.
        final MonkeyBarrelEntry monkeyBarrel = new MonkeyBarrelEntry(args, out, err);
        return monkeyBarrel.run().getExitCode();
    }

    /**
     * The constructor only stores the inputs; no files are read until run().
     */
    private MonkeyBarrelEntry(final String[] args, final PrintStream outStream, final PrintStream errorStream) {
        mArgs = args;
        mOutStream = outStream;
        mErrorStream = errorStream;
        mCompilerVersion = null;
    }

    /**
     * Any exception is converted to an ExitCode, so callers never see a throw; argument problems
     * print the usage text, while other failures print only the message.
     */
    private ExitCode run() {
        try {
            // Parse the command line arguments
            final DefaultParser parser = new DefaultParser();
            // Parsing against OPTIONS, not PUBLIC_OPTIONS, is what lets the hidden internal
            // options through; an unknown option raises ParseException, which maps to
            // INVALID_ARGUMENTS.
            final CommandLine cmdLine = parser.parse(OPTIONS, mArgs);
            Monkeybrains.validateCommandLineOptions(OPTIONS, cmdLine);

            // Load information used by the builder
            if (cmdLine.hasOption(OPTION_HELP)) {
                // Help takes priority over every other option, so no SDK files are needed to print
                // it.
                printHelpMessage();
                return ExitCode.SUCCESS;
            } else if (cmdLine.hasOption(OPTION_GET_VERSION)) {
                // --version needs only compilerInfo.xml, so it returns before any SDK file, device
                // or project loading.
                return loadCompilerVersion(cmdLine);
            }

            // Must run before loadProjectFiles because loadProjectFiles sets mBarrelOutputFile,
            // which the logger below reads, and loadDeviceManager sets mDeviceManager; these three
            // calls fill every field the BarrelContext constructor reads.
            loadCompilerConfiguration(cmdLine);
            loadSupplementarySdkFiles(cmdLine);
            // The returned flag records only that the deprecated -u was given; it becomes a
            // warning after the build.
            final boolean generateDevicesXmlWarning = loadDeviceManager(cmdLine);

            // Get the output and jungle files
            loadProjectFiles(cmdLine);

            // Get debug logger configuration
            final Logger.LoggerConfiguration logConfig = Logger.loadDebugLogConfiguration(cmdLine, mDeviceManager,
                mBarrelOutputFile.getCanonicalFile().getParentFile());

            // If debug logging is enabled we need compiler version information to embed in the log file
            if (logConfig != null) {
                // The returned ExitCode is ignored; failure surfaces as a ParameterException and
                // therefore as INVALID_ARGUMENTS.
                parseCompilerVersion(cmdLine);
            }

            // Get typecheck strictness level
            Compiler2.TypeCheckLevel typeCheck = Compiler2.TypeCheckLevel.INVALID;
            if (cmdLine.hasOption(OPTION_TYPE_CHECK)) {
                // A value such as "x" throws NumberFormatException, which is not a ParseException,
                // so it falls to the outer generic catch and yields GENERAL_ERROR; a numeric value
                // that maps to INVALID is rejected as an argument error instead.
                typeCheck = Compiler2.TypeCheckLevel.valueOf(Integer.parseInt(cmdLine.getOptionValue(OPTION_TYPE_CHECK)));
                if (typeCheck == Compiler2.TypeCheckLevel.INVALID) {
                    throw new ParameterException("Please provide a valid Type Checker strictness level.");
                }
            }

            // Get release build mode
            final boolean releaseBuild = cmdLine.hasOption(OPTION_RELEASE);

            // Styles are generated unless explicitly disabled, the reverse of the other flags
            // here.
            final boolean generateStyles = !cmdLine.hasOption(OPTION_NO_GEN_STYLES);

            // Get whether or not build stats should be printed
            final boolean printBuildStats = cmdLine.hasOption(OPTION_BUILD_STATS);

            // Parse optimization options
            Optimizer.OptimizationConfiguration optimizationConfig = null;
            if (cmdLine.hasOption(OPTION_OPTIMIZATION)) {
                // Left null when -O is absent, and BarrelContext receives that null.
                optimizationConfig = Optimizer.parseConfiguration(cmdLine.getOptionValue(OPTION_OPTIMIZATION));
            }

            // Set the compiler context's information from the command line arguments
            final BarrelContext ctx = new BarrelContext(mApiDb, mApiDebugXml, mApiMir, mDevicesJsonFolder,
                    mDeviceManager, mPermissionManager, mActivityFilterManager, typeCheck, mWarnSymbolInvalid,
                    releaseBuild, generateStyles, printBuildStats, optimizationConfig, logConfig, mCompilerVersion);

            // Build the barrel
            final BarrelBuilder barrelBuilder = new BarrelBuilder(ctx);
            // This inner try separates build failures from argument failures: both paths below
            // return GENERAL_ERROR without usage text.
            try {
                barrelBuilder.buildABarrel(mDefaultJungle, mJungleFiles, mBarrelOutputFile);
            } catch (final BarrelBuilder.BuildException ex) {
                // Exit the build process immediately
                return error(ExitCode.GENERAL_ERROR, "Barrel build failed: " + ex.getMessage(), false);
            } catch (final Exception ex) {
                // Unexpected exception, log and exit
                barrelBuilder.getCompilerContext().logException(ex);

                // The log is written even on an unexpected exception, after logging that
                // exception, so the failure is captured; the boolean result is not checked on this
                // path.
                barrelBuilder.writeLogFile();

                return error(ExitCode.GENERAL_ERROR, "An unknown error occurred: " + ex.getMessage(), false);
            }
            // Errors and warnings are collected by the builder rather than thrown, so a build can
            // finish with errors still listed here.
            final List<com.garmin.monkeybrains.compiler2.errors.Error> buildErrors = barrelBuilder.getErrors();
            final List<Warning> buildWarnings = barrelBuilder.getWarnings();

            // The deprecation notice is appended to the list returned by getWarnings, so it is
            // printed only when -w is also given.
            if (generateDevicesXmlWarning) {
                final Warning warning = new Warning("The command line option -u has been deprecated and is no longer used.");
                buildWarnings.add(warning);
            }

            // Display build information
            printWarnings(buildWarnings);
            // Warnings print before errors, both to the error stream.
            printErrors(buildErrors);

            // Write debug logging
            if (!barrelBuilder.writeLogFile()) {
                // A log-writing failure takes precedence over build errors: the build errors are
                // printed but the result is ERROR_DEBUG_LOGGING (4).
                return ExitCode.ERROR_DEBUG_LOGGING;
            }

            // Uses the builder's own exit code rather than a fixed one, so the builder decides
            // between codes such as GENERAL_ERROR and TYPE_CHECKER_ERROR.
            if (!buildErrors.isEmpty()) {
                // Build failed
                return error(barrelBuilder.getExitCode(), "Barrel build failed", false);
            }

            // Display timing information for each module to be built
            for (final Map.Entry<String, Long> entry : barrelBuilder.getBuildTimes().entrySet()) {
                // Each module's time goes to the error stream so stdout carries only the success
                // line.
                Monkeybrains.printBuildStats(mErrorStream, entry.getValue(), entry.getKey(), null, null);
            }

            // Printed only when no errors were collected and the log was written.
            mOutStream.println("BUILD SUCCESSFUL");
            return ExitCode.SUCCESS;
        } catch (ParseException | ParameterException ex) {
            // Only these two types are argument errors, and only they print the usage text after
            // the message.
            return error(ExitCode.INVALID_ARGUMENTS, "Invalid arguments provided: " + ex.getMessage(), true);
        } catch (final Exception ex) {
            // Catch-all for anything else, such as an IOException from getCanonicalFile when
            // preparing the logger.
            return error(ExitCode.GENERAL_ERROR, "An unknown error occurred: " + ex.getMessage(), false);
        }
    }

    /**
     * Wraps parseCompilerVersion for the --version option; mCompilerVersion is non-null when
     * SUCCESS is returned, so the toString call cannot fail on null.
     */
    private ExitCode loadCompilerVersion(final CommandLine cmdLine) throws ParameterException {
        final ExitCode result = parseCompilerVersion(cmdLine);
        if (result == ExitCode.SUCCESS) {
            mOutStream.println("Connect IQ Compiler version: " + mCompilerVersion.toString());
        }

        return result;
    }

    /**
     * Only ever returns SUCCESS; every failure is thrown as a ParameterException, and on success
     * mCompilerVersion is set.
     */
    private ExitCode parseCompilerVersion(final CommandLine cmdLine) throws ParameterException {
        File compilerInfoXmlFile = null;
        // An explicit path wins over the SDK lookup; with no option and no SDK path the file stays
        // null and is rejected below.
        if (cmdLine.hasOption(OPTION_COMPILER_INFO_XML)) {
            compilerInfoXmlFile = new File(cmdLine.getOptionValue(OPTION_COMPILER_INFO_XML));
        } else {
            // Try looking for it in the SDK path
            final File sdkPath = Monkeybrains.getSdkPath();
            if (sdkPath != null) {
                compilerInfoXmlFile = new File(sdkPath.getAbsolutePath() + File.separator + "compilerInfo.xml");
            }
        }

        // A missing file is reported with its absolute path so the user sees where the lookup
        // went.
        if (compilerInfoXmlFile == null) {
            throw new ParameterException("Unable to load compilerInfo.xml.");
        } else if (!compilerInfoXmlFile.exists()) {
            final String message = String.format("Unable to load compilerInfo.xml: %s", compilerInfoXmlFile.getAbsolutePath());
            throw new ParameterException(message);
        }

        // try-with-resources closes the stream even when parsing throws.
        try (final InputStream compilerInfoXml = FileUtils.openInputStream(compilerInfoXmlFile)) {
            if (compilerInfoXml != null) {
                try {
                    // A ParameterException thrown from this inner catch is itself caught by the
                    // outer catch below, so the user sees its message prefixed once more with
                    // "Unable to load compilerInfo.xml: ".
                    mCompilerVersion = CompilerInfo.getInstance(compilerInfoXml).getVersion();
                } catch (final Exception ex) {
                    final String message = String.format("Unable to load compiler version: %s", ex.getMessage());
                    throw new ParameterException(message);
                }
            }
        } catch (final Exception ex) {
            final String message = String.format("Unable to load compilerInfo.xml: %s", ex.getMessage());
            throw new ParameterException(message);
        }

        // Covers CompilerInfo returning no version without throwing.
        if (mCompilerVersion == null) {
            throw new ParameterException("Unable to load compiler version.");
        }

        return ExitCode.SUCCESS;
    }

    /**
     * Both flags are plain presence checks; their values are only read later, by printWarnings and
     * BarrelContext.
     */
    private void loadCompilerConfiguration(final CommandLine cmdLine) {
        // Get the print build warnings option
        mPrintBuildWarnings = cmdLine.hasOption(OPTION_BUILD_WARNINGS);

        // Determine if we should generate an error or warning when symbols are found to be invalid
        mWarnSymbolInvalid = cmdLine.hasOption(OPTION_WARN_SYMBOL_INVALID);
    }

    /**
     * Each of api.db, api.debug.xml, api.mir and projectInfo.xml is taken from its option when
     * given, otherwise from the SDK folder; any that can't be found or read aborts with a
     * ParameterException, which ends up as INVALID_ARGUMENTS.
     */
    private void loadSupplementarySdkFiles(final CommandLine cmdLine) throws ParameterException {
        // Get the path to the Connect IQ SDK (location of extra compiler resources)
        final File sdkPath = Monkeybrains.getSdkPath();

        // Locate the API database
        File apiDbFile = null;
        // A path given explicitly is not checked against the SDK path at all.
        if (cmdLine.hasOption(OPTION_API_DB)) {
            apiDbFile = new File(cmdLine.getOptionValue(OPTION_API_DB));
        } else if (sdkPath != null) {
            apiDbFile = new File(sdkPath.getAbsolutePath() + File.separator + "api.db");
        }
        if (apiDbFile == null) {
            throw new ParameterException("Unable to load api.db.");
        } else if (!apiDbFile.exists()) {
            throw new ParameterException("Unable to load api.db: " + apiDbFile.getAbsolutePath());
        }

        // Load the API database
        mApiDb = null;
        // The database is parsed here, so a corrupt file fails the run before any project file is
        // read.
        try (final InputStream apiDbIs = FileUtils.openInputStream(apiDbFile)) {
            mApiDb = new ApiDb(apiDbIs);
        } catch (final Exception ex) {
            throw new ParameterException("Unable to load api.db: " + ex.getMessage());
        }

        // Locate the API debug XML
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

        // Load the API debug XML
        mApiDebugXml = null;
        try (final InputStream debugXmlIs = FileUtils.openInputStream(apiDebugXmlFile)) {
            mApiDebugXml = new DebugXmlReader().readDebugXml(debugXmlIs);
        } catch (final Exception ex) {
            throw new ParameterException("Unable to load api.debug.xml: " + ex.getMessage());
        }

        // Locate the API import MIR
        mApiMir = null;
        // api.mir is only located and checked for existence, not opened; it is passed on as a
        // File.
        if (cmdLine.hasOption(OPTION_API_MIR)) {
            mApiMir = new File(cmdLine.getOptionValue(OPTION_API_MIR));
        } else if (sdkPath != null) {
            mApiMir = new File(sdkPath.getAbsolutePath() + File.separator + "api.mir");
        }

        // Both the unresolved and the missing case give the same message, without the path.
        if (mApiMir == null) {
            throw new ParameterException("Unable to load api.mir.");
        } else if (!mApiMir.exists()) {
            throw new ParameterException("Unable to load api.mir.");
        }

        // Clear the app permission and activity filter instances
        PermissionManager.retireInstance();
        // Retiring the singletons before the instance(...) calls below means each run loads from
        // the current projectInfo.xml instead of reusing what an earlier run in the same JVM
        // loaded.
        ActivityFilterManager.retireInstance();

        // Locate projectInfo.xml
        File projectInfoXmlFile = null;
        // Still consulted despite the option being labelled deprecated; it supplies both
        // permissions and activity filters.
        if (cmdLine.hasOption(OPTION_PROJECT_INFO_XML)) {
            projectInfoXmlFile = new File(cmdLine.getOptionValue(OPTION_PROJECT_INFO_XML));
        } else if (sdkPath != null) {
            projectInfoXmlFile = new File(sdkPath.getAbsolutePath() + File.separator + "projectInfo.xml");
        }

        if (projectInfoXmlFile == null) {
            throw new ParameterException("Unable to load projectInfo.xml.");
        } else if (!projectInfoXmlFile.exists()) {
            throw new ParameterException("Unable to load projectInfo.xml: " + projectInfoXmlFile.getAbsolutePath());
        }

        // Clear the previous instance of permission manager
        mPermissionManager = null;

        // Load the application permission list from projectInfo.xml
        try (final InputStream projectInfoXml = FileUtils.openInputStream(projectInfoXmlFile)) {
            // projectInfo.xml is opened twice, once per manager, since each instance(...) call
            // consumes its own stream.
            if (projectInfoXml != null) {
                mPermissionManager = PermissionManager.instance(projectInfoXml);
            }
        } catch (final Exception ex) {
            throw new ParameterException("Unable to load projectInfo.xml: " + ex.getMessage());
        }

        if (mPermissionManager == null) {
            throw new ParameterException("Unable to load app permissions.");
        }

        // Clear the previous instance of activity/profile manager
        mActivityFilterManager = null;

        // Load the list of activities/profiles from projectInfo.xml
        try (final InputStream projectInfoXml = FileUtils.openInputStream(projectInfoXmlFile)) {
            // Same file as above, read fresh for the activity filter list.
            if (projectInfoXml != null) {
                mActivityFilterManager = ActivityFilterManager.instance(projectInfoXml);
            }
        } catch (final Exception ex) {
            throw new ParameterException("Unable to load projectInfo.xml: " + ex.getMessage());
        }

        if (mActivityFilterManager == null) {
            throw new ParameterException("Unable to load sport activities.");
        }
    }

    /**
     * Returns whether deprecated -u was given, so run() can add a warning once warnings exist; the
     * option's value itself is never read.
     */
    private boolean loadDeviceManager(final CommandLine cmdLine) throws ParameterException {
        // Check for deprecated parameter
        final boolean generateDevicesXmlWarning = cmdLine.hasOption(OPTION_DEVICES_XML);

        // Determine the root folder of the device JSON files
        mDevicesJsonFolder = null;
        // The hidden override replaces the default devices root, e.g. for testing against another
        // device set.
        if (cmdLine.hasOption(OPTION_OVERRIDE_DEVICES_JSON)) {
            mDevicesJsonFolder = new File(cmdLine.getOptionValue(OPTION_OVERRIDE_DEVICES_JSON));
        } else {
            mDevicesJsonFolder = Monkeybrains.getDevicesRootFolder();
        }

        // Load device information
        try {
            // IO and device-definition errors are both treated as bad arguments.
            mDeviceManager = Monkeybrains.loadDeviceManager(mDevicesJsonFolder);
        } catch (IOException | DeviceException ex) {
            throw new ParameterException("Unable to load devices: " + ex.getMessage());
        }

        final File sdkPath = Monkeybrains.getSdkPath();
        // Without a known SDK path, mDefaultJungle is not set here at all.
        if (sdkPath != null) {
            mDefaultJungle = new File(sdkPath.getAbsolutePath() + File.separator + "default.jungle");
            // When default.jungle is missing it is generated into the SDK folder from the loaded
            // devices; mDefaultJungle already points at that path, which is why the device manager
            // must load first.
            if (!mDefaultJungle.exists()) {
                try {
                    final DefaultJungleGenerator generator = new DefaultJungleGenerator(mDeviceManager,
                            sdkPath.getAbsolutePath());
                    generator.generate();
                } catch (final IOException ex) {
                    throw new ParameterException("Unable to generate default.jungle: " + ex.getMessage());
                }
            }
        }

        return generateDevicesXmlWarning;
    }

    /**
     * Sets mBarrelOutputFile and mJungleFiles; both -o and -f are required, and each jungle path
     * must exist.
     */
    private void loadProjectFiles(final CommandLine cmdLine) throws ParameterException {
        // Get the output file
        final String outputFilePath = cmdLine.getOptionValue(OPTION_OUTPUT_FILE);
        if (outputFilePath == null) {
            throw new ParameterException("Output file argument is required");
        }

        // Verify correctness of output filepath
        mBarrelOutputFile = new File(outputFilePath);
        try {
            // The result is discarded; the call only checks that the path can be resolved, turning
            // an unusable path into an argument error.
            mBarrelOutputFile.getCanonicalPath();
        } catch (IOException | SecurityException ex) {
            throw new ParameterException("Invalid output file path provided: " + outputFilePath);
        }

        // Get the jungle file list
        final String jungleFilesOptionValue = cmdLine.getOptionValue(OPTION_JUNGLE_FILES);
        // The != null check below is therefore always true once this check passes.
        if (jungleFilesOptionValue == null) {
            throw new ParameterException("Jungle file(s) argument is required");
        }

        // Build list of jungle files
        mJungleFiles = new ArrayList<>();
        if (jungleFilesOptionValue != null) {
            // A Windows list such as "C:\p\a.jungle;C:\p\b.jungle" succeeds here; splitting it on
            // ':' would break the drive letters, which is why ';' is tried first.
            String[] splitJungleFilesOptionValue = jungleFilesOptionValue.split(";");

            // Try splitting with both options and use the format that is appropriate for the build platform
            String invalidFile = null;
            for (final String jungleFilePath : splitJungleFilesOptionValue) {
                final File jungleFile = new File(jungleFilePath);
                // Relative paths resolve against the working directory.
                if (!jungleFile.getAbsoluteFile().exists()) {
                    // Jungle file not found, discard this split
                    invalidFile = jungleFilePath;
                    // One missing path discards the whole ';' split, including files already
                    // added, so the two formats are never mixed.
                    mJungleFiles.clear();
                    break;
                }

                mJungleFiles.add(jungleFile);
            }

            // Try splitting on ':'
            if (invalidFile != null) {
                // For "/p/a.jungle:/p/b.jungle", the ';' split gives the single nonexistent entry
                // "/p/a.jungle:/p/b.jungle", so this split yields the two real files.
                splitJungleFilesOptionValue = jungleFilesOptionValue.split(":");
                for (final String jungleFilePath : splitJungleFilesOptionValue) {
                    final File jungleFile = new File(jungleFilePath);
                    if (!jungleFile.getAbsoluteFile().exists()) {
                        // The message names the entry that failed in the ';' pass, not the ':'
                        // entry that failed just now.
                        throw new ParameterException("Provided jungle file doesn't exist: " + invalidFile);
                    }

                    mJungleFiles.add(jungleFile);
                }
            }
        }
    }

    /**
     * Only PUBLIC_OPTIONS are listed, so the internal options stay hidden.
     */
    private void printHelpMessage() {
        final StringWriter stw = new StringWriter();

        // Display command line usage
        final PrintWriter pw = new PrintWriter(stw);
        final HelpFormatter help = new HelpFormatter();
        final int displayWidth = 80;
        help.printUsage(pw, displayWidth, APP_NAME, PUBLIC_OPTIONS);

        // HelpFormatter writes a line of the form "usage: barrelbuild [-a <arg>] ...".
        String usage = stw.toString();

        // Trim off the "usage: " prefix
        usage = usage.substring(usage.indexOf(' ') + 1);

        // Cutting up to the first space removes the "usage: " prefix, since printHelp adds it
        // again and it would otherwise appear twice.
        final String header = null;
        final String footer = null;
        final int leftPad = 0;
        final int descPad = 0;
        final boolean autoUsage = false;
        // Wrapped in a PrintWriter so the formatter can write to the PrintStream; the flush is
        // needed or buffered help text might never reach mOutStream.
        final PrintWriter out = new PrintWriter(mOutStream);
        help.printHelp(out, displayWidth, usage, header, PUBLIC_OPTIONS, leftPad, descPad, footer, autoUsage);
        out.flush();
    }

    /**
     * Prints the message to the error stream, optionally followed by usage help on the output
     * stream, and returns the given code unchanged so callers can write "return error(...)".
     */
    private ExitCode error(final ExitCode exitCode, final String message, final boolean printUsage) {
        // A null message returns the code silently, printing neither message nor usage.
        if (message == null) {
            return exitCode;
        }

        // Populate error message
        String errorMessage = message;
        final String prefix = "ERROR: ";
        // The prefix is added only when missing, e.g. "Barrel build failed" becomes "ERROR: Barrel
        // build failed".
        if (!errorMessage.startsWith(prefix)) {
            errorMessage = prefix + errorMessage;
        }

        // Print error message
        mErrorStream.println(errorMessage);

        // Print command line syntax if requested
        if (printUsage) {
            printHelpMessage();
        }

        // Return the exit code
        return exitCode;
    }

    /**
     * Errors are always printed, unlike warnings, which depend on -w.
     */
    private void printErrors(final List<com.garmin.monkeybrains.compiler2.errors.Error> errors) {
        for (final com.garmin.monkeybrains.compiler2.errors.Error e : errors) {
            e.print(mErrorStream);
        }
    }

    /**
     * Warnings are printed only with -w, so the -u deprecation warning is also hidden without it.
     */
    private void printWarnings(final List<Warning> warnings) {
        // If we shouldn't print the warnings, return immediately
        if (!mPrintBuildWarnings) {
            return;
        }

        // Print warnings
        for (final Warning w : warnings) {
            // Skip warnings without a message
            if (w.getMessage() == null) {
                // A warning with a null message is skipped rather than printed.
                continue;
            }

            w.print(mErrorStream);
        }
    }
}
