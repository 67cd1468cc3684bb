/*
 * Validates and packages the arguments of the file command, then reads app data from a PRG file.
 * validateArguments checks the argument count and run mode, checks the PRG and debug.xml paths,
 * and parses the app debug.xml and, when the DeviceManager has one, the device API debug.xml. It
 * also resolves the device and then the optional test names, settings.json and pairing flag, and
 * returns them all in ValidArguments. getUuidFromPrg reads the app UUID from the PRG's entry
 * points, and getMergedDebugXml folds the device debug data into the app's. output passes an
 * OutputContext holding the PRG file on to OutputController.file.
 */
package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.connectiq.common.communication.channels.utils.MessageUtilities;
import com.garmin.connectiq.common.debug.DataEntryOffsetTableEntry;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.DebugXmlReader;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.prgreader.PrgReader;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.entrypoints.EntryPoint;
import com.garmin.connectiq.common.prgreader.entrypoints.EntryPoints;
import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Command helper for the file command.
 * Validates arguments, output files, etc.
 */
public class FileCommandHelper implements CommandHelper
{
	private static final String TRY_HELP = "Try \"help file\".";
	/**
	 * Argument positions used by validateArguments: 0 PRG path, 1 debug.xml path, 2 device id, 3
	 * run mode, 4 test names, 5 settings.json path, 6 pairing flag; the first three are required.
	 */
	private static final int MIN_ARGUMENTS = 3;
	private static final int MAX_ARGUMENTS = 7;

	public static final String RESPONSE_SHELL_CONNECTED = "shellConnected";
	public static final String RESPONSE_SHELL_DICONNECTED = "Connection Finished";


	/**
	 * fromString never yields APP: only the exact string "tests" maps to TESTS, and anything else,
	 * including an empty string or null, maps to INVALID. APP is reached only as the default when
	 * argument 3 is absent or null.
	 */
	public enum RunMode {
		APP(""),
		TESTS("tests"),
		INVALID("invalid");

		private final String mArg;

		RunMode(String arg) {
			mArg = arg;
		}

		public static RunMode fromString(String arg) {
			RunMode mode = INVALID;
			if(RunMode.TESTS.getArg().equals(arg)) {
				mode = TESTS;
			}
			return mode;
		}

		public String getArg() {
			return mArg;
		}
	}

	/**
	 * Validated arguments specific to the file command.
	 */
	public class ValidArguments extends CommandHelper.ValidArguments {

		private final File mPrgFile;
		private final DebugXml mDebugXml;
		private final DebugXml mDeviceApiDebugXml;

		private final File mSettingsJsonFile;
		private final Device mDevice;
		private final RunMode mRunMode;
		private final List<String> mTestNames;
		private final boolean mRunNativePairing;

		public ValidArguments(File prg, DebugXml debugXml, DebugXml deviceApiDebugXml, File settingsJson, Device device,
							  RunMode runMode, List<String> testNames, boolean runNativePairing) {
			this.mPrgFile = prg;
			this.mDebugXml = debugXml;
			this.mDeviceApiDebugXml = deviceApiDebugXml;
			this.mSettingsJsonFile = settingsJson;
			this.mDevice = device;
			this.mRunMode = runMode;
			this.mTestNames = testNames;
			this.mRunNativePairing = runNativePairing;
		}

		public File getPrgFile() {
			return this.mPrgFile;
		}

		public DebugXml getPrgDebugXml() {
			return this.mDebugXml;
		}

		public DebugXml getDeviceApiDebugXml() {
			return this.mDeviceApiDebugXml;
		}

		public Device getDevice() {
			return this.mDevice;
		}

		public RunMode getRunMode() {
			return this.mRunMode;
		}

		public List<String> getTestNames() {
			return this.mTestNames;
		}

		public boolean isRunNativePairing() {
			return this.mRunNativePairing;
		}

		public File getSettingsJsonFile() {
			return this.mSettingsJsonFile;
		}
	}

