package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.PcToLineNumberTableEntry;
import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.BreakpointManager;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Help with validating and printing a until command
 */
public class UntilCommandHelper implements CommandHelper {
	private static final int NUM_ARGUMENTS = 1;

	/**
	 * A leading sign marks the argument as a line offset from the suspended line rather than a
	 * file:line pair.
	 */
	private static final String POSITIVE_OFFSET = "+";
	private static final String NEGATIVE_OFFSET = "-";

	private static final String TRY_HELP = "Try \"help until\".";

	/**
	 * Wrapper for arguments returned when until command is valid
	 */
	public class ValidArguments extends CommandHelper.ValidArguments {
		private final UUID mAppId;
		private final int mPc;
		private final File mFile;
		private final int mLineNum;

		/**
		 * Create ValidArguments
		 *
		 * @param appId application id of app to advance to line in
		 * @param pc offset to line in OPC
		 * @param file file containing line number in
		 * @param line line number to advance to 
		 */
		public ValidArguments(UUID appId, int pc, File file, int line) {
			mAppId = appId;
			mPc = pc;
			mFile = file;
			mLineNum = line;
		}

		/**
		 *
		 * @return application id of app to advance to line in 
		 */
		public UUID getAppId() {
			return mAppId;
		}

		/**
		 *
		 * @return offset to line in OPC 
		 */
		public int getPc() {
			return mPc;
		}

		/**
		 *
		 * @return file containing line number in 
		 */
		public File getFile() {
			return mFile;
		}

		/**
		 *
		 * @return line number to advance to
		 */
		public int getLineNumber() {
			return mLineNum;
		}
	}

	/**
	 * Wrapper for context information needed to validate ValidArguments
	 */
	public class ValidationContext extends CommandHelper.ValidationContext {
		private final HashMap<UUID, DebugXml> mDebugXmlTable;
		private final HashMap<UUID, BreakpointManager> mBreakpointManagerTable;
		private final UUID mSuspendedAppId;
		private final String mSuspendedFile;
		private final Integer mSuspendedLine;
		private final UUID mInferiorAppId;

		/**
		 * Create ValidationContext
		 *
		 * @param debugXmlTable table of {application, debug.xml} entries
		 * @param breakpointManagerTable table of {application, BreakpointManager} entries
		 * @param suspendedApp application id of suspended app
		 * @param suspendedFile file containing line suspended at
		 * @param suspendedLine line number suspended at
		 * @param inferiorAppId application id of inferior
		 */
		public ValidationContext(HashMap<UUID, DebugXml> debugXmlTable,
				HashMap<UUID, BreakpointManager> breakpointManagerTable,
				UUID suspendedApp, String suspendedFile, Integer suspendedLine,
				UUID inferiorAppId) {
			mDebugXmlTable = debugXmlTable;
			mBreakpointManagerTable = breakpointManagerTable;
			mSuspendedAppId = suspendedApp;
			mSuspendedFile = suspendedFile;
			mSuspendedLine = suspendedLine;
			mInferiorAppId = inferiorAppId;
		}

		/**
		 *
		 * @return table of {application, debug.xml} entries
		 */
		public HashMap<UUID, DebugXml> getDebugXmlTable() {
			return mDebugXmlTable;
		}

		/**
		 *
		 * @return table of {application, BreakpointManager} entries
		 */
		public HashMap<UUID, BreakpointManager> getBreakpointManagerTable() {
			return mBreakpointManagerTable;
		}

		/**
		 *
		 * @return application id of suspended app
		 */
		public UUID getSuspendedAppId() {
			return mSuspendedAppId;
		}

		/**
		 *
		 * @return file containing line suspended at 
		 */
		public String getSuspendedFile() {
			return mSuspendedFile;
		}

		/**
		 *
		 * @return line number suspended at 
		 */
		public Integer getSuspendedLine() {
			return mSuspendedLine;
		}

		/**
		 *
		 * @return application id of inferior
		 */
		public UUID getInferiorAppId() {
			return mInferiorAppId;
		}
	}

	/**
	 * Wrapper for context information needed to output until command
	 */
	public class OutputContext extends CommandHelper.OutputContext {

		private final boolean mAppRunning;

		/**
		 * Create OutputContext
		 *
		 * @param appIsRunning true if app is running, else false
		 */
		public OutputContext(boolean appIsRunning) {
			mAppRunning = appIsRunning;
		}

		/**
		 *
		 * @return true if app is running, else false
		 */
		public boolean isAppRunning() {
			return mAppRunning;
		}
	}

