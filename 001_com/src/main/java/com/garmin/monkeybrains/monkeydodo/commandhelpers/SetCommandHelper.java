/*
 * Parses the words after "set" into a new settings snapshot and hands display of the result to the
 * OutputController. The caller wraps the current SettingsContext with getValidationContext and
 * passes it to validateArguments. That method copies every current value, overwrites only the one
 * the subcommand names, and returns a fresh SettingsContext inside ValidArguments. The nested
 * enums turn typed words into subcommands and on/off values, and getDefaultSettings builds the
 * starting snapshot.
 */
package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetCommandHelper implements CommandHelper {
	/**
	 * Defines all of the set commands in a form useful for validation.
	 */
	public static enum SetSubcommand {
		LOGGING,
		PRINT,
		TIMEOUT,
		VAR;

		/**
		 * Compares case-insensitively against the constant names, so "timeout" and "TIMEOUT" both
		 * give TIMEOUT; unknown or null input falls through to null so callers can report the
		 * word.
		 */
		public static SetSubcommand getCommand(String command) {
			for (SetSubcommand c : SetSubcommand.values()) {
				if (c.name().equalsIgnoreCase(command))
					return c;
			}

			return null;
		}
	}

	/**
	 * Defines all of the print set commands in a form useful for validation.
	 */
	public static enum SetPrintSubcommand {
		/**
		 * The hyphenated strings are the words the user types, not the constant names, which is
		 * why lookup goes through the map below.
		 */
		PRINT_ARRAY_INDEXES("array-indexes"),
		PRINT_ELEMENTS("elements"),
		PRINT_MAX_DEPTH("max-depth");

		private static final Map<String, SetPrintSubcommand> commandMap;
		
		static {
			// Built once at class initialisation, keyed by the lowercase typed word.
			commandMap = new HashMap<String, SetPrintSubcommand>();
			
			for (SetPrintSubcommand command : SetPrintSubcommand.values())
				commandMap.put(command.getCommand(), command);
		}
		
		public static SetPrintSubcommand getPrintCommand(String command) {
			// Lowercases the input first, so "Max-Depth" finds PRINT_MAX_DEPTH; any unmatched word
			// gives null.
			return commandMap.get(command.toLowerCase());
		}

		private String mCommand;
		SetPrintSubcommand(String command) { mCommand = command; }

		public String getCommand() { return mCommand; }
	}

	/**
	 * Defines valid settings that can be turned on or off.
	 */
	public static enum BooleanSetting {
		ON,
		OFF;

		/**
		 * Case-insensitive match on "on" or "off"; anything else, such as "yes" or "1", gives
		 * null.
		 */
		public static BooleanSetting getSetting(String setting) {
			for (BooleanSetting s : BooleanSetting.values()) {
				if (s.name().equalsIgnoreCase(setting))
					return s;
			}

			return null;
		}
	}

	/**
	 * A class that encapsulates the settings that relate to what the user has
	 * currently set.
	 */
	public static class SettingsContext {
		/**
		 * These fields are assigned only in the constructor, so a change of setting means building
		 * a new SettingsContext.
		 */
		private boolean mLogging;
		private long mTimeout;
		private PrintSettingsContext mPrintSettings;

		public SettingsContext(boolean logging, long timeout,
				PrintSettingsContext printCtx) {
			mLogging = logging;
			mTimeout = timeout;

			mPrintSettings = printCtx;
		}

		public boolean logging() {
			return mLogging;
		}

		public long getTimeout() {
			return mTimeout;
		}

		public PrintSettingsContext getPrintSettings() {
			return mPrintSettings;
		}
	}

	/**
	 * The element limit and the depth use PRINT_UNLIMITED (0) to mean no limit.
	 */
	public static class PrintSettingsContext {
		private boolean mPrintArrayIndexes;
		private int mPrintElements;
		private int mPrintMaxDepth;

		public PrintSettingsContext(boolean printIndexes, int printElements,
				int printDepth) {
			mPrintArrayIndexes = printIndexes;
			mPrintElements = printElements;
			mPrintMaxDepth = printDepth;
		}

		public boolean printArrayIndexes() {
			return mPrintArrayIndexes;
		}

		/**
		 * True after "set print elements 0", since 0 is the unlimited marker.
		 */
		public boolean printUnlimitedElements() {
			return mPrintElements == PRINT_UNLIMITED;
		}

		public int getPrintElements() {
			return mPrintElements;
		}

		public boolean printUnlimitedDepth() {
			return mPrintMaxDepth == PRINT_UNLIMITED;
		}

		public int getPrintMaxDepth() {
			return mPrintMaxDepth;
		}
	}

	/**
	 * Set-specific validation context.
	 */
	public class ValidationContext extends CommandHelper.ValidationContext {
		private final SettingsContext mSettings;

		public ValidationContext(SettingsContext settings) {
			mSettings = settings;
		}

		public SettingsContext getCurrentSettings() {
			return mSettings;
		}
	}

	/**
	 * Set-specific valid arguments.
	 */
	public class ValidArguments extends CommandHelper.ValidArguments {
		private final SettingsContext mSettings;

		public ValidArguments(SettingsContext settings) {
			mSettings = settings;
		}

		public SettingsContext getSettings() {
			return mSettings;
		}
	}

	// Set configuration.
	private static final BooleanSetting LOGGING_DEFAULT = BooleanSetting.OFF;
	/**
	 * Kept in the scaled unit that "set timeout" produces by multiplying by 1000, so this default
	 * equals a typed 1.
	 */
	private static final long TIMEOUT_DEFAULT = 1000;
	private static final BooleanSetting PRINT_ARRAY_INDEXES_DEFAULT = BooleanSetting.OFF;
	public static final int PRINT_ELEMENTS_DEFAULT = 100;
	public static final int PRINT_MAX_DEPTH_DEFAULT = 2;
	/**
	 * Zero is the marker tested by printUnlimitedElements and printUnlimitedDepth.
	 */
	private static final int PRINT_UNLIMITED = 0;

	// Number of arguments.
	private static final int MIN_ARGUMENTS = 1;
	/**
	 * Counts include the subcommand words, so "print elements 50" is 3 arguments and "print
	 * array-indexes" is 2.
	 */
	private static final int MIN_PRINT_ARGUMENTS = 2;
	private static final int MAX_PRINT_ARGUMENTS = 3;
	private static final int MAX_TIMEOUT_ARGUMENTS = 2;

	// Common invalid argument errors.
	private static final String TRY_HELP_SET = "Try \"help set\".";
	private static final String TRY_HELP_SET_PRINT = "Try \"help set print\".";

	private static final String TRY_HELP_SET_PRINT_ARRAY_INDEXES = "Try \"help set print array-indexes\".";
	private static final String TRY_HELP_SET_PRINT_ELEMENTS = "Try \"help set print elements\".";
	private static final String TRY_HELP_SET_PRINT_MAX_DEPTH = "Try \"help set print max-depth\".";

	private static final String TRY_HELP_SET_TIMEOUT = "Try \"help set timeout\".";

	/**
	 * Leaves one %s for the help hint appended at the throw site.
	 */
	private static final String INVALID_BOOLEAN_SETTING_ERROR_FORMAT = "Expected \"" + BooleanSetting.ON.name() + "\" or \"" + BooleanSetting.OFF.name() + "\". %s";

	/**
	 * Builds new objects on each call, so callers can hold the result as their own snapshot.
	 */
	public static SettingsContext getDefaultSettings() {
		PrintSettingsContext defaultPrintSettings = new PrintSettingsContext(
				PRINT_ARRAY_INDEXES_DEFAULT == BooleanSetting.ON, PRINT_ELEMENTS_DEFAULT,
				PRINT_MAX_DEPTH_DEFAULT);

		SettingsContext defaultSettings = new SettingsContext(LOGGING_DEFAULT == BooleanSetting.ON,
				TIMEOUT_DEFAULT, defaultPrintSettings);

		return defaultSettings;
	}

	@Override
	public ValidArguments validateArguments(List<String> args,
			CommandHelper.ValidationContext ctx) throws ParameterException {
		// The cast expects a context made by getValidationContext; any other subclass throws
		// ClassCastException.
		ValidationContext setCtx = (ValidationContext) ctx;

		int numArgs = args.size();

		// Check for missing arguments.
		if (numArgs < MIN_ARGUMENTS)
			throw new ParameterException(String.format(
					"Too few arguments provided. %s", TRY_HELP_SET));

		String arg = args.get(0);

		// Check for a valid set command.
		SetSubcommand command = SetSubcommand.getCommand(arg);
		if (command == null)
			throw new ParameterException("Undefined set command: " + '"' + arg
					+ "\". " + TRY_HELP_SET);

		SettingsContext currentSettings = setCtx.getCurrentSettings();

		// Defaults.
		boolean logging = currentSettings.logging();
		long timeout = currentSettings.getTimeout();

		PrintSettingsContext currentPrintSettings = currentSettings
				.getPrintSettings();

		boolean printArrayIndexes = currentPrintSettings.printArrayIndexes();
		int printElements = currentPrintSettings.getPrintElements();
		int printMaxDepth = currentPrintSettings.getPrintMaxDepth();

		switch (command) {
		case LOGGING:
			// Rejected before any value is changed, so the caller's settings stay as they were.
			throw new ParameterException(
					"The \"set logging\" command is not yet implemented.");
		case PRINT:
			// Check for missing arguments.
			if (numArgs < MIN_PRINT_ARGUMENTS)
				throw new ParameterException(String.format(
						"Too few arguments provided. %s", TRY_HELP_SET_PRINT));

			arg = args.get(1);

			// Check for a valid set print command.
			SetPrintSubcommand printCommand = SetPrintSubcommand.getPrintCommand(arg);
			if (printCommand == null)
				throw new ParameterException(
						"Undefined set print command: " + '"' + arg + "\". "
								+ TRY_HELP_SET_PRINT);

			switch (printCommand) {
			case PRINT_ARRAY_INDEXES:
				// Check for too many arguments.
				if (numArgs > MAX_PRINT_ARGUMENTS)
					throw new ParameterException(String.format(
							"Too many arguments provided. %s", TRY_HELP_SET_PRINT_ARRAY_INDEXES));

				// Starts as ON so that "set print array-indexes" with no third word turns index
				// printing on.
				BooleanSetting setPrintArrayIndexes = BooleanSetting.ON;

				// Check for array index printing on/off arguments.
				if (numArgs == MAX_PRINT_ARGUMENTS) {
					arg = args.get(2);
					// The third word may be "on" or "off" in any case; anything else is an error.
					setPrintArrayIndexes = BooleanSetting.getSetting(arg.toUpperCase());
					if (setPrintArrayIndexes == null)
						throw new ParameterException(String.format(INVALID_BOOLEAN_SETTING_ERROR_FORMAT, TRY_HELP_SET_PRINT_ARRAY_INDEXES));
				}

				// True unless "off" was given.
				printArrayIndexes = (setPrintArrayIndexes == BooleanSetting.ON);

				break;
			case PRINT_ELEMENTS:
				// Check for too many arguments.
				if (numArgs > MAX_PRINT_ARGUMENTS)
					throw new ParameterException(String.format(
							"Too many arguments provided. %s", TRY_HELP_SET_PRINT_ELEMENTS));

				// Check for missing arguments.
				if (numArgs < MAX_PRINT_ARGUMENTS)
					throw new ParameterException(String.format(
							"Too few arguments provided. %s", TRY_HELP_SET_PRINT_ELEMENTS));

				// Grab the element limit argument.
				arg = args.get(2);

				try {
					// Any int is accepted, including 0 (unlimited) and negatives; no range check
					// is made here.
					printElements = Integer.parseInt(arg);
				} catch (NumberFormatException ex) {
					throw new ParameterException(
							"Invalid print element limit specified: " + '"'
									+ arg + "\".");
				}

				break;
			case PRINT_MAX_DEPTH:
				// Check for too many arguments.
				if (numArgs > MAX_PRINT_ARGUMENTS)
					throw new ParameterException(String.format(
							"Too many arguments provided. %s", TRY_HELP_SET_PRINT_MAX_DEPTH));

				// Check for missing arguments.
				if (numArgs < MAX_PRINT_ARGUMENTS)
					throw new ParameterException(String.format(
							"Too few arguments provided. %s", TRY_HELP_SET_PRINT_MAX_DEPTH));

				// Grab the threshold argument.
				arg = args.get(2);

				try {
					// Same parsing as the element limit: 0 means unlimited depth, other ints are
					// taken as given.
					printMaxDepth = Integer.parseInt(arg);
				} catch (NumberFormatException ex) {
					throw new ParameterException(
							"Invalid print max depth threshold specified: "
									+ '"' + arg + "\".");
				}

				break;
			}

			break;
		case TIMEOUT:
			// Check for too many arguments.
			if (numArgs > MAX_TIMEOUT_ARGUMENTS)
				throw new ParameterException(String.format(
						"Too many arguments provided. %s", TRY_HELP_SET_TIMEOUT));

			// Check for missing arguments.
			if (numArgs < MAX_TIMEOUT_ARGUMENTS)
				throw new ParameterException(String.format(
						"Too few arguments provided. %s", TRY_HELP_SET_TIMEOUT));

			// Grab the timeout limit argument.
			arg = args.get(1);

			try {
				// Scales the typed number by 1000, so "set timeout 5" stores 5000.
				timeout = Long.parseLong(arg) * 1000;
			} catch (NumberFormatException ex) {
				throw new ParameterException("Invalid timeout specified: " + '"'
						+ arg + "\".");
			}

			break;
		case VAR:
			throw new ParameterException(
					"The \"set var\" command is not yet implemented.");
		}

		// Update the set values with those that had their value set by this
		// call.
		currentPrintSettings = new PrintSettingsContext(printArrayIndexes,
				printElements, printMaxDepth);
		// New objects are built rather than mutating the old ones, so the context passed in keeps
		// its values until the caller adopts the returned snapshot.
		currentSettings = new SettingsContext(logging, timeout,
				currentPrintSettings);
		
		return new ValidArguments(currentSettings);
	}

	/**
	 * Helper method to build set-specific validation context.
	 */
	public ValidationContext getValidationContext(SettingsContext settings) {
		return new ValidationContext(settings);
	}

	@Override
	public void output(OutputController out, CommandHelper.OutputContext ctx) {
		// Display of the result is left to OutputController.set.
		out.set(ctx);
	}
}
