package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.Stack;

/**
 * A {@link ConnectIQModel} event that requests a MonkeyCSymbol's value from {@link ConnectIQDebugger} 
 */
public class GetSymbolNameRequest extends AbstractEvent implements IModelRequestWithStackAncestry {
	
	/**
	 * Index of the stack, from the top.
	 */
	private int mStackTraceIndex;
	
	/**
	 * The MonkeyCVariable to identify for the request.
	 */
	final private MonkeyCVariable mVar;
	
	/**
	 * The ancestors of the MonkeyCVariable.
	 */
	final private Stack<MonkeyCVariable> mAncestors;

	/**
	 * Create a new GetSymbolNameRequest.
	 * 
	 * @param var - the MonkeyCVariable to request.
	 */
	public GetSymbolNameRequest(MonkeyCVariable var) {
		mVar = var;
		// Starts with its own empty ancestor stack. The stack trace index stays 0, the top frame,
		// until it is set.
		mAncestors = new Stack<MonkeyCVariable>();
	}

	@Override
	public void setStackTraceIndex(int stackTraceIndex) {
		mStackTraceIndex = stackTraceIndex;
	}

	@Override
	public int getStackTraceIndex() {
		return mStackTraceIndex;
	}

	/**
	 * Get the MonkeyCVariable to identify.
	 * 
	 * @return the MonkeyCVariable to identify.
	 */
	public MonkeyCVariable getVar() {
		return mVar;
	}

	@Override
	public Stack<MonkeyCVariable> getAncestors() {
		// Returns the live stack, not a copy. A direct push skips the duplicate check in
		// addAncestor.
		return mAncestors;
	}

	@Override
	public void addAncestor(MonkeyCVariable variable) {
		// Adds the variable only when no equal one is already present, so repeated calls with the
		// same ancestor change nothing.
		IModelRequestWithStackAncestry.addAncestor(variable, mAncestors);
	}
}
