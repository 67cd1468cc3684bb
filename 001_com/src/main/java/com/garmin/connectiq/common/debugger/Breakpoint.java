/*
 * Describes one breakpoint by its program counter, source file and line number, together with a
 * type that says whether it is removed after its first hit. Equality and hashing use only the pc,
 * file and line. The type is left out of them, so BreakpointTable can upgrade an existing entry to
 * PERSISTENT without changing its identity.
 */
package com.garmin.connectiq.common.debugger;

import java.io.File;

/**
 * A Breakpoint represents a line of code that will cause the debugger to "break", or suspend for inspection at runtime.
 */
public class Breakpoint
{
	/**
	 * When a SINGLE_USE breakpoint is hit, BreakpointTable.suspended queues a command to delete
	 * it; a PERSISTENT one stays in place.
	 */
	public static enum Type {
		PERSISTENT, SINGLE_USE
	}

	private final int mPc;
	private final File mFile;
	/**
	 * This is an Integer and may be null; equals and hashCode treat null as an ordinary value.
	 */
	private final Integer mLineNumber;

	/**
	 * Not final, because setType can change it after construction.
	 */
	private Type mType;

	public Breakpoint(final int pc, final File file, final Integer lineNumber, final Type type)
	{
		mPc = pc;
		mFile = file;
		mLineNumber = lineNumber;
		mType = type;
	}

	public void setType(final Type newType)
	{
		mType = newType;
	}

	public Type getType()
	{
		return mType;
	}

	public boolean isSingleUse()
	{
		return mType == Type.SINGLE_USE;
	}

	@Override
	public int hashCode()
	{
		int hash = 3;
		hash = 53 * hash + mPc;
		hash = 53 * hash + (mFile != null ? mFile.hashCode() : 0);
		hash = 53 * hash + (mLineNumber != null ? mLineNumber.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}

		if (!Breakpoint.class.isAssignableFrom(obj.getClass()))
		{
			return false;
		}

		Breakpoint other = (Breakpoint)obj;

		if (mPc != other.mPc)
		{
			return false;
		}

		if (mFile == null ? other.mFile != null : !mFile.equals(other.mFile))
		{
			return false;
		}
		if (mLineNumber == null ? other.mLineNumber != null : !mLineNumber
			.equals(other.mLineNumber))
		{
			return false;
		}

		return true;
	}

	public int getPc()
	{
		return mPc;
	}

	public File getFile()
	{
		return mFile;
	}

	public Integer getLineNumber()
	{
		return mLineNumber;
	}
}
