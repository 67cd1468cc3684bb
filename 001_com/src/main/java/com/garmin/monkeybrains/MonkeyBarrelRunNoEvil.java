/*
 * Builds a Monkey Barrel test program from the command line and returns an exit code instead of
 * exiting. run parses the options and loads the SDK files (api.db, api.debug.xml, api.mir,
 * projectInfo.xml), then the device definitions, the jungle files and the barrel manifest, keeping
 * each result in an instance field. It then settles the type-check and optimization settings and
 * writes a temporary watch-app manifest. Everything gathered goes into a MonkeyBarrelPRGContext
 * that is handed to Monkeybrains.simpleMonkeyBarrelRNE. The loaders must run in the order run
 * calls them, because later ones read fields that earlier ones set: the device manager and
 * permissions before the jungle files, and the jungle manager before the manifest is generated.
 */
package com.garmin.monkeybrains;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.DebugXmlReader;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.devices.DeviceException;
import com.garmin.connectiq.common.manifest.AppManifestFile;
import com.garmin.connectiq.common.manifest.AppManifestWriter;
import com.garmin.connectiq.common.manifest.BarrelManifestFile;
import com.garmin.connectiq.common.manifest.BarrelManifestReader;
import com.garmin.connectiq.common.manifest.ManifestException;
import com.garmin.connectiq.common.manifest.ManifestWriter;
import com.garmin.connectiq.common.manifest.PermissionManager;
import com.garmin.connectiq.common.monkeyc.Symbol;
import com.garmin.connectiq.common.resources.ResourceModule;
import com.garmin.connectiq.common.resources.ResourceReference;
import com.garmin.connectiq.common.signing.KeyUtils;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Logger;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.jungle.DefaultJungleGenerator;
import com.garmin.monkeybrains.jungle.JungleManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;

/**
 * This is the controller program responsible for compiling Monkey Barrel projects.
 */
public class MonkeyBarrelRunNoEvil
{
	/**
	 * Read only by error, on the branch taken when no exception is passed, where it makes the help
	 * text follow the error message.
	 */
	private static boolean PRINT_HELP_ON_ERROR = true;

	/**
	 * Program name shown in usage text; it is also passed to simpleMonkeyBarrelRNE and
	 * printException.
	 */
	private static final String APP_NAME = "barreltest";
	
	/**
	 * Full option set used for parsing, including the hidden options added at the end of the
	 * static block.
	 */
	private static final Options OPTIONS = new Options();
    /**
     * Copy of OPTIONS taken before the hidden options are registered; help and error output use
     * it, so hidden options are accepted but never listed.
     */
    private static final Options PUBLIC_OPTIONS;;
    
    /**
     * Short option letters; each is also registered with a long name in the static block.
     */
    private static final char OPTION_API_DB                           = 'a';
    private static final char OPTION_API_MIR                          = 'b';
    private static final char OPTION_IMPORT_DBG                       = 'i';
    private static final char OPTION_TYPE_CHECK                       = 'l';
    private static final char OPTION_DEBUG_INFO                       = 'g';
    private static final char OPTION_PROJECT_INFO_XML                 = 'p';
    private static final char OPTION_DEVICES_XML                      = 'u';
    private static final char OPTION_BUILD_WARNINGS                   = 'w';
    private static final char OPTION_PRIVATE_KEY                      = 'y';
    private static final char OPTION_OPTIMIZATION                     = 'O';
    private static final char OPTION_RELEASE                          = 'r';
    
    /**
     * Long-only options are registered with a null short name, so they can only be given as
     * --name.
     */
    private static final String OPTION_OVERRIDE_DEVICES_JSON               = "override-devices-json";
    private static final String OPTION_WARN_SYMBOL_INVALID                 = "Eno-invalid-symbol";
    private static final String OPTION_NO_GEN_STYLES                       = "no-gen-styles";
    private static final String OPTION_DISABLE_V2_OPCODES                  = "disable-v2-opcodes";
    private static final String OPTION_DISABLE_API_HAS_CHECK_REMOVAL       = "disable-api-has-check-removal";
    private static final String OPTION_BUILD_STATS                         = "build-stats";
    private static final String OPTION_COMPILER_INFO_XML                   = "compiler-info-xml";
    /**
     * Device, output file and jungle files are required for a build; the checks that enforce this
     * are in loadPRGOptions and loadBarrelProjectFiles.
     */
    private static final char OPTION_DEVICE                                = 'd';
    private static final char OPTION_OUTPUT_FILE                           = 'o';
    private static final char OPTION_JUNGLE_FILES                          = 'f';

    private static final char OPTION_GET_VERSION                           = 'v';
    private static final char OPTION_HELP                                  = 'h';
    
    /**
     * The raw arguments are kept because they are forwarded unchanged to simpleMonkeyBarrelRNE as
     * well as parsed here.
     */
    private final String[] mArgs;
    private final PrintStream mOutStream;
    private final PrintStream mErrorStream;
    
    /**
     * Stays null until generateAppManifestFile sets it to the barrel module's name, which happens
     * before it is passed to simpleMonkeyBarrelRNE.
     */
    private String mNamespace;

