/*
 * Runs the command-line API build: arguments are parsed with Apache Commons CLI into instance
 * fields, handed to an ApiBuilder, and the outcome is turned into a process exit code. run drives
 * a fixed sequence: help and version short-circuit first, then compiler settings, the device
 * manager, output/version/visibility/source settings, and finally the symbols database, which is
 * updated from the source files, written back and reloaded in memory as an ApiDb. The loaders
 * share state only through fields, so each later step reads what an earlier one set. A
 * configuration directory plus an excludes mapping file selects the simulator build; otherwise a
 * plain API build runs, optionally followed by a per-device build. Failures found by run and the
 * version check go through error, which prints to the error stream and returns an ExitCode.
 */
package com.garmin.monkeybrains;

import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.DeviceException;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.vmcodegen.DeviceBinaryDatabase;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.symbolsdb.SymbolsDb;
import com.garmin.monkeybrains.symbolsdb.SymbolsDbContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;

/**
 * The entry point for the ApiBuild target mode.
 */
public class ApiBuildEntry 
{
	
	/** The name of this application */
	private static final String APP_NAME = "apibuild";
	
	/**
	 * The exit codes that this entry point can return.
	 */
	private enum ExitCode
	{
		/**
		 * SUCCESS is the only zero code; main calls System.exit only for a nonzero code, so a
		 * successful run returns normally from main.
		 */
		SUCCESS(0), 
		GENERAL_ERROR(1), 
	    INVALID_ARGUMENTS(2),
	    ;
	    
	    private final int mExitCode;
	    private ExitCode(int exitCode)
	    {
	    	mExitCode = exitCode;
	    }
	    
	    public int getExitCode()
	    {
	    	return mExitCode;
	    }
	}

	/**
	 * The command line options specific to API build.
	 */
	private static final Options OPTIONS = new Options();
	/** Symbol access visibility option. */
	private static final char OPTION_SYMBOL_ACCESS               = 'a';
	/** Build binary files for devices. */
	private static final char OPTION_BUILD_DEVICE_BINARIES       = 'b';
	/** Configuration directory for each device used when building API for the simulator. */
	private static final char OPTION_CONFIGS_DIR                 = 'c';
	/** Root folder of device files. */
	private static final char OPTION_DEVICE_FILES_ROOT           = 'd';
	/** Location of the device binary symbols database. */
	private static final char OPTION_DEVICE_BINARY_SYMBOLS       = 'e';
	/** Enables printing debug output. */
	private static final char OPTION_DEBUG_INFO                  = 'g';
	/** Displays the set of command line options. */	
	private static final char OPTION_HELP                        = 'h';
	/** This option writes out the api.mir file. */
	private static final char OPTION_WRITE_API_MIR               = 'i';
	/** This option writes the api.db file. */
	private static final char OPTION_WRITE_API_DB                = 'k';
	/** This option specifies the amount of type checking performed on api.mir */
	private static final char OPTION_TYPE_CHECK                  = 'l';
	/** This option is used to specify the mapping file which contains all exclusions for api artifacts. */	
	private static final char OPTION_EXCLUDES_MAP_FILE           = 'm';
	/** Path to output file. */
	private static final char OPTION_OUTPUT_FILE                 = 'o';
	/** Write PC to line number table. */
	private static final char OPTION_WRITE_LINENUM_TABLE         = 'p';
	/** List of integer flags to exclude from simulator build. */
	private static final char OPTION_COBRA_EXCLUDES_FILE         = 'q';
	/** Indicates that this should be an API release build. */
	private static final char OPTION_RELEASE                     = 'r';
	/** Path to the symbols file. */
	private static final char OPTION_SYMBOLS_DB_FILE             = 's';
	/** Path to tvm.cobra.xml */
	private static final char OPTION_TVM_COBRA_CONFIG_FILE       = 't';
	/** Config folder of device JSON files to use when compiling. */
	private static final char OPTION_DEVICES_JSON                = 'u';
	/** Prints the compiler version. */
	private static final char OPTION_GET_VERSION                 = 'v';
	/** This option enables compiler warnings. */
	private static final char OPTION_BUILD_WARNINGS              = 'w';
	/** This option allows a list of annotations to be excluded from the built api. */
	private static final char OPTION_EXCLUDES                    = 'x';
	/** Path to the version file (SDK version number). */
	private static final char OPTION_API_VERSION_FILE            = 'y';
	/** This option is used to specify annotations that should be removed from the final api.mir/api.db */	
	private static final char OPTION_HIDE_API                    = 'z';
	/** Optimization level. */
	private static final char OPTION_OPTIMIZATION                = 'O';

