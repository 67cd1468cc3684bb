package com.garmin.monkeybrains;

import com.garmin.connectiq.common.apps.AppTypeManager.AppType;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.jungle.JungleFile;
import com.garmin.connectiq.common.manifest.BarrelInfo;
import com.garmin.connectiq.common.manifest.BarrelManifestFile;
import com.garmin.connectiq.common.manifest.BarrelManifestReader;
import com.garmin.connectiq.common.manifest.BarrelManifestWriter;
import com.garmin.connectiq.common.manifest.ManifestException;
import com.garmin.connectiq.common.manifest.PermissionManager;
import com.garmin.monkeybrains.MonkeyBarrelEntry.ExitCode;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2.BuildType;
import com.garmin.monkeybrains.compiler2.Compiler2.TestType;
import com.garmin.monkeybrains.compiler2.Compiler2.TypeCheckLevel;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.Logger.LoggerConfiguration;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.compiler2.Optimizer.OptimizationConfiguration;
import com.garmin.monkeybrains.compiler2.Utils;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.logger.BuildConfigContext;
import com.garmin.monkeybrains.compiler2.packager.PackageException;
import com.garmin.monkeybrains.compiler2.packager.ZipPackager;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.jungle.JungleManager;
import com.garmin.monkeybrains.jungle.Qualifier;
import com.garmin.monkeybrains.jungle.StringValue;
import com.garmin.monkeybrains.resourcecompiler.DocumentParser;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

public class BarrelBuilder {
    
    public static class BuildException extends Exception {
        private static final long serialVersionUID = -2182956315581448302L;

        public BuildException(String message, Throwable cause) {
            super(message, cause);
        }
        public BuildException(String message) {
            super(message);
        }
    }
    
    /**
     * Pairs the parser for one target, with a device or generic, with the jungle qualifier
     * evaluated for that target.
     */
    public static class BarrelProjectContext {
        private final DocumentParser mDocumentParser;
        private final Qualifier mEvaluatedDevice;

        public BarrelProjectContext(DocumentParser documentParser, Qualifier evaluatedDevice) {
            mDocumentParser = documentParser;
            mEvaluatedDevice = evaluatedDevice;
        }

        public DocumentParser getDocumentParser() { return mDocumentParser; }

        public Qualifier getEvaluatedDevice() { return mEvaluatedDevice; }
    }
    
    private final BarrelContext mBarrelContext;   
    private BarrelManifestFile mManifest;    
    private JungleManager mJungleFileManager;
    private final List<BarrelProjectContext> mBarrelContexts;
    private final Compiler2Context mCompilerContext;
    private Compiler2 mCompiler;
    private JungleFile mCombinedJungle;
    private List<File> mProjectFiles;
    private Document mDebugXml;
    private ExitCode mExitCode;
    
    private Map<String, Long> mBuildTimes;
    
    /**
     * Read a manifest file.
     * 
     * @param barrelManifestFile The manifest file to read
     * @param permissionManager The PermissionManager to use for manifest permissions
     * @param devices The Devices known to the SDK
     * @param context The CompilerContext to report warnings and errors to
     * @return The manifest that was read
     * @throws BuildException If the manifest could not be read
     */     
    public static BarrelManifestFile readManifestFile(File barrelManifestFile, PermissionManager permissionManager,
                                                        List<Device> devices, CompilerContext context)
    		throws BuildException {
        BarrelManifestReader manifestReader = null;
        BarrelManifestFile manifestFile = null;
        String manifestPath = barrelManifestFile.getAbsolutePath();        
        try {
            // A missing file is reported as a BuildException. It is caught below and rethrown with
            // a "Could not read" message.
            if (!barrelManifestFile.getAbsoluteFile().exists()) {
                String message = String.format("Manifest file '%s' does not exist.", manifestPath);
                throw new BuildException(message);
            }
            InputStream manifestStream = FileUtils.openInputStream(barrelManifestFile);
            manifestReader = new BarrelManifestReader(manifestStream, permissionManager, devices);
            manifestFile = (BarrelManifestFile) manifestReader.read(); 
        } 
        catch (Exception ex) {
            String message = String.format("Could not read manifest file '%s': %s", manifestPath, 
                                           ex.getMessage());
            throw new BuildException(message);
        }               
        FileInfo info = new FileInfo(manifestPath);
        // Warnings are reported even when there are errors. All errors are added to the context
        // before the single BuildException is thrown.
        for (String warning : manifestReader.getWarnings()) {
            context.addWarning(info, warning);  
        }        
        if (!manifestReader.getErrors().isEmpty()) {
            for (String error : manifestReader.getErrors()) {
                context.addError(info, error);  
            }
            throw new BuildException(String.format("Error occurred while reading manifest file '%s'.", 
                                     manifestPath));
        }
        return manifestFile;           
    }
    
