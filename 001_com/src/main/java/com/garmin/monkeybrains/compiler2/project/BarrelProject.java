package com.garmin.monkeybrains.compiler2.project;

import com.garmin.connectiq.common.manifest.BarrelManifestFile;
import com.garmin.monkeybrains.jungle.JungleManager;

import java.util.List;

/**
 * Pairs a barrel's parsed manifest with the jungle manager that located it. The path is the
 * extraction key: absolute for an unpacked archive, otherwise as listed.
 */
public class BarrelProject {

    private final BarrelManifestFile mManifestFile;
    private final JungleManager mJungleManager;
    private final String mBarrelPath;
    private final boolean mIsBarrelFile;

    /**
     * Constructor
     * @param manifestFile - the barrel's manifest file
     * @param jungleManager - the barrel's jungle manager
     * @param barrelPath - the fully qualified barrel path
     * @param isBarrelFile - whether the barrel path points to a .barrel file
     */
    public BarrelProject(
            BarrelManifestFile manifestFile,
            JungleManager jungleManager,
            String barrelPath,
            boolean isBarrelFile) {

        mManifestFile = manifestFile;
        mJungleManager = jungleManager;
        mBarrelPath = barrelPath;
        mIsBarrelFile = isBarrelFile;
    }

    /**
     * The module name is also the name used in the barrel's BarrelInfo, so it matches dependency
     * names.
     */
    public String getBarrelNamespace() {
        return mManifestFile.getModule().getName();
    }

    public List<String> getBarrelSupportedLanguages() {
        return mManifestFile.getSupportedLanguages();
    }

    public List<String> getBarrelAnnotations() {
        return mManifestFile.getSupportedAnnotations();
    }

    public JungleManager getJungleManager() {
        return mJungleManager;
    }

    public String getBarrelPath() {
        return mBarrelPath;
    }

    public boolean isBarrelFile() {
        return mIsBarrelFile;
    }
}
