/*
 * The base for literal containers, which are referred to by a label computed by the subclass
 * rather than printed inline.
 */
package com.garmin.monkeybrains.compiler2.ir.values;

public abstract class ContainerValue extends PrimitiveValue
{
    protected final String mLabel;
    
    public ContainerValue(String label) {
        mLabel = label;
    }
    
    public String getLabel() { return mLabel; }
}
