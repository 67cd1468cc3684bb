package com.garmin.monkeybrains.compiler2;

import com.garmin.connectiq.common.apps.AppTypeManager.AppType;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.compiler2.Compiler2.ApplicationScope;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.logger.BuildConfigContext;
import com.garmin.monkeybrains.compiler2.logger.LogWriter;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.devices.SimDevice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;

/**
 * Class to encapsulate all the information needed to create a debug log for
 * any given build.
 *
 */
public class Logger {
    // Flags used to enable debug logging
    public static final String OPTION_DEBUG_LOG_LEVEL = "debug-log-level";
    /**
     * Given without a valid level, either of these options makes loadDebugLogConfiguration throw.
     */
    public static final String OPTION_DEBUG_LOG_OUTPUT = "debug-log-output";
    public static final String OPTION_DEBUG_LOG_DEVICE = "debug-log-device";

    // Default debug log filename
    private static final String DEFAULT_LOG_FILENAME = "log.zip";

    // Debug log configuration
    private final LoggerConfiguration mLogConfig;

    // Error report
    private final List<Error> mErrors;
    private final List<Warning> mWarnings;

    // General message logging
    private final List<String> mMessages;

    // Internal compiler errors and exceptions
    private final List<CompilerException> mInternalErrors;
    private final List<Exception> mExceptions;

    // Code page sizes
    private final List<Integer> mPageSizes;

    // Function sizes
    private final Map<String, Integer> mFunctionSizes;

    /**
     * Fixed at construction; every gated add/set method checks it first.
     */
    private final boolean mLogEnabled;

    // Initial build configuration
    private BuildConfigContext mBuildConfig;

    // Function that was compiled
    private FunctiondefLogContext mFunctiondefCtx;

    // Files containing text output of MIRs
    private List<File> mMirs;

    // Namespace (unoptimized)
    private Namespace mNamespace;

    // Namespace (optimized)
    private Namespace mOptimizedNs;

    // Generated code
    private List<File> mGeneratedCode;

    // Barrelized contents
    private final Map<String, List<File>> mBarrelContents;

    // Raw, unprocessed resource files
    private List<File> mRawResourceFiles;

    // Code generation
    private String mCodeGen;

    // Code page generation
    private String mCodePageGen;

    /**
     * Exception that indicates a problem occurred while trying to
     * create a log.
     */
    public static class LogException extends Exception {
        private static final long serialVersionUID = -4912855924602744976L;

        public LogException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Enum class to define allowed verbosity levels. Each level
     * includes all information provided from all lower levels.
     *
     */
    public enum VerbosityLevel {
        /* Log error and warning messages. */
        ERROR(0),
        /* Include build configuration content. */
        BASIC(1),
        /* Include generated code contents. */
        INTERMEDIATE(2),
        /* Full logging as there various files might be large. */
        VERBOSE(3),
        /* Used as a default. */
        INVALID(-1);

        /**
         * Keyed by mLevel, so -1 maps to INVALID like any unknown number.
         */
        private static Map<Integer, VerbosityLevel> map = new HashMap<Integer, VerbosityLevel>();
        static {
            for (VerbosityLevel l : VerbosityLevel.values()) {
                map.put(l.mLevel, l);
            }
        }

        /**
         * Unknown numbers return INVALID instead of throwing. Example: 2 gives INTERMEDIATE, while
         * 7 and -1 both give INVALID.
         */
        public static VerbosityLevel valueOf(int level) {
            VerbosityLevel l = map.get(level);
            if (l == null) {
                return INVALID;
            }
            return l;
        }

        /**
         * Case-insensitive through Enum.valueOf: "verbose" gives VERBOSE. An unknown name throws
         * IllegalArgumentException, and "invalid" returns INVALID.
         */
        public static VerbosityLevel fromName(String name) {
            return VerbosityLevel.valueOf(name.toUpperCase());
        }

        VerbosityLevel (int level) {
            mLevel = level;
        }

        /**
         * Determine whether logging is enabled for the verbosity level.
         *
         * @return true if logging is enabled, otherwise false
         */
        public boolean log() {
            // Compares declaration order, not mLevel. INVALID is declared last (ordinal 4), so it
            // falls outside ERROR..VERBOSE (0..3) and disables logging. Reordering the constants
            // changes this.
            return this.ordinal() >= ERROR.ordinal() && this.ordinal() <= VERBOSE.ordinal();
        }

