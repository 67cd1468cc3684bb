package com.garmin.connectiq.common.debug;

import java.io.File;
import java.io.IOException;

/**
 * Encapsulation of the debug xml.
 * This contains:
 * <ul>
 * <li><code>PCToLineNumberTable</code> - mapping between program counters and file line numbers</li>
 * <li><code>SymbolTable</code> - Mapping between variable names, function names, and other symbols and IDs</li>
 * <li><code>LocalVariableTable</code> - Information for local variables</li>
 * <li><code>DataOffsetTable</code> - Information for variables within classes and modules</li>
 * <li><code>FunctionTable</code> - Information for functions</li>
 * <li><code>ApiScopesTable</code> - Information for class/module relationships</li>
 * </ul>
 */
public class DebugXml {
	/**
	 * After construction, only the manifest file and the data offset table can be replaced, and
	 * merge tolerates either being null. The other five tables are changed in place by merge and
	 * must be non-null.
	 */
	private File mManifestFile;
	private final PcToLineNumberTable mPcToLineNumberTable;
	private final SymbolTable mSymbolTable;
	private final LocalVariableTable mLocalVarTable;
	private final FunctionTable mFunctionTable;
	private final ApiScopesTable mApiScopesTable;
	private DataEntryOffsetTable mDataOffsetTable;

	/**
	 * With just the tables, this will create a new debug xml.
	 * 
	 * @param manifestFile Manifest file
	 * @param pcToLineNumberTable Table for PC to line number
	 * @param symbolTable Table for symbols
	 * @param localVariableTable Table for local variables
	 * @param dataOffsetTable Table for data entry offsets
	 * @param functionTable Table for internal function tables.
	 * @param apiScopesTable TAble for scopes information.
	 */
	public DebugXml(
			final File manifestFile, 
			final PcToLineNumberTable pcToLineNumberTable, 
			final SymbolTable symbolTable, 
			final LocalVariableTable localVariableTable,
			final DataEntryOffsetTable dataOffsetTable,
			final FunctionTable functionTable,
			final ApiScopesTable apiScopesTable)
	{
		mManifestFile = manifestFile;
		mPcToLineNumberTable = pcToLineNumberTable;
		mSymbolTable = symbolTable;
		mLocalVarTable = localVariableTable;
		mDataOffsetTable = dataOffsetTable;
		mFunctionTable = functionTable;
		mApiScopesTable = apiScopesTable;
	}

	/**
	 * Merges another debug xml with this debug xml.
	 * 
	 * @param debugXml
	 *            Single DebugXml to merge with this DebugXml
	 * @throws IOException
	 */
	public void merge(final DebugXml debugXml)
		throws IOException {

		// Keep the existing manifest file unless none is set yet
		if (mManifestFile == null) {
			// An existing manifest is kept, so across a chain of merges the first non-null
			// manifest wins.
			mManifestFile = debugXml.getManifestFile();
		}
		// These merges modify this object's tables in place, so anyone holding a reference to one
		// of them sees the added entries.
		this.mPcToLineNumberTable.merge(debugXml.getPcToLineNumberTable());
		this.mSymbolTable.merge(debugXml.getSymbolTable());
		this.mLocalVarTable.merge(debugXml.getLocalVariableTable());
		this.mFunctionTable.merge(debugXml.getFunctionTable());
		this.mApiScopesTable.merge(debugXml.getApiScopesTable());

		DataEntryOffsetTable dataOffsetTable = debugXml.getDataOffsetTable();
		// If this object has no data offset table yet, it adopts the other's table by reference
		// rather than a copy. Later merges into this object then also change that table. If both
		// tables are null, it stays null.
		if (mDataOffsetTable != null) {
			mDataOffsetTable.merge(dataOffsetTable);
		} else {
			mDataOffsetTable = dataOffsetTable;
		}
	}

	/**
	 * Add entries to the symbol table from the apiDB.
	 * 
	 * @param apiDb The API Db to parse.
	 */

	public void mergeApiDB(final ApiDb apiDb){
		// Only plain symbols from the api db are added, and its references are ignored. New
		// entries are collected first and then merged in one call.
		SymbolTable extraSymbolTable = new SymbolTable();

		for (ApiDb.Symbol symbol : apiDb.getSymbolMap().values()){
			String sym = symbol.getSymbolName();

			// A name already in the table keeps its existing id. The api db id is used only for
			// names not yet present.
			if (!this.mSymbolTable.getSymbolNameToSymbolTable().containsKey(sym)){
				int symbolId =  symbol.getSymbolId();
				SymbolTableEntry ste = new SymbolTableEntry(symbolId, sym, false, false, false, false);
				// Each new entry is registered under both its name and its id, so lookups in
				// either direction find it.
				extraSymbolTable.getSymbolNameToSymbolTable().put(sym, ste );
				extraSymbolTable.getIdToSymbolTable().put(symbolId, ste );
			}
		}

		this.mSymbolTable.merge(extraSymbolTable);
	}

