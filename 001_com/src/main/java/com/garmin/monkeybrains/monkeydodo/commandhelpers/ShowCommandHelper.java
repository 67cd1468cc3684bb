/*
 * Validates the words after "show" and names which single setting to display. validateArguments
 * reuses SetCommandHelper's subcommand and print-word parsing, so show accepts the same words as
 * set, then enforces show's own exact argument counts. The chosen ShowSubcommand goes back in
 * ValidArguments; the caller later pairs it with the current settings through getOutputContext and
 * passes that to output, which hands it to OutputController.show.
 */
package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.util.List;

public class ShowCommandHelper implements CommandHelper {
	/**
	 * Defines all of the show commands in a form useful for validation.
	 */
	public static enum ShowSubcommand {
		/**
		 * The strings are human-readable labels, not typed words; typed words are matched through
		 * SetCommandHelper's enums.
		 */
		LOGGING("Logging"),
		PRINT_ARRAY_INDEXES("Printing of array indexes"),
		PRINT_ELEMENTS("The limit on string chars or array, dictionary elements to print"),
		PRINT_MAX_DEPTH("The threshold after which children of nested structures are no longer printed"),
		TIMEOUT("The timeout limit");
		
		private String mCommand;
		ShowSubcommand(String command) { mCommand = command; }
		
		public String getCommand() { return mCommand; }
	}
	
	/**
	 * Show-specific valid arguments.
	 */
	public class ValidArguments extends CommandHelper.ValidArguments {
		private final ShowSubcommand mShowCommand;
		
		public ValidArguments(ShowSubcommand command) {
			mShowCommand = command;
		}
		
		public ShowSubcommand getShowCommand() {
			return mShowCommand;
		}
	}
	
	/**
	 * Show-specific output context.
	 */
	public class OutputContext extends CommandHelper.OutputContext {
		private final ShowSubcommand mShowCommand;
		/**
		 * Carries the settings snapshot alongside the chosen subcommand so the printer can read
		 * the value to display.
		 */
		private final SetCommandHelper.SettingsContext mSettings;
		
		public OutputContext(ShowSubcommand command, SetCommandHelper.SettingsContext settings) {
			mShowCommand = command;
			mSettings = settings;
		}
		
		public ShowSubcommand getShowCommand() {
			return mShowCommand;
		}
		
		public SetCommandHelper.SettingsContext getCurrentSettings() {
			return mSettings;
		}
	}
	
	// Number of arguments.
	private static final int NUM_ARGUMENTS = 1;
	private static final int NUM_PRINT_ARGUMENTS = 2;
	
	// Common invalid argument errors.
	private static final String TRY_HELP_SHOW = "Try \"help show\".";
	private static final String TRY_HELP_SHOW_LOGGING = "Try \"help show logging\".";
	private static final String TRY_HELP_SHOW_PRINT = "Try \"help show print\".";
	private static final String TRY_HELP_SHOW_PRINT_ARRAY_INDEXES = "Try \"help show print array-indexes\".";
	private static final String TRY_HELP_SHOW_PRINT_ELEMENTS = "Try \"help show print elements\".";
	private static final String TRY_HELP_SHOW_PRINT_MAX_DEPTH = "Try \"help show print max-depth\".";
	private static final String TRY_HELP_SHOW_TIMEOUT = "Try \"help show timeout\".";
	private static final String INVALID_SHOW_COMMAND_ERROR_FORMAT = "Undefined show command: \"%s\". %s";
	
	// Show command output.
	public static final String SHOW_OUTPUT_FORMAT = "%s is %s";
	
	@Override
	public ShowCommandHelper.ValidArguments validateArguments(List<String> args,
			CommandHelper.ValidationContext ctx) throws ParameterException {
		int numArgs = args.size();
		
		// Check for missing arguments.
		if (numArgs < NUM_ARGUMENTS)
			throw new ParameterException(String.format(
					"Too few arguments provided. %s", TRY_HELP_SHOW));
		
		String arg = args.get(0);
		
		// Check for a valid show command.
		SetCommandHelper.SetSubcommand command = SetCommandHelper.SetSubcommand.getCommand(arg);
		if (command == null)
			throw new ParameterException(String.format(INVALID_SHOW_COMMAND_ERROR_FORMAT, arg, TRY_HELP_SHOW));
		
		ShowSubcommand showCommand = null;
		
		switch (command) {
		case LOGGING:
			// Check for too many arguments.
			if (numArgs > NUM_ARGUMENTS)
				throw new ParameterException(String.format(
						"Too many arguments provided. %s", TRY_HELP_SHOW_LOGGING));
			
			showCommand = ShowSubcommand.LOGGING;
			break;
		case PRINT:
			// Check for missing arguments.
			if (numArgs < NUM_PRINT_ARGUMENTS)
				throw new ParameterException(String.format(
						"Too few arguments provided. %s", TRY_HELP_SHOW_PRINT));
			
			arg = args.get(1);
			
			// Lowercased map lookup, so "ELEMENTS" and "elements" both match.
			SetCommandHelper.SetPrintSubcommand printCommand = SetCommandHelper.SetPrintSubcommand.getPrintCommand(arg);
			if (printCommand == null)
				throw new ParameterException("Undefined show print command: " + '"' + arg + "\". " + TRY_HELP_SHOW_PRINT);
			
			switch (printCommand) {
			case PRINT_ARRAY_INDEXES:
				// Check for too many arguments.
				if (numArgs > NUM_PRINT_ARGUMENTS)
					throw new ParameterException(String.format(
							"Too many arguments provided. %s", TRY_HELP_SHOW_PRINT_ARRAY_INDEXES));
				
				showCommand = ShowSubcommand.PRINT_ARRAY_INDEXES;
				break;
			case PRINT_ELEMENTS:
				// Check for too many arguments.
				if (numArgs > NUM_PRINT_ARGUMENTS)
					throw new ParameterException(String.format(
							"Too many arguments provided. %s", TRY_HELP_SHOW_PRINT_ELEMENTS));
				
				showCommand = ShowSubcommand.PRINT_ELEMENTS;
				break;
			case PRINT_MAX_DEPTH:
				// Check for too many arguments.
				if (numArgs > NUM_PRINT_ARGUMENTS)
					throw new ParameterException(String.format(
							"Too many arguments provided. %s", TRY_HELP_SHOW_PRINT_MAX_DEPTH));
				
				showCommand = ShowSubcommand.PRINT_MAX_DEPTH;
				break;
			}
			
			break;
		case TIMEOUT:
			// Check for too many arguments.
			if (numArgs > NUM_ARGUMENTS)
				throw new ParameterException(String.format(
						"Too many arguments provided. %s", TRY_HELP_SHOW_TIMEOUT));
			
			showCommand = ShowSubcommand.TIMEOUT;
			break;
		case VAR:
			// VAR is a valid set word but has nothing to show, so it gets the same message as an
			// unknown word.
			throw new ParameterException(String.format(
					INVALID_SHOW_COMMAND_ERROR_FORMAT, arg, TRY_HELP_SHOW));
		}
		
		// Every path that reaches here has set showCommand: the print switch covers all three
		// print subcommands and VAR throws.
		return new ShowCommandHelper.ValidArguments(showCommand);
	}

	@Override
	public void output(OutputController out, CommandHelper.OutputContext ctx) {
		out.show(ctx);
	}

	public ShowCommandHelper.OutputContext getOutputContext(ShowSubcommand command, SetCommandHelper.SettingsContext settings) {
		return new ShowCommandHelper.OutputContext(command, settings);
	}
}
