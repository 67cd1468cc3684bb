/*
 * An immutable record that pairs a program counter value with the source file name and line number
 * it maps to; all three are set at construction and are only read back.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.models;

public class Breakpoint
{
    private final int mPcValue;
    private final String mFilename;
    private final int mLineNumber;

    public Breakpoint(int pcValue, String filename, int lineNumber)
    {
        mPcValue = pcValue;
        mFilename = filename;
        mLineNumber = lineNumber;
    }

    public int getPcValue()
    {
        return mPcValue;
    }

    public String getFilename()
    {
        return mFilename;
    }

    public int getLineNumber()
    {
        return mLineNumber;
    }
}