    /**
     * Validate devices found in a {@link BarrelManifestFile}.
     * 
     * @param barrelManifestFile The Monkey Barrel manifest file
     * @param info The file info for the manifest, for error reporting
     * @param deviceManager The DeviceManager containing devices to search within
     * @param errors The list of errors, to append error messages to if necessary
     * @param warnings The list of warnings, to append warning messages to if necessary
     * @return The list of valid device Ids, preceded by null for the generic build, or null on error
     */
    public static List<String> validateManifestDevices(BarrelManifestFile barrelManifestFile, FileInfo info, 
                                                       DeviceManager deviceManager, List<Error> errors, 
                                                       List<Warning> warnings) {
        List<String> deviceIdsToBuildFor = null;
                
        List<String> manifestDeviceIds = new ArrayList<String>(barrelManifestFile.getDeviceIds());
        List<String> sdkDeviceIds = new ArrayList<String>(deviceManager.getDeviceIds());
                        
       // Check the devices in either the manifest or SDK for ids that can't be found
       boolean hasManifestDeviceIds = !manifestDeviceIds.isEmpty();       
       if (!hasManifestDeviceIds) {
           // sdkDeviceIds is already a fresh copy, so the removeAll and add below never touch the
           // device manager's own list.
           deviceIdsToBuildFor = sdkDeviceIds;
       }
       else {
           // Copy the manifest ids before removeAll, because removeAll strips the known ids from
           // manifestDeviceIds to leave only the unknown ones. deviceIdsToBuildFor must keep the
           // full manifest list.
           deviceIdsToBuildFor = new ArrayList<String>(manifestDeviceIds);
           manifestDeviceIds.removeAll(sdkDeviceIds);
           if (!manifestDeviceIds.isEmpty()) {
               String deviceString = manifestDeviceIds.toString();
               String format = "Unrecognized device%s found in manifest: %s";
               String message = String.format(format, manifestDeviceIds.size() == 1 ? "" : "s",
                                              deviceString.substring(1, deviceString.length() - 1));
               errors.add(new Error(null, info, message));               
               return null;                      
           }
       }
               
       // Check for invalid devices
       ConnectIQVersion version = barrelManifestFile.getMinSdkVersion();
       List<String> invalidDevices = new ArrayList<String>();
       // Every id here is known to the device manager, since unknown manifest ids have already
       // returned null above.
       for (String deviceId : deviceIdsToBuildFor) {
           Device device = deviceManager.getDevice(deviceId);
           if (!device.supportsSDKVersion(version)) {
               // When the manifest lists no devices, every SDK device is a candidate, so
               // unsupported ones are dropped silently. A warning is only given for devices the
               // manifest asked for explicitly.
               if (hasManifestDeviceIds) {
                   String message = String.format("Device '%s' does not support API Level '%s', it will be " + 
                            "ignored.", deviceId, version.toString());
                   String help = " Try updating the device with the Connect IQ SDK Manager, " + 
                                 "changing the minimum API level, or removing the device from your manifest file.";
                   warnings.add(new Warning(null, info, message + help)); 
               }
               invalidDevices.add(deviceId);
           }
       }
       deviceIdsToBuildFor.removeAll(invalidDevices);
       // Reached when every candidate device fails the minimum API level check. An empty list is
       // reported as an error instead of building only the generic barrel.
       if (deviceIdsToBuildFor.isEmpty()) {
           String message = "No valid devices could be found for building.";
           errors.add(new Error(null, info, message));           
           return null;
       }
                  
       // Add null to perform a generic barrel build
       deviceIdsToBuildFor.add(0, null);
       return deviceIdsToBuildFor;       
    }

