/*
 * Refers to a module definition in one of three ways chosen by its own Type: a label looked up in
 * the label table, a symbol looked up in the symbol table, or a fixed address. resolve fills the
 * offset that getValue returns according to that kind, and toString renders each kind differently.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

public class ModuledefValue extends Value {
    /**
     * Selects which table resolve consults and how toString formats the value. It shadows
     * Value.Type, which is why the constructors name Value.Type.MODULEDEF in full.
     */
    public enum Type {
        LABEL,
        SYMBOL,
        ADDRESS,
    }

    private final String mLabel;
    private int mOffset;
    private final ModuledefValue.Type mType;

    public ModuledefValue(String aLabel) {
        super(Value.Type.MODULEDEF);
        mLabel = aLabel;
        mType = ModuledefValue.Type.LABEL;
    }

    public ModuledefValue(String aLabel, ModuledefValue.Type aType) {
        super(Value.Type.MODULEDEF);
        mLabel = aLabel;
        mType = aType;
    }

    public String getSymbol() {
        return mLabel;
    }

    /**
     * The address form always carries the name "api_data", and error messages show that name.
     * toString prints the address in hex instead.
     */
    public ModuledefValue(int aAddress) {
        super(Value.Type.MODULEDEF);
        mLabel = "api_data";
        mOffset = aAddress;
        mType = ModuledefValue.Type.ADDRESS;
    }

    @Override
    public int getValue() {
        return mOffset;
    }

    public String toString() {
        switch (mType) {
            case SYMBOL:
                return mLabel;
            case ADDRESS:
                return "0x" + Integer.toHexString(mOffset);
            case LABEL:
                return "@" + mLabel;
        }
        return mLabel;
    }

    public void resolve(SymbolTable aSymbols, SymbolTable aLabels) throws AssemblerException {
        switch (mType) {
            case LABEL:
                if (aLabels.hasEntry(mLabel)) {
                    mOffset = aLabels.getEntry(mLabel);
                } else {
                    throw new AssemblerException("Cannot find label " + mLabel);
                }
                break;

            case SYMBOL:
                if (aSymbols.hasEntry(mLabel)) {
                    mOffset = aSymbols.getEntry(mLabel);
                } else {
                    throw new AssemblerException("Cannot find symbol " + mLabel);
                }
                break;

            case ADDRESS:
                // A zero address counts as unresolved and is reported like a missing label.
                if (mOffset == 0) {
                    throw new AssemblerException("Cannot find label " + mLabel);
                }
                break;
        }
    }

}