	/**
	 * Context used for validation specific to the file command.
	 */
	public class ValidationContext extends CommandHelper.ValidationContext {

		private final DeviceManager mDeviceManager;

		public ValidationContext(DeviceManager deviceManager) {
			this.mDeviceManager = deviceManager;
		}

		public DeviceManager getDeviceManager() {
			return this.mDeviceManager;
		}
	}

	/**
	 * Context used for output specific to the file command.
	 */
	public class OutputContext extends CommandHelper.OutputContext {

		private final File mPrgFile;

		public OutputContext(File prgFile) {
			this.mPrgFile = prgFile;
		}

		public File getPrgFile() {
			return this.mPrgFile;
		}
	}

	/**
	 * Validates the arguments for the file command specifically.
	 * @param arguments All arguments of the command.
	 * @param ctx Context used during validation.
	 * @return An instance holding the validated arguments.
	 * @throws ParameterException An argument was invalid.
	 */
	@Override
	public FileCommandHelper.ValidArguments validateArguments(List<String> arguments, CommandHelper.ValidationContext ctx) throws ParameterException {

		int numArguments = arguments.size();

		// The count is checked first, so the later get(i) calls guarded by numArguments > i cannot
		// go out of range.
		if (numArguments > MAX_ARGUMENTS)
		{
			throw new ParameterException(String.format("Too many arguments provided. %s", TRY_HELP));
		}
		else if (numArguments < MIN_ARGUMENTS)
		{
			throw new ParameterException(String.format("Too few arguments provided. %s", TRY_HELP));
		}

		RunMode mode = RunMode.APP;
		// A null slot at position 3 keeps APP; any non-null value other than "tests" throws here
		// before any file is touched.
		if (numArguments > 3 && arguments.get(3) != null) {
			mode = RunMode.fromString(arguments.get(3));
			if (mode == RunMode.INVALID) {
				throw new ParameterException(String.format("Too many arguments provided. %s", TRY_HELP));
			}
		}

		File prg = new File(arguments.get(0));
		if (!prg.exists())
		{
			throw new ParameterException("The provided PRG file does not exist: " + prg.getAbsolutePath());
		}

		File debugXmlFile = new File(arguments.get(1));
		if (!debugXmlFile.exists())
		{
			throw new ParameterException("The provided debug.xml file does not exist: " + debugXmlFile.getAbsolutePath());
		}

		// One reader parses both the app debug.xml and the device API debug.xml.
		DebugXml debugXml = null;
		DebugXmlReader debugXmlReader = new DebugXmlReader();
		try {
			debugXml = debugXmlReader.readDebugXml(debugXmlFile);
		}
		catch (ParserConfigurationException | SAXException | IOException | DataEntryOffsetTableEntry.InvalidTypeException ex) {
			throw new ParameterException("The provided debug.xml file does not exist: " + debugXmlFile.getAbsolutePath());
		}

		String deviceId = arguments.get(2);
		// The cast requires ctx to come from getValidationContext; any other ValidationContext
		// subtype throws ClassCastException.
		DeviceManager deviceManager = ((FileCommandHelper.ValidationContext)ctx).getDeviceManager();
		Device device = deviceManager.getDevice(deviceId);
		if (device == null)
		{
			throw new ParameterException("The provided device is invalid: " + deviceId);
		}

		DebugXml deviceApiDebugXml = null;
		// The device API debug.xml is optional: a null file leaves deviceApiDebugXml null, but a
		// file that fails to parse aborts validation with the parser's message.
		File deviceApiDebugXmlFile = deviceManager.getDeviceDebugXmlFile(deviceId);
		if (deviceApiDebugXmlFile != null) {
			try {
				deviceApiDebugXml = debugXmlReader.readDebugXml(deviceApiDebugXmlFile);
			}
			catch (ParserConfigurationException | SAXException | IOException | DataEntryOffsetTableEntry.InvalidTypeException ex) {
				throw new ParameterException("Invalid " + deviceApiDebugXmlFile.getAbsolutePath() + " file: " + ex.getMessage());
			}
		}


		List<String> testNames = null;
		// Example: "  testA   testB " is trimmed and split on runs of whitespace into [testA,
		// testB]; a blank or null argument leaves testNames null rather than an empty list.
		if(numArguments > 4 && arguments.get(4) != null) {
			String testCases = arguments.get(4).trim();
			if (!testCases.trim().isEmpty()) {
				testNames = new ArrayList<String>(Arrays.asList(testCases.split("\\s+")));
			}
		}

		File settingsJsonFile = null;
		// settings.json is optional, but when given it must exist.
		if(numArguments > 5 && arguments.get(5) != null) {
			settingsJsonFile = new File(arguments.get(5));
			if (!settingsJsonFile.exists()) {
				throw new ParameterException("The provided settings.json file does not exist: " + settingsJsonFile.getAbsolutePath());
			}
		}

		boolean runNativePairing = false;
		if(numArguments > 6 && arguments.get(6) != null) {
			// Only the exact string "runNativePairing" turns pairing on; any other value leaves it
			// false without an error.
			runNativePairing = "runNativePairing".equals(arguments.get(6));
		}


		return new ValidArguments(prg, debugXml, deviceApiDebugXml, settingsJsonFile, device,
				mode, testNames, runNativePairing);
	}

