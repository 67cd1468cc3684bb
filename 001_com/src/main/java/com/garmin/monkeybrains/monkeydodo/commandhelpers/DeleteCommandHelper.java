/*
 * Parses the delete command's breakpoint numbers into a list and carries a deletion's outcome to
 * the output controller. validateArguments accepts no argument, a single number such as "5", a
 * dashed range such as "2-4", or the same range as three words "2 - 4". Ranges are expanded
 * through getBreakpoints. The outcome is described by an OutputContext from getOutputContext,
 * which output passes to OutputController.delete.
 */
package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeleteCommandHelper implements CommandHelper
{
	private final static int NUM_ARGUMENTS = 0;
	/**
	 * Three arguments are meaningful only as the spaced range "start - end".
	 */
	private final static int MAX_ARGUMENTS = 3;
	private final static String TRY_HELP = "Try \"help delete\".";
	private final static String INVALID_BREAKPOINT_SPECIFIED_ERROR_FORMAT = "Invalid breakpoint specified: %s";
	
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
	
	public class OutputContext extends CommandHelper.OutputContext
	{
		private final int mDeletedBp;
		private final File mFile;
		private final Integer mLine;
		private final DeletedState mDeletedState;
		private final boolean mIsCached;
		
		public OutputContext(int deletedBp, File file, Integer line, DeletedState state, boolean isCached)
		{
			mDeletedBp = deletedBp;
			mFile = file;
			mLine = line;
			mDeletedState = state;
			mIsCached = isCached;
		}
		
		public int getDeletedBreakpoint()
		{
			return mDeletedBp;
		}
		
		public File getFile()
		{
			return mFile;
		}
		
		public Integer getLine()
		{
			return mLine;
		}
		
		public DeletedState getBreakpointState()
		{
			return mDeletedState;
		}
		
		public boolean isCached()
		{
			return mIsCached;
		}
	}
	
	public static enum DeletedState
	{
		INVALID,
		DELETED;
	}
	
	@Override
	public ValidArguments validateArguments(List<String> args, CommandHelper.ValidationContext ctx) throws ParameterException
	{
		int numArgs = args.size();
		
		if (numArgs > MAX_ARGUMENTS)
		{
			throw new ParameterException(String.format(TOO_MANY_ARGUMENTS_ERROR_FORMAT, TRY_HELP));
		}
		
		if (numArgs == NUM_ARGUMENTS)
		{
			// No argument yields a null list rather than an empty one, so users of getBreakpoints
			// must check for null to detect the no-argument form.
			return new ValidArguments(null);
		}
		else if ((numArgs == 3) && (args.get(1).equals("-")))
		{
			return new ValidArguments(getBreakpoints(args.get(0), args.get(2)));
		}
		else
		{
			// Only the first argument is examined here; with two arguments, or three without a
			// middle "-", the rest are ignored.
			String arg = args.get(0);
			
			// Group 1 is the start, group 2 the optional "-end" suffix and group 3 the end.
			// matches() requires the whole argument to fit, so "5x" is rejected.
			Pattern regex = Pattern.compile("(\\d+)(-(\\d+))?");
			Matcher regexMatcher = regex.matcher(arg);
			
			if (regexMatcher.matches())
			{
				if (regexMatcher.group(2) == null)
				{
					String bpText = regexMatcher.group(1);
					int bp = 0;
					
					try
					{
						// The pattern guarantees digits, but a value beyond int range such as
						// "9999999999" still fails to parse.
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
					return new ValidArguments(getBreakpoints(regexMatcher.group(1), regexMatcher.group(3)));
				}
			}
			
			throw new ParameterException("Invalid breakpoint provided: \"" + arg + "\". " +
					TRY_HELP);
		}
	}
	
	/**
	 * Both ends are inclusive: "2" and "4" give [2, 3, 4], equal ends give one number, and a start
	 * greater than the end is rejected.
	 */
	private List<Integer> getBreakpoints(String startText, String endText) throws ParameterException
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
			throw new ParameterException("Inverted range. " + TRY_HELP);
		}
		
		while (start <= end)
		{
			breakpoints.add(start++);
		}
		
		return breakpoints;
	}
	
	@Override
	public void output(OutputController out, CommandHelper.OutputContext ctx)
	{
		out.delete(ctx);
	}
	
	public OutputContext getOutputContext(int deletedBp, File file, Integer line,
											DeletedState state, boolean isCached)
	{
		return new OutputContext(deletedBp, file, line, state, isCached);
	}
		
}
