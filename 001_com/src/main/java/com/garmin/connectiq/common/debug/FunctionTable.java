package com.garmin.connectiq.common.debug;

import java.util.ArrayList;
import java.util.List;

/**
 * The functions of a program with their pc ranges.
 */
public class FunctionTable {
	public static final String TAG_FUNCTIONS = "functions";

	private final List<FunctionTableEntry> mEntries = new ArrayList<FunctionTableEntry>();

	public void add(final FunctionTableEntry entry) {
		mEntries.add(entry);
	}

	public void merge(final FunctionTable table) {
		mEntries.addAll(table.mEntries);
	}

	/**
	 * The function whose range holds the given pc, or null.
	 */
	public FunctionTableEntry get(final int pc) {
		for (FunctionTableEntry entry : mEntries) {
			if (entry.pcInRange(pc)) {
				return entry;
			}
		}
		return null;
	}
}
