/*
 * Holds the settings a frame compressor reads: per-channel bit depths, tile quality, pixel format,
 * palette tuning values and a debug-dump flag. The constructor sets them by format. For Y1 it
 * discards the bit depths and palette arguments, zeroes them and fixes the packed colour count at
 * two. Every other format keeps the values passed in. Only the debug flag can change after
 * construction.
 */
package com.garmin.connectiq.common.video.compressor;

import com.garmin.connectiq.common.video.EncoderEntry.DevicePixelFormat;
import com.garmin.connectiq.common.video.compressor.TileAnalyzer.Quality;

public class Configuration {
    private int mRedBpp;
    private int mGreenBpp;
    private int mBlueBpp;
    private TileAnalyzer.Quality mImageQuality;
    private DevicePixelFormat mPixelFormat;
    /**
     * Not a constructor argument, so it is false until setOutputDebugImages is called; when true,
     * FrameCompressor writes PNG dumps relative to the working directory.
     */
    private boolean outputDebugImages;
    private int mPaletteLookaheadFrames;
    private int mPaletteDistanceCutoff;
    private int mPaletteSizeLimit;
    /**
     * FrameCompressor compares this against thresholds: above 0 allows solid tiles, above 1
     * multi-colour tiles, above 2 the multi-colour analyzer in place of the two-colour one, and
     * above 8 the sorted palette coder.
     */
    private int mColorsToPack;

    public Configuration (DevicePixelFormat format, TileAnalyzer.Quality frameQuality, int colorsToPack, int paletteLookaheadFrames
            , int paletteDistanceCutoff, int paletteSizeLimit, int redBpp, int greenBpp, int blueBpp) {
        mImageQuality = frameQuality;

        mPixelFormat = format;
        // Any bpp or palette arguments given with Y1 are dropped here, so the getters below return
        // 0 for them.
        if (mPixelFormat == DevicePixelFormat.Y1) {
            // Y1 BPP fields are not relevant here
            mRedBpp = 0;
            mGreenBpp = 0;
            mBlueBpp = 0;

            // Always packs 2 colors, no palette
            mColorsToPack = 2;
            mPaletteLookaheadFrames = 0;
            mPaletteDistanceCutoff = 0;
            mPaletteSizeLimit = 0;
        } else {
            mRedBpp = redBpp;
            mGreenBpp = greenBpp;
            mBlueBpp = blueBpp;

            // General Palettized parameters
            mColorsToPack = colorsToPack;
            mPaletteLookaheadFrames = paletteLookaheadFrames;
            mPaletteDistanceCutoff = paletteDistanceCutoff;
            mPaletteSizeLimit = paletteSizeLimit;
        }
    }

    public Quality getImageQuality() {
        return mImageQuality;
    }

    public int getRedBpp() {
        return mRedBpp;
    }

    public int getGreenBpp() {
        return mGreenBpp;
    }

    public int getBlueBpp() {
        return mBlueBpp;
    }

    public boolean isBinaryColorFormat() {
        return mPixelFormat == DevicePixelFormat.Y1;
    }

    /**
     * True only for RGB222 and RGB332; FrameCompressor then takes its colour map from key 0 of the
     * palette map instead of a per-frame palette.
     */
    public boolean hasFixedPalette() {
        return mPixelFormat == DevicePixelFormat.RGB222 || mPixelFormat == DevicePixelFormat.RGB332;
    }

    public DevicePixelFormat getPixelFormat() {
        return mPixelFormat;
    }

    public boolean outputDebugImages() {
        return outputDebugImages;
    }

    public void setOutputDebugImages(boolean outputDebugImages) {
        this.outputDebugImages = outputDebugImages;
    }

    public int getPalleteLookaheadFrames() {
        return mPaletteLookaheadFrames;
    }

    public int getPalleteDistanceCutoff() {
        return mPaletteDistanceCutoff;
    }

    public int getColorsToPack() {
        return mColorsToPack;
    }

    public int getPalleteSizeLimit() {
        return mPaletteSizeLimit;
    }
}
