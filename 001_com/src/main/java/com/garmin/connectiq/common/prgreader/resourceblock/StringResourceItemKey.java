package com.garmin.connectiq.common.prgreader.resourceblock;

/**
 * Keys used in the mStringResourceEntries, these store a link to both languageSymbolId and stringSymbolId
 * so we can pull strings when needing to pull strings whose symbol ID might overlap within two or more languages.
 */
public class StringResourceItemKey {
    /**
     * Language table id; together with the string id it identifies one language's copy of a
     * string.
     */
    private final  int mLanguageSymbolId;
    private final int mStringSymbolId;

    public StringResourceItemKey(int languageSymbolId, int stringSymbolId) {
        mLanguageSymbolId = languageSymbolId;
        mStringSymbolId = stringSymbolId;
    }

    @Override
    public boolean equals(Object otherObj) {
        if (null == otherObj) {
            return false;
        }
        StringResourceItemKey other = (StringResourceItemKey)otherObj;
        return (getLanguageSymbolId() == other.getLanguageSymbolId() && getStringSymbolId() == other.getStringSymbolId());
    }

    @Override
    public int hashCode() {
        // Equal keys give equal hashes. (3, 5) and (5, 3) both hash to 6 but stay distinct through
        // equals.
        return mLanguageSymbolId^mStringSymbolId;
    }

    public int getLanguageSymbolId() {
        return mLanguageSymbolId;
    }
    public int getStringSymbolId() {
        return mStringSymbolId;
    }
}
