package com.garmin.connectiq.common.debug;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The local variables of every function, with the pc range each one lives in.
 */
public class LocalVariableTable {
	public static final String TAG_LOCAL_VARS = "localVars";

	private final List<LocalVariableTableEntry> mEntries = new ArrayList<LocalVariableTableEntry>();

	public void add(final LocalVariableTableEntry entry) {
		mEntries.add(entry);
	}

	public void merge(final LocalVariableTable table) {
		mEntries.addAll(table.mEntries);
	}

	/**
	 * The variables alive at the given pc, in stack slot order.
	 */
	public List<LocalVariableTableEntry> getValidEntries(final int pc) {
		List<LocalVariableTableEntry> entries = new ArrayList<LocalVariableTableEntry>();
		for (LocalVariableTableEntry entry : mEntries) {
			if (entry.pcInRange(pc)) {
				entries.add(entry);
			}
		}
		entries.sort(Comparator.comparingInt(LocalVariableTableEntry::getStackIndex));
		return entries;
	}
}
