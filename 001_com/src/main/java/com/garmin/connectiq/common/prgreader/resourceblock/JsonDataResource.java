/*
 * Copies a length-prefixed JSON data resource into mData and keeps the 4-byte length prefix, so
 * the stored bytes have the same layout as the input.
 */
package com.garmin.connectiq.common.prgreader.resourceblock;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.prgreader.PrgReaderException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class JsonDataResource extends Resource {
    public JsonDataResource(int offset, ResourceType resourceType) {
        super(offset, resourceType);
    }

    @Override
    public void parse(ByteBuffer resourceData) throws PrgReaderException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(byteStream);

        // The data is prefaced with an int indicating the length.
        int length = resourceData.getInt();
        // The length is checked before allocating, so a corrupt length cannot trigger a huge
        // allocation; for example, a length of 10 with only 6 bytes remaining throws.
        if (length < 0 || length > resourceData.remaining()) {
            throw new PrgReaderException("Could not read jsonData resource: invalid length " + length + ".");
        }

        // Grab the byte array.
        byte[] resourceBytes = new byte[length];
        resourceData.get( resourceBytes );

        try {
            // Writing the length back makes mData 4 + length bytes long, so a length of 3 gives 7
            // bytes, and getSizeInBytes then reports 8 after adding the resource id byte.
            outputStream.writeInt(length);
            outputStream.write( resourceBytes );
        } catch (IOException e) {
            throw new PrgReaderException("Could not read jsonData resource: " + e.getMessage());
        }
        mData = byteStream.toByteArray();
    }
}
