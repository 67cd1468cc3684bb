/*
 * Carries the inputs of one compiler run: API database and debug data, device, permission and
 * jungle managers, library database file, manifest and output paths, signing key, type-check and
 * optimization settings, target device and part number, valid locale qualifiers, warnings
 * collected from build options, and run flags. The constructor stores each argument in a final
 * field and the getters return them as stored. Only testsBuild derives a value, by asking the
 * stored test type. Unlike MonkeyBarrelPRGContext, the manifest and output locations are kept as
 * String paths rather than File objects.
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
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.jungle.JungleManager;

import java.io.File;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.List;

public class MonkeybrainsContext {

	private final ApiDb mApiDb;

	private final DebugXml mApiDebugXml;

	private final File mApiMir;

	private final DeviceManager mDeviceManager;

	private final PermissionManager mPermissionManager;

	private final JungleManager mJungleManager;

	private final File mLibraryDbFile;

	private final String mManifestFile;

	private final String mOutputFile;

	private final RSAPrivateCrtKey mPrivateKey;

	private final Compiler2.TypeCheckLevel mTypeCheckLevel;

	private final Optimizer.OptimizationConfiguration mOptimizationConfig;

	private final Device mDevice;

	private final String mPartNumber;

	/**
	 * Locale qualifier strings held by reference; getValidLocaleQualifiers returns this same list,
	 * not a copy.
	 */
	private final List<String> mValidLocaleQualifiers;

	/**
	 * Stored by reference, so warnings added to this list after construction are visible through
	 * getBuildOptionWarnings.
	 */
	private final List<Warning> mBuildOptionWarnings;

	private final boolean mReleaseBuild;

	/**
	 * Holds the test mode as an enum value rather than a boolean; testsBuild reduces it to a yes
	 * or no answer.
	 */
	private final Compiler2.TestType mTestType;

	private final boolean mProfileBuild;

	private final boolean mPrintDebugOutput;

	private final boolean mPrintBuildWarnings;

	private final boolean mWarnSymbolInvalid;

	private final boolean mGenerateStyles;

	private final boolean mDisableV2Opcodes;

	private final ConnectIQVersion mCompilerVersion;

	private final Logger.LoggerConfiguration mLogConfig;

	/**
	 * Takes twenty-six positional arguments. The boolean flags come in a different order than
	 * their field declarations, and the TestType sits between releaseBuild and generateStyles
	 * under the parameter name testsBuild. Callers must match this order exactly, because swapping
	 * two booleans or the two String paths compiles without error. Nothing is checked for null.
	 */
	public MonkeybrainsContext(ApiDb apiDb, DebugXml apiDebugXml,
			File apiMir, DeviceManager deviceManager, PermissionManager permissionManager,
			JungleManager jungleManager, File libraryDbFile, String manifestFile,
			String outputFile, RSAPrivateCrtKey privateKey,
			Compiler2.TypeCheckLevel typeCheckLevel, Optimizer.OptimizationConfiguration optimizationConfig,
			Device device, String partNumber, List<String> validQualifiers,
			List<Warning> buildOptionWarnings,
			boolean releaseBuild, Compiler2.TestType testsBuild, boolean generateStyles, boolean disableV2Opcodes,
			boolean profileBuild, boolean printDebugOutput, boolean printBuildWarnings, boolean warnSymbolInvalid,
			Logger.LoggerConfiguration logConfig, ConnectIQVersion compilerVersion) {

		mApiDb = apiDb;
		mApiDebugXml = apiDebugXml;
		mApiMir = apiMir;
		mDeviceManager = deviceManager;
		mPermissionManager = permissionManager;
		mJungleManager = jungleManager;
		mLibraryDbFile = libraryDbFile;
		mManifestFile = manifestFile;
		mOutputFile = outputFile;
		mPrivateKey = privateKey;
		mTypeCheckLevel = typeCheckLevel;
		mOptimizationConfig = optimizationConfig;
		mDevice = device;
		mPartNumber = partNumber;
		mValidLocaleQualifiers = validQualifiers;
		mBuildOptionWarnings = buildOptionWarnings;

		mReleaseBuild = releaseBuild;
		// The parameter named testsBuild is the TestType value, which is stored here in mTestType.
		mTestType = testsBuild;
		mProfileBuild = profileBuild;
		mPrintDebugOutput = printDebugOutput;
		mPrintBuildWarnings = printBuildWarnings;
		mWarnSymbolInvalid = warnSymbolInvalid;
		mGenerateStyles = generateStyles;
		mDisableV2Opcodes = disableV2Opcodes;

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

	public DeviceManager getDeviceManager() {
		return mDeviceManager;
	}

	public PermissionManager getPermissionManager() {
		return mPermissionManager;
	}

	public JungleManager getJungleManager() {
		return mJungleManager;
	}

	public File getLibraryDbFile() {
		return mLibraryDbFile;
	}

	/**
	 * Returns the String passed as manifestFile; no File is built and no path is resolved here.
	 */
	public String getManifestFilePath() {
		return mManifestFile;
	}

	public String getOutputFilePath() {
		return mOutputFile;
	}

	public RSAPrivateCrtKey getPrivateKey() {
		return mPrivateKey;
	}

	public Compiler2.TypeCheckLevel getTypeCheckLevel() {
		return mTypeCheckLevel;
	}

	public Optimizer.OptimizationConfiguration getOptimizationConfig() {
		return mOptimizationConfig;
	}

	public Device getDevice() {
		return mDevice;
	}

	public String getPartNumber() {
		return mPartNumber;
	}

	public List<String> getValidLocaleQualifiers() {
		return mValidLocaleQualifiers;
	}

	public List<Warning> getBuildOptionWarnings() {
		return mBuildOptionWarnings;
	}

	public boolean releaseBuild() {
		return mReleaseBuild;
	}

	/**
	 * Delegates to buildTests on the stored TestType, so it throws NullPointerException if the
	 * constructor received a null test type.
	 */
	public boolean testsBuild() {
		return mTestType.buildTests();
	}

	/**
	 * Returns the whole enum for callers that need more than the boolean that testsBuild gives.
	 */
	public Compiler2.TestType getTestType() {
		return mTestType;
	}

	public boolean generateStyles() {
		return mGenerateStyles;
	}

	public boolean disableV2Opcodes() {
		return mDisableV2Opcodes;
	}

	public boolean profileBuild() {
		return mProfileBuild;
	}

	public boolean printDebugOutput() {
		return mPrintDebugOutput;
	}

	public boolean printBuildWarnings() {
		return mPrintBuildWarnings;
	}

	public boolean warnSymbolInvalid() {
		return mWarnSymbolInvalid;
	}

	public Logger.LoggerConfiguration getLogConfig() {
		return mLogConfig;
	}

	public ConnectIQVersion getCompilerVersion() {
		return mCompilerVersion;
	}

}