    private boolean mPrintBuildWarnings;
    private boolean mPrintDebugOutput;
    private boolean mWarnSymbolInvalid;
    /**
     * Doubles as a flag: run resets it to 0 when --build-stats is absent, and a non-zero value
     * after a successful build triggers the stats output.
     */
    private long mStartTime;
    
    /**
     * Filled by loadSupplementarySdkFiles; api.mir is only checked for existence there, so mApiMir
     * holds a File rather than parsed data.
     */
    private ApiDb mApiDb;
    private DebugXml mApiDebugXml;
    private File mApiMir;
    private PermissionManager mPermissionManager;
    private BarrelManifestFile mBarrelManifestFile;
    /**
     * Set by loadBarrelProjectFiles; its canonical parent directory is also used for the debug log
     * configuration.
     */
    private File mBarrelOutputFile;
    /**
     * Set only when an SDK path is found; otherwise it stays null and reaches the context as null.
     */
    private File mDefaultJungle;
    private List<File> mJungleFiles;
    private JungleManager mJungleManager;
    /**
     * Temporary manifest created in run next to the jungle's manifest and deleted when the JVM
     * exits.
     */
    private File mAppManifestFile;
    /**
     * mDeviceId, mDevicePartNumber and mPrivateKey are set by loadPRGOptions, which rejects the
     * build if the device or the key is missing.
     */
    private String mDeviceId;
    private String mDevicePartNumber;
    /**
     * Declared without an access modifier, so it has package access.
     */
    RSAPrivateCrtKey mPrivateKey;

    /**
     * Set by loadDeviceManager and read by the jungle, manifest and PRG loaders, so it must be
     * loaded before any of them.
     */
    private DeviceManager mDeviceManager;

	
    
	/**
	 * Registration order matters: PUBLIC_OPTIONS copies everything added before the copy loop, so
	 * any option added after it stays out of the help text.
	 */
	static
    {
        OPTIONS.addOption(String.valueOf(OPTION_OUTPUT_FILE), "output", true, "Output file to create");
        OPTIONS.addOption(String.valueOf(OPTION_JUNGLE_FILES), "jungle-files", true, "Jungle files");
        OPTIONS.addOption(String.valueOf(OPTION_API_DB), "apidb", true, "API import file");
        OPTIONS.addOption(String.valueOf(OPTION_API_MIR), "apimir", true, "API MIR file");
        OPTIONS.addOption(String.valueOf(OPTION_IMPORT_DBG), "import-dbg", true, "Import api.debug.xml");
        OPTIONS.addOption(String.valueOf(OPTION_TYPE_CHECK), "typecheck", true, "Type check [0=off, 1=gradual, 2=informative, 3=strict]");
        OPTIONS.addOption(String.valueOf(OPTION_DEBUG_INFO), "debug", false, "Print debug output");
        OPTIONS.addOption(String.valueOf(OPTION_DEVICE), "device", true, "Target device");

        OPTIONS.addOption(String.valueOf(OPTION_BUILD_WARNINGS), "warn", false, "Show compiler warnings");
        OPTIONS.addOption(String.valueOf(OPTION_DEVICES_XML), "devices", true, "devices.xml file to use when compiling (deprecated)");
        OPTIONS.addOption(String.valueOf(OPTION_PROJECT_INFO_XML), "project-info", true, "projectInfo.xml file to use when compiling");
        OPTIONS.addOption(String.valueOf(OPTION_PRIVATE_KEY), "private-key", true, "Private key to sign builds with");
        OPTIONS.addOption(String.valueOf(OPTION_GET_VERSION), "version", false, "Prints the compiler version");
        OPTIONS.addOption(String.valueOf(OPTION_HELP), "help", false, "Prints help information");
        
        OPTIONS.addOption(null, OPTION_WARN_SYMBOL_INVALID, false, "Do not error when a symbol is found to be invalid");

        OPTIONS.addOption(null, "debug-log-level", true, "Debug logging verbosity [0=errors, 1=basic, 2=intermediate, 3=verbose]");
        OPTIONS.addOption(null, "debug-log-output", true, "Output log zip file");

        OPTIONS.addOption(String.valueOf(OPTION_OPTIMIZATION), "optimization", true, "Optimization level [0=none, 1=basic, "
        		+ "2=fast optimizations, 3=slow optimizations] [p=optimize performance, z=optimize code space]");
        OPTIONS.addOption(String.valueOf(OPTION_RELEASE), "release", false, "Strip debug information");
        
        OPTIONS.addOption(null, OPTION_NO_GEN_STYLES, false, "Do not generate Rez.Styles module");
        OPTIONS.addOption(null, OPTION_BUILD_STATS, true, "Print build stats [0=basic]");
        OPTIONS.addOption(null, OPTION_DISABLE_V2_OPCODES, false, "Do not use the v2 opcodes");
        OPTIONS.addOption(null, OPTION_DISABLE_API_HAS_CHECK_REMOVAL, false, "Do not optimize out API has checks");
        
        
        // The copy loop re-adds the same Option objects to PUBLIC_OPTIONS, so both sets share each
        // public Option instance.
        PUBLIC_OPTIONS = new Options();
        for (Option opt : OPTIONS.getOptions())
        {
        	PUBLIC_OPTIONS.addOption(opt);
        }
        
        // Add hidden/internal-only options. These should not be included in public help messages.
        OPTIONS.addOption(null, OPTION_OVERRIDE_DEVICES_JSON, true, "Override the root configuration folder of device JSON files");
        // Both hidden options override default SDK locations: the device JSON folder and
        // compilerInfo.xml.
        OPTIONS.addOption(null, OPTION_COMPILER_INFO_XML, true, "compilerInfo.xml file to use when compiling");
    }
	
	
    /**
	 * Calls the Monkeybrains compiler and returns a result code instead of calling exit() directly.
	 */
	public static int simpleMain(String[] args, PrintStream out, PrintStream err)
	{
		// Each call builds a fresh instance, so per-build fields start empty; the static
		// PermissionManager instance is the exception, and loadSupplementarySdkFiles retires it
		// before reloading.
		MonkeyBarrelRunNoEvil monkeyBarrelPrg = new MonkeyBarrelRunNoEvil(args, out, err);
		return monkeyBarrelPrg.run();
	}

