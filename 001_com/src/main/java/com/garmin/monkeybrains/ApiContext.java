/*
 * Carries the settings for one API compile as an immutable bundle: the constructor takes every
 * value at once and each getter returns its stored field unchanged. Nothing is validated or
 * defaulted, so a null argument comes back as null from its getter. The output file and source
 * list sit alongside the per-run flags, type-check level, optimization configuration, visible
 * symbols and SDK version.
 */
package com.garmin.monkeybrains;

import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.symbolsdb.SymbolsDb;

import java.io.File;
import java.util.Map;

public class ApiContext {

    private final boolean mPrintBuildWarnings;
    private final boolean mPrintDebugOutput;
    private final boolean mReleaseBuild;
    private final boolean mWriteApiDb;
    private final boolean mWriteApiMir;
    private final boolean mWritePcToLineNumTable;
    private final boolean mDisableV2Opcodes;
    private final Compiler2.TypeCheckLevel mTypeCheckLevel;
    private final Optimizer.OptimizationConfiguration mOptimizationConfig;
    private final ApiDb mApiDb;
    /**
     * The map is the caller's own object, stored and returned by reference, so any later change
     * the caller makes to it shows through getVisibleSymbols.
     */
    private final Map<String, Integer> mVisibleSymbols;
    private final SymbolsDb.Entry.Visibility mApiSymbolVisibility;
    private final ConnectIQVersion mSdkVersion;

    private final File mOutputFile;
    /**
     * This is the array passed in, not a copy; getSourceFiles hands out that same array, so
     * writing to it changes what every later reader sees.
     */
    private final String[] mSourceFiles;

    /**
     * Parameter order differs from field order: apiDb, outputFile and sourceFiles come before
     * typeCheckLevel, visibleSymbols, apiSymbolVisibility, sdkVersion and optimizationConfig.
     * Callers passing this long run of booleans and positional values must match the list exactly.
     */
    public ApiContext(final boolean printBuildWarnings,
                      final boolean printDebugOutput,
                      final boolean releaseBuild,
                      final boolean writeApiDb,
                      final boolean writeApiMir,
                      final boolean writeLineNumTable,
                      final boolean disableV2Opcodes,
                      final ApiDb apiDb,
                      final File outputFile,
                      final String[] sourceFiles,
                      final Compiler2.TypeCheckLevel typeCheckLevel,
                      final Map<String, Integer> visibleSymbols,
                      final SymbolsDb.Entry.Visibility apiSymbolVisibility,
                      final ConnectIQVersion sdkVersion,
                      final Optimizer.OptimizationConfiguration optimizationConfig) {
        mPrintBuildWarnings = printBuildWarnings;
        mPrintDebugOutput = printDebugOutput;
        mReleaseBuild = releaseBuild;
        mWriteApiDb = writeApiDb;
        mWriteApiMir = writeApiMir;
        // The writeLineNumTable argument feeds this field, which is read back through
        // writePcToLineNumTable.
        mWritePcToLineNumTable = writeLineNumTable;
        mDisableV2Opcodes = disableV2Opcodes;
        mTypeCheckLevel = typeCheckLevel;
        mOptimizationConfig = optimizationConfig;
        mApiDb = apiDb;
        mVisibleSymbols = visibleSymbols;
        mApiSymbolVisibility = apiSymbolVisibility;
        mSdkVersion = sdkVersion;
        mOutputFile = outputFile;
        mSourceFiles = sourceFiles;
    }


    public boolean printBuildWarnings() {
        return mPrintBuildWarnings;
    }

    public boolean printDebugOutput() {
        return mPrintDebugOutput;
    }

    public boolean releaseBuild() {
        return mReleaseBuild;
    }

    public boolean writeApiDb() {
        return mWriteApiDb;
    }

    public ApiDb getApiDb() {
        return mApiDb;
    }

    public boolean writeApiMir() {
        return mWriteApiMir;
    }

    public boolean writePcToLineNumTable() {
        return mWritePcToLineNumTable;
    }

    public boolean disableV2Opcodes() {
        return mDisableV2Opcodes;
    }

    public File getOutputFile() {
        return mOutputFile;
    }

    public String[] getSourceFiles() {
        return mSourceFiles;
    }

    public Compiler2.TypeCheckLevel getTypeCheckLevel() {
        return mTypeCheckLevel;
    }

    public ConnectIQVersion getSdkVersion() {
        return mSdkVersion;
    }

    public SymbolsDb.Entry.Visibility getApiSymbolVisibility() {
        return mApiSymbolVisibility;
    }

    public Map<String, Integer> getVisibleSymbols() {
        return mVisibleSymbols;
    }

    public Optimizer.OptimizationConfiguration getOptimizationConfig() {
        return mOptimizationConfig;
    }
}
