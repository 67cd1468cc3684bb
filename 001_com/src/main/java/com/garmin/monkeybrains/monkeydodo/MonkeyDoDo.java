/*
 * Runs an interactive debugger command line: parses the options, reads the compiler version from
 * the bundled compilerInfo.xml, refuses to continue if that version lacks debugging support, then
 * optionally locates the SDK's shell and API debug XML and loads the device manager. The program,
 * device and debug-XML options are checked together in loadPrgContext, and when a program is given
 * it is loaded through a FILE command before the prompt appears. Each input line is then parsed by
 * a CommandParser and passed to a CommandController that reads pause requests from the input
 * stream and writes results to the output stream. Failures are mapped to ExitCode values, and
 * error() writes them to the error stream.
 */
package com.garmin.monkeybrains.monkeydodo;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.CompilerInfo;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.devices.DeviceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/** 
 * The main class for the monkeydodo exectuable which runs commands
 * from the debugger's command line
 * 
 *
 */
public class MonkeyDoDo {
	/**
	 * The int of each constant is what main hands to System.exit.
	 */
	private enum ExitCode {
		SUCCESS(0),
		GENERAL_ERROR(1),
		INVALID_ARGUMENTS(2);

		private final int mExitCode;

		private ExitCode(int code) {
			mExitCode = code;
		}

		public int getExitCode() {
			return mExitCode;
		}
	}

	/**
	 * Shared by parsing and help output, and filled by the static block at the end of the class,
	 * which runs before any of these methods.
	 */
	public static final Options OPTIONS = new Options();
	
	private static final char OPTION_DEVICE_SHORT         = 'd';
	private static final char OPTION_PRG_SHORT            = 'e';
	private static final char OPTION_DEBUG_SHORT          = 'x';
	private static final char OPTION_HELP_SHORT           = 'h';
	
	private static final String OPTION_DEVICE_LONG         = "device";
	private static final String OPTION_PRG_LONG            = "executable";
	private static final String OPTION_DEBUG_LONG          = "debug-xml";
	private static final String OPTION_HELP_LONG           = "help";
	
	private static final String MDD_APP_NAME               = "mdd";

	private final String[]      mArgs;
	private final InputStream   mInStream;
	private final PrintStream   mOutStream;
	private final PrintStream   mErrorStream;
	/**
	 * Set by loadPrgContext; when mPrg is non-null, the debug XML and device options have also
	 * been checked or a ParameterException was thrown.
	 */
	private       File          mPrg;
	private       File          mPrgDebugXml;
	private       Device        mDevice;
	/**
	 * Stay null when run is called with findSdkPath false, and are passed to CommandController as
	 * null.
	 */
	private       File          mShellPath;
	private       DebugXml      mApiDebugXml;
	private       DeviceManager mDeviceManager;
	
	/**
	 * Perform monkeydodo default setup and delegate to the configured CommandController
	 * with an interactive command loop until all commands are processed.
	 * 
	 * @param args user input arguments
	 * @param in - input stream for user/client input/output streams
	 * @param out - output stream for user/client input/output streams
	 * @param err - error stream for error output (usually on the console)
	 * @return exit code for JVM
	 */
	public static int simpleMain(final String[] args, 
			                     final InputStream in, 
			                     final PrintStream out,
			                     final PrintStream err,
			                     final boolean findSdkPath,
			                     final File devicesJsonFolder) {
		// main passes findSdkPath true and a null devices folder; other callers can supply their
		// own streams and skip the SDK lookup.
		MonkeyDoDo monkeyDoDo = new MonkeyDoDo(args, in, out, err);
		return monkeyDoDo.run(findSdkPath, devicesJsonFolder).getExitCode();
	}
	
	/**
	 * Entry point for monkeydodo executable.
	 * 
	 * @param args arguments to pass to monkeydodo.
	 */
	public static void main(final String[] args) {
		System.exit(simpleMain(args, System.in, System.out, System.err, true, null));
	}
	
	private MonkeyDoDo(final String[] args, 
	                   final InputStream inStream,
			           final PrintStream outStream, 
			           final PrintStream errorStream) {
		mArgs = args;
		mInStream = inStream;
		mOutStream = outStream;
		mErrorStream = errorStream;
		mPrg = null;
		mPrgDebugXml = null;
		mDevice = null;
		mShellPath = null;
		mApiDebugXml = null;
		mDeviceManager = null;
	}
	
