package com.garmin.connectiq.common.debugger;

import com.garmin.connectiq.common.communication.channels.app.debug.commands.AddBreakpoint;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.DeleteBreakpoint;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.AddBreakpointResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.DeleteBreakpointResponse;
import com.garmin.connectiq.common.debug.PcToLineNumberTableEntry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * The breakpoint table keeps track of the current breakpoint state.  It also
 * ensures the breakpoints requested either don't already exist, or are valid locations (that
 * is, valid lines of source code at which a breakpoint may exist).
 */
public class BreakpointTable
{
	/**
	 * Thrown when an attempt is made to add a breakpoint at an invalid location.
	 */
	public static class InvalidBreakpointLocationException extends Exception
	{
		private static final long serialVersionUID = 4762454600915917147L;

		private final File mFile;
		private final int mLineNumber;

		public InvalidBreakpointLocationException(final File file, final int lineNumber)
		{
			mFile = file;
			mLineNumber = lineNumber;
		}

		public File getFile()
		{
			return mFile;
		}

		public int getLineNumber()
		{
			return mLineNumber;
		}
	}

	private final IDebuggerContext mDebugContext;
	/**
	 * Keyed by pc value, so two source lines that resolve to the same pc share one breakpoint.
	 */
	private final HashMap<Integer, Breakpoint> mBreakpointTable;

	/**
	 * Constructor.
	 */
	public BreakpointTable(final IDebuggerContext ctx)
	{
		mDebugContext = ctx;
		mBreakpointTable = new HashMap<Integer, Breakpoint>();
	}

	/**
	 * Attempt to add a breakpoint to the given line number in the given file.
	 *
	 * @param file
	 * @param lineNumber
	 * @return True if the breakpoint was added successfully, false if it was already registered.
	 * @throws InvalidBreakpointLocationException
	 */
	public boolean addBreakpoint(final File file, final int lineNumber, Breakpoint.Type type)
		throws InvalidBreakpointLocationException
	{
		final PcToLineNumberTableEntry entry;

		try
		{
			// An IOException during lookup and a line with no pc entry both end up as
			// InvalidBreakpointLocationException.
			entry = mDebugContext.getDebugXml().getPcToLineNumberTable().get(file, lineNumber);
		}
		catch (final IOException ex)
		{
			throw new InvalidBreakpointLocationException(file, lineNumber);
		}

		if (entry != null)
		{
			final int pcValue = entry.getPcValue();

			// If this breakpoint was not previously registered, add it.
			if (!mBreakpointTable.containsKey(pcValue))
			{
				// The entry is stored before the command is queued. If the add later fails,
				// addBreakpointCommandResponse removes it.
				mBreakpointTable.put(pcValue, new Breakpoint(pcValue, file, lineNumber, type));
				mDebugContext.queueCommand(new AddBreakpoint(pcValue));
				return true;
			}
			// Otherwise, upgrade the breakpoint type if necessary.
			else
			{
				// A PERSISTENT request upgrades an existing single-use breakpoint. A SINGLE_USE
				// request never downgrades a persistent one. Either way the method returns false.
				if (type == Breakpoint.Type.PERSISTENT)
				{
					mBreakpointTable.get(pcValue).setType(Breakpoint.Type.PERSISTENT);
				}
			}
		}
		else
		{
			throw new InvalidBreakpointLocationException(file, lineNumber);
		}

		return false;
	}

	/**
	 * Attempt to delete a breakpoint to the given line number in the given file.
	 *
	 * @param file
	 * @param lineNumber
	 * @return True if the breakpoint was deleted successfully, false if not.
	 */
	public boolean deleteBreakpoint(final File file, final int lineNumber)
		throws InvalidBreakpointLocationException
	{
		final PcToLineNumberTableEntry entry;

		try
		{
			entry = mDebugContext.getDebugXml().getPcToLineNumberTable().get(file, lineNumber);
		}
		catch (final IOException ex)
		{
			throw new InvalidBreakpointLocationException(file, lineNumber);
		}

		if (entry != null)
		{
			final int pcValue = entry.getPcValue();

			// If this breakpoint was previously registered, delete it.
			if (mBreakpointTable.containsKey(pcValue))
			{
				// The entry stays in the table until deleteBreakpointCommandResponse sees success.
				// True means the command was queued, not that removal is confirmed.
				mDebugContext.queueCommand(new DeleteBreakpoint(pcValue));
				return true;
			}
		}
		else
		{
			throw new InvalidBreakpointLocationException(file, lineNumber);
		}

		return false;
	}

	/**
	 * Returns the {@link Breakpoint} object corresponding to the given pc.
	 *
	 * @param pcValue The program counter value of the breakpoint to retrieve.
	 * @return The breakpoint at the given program count value.
	 */
	public Breakpoint getBreakpoint(final int pcValue)
	{
		return mBreakpointTable.get(pcValue);
	}

	public void suspended(int pc)
	{
		// Only a single-use breakpoint at this pc gets a delete command. A pc with no breakpoint
		// is ignored.
		if (mBreakpointTable.containsKey(pc))
		{
			if (mBreakpointTable.get(pc).isSingleUse())
			{
				mDebugContext.queueCommand(new DeleteBreakpoint(pc));
			}
		}
	}

	public void addBreakpointCommandResponse(AddBreakpoint command, AddBreakpointResponse response)
	{
		if (!response.succeeded())
		{
			// A failed add drops the local entry, so the table keeps only breakpoints whose add
			// did not fail.
			mBreakpointTable.remove(command.getPcValue());
		}
	}

	public void deleteBreakpointCommandResponse(DeleteBreakpoint command, DeleteBreakpointResponse response)
	{
		if (response.succeeded())
		{
			// A failed delete leaves the breakpoint in the table.
			mBreakpointTable.remove(command.getPcValue());
		}
	}
}
