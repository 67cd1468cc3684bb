package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.io.File;

/**
 * A {@link ConnectIQModel} event that allows {@link ConnectIQDebugger} breakpoints to be changed.
 */
public class BreakpointRequest extends AbstractEvent implements IModelRequest {

	/**
	 * Constant to return before a line has been found.
	 */
	static final public int LINE_NOT_FOUND  = -1;
	
	/**
	 * The type of {@link BreakpointRequest} Type.
	 */
	public enum Type {
		/**
		 * {@link ConnectIQDebugger} requests a breakpoint be added.
		 */
		ADDED,

		/**
		 * {@link ConnectIQDebugger} requests a single-use breakpoint be added.
		 */
		ADDED_SINGLE_USE,
		
		/**
		 * {@link ConnectIQDebugger} requests a current breakpoint be removed.
		 */
		REMOVED,
	}

	/**
	 * The breakpoint file path.
	 */
	private final File mFile;
	
	/**
	 * The breakpoint line number.
	 */
	private final int mLineNumber;
	
	/** 
	 * The breakpoint type.
	 */
	private final Type mType;
	
	/**
	 * Create a new Breakpoint event.
	 * 
	 * @param file - the Breakpoint file path.
	 * @param lineNumber - the Breakpoint line number.
	 * @param type - the Breakpoint type.
	 */
	public BreakpointRequest(File file, int lineNumber, Type type) {
		// Stored as given; a relative path is only resolved against the working directory when
		// toString calls getAbsolutePath.
		mFile = file;
		// Not validated, so LINE_NOT_FOUND or any other int is stored unchanged.
		mLineNumber = lineNumber;
		mType = type;
	}

	/**
	 * Get the Breakpoint file path.
	 * 
	 * @return the Breakpoint file path.
	 */
	public File getFile() {
		return mFile;
	}
	
	/**
	 * Get the Breakpoint line number.
	 * 
	 * @return the Breakpoint line number.
	 */
	public int getLineNumber() {
		return mLineNumber;
	}

	/**
	 * Get the Breakpoint type.
	 * 
	 * @return the Breakpoint type.
	 */
	public Type getType() {
		return mType;
	}
	
	/**
	 * Get a string representation of the {@link BreakpointRequest}.
	 */
	@Override
	public String toString() {
		// Any type that is neither ADDED nor ADDED_SINGLE_USE prints as "REMOVED", including a
		// null type or a constant later added to Type, until this chain is extended. A null file
		// throws here.
		return "BreakpointEvent: " + ((getType() == Type.ADDED) ? "ADDED" : (getType() == Type.ADDED_SINGLE_USE) ? "ADDED_SINGLE_USE" : "REMOVED") + ", " + mFile.getAbsolutePath() + ":" + mLineNumber;
	}
}