	public static void main(String[] args)
	{
		// Passes the code from simpleMain to System.exit, so the process status equals the build
		// result.
		System.exit(simpleMain(args, System.out, System.err));
	}

	/**
	 * Only stores the streams and arguments; all loading is deferred to run.
	 */
	private MonkeyBarrelRunNoEvil(String[] args, PrintStream outStream, PrintStream errorStream)
	{
		mArgs = args;
        mOutStream = outStream;
        mErrorStream = errorStream;
        mNamespace = null;
	}
	
	/**
	 * Every Exception thrown by the loading and build steps is caught below and turned into an
	 * exit code, with the message written through error.
	 */
	private int run()
	{
		try
		{
			// Taken before parsing, so the reported build time includes option parsing and SDK
			// loading.
			mStartTime = System.currentTimeMillis();
			
			DefaultParser parser = new DefaultParser();
			// Parsed against OPTIONS rather than PUBLIC_OPTIONS, so hidden options such as
			// --compiler-info-xml are accepted.
			CommandLine cmdLine = parser.parse(OPTIONS, mArgs);
			
			// Print help...
            if (cmdLine.hasOption(OPTION_HELP))
            {
                printHelpMessage();

                // Help is checked before version, and both return before any SDK or project file
                // is touched; with -h -v only the help text prints.
                return MonkeybrainsExitCode.SUCCESS.code();
            }
            // Print compiler version information (after help)...
            if (cmdLine.hasOption(OPTION_GET_VERSION))
            {
                return loadCompilerVersion(cmdLine);
            }
			
			// The boolean result only records whether the deprecated -u was given; it is turned
			// into a warning further down.
			loadCompilerConfiguration(cmdLine);
            loadSupplementarySdkFiles(cmdLine);
            
            boolean generateDevicesXmlWarning = loadDeviceManager(cmdLine);
            loadBarrelProjectFiles(cmdLine);
            
            // Debug logging...
            Logger.LoggerConfiguration logConfig = Logger.loadDebugLogConfiguration(cmdLine, mDeviceManager, mBarrelOutputFile.getCanonicalFile().getParentFile());
            ConnectIQVersion compilerVersion = null;
            // The compiler version is read only when debug logging is configured, and
            // getCompilerVersion returns null instead of failing, so a missing compilerInfo.xml
            // never stops the build.
            if (logConfig != null)
            {
            	compilerVersion = getCompilerVersion(cmdLine);
            }
            
            
            // Warnings are collected here and printed after the build, except on a jungle error,
            // where they are printed immediately.
            List<Warning> warnings = new ArrayList<Warning>();
            
            // See if we have a type check setting for this in the jungle file.
            // If so, and if the command line has a type check setting, it should override the jungle
            // and give a warning describing as such.
            Compiler2.TypeCheckLevel typeCheckInJungle = mJungleManager.getTypeCheckLevel();
            // Resolution: the command line wins, then the jungle, then OFF. For example, -l 2 with
            // jungle level 3 gives level 2 plus a warning; -l 2 with jungle level 2 gives no
            // warning; no -l and a jungle level of INVALID gives OFF.
            Compiler2.TypeCheckLevel typeCheck = Compiler2.TypeCheckLevel.OFF;
            if (cmdLine.hasOption(OPTION_TYPE_CHECK)) {
                // A value that is not an integer makes parseInt throw NumberFormatException, which
                // is not a ParameterException, so it reaches the general-error catch.
                typeCheck = Compiler2.TypeCheckLevel.valueOf(Integer.parseInt(cmdLine.getOptionValue(OPTION_TYPE_CHECK)));
                if (typeCheck == Compiler2.TypeCheckLevel.INVALID) {
                    throw new ParameterException("Please provide a valid Type Checker strictness level.");
                }
                // An INVALID jungle level means the jungle did not specify one, so there is no
                // conflict to warn about.
                if (typeCheckInJungle != Compiler2.TypeCheckLevel.INVALID && typeCheckInJungle != typeCheck) {
                    Warning warning = new Warning("The type check level is specified both at the command line and in a Jungle file. "
                            + "The Jungle file specification will be ignored.");
                    warnings.add(warning);
                }
            } else {
                if (typeCheckInJungle != Compiler2.TypeCheckLevel.INVALID) {
                    typeCheck = typeCheckInJungle;
                }
            }
            
    		boolean releaseBuild = cmdLine.hasOption(OPTION_RELEASE);
    		boolean generateStyle = !cmdLine.hasOption(OPTION_NO_GEN_STYLES);
    		
    		boolean disableV2Opcodes = cmdLine.hasOption(OPTION_DISABLE_V2_OPCODES);
    		boolean disableApiHasCheckRemoval = cmdLine.hasOption(OPTION_DISABLE_API_HAS_CHECK_REMOVAL);
    		
			// Only the presence of --build-stats matters here; its argument is not read.
			if (!cmdLine.hasOption(OPTION_BUILD_STATS)) {
				mStartTime = 0;
			}
			
            // See if we have an optimization setting for this in the jungle file.
            // If so, and if the command line has an optimization setting, it should override the jungle
            // and give a warning describing as such.
            Optimizer.OptimizationConfiguration OptConfigInJungle = mJungleManager.getOptimizationConfig();
            // Precedence is command line, then jungle, then the release or debug default. Unlike
            // type check, the conflict warning is added even when both sources give the same
            // setting.
            Optimizer.OptimizationConfiguration optimizationConfig;
            if (cmdLine.hasOption(OPTION_OPTIMIZATION)) {
                optimizationConfig = Optimizer.parseConfiguration(cmdLine.getOptionValue(OPTION_OPTIMIZATION));
                if (OptConfigInJungle != null) {
                    Warning warning = new Warning("The optimization level is specified both at the command line and in a "
                            + "Jungle file. The Jungle file specification will be ignored.");
                    warnings.add(warning);
                }
            }
            else if (OptConfigInJungle != null) {
                optimizationConfig = OptConfigInJungle;
            } else if (releaseBuild){
                optimizationConfig = Optimizer.DEFAULT_RELEASE_OPTIMIZATION_CONFIG;
            } else {
                optimizationConfig = Optimizer.DEFAULT_DEBUG_OPTIMIZATION_CONFIG;
            }
            // Applied after selection, so the flag takes effect whichever source supplied the
            // configuration.
            optimizationConfig.setDisableApiHasCheckRemoval(disableApiHasCheckRemoval);
            
            if (generateDevicesXmlWarning)
            {
            	Warning warning = new Warning("The command line option -u has been deprecated and is no longer used.");
                warnings.add(warning);
            }
            // Jungle warnings follow the command-line warnings in the printed order.
            warnings.addAll(mJungleManager.getWarnings());
            
            List<com.garmin.monkeybrains.compiler2.errors.Error> jungleErrors = mJungleManager.getErrors();
            // Jungle errors stop the build before the device and key are checked and before any
            // manifest is written; warnings are printed first, and only when -w was given.
            if (!jungleErrors.isEmpty())
            {
    			if (mPrintBuildWarnings)
    			{
    				for (Warning w : warnings)
    				{
    					w.print(mErrorStream);
    				}
    			}
    			
    			for (com.garmin.monkeybrains.compiler2.errors.Error e : jungleErrors)
                {
    				e.print(mErrorStream);
                }
    			
                return MonkeybrainsExitCode.ERROR_BAD_JUNGLE_FILE.code();
            }
            
            
            // Only PRG-related options.
            loadPRGOptions(cmdLine, warnings);
            
            // Create a temporary file to stash the manifest conversion
            mAppManifestFile = File.createTempFile("manifest", ".xml", mJungleManager.getManifestFile().getParentFile());
            mAppManifestFile.deleteOnExit();
            // Besides writing the file, this sets mNamespace, which the call below needs, so it
            // must stay before simpleMonkeyBarrelRNE.
            generateAppManifestFile(mBarrelManifestFile, mAppManifestFile, mPermissionManager);
            
            
            //Initialize PRG Context class
            MonkeyBarrelPRGContext ctx = new MonkeyBarrelPRGContext(releaseBuild, 
            		mPrintBuildWarnings, mPrintDebugOutput, mWarnSymbolInvalid, generateStyle, disableV2Opcodes,
            		mApiDb, mApiDebugXml, mApiMir, mPermissionManager, 
            		mBarrelOutputFile, mAppManifestFile, mJungleFiles, mDefaultJungle, mJungleManager, mPrivateKey,
            		typeCheck, optimizationConfig, mDeviceManager, mDeviceManager.getDevice(mDeviceId), mDevicePartNumber,
            		logConfig, compilerVersion);
			// Gets the full OPTIONS and the raw arguments, so hidden options stay visible
			// downstream.
			int exitCode = Monkeybrains.simpleMonkeyBarrelRNE(
					mArgs,
					APP_NAME,
					OPTIONS,
					mOutStream,
					mErrorStream,
					mNamespace,
					ctx);
			
			// Printed whatever the exit code, so warnings also appear after a failed build.
			printWarnings(warnings);
			
			if (exitCode == MonkeybrainsExitCode.SUCCESS.code())
			{
				// Non-zero only when --build-stats was given, because run reset it to 0 otherwise.
				if (mStartTime != 0)
				{
					long buildTime = System.currentTimeMillis() - mStartTime;
	            	Monkeybrains.printBuildStats(mErrorStream, buildTime, mDeviceId, null, null);
				}
				
				mOutStream.println("BUILD SUCCESSFUL");
			}
			
			return exitCode;
		}
		catch (ParseException | ParameterException ex)
		{
			// Command-line syntax errors and rejected values share the bad-parameters exit code;
			// any other exception gets the general code below.
			return error(
					MonkeybrainsExitCode.ERROR_BAD_PARAMETERS.code(), 
					ex,
					"Invalid arguments provided: " + ex.getMessage());
		}
		catch (Exception ex)
		{
			return error(
					MonkeybrainsExitCode.ERROR_GENERAL.code(), 
					ex, 
					"An unknown error occurred: " + ex.getMessage());
		}
	}
    
