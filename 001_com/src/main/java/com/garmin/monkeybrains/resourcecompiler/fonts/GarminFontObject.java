/*
 * Turns a bitmap font (BMFont) into a packed binary font, either as a bare font image or as a
 * compiled font resource. readFont must run first: it fills the header, builds the character map
 * groups and encodes every kept glyph into one shared byte buffer, recording each glyph's offset
 * and width. writeFontBinary and writeFontResource then both write the character map, the glyph
 * pointer table and the glyph bytes from that state. The GPU flag widens the header, aligns and
 * pads each glyph, rejects RLE, and may deflate the glyph bytes.
 */
package com.garmin.monkeybrains.resourcecompiler.fonts;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.compression.RLECompressor;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.OrientationConversion;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Deflater;

public class GarminFontObject {

    /**
     * glyphAttribute packs several fields: format in bits 0-1 and bit depth in bits 2-3, per the
     * shift and width constants below.
     */
    public static final int GFX_CMAP_FRMT         = 0x0003;          /**< Character map (charset) format */
    public static final int GFX_GLYPH_FRMT_SHFT   = 0;
    public static final int GFX_GLYPH_FRMT_BITS   = 2;               /**< Glyph data format & compression */
    public static final int GFX_BTMP_FRMT         = 0x0000;          /**< Uncompressed bit-mapped image */
    public static final int GFX_VCTR_FRMT         = 0x0001;          /**< Vector (shape) data */
    public static final int GFX_PRLE_FRMT         = 0x0002;          /**< RLE compressed */
    public static final int GFX_PHUF_FRMT         = 0x0003;          /**< Palette/Huffman compressed counts */
    public static final int GFX_GLYPH_BPP_SHFT    = 2;
    public static final int GFX_GLYPH_BPP_BITS    = 2;               /**< Glyph bit depth */
    public static final int GFX_1BPP_FRMT         = 0x0000;          /**< Monochrome bit-mapped image */
    public static final int GFX_2BPP_FRMT         = 0x0004;          /**< 2-bit grayscale bit-mapped image */
    public static final int GFX_8BPP_FRMT         = 0x0008;          /**< 8-bit bit-mapped image */
    public static final int GFX_RGB_FRMT          = 0x000C;
    public static final int GFX_GLYPH_ORNTN_SHFT  = 6;
    public static final int GFX_GLYPH_ORNTN_BITS  = 2;               /**< Glyph orientation */

    /**
     * 36 is the sum of the FontHeader field sizes; the GPU header adds one width-factor byte and
     * three zero bytes, giving 40.
     */
    public static final int V1_HEADER_SIZE = 36;
    public static final int V2_HEADER_SIZE = 40;

    private static final int FONT_SENTINEL = 0xF23B;

    /**
     * Field order and widths match the order writeFontBinary writes them.
     */
    private class FontHeader {
        // Offset Size Mnemonic Description
        public int headerSize;               // 00 02     Size of header
        public int charsetAttribute;         // 02 01     Character set format and orientation attributes
        public int glyphAttribute;           // 03 01     Glyph format and orientation attributes
        public int fontSize;                 // 04 04     Total length of font
        public int charsetOffset;            // 08 04     Offset to charset_size_info record
        public int glyphPointerOffset;       // 0C 04     Offset to glyph_ptr_array
        public int glyphDataOffset;          // 10 04     Offset to glyph_data_array
        public int codePage;                 // 14 02     Code page
        public int height;                   // 16 02     Font height
        public int ascent;                   // 18 02     Distance from baseline to ascent line (top)
        public int internalLeading;          // 1A 02     Internal leading
        public int kerning;                  // 1C 01     Always 0
        public int user;                     // 1D 01     User (reserved)
        public int externalLeading;          // 1E 02     Leading between lines
        public int decompressionRuleOffset;  // 20 04     Offset to decompression rules
    }

    /**
     * Written by writeCMAP as a 16-byte header followed by 12 bytes per group.
     */
    private class CharsetInfo {
        public int format;
        public int reserved;
        public int length;
        public int language;
        public int nGroups;

