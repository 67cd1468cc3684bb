/*
 * Checks that the kill command has no arguments and wraps the PRG file for output.
 * validateArguments never reads the validation context and returns null on success, because there
 * is nothing to carry forward. output hands the context from getOutputContext to the
 * OutputController.
 */
package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.io.File;
import java.util.List;

public class KillCommandHelper implements CommandHelper {
	/**
	 * The number of arguments that accompany this command.
	 */
	private static final int NUM_ARGUMENTS = 0;
	
	private static final String TRY_HELP = "Try \"help kill\".";
	
	public class OutputContext extends CommandHelper.OutputContext {		
		private final File mPrgFile;
		
		public OutputContext(File prgFile) {
			mPrgFile = prgFile;
		}
		
		public File getPrgFile() {
			return mPrgFile;
		}
	}
	
	/**********************************************/
	/* CommandHelper Interface Method Definitions Below. */
	/**********************************************/
	
	@Override
	public ValidArguments validateArguments(List<String> args, CommandHelper.ValidationContext ctx) throws ParameterException {
		// Any argument at all, such as "kill now", is rejected.
		if (args.size() > NUM_ARGUMENTS) {
			throw new ParameterException(String.format("Too many arguments provided. %s", TRY_HELP));
		}
	
		// Callers must treat a null result as successful validation.
		return null;
	}

	@Override
	public void output(OutputController out, CommandHelper.OutputContext ctx) {
		out.kill(ctx);
	}
	
	/**********************************************/
	/* Helper Method Definitions Below. */
	/**********************************************/
	
	public OutputContext getOutputContext(File prgFile) {
		return new OutputContext(prgFile);
	}
}
