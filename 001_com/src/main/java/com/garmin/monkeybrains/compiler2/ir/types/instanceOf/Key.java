/*
 * Identifies the part of a value that a comparison concerns: a dictionary key, an interface member
 * name or a tuple index. Each constructor sets only one field. toString, equals and hashCode all
 * test the fields in the same order (tuple index, dictionary key, member name), so equal keys hash
 * alike and keys work in a HashMap.
 */
package com.garmin.monkeybrains.compiler2.ir.types.instanceOf;

import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;

public class Key {
    private PrimitiveValue mDictionaryKey;
    private String mInterfaceMemberName;
    private Integer mTupleIndex;

    public Key(PrimitiveValue dictionaryKey) {
        mDictionaryKey = dictionaryKey;
    }

    public Key(String interfaceMemberName) {
        mInterfaceMemberName = interfaceMemberName;
    }

    public Key(Integer tupleIndex) {
        mTupleIndex = tupleIndex;
    }

    @Override
    public String toString() {
        // Tuple and dictionary keys render as a phrase with a leading space, for example index 2
        // gives " for index 2", while a member name is returned bare; a key built from null
        // throws.
        if (mTupleIndex != null) {
            return " for index " + Integer.toString(mTupleIndex);
        } else if (mDictionaryKey != null) {
            return " for key '" + mDictionaryKey.toString() + "'";
        } else if (mInterfaceMemberName != null) {
            return mInterfaceMemberName;
        }
        throw new CompilerException("Unknown Key type.");
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Key) {
            Key key = (Key)o;
            // Only the field set on this key is compared, so tuple key 1 and member key "x" are
            // unequal because the other's tuple index is null.
            if (mTupleIndex != null) {
                return mTupleIndex.equals(key.mTupleIndex);
            } else if (mDictionaryKey != null) {
                return mDictionaryKey.equals(key.mDictionaryKey);
            } else if (mInterfaceMemberName != null) {
                return mInterfaceMemberName.equals(key.mInterfaceMemberName);
            }
            throw new CompilerException("Unknown Key type.");
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the set field, in step with equals.
        if (mTupleIndex != null) {
            return mTupleIndex.hashCode();
        } else if (mDictionaryKey != null) {
            return mDictionaryKey.hashCode();
        } else if (mInterfaceMemberName != null) {
            return mInterfaceMemberName.hashCode();
        }
        throw new CompilerException("Unknown Key type.");
    }
}
