package com.garmin.connectiq.common.debug;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps program counters to source lines, and source lines (by canonical file path and line) to
 * the entry of the line's first program counter.
 */
public class PcToLineNumberTable {
	public static final String TAG_PC_TO_LINE_NUM = "pcToLineNum";

	private final TreeMap<Integer, PcToLineNumberTableEntry> mPcToEntry = new TreeMap<Integer, PcToLineNumberTableEntry>();
	private final HashMap<String, HashMap<Integer, PcToLineNumberTableEntry>> mFileLineToEntry = new HashMap<String, HashMap<Integer, PcToLineNumberTableEntry>>();

	/**
	 * Entries without a file name are kept for pc lookups only.
	 */
	public void put(final PcToLineNumberTableEntry entry) throws IOException {
		mPcToEntry.put(entry.getPcValue(), entry);
		if (entry.getFile() != null) {
			String path = entry.getFile().getCanonicalPath();
			HashMap<Integer, PcToLineNumberTableEntry> lines = mFileLineToEntry.get(path);
			if (lines == null) {
				lines = new HashMap<Integer, PcToLineNumberTableEntry>();
				mFileLineToEntry.put(path, lines);
			}
			PcToLineNumberTableEntry current = lines.get(entry.getLineNumber());
			if (current == null || entry.getPcValue() < current.getPcValue()) {
				lines.put(entry.getLineNumber(), entry);
			}
		}
	}

	public void merge(final PcToLineNumberTable table) {
		mPcToEntry.putAll(table.mPcToEntry);
		for (Map.Entry<String, HashMap<Integer, PcToLineNumberTableEntry>> file : table.mFileLineToEntry.entrySet()) {
			HashMap<Integer, PcToLineNumberTableEntry> lines = mFileLineToEntry.get(file.getKey());
			if (lines == null) {
				mFileLineToEntry.put(file.getKey(), new HashMap<Integer, PcToLineNumberTableEntry>(file.getValue()));
			} else {
				for (Map.Entry<Integer, PcToLineNumberTableEntry> line : file.getValue().entrySet()) {
					PcToLineNumberTableEntry current = lines.get(line.getKey());
					if (current == null || line.getValue().getPcValue() < current.getPcValue()) {
						lines.put(line.getKey(), line.getValue());
					}
				}
			}
		}
	}

	/**
	 * The entry starting exactly at the given pc, or null.
	 */
	public PcToLineNumberTableEntry get(final int pc) {
		return mPcToEntry.get(pc);
	}

	/**
	 * The entry of the line's first pc, or null when the line holds no code.
	 */
	public PcToLineNumberTableEntry get(final File file, final int lineNumber) throws IOException {
		HashMap<Integer, PcToLineNumberTableEntry> lines = mFileLineToEntry.get(file.getCanonicalPath());
		return lines != null ? lines.get(lineNumber) : null;
	}

	/**
	 * The entry of the line holding the given pc: the closest entry at or below it, or null.
	 */
	public PcToLineNumberTableEntry findLine(final int pc) {
		Map.Entry<Integer, PcToLineNumberTableEntry> entry = mPcToEntry.floorEntry(pc);
		return entry != null ? entry.getValue() : null;
	}

	/**
	 * Keyed by canonical file path, then by line number.
	 */
	public HashMap<String, HashMap<Integer, PcToLineNumberTableEntry>> getFileLineToEntryTable() {
		return mFileLineToEntry;
	}
}
