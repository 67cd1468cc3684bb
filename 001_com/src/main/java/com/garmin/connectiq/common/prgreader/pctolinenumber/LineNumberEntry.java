package com.garmin.connectiq.common.prgreader.pctolinenumber;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.Utils;

import java.io.PrintWriter;
import java.nio.ByteBuffer;

/**
 * Class used to represent a line number entry.
 *
 * Format: four 32-bit values, the pc, the file name string id,
 * the symbol name string id and the line number in the source file.
 */
public class LineNumberEntry {

    /** Format for a line number entry */
    private static final String LINE_NUMBER_ENTRY_FORMAT = " @%s @%s @%s %s";

    /** Offset of the line number entry */
    private final int mOffset;

    /** Signed Program Counter offset */
    private final int mPc;

    /** Signed Offset for file name */
    private final int mFile;

    /** Signed Offset for symbol name */
    private final int mSymbol;

    /** Signed Line number in the source file */
    private final int mLineNum;

    /** Program Counter label */
    private String mPcLabel;

    /** File name label */
    private String mFileLabel;

    /** Symbol label */
    private String mSymbolLabel;

    /**
     * LineNumberEntry constructor.
     * Reads 16 bytes from the passed in binary data.
     *
     * @param data ByteBuffer positioned at the start of the Line Number Entry
     */
    LineNumberEntry(ByteBuffer data, PrgContext context) throws PrgReaderException {

        // Remember the position of the entry in the buffer
        mOffset = data.position();

        // Parse the PC and build its label from the section it points into
        mPc = data.getInt();
        String label = null;
        int offset = 0;
        // The section value picks the label prefix. Only code and extended code labels are shared
        // through the context.
        int section = Utils.getSectionOffset(mPc);
        switch (section) {
            case 0x10000000:
                // The first entry for a code offset registers its generated label. Later entries
                // reuse the stored one, so they print the same label.
                offset = setPcOffset("codeLabel_");
                label = context.getCodeLabel(offset);
                if (label == null) {
                    context.addCodeLabel(offset, mPcLabel);
                }
                else {
                    mPcLabel = label;
                }
                break;
            case 0x50000000:
                offset = setPcOffset("extendedCodeLabel_");
                label = context.getExtendedCodeLabel(offset);
                if (label == null) {
                    context.addExtendedCodeLabel(offset, mPcLabel);
                }
                else {
                    mPcLabel = label;
                }
                break;
            // Other sections get a local label only and nothing is added to the context.
            case 0x00000000:
                setPcOffset("dataLabel_");
                break;
            case 0x40000000:
                setPcOffset("nativeLabel_");
                break;
            case 0x20000000:
                setPcOffset("apiDataLabel_");
                break;
            case 0x30000000:
                setPcOffset("apiCodeLabel_");
                break;
            // As an int this literal is negative, and it matches a section value whose top bit is
            // set.
            case 0x80000000:
                setPcOffset("symbolLabel_");
                break;
            default:
                // Any other section value aborts the whole line number section parse.
                throw new PrgReaderException("Unrecognized PRG section: "
                        + String.format("0x%08X", section));
        }

        // Parse the file label and get the real string label
        mFile = data.getInt();
        // A missing string id falls back to "str_<id>".
        mFileLabel = context.getDebugStringdefLabel(mFile);
        if (mFileLabel == null) {
            mFileLabel = "str_" + "<" + Integer.toString(mFile) + ">";
        }

        // Parse the symbol label and get the real string label
        mSymbol = data.getInt();
        mSymbolLabel = context.getDebugStringdefLabel(mSymbol);
        if (mSymbolLabel == null) {
            mSymbolLabel = "str_" + "<" + Integer.toString(mSymbol) + ">";
        }

        // Read line number
        mLineNum = data.getInt();
    }

    /**
     * Write the string representation of the line number entry.
     *
     * @param pw Stream to which the status is written.
     */
    public void write(PrintWriter pw) {
        pw.println(String.format(LINE_NUMBER_ENTRY_FORMAT,
                getPcLabel(),
                getFilenameLabel(),
                getSymbolLabel(),
                Integer.toString(mLineNum)));
    }

    /**
     * Get the binary offset of the line number entry
     * @return mOffset
     */
    public int getOffset() {
        return mOffset;
    }

    /**
     * Get the program counter offset
     *
     * @return Program Counter offset
     */
    public int getPc() {
        return mPc;
    }

    /**
     * Get the program counter label
     *
     * @return program counter label
     */
    public String getPcLabel() {
        return mPcLabel;
    }

    /**
     * Get the file
     *
     * @return file offset
     */
    public int getFile() {
        return mFile;
    }

    /**
     * Get the filename label
     *
     * @return filename label
     */
    public String getFilenameLabel() {
        return mFileLabel;
    }

    /**
     * Get the symbol
     *
     * @return symbol offset
     */
    public int getSymbol() {
        return mSymbol;
    }

    /**
     * Get the symbol label
     *
     * @return symbol label
     */
    public String getSymbolLabel() {
        return mSymbolLabel;
    }

    /**
     * Get the line number
     *
     * @return line number
     */
    public int getLineNum() {
        return mLineNum;
    }

    /**
     * Set the Program Counter offset and label
     *
     * @param labelPrefix Prefix to use with the pc value in the label
     * @return offset of the pc within its section
     */
    private int setPcOffset(String labelPrefix) {
        // Keeps the low 24 bits of the pc. For example, pc 0x10000040 gives offset 64 and the
        // label "codeLabel_<64>".
        int offset = mPc & 0x00FFFFFF;
        mPcLabel = labelPrefix + "<" + Integer.toString(offset) + ">";
        return offset;
    }

}
