/*
 * Holds the shared settings for one compile (build type, target device, part number, release flag)
 * and hands every error, warning and debug-log call to a single Logger that it builds once in the
 * constructor. Compiler stages report problems and record intermediate artifacts through this one
 * object. Once every stage has reported, writeLog turns what was gathered into the debug log.
 */
package com.garmin.monkeybrains.compiler2;

import com.garmin.connectiq.common.apps.AppTypeManager.AppType;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.Compiler2.ApplicationScope;
import com.garmin.monkeybrains.compiler2.Compiler2.BuildType;
import com.garmin.monkeybrains.compiler2.Logger.LogException;
import com.garmin.monkeybrains.compiler2.Logger.LoggerConfiguration;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.logger.BuildConfigContext;

import java.io.File;
import java.util.List;
import java.util.Set;

public class Compiler2Context implements CompilerContext {
    private final Logger mLogger;
    private final BuildType mBuildType;
    private final Device mDevice;
    private final String mPartNumber;
    private final boolean mReleaseBuild;

    /**
     * The shortest constructor uses no part number, a non-release build and no logger
     * configuration. With a null configuration the Logger disables debug logging, but it still
     * collects errors and warnings.
     */
    public Compiler2Context(BuildType buildType, Device device) {
        this(buildType, device, null, false);
    }

    public Compiler2Context(BuildType buildType, Device device, String partNumber) {
        // This goes straight to the five-argument constructor with a null configuration. It ends
        // at the same six-argument constructor as the others, with a null app type.
        this(buildType, device, partNumber, false, null);
    }

    public Compiler2Context(BuildType buildType, Device device,
                            String partNumber, boolean releaseBuild) {
        this(buildType, device, partNumber, releaseBuild, null);
    }

    public Compiler2Context(BuildType buildType, Device device,
                            String partNumber, boolean releaseBuild, LoggerConfiguration config) {
        this(buildType, device, partNumber, releaseBuild, config, null);
    }

    public Compiler2Context(BuildType buildType, Device device,
                            String partNumber, boolean releaseBuild, LoggerConfiguration config,
                            AppType appType) {
        this.mBuildType = buildType;
        this.mDevice = device;
        this.mPartNumber = partNumber;
        this.mReleaseBuild = releaseBuild;
        // The Logger decides here whether debug logging is on. It is on only with a non-null
        // config whose level is 0 to 3. For a BARREL app type, it is turned off unless the
        // config's log device and this device are the same object or both null.
        this.mLogger = new Logger(config, device, appType);
    }

    // Add a warning relevant to the given device and file info
    private void addWarning(Device d, FileInfo info, String warning) {
        mLogger.addWarning(d, info, warning);
    }

    public void addWarningWithoutDevice(String warning) {
        // The warning gets a null device and null file info. As with every warning, Logger drops
        // it if an equal one is already stored.
        addWarning(null, null, warning);
    }

    @Override
    public void addWarning(String warning) {
        addWarning(this.mDevice, null, warning);
    }

    // Add a warning relevant to the device used when creating this
    // context, and the passed in file info
    @Override
    public void addWarning(FileInfo i, String warning) {
        addWarning(this.mDevice, i, warning);
    }

    // Add an already constructed warning
    @Override
    public void addWarning(Warning warning) {
        mLogger.addWarning(warning);
    }

    @Override
    public void logMessage(String message) {
        mLogger.logMessage(message);
    }

    // Add an error relevant to the given device and file info
    private void addError(Device d, FileInfo info, String warning) {
        mLogger.addError(d, info, warning);
    }

    public void addErrorWithoutDevice(String error) {
        // Works like addWarningWithoutDevice: the error has no device or file info, and an equal
        // error is stored only once.
        addError(null, null, error);
    }

    // Add an error relevant to the device used when creating this
    // context
    @Override
    public void addError(String error) {
        addError(mDevice, null, error);
    }

