/*
 * Holds a class definition reference by label. resolve sets the offset from the label table and
 * getValue returns it, so the offset stays zero until resolve runs, and a missing label throws
 * AssemblerException.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

public class ClassdefValue extends Value {
    private final String mLabel;
    private int mOffset;

    public ClassdefValue(String aLabel) {
        super(Type.CLASSDEF);
        mLabel = aLabel;
    }

    @Override
    public int getValue() {
        return mOffset;
    }

    public String toString() {
        return mLabel;
    }

    public void resolve(SymbolTable aFields, SymbolTable aLabels) throws AssemblerException {
        if (aLabels.hasEntry(mLabel)) {
            mOffset = aLabels.getEntry(mLabel);
        } else {
            throw new AssemblerException("Cannot find label " + mLabel);
        }
    }
}
