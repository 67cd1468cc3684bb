/*
 * Holds an integer resource constant known only by its label until resolve looks the label up in
 * the label table; getValue returns 0 before then.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

/**
 *
 * Value class for resource constants.
 * 
 */
public class ResourceValue extends Value {

    private final String mLabel;
    private int mValue;

    public ResourceValue(String aLabel) {
        super(Type.INT);
        mValue = 0;
        mLabel = aLabel;
    }

    @Override
    public int getValue() {
        return mValue;
    }

    @Override
    public void resolve(SymbolTable aSymbols, SymbolTable aLabels) throws AssemblerException {
        // Only the label table is searched; aSymbols is not consulted, and an unknown label is an
        // error.
        if (aLabels.hasEntry(mLabel)) {
            mValue = aLabels.getEntry(mLabel);
        } else {
            throw new AssemblerException("Cannot resolve symbol " + mLabel);
        }
    }

    @Override
    public String toString() {
        return mLabel;
    }
}
