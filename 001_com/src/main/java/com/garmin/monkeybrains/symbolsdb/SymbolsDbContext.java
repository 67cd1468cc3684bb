/*
 * Holds the build type fixed at construction, an SDK version set later through setSdkVersion, and
 * a growing error list that SymbolsDbBuilder appends to.
 */
package com.garmin.monkeybrains.symbolsdb;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.errors.Error;

import java.util.ArrayList;
import java.util.List;

public class SymbolsDbContext {
    private final Compiler2.BuildType            mBuildType;
    private final List<Error>                    mErrors;
    /**
     * Null until setSdkVersion is called; SymbolsDbBuilder reads it in its constructor, so set it
     * before creating a builder.
     */
    private ConnectIQVersion                     mSdkVersion;

    public SymbolsDbContext(Compiler2.BuildType buildType) {
        mBuildType = buildType;
        mErrors    = new ArrayList<>();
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

    public List<Error> getErrors() {
        // Returns the list itself, so callers see errors added later.
        return mErrors;
    }

    public void addError(Error e) {
        mErrors.add(e);
    }
}
