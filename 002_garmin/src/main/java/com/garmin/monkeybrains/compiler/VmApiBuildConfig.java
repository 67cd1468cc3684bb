/*
 * Holds the settings for one VM API build: a configuration name (returned by getDeviceId), the
 * device's Connect IQ version, a Compiler, a symbol order list and a map of named boolean flags.
 * The values are set once in the constructor and read through getters, which return the same list
 * and map references that were passed in.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.devices.ConnectIQVersion;

import java.util.List;
import java.util.Map;

public class VmApiBuildConfig {

    private String mConfigName;
    private ConnectIQVersion mVersion;
    private Compiler mCompiler;
    private List<String> mSymbolOrder;
    private Map<String, Boolean> mCobraFlags;

    public VmApiBuildConfig(String configName, ConnectIQVersion deviceCiqVersion, Compiler compiler, List<String> symbolOrder, Map<String, Boolean> cobraFlags) {
        mConfigName = configName;
        mVersion = deviceCiqVersion;
        mCompiler = compiler;
        mSymbolOrder = symbolOrder;
        mCobraFlags = cobraFlags;
    }

    public Map<String, Boolean> getCobraFlags() {
        return mCobraFlags;
    }

    public Compiler getCompiler() {
        return mCompiler;
    }

    public String getDeviceId() {
        return mConfigName;
    }

    public List<String> getSymbolOrder() {
        return mSymbolOrder;
    }

    public ConnectIQVersion getVersion() {
        return mVersion;
    }
}
