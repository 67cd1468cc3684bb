package com.garmin.monkeybrains.serialization;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents an array of Bytes
 */
public class MonkeyByteArray  extends MonkeyType<List<Byte>> {
    private List<Byte> mList = new ArrayList<Byte>();

    public MonkeyByteArray(List<Byte> list) {
        // Type tag 20 marks a byte array. The list is copied element by element.
        super(BYTEARRAY);
        for (Byte obj : list) {
            mList.add(obj);
        }
    }

    public MonkeyByteArray(byte[] bytes) throws UnsupportedEncodingException {
        // Layout is 1 type byte, then a 4-byte big-endian length, then the bytes. The type is read
        // from the data.
        super(bytes[0]);
        // 1 byte for the type. next 4 being the length , the rest is the byte array

        int length = ByteBuffer.wrap(bytes, 1, 4).getInt();
        // Copies at most `length` bytes, and stops early if the array ends first.
        for(int i = 5; i < bytes.length && i - 5 < length; i++) {
            mList.add(bytes[i]);
        }
    }

    @Override
    public int getNumBytes() {
        int numBytes = 5;
        //Add the number of bytes in the array
        numBytes += mList.size();
        return numBytes;
    }

    @Override
    public byte[] serialize() {
        // Three bytes serialize to 8: 20, 0, 0, 0, 3, then the three bytes.
        ByteBuffer bb = ByteBuffer.allocate(5 + mList.size());
        bb.put(BYTEARRAY);
        bb.putInt(mList.size());
        for(Byte b : mList) {
            bb.put(b);
        }
        return bb.array();
    }

    @Override
    public List<Byte> toJava() {
        // This is the live list, so changes to it change what serialize writes.
        return mList;
    }

    public List<Byte> getValues() {
        return mList;
    }
}
