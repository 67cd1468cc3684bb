/*
 * Holds a string operand by label. Once resolve runs, getValue returns whatever the label table
 * maps that label to, and resolve throws AssemblerException if the label is absent.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

public class StringValue extends Value {
    private final String mLabel;
    private int mValue;

    public StringValue(String aLabel) {
        super(Type.STRING);
        mLabel = aLabel;
    }

    @Override
    public int getValue() {
        return mValue;
    }

    public String toString() {
        return mLabel;
    }

    public void resolve(SymbolTable aFields, SymbolTable aLabels) throws AssemblerException {
        if (aLabels.hasEntry(mLabel)) {
            mValue = aLabels.getEntry(mLabel);
        } else {
            throw new AssemblerException("Cannot find label " + mLabel);
        }
    }
}
