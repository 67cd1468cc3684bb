package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.Stack;

/**
 * A {@link ConnectIQModel} event that requests a MonkeyCResource's value from {@link ConnectIQDebugger} 
 */
public class GetResourceDetailsRequest extends AbstractEvent implements IModelRequestWithStackAncestry {
	
	/**
	 * Index of the stack, from the top.
	 */
	private int mStackTraceIndex;
	
	/**
	 * The MonkeyCVariable to identify for the request.
	 */
	final private MonkeyCVariable mResource;
	
	/**
	 * The ancestors of the MonkeyCVariable.
	 */
	final private Stack<MonkeyCVariable> mAncestors;

	/**
	 * Create a new GetResourceDetailsRequest.
	 * 
	 * @param resource - the Resource to request.
	 */
	public GetResourceDetailsRequest(MonkeyCVariable resource) {
		mResource = resource;
		// Starts with its own empty ancestor stack. The stack trace index defaults to 0, the top
		// frame, until setStackTraceIndex runs.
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
	public MonkeyCVariable getResource() {
		return mResource;
	}

	@Override
	public Stack<MonkeyCVariable> getAncestors() {
		// Returns the live stack rather than a copy. A direct push bypasses the duplicate check
		// done by addAncestor.
		return mAncestors;
	}

	@Override
	public void addAncestor(MonkeyCVariable variable) {
		// Adds the variable only if no equal one is already present, so repeated calls with the
		// same ancestor change nothing.
		IModelRequestWithStackAncestry.addAncestor(variable, mAncestors);
	}
}
