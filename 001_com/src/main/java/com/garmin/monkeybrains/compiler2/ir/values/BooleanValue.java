/*
 * A boolean literal in the IR, printed as true or false. Clones wrap the same Boolean object.
 */
package com.garmin.monkeybrains.compiler2.ir.values;

public class BooleanValue extends PrimitiveDataValue<Boolean> {

    public BooleanValue(Boolean aValue) {
        super(aValue);
    }

    @Override
    public String toString() {
        return mValue.toString();
    }

    @Override
    public Object clone() {
        return new BooleanValue(mValue);
    }
}
