/*
 * A single-character literal in the IR, printed as the bare character. Clones wrap the same
 * Character object.
 */
package com.garmin.monkeybrains.compiler2.ir.values;

public class CharacterValue extends PrimitiveDataValue<Character> {

    public CharacterValue(Character aValue) {
        super(aValue);
    }

    @Override
    public String toString() {
        return mValue.toString();
    }

    @Override
    public Object clone() {
        return new CharacterValue(mValue);
    }

}
