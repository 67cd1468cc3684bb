/*
 * Stands for the null operand, which has no payload. getValue returns 0, resolve does nothing, and
 * toString is inherited from Object.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

public class NullValue extends Value {
    public NullValue() {
        super(Type.NULL);
    }

    @Override
    public int getValue() {
        return 0;
    }

    public void resolve(SymbolTable aFields, SymbolTable aLabels) throws AssemblerException { }

}
