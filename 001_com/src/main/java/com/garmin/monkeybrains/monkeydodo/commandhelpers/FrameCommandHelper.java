package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.FrameManager;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.util.List;

/**
 * Command helper for the frame, up, and down commands.
 * Validates arguments, output files, etc.
 */
public class FrameCommandHelper implements CommandHelper
{
	/**
	 * One helper serves three commands. During validation the type only chooses which help text
	 * goes into error messages.
	 */
	public static enum CommandType
	{
		FRAME, UP, DOWN
	};

	private static final String TRY_HELP_FRAME = "Try \"help frame\".";
	private static final String TRY_HELP_UP = "Try \"help up\".";
	private static final String TRY_HELP_DOWN = "Try \"help down\".";
	private static final int NUM_ARGUMENTS = 0;
	/**
	 * Zero or one argument is allowed: an optional frame index.
	 */
	private static final int MAX_ARGUMENTS = 1;

	/**
	 * Validated arguments specific to the frame, up, and down commands.
	 */
	public class ValidArguments extends CommandHelper.ValidArguments {

		private final Integer mFrameValue;

		public ValidArguments(Integer frame) {
			this.mFrameValue = frame;
		}

		public Integer getFrameValue() {
			return this.mFrameValue;
		}
	}

	/**
	 * Context used for validation specific to the frame, up, and down commands.
	 */
	public class ValidationContext extends CommandHelper.ValidationContext {

		private final CommandType mType;

		public ValidationContext(CommandType type) {
			this.mType = type;
		}

		public CommandType getCommandType() {
			return this.mType;
		}
	}

	/**
	 * Context used for output specific to the frame, up, and down commands.
	 */
	public class OutputContext extends CommandHelper.OutputContext {

		private final FrameManager mFrameManager;
		private final Integer mFrameValue;
		private final CommandType mType;

		public OutputContext(FrameManager frameManager, Integer frame, CommandType type) {
			this.mFrameManager = frameManager;
			this.mFrameValue = frame;
			this.mType = type;
		}

		public FrameManager getFrameManager() {
			return this.mFrameManager;
		}

		public Integer getFrameValue() {
			return this.mFrameValue;
		}

		public CommandType getCommandType() {
			return this.mType;
		}
	}

	/**
	 * Validates the arguments for the frame, up, and down commands specifically.
	 * @param arguments All arguments of the command.
	 * @param ctx Context used during validation.
	 * @return An instance holding the validated arguments.
	 * @throws ParameterException An argument was invalid.
	 */
	@Override
	public FrameCommandHelper.ValidArguments validateArguments(List<String> arguments, CommandHelper.ValidationContext ctx) throws ParameterException {

		// The cast requires a context from getValidationContext, otherwise ClassCastException. Any
		// type other than FRAME or UP falls back to the down help text.
		FrameCommandHelper.ValidationContext frameCtx = (FrameCommandHelper.ValidationContext)ctx;
		String tryHelpMessage = frameCtx.getCommandType() == CommandType.FRAME ? TRY_HELP_FRAME :
			(frameCtx.getCommandType() == CommandType.UP ? TRY_HELP_UP : TRY_HELP_DOWN);

		int numArguments = arguments.size();

		if (numArguments > MAX_ARGUMENTS) {
			throw new ParameterException(String.format("Too many arguments provided. %s", tryHelpMessage));
		}

		// No argument yields a null frame value, which is distinct from index 0.
		if (numArguments == 0) {
			return new ValidArguments(null);
		}

		String frameId = arguments.get(0);
		Integer id = null;
		try {
			// parseInt accepts signed values, so "-1" passes, and nothing here checks the index
			// against existing frames. "two" and "2147483648" (int overflow) both throw and are
			// rejected.
			id = Integer.parseInt(frameId);
		}
		catch (NumberFormatException ex) {
			throw new ParameterException("Invalid frame index specified: \"" + frameId + "\".");
		}

		return new ValidArguments(id);
	}

	public ValidationContext getValidationContext(CommandType type) {
		return new ValidationContext(type);
	}

	/**
	 * Outputs/executes the frame, up, and down commands.
	 * @param out Output controller used to send output there that required an 'id'.
	 * @param ctx Contains data specific to the output for the frame, up, and down commands.
	 */
	@Override
	public void output(OutputController out, CommandHelper.OutputContext ctx)
	{
		out.frame(ctx);
	}

	/**
	 * Every field is null, so consumers must handle a missing frame manager, frame value and type.
	 */
	public OutputContext getOutputContext() {
		return new OutputContext(null, null, null);
	}

	public OutputContext getOutputContext(FrameManager frameManager, Integer frame, CommandType type) {
		return new OutputContext(frameManager, frame, type);
	}
}
