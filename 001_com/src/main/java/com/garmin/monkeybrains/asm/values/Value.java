/*
 * Base for every assembler operand. Each one carries a Type tag fixed at construction, an int
 * payload read through getValue, and a resolve step that fills that payload from the symbol and
 * label tables.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

abstract public class Value {
    private final Type mType;

    /**
     * Each kind maps to a numeric code and to a name such as TVM_TYPE_INT. The codes are not
     * contiguous: they jump from 11 to 14, and from 15 to 19.
     */
    public enum Type {
        NULL(0),
        INT(1),
        FLOAT(2),
        STRING(3),
        OBJECT(4),
        ARRAY(5),
        METHOD(6),
        CLASSDEF(7),
        SYMBOL(8),
        BOOLEAN(9),
        MODULEDEF(10),
        HASH(11),
        LONG(14),
        DOUBLE(15),
        CHAR(19),
        BYTEARRAY(20);

        private final int mTvmValue;

        Type(int value) {
            mTvmValue = value;
        }

        public int getTvmValue() {
            return mTvmValue;
        }

        public String getTvmType() {
            return "TVM_TYPE_" + name();
        }
    }

    public Value(Type aType) {
        mType = aType;
    }

    public Value(Type aType, int aFlags) {
        mType = aType;
    }

    public Type getType() {
        return mType;
    }

    public abstract int getValue();

    public abstract void resolve(SymbolTable aSymbols, SymbolTable aLabels) throws AssemblerException;
}
