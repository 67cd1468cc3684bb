package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.FrameManager;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.util.List;

/**
 * The {@code CommandHelper} for the <tt>backtrace</tt> command.
 */
public class BacktraceCommandHelper implements CommandHelper
{
	/** the maximum number of arguments that can be provided */
	private static final int MAX_ARGUMENTS = 2;
	
	/** the acceptable number of arguments */
	private static final int NUM_ARGUMENTS = 0;
	
	/** full backtrace qualifier */
	private static final String FULL_QUALIFIER = "full";
	
	/** the message to prompt a user who entered invalid parameters for the
	 * <tt>backtrace</tt> command to run the "help backtrace" command. */
	private static final String TRY_HELP_BACKTRACE = "Try \"help backtrace\".";
	
	/** the message to prompt a user who entered invalid parameters for the
	 * <tt>where</tt> command to run the "help where" command. */
	private static final String TRY_HELP_WHERE = "Try \"help where\".";
	
	/**
     * The enumeration of the locals display specifier for the <tt>backtrace</tt>
     * command.
     */
	public enum LocalsSpecifier
    {
		/** whether to displays all locals */
		SHOW_LOCALS,
		
		/** whether to hide all locals */
		HIDE_LOCALS,
		
		/** an invalid locals specifier */
		INVALID
    }
	
	/**
     * The enumeration of the backtrace command that is executed.
     */
	public enum CommandType
    {
		/** the <tt>backtrace</tt> command */
		BACKTRACE,
		
		/** the <tt>where</tt> command */
		WHERE
    }
	
	/**
     * The enumeration indicating whether the number of frames displayed
     * is from the top or bottom frame.
     */
	public enum DisplayOffset
    {
		/** backtrace from the top frame */
		POSITIVE,
		
		/** backtrace from the bottom frame */
		NEGATIVE
    }
	
	/**
     * The data type containing the valid arguments that were entered for the
     * <tt>backtrace</tt> or <tt>where</tt> command.
     */
	public class ValidArguments extends CommandHelper.ValidArguments
	{
		/** the frame count */
		private final Integer mFrameCount;
		
		/** the frame count display offset */
		private final DisplayOffset mDisplayOffset;
		
		/** the locals specifier */
		private final LocalsSpecifier mLocalsSpecifier;
		
		/**
         * Constructor.
         *
         * @param count            the frame count that was specified
         * @param displayOffset    the display offset for specified frame count
         * @param localsSpecifier  the locals specifier that was specified
         */
		public ValidArguments(Integer count,
				              DisplayOffset displayOffset,
				              LocalsSpecifier localsSpecifier)
		{
            mFrameCount = count;
            mDisplayOffset = displayOffset;
            mLocalsSpecifier = localsSpecifier;
		}
		
		/**
         * This method returns the specified frame count for the
         * <tt>backtrace</tt> command.
         *
         * @return the specified frame count for the <tt>backtrace</tt> command
         *         or {@code null} if no frame count was specified
         */
		public Integer getFrameCount()
		{
			return mFrameCount;
		}

		/**
         * This method returns the specified display offset for the
         * <tt>backtrace</tt> or <tt>where</tt> command.
         *
         * @return the specified display offset for the <tt>backtrace</tt>
         *         or <tt>where</tt> command
         */
		public DisplayOffset getDisplayOffset()
		{
			return mDisplayOffset;
		}

		/**
         * This method returns the specified locals specifier for the
         * <tt>backtrace</tt> or <tt>where</tt> command.
         *
         * @return the specified locals specifier for the <tt>backtrace</tt>
         *         or <tt>where</tt> command
         */
		public LocalsSpecifier getLocalsSpecifier()
		{
			return mLocalsSpecifier;
		}
    }
	
	/**
     * The data type containing contextual parameters for the <tt>backtrace</tt>
     * or <tt>where</tt> command.
     */
	public class ValidationContext extends CommandHelper.ValidationContext
	{
		/** the type of command */
		private final CommandType mType;
		
		/**
         * Constructor.
         *
         * @param commandType  the type of command
         */
		public ValidationContext(CommandType commandType)
		{
            mType = commandType;
		}
		
		/**
         * This method returns the type of command that invoked the command
         * validation.
         *
         * @return the type of command
         */
		public CommandType getCommandType()
		{
			return mType;
		}
    }
	
