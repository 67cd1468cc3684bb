/*
 * Validates the arguments of the clear command and packages what the command needs to report its
 * result. With no argument, validateArguments takes the suspended file, line and app from the
 * ValidationContext. With one argument it parses a "file:line" spec and resolves the file through
 * the inferior app's breakpoint manager. Either way it looks the location up in that app's
 * PC-to-line table, which yields a program counter, function symbol, file and line. After the
 * clear, a context built by getOutputContext is handed to output, which passes it to
 * OutputController.clear.
 */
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

public class ClearCommandHelper implements CommandHelper
{
	/**
	 * Clear takes zero or one argument: none means the current suspended location, and one is a
	 * "file:line" spec.
	 */
	private final static int NUM_ARGUMENTS = 0;
	private final static int MAX_ARGUMENTS = 1;
	
	private final static String TRY_HELP = "Try \"help clear\".";
	
	/**
	 * Resolved breakpoint location. The file and line are copied from the PC-to-line table entry,
	 * so they can differ from the text the user typed.
	 */
	public class ValidArguments extends CommandHelper.ValidArguments
	{
		private final UUID mAppId;
		private final int mPc;
		private final String mFunctionSymbol;
		private final File mFile;
		private final int mLineNum;
		
		public ValidArguments(UUID appId, int pc, String func, File file, int line)
		{
			mAppId = appId;
			mPc = pc;
			mFunctionSymbol = func;
			mFile = file;
			mLineNum = line;
		}
		
		public UUID getAppId()
		{
			return mAppId;
		}
		
		public int getPc()
		{
			return mPc;
		}
		
		public String getFunctionSymbol()
		{
			return mFunctionSymbol;
		}
		
		public File getFile()
		{
			return mFile;
		}
		
		public int getLineNumber()
		{
			return mLineNum;
		}
	}
	
	/**
	 * Debugger state the parser reads. Both tables are keyed by app UUID, and the suspended fields
	 * may be null when nothing is suspended. The inferior app id selects the tables used for an
	 * explicit file:line argument.
	 */
	public class ValidationContext extends CommandHelper.ValidationContext
	{
		private final HashMap<UUID, DebugXml> mDebugXmlTable;
		private final HashMap<UUID, BreakpointManager> mBreakpointManagerTable;
		private final UUID mSuspendedAppId;
		private final String mSuspendedFile;
		private final Integer mSuspendedLine;
		private final UUID mInferiorAppId;
		
		public ValidationContext(HashMap<UUID, DebugXml> debugXmlTable,
				HashMap<UUID, BreakpointManager> breakpointManagerTable,
				UUID suspendedAppId, String suspendedFile, Integer suspendedLine,
				UUID inferiorAppId)
		{
			mDebugXmlTable = debugXmlTable;
			mBreakpointManagerTable = breakpointManagerTable;
			mSuspendedAppId = suspendedAppId;
			mSuspendedFile = suspendedFile;
			mSuspendedLine = suspendedLine;
			mInferiorAppId = inferiorAppId;
		}
		
		public HashMap<UUID, DebugXml> getDebugXmlTable()
		{
			return mDebugXmlTable;
		}
		
		public HashMap<UUID, BreakpointManager> getBreakpointManagerTable()
		{
			return mBreakpointManagerTable;
		}
		
		public UUID getSuspendedAppId()
		{
			return mSuspendedAppId;
		}
		
		public String getSuspendedFile()
		{
			return mSuspendedFile;
		}
		
		public Integer getSuspendedLine()
		{
			return mSuspendedLine;
		}
		
		public UUID getInferiorAppId()
		{
			return mInferiorAppId;
		}
	}
	
	/**
	 * Result data for OutputController.clear. The deleted breakpoint number, file and line are
	 * boxed so they can be left null, and the state records whether the clear took effect.
	 */
	public class OutputContext extends CommandHelper.OutputContext
	{
		private final Integer mDeletedBp;
		private final File mFile;
		private final Integer mLine;
		private final ClearedState mClearedState;
		private final boolean mIsCached;
		
		public OutputContext(Integer deletedBp, File file, Integer line, ClearedState state, boolean isCached)
		{
			mDeletedBp = deletedBp;
			mFile = file;
			mLine = line;
			mClearedState = state;
			mIsCached = isCached;
		}
		
		public Integer getDeletedBreakpoint()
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
		
		public ClearedState getBreakpointState()
		{
			return mClearedState;
		}
		
		public boolean isCached()
		{
			return mIsCached;
		}
	}
	
