/*
 * A byte array literal. It is labelled "bytearray_" plus the hex of Arrays.hashCode, so arrays
 * with equal contents share a label.
 */
package com.garmin.monkeybrains.compiler2.ir.values;

import java.util.Arrays;

public class ByteArrayValue extends ContainerValue 
{
    private static final String LABEL_PREFIX_BYTE_ARRAY = "bytearray_";
    
    private final byte[] mValue;

    public ByteArrayValue(byte[] value) {
        // The int hash is widened to long with its sign, so a hash of -1 prints as
        // ffffffffffffffff. A null array hashes to 0 and gives "bytearray_0".
        super(LABEL_PREFIX_BYTE_ARRAY + Long.toHexString(Arrays.hashCode(value)));
        mValue = value;
    }

    public byte[] getValue() { return mValue; }
    @Override 
    public String getLabel() { return mLabel; }
    
    @Override
    public String toString()
    {
        return "@" + mLabel;
    }

    @Override
    public Object clone()
    {
        return new ByteArrayValue(mValue);
    }
}
