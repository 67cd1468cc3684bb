/*
 * Holds one symbol record: an integer id, the symbol's name, and four flags marking it as a field,
 * method, object or module. Every value is set once in the constructor and only read afterwards.
 * Equality and hashing cover all six values, so two SymbolTable maps compare equal only when their
 * entries match in id, name and every flag.
 */
package com.garmin.connectiq.common.debug;

/*******************************************************************************
 * Represents an entry in the SymbolTable mapping, which maps the name of an object
 * to its integer ID (referred to in source code as an address).
 * 
 */
public class SymbolTableEntry
{
	/**
	 * SymbolTable.getGlobalSymbols keeps a field entry only when its id is below this bound
	 * (0x800000, which is 8388608).
	 */
	public static final int MAX_SYMBOL_VALUE = 0x800000;
	
	public static final String ATTR_ID = "id";
	public static final String ATTR_SYMBOL = "symbol";
	public static final String ATTR_FIELD = "field";
	public static final String ATTR_METHOD = "method";
	public static final String ATTR_OBJECT = "object";
	public static final String ATTR_MODULE = "module";
	
	private int mId;
	private String mSymbol;
	private boolean mField;
	private boolean mMethod;
	private boolean mObject;
	private boolean mModule;

	/**
	 * The four flags are stored independently, so nothing here stops an entry from being marked as
	 * several kinds at once, or as none.
	 */
	public SymbolTableEntry(int id, String symbol, boolean field, boolean method,
							boolean object, boolean module)
	{
		mId = id;
		mSymbol = symbol;
		mField = field;
		mMethod = method;
		mObject = object;
		mModule = module;
	}
	
	public int getId()
	{
		return mId;
	}

	public String getSymbol()
	{
		return mSymbol;
	}

	public boolean isField()
	{
		return mField;
	}

	public boolean isMethod()
	{
		return mMethod;
	}

	public boolean isObject()
	{
		return mObject;
	}
	
	public boolean isModule()
	{
		return mModule;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if ((other == null) || !SymbolTableEntry.class.isAssignableFrom(other.getClass()))
		{
			return false;
		}
		
		SymbolTableEntry otherEntry = (SymbolTableEntry)other;

		// The name is compared first, then the id, then each flag in turn; the first difference
		// returns false.
		if (!mSymbol.equals(otherEntry.mSymbol))
		{
			return false;
		}

		if (mId != otherEntry.mId)
		{
			return false;
		}

		if (mField != otherEntry.mField)
		{
			return false;
		}

		if (mMethod != otherEntry.mMethod)
		{
			return false;
		}

		if (mObject != otherEntry.mObject)
		{
			return false;
		}

		if (mModule != otherEntry.mModule)
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		// Folds each value into the hash by multiplying by 53 and adding, starting from 3; a null
		// name adds 0.
		int hash = 3;
		hash = 53 * hash + (mSymbol != null ? mSymbol.hashCode() : 0);
		hash = 53 * hash + this.mId;
		hash = 53 * hash + Boolean.valueOf(this.mField).hashCode();
		hash = 53 * hash + Boolean.valueOf(this.mMethod).hashCode();
		hash = 53 * hash + Boolean.valueOf(this.mObject).hashCode();
		hash = 53 * hash + Boolean.valueOf(this.mModule).hashCode();

		return hash;
	}
}