	public ValidationContext getValidationContext(DeviceManager deviceManager) {
		return new ValidationContext(deviceManager);
	}

	/**
	 * Errors go to out instead of being thrown, so callers must treat a null return as failure.
	 */
	public UUID getUuidFromPrg(File prgFile, OutputController out) {

		UUID uuid = null;

		// try-with-resources closes the file stream whether parsing succeeds or throws.
		try (DataInputStream dataInputStream = new DataInputStream(new FileInputStream(prgFile))) {


			PrgReader prgReader = new PrgReader(dataInputStream);
			// Only the entry points section is parsed, since that is all the UUID lookup reads.
			prgReader.parse(PrgReader.PrgSectionType.ENTRY_POINTS);
			PrgSection prgSection = prgReader.getParsedSection(PrgReader.PrgSectionType.ENTRY_POINTS);

			if (prgSection != null && prgSection instanceof EntryPoints) {
				List<EntryPoint> entryPoints = ((EntryPoints)prgSection).getEntryPoints();
				// A UUID is taken only when there is exactly one entry point; zero or several
				// entry points leave uuid null.
				if (entryPoints.size() == 1) {
					EntryPoint entryPoint = entryPoints.get(0);
					uuid = MessageUtilities.createUuidFromString(entryPoint.getUuid());
				}
			}

		} catch (Exception ex) {
			// Any failure, including a missing file, is reported here; uuid then stays null, so
			// the UUID error below is sent as well.
			out.sendError("Invalid PRG file provided: " + ex.getMessage());
		}

		if (uuid == null) {
			out.sendError("Unable to parse the app's UUID from the PRG.");
		}

		return uuid;
	}

	/**
	 * Returns the same appDebugXml instance after merging into it in place, or null after
	 * reporting an IOException; the caller's appDebugXml is changed either way up to the failure
	 * point.
	 */
	public DebugXml getMergedDebugXml(DebugXml appDebugXml, DebugXml deviceApiDebugXml, OutputController out) {
		try {
			appDebugXml.merge(deviceApiDebugXml);
		} catch (IOException ex) {
			out.sendError("Invalid debug.xml file: " + ex.getMessage());
			return null;
		}
		return appDebugXml;
	}

	/**
	 * Outputs/executes the file command.
	 * @param out Output controller used to send output there that required an 'id'.
	 * @param ctx Contains data specific to the output for the file command.
	 */
	@Override
	public void output(OutputController out, CommandHelper.OutputContext ctx) {
		// All file-command output is delegated to the controller, which receives the OutputContext
		// built by getOutputContext.
		out.file(ctx);
	}

	public OutputContext getOutputContext(File prgFile) {
		return new OutputContext(prgFile);
	}
}
