/*
 * Base for jungle values: keeps the source text, and each subclass renders itself.
 */
package com.garmin.connectiq.common.jungle;

import java.io.PrintWriter;

public abstract class Value {

    protected final String mRawText;

    protected Value(String rawText) {
        mRawText = rawText;
    }

    protected abstract void write(PrintWriter writer);
}
