/*
 * Compiles an API database into a namespace and assembler, then writes generated files either for
 * hardware or for every simulated device. runCompiler2 runs the compiler once and packs its
 * namespace, assembler and context into a Compiler2Result. buildApiForDevice passes such a result
 * to a device generator with every mapped flag set false. buildApiForSimulatedDevice compiles the
 * shared API, derives a breadth-first symbol order and writes common files. It then runs one
 * DeviceAPIBuilder per config folder on a thread pool, and afterwards writes the final files and
 * the binary database. Errors and warnings from every compiler context are merged without
 * duplicates into lists that all pool threads share under the builder's lock.
 */
package com.garmin.monkeybrains;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.asm.Assembler;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2.BuildType;
import com.garmin.monkeybrains.compiler2.Compiler2.TestType;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.vmcodegen.CobraConfigReader;
import com.garmin.monkeybrains.compiler2.vmcodegen.DeviceBinaryDatabase;
import com.garmin.monkeybrains.compiler2.vmcodegen.DeviceBinaryDatabase.DatabaseException;
import com.garmin.monkeybrains.compiler2.vmcodegen.DeviceVmApiGenerator;
import com.garmin.monkeybrains.compiler2.vmcodegen.SimulatorVmApiGenerator;
import com.garmin.monkeybrains.compiler2.vmcodegen.SimulatorVmApiProtoGenerator;
import com.garmin.monkeybrains.compiler2.vmcodegen.SimulatorVmApiSourceGenerator;
import com.garmin.monkeybrains.compiler2.vmcodegen.VmApiBuildConfig;
import com.garmin.monkeybrains.devices.DeviceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Builds the Monkey C API from the api database and generates the files needed
 * for hardware and simulated devices.
 *
 */
public class ApiBuilder {
	// Device configuration filename
	private static final String FILENAME_DEVICE_CONFIG = "tvm.cobra.cfg";

	// Filename for the device mapping
	private static final String DEVICE_MAPPING_FILE_NAME = "device_mapping.txt";

	/**
	 * Handed to the compiler's buildApi call.
	 */
	private final PrintStream mErrorStream;

	/**
	 * Source of the API database, output folder and build settings used by every compile and
	 * generator call.
	 */
	private final ApiContext mApiContext;

	// List of errors and warnings for the build
	private final List<Error> mErrors;
	/**
	 * Both lists are appended only through the synchronized error and warning methods, because
	 * device tasks report into them from pool threads.
	 */
	private final List<Warning> mWarnings;

	/**
	 * Set by buildApiForSimulatedDevice before any device task is submitted. All tasks add names
	 * to this one database, and it is written to disk once at the end.
	 */
	private DeviceBinaryDatabase mBinaryDatabase;
	/**
	 * Chosen by buildApiForSimulatedDevice before the device tasks start; each task calls
	 * generateApiForDevice on it.
	 */
	private SimulatorVmApiGenerator mApiGenerator;

	// Structure to hold the outputs from the compiler
	public static class Compiler2Result {
		/**
		 * The namespace and assembler are null when the compiler's API import fails; the context
		 * is always set, so errors can still be read from it.
		 */
		private final Namespace mNamespace;
		private final Assembler mAssembler;
		private final Compiler2Context mContext;

		public Compiler2Result(Namespace namespace, Assembler assembler, Compiler2Context context) {
			mNamespace = namespace;
			mAssembler = assembler;
			mContext = context;
		}

		public Namespace getNamespace() {
			return mNamespace;
		}
		public Assembler getAssembler() {
			return mAssembler;
		}
		public Compiler2Context getContext() {
			return mContext;
		}
	}

	// Class representing an exception that occurs on building a project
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
	 * Builds one device's simulated API as a pool task. It reads the outer builder's database,
	 * generator and error lists. It returns true when the folder has no config file or the device
	 * is unknown, and false when errors are found.
	 */
	public class DeviceAPIBuilder implements Callable<Boolean> {
		private final String mDeviceName;
		private final File mConfigFolder;
		private final String[] mApiExcludes;
		private final Map<String, String> mCobraFlagsToAnnotations;
		private final DeviceManager mDeviceManager;
		private final List<String> mSymbolOrder;
		private final CobraConfigReader mCobraConfigReader;

