package com.garmin.monkeybrains.resourcecompiler.cache;

import com.garmin.connectiq.common.compression.ImageCompressor;
import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.BitmapProcessor;

import java.io.File;
import java.io.IOException;

/**
 * Represents a cached image resource.
 */
public class CachedImage extends CachedResource {

    private static final String RESOURCE_TYPE = "i";

    /**
     * Hashes a file from a context so that we can uniquely identify outputs if and when inputs change.
     *
     * @param ctx The context representing all previous execution inputs.
     * @return A generic file object that has a unique name representing the context inputs.
     */
    private static File hashInputs(CachedResourceContext ctx) {
        ImageCompressor.Format imageFormat = ctx.getImageFormat();
        BitmapProcessor.ImageScale scale = ctx.getScale();
        BitmapProcessor.C3[] devicePalette = ctx.getDevicePalette();
        BitmapProcessor.C3[] userPalette = ctx.getUserPalette();

        // Every setting that affects the encoded bitmap is mixed in. A new context field left out
        // here would let changed settings reuse an old cache file.
        Integer hashCode = ctx.getResourceFileHash();
        if (hashCode == null) {
            hashCode = Integer.valueOf(0);
        }
        hashCode = (53 * hashCode) + Double.hashCode(ctx.getPaletteIntensity());
        // The dithering type, orientation and pixel format must be non-null. Only the five- and
        // sixteen-argument context constructors guarantee that.
        hashCode = (53 * hashCode) + ctx.getDitheringType().name().hashCode();
        hashCode = (53 * hashCode) + ((imageFormat == null) ? 0 : imageFormat.name().hashCode());
        // The scale contributes through its toString(), so two scales with the same text hash
        // alike.
        hashCode = (53 * hashCode) + ((scale == null) ? 0 : scale.toString().hashCode());
        hashCode = (53 * hashCode) + Integer.hashCode(ctx.getBpp());
        hashCode = (53 * hashCode) + ctx.getOrientation().name().hashCode();
        hashCode = (53 * hashCode) + ctx.getPixelFormat().name().hashCode();
        hashCode = (53 * hashCode) + Boolean.hashCode(ctx.getCompression());
        hashCode = (53 * hashCode) + Boolean.hashCode(ctx.getAutoPalettization());
        hashCode = (53 * hashCode) + Boolean.hashCode(ctx.getDisableTransparency());
        hashCode = (53 * hashCode) + Boolean.hashCode(ctx.getGpuSupport());
        hashCode = (53 * hashCode) + Boolean.hashCode(ctx.getAlphaBlendingSupport());

        // Palette entries are mixed in order, so reordering colours gives a new name. A null
        // palette and an empty one contribute nothing and hash the same.
        if (devicePalette != null) {
            for (BitmapProcessor.C3 item : devicePalette) {
                hashCode = (53 * hashCode) + item.hashCode();
            }
        }

        if (userPalette != null) {
            for (BitmapProcessor.C3 item : userPalette) {
                hashCode = (53 * hashCode) + item.hashCode();
            }
        }

        String fileName = RESOURCE_TYPE + Integer.toHexString(hashCode) + CACHED_RESOURCE_EXTENSION;
        return new File(ctx.getOutputDir(), fileName);
    }

    /**
     * Constructor.  Takes a resource context and normalizes input to a "file" object that represents the
     * inputs that were used during compilation.
     *
     * @param ctx The compilation context.
     */
    public CachedImage(CachedResourceContext ctx) {
        super(hashInputs(ctx));
    }

    /**
     * Caches a bitmap.
     *
     * @param bytes The byte stream to cache.
     * @throws IOException If the cache file could not be written.
     */
    public void cache(byte[] bytes) throws IOException {
        super.cache(bytes, ResourceType.BITMAP);
    }

}