	/** Disable use of v2 opcodes. */
	private static final String OPTION_DISABLE_V2_OPCODES = "disable-v2-opcodes";
	/** Disable removal of API has checks. */
	private static final String OPTION_DISABLE_API_HAS_CHECK_REMOVAL = "disable-api-has-check-removal";
	/** Use the specified compilerInfo.xml. */
	private static final String OPTION_COMPILER_INFO_XML = "compiler-info-xml";	
	
	/**
	 * Short names are the single-character constants turned into strings; the three long-only
	 * options pass null as the short name, so they can only be given as --name. Options registered
	 * with true take a value, e.g. "-o path"; the others are plain flags read with hasOption.
	 */
	static 
	{
		OPTIONS.addOption(String.valueOf(OPTION_SYMBOL_ACCESS), "access", true, "Symbols.db symbol access ['public', ...]");
		OPTIONS.addOption(String.valueOf(OPTION_SYMBOLS_DB_FILE), "symbolsdb", true, "Path to symbols.db file");
		OPTIONS.addOption(String.valueOf(OPTION_API_VERSION_FILE), "apiver", true, "Path to version.txt file");
		OPTIONS.addOption(String.valueOf(OPTION_OUTPUT_FILE), "output", true, "Output file to create");
		OPTIONS.addOption(String.valueOf(OPTION_CONFIGS_DIR), "configs-dir", true, "Configuration directory for each device");
		OPTIONS.addOption(String.valueOf(OPTION_EXCLUDES_MAP_FILE), "excludes-map-file", true, "Mapping file of exclusions");
		OPTIONS.addOption(String.valueOf(OPTION_DEBUG_INFO), "debug", false, "Print debug output");
		OPTIONS.addOption(String.valueOf(OPTION_WRITE_API_DB), "write-apidb", false, "Write out the api.db file");
		OPTIONS.addOption(String.valueOf(OPTION_WRITE_API_MIR), "write-apimir", false, "Write out the api.mir file");
	   	OPTIONS.addOption(String.valueOf(OPTION_WRITE_LINENUM_TABLE), "write-linenum-table", false, "Write out the PC to line number table for release build");
	   	OPTIONS.addOption(String.valueOf(OPTION_RELEASE), "release", false, "API release build");
		OPTIONS.addOption(String.valueOf(OPTION_DEVICES_JSON), "devices", true, "root config folder of device JSON files to use when compiling");
		OPTIONS.addOption(String.valueOf(OPTION_BUILD_WARNINGS), "warn", false, "Show compiler warnings");
		OPTIONS.addOption(String.valueOf(OPTION_EXCLUDES), "excludes", true, "Add annotations to the excludes list");
		OPTIONS.addOption(String.valueOf(OPTION_HIDE_API), "hide-api", true, "Exclude API annotations");
		OPTIONS.addOption(String.valueOf(OPTION_GET_VERSION), "version", false, "Prints the compiler version");
		OPTIONS.addOption(String.valueOf(OPTION_HELP), "help", false, "Prints help information");
		OPTIONS.addOption(String.valueOf(OPTION_BUILD_DEVICE_BINARIES), "build-device-bin", false, "Build binary files for devices");
		OPTIONS.addOption(String.valueOf(OPTION_DEVICE_FILES_ROOT), "device-files-root", true, "Root folder of device files");
		OPTIONS.addOption(String.valueOf(OPTION_TVM_COBRA_CONFIG_FILE), "tvm-cobra-config", true, "Location of tvm.cobra.xml");
		// The value must be an integer string; loadCompilerConfiguration parses it with
		// Integer.parseInt before mapping it to a level.
		OPTIONS.addOption(String.valueOf(OPTION_TYPE_CHECK), "typecheck", true, "Type check [0=off, 1=gradual, 2=informative, 3=strict]");
		// The value is passed unchanged to Optimizer.parseConfiguration in
		// loadCompilerConfiguration.
		OPTIONS.addOption(String.valueOf(OPTION_OPTIMIZATION), "optimization", true, "Optimization level [0=none, 1=basic, 2=fast optimizations, 3=slow optimizations] [p=optimize performance, z=optimize code space]");
		OPTIONS.addOption(String.valueOf(OPTION_DEVICE_BINARY_SYMBOLS), "device-binary-symbols", true, "Location of device-binary.db");
		OPTIONS.addOption(String.valueOf(OPTION_COBRA_EXCLUDES_FILE), "cobra-excludes-file", true, "List of cobra integer flags to exclude from simulator build");

		// String.valueOf of a String yields the same text, so the long name here is just the
		// constant itself.
		OPTIONS.addOption(null, String.valueOf(OPTION_DISABLE_V2_OPCODES), false, "Disable use of v2 opcodes");
		OPTIONS.addOption(null, OPTION_DISABLE_API_HAS_CHECK_REMOVAL, false, "Do not optimize out API has checks");
		
		OPTIONS.addOption(null, OPTION_COMPILER_INFO_XML, true, "compilerInfo.xml file to use when compiling");
	}
	