        /**
         * Determine if verbosity level is greater than the given level.
         *
         * @param - other verbosity level to compare to
         *
         * @return true if current verbosity level is greater than other
         */
        public boolean greaterThan(VerbosityLevel other) {
            // Also compares by declaration order. ERROR..VERBOSE are declared in the same order as
            // their mLevel values, so greaterThan(ERROR) means BASIC or higher.
            return this.ordinal() > other.ordinal();
        }

        private final int mLevel;
    }

    /**
     * Configuration class to encapsulate all logging information for a given
     * compile/barrelize operation.
     *
     */
    public static class LoggerConfiguration {

        /**
         * Create logger configuration without a specific log device.
         *
         * @param level - verbosity level to use
         * @param log - file in which the logging report will be saved
         */
        public LoggerConfiguration(VerbosityLevel level, File log) {
            this(level, log, null);
        }

        /**
         * Create logger configuration.
         *
         * @param level - verbosity level to use
         * @param log - file in which the logging report will be saved
         * @param device - device for which the log will be generated
         */
        public LoggerConfiguration(VerbosityLevel level, File log, Device device) {
            this.mDebugLogLevel = level;
            this.mDebugLogFile = log;
            this.mDebugLogDevice = device;
        }

        /**
         * Get the verbosity level specified by the configuration.
         *
         * @return verbosity level
         */
        public VerbosityLevel getLogLevel() {
            return mDebugLogLevel;
        }

        /**
         * Get the log file specified by the configuration.
         *
         * @return log file
         */
        public File getLogFile() {
            return mDebugLogFile;
        }

        /**
         * Get the device for which the log should be generated.
         *
         * @return device for which log should be generated
         */
        public Device getLogDevice() {
            return mDebugLogDevice;
        }

        private final VerbosityLevel mDebugLogLevel;
        private final File mDebugLogFile;
        private final Device mDebugLogDevice;
    }

    /**
     * Class that encapsulates a function along with any necessary context
     * in which that function exists for logging purposes. For
     * example, whether the function exists inside a class.
     *
     */
    public static class FunctiondefLogContext {
        public FunctiondefLogContext(Functiondef functiondef, boolean inClass) {
            this.mFunctiondef = functiondef;
            this.mInClass = inClass;
        }

        public Functiondef getFunctiondef() {
            return mFunctiondef;
        }

        public boolean getInClass() {
            return mInClass;
        }

        private final Functiondef mFunctiondef;
        private final boolean mInClass;
    }

    /**
     * Load the debug log configuration options from the command line.
     *
     * @param cmdLine - command line with logging options
     * @param deviceManager - manager class to use to determine device
     *                        for which log will be created
     * @param outputFolder - folder for the default log file
     *
     * @return logger configuration, or null if logging is not enabled
     */
    public static LoggerConfiguration loadDebugLogConfiguration(CommandLine cmdLine,
            DeviceManager deviceManager,
            File outputFolder) throws ParameterException {
        VerbosityLevel level = VerbosityLevel.INVALID;
        Device debugLogDevice = null;

        // If verbosity level not specified, do not do any logging
        if (cmdLine.hasOption(OPTION_DEBUG_LOG_LEVEL)) {
            // A non-numeric value is treated as an invalid level.
            try {
                level = VerbosityLevel.valueOf(Integer.parseInt(cmdLine.getOptionValue(OPTION_DEBUG_LOG_LEVEL)));
            }
            catch (NumberFormatException ex) {
                level = VerbosityLevel.INVALID;
            }
            if (VerbosityLevel.INVALID == level) {
                throw new ParameterException("Please provide a valid debug logging verbosity level.");
            }
        }
        // Otherwise, check that all of the options that make sense _only when_
        // logging is used are not specified
        else {
            // Output and device options are only meaningful with a level, so they are rejected on
            // their own.
            if (cmdLine.hasOption(OPTION_DEBUG_LOG_OUTPUT)) {
                throw new ParameterException("Cannot specify debug logging output file without a valid debug logging verbosity level.");
            }
            if (cmdLine.hasOption(OPTION_DEBUG_LOG_DEVICE)) {
                throw new ParameterException("Cannot specify debug logging device without a valid debug logging verbosity level.");
            }
        }

        // Parse out other options if logging is enabled
        if (level.log()) {
            File enableDebugLog = null;

            // Handle log output location
            if (cmdLine.hasOption(OPTION_DEBUG_LOG_OUTPUT)) {
                enableDebugLog = new File(cmdLine.getOptionValue(OPTION_DEBUG_LOG_OUTPUT));
                // Do some other error validation to make sure path is valid
                try {
                    // Called only for its checks; the canonical path itself is discarded.
                    enableDebugLog.getCanonicalPath();
                }
                catch (IOException | SecurityException ex) {
                    throw new ParameterException("Invalid output file path provided: " + enableDebugLog);
                }
            }
            // If no output location provided, use default name in standard location
            else {
                // Example: an output folder "out" gives "out" + separator + "log.zip".
                enableDebugLog = new File(outputFolder + File.separator + DEFAULT_LOG_FILENAME);
            }

            // Handle log device
            String logDeviceName = null;
            if (cmdLine.hasOption(OPTION_DEBUG_LOG_DEVICE)) {
                // Stays null when the device option is absent, which keeps the device lookup below
                // from running.
                logDeviceName = cmdLine.getOptionValue(OPTION_DEBUG_LOG_DEVICE, (String) null);
            }
            if (null != deviceManager &&
                    null != logDeviceName) {

                // Example: "abc_sim" is looked up as "abc" and then wrapped in a SimDevice. Every
                // "_sim" occurrence is removed, not only a trailing one.
                boolean isSimulator = logDeviceName.contains("_sim");
                // Normalize the device name in case of simulator, so it is of the form: "deviceName"
                logDeviceName = logDeviceName.replace("_sim", "");

                debugLogDevice = deviceManager.getDevice(logDeviceName);
                // Need to make it into a simulator if passed in device is a simulator
                if (isSimulator && null != debugLogDevice) {
                    debugLogDevice = new SimDevice(debugLogDevice);
                }
            }
            // A device name that matches nothing throws. The same happens when no deviceManager is
            // given, because the lookup is then skipped.
            if (null == debugLogDevice) {
                if (null != logDeviceName) {
                    throw new ParameterException("Provided device id '" + logDeviceName + "' is invalid.");
                }
            }

            // The device may be null here, meaning no specific log device was requested.
            return new LoggerConfiguration(level, enableDebugLog, debugLogDevice);
        }

        return null;
    }

