/*
 * Writes a lookup reference back exactly as it appeared in the source.
 */
package com.garmin.connectiq.common.jungle;

import java.io.PrintWriter;

public class Lookup extends Value {

    public Lookup(String rawText) {
        super(rawText);
    }

    @Override
    protected void write(PrintWriter writer) {
        writer.print(mRawText);
    }
}
