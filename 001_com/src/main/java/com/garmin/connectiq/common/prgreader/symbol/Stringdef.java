package com.garmin.connectiq.common.prgreader.symbol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stringdef objects are stored in the symbol section. Contains ResourceType,
 * DataLength and Data fields.
 */
public class Stringdef {
    // Represents the resourceTypeString of the symbol
	private byte mResourceTypeStringOrdinal;

    // Length of data
	private int mDataLength;

	// Raw data of the symbol from the prg file (before processing)
	private byte[] mData;
    
    // Processed data of the symbol
	private String mProcessedValue;
    
    // Processed label of the symbol
	private String mProcessedLabel;
	
	/**
	 * Parses ResourceTypeStringOrdinal, DataLength and Data fields from data. ResourceType is read as one byte.
	 * 
	 * @param data
	 * @return True if the parsing of the symbol succeeds, false otherwise.
	 */
	public boolean parse(ByteBuffer data) {
		// Ordinal 1 is followed by a length, the data and a zero byte, and ordinal 0 by a zero
		// byte only. Any other value consumes just this byte and returns false.
		mResourceTypeStringOrdinal = data.get();
		
		if (mResourceTypeStringOrdinal == 1) {
			// The length is read as an unsigned short.
			mDataLength = data.getShort() & 0xFFFF;
			mData = new byte[mDataLength];
			for (int i = 0; i < mDataLength; i++) {
				mData[i] = data.get();
			}
			// The value is decoded before the terminator check, so mProcessedValue is set even
			// when parse returns false.
			mProcessedValue = byteToString(mData);
			processLabel();
			// make sure null character follows the data in the stringdef
			return data.get() == 0;
		} else if (mResourceTypeStringOrdinal == 0) {
			return data.get() == 0;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Converts a byte array to a String object by new String.
	 * @param b byte array to be converted
	 * @return String object of the converted byte array
	 */
	private String byteToString(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * Builds the label of the symbol from its value and escapes backslashes in the value.
     * 
     * Labels are the "str" prefix, the value with non-alphanumeric characters replaced,
     * and the hash of the escaped value.
	 */
	private void processLabel() {
		StringBuilder tempLabel = new StringBuilder();
		tempLabel.append("str");
		
		for (char c : mProcessedValue.toCharArray()) {
			if (Character.isLetterOrDigit(c)) {
				tempLabel.append(c);
			} else if (c == '\\') {
				tempLabel.append("__");
			} else {
				tempLabel.append('_');
			}
		}
		
		// Backslashes are doubled only after the label characters are built. Each backslash gives
		// "__" in the label, while the hash covers the escaped value.
		mProcessedValue = mProcessedValue.replace("\\", "\\\\");
		tempLabel.append('_');
		// Example: the value "a b" gives "stra_b_", then the absolute hash of "a b", then ":".
		tempLabel.append(Math.abs(mProcessedValue.hashCode())).append(":");
		
		mProcessedLabel = tempLabel.toString();
	}
	
	/**
	 * @return Resource type string ordinal of the symbol.
	 */
	public byte getResourceTypeStringOrdinal() {
		return mResourceTypeStringOrdinal;
	}

    /**
     * @return Data length of the symbol.
     */
	public int getDataLength() {
		return mDataLength;
	}

    /**
     * @return Raw data of the symbol
     */
	public byte[] getData() {
		return mData;
	}

    /**
     * @return Processed value of the symbol.
     */
	public String getProcessedValue() {
		return mProcessedValue;
	}
	
	/**
	 * @return Processed label of the symbol with the "str" prefix.
	 */
	public String getProcessedLabel() {
		return mProcessedLabel;
	}
}