	public static enum ClearedState
	{
		INVALID,
		CLEARED;
	}
	
	@Override
	public ValidArguments validateArguments(List<String> args, CommandHelper.ValidationContext ctx) throws ParameterException
	{
		// The cast requires the context built by getValidationContext; any other ValidationContext
		// subclass throws ClassCastException.
		ValidationContext clearCtx = (ValidationContext) ctx;
		
		int numArgs = args.size();
		if (numArgs > MAX_ARGUMENTS)
		{
			throw new ParameterException(String.format(TOO_MANY_ARGUMENTS_ERROR_FORMAT, TRY_HELP));
		}
		else if (numArgs < NUM_ARGUMENTS)
		{
			throw new ParameterException(String.format(TOO_FEW_ARGUMENTS_ERROR_FORMAT, TRY_HELP));
		}
		
		File file = null;
		String fileName;
		int lineNum;
		DebugXml debugXml = null;
		UUID appId = null;
		
		// With no argument, the whole location comes from the suspended context, and fileName is
		// used only in error messages.
		if (numArgs == 0)
		{
			fileName = "the current file";
			String suspendedFile = clearCtx.getSuspendedFile();
			Integer suspendedLine = clearCtx.getSuspendedLine();
			appId = clearCtx.getSuspendedAppId();
			
			// In this case, we know where we are currently suspended.
			if ((suspendedFile == null) || (suspendedLine == null) ||
					(appId == null))
			{
				throw new ParameterException("No suspended context detected.");
			}
			
			file = new File(suspendedFile);
			lineNum = suspendedLine;
				
			debugXml = clearCtx.getDebugXmlTable().get(appId);
		}
		else
		{
			String arg = args.get(0);
			
			int index = arg.lastIndexOf(":");
			if (index == -1)
			{
				throw new ParameterException("Invalid breakpoint specified: " + arg);
			}
			fileName = arg.substring(0, index);
			
			appId = clearCtx.getInferiorAppId();
			BreakpointManager bpManager = clearCtx.getBreakpointManagerTable().get(appId);
			// The typed name is resolved to a File through the breakpoint manager. A null result
			// skips the table lookup below and ends in the "No line number found" error.
			file = bpManager.findFileByName(fileName);

			debugXml = clearCtx.getDebugXmlTable().get(appId);
			
			try
			{
				// The file is looked up before the line is parsed, so "main.mc:abc" still fails
				// here with the parse message.
				lineNum = Integer.parseInt(arg.substring(index + 1));
			}
			catch (NumberFormatException ex)
			{
				throw new ParameterException("Invalid line number specified: " + ex.getMessage());
			}
		}
		
		// Without debug data for the app no location can be resolved, and the method falls through
		// to return null instead of arguments.
		if (debugXml != null)
		{
			PcToLineNumberTableEntry entry = null;
			
			if (file != null)
			{
				try
				{
					// An IOException while reading the debug data is rethrown as a
					// ParameterException, so callers only deal with one exception type.
					entry = debugXml.getPcToLineNumberTable().get(file, lineNum);
				}
				catch (IOException ex)
				{
					throw new ParameterException("Invalid debug xml: " + ex.getMessage());
				}
			}
			
			if (entry != null)
			{
				// Every returned field comes from the table entry, so the program counter and
				// symbol identify the code at that location.
				return new ValidArguments(appId, entry.getPcValue(), entry.getSymbol(),
										entry.getFile(), entry.getLineNumber());
			}
			else
			{
				// A line of 0 gets a message that names the line; any other unmatched line gets
				// the generic message.
				if (lineNum == 0)
				{
					throw new ParameterException("No line " + lineNum + " in " + fileName + ".");
				}
				throw new ParameterException("No line number found in " + fileName + ".");
			}
		}
		
		return null;
	}
	
	public ValidationContext getValidationContext(HashMap<UUID, DebugXml> debugXmlTable,
				HashMap<UUID, BreakpointManager> breakpointManagerTable,
				UUID suspendedApp, String suspendedFile, Integer suspendedLine,
				UUID inferiorAppId)
	{
		return new ValidationContext(debugXmlTable, breakpointManagerTable, suspendedApp,
				suspendedFile, suspendedLine, inferiorAppId);
	}
	
	@Override
	public void output(OutputController out, CommandHelper.OutputContext ctx)
	{
		out.clear(ctx);
	}
	
	public OutputContext getOutputContext(Integer deletedBp, File file, Integer line, ClearedState state, boolean isCached)
	{
		return new OutputContext(deletedBp, file, line, state, isCached);
	}
}
