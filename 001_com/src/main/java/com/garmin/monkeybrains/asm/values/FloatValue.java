/*
 * Wraps a float operand whose resolve needs no lookup. getValue returns its 32 IEEE 754 bits as an
 * int, so 1.0f yields 0x3F800000, and toString prints the float itself.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

public class FloatValue extends Value {
    private final float mValue;

    public FloatValue(float aValue) {
        super(Type.FLOAT);
        mValue = aValue;
    }
    
    @Override
    public int getValue() {
        return Float.floatToIntBits(mValue);
    }

    @Override
    public String toString() {
        return Float.toString(mValue);
    }

    public void resolve(SymbolTable aFields, SymbolTable aLabels) throws AssemblerException { }
}
