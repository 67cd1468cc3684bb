package com.garmin.connectiq.common.debug;

/**
 * Data Entry Offset Table Entry
 *
 */
public class DataEntryOffsetTableEntry {
	public static final String TAG_DATA_ENTRY_TAG = "dataEntry";
	
	public static final String ATTR_OFFSET = "offset";
	public static final String ATTR_PARENT_ID = "parentId";
	public static final String ATTR_SYMBOL_ID = "symbolId";
	public static final String ATTR_LABEL = "label";
	public static final String ATTR_TYPE = "type";

	/**
	 * Exception raised when a string to object conversion is attempted but the string is not a valid string value.
	 */
	public static class InvalidTypeException extends Exception{
		private static final long serialVersionUID = 8350427431874322837L;

		public InvalidTypeException(final String message){
			super(message);
		}
	}

	/**
	 * The type of entry: a class or a module.
	 */
	public enum Type {
		CLASS ,
		MODULE;

		/**
		 * Matching ignores case, so "Module" and "CLASS" both parse. Any other string throws
		 * InvalidTypeException, and a null string throws NullPointerException.
		 */
		public static Type fromString(final String type) throws InvalidTypeException{
			if (type.equalsIgnoreCase("module")) return MODULE;
			else if (type.equalsIgnoreCase("class")) return CLASS;
			else throw new InvalidTypeException("Unknown type string.");
		}
	};

	/**
	 * The offset is the key under which DataEntryOffsetTable stores this entry, so two entries
	 * with the same offset cannot coexist in one table.
	 */
	private final int mOffset;
	private final String mSymbol;
	private final String mParentSymbol;
	private final String mLabel;
	private final Type mType;

	/**
	 * Entry for the data offset table. This can be a module or a class
	 * @param symbol Symbol string.
	 * @param parentSymbol Parent string (if applicable)
	 * @param label Label string.
	 * @param offset Offset of the entry.
	 * @param type Type of entry this is.
	 */
	public DataEntryOffsetTableEntry(
			final String symbol, 
			final String parentSymbol, 
			final String label, 
			final int offset,
			final Type type) 
	{
		mOffset = offset;
		mSymbol = symbol;
		mParentSymbol = parentSymbol;
		mLabel = label;
		mType = type;
	}

	/**
	 * The offset of this entry in the module/class table
	 * @return
	 */
	public int getOffset() {
		return mOffset;
	}


	/**
	 * Get the symbol for this entry
	 * @return
	 */
	public String getSymbol() {
		return mSymbol;
	}

	/**
	 * Get the parent of this symbol
	 * @return
	 */
	public String getParentSymbol() {
		return mParentSymbol;
	}

	/**
	 * Get the label for this symbol
	 * @return
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * Get the type of object this data entry maps to.
	 * @return
	 */
	public Type getType(){
		return mType;
	}

	@Override
	public boolean equals(Object other){
		// Instances of subclasses are compared too, and all five fields must match. The string
		// fields and the type are compared with equals, so they are expected to be non-null.
		if((other != null) && (DataEntryOffsetTableEntry.class.isAssignableFrom(other.getClass()))){
			DataEntryOffsetTableEntry otherEntry = (DataEntryOffsetTableEntry) other;
			
			if (mOffset != otherEntry.mOffset) return false;
			if (!mSymbol.equals(otherEntry.mSymbol)) return false;
			if (!mParentSymbol.equals(otherEntry.mParentSymbol)) return false;
			if (!mLabel.equals(otherEntry.mLabel)) return false;
			if (!mType.equals(otherEntry.mType)) return false;
			
			return true;	
		}else{
			return false;
		}		
	}
	
	@Override
	public int hashCode() {
		int hash = 3;
		// Integer.valueOf(mOffset).hashCode() is just mOffset. Example with offset 7 and every
		// other field null: 53*3+7 = 166, then 166*53^4 = 1309819846.
		hash = 53 * hash + Integer.valueOf(mOffset).hashCode();
		hash = 53 * hash + ((mSymbol != null) ? mSymbol.hashCode() : 0);
		hash = 53 * hash + ((mParentSymbol != null) ? mParentSymbol.hashCode() : 0);
		hash = 53 * hash + ((mLabel != null) ? mLabel.hashCode() : 0);
		hash = 53 * hash + ((mType != null) ? mType.hashCode() : 0);
		
		return hash;
	}
}
