/*
 * Encodes video frames as streams of 4x4 tiles, each tagged skip (copied from the previous frame),
 * solid, multi-colour or raw, with consecutive equal tags grouped into runs under one-byte
 * headers. compressFrameWithAlpha, also reached through compressFrame, builds a palettised channel
 * and may emit a 256-entry palette for the frame. compressBinaryColor handles one-bit Y1 frames
 * and falls back to raw rows when tile coding is not smaller. Both read and then replace
 * mPrevFrame, so one instance must be fed frames in display order. Per-tag byte totals and a heat
 * map accumulate across all calls.
 */
package com.garmin.connectiq.common.video.compressor;

import com.garmin.connectiq.common.compression.BitOutputStream;
import com.garmin.connectiq.common.video.Channel;
import com.garmin.connectiq.common.video.Color;
import com.garmin.connectiq.common.video.EncoderEntry.DevicePixelFormat;
import com.garmin.connectiq.common.video.FixedPalleteFrame;
import com.garmin.connectiq.common.video.compressor.TileAnalyzer.Quality;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class FrameCompressor {
    private int mWidth;
    private int mHeight;
    private int mFrameCount;
    /**
     * Counts tiles that no other coder accepted; tiles re-tagged raw because the sorted palette
     * coder was smaller are counted in mSortedCount instead.
     */
    private int mRawCount;
    private int mSortedCount;

    private static final int TAG_INVALID = -1;
    private static final int TAG_SKIP = 0;
    private static final int TAG_SOLID = 1;
    private static final int TAG_MULTI_COLOR = 2;
    private static final int TAG_RAW = 3;
    private Configuration mConfig;
    private FixedPalleteFrame mPrevFrame;
    /**
     * Per-tag totals, each including the one-byte run header, added in flush across every frame.
     */
    private long mSkipBytes;
    private long mSolidBytes;
    private long mTwoColorBytes;
    private long mRawBytes;
    /**
     * Indexed [x][y], with both sides rounded up to a multiple of 4 so every 4x4 tile update stays
     * in bounds. Each pixel adds its tile's cost: 1 for solid, 16 for raw, the multi-colour packed
     * size (2 on the Y1 path), nothing for skip.
     */
    private long[][] heatMap;

    /**
     * Each compressor keeps its own value, set from its frame size and pixel format.
     */
    private int mRawFrameSize;

    public FrameCompressor(int width, int height, Configuration config) {
        mWidth = width;
        mHeight = height;
        mConfig = config;
        mFrameCount = 0;
        mPrevFrame = null;
        mSolidBytes = 0;
        mTwoColorBytes = 0;
        mRawBytes = 0;

        // Rounds up to the next multiple of 4: for width 30, 30|3 is 31 and adding 1 gives 32,
        // while 32 stays 32.
        int heatmapWidth = ((width & 3) == 0) ? width : ((width | 3) + 1);
        int heatmapHeight = ((height & 3) == 0) ? height : ((height | 3) + 1);

        heatMap = new long[heatmapWidth][heatmapHeight];

        // Rows round up to whole bytes: at 1 bit per pixel, width 30 gives (30+7)/8 = 4 bytes, so
        // a 30x20 frame has a raw size of 80.
        int rowByteSize = (width * config.getPixelFormat().getBpp()+7)/8;
        mRawFrameSize = rowByteSize * height;
    }

    /**
     * Low byte first, and bits above 16 are dropped: 0x12345 gives 0x45 then 0x23.
     */
    private static byte[] writeUint16(int data) {
        return new byte[] { (byte) (data & 0xFF), (byte) ((data >> 8) & 0xFF) };
    }

    public byte[] compressFrame(BufferedImage im, Configuration config, Map<Integer, Integer> inverseColorMap, int frameCount, Map<Integer, Map<Integer, Integer>> palletes) throws IOException {
        return compressFrameWithAlpha(im, null, config, inverseColorMap, frameCount, palletes);
    }

    /**
     * Output is three little-endian 32-bit words (0, payload length, flags) followed by the
     * payload; flag bit 0 means raw 1-bit rows rather than tile runs. The config argument is read
     * only for the debug flag; tile quality comes from the constructor's configuration.
     */
    public byte[] compressBinaryColor(BufferedImage im, Configuration config, int frameCount) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        FixedPalleteFrame frame = new FixedPalleteFrame(mWidth, mHeight);
        frame.setPaletteTransparentIndex(0);
        int frameFlags = 0;

        boolean setImageOk = frame.setImage(im, null);
        if (!setImageOk) {
            throw new RuntimeException("Failed to set image!");
        }

        Channel channel = frame.getChannel(FixedPalleteFrame.Buffer.P);
        Channel prevChannel = null;

        if (mPrevFrame != null) {
            prevChannel = mPrevFrame.getChannel(FixedPalleteFrame.Buffer.P);
        }

        // P is fetched again after setLuminanceChannel, so the tile coder works on whatever that
        // call leaves in the buffer.
        frame.setLuminanceChannel();
        channel = frame.getChannel(FixedPalleteFrame.Buffer.P);

        byte[] compressedData = compressBinaryColorChannel(channel, prevChannel, mConfig.getImageQuality());

        // if the compressed frame is not smaller than a raw frame, raw encode the frame instead
        if(compressedData.length >= mRawFrameSize) {
            compressedData = packRawBinaryColorFrame(channel);

            // the raw frame must match the expected size
            if(compressedData.length != mRawFrameSize) {
                throw new RuntimeException("Invalid Raw Frame Size.");
            }

            frameFlags |= (1<<0); // add flag raw encoded frame
        }

        out.write(getOffset(0));
        out.write(getOffset(compressedData.length));
        out.write(getOffset(frameFlags));
        out.write(compressedData);

        mFrameCount++;
        // Stored after encoding, so the next frame's skip test compares against this channel,
        // including the pixels copied in by skip tiles.
        mPrevFrame = frame;

        if (config.outputDebugImages()) {
            BufferedImage outputImage = frame.getImage(new int[] { 8, 8, 8 });
            ImageIO.write(outputImage, "png", new File("dump\\orig_" + mFrameCount + ".png"));

            // dump out the binary color image
            BufferedImage outputImageY1 = frame.getBinaryColorImage();
            ImageIO.write(outputImageY1, "png", new File("dump\\y1_" + mFrameCount + ".png"));
        }

        return out.toByteArray();
    }

    /**
     * Output starts with a 32-bit palette marker: 0, or -1 followed by 256 little-endian 16-bit
     * entries. A 32-bit payload length and the tile stream follow. inverseColorMap maps colour to
     * index and is rebuilt in place when a frame brings a palette, so the caller's map carries
     * over to later frames.
     */
    public byte[] compressFrameWithAlpha(BufferedImage im, BufferedImage imAlpha, Configuration config, Map<Integer,Integer> inverseColorMap, int frameCount, Map<Integer,Map<Integer, Integer>> palletes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        FixedPalleteFrame frame = new FixedPalleteFrame(mWidth, mHeight);
        frame.setPaletteTransparentIndex(getTransparentIndex(mConfig.getPixelFormat()));

        boolean setImageOk = frame.setImage(im, imAlpha);
        if (!setImageOk) {
            throw new RuntimeException("Failed to set image!");
        }


        Map<Integer, Integer> colorMap = null;
        // add color map for the RGB222 here...
        if(config.hasFixedPalette()) {
            // Color map is in hw palette index order but in 16-bit..
            colorMap = palletes.get(0);

            out.write(getOffset(0));
        }
        else if(palletes != null && palletes.get(frameCount) != null && !palletes.get(frameCount).isEmpty()) {
            // an offset of -1 marks a frame that carries its own palette
            out.write(getOffset(-1));

            if(mPrevFrame != null) {
                if(inverseColorMap == null)
                    throw new RuntimeException("color map is null here!");

                // Dump the previous frame's palettized image
                if(config.outputDebugImages()) {
                    try {
                        BufferedImage outputImage = mPrevFrame.getPalletizedImage(inverseColorMap);
                        ImageIO.write(outputImage, "png", new File("output_pal" + (mFrameCount - 1) + ".png"));
                    }
                    catch(Exception e) {
                        throw new RuntimeException("Dumping palletized image failed for frame: " + frameCount);
                    }
                }
            }

            // Rebuilt by inverting colorMap (index to colour) so it maps colour to index; if two
            // indices share a colour, the later key in iteration order wins.
            inverseColorMap.clear();

            colorMap = palletes.get(frameCount);
            for(Integer key : colorMap.keySet()) {
                inverseColorMap.put(colorMap.get(key), key);
            }

            // write palletized colors for frame
            for(int i = 0; i<256;++i) {
                if(colorMap.keySet().contains(i)) {
                    // little endian
                    out.write(writeUint16(colorMap.get(i)));
                }
                else {
                    out.write(writeUint16(0));
                }
            }

            if(mPrevFrame != null) {
                if(config.outputDebugImages()) {
                    BufferedImage outputImage = mPrevFrame.getImage(new int[] { mConfig.getRedBpp(), mConfig.getGreenBpp(), mConfig.getBlueBpp() });
                    ImageIO.write(outputImage, "png", new File("output_orig" + (mFrameCount - 1) + ".png"));
                }

                // re-palettize the previous frame with the new color map
                mPrevFrame.setPalletizedChannel(config, inverseColorMap);
            }

            // The sorted list is used only by the debug palette dump.
            List<Integer> palleteColors = new ArrayList<>(colorMap.values());
            Collections.sort(palleteColors);

            if(config.outputDebugImages())
                dumpPalleteImage(palleteColors);
        }
        else {
            // build the color map from the inverse mapping
            colorMap = new HashMap<>();
            for(Integer key : inverseColorMap.keySet()) {
                colorMap.put(inverseColorMap.get(key), key);
            }

            out.write(getOffset(0));
        }

        // The first fetch is replaced after setPalletizedChannel; only the re-read channel is
        // coded.
        Channel palletizedChannel = frame.getChannel(FixedPalleteFrame.Buffer.P);
        Channel prevPalletizedChannel = null;
        if (mPrevFrame != null) {
            prevPalletizedChannel = mPrevFrame.getChannel(FixedPalleteFrame.Buffer.P);
        }

        frame.setPalletizedChannel(config, inverseColorMap);
        palletizedChannel = frame.getChannel(FixedPalleteFrame.Buffer.P);
        // Skip tiles copy the previous frame's indices into this channel, and this frame becomes
        // mPrevFrame below.
        byte[] palletizedData = compressChannel(palletizedChannel, prevPalletizedChannel, mConfig.getImageQuality(), colorMap);

        int offset = 0;

        // The length word counts only the tile stream, not the palette table written before it.
        offset += palletizedData.length;

        out.write(getOffset(offset));
        out.write(palletizedData);

        // If frame image is supposed to be dumped to png
        if(config.outputDebugImages() && palletes != null && palletes.get(frameCount) != null) {
            BufferedImage outputImage = frame.getImage(new int[] { mConfig.getRedBpp(), mConfig.getGreenBpp(), mConfig.getBlueBpp() });
            ImageIO.write(outputImage, "png", new File("output_orig" + mFrameCount + ".png"));

            outputImage = frame.getPalletizedImage(inverseColorMap);
            ImageIO.write(outputImage, "png", new File("output_pal" + mFrameCount + ".png"));
        }

        mFrameCount++;
        mPrevFrame = frame;

        return out.toByteArray();
    }

    /**
     * Reads each colour as 5-6-5 and widens it by shifting: 0xF800 gives r = 31<<3 = 248, g = 0, b
     * = 0. Draws one 64-pixel column per colour; a write failure is printed, not thrown.
     */
    private void dumpPalleteImage(List<Integer> colors) {
        BufferedImage palleteImage = new BufferedImage(colors.size(), 64, BufferedImage.TYPE_USHORT_555_RGB);

        for(int y = 0; y < 64; ++y) {
            for(int x = 0; x < colors.size(); ++x) {
                int r = (colors.get(x) >> 11) & 0x1F;
                r <<= 3;
                int g = (colors.get(x) >> 5) & 0x3F;
                g <<= 2;
                int b = colors.get(x) & 0x1F;
                b <<= 3;

                int[] rgbArray = new int[3];

                rgbArray[0] = r;
                rgbArray[1] = g;
                rgbArray[2] = b;

                int rgb = ((rgbArray[0] << 16) & 0xFF0000) | ((rgbArray[1] << 8) & 0xFF00) | (rgbArray[2] & 0xFF);

                palleteImage.setRGB(x, y, rgb);
            }
        }

        try {
            ImageIO.write(palleteImage, "png", new File("pallete" + mFrameCount + ".png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Index given to transparent pixels; formats not listed here, and Y1, get 0.
     */
    private int getTransparentIndex(DevicePixelFormat format) {
        if (format == DevicePixelFormat.RGB222) {
            return 255;
        } else if (format == DevicePixelFormat.RGB332) {
            return 227;
        } else if (format == DevicePixelFormat.RGB565) {
            return 0x0001;
        } else if (format == DevicePixelFormat.Y1) {
            // not using indexes
            return 0;
        }

        return 0;
    }

    /**
     * Builds a histogram by adding one to pallete[c] for each pixel's 16-bit colour c. The array
     * must cover every value getRgbSingle16 can return, and counts add up across calls.
     */
    public void getFrameColors(BufferedImage im, BufferedImage imAlpha, int[] pallete) throws IOException {
        FixedPalleteFrame frame = new FixedPalleteFrame(mWidth, mHeight);
        frame.setPaletteTransparentIndex(getTransparentIndex(mConfig.getPixelFormat()));

        boolean setImageOk = frame.setImage(im, imAlpha);
        if (!setImageOk) {
            throw new RuntimeException("Failed to set image!");
        }

        addColorsToCount(frame, new int[] {mConfig.getRedBpp(), mConfig.getGreenBpp(), mConfig.getBlueBpp() }, pallete);
    }

    /**
     * Linear scan over the colours (the keys) of inverseColorMap, returning null for a null or
     * empty map. Only a strictly smaller distance replaces the best, so on a tie the first key in
     * iteration order wins.
     */
    public static Integer getNearestColor(int colorInt, Map<Integer,Integer> inverseColorMap) {
        int nearestColor = 0;
        int minColorDistance = Integer.MAX_VALUE;

        if(inverseColorMap == null || inverseColorMap.isEmpty()) {
            return null;
        }

        for(Integer color : inverseColorMap.keySet()) {
            int colorDistance = getColorDistance(colorInt, color);
            if(colorDistance < minColorDistance) {
                nearestColor = color;
                minColorDistance = colorDistance;
            }
        }

        return nearestColor;
    }

    /**
     * Unweighted squared difference of the raw 5-bit red, 6-bit green and 5-bit blue fields, so a
     * green step counts as much as a red one despite green's wider range. For example 0xF800
     * against 0x0000 gives 31*31 = 961.
     */
    public static int getColorDistance(int colorInt, int color) {
        int b1 = (colorInt & 0x1F);
        int g1 = (colorInt >> 5) & 0x3F;
        int r1 = (colorInt >> 11) & 0x1F;

        int b2 = (color & 0x1F);
        int g2 = (color >> 5) & 0x3F;
        int r2 = (color >> 11) & 0x1F;

        int distance  =  (((b1) - (b2)))*(((b1) - (b2))) +
        		(((r1) - (r2)) * ((r1) - (r2))) +
        		(((g1) - (g2))*((g1) - (g2)));

        return distance;
    }

    private void addColorsToCount(FixedPalleteFrame frame, int[] bitsPerChannel, int[] pallete) {
        for (int y = 0; y < mHeight; ++y) {
            for (int x = 0; x < mWidth; ++x) {
                // Bit depths come from mConfig on each pixel.
                Color color = frame.getPixelWithBitsPerChannel(x, y, new int[] {mConfig.getRedBpp(), mConfig.getGreenBpp(), mConfig.getBlueBpp() });
                int colorInt = color.getRgbSingle16();
                pallete[colorInt]++;
            }
        }
    }

    /**
     * 32-bit little-endian; -1 becomes FF FF FF FF, the per-frame palette marker.
     */
    private byte[] getOffset(int offset) {
        return new byte[] { (byte) (offset & 0xFF), (byte) ((offset >> 8) & 0xFF), (byte) ((offset >> 16) & 0xFF),
                            (byte) ((offset >> 24) & 0xFF) };
    }

    private void flush(ByteArrayOutputStream output, int tag, int count, ByteArrayOutputStream data) throws IOException {
        flush(output, tag, count, data, null);
    }

    /**
     * Writes the run header and buffered tile data, adds their size to the tag's total and empties
     * the buffer. With a bit stream, pending bits are first padded to a byte and pushed into data,
     * so each run's bit-packed tiles end on a byte boundary.
     */
    private void flush(ByteArrayOutputStream output, int tag, int count, ByteArrayOutputStream data, BitOutputStream bitStream)
        throws IOException {

        // 2-bit tag, 6-bit count
        byte header = (byte) ((tag & 0x3) | (((count) << 2) & 0xFC));

        if (bitStream != null) {
            bitStream.align();
            bitStream.flush();
        }

        output.write(header);
        output.write(data.toByteArray());

        if (tag == TAG_SKIP) {
            mSkipBytes += (data.size() + 1);
        } else if (tag == TAG_SOLID) {
            mSolidBytes += (data.size() + 1);
        } else if (tag == TAG_MULTI_COLOR) {
            mTwoColorBytes += (data.size() + 1);
        } else if (tag == TAG_RAW) {
            mRawBytes += (data.size() + 1);
        }
        data.reset();
    }

    /**
     * Walks the channel in 4x4 tiles, row by row, and takes the first tag that fits in the order
     * skip, solid, multi-colour, raw. Runs of equal tags are flushed on change, at 63 tiles and at
     * the end of each tile row.
     */
    private byte[] compressChannel(Channel c, Channel prevC, Quality quality, Map<Integer,Integer> colorMap)
        throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int width = c.getWidth();
        int height = c.getHeight();

        // There is no previous frame for the first frame, so it has no skip tiles.
        SkipAnalyzer ska = (prevC != null) ? new SkipAnalyzer(prevC) : null;
        RawTileAnalyzer rta = new RawTileAnalyzer();
        SolidColorAnalyzer sca = new SolidColorAnalyzer();
        TileAnalyzer tca = null;
        SortedPalleteAnalyzer spa = null;

        if (mConfig.getColorsToPack() > 2) {
            tca = new MultiColorAnalyzer(mConfig.getColorsToPack());
        } else {
            tca = new TwoColorAnalyzer();
        }
        // Above 8 colours the sorted palette coder is set up, with its transparent colour chosen
        // per format.
        if (mConfig.getColorsToPack() > 8) {
            spa = new SortedPalleteAnalyzer();
            if (mConfig.getPixelFormat() == DevicePixelFormat.RGB222) {
            	spa.setDeviceTransparentColor(255);
            } else if (mConfig.getPixelFormat() == DevicePixelFormat.RGB332) {
            	spa.setDeviceTransparentColor(227);
        	} else {
            	spa.setDeviceTransparentColor(0xFFFF);
        	}
        }

        int newTag = TAG_INVALID;
        int currentTag = TAG_INVALID;
        int currentCount = 0;


        for (int y = 0; y < height; y += 4) {
            for (int x = 0; x < width; x += 4) {
                if (ska != null && ska.isViableTile(c, x, y, quality)) {
                    newTag = TAG_SKIP;

                    int[] data = prevC.getData(x, y, 4, 4);
                    c.setData(x, y, 4, 4, data);
                } else if (mConfig.getColorsToPack() > 0 && sca.isViableTile(c, x, y, quality)) {
                    newTag = TAG_SOLID;
                } else if (mConfig.getColorsToPack() > 1 && tca.isViableTile(c, x, y, quality)) {
                    newTag = TAG_MULTI_COLOR;
                    // use the sorted palette encoding when it is smaller
                    if (mConfig.getColorsToPack() > 8) {
                        tca.packTile(c, x, y, quality, colorMap);
                        int tcaSize = tca.getLastDataSize();
                        spa.packTile(c, x, y, quality, colorMap);
                        int spaSize = spa.getLastDataSize();

                        if (spaSize < tcaSize) {
                            newTag = TAG_RAW;
                            mSortedCount++;
                        }
                    }
                } else {
                    newTag = TAG_RAW;
                    mRawCount++;
                }

                // Heat map cost for this tile; for multi-colour it uses the size from the coder's
                // most recent packTile call.
                for (int i = 0; i < 4 ; i++) {
                    for (int j = 0; j < 4; j++) {
                        if (newTag == TAG_SOLID) {
                            heatMap[x+i][y+j] += 1;
                        } else if (newTag == TAG_RAW) {
                            heatMap[x+i][y+j] += 16;
                        } else if (newTag == TAG_MULTI_COLOR) {
                            heatMap[x+i][y+j] += tca.getLastDataSize();
                        }
                    }
                }

                // if there is a state change
                if ((currentTag != newTag) && (currentTag != TAG_INVALID)) {
                    flush(out, currentTag, currentCount, buffer);
                    currentCount = 0;
                    currentTag = newTag;
                }

                // if run is full
                if (currentCount == 63) {
                    flush(out, currentTag, currentCount, buffer);
                    currentCount = 0;
                    currentTag = newTag;
                }

                switch (newTag) {
                case TAG_SKIP:
                    // no buffer data
                    break;
                case TAG_SOLID:
                    buffer.write(sca.packTile(c, x, y, quality, colorMap));
                    break;
                case TAG_MULTI_COLOR:
                    buffer.write(tca.packTile(c, x, y, quality, colorMap));
                    break;
                case TAG_RAW:
                    if (mConfig.getColorsToPack() > 8) {
                        buffer.write(spa.packTile(c, x, y, quality, colorMap));
                    } else {
                        buffer.write(rta.packTile(c, x, y, quality, colorMap));
                    }
                    break;
                }

                // Setting the tag here also starts a run for the first tile of each row.
                currentTag = newTag;
                currentCount++;
            }

            // if row ends
            flush(out, currentTag, currentCount, buffer);
            currentCount = 0;
            currentTag = TAG_INVALID;
        }

        return out.toByteArray();
    }


    // packs a binary color frame as raw 1-bit rows
    private byte[] packRawBinaryColorFrame(Channel c) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitOutputStream bufferBitStream = new BitOutputStream(out);

        int width = c.getWidth();
        int height = c.getHeight();

        // Each row is written one bit per pixel and padded, so a 30-pixel row takes 4 bytes;
        // compressBinaryColor checks the total against mRawFrameSize.
        for(int y = 0; y < height; ++y) {
            int[] rowData = c.getData(0, y, width, 1);
            for (int i = 0; i < rowData.length; i++) {
                bufferBitStream.writeVal(rowData[i], 1);
            }

            // pad each row to a full byte
            bufferBitStream.align();
            bufferBitStream.flush();
        }

        return out.toByteArray();
    }


    /**
     * Same tile and run scheme as compressChannel, but payloads are bits: one bit per solid tile
     * and sixteen bits per multi-colour tile. The bit stream is byte-aligned at each run flush. A
     * tile that is not skip, solid or two-colour throws.
     */
    private byte[] compressBinaryColorChannel(Channel c, Channel prevC, Quality quality) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        BitOutputStream bufferBitStream = new BitOutputStream(buffer);

        int width = c.getWidth();
        int height = c.getHeight();

        SkipAnalyzer ska = (prevC != null) ? new SkipAnalyzer(prevC) : null;
        RawTileAnalyzer rta = new RawTileAnalyzer();
        SolidColorAnalyzer sca = new SolidColorAnalyzer();
        TwoColorAnalyzer tca = new TwoColorAnalyzer();

        int newTag = TAG_INVALID;
        int currentTag = TAG_INVALID;
        int currentCount = 0;

        for (int y = 0; y < height; y += 4) {
            for (int x = 0; x < width; x += 4) {
                if (ska != null && ska.isViableTile(c, x, y, quality)) {
                    newTag = TAG_SKIP;

                    int[] data = prevC.getData(x, y, 4, 4);
                    c.setData(x, y, 4, 4, data);
                } else if (mConfig.getColorsToPack() > 0 && sca.isViableTile(c, x, y, quality)) {
                    newTag = TAG_SOLID;
                } else if(mConfig.getColorsToPack() > 1 && tca.isViableTile(c, x, y, quality)) {
                    newTag = TAG_MULTI_COLOR;
                } else {
                    throw new RuntimeException("Invalid tag in Y1 format");
                }

                for (int i = 0; i < 4 ; i++) {
                    for (int j = 0; j < 4; j++) {
                        if (newTag == TAG_SOLID) {
                            heatMap[x+i][y+j] += 1;
                        } else if (newTag == TAG_MULTI_COLOR) {
                            // The Y1 multi-colour cost is a fixed 2, unlike the packed size used
                            // in compressChannel.
                            heatMap[x+i][y+j] += 2;
                        }
                    }
                }

                // if there is a state change
                if ((currentTag != newTag) && (currentTag != TAG_INVALID)) {
                    flush(out, currentTag, currentCount, buffer, bufferBitStream);
                    currentCount = 0;
                    currentTag = newTag;
                }

                // if run is full
                if (currentCount == 63) {
                    flush(out, currentTag, currentCount, buffer, bufferBitStream);
                    currentCount = 0;
                    currentTag = newTag;
                }

                switch (newTag) {
                case TAG_SKIP:
                    // no data
                    break;
                case TAG_SOLID:
                    // 1 Bpp format uses 1 bit only here instead of writing a byte for the color
                    byte[] solidTileData = sca.packTile(c, x, y, quality, null);
                    // Only the low bit of the packed solid colour is kept.
                    bufferBitStream.writeVal((int)solidTileData[0], 1);
                    break;
                case TAG_MULTI_COLOR:
                    // 1 Bpp format uses 1 bit only here instead of writing a byte for the color
                    int[] twoColorTileData = c.getData(x, y, 4,4);
                    for(int i = 0; i < twoColorTileData.length; ++i) {
                        bufferBitStream.writeVal(twoColorTileData[i], 1);
                    }
                    break;
                case TAG_RAW:
                    buffer.write(rta.packTile(c, x, y, quality, null));
                    break;
                }

                currentTag = newTag;
                currentCount++;
            }

            // if row ends
            flush(out, currentTag, currentCount, buffer, bufferBitStream);
            currentCount = 0;
            currentTag = TAG_INVALID;
        }

        return out.toByteArray();
    }

    /**
     * Totals cover every frame this instance has compressed, including the run headers.
     */
    public long getmSkipBytes() {
        return mSkipBytes;
    }

    public long getmSolidBytes() {
        return mSolidBytes;
    }

    public long getmTwoColorBytes() {
        return mTwoColorBytes;
    }

    public long getmRawBytes() {
        return mRawBytes;
    }

    public FixedPalleteFrame getmPrevFrame() {
        return mPrevFrame;
    }

    /**
     * Returns the live array, so later frames keep adding to what the caller holds.
     */
    public long[][] getHeatMap() {
        return heatMap;
    }

    public int getmRawCount() {
        return mRawCount;
    }

    public int getmSortedCount() {
        return mSortedCount;
    }
}
