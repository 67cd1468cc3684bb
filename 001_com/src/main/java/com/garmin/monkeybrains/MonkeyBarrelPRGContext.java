/*
 * Bundles the settings and collaborators of a PRG build into one object: build flags, API database
 * and debug data, permission manager, output, manifest and jungle files, jungle manager, signing
 * key, type-check and optimization settings, device manager, target device, part number, log
 * configuration and compiler version. The constructor copies each argument into a final field, and
 * each getter returns that field unchanged. Nothing here validates or computes a value, so the
 * object only carries what its creator decided.
 */
package com.garmin.monkeybrains;

import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.manifest.PermissionManager;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Logger;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.jungle.JungleManager;

import java.io.File;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.List;

/**
 * Fields are final and assigned once, but the objects they refer to are stored as passed rather
 * than copied. A caller that later changes the jungle file list therefore changes what every
 * holder of this context sees.
 */
public class MonkeyBarrelPRGContext {
	// Build configuration
	private final boolean mReleaseBuild;
	private final boolean mPrintBuildWarnings;
	private final boolean mPrintDebugOutput;
	private final boolean mWarnSymbolInvalid;
	private final boolean mGenerateStyles;
	private final boolean mDisableV2Opcodes;

	// Dependencies
	private final ApiDb mApiDb;
	private final DebugXml mApiDebugXml;
	private final File mApiMir;
	private final PermissionManager mPermissionManager;

	// Files
	private final File mOutputFile;
	private final File mManifestFile;
	private final List<File> mJungleFiles;
	private final File mDefaultJungle;
	private final JungleManager mJungleManager;

	// Signing
	private final RSAPrivateCrtKey mPrivateKey;

	private final Compiler2.TypeCheckLevel mTypeCheckLevel;
	private final Optimizer.OptimizationConfiguration mOptimizationConfig;

	// Compile Options
	private final ConnectIQVersion mCompilerVersion;

	private final DeviceManager mDeviceManager;
	private final Device mDevice;
	private final String mDevicePartNumber;

	// logger
	private final Logger.LoggerConfiguration mLogConfig;

	/**
	 * Takes twenty-three positional arguments, with six booleans first and four File parameters
	 * spread through the list. Java checks only types, so swapping two booleans or two File
	 * arguments compiles without error; callers must follow this exact order. No argument is
	 * checked for null, and a null stays null in the matching getter.
	 */
	public MonkeyBarrelPRGContext(
			boolean releaseBuild,
			boolean printBuildWarnings,
			boolean printDebugOutput,
			boolean warnSymbolInvalid,
			boolean generateStyles,
			boolean disableV2Opcodes,
			ApiDb apiDb,
			DebugXml apiDebugXml,
			File apiMir,
			PermissionManager permissionManager,
			File outputFile,
			File manifestFile,
			List<File> jungleFiles,
			File defaultJungle,
			JungleManager jungleManager,
			RSAPrivateCrtKey privateKey,
			Compiler2.TypeCheckLevel typeCheckLevel,
			Optimizer.OptimizationConfiguration optimizationConfig,
			DeviceManager deviceManager,
			Device device,
			String devicePartNumber,
			Logger.LoggerConfiguration logConfig,
			ConnectIQVersion compilerVersion) {
		mReleaseBuild = releaseBuild;
		mPrintBuildWarnings = printBuildWarnings;
		mPrintDebugOutput = printDebugOutput;
		mWarnSymbolInvalid = warnSymbolInvalid;
		mGenerateStyles = generateStyles;
		mDisableV2Opcodes = disableV2Opcodes;

		mApiDb = apiDb;
		mApiDebugXml = apiDebugXml;
		mApiMir = apiMir;
		mPermissionManager = permissionManager;

		mOutputFile = outputFile;
		mManifestFile = manifestFile;
		mJungleFiles = jungleFiles;
		mDefaultJungle = defaultJungle;
		mJungleManager = jungleManager;

		mPrivateKey = privateKey;

		mTypeCheckLevel = typeCheckLevel;
		mOptimizationConfig = optimizationConfig;

		// The compiler version arrives as the last constructor argument, after logConfig, even
		// though its field is declared before the device fields; the order of these independent
		// assignments has no effect.
		mCompilerVersion = compilerVersion;

		mDeviceManager = deviceManager;
		mDevice = device;
		mDevicePartNumber = devicePartNumber;
		mLogConfig = logConfig;
	}

	public boolean releaseBuild() {
		return mReleaseBuild;
	}

	public boolean printBuildWarnings() {
		return mPrintBuildWarnings;
	}

	public boolean printDebugOutput() {
		return mPrintDebugOutput;
	}

	public boolean warnSymbolInvalid() {
		return mWarnSymbolInvalid;
	}

	public boolean generateStyles() {
		return mGenerateStyles;
	}

	public boolean disableV2Opcodes() {
		return mDisableV2Opcodes;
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

	public File getOutputFile() {
		return mOutputFile;
	}

	public File getManifestFile() {
		return mManifestFile;
	}

	/**
	 * Returns the same list object given to the constructor, so edits made through the returned
	 * list also show up in later calls.
	 */
	public List<File> getJungleFiles() {
		return mJungleFiles;
	}

	public File getDefaultJungle() {
		return mDefaultJungle;
	}

	public JungleManager getJungleMananger() {
		return mJungleManager;
	}

	public DeviceManager getDeviceManager() {
		return mDeviceManager;
	}

	public PermissionManager getPermissionManager() {
		return mPermissionManager;
	}

	public Device getDevice() {
		return mDevice;
	}

	public String getDevicePartNumber() {
		return mDevicePartNumber;
	}

	/**
	 * Returns the stored key object itself; it is handed out as is to any caller, and is null if
	 * the constructor was given null.
	 */
	public RSAPrivateCrtKey getPrivateKey() {
		return mPrivateKey;
	}

	public Compiler2.TypeCheckLevel getTypeCheckLevel() {
		return mTypeCheckLevel;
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

}
