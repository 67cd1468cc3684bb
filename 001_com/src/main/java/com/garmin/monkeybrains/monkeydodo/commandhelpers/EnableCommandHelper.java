/*
 * Parses breakpoint numbers for both the enable and disable commands and carries an outcome to the
 * output controller. The ValidationContext holds only the command type, which selects the help
 * hint appended to error messages; parsing is otherwise identical for both types.
 * validateArguments accepts no argument, a number, a dashed range or a three-word "start - end"
 * range, and expands ranges through getBreakpoints. The result is wrapped by getOutputContext
 * together with the command type and passed to output, which calls OutputController.enable.
 */
package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnableCommandHelper implements CommandHelper
{
	private final static int NUM_ARGUMENTS = 0;
	private final static int MAX_ARGUMENTS = 3;
	private final static String TRY_HELP_ENABLE = "Try \"help enable\".";
	private final static String TRY_HELP_DISABLE = "Try \"help disable\".";
	private final static String INVALID_BREAKPOINT_SPECIFIED_ERROR_FORMAT = "Invalid breakpoint specified: %s";

	/**
	 * Built by getValidationContext. validateArguments casts to this class, so another context
	 * type throws ClassCastException.
	 */
	public class ValidationContext extends CommandHelper.ValidationContext
	{
		private final CommandType mType;
		
		public ValidationContext(CommandType type)
		{
			mType = type;
		}
		
		public CommandType getCommandType()
		{
			return mType;
		}
	}
	
	public class ValidArguments extends CommandHelper.ValidArguments
	{
		private final List<Integer> mBreakpoints;
		
		public ValidArguments(List<Integer> breakpoints)
		{
			mBreakpoints = breakpoints;
		}
		
		public List<Integer> getBreakpoints()
		{
			return mBreakpoints;
		}
	}
	
	/**
	 * Holds one breakpoint number with its state. The command type lets the output controller word
	 * the result for enable or disable.
	 */
	public class OutputContext extends CommandHelper.OutputContext
	{
		private final int mEnabledBp;
		private final EnabledState mEnabledState;
		private final CommandType mType;
		
		public OutputContext(int enabledBp, EnabledState state, CommandType type)
		{
			mEnabledBp = enabledBp;
			mEnabledState = state;
			mType = type;
		}
		
		public int getBreakpoint()
		{
			return mEnabledBp;
		}
		
		public EnabledState getBreakpointState()
		{
			return mEnabledState;
		}
		
		public CommandType getCommandType()
		{
			return mType;
		}
	}
	
	public static enum CommandType
	{
		ENABLE,
		DISABLE;
	}
	
	/**
	 * ALREADY_ENABLED lets output tell a breakpoint that needed no change apart from one that was
	 * changed and from an INVALID one.
	 */
	public static enum EnabledState
	{
		INVALID,
		ALREADY_ENABLED,
		ENABLED;
	}
	
	@Override
	public ValidArguments validateArguments(List<String> args, CommandHelper.ValidationContext ctx) throws ParameterException
	{
		ValidationContext enableCtx = (ValidationContext) ctx;
		
		// Any type other than ENABLE gets the disable hint.
		String tryHelp = (enableCtx.getCommandType() == CommandType.ENABLE) ? TRY_HELP_ENABLE : TRY_HELP_DISABLE;
		
		int numArgs = args.size();
		
		if (numArgs > MAX_ARGUMENTS)
		{
			throw new ParameterException(String.format(TOO_MANY_ARGUMENTS_ERROR_FORMAT, tryHelp));
		}
		
		if (numArgs == NUM_ARGUMENTS)
		{
			// No argument yields a null list rather than an empty one, so callers must check for
			// null.
			return new ValidArguments(null);
		}
		else if ((numArgs == 3) && (args.get(1).equals("-")))
		{
			// Three arguments count as a range only when the middle word is exactly "-"; otherwise
			// only the first argument is examined below.
			return new ValidArguments(getBreakpoints(args.get(0), args.get(2), tryHelp));
		}
		else
		{
			String arg = args.get(0);
			
			Pattern regex = Pattern.compile("(\\d+)(-(\\d+))?");
			Matcher regexMatcher = regex.matcher(arg);
			
			// Unlike the delete helper, find() accepts the first digit run anywhere in the
			// argument instead of requiring a full match. So "bp7" yields 7, and "3-5x" yields the
			// range 3 to 5.
			if (regexMatcher.find())
			{
				// Group 2 is the optional "-end" suffix. When it is absent only group 1 is used,
				// so "3-" gives just 3.
				if (regexMatcher.group(2) == null)
				{
					String bpText = regexMatcher.group(1);
					int bp = 0;
					
					try
					{
						// A digit run beyond int range, such as "9999999999", still fails to parse
						// and is reported as an invalid breakpoint.
						bp = Integer.parseInt(bpText);
					}
					catch (NumberFormatException ex)
					{
						throw new ParameterException(String.format(INVALID_BREAKPOINT_SPECIFIED_ERROR_FORMAT, bpText));
					}
					
					return new ValidArguments(Arrays.asList(bp));
				}
				else
				{
					return new ValidArguments(getBreakpoints(regexMatcher.group(1),
																regexMatcher.group(3),
																tryHelp));
				}
			}
			
			throw new ParameterException("Invalid breakpoint provided: \"" + arg + "\". " +
					tryHelp);
		}
	}
	
	/**
	 * Both ends are inclusive: "2" to "4" gives [2, 3, 4]. The hint is passed in so that the
	 * inverted-range message names the command actually used.
	 */
	private List<Integer> getBreakpoints(String startText, String endText, String tryHelp) throws ParameterException
	{
		List<Integer> breakpoints = new ArrayList<Integer>();
		int start = 0;
		int end = 0;
		
		try
		{
			start = Integer.parseInt(startText);
		}
		catch (NumberFormatException ex)
		{
			throw new ParameterException(String.format(INVALID_BREAKPOINT_SPECIFIED_ERROR_FORMAT, startText));
		}
		
		try
		{
			end = Integer.parseInt(endText);
		}
		catch (NumberFormatException ex)
		{
			throw new ParameterException(String.format(INVALID_BREAKPOINT_SPECIFIED_ERROR_FORMAT, endText));
		}
		
		if (start > end)
		{
			throw new ParameterException("Inverted range. " + tryHelp);
		}
		
		while (start <= end)
		{
			breakpoints.add(start++);
		}
		
		return breakpoints;
	}
	
	public ValidationContext getValidationContext(CommandType type)
	{
		return new ValidationContext(type);
	}
	
	@Override
	public void output(OutputController out, CommandHelper.OutputContext ctx)
	{
		out.enable(ctx);
	}
	
	public OutputContext getOutputContext(int enabledBp, EnabledState state, CommandType type)
	{
		return new OutputContext(enabledBp, state, type);
	}
		
}
