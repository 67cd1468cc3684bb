/*
 * Copies the build type, device, part number and release flag from another context once at
 * construction, then answers those getters from the copies. Warning and logging calls do nothing,
 * while errors go into a list owned by this object rather than the source context. getWarnings and
 * getLogger return null instead of empty values.
 */
package com.garmin.monkeybrains.compiler2.optimizer;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.Logger;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.logger.BuildConfigContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Compiler context that hides warnings and log output during optimization passes. Errors are collected
 * without duplicates.
 */
public class QuietCompilerContext implements CompilerContext
{
	/**
	 * Final and set only in the constructor, so later changes to the source context are not
	 * reflected here.
	 */
	private final Compiler2.BuildType mBuildType;
	private final Device mDevice;
	private final String mPartNumber;
	private final boolean mReleaseBuild;
	/**
	 * Starts empty for each instance; nothing in this class passes these errors back to the source
	 * context.
	 */
	private final List<Error> mErrors;	

	/**
	 * Constructor
	 * @param context Context to copy parameters from
	 */
	public QuietCompilerContext(CompilerContext context)
	{
		mBuildType = context.getBuildType();
		mDevice = context.getDevice();
		mPartNumber = context.getPartNumber();
		mReleaseBuild = context.releaseBuild();
		mErrors = new ArrayList<>();
	}
	
	/**
	 * Warnings and messages are dropped without being stored anywhere.
	 */
	@Override public void addWarning(FileInfo info, String message) { }
	@Override public void addWarning(String message) { }
	@Override public void logMessage(String message) { }
	
	@Override
	public void addError(FileInfo info, String message)
	{
		// The duplicate check uses List.contains, so whether two errors match depends on
		// Error.equals.
		Error error = new Error(mDevice, info, message);
		if (!mErrors.contains(error))
			mErrors.add(error);
	}
	
	@Override
	public void addError(String error)
	{
		// An error given only as text gets a null FileInfo, so it carries just the device and the
		// message.
		Error e = new Error(mDevice, null, error);
		if (!mErrors.contains(e))
			mErrors.add(e);			
	}
	
	/**
	 * Returns the live list, so the caller sees errors added after this call.
	 */
	@Override public List<Error> getErrors() { return mErrors; }
	/**
	 * Returns null rather than an empty list, since warnings are never kept.
	 */
	@Override public List<?> getWarnings() { return null; }
	@Override public boolean releaseBuild() { return mReleaseBuild; }
	@Override public Compiler2.BuildType getBuildType() { return mBuildType; }
	@Override public void addWarning(Warning warning) { }
	
	@Override
	public void addError(Error error)
	{
		if (!mErrors.contains(error))
			mErrors.add(error);
	}
	
	@Override public Device getDevice() { return mDevice; }
	@Override public String getPartNumber() { return mPartNumber; }
	
	/**
	 * With no logger and log() returning false, callers that check log() first skip logging work.
	 */
	@Override public Logger getLogger() { return null; }
	@Override public boolean log() { return false; }
	@Override public void logInternalError(CompilerException e) { }
	@Override public void logException(Exception allCatchPass) { }
	@Override public void logBuildConfig(BuildConfigContext buildConfig) { }
	@Override public void logProjectScopes(Set<Compiler2.ApplicationScope> ranges) { }
	@Override public void logFunctiondef(Functiondef func, boolean onSelf) { }
	@Override public void logFunctionSize(String signature, int numInstructions) { }
	@Override public void logMir(File contentsFile) { }
	@Override public void logGeneratedCode(File contentsFile) { }
	@Override public void logRawResourceFiles(List<File> resPaths) { }
	@Override public void logNamespace(Namespace namespace) { }
	@Override public void logOptimizedNamespace(Namespace namespace) {  }
	@Override public void logCodeGen(String code) {}
	@Override public void logCodePageGen(String code) {}
	@Override public void logCodePage(int codePageSize) {}
	@Override public void logBarrelContents(String barrelPath, List<File> files) {}
	/**
	 * Writes nothing and never throws the declared exception.
	 */
	@Override public void writeLog() throws Logger.LogException { }
}
