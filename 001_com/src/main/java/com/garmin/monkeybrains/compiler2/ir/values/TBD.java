/*
 * A placeholder register named "?". All instances share that name, so toString, getName and
 * getFullName all give "?".
 */
package com.garmin.monkeybrains.compiler2.ir.values;

public class TBD extends RegisterValue 
{
    public static final String LABEL_TBD = "?";

    public TBD() {
        super(LABEL_TBD);
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

    @Override
    public Object clone()
    {
        return new TBD();
    }
}
