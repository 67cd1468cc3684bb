/*
 * Holds one "lvalue = rvalue" line of a jungle file. The right side is an ordered list of values
 * joined by semicolons, and only its top-level Filepath entries are changed when paths are
 * relativized or moved.
 */
package com.garmin.connectiq.common.jungle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class Instruction {

    private final String      mLValue;
    private final List<Value> mRValue;

    public Instruction(String lValue, List<Value> rValue) {
        mLValue = lValue;
        mRValue = rValue;
    }

    protected void makeFilepathsRelative(File relativeTo) throws IOException {
        for (Value value : mRValue) {
            // Values nested inside a Group are not reached here, so their paths keep their current
            // form.
            if (value instanceof Filepath) {
                ((Filepath) value).makeFilepathRelative(relativeTo);
            }
        }
    }

    protected void moveFilepathsInto(String directoryName) {
        for (Value value : mRValue) {
            if (value instanceof Filepath) {
                ((Filepath) value).moveFilepathInto(directoryName);
            }
        }
    }

    protected void write(PrintWriter writer) {
        writer.print(mLValue);
        writer.print(" = ");
        for (int i = 0; i < mRValue.size(); i++) {
            if (i > 0) {
                writer.print(";");
            }
            mRValue.get(i).write(writer);
        }
        // Ends each instruction with a line break and flushes, so that consecutive instructions
        // land on separate lines in output order.
        writer.println();
        writer.flush();
    }

    @Override
    public String toString() {
        // Renders the same text that write produces into an in-memory buffer, decoded with the
        // platform default charset.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos);
        write(pw);
        pw.flush();
        return baos.toString();
    }
}
