package com.garmin.monkeybrains.resourcecompiler.cache;

import com.garmin.connectiq.common.monkeyc.ResourceType;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Cached resources represent an abstraction to caching results from invocations of the compiler.  Cached
 * intermediate results are kept across executions so they can be reused without requiring reprocessing.
 */
public class CachedResource {

    public static final String CACHED_RESOURCE_EXTENSION = ".mbc";

    /**
     * The file that has be brought into existence to store the resource.  Note that the resource may already
     * exist and the cached result is available immediately without needing to process it.
     */
    private final File mCachedFile;

    /**
     * Indicates if the resource was initially cached before putting the resource into the cache.
     */
    private final boolean mPreviouslyCached;

    /**
     * The bytes that make up this resource.
     */
    private byte[] mBytes;

    /**
     * Constructor.
     *
     * @param file The file that should be uniquely describing the resource.
     */
    public CachedResource(File file) {
        mCachedFile = file;
        // This is a snapshot taken at construction. A file written later by cache() does not
        // change exists() for this instance.
        mPreviouslyCached = mCachedFile.exists();
    }

    /**
     * Indicates if the resource has already been cached and can be used without re-processing.
     *
     * @return true if the resource has already been cached.
     */
    public boolean exists() {
        return mPreviouslyCached;
    }

    /**
     * Obtains the file name that represents the cached result.
     *
     * @return The name of the local cache file that represents the resource.
     */
    public String getCachedFileName() {
        return mCachedFile.getName();
    }

    /**
     * Puts the contents into a cached file if the cached file does not already exist.
     *
     * @param bytes        The bytes to write to the cache file.
     * @param resourceType The type of the cached resource.
     * @throws IOException If the cache file could not be written.
     */
    public void cache(byte[] bytes, ResourceType resourceType) throws IOException {
        mBytes = bytes;
        // When the file was already cached, only the in-memory bytes are set and the existing file
        // is left as it is.
        if ((!mPreviouslyCached) && (mCachedFile != null)) {
            File parentFile = mCachedFile.getParentFile();
            // A cache file with no parent directory is never written, though its bytes are still
            // kept in memory.
            if (parentFile != null) {
                parentFile.mkdirs();
                mCachedFile.createNewFile();
                // The file layout is one type byte, then the payload. The cast keeps only the low
                // eight bits of the id.
                byte[] resBytes = {(byte) resourceType.getTvmResourceId()};
                FileUtils.writeByteArrayToFile(mCachedFile, resBytes);
                // Append mode puts the payload after the type byte instead of overwriting it.
                FileUtils.writeByteArrayToFile(mCachedFile, mBytes, true);
            }
        }
    }

    /**
     * Retrieves the bytes that make up this resource.
     *
     * @return The bytes that make up the cached resource.
     */
    public byte[] getCachedBytes() {
        // This is null until cache() has been called on this instance.
        return mBytes;
    }
}
