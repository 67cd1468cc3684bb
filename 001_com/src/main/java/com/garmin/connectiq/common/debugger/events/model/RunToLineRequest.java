package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.io.File;

/**
 * A {@link ConnectIQModel} event that requests that the device run the
 * currently running monkey app to a given line from {@link ConnectIQDebugger} 
 */
public class RunToLineRequest extends AbstractEvent implements IModelRequest {

	/**
	 * The path to the script file to run to.
	 */
	private final File mFile;
	
	/**
	 * The line number in the script file to run to.
	 */
	private final int mLineNumber;
	
	/**
	 * Create a new RunToLineRequest.
	 * @param file - the File to run to.
	 * @param lineNumber - the line Number to run to.
	 */
	public RunToLineRequest(File file, int lineNumber) {
		// Stored as given, with no existence check or path normalisation.
		mFile = file;
		// Not validated, so a negative value or LINE_NOT_FOUND is stored unchanged.
		mLineNumber = lineNumber;
	}
	
	/**
	 * Get the path to the script file to run to.
	 * 
	 * @return the path to the script file to run to.
	 */
	public File getFile() {
		return mFile;
	}
	
	/**
	 * Get the line number to run to.
	 * 
	 * @return the the line number to run to.
	 */
	public int getLineNumber() {
		return mLineNumber;
	}

}
