// Stand-in for com.garmin.fit.Decode, part of an outside FIT-decoding library that may not be used:
// only what the FIT graph viewer calls, written from its callers. It decodes a FIT file's header,
// definition and data messages, developer field descriptions and developer field values.
package com.garmin.fit;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class Decode {

    /** Global number of the field description message, which gives a developer field its base type. */
    private static final int FIELD_DESCRIPTION = 206;
    /** Size in bytes of one value of each base type, by base type number. */
    private static final int[] BASE_TYPE_SIZES = { 1, 1, 1, 2, 2, 4, 4, 1, 4, 8, 1, 2, 4, 1, 8, 8, 8 };

    /** The layout a definition message gives to the data messages of its local message type. */
    private static class Definition {
        int mNum;
        ByteOrder mOrder;
        int[][] mFields;
        int[][] mDeveloperFields;
    }

    /** Base type of each described developer field, keyed by developer data index * 256 + field number. */
    private final HashMap<Integer, Integer> mDeveloperTypes = new HashMap<>();
    private final Definition[] mDefinitions = new Definition[16];
    private long mLastTimestamp;

    /**
     * Decodes one FIT file from the stream and hands every data message to mesgListener. The
     * broadcaster has no definition listeners, so mesgDefinitionListener is only taken. The CRC
     * after the data is not checked.
     */
    public void read(InputStream in, MesgBroadcaster mesgListener, MesgBroadcaster mesgDefinitionListener) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // Header: size, protocol version, profile version (2), data size (4), ".FIT", CRC (2, when 14 long).
        int headerSize = data.readUnsignedByte();
        byte[] header = new byte[Math.max(headerSize - 1, 0)];
        data.readFully(header);
        if (headerSize < 12 || !".FIT".equals(new String(header, 7, 4, StandardCharsets.US_ASCII))) {
            throw new IOException("Not a FIT file");
        }
        byte[] records = new byte[ByteBuffer.wrap(header, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        data.readFully(records);

        ByteBuffer buffer = ByteBuffer.wrap(records);
        while (buffer.hasRemaining()) {
            int recordHeader = buffer.get() & 0xFF;
            if ((recordHeader & 0x80) != 0) {
                // Compressed timestamp header: local type in bits 5-6, the timestamp's low 5 bits in 0-4.
                int offset = recordHeader & 0x1F;
                long timestamp = (mLastTimestamp & ~0x1FL) + offset;
                if (offset < (mLastTimestamp & 0x1F)) {
                    timestamp += 0x20;
                }
                Mesg mesg = readMesg(buffer, (recordHeader >> 5) & 0x3);
                mesg.mFields.put(Mesg.TIMESTAMP_FIELD, timestamp);
                deliver(mesg, mesgListener);
            } else if ((recordHeader & 0x40) != 0) {
                mDefinitions[recordHeader & 0xF] = readDefinition(buffer, (recordHeader & 0x20) != 0);
            } else {
                deliver(readMesg(buffer, recordHeader & 0xF), mesgListener);
            }
        }
    }

    private Definition readDefinition(ByteBuffer buffer, boolean hasDeveloperFields) {
        Definition definition = new Definition();
        buffer.get(); // reserved
        definition.mOrder = buffer.get() == 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        definition.mNum = buffer.order(definition.mOrder).getShort() & 0xFFFF;
        // Each field: field number, size in bytes, base type (developer fields: developer data index).
        definition.mFields = readTriples(buffer, buffer.get() & 0xFF);
        definition.mDeveloperFields = readTriples(buffer, hasDeveloperFields ? buffer.get() & 0xFF : 0);
        return definition;
    }

    private static int[][] readTriples(ByteBuffer buffer, int count) {
        int[][] result = new int[count][];
        for (int i = 0; i < count; ++i) {
            result[i] = new int[] { buffer.get() & 0xFF, buffer.get() & 0xFF, buffer.get() & 0xFF };
        }
        return result;
    }

    private Mesg readMesg(ByteBuffer buffer, int localType) throws IOException {
        Definition definition = mDefinitions[localType];
        if (definition == null) {
            throw new IOException("Data message of undefined local message type " + localType);
        }
        Mesg mesg;
        switch (definition.mNum) {
        case RecordMesg.NUM: mesg = new RecordMesg(); break;
        case LapMesg.NUM: mesg = new LapMesg(); break;
        case SessionMesg.NUM: mesg = new SessionMesg(); break;
        default: mesg = new Mesg(definition.mNum);
        }
        for (int[] field : definition.mFields) {
            Object value = readValue(buffer, definition.mOrder, field[1], field[2]);
            if (value != null) {
                mesg.mFields.put(field[0], value);
            }
        }
        for (int[] field : definition.mDeveloperFields) {
            Integer type = mDeveloperTypes.get(field[2] * 256 + field[0]);
            if (type == null) {
                // A developer field without a description cannot be read; its bytes are skipped.
                buffer.position(buffer.position() + field[1]);
                continue;
            }
            Object value = readValue(buffer, definition.mOrder, field[1], type);
            if (value != null) {
                mesg.mDeveloperFields.add(new DeveloperField(field[0], value));
            }
        }
        return mesg;
    }

    private void deliver(Mesg mesg, MesgBroadcaster mesgListener) {
        if (mesg.mFields.get(Mesg.TIMESTAMP_FIELD) instanceof Number) {
            mLastTimestamp = ((Number) mesg.mFields.get(Mesg.TIMESTAMP_FIELD)).longValue();
        }
        if (mesg.mNum == FIELD_DESCRIPTION) {
            // Fields 0, 1, 2: developer data index, field definition number, base type.
            Object index = mesg.mFields.get(0);
            Object num = mesg.mFields.get(1);
            Object type = mesg.mFields.get(2);
            if (index instanceof Number && num instanceof Number && type instanceof Number) {
                mDeveloperTypes.put(((Number) index).intValue() * 256 + ((Number) num).intValue(), ((Number) type).intValue());
            }
        }
        mesgListener.onMesg(mesg);
    }

    /**
     * Reads a field of size bytes and gives its first value, or null when that value is the base
     * type's invalid value. Strings are read up to their first zero byte.
     */
    private static Object readValue(ByteBuffer buffer, ByteOrder order, int size, int baseType) throws IOException {
        byte[] bytes = new byte[size];
        buffer.get(bytes);
        int type = baseType & 0x1F;
        if (type >= BASE_TYPE_SIZES.length) {
            throw new IOException("Unknown base type " + baseType);
        }
        if (type == 7) {
            int end = 0;
            while (end < size && bytes[end] != 0) {
                ++end;
            }
            return end == 0 ? null : new String(bytes, 0, end, StandardCharsets.UTF_8);
        }
        if (size < BASE_TYPE_SIZES[type]) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(bytes).order(order);
        switch (type) {
        case 0: case 2: case 13: return valid(b.get() & 0xFF, 0xFF);
        case 1: return valid(b.get(), 0x7F);
        case 3: return valid(b.getShort(), 0x7FFF);
        case 4: return valid(b.getShort() & 0xFFFF, 0xFFFF);
        case 5: return valid(b.getInt(), 0x7FFFFFFF);
        case 6: return valid(b.getInt() & 0xFFFFFFFFL, 0xFFFFFFFFL);
        case 8: {
            int bits = b.getInt();
            return bits == -1 ? null : Float.intBitsToFloat(bits);
        }
        case 9: {
            long bits = b.getLong();
            return bits == -1 ? null : Double.longBitsToDouble(bits);
        }
        case 10: return valid(b.get() & 0xFF, 0);
        case 11: return valid(b.getShort() & 0xFFFF, 0);
        case 12: return valid(b.getInt() & 0xFFFFFFFFL, 0);
        case 14: return valid(b.getLong(), Long.MAX_VALUE);
        case 15: return valid(b.getLong(), -1);
        default: return valid(b.getLong(), 0);
        }
    }

    private static Integer valid(int value, int invalid) {
        return value == invalid ? null : value;
    }

    private static Long valid(long value, long invalid) {
        return value == invalid ? null : value;
    }
}
