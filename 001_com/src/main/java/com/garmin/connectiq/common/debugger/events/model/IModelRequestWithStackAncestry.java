package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;

import java.util.List;
import java.util.Stack;

/**
 * Utility interface for inheritance of some common functionality for model requests.
 */
public interface IModelRequestWithStackAncestry extends IModelRequest {
	
	public void setStackTraceIndex(int stackTraceIndex);
	public int getStackTraceIndex();
	
	public void addAncestor(MonkeyCVariable variable);
	/**
	 * Declared as List, while every implementation here returns a Stack, which is a List.
	 */
	public List<MonkeyCVariable> getAncestors();

	/**
	 * Push the variable onto the ancestors unless an equal one is already there.
	 */
	static void addAncestor(MonkeyCVariable variable, Stack<MonkeyCVariable> ancestors) {
		// A linear scan using equals, so the cost grows with the stack's depth. A duplicate leaves
		// the stack unchanged.
		for (MonkeyCVariable var : ancestors) {
			if (var.equals(variable)) {
				return;
			}
		}
		ancestors.push(variable);
	}
}