    /**
     * Create a Logger instance.
     *
     * @param config - logger configuration specific to this logger
     * @param device - device for which logging will be done (optional)
     * @param appType - app type associated with the current log
     */
    public Logger(LoggerConfiguration config, Device device, AppType appType) {
        this.mLogConfig = config;
        this.mErrors = new ArrayList<Error>();
        this.mWarnings = new ArrayList<Warning>();
        this.mMessages = new ArrayList<String>();
        this.mInternalErrors = new ArrayList<CompilerException>();
        this.mExceptions = new ArrayList<Exception>();
        this.mMirs = new ArrayList<File>();
        this.mRawResourceFiles = new ArrayList<File>();
        this.mGeneratedCode = new ArrayList<File>();
        this.mRawResourceFiles = new ArrayList<File>();
        this.mPageSizes = new ArrayList<Integer>();
        this.mFunctionSizes = new HashMap<String, Integer>();
        this.mBarrelContents = new HashMap<String, List<File>>();

        // If logging is not enabled, do not log
        boolean enableLog = (this.mLogConfig != null) && this.mLogConfig.getLogLevel().log();

        // For barrels, make sure that information is generated only for the
        // specified device that matches the device if given for logging.
        // I.e. it is possible that logging is enabled for a barrel, but not
        // logging for this specific target device.
        if (null != appType &&
            appType == AppType.BARREL &&
            enableLog) {
            // Enable individual device logging only if no log device is provided in
            // config, and no device is passed (this is the case with barrels),
            // or if the specific debug log device in config matches device passed in
            if (!(mLogConfig.getLogDevice() == null && device == null) &&
                mLogConfig.getLogDevice() != device) {
                enableLog = false;
            }
        }
        this.mLogEnabled = enableLog;
    }

    /**
     * Determine whether logging is enabled.
     *
     * @return true if it is, otherwise false
     */
    public boolean logEnabled() {
        return mLogEnabled;
    }

    /**
     * Get the logger configuration used for this log.
     *
     * @return logger configuration
     */
    public LoggerConfiguration getConfiguration() {
        return mLogConfig;
    }

    // Add a warning relevant to the given device and file info
    public void addWarning(Device d, FileInfo info, String warning) {
        // Duplicates, as judged by Warning.equals, are dropped. The contains check scans the whole
        // list on every add.
        Warning w = new Warning(d, info, warning);
        if (!mWarnings.contains(w)) {
            mWarnings.add(w);
        }
    }