    /**
     * Any ParameterException from parsing propagates to run and becomes the bad-parameters exit
     * code.
     */
    private int loadCompilerVersion(CommandLine cmdLine)
    {
    	ConnectIQVersion compilerVersion = parseCompilerVersion(cmdLine);
        mOutStream.println("Connect IQ Compiler version: " + compilerVersion.toString());
        return MonkeybrainsExitCode.SUCCESS.code();
    }
    
    /**
     * Used only for debug logging, so a failure yields null instead of an error.
     */
    private ConnectIQVersion getCompilerVersion(CommandLine cmdLine)
    {
    	try
    	{
    		return parseCompilerVersion(cmdLine);
    	}
    	catch (ParameterException ex)
    	{
    		// Just return null. It's only needed for debug logging.
    		return null;
    	}
    }
    
    /**
     * Looks first for the hidden --compiler-info-xml path, then for compilerInfo.xml in the SDK
     * directory. With neither available, or when the file is absent, it throws ParameterException.
     */
    private ConnectIQVersion parseCompilerVersion(CommandLine cmdLine)
    {
    	File compilerInfoXmlFile = null;
    	if (cmdLine.hasOption(OPTION_COMPILER_INFO_XML))
    	{
    		compilerInfoXmlFile = new File(cmdLine.getOptionValue(OPTION_COMPILER_INFO_XML));
    	}
    	else
    	{
	    	File sdkPath = Monkeybrains.getSdkPath();
	    	if (sdkPath != null)
	    	{
	    		compilerInfoXmlFile = new File(sdkPath.getAbsolutePath() + File.separator + "compilerInfo.xml");
	    	}
    	}
    	
        if (compilerInfoXmlFile == null)
        {
        	throw new ParameterException("Unable to load compilerInfo.xml.");
        }
        if (!compilerInfoXmlFile.exists())
        {
        	throw new ParameterException("Unable to load compilerInfo.xml: " + compilerInfoXmlFile.getAbsolutePath());
        }
        
        ConnectIQVersion compilerVersion = null;
        try (InputStream compilerInfoXml = FileUtils.openInputStream(compilerInfoXmlFile))
        {
            if (compilerInfoXml != null)
            {
                try
                {
                    // A failure here is wrapped, then caught by the outer catch and wrapped again,
                    // so the final message carries both prefixes.
                    compilerVersion = CompilerInfo.getInstance(compilerInfoXml).getVersion();
                }
                catch (Exception ex)
                {
                	throw new ParameterException("Unable to load compiler version: " + ex.getMessage());
                }
            }
        }
        catch (Exception ex)
        {
        	throw new ParameterException("Unable to load compilerInfo.xml: " + ex.getMessage());
        }
        
        // Reached with null only when the input stream itself was null, since every other failure
        // has already thrown.
        if (compilerVersion == null)
        {
        	throw new ParameterException("Unable to load compiler version.");
        }
        
        return compilerVersion;
    }
    /**
     * Only records flags; nothing here can fail.
     */
    private void loadCompilerConfiguration(CommandLine cmdLine)
    {
    	mPrintBuildWarnings = cmdLine.hasOption(OPTION_BUILD_WARNINGS);
        mPrintDebugOutput = cmdLine.hasOption(OPTION_DEBUG_INFO);
        mWarnSymbolInvalid = cmdLine.hasOption(OPTION_WARN_SYMBOL_INVALID);
    }
    
