/*
 * Turns one source image, with an optional separate alpha image, into a frame padded to multiples
 * of 4 and holding RGB565 pixels plus per-pixel alpha. From those raw values it fills the P
 * channel with palette indices (setPalletizedChannel) or with one-bit luminance
 * (setLuminanceChannel). setPalletizedChannel reads the raw channels, the alpha flag and the
 * transparent index, so setImage and setPaletteTransparentIndex come before it. Colour matching
 * goes through getPixelWithBitsPerChannel, which cuts each 565 channel down to the configured bits
 * and repacks it as the RGB565 key of the inverse colour map (RGB565 → palette index).
 */
package com.garmin.connectiq.common.video;

import com.garmin.connectiq.common.video.compressor.Configuration;
import com.garmin.connectiq.common.video.compressor.FrameCompressor;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FixedPalleteFrame {
    // FixedPalleteFrame objects keep these buffers:
    // * P   - palette indices, or binary colors for Y1
    // * RAW - the source pixels as RGB565

    public enum Buffer {
        P, RAW
    }

    private Channel mP;
    private Channel mRaw;
    /**
     * Per-pixel alpha taken from bits 24-31 of the values passed to setBlock; consulted only when
     * hasAlpha is set.
     */
    private Channel mRawAlpha;

    private int mWidth, mHeight;

    private boolean hasAlpha;
    /**
     * Index written for fully transparent pixels; an int field, so it is 0 until
     * setPaletteTransparentIndex is called.
     */
    private int mPaletteTransparentIndex;

    public FixedPalleteFrame(int width, int height) {
        // Pad image to multiple of 4 so all compression functions don't
        // have to deal with edge conditions.
        mWidth = (width & 3) == 0 ? width : ((width) | 3) + 1;
        // Rounds up to the next multiple of 4: 130 → (130|3)+1 = 132, while 128 stays 128.
        mHeight = (height & 3) == 0 ? height : ((height) | 3) + 1;

        mP = new Channel(mWidth, mHeight);
        mRaw = new Channel(mWidth, mHeight);
        mRawAlpha = new Channel(mWidth, mHeight);
        hasAlpha = false;
    }

    public boolean setImage(BufferedImage im, BufferedImage imAlpha) {
        // mark the frame as having alpha
        if (im.getColorModel().hasAlpha() || imAlpha != null) {
            // Nothing here resets the flag to false, so once set it stays set for this frame.
            hasAlpha = true;
        }
        int imageW = im.getWidth();
        int imageH = im.getHeight();

        int pixels[] = new int[16];
        int alpha[] = new int[16];
        // read blocks of 4x4
        for (int y = 0; y < imageH; y += 4)
            for (int x = 0; x < imageW; x += 4)
                try {
                    // Edge blocks are narrower or shorter. getRGB then fills only w*h
                    // entries, using scan width 4; the rest stay 0.
                    int w = (x + 4) <= imageW ? 4 : (imageW - x);
                    int h = (y + 4) <= imageH ? 4 : (imageH - y);
                    Arrays.fill(pixels, 0);
                    Arrays.fill(alpha, 0);
                    // Scan width 4 puts block row r at pixels[r*4]; without an alpha image the
                    // source's own alpha byte stays in each value.
                    im.getRGB(x, y, w, h, pixels, 0, 4);
                    if (imAlpha != null) {
                        imAlpha.getRGB(x, y, w, h, alpha, 0, 4);
                        for (int i = 0; i < pixels.length; i++) {
                            int rgb = pixels[i] & 0x00ffffff;
                            // The low 8 bits of each alpha-image pixel become the alpha byte.
                            int alp = alpha[i] & 0xff;
                            // Alpha of 127 or less becomes 0, so half-transparent pixels later get
                            // the transparent palette index; higher values are kept.
                            alp = alp <= 127 ? 0 : alp;
                            pixels[i] = rgb | (alp << 24);
                        }
                    }
                    // setBlock fails only on unaligned coordinates or a non-16 array, and neither
                    // can occur from this loop.
                    if (!setBlock(x, y, pixels))
                        return false;
                } catch (ArrayIndexOutOfBoundsException exp) {
                    // skip blocks that cannot be read
                }
        return true;
    }

    public BufferedImage getPalletizedImage(Map<Integer, Integer> inverseColorMap) {
        // Reverse the map.
        Map<Integer, Integer> colorMap = new HashMap<Integer, Integer>();
        for (Integer k : inverseColorMap.keySet()) {
            colorMap.put(inverseColorMap.get(k), k);
        }

        // Palette colours are widened from RGB565 to 8 bits per channel and drawn into a 555
        // image, so green keeps only 5 bits.
        BufferedImage im = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_USHORT_555_RGB);
        for (int y = 0; y < mHeight; y++)
            for (int x = 0; x < mWidth; x++) {
                int palletized = mP.get(x, y);
                Integer color16 = colorMap.get(palletized);
                // Every index in P must have an entry in the reversed map (index → RGB565),
                // otherwise rendering stops with an exception.
                if (color16 == null) {
                    int palleteSize = inverseColorMap.size();
                    throw new RuntimeException(
                            "Color used not found in pallete! (Pallete Size: " + palleteSize + " )");
                }
                // e.g. 0xF800 → r=0xF8, g=0, b=0.
                int r = ((((color16 >> 11) & 0x1F) << 3) & 0xFF);
                int g = ((((color16 >> 5) & 0x3F) << 2) & 0xFF);
                int b = ((((color16) & 0x1F) << 3) & 0xFF);
                int color = ((r << 16) & 0xFF0000) | ((g << 8) & 0xFF00) | (b & 0xFF);
                im.setRGB(x, y, color);
            }
        return im;
    }

    public BufferedImage getImage(int[] bitsPerChannel) {
        BufferedImage im = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_USHORT_555_RGB);
        for (int y = 0; y < mHeight; y++)
            for (int x = 0; x < mWidth; x++) {
                Color color = getPixelWithBitsPerChannel(x, y, bitsPerChannel);
                int rgb[] = color.getRgb();
                int argb = ((rgb[0] << 16) & 0x00FF0000) | ((rgb[1] << 8) & 0x0000FF00) | (rgb[2] & 0x000000FF);
                im.setRGB(x, y, argb);
            }
        return im;
    }

    public BufferedImage getBinaryColorImage() {
        BufferedImage im = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_USHORT_555_RGB);
        for (int y = 0; y < mHeight; y++)
            for (int x = 0; x < mWidth; x++) {
                int binary = getBinaryColor(x, y);
                // 1 becomes white and 0 black.
                int color = binary > 0 ? 0xFFFFFF : 0;
                im.setRGB(x, y, color);
            }
        return im;
    }

    public Channel getChannel(Buffer b) {
        switch (b) {
            // The default falls through to P, so every value other than RAW yields the P channel.
            default:
            case P:
                return mP;

            case RAW:
                return mRaw;
        }
    }

    public void setLuminanceChannel() {
        for (int y = 0; y < mHeight; y++)
            for (int x = 0; x < mWidth; x++) {
                // P then holds 0 or 1 per pixel, including the padding cells.
                int binary = getBinaryColor(x, y);
                getChannel(Buffer.P).set(x, y, binary);
            }
    }

    public void setPalletizedChannel(Configuration config, Map<Integer, Integer> inverseColorMap) {
        // Reverse the map.
        Map<Integer, Integer> colorMap = new HashMap<Integer, Integer>();
        for (Integer k : inverseColorMap.keySet()) {
            colorMap.put(inverseColorMap.get(k), k);
        }

        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                // e.g. with 2 bits for red, a raw red of 0xF8 becomes 0xC0 before repacking to the
                // 565 lookup key.
                Color color = getPixelWithBitsPerChannel(x, y,
                        new int[] { config.getRedBpp(), config.getGreenBpp(), config.getBlueBpp() });
                int color16 = color.getRgbSingle16();

                // If alpha is zero, it should be always treated as transparent.
                if (hasAlpha && mRawAlpha.get(x, y) == 0) {
                    getChannel(Buffer.P).set(x, y, mPaletteTransparentIndex);
                } else if (inverseColorMap.containsKey(color16)) {
                    int data = inverseColorMap.get(color16);
                    // An opaque pixel whose colour maps to the transparent index is moved to a
                    // fixed other index for the format.
                    if (data == mPaletteTransparentIndex) {
                        data = doTransparentOverride(config.getPixelFormat());
                    }
                    getChannel(Buffer.P).set(x, y, data);
                } else {
                    // Use the closest palette color for colors missing from the palette.
                    Integer nearestColor = FrameCompressor.getNearestColor(color16, inverseColorMap);
                    int data = inverseColorMap.get(nearestColor);
                    if (data == mPaletteTransparentIndex) {
                        data = doTransparentOverride(config.getPixelFormat());
                    }
                    getChannel(Buffer.P).set(x, y, data);
                }
            }
        }
    }

    // Replacement index for opaque pixels that would map to the transparent index.
    private int doTransparentOverride(EncoderEntry.DevicePixelFormat pixelFormat) {
        // One fixed replacement index per format; a null format throws.
        if (pixelFormat == EncoderEntry.DevicePixelFormat.RGB222) {
            return 63;
        } else if (pixelFormat == EncoderEntry.DevicePixelFormat.RGB332) {
            return 195;
        } else if (pixelFormat == EncoderEntry.DevicePixelFormat.RGB565) {
            return 2;
        } else if (pixelFormat == EncoderEntry.DevicePixelFormat.Y1) {
            return 1;
        }

        throw new RuntimeException("Invalid pixel format.");
    }

    public int getBinaryColor(int x, int y) {
        // Full 8 bits per channel, so only the 565 storage affects the threshold.
        Color c = getPixelWithBitsPerChannel(x, y, new int[] { 8, 8, 8 });
        return c.getBinaryColor();
    }

    public Color getPixelWithBitsPerChannel(int x, int y, int[] bitsPerChannel) {
        int colorRGB565 = mRaw.get(x, y);
        Color c = new Color();
        // Unpacks 565; e.g. 0xFFFF → 31, 63, 31, which the shifts below widen to 248, 252, 248.
        int r = (colorRGB565 >> 11) & 0x1F, g = (colorRGB565 >> 5) & 0x3F, b = (colorRGB565) & 0x1F;

        r <<= 3;
        g <<= 2;
        b <<= 3;

        // Right then left shift clears the low (8 - bits) bits: with 3 bits, 248 → 7 → 224; with 8
        // bits the value is unchanged.
        r >>= 8 - bitsPerChannel[0];
        r <<= 8 - bitsPerChannel[0];

        g >>= 8 - bitsPerChannel[1];
        g <<= 8 - bitsPerChannel[1];

        b >>= 8 - bitsPerChannel[2];
        b <<= 8 - bitsPerChannel[2];

        c.setColorRgb(r, g, b);
        return c;
    }

    private boolean setBlock(int x, int y, int[] pixels) {
        Color[] color = new Color[16];
        Integer[] alpha = new Integer[16];

        // When either check fails, nothing is written and false is returned.
        if ((x & 3) != 0 || (y & 3) != 0) // assert block edges on 4x4
            return false;
        if (pixels.length != 16) // only 4x4 blocks
            return false;

        // creating color object
        for (int i = 0; i < pixels.length; i++) {
            color[i] = new Color(pixels[i]);
            // Alpha is the top byte of each ARGB value, e.g. 0xFF for a source image without
            // alpha.
            alpha[i] = (0x000000FF) & (pixels[i] >> 24);
        }

        // set the raw image
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++) {
                Color c = color[i * 4 + j];
                // pixels[i*4+j] is block row i, column j, matching the scan width 4 used by
                // setImage.
                mRaw.set(x + j, y + i, c.getRgbSingle16());
                mRawAlpha.set(x + j, y + i, alpha[i * 4 + j].intValue());
            }

        return true;
    }

    public void setPaletteTransparentIndex(int mPalleteTransparentIndex) {
        this.mPaletteTransparentIndex = mPalleteTransparentIndex;
    }
}