    /**
    * Constructor.
    * 
    * @param ctx The {@link BarrelContext} for this build
    */
    public BarrelBuilder(BarrelContext ctx) {
        mBarrelContext = ctx;
        mBarrelContexts = new ArrayList<BarrelBuilder.BarrelProjectContext>();
        mCompilerContext = new Compiler2Context(BuildType.PRG, null, null, ctx.releaseBuild(), 
                                                ctx.getLogConfig(), AppType.BARREL);
        mBuildTimes = new HashMap<String, Long>();
    }
    
    /**
     * Get all the errors encountered during the build.
     *
     * @return all errors encountered
     */
    public List<Error> getErrors() {
        return mCompilerContext.getErrors();
    }
    
    /**
     * Get all the warnings encountered during the build.
     *
     * @return all warnings encountered
     */
    public List<Warning> getWarnings() {
        return mCompilerContext.getWarnings();
    }
    
    /**
     * Get the CompilerContext.
     * 
     * @return The CompilerContext
     */
    public Compiler2Context getCompilerContext() {
        return mCompilerContext;
    }
    
    /**
     * Write compiler logfile.
     *
     * @return true if the log file was successfully created. false otherwise.
     */
    public boolean writeLogFile() {
        // Before a compiler exists, there is no log to write, and the call counts as success.
        if (mCompiler != null) {
            return mCompiler.writeLogFile();
        }        
        return true;
    }
    
    /**
     * Gets the exit code to use when exiting this build.
     * 
     * @return The exit code to use
     */
    public ExitCode getExitCode() {
        // mExitCode is only ever set to TYPE_CHECKER_ERROR, so every other outcome reports
        // GENERAL_ERROR.
        if (mExitCode == null) {
            return ExitCode.GENERAL_ERROR;
        }
        return mExitCode;
    }
    
    /**
     * Get the build times for the barrel.
     * 
     * @return build times mapped to device id
     */
    public Map<String, Long> getBuildTimes() {
        return mBuildTimes;
    }
    
    /**
     * Copies this parser's errors and warnings into the shared context. It returns true if the
     * shared context has any error, including ones from earlier steps or other devices.
     */
    private boolean weHaveErrors(BarrelProjectContext context) {
    	for (Error error : context.getDocumentParser().getContext().getErrors()) {
    		this.error(error);
    	}
    	
    	for (Warning warning : context.getDocumentParser().getContext().getWarnings()) {
    		this.warning(warning);
    	}
    	
        return mCompilerContext.hasErrors();
    }
    
    private void error( Error err) {
        mCompilerContext.addError(err);
    }
    
    private void warning( Warning warning) {
        mCompilerContext.addWarning(warning);
    }
    
    /**
     * Build a Monkey Barrel.
     *
     * @param defaultJungle The default .jungle file to use if there isn't one specified on the command line
     * @param jungleFiles The .jungle files to use during the build. 
     * @param outputFile The full path of the resulting barrel file.
     * @throws BuildException If the jungle files or the manifest could not be read, or the barrel can't be written
     * @throws ManifestException If there is a problem with the manifest
     * @return true on success, false on failure
     */
    public boolean buildABarrel(File defaultJungle, List<File> jungleFiles, File outputFile) 
    		throws BuildException, ManifestException {
        // Process the jungle files and set up the Compiler2
        if (!processJungleFiles(defaultJungle, jungleFiles, outputFile)) {
            return false;
        }
                
        // Don't allow the barrel to be named toybox
        String barrelName = mManifest.getModule().getName();
        // The barrel's module name may not equal the last module of the Toybox namespace.
        if (barrelName.equals(NamespaceId.TOYBOX.getLastModule())) { 
            File manifestFile = mJungleFileManager.getManifestFile();
            String message = String.format("Monkey Barrels may not be named '%s'.", barrelName);
            error(new Error(null, new FileInfo(manifestFile.getAbsolutePath()), message));
            return false;
        }
                
        // Process the Barrel per device 
        if (!generateContextPerDevice()) {
            return false;
        }
                
        // Use the resources to build the barrel
        if (!processContexts(outputFile)) {
            return false;
        }
        
        // Write out the files in the barrel.            
        writeOutBarrelFile(outputFile);                 
        return true;
    }
    