	/**
     * The data type containing contextual parameters for the <tt><backtrace</tt>
     * or <tt>where<tt> command.
     */
	public class OutputContext extends CommandHelper.OutputContext
	{
		/** the <tt>FrameManager</tt> to use when generating the backtrace */
		private final FrameManager mFrameManager;
		
		/** the maximum number of frames to display for <tt>backtrace</tt> */
		private final Integer mFrameCount;
		
		/** the starting position for the displayed frames */
		private final DisplayOffset mDisplayOffset;
		
		/** the locals specifier for the <tt>backtrace</tt> command */
		private final LocalsSpecifier mLocalsSpecifier;

		/**
         * Constructor.
         *
         * @param frameManager     the <tt>FrameManager</tt> to use when
         *                         generating the backtrace
         * @param frameCount       the frame count for the <tt>backtrace</tt>
         *                         command
         * @param displayOffset    the display offset for the specified
         *                         frame count
         * @param localsSpecifier  the locals specifier for the <tt>backtrace</tt>
         *                         or <tt>where</tt> command
         */
		public OutputContext(FrameManager frameManager,
				             Integer frameCount,
				             DisplayOffset displayOffset,
				             LocalsSpecifier localsSpecifier)
		{
			mFrameManager    = frameManager;
			mFrameCount      = frameCount;
			mDisplayOffset   = displayOffset;
			mLocalsSpecifier = localsSpecifier;
		}
		
		/**
         * This method returns the <tt>FrameManager</tt> to use when generating
         * the backtrace.
         *
         * @return the <tt>FrameManager</tt> to use when generating the backtrace
         */
		public FrameManager getFrameManager()
		{
			return mFrameManager;
		}

		/**
         * This method returns the frame count for the <tt>backtrace</tt>
         * command.
         *
         * @return the frame count for the <tt>backtrace</tt> command
         */
		public Integer getFrameCount()
		{
			return mFrameCount;
		}

		/**
         * This method returns the display offset for the specified frame count.
         *
         * @return the display offset for the specified frame count
         */
		public DisplayOffset getDisplayOffset()
		{
			return mDisplayOffset;
		}
		
		/**
         * This method returns the locals specifier for the <tt>backtrace</tt>
         * command.
         *
         * @return the locals specifier for the <tt>backtrace</tt> or <tt>where</tt>
         *         command
         */
		public LocalsSpecifier getLocalsSpecifier()
		{
			return mLocalsSpecifier;
		}
    }
	
    /**
     * This method validates the specified <tt><backtrace</tt> or <tt>where</tt>
     * command arguments.
     *
     * @param args    The arguments entered for the <tt>backtrace</tt>
     *                or <tt>where</tt> command
     * @param context A context containing additional parameters required for
     *                this command that is specified by each helper
     *
     * @return A ValidArguments object containing the validated parameters
     *         specified for the <tt>backtrace</tt> or <tt>where</tt> command
     *
     * @throws ParameterException If the arguments entered for the
     *                            <tt>backtrace</tt> or <tt>where</tt> command
     *                            are invalid
     */
	public ValidArguments validateArguments(List<String> args,
			                                CommandHelper.ValidationContext context)
                throws ParameterException
	{
		// The context must be this helper's own ValidationContext; any other subtype throws
		// ClassCastException here.
		ValidationContext ctx = (ValidationContext) context;
		
		// The help hint names whichever of backtrace or where the user actually typed.
		String helpMessage = (ctx.getCommandType() == CommandType.BACKTRACE) ? TRY_HELP_BACKTRACE : TRY_HELP_WHERE;
      	
		int numArgs = args.size();
		if(numArgs > MAX_ARGUMENTS)
		{
			throw new ParameterException(String.format("Too many arguments provided. %s", helpMessage));  			
		}
		
		// NUM_ARGUMENTS (0) doubles as the default frame count. It reaches the result only if
		// countSpecified is set, so a bare "backtrace" yields a null count.
		int     frameCount      = NUM_ARGUMENTS;
		boolean countSpecified  = false;
		DisplayOffset displayOffset  = DisplayOffset.POSITIVE;
		LocalsSpecifier localsSpecifier = LocalsSpecifier.HIDE_LOCALS;
		
		// With two arguments the order is fixed: the specifier first, then the count. "full 3" is
		// accepted; "3 full" fails on the specifier check.
		if(numArgs == MAX_ARGUMENTS)
  		{
  			String firstParam = args.get(0);
  			localsSpecifier = getLocalsSpecifier(firstParam);
  			if(localsSpecifier == LocalsSpecifier.INVALID)
			{
				throw new ParameterException("Invalid specifier: \""
						                     + firstParam
						                     + "\". "
						                     + helpMessage);
			}
			
			String secondParam = args.get(1);
			frameCount         = getFrameCount(secondParam);
			countSpecified     = true;
  		}
  		else if(numArgs != NUM_ARGUMENTS)
  		{
  			// A single argument is tried first as "full", then as a count. When it is "full", no
  			// count is recorded.
  			String param  = args.get(0);
  			localsSpecifier = getLocalsSpecifier(param);
  			if(localsSpecifier == LocalsSpecifier.INVALID)
			{
  				// either the parameter must be the frame count
  				frameCount     = getFrameCount(param);
  				countSpecified = true;
  				localsSpecifier = LocalsSpecifier.HIDE_LOCALS;
	  		}
  		}

  		// get the frame count display offset
  		if(frameCount < 0)
		{
  			displayOffset = DisplayOffset.NEGATIVE;
		    frameCount = Math.abs(frameCount);
		}
  		
  		// null means no count was given, which is kept distinct from an explicit 0.
  		Integer frameCountValue = null;
  		if(countSpecified == true)
  		{
  			frameCountValue = frameCount;
  		}
  		
		return new ValidArguments(frameCountValue,
				                  displayOffset,
                                  localsSpecifier);
	}
	
