/*
 * Gathers the settings for one compiler run into an object whose fields are all final, filled once
 * by the constructor and then only read by getters. Unlike the PRG context, it keeps the manifest
 * and output locations as path strings. It also carries a test type, a profiling flag, the
 * accepted locale qualifiers and the warnings collected for build options. Most getters return the
 * stored value unchanged, while testsBuild derives its answer from the test type instead.
 */
package com.garmin.monkeybrains;

import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.manifest.ActivityFilterManager;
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
  private final ActivityFilterManager mActivityFilterManager;

  private final JungleManager mJungleManager;

  /**
   * These are kept as path strings, unlike the File fields above. Nothing here checks that a path
   * exists or is well formed.
   */
  private final String mManifestFile;
  private final String mOutputFile;
  private final RSAPrivateCrtKey mPrivateKey;
  private final Compiler2.TypeCheckLevel mTypeCheckLevel;
  private final Optimizer.OptimizationConfiguration mOptimizationConfig;
  private final Device mDevice;
  private final String mPartNumber;

  /**
   * Both lists hold the caller's references, not copies. Entries added to the passed warnings list
   * after construction are therefore seen through getBuildOptionWarnings.
   */
  private final List<String> mValidLocaleQualifiers;
  private final List<Warning> mBuildOptionWarnings;

  private final boolean mReleaseBuild;
  /**
   * This is set from the testsBuild constructor parameter. The boolean testsBuild accessor is
   * computed from it rather than stored separately.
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
   * Every field is assigned directly with no checks, so nulls pass straight through. The boolean
   * parameters run releaseBuild, test type, generateStyles, disableV2Opcodes, profileBuild,
   * printDebugOutput, printBuildWarnings, warnSymbolInvalid, which is not the field order. A
   * positional mix-up between these flags compiles without error.
   */
  public MonkeybrainsContext(ApiDb apiDb, DebugXml apiDebugXml, File apiMir,
                             DeviceManager deviceManager, PermissionManager permissionManager,
                             ActivityFilterManager activityFilterManager, JungleManager jungleManager,
                             String manifestFilename, String outputFilename,
                             RSAPrivateCrtKey privateKey, Compiler2.TypeCheckLevel typeCheckLevel,
                             Optimizer.OptimizationConfiguration optimizationConfig, Device device, String partNumber,
                             List<String> validLocaleQualifiers, List<Warning> buildOptionWarnings,
                             boolean releaseBuild, Compiler2.TestType testsBuild, boolean generateStyles,
                             boolean disableV2Opcodes,
                             boolean profileBuild, boolean printDebugOutput, boolean printBuildWarnings,
                             boolean warnSymbolInvalid, Logger.LoggerConfiguration logConfig,
                             ConnectIQVersion compilerVersion) {
    this.mApiDb = apiDb;
    this.mApiDebugXml = apiDebugXml;
    this.mApiMir = apiMir;

    this.mDeviceManager = deviceManager;
    this.mPermissionManager = permissionManager;
    this.mActivityFilterManager = activityFilterManager;

    this.mJungleManager = jungleManager;

    this.mManifestFile = manifestFilename;
    this.mOutputFile = outputFilename;
    this.mPrivateKey = privateKey;
    this.mTypeCheckLevel = typeCheckLevel;
    this.mOptimizationConfig = optimizationConfig;
    this.mDevice = device;
    this.mPartNumber = partNumber;

    this.mValidLocaleQualifiers = validLocaleQualifiers;
    this.mBuildOptionWarnings = buildOptionWarnings;

    this.mReleaseBuild = releaseBuild;
    this.mTestType = testsBuild;
    this.mProfileBuild = profileBuild;
    this.mPrintDebugOutput = printDebugOutput;
    this.mPrintBuildWarnings = printBuildWarnings;
    this.mWarnSymbolInvalid = warnSymbolInvalid;
    this.mGenerateStyles = generateStyles;
    this.mDisableV2Opcodes = disableV2Opcodes;

    this.mCompilerVersion = compilerVersion;

    this.mLogConfig = logConfig;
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

  public ActivityFilterManager getActivityFilterManager() {
    return mActivityFilterManager;
  }

  public JungleManager getJungleManager() {
    return mJungleManager;
  }

  /**
   * This returns the raw string given as manifestFilename. The getter's name differs from the
   * parameter and field names, but the value is the same.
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
   * This delegates to the test type. A context built with a null test type throws
   * NullPointerException here, while getTestType simply returns null.
   */
  public boolean testsBuild() {
    return mTestType.buildTests();
  }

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
