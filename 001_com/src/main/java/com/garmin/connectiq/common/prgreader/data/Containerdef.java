/*
 * Parses one container data entry (byte array, array or hash) from a PRG data section, keeping its
 * raw bytes for output and giving it a label derived from its contents. The constructor copies the
 * declared number of bytes, then walks the same bytes again: an optional string block, a header
 * word, the element type and count, and each element. Every element value is folded into a hash
 * that becomes the label suffix, so containers with the same type and the same values in the same
 * order get the same label. The label is registered in the PrgContext by offset so the label
 * tables used when writing can refer to it, and write prints the raw bytes.
 */
package com.garmin.connectiq.common.prgreader.data;

import com.garmin.connectiq.common.monkeyc.AssemblerOpcode;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Containerdef {
    public static final String LABEL_PREFIX_ARRAY = "array_";
    public static final String LABEL_PREFIX_BYTE_ARRAY = "bytearray_";
    public static final String LABEL_PREFIX_HASH = "hash_";
    /**
     * Value of the first int of a container that carries its own string block.
     */
    private static final int STRING_BLOCK_SENTINEL = 0xABCDABCD;
    /**
     * Spaces after the two-space indent on continuation lines in write.
     */
    private static final int BYTES_INDENT = 9;
    private final int mLength;
    private final int mOffset;
    private final byte[] mData;
    private final String mLabel;
    private final Fielddef.ValueType mType;

    /**
     * Maps each container push opcode to the label prefix the constructor uses for that kind of
     * container.
     */
    public static enum ContainerdefType {
        BAPUSH(AssemblerOpcode.BAPUSH, LABEL_PREFIX_BYTE_ARRAY),
        APUSH(AssemblerOpcode.APUSH, LABEL_PREFIX_ARRAY),
        HPUSH(AssemblerOpcode.HPUSH, LABEL_PREFIX_HASH);

        private final AssemblerOpcode mOpcode;
        private final String mLabelPrefix;

        ContainerdefType(AssemblerOpcode opcode, String labelPrefix) {
            mOpcode = opcode;
            mLabelPrefix = labelPrefix;
        }

        private AssemblerOpcode getOpcode() {
            return mOpcode;
        }

        private String getLabelPrefix() {
            return mLabelPrefix;
        }

        private final static Map<AssemblerOpcode, String> opcodeToLabelMap;
        static
        {
            opcodeToLabelMap = new HashMap<>();
            for(ContainerdefType containerdefType : values()){
                opcodeToLabelMap.put(containerdefType.getOpcode(), containerdefType.getLabelPrefix());
            }
        }

        /**
         * Throws for any opcode that is not one of the three enum constants.
         */
        public static String getLabelFromOpcode(AssemblerOpcode opcode)
                throws PrgReaderException {
            String label = opcodeToLabelMap.get(opcode);
            if (label == null) {
                throw new PrgReaderException(
                        "Unknown container opcode: " + opcode);
            }
            return label;
        }
    };

    /**
     * Folds one value into a running hash with prime 43: first its Objects.hashCode, then its type
     * byte. Starting from 3 with the int 5 gives 43*3+5 = 134, then 43*134 plus the type byte. The
     * arithmetic is on long and wraps silently on overflow.
     */
    public static long getHashForValue(
            Object param,
            byte type,
            long hashCode
    ) {
        int hashPrime = 43;
        hashCode = hashPrime * hashCode + Objects.hashCode(param);
        hashCode = hashPrime * hashCode + Byte.valueOf(type).hashCode();
        return hashCode;
    }

    public Containerdef(ByteBuffer buffer, int offset, PrgContext prgContext)
            throws PrgReaderException {
        mOffset = offset;
        mLength = buffer.getInt();
        // A negative length, or one longer than the bytes left, is rejected before allocating.
        if (mLength < 0 || mLength > buffer.remaining()) {
            throw new PrgReaderException("Invalid container length: " + mLength);
        }
        // mark and reset copy the whole container into mData, after which parsing restarts from
        // its first byte.
        buffer.mark();
        mData = new byte[mLength];
        buffer.get(mData);
        buffer.reset();

        Map<Integer, String> sl = null;
        // If this int is not the string block value it is still consumed, so the parser skips it
        // and also the header word below.
        int sbsentinel=buffer.getInt();

        if ( sbsentinel == STRING_BLOCK_SENTINEL) {

            sl = new HashMap<>();

            int stringBlockLength = buffer.getInt();

            // Strings are keyed by their offset within the string block.
            for ( int i = 0, prevLength = 0; i < stringBlockLength; i += prevLength + Short.BYTES) {
                // Each string is taken to occupy getLength() plus two bytes. For lengths 3 and 5
                // the keys are 0 and 5, and the next offset is 12.
                final Stringdef sd = new Stringdef(buffer, i);
                sl.put(i,sd.getString());
                prevLength = sd.getLength();
            }

            //skip checksum.
            buffer.getInt();

        }

        // Skip the next header word.
        buffer.getInt();

        // Set the Type
        byte type = buffer.get();

        // Number of elements in the container.
        final int cl = buffer.getInt();

        // Only BYTEARRAY, ARRAY and HASH are accepted; any other type throws.
        mType = Fielddef.ValueType.getTypeFromOrdinal(type);
        switch(mType) {
            case BYTEARRAY:
                if (cl < 0 || cl > buffer.remaining()) {
                    throw new PrgReaderException("Invalid byte array length: " + cl);
                }
                byte[] array = new byte[cl];
                buffer.get(array);
                // Arrays.hashCode yields an int, and widening it to long sign-extends, so a
                // negative hash prints as 16 hex digits.
                mLabel = LABEL_PREFIX_BYTE_ARRAY + Long.toHexString(Arrays.hashCode(array));
                break;

            case ARRAY:
                long hashCode = 3;
                for (int i = 0; i < cl; ++i) {
                    hashCode = getHashForValue(buffer, hashCode, sl);
                }
                mLabel = LABEL_PREFIX_ARRAY + Long.toHexString(hashCode);
                break;

            case HASH:
                hashCode = 3;
                for (int i = 0; i < cl; ++i) {
                    // A hash entry is a key followed by its value, folded in that order, so the
                    // same entries in a different order give a different label.
                    hashCode = getHashForValue(buffer, hashCode, sl);
                    hashCode = getHashForValue(buffer, hashCode, sl);
                }
                mLabel = LABEL_PREFIX_HASH + Long.toHexString(hashCode);
                break;

            default:
                throw new PrgReaderException("Unrecognized container type: " + mType.name());
        }
        // Consume the trailing byte.
        buffer.get();
        // With a null context, registration is skipped and the label lives only in this object.
        if (prgContext != null) {
            prgContext.addContainerdefLabel(mOffset, mLabel);
        }
    }

    /**
     * Writes the container definition as assembly code.
     *
     * @param pw The PrintWriter in which the container will be written.
     */
    public void write(PrintWriter pw) {
        pw.println(mLabel + ":");
        final String t = mType.name();

        // Prints the type name padded to ten columns, then the bytes in hex; for example, ARRAY is
        // followed by five spaces before the first byte.
        pw.append(String.format("  %s%" + (10 - t.length()) +"s0x%02X", t , "",  mData[0]));
        for ( int i = 1; i < mData.length; ++i)
        {
            // Every eighth byte starts a new line indented by two plus BYTES_INDENT spaces, so the
            // bytes line up under the first one.
            if ( i % 8 == 0)
                 pw.append(String.format("%n  %" + BYTES_INDENT +"s", ""));
            pw.append(String.format(" 0x%02X", mData[i]));
        }
       pw.append(";\n");
        return;
    }

    public int getContainerdefOffset() {
        return mOffset;
    }

    public byte[] getData() {
        return mData;
    }

    public int getLength() {
        return mLength;
    }


    /**
     * Reads one tagged value: a type byte, then a payload whose size depends on the type. STRING
     * payloads are offsets into the string block and are replaced by the string text, so the hash
     * depends on the text rather than the offset. BOOLEAN is true only for the byte 1, and CHAR is
     * stored in four bytes and narrowed to char. Any other type throws.
     */
    private long getHashForValue(
                ByteBuffer buffer,
                long hashCode,
                Map<Integer, String> sl) throws PrgReaderException
    {
        byte type = buffer.get();
        Fielddef.ValueType objType = Fielddef.ValueType.getTypeFromOrdinal(type);
        Object param = null;
        switch( objType) {
            case NULL:
                param = null;
                break;
            case INT:
                param = buffer.getInt();
                break;
            case FLOAT:
                param = buffer.getFloat();
                break;
            case STRING: {
                int index = buffer.getInt();
                if (sl == null) {
                    throw new PrgReaderException(
                            "String found in container that has no string block.");
                }
                if (!sl.containsKey(index)) {
                    throw new PrgReaderException(
                            "No string found at offset '" + index + "' for string container value.");
                }
                param = sl.get(index);
                break;
            }
            case BOOLEAN:
                int val = buffer.get();
                param = (val == 1) ? true : false;
                break;
            case LONG:
                param = buffer.getLong();
                break;
            case DOUBLE:
                param = buffer.getDouble();
                break;
            case CHAR:
                param = (char) buffer.getInt();
                break;
            default:
                throw new PrgReaderException(
                        "Unexpected container value type: " + objType.name());
        }

        return getHashForValue(param, type, hashCode);
    }
}