		public DeviceAPIBuilder(String deviceName, File configFolder, String[] apiExcludes, Map<String, String> cobraFlagsToAnnotations, DeviceManager deviceManager, List<String> symbolOrder, CobraConfigReader cobraConfigReader) {
			mDeviceName = deviceName;
			mConfigFolder = configFolder;
			mApiExcludes = apiExcludes;
			mCobraFlagsToAnnotations = cobraFlagsToAnnotations;
			mDeviceManager = deviceManager;
			mSymbolOrder = symbolOrder;
			mCobraConfigReader = cobraConfigReader;
		}

		@Override
		public Boolean call() throws BuildException, DatabaseException {
			// For the "global" folder the device lookup uses a fixed name, while the config, build
			// config and output keep "global".
			String xmlDeviceName = mDeviceName;

			// A folder without this config file does nothing and counts as success.
			File file = new File(mConfigFolder, FILENAME_DEVICE_CONFIG);
			if (file.exists()) {
					// generateExcludesList fills the boolean map with one entry per mapped flag.
					// The int map is seeded with every int flag name mapped to null so that
					// generateExcludesList can tell int flags by containsKey. Flags the device
					// file never sets stay null.
					HashMap<String, Boolean> cobraFlagsToValues = new HashMap<>();
					HashMap<String, Integer> cobraIntFlagsToValues = new HashMap<>();
					for (String flag : mCobraConfigReader.getCobraIntFlags().keySet()) {
						cobraIntFlagsToValues.put(flag, null);
					}
					String[] excludesList;
					try {
						excludesList = generateExcludesList(file, mCobraFlagsToAnnotations, cobraFlagsToValues, cobraIntFlagsToValues);
					} catch (IOException e) {
						throw new BuildException("Could not generate an excludes list given a device config file and the cobra to mb map file: " + e.getMessage());
					}

				// Stays null unless set below; "global" gets version 99.99.99 instead of the
				// device's own version.
				ConnectIQVersion deviceCiqVersion = null;

				if (mDeviceName.equals("global")) {
					xmlDeviceName = "zaius"; // whichever device
					deviceCiqVersion = new ConnectIQVersion(99, 99, 99);
				}

				// Load the device, skipping devices that are not known
				Device device = mDeviceManager.getDevice(xmlDeviceName);
				// Unknown devices are skipped as successes, not failures.
				if (device == null) {
					return true;
				}

				// TODO: What about other part numbers
				String partNumber = device.getWorldwidePartNumber();

				if (deviceCiqVersion == null) {
					deviceCiqVersion = device.getConnectIQVersion(partNumber);
				}

				// Compiles with both the caller's API excludes and the annotations this device's
				// config turned off.
				Compiler2Result result = buildApi(mApiExcludes, excludesList, device, partNumber);
				Compiler2Context context = result.getContext();

				// foundErrors checks the shared list, so an error recorded by any other device
				// task also makes this task return false.
				if (foundErrors(context)) {
					return false;
				}

				VmApiBuildConfig config = new VmApiBuildConfig(mDeviceName, deviceCiqVersion, result.getNamespace(), mSymbolOrder, cobraFlagsToValues, cobraIntFlagsToValues, mCobraConfigReader, context, result.getAssembler(), mBinaryDatabase);
				// Registers this device's flags, symbols and native labels before generating its
				// files.
				updateBinaryDatabase(config);
				try {
					mApiGenerator.generateApiForDevice(config, mApiContext.getOutputFile().getAbsolutePath());
				} catch (IOException e) {
					BuildException exception = new BuildException("Could not write the files needed to simulate device '"+config.getDeviceId()+"': " + e.getMessage());
					throw exception;
				}

				// Checked again to catch errors the generator added to the context.
				if (foundErrors(context)) {
					return false;
				}
			}
			return true;
		}

	}

	/**
	 * Constructor
	 *
	 * @param errorStream Stream to print errors to
	 * @param ctx initialized {@link ApiContext} object with fields and settings for the build
	 */
	public ApiBuilder(PrintStream errorStream, ApiContext ctx) {
		mErrorStream = errorStream;
		mApiContext = ctx;
		mErrors = new ArrayList<>();
		mWarnings = new ArrayList<>();
	}

