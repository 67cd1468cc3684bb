package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.Stack;

/**
 * A {@link ConnectIQModel} event that requests a MonkeyCClassDef's value from {@link ConnectIQDebugger} 
 */
public class GetClassDefRequest extends AbstractEvent implements IModelRequestWithStackAncestry {
	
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
	 * Create a new {@link GetClassDefRequest}.
	 * 
	 * @param var - the {@link MonkeyCVariable} to request.
	 */
	public GetClassDefRequest(MonkeyCVariable var) {
		mVar = var;
		// Starts with its own empty ancestor stack. The stack trace index defaults to 0, the top
		// frame, until setStackTraceIndex runs.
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
	 * Get the {@link MonkeyCVariable} to identify.
	 * 
	 * @return the {@link MonkeyCVariable} to identify.
	 */
	public MonkeyCVariable getVar() {
		return mVar;
	}

	@Override
	public Stack<MonkeyCVariable> getAncestors() {
		// Returns the live stack rather than a copy. Pushing directly bypasses the duplicate check
		// in addAncestor.
		return mAncestors;
	}

	@Override
	public void addAncestor(MonkeyCVariable variable) {
		// Adds the variable only if no equal one is already on the stack, so the ancestor order
		// keeps each variable's first position.
		IModelRequestWithStackAncestry.addAncestor(variable, mAncestors);
	}
}
