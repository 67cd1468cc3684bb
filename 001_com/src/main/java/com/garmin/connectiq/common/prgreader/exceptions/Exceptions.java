/*
 * Parses an exception table section into entries of three offsets each (try start, try end,
 * handler start), with labels taken from or added to the shared context. The code type fixed at
 * construction picks the header written by write, the four-byte value writeBytes puts before the
 * length, and which label table the entries use. Raw bytes are kept so writeBytes re-emits the
 * section unchanged.
 */
package com.garmin.connectiq.common.prgreader.exceptions;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.Utils;
import com.garmin.connectiq.common.prgreader.code.Code;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * An EXCEPTIONS or EXTENDED EXCEPTIONS section parsed from a PRG file.
 */
public class Exceptions extends PrgSection {
    private final Code.CodeType mCodeType;
    private final ArrayList<ExceptionTableEntry> mExceptionsTable;

    /**
     * Default constructor for an exceptions section.
     *
     * @param codeType Traditional or extended code type.
     */
    public Exceptions(Code.CodeType codeType) {
        mCodeType = codeType;
        mExceptionsTable = new ArrayList<>();
    }

    @Override
    public void parse(ByteBuffer data, PrgContext prgContext) {
        mBytes = data.array();
        // The count is an unsigned 16-bit value. Each entry then takes nine bytes as three 24-bit
        // big-endian offsets, so a count of 2 consumes 2 + 18 = 20 bytes.
        int size = Utils.getUnsignedShort(data);
        for (int i = 0; i < size; i++) {
            // Entries are built in order, so labels for their offsets are registered in the
            // context here during parsing, not in a later resolve step.
            mExceptionsTable.add(new ExceptionTableEntry(data, prgContext, mCodeType));
        }
    }

    @Override
    public void write(PrintWriter pw) {
        switch (mCodeType) {
            case TRADITIONAL:
                pw.println("EXCEPTIONS");
                break;
            case EXTENDED:
                pw.println("EXTENDED EXCEPTIONS");
                break;
            // With neither code type no header line is printed, but the entries and END still are.
            default:
                break;
        }

        for (ExceptionTableEntry e : mExceptionsTable) {
            e.write(pw);
        }

        pw.println("END");
    }

    @Override
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException {
        if (mBytes != null) {
            try {
                switch (mCodeType) {
                    case TRADITIONAL:
                        outputStream.writeInt(0x0ECE7105);
                        break;
                    case EXTENDED:
                        outputStream.writeInt(0xEECE7105);
                        break;
                    // Here no leading value is written, yet the length and bytes still follow.
                    default:
                        break;
                }
                outputStream.writeInt(mBytes.length);
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (IOException ex) {
                String message = null;
                switch (mCodeType) {
                    case TRADITIONAL:
                        message = String.format("Unable to write '%s' bytes: %s.",
                                "EXCEPTIONS", ex.getMessage());
                        break;
                    case EXTENDED:
                        message = String.format("Unable to write '%s' bytes: %s.",
                                "EXTENDED EXCEPTIONS", ex.getMessage());
                        break;
                    default:
                        break;
                }

                // The message stays null for an unknown code type.
                throw new PrgReaderException(message);
            }
        }
    }

    /**
     * @return the exceptions table.
     */
    public ArrayList<ExceptionTableEntry> getExceptionsTable() {
        return mExceptionsTable;
    }
}
