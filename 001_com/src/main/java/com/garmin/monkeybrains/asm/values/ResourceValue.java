/*
 * Refers to a resource by label but is tagged as INT. resolve copies the label's entry when it is
 * present. Unlike the other labeled values, it does not throw on a missing label and leaves the
 * value at 0.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

public class ResourceValue extends Value {
    private final String mLabel;
    private int mValue = 0;

    public ResourceValue(String label) {
        super(Type.INT);
        mLabel = label;
    }

    @Override
    public int getValue() {
        return mValue;
    }
    
    @Override
    public void resolve(SymbolTable aSymbols, SymbolTable aLabels) throws AssemblerException {
        if (aLabels.hasEntry(mLabel)) {
            mValue = aLabels.getEntry(mLabel);
        }
    }
    
    @Override
    public String toString(){
        return mLabel;
    }
    

}
