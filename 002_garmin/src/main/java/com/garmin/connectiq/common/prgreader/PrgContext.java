package com.garmin.connectiq.common.prgreader;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.prgreader.code.Code;
import com.garmin.connectiq.common.prgreader.header.Header;
import com.garmin.connectiq.common.prgreader.linktable.LinkTableEntry;

import java.util.HashMap;

/**
 * Shared state for one PRG. Sections fill it while parsing and read it back while resolving.
 * Tables are keyed by byte offset, and adding an offset twice keeps only the last label.
 */
public class PrgContext {

	/**
	 * Only BACKGROUND and GLANCE have header offsets. FOREGROUND always gets null from getOffsets.
	 */
	public enum PolyAppType {
		BACKGROUND,
		GLANCE,
		FOREGROUND
	}

	private final DebugXml mDebugXml;

	// Offsets to the Header section of background and glance executables
	// in a polyglot file.
	private Header.Offsets mBackgroundOffsets;
	private Header.Offsets mGlanceOffsets;

	// Map label names to Strindef objects. Unlike the Code
	// and ExtendedCode sections, there is only one Stringdef table.
	private final HashMap<Integer, String> mStringdefLabelTable;

	// Sometimes it is preferable to provide a smaller subset of labels for the mapping to the
	// Stringdef table, which is useful when working in the debugger scenario where you may not
	// want to replace duplicate strings. This is needed to provide 1:1 mapping when debugging,
	// otherwise strings that are identical will be condensed to point to the same source string.
	// If the debug labels are empty, use the stringdef labels.
	private final HashMap<Integer, String> mDebugStringdefLabelTable;

	// Map label names to Containerdef objects.
	private final HashMap<Integer, String> mContainerdefLabelTable;

	// Map labels for specific line numbers.
	private final HashMap<Integer, String> mCodeLabelTable;
	private final HashMap<Integer, String> mExtendedCodeLabelTable;

	// Maps anchor labels for the beginning of methods.
	private final HashMap<Integer, String> mMethodCodeLabelTable;
	private final HashMap<Integer, String> mMethodExtendedCodeLabelTable;

	// Map labels for specific resources.
	private final HashMap<Integer, String> mResourceLabelTable;

	// Map label and linked objects to offset.
	private final HashMap<Integer, LinkTableEntry> mLinkTable;

	// Resource block to hold reference to resource bytes allowing for bytes to be written
	// to a fetchable resource.
	private byte[] mResourceBlock;

	public PrgContext(DebugXml debugXml) {
		mDebugXml = debugXml;
		mStringdefLabelTable = new HashMap<>();
		mDebugStringdefLabelTable = new HashMap<>();
		mContainerdefLabelTable = new HashMap<>();
		mCodeLabelTable = new HashMap<>();
		mExtendedCodeLabelTable = new HashMap<>();
		mMethodCodeLabelTable = new HashMap<>();
		mMethodExtendedCodeLabelTable = new HashMap<>();
		mResourceLabelTable = new HashMap<>();
		mLinkTable = new HashMap<>();
		// Default to (0, 0) rather than null, so background and glance lookups made before
		// setOffsets still return an object.
		mBackgroundOffsets = new Header.Offsets(0, 0);
		mGlanceOffsets = new Header.Offsets(0, 0);
		mResourceBlock = null;
	}

	public DebugXml getDebugXml() {
		return mDebugXml;
	}

	public void setOffsets(Header.Offsets backgroundOffsets, Header.Offsets glanceOffsets) {
		mBackgroundOffsets = backgroundOffsets;
		mGlanceOffsets = glanceOffsets;
	}

	/**
	 * Callers must handle null for FOREGROUND.
	 */
	public Header.Offsets getOffsets(PolyAppType appType) {
		switch(appType) {
			case BACKGROUND:
				return mBackgroundOffsets;
			case GLANCE:
				return mGlanceOffsets;
			case FOREGROUND:
			default:
				return null;
		}
	}

	public void addStringdefLabel(int offset, String label) {
		mStringdefLabelTable.put(offset, label);
	}

	public String getStringdefLabel(int offset) {
		return mStringdefLabelTable.get(offset);
	}

	/**
	 * Returns the live map, so changes made by the caller change this context.
	 */
	public HashMap<Integer, String> getStringdefLabelTable() { return mStringdefLabelTable; }

	public void addDebugStringdefLabel(int offset, String label) {
		mDebugStringdefLabelTable.put(offset, label);
	}

	/**
	 * The fallback is all or nothing. Once any debug label has been added, an offset missing from
	 * the debug table returns null, even if the stringdef table has it.
	 */
	public String getDebugStringdefLabel(int offset) {
		if (mDebugStringdefLabelTable.isEmpty()) {
			return getStringdefLabel(offset);
		} else {
			return mDebugStringdefLabelTable.get(offset);
		}
	}

	public void addContainerdefLabel(int offset, String label) {
		mContainerdefLabelTable.put(offset, label);
	}

	public String getContainerdefLabel(int offset) {
		return mContainerdefLabelTable.get(offset);
	}

	public HashMap<Integer, String> getContainerdefLabelTable() { return mContainerdefLabelTable; }

	public void addCodeLabel(int offset, String label) {
		mCodeLabelTable.put(offset, label);
	}

	public void addExtendedCodeLabel(int offset, String label) {
		mExtendedCodeLabelTable.put(offset, label);
	}

	/**
	 * The top byte carries the code type and the low 24 bits the offset. For example, 0x12000040
	 * is stored under 0x40. Code types other than TRADITIONAL and EXTENDED add nothing.
	 */
	public void addMethodCodeLabel(int offset, String label) {
		Code.CodeType codeType = Code.CodeType.getCodeType(offset);
		offset &= 0x00FFFFFF; // Zero out the code type identifier in the top byte.
		switch(codeType) {
			case TRADITIONAL: {
				mMethodCodeLabelTable.put(offset, label);
				// Also recorded as an ordinary code label, so getCodeLabel finds method anchors
				// too.
				this.addCodeLabel(offset, label);
				break;
			}
			case EXTENDED: {
				mMethodExtendedCodeLabelTable.put(offset, label);
				this.addExtendedCodeLabel(offset, label);
				break;

			}
		}
	}

	public String getCodeLabel(int offset) {
		return mCodeLabelTable.get(offset);
	}

	public String getExtendedCodeLabel(int offset) { return mExtendedCodeLabelTable.get(offset); }

	public HashMap<Integer, String> getMethodCodeLabelTable() {
		return mMethodCodeLabelTable;
	}

	public HashMap<Integer, String> getMethodExtendedCodeLabelTable() {
		return mMethodExtendedCodeLabelTable;
	}

	public HashMap<Integer, String> getCodeLabelTable() { return mCodeLabelTable; }

	public HashMap<Integer, String> getExtendedCodeLabelTable() { return mExtendedCodeLabelTable; }

	public void addResourceLabel(int offset, String label) {
		mResourceLabelTable.put(offset, label);
	}

	public String getResourceLabel(int offset) {
		return mResourceLabelTable.get(offset);
	}

	public void addLinkTableEntry(int offset, LinkTableEntry lte) {
		mLinkTable.put(offset, lte);
	}

	public LinkTableEntry getLinkTableEntry(int offset) {
		return mLinkTable.get(offset);
	}

	/**
	 * Keeps the given array itself. Later writes to it are visible through getResourceBlock.
	 */
	public void addResourceBlock(byte[] resourceBlock) {
		mResourceBlock = resourceBlock;
	}

	public byte[] getResourceBlock() {
		return mResourceBlock;
	}

}
