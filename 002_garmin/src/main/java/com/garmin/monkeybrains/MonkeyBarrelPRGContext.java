/*
 * Bundles the settings for one PRG build into a single object that the constructor fills once and
 * that is then only read. Every field is final, and each getter hands back the stored value or
 * reference unchanged, so no call order is needed and nothing changes after construction.
 * Collaborators such as the API database, the jungle and device managers and the logger
 * configuration arrive already built, and this class neither creates nor validates them.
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
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.jungle.JungleManager;

import java.io.File;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.List;

/**
 * Holds the build settings used when compiling a PRG from a MonkeyBarrel.
 */
public class MonkeyBarrelPRGContext {
  /**
   * The constructor takes these six boolean switches as its first six arguments, in this same
   * order. Swapping two adjacent boolean arguments at a call site therefore compiles silently but
   * changes the build.
   */
  private final boolean mReleaseBuild;
  private final boolean mPrintBuildWarnings;
  private final boolean mPrintDebugOutput;
  private final boolean mWarnSymbolInvalid;
  private final boolean mGenerateStyles;
  private final boolean mDisableV2Opcodes;

  private final ApiDb mApiDb;
  private final DebugXml mApiDebugXml;
  private final File mApiMir;
  private final PermissionManager mPermissionManager;
  private final ActivityFilterManager mActivityFilterManager;

  private final File mOutputFile;
  private final File mManifestFile;
  /**
   * This holds the caller's own list reference, not a copy, so later changes the caller makes to
   * that list show through getJungleFiles.
   */
  private final List<File> mJungleFiles;
  private final File mDefaultJungle;

  private final JungleManager mJungleManager;

  /**
   * The key is held exactly as given and returned by getPrivateKey. Nothing here checks it for
   * null, so any caller that signs must handle a missing key itself.
   */
  private final RSAPrivateCrtKey mPrivateKey;
  private final Compiler2.TypeCheckLevel mTypeCheckLevel;
  private final Optimizer.OptimizationConfiguration mOptimizationConfig;
  private final ConnectIQVersion mCompilerVersion;

  private final DeviceManager mDeviceManager;
  private final Device mDevice;
  private final String mDevicePartNumber;

  private final Logger.LoggerConfiguration mLogConfig;

  /**
   * Each parameter is assigned to its field with no checks, so null for any object argument is
   * stored as null. It only surfaces when a getter's caller uses it. The argument order also
   * differs from the field order: compilerVersion is the last parameter, although the fields group
   * it with the type-check and optimizer settings.
   */
  public MonkeyBarrelPRGContext(boolean releaseBuild, boolean printBuildWarnings,
                                boolean printDebugOutput, boolean warnSymbolInvalid,
                                boolean generateStyles, boolean disableV2Opcodes,
                                ApiDb apiDb, DebugXml apiDebugXml, File apiMir,
                                PermissionManager permissionManager, ActivityFilterManager activityFilterManager,
                                File outputFile, File manifestFile, List<File> jungleFiles,
                                File defaultJungle, JungleManager jungleManager,
                                RSAPrivateCrtKey privateKey, Compiler2.TypeCheckLevel typeCheckLevel,
                                Optimizer.OptimizationConfiguration optimizationConfig, DeviceManager deviceManager,
                                Device device, String devicePartNumber, Logger.LoggerConfiguration logConfig,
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
    mActivityFilterManager = activityFilterManager;

    mOutputFile = outputFile;
    mManifestFile = manifestFile;
    mJungleFiles = jungleFiles;
    mDefaultJungle = defaultJungle;

    mJungleManager = jungleManager;

    mPrivateKey = privateKey;
    mTypeCheckLevel = typeCheckLevel;
    mOptimizationConfig = optimizationConfig;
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
   * This returns the same list the constructor received. A caller that modifies it also modifies
   * what every other reader of this context sees.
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

  public ActivityFilterManager getActivityFilterManager() {
    return mActivityFilterManager;
  }

  public Device getDevice() {
    return mDevice;
  }

  public String getDevicePartNumber() {
    return mDevicePartNumber;
  }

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