    public void addWarning(Warning warning) {
        if(!mWarnings.contains(warning)) {
            mWarnings.add(warning);
        }
    }

    // Add an error relevant to the given device and file info
    public void addError(Device d, FileInfo info, String error) {
        // Duplicates, as judged by Error.equals, are dropped, so repeated reports of the same
        // error appear once.
        Error e = new Error(d, info, error);
        if (!mErrors.contains(e)) {
            mErrors.add(e);
        }
    }

    public void addError(Error error) {
        if(!mErrors.contains(error)) {
            mErrors.add(error);
        }
    }

    public void logMessage(String m) {
        // Identical messages are kept only once. Messages are stored whether or not logging is
        // enabled.
        if (!mMessages.contains(m)) {
            mMessages.add(m);
        }
    }

    public boolean hasErrors() {
        return !mErrors.isEmpty();
    }

    public List<Error> getErrors() {
        // Sorts the stored list in place, which needs Error to be Comparable. The live list is
        // returned, so changes to it affect this Logger.
        Collections.sort(mErrors);
        return mErrors;
    }

    public boolean hasWarnings() {
        return !mWarnings.isEmpty();
    }

    public List<Warning> getWarnings() {
        Collections.sort(mWarnings);
        return mWarnings;
    }

    public List<String> getMessages() {
        // Sorts in place; insertion order is lost after the first call.
        Collections.sort(mMessages);
        return mMessages;
    }

    public List<CompilerException> getInternalErrors() {
        return mInternalErrors;
    }

    public List<Exception> getExceptions() {
        return mExceptions;
    }

    public Map<String, Integer> getFunctionSizes() {
        return mFunctionSizes;
    }

    public BuildConfigContext getBuildConfig() {
        return mBuildConfig;
    }

    public List<File> getMirs() {
        return mMirs;
    }

    public List<File> getGeneratedCode() {
        return mGeneratedCode;
    }

    public List<File> getRawResourceFiles() {
        return mRawResourceFiles;
    }

    public FunctiondefLogContext getFunctiondefLogContext() {
        return mFunctiondefCtx;
    }

    public Namespace getNamespace() {
        return mNamespace;
    }

    public Namespace getOptimizedNamespace() {
        return mOptimizedNs;
    }

    public String getCodeGen() {
        return mCodeGen;
    }

    public String getCodePageGen() {
        return mCodePageGen;
    }

    public List<Integer> getCodePageSizes() {
        return mPageSizes;
    }

    public int getNumCodePages() {
        return mPageSizes.size();
    }

    public Map<String, List<File>> getBarrelContents() {
        return mBarrelContents;
    }

    /**
     * Add an internal compiler error to the log.
     *
     * @param cex - compiler exception representing internal error
     */
    public void addInternalError(CompilerException cex) {
        if (mLogEnabled) {
            // Collected only when logging is enabled, so this list stays empty otherwise.
            mInternalErrors.add(cex);
        }
    }

    /**
     * Add an exception relevant to the compile to the log.
     *
     * @param ex - exception to log
     */
    public void addException(Exception ex) {
        if (mLogEnabled) {
            mExceptions.add(ex);
        }
    }

    /**
     * Set the build configuration to be logged.
     *
     * @param config - context used to initiate build
     */
    public void setBuildConfig(BuildConfigContext config) {
        // Stored only at BASIC or above.
        if (mLogEnabled && mLogConfig.getLogLevel().greaterThan(VerbosityLevel.ERROR)) {
            mBuildConfig = config;
        }
    }

    /**
     * Set the project scopes used for the compile.
     *
     * @param scopes - project scopes
     */
    public void setProjectScopes(Set<ApplicationScope> scopes) {
        if (mLogEnabled && mLogConfig.getLogLevel().greaterThan(VerbosityLevel.ERROR)) {
            // Needs setBuildConfig to have stored a config first; mBuildConfig is set nowhere
            // else.
            mBuildConfig.setProjectScopes(scopes);
        }
    }

    /**
     * Add a functiondef that will be logged. See description above for
     * FunctiondefLogContext.
     *
     * @param functiondef - function that should be logged
     * @param inClass - whether the function is inside a class
     */
    public void addFunctiondef(Functiondef functiondef, boolean inClass) {
        if (mLogEnabled && mLogConfig.getLogLevel().greaterThan(VerbosityLevel.ERROR)) {
            // Only the most recent function is kept. A clone is stored rather than the passed
            // object.
            mFunctiondefCtx = new FunctiondefLogContext((Functiondef) functiondef.clone(), inClass);
        }
    }