	/**
	 * This is the entry point for the class.
	 * @param args Command line arguments.
	 * @param out  Main message stream.
	 * @param err  Error message stream.
	 * @return The exit code.
	 */
	public static int simpleMain(String[] args, PrintStream out, PrintStream err) 
	{
		// A fresh instance per call keeps parsed state in the fields from carrying over between
		// invocations.
		ApiBuildEntry entry = new ApiBuildEntry(args, out, err);
		return entry.run().getExitCode();
	}
	
	/**
	 * Main entry for commandline execution of the compiler.
	 * @param args Command line options
	 */
	public static void main(String[] args)
	{
		// Start compiler
		int retCode = simpleMain(args, System.out, System.err);
		
		// Verify if monkeybrains exit was abnormal.
		if(retCode != 0)
			System.exit(retCode);
	}	
	
	private final String[] mArgs;
	private final PrintStream mOutStream;
	private final PrintStream mErrorStream;
	/**
	 * Warnings raised while reading the configuration; printWarnings shows them before the
	 * builder's own warnings.
	 */
	private final List<Warning> mBuildWarnings;
	
	/**
	 * Set from -w, but run forces it to false before the plain API build, so warnings are printed
	 * only on the simulator path.
	 */
	private boolean mPrintBuildWarnings;
	private boolean mPrintDebugOutput;
	private boolean mReleaseBuild;
	private boolean mWriteApiDb;
	/**
	 * True only when type checking is not OFF and -i is given.
	 */
	private boolean mWriteApiMir;
	private boolean mWritePcToLineNumTable;
	private boolean mDisableV2Opcodes;
	private Compiler2.TypeCheckLevel mTypeCheckLevel;
	private Optimizer.OptimizationConfiguration mOptimizationConfig;
	private ApiDb mApiDb;
	private SymbolsDb mSymbolsDb;
	/**
	 * Null when -a is absent; then no visible-symbol map is built and the SymbolsDbContext gets no
	 * SDK version.
	 */
	private SymbolsDb.Entry.Visibility mApiSymbolVisibility;
	private ConnectIQVersion mSdkVersion;
	
	// Members to build the Simulator API	
	private boolean mBuildBinariesOnly;
	private File mTvmCobraConfigFile;
	private String mRootDeviceFolder;
	/**
	 * Only created when -e is given; otherwise stays null and is passed to the simulator build as
	 * such.
	 */
	private DeviceBinaryDatabase mDeviceBinaryDatabase;	
	/**
	 * Stays null unless -u names a devices folder.
	 */
	private DeviceManager mDeviceManager;
	private File mOutputFile;
	/**
	 * Null rather than an empty array when no annotations are to be hidden.
	 */
	private String[] mHideApi;
	private String[] mExcludes;
	/**
	 * The positional arguments left after option parsing; each is fed to SymbolsDb.processFile.
	 */
	private String[] mSourceFiles;
	private File mExcludesMappingFile;
	private File mConfigurationDirectory;
	private File mCobraExcludesFile;
	
	private ApiBuildEntry(String[] args, PrintStream outStream, PrintStream errorStream)
	{
		mArgs = args;
		mOutStream = outStream;
		mErrorStream = errorStream;
		
		mBuildWarnings = new ArrayList<Warning>();
	}
	