	/**
	 * Validate until command arguments
	 *
	 * @param args list of arguments
	 * @param ctx validation context
	 *
	 * @return wrapper containing until command information
	 *
	 * @throws ParameterException on validation error
	 */
	@Override
	public ValidArguments validateArguments(List<String> args,
			CommandHelper.ValidationContext ctx) throws ParameterException {

		// Callers must pass this helper's own ValidationContext; any other subtype fails this
		// cast.
		ValidationContext untilCtx = (ValidationContext) ctx;
		int numArgs = args.size();

		if (numArgs > NUM_ARGUMENTS) {
			throw new ParameterException(String.format(
						"Too many arguments provided. %s", TRY_HELP));
		} else if (numArgs < NUM_ARGUMENTS) {
			throw new ParameterException(String.format(
						"Too few arguments provided. %s", TRY_HELP));
		}

		File file = null;
		int lineNum;
		DebugXml debugXml = null;
		UUID appId = null;
		String arg = args.get(0);
		String fileName;
		int index;

		// The whole argument, sign included, goes to Integer.parseInt. Suspended at line 20, "+5"
		// targets line 25 and "-3" targets line 17. A bare "+" or "-" fails to parse.
		if (arg.startsWith(POSITIVE_OFFSET) || arg.startsWith(NEGATIVE_OFFSET)) {
			// Used only in the "No line" error message below.
			fileName = "the current file";
			int offset = 0;
			try {
				offset = Integer.parseInt(arg);
			} catch (NumberFormatException ex) {
				throw new ParameterException("Invalid offset specified: " +
						ex.getMessage());
			}

			String suspendedFile = untilCtx.getSuspendedFile();
			Integer suspendedLine = untilCtx.getSuspendedLine();
			// The offset form resolves against the suspended app, while the file:line form uses
			// the inferior app.
			appId = untilCtx.getSuspendedAppId();

			if ((suspendedFile == null) || (suspendedLine == null) ||
					(appId == null)) {
				throw new ParameterException("No suspended context detected.");
			}
			file = new File(suspendedFile);
			lineNum = suspendedLine.intValue() + offset;
			debugXml = untilCtx.getDebugXmlTable().get(appId);
		} else if ((index = arg.lastIndexOf(":")) == -1) {
			throw new ParameterException("Invalid breakpoint specified: " +
					arg);
		} else {
			fileName = arg.substring(0, index);
			appId = untilCtx.getInferiorAppId();
			BreakpointManager bpManager = untilCtx.getBreakpointManagerTable()
					.get(appId);
			// A null result here reaches the user as the "No line" error below rather than as a
			// separate message.
			file = bpManager.findFileByPath(fileName);
			debugXml = untilCtx.getDebugXmlTable().get(appId);
			try {
				lineNum = Integer.parseInt(arg.substring(index+1));
			} catch (NumberFormatException ex) {
				throw new ParameterException("Invalid line number specified: " +
						ex.getMessage());
			}
		}

		// With no debug xml for the app, no line lookup happens and the method returns null
		// instead of throwing.
		if (debugXml != null) {
			PcToLineNumberTableEntry entry = null;

			if (file != null) {
				try {
					entry = debugXml.getPcToLineNumberTable().get(file, lineNum);
				} catch (IOException ex) {
					throw new ParameterException("Invalid debug xml: " +
							ex.getMessage());
				}
			}
			if (entry == null) {
				throw new ParameterException("No line "+ lineNum + " in " +
						fileName + ".");
			}
			// The pc, file and line all come from the table entry, not from the parsed argument.
			return new ValidArguments(appId, entry.getPcValue(),
					entry.getFile(), entry.getLineNumber());
		}

		return null;
	}

	/**
	 * Get a validation context
	 *
	 * @param debugXmlTable table of {application, debug.xml} entries
	 * @param breakpointManagerTable table of {application, BreakpointManager} entries
	 * @param suspendedApp application id of suspended app
	 * @param suspendedFile file containing line suspended at
	 * @param suspendedLine line number suspended at
	 * @param inferiorAppId application id of inferior
	 *
	 * @return generated validation context
	 */
	public ValidationContext getValidationContext(HashMap<UUID, DebugXml> debugXmlTable,
			HashMap<UUID, BreakpointManager> breakpointManagerTable,
			UUID suspendedApp, String suspendedFile, Integer suspendedLine,
			UUID inferiorAppId) {
		return new ValidationContext(debugXmlTable, breakpointManagerTable,
				suspendedApp, suspendedFile, suspendedLine,
				inferiorAppId);
	}

	/**
	 * Output until command on command line
	 *
	 * @param out output controller
	 * @param ctx output context
	 */
	@Override
	public void output(OutputController out, CommandHelper.OutputContext ctx) {
		out.until(ctx);
	}

	/**
	 * Get an output context
	 *
	 * @param isRunning true if the app is running, else false
	 *
	 * @return generated output context
	 */
	public OutputContext getOutputContext(boolean isRunning) {
		return new OutputContext(isRunning);
	}
}
