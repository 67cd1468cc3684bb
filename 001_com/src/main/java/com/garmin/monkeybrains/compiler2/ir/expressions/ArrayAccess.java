package com.garmin.monkeybrains.compiler2.ir.expressions;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.Map;

/**
 * array access operations are like object access operations, except they operate on native-mutable types like
 * Array and Dictionary
 */
public class ArrayAccess extends BaseNode implements Replaceable {
    /**
     * The array is always a register, so it is always a dependency.
     */
    private final RegisterValue mArray;
    private final PrimitiveValue mIndex;

    /**
     * Constructor
     * @param array object on which the key is being accessed.
     * @param index the key being accessed.
     */
    public ArrayAccess(RegisterValue array, PrimitiveValue index) {
        super();
        mArray = array;
        mIndex = index;
        this.addDependency(mArray);
        // Only a register index is tracked as a dependency; a constant index has nothing to depend
        // on.
        if (mIndex instanceof RegisterValue) {
            this.addDependency((RegisterValue)mIndex);
        }
    }

    /**
     * @return the array instance that is being accessed
     */
    public RegisterValue getArray() {
        return mArray;
    }

    public PrimitiveValue getIndex() {
        return mIndex;
    }

    @Override
    public String toString() {
        return "agetv " + mArray.toString() + " " + mIndex.toString();
    }

    @Override
    public Object clone() {
        return new ArrayAccess(mArray, mIndex);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat) {
        RegisterValue array = mArray;
        PrimitiveValue index = mIndex;

        // The array and index checks are independent, so when both use the same register, both are
        // replaced.
        if (replaceThis.equals(array)) {
            array = withThat;
        }

        if (replaceThis.equals(index)) {
            index = withThat;
        }

        return new ArrayAccess(array, index);
    }

    @Override
    public ArrayAccess cloneWithDependencyReplacement(Map<RegisterValue, RegisterValue> dependencyMap) {
        RegisterValue array = mArray;
        PrimitiveValue index = mIndex;

        // Only operands equal to a key in the map are swapped; all others are kept as they are.
        if (dependencyMap.containsKey(array)) {
            array = dependencyMap.get(array);
        }

        if (dependencyMap.containsKey(index)) {
            index = dependencyMap.get(index);
        }

        return new ArrayAccess(array, index);
    }
}