	/**
	 * Returns an exit code instead of throwing: ParseException and ParameterException become
	 * INVALID_ARGUMENTS with usage printed, any other Throwable becomes GENERAL_ERROR with stack
	 * trace and usage.
	 */
	private ExitCode run()
	{
		try {
			DefaultParser parser = new DefaultParser();
			CommandLine cmdLine = parser.parse(OPTIONS, mArgs);
			
			// Help is checked before version and before any loading, so -h works even when the
			// files the build needs are not given.
			if(cmdLine.hasOption(OPTION_HELP)) {
				printHelpMessage();
				return ExitCode.SUCCESS;
			}
			
			if (cmdLine.hasOption(OPTION_GET_VERSION)) {
				return loadCompilerVersion(cmdLine);
			}
			
			// The order matters: loadApiContext sets mSdkVersion, mSourceFiles and
			// mApiSymbolVisibility, which loadSymbolsDbIntoApiDb reads, and that step fills
			// mSymbolsDb and mApiDb used below.
			loadCompilerConfiguration(cmdLine);
			loadDeviceManager(cmdLine);
			loadApiContext(cmdLine);
			
			// False means processing the source files produced errors; they were already printed,
			// so only a short message follows and no usage.
			if (!loadSymbolsDbIntoApiDb(cmdLine)) {
				return error(ExitCode.GENERAL_ERROR, "API build failed", false);
			}
			
			// Left null when no access level was given, so the context gets no visible-symbol
			// filter.
			Map<String, Integer> visibleSymbols = null; 
			if (mApiSymbolVisibility != null) {
				visibleSymbols = mSymbolsDb.getVisibleSymbols(mSdkVersion, mApiSymbolVisibility);
			}

			ApiContext ctx = new ApiContext(
					mPrintBuildWarnings, 
					mPrintDebugOutput, 
					mReleaseBuild,
					mWriteApiDb,
					mWriteApiMir,					
					mWritePcToLineNumTable,
					mDisableV2Opcodes,
					mApiDb, 
					mOutputFile, 
					mSourceFiles,
					mTypeCheckLevel,
					visibleSymbols,
					mApiSymbolVisibility,
					mSdkVersion,
					mOptimizationConfig);
			ApiBuilder apiBuilder = new ApiBuilder(mErrorStream, ctx);
						
			try {
				// Both a mapping file (-m) and a configuration directory (-c) select the simulator
				// build; the simulator-only options are read just for this path.
				if (mExcludesMappingFile != null && mConfigurationDirectory != null) {
					loadSimulatorConfiguration(cmdLine);
					apiBuilder.buildApiForSimulatedDevice(mBuildBinariesOnly, mHideApi, mConfigurationDirectory, mTvmCobraConfigFile, mRootDeviceFolder, mExcludesMappingFile, mDeviceManager, mDeviceBinaryDatabase, mCobraExcludesFile);
				} else {
					// Turning warnings off here means printWarnings later prints nothing on this
					// path, including the configuration warnings in mBuildWarnings.
					mPrintBuildWarnings = false;			
					ApiBuilder.Compiler2Result compiler2Result = apiBuilder.buildApi(mHideApi, mExcludes);
					// The per-device build runs only when the plain build found no errors, api.db
					// output was not requested, and a mapping file was given.
					if (!apiBuilder.foundErrors(compiler2Result.getContext()) && !mWriteApiDb && mExcludesMappingFile != null) {
						apiBuilder.buildApiForDevice(mExcludesMappingFile, compiler2Result);
					}
				}
			} catch (ApiBuilder.BuildException ex) {
				// Build failures print the message, the stack trace and usage, unlike the compile
				// errors handled below.
				return error(ExitCode.GENERAL_ERROR, "API build failed: " + ex.getMessage(), ex, true);
			}

			// Warnings are printed before errors; any collected error ends the run with
			// GENERAL_ERROR but no usage text.
			List<Error> buildErrors = apiBuilder.getErrors();		
			printWarnings(apiBuilder.getWarnings());
			printErrors(buildErrors);
			
			if (!buildErrors.isEmpty()) {
				return error(ExitCode.GENERAL_ERROR, "API build failed", false);
			}
			
			return ExitCode.SUCCESS;
			
		} catch(ParseException | ParameterException ex) {
			return error(ExitCode.INVALID_ARGUMENTS, "Invalid arguments provided: " + ex.getMessage(), ex, true);
		} catch(Throwable ex) {
			return error(ExitCode.GENERAL_ERROR, "An unknown error occurred: " + ex.getMessage(), ex, true);
		}
	}	
	