    /**
     * Each file follows the same steps: take the option path, else the SDK directory, else throw;
     * then check it exists and parse it. With no SDK path, every file must be given explicitly.
     */
    private void loadSupplementarySdkFiles(CommandLine cmdLine) throws ParameterException
    {
    	File sdkPath = Monkeybrains.getSdkPath();
    	
    	
    	File apiDbFile = null;
		if (cmdLine.hasOption(OPTION_API_DB))
		{
			apiDbFile = new File(cmdLine.getOptionValue(OPTION_API_DB));
		}
		else if (sdkPath != null)
		{
			apiDbFile = new File(sdkPath.getAbsolutePath() + File.separator + "api.db");
		}
		if (apiDbFile == null)
		{
			throw new ParameterException("Unable to load api.db.");
		}
		if (!apiDbFile.exists())
		{
			throw new ParameterException("Unable to load api.db: " + apiDbFile.getAbsolutePath());
		}
		
		// The field stays null until parsing succeeds; any failure throws, so run never continues
		// with a partly loaded database.
		mApiDb = null;
		try (InputStream apiDbIs = FileUtils.openInputStream(apiDbFile))
		{
			mApiDb = new ApiDb(apiDbIs);
		}
		catch (Exception ex)
		{
			throw new ParameterException("Unable to load api.db: " + ex.getMessage());
		}
		
		File apiDebugXmlFile = null;
		if (cmdLine.hasOption(OPTION_IMPORT_DBG))
		{
			apiDebugXmlFile = new File(cmdLine.getOptionValue(OPTION_IMPORT_DBG));
		}
		else if (sdkPath != null)
		{
			apiDebugXmlFile = new File(sdkPath.getAbsolutePath() + File.separator + "api.debug.xml");
		}
		if (apiDebugXmlFile == null)
		{
			throw new ParameterException("Unable to load api.debug.xml.");
		}
		if (!apiDebugXmlFile.exists())
		{
			throw new ParameterException("Unable to load api.debug.xml: " + apiDebugXmlFile.getAbsolutePath());
		}
		
		mApiDebugXml = null;
		try (InputStream debugXmlIs = FileUtils.openInputStream(apiDebugXmlFile))
		{
			mApiDebugXml = new DebugXmlReader().readDebugXml(debugXmlIs);
		}
		catch (Exception ex)
		{
			throw new ParameterException("Unable to load api.debug.xml: " + ex.getMessage());
		}
		
		// Only existence is checked for api.mir; the File itself is passed on through the context.
		mApiMir = null;
		if (cmdLine.hasOption(OPTION_API_MIR))
		{
			mApiMir = new File(cmdLine.getOptionValue(OPTION_API_MIR));
		}
		else if (sdkPath != null)
		{
			mApiMir = new File(sdkPath.getAbsolutePath() + File.separator + "api.mir");
		}
		if (mApiMir == null)
		{
			throw new ParameterException("Unable to load api.mir.");
		}
		if (!mApiMir.exists())
		{
			throw new ParameterException("Unable to load api.mir.");
		}

		
	    // Drop any previous permission manager before loading it from projectInfo.xml.
		com.garmin.connectiq.common.manifest.PermissionManager.retireInstance();


		// projectInfo.xml is read after the old PermissionManager instance is retired, so
		// permissions always come from this run's file.
		File projectInfoXmlFile = null;
		if (cmdLine.hasOption(OPTION_PROJECT_INFO_XML))
		{
			projectInfoXmlFile = new File(cmdLine.getOptionValue(OPTION_PROJECT_INFO_XML));
		}
		else if (sdkPath != null)
		{
			projectInfoXmlFile = new File(sdkPath.getAbsolutePath() + File.separator + "projectInfo.xml");
		}
		if (projectInfoXmlFile == null)
		{
			throw new ParameterException("Unable to load projectInfo.xml.");
		}
		if (!projectInfoXmlFile.exists())
		{
			throw new ParameterException("Unable to load projectInfo.xml: " + projectInfoXmlFile.getAbsolutePath());
		}
		
		mPermissionManager = null;
        try (InputStream projectInfoXml = FileUtils.openInputStream(projectInfoXmlFile))
		{
			if (projectInfoXml != null)
			{
				mPermissionManager = PermissionManager.instance(projectInfoXml);
			}
		}
		catch (Exception ex)
		{
			throw new ParameterException("Unable to load projectInfo.xml: " + ex.getMessage());
		}
        // A null manager is reported as missing permissions, separately from read errors.
        if (mPermissionManager == null)
        {
        	throw new ParameterException("Unable to load app permissions.");
        }
    }
    
