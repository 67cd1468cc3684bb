package com.garmin.connectiq.common.video;

import com.garmin.connectiq.common.video.compressor.Configuration;
import com.garmin.connectiq.common.video.compressor.FrameCompressor;
import com.garmin.connectiq.common.video.compressor.TileAnalyzer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Video Encoder and Compressor
public class EncoderEntry {
    /**
     * These defaults go into every Configuration built by configurePalette.
     */
    private static final int PALLETTE_LOOKAHEAD_FRAMES_DEFAULT = 15;
    private static final int PALLETTE_DISTANCE_CUTOFF_DEFAULT = 1000;
    private static final int PALLETTE_SIZE_LIMIT_DEFAULT = 256;

    // Supported device pixel formats.
    public static enum DevicePixelFormat {
        /**
         * mValue is each format's numeric code. getBpp gives the bits per pixel written into the
         * header.
         */
        RGB222(0), RGB565(1), RGB332(2), Y1(3);

        public int mValue;

        DevicePixelFormat(int value) {
            mValue = value;
        }

        public int getBpp() {
            if (this == RGB222 || this == RGB332) {
                return 8;
            } else if (this == RGB565) {
                return 16;
            } else if (this == Y1) {
                return 1;
            }

            // Reached only when a constant has no branch above. The four current constants all
            // return.
            throw new RuntimeException("Invalid pixel format.");
        }
    }

    // Cache palettes for RGB222, RGB332, and RGB565.
    // Binary color format does not have a palette.
    Map<Integer, Map<Integer, Integer>> mPaletteRGB222, mPaletteRGB332, mPaletteRGB556;

    // Given the input video file, alpha video file (optional), and type, return an abstract
    // Video object used in the algorithm.
    public Video getVideo(File inputFile, File inputAlphaFile, Video.Type videoType) throws IOException {
        // For GIF input, inputAlphaFile is ignored. Only YUV input can have an alpha reader.
        FrameReader fr = null;
        FrameReader afr = null;
        if (videoType == Video.Type.GIF) {
            fr = new GifFrameReader(inputFile);
        } else {
            FileInputStream inputStream = new FileInputStream(inputFile);
            try {
                fr = new YuvFrameReader(inputStream);
                if (inputAlphaFile != null) {
                    afr = new YuvFrameReader(new FileInputStream(inputAlphaFile));
                }
            } catch (IOException e) {
                inputStream.close();
                throw e;
            }
        }

        return new Video(videoType, fr, afr);
    }
    
    // Given the image quality, target pixel format, and palette size, return a configuration object
    // for that.
    public Configuration configurePalette(DevicePixelFormat pixelFormat,
            TileAnalyzer.Quality imageQuality, int bpc, int colorsToPack) {
        // The same bpc is used for red, green and blue.
        Configuration config = new Configuration(
                pixelFormat,
                imageQuality,
                colorsToPack,
                PALLETTE_LOOKAHEAD_FRAMES_DEFAULT,
                PALLETTE_DISTANCE_CUTOFF_DEFAULT,
                PALLETTE_SIZE_LIMIT_DEFAULT,
                bpc, bpc, bpc);
        config.setOutputDebugImages(false);
        return config;
    }

    // Given a device pixel format and the collection of images for the video, return corresponding
    // palette(s). RGB222 and RGB332 use fixed palettes, RGB565 is calculated from the given
    // frames, and other formats have no palette (null).
    public Map<Integer, Map<Integer, Integer>> generatePalettes(
            DevicePixelFormat pixelFormat,
            Configuration config,
            ArrayList<BufferedImage> images) {
        // Each palette is built on the first call and cached per instance. The RGB565 palette
        // comes from the first call's config and images, and later calls return it unchanged even
        // for other frames.
        if (pixelFormat == DevicePixelFormat.RGB222) {
            if (mPaletteRGB222 == null) {
                mPaletteRGB222 = PalleteGenerator.generatePalleteRGB222();
            }
            return mPaletteRGB222;
        } else if (pixelFormat == DevicePixelFormat.RGB565) {
            if (mPaletteRGB556 == null) {
                mPaletteRGB556 = PalleteGenerator.generatePalletes(config, images, images.size());
            }
            return mPaletteRGB556;
        } else if (pixelFormat == DevicePixelFormat.RGB332) {
            if (mPaletteRGB332 == null) {
                mPaletteRGB332 = PalleteGenerator.generatePalleteRGB332();
            }
            return mPaletteRGB332;
        }

        // Y1 gets null, which is what compressFrames requires for binary formats.
        return null;
    }

