/*
 * Checks that the continue command got no arguments and forwards its result to the output
 * controller. The command later builds an OutputContext recording whether the app is running and
 * passes it to output, which calls OutputController.continue_.
 */
package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.util.List;

public class ContinueCommandHelper implements CommandHelper
{
	private final static int NUM_ARGUMENTS = 0;

	private final static String TRY_HELP = "Try \"help continue\".";

	public class OutputContext extends CommandHelper.OutputContext
	{
		private final boolean mAppRunning;
		
		public OutputContext(boolean appIsRunning)
		{
			mAppRunning = appIsRunning;
		}
		
		public boolean isAppRunning()
		{
			return mAppRunning;
		}
	}
	
	@Override
	public ValidArguments validateArguments(List<String> args,
			ValidationContext ctx) throws ParameterException
	{
		if (args.size() > NUM_ARGUMENTS)
		{
			throw new ParameterException(String.format(TOO_MANY_ARGUMENTS_ERROR_FORMAT, TRY_HELP));
		}
		
		// Nothing is parsed, so null is the success result.
		return null;
	}
	
	@Override
	public void output(OutputController out, CommandHelper.OutputContext ctx)
	{
		out.continue_(ctx);
	}
	
	public OutputContext getOutputContext(boolean appIsRunning)
	{
		return new OutputContext(appIsRunning);
	}
}