    /**
     * Returns only whether the deprecated -u option appeared; that value produces a warning and
     * has no other effect. Without --override-devices-json the folder is null, and
     * Monkeybrains.loadDeviceManager uses its own default location.
     */
    private boolean loadDeviceManager(CommandLine cmdLine) throws ParameterException
    {
    	// Check for deprecated devices.xml (no longer used)...
    	boolean generateDevicesXmlWarning = cmdLine.hasOption(OPTION_DEVICES_XML);
		
		File devicesJsonFolder = null;
		if (cmdLine.hasOption(OPTION_OVERRIDE_DEVICES_JSON))
		{
			devicesJsonFolder = new File(cmdLine.getOptionValue(OPTION_OVERRIDE_DEVICES_JSON));
		}
		
	    try
	    {
	        mDeviceManager = Monkeybrains.loadDeviceManager(devicesJsonFolder);
	    }
	    catch (IOException | DeviceException ex)
	    {
	    	throw new ParameterException("Unable to load devices: " + ex.getMessage());
	    }

	    
	    File sdkPath = Monkeybrains.getSdkPath();
	    if (sdkPath != null)
	    {
	    	// default.jungle is generated in the SDK directory when it is absent; this needs the
	    	// device manager, which is why it is done here after loading devices.
	    	mDefaultJungle = new File(sdkPath.getAbsolutePath() + File.separator + "default.jungle");
	    	if (!mDefaultJungle.exists())
	    	{
	    		try
	    		{
		    		DefaultJungleGenerator generator = new DefaultJungleGenerator(mDeviceManager, sdkPath.getAbsolutePath());
		    		generator.generate();
	    		}
	    		catch (IOException ex)
	    		{
	    			throw new ParameterException("Unable to generate default.jungle: " + ex.getMessage());
	    		}
	    	}
	    }
	    
	    return generateDevicesXmlWarning;
    }
    