	/**
	 * Get a list of {@link Error} objects if any errors occurred during building
	 *
	 * @return list of {@link Error} objects
	 **/
	public List<Error> getErrors() {
		// Sorts the shared list in place on each call and returns it, not a copy.
		Collections.sort(mErrors);
		return mErrors;
	}

	/**
	 * Get a list of {@link Warning} objects if any warnings occurred during building
	 *
	 * @return list of {@link Warning} objects
	 */
	public List<Warning> getWarnings() {
		Collections.sort(mWarnings);
		return mWarnings;
	}

	/**
	 * Check the compiler context for errors and warnings
	 *
	 * @param context the {@link Compiler2Context} to analyze
	 * @return true if errors were found
	 */
	public boolean foundErrors(Compiler2Context context) {
		// Copies the context's errors and warnings into the shared lists. The result is true if
		// any error has been recorded by this builder so far, including errors from other contexts
		// or from config parsing.
		for (Error error : context.getErrors()) {
			error(error);
		}

		for (Warning warning : context.getWarnings()) {
			warning(warning);
		}

		// Takes the same lock as error and warning, since pool threads add to the list
		// concurrently.
		synchronized (this) {
			return !mErrors.isEmpty();
		}
	}

	private synchronized void error(Error error) {
		// contains uses equals, so an error reported identically by two devices is stored once.
		if (!mErrors.contains(error)) {
			mErrors.add(error);
		}
	}

	private void updateBinaryDatabase(VmApiBuildConfig buildConfig) throws DatabaseException {
		// Adds every boolean and int flag name, "TVM_cls_" plus each symbol-order label, each
		// native method label and each primitive object label. For example, a symbol label "Foo"
		// becomes "TVM_cls_Foo".
		for (String cobraFlag : buildConfig.getCobraBoolFlags().keySet()) {
			mBinaryDatabase.add(cobraFlag);
		}
		for (String cobraFlag: buildConfig.getCobraIntFlags().keySet()) {
			mBinaryDatabase.add(cobraFlag);
		}
		for (String symbol : buildConfig.getSymbolOrder()) {
			mBinaryDatabase.add("TVM_cls_" + symbol);
		}
		Namespace namespace = buildConfig.getNamespace();
		for (NamespaceId method : namespace.getNativeMethods()) {
			mBinaryDatabase.add(method.getLabel(true));
		}
		for (Moduledef primitive : namespace.getPrimitiveObjects()) {
			mBinaryDatabase.add(primitive.getId().getLabel(true));
		}
	}

	private synchronized void warning(Warning warning) {
		if (!mWarnings.contains(warning)) {
			mWarnings.add(warning);
		}
	}

	/**
	 * Build the API without a target device.
	 *
	 * @param apiExcludes annotations to exclude from the API
	 * @param mappingExcludes annotations excluded by the cobra mapping
	 * @return the compiler outputs
	 * @throws BuildException if the compiler fails
	 */
	public Compiler2Result buildApi(String[] apiExcludes, String[] mappingExcludes) throws BuildException {
		// Public entry for a device-less build; it uses build type API with no device or part
		// number.
		return runCompiler2(apiExcludes, mappingExcludes);
	}

	private Compiler2Result buildApi(String[] apiExcludes, String[] mappingExcludes, Device device, String partNumber) throws BuildException {
		// The device build uses type API_SIMULATED_DEVICE and the given part number.
		return runCompiler2(apiExcludes, mappingExcludes, BuildType.API_SIMULATED_DEVICE, device, partNumber);
	}

	public Compiler2Result runCompiler2(String[] apiExcludes, String[] mappingExcludes) throws BuildException {
		return runCompiler2(apiExcludes, mappingExcludes, BuildType.API, null, null);
	}

