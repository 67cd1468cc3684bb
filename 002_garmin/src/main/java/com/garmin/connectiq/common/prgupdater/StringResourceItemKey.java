/*
 * Composite hash-map key that identifies a string resource by its language table's symbol ID and
 * the string's own symbol ID; two keys are equal only when both IDs match.
 */
package com.garmin.connectiq.common.prgupdater;

public class StringResourceItemKey {
	
	private final int mLanguageSymbolId;
	private final int mStringSymbolId;

	public StringResourceItemKey(int languageSymbolId, int stringSymbolId) {
		super();
		mLanguageSymbolId = languageSymbolId;
		mStringSymbolId = stringSymbolId;
	}
	
	@Override
	public boolean equals(Object otherObj) {
		if( null == otherObj ) {
			return false;
		}
		
		StringResourceItemKey other = (StringResourceItemKey)otherObj;
		return (getLanguageSymbolId() == other.getLanguageSymbolId() && getStringSymbolId() == other.getStringSymbolId());
	}
	
	/**
	 * Equal keys always hash alike, but swapped pairs such as (1,2) and (2,1) both hash to 3 while
	 * staying unequal.
	 */
	@Override
	public int hashCode() {
		// Simple XOR of both ids; collisions are possible
		return mLanguageSymbolId ^ mStringSymbolId;
	}

	public int getLanguageSymbolId() {
		return mLanguageSymbolId;
	}

	public int getStringSymbolId() {
		return mStringSymbolId;
	}
}
