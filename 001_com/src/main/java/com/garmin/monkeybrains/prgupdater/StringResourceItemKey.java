package com.garmin.monkeybrains.prgupdater;

/**
 * The string item key class serves to uniquely identify a string resource item
 * by the language id and string item id.
 */
public class StringResourceItemKey {

    // Store the symbol ids for the language and string id
    private final int mLanguageSymbolId;
    private final int mStringSymbolId;

    /**
     * Both ids are final, so a key's hash cannot change while it sits in a map.
     */
    public StringResourceItemKey(int languageSymbolId, int stringSymbolId) {
        mLanguageSymbolId = languageSymbolId;
        mStringSymbolId = stringSymbolId;
    }

    /**
     * Override the equals function for the string resource item key.
     * Keys are considered equal if both the language id is equal 
     * and the string id is equal. 
     * 
     * @param otherObj the object to compare to 
     * @return true if this is equal to otherObj, false, if not.
     */
    @Override
    public boolean equals(Object otherObj) {
        if (null == otherObj) {
            return false;
        }

        // The cast is unchecked, so comparing with another type throws ClassCastException.
        StringResourceItemKey other = (StringResourceItemKey) otherObj;

        // Equal keys give equal XOR hashes. Swapped ids such as (3, 5) and (5, 3) share hash 6 but
        // stay unequal.
        return (this.getLanguageSymbolId() == other.getLanguageSymbolId()) &&
                (this.getStringSymbolId() == other.getStringSymbolId());
    }

    /**
     * Overridden hash function for string key items, so key lookup in maps will be properly hashed.
     */
    @Override
    public int hashCode() {
        // XOR the two ids to combine them
        return mLanguageSymbolId ^ mStringSymbolId;
    }

    public int getLanguageSymbolId() {
        return mLanguageSymbolId;
    }

    public int getStringSymbolId() {
        return mStringSymbolId;
    }
}
