package com.garmin.connectiq.common.debug;

/**
 * A local variable or argument and the pc range in which it lives in its stack slot.
 */
public class LocalVariableTableEntry {
	public static final String TAG_ENTRY = "entry";
	public static final String ATTR_START_PC = "startPc";
	public static final String ATTR_END_PC = "endPc";
	public static final String ATTR_STACK_ID = "stackId";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_ARG = "arg";

	private final int mStartPc;
	private final int mEndPc;
	private final int mStackIndex;
	private final String mName;
	private final boolean mIsArg;

	public LocalVariableTableEntry(final int startPc, final int endPc, final int stackIndex, final String name,
			final boolean isArg) {
		mStartPc = startPc;
		mEndPc = endPc;
		mStackIndex = stackIndex;
		mName = name;
		mIsArg = isArg;
	}

	/**
	 * The end pc is the last pc inside the variable's scope.
	 */
	public boolean pcInRange(final int pc) {
		return pc >= mStartPc && pc <= mEndPc;
	}

	public int getStartPc() {
		return mStartPc;
	}

	public int getEndPc() {
		return mEndPc;
	}

	public int getStackIndex() {
		return mStackIndex;
	}

	public String getName() {
		return mName;
	}

	public boolean isArg() {
		return mIsArg;
	}
}
