package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.PcToLineNumberTableEntry;
import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.BreakpointManager;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The {@code CommandHelper} for the <tt>break</tt> command.
 */
public class BreakCommandHelper implements CommandHelper
{
	/** the acceptable number of arguments */
	private static final int NUM_ARGUMENTS = 1;

	/** a character indicating a positive offset for relative breakpoints */
	private static final String POSITIVE_OFFSET = "+";
	
	/** a character indicating a negative offset for relative breakpoints */
	private static final String NEGATIVE_OFFSET = "-";
	
	/** the message to prompt a user who entered invalid parameters for the
	 * <tt>break</tt> command to run the "help break" command. */
	private static final String TRY_HELP_BREAK = "Try \"help break\".";
	
	/** the message to prompt a user who entered invalid parameters for the
	 * <tt>tbreak</tt> command to run the "help tbreak" command. */
	private static final String TRY_HELP_TBREAK = "Try \"help tbreak\".";
	
	/**
     * The data type containing the valid arguments that were entered for the
     * <tt>break</tt> command.
     */
	public class ValidArguments extends CommandHelper.ValidArguments
	{
		/** the application ID to set the breakpoint in */
		private final UUID mAppId;
		
		/** the pc value to set the breakpoint at */
		private final int mPc;
		
		/** the file to set the breakpoint in */
		private final File mFile;
		
		/** the line number to set the breakpoint in */
		private final int mLineNum;
		
		/**
         * Constructor.
         *
         * @param appId    the application ID to set the breakpoint in
         * @param pcValue  the pc value to set the breakpoint at
         * @param file     the file to set the breakpoint in
         * @param lineNum  the line number to set the breakpoint in
         */
		public ValidArguments(UUID appId, int pcValue, File file, int lineNum)
		{
            mAppId   = appId;
            mPc      = pcValue;
            mFile    = file;
            mLineNum = lineNum;
		}

		/**
         * This method returns the application ID to set the breakpoint in.
         *
         * @return the application ID to set the breakpoint in
         */
		public UUID getAppId()
		{
			return mAppId;
		}

		/**
         * This method returns the pc value to set the breakpoint at.
         *
         * @return the pc value to set the breakpoint at
         */
		public int getPc()
		{
			return mPc;
		}
		
		/**
         * This method returns the file to set the breakpoint in.
         *
         * @return the file to set the breakpoint in
         */
		public File getFile()
		{
			return mFile;
		}
		
		/**
         * This method returns the line number to set the breakpoint in.
         *
         * @return the line number to set the breakpoint in
         */
		public int getLineNumber()
		{
			return mLineNum;
		}
    }
	
	/**
     * The data type containing contextual parameters for the <tt>break</tt>
     * command.
     */
	public class ValidationContext extends CommandHelper.ValidationContext
	{
		/** the map of UUIDs to their corresponding <tt>DebugXml</tt> objects */
		private final HashMap<UUID, DebugXml> mDebugXmlTable;

		/** the map of UUIDs to their corresponding <tt>BreakpointManager</tt> objects */
		private final HashMap<UUID, BreakpointManager> mBreakpointManagerTable;

		/** the ID of the currently suspended app */
		private final UUID mSuspendedAppId;

		/** the file name of the current stopped pc value */
		private final String mSuspendedFile;

		/** the line number of the current stopped pc value */
		private final Integer mSuspendedLine;

		/** the UUID of the current inferior app */
		private final UUID mInferiorAppId;

        /** whether or not the command is <tt>tbreak</tt> */
		private final boolean mIsTemporary;

		/**
		 * Constructor.
		 *
		 * @param debugXmlTable           the map of UUIDs to <tt>DebugXml</tt> objects
		 * @param breakpointManagerTable  the map of UUIDs to <tt>BreakpointManager</tt>s
		 * @param suspendedApp            the ID of the currently suspended app
		 * @param suspendedFile           the file name of the current stopped pc value
		 * @param suspendedLine           the line number of the current stopped pc value
		 * @param inferiorApp             the ID of the inferior app
		 * @param isTemporary             whether the command is <tt>tbreak</tt>
		 */
		public ValidationContext(HashMap<UUID, DebugXml> debugXmlTable,
						         HashMap<UUID, BreakpointManager> breakpointManagerTable,
						         UUID suspendedApp,
					             String suspendedFile,
					             Integer suspendedLine,
						         UUID inferiorApp,
						         boolean isTemporary)
		{
			// Both tables are stored by reference, so lookups during validation see their current
			// contents.
			mDebugXmlTable          = debugXmlTable;
			mBreakpointManagerTable = breakpointManagerTable;
			mSuspendedAppId         = suspendedApp;
			mSuspendedFile          = suspendedFile;
			mSuspendedLine          = suspendedLine;
			mInferiorAppId          = inferiorApp;
			mIsTemporary            = isTemporary;
		}

