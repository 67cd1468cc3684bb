/*
 * Parses an audio resource from a program image buffer by checking a leading sentinel, then
 * reading a format byte and a length-prefixed payload. It writes all four fields back out into one
 * byte array, which becomes the resource data. An unknown sentinel or an out-of-range length
 * raises PrgReaderException.
 */
package com.garmin.connectiq.common.prgreader.resourceblock;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.prgreader.PrgReaderException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioResource extends Resource {

  private static int SENTINEL_SIZE = 4; // Size of the sentinel value that precedes each resource type

  /**
   * Construct a resource.
   * @param offset The resource data offset in the program image.
   * @param resourceType The {@link ResourceType}
   */
  public AudioResource(int offset, ResourceType resourceType) {
    super(offset, resourceType);
    // Stays empty unless parse finds a record, so a buffer with four or fewer bytes left gives
    // zero-length data.
    mData = new byte[0];
  }

  /**
   * Parse resource data
   * @param resourceData
   * @throws PrgReaderException
   */
  @Override
  public void parse(ByteBuffer resourceData) throws PrgReaderException {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream outputStream = new DataOutputStream(byteStream);
    // Strictly greater, so at least one byte past the four-byte sentinel must remain before
    // anything is read.
    if (resourceData.remaining() > SENTINEL_SIZE) {
      int sentinel = resourceData.getInt();
      switch (sentinel) {
        case 0xC001BEA7: {
          int formatType = resourceData.get();
          int length = resourceData.getInt();
          // Rejecting negative or oversized lengths keeps the array allocation and bulk read below
          // from failing or overreading.
          if (length < 0 || length > resourceData.remaining()) {
            throw new PrgReaderException("Could not read " + mResourceType.name().toLowerCase() + " resource: invalid length " + length);
          }
          byte[] audioBytes = new byte[length];
          resourceData.get(audioBytes);
          try {
            outputStream.writeInt(sentinel);
            outputStream.writeByte(formatType);
            outputStream.writeInt(length);
            outputStream.write(audioBytes);
          } catch (IOException e) {
            throw new PrgReaderException("Could not read " + mResourceType.name().toLowerCase() + " resource: " + e.getMessage());
          }
          // Stored record is 9 + length bytes: 4 sentinel, 1 format, 4 length, then the payload.
          mData = byteStream.toByteArray();
        }
        break;
        default:
          throw new PrgReaderException("Could not read " + mResourceType.name().toLowerCase() + " resource!");
      }
    }
  }
}
