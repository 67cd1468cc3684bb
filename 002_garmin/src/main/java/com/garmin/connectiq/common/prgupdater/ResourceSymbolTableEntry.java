/*
 * Pairs a symbol ID with a byte offset, written as two big-endian 4-byte ints, so every entry
 * takes 8 bytes.
 */
package com.garmin.connectiq.common.prgupdater;

import java.io.DataOutputStream;

public class ResourceSymbolTableEntry implements IResourceItem {
	
	private final int mSymbolId;
	
	/**
	 * Mutable because the block writer recomputes each offset from current item sizes before
	 * writing.
	 */
	private int mOffset;
	
	/**
	 * Set at parse time; when true, the block writer finds the resource by language and symbol key
	 * instead of by symbol ID alone.
	 */
	private final boolean mIsString;
	
	public ResourceSymbolTableEntry(int symbolId, int offset) {
		this(symbolId, offset, false);
	}
	
	public ResourceSymbolTableEntry(int symbolId, int offset, boolean isString) {
		super();
		
		mSymbolId = symbolId;
		mOffset = offset;
		mIsString = isString;
	}

	public int getSymbolId() {
		return mSymbolId;
	}

	public int getOffset() {
		return mOffset;
	}
	
	public void setOffset(int offset) {
		mOffset = offset;
	}
	
	public boolean isString() {
		return mIsString;
	}
	
	@Override
	public void write(DataOutputStream outputStream) throws Exception {
		outputStream.writeInt(mSymbolId);
		outputStream.writeInt(mOffset);
	}
	
	public int getSizeInBytes() {
		return 8;
	}
}
