/*
 * Decodes one field definition from a PRG class record. The constructor reads a packed key, a
 * value type and a 32-bit value from the buffer, and it builds a provisional label for some types.
 * resolve then replaces the name and value with symbols from the debug XML in the PrgContext, and
 * write prints the field as one text line. The calls must come in that order, because resolve
 * overwrites the provisional mValue and write reads it and sometimes overwrites it again. A name
 * or value that is still unresolved is shown as "sym_<id>".
 */
package com.garmin.connectiq.common.prgreader.data;

import com.garmin.connectiq.common.debug.DataEntryOffsetTable;
import com.garmin.connectiq.common.debug.DataEntryOffsetTableEntry;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.Utils;
import com.garmin.connectiq.common.prgreader.linktable.LinkTableEntry;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class Fielddef 
{
	/**
	 * Filled with the symbol name, the decimal flags and the type-plus-value text, for example "
	 * foo 0 INT 5;".
	 */
	private static final String FIELD_FORMAT = "    %s %s %s;";

	/**
	 * Type tags as they are stored in the PRG data. The numbers have gaps, so lookups go through a
	 * map rather than Enum.ordinal().
	 */
	public enum ValueType
	{
		NULL(0),
		INT(1),
		FLOAT(2),
		STRING(3),
		OBJECT(4),
		ARRAY(5),
		METHOD(6),
		CLASS(7),
		SYMBOL(8),
		BOOLEAN(9),
		MODULE(10),
		HASH(11),
		LONG(14),
		DOUBLE(15),
		CHAR(19),
		BYTEARRAY(20);
		
		private final static Map<Integer, ValueType> oridinalMap = new HashMap<Integer, ValueType>();
		private final int mTvmTypeOrdinal;
		
		static 
		{
			for (ValueType t : values()) 
			{
				oridinalMap.put(t.getOrdinal(), t);
			}
		}
		
		/**
		 * Returns null for any number that has no constant, such as 12 or 13.
		 */
		public static ValueType getTypeFromOrdinal(int ordinal)
		{
			return oridinalMap.get(ordinal);
		}
		
		private ValueType(int ordinal)
		{
			mTvmTypeOrdinal = ordinal;
		}
		
		private int getOrdinal()
		{
			return mTvmTypeOrdinal;
		}
	}
	
	/**
	 * The upper 24 bits of the key, which give the id of the field's name symbol.
	 */
	private final int mSymbolValue;
	private final int mFlags;
	private final ValueType mValueType;
	/**
	 * The raw 32-bit value; its meaning depends on mValueType. It may be an integer, float bits,
	 * or a section-tagged offset whose low 24 bits are the offset.
	 */
	private final int mFieldValue;
	private String mSymbol;
	private String mValue;
	/**
	 * Set only when a METHOD value lies in the extended code section.
	 */
	private boolean mHasExtendedCodeOffsets;
	/**
	 * Compared with the fixed sentinel in the constructor and in write; a match selects a separate
	 * type byte and integer output for the extra types.
	 */
	private final int mClassSentinel;
	
	/**
	 * Consumes 9 bytes when the sentinel matches (key, type byte, value) and 8 bytes otherwise.
	 */
	public Fielddef(ByteBuffer data, PrgContext context, int classSentinel) throws PrgReaderException
	{
		int key = data.getInt();
		mHasExtendedCodeOffsets = false;
		mClassSentinel = classSentinel;
		
		// With the newer class sentinel, the type is stored in its own byte.
		// Otherwise it is stored in the lower nibble of the key.
		// The 'flags' value is stored in the upper nibble of the key's LSB.
		if(mClassSentinel == -1029349905)
		{
			// Extract the type value from the next byte.
			int type = data.get();
			mValueType = ValueType.getTypeFromOrdinal(type);
		}
		else
		{
			// Extract the type value from the lower nibble.
			mValueType = ValueType.getTypeFromOrdinal(key & 0xF);
		}
		
		mFieldValue = data.getInt();
		
		/*
		 Name value is made up of:
		    - name symbol value (key>>8)
		    - the flags (key>>4)
		*/
		mSymbolValue = (key >> 8) & 0x00FFFFFF;
		// Example: key 0x00012395 gives symbol id 0x123 (291) and flags 9, and in the older layout
		// type 5 (ARRAY).
		mFlags = (key >> 4) & 0x0F;
		
		mSymbol = null;
		mValue = null;
		
		// Only CLASS, MODULE with zero flags, and METHOD get a provisional label here; every other
		// type keeps mValue null until write formats it.
		switch (mValueType)
		{
			case CLASS:
			{
				mValue = getFieldValueToLabelSymbol();
				break;
			}
			case MODULE:
			{
				if(0 == mFlags)
				{
					mValue = getFieldValueToLabelSymbol();
				}
				break;
			}
			case METHOD:
			{
				// The section tag picks the label prefix and the low 24 bits become the offset.
				// For a code-section value whose low bits are 16, mValue becomes "codeLabel_<16>".
				int section = Utils.getSectionOffset(mFieldValue);
				
				switch(section)
				{
					case 0x80000000: // symbol section
					{
						setValueOffset("symbolLabel_");
						break;
					}
					case 0x00000000: // data section
					{
						setValueOffset("dataLabel_");
						break;
					}
					case 0x10000000: // code section
					{
						setValueOffset("codeLabel_");
						// Runs after setValueOffset has filled mValue, so the context receives the
						// label string rather than null.
						context.addMethodCodeLabel(mFieldValue, mValue);
						break;
					}
					case 0x20000000: // API data section
					{
						setValueOffset("apiDataLabel_");
						break;
					}
					case 0x30000000: // API code section
					{
						setValueOffset("apiCodeLabel_");
						break;
					}
					case 0x40000000: // native section
					{
						setValueOffset("nativeLabel_");
						break;
					}
					case 0x50000000: // extended code section
					{
						mHasExtendedCodeOffsets = true;
						setValueOffset("extendedCodeLabel_");
						context.addMethodCodeLabel(mFieldValue, mValue);
						break;
					}
					default:
					{
						throw new PrgReaderException("Unrecognized PRG section: " + String.format("0x%08X", section));
					}
				}
				break;
			}
			case NULL:
			case INT: 
			case BOOLEAN:
			case LONG:
			case DOUBLE:
			case STRING:
			case OBJECT:
			case ARRAY:
			case BYTEARRAY:
			case HASH:	
			case SYMBOL:
			case CHAR:
			case FLOAT:
			default:
			{
				break;
			}
		}
	}
	
	/**
	 * Throws if the debug XML is absent or lacks the name symbol, because mSymbol then stays null.
	 */
	void resolve(PrgContext context) throws PrgReaderException
	{
		DebugXml debugXml = context.getDebugXml();
		
		if(null != debugXml)
		{
			mSymbol = debugXml.getSymbol(mSymbolValue);
		}
		
		if(null == mSymbol)
		{
			throw new PrgReaderException("Could not resolve Fielddef symbol: '" + getSymbol() + "'.");
		}
		
		// The types not handled below keep the constructor's label (METHOD) or get their text in
		// write, so they count as resolved.
		boolean resolvedValue = true;
		
		switch (mValueType)
		{
			case CLASS:
			{
				// With a context, a label comes back only for data-section or link-table values;
				// other sections return null, which makes resolve throw.
				mValue = getFieldValueToLabelSymbol(context);
				resolvedValue = null != mValue;
				break;
			}
			case MODULE:
			{
				if(0 == mFlags)
				{
					mValue = getFieldValueToLabelSymbol(context);
				}
				else
				{
					// Nonzero flags mean the value is itself a symbol id rather than a section
					// offset.
					mValue = debugXml.getSymbol(mFieldValue);
				}
				
				resolvedValue = null != mValue;
				break;
			}
			case SYMBOL:
			{
				mValue = debugXml.getSymbol(mFieldValue);
				resolvedValue = null != mValue;
				break;
			}
			case NULL:
			case INT: 
			case BOOLEAN:
			case LONG:
			case DOUBLE:
			case STRING:
			case OBJECT:
			case ARRAY:
			case BYTEARRAY:
			case HASH:
			case METHOD:
			case FLOAT:
			case CHAR:
			default:
			{
				break;
			}
		}
		
		if(!resolvedValue)
		{
			throw new PrgReaderException("Could not resolve Fielddef value for symbol: '" + getSymbol() + ".");
		}
	}
	
	private String getFieldValueToLabelSymbol() throws PrgReaderException
	{
		return getFieldValueToLabelSymbol(null);
	}
	
	/**
	 * With a context, it looks up a real label. Data-section values go through the debug XML's
	 * data offset table, and link-table values become the module and class symbol names joined by
	 * '_'. Every other known section returns null. Without a context, it writes an offset
	 * placeholder into mValue and returns it. An unknown section throws in both modes.
	 */
	private String getFieldValueToLabelSymbol(PrgContext context) throws PrgReaderException
	{
		String value = null;
		int section = Utils.getSectionOffset(mFieldValue);
		
		if(null != context)
		{
			DebugXml debugXml = context.getDebugXml();
			DataEntryOffsetTable dataOffsetTable = debugXml.getDataOffsetTable();
			
			switch(section)
			{
				case 0x30000000: // API code section
				case 0x20000000: // API data section
				case 0x10000000: // code section
				case 0x80000000: // symbol section
				case 0x50000000: // extended code section
				{
					break;
				}
				case 0x00000000: // data section
				{
					if(null != dataOffsetTable)
					{
						DataEntryOffsetTableEntry dataOffsetTableEntry = dataOffsetTable.get(mFieldValue);
						
						if(null != dataOffsetTableEntry)
						{
							value = dataOffsetTableEntry.getLabel();
						}
					}
					
					break;
				}
				case 0x40000000: // link table section
				{
					// Link-table entries are indexed by the low 24 bits, the same offset part that
					// setValueOffset prints.
					LinkTableEntry linkTableEntry = context.getLinkTableEntry(mFieldValue & 0x00FFFFFF);
					
					if(null != linkTableEntry)
					{
						String moduleSym = debugXml.getSymbol(linkTableEntry.getModuleId());
						String classSym = debugXml.getSymbol(linkTableEntry.getClassId());
						
						value = moduleSym + '_' + classSym;
					}
					
					break;
				}
				default:
				{
					throw new PrgReaderException("Unrecognized PRG section: " + String.format("0x%08X", section));
				}
			}
		}
		else
		{
			switch(section)
			{
				case 0x30000000: // API code section
				{
					setValueOffset("apiCodeLabel_");
					break;
				}
				case 0x20000000: // API data section
				{
					setValueOffset("apiDataLabel_");
					break;
				}
				case 0x10000000: // code section
				{
					setValueOffset("codeLabel_");
					break;
				}
				case 0x80000000: // symbol section
				{
					setValueOffset("symbolLabel_");
					break;
				}
				case 0x00000000: // data section
				{
					setValueOffset("dataLabel_");
					break;
				}
				case 0x40000000: // link table section
				{
					setValueOffset("linkTable_");
					break;
				}
				case 0x50000000: // extended code section
				{
					setValueOffset("extendedCodeLabel_");
					break;
				}
				default:
				{
					throw new PrgReaderException("Unrecognized PRG section: " + String.format("0x%08X", section));
				}
			}
		
			// setValueOffset stored the label in mValue as a side effect, so that label is what is
			// returned.
			value = mValue;
		}
		
		return value;
	}
	
	/**
	 * Builds "<TYPE> [@]<value>", where '@' marks values that are labels. STRING values are looked
	 * up by raw value in stringdefLabelTable, and ARRAY, BYTEARRAY and HASH values in
	 * containerdefLabelTable. A missing key leaves mValue null, so only the '@' is printed.
	 */
	void write(PrintWriter pw, HashMap<Integer, String> stringdefLabelTable, HashMap<Integer, String> containerdefLabelTable)
	{
		StringBuilder value = new StringBuilder(mValueType.toString() + ' ');
		// the newer class sentinel allows for additional value types
		boolean allowsAdditionalTypes = mClassSentinel == -1029349905;

		switch (mValueType)
		{
			case CLASS:
			case METHOD:
			{
				value.append("@");
				break;
			}
			case MODULE:
			{
				if(0 == mFlags)
				{
					value.append("@");
				}
				else
				{
					// Replaces a null value with the "sym_<id>" placeholder so that unresolved
					// symbols still print something.
					mValue = getValue();
				}
				break;
			}
			case SYMBOL:
			{
				mValue = getValue();
				break;
			}
			case STRING:
			{
				value.append("@");
				mValue = stringdefLabelTable.get(mFieldValue);
				break;
			}
			case ARRAY:
			case BYTEARRAY:
			case HASH:
			{
				value.append("@");
				mValue = containerdefLabelTable.get(mFieldValue);
				break;
			}
			// Without the sentinel layout, INT and BOOLEAN print as decimal and break here. With
			// it, they fall through into the case below, which also prints them as decimal. CHAR,
			// LONG and DOUBLE print their raw value only in the sentinel layout; otherwise nothing
			// follows the type name.
			case INT:
			case BOOLEAN:
			{
				if (!allowsAdditionalTypes)
				{
					mValue = Integer.toString(mFieldValue);
					break;
				}
			}
			case CHAR:
			case LONG:
			case DOUBLE:
			{
				if (allowsAdditionalTypes)
				{
					mValue = Integer.toString(mFieldValue);
				}
				break;
			}
			case FLOAT:
			{
				// The value holds IEEE-754 single-precision bits, so 0x3F800000 prints as "1.0".
				mValue = Float.toString(Float.intBitsToFloat(mFieldValue));
				break;
			}
			case NULL:
			case OBJECT:
			default:
			{
				break;
			}
		}
		
		if(null != mValue)
		{
			value.append(mValue);
		}
		
		pw.println(String.format(FIELD_FORMAT, getSymbol(), Integer.toString(mFlags), value.toString()));
	}
	
	public String getSymbol() 
	{
		return getFieldefSymbol(mSymbolValue, mSymbol);
	}
	
	public int getSymbolValue() 
	{
		return mSymbolValue;
	}
	
	public String getValue()
	{		
		return getFieldefSymbol(mFieldValue, mValue);
	}
	
	public int getFieldValue() 
	{
		return mFieldValue;
	}

	public int getFlags()
	{
		return mFlags;
	}

	public Fielddef.ValueType getValueType()
	{
		return mValueType;
	}

	public boolean hasExtendedCodeOffsets() 
	{
		return mHasExtendedCodeOffsets;
	}
	
	/**
	 * Falls back to the id in brackets, for example "sym_<291>", when the symbol was never
	 * resolved.
	 */
	private String getFieldefSymbol(int symbolId, String symbol)
	{
		return (null == symbol) ? "sym_<" + Integer.toString(symbolId) + ">" : symbol;
	}
	
	private int setValueOffset(String labelPrefix)
	{
		// Masking drops the section tag: 0x50000020 becomes offset 32, and mValue becomes prefix +
		// "<32>".
		int offset = mFieldValue & 0x00FFFFFF;
		mValue = labelPrefix + '<' + Integer.toString(offset) + '>';
		
		return offset;
	}
}