	/**
	 * The MonkeybrainsContext arguments are positional, so the order must match its constructor;
	 * each slot is labelled with its meaning.
	 */
	private Compiler2Result runCompiler2(String[] apiExcludes, String[] mappingExcludes, BuildType buildType, Device device, String partNumber) throws BuildException {
		// Create a new monkeybrains context and run compiler 2
		MonkeybrainsContext monkeybrainsCtx =
			new MonkeybrainsContext(
				mApiContext.getApiDb(), // ApiDatabase
				null, // Enhancement Map
				null, // Language Edits
				null, // Knub folder
				null, // C code output
				null, // Local Symbol Folder
				null, // Mapping Data File Name
				null, // Package Name
				mApiContext.getOutputFile().getAbsolutePath(),    // inputPaths
				null,    // Local Symbols
				mApiContext.getTypeCheckLevel(),    // Typecheck options
				mApiContext.getOptimizationConfig(), // Optimizations
				device, // Worldwide Device
				partNumber, // Worldwide Device Part Number
				null, // Other Language Edits
				new ArrayList<>(), // Ignore Warnings
				mApiContext.releaseBuild(), // Release build
				TestType.NONE, //Test
				false, // backJump
				mApiContext.disableV2Opcodes(), // disableV2Opcodes
				false, // instructionCount
				mApiContext.printDebugOutput(), // debugBuild
				mApiContext.printBuildWarnings(), // warningsAreWarnings
				false, // suggestBuildWarningFix
				null, // jungle folder
				null // barrelOutputPath
			);

		Compiler2 compiler = new Compiler2(monkeybrainsCtx, buildType, null);

		// On a failed import, the context is returned alone so callers find the errors through
		// foundErrors.
		if (!compiler.importApi()) {
			return new Compiler2Result(null, null, compiler.getCompilerContext());
		}

		File outputDir = mApiContext.getOutputFile();
		// Use a per-device subfolder when building for a device
		if (device != null) {
			// Device builds write into a subfolder named by the device id, so parallel tasks do
			// not share one output folder.
			outputDir = new File(outputDir, device.getId());
		}
		Namespace namespace = null;
		try {
			namespace = compiler.buildApi(mApiContext, apiExcludes, mappingExcludes, mErrorStream, outputDir);
		} catch (CompilerException e) {
			// Compiler failures become a BuildException carrying the compiler's message.
			throw new BuildException(e.getMessage());
		}

		return new Compiler2Result(namespace, compiler.getAssembler(), compiler.getCompilerContext());
	}

	public boolean buildApiForDevice(File excludesMappingFile, Compiler2Result result) throws BuildException {
		try {
			DeviceVmApiGenerator apiGenerator = new DeviceVmApiGenerator();

			// Hardware output is versioned by the API database, not by any device.
			ConnectIQVersion ciqVersion = mApiContext.getApiDb().getVersion();

			// The cobra symbols for simulation should be disabled
			Map<String, String> cobraFlagsToAnnotations = parseExcludesMappingFile(excludesMappingFile);
			HashMap<String, Boolean> cobraFlagsToValues = new HashMap<>();
			// Every flag from the mapping file is recorded as false.
			for (String cobraFlag : cobraFlagsToAnnotations.keySet()) {
				cobraFlagsToValues.put(cobraFlag, false);
			}

			// A fresh context, so this call's generator errors come from here, plus whatever the
			// shared list already holds.
			Compiler2Context compilerContext = new Compiler2Context(BuildType.API, null, null, mApiContext.releaseBuild());

			VmApiBuildConfig buildConfig = new VmApiBuildConfig(null, ciqVersion, result.getNamespace(), null, cobraFlagsToValues, null, null, compilerContext, result.getAssembler(), null);

			apiGenerator.generateApi(buildConfig, mApiContext.getOutputFile().getAbsolutePath());

			if (!foundErrors(compilerContext)) {
				return true;
			}
		} catch (IOException e) {
			throw new BuildException("Could not build the API for hardware: " + e.getMessage());
		}

		// Reached when the generator's context or earlier work left errors.
		return false;
	}