	/**
	 * Get the manifest file for this debug xml.
	 * 
	 * @return manifest file for debug xml.
	 */
	public File getManifestFile() {
		return mManifestFile;
	}

	/**
	 * Get the program counter to line number table for this debug xml.
	 * 
	 * @return program counter to line number table for this debug xml.
	 */
	public PcToLineNumberTable getPcToLineNumberTable() {
		return mPcToLineNumberTable;
	}

	/**
	 * Get the symbol table table for this debug xml.
	 * 
	 * @return symbol table for this debug xml.
	 */
	public SymbolTable getSymbolTable() {
		return mSymbolTable;
	}

	/**
	 * Get the local variable table table for this debug xml.
	 * 
	 * @return local variable table table for this debug xml.
	 */
	public LocalVariableTable getLocalVariableTable() {
		return mLocalVarTable;
	}

	/**
	 * Get the data offset table entries table for this debug xml.
	 * 
	 * @return data offset table entries table for this debug xml.
	 */
	public DataEntryOffsetTable getDataOffsetTable(){
		return mDataOffsetTable;
	}

	/**
	 * Get a function returns and locals table for this debug xml.
	 * 
	 * @return function returns and locals table for this debug xml.
	 */
	public FunctionTable getFunctionTable() {
		return mFunctionTable;
	}

	/**
	 * Get the scopes table for the xml.
	 * @return The scopes table
	 */
	public ApiScopesTable getApiScopesTable() {
		return mApiScopesTable;
	}

	/**
	 * Get a symbol name from the symbol table for this debug xml.
	 * 
	 * @return symbol name for the given id, or null if it is not in the table.
	 */
	public String getSymbol(final int symbolID){
		// Returns null when the id is unknown. The table is looked up twice.
		return mSymbolTable.getSymbol(symbolID) != null ? mSymbolTable.getSymbol(symbolID).getSymbol() : null;
	}

	@Override
	public boolean equals(final Object other) {
		if ((other != null) && (DebugXml.class.isAssignableFrom(other.getClass()))) {
			DebugXml otherDebugXml = (DebugXml) other;
		
			// Two null manifest files count as equal, and a null one never equals a non-null one.
			if (((mManifestFile == null) && (mManifestFile != otherDebugXml.mManifestFile))
				|| ((mManifestFile != null) && !mManifestFile.equals(otherDebugXml.mManifestFile))) return false;
			if (!mPcToLineNumberTable.equals(otherDebugXml.mPcToLineNumberTable)) return false;
			if (!mSymbolTable.equals(otherDebugXml.mSymbolTable)) return false;
			if (!mLocalVarTable.equals(otherDebugXml.mLocalVarTable)) return false;
			if ((mDataOffsetTable == null) ? (otherDebugXml.mDataOffsetTable != null)
				: !mDataOffsetTable.equals(otherDebugXml.mDataOffsetTable)) return false;
			if (!mFunctionTable.equals(otherDebugXml.mFunctionTable)) return false;
			if (!mApiScopesTable.equals(otherDebugXml.mApiScopesTable)) return false;
			
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int hash = 3;
		// Null fields contribute 0, so hashing works even when a table is missing.
		hash = 53 * hash + ((mManifestFile != null) ? mManifestFile.hashCode() : 0);
		hash = 53 * hash + ((mPcToLineNumberTable != null) ? mPcToLineNumberTable.hashCode() : 0);
		hash = 53 * hash + ((mSymbolTable != null) ? mSymbolTable.hashCode() : 0);
		hash = 53 * hash + ((mLocalVarTable != null) ? mLocalVarTable.hashCode() : 0);
		hash = 53 * hash + ((mDataOffsetTable != null) ? mDataOffsetTable.hashCode() : 0);
		hash = 53 * hash + ((mFunctionTable != null) ? mFunctionTable.hashCode() : 0);
		hash = 53 * hash + ((mApiScopesTable != null) ? mApiScopesTable.hashCode() : 0);
		
		return hash;
	}
}
