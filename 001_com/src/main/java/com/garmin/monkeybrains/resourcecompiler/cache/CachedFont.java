package com.garmin.monkeybrains.resourcecompiler.cache;

import com.garmin.connectiq.common.monkeyc.ResourceType;

import java.io.File;
import java.io.IOException;

/**
 * Represents a cached font resource.
 */
public class CachedFont extends CachedResource {

    private static final String RESOURCE_TYPE = "f";

    /**
     * Hashes a file from a context so that we can uniquely identify outputs if and when inputs change.
     *
     * @param ctx The context representing all previous execution inputs.
     * @return A generic file object that has a unique name representing the context inputs.
     */
    private static File hashInputs(CachedResourceContext ctx) {
        String filter = ctx.getFilter();
        Integer hashCode = ctx.getResourceFileHash();
        if (hashCode == null) {
            hashCode = Integer.valueOf(0);
        }
        // Every setting that changes the compiled font must be folded in here, or a stale cache
        // file would be reused. The multiply-and-add overflow wraps silently.
        hashCode = (53 * hashCode) + ((filter == null) ? 0 : filter.hashCode());
        // The orientation must be non-null, so the context has to come from the seven-argument
        // font constructor.
        hashCode = (53 * hashCode) + ctx.getOrientation().name().hashCode();
        hashCode = (53 * hashCode) + Boolean.hashCode(ctx.getAntiAlias());
        hashCode = (53 * hashCode) + Boolean.hashCode(ctx.getGpuSupport());
        hashCode = (53 * hashCode) + Boolean.hashCode(ctx.getHasRleCompression());

        // For example, a hash of 255 gives "fff.mbc".
        String fileName = RESOURCE_TYPE + Integer.toHexString(hashCode) + CACHED_RESOURCE_EXTENSION;
        return new File(ctx.getOutputDir(), fileName);
    }

    /**
     * Constructor.  Takes a resource context and normalizes input to a "file" object that represents the
     * inputs that were used during compilation.
     *
     * @param ctx The compilation context.
     */
    public CachedFont(CachedResourceContext ctx) {
        super(hashInputs(ctx));
    }

    /**
     * Caches a font.
     *
     * @param bytes The byte stream to cache.
     * @throws IOException If the cache file could not be written.
     */
    public void cache(byte[] bytes) throws IOException {
        super.cache(bytes, ResourceType.FONT);
    }

}