        public ArrayList<cmap12group> groups;

        /**
         * Maps the run of consecutive char codes startCharCode..endCharCode to consecutive glyph
         * indices beginning at startGlyphCode.
         */
        public class cmap12group {
            public int startCharCode;
            public int endCharCode;
            public int startGlyphCode;
        }

        public CharsetInfo() {
            format = 12;
            reserved = 0;
            language = 0;
            groups = new ArrayList<>();
        }
    }

    /**
     * offset is where the glyph starts in the glyph data, and charWidth is the width of the source
     * bitmap before rotation; each entry is written as 4 bytes.
     */
    private class GlyphPointer {
        public int offset;
        public int charWidth;
    }

    private final String mFilter;
    private FontHeader mHeader = new FontHeader();
    private CharsetInfo mInfo = new CharsetInfo();
    /**
     * Holds the encoded bytes of every kept glyph in glyph order; mGlyphsRawData.size() gives the
     * running total.
     */
    private ByteArrayOutputStream mGlyphsBaos = new ByteArrayOutputStream();
    private DataOutputStream mGlyphsRawData = new DataOutputStream(mGlyphsBaos);
    private ArrayList<GlyphPointer> mGlyphList = new ArrayList<>();
    private int mBpp;
    private Device.Orientation mOrientation;
    private boolean mRleCompress;
    private boolean mUseGpu;

    public GarminFontObject(String filter, boolean useGpu) {
        mFilter = filter;
        mUseGpu = useGpu;
    }

