package com.garmin.connectiq.common.prgreader.stringresourcesymboltable;

import com.garmin.connectiq.common.prgreader.IPrgSection;
import com.garmin.connectiq.common.prgreader.IPrgVisitor;
import com.garmin.connectiq.common.prgreader.PrgContext;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * StringResourceSymbolTable stores the data of the stringresourcesymboltable section.
 * 
 * The stringresourcesymboltable section of the prg file is composed of:
 * 	mEntriesSize
 * 	entries
 * 		offset
 * 		symbolValue
 * 	resources
 * 		StringRecord
 * 
 */
public class StringResourceSymbolTable implements IPrgSection {
	
	/**
	 * Entry is one string resource entry in the stringresourcesymboltable section.
	 */
	class Entry {
		// symbol value of the string
		private int symbolValue;
		
		// offset of the string
		private int offset;
		
		// StringResourceSymbol object 
		private StringResourceSymbol resource;
		
		/**
		 * getSymbolValue returns the symbolValue;
		 * @return int symbolValue
		 */
		int getSymbolValue() {
			return symbolValue;
		}
		
		/**
		 * getOffset returns the offset of the string in the entry object.
		 * @return
		 */
		int getOffset() {
			return offset;
		}
		
		/**
		 * getResource gets the resource object stored in the entry.
		 * @return
		 */
		StringResourceSymbol getResource() {
			return resource;
		}
	}
	
	// entries size
	private short mEntriesSize;
	
	// entries in stringresourcesymboltable
	private ArrayList<Entry> mEntries = new ArrayList<Entry>();
	
	/**
	 * parse reads the contents of the mEntriesSize, entries and resources of the stringresourcesymboltable section.
	 */
	@Override
	public void parse(ByteBuffer data, IPrgVisitor visitor, PrgContext prgContext) {
		// The count is a signed short, so a stored value above 32767 reads as negative and no
		// entries are read.
		mEntriesSize = data.getShort();
 		
 		for (int i = 0; i < mEntriesSize; i++) {
 			Entry entry = new Entry();
 			entry.offset = data.getInt();
 			entry.symbolValue = data.getInt();
 			
 			mEntries.add(entry);
 		}
 		
 		// Strings follow all the entry headers in entry order. Each is parsed from the current
 		// buffer position, so the stored offsets are kept but never used to seek.
 		for (Entry ent : mEntries) {
 			ent.resource = new StringResourceSymbol();
 			ent.resource.parse(data);
 		}
	}

	/**
	 * Writes the string resource symbol table to the given PrintWriter. Format is as follows:
	 *  STRING RESOURCE SYMBOL TABLE
	 *  STRING RESOURCE SYMBOL
	 *  	OFFSET offset
	 *      SYMBOL symbolValue resource
	 *  END
	 *  END
	 *  
	 * @param pw
	 * @param prgContext
	 */
	@Override
	public void write(PrintWriter pw, PrgContext prgContext) {
		pw.println("STRING RESOURCE SYMBOL TABLE");
		
		for (Entry entry : mEntries) {
			pw.println("  STRING RESOURCE SYMBOL");
			pw.println("    OFFSET " + entry.offset);
			// A resource whose string was not decoded prints as "null".
			pw.println("    SYMBOL " + entry.symbolValue + " " + entry.resource.getValue());
			pw.println("  END");
		}
		
		pw.println("END");
	}

	/**
	 * getEntriesSize returns the size (number of entries) of the stringresourcesymboltable section.
	 * @return Entries size
	 */
	public short getEntriesSize() {
		return mEntriesSize;
	}

	/**
	 * getEntries returns the entries in the stringresourcesymboltable section. 
	 * @return
	 */
	public ArrayList<Entry> getEntries() {
		// Returns the live list, so changes made by callers appear in later writes.
		return mEntries;
	}
	
	/**
	 * getEntrySymbolValue gets symbolValue of the entry with given index.
	 * @return int symbolValue of the symbol
	 */
	public int getEntrySymbolValue(int index) {
		return mEntries.get(index).getSymbolValue();
	}
	
	/**
	 * getEntryOffset gets offset of the entry with given index.
	 * @param index of the entry
	 * @return
	 */
	public int getEntryOffset(int index) {
		return mEntries.get(index).getOffset();
	}
	
	/**
	 * getEntryResource gets the StringResourceSymbol object of the entry with given index.
	 * @param index of the entry
	 * @return
	 */
	public StringResourceSymbol getEntryResource(int index) {
		return mEntries.get(index).getResource();
	}

}
