/*
 * A single shared placeholder for a register whose value could not be worked out; cloning returns
 * that same instance.
 */
package com.garmin.monkeybrains.compiler2.optimizer.evaluator.values;

import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;

public class UnknownValue extends PrimitiveValue {

    public static UnknownValue UNKNOWN = new UnknownValue();

    @Override
    public String toString() {
        return "Unknown";
    }

    @Override
    public Object clone() {
        return UNKNOWN;
    }
}