	/**
	 * Resolves compilerInfo.xml from --compiler-info-xml, falling back to the SDK path, and prints
	 * the version it holds; each failure returns GENERAL_ERROR with usage.
	 */
	private ExitCode loadCompilerVersion(CommandLine cmdLine)
	{
		File compilerInfoXmlFile = null;
		if (cmdLine.hasOption(OPTION_COMPILER_INFO_XML)) {
			compilerInfoXmlFile = new File(cmdLine.getOptionValue(OPTION_COMPILER_INFO_XML));
		} else {
			// With no option and no SDK path, compilerInfoXmlFile stays null and the check below
			// reports it.
			File sdkPath = Monkeybrains.getSdkPath();
			if (sdkPath != null) {
				compilerInfoXmlFile = new File(sdkPath.getAbsolutePath() + File.separator + "compilerInfo.xml");
			}
		}
		
		if (compilerInfoXmlFile == null) {
			String message = "Unable to load compilerInfo.xml.";
			return error(ExitCode.GENERAL_ERROR, message, true);
		}
		
		if (!compilerInfoXmlFile.exists()) {
			String message = String.format("Unable to load compilerInfo.xml: %s", compilerInfoXmlFile.getAbsolutePath());
			return error(ExitCode.GENERAL_ERROR, message, true);
		}
		
		ConnectIQVersion compilerVersion = null;
		// The outer catch covers opening and closing the file, the inner one covers reading the
		// version, so the two failures get different messages; try-with-resources closes the
		// stream on every path.
		try (InputStream compilerInfoXml = FileUtils.openInputStream(compilerInfoXmlFile)) {
			if (compilerInfoXml != null) {
				try {
					compilerVersion = CompilerInfo.getInstance(compilerInfoXml).getVersion();
				} catch (Exception ex) {
					String message = String.format("Unable to load compiler version: %s", ex.getMessage());
					return error(ExitCode.GENERAL_ERROR, message, true);
				}
			}
		} catch (Exception ex) {
			String message = String.format("Unable to load compilerInfo.xml: %s", ex.getMessage());
			return error(ExitCode.GENERAL_ERROR, message, true);
		}
		
		if (compilerVersion == null) {
			return error(ExitCode.GENERAL_ERROR, "Unable to load compiler version.", true);
		}
		
		mOutStream.println("Connect IQ Compiler version: " + compilerVersion.toString());
		return ExitCode.SUCCESS;
	}
	
	/**
	 * Fills the flag fields and the type-check and optimization settings; its ParameterException
	 * is thrown without a throws clause, so it is unchecked and reaches run's catch.
	 */
	private void loadCompilerConfiguration(CommandLine cmdLine)
	{
		mPrintBuildWarnings = cmdLine.hasOption(OPTION_BUILD_WARNINGS);
		mPrintDebugOutput = cmdLine.hasOption(OPTION_DEBUG_INFO);
		mReleaseBuild = cmdLine.hasOption(OPTION_RELEASE);
		mWriteApiDb = cmdLine.hasOption(OPTION_WRITE_API_DB);
		mWritePcToLineNumTable = cmdLine.hasOption(OPTION_WRITE_LINENUM_TABLE);
		mDisableV2Opcodes = cmdLine.hasOption(OPTION_DISABLE_V2_OPCODES);
		boolean disableApiHasCheckRemoval = cmdLine.hasOption(OPTION_DISABLE_API_HAS_CHECK_REMOVAL);
		
		// OFF is the default when -l is absent, which also keeps mWriteApiMir false below.
		mTypeCheckLevel = Compiler2.TypeCheckLevel.OFF;
		if(cmdLine.hasOption(OPTION_TYPE_CHECK)) {
			// For "-l 2" this calls TypeCheckLevel.valueOf(2); a non-numeric value makes parseInt
			// throw NumberFormatException, which run reports as GENERAL_ERROR rather than
			// INVALID_ARGUMENTS.
			mTypeCheckLevel = Compiler2.TypeCheckLevel.valueOf(Integer.parseInt(cmdLine.getOptionValue(OPTION_TYPE_CHECK)));
			
			if(mTypeCheckLevel == Compiler2.TypeCheckLevel.INVALID) {
				throw new ParameterException("Please provide a valid Type Checker strictness level.");
			}
		}
		
		// An explicit -O wins; otherwise -r picks the release default and anything else the debug
		// default.
		if(cmdLine.hasOption(OPTION_OPTIMIZATION)) {
			mOptimizationConfig = Optimizer.parseConfiguration(cmdLine.getOptionValue(OPTION_OPTIMIZATION));
		} else if(mReleaseBuild) {
			mOptimizationConfig = Optimizer.DEFAULT_RELEASE_OPTIMIZATION_CONFIG;
		} else {
			mOptimizationConfig = Optimizer.DEFAULT_DEBUG_OPTIMIZATION_CONFIG;
		}
		
		// The lexical-only-constants optimization is removed from whichever configuration was
		// chosen above and a warning is queued, which appears only if warnings end up printed.
		if (mOptimizationConfig.contains(Optimizer.OptimizationType.OPTIMIZATION_LEXICAL_ONLY_CONSTANTS)) {
			mOptimizationConfig.remove(Optimizer.OptimizationType.OPTIMIZATION_LEXICAL_ONLY_CONSTANTS); 
			
			String warning = String.format("The '%s' optimization is disabled for API builds.",
					Optimizer.OptimizationType.OPTIMIZATION_LEXICAL_ONLY_CONSTANTS.getId());
			mBuildWarnings.add(new Warning(warning));
		}

		// Applied after the choice above so --disable-api-has-check-removal affects the explicit
		// and default configurations alike.
		mOptimizationConfig.setDisableApiHasCheckRemoval(disableApiHasCheckRemoval);

		// "-i" without "-l" gives false, since the api.mir output depends on type checking being
		// on.
		mWriteApiMir = mTypeCheckLevel != Compiler2.TypeCheckLevel.OFF && cmdLine.hasOption(OPTION_WRITE_API_MIR);	
	}
	
