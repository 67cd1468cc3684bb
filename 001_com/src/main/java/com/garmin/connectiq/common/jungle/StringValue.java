/*
 * Writes a plain value back unchanged, with no quoting or path handling.
 */
package com.garmin.connectiq.common.jungle;

import java.io.PrintWriter;

public class StringValue extends Value {

    public StringValue(String rawText) {
        super(rawText);
    }

    @Override
    protected void write(PrintWriter writer) {
        writer.print(mRawText);
    }
}