    // Add an error relevant to the device used when creating this
    // context, and the passed in file info
    @Override
    public void addError(FileInfo i, String error) {
        addError(mDevice, i, error);
    }

    // Add an already constructed error
    @Override
    public void addError(Error e) {
        mLogger.addError(e);
    }

    /**
     * This counts every error added, whether or not debug logging is enabled.
     */
    public boolean hasErrors() {
        return mLogger.hasErrors();
    }

    @Override
    public List<Error> getErrors() {
        // Logger sorts its error list in place and returns that same list, not a copy.
        return mLogger.getErrors();
    }

    public boolean hasWarnings() {
        return mLogger.hasWarnings();
    }

    @Override
    public List<Warning> getWarnings() {
        return mLogger.getWarnings();
    }

    @Override
    public BuildType getBuildType() {
        return mBuildType;
    }

    @Override
    public Device getDevice() {
        return mDevice;
    }

    @Override
    public String getPartNumber() {
        return mPartNumber;
    }

    @Override
    public boolean releaseBuild() {
        return mReleaseBuild;
    }

    @Override
    public String toString() {
        // Because it goes through getErrors and getWarnings, printing the context also sorts both
        // stored lists.
        return getErrors().toString() + getWarnings().toString();
    }

    @Override
    public Logger getLogger() {
        return mLogger;
    }

    @Override
    public boolean log() {
        // This flag is fixed when the Logger is built. Later calls cannot change it.
        return mLogger.logEnabled();
    }

    @Override
    public void logInternalError(CompilerException cex) {
        mLogger.addInternalError(cex);
    }

    @Override
    public void logException(Exception ex) {
        mLogger.addException(ex);
    }

    @Override
    public void logBuildConfig(BuildConfigContext config) {
        mLogger.setBuildConfig(config);
    }

    @Override
    public void logProjectScopes(Set<ApplicationScope> scopes) {
        mLogger.setProjectScopes(scopes);
    }

    @Override
    public void logFunctiondef(Functiondef functiondef, boolean inClass) {
        mLogger.addFunctiondef(functiondef, inClass);
    }

    @Override
    public void logFunctionSize(String functionLabel, int numBytes) {
        // Logger records this even when debug logging is off. Logging the same label again
        // replaces the earlier size.
        mLogger.addFunctionSize(functionLabel, numBytes);
    }

    @Override
    public void logMir(File irFile) {
        mLogger.addMir(irFile);
    }

    @Override
    public void logGeneratedCode(File generatedCodeFile) {
        mLogger.addGeneratedCode(generatedCodeFile);
    }

    @Override
    public void logRawResourceFiles(List<File> rawResourceFiles) {
        mLogger.addRawResourceFiles(rawResourceFiles);
    }

    @Override
    public void logNamespace(Namespace namespace) {
        mLogger.setNamespace(namespace);
    }

    @Override
    public void logOptimizedNamespace(Namespace namespace) {
        mLogger.setOptimizedNamespace(namespace);
    }

    @Override
    public void logCodeGen(String assemblerInput) {
        mLogger.setCodeGen(assemblerInput);
    }

    @Override
    public void logCodePageGen(String assemblerInput) {
        mLogger.setCodePageGen(assemblerInput);
    }

    @Override
    public void logCodePage(int numBytes) {
        // Each call appends one page size, whatever the logging state. The page count is the
        // number of calls.
        mLogger.addCodePage(numBytes);
    }

    @Override
    public void logBarrelContents(String barrelName, List<File> contents) {
        // Above verbosity 2, contents logged again under the same barrel name are appended to that
        // name's existing list.
        mLogger.addBarrelContents(barrelName, contents);
    }

    @Override
    public void writeLog() throws LogException {
        // Nothing is written when logging is disabled. Otherwise a LogWriter reads this Logger's
        // state, so every log call must come before this one.
        mLogger.writeLog();
    }
}