	/**
	 * Only called on the simulator path; options that are absent leave their fields null.
	 */
	private void loadSimulatorConfiguration(CommandLine cmdLine) throws ParameterException, DeviceBinaryDatabase.DatabaseException
	{
		mBuildBinariesOnly = cmdLine.hasOption(OPTION_BUILD_DEVICE_BINARIES);
		
		if (cmdLine.hasOption(OPTION_TVM_COBRA_CONFIG_FILE)) {
			mTvmCobraConfigFile = new File(cmdLine.getOptionValue(OPTION_TVM_COBRA_CONFIG_FILE));
		}
		
		if (cmdLine.hasOption(OPTION_DEVICE_FILES_ROOT)) {
			mRootDeviceFolder = cmdLine.getOptionValue(OPTION_DEVICE_FILES_ROOT);
		}
		
		if (cmdLine.hasOption(OPTION_DEVICE_BINARY_SYMBOLS)) {
			// readFile may throw DatabaseException, which is not caught here and reaches run's
			// catch-all as GENERAL_ERROR.
			mDeviceBinaryDatabase = new DeviceBinaryDatabase();
			mDeviceBinaryDatabase.readFile(new File(cmdLine.getOptionValue(OPTION_DEVICE_BINARY_SYMBOLS)));
		}
	}
	
