package com.garmin.monkeybrains.compiler2;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.Compiler2.ApplicationScope;
import com.garmin.monkeybrains.compiler2.Compiler2.BuildType;
import com.garmin.monkeybrains.compiler2.Logger.LogException;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.logger.BuildConfigContext;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Structure to encapsulate all the shared items that various
 * stages of the compiler may need access to
 *
 */
public interface CompilerContext {
    // Add a warning relevant to the device used when creating this context
    public void addWarning(String warning);

    // Add a warning relevant to the device used when creating this context, and the passed in file info
    public void addWarning(FileInfo i, String warning);

    // Add an already constructed warning
    public void addWarning(Warning warning);

    // Write a message to be logged
    public void logMessage(String message);

    // Add an error relevant to the device used when creating this context
    public void addError(String error);

    // Add an error relevant to the device used when creating this context, and the passed in file info
    public void addError(FileInfo i, String error);

    // Add an already constructed error
    public void addError(Error e);

    /**
     * Declared as List<?>; Compiler2Context narrows these to List<Error> and List<Warning>.
     */
    public List<?> getErrors();

    public List<?> getWarnings();

    public boolean releaseBuild();

    public BuildType getBuildType();

    public Device getDevice();

    public String getPartNumber();

    /*
     * Logging
     */
    public Logger getLogger();

    /**
     * Whether a debug log is being collected for this build.
     */
    public boolean log();

    public void logInternalError(CompilerException cex);

    public void logException(Exception ex);

    public void logBuildConfig(BuildConfigContext config);

    /**
     * Call after logBuildConfig, because the scopes are stored in the build config saved there.
     */
    public void logProjectScopes(Set<ApplicationScope> scopes);

    public void logFunctiondef(Functiondef functiondef, boolean inClass);

    public void logFunctionSize(String functionLabel, int numBytes);

    public void logMir(File irFile);

    public void logGeneratedCode(File generatedCodeFile);

    public void logRawResourceFiles(List<File> rawResourceFiles);

    public void logNamespace(Namespace namespace);

    public void logOptimizedNamespace(Namespace namespace);

    public void logCodeGen(String assemblerInput);

    public void logCodePageGen(String assemblerInput);

    /**
     * Call once per code page; the number of calls becomes the number of code pages.
     */
    public void logCodePage(int numBytes);

    public void logBarrelContents(String barrelName, List<File> contents);

    /**
     * Writes the collected debug log, or throws LogException if it cannot be written.
     */
    public void writeLog() throws LogException;
}
