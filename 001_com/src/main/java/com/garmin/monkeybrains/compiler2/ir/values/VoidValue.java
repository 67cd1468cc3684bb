/*
 * A stateless IR marker for the absence of a value, printed as "void". A clone is a fresh
 * instance.
 */
package com.garmin.monkeybrains.compiler2.ir.values;

public class VoidValue extends PrimitiveValue {
    
    @Override
    public String toString()
    {
        return "void";
    }

    @Override
    public Object clone() 
    {
        return new VoidValue();
    }

}