    /**
     * Requires mDeviceManager and mPermissionManager to be loaded already; it sets the output
     * file, the jungle file list, the jungle manager and the parsed barrel manifest.
     */
    private void loadBarrelProjectFiles(CommandLine cmdLine) throws ParameterException, ManifestException
    {
    	String outputFilePath = cmdLine.getOptionValue(OPTION_OUTPUT_FILE);
		if (outputFilePath == null)
		{
			throw new ParameterException("Output file argument is required");
		}
		mBarrelOutputFile = new File(outputFilePath);
		try
		{
			// The canonical path is computed only to validate the output path; the result is
			// discarded and the File keeps the path as given.
			mBarrelOutputFile.getCanonicalPath();
		}
		catch (IOException | SecurityException ex)
		{
			throw new ParameterException("Invalid output file path provided: " + outputFilePath);
		}
		
		String jungleFilesOptionValue = cmdLine.getOptionValue(OPTION_JUNGLE_FILES);
		mJungleFiles = new ArrayList<File>();
		if (jungleFilesOptionValue != null)
		{
			// The list is first split on ';'. If any entry is missing, the list is cleared and
			// split again on ':'. For example, "a.jungle:b.jungle" gives one nonexistent entry on
			// the first pass and two files on the second, while a path containing ':' survives the
			// ';' pass whole.
			String[] splitJungleFilesOptionValue = jungleFilesOptionValue.split(";");
			String invalidFile = null;
			for (String jungleFilePath : splitJungleFilesOptionValue)
			{
				File jungleFile = new File(jungleFilePath);
				if (!jungleFile.getAbsoluteFile().exists())
				{
					invalidFile = jungleFilePath;
                    mJungleFiles.clear();
					break;
				}
				mJungleFiles.add(jungleFile);
			}
            if (invalidFile != null)
            {
				splitJungleFilesOptionValue = jungleFilesOptionValue.split(":");
				for (String jungleFilePath : splitJungleFilesOptionValue)
				{
					File jungleFile = new File(jungleFilePath);
					if (!jungleFile.getAbsoluteFile().exists())
					{
						// A ':'-separated list names the entry that failed here, any other the
						// path that failed the ';' pass.
						throw new ParameterException("Provided jungle file doesn't exist: "
								+ (File.pathSeparatorChar == ':' && !jungleFilesOptionValue.contains(";") ? jungleFilePath : invalidFile));
					}
					mJungleFiles.add(jungleFile);
				}
            }
			
			try
			{
				// Built from whichever pass succeeded; an IOException while reading the jungles
				// becomes a bad-parameters error.
				mJungleManager = new JungleManager(mDeviceManager, mJungleFiles);
			}
			catch (IOException ex)
			{
				throw new ParameterException("Invalid jungle files: " + ex.getMessage());
			}
		}
		else
		{
			throw new ParameterException("Jungle file(s) argument is required");
		}

		File manifestFile = mJungleManager.getManifestFile();
		if (manifestFile == null)
		{
			// A missing manifest property is recorded on the jungle manager instead of thrown, and
			// mBarrelManifestFile stays null.
			mJungleManager.error("A valid 'project.manifest' property was not defined within a jungle file.", null, 0);
		}
		else
		{
            String manifestPath = manifestFile.getAbsolutePath();
			if (!manifestFile.getAbsoluteFile().exists())
			{
				// ManifestException has no catch of its own in run, so it yields the general-error
				// exit code.
				throw new ManifestException(String.format("Manifest file '%s' does not exist.", manifestPath));
			}
			
            try (InputStream manifestStream = FileUtils.openInputStream(manifestFile))
			{
				BarrelManifestReader manifestReader = new BarrelManifestReader(manifestStream, mPermissionManager, 
						mDeviceManager.getDevices());
				// A failed cast is caught below along with read errors and reported as an
				// unreadable manifest.
				mBarrelManifestFile = (BarrelManifestFile) manifestReader.read();
			}
			catch (Exception ex)
			{
				String message = String.format("Could not read manifest file '%s': %s", manifestPath, ex.getMessage());
				throw new ManifestException(message);
			}
		}
    }
    
