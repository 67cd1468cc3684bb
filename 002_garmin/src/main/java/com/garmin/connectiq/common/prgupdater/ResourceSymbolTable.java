/*
 * Keeps an ordered list of symbol entries and writes it as a 16-bit entry count followed by each
 * entry in list order.
 */
package com.garmin.connectiq.common.prgupdater;

import java.io.DataOutputStream;
import java.util.ArrayList;

public class ResourceSymbolTable extends ArrayList<ResourceSymbolTableEntry> implements IResourceItem {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays -1 until a parser assigns it; the block writer uses it as the language ID in string
	 * lookup keys.
	 */
	private int mTableSymbolId = -1;
	
	public void setTableSymbolId(int id) {
		mTableSymbolId = id;
	}
	
	public int getTableSymbolId() {
		return mTableSymbolId;
	}
	
	public void write(DataOutputStream outputStream) throws Exception {
		
		// Each symbol table contains the number of members in that table in the header
		outputStream.writeShort(this.size());
		
		for(int i = 0; i < this.size(); i++) {
			this.get(i).write(outputStream);
		}
	}
	
	public int getSizeInBytes() {
		// The count takes two bytes; for example, three 8-byte entries give 2 + 24 = 26.
		int size = 2;
		for(int i = 0; i < this.size(); i++) {
			size += this.get(i).getSizeInBytes();
		}
		return size;
	}
}
