/*
 * Holds a hash operand by label name. getValue returns zero until resolve stores the label table's
 * entry for that name. If the label table lacks the name, resolve raises AssemblerException
 * instead.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

public class HashValue extends Value {
    private final String mLabel;
    private int mValue;

    public HashValue(String aLabel) {
        super(Type.HASH);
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
