package com.garmin.monkeybrains.serialization;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a value in the form the device (and the PRG reader's Containerdef) reads:
 *
 * <pre>
 *   [0xABCDABCD] [length] [strings]     only when the value holds strings
 *   [0xDA7ADA7A] [length] [value]
 * </pre>
 *
 * Each string is a 2-byte length (its UTF-8 bytes plus the terminator), the bytes and a zero
 * byte; values refer to a string by its offset in the block. All numbers are big-endian.
 */
public class Serializer {

    private static final int STRING_BLOCK_SENTINEL = 0xABCDABCD;
    private static final int DATA_BLOCK_SENTINEL = 0xDA7ADA7A;

    /**
     * The strings of a value, each written once, at the offset add gives.
     */
    static class StringBlock {
        private final Map<String, Integer> mOffsets = new LinkedHashMap<>();
        private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

        int add(String string) {
            Integer offset = mOffsets.get(string);
            if (offset == null) {
                offset = mBytes.size();
                byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
                int length = bytes.length + 1;
                if (length > 0xFFFF) {
                    throw new IllegalArgumentException("String is too long to serialize");
                }
                mBytes.write(length >> 8);
                mBytes.write(length);
                mBytes.write(bytes, 0, bytes.length);
                mBytes.write(0);
                mOffsets.put(string, offset);
            }
            return offset;
        }
    }

    public static byte[] serialize(MonkeyType<?> value) throws IOException {
        StringBlock strings = new StringBlock();
        value.addStrings(strings);
        byte[] data = value.serialize();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        if (strings.mBytes.size() > 0) {
            out.writeInt(STRING_BLOCK_SENTINEL);
            out.writeInt(strings.mBytes.size());
            strings.mBytes.writeTo(out);
        }
        out.writeInt(DATA_BLOCK_SENTINEL);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
        return baos.toByteArray();
    }
}
