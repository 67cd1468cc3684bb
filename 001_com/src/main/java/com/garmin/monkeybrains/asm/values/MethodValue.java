/*
 * Refers to a method either by a label, resolved later through the label table, or by a fixed
 * address. An address-built value takes its hex text as its label, such as "0x1a" for 26.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

public class MethodValue extends Value {
    private final String mLabel;
    private int mOffset;

    public MethodValue(String aLabel) {
        super(Type.METHOD);
        mLabel = aLabel;
    }

    public MethodValue(int aAddress) {
        super(Type.METHOD);
        mLabel = "0x" + Integer.toHexString(aAddress);
        mOffset = aAddress;
    }

    public String toString() {
        return mLabel;
    }

    @Override
    public int getValue() {
        return mOffset;
    }

    public void resolve(SymbolTable aFields, SymbolTable aLabels) throws AssemblerException {
        if (aLabels.hasEntry(mLabel)) {
            mOffset = aLabels.getEntry(mLabel);
        } else if (mOffset == 0) {
            throw new AssemblerException("Cannot resolve label " + mLabel);
        }
    }
}