		/**
		 * This method returns the map of UUIDs to their corresponding
         * <tt>DebugXml</tt> objects.
		 *
		 * @return the map of UUIDs to their corresponding <tt>DebugXml</tt> objects
		 */
		public HashMap<UUID, DebugXml> getDebugXmlTable()
		{
			return mDebugXmlTable;
		}

		/**
		 * This method returns the map of UUIDs to their corresponding
         * <tt>BreakpointManager</tt> objects.
		 *
		 * @return the map of UUIDs to their corresponding <tt>BreakpointManager</tt> objects
		 */
		public HashMap<UUID, BreakpointManager> getBreakpointManagerTable()
		{
			return mBreakpointManagerTable;
		}

		/**
		 * This method returns the ID of the currently suspended app.
		 *
		 * @return the ID of the currently suspended app
		 */
		public UUID getSuspendedAppId()
		{
			return mSuspendedAppId;
		}

	    /**
         * This method returns the file name of the current stopped pc value.
         *
         * @return the file name of the current stopped pc value
         */
		public String getSuspendedFile()
		{
			return mSuspendedFile;
		}

		/**
         * This method returns the line number of the current stopped pc value.
         *
         * @return the line number of the current stopped pc value
         */
		public Integer getSuspendedLine()
		{
			return mSuspendedLine;
		}

        /**
		 * This method returns the ID of the current inferior app.
		 *
		 * @return the ID of the current inferior app
		 */
		public UUID getInferiorAppId()
		{
			return mInferiorAppId;
		}

        /**
         * This method returns whether the command is <tt>tbreak</tt>.
         *
         * @return whether the command is <tt>tbreak</tt>, or <tt>break</tt>
         */
		public boolean isTemporary()
		{
			return mIsTemporary;
		}
    }

	/**
     * The data type containing contextual parameters for the <tt>break</tt>
     * command.
     */
	public class OutputContext extends CommandHelper.OutputContext
	{
		/** the breakpoint number */
		private final int mBreakpoint;

		/** the file associated with the breakpoint */
		private final File mFile;

		/** the line number specified for the breakpoint */
		private final int mLineNum;

		/** whether the command is <tt>tbreak</tt>, or <tt>break</tt> */
		private final boolean mIsTemporary;

		/** whether the breakpoint was not unique */
		private final boolean mExists;

		/** whether this was a cached breakpoint */
		private final boolean mCached;

		/**
         * Constructor.
         *
         * @param breakpoint   the breakpoint number
         * @param file         the file associated with the breakpoint
         * @param lineNum      the line number specified for the breakpoint
         * @param isTemporary  whether the command is <tt>tbreak</tt>, or
         *                     <tt>break</tt>
         * @param exists       whether the breakpoint was not unique
         * @param cached       whether this was a cached breakpoint
         */
		public OutputContext(int breakpoint,
				             File file,
				             int lineNum,
				             boolean isTemporary,
				             boolean exists,
				             boolean cached)
		{
		    mBreakpoint  = breakpoint;
		    mFile        = file;
            mLineNum     = lineNum;
            mIsTemporary = isTemporary;
            mExists      = exists;
            mCached      = cached;
		}

		/**
		 * This method returns the breakpoint number.
		 *
		 * @return the breakpoint number
		 */
		public int getBreakpoint()
		{
			return mBreakpoint;
		}

		/**
		 * This method returns the file associated with the breakpoint.
		 *
		 * @return the file associated with the breakpoint
		 */
		public File getFile()
		{
			return mFile;
		}