    // Given the required parameters, create the video header and return it as a byte array.
    // This does not contain the actual animation stream data as the encoding (compression) must
    // be completed first to understand the stream length.
    public byte[] createVideoHeader(DevicePixelFormat format, int animationFrameCount,
            int width, int height, int bpc, int quality, int msPerFrame,
            byte[] paletteIfAny) {
        int compressionLevel = quality;
        int colorDepth = bpc;

        // A fixed 30-byte header is followed by the palette bytes. paletteIfAny must not be null;
        // pass an empty array when there is no palette.
        byte[] header = new byte[30 + paletteIfAny.length];
        // The four leading bytes are constant in every header.
        header[0] = (byte)(0x20);
        header[1] = (byte)(0x01);
        header[2] = (byte)(0x60);
        header[3] = (byte)(0x0D);

        // Multi-byte fields are little-endian. For example, 300 frames is written as 0x2C, 0x01,
        // 0x00, 0x00.
        header[4] = (byte)(animationFrameCount & 0xFF);        // AnimationFrameCount
        header[5] = (byte)((animationFrameCount >> 8) & 0xFF);
        header[6] = (byte)((animationFrameCount >> 16) & 0xFF);
        header[7] = (byte)((animationFrameCount >> 24) & 0xFF);

        // Width and height keep only their low 16 bits, so values above 65535 wrap.
        header[8] = (byte)(width & 0xFF);       // Width
        header[9] = (byte)((width >> 8) & 0xFF);
        header[10] = (byte)(height & 0xFF);     // Height
        header[11] = (byte)((height >> 8) & 0xFF);

        header[12] = (byte)colorDepth;   // Bits Per Red
        header[13] = (byte)colorDepth;   // Bits Per Green
        header[14] = (byte)colorDepth;   // Bits Per Blue
        // Quality and bpc are each truncated to one byte.
        header[15] = (byte)compressionLevel;   // Compression

        // The frame delay is 16 bits. For example, 40 ms is written as 0x28, 0x00.
        header[16] = (byte)(msPerFrame & 0xFF);        // Frame Delay (ms)
        header[17] = (byte)((msPerFrame >> 8) & 0xFF);

        // One byte: 1 for Y1, 8 for RGB222/RGB332, 16 for RGB565.
        header[18] = (byte)(format.getBpp());            // Bits per pixel
        // Bytes 19 to 23 are always zero.
        header[19] = (byte)(0x00);
        header[20] = (byte)(0x00);
        header[21] = (byte)(0x00);
        header[22] = (byte)(0x00);
        header[23] = (byte)(0x00);

        // The stream length is 0 until compression is done. The caller patches it later with
        // setHeaderVideoFileLength.
        header = setHeaderVideoFileLength(header, 0);

        // The palette length is stored in 16 bits. Above 65535 the field wraps, while the whole
        // palette is still appended.
        header[28] = (byte)(paletteIfAny.length & 0xFF);       // PaletteSize/ExtraDataLength
        header[29] = (byte)((paletteIfAny.length >> 8) & 0xFF);

        for (int i = 30; i < header.length; i++) {
            header[i] = paletteIfAny[i - 30];
        }

        return header;
    }

    // Sets the video file length to header.
    public byte[] setHeaderVideoFileLength(byte[] header, long videoContentLength) {
        // Writes bytes 24 to 27 little-endian into the same array and returns it. The header must
        // be at least 28 bytes, and lengths above 32 bits lose their high bits.
        header[24] = (byte)(videoContentLength & 0xFF);
        header[25] = (byte)((videoContentLength >> 8) & 0xFF);
        header[26] = (byte)((videoContentLength >> 16) & 0xFF);
        header[27] = (byte)((videoContentLength >> 24) & 0xFF);

        return header;
    }

    // Given the extracted video frames, compress the source images into output stream based on the
    // compression configuration for the given pixel format.
    public ByteArrayOutputStream compressFrames(ArrayList<BufferedImage> videoFrames,
            ArrayList<BufferedImage> videoAlphaFrames, int width, int height,
            Configuration config, Map<Integer, Map<Integer, Integer>> palette)
            throws IOException {
        // Stays null for binary-color formats.
        Map<Integer, Integer> reverseColorMap = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Create the compressor for frames.
        FrameCompressor compressor = new FrameCompressor(width, height, config);

        // A binary format must have no palette. Every other format needs a non-empty entry under
        // key 0.
        if (config.isBinaryColorFormat()) {
            // No palette (Y1)
            if (palette != null) {
                throw new RuntimeException("Device pixel format doesn't support palette.");
            }
        } else {
            // Has palette.
            if (palette == null || !palette.containsKey(0)) {
                throw new RuntimeException("Failed to generate palette(s).");
            }

            // Get the global palette map.
            Map<Integer, Integer> colorMap = palette.get(0);
            if (colorMap == null || colorMap.isEmpty()) {
                throw new RuntimeException("Failed to generate palette(s).");
            }

            // Reverse the map so colors can be matched to palette entries.
            reverseColorMap = new HashMap<Integer, Integer>();
            // Maps value back to key. If two keys share a value, the one iterated last wins, and
            // HashMap order is unspecified.
            for (Integer c : colorMap.keySet()) {
                reverseColorMap.put(colorMap.get(c), c);
            }
        }

        int frames = videoFrames.size();
        int currentFrameIndex = 0;

        BufferedImage currentImage = null, newImage = null;
        // An empty frame list returns an empty stream.
        while (currentFrameIndex < frames) {
            currentImage = videoFrames.get(currentFrameIndex);

            byte[] result = null;
            if (config.isBinaryColorFormat()) {
                // ----------------------
                // Binary Color
                // ----------------------
                result = compressor.compressBinaryColor(currentImage, config, currentFrameIndex);
            } else {
                // ----------------------
                // Non-Binary Color
                // ----------------------
                if (videoAlphaFrames == null) {
                    result = compressor.compressFrame(currentImage, config, reverseColorMap,
                            currentFrameIndex, palette);
                } else {
                    // The alpha list must have at least as many frames as videoFrames, or get()
                    // throws.
                    newImage = videoAlphaFrames.get(currentFrameIndex);
                    result = compressor.compressFrameWithAlpha(currentImage, newImage, config,
                            reverseColorMap, currentFrameIndex, palette);
                }
            }

            // Compressed frames are appended back to back in index order, with nothing between
            // them.
            out.write(result);

            currentFrameIndex++;
        }

        return out;
    }
}
