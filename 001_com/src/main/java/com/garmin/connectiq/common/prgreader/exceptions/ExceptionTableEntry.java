package com.garmin.connectiq.common.prgreader.exceptions;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.Utils;
import com.garmin.connectiq.common.prgreader.code.Code;

import java.io.PrintWriter;
import java.nio.ByteBuffer;

/**
 * An exception table entry parsed from EXCEPTIONS or EXTENDED EXCEPTIONS sections.
 */
public class ExceptionTableEntry {
    /**
     * The code type selects which context label table (traditional or extended) offsets are looked
     * up in and registered into.
     */
    private final Code.CodeType mCodeType;

    private final int mTryBegin;
    private final int mTryEnd;
    private final int mHandleBegin;

    private final String mTryBeginLabel;
    private final String mTryEndLabel;
    private final String mHandleBeginLabel;

    /**
     * Each of the three labels is printed with an "@" prefix.
     */
    private static final String EXCEPTION_ENTRY_FORMAT = "    @%s @%s @%s";

    /**
     * Default constructor for an exception table entry.
     *
     * @param data ExceptionSection bytes.
     * @param context Context of all things PRG.
     */
    ExceptionTableEntry(ByteBuffer data, PrgContext context, Code.CodeType codeType) {
        mCodeType = codeType;
        // Each entry is three 24-bit big-endian offsets, 9 bytes, in the order try begin, try end,
        // handler begin. Each label is looked up right after its offset is read.
        mTryBegin = read24bitValue(data);
        mTryBeginLabel = getCodeLabel(mTryBegin, context);
        mTryEnd = read24bitValue(data);
        mTryEndLabel = getCodeLabel(mTryEnd, context);
        mHandleBegin = read24bitValue(data);
        mHandleBeginLabel = getCodeLabel(mHandleBegin, context);
    }

    /**
     * Write this exception table entry to the given print writer.
     *
     * @param pw Print writer to write this entry to.
     */
    public void write(PrintWriter pw) {
        pw.println(String.format(EXCEPTION_ENTRY_FORMAT, getTryBeginLabel(), getTryEndLabel(),
                getHandleBeginLabel()));
    }

    /**
     * @return the start offset of the try block for this entry.
     */
    public int getTryBeginOffset() {
        return mTryBegin;
    }

    /**
     * @return the label at the start offset of the try block for this entry.
     */
    public String getTryBeginLabel() {
        return mTryBeginLabel;
    }

    /**
     * @return the end offset of the try block for this entry.
     */
    public int getTryEndOffset() {
        return mTryEnd;
    }

    /**
     * @return the label at the end offset of the try block for this entry.
     */
    public String getTryEndLabel() {
        return mTryEndLabel;
    }

    /**
     * @return the start offset of the exception block for this entry.
     */
    public int getHandleBeginOffset() {
        return mHandleBegin;
    }

    /**
     * @return the label at the start offset of the exception block for this entry.
     */
    public String getHandleBeginLabel() {
        return mHandleBeginLabel;
    }

    /**
     * @param data ExceptionSection bytes.
     * @return The next 3 bytes as an integer value.
     */
    private int read24bitValue(ByteBuffer data) {
        // Read in 24 bit value. The bytes are stored as big endian.
        int value = Utils.getUnsignedByte(data);
        for (int i = 0; i < 2; i++) {
            value <<= 8;
            value |= Utils.getUnsignedByte(data);
        }
        // Three unsigned bytes already fit in 24 bits. For example, bytes 01 02 03 give 0x010203 =
        // 66051.
        return value & 0x00FFFFFF;
    }

    /**
     * Generates a new label for given offset if a label does not already exist.
     *
     * @param codeOffset Offset to get label for.
     * @param context Context of all things PRG.
     * @return code label for the given offset.
     */
    private String getCodeLabel(int codeOffset, PrgContext context) {
        String label = null;
        switch (mCodeType) {
            case TRADITIONAL:
                // An existing label at this offset is reused, so exception entries print the same
                // name the code listing uses. Otherwise a new one is registered, so later lookups
                // at this offset get the same name.
                label = context.getCodeLabel(codeOffset);
                if (label == null) {
                    label = "codeLabel_<" + Integer.toString(codeOffset) + ">";
                    context.addCodeLabel(codeOffset, label);
                }
                break;
            case EXTENDED:
                label = context.getExtendedCodeLabel(codeOffset);
                if (label == null) {
                    label = "extendedCodeLabel_<" + Integer.toString(codeOffset) + ">";
                    context.addExtendedCodeLabel(codeOffset, label);
                }
                break;
            // Any other code type yields a null label, which write prints as "null".
            default:
                break;
        }

        return label;
    }

}
