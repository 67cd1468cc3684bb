/*
 * Holds the raw bytes of one string resource record. The bytes are filled either from a resource
 * record or from a whole buffer. They can be printed as quoted UTF-8 text under the label at the
 * record's offset, or written back as a type byte, a 16-bit length, the bytes and a trailing zero
 * byte.
 */
package com.garmin.connectiq.common.prgreader.resourceblock;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.resourceblock.ResourceBlockProcessor.Label;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * String resource.
 */
public class StringResource extends Resource {
    private static String STRING_FORMAT = " STRING \"%s\";";
    
    public StringResource(int offset, ResourceType resourceType) {
        super(offset, resourceType);
    }
    
    @Override
    public void parse(ByteBuffer resourceData) throws PrgReaderException {
        // The type byte has already been consumed by `readResource`; a 16-bit length and then that
        // many bytes follow, and no trailing byte is read.
        int length = resourceData.getShort();
        mData = new byte[length];
        resourceData.get(mData);
    }

    @Override
    public void write(PrintWriter pw, Map<Integer, Label> labelMap) {
        // Expects a label at this record's offset in `labelMap`.
        pw.println(labelMap.get(Integer.valueOf(mOffset)).getLabel() + ":");
        // The bytes are decoded as UTF-8 and printed as they are, without escaping quotes.
        pw.println(String.format(STRING_FORMAT, new String(mData, StandardCharsets.UTF_8)));
    }

    @Override
    public void writeBytes(DataOutputStream outputStream) throws IOException {
        if (mData != null) {
            // The string "hi" writes 1 type byte, 2 length bytes, 2 data bytes and 1 zero byte, 6
            // in all, which matches `getSizeInBytes`.
            outputStream.writeByte(mResourceType.getTvmResourceId());
            outputStream.writeShort(mData.length);
            outputStream.write(mData);
            outputStream.write(0);
        } else {
            outputStream.writeShort(0);
        }
    }
    
    @Override
    public int getSizeInBytes() {
        // Type byte, 16-bit length, the data, and the trailing zero byte.
        int size = 0;
        size += 1;
        size += 2;
        size += mData.length;
        size += 1;
        return size;
    }

    public void setData(ByteBuffer resourceData) throws PrgReaderException {
        // Takes every byte from the buffer's current position up to its limit and leaves the
        // buffer at its limit.
        int length = resourceData.remaining();
        mData = new byte[length];
        try {
            resourceData.get(mData);
        } catch (BufferUnderflowException ex) {
            String message = String.format("Unable to set string resource: %s.", ex.getMessage());
            throw new PrgReaderException(message);
        }
    }
    
    public byte[] getData() {
        return (mData);
    }
}
