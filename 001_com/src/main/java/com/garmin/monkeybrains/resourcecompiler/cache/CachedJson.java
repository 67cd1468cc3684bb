package com.garmin.monkeybrains.resourcecompiler.cache;

import com.garmin.connectiq.common.monkeyc.ResourceType;

import java.io.File;
import java.io.IOException;

/**
 * Represents a cached json resource.
 */
public class CachedJson extends CachedResource {

    private static final String RESOURCE_TYPE = "j";

    /**
     * Hashes a file from a context so that we can uniquely identify outputs if and when inputs change.
     *
     * @param ctx The context representing all previous execution inputs.
     * @return A generic file object that has a unique name representing the context inputs.
     */
    private static File hashInputs(CachedResourceContext ctx) {
        // A file-based context takes precedence. The JSON text is used only when no resource file
        // was given.
        Integer hash = ctx.getResourceFileHash();
        if (hash == null) {
            // Here the JSON string must be non-null, so the context must come from the (outputDir,
            // jsonString) constructor.
            hash = Integer.valueOf(ctx.getJsonString().hashCode());
        }
        String fileName = RESOURCE_TYPE + Integer.toHexString(hash) + CACHED_RESOURCE_EXTENSION;
        return new File(ctx.getOutputDir(), fileName);
    }

    /**
     * Constructor.  Takes a resource context and normalizes input to a "file" object that represents the
     * inputs that were used during compilation.
     *
     * @param ctx The compilation context.
     */
    public CachedJson(CachedResourceContext ctx) {
        super(hashInputs(ctx));
    }

    /**
     * Caches a json resource.
     *
     * @param bytes The byte stream to cache.
     * @throws IOException If the cache file could not be written.
     */
    public void cache(byte[] bytes) throws IOException {
        super.cache(bytes, ResourceType.JSON);
    }
}
