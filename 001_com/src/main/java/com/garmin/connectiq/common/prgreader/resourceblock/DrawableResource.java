package com.garmin.connectiq.common.prgreader.resourceblock;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.prgreader.PrgReaderException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A bitmap or video drawable. mData holds the exact record that writeBytes emits after the
 * resource id.
 */
public class DrawableResource extends Resource {
    private static int SENTINEL_SIZE = 4;
    private static int ANIMATION_HEADER_SIZE = 30;

    public DrawableResource(int offset, ResourceType resourceType) {
        super(offset, resourceType);
        mData = new byte[0];
    }

    // The bitmap resource may be either animation data or bitmap data.
    @Override
    public void parse(ByteBuffer resourceData) throws PrgReaderException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(byteStream);

        // Exactly 4 bytes or fewer, or an unrecognised sentinel, leaves mData empty, so only the
        // resource id byte is written back.
        if( resourceData.remaining() > SENTINEL_SIZE ) {
            // Mark the position of the sentinel so the video data can be re-read from it.
            resourceData.mark();
            int sentinel = resourceData.getInt();
            switch (sentinel) {
                case 0x0C11EE5E: { // Bitmap
                    // If the sentinel indicates this is a bitmap resource, write out the bitmap data.
                    // <sentinel><resource-bytes-length><resource-bytes>
                    int length = resourceData.getInt();
                    // Checked before allocating, so a corrupt or negative length fails with
                    // PrgReaderException instead of allocating a huge array or underflowing the
                    // buffer.
                    if (length < 0 || length > resourceData.remaining()) {
                        throw new PrgReaderException("Could not read " + mResourceType.name().toLowerCase() + " resource: invalid length " + length + ".");
                    }

                    // Grab the resource bytes.
                    byte[] bitmapBytes = new byte[length];
                    resourceData.get(bitmapBytes);

                    try {
                        // <sentinel><resource-bytes-length><resource-bytes>
                        outputStream.writeInt(sentinel);
                        outputStream.writeInt(length);
                        outputStream.write(bitmapBytes);
                    } catch (IOException e) {
                        throw new PrgReaderException("Could not read " + mResourceType.name().toLowerCase() + " resource: " + e.getMessage());
                    }
                    mData = byteStream.toByteArray();
                    break;
                }
                case 0x2001600D: { // VIDEO
                    // If the sentinel indicates this is a VIDEO, write out the video data.
                    // Video data starts with the header therefore we keep the sentinel too.
                    // <sentinel><header><resource-bytes>
                    byte[] headerBytes = new byte[ANIMATION_HEADER_SIZE - SENTINEL_SIZE];
                    resourceData.get( headerBytes );

                    ByteBuffer headerBuffer = ByteBuffer.wrap( headerBytes );
                    // Header fields are little-endian, unlike the sentinel, which is read in the
                    // resource buffer's own order.
                    headerBuffer.order(ByteOrder.LITTLE_ENDIAN);

                    // Skip the header fields preceding the video length.
                    headerBuffer.getInt();
                    headerBuffer.getShort();
                    headerBuffer.getShort();
                    headerBuffer.get();
                    headerBuffer.get();
                    headerBuffer.get();
                    headerBuffer.get();
                    headerBuffer.getShort();
                    headerBuffer.get();
                    headerBuffer.get();
                    headerBuffer.getShort();
                    headerBuffer.getShort();
                    // The skipped fields total 4+2+2+1+1+1+1+2+1+1+2+2 = 20 bytes, so the length
                    // sits at header offset 20, which is 24 bytes from the sentinel.
                    int videoLength = headerBuffer.getInt(); // size of video in bytes;

                    // Rewinds to the sentinel so the copy includes the sentinel and the header.
                    // videoLength must therefore cover the whole record, not just the payload.
                    resourceData.reset();
                    if (videoLength < 0 || videoLength > resourceData.remaining()) {
                        throw new PrgReaderException("Could not read " + mResourceType.name().toLowerCase() + " resource: invalid length " + videoLength + ".");
                    }
                    byte[] videoBytes = new byte[videoLength];
                    resourceData.get(videoBytes);

                    try {
                        // Includes header.
                        // <sentinel><header><video-bytes>
                        outputStream.write(videoBytes);
                    } catch (IOException e) {
                        throw new PrgReaderException("Could not read " + mResourceType.name().toLowerCase() + " resource: " + e.getMessage());
                    }
                    mData = byteStream.toByteArray();
                    break;
                }
            }
        }
    }
}
