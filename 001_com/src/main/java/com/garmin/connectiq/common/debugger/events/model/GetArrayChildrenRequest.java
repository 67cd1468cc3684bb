package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.Stack;

/**
 * A {@link ConnectIQModel} event that requests a MonkeyCArray's children values from {@link ConnectIQDebugger} 
 */
public class GetArrayChildrenRequest extends AbstractEvent implements IModelRequestWithStackAncestry {
	
	/**
	 * Index of the stack, from the top.
	 */
	private int mStackTraceIndex;
	
	/**
	 * The MonkeyCVariable to identify for the request.
	 */
	final private MonkeyCVariable mArray;
	
	/**
	 * The ancestors of the MonkeyCVariable.
	 */
	final private Stack<MonkeyCVariable> mAncestors;

	/**
	 * Create a new GetArrayChildrenRequest.
	 * 
	 * @param array - the array to request.
	 */
	public GetArrayChildrenRequest(MonkeyCVariable array) {
		mArray = array;
		// Each request owns a fresh, empty ancestor stack. The stack trace index is left at its
		// default of 0, the top frame, until setStackTraceIndex is called.
		mAncestors = new Stack<MonkeyCVariable>();
	}

	/* (non-Javadoc)
	 * @see com.garmin.connectiq.common.debugger.events.model.IModelRequestWithStackAncestry#getStackTraceIndex()
	 */
	@Override
	public int getStackTraceIndex() {
		return mStackTraceIndex;
	}

	/* (non-Javadoc)
	 * @see com.garmin.connectiq.common.debugger.events.model.IModelRequestWithStackAncestry#setStackTraceIndex(int)
	 */
	@Override
	public void setStackTraceIndex(int stackTraceIndex) {
		mStackTraceIndex = stackTraceIndex;
	}

	/**
	 * Get the MonkeyCVariable to identify.
	 * 
	 * @return the MonkeyCVariable to identify.
	 */
	public MonkeyCVariable getArray() {
		return mArray;
	}

	@Override
	public Stack<MonkeyCVariable> getAncestors() {
		// Returns the live stack, not a copy. Pushing onto it directly bypasses the duplicate
		// check done by addAncestor.
		return mAncestors;
	}

	@Override
	public void addAncestor(MonkeyCVariable variable) {
		// Delegates to the shared helper, which pushes the variable only if no equal variable is
		// already on the stack.
		IModelRequestWithStackAncestry.addAncestor(variable, mAncestors);
	}
}
