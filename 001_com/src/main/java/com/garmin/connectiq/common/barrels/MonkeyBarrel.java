/*
 * Holds the parts read from a barrel archive (a parsed manifest, the jungle file as raw bytes and
 * a list of content files) and gives them value equality, so two instances match only when all
 * three parts match.
 */
package com.garmin.connectiq.common.barrels;

import com.garmin.connectiq.common.manifest.BarrelManifestFile;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Monkey Barrel file
 */
public class MonkeyBarrel {

    ///////////////////////////////// Instance Variables //////////////////////////////////////////

    private final BarrelManifestFile mManifest;
    private final byte[] mJungleFile;
    private final List<File> mContentFiles;

    ///////////////////////////////// Public Methods //////////////////////////////////////////////

    public MonkeyBarrel(BarrelManifestFile manifest, byte[] jungleFile, List<File> contentFiles) {
        mManifest = manifest;
        mJungleFile = jungleFile;
        mContentFiles = contentFiles;
    }

    /**
     * The barrel manifest file.
     * @return the barrel manifest file
     */
    public BarrelManifestFile getManifestFile() {
        return mManifest;
    }

    @Override
    public boolean equals(Object obj) {
        // Subclass instances pass this check too, because isAssignableFrom accepts any class
        // derived from MonkeyBarrel.
        if ((obj == null) || !MonkeyBarrel.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        MonkeyBarrel mb = (MonkeyBarrel) obj;

        if (!mManifest.equals(mb.mManifest)) {
            return false;
        }

        // Arrays.equals compares the bytes one by one, while equals on an array would compare
        // references, so two separately read copies of the same bytes would differ.
        if (!Arrays.equals(mJungleFile, mb.mJungleFile)) {
            return false;
        }

        if (!mContentFiles.equals(mb.mContentFiles)) {
            return false;
        }

        return true;
    }                                      

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + (this.mManifest != null ? this.mManifest.hashCode() : 0);
        // Arrays.hashCode hashes the bytes by content, which keeps the hash consistent with the
        // Arrays.equals test in equals.
        hash = 53 * hash + Arrays.hashCode(this.mJungleFile);
        hash = 53 * hash + (this.mContentFiles != null ? this.mContentFiles.hashCode() : 0);
        return hash;
    }
}