	/**
	 * Generate the files needed to simulate all devices found in the configuration directory.
	 * This method writes directly to the output folder.
	 *
	 * @param buildOnlyBinaryFiles
	 * @param apiExcludes
	 * @param configurationDirectory
	 * @param tvmCobraFile
	 * @param rootDevicesFolder
	 * @param excludesMappingFile
	 * @param deviceManager
	 * @param binaryDatabase
	 * @param cobraExcludesFile
	 * @return true if the build succeeded
	 * @throws Throwable
	 */
	public boolean buildApiForSimulatedDevice(boolean buildOnlyBinaryFiles, String[] apiExcludes,
			File configurationDirectory, File tvmCobraFile, String rootDevicesFolder, File excludesMappingFile,
			DeviceManager deviceManager, DeviceBinaryDatabase binaryDatabase, File cobraExcludesFile)
			throws Throwable {

		// Compile the common API headers
		Compiler2Result buildResult = buildApi(apiExcludes, null);
		// A failed shared compile throws rather than returning false.
		if (foundErrors(buildResult.getContext())) {
			throw new BuildException("Failed to build api.");
		}

		// Uses the caller's database when one is given; otherwise a new empty one.
		mBinaryDatabase = (binaryDatabase == null) ? new DeviceBinaryDatabase() : binaryDatabase;

		Namespace namespace = buildResult.getNamespace();

		// Build the symbol order from the Toybox module tree, breadth first
		ArrayList<String> symbolOrder = new ArrayList<>();
		// Walks the module tree breadth first from the Toybox module. Modules whose parent is
		// GLOBALS are left out, and every other module's label is listed before its children's.
		// Siblings keep getChildren order, so the resulting order depends on that iteration.
		if (symbolOrder.size() == 0) {
			Moduledef toybox = (Moduledef) namespace.find(NamespaceId.TOYBOX);
			if (toybox != null) {
				Queue<Moduledef> queue = new LinkedList<>();
				queue.add(toybox);
				while(queue.size() > 0) {
					Moduledef mod = queue.remove();

					NamespaceId modId = mod.getId();
						if (!modId.getParent().equals(NamespaceId.GLOBALS)) {
							String label = modId.getLabel(true);
							symbolOrder.add(label);
						}
						for (Moduledef child : mod.getChildren()) {
							queue.add(child);
						}
				}
			}
		}
		// Get the ABIDb version
		ConnectIQVersion abiDbCiqVersion = mApiContext.getApiDb().getVersion();
		Set<String> cobraExcludes = null;

		HashMap<String, Boolean> cobraBoolFlagsToValues = null;
		// parse out the mapping information from a cobra file to a MB source file + MB symbol
		Map<String, String> cobraFlagsToAnnotations;
		try {
			cobraFlagsToAnnotations = parseExcludesMappingFile(excludesMappingFile);
		} catch (IOException e) {
			throw new BuildException("Could not parse the excluded mappings file: " + e.getMessage());
		}
		cobraBoolFlagsToValues = new HashMap<>();
		// The common files see every mapped flag as true, whereas each device task records its own
		// per-device values.
		for (String cobraFlag : cobraFlagsToAnnotations.keySet()) {
			cobraBoolFlagsToValues.put(cobraFlag, true);
		}

		// Parse the cobra file excludes, if any
		if (cobraExcludesFile != null) {
			try {
				cobraExcludes = parseCobraExcludesFile(cobraExcludesFile);
			} catch (IOException e) {
				throw new BuildException("Could not parse the cobra excludes file: " + e.getMessage());
			}
		}

		// Binary-only builds use the proto generator; otherwise the source generator is used.
		if (buildOnlyBinaryFiles) {
			mApiGenerator = new SimulatorVmApiProtoGenerator();
		}
		else {
			mApiGenerator = new SimulatorVmApiSourceGenerator();
		}

		// Parse the global cobra file
			CobraConfigReader cobraConfigReader = new CobraConfigReader();
			// cobraExcludes stays null when no excludes file was given.
			cobraConfigReader.parse(tvmCobraFile, cobraExcludes);

		Compiler2Context compilerContext = new Compiler2Context(BuildType.API_SIMULATED_DEVICE, null, null, mApiContext.releaseBuild());
		VmApiBuildConfig buildConfig = new VmApiBuildConfig(null, abiDbCiqVersion, namespace, symbolOrder, cobraBoolFlagsToValues, null, cobraConfigReader, compilerContext, buildResult.getAssembler(), mBinaryDatabase);

		try {
			mApiGenerator.generateCommonFiles(buildConfig, rootDevicesFolder, mApiContext.getOutputFile().getAbsolutePath());
		} catch(IOException e) {
			throw new BuildException("Could not generate the common headers file: " + e.getMessage());
		}

		// return false on any errors
		if (foundErrors(compilerContext)) {
			return false;
		}

		// Each visible subdirectory is one device, keyed by its folder name.
		List<File> deviceFolders = Arrays.asList(configurationDirectory.listFiles());
		HashMap<String, File> deviceInfos = new HashMap<>();
		for (File folder : deviceFolders) {
			if (!folder.isHidden() && folder.isDirectory()) {
				deviceInfos.put(folder.getName(), folder);
			}
		}

		// Read any device mappings
		File deviceMappingFile = new File(configurationDirectory, DEVICE_MAPPING_FILE_NAME);
		// Adds alias names that point at existing folders, so an alias is built from another
		// device's config under its own name.
		parseDeviceMappingFile(deviceMappingFile, deviceInfos);

		// One worker per available processor; each device task runs once.
		ExecutorService es = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

		try {
			// create a list to hold the Future object associated with Callable
			List<Future<Boolean>> results = new ArrayList<>();

			for (Entry<String,File> deviceInfo : deviceInfos.entrySet()) {
				results.add(es.submit(new DeviceAPIBuilder(deviceInfo.getKey(), deviceInfo.getValue(), apiExcludes, cobraFlagsToAnnotations, deviceManager, symbolOrder, cobraConfigReader)));
			}

			// No more tasks can be submitted; already submitted tasks keep running until they
			// finish or the timeout passes.
			es.shutdown();

			// Waits at most 10 minutes for every task. On timeout the running tasks are
			// interrupted and the build fails.
			boolean finished = es.awaitTermination(10, TimeUnit.MINUTES);

			if (!finished) {
				es.shutdownNow();
				throw new BuildException("Device build timed out.");
			}

			// Any task returning false makes the whole build return false, before the final files
			// or database are written.
			for (Future<Boolean> result : results) {
				if (!result.get()) {
					return false;
				}
			}
		} catch (ExecutionException e) {
			// Unwraps a task's exception so its BuildException or DatabaseException reaches the
			// caller as thrown; this is why the method declares Throwable.
			throw e.getCause();
		} catch (InterruptedException e) {
			es.shutdownNow();
			throw new BuildException("Could not build the devices: "+e.getMessage());
		}

		try {
			// Runs only after every device task returned true.
			mApiGenerator.writeFinalFiles(buildConfig, symbolOrder, mApiContext.getOutputFile().getAbsolutePath());
		} catch (IOException e) {
			throw new BuildException("Could not write the files needed to simulate devices: "+e.getMessage());
		}

		// Flush the database to disk
		mBinaryDatabase.write();

		return true;
	}

