package com.garmin.connectiq.common.debug;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Data Entry Offset Table
 *
 */
public class DataEntryOffsetTable {
	public static final String TAG_DATA_ENTRY_OFFSET_MAPPINGS_TAG = "dataEntryOffsetMappings";

	/**
	 * The map is keyed by entry offset, so it holds at most one entry per offset.
	 */
	private final HashMap<Integer, DataEntryOffsetTableEntry> mDataEntries = new HashMap<Integer, DataEntryOffsetTableEntry>();

	/**
	 * Contruct an table of Data Entries
	 */
	public DataEntryOffsetTable() {
	}

	/**
	 * Store this data entry in this table.
	 * @param entry Entry to store in a data entry offset table.
	 */
	public void put(final DataEntryOffsetTableEntry entry) {
		// An entry whose offset is already present replaces the stored one.
		mDataEntries.put(entry.getOffset(), entry);
	}

	/**
	 * Merges another data entry offset table with this table.
	 * 
	 * @param table
	 *            Table whose entries should be added to this table.
	 */
	public void merge(final DataEntryOffsetTable table) {
		// A null table is ignored. On equal offsets the incoming entry wins.
		if (table != null) {
			mDataEntries.putAll(table.getOffsetToEntryTable());
		}
	}

	/**
	 * Returns the live map, so changes made through it alter this table.
	 */
	protected HashMap<Integer, DataEntryOffsetTableEntry> getOffsetToEntryTable() {
		return mDataEntries;
	}

	/**
	 * Get this table entry by the offset
	 * @param offset Entry at this offset.
	 * @return
	 */
	public DataEntryOffsetTableEntry get(final Integer offset){
		return mDataEntries.get(offset);
	}
	
	/**
	 * Get this table entry by the string name
	 * @param symbol Entry with this symbol string.
	 * @return
	 */
	public DataEntryOffsetTableEntry get(final String symbol){
		// This is a linear scan, and symbol must be non-null. It returns null if nothing matches;
		// if several entries share a symbol, the one returned depends on hash map order.
		Iterator<DataEntryOffsetTableEntry> iterator = mDataEntries.values().iterator();
		while(iterator.hasNext()){
			DataEntryOffsetTableEntry dataEntryOffsetTableEntry = iterator.next();
			if (symbol.equals(dataEntryOffsetTableEntry.getSymbol())){
				return dataEntryOffsetTableEntry;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object other){
		if((other != null) && (DataEntryOffsetTable.class.isAssignableFrom(other.getClass()))){
			DataEntryOffsetTable otherTable = (DataEntryOffsetTable) other;
			
			if (!mDataEntries.equals(otherTable.mDataEntries)) return false;
			
			return true;	
		}else{
			return false;
		}		
	}
	
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 53 * hash + ((mDataEntries != null) ? mDataEntries.hashCode() : 0);
		
		return hash;
	}
}
