/*
 * A constant dictionary literal in the IR. It is labelled "hash_" plus the hex of a hash over all
 * keys and values, and toString prints @ and the label. Clones share the same map.
 */
package com.garmin.monkeybrains.compiler2.ir.values;

import com.garmin.connectiq.common.prgreader.data.Containerdef;
import com.garmin.monkeybrains.serialization.MonkeyType;

import java.util.Map;

public class DictionaryValue extends ContainerValue
{
    private static final String LABEL_PREFIX_HASH = "hash_";
    
    private final Map<Object, Object> mValue;
    
    /**
     * Starts at 3 and, for each entry in the map's iteration order, folds in the key and then the
     * value. Each uses the Monkey type that MonkeyType.fromJava picks for that object. An empty
     * map keeps 3 and is labelled "hash_3".
     */
    private static long getHashCode(Map<Object, Object> value) {
        long hash = 3;
        for (Map.Entry<Object, Object> e : value.entrySet()) {
            Object k = e.getKey();
            Object v = e.getValue();
            MonkeyType<?> type = MonkeyType.fromJava(k, false);
            hash = Containerdef.getHashForValue(k, type.mType, hash);
            type = MonkeyType.fromJava(v, false);
            hash = Containerdef.getHashForValue(v, type.mType, hash);
        }
        return hash;
    }

    public DictionaryValue(Map<Object, Object> value) {
        // The hash is computed once, here. Entries put into the map afterwards do not change the
        // label.
        super(LABEL_PREFIX_HASH + Long.toHexString(getHashCode(value)));
        mValue = value;
    }

    public Map<Object, Object> getValue() { return mValue; }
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
        return new DictionaryValue(mValue);
    }
}
