package com.garmin.connectiq.common.debug;

import java.io.File;

/**
 * One entry of the pc to line number table: the program counter where a source line starts, the
 * file and line, the function symbol holding it, its parent and the function id.
 */
public class PcToLineNumberTableEntry {
	public static final String TAG_ENTRY = "entry";
	public static final String ATTR_PC = "pc";
	public static final String ATTR_SYMBOL = "symbol";
	public static final String ATTR_PARENT = "parent";
	public static final String ATTR_ID = "id";
	public static final String ATTR_FILENAME = "filename";
	public static final String ATTR_LINE_NUM = "lineNum";

	private final String mFilename;
	private final int mLineNumber;
	private final int mPc;
	private final String mSymbol;
	private final String mParent;
	private final int mFunctionId;

	public PcToLineNumberTableEntry(final String filename, final int lineNumber, final int pc, final String symbol,
			final String parent, final int functionId) {
		mFilename = filename;
		mLineNumber = lineNumber;
		mPc = pc;
		mSymbol = symbol;
		mParent = parent;
		mFunctionId = functionId;
	}

	public String getFilename() {
		return mFilename;
	}

	/**
	 * Null when the entry has no file name.
	 */
	public File getFile() {
		return mFilename != null ? new File(mFilename) : null;
	}

	public int getLineNumber() {
		return mLineNumber;
	}

	public int getPcValue() {
		return mPc;
	}

	public String getSymbol() {
		return mSymbol;
	}

	public String getParent() {
		return mParent;
	}

	public int getFunctionId() {
		return mFunctionId;
	}
}
