/*
 * A stateless IR null literal, printed as "null". A clone is a fresh instance.
 */
package com.garmin.monkeybrains.compiler2.ir.values;

public class NullValue extends PrimitiveValue {
    
    @Override
    public String toString()
    {
        return "null";
    }

    @Override
    public Object clone() 
    {
        return new NullValue();
    }
}
