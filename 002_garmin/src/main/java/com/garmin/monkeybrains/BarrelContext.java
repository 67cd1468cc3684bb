/*
 * Carries the inputs for one barrel compile: the API database and debug data, the device and
 * manifest managers, and the build flags. They are set through a single constructor and read back
 * through getters. Most fields are final, but the type check level and the optimization
 * configuration can be replaced later through their setters. Because each getter reads the current
 * field, any code sharing the instance sees the replacement. The compiler version field is not
 * final yet has no setter, so only the constructor assigns it.
 */
package com.garmin.monkeybrains;

import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.manifest.ActivityFilterManager;
import com.garmin.connectiq.common.manifest.PermissionManager;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Logger;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.devices.DeviceManager;

import java.io.File;

/***
 * All of the values that make up the "context" for a single Barrel compile.
 * 
 *
 */
public class BarrelContext {

	private final ApiDb mApiDb;
	private final DebugXml mApiDebugXml;
	private final File mApiMir;
	private final File mDevicesJsonFolder;
	private final DeviceManager mDeviceManager;
	private final PermissionManager mPermissionManager;
	private final ActivityFilterManager mActivityFilterManager;
	private final boolean mWarnSymbolInvalid;
	private final boolean mReleaseBuild;
	private final boolean mGenerateStyles;
	private final boolean mPrintBuildStats;
	/**
	 * Not final so that setTypeCheckLevel can replace it after construction; the value passed to
	 * the constructor is only the starting level.
	 */
	private       Compiler2.TypeCheckLevel	mTypeCheckLevel;
	/**
	 * Not final for the same reason, because setOptimizationConfig can swap it for a new
	 * configuration after the context is built.
	 */
	private		  Optimizer.OptimizationConfiguration mOptimizationConfig;
	private       ConnectIQVersion mCompilerVersion;
	private final Logger.LoggerConfiguration	mLogConfig;

	/**
	 * No argument is checked, so a null manager, file or configuration is stored and later
	 * returned as null by its getter.
	 */
	public BarrelContext(
		ApiDb apiDb,
		DebugXml apiDebugXml,
		File apiMir,
		File devicesJsonFolder,
		DeviceManager deviceManager,
		PermissionManager permissionManager,
		ActivityFilterManager activityFilterManager,
		Compiler2.TypeCheckLevel typeCheckLevel,
		boolean warnSymbolInvalid,
		boolean releaseBuild,
		boolean generateStyles,
		boolean printBuildStats,
		Optimizer.OptimizationConfiguration optimizationConfig,
		Logger.LoggerConfiguration logConfig,
		ConnectIQVersion compilerVersion
	) {
		mApiDb = apiDb;
		mApiDebugXml = apiDebugXml;
		mApiMir = apiMir;
		mDevicesJsonFolder = devicesJsonFolder;
		mDeviceManager = deviceManager;
		mPermissionManager = permissionManager;
		mActivityFilterManager = activityFilterManager;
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

	public DebugXml getApiDebugXml() {
		return mApiDebugXml;
	}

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

	public ActivityFilterManager getActivityFilterManager() {
		return mActivityFilterManager;
	}

	public Compiler2.TypeCheckLevel getTypeCheckLevel() {
		return mTypeCheckLevel;
	}

	public boolean warnSymbolInvalid() {
		return mWarnSymbolInvalid;
	}

	public boolean releaseBuild() {
		return mReleaseBuild;
	}
	
	public boolean generateStyles() {
		return mGenerateStyles;
	}
	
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
	 * Replaces the level for every holder of this shared context from this call on, and a null
	 * level is accepted without a check.
	 */
	public void setTypeCheckLevel(Compiler2.TypeCheckLevel level) {
		mTypeCheckLevel = level;
	}

	/**
	 * Works like setTypeCheckLevel: the given configuration, including null, is what
	 * getOptimizationConfig returns from then on.
	 */
	public void setOptimizationConfig(Optimizer.OptimizationConfiguration config) {
		mOptimizationConfig = config;
	}
	
}
