package com.garmin.connectiq.common.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*******************************************************************************
 * This class represents a mapping of symbols to their corresponding IDs.
 * This information is packed in the XML file in a mapping called &lt;symbolTable&gt;
 * 
 */
public class SymbolTable
{
	/** Name of this entry in the DebugXML file. */
	public static final String TAG_SYMBOL_TABLE = "symbolTable";
	
	// The HashMap of symbol IDs to corresponding SymbolTableEntries.
	private HashMap<Integer, SymbolTableEntry> mIdToEntry;
	// The HashMap of symbol names to corresponding SymbolTableEntries.
	private HashMap<String, SymbolTableEntry> mSymbolToEntry;
	
	public SymbolTable()
	{
		mIdToEntry = new HashMap<Integer, SymbolTableEntry>();
		mSymbolToEntry = new HashMap<String, SymbolTableEntry>();
	}
	
	/**
	 * Merges the contents of the given SymbolTable into this SymbolTable.
	 * @param table The SymbolTable to merge into this one.
	 */
	public void merge(SymbolTable table)
	{
		// Both maps take the other table's entries with putAll, so an entry with the same ID or
		// the same name replaces the one here. The two maps are merged separately.
		mIdToEntry.putAll(table.getIdToSymbolTable());
		mSymbolToEntry.putAll(table.getSymbolNameToSymbolTable());
	}
	
	/**
	 * @return The size of this SymbolTable.
	 */
	public int size()
	{
		// Counts IDs only. The name map can hold a different number of entries if names and IDs do
		// not pair one to one.
		return mIdToEntry.size();
	}
	
	/**
	 * @return A list of all global symbols in this SymbolTable.
	 */
	public List<SymbolTableEntry> getGlobalSymbols()
	{
		List<SymbolTableEntry> globalSymbols = new ArrayList<SymbolTableEntry>();
		for (SymbolTableEntry entry : mIdToEntry.values())
		{
			// A global is a field whose ID is below MAX_SYMBOL_VALUE. The list follows HashMap
			// iteration order, so its order is unspecified.
			if (entry.isField() && entry.getId() < SymbolTableEntry.MAX_SYMBOL_VALUE)
			{
				globalSymbols.add(entry);
			}
		}
		return globalSymbols;
	}
	
	/**
	 * Given the ID of a symbol, this method returns the corresponding entry in 
	 * the table.
	 * @param symbolId The ID of the symbol whose entry you wish to retrieve.
	 * @return The entry referring to the symbol with the given ID.
	 */
	public SymbolTableEntry getSymbol(int symbolId)
	{
		// Returns null when no entry has this ID.
		return mIdToEntry.get(symbolId);
	}
	
	//-------------------------------------------------------------------------------
	// Accessors
	//-------------------------------------------------------------------------------
	
	public HashMap<Integer, SymbolTableEntry> getIdToSymbolTable()
	{
		// Returns the live map, so changes made through it change this table.
		return mIdToEntry;
	}
	
	public HashMap<String, SymbolTableEntry> getSymbolNameToSymbolTable()
	{
		return mSymbolToEntry;
	}
	
	@Override
	public boolean equals(Object other)
	{
		// isAssignableFrom also accepts subclasses of SymbolTable. Equality then depends on the
		// two maps alone.
		if ((other == null) || (!SymbolTable.class.isAssignableFrom(other.getClass())))
		{
			return false;
		}

		SymbolTable otherTable = (SymbolTable)other;

		if (!mIdToEntry.equals(otherTable.mIdToEntry))
		{
			return false;
		}

		if (!mSymbolToEntry.equals(otherTable.mSymbolToEntry))
		{
			return false;
		}

		
		return true;
	}
	
	@Override
	public int hashCode() 
	{
		int hash = 3;
		hash = 53 * hash + (this.mIdToEntry != null ? this.mIdToEntry.hashCode() : 0);
		hash = 53 * hash + (this.mSymbolToEntry != null ? this.mSymbolToEntry.hashCode() : 0);
		return hash;
	}
}