	/**
	 * Options are parsed before anything else, so a bad option is reported as INVALID_ARGUMENTS
	 * before the compiler version is read; -h is honoured only after the version check passes.
	 */
	private ExitCode run(final boolean findSdkPath, final File devicesJsonFolder) {
		try {
			DefaultParser parser = new DefaultParser();
			CommandLine cmdLine = parser.parse(OPTIONS, mArgs);
			
			ConnectIQVersion ciqVersion = null;
			//LOAD THE COMPILER VERSION FROM COMPILERINFO FILE
			try (InputStream compilerInfoStream = Monkeybrains.loadSupplementaryFile(null, Monkeybrains.class.getResourceAsStream("compilerInfo.xml"))) {
				if(compilerInfoStream != null) {
					try {
						ciqVersion = CompilerInfo.getInstance(compilerInfoStream).getVersion();
					} catch (Exception e) {
						throw new ParameterException("Unable to load compiler version: " + e.getMessage());			
					}
				}
			}
			catch (Exception e) {
				throw new ParameterException("Unable to load compilerInfo.xml: " + e.getMessage());	
			}
			if(ciqVersion == null) {
				throw new ParameterException("Unable to load compiler version.");
			}
			// This error is printed without usage text, since the arguments themselves were not at
			// fault.
			if(!ciqVersion.hasDebuggingSupport()) {
				final String msg = "Debugging is not supported by the SDK. Please download a newer SDK " +
						           "(>= 2.3.0) to debug Connect IQ apps.";
				return error(ExitCode.GENERAL_ERROR, msg, false);
			}
			
			if(cmdLine.hasOption(OPTION_HELP_SHORT)) {
				printHelpMessage();
				return ExitCode.SUCCESS;
			}
			mOutStream.println("Connect IQ Version " + ciqVersion.toString() + ". " +
								"Type \"help\" for more information.");
			mOutStream.println();
			
			if(findSdkPath) {
				File currentSdkPath = Monkeybrains.getSdkPath();
				if(currentSdkPath != null) {
					mShellPath = MonkeyDoDoHelper.getShellPath(currentSdkPath);
					mApiDebugXml = MonkeyDoDoHelper.getApiDebugXml(currentSdkPath);
				}
				else {
					final String msg = "Unable to determine the current SDK. Use the SDK Manager " + 
				                        "to set the current SDK.";
					return error(ExitCode.GENERAL_ERROR, msg, false);
				}
			}
			// Must come before loadPrgContext, which looks the -d device id up in this manager.
			mDeviceManager = MonkeyDoDoHelper.loadDeviceManager(devicesJsonFolder);
			loadPrgContext(cmdLine);
			
			CommandParser commandParser = new CommandParser();
			CommandController controller = 
				     new CommandController(mShellPath, mApiDebugXml, mDeviceManager, ciqVersion,
					                   	   new PrintStreamPauseController(mInStream),
					                   	   new PrintStreamOutputController(mOutStream));
			// Loading the program given on the command line works like typing a file command with
			// the program path, debug XML path and device id; the boolean result is ignored here.
			if(mPrg != null) {
				List<String> args = Arrays.asList(mPrg.getAbsolutePath(), 
						                          mPrgDebugXml.getAbsolutePath(), 
						                          mDevice.getId());
				CommandParser.ParsedCommand cmd = new CommandParser.ParsedCommand(
													CommandParser.Command.FILE, args);
				controller.handleCommand(cmd);
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(mInStream));

			String input;
			CommandParser.ParsedCommand lastCmd = null;

			mOutStream.print("(mdd) ");
			// keeps polling the input; a command that ends the session or the end of input leaves the loop
			while (true) {
				input = reader.readLine();
				if(input != null) {
					// A blank or whitespace-only line repeats the last command, so after "step"
					// pressing Enter steps again; with no previous command the line is skipped and
					// no new prompt is printed.
					if(input.replaceAll("\\s","").length() == 0) {
						if(lastCmd == null) {
							continue;
						}
					}
					else {
						lastCmd = commandParser.parseInput(input);
					}
					// A false result from the controller ends the session.
					if (!controller.handleCommand(lastCmd)) {
						break;
					}
					mOutStream.print("(mdd) ");
				} else {
					// readLine returns null at end of input, which also ends the session.
					break;
				}
			}
			// Reached only when the loop ends normally; closing the BufferedReader also closes
			// mInStream.
			reader.close();
				
		} catch (ParseException | ParameterException e) {
            return error(ExitCode.INVALID_ARGUMENTS, 
            		"Invalid arguments provided: " + e.getMessage(), e, true);
		} catch (Exception e) {
			return error(ExitCode.GENERAL_ERROR, 
					"An unknown error occurred: " + e.getMessage(), e, true);
		}
		return ExitCode.SUCCESS;
	}
	