		/**
		 * This method returns the line number specified for the breakpoint.
		 *
		 * @return the line number specified for the breakpoint
		 */
		public int getLine()
		{
			return mLineNum;
		}

        /**
         * This method returns whether the command is <tt>tbreak</tt>, or
         * <tt>break</tt>.
         *
         * @return whether the command is <tt>tbreak</tt>, or <tt>break</tt>
         */
		public boolean isTemporary()
		{
			return mIsTemporary;
		}

		/**
         * This method returns whether the breakpoint was not unique.
         *
         * @return whether the breakpoint was not unique
         */
		public boolean alreadyExists()
		{
			return mExists;
		}

		/**
         * This method returns whether this was a cached breakpoint.
         *
         * @return whether this was a cached breakpoint
         */
		public boolean isCached()
		{
			return mCached;
		}
    }

    /**
     * This method validates the specified <tt>break</tt> command arguments.
     *
     * @param args    The arguments entered for the <tt>break</tt> command
     * @param context The validation context
     *
     * @return A ValidArguments object containing the validated parameters
     *         specified for the <tt>break</tt> or <tt>tbreak</tt> command
     *
     * @throws ParameterException If the arguments entered for the
     *                            <tt>break</tt> command are invalid
     */
	public ValidArguments validateArguments(List<String> args,
			                                CommandHelper.ValidationContext context)
                throws ParameterException
	{
		// The context must be this helper's ValidationContext. Its isTemporary flag only selects
		// which help hint is shown.
		ValidationContext ctx = (ValidationContext) context;
		String helpMessage = ctx.isTemporary() ? TRY_HELP_TBREAK : TRY_HELP_BREAK;

		int numArgs = args.size();
		// Exactly one argument is accepted: either a relative offset such as "+2" or "-1", or a
		// "file:line" pair.
		if(numArgs > NUM_ARGUMENTS)
		{
			throw new ParameterException(String.format("Too many arguments provided. %s", helpMessage));
		}
		else if (numArgs < NUM_ARGUMENTS)
		{
			throw new ParameterException(String.format("Too few arguments provided. %s", helpMessage));
		}

		String param          = null;
		String prefix        = null;
		File    file          = null;
		int     offset;
		int     lineNum       = 0;
		DebugXml debugXml      = null;
		UUID    contextAppId = null;
		param = args.get(0);

		if(param.startsWith(POSITIVE_OFFSET) == true
		   || param.startsWith(NEGATIVE_OFFSET) == true)
		{
			prefix = "the current file";
			offset = 0;
			try
			{
				// parseInt handles the sign itself: "+2" gives 2 and "-1" gives -1. A lone "+" or
				// "+x" becomes a ParameterException.
				offset = Integer.parseInt(param);
			}
		    catch (NumberFormatException e)
	        {
		        throw new ParameterException("Invalid offset specified: " + e.getMessage());
	        }

			String suspendedContextFile = ctx.getSuspendedFile();
			Integer suspendedLine        = ctx.getSuspendedLine();
			UUID    contextApp            = ctx.getSuspendedAppId();

			// A relative breakpoint needs a suspended location, and all three of app, file and
			// line must be known.
			if(suspendedContextFile == null || suspendedLine == null || contextApp == null)
			{
				throw new ParameterException("No suspended context detected.");
			}

			file = new File(suspendedContextFile);
			// Example: suspended at line 40, an argument of "-3" gives line 37. No range check
			// happens here; a line not in the pc table is rejected by the lookup below.
			lineNum = suspendedLine + offset;

			// gather the context data for a breakpoint offset
			contextAppId = contextApp;
			// The relative form uses the suspended app's debug info. The file:line form uses the
			// inferior app's, which can be a different app.
			debugXml      = ctx.getDebugXmlTable().get(contextAppId);
		}
		else
		{
			// The last colon is used, so everything before it is the file name. For
			// "C:\app\x.mc:12" the file is "C:\app\x.mc" and the line is 12.
			int index = param.lastIndexOf(":");
			if(index == -1)
			{
				throw new ParameterException("Invalid breakpoint specified: " + param);
			}

			// gather the context data for a specific breakpoint
			String fileName = param.substring(0, index);
			contextAppId   = ctx.getInferiorAppId();
			BreakpointManager breakpointManager = ctx.getBreakpointManagerTable().get(contextAppId);

			// If no file matches the name, file stays null and the lookup below is skipped, which
			// leads to the "No line" error.
			file     = breakpointManager.findFileByName(fileName);
			debugXml = ctx.getDebugXmlTable().get(contextAppId);

			// read the line number
	        String lineNumber = param.substring(index + 1);
	        prefix            = fileName;

	        try
	        {
			    // An empty or non-numeric part after the colon, as in "x.mc:", becomes a
			    // ParameterException.
			    lineNum = Integer.parseInt(lineNumber);
	        }
	        catch (NumberFormatException e)
	        {
		        throw new ParameterException("Invalid line number specified: " + e.getMessage());
	        }
		}

		// If the app has no DebugXml, no lookup is done and the method returns null instead of
		// throwing.
		if(debugXml != null)
		{
	        PcToLineNumberTableEntry xmlEntry = null;
	        if(file != null)
	        {
		        try
		        {
		        	// The pc, file and line in the result come from this table entry, not from the
		        	// text the user typed.
		        	xmlEntry = debugXml.getPcToLineNumberTable().get(file, lineNum);
		        } 
		        catch (IOException e)
		        {
			        throw new ParameterException("Invalid debug xml: " + e.getMessage());
		        }
	        }

	        if(xmlEntry != null)
	        {
		        return new ValidArguments(contextAppId,
						                  xmlEntry.getPcValue(),
				                          xmlEntry.getFile(),
				                          xmlEntry.getLineNumber());
	        }

	        // prefix names the location for the message: "No line 37 in the current file." for the
	        // relative form, or the typed file name otherwise.
	        throw new ParameterException("No line " + lineNum + " in " + prefix + ".");
		}

		// This is reached only when no DebugXml was found for the context app.
		return null;
	}

