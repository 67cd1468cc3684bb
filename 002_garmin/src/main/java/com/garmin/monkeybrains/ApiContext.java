/*
 * Holds the settings and shared data for one API compile. The constructor captures them once and
 * the getters read them back. Every field is final and has no setter, so no value can be
 * reassigned after construction. The map, set and array are stored as passed rather than copied,
 * so changes made to them elsewhere show through the getters. isPublicReleaseBuild is the only
 * member that derives a value, combining the release flag with the API symbol visibility.
 */
package com.garmin.monkeybrains;

import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.symbolsdb.SymbolsDb;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * Context information aggregated during the construction
 * application of compiler. This is meant to supplement the
 * information available in BarrelContext.
 * 
 */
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
	private final Set<String> mIncludedApis;
	
	private final ApiDb mApiDb;
	private final Map<String, Integer> mVisibleSymbols;
	private final SymbolsDb.Entry.Visibility mApiSymbolVisibility;
	
	private final ConnectIQVersion mSdkVersion;
	
	private final File mOutputFile;
	private final String[] mSourceFiles;
	
	/**
	 * The parameters come in a different order from the field declarations, and writeLineNumTable
	 * fills mWritePcToLineNumTable. No argument is checked, so a null object is stored and its
	 * getter hands back null.
	 */
	public ApiContext(
		boolean printBuildWarnings, 
		boolean printDebugOutput,
		boolean releaseBuild, 
		boolean writeApiDb,
		boolean writeApiMir,
		boolean writeLineNumTable,
		boolean disableV2Opcodes,
		ApiDb apiDb,
		File outputFile,
		String[] sourceFiles,
		Compiler2.TypeCheckLevel typeCheckLevel,
		Map<String, Integer> visibleSymbols,
		SymbolsDb.Entry.Visibility apiSymbolVisibility,
		ConnectIQVersion sdkVersion,
		Optimizer.OptimizationConfiguration optimizationConfig,
		Set<String> includedApis
	) {
		
		mPrintBuildWarnings = printBuildWarnings;
		mPrintDebugOutput = printDebugOutput;
		mReleaseBuild = releaseBuild;
		mWriteApiDb = writeApiDb;
		mWriteApiMir = writeApiMir;
		mWritePcToLineNumTable = writeLineNumTable;
		mDisableV2Opcodes = disableV2Opcodes;
		mTypeCheckLevel = typeCheckLevel;
		mOptimizationConfig = optimizationConfig;
		mIncludedApis = includedApis;
		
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

	/**
	 * Returns the same array that was passed to the constructor, so a caller that writes into it
	 * changes what later callers see.
	 */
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

	/**
	 * Returns the map passed to the constructor itself, so entries added or removed through it are
	 * visible to every other holder of this context.
	 */
	public Map<String, Integer> getVisibleSymbols() {
		return mVisibleSymbols;
	}
	
	public Optimizer.OptimizationConfiguration getOptimizationConfig() {
		return mOptimizationConfig;
	}

	public Set<String> getIncludedApis() {
		return mIncludedApis;
	}

	/**
	 * True only when this is a release build and the symbol visibility is either unset or ranks
	 * above PRIVATE_API, so a null visibility counts as public. For example, releaseBuild true
	 * with visibility null gives true. releaseBuild false gives false whatever the visibility,
	 * because && stops before the visibility is read.
	 */
	public boolean isPublicReleaseBuild() {
		return mReleaseBuild && (mApiSymbolVisibility == null ||
			mApiSymbolVisibility.greaterThan(SymbolsDb.Entry.Visibility.PRIVATE_API));
	}
}