	/**
	 * Each line splits on whitespace, and exactly two tokens map the first to the second; a later
	 * line with the same key overwrites the earlier one. Lines with other token counts are
	 * ignored, including lines with leading whitespace, because split then yields an empty first
	 * token (" a b" gives three tokens).
	 */
	private Map<String, String> parseExcludesMappingFile(File excludesFile) throws IOException {
		HashMap<String, String> mapping = new HashMap<>();
		BufferedReader reader = new BufferedReader(new FileReader(excludesFile));
		String line;

		while ((line = reader.readLine()) != null) {
			String[] tokens = line.split("\\s+");
			if (tokens.length == 2) {
				String cobraKey = tokens[0];
				String annotation = tokens[1];
				mapping.put(cobraKey, annotation);
			}
		}

		reader.close();
		return mapping;
	}

	/**
	 * Keeps lines that split into exactly one whitespace-free token; lines with more tokens are
	 * ignored.
	 */
	private Set<String> parseCobraExcludesFile(File excludesFile) throws IOException {
		Set<String> excludes = new HashSet<>();
		BufferedReader reader = new BufferedReader(new FileReader(excludesFile));
		String line;

		while ((line = reader.readLine()) != null) {
			String[] tokens = line.split("\\s+");
			if (tokens.length == 1) {
				excludes.add(tokens[0]);
			}
		}

		reader.close();
		return excludes;
	}