	/**
	 * Reads symbols.db from the -s path, processes each source file into it, writes it back to the
	 * same path, then renders an api.db into memory and parses it as mApiDb. Returns false only
	 * when source processing reports errors; every other failure throws.
	 */
	private boolean loadSymbolsDbIntoApiDb(CommandLine cmdLine) throws ParameterException
	{
		mSymbolsDb = new SymbolsDb();
		
		// Without -s the path is null, opening it fails, and the failure becomes a
		// ParameterException below.
		String symbolsDbPath = cmdLine.getOptionValue(OPTION_SYMBOLS_DB_FILE);
		try (InputStream inputStream = new FileInputStream(symbolsDbPath)) {
			mSymbolsDb.readSymbolsDb(inputStream);
		} catch(Exception ex) {
			throw new ParameterException("Failed loading symbols.db file: " + ex.getMessage());
		}
		
		// Process the source code/declaration files
		try {
			SymbolsDbContext context = new SymbolsDbContext(Compiler2.BuildType.API);
			// The SDK version is set on the context only when an access level was given.
			if(mApiSymbolVisibility != null) {
				context.setSdkVersion(mSdkVersion);
			}
			
			for(String file : mSourceFiles) {
				mSymbolsDb.processFile(file, mSdkVersion, context);
			}
			
			List<Error> buildErrors = context.getErrors();
			// Returning here leaves the symbols.db file on disk unchanged and mApiDb unset.
			if(!buildErrors.isEmpty()) {
				printErrors(buildErrors);
				return false;
			}
		} catch(Exception ex) {
			throw new ParameterException("Failed generating symbols.db file: " + ex.getMessage());
		}
		
		// Overwrites the same file that was read above with the updated database.
		try (OutputStream outputStream = new FileOutputStream(symbolsDbPath)) {
			mSymbolsDb.writeSymbolsDb(outputStream);
		} catch(Exception ex) {
			throw new ParameterException("Failed writing symbols.db file: " + ex.getMessage());
		}
		
		try {
			// Write to the in-memory copy
			try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
				// The api.db is built in memory and parsed straight back, so no temporary file is
				// written.
				mSymbolsDb.writeApiDb(outputStream, mSdkVersion, null, null);
				
				try(ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray())) {
					mApiDb = new ApiDb(inputStream);
				} catch(Exception ex) {
					throw new RuntimeException("Failed reading temporary api.db: " + ex.getMessage());
				}		
			}
		} catch(RuntimeException ex) {
			// Rethrown as is so the read failure raised above keeps its message and is not
			// rewrapped as a ParameterException; run reports it as GENERAL_ERROR.
			throw ex;
		} catch(Exception ex) {
			throw new ParameterException("Failed writing new api.db: " + ex.getMessage());
		}
		
		return true;
	}
	
	/**
	 * Without -u the manager stays null; load failures from an existing option are turned into a
	 * ParameterException after the try.
	 */
	private void loadDeviceManager(CommandLine cmdLine) throws ParameterException
	{
		File devicesJsonFolder = null;
		if (cmdLine.hasOption(OPTION_DEVICES_JSON)) {
			devicesJsonFolder = new File(cmdLine.getOptionValue(OPTION_DEVICES_JSON));
		}
		
		mDeviceManager = null;
		String message = null;
		try {
			if (devicesJsonFolder != null) {
				mDeviceManager = Monkeybrains.loadDeviceManager(devicesJsonFolder);
			}
		} catch (IOException | DeviceException ex) {
			message = ex.getMessage();
		}
		
		if(message != null) {
			throw new ParameterException("Unable to load devices: " + message);
		}
	}
	
	private void loadApiContext(CommandLine cmdLine) throws ParameterException
	{
		// Defaults to "." when -o is absent; getCanonicalPath is called only to validate the path
		// and its result is discarded.
		String outputFilePath = cmdLine.getOptionValue(OPTION_OUTPUT_FILE, "."); 
		mOutputFile = new File(outputFilePath);
		try {
			mOutputFile.getCanonicalPath();
		} catch(IOException | SecurityException ex) {
			throw new ParameterException("Invalid output file path provided: " + outputFilePath);
		}
		
		mExcludes = null;
		if (cmdLine.hasOption(OPTION_EXCLUDES)) {
			String option = cmdLine.getOptionValue(OPTION_EXCLUDES);
			// Comma-separated: "-x a,b" gives ["a", "b"].
			mExcludes = option.split(",");
		}
		
		mSdkVersion = null;
		String versionTxtPath = cmdLine.getOptionValue(OPTION_API_VERSION_FILE);
		// Only the first whitespace-delimited token of the file is used; a missing path, empty
		// file or unparseable token all become a ParameterException.
		try (Scanner scanner = new Scanner(new FileInputStream(versionTxtPath))) {
			if(!scanner.hasNext()) {
				throw new RuntimeException("File is empty");
			}
			
			mSdkVersion = new ConnectIQVersion(scanner.next());
		} catch(Exception ex) {
			throw new ParameterException("Failed loading version.txt file: " + ex.getMessage());
		}
			
		ArrayList<String> hiddenApiAnnotations = new ArrayList<String>();
		mApiSymbolVisibility = null;
		if (cmdLine.hasOption(OPTION_SYMBOL_ACCESS)) {
			// convertFromString returns null for an unrecognised name, which is rejected just
			// below.
			mApiSymbolVisibility = SymbolsDb.Entry.Visibility.convertFromString(cmdLine.getOptionValue(OPTION_SYMBOL_ACCESS));
			if (mApiSymbolVisibility == null) {
				throw new ParameterException("Invalid access provided: '" + cmdLine.getOptionValue(OPTION_SYMBOL_ACCESS) + "'.");
			}
			
			// Access levels above that threshold add a fixed hide annotation ahead of any -z
			// entries.
			if (mApiSymbolVisibility != null && mApiSymbolVisibility.greaterThan(SymbolsDb.Entry.Visibility.SPOTIFY_API)) { 
				hiddenApiAnnotations.add("hideSpotifyApi");
			}
		}
		
		if (cmdLine.hasOption(OPTION_HIDE_API)) {
			String option = cmdLine.getOptionValue(OPTION_HIDE_API);
			// Semicolon-separated, unlike -x: "-z a;b" adds "a" and "b".
			hiddenApiAnnotations.addAll(Arrays.asList(option.split(";")));
		}
		
		mHideApi = null;
		// Keeps mHideApi null when neither -a nor -z contributed anything.
		if(hiddenApiAnnotations.size() != 0) {
			mHideApi = hiddenApiAnnotations.toArray(new String[hiddenApiAnnotations.size()]);
		}
		
		// Each remaining positional argument is treated as a source file path.
		mSourceFiles = cmdLine.getArgs();
		
		mExcludesMappingFile = null;
		// The mapping file must exist when given, since it also decides which build path run
		// takes.
		if (cmdLine.hasOption(OPTION_EXCLUDES_MAP_FILE)) {
			mExcludesMappingFile = new File(cmdLine.getOptionValue(OPTION_EXCLUDES_MAP_FILE));
			if (!mExcludesMappingFile.exists()) {
				throw new ParameterException("Provided excludes mapping file (" + mExcludesMappingFile.getAbsolutePath() + ") does not exist.");
			}
		}
		
		mCobraExcludesFile = null;
		if (cmdLine.hasOption(OPTION_COBRA_EXCLUDES_FILE)) {
			// Checked for existence here, though only the simulator build receives it.
			mCobraExcludesFile = new File(cmdLine.getOptionValue(OPTION_COBRA_EXCLUDES_FILE));
			if (!mCobraExcludesFile.exists()) {
				throw new ParameterException("Provided cobra excludes file (" + mCobraExcludesFile.getAbsolutePath() + ") does not exist.");
			}
		}
		
		mConfigurationDirectory = null;
		if (cmdLine.hasOption(OPTION_CONFIGS_DIR)) {
			// Must exist and be a directory; together with -m it selects the simulator build.
			mConfigurationDirectory = new File(cmdLine.getOptionValue(OPTION_CONFIGS_DIR));
			if (!mConfigurationDirectory.exists()) {
				throw new ParameterException("Provided configuration directory (" + mConfigurationDirectory.getAbsolutePath() + ") does not exist.");
			}
			
			if (!mConfigurationDirectory.isDirectory()) {
				throw new ParameterException("Provided configuration directory (" + mConfigurationDirectory.getAbsolutePath() + ") is not a directory.");
			}
		}
	}

	/**
	 * Prints option help to mOutStream at width 80.
	 */
	private void printHelpMessage()
	{
		final StringWriter stw = new StringWriter();
		final PrintWriter pw = new PrintWriter(stw);
		
		final HelpFormatter help = new HelpFormatter();
		help.printUsage(pw, 80, APP_NAME, OPTIONS);

		// Strip the leading "usage: " prefix
		String usage = stw.toString();
		// printUsage output begins with "usage: " (7 characters); printHelp adds its own prefix in
		// front of the syntax string, so stripping it avoids a doubled prefix.
		usage = usage.substring(7);
		
		final String header = null;
		final String footer = null;
		final int leftPad = 0;
		final int descPad = 0;
		final boolean autoUsage = false;
		
		// The writer wraps mOutStream and is flushed but not closed, so the caller's stream stays
		// open.
		PrintWriter out = new PrintWriter(mOutStream);
		help.printHelp(out, 80, usage, header, OPTIONS, leftPad, descPad, footer, autoUsage);
		
		out.flush();
	}
	
	/**
	 * A null message returns the code silently; otherwise "API build failed" is printed as "ERROR:
	 * API build failed", with the prefix added only once, followed by the stack trace and usage
	 * when requested.
	 */
	private ExitCode error(ExitCode exitCode, String message, Throwable cause, boolean printUsage)
	{
		if(message == null) {
			return exitCode;
		}
		
		if(!message.startsWith("ERROR: ")) {
			message = "ERROR: " + message;
		}
		
		mErrorStream.println(message);
		if(cause != null) {
			cause.printStackTrace(mErrorStream);
		}
		if(printUsage) {
			printHelpMessage();
		}
		
		return exitCode;
	}
	
	private ExitCode error(ExitCode exitCode, String message, boolean printUsage)
	{
		return error(exitCode, message, null, printUsage);
	}

	private void printErrors(List<Error> errors)
	{
		// Print Errors
		for (Error e : errors) {
			e.print(mErrorStream);		
		}
	}
	
	/**
	 * Prints nothing unless mPrintBuildWarnings is set; configuration warnings come first, then
	 * the builder's, and any warning with a null message is skipped.
	 */
	private void printWarnings(List<Warning> warnings) 
	{
		// Print Warnings
		if (mPrintBuildWarnings) {
			
			for (Warning w : mBuildWarnings) {
				if(w.getMessage() == null) {
					continue;
				}
				w.print(mErrorStream);
			}
			
			for (Warning w : warnings) {
				if(w.getMessage() == null) {
					continue;
				}
				w.print(mErrorStream);
			}
		}
	}
}
