// Stand-in for com.garmin.fit.DeveloperField, part of an outside FIT-decoding library that may not be used:
// only what the FIT graph viewer calls, written from its callers.
package com.garmin.fit;

/**
 * A developer field's value in a data message, numbered as its field description numbers it.
 */
public class DeveloperField {

    private final int mNum;
    private final Object mValue;

    DeveloperField(int num, Object value) {
        mNum = num;
        mValue = value;
    }

    public int getNum() {
        return mNum;
    }

    /**
     * The decoded value: a Number, or a String for string fields; for an array, its first value.
     */
    public Object getValue() {
        return mValue;
    }
}