    /**
     * Process the jungle files in a barrel project, which includes creating the Compiler2.
     * 
     * @param defaultJungle  The default .jungle file to use if there isn't one specified on the command line
     * @param jungleFiles The .jungle files to use during the build. 
     * @param outputFile The full path of the resulting barrel file.
     * @return true on success, false on failure
     * @throws BuildException If the jungle files or the manifest could not be read
     */        
    private boolean processJungleFiles(File defaultJungle, List<File> jungleFiles, File outputFile) 
    	throws BuildException {
        // Process the jungle files and set up the Compiler2
        DeviceManager deviceManager = mBarrelContext.getDeviceManager();        
        boolean errorFound = false;
        try (FileInputStream defaultJungleStream = FileUtils.openInputStream(defaultJungle)) {
            mJungleFileManager = new JungleManager(deviceManager, jungleFiles, defaultJungleStream, BuildType.PRG);

            // Errors from loading the jungles end the method before the manifest is read, because
            // the manifest path comes from the jungles.
            for (Error error : mJungleFileManager.getErrors()) {
                error(error);
                errorFound = true;
            }
            for (Warning warning : mJungleFileManager.getWarnings()) {
                warning(warning);
            }
            if (errorFound) {
                return false;
            }
        }
        catch (Exception ex) {
            String message = String.format("Unable to pre-process jungles: %s", ex.getMessage());
            throw new BuildException(message);
        }   
                        
        // Read the manifest       
        File manifestFile = mJungleFileManager.getManifestFile();
        if (manifestFile == null) {          
            throw new BuildException("The project manifest must be specified within a Jungle file using " +
                                     "the syntax 'project.manifest = path/to/manifest'.");
        }
        try {
            mManifest = readManifestFile(manifestFile, mBarrelContext.getPermissionManager(), deviceManager.getDevices(), mCompilerContext);
        }
        catch (BuildException ex) {
            throw ex;
        }
        if (mCompilerContext.hasErrors()) {
            return false;
        }
        
        // Determine the type check level, giving priority to the command line
        TypeCheckLevel typeCheckInJungle = mJungleFileManager.getTypeCheckLevel();
        // Precedence is command line, then jungle, then OFF. INVALID means the level was not given
        // at that source.
        if (mBarrelContext.getTypeCheckLevel() != TypeCheckLevel.INVALID) {
            if (typeCheckInJungle != TypeCheckLevel.INVALID) {
                warning(new Warning("The type check level is specified both at the command line and in a " + 
                                    "Jungle file. The Jungle file specification will be ignored."));                  
            }
        }
        else {
            if (typeCheckInJungle != TypeCheckLevel.INVALID) {
                mBarrelContext.setTypeCheckLevel(typeCheckInJungle);
            }
            else {
                mBarrelContext.setTypeCheckLevel(TypeCheckLevel.OFF);
            }
        }
                                  
        // Set the optimization configuration
        OptimizationConfiguration optConfigInJungle = mJungleFileManager.getOptimizationConfig();
        // Precedence is command line, then jungle, then the release or debug default chosen by
        // releaseBuild(). A null config means none was given at that source.
        if (mBarrelContext.getOptimizationConfig() != null) {
            // Command line takes precedence.
            if (optConfigInJungle != null) {
                warning(new Warning("The optimization level is specified both at the command line and in a " + 
                                    "Jungle file. The Jungle file specification will be ignored."));                  
            }
        }
        else {
            if (optConfigInJungle != null) {
                mBarrelContext.setOptimizationConfig(optConfigInJungle);
            }
            else {
                if (mBarrelContext.releaseBuild()) {
                    mBarrelContext.setOptimizationConfig(Optimizer.DEFAULT_RELEASE_OPTIMIZATION_CONFIG);
                }
                else {
                    mBarrelContext.setOptimizationConfig(Optimizer.DEFAULT_DEBUG_OPTIMIZATION_CONFIG);
                }                    
            }
        }
                                  
        // Collect the names of the barrels this barrel depends on
        HashSet<String> barrels = new HashSet<String>();
        // A manifest without dependencies still passes an empty set to the jungle manager before
        // processJungles runs.
        if (mManifest.getBarrelDependencies() != null) {
            for (BarrelInfo barrelInfo : mManifest.getBarrelDependencies()) {
                barrels.add(barrelInfo.getName());
            }
        }
        mJungleFileManager.addBarrelDependencies(barrels);
                                
        // Process the jungle files
        try {
            mJungleFileManager.processJungles();
        }
        catch (IOException ex) {
            error(new Error(String.format("Error evaluating jungle files: %s", ex.getMessage())));
            errorFound = true;                
        }
        for (Error error : mJungleFileManager.getErrors()) {
            error(error);
            errorFound = true;
        }
        for (Warning warning : mJungleFileManager.getWarnings()) {
            warning(warning);
        }
        
        // Collect all the processed jungle files into one
        try {
            mCombinedJungle = mJungleFileManager.combineJungleFiles();
        }
        catch (IOException ex) {
            error(new Error("Unable to combine jungle files: " + ex.getMessage()));
            errorFound = true;                
        }            
                    
        // Create the MonkeybrainsContext for this build 
        MonkeybrainsContext ctx = new MonkeybrainsContext(
                mBarrelContext.getApiDb(),
                mBarrelContext.getApiDebugXml(),
                mBarrelContext.getApiMir(),
                mBarrelContext.getDeviceManager(),
                mBarrelContext.getPermissionManager(),
                mJungleFileManager,
                null,
                null,
                outputFile.getAbsolutePath(),           // output file
                null,
                mBarrelContext.getTypeCheckLevel(),
                mBarrelContext.getOptimizationConfig(),
                null,                                   // device
                null,                                   // part number
                null,
                null,
                mBarrelContext.releaseBuild(),
                TestType.NONE,                          // test type 
                mBarrelContext.generateStyles(),        // generate styles
                false,
                false,
                false,
                false,
                mBarrelContext.warnSymbolInvalid(),     // warn symbol invalid
                mBarrelContext.getLogConfig(),          // logging configuration
                mBarrelContext.getCompilerVersion());   // compiler version

        // Set up the Compiler2 
        mCompiler = new Compiler2(ctx, BuildType.PRG, 
                                  mManifest.getModule().getName(), AppType.BARREL, 
                                  mCompilerContext);

        // Log the configuration
        if (mCompilerContext.log()) {
            BuildConfigContext buildConfig  = new BuildConfigContext(
                    ctx, 
                    AppType.BARREL, 
                    mManifest.getPermissions(ctx.getPermissionManager()),
                    null,
                    new HashMap<>(),
                    mManifest, 
                    mCompilerContext);
            mCompilerContext.logBuildConfig(buildConfig);
        }
                
        return !errorFound;
    } 
    