	/**
	 * The three options go together: -e needs both -d and -x, and -d or -x without -e is rejected;
	 * giving none of them starts the debugger with no program loaded.
	 */
	private void loadPrgContext(final CommandLine cmdLine) {
		if(cmdLine.hasOption(OPTION_PRG_SHORT)) {
			mPrg = new File(cmdLine.getOptionValue(OPTION_PRG_SHORT));
			if(cmdLine.hasOption(OPTION_DEVICE_SHORT)) {
				String deviceId = cmdLine.getOptionValue(OPTION_DEVICE_SHORT);
				mDevice = mDeviceManager.getDevice(deviceId);
				if (mDevice == null) {
					if(deviceId != null) {
						throw new ParameterException("Provided device id '" + deviceId + "' is invalid.");
					}
				}
			} else {
				throw new ParameterException("Please use -" + OPTION_DEVICE_SHORT +
						" to provide the device for simulation.");
			}
			if(cmdLine.hasOption(OPTION_DEBUG_SHORT)) {
				mPrgDebugXml = new File(cmdLine.getOptionValue(OPTION_DEBUG_SHORT));
			} else {
				throw new ParameterException("Please use -" + OPTION_DEBUG_SHORT +
						" to provide the debug.xml of the provided PRG.");
			}
		} else if(cmdLine.hasOption(OPTION_DEVICE_SHORT) || 
				  cmdLine.hasOption(OPTION_DEBUG_SHORT)) {
			throw new ParameterException("Please use -" + OPTION_PRG_SHORT +
					" to provide the CIQ executable for debugging.");
		}
	}
	
	/**
	 * Prints the help message.
	 */
	private void printHelpMessage() {
		StringWriter stw = new StringWriter();
		PrintWriter pw = new PrintWriter(stw);
		HelpFormatter help = new HelpFormatter();
		// Usage is rendered to a string at width 80 so its "usage: " prefix can be stripped;
		// printHelp adds that prefix itself, which would otherwise appear twice.
		help.printUsage(pw, 80, MDD_APP_NAME, OPTIONS);
		
		String usage = stw.toString();
		usage = usage.substring("usage: ".length());

		final String header        = null;
		final String footer        = null;
		final int    leftPad       = 0;
		final int    descPad       = 0;
		final boolean autoUsage    = false;
		// Only flushed, never closed, because closing this writer would close mOutStream and end
		// later output.
		PrintWriter output = new PrintWriter(mOutStream);
		help.printHelp(output, 
				       80, 
				       usage, 
				       header, 
				       OPTIONS, 
				       leftPad,
				       descPad, 
				       footer, 
				       autoUsage);
		output.flush();
	}
	
	private ExitCode error(final ExitCode exitCode, final String message, final Throwable cause, final boolean printUsage) {
		// A null message prints nothing and only returns the code.
		if(message == null) return exitCode;
		
		String prefixedMessage;
		// Messages that already carry "ERROR: " are printed as they are, so the prefix is never
		// doubled.
		if(!message.startsWith("ERROR: ")) {
			prefixedMessage = "ERROR: " + message;
		} else {
			prefixedMessage = message;
		}
		
		mErrorStream.println(prefixedMessage);
		if (cause != null) {
			cause.printStackTrace(mErrorStream);
		}
		if(printUsage) {
			printHelpMessage();
		}
		return exitCode;
	}
	
	private ExitCode error(final ExitCode exitCode, final String message, final boolean printUsage) {
		return error(exitCode, message, null, printUsage);
	}
	
	static {
		// -d, -e and -x take a value; -h takes none.
		OPTIONS.addOption(String.valueOf(OPTION_DEVICE_SHORT), 
				  OPTION_DEVICE_LONG, true, "Device to simulate");
		
		OPTIONS.addOption(String.valueOf(OPTION_PRG_SHORT), 
				OPTION_PRG_LONG, true, "CIQ executable (PRG) to debug");
		
		OPTIONS.addOption(String.valueOf(OPTION_DEBUG_SHORT), 
				OPTION_DEBUG_LONG, true, "CIQ debug.xml of the provided PRG");
		
		OPTIONS.addOption(String.valueOf(OPTION_HELP_SHORT),
				OPTION_HELP_LONG, false, "Print help message");
	}
}
