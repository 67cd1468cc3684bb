/*
 * Validates the optional count for the step and next commands and wraps it for execution. The
 * caller first builds a ValidationContext with getValidationContext to say which command was
 * typed; validateArguments uses that only to pick the help hint and the word in error messages.
 * The count defaults to 1 and must be a positive integer. Output goes through getOutputContext and
 * OutputController.step.
 */
package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.util.List;

public class StepCommandHelper implements CommandHelper {
	public static enum CommandType { STEP, NEXT }
	
	/**
	 * Step-specific validation context.
	 */
	public class ValidationContext extends CommandHelper.ValidationContext {
		private final CommandType mType;
		
		public ValidationContext(CommandType type) {
			mType = type;
		}
		
		public CommandType getCommandType() {
			return mType;
		}
	}
	
	/**
	 * Step-specific valid arguments.
	 */
	public class ValidArguments extends CommandHelper.ValidArguments {
		/**
		 * Boxed Integer, though validateArguments always stores a value.
		 */
		private final Integer mStepCount;
		
		public ValidArguments(Integer count) {
			mStepCount = count;
		}
		
		public Integer getStepCount() {
			return mStepCount;
		}
	}
	
	/**
	 * Step-specific output context.
	 */
	public class OutputContext extends CommandHelper.OutputContext {
		private final boolean mAppRunning;
		
		public OutputContext(boolean appIsRunning) {
			mAppRunning = appIsRunning;
		}
		
		public boolean isAppRunning() {
			return mAppRunning;
		}
	}
	
	// Step configuration.
	private static final int DEFAULT_STEP_COUNT = 1;

	// Number of arguments.
	private static final int MAX_ARGUMENTS = 1;

	// Common invalid argument errors.
	private static final String TRY_HELP_STEP = "Try \"help step\".";
	private static final String TRY_HELP_NEXT = "Try \"help next\".";

	/**
	 * First slot takes "step" or "next", second the rejected text, e.g. Invalid next count
	 * specified: "abc".
	 */
	private static final String INVALID_COUNT_ERROR_FORMAT = "Invalid %s count specified: " + '"' + "%s\".";

	@Override
	public StepCommandHelper.ValidArguments validateArguments(List<String> args,
			CommandHelper.ValidationContext ctx) throws ParameterException {
		// The cast expects a context made by getValidationContext.
		ValidationContext stepCtx = (ValidationContext) ctx;
		
		CommandType type = stepCtx.getCommandType();
		// Both commands share this validation; only the hint text differs.
		String tryHelp = (type == CommandType.STEP ? TRY_HELP_STEP : TRY_HELP_NEXT);
		
		int numArgs = args.size();

		// Check for too many arguments.
		if (numArgs > MAX_ARGUMENTS)
			throw new ParameterException(String.format(
					"Too many arguments provided. %s",
					tryHelp));

		// Default to a single step.
		int stepCount = DEFAULT_STEP_COUNT;

		// Check for steps count argument.
		if (numArgs == MAX_ARGUMENTS) {
			String arg = args.get(0);

			// Check for an integer step count.
			try {
				// Text such as "2.5" or "x" fails here and is reported with the lowercased command
				// name.
				stepCount = Integer.parseInt(arg);
			} catch (NumberFormatException ex) {
				throw new ParameterException(
						String.format(INVALID_COUNT_ERROR_FORMAT,
								type.toString().toLowerCase(), arg));
			}

			// Check for a positive step count.
			if (stepCount < 1)
				throw new ParameterException(String.format(
						INVALID_COUNT_ERROR_FORMAT,
						type.toString().toLowerCase(), arg));
		}
		
		return new ValidArguments(stepCount);
	}
	
	/**
	 * Helper method to build step-specific validation context.
	 */
	public ValidationContext getValidationContext(CommandType type) {
		return new ValidationContext(type);
	}
	
	@Override
	public void output(OutputController out, CommandHelper.OutputContext ctx) {
		out.step(ctx);
	}
	
	/**
	 * The running flag is passed straight through to the output context.
	 */
	public OutputContext getOutputContext(boolean appIsRunning) {
		return new OutputContext(appIsRunning);
	}
}
