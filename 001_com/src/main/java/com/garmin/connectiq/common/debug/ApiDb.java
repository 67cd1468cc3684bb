package com.garmin.connectiq.common.debug;

import com.garmin.connectiq.common.devices.ConnectIQVersion;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Representation of api.db.
 *
 */
public class ApiDb {
	/**
	 * References have class names and module names.
	 */
	public static class Reference {
		private final String mLabel;
		private final String mModuleName;
		private final String mClassName;

		public Reference(final String label,
				final String moduleName,
				final String className) {
			mLabel = label;
			mModuleName = moduleName;
			mClassName = className;
		}

		/**
		 * The Symbol of this reference
		 * @return
		 */
		public String getLabel() {
			return mLabel;
		}

		/**
		 * The Module name of this symbol
		 * @return
		 */
		public String getModuleName() {
			return mModuleName;
		}

		/**
		 * The Class name of this symbol
		 * @return
		 */
		public String getClassName() {
			return mClassName;
		}
	}

	/**
	 * The symbol is the name of the symbol, and the symbolID is the location
	 * in the symbol table that is referenced.
	 *
	 */
	public static class Symbol {
		private final String mSymbolName;
		private final int mSymbolId;

		public Symbol(final String symbolName, final int symbolId){
			mSymbolName = symbolName;
			mSymbolId = symbolId;
		}

		/**
		 * The name of the Symbol
		 * @return
		 */
		public String getSymbolName() {
			return mSymbolName;
		}

		/**
		 * The id (index) of this symbol in the symbol table
		 * @return
		 */
		public int getSymbolId() {
			return mSymbolId;
		}
	}

	private Map<String,Reference> mRefMap = new HashMap<String,Reference>();
	private Map<String, Symbol> mSymbolMap = new HashMap<String, Symbol>();
	private ConnectIQVersion mVersion = null;

	/**
	 * An ApiDb has been constructed directly via an input stream of the file.
	 * @param apiDbFileStream
	 * @throws Exception
	 */
	public ApiDb(final InputStream apiDbFileStream) throws Exception{
		parse(apiDbFileStream);
	}

	/**
	 * Get the reference for the given symbol
	 * @param symbolName
	 * @return
	 */
	public Reference getReference(final String symbolName) {
		return mRefMap.get(symbolName);
	}

	/**
	 * Get the symbol for the given symbol name
	 * @param symbolName
	 * @return
	 */
	public Symbol getSymbol(final String symbolName) {
		return mSymbolMap.get(symbolName);
	}

	/**
	 * This is a linear scan over all symbols and returns null if no symbol has this id. If several
	 * symbols share an id, the one returned depends on hash map order.
	 */
	public Symbol getSymbolID(final int symbolID){
		for (Symbol s : mSymbolMap.values()){ 
			if (s.mSymbolId == symbolID){
				return s;
			}
		}
		return null;
	}

	/**
	 * Get the symbol map, which contains symbol names to symbol ids mappings.
	 * @return The Symbol Map
	 */
	public Map<String,Symbol> getSymbolMap() {
		// Returns the live map, so changes by the caller change this database.
		return mSymbolMap;
	}

	/**
	 * Get the ConnectIQVersion number of this device
	 * @return
	 */
	public ConnectIQVersion getVersion() {
		return mVersion;
	}

	/**
	 * The stream is read as whitespace-separated tokens: first the version, then records. A record
	 * whose value starts with a digit is "label id"; any other record is "label module class".
	 * Closing the scanner also closes the given stream.
	 */
	private void parse (final InputStream apiDbFileStream) throws Exception {
		Scanner scanner = new Scanner(apiDbFileStream);

		// An empty stream leaves the version null and both maps empty.
		if(scanner.hasNext()){
			mVersion = new ConnectIQVersion(scanner.next());
		}

		// Read the symbols and their respective Symbol IDs or Reference offsets
		while(scanner.hasNext()) {
			String label = scanner.next();
			// A lone trailing label with no value after it is dropped.
			if (scanner.hasNext()) {
				String value = scanner.next();

				if (label.isEmpty() || value.isEmpty()) {
					continue;
				}

				// A value starting with a digit must parse whole as an int, so "12a" throws
				// NumberFormatException. A repeated label replaces the earlier entry.
				if (Character.isDigit(value.charAt(0))) {
					mSymbolMap.put(label, new Symbol(label, Integer.parseInt(value)));
				} else {
					if (!scanner.hasNext()) {
						break;
					}
					String className = scanner.next();

					mRefMap.put(label, new Reference(label, value, className) );

				}
			}
		}

		scanner.close();

	}
}
