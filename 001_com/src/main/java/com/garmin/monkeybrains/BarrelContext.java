/*
 * Holds the settings shared by a whole build: API database and debug XML, API MIR file, devices
 * folder, device and permission managers, logging configuration and several build flags. Most
 * fields are fixed at construction. The type-check level and optimization configuration have
 * setters, so one instance can be adjusted after it is created, and every later getter call sees
 * the new value.
 */
package com.garmin.monkeybrains;

import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.manifest.PermissionManager;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Logger;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.devices.DeviceManager;

import java.io.File;

/**
 * @class BarrelContext
 *
 * global context for a build
 *
 */
public class BarrelContext {

    private final ApiDb mApiDb;
    private final DebugXml mApiDebugXml;
    private final File mApiMir;
    private final File mDevicesJsonFolder;
    private final DeviceManager mDeviceManager;
    private final PermissionManager mPermissionManager;
    private final boolean mWarnSymbolInvalid;
    private final boolean mReleaseBuild;
    private final boolean mGenerateStyles;
    private final boolean mPrintBuildStats;
    private final Logger.LoggerConfiguration mLogConfig;

    /**
     * These three fields are not final. The first two can be replaced through setters, so code
     * that depends on an adjustment must read them after it is made; earlier reads keep the
     * constructor's value.
     */
    private Compiler2.TypeCheckLevel mTypeCheckLevel;
    private Optimizer.OptimizationConfiguration mOptimizationConfig;
    private ConnectIQVersion mCompilerVersion;

    /**
     * Every argument is stored as given, with no null checks or defaults. In the parameter list
     * logConfig comes before compilerVersion, the reverse of the assignment order below.
     */
    public BarrelContext(final ApiDb apiDb,
                         final DebugXml apiDebugXml,
                         final File apiMir,
                         final File devicesJsonFolder,
                         final DeviceManager deviceManager,
                         final PermissionManager permissionManager,
                         final Compiler2.TypeCheckLevel typeCheckLevel,
                         final boolean warnSymbolInvalid,
                         final boolean releaseBuild,
                         final boolean generateStyles,
                         final boolean printBuildStats,
                         final Optimizer.OptimizationConfiguration optimizationConfig,
                         final Logger.LoggerConfiguration logConfig,
                         final ConnectIQVersion compilerVersion) {
        mApiDb = apiDb;
        mApiDebugXml = apiDebugXml;
        mApiMir = apiMir;
        mDevicesJsonFolder = devicesJsonFolder;
        mDeviceManager = deviceManager;
        mPermissionManager = permissionManager;
        mTypeCheckLevel = typeCheckLevel;
        mWarnSymbolInvalid = warnSymbolInvalid;
        mReleaseBuild = releaseBuild;
        mGenerateStyles = generateStyles;
        mPrintBuildStats = printBuildStats;
        mOptimizationConfig = optimizationConfig;
        mCompilerVersion = compilerVersion;
        mLogConfig = logConfig;
    }

    public ApiDb getApiDb() {
        return mApiDb;
    }

    public DebugXml getApiDebugXml() { return mApiDebugXml; }

    public File getApiMir() {
        return mApiMir;
    }

    public File getDevicesJsonFolder() {
        return mDevicesJsonFolder;
    }

    public DeviceManager getDeviceManager() {
        return mDeviceManager;
    }

    public PermissionManager getPermissionManager() {
        return mPermissionManager;
    }

    public Compiler2.TypeCheckLevel getTypeCheckLevel() {
        return mTypeCheckLevel;
    }

    public boolean warnSymbolInvalid() {
        return mWarnSymbolInvalid;
    }

    public boolean releaseBuild() { return mReleaseBuild; }

    public boolean generateStyles() { return mGenerateStyles; }

    public boolean printBuildStats() {
        return mPrintBuildStats;
    }

    public Logger.LoggerConfiguration getLogConfig() {
        return mLogConfig;
    }

    public Optimizer.OptimizationConfiguration getOptimizationConfig() {
        return mOptimizationConfig;
    }

    public ConnectIQVersion getCompilerVersion() {
        return mCompilerVersion;
    }

    /**
     * Overwrites the level for everyone holding this context: all later getTypeCheckLevel calls
     * return this value, including null if null is passed.
     */
    public void setTypeCheckLevel(Compiler2.TypeCheckLevel level) {
        mTypeCheckLevel = level;
    }

    /**
     * Replaces the whole configuration, with no merging of old and new settings; later
     * getOptimizationConfig calls return the new object.
     */
    public void setOptimizationConfig(Optimizer.OptimizationConfiguration config) {
        mOptimizationConfig = config;
    }

}
