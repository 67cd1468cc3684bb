/*
 * A stateless IR marker for an uninitialized value, printed as "uninitialized". A clone is a fresh
 * instance.
 */
package com.garmin.monkeybrains.compiler2.ir.values;

public class UninitializedValue extends PrimitiveValue {
    
    @Override
    public String toString()
    {
        return "uninitialized";
    }

    @Override
    public Object clone() 
    {
        return new UninitializedValue();
    }
}
