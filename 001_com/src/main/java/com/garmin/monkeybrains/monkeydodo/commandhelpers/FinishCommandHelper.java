package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.util.List;

/**
 * Command helper for the finish command.
 * Validates arguments, output files, etc.
 */
public class FinishCommandHelper implements CommandHelper
{
	private static final String TRY_HELP_FINISH = "Try \"help finish\".";
	/**
	 * The finish command accepts no arguments, so a single argument is already too many.
	 */
	private static final int NUM_ARGUMENTS = 0;

	/**
	 * Context used for output specific to the finish command.
	 */
	public class OutputContext extends CommandHelper.OutputContext {

		private final boolean mAppRunning;

		public OutputContext(boolean appIsRunning) {
			this.mAppRunning = appIsRunning;
		}

		public boolean isAppRunning() {
			return this.mAppRunning;
		}
	}

	/**
	 * Validates the arguments for the finish command specifically.
	 * @param arguments All arguments of the command.
	 * @param ctx Context used during validation.
	 * @return Always null, the finish command takes no arguments.
	 * @throws ParameterException An argument was invalid.
	 */
	@Override
	public CommandHelper.ValidArguments validateArguments(List<String> arguments, CommandHelper.ValidationContext ctx) throws ParameterException {

		int numArguments = arguments.size();

		if (numArguments > NUM_ARGUMENTS)
		{
			throw new ParameterException(String.format("Too many arguments provided. %s", TRY_HELP_FINISH));
		}

		// Null stands in for ValidArguments, so callers must not dereference the result.
		return null;
	}

	/**
	 * Outputs/executes the finish command.
	 * @param out Output controller used to send output to that required an 'id'.
	 * @param ctx Contains data specific to the output for the finish command.
	 */
	@Override
	public void output(OutputController out, CommandHelper.OutputContext ctx)
	{
		out.finish(ctx);
	}

	public OutputContext getOutputContext(boolean appIsRunning) {
		return new OutputContext(appIsRunning);
	}
}
