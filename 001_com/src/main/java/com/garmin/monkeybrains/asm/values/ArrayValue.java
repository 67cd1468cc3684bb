/*
 * Holds an array operand by label. resolve copies the label table's entry for that label into the
 * value that getValue returns. The value reads zero until resolve runs, and a label missing from
 * the table throws AssemblerException.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

public class ArrayValue extends Value {
    private final String mLabel;
    private int mValue;

    public ArrayValue(String aLabel) {
        super(Type.ARRAY);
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
