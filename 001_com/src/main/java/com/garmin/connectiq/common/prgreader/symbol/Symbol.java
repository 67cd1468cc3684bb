package com.garmin.connectiq.common.prgreader.symbol;

import com.garmin.connectiq.common.debug.SymbolTable;
import com.garmin.connectiq.common.debug.SymbolTableEntry;
import com.garmin.connectiq.common.prgreader.IPrgSection;
import com.garmin.connectiq.common.prgreader.IPrgVisitor;
import com.garmin.connectiq.common.prgreader.PrgContext;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class reads PRG Symbol Section.
 */
public class Symbol implements IPrgSection {
	
	// entry size
	private int mEntriesSize;
	
	// entries
	private Map<Integer, Integer> mEntries = new HashMap<Integer, Integer>();
	
	// entry symbols
	private Map<Integer, String> mEntrySymbols = new HashMap<Integer, String>();
	
	// stringdefs
	private ArrayList<Stringdef> mSdList = new ArrayList<Stringdef>();
	
	/*Parse
		EntriesSize					2 Bytes
		Entries						8 Bytes each
			SymbolValue				4 bytes
			LabelValue				4 bytes
		Stringdef[]
			StrOrdinal				1 byte			
			(if StrOrdinal=1)
				StringDataLength	2 bytes
				StringData			variable length
	 */

	/**
	 * parse
	 * reads the entries and stringdefs of the symbol, stores this data in mEntries, mEntrySymbols and mSdList.
	 */
	@Override
	public void parse(ByteBuffer data, IPrgVisitor visitor, PrgContext prgContext) {
		// number of symbols entries
		mEntriesSize = data.getShort() & 0xFFFF;
		
		// Names are looked up only when debug XML is present. Without it mEntrySymbols stays empty
		// and write lists no entries.
		boolean debug = prgContext.getDebugXml() != null;
		
		for (int i = 0; i < mEntriesSize; i++) {
			int symbolValue = data.getInt();
			int labelValue = data.getInt();
			// A repeated symbol value keeps only the last label read.
			mEntries.put(symbolValue, labelValue);
			
			// attempt to add the symbol name for the value (if debug is enabled)
			if (debug) {
				SymbolTable st = prgContext.getDebugXml().getSymbolTable();
				if (st != null) {
					SymbolTableEntry ste = st.getSymbol(symbolValue);
					if (ste != null) {
						mEntrySymbols.put(symbolValue, ste.getSymbol());
					}
				}
			}
		}
		
		// parse stringdef
	    while (data.remaining() > 1) {
	    	// Stringdefs run to the end of the buffer, and the loop stops with one byte or less
	    	// left. Only a stringdef with a processed value is kept, so ordinal 0 records are
	    	// dropped.
	    	Stringdef sd = new Stringdef();
	    	sd.parse(data);
	    	if (sd.getProcessedValue() != null) {
	    		mSdList.add(sd);
	    	}
	    }
	    
	    if (debug) {
	    	// The merge runs after entries and stringdefs are both read, so it sees the whole
	    	// section.
	    	prgContext.getDebugXml().mergeSymbols(this);
	    }
	}

	/**
	 * Writes the symbol table to a PrintWriter formatted as follows:
	 * 
	 *  SYMBOL
	 *  	ENTRIES
	 *  		symbolName symbolValue
	 *  	END
	 *  	STRINGDEFS
	 *  		stringValue stringOrdinal
	 *  	END
	 *  END
	 *  
	 * @param pw PrintWriter
	 * @param prgContext
	 */
	@Override
	public void write(PrintWriter pw, PrgContext prgContext) {
		pw.println("SYMBOL");
		
		pw.println("  ENTRIES");
		// HashMap order, so entry lines come out in no fixed order.
		for (Integer symbolValue : mEntrySymbols.keySet()) {
			pw.println("    " + mEntrySymbols.get(symbolValue) + " " + symbolValue);
		}
		pw.println("  END");
		
		pw.println("  STRINGDEFS");
		for (Stringdef stringdef : mSdList) {
			pw.println("    " + stringdef.getProcessedValue() + " " + stringdef.getResourceTypeStringOrdinal());
		}
		pw.println("  END");
		
		pw.println("END");
	}
	
	/**
	 * getEntriesSize
	 * returns the entries size of the symbol.
	 * 
	 * @return int Entries size
	 */
	public int getEntriesSize() {
		return mEntriesSize;
	}

	/**
	 * getEntries
	 * returns entries of the symbol.
	 * 
	 * @return Map Map of symbol id and label pairs
	 */
	public Map<Integer, Integer> getEntries() {
		return mEntries;
	}

	/**
	 * getEntrySymbols
	 * returns entry symbols of the symbol.
	 * 
	 * @return Map Map of symbol id and symbol name pairs
	 */
	public Map<Integer, String> getEntrySymbols() {
		return mEntrySymbols;
	}

	/**
	 * getSdList
	 * returns stringdefs.
	 * 
	 * @return list of string definitions
	 */
	public ArrayList<Stringdef> getSdList() {
		return mSdList;
	}
	
}