    /**
     * Only bit depths 1 and 2 are accepted, and any other value throws IllegalArgumentException.
     * Glyph index 0 is always the missing-glyph image, and the font's glyphs that pass the filter
     * follow it in iteration order.
     */
    public void readFont(ResourceCompilerContext context, BMFont font, int bitDepth, Device.Orientation orientation, boolean rleCompress) throws IOException {

        switch (bitDepth) {
            case 1:
                mHeader.glyphAttribute = GFX_1BPP_FRMT;
                break;

            case 2:
                mHeader.glyphAttribute = GFX_2BPP_FRMT;
                break;

            default:
                throw new IllegalArgumentException();
        }

        mHeader.headerSize = mUseGpu ? V2_HEADER_SIZE : V1_HEADER_SIZE;
        mHeader.charsetOffset = mHeader.headerSize;
        mHeader.charsetAttribute = GFX_CMAP_FRMT;
        // Adds the compression format into the low bits next to the bit depth bits, e.g. 2 bpp
        // with RLE gives 0x0004 | 0x0002 = 0x0006.
        mHeader.glyphAttribute |= rleCompress ? GFX_PRLE_FRMT : GFX_BTMP_FRMT;
        mHeader.codePage = Short.MAX_VALUE;
        mHeader.height = font.getLineHeight();
        mHeader.ascent = font.getBase();
        mHeader.internalLeading = font.getBase() - font.getDigitHeight();
        mHeader.kerning = 0;
        mHeader.user = 0;
        mHeader.externalLeading = 1;
        mHeader.decompressionRuleOffset = rleCompress ? 0x12345678 : 0x00000000;
        mRleCompress = rleCompress;
        mBpp = bitDepth;
        mOrientation = orientation;

        // Each glyph offset is this base plus the bytes written before it, so with RLE the first
        // offset is 0x800000 rather than 0.
        int offsetSum = rleCompress ? 0x800000 : 0;

        // Only the byte buffer is cleared here; mGlyphList and mInfo.groups keep any earlier
        // entries.
        mGlyphsBaos.reset();

        Iterator<BMFont.BMGlyph> itr = font.getGlyphs().iterator();

        // Requires at least one glyph; an empty glyph collection makes next() throw
        // NoSuchElementException.
        BMFont.BMGlyph firstGlyph = itr.next();

        // An id of 0xFFFFFFFF (-1 as an int) marks the font's own missing-glyph image, which
        // becomes glyph 0; next() then needs a second glyph.
        if (firstGlyph.id == 0xFFFFFFFF) {
            BufferedImage glyphBitmap = firstGlyph.toImage(context);

            GlyphPointer pointer = new GlyphPointer();
            pointer.charWidth = glyphBitmap.getWidth();
            pointer.offset = offsetSum;
            mGlyphList.add(pointer);

            offsetSum += writeGlyph(mGlyphsRawData, glyphBitmap, bitDepth, orientation, rleCompress);

            firstGlyph = itr.next();
        } else{
            // The font has no missing-glyph entry: draw an outlined box to use instead
            int height = mHeader.height;
            // The box is half the line height wide, e.g. height 20 gives a 10x20 black image with
            // a 2-pixel white outline.
            int width = (int) (height * 0.5);

            BufferedImage glyphBitmap = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = glyphBitmap.createGraphics();

            g2.setColor(Color.BLACK);
            g2.fillRect(0, 0, width, height);

            g2.setColor(Color.WHITE);
            g2.setStroke(new BasicStroke(2));
            g2.drawRect(0, 0, width, height);
            
            g2.dispose();

            GlyphPointer pointer = new GlyphPointer();
            pointer.charWidth = glyphBitmap.getWidth();
            pointer.offset = offsetSum;
            mGlyphList.add(pointer);

            offsetSum += writeGlyph(mGlyphsRawData, glyphBitmap, bitDepth, orientation, rleCompress);
        }

        CharsetInfo.cmap12group group = mInfo.new cmap12group();
        int[] filterCodepoints = getFilterCodepoints();

        // Skips glyphs until one passes the filter; if none does, it reports an error and returns
        // without filling in the charset or the offsets.
        while (!glyphInFilter(filterCodepoints, firstGlyph.id)) {
            if (!itr.hasNext()) {
                context.error("Font '" + font.getFace() + "' does not have characters in the given filter '" + mFilter + "'.");
                return;
            }
            firstGlyph = itr.next();
        }

        if (glyphInFilter(filterCodepoints, firstGlyph.id)) {
            BufferedImage glyphBitmap = firstGlyph.toImage(context);

            GlyphPointer pointer = new GlyphPointer();
            pointer.charWidth = glyphBitmap.getWidth();
            pointer.offset = offsetSum;
            mGlyphList.add(pointer);

            offsetSum += writeGlyph(mGlyphsRawData, glyphBitmap, bitDepth, orientation, rleCompress);

            group.startCharCode = firstGlyph.id;
            group.endCharCode = group.startCharCode;
            // The first real glyph is index 1 because index 0 holds the missing glyph.
            group.startGlyphCode = 1;
        }

        while (itr.hasNext()) {
            BMFont.BMGlyph bmglyph = itr.next();

            if (!glyphInFilter(filterCodepoints, bmglyph.id)) {
                continue;
            }

            BufferedImage glyphBitmap = bmglyph.toImage(context);

            GlyphPointer pointer = new GlyphPointer();
            pointer.charWidth = glyphBitmap.getWidth();
            pointer.offset = offsetSum;
            mGlyphList.add(pointer);

            offsetSum += writeGlyph(mGlyphsRawData, glyphBitmap, bitDepth, orientation, rleCompress);

            // Consecutive ids extend the current group; a gap closes it and opens a new one. E.g.
            // ids 65, 66, 67, 70 give groups 65-67 starting at glyph 1 and 70-70 starting at glyph
            // 4.
            if (group.endCharCode + 1 == bmglyph.id) {
                group.endCharCode++;
            }
            else {
                mInfo.groups.add(group);
                group = mInfo.new cmap12group();
                group.startCharCode = bmglyph.id;
                group.endCharCode = bmglyph.id;
                // The glyph was just appended, so size() - 1 is its index.
                group.startGlyphCode = mGlyphList.size() - 1;
            }
        }

        // The last open group is only added here, after the loop.
        mInfo.groups.add(group);

        mInfo.nGroups = mInfo.groups.size();
        // E.g. 3 groups give a length of 16 + 36 = 52 bytes.
        mInfo.length = 16 + mInfo.nGroups * 12;

        // Sections follow in order: header, charset, pointer table (4 bytes per glyph), then glyph
        // data; fontSize is the end of that data.
        mHeader.glyphPointerOffset = mHeader.charsetOffset + mInfo.length;
        mHeader.glyphDataOffset = mHeader.glyphPointerOffset + mGlyphList.size() * 4;
        mHeader.fontSize = mHeader.glyphDataOffset + mGlyphsRawData.size();
    }

