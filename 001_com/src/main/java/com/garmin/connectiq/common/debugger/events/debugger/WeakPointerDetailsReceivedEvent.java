package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.Stack;

/**
 * User-facing debugger event: Fired when the {@link ConnectIQDebugger} receives the details of a weak pointer.
 */
public class WeakPointerDetailsReceivedEvent extends AbstractEvent implements IDebuggerEvent {

	/**
	 * The stack index of the weak pointer variable.
	 */
	final private int mStackIndex;
	
	/**
	 * The details of a weak pointer.
	 */
	final private MonkeyCValue mPointedAt;
	
	/**
	 * The ancestors of the weak pointer variable.
	 */
	final private Stack<MonkeyCVariable> mAncestors;
	
	/**
	 * Whether the weak pointer referent is still alive.
	 */
	final private boolean mIsAlive;
	
	/**
	 * Create a new WeakPointerDetailsReceivedEvent.
	 * 
	 * @param pc - the program counter of the {@link ConnectIQDebugger} when this value was received.
	 * @param stackIndex - the stack index of the weak pointer variable.
	 * @param ancestryList - the list of ancestors of the weak pointer variable.
	 * @param isAlive - whether the weak pointer referent is still alive.
	 * @param pointedAt - the details of the weak pointer.
	 */
	public WeakPointerDetailsReceivedEvent(int pc, int stackIndex, Stack<MonkeyCVariable> ancestryList, boolean isAlive, MonkeyCValue pointedAt) {
		// The program counter is passed to the base event as-is; this class keeps no copy of it.
		super(pc);
		
		mStackIndex = stackIndex;
		// The caller's stack is stored by reference, not copied, so later pushes or pops by the
		// caller show through getAncestors.
		mAncestors = ancestryList;
		mIsAlive = isAlive;
		// Stored without a null check, so a null value passes straight through to
		// getPointedAtValue.
		mPointedAt = pointedAt;
	}
	
	/**
	 * Get the stack index of the weak pointer variable.
	 * 
	 * @return the stack index of the weak pointer variable.
	 */
	public int getStackIndex() {
		return mStackIndex;
	}
	
	/**
	 * Get the ancestors of the weak pointer variable.
	 * 
	 * @return the ancestors of the weak pointer variable.
	 */
	public Stack<MonkeyCVariable> getAncestors() {
		// Returns the live stack held by this event; changing it changes what every other reader
		// of this event sees.
		return mAncestors;
	}

	/**
	 * Get whether the weak pointer variable is still alive.
	 * 
	 * @return whether the weak pointer variable is still alive.
	 */
	public boolean getIsAlive() {
		// Fixed at construction, so it reflects the referent when the details were received, not
		// at the time of the call.
		return mIsAlive;
	}

	/**
	 * Get the details of the weak pointer.
	 * 
	 * @return the details of the weak pointer.
	 */
	public MonkeyCValue getPointedAtValue() {
		return mPointedAt;
	}
}