	/**
	 * Reads lines starting with "TVM" or "tvm". Int flags are parsed into cobraIntFlagsToValues;
	 * other names are kept only when the line has exactly three tokens, storing the third. Then
	 * each mapped flag whose value is missing or "false" (in any case) has its annotation added to
	 * the returned excludes and is recorded as false; any other value is recorded as true.
	 */
	private String[] generateExcludesList(File configFile, Map<String, String> cobraFlagsToAnnotations, Map<String, Boolean> cobraExcludesValues, Map<String, Integer> cobraIntFlagsToValues) throws IOException {
		ArrayList<String> excludes = new ArrayList<>();
		HashMap<String, String> deviceConfiguration = new HashMap<>();
		BufferedReader reader = new BufferedReader(new FileReader(configFile));
		String line;

		while ((line = reader.readLine()) != null) {

			// add TVM and tvm options to the configuration
			if (line.startsWith("TVM") || line.startsWith("tvm")) {
				String[] tokens = line.split("\\s+");
				String name = tokens[0];

				if (cobraIntFlagsToValues.containsKey(name)) {
					String value;
					// "TVM_X = 5" gives three tokens and the value "5". Longer lines join the
					// tokens from the third on, so "TVM_X = 1 << 4" gives "1<<4". Math.min keeps a
					// line with fewer than three tokens in range, giving an empty value.
					if (tokens.length == 3) {
						value = tokens[2];
					} else {
						value = String.join("", Arrays.copyOfRange(tokens, Math.min(2, tokens.length), tokens.length));
					}

					Integer result = CobraConfigReader.parseInt(value);
					// An unparsable value is recorded in the shared error list and the flag keeps
					// its null seed, so the device task later fails through foundErrors.
					if (result == null) {
						FileInfo info = new FileInfo(configFile.getAbsolutePath());
						error(new Error(info,
								String.format("Could not parse cobra value '%s' for flag '%s'.", value, name)));
						continue;
					} else {
						cobraIntFlagsToValues.put(name, result);
					}
				} else {
					if (tokens.length == 3) {
						deviceConfiguration.put(name, tokens[2]);
					}
				}
			}
		}

		reader.close();

		// Generate the excluded annotations list
		for (String key : cobraFlagsToAnnotations.keySet()) {
			String annotation = cobraFlagsToAnnotations.get(key);
			String cobraValue = deviceConfiguration.get(key);
			Boolean value = true;

			// For example, "TRUE" or "1" keeps the annotation, while "False" or an absent line
			// excludes it.
			if (cobraValue == null || cobraValue.toUpperCase().equals("FALSE")) {
				excludes.add(annotation);
				value = false;
			}

			// When a map is supplied, each mapped flag receives its true or false value.
			if (cobraExcludesValues != null) {
				cobraExcludesValues.put(key, value);
			}
		}

		return excludes.toArray(new String[excludes.size()]);
	}

	/**
	 * Each line must have exactly one "->" with the new name on the left and an existing folder
	 * name on the right; blank lines fail this check. Because aliases are added as lines are read,
	 * a line may point at an alias defined on an earlier line. Naming an existing folder on the
	 * left, or an unknown target on the right, throws.
	 */
	private void parseDeviceMappingFile(File mappingFile, HashMap<String, File> deviceInfos) throws BuildException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(mappingFile));
			String line;

			while ((line = reader.readLine()) != null) {
				String[] tokens = line.split("->");
				if (tokens.length != 2) {
					throw new BuildException("Device mapping file is not in the format of <new device> -> <existing device>.");
				}

				String deviceName = tokens[0].trim();
				String deviceConfig = tokens[1].trim();

				if (deviceInfos.containsKey(deviceName)) {
					throw new BuildException(String.format("Device '%s' in device mapping file already has a config folder.", deviceName));
				}
				else if (!deviceInfos.containsKey(deviceConfig)) {
					throw new BuildException(String.format("Unable to find mapped device '%s' in the configs folder.", deviceConfig));
				}
				else {
					// The alias shares the target's folder object, so both are built from the same
					// config file.
					deviceInfos.put(deviceName, deviceInfos.get(deviceConfig));
				}
			}
		} catch (FileNotFoundException e) {
			// A missing mapping file is allowed
		} catch (IOException e) {
			throw new BuildException("Unable to read device mapping file.");
		}
		finally {
			// Close failures are ignored, since the mapping has already been read or the error
			// already raised.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