    /**
     * Set up a DocumentParser for a barrel being built for a set of devices.
     *
     * @return true on success, false on failure
     */
    private boolean generateContextPerDevice() {
        // Get the devices to build for.        
        DeviceManager deviceManager = mBarrelContext.getDeviceManager();
        String manifestPath = mJungleFileManager.getManifestFile().getAbsolutePath();
        List<String> deviceIdsToBuildFor = validateManifestDevices(mManifest, new FileInfo(manifestPath), 
                                                                   deviceManager, mCompilerContext.getErrors(), 
                                                                   mCompilerContext.getWarnings());
        if (deviceIdsToBuildFor == null) {
            return false;
        }
        
        // Warn of invalid log device
        boolean errorFound = false;
        LoggerConfiguration logConfig = mBarrelContext.getLogConfig();
        if ((logConfig != null) && (logConfig.getLogLevel().log())) {
            Device logDevice = logConfig.getLogDevice();
            if (logDevice != null) {
                String deviceId = logDevice.getId();
                if (!deviceIdsToBuildFor.contains(deviceId)) {
                    String format = "The log device specified '%s' doesn't belong to the devices " + 
                                    "being built, it will be ignored.";
                    warning(new Warning(String.format(format, deviceId)));
                }
            }
        }
        
        // Get the resources per device
        mProjectFiles = new ArrayList<File>();
        for (String deviceId : deviceIdsToBuildFor) {
            long startTime = System.currentTimeMillis();
            List<File> sourceFiles = new ArrayList<File>();
            List<File> resourceFiles = new ArrayList<File>();
            Device device = deviceManager.getDevice(deviceId);
            Qualifier evaluatedQualifier = mJungleFileManager.evaluateDevice(deviceId);
            // Source and resource paths must lie inside the directory holding the manifest.
            File projectDir = mJungleFileManager.getManifestFile().getAbsoluteFile().getParentFile();
                                    
            // Source files
            for (StringValue pathValue : evaluatedQualifier.getSourcePath()) {
                File pathFile = new File(pathValue.toString());
                try {
                    // fileExists reports its own error before returning false. It throws
                    // IOException only when the canonical path of an out-of-project file can't be
                    // resolved.
                    errorFound = !fileExists(pathFile, projectDir, "source");
                    sourceFiles.add(pathFile);                        
                }
                catch (IOException ex) {
                    error(new Error("The specified source file can't be read: " + pathFile.getAbsolutePath()));
                    errorFound = true;
                }                    
            }
            if (errorFound) {
                return false;
            }
                        
            // Resources
            for (StringValue pathValue : evaluatedQualifier.getPersonalityPath()) {
                File pathFile = new File(pathValue.toString());
                try {
                    errorFound = !fileExists(pathFile, projectDir, "resource");
                    
                    // Files from the SDK devices folder are not packaged with the project.
                    if (!pathFile.getAbsolutePath().startsWith(mBarrelContext.getDevicesJsonFolder().getAbsolutePath())) {
                    	resourceFiles.add(pathFile);
                    }

                }
                catch (IOException ex) {
                    error(new Error("The specified resource file can't be read: " + pathFile.getAbsolutePath()));
                    errorFound = true;
                }                    
            }
            for (StringValue pathValue : evaluatedQualifier.getResourcePath()) {
                File pathFile = new File(pathValue.toString());
                try {
                    errorFound = !fileExists(pathFile, projectDir, "resource");
                    resourceFiles.add(pathFile);                        
                }
                catch (IOException ex) {
                    error(new Error("The specified resource file can't be read: " + pathFile.getAbsolutePath()));
                    errorFound = true;
                }                    
            }
            if (errorFound) {
                return false;
            }
            
            // Language resources
            List<String> manifestSupportedLanguages = mManifest.getSupportedLanguages();
            // Language resource paths are checked only when the manifest declares supported
            // languages.
            if ((manifestSupportedLanguages != null) && !manifestSupportedLanguages.isEmpty()) {
	            for (Map.Entry<String, Qualifier.QualifierPropertyList> entry : evaluatedQualifier.getLanguageResourcesProperties().entrySet()) {
	            	for (StringValue pathValue : entry.getValue().getPropertyList()) {
	            		File pathFile = new File(pathValue.toString());
	                    try {
	                        errorFound = !fileExists(pathFile, projectDir, "resource");
	                        resourceFiles.add(pathFile);                        
	                    }
	                    catch (IOException ex) {
	                        error(new Error("The specified resource file can't be read: " + pathFile.getAbsolutePath()));
	                        errorFound = true;
	                    }     
	            	}
	            }
            }
            
            if (errorFound) {
                return false;
            }
            
            // Create a DocumentParser for this device.
            String barrelName = mManifest.getModule().getName();
			// For the generic build, device is null, so this parser resolves resources without a
			// device.
			ResourceCompilerContext ctx = new ResourceCompilerContext(barrelName, device, null, null, false, BuildType.PRG);
			DocumentParser docParser = new DocumentParser(ctx, deviceManager, null);
            
			docParser.addJungleResources(evaluatedQualifier.getResourcePath(), evaluatedQualifier.getLanguageResourcesProperties(), manifestSupportedLanguages, null);
            BarrelProjectContext context = new BarrelProjectContext(docParser, evaluatedQualifier);
            mBarrelContexts.add(context);
            	
            // Look for errors and warnings so far.
            if (weHaveErrors(context)) {
            	errorFound = true;
			}
            
            // Add the unique files to the project from source and resources.
            try {
                ZipPackager.addAllUniqueFiles(mProjectFiles, sourceFiles);
                ZipPackager.addAllUniqueFiles(mProjectFiles, resourceFiles);
            }
            catch (PackageException ex) {
                error(new Error(ex));
                errorFound = true;
            }
            
            // Update build time map
            if (mBarrelContext.printBuildStats()) {
                mBuildTimes.put(deviceId, System.currentTimeMillis() - startTime);
            }
        }
        
        return !errorFound;
    }
                
