/*
 * A stateless IR marker for an exception value, printed as "exception". A clone is a fresh
 * instance with nothing to copy.
 */
package com.garmin.monkeybrains.compiler2.ir.values;

public class ExceptionValue extends PrimitiveValue {
    
    @Override
    public Object clone() 
    {
        return new ExceptionValue();
    }

    @Override
    public String toString()
    {
        return "exception";
    }
}