    public int getFontHeight(BMFont font) {
        return font.getLineHeight();
    }

    /**
     * An empty filter lets every glyph through.
     */
    private boolean glyphInFilter(int[] codepoints, int glyphId) {
        if (codepoints.length == 0) {
            return true;
        }

        for (int offset = 0; offset < codepoints.length; offset++) {
            int codepoint = codepoints[offset];
            if (glyphId == codepoint) {
                return true;
            }
        }

        return false;
    }

    private int[] getFilterCodepoints() {
        if (mFilter == null || mFilter.isEmpty()) {
            return new int[0];
        }

        List<Integer> codepoints = new ArrayList<>();

        char[] arr = mFilter.toCharArray();

        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == '\\') {
                // A trailing backslash looks up '\0', which reaches the default case and throws.
                switch (i + 1 < arr.length ? arr[i + 1] : '\0') {
                    case '\'':
                        codepoints.add((int) '\'');
                        i++;
                        break;
                    case '"':
                        codepoints.add((int) '"');
                        i++;
                        break;
                    case 'b':
                        codepoints.add((int) '\b');
                        i++;
                        break;
                    case 'f':
                        codepoints.add((int) '\f');
                        i++;
                        break;
                    case 'n':
                        codepoints.add((int) '\n');
                        i++;
                        break;
                    case 'r':
                        codepoints.add((int) '\r');
                        i++;
                        break;
                    case 't':
                        codepoints.add((int) '\t');
                        i++;
                        break;
                    case '\\':
                        codepoints.add((int) '\\');
                        i++;
                        break;
                    case 'u':
                        if (i + 5 >= arr.length) {
                            throw new IllegalArgumentException(String.format("Unknown filter string sequence: '%s'.", mFilter));
                        }
                        String code = "" + arr[i + 2] + arr[i + 3] + arr[i + 4] + arr[i + 5];
                        String uniChar = Character.toString((char) Integer.parseInt(code, 16));
                        codepoints.add((int) uniChar.charAt(0));
                        i += 5;
                        break;
                    default:
                        String message = String.format("Unknown filter string sequence: '%s'.", mFilter);
                        throw new IllegalArgumentException(message);
                }
            } else {
                codepoints.add((int) arr[i]);
            }
        }

        return codepoints.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Emits header, optional GPU extension, charset, pointer table and glyph data with no
     * sentinel; it always returns true, and I/O failures propagate as exceptions.
     */
    public boolean writeFontBinary(DataOutputStream daos) throws IOException {
        daos.writeShort(mHeader.headerSize);
        daos.writeByte(mHeader.charsetAttribute);
        daos.writeByte(mHeader.glyphAttribute);
        daos.writeInt(mHeader.fontSize);
        daos.writeInt(mHeader.charsetOffset);
        daos.writeInt(mHeader.glyphPointerOffset);
        daos.writeInt(mHeader.glyphDataOffset);
        daos.writeShort(mHeader.codePage);
        daos.writeShort(mHeader.height);
        daos.writeShort(mHeader.ascent);
        daos.writeShort(mHeader.internalLeading);
        daos.writeByte(mHeader.kerning);
        daos.writeByte(mHeader.user);
        daos.writeShort(mHeader.externalLeading);
        daos.writeInt(mHeader.decompressionRuleOffset);

        // The extra 4 bytes account for V2_HEADER_SIZE being 4 more than V1.
        if (mUseGpu) {
            daos.writeByte(getGpuAlignedWidthFactor(mBpp));

            for (int i = 0; i < 3; i++) {
                daos.writeByte(0);
            }
        }

        writeCMAP(daos);
        writeGlyphLookUpTable(daos);
        writeGlyphData(daos, false);

        return true;
    }

    /**
     * Deflates in 1024-byte chunks until the compressor reports finished; end() releases the
     * compressor's native resources.
     */
    static byte[] deflate(byte[] data) throws IOException {
        byte[] output = new byte[1024];
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        Deflater compressor = new Deflater();
        compressor.setInput(data);
        compressor.finish();
        while (!compressor.finished()) {
            int compressedDataLength = compressor.deflate(output);
            result.write(output, 0, compressedDataLength);
        }
        compressor.end();
        return result.toByteArray();
    }

    /**
     * Writes sentinel, metrics, bit depth, a flags byte, glyph count and uncompressed glyph byte
     * total, then the same three tables as writeFontBinary.
     */
    public void writeFontResource(DataOutputStream daos) throws Exception {
        daos.writeInt(FONT_SENTINEL);
        daos.writeInt(mHeader.height);
        daos.writeInt(mHeader.ascent);
        daos.writeInt(mHeader.internalLeading);
        daos.writeByte(mBpp);
        if(Device.Orientation.GFX_N_ORNTNS.ordinal() > 8) {
          throw new CompilerException("GFX_N_ORNTNS does not meet expected value");
        }
        // Orientation ordinal in bits 0-2 and the RLE flag in bit 3, e.g. ordinal 2 with RLE gives
        // 0x0A.
        int flags = mOrientation.ordinal() & 0x7;
        flags |= mRleCompress ? 0x08 : 0;
        daos.writeByte(flags);
        daos.writeInt(mGlyphList.size());
        daos.writeInt(mGlyphsRawData.size());

        writeCMAP(daos);
        writeGlyphLookUpTable(daos);
        writeGlyphData(daos, true);
    }

    /**
     * On GPU, the font binary (no sentinel) always takes the deflated bytes, while the resource
     * takes them only if they are smaller than the raw bytes.
     */
    private void writeGlyphData(DataOutputStream daos, boolean useSentinel) throws IOException {
        byte[] glyphData = mGlyphsBaos.toByteArray();
        boolean compressed = false;

        if (mUseGpu) {
            byte[] compressedGlyphData = deflate(mGlyphsBaos.toByteArray());
            if (compressedGlyphData.length < glyphData.length || !useSentinel) {
                compressed = true;
                glyphData = compressedGlyphData;
            }
        }

        if (useSentinel) {
            if (compressed) {
                daos.writeInt(0xCD00000D); // compressed
            } else {
                daos.writeInt(0xD000000D); // uncompressed
            }
        }

        // Only compressed data gets a length prefix; uncompressed data runs to the end of the
        // section.
        if (compressed) {
            daos.writeInt(glyphData.length);
        }

        daos.write(glyphData);

    }

    // -----------------------------------------------------------------
    // GPU METHODS
    // -----------------------------------------------------------------

    public int getGpuAlignedWidthFactor(int bpp) {
        // E.g. 1 or 2 bpp give 8-byte alignment and 8 bpp gives 16.
        return bpp <= 4 ? 8 : bpp * 2;
    }

    public int getGpuAlignedImageWidthByteSize(int w, int bpp) {
        int alignedBytes = getGpuAlignedWidthFactor(bpp);
        // Rounds the row's bit count up to a multiple of alignedBytes * 8 bits, e.g. w=10 at 2 bpp
        // gives (20 + 63) / 64 * 8 = 8 bytes, and w=40 gives 16.
        int paddedWidthInBytes = (w * bpp + alignedBytes * 8 - 1) / (alignedBytes * 8)
                * alignedBytes;
        return paddedWidthInBytes;
    }

    private int writeGlyph(DataOutputStream glyphsRawData, BufferedImage glyphBitmap, int bitDepth, Device.Orientation orientation, boolean rleCompress) throws IOException {
        int bytesWritten = 0;

        AffineTransform af = new AffineTransform();
        // Rotates about the image center by the angle for the orientation; bilinear sampling can
        // produce intermediate grays.
        af.rotate(OrientationConversion.getRadians(orientation), glyphBitmap.getWidth() / 2.0, glyphBitmap.getHeight() / 2.0);
        AffineTransformOp op = new AffineTransformOp(af, AffineTransformOp.TYPE_BILINEAR);

        BufferedImage rotatedGlyphBitmap = op.filter(glyphBitmap, null);

        int pixelPerByte = 8 / bitDepth;

        // Without GPU, a row is just enough bytes to hold its pixels, e.g. 10 pixels at 1 bpp
        // gives 2 bytes.
        int widthInBytes = mUseGpu ? getGpuAlignedImageWidthByteSize(rotatedGlyphBitmap.getWidth(), bitDepth) : (int) Math.ceil((double) rotatedGlyphBitmap.getWidth() / pixelPerByte);

        int sizeInBytes = rotatedGlyphBitmap.getHeight() * widthInBytes;

        byte[] buffer = new byte[sizeInBytes];

        for (int y = 0; y < rotatedGlyphBitmap.getHeight(); y++) {
            for (int x = 0; x < rotatedGlyphBitmap.getWidth(); x++) {
                // Packs pixels least significant first: at 2 bpp, x=5 goes into byte 1 shifted
                // left by (5 % 4) * 2 = 2 bits.
                buffer[y * widthInBytes + (x / pixelPerByte)] |= (convertToNBit(rotatedGlyphBitmap.getRGB(x, y), bitDepth) << (x % pixelPerByte) * bitDepth);
            }
        }

        if (rleCompress) {

            if (mUseGpu) {
                throw new IllegalArgumentException("Fonts can't be compression on GPU devices due to alignment issues.");
            }

            buffer = RLECompressor.compress(buffer);
        }

        glyphsRawData.write(buffer);
        bytesWritten = buffer.length;

        // Pads each glyph to a multiple of 64 bytes so the next one starts aligned, e.g. 100 bytes
        // gets 28 zero bytes to reach 128.
        if (mUseGpu) {
            int delta = bytesWritten % 64;
            if (delta > 0) {
                int pad = 64 - delta;
                for (int i = 0; i < pad; i++) {
                    glyphsRawData.write(0);
                }
                bytesWritten += pad;
            }
        }

        return bytesWritten;
    }

    /**
     * Uses the HSB brightness (the largest of R, G, B over 255) scaled to the depth's range; at 2
     * bpp brightness 0.5 gives round(1.5) = 2 out of 3.
     */
    private byte convertToNBit(int argbValue, int bitDepth) {
        byte brightestColor = (byte) ((1 << bitDepth) - 1);

        Color pixelColor = new Color(argbValue);
        double pixelBrightness = Color.RGBtoHSB(pixelColor.getRed(), pixelColor.getGreen(), pixelColor.getBlue(), null)[2];

        byte pixelInNBit = (byte) Math.round(pixelBrightness * brightestColor);

        if (pixelInNBit > brightestColor) {
            pixelInNBit = brightestColor;
        }

        return pixelInNBit;
    }

    private void writeGlyphLookUpTable(DataOutputStream daos) throws IOException {
        for (GlyphPointer glyph : mGlyphList) {
            // Offsets must fit 24 bits; writeShort keeps the low 16 bits and writeByte keeps bits
            // 16-23, e.g. 0x812345 is written as 0x2345 then 0x81.
            if ((glyph.offset & 0xFF000000) != 0) {
                throw new IOException("Overflowed 24-bit glyph offset");
            }
            daos.writeShort(glyph.offset);
            daos.writeByte(glyph.offset >> 16);
            // The width is written as a single byte, so only its low 8 bits are kept.
            daos.writeByte(glyph.charWidth);
        }
    }

    private void writeCMAP(DataOutputStream daos) throws IOException {
        daos.writeShort(mInfo.format);
        daos.writeShort(mInfo.reserved);
        daos.writeInt(mInfo.length);
        daos.writeInt(mInfo.language);
        daos.writeInt(mInfo.nGroups);

        for (CharsetInfo.cmap12group group : mInfo.groups) {
            daos.writeInt(group.startCharCode);
            daos.writeInt(group.endCharCode);
            daos.writeInt(group.startGlyphCode);
        }
    }
}