    /**
     * Both the target device and a signing key are required; either one missing throws before any
     * manifest is written.
     */
    private void loadPRGOptions(CommandLine cmdLine, List<Warning> warnings)
    {
    	mDeviceId = cmdLine.getOptionValue(OPTION_DEVICE);
		if (mDeviceId == null)
		{
			throw new ParameterException("A target device is required for Monkey Barrel testing.");
		}
		else
		{
			Device device = mDeviceManager.getDevice(mDeviceId);
			if (device == null)
			{
				throw new ParameterException("Provided device id '" + mDeviceId + "' is invalid.");
			}
			
			// The worldwide part number is looked up on the validated device and passed to the
			// context next to the id.
			mDevicePartNumber = device.getWorldwidePartNumber();
		}
		
		
		// A key file that cannot be read or decoded is reported as an invalid private key.
		String privateKeyPath = cmdLine.getOptionValue(OPTION_PRIVATE_KEY, (String) null);
		if (privateKeyPath != null)
		{
			try
			{
				mPrivateKey = KeyUtils.getPrivateKey(privateKeyPath);
			}
			catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException ex)
			{
				throw new ParameterException("Invalid private key: " + ex.getMessage());
			}
		}
		else
		{
			throw new ParameterException("You must provide a private key when compiling.");
		}
    }
    
    /**
     * Turns the barrel manifest into a watch-app manifest with a fixed entry class. The app name
     * is a string resource whose symbol is the barrel module name, and id, versions, permissions,
     * devices, languages and barrel dependencies are copied over, with no launcher icon or trial
     * mode. As a side effect it sets mNamespace.
     */
    private void generateAppManifestFile(BarrelManifestFile barrelManifestFile, File tempAppManifest, PermissionManager permissionManager) 
    		throws IOException, ParserConfigurationException, TransformerException, ManifestException
    {
    	AppManifestFile appManifestFile = new AppManifestFile();
    	appManifestFile.setApplicationType(AppTypeManager.AppType.WATCH_APP);
    	
    	appManifestFile.setEntryClass("RunNoEvilApp");
    	
    	mNamespace = barrelManifestFile.getModule().getName();
    	appManifestFile.setAppName(new ResourceReference(null, ResourceModule.STRINGS, new Symbol(mNamespace)));
    	appManifestFile.setLauncherIcon(null);
    	
        appManifestFile.setId(barrelManifestFile.getId());
        appManifestFile.setMinSdkVersion(barrelManifestFile.getMinSdkVersion());
        appManifestFile.setVersion(barrelManifestFile.getVersion());
        appManifestFile.setManifestVersion(barrelManifestFile.getManifestVersion());
        appManifestFile.setAppTrialModeConfig(null);  // No trial mode config...
        appManifestFile.setPermissions(barrelManifestFile.getPermissions(permissionManager));
        appManifestFile.setDeviceIds(barrelManifestFile.getDeviceIds());
        appManifestFile.setSupportedLanguages(barrelManifestFile.getSupportedLanguages());
        appManifestFile.setBarrelDependencies(barrelManifestFile.getBarrelDependencies());
		
		// The writer receives a stream opened on the temp file, replacing whatever createTempFile
		// left there.
		ManifestWriter writer = new AppManifestWriter(FileUtils.openOutputStream(tempAppManifest));
		writer.save(appManifestFile);
    }
	
	/**
	 * printUsage output is captured first and its 7-character "usage: " prefix removed; printHelp
	 * with autoUsage false adds that prefix back to the syntax line. For example "usage:
	 * barreltest [-a <arg>] ..." becomes "barreltest [-a <arg>] ..." before printing.
	 */
	private void printHelpMessage()
	{
		StringWriter stw = new StringWriter();
		PrintWriter pw = new PrintWriter(stw);
	    HelpFormatter help = new HelpFormatter();
	    help.printUsage(pw, 80, APP_NAME, PUBLIC_OPTIONS);
	    
		String usage = stw.toString();
		// Strip the leading "usage: " prefix.
		usage = usage.substring(7);
		
		String header = null;
		String footer = null;
		int leftPad = 0;
		int descPad = 0;
		boolean autoUsage = false;
	    // Flushed but not closed, so mOutStream remains usable after the help is printed.
	    PrintWriter out = new PrintWriter(mOutStream);
		help.printHelp(out, 80, usage, header, PUBLIC_OPTIONS, leftPad, descPad, footer, autoUsage);
	    out.flush();
	}
	
	/**
	 * With an exception, formatting is left to Monkeybrains.printException with the public
	 * options. Without one, the message is printed with an "ERROR: " prefix, followed by the help
	 * when PRINT_HELP_ON_ERROR is set. Either way the given exit code is returned.
	 */
	private int error(int exitCode, Exception ex, String message)
	{
		if (ex != null)
		{
			Monkeybrains.printException(message, APP_NAME, PUBLIC_OPTIONS, mOutStream, mErrorStream);
		}
		else
		{
			mErrorStream.println("ERROR: " + message);
			if (PRINT_HELP_ON_ERROR)
			{
				printHelpMessage();
			}
		}
		
		return exitCode;
	}
	
	/**
	 * Prints only when -w was given; each message gets a "WARNING: " prefix unless it already has
	 * one, so "Foo" prints as "WARNING: Foo".
	 */
	private void printWarnings(List<Warning> warnings)
	{
        if (mPrintBuildWarnings && !warnings.isEmpty())
        {
            // Print compiler warnings...
            for (Warning warning : warnings)
            {
            	String message = warning.getMessage();
            	if (!message.startsWith("WARNING: "))
            	{
            		message = "WARNING: " + message;
            	}
            	
    			mErrorStream.println(message);
            }
        }
	}
}