    /**
     * Process all the device contexts for the barrel.
     *
     * @param outputFile The full path of the resulting barrel file.
     * @throws BuildException If there is a problem with the build
     * @throws ManifestException If there is a problem with the manifest
     * @return true on success, false on failure
     */
    private boolean processContexts(File outputFile) 
    throws BuildException, ManifestException {
        for (BarrelProjectContext context : mBarrelContexts) {
        	long startTime = System.currentTimeMillis();
            DocumentParser docParser = context.getDocumentParser();
            
            // Look for errors and warnings so far, if any abort.
            if (weHaveErrors(context))
            {
                return false;
            }            
            // Process the resources for the barrel 
            ResourceCompilerContext resourceContext = docParser.getContext(); 
            Device device = resourceContext.getDevice();
            boolean hasDevice = device != null;
            String partNumber = (hasDevice) ? device.getWorldwidePartNumber() : null;
            String barrelName = mManifest.getModule().getName();
            Compiler2 compiler;
            if (hasDevice) {
                MonkeybrainsContext ctx = new MonkeybrainsContext(
                                    mBarrelContext.getApiDb(),
                                    mBarrelContext.getApiDebugXml(),
                                    mBarrelContext.getApiMir(),
                                    mBarrelContext.getDeviceManager(),
                                    mBarrelContext.getPermissionManager(),
                                    mJungleFileManager,
                                    null,
                                    null,
                                    outputFile.getAbsolutePath(),           // output file
                                    null,
                                    mBarrelContext.getTypeCheckLevel(),
                                    mBarrelContext.getOptimizationConfig(),
                                    device,                                 // device
                                    partNumber,                             // part number
                                    null,
                                    null,
                                    mBarrelContext.releaseBuild(),
                                    TestType.NONE,                          // test type 
                                    mBarrelContext.generateStyles(),        // generate styles
                                    false,
                                    false,
                                    false,
                                    false,
                                    mBarrelContext.warnSymbolInvalid(),     // warn symbol invalid
                                    mBarrelContext.getLogConfig(),          // logging configuration
                                    mBarrelContext.getCompilerVersion());   // compiler version
                // Set up the Compiler2 for this device
                compiler = new Compiler2(ctx, barrelName, AppType.BARREL);
            }
            else {
              // Use the Compiler2 from process jungles for a generic build.
              compiler = mCompiler;
            }
            
            try {           
            	
            	// Pass the barrels to the document parser
                List<String> barrelModules = new ArrayList<String>(mJungleFileManager.getBarrels());
                // The parser sees both the dependency barrels from the jungles and this barrel's
                // own module name.
                barrelModules.add(barrelName);
                
                docParser.addBarrelModules(barrelModules);
            	
                if (!compiler.generateBarrelResources(mManifest, context)) {
                    hasErrors(compiler, hasDevice);
                    return false;
                }
                
                // Ensure the raw resource files the XML file requests exist within the
                // directory structure of the project.
                List<File> referencedRawResourceFiles = docParser.getRawResourceFilesProcessed();
                File projectDir = mJungleFileManager.getManifestFile().getAbsoluteFile().getParentFile();
                for (File rawResourceFile : referencedRawResourceFiles) {
                    // A raw resource outside the project directory is reported as an error but is
                    // still added to mProjectFiles. The weHaveErrors check that follows stops the
                    // build before packaging.
                    if (!Utils.fileIsInDirectory(rawResourceFile, projectDir)) {
                        error(new Error("The referenced raw resource file '" + rawResourceFile.getCanonicalPath() + 
                                        "' doesn't exist within the project's directory '" + 
                                        projectDir.getAbsolutePath() + "'."));                                
                    }
                }
                ZipPackager.addAllUniqueFiles(mProjectFiles, referencedRawResourceFiles);
            }
            catch (PackageException | IOException ex) {
                error(new Error(ex));
            }            
            if (weHaveErrors(context)) {
            	return false;
            }
                            
            // Build the barrel for this device 
            if (!compiler.buildBarrel(context.getEvaluatedDevice())) {
                hasErrors(compiler, hasDevice);
                return false;
            }
                
            // Only the generic build (null device) supplies the debug XML that is written next to
            // the barrel.
            if (device == null) {
                mDebugXml = compiler.generateDebugXml();                    
            }
            
            // Look for errors.
            if (hasErrors(compiler, hasDevice)) {
                return false;
            }
            
            // Update build time map
            String deviceId = (device != null) ? device.getId() : null;
            // Time is added only to an entry that generateContextPerDevice created, which happens
            // only when printBuildStats() is set. Otherwise the map stays empty. The generic build
            // is stored under a null key, which HashMap allows.
            if (mBuildTimes.containsKey(deviceId)) {
                Long time = mBuildTimes.get(deviceId) + (System.currentTimeMillis() - startTime);
                mBuildTimes.put(deviceId, time);
            }
        }
        return true; 
    }
    
