/*
 * Immutable model request naming one stack frame, by its program counter and stack index, whose
 * local variables are wanted.
 */
package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

public class FetchLocalVariablesRequest extends AbstractEvent implements IModelRequest {
	
	private final int mPc;
	private final int mIndex;

	/**
	 * Both values are stored as given, with no range check.
	 */
	public FetchLocalVariablesRequest(int stackPc, int stackIndex) {
		mPc = stackPc;
		mIndex = stackIndex;
	}
	
	public int getStackPc() {
		return mPc;
	}
	
	public int getStackIndex() {
		return mIndex;
	}

}