	/**
     * This method returns the context object for validating the <tt>break</tt>
     * and <tt>tbreak</tt> commands.
     *
     * @param debugXmlTable           the map of UUIDs to <tt>DebugXml</tt> objects
     * @param breakpointManagerTable  the map of UUIDs to <tt>BreakpointManager</tt>s
     * @param suspendedApp            the ID of the currently suspended app
     * @param suspendedFile           the file name of the current stopped pc value
     * @param suspendedLine           the line number of the current stopped pc value
     * @param inferiorApp             the ID of the inferior app
     * @param isTemporary             whether the command is <tt>tbreak</tt>
     *
     * @return the context object for the <tt>break</tt> command
     */
	public ValidationContext getValidationContext(HashMap<UUID, DebugXml> debugXmlTable,
			                                      HashMap<UUID, BreakpointManager> breakpointManagerTable,
			                                      UUID suspendedApp,
			                                      String suspendedFile,
			                                      Integer suspendedLine,
			                                      UUID inferiorApp,
			                                      boolean isTemporary)
	{
		return new ValidationContext(debugXmlTable,
				                     breakpointManagerTable,
				                     suspendedApp,
				                     suspendedFile,
				                     suspendedLine,
				                     inferiorApp,
				                     isTemporary);
	}

	/**
     * This method outputs the result of the <tt>break</tt> command.
     *
     * @param out     The <tt>OutputController</tt> to use
     * @param context A context containing additional parameters required for
     *                this command that is specified by each helper
     */
	public void output(OutputController out, CommandHelper.OutputContext context)
	{
		out.breakpoint(context);
	}

	/**
     * This method returns a context object containing the optional parameters
     * for the <tt>break</tt> command.
     *
     * @param breakpoint   The breakpoint number
     * @param file         The file associated with the breakpoint
     * @param line         The line number specified for the breakpoint
     * @param isTemporary  Whether the command is <tt>tbreak</tt>, or <tt>break</tt>
     * @param exists       Whether the breakpoint was not unique
     * @param cached       Whether this was a cached breakpoint
     *
     * @return An OutputContext object
     */
	public OutputContext getOutputContext(int breakpoint,
            				              File file,
            				              int line,
            				              boolean isTemporary,
            				              boolean exists,
            				              boolean cached)
	{
		return new OutputContext(breakpoint, file, line, isTemporary, exists, cached);
	}
}
