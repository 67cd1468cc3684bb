package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.Stack;

/**
 * A {@link ConnectIQModel} event that requests a MonkeyCWeakPointer's value from {@link ConnectIQDebugger} 
 */
public class GetWeakPointerDetailsRequest extends AbstractEvent implements IModelRequestWithStackAncestry {
	
	/**
	 * Index of the stack, from the top.
	 */
	private int mStackTraceIndex;
	
	/**
	 * The MonkeyCVariable to identify for the request.
	 */
	final private MonkeyCVariable mWeakPointer;
	
	/**
	 * The ancestors of the MonkeyCVariable.
	 */
	final private Stack<MonkeyCVariable> mAncestors;

	/**
	 * Create a new GetWeakPointerDetailsRequest.
	 * 
	 * @param weakPointer - the WeakPointer to request.
	 */
	public GetWeakPointerDetailsRequest(MonkeyCVariable weakPointer) {
		mWeakPointer = weakPointer;
		// Starts with its own empty ancestor stack. The stack trace index defaults to 0, the top
		// frame, until setStackTraceIndex is called.
		mAncestors = new Stack<MonkeyCVariable>();
	}

	@Override
	public int getStackTraceIndex() {
		return mStackTraceIndex;
	}

	@Override
	public void setStackTraceIndex(int stackTraceIndex) {
		mStackTraceIndex = stackTraceIndex;
	}

	/**
	 * Get the MonkeyCVariable to identify.
	 * 
	 * @return the MonkeyCVariable to identify.
	 */
	public MonkeyCVariable getWeakPointer() {
		return mWeakPointer;
	}

	@Override
	public Stack<MonkeyCVariable> getAncestors() {
		// Returns the live stack, not a copy. Pushing onto it directly bypasses the duplicate
		// check done in addAncestor.
		return mAncestors;
	}

	@Override
	public void addAncestor(MonkeyCVariable variable) {
		// Pushes only when no equal variable is already on the stack, so each ancestor keeps its
		// first position.
		IModelRequestWithStackAncestry.addAncestor(variable, mAncestors);
	}
}
