package com.garmin.monkeybrains.resourcecompiler.cache;

import com.garmin.connectiq.common.monkeyc.ResourceType;

import java.io.File;
import java.io.IOException;

/**
 * Represents a cached animation resource.
 */
public class CachedAnimation extends CachedResource {

    /**
     * The prefix keeps this type's cache names apart from other resource types that have the same
     * input hash.
     */
    private static final String RESOURCE_TYPE = "a";

    /**
     * Hashes a file from a context so that we can uniquely identify outputs if and when inputs change.
     *
     * @param ctx The context representing all previous execution inputs.
     * @return A generic file object that has a unique name representing the context inputs.
     */
    private static File hashInputs(CachedResourceContext ctx) {
        // The name depends only on the source file's path, size and modification time. Without a
        // file the hash is 0, giving "a0.mbc".
        Integer hash = ctx.getResourceFileHash();
        if (hash == null) {
            hash = Integer.valueOf(0);
        }
        // For example, a hash of -1 gives "affffffff.mbc".
        String fileName = RESOURCE_TYPE + Integer.toHexString(hash) + CACHED_RESOURCE_EXTENSION;
        return new File(ctx.getOutputDir(), fileName);
    }

    /**
     * Constructor.  Takes a resource context and normalizes input to a "file" object that represents the
     * inputs that were used during compilation.
     *
     * @param ctx The compilation context.
     */
    public CachedAnimation(CachedResourceContext ctx) {
        super(hashInputs(ctx));
    }

    /**
     * Caches an animation.
     *
     * @param bytes The byte stream to cache.
     * @throws IOException If the cache file could not be written.
     */
    public void cache(byte[] bytes) throws IOException {
        super.cache(bytes, ResourceType.ANIMATION);
    }

}