    /**
     * Add an target function size to the log.
     *
     * @param functionLabel - function label
     * @param numBytes - number of bytes in code contained within function
     */
    public void addFunctionSize(String functionLabel, int numBytes) {
        // Not gated by logging. A repeated label overwrites the earlier size.
        mFunctionSizes.put(functionLabel, numBytes);
    }

    /**
     * Add a file containing text output of an MIR to the log.
     *
     * @param irFile - file containing text output of MIR
     */
    public void addMir(File irFile) {
        // Stored only at INTERMEDIATE or VERBOSE.
        if (mLogEnabled && mLogConfig.getLogLevel().greaterThan(VerbosityLevel.BASIC)) {
            mMirs.add(irFile);
        }
    }

    /**
     * Add a file containing final assembly output for an MIR to the log.
     *
     * @param generatedCodeFile - file containing generated code
     */
    public void addGeneratedCode(File generatedCodeFile) {
        // Stored only at VERBOSE.
        if (mLogEnabled && mLogConfig.getLogLevel().greaterThan(VerbosityLevel.INTERMEDIATE)) {
            mGeneratedCode.add(generatedCodeFile);
        }
    }

    /**
     * Add an array of raw resource files to the log.
     *
     * @param rawResourceFiles - array of raw resource files
     */
    public void addRawResourceFiles(List<File> rawResourceFiles) {
        if (mLogEnabled && mLogConfig.getLogLevel().greaterThan(VerbosityLevel.INTERMEDIATE)) {
            mRawResourceFiles.addAll(rawResourceFiles);
        }
    }

    /**
     * Add a copy of the original program namespace prior to optimizations
     * to be included in log.
     *
     * @param namespace - unoptimized namespace
     */
    public void setNamespace(Namespace namespace) {
        if (mLogEnabled && mLogConfig.getLogLevel().greaterThan(VerbosityLevel.BASIC)) {
            // Stores a clone taken now, before optimization, rather than the passed object.
            mNamespace = namespace.clone();
        }
    }

    /**
     * Add a copy of the program namespace after optimizations
     * to be included in log.
     *
     * @param namespace - namespace after optimizations
     */
    public void setOptimizedNamespace(Namespace namespace) {
        if (mLogEnabled && mLogConfig.getLogLevel().greaterThan(VerbosityLevel.BASIC)) {
            mOptimizedNs = namespace.clone();
        }
    }

    /**
     * Add an assembler code listing from the code generation stage
     * to the log.
     *
     * @param assemblerInput - generated assembler code
     */
    public void setCodeGen(String assemblerInput) {
        if (mLogEnabled && mLogConfig.getLogLevel().greaterThan(VerbosityLevel.BASIC)) {
            mCodeGen = assemblerInput;
        }
    }

    /**
     * Add an assembler code listing from the code page generation stage
     * to the log.
     *
     * @param assemblerInput - generated assembler code
     */
    public void setCodePageGen(String assemblerInput) {
        if (mLogEnabled && mLogConfig.getLogLevel().greaterThan(VerbosityLevel.BASIC)) {
            mCodePageGen = assemblerInput;
        }
    }

    /**
     * Add the size in bytes of a code page to the log.
     *
     * @param numBytes - number of bytes used within the code page
     */
    public void addCodePage(int numBytes) {
        // Not gated by logging, so getNumCodePages counts every page reported.
        mPageSizes.add(numBytes);
    }

    /**
     * Add information about the contents of a barrel to the log.
     *
     * @param barrelName - name of the barrel
     * @param contents - contents of the barrel
     */
    public void addBarrelContents(String barrelName, List<File> contents) {
        // Stored only at VERBOSE.
        if (mLogEnabled && mLogConfig.getLogLevel().greaterThan(VerbosityLevel.INTERMEDIATE)) {
            // Add to the list of existing contents when the same
            // barrel name is logged more than once
            if (mBarrelContents.containsKey(barrelName)) {
                mBarrelContents.get(barrelName).addAll(contents);
            }
            else {
                // The caller's list is stored itself, so later calls for the same name add to that
                // same list object.
                mBarrelContents.put(barrelName, contents);
            }
        }
    }

    /**
     * Write out the debug log using the configuration specific to this logger.
     *
     * @throws LogException if the log cannot be written
     */
    public void writeLog() throws LogException {
        if (mLogEnabled) {
            // LogWriter reads the collected data back through this Logger's getters.
            LogWriter writer = new LogWriter(this);
            writer.write();
        }
    }
}
