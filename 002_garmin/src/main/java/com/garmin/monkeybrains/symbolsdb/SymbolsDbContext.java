/*
 * Carries the build type, included APIs and SDK version that SymbolsDbBuilder hands to its
 * PropertiesHandler, and collects the errors the walk reports. The SDK version stays unset until
 * setSdkVersion is called, and the builder reads it in its constructor, so it must be set first.
 */
package com.garmin.monkeybrains.symbolsdb;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.compiler2.Compiler2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SymbolsDbContext {
    private final Compiler2.BuildType mBuildType;
    private ConnectIQVersion mSdkVersion;
    private final Set<String> mIncludedApis;
    private final List<com.garmin.monkeybrains.compiler2.errors.Error> mErrors;

    public SymbolsDbContext(Compiler2.BuildType buildType, Set<String> includedApis) {
        mBuildType = buildType;
        mIncludedApis = includedApis;
        mErrors = new ArrayList<>();
    }

    public Compiler2.BuildType getBuildType() {
        return mBuildType;
    }

    public ConnectIQVersion getSdkVersion() {
        return mSdkVersion;
    }

    public void setSdkVersion(ConnectIQVersion aSdkVersion) {
        mSdkVersion = aSdkVersion;
    }

    public Set<String> getIncludedApis() {
        return mIncludedApis;
    }

    /**
     * Returns the live list, so callers see errors added after the call.
     */
    public List<com.garmin.monkeybrains.compiler2.errors.Error> getErrors() {
        return mErrors;
    }

    public void addError(com.garmin.monkeybrains.compiler2.errors.Error e) {
        mErrors.add(e);
    }
}
