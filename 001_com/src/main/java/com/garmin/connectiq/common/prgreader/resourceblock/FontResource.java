package com.garmin.connectiq.common.prgreader.resourceblock;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A font resource. Every field read is written back out big-endian, so mData reproduces the font
 * record starting with its sentinel.
 */
public class FontResource extends Resource {
    // Data sizes for the font look-up tables.
    private static int FONT_LEADING_FIELDS_NUM_BYTES = 14;
    private static int CMAP_HEADER_FIELDS_NUM_BYTES = 12;
    private static int CMAP_GROUP_NUM_BYTES = 12;
    private static int UNICODE_GLYPH_TABLE_ENTRY_NUM_BYTES = 4;
    private static int NONUNICODE_GLYPH_TABLE_ENTRY_NUM_BYTES = 3;

    public FontResource(int offset, ResourceType resourceType) {
        super(offset, resourceType);
    }

    @Override
    public void parse(ByteBuffer resourceData) throws PrgReaderException {
        byte[] fontBlob = null;

        // An unknown sentinel still consumes these 4 bytes but leaves mData as the empty array set
        // by Resource.
        int fontSentinel = resourceData.getInt();
        switch(fontSentinel) {
            // Both readers write the sentinel back themselves, because it was already consumed
            // here.
            case 0xF047: fontBlob = readNonUnicodeFontBlob( resourceData ); break;
            case 0xF23B: fontBlob = readUnicodeFontBlob( resourceData ); break;
        }
        if( fontBlob != null ) {
            mData = fontBlob;
        }
    }

    /**
     * Reads a non-unicode font resource from the resource block.
     *
     * @param resourceBlock The resource block buffer. The buffer position is expected to be at
     * the beginning of data start for the font data.
     *
     * @return The non-unicode font resource data.
     */
    public byte[] readNonUnicodeFontBlob(ByteBuffer resourceBlock) throws PrgReaderException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(byteStream);

        try {
            // The sentinel was already consumed in order to identify it as non-unicode.
            outputStream.writeInt(0xF047);

            // <height><number-of-characters><first-character><num-data-bytes><glyph-table-entries><chartable-sentinel><data>
            int height = resourceBlock.getInt();
            outputStream.writeInt(height);
            int glyphCount = resourceBlock.getInt();
            outputStream.writeInt(glyphCount);
            int min = resourceBlock.getInt();
            outputStream.writeInt(min);
            // An unsigned 16-bit size (0 to 65535) for the data block after the glyph sentinel. It
            // is written back as 2 bytes.
            int dataSize = Utils.getUnsignedShort( resourceBlock );
            outputStream.writeShort(dataSize);

            // Grab 3-bytes per glyph.
            byte[] glyphTableBuffer = new byte[checkedSize(resourceBlock, glyphCount, NONUNICODE_GLYPH_TABLE_ENTRY_NUM_BYTES)];
            resourceBlock.get(glyphTableBuffer);
            outputStream.write(glyphTableBuffer);

            // The sentinel value is copied through without being checked.
            int glyphSentinel = resourceBlock.getInt();
            outputStream.writeInt(glyphSentinel);

            byte[] extraDataBuffer = new byte[dataSize];
            resourceBlock.get(extraDataBuffer);
            outputStream.write(extraDataBuffer);
        } catch (IOException e) {
            throw new PrgReaderException(e.getMessage());
        }

        return byteStream.toByteArray();
    }

    /**
     * Reads a unicode font resource from the resource block.
     *
     * @param resourceBlock The resource block buffer. The buffer position is expected to be at
     * the beginning of data start for the font data.
     *
     * @return The unicode font resource data.
     */
    public byte[] readUnicodeFontBlob(ByteBuffer resourceBlock) throws PrgReaderException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(byteStream);

        try {
            // The sentinel was already consumed in order to identify it as unicode.
            outputStream.writeInt(0xF23B);

            // Font leading fields
            byte[] fontLeadingFields = new byte[FONT_LEADING_FIELDS_NUM_BYTES];
            // Fixed-width fields are copied verbatim without being interpreted.
            resourceBlock.get(fontLeadingFields);
            outputStream.write(fontLeadingFields);

            int glyphCount = resourceBlock.getInt();
            outputStream.writeInt(glyphCount);

            // Values above Integer.MAX_VALUE become negative after the cast, so checkedSize
            // rejects them when this value is used as the data size.
            int rawDataSize = (int) Utils.getUnsignedInt( resourceBlock );
            outputStream.writeInt(rawDataSize);

            // CMap header
            byte[] cmapHeaderFields = new byte[CMAP_HEADER_FIELDS_NUM_BYTES];
            resourceBlock.get(cmapHeaderFields);
            outputStream.write(cmapHeaderFields);

            int numCMapGroups = resourceBlock.getInt();
            outputStream.writeInt(numCMapGroups);

            // CMap groups
            byte[] cmapTable = new byte[checkedSize(resourceBlock, numCMapGroups, CMAP_GROUP_NUM_BYTES)];
            resourceBlock.get(cmapTable);
            outputStream.write(cmapTable);

            // Glyph table
            byte[] glyphTable = new byte[checkedSize(resourceBlock, glyphCount, UNICODE_GLYPH_TABLE_ENTRY_NUM_BYTES)];
            resourceBlock.get(glyphTable);
            outputStream.write(glyphTable);

            int glyphSentinel =  resourceBlock.getInt();
            outputStream.writeInt(glyphSentinel);

            // This sentinel is followed by an explicit data size.
            int dataSize = rawDataSize;
            if (glyphSentinel == 0xCD00000D) {
                dataSize = (int) Utils.getUnsignedInt( resourceBlock );
                outputStream.writeInt(dataSize);
            }

            // Character bitmap data
            byte[] extraDataBuffer = new byte[checkedSize(resourceBlock, dataSize, 1)];
            resourceBlock.get(extraDataBuffer);
            outputStream.write(extraDataBuffer);
        } catch (IOException e) {
            throw new PrgReaderException(e.getMessage());
        }

        return byteStream.toByteArray();
    }

    /**
     * Returns count * entrySize only when that many bytes remain. Dividing remaining by entrySize,
     * rather than multiplying, avoids int overflow. For example, with 100 bytes remaining and
     * 12-byte groups, at most 8 groups (96 bytes) are accepted.
     */
    private static int checkedSize(ByteBuffer buffer, int count, int entrySize) throws PrgReaderException {
        if (count < 0 || count > buffer.remaining() / entrySize) {
            throw new PrgReaderException("Invalid font data count: " + count + ".");
        }
        return count * entrySize;
    }
}