	/**
	 * The {@code where} and {@code backtrace} commands can take the "full"
	 * qualifier to determine if we should print out the local variables along
	 * with the normal frame information
	 */
	LocalsSpecifier getLocalsSpecifier(String arg)
	{
		// The match is case-insensitive, so "FULL" and "Full" are accepted. Every other word maps
		// to INVALID rather than throwing; callers decide what INVALID means.
		if (arg.toLowerCase().equals(FULL_QUALIFIER))
		{
			return LocalsSpecifier.SHOW_LOCALS;
		}
		return LocalsSpecifier.INVALID;
	}

	/**
	 * Getter for the frame count field to print during the {@code backtrace}
	 * and {@code where} commands. Throws a ParameterException if the
     * argument is not a number.
	 */
	int getFrameCount(String arg)
	{
		try
		{
			// parseInt accepts a leading "+" or "-", so "+5" and "-5" both parse. Because this
			// method has no throws clause, ParameterException is unchecked.
			return Integer.parseInt(arg);
		}
		catch (NumberFormatException ex)
		{
			throw new ParameterException("Invalid frame count specified: \""
					                     + arg
					                     + "\".");
		}
	}
	
	/**
     * This method returns the validation context object for the <tt>backtrace</tt>
     * or <tt>where</tt> command.
     *
     * @param commandType  the type of command
     *
     * @return A ValidationContext object
     */
	public ValidationContext getValidationContext(CommandType commandType)
	{
		return new ValidationContext(commandType);
	}
	
	/**
     * This method outputs the <tt>backtrace</tt> command which can be a
     * <tt>where</tt> command, module wise.
     *
     * @param out     The <tt>OutputController</tt> to use
     * @param context A context containing additional parameters required for
     *                this command that is specified by each helper
     */
	public void output(OutputController out, CommandHelper.OutputContext context)
	{
		out.backtrace(context);
	}
	
	/**
     * This method returns a context object containing no optional parameters
     * for the <tt>backtrace</tt> command.
     *
     * @return An OutputContext object
     */
	public OutputContext getOutputContext()
	{
		// Every field of this context is null.
		return new OutputContext(null, null, null, null);
	}

	/**
     * This method returns a context object containing the optional parameters
     * for the <tt>backtrace<tt> command.
     *
     * @param frameManager     The <tt>FrameManager</tt> to use when generating
     *                         the backtrace
     * @param frameCount       The maximum number of frames to display for
     *                         <tt>backtrace</tt>
     * @param displayOffset    The starting position for the displayed frames
     * @param localsSpecifier  The locals specifier for the <tt>backtrace</tt>
     *                         command
     *
     * @return An OutputContext object
     */
	public OutputContext getOutputContext(FrameManager frameManager,
						                  Integer frameCount,
						                  DisplayOffset displayOffset,
						                  LocalsSpecifier localsSpecifier)
	{
		return new OutputContext(frameManager, frameCount, displayOffset, localsSpecifier);
	}
}