    private boolean hasErrors(Compiler2 compiler, boolean hasDevice)
    {
    	Compiler2Context compilerContext = compiler.getCompilerContext();
    	
    	// Determine what the exit code should be.
        if (compiler.getExitCode() == MonkeybrainsExitCode.ERROR_TYPE_CHECKER.code()) {
            mExitCode = ExitCode.TYPE_CHECKER_ERROR;
        }
        
        // Device builds use their own Compiler2, created without mCompilerContext, so their errors
        // and warnings must be copied into the shared context here. The generic build's compiler
        // was created with mCompilerContext, so copying its lists too would report every message
        // twice.
        if (hasDevice) {
        	mCompilerContext.getErrors().addAll(compilerContext.getErrors());
        	mCompilerContext.getWarnings().addAll(compilerContext.getWarnings());
        }
        
        return mCompilerContext.hasErrors();    
    }
    
    /**
     * Write out the contents of a barrel.
     *
     * @param outputFile The full path of the resulting barrel file.
     * @throws BuildException If the barrel could not be written
     */
    private void writeOutBarrelFile(File outputFile) throws BuildException {
        // Write out the resources and manifest of a barrel. 
        ZipPackager packager = null;
        try {
            packager = new ZipPackager(outputFile);
        }
        catch (PackageException ex) {
            throw new BuildException(ex.getMessage(), ex);
        }
                
        try {
            // Write the manifest file
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                BarrelManifestWriter writer = new BarrelManifestWriter(baos);    
                writer.save(mManifest);

                // The same manifest bytes are stored twice, at the archive root and under
                // content/.
                packager.addBytes("manifest.xml", baos.toByteArray());
                packager.addBytes("content/manifest.xml", baos.toByteArray());
                baos.close();
            }
            catch (IOException | ParserConfigurationException 
                        | TransformerException | ManifestException ex) {
                throw new BuildException("Failure writing the manifest file to the barrel", ex);
            }
            
            // Package up all the project files
            try {        
                File projectDir = mJungleFileManager.getManifestFile().getAbsoluteFile().getParentFile();
                
                // Add the jungle file to the barrel package directly
                packager.addJungleFile(mCombinedJungle, projectDir, ZipPackager.PackageType.BARREL);
                
                // Add all the project files
                packager.addProjectFiles(mProjectFiles, projectDir, "content");            
            }
            catch (PackageException ex) {
                throw new BuildException(ex.getMessage(), ex);
            }
        }
        finally {
            try {
                packager.close();
            }
            catch (PackageException ex) {
                throw new BuildException(ex.getMessage(), ex);
            }             
        }        
                
