/*
 * Holds the inputs that decide what a compiled resource looks like, so that CachedAnimation,
 * CachedFont, CachedImage and CachedJson can fold them into a hash that names the cache file
 * inside the output directory. Each constructor fills only the fields one kind of resource hashes.
 * Every other field keeps its Java default of null, 0, 0.0 or false. Changing any value that a
 * hasher reads gives a different cache file name, so stale outputs are not reused.
 */
package com.garmin.monkeybrains.resourcecompiler.cache;

import com.garmin.connectiq.common.compression.ImageCompressor;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.BitmapProcessor;

import java.io.File;
import java.io.IOException;

public class CachedResourceContext {

    private File mOutputDir;
    private File mResourceFile;
    private String mJsonString;
    private double mPaletteIntensity;
    private BitmapProcessor.Dithering mDitheringType;
    private BitmapProcessor.C3[] mUserPalette;
    private ImageCompressor.Format mImageFormat;
    private BitmapProcessor.ImageScale mScale;
    private int mBpp;
    private Device.Orientation mOrientation;
    private Device.PixelFormat mPixelFormat;
    private BitmapProcessor.C3[] mDevicePalette;
    private boolean mCompression;
    private boolean mAutoPalettization;
    private boolean mDisableTransparency;
    private boolean mGpuSupport;
    private boolean mAlphaBlendingSupport;
    private String mFilter;
    private boolean mAntiAlias;
    private boolean mHasRleCompression;

    /**
     * Sets only the output directory and the source file, so a hash built from this context
     * depends on the file's path, length and modification time alone. AnimationProcessor builds
     * its context this way.
     */
    public CachedResourceContext(File outputDir, File resourceFile) {
        mOutputDir = outputDir;
        mResourceFile = resourceFile;
    }

    /**
     * No resource file is set here, so getResourceFileHash returns null and CachedJson falls back
     * to hashing this string instead.
     */
    public CachedResourceContext(File outputDir, String jsonString) {
        mOutputDir = outputDir;
        mJsonString = jsonString;
    }

    /**
     * Font settings. CachedFont folds the filter, orientation, anti-aliasing, GPU and RLE flags
     * into its hash, and counts a null filter as 0.
     */
    public CachedResourceContext(File outputDir, File resourceFile, String filter, Device.Orientation orientation, boolean antiAlias, boolean gpuSupport, boolean hasRleCompression) {
        mOutputDir = outputDir;
        mResourceFile = resourceFile;
        mFilter = filter;
        mOrientation = orientation;
        mAntiAlias = antiAlias;
        mGpuSupport = gpuSupport;
        mHasRleCompression = hasRleCompression;
    }

    /**
     * Delegates with fixed defaults: zero intensity, no dithering, no palettes, bpp 0, orientation
     * 0, default pixel format and all flags false except alpha blending. Images built this way
     * differ in hash only by file, format, scale and alpha blending.
     */
    public CachedResourceContext(File outputDir, File resourceFile, ImageCompressor.Format imageFormat, BitmapProcessor.ImageScale scale, boolean alphaBlendingSupport) {
        this(outputDir, resourceFile, 0.0, BitmapProcessor.Dithering.NONE, null, imageFormat, scale, 0, Device.Orientation.GFX_ORNTN_0, Device.PixelFormat.DEFAULT, null, false, false, false, false, alphaBlendingSupport);
    }

    public CachedResourceContext(File outputDir, File resourceFile,
                                 double paletteIntensity, BitmapProcessor.Dithering ditheringType,
                                 BitmapProcessor.C3[] userPalette, ImageCompressor.Format imageFormat,
                                 BitmapProcessor.ImageScale scale, int bpp, Device.Orientation orientation,
                                 Device.PixelFormat pixelFormat,
                                 BitmapProcessor.C3[] devicePalette, boolean compression,
                                 boolean autoPalettization, boolean disableTransparency, boolean gpuSupport, boolean
                                         alphaBlendingSupport) {
        mOutputDir = outputDir;
        mResourceFile = resourceFile;
        mPaletteIntensity = paletteIntensity;
        mDitheringType = ditheringType;
        mUserPalette = userPalette;
        mImageFormat = imageFormat;
        mScale = scale;
        mBpp = bpp;
        mOrientation = orientation;
        mPixelFormat = pixelFormat;
        mDevicePalette = devicePalette;
        mCompression = compression;
        mAutoPalettization = autoPalettization;
        mDisableTransparency = disableTransparency;
        mGpuSupport = gpuSupport;
        mAlphaBlendingSupport = alphaBlendingSupport;
    }

    public File getOutputDir() {
        return mOutputDir;
    }

    /**
     * Combines the canonical path, the file length and the last-modified time, so editing or
     * touching the file yields a new cache name. Returns null when no resource file was given, and
     * each caller picks its own fallback for that case.
     */
    public Integer getResourceFileHash() {
        Integer hashCode = null;
        if (mResourceFile != null) {
            String path = "";
            try {
                // Canonical resolution can throw IOException. Falling back to the absolute path
                // still gives a stable name for that spelling of the file.
                path = mResourceFile.getCanonicalPath();
            } catch (IOException ex) {
                path = mResourceFile.getAbsolutePath();
            }
            hashCode = path.hashCode();
            // The int arithmetic wraps silently on overflow, which is acceptable for a hash.
            // Long.hashCode folds the two halves of the long together. For example, a length of
            // 100 adds 100, so the result is 53 * pathHash + 100 before the timestamp step.
            hashCode = 53 * hashCode + Long.hashCode(mResourceFile.length());
            // The last-modified time comes through Long.hashCode as well, so two files with the
            // same path and length but different timestamps get different names.
            hashCode = 53 * hashCode + Long.hashCode(mResourceFile.lastModified());
        }
        return hashCode;
    }

    public String getJsonString() {
        return mJsonString;
    }

    public double getPaletteIntensity() {
        return mPaletteIntensity;
    }

    public BitmapProcessor.Dithering getDitheringType() {
        return mDitheringType;
    }

    public BitmapProcessor.C3[] getUserPalette() {
        return mUserPalette;
    }

    public ImageCompressor.Format getImageFormat() {
        return mImageFormat;
    }

    public BitmapProcessor.ImageScale getScale() {
        return mScale;
    }

    public int getBpp() {
        return mBpp;
    }

    public Device.Orientation getOrientation() {
        return mOrientation;
    }

    public Device.PixelFormat getPixelFormat() {
        return mPixelFormat;
    }

    public BitmapProcessor.C3[] getDevicePalette() {
        return mDevicePalette;
    }

    public boolean getCompression() {
        return mCompression;
    }

    public boolean getAutoPalettization() {
        return mAutoPalettization;
    }

    public boolean getDisableTransparency() {
        return mDisableTransparency;
    }

    public boolean getGpuSupport() {
        return mGpuSupport;
    }

    public boolean getAlphaBlendingSupport() {
        return mAlphaBlendingSupport;
    }

    public String getFilter() {
        return mFilter;
    }

    public boolean getAntiAlias() {
        return mAntiAlias;
    }

    public boolean getHasRleCompression() {
        return mHasRleCompression;
    }
}
