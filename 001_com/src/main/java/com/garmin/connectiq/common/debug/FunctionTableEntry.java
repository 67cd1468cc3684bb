/*
 * Holds one function read from the debug XML, together with the tag and attribute names used to
 * read it, in final fields set once by the constructor, with pcInRange testing a pc against its
 * start and end.
 */
package com.garmin.connectiq.common.debug;

import java.util.List;

/**
 * A function: its name, parent class or module (null for globals), argument names and pc range.
 */
public class FunctionTableEntry {
	public static final String TAG_FUNCTION_ENTRY = "functionEntry";
	public static final String TAG_PARAM = "param";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_PARENT = "parent";
	public static final String ATTR_ID = "id";
	public static final String ATTR_START_PC = "startPc";
	public static final String ATTR_END_PC = "endPc";

	private final String mName;
	private final String mParent;
	private final List<String> mParams;
	private final int mStartPc;
	private final int mEndPc;

	public FunctionTableEntry(final String name, final String parent, final List<String> params, final int startPc,
			final int endPc) {
		mName = name;
		mParent = parent;
		// The list is stored as given, so getParams returns that same list object.
		mParams = params;
		mStartPc = startPc;
		mEndPc = endPc;
	}

	/**
	 * The end pc is the function's last pc.
	 */
	public boolean pcInRange(final int pc) {
		// Both ends count: with startPc 10 and endPc 20, pcs 10 and 20 match and 21 does not.
		return pc >= mStartPc && pc <= mEndPc;
	}

	public String getName() {
		return mName;
	}

	public String getParent() {
		return mParent;
	}

	public List<String> getParams() {
		return mParams;
	}

	public int getStartPc() {
		return mStartPc;
	}

	public int getEndPc() {
		return mEndPc;
	}
}