        // Generate the debug XML file
        if (mDebugXml != null) {
            try {
                // For example, an output of "MyLib.barrel" gives "MyLib.barrel.debug.xml" in the
                // same folder.
                File debugXmlFile = new File(outputFile.getParentFile(), outputFile.getName() + ".debug.xml");
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();                        
                DOMSource source = new DOMSource(mDebugXml);
                StreamResult result = new StreamResult(debugXmlFile);
                transformer.transform(source, result);
            }
            catch (Exception ex) {
                warning( new Warning("Problem writing debug XML: " + ex.getMessage()));
            }
        }        
    }
    
    /**
     * Returns false after reporting an error if the file is missing, unreadable, or outside the
     * project directory. The one exception is a file under the SDK devices folder, matched by
     * prefix on the absolute path.
     */
    private boolean fileExists(File pathFile, File projectDir, String fileType) throws IOException
    {
        if (!pathFile.exists()) { 
            error(new Error("The specified " + fileType + 
                            " file doesn't exist: " + pathFile.getAbsolutePath()));
            return false;
        }
        else if (!pathFile.canRead()) {
            error(new Error("The specified " + fileType + 
                            " file can't be read: " + pathFile.getAbsolutePath()));
            return false;
        }
        else if (!Utils.fileIsInDirectory(pathFile, projectDir)) {
        	if (!pathFile.getAbsolutePath().startsWith(mBarrelContext.getDevicesJsonFolder().getAbsolutePath()))  {
        		error(new Error("The specified " + fileType + " file '" + pathFile.getCanonicalPath() + 
                                "' doesn't exist within the project's directory '" + projectDir.getAbsolutePath() + "'."));
        		return false;
        	}
        }
        return true;
    }    
}
