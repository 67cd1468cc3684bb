package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.Stack;

/**
 * A {@link ConnectIQModel} event that requests a MonkeyCDictionary's contents from {@link ConnectIQDebugger} 
 */
public class GetDictionaryEntriesRequest extends AbstractEvent implements IModelRequestWithStackAncestry {
	
	/**
	 * Index of the stack, from the top.
	 */
	private int mStackTraceIndex;
	
	/**
	 * The MonkeyCVariable to identify for the request.
	 */
	final private MonkeyCVariable mDictionary;
	
	/**
	 * The ancestors of the MonkeyCVariable.
	 */
	final private Stack<MonkeyCVariable> mAncestors;

	/**
	 * Create a new GetDictionaryEntriesRequest.
	 * 
	 * @param dictionary - the dictionary to request.
	 */
	public GetDictionaryEntriesRequest(MonkeyCVariable dictionary) {
		mDictionary = dictionary;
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
	public MonkeyCVariable getDictionary() {
		return mDictionary;
	}

	@Override
	public Stack<MonkeyCVariable> getAncestors() {
		// Returns the live stack, not a copy. A direct push here bypasses the duplicate check done
		// by addAncestor.
		return mAncestors;
	}

	@Override
	public void addAncestor(MonkeyCVariable variable) {
		// Pushes only when no equal variable is present, so adding the same ancestor twice leaves
		// the stack unchanged.
		IModelRequestWithStackAncestry.addAncestor(variable, mAncestors);
	}
}
