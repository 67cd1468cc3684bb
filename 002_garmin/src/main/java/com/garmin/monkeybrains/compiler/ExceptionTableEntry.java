/*
 * Holds one exception table row of three labels, the try region's start and end and its handler's
 * start, and prints them as an indented line of @-prefixed labels.
 */
package com.garmin.monkeybrains.compiler;

import java.io.PrintStream;

public class ExceptionTableEntry
{
	private String mTryBegin;
	private String mTryEnd;
	private String mHandleBegin;
	
	public ExceptionTableEntry(String tryBegin, String tryEnd, String handleBegin)
	{
		mTryBegin = tryBegin;
		mTryEnd = tryEnd;
		mHandleBegin = handleBegin;
	}
	
	public void print(PrintStream ps)
	{
		ps.println("    @" + mTryBegin + " @" + mTryEnd + " @" + mHandleBegin);
	}
}
