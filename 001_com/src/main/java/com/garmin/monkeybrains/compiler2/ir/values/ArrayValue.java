/*
 * A constant array literal in the IR. Its label is built from a hash of the elements, so identical
 * contents produce the same "array_" label, and toString prints that label after an @.
 */
package com.garmin.monkeybrains.compiler2.ir.values;

import com.garmin.connectiq.common.prgreader.data.Containerdef;
import com.garmin.monkeybrains.serialization.MonkeyType;

import java.util.List;

public class ArrayValue extends ContainerValue
{
    private static final String LABEL_PREFIX_ARRAY = "array_";
    
    private final List<Object> mValue;
    
    /**
     * Starts at 3 and folds in each element in list order, passing the Monkey type that
     * MonkeyType.fromJava picks for it. An empty list keeps 3 and is labelled "array_3".
     */
    private static long getHashCode(List<Object> value) {
        long hash = 3;
        for (Object v : value) {
            MonkeyType<?> type = MonkeyType.fromJava(v, false);
            hash = Containerdef.getHashForValue(v, type.mType, hash);
        }
        return hash;
    }

    public ArrayValue(List<Object> value) {
        super(LABEL_PREFIX_ARRAY + Long.toHexString(getHashCode(value)));
        mValue = value;
    }

    public List<Object> getValue() { return mValue; }
    @Override 
    public String getLabel()    { return mLabel; }
    
    @Override
    public String toString()
    {
        return "@" + mLabel;
    }

    @Override
    public Object clone()
    {
        // The clone gets the same list reference, so both instances share the elements.
        return new ArrayValue(mValue);
    }
}
