/*
 * The base for literals that wrap one Java value of the given type. The reference is fixed at
 * construction and exposed through getValue.
 */
package com.garmin.monkeybrains.compiler2.ir.values;

public abstract class PrimitiveDataValue<Value> extends PrimitiveValue
{
    protected final Value mValue;

    protected PrimitiveDataValue(Value aValue) {
        mValue = aValue;
    }
    
    public Value getValue() { return mValue; }
}
