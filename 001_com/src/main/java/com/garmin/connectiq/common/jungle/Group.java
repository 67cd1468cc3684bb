/*
 * Renders a bracketed list of values, such as "[ a;b ]", with the values joined by semicolons and
 * a space inside each bracket.
 */
package com.garmin.connectiq.common.jungle;

import java.io.PrintWriter;
import java.util.List;

public class Group extends Value {

    private final List<Value> mValues;

    public Group(String rawText, List<Value> values) {
        super(rawText);
        mValues = values;
    }

    @Override
    protected void write(PrintWriter writer) {
        writer.print("[ ");
        for (int i = 0; i < mValues.size(); i++) {
            if (i > 0) {
                writer.print(";");
            }
            // Each element renders itself, so Filepath quoting and nested groups carry through
            // unchanged.
            mValues.get(i).write(writer);
        }
        writer.print(" ]");
    }
}
