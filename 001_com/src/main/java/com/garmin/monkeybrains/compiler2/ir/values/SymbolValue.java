package com.garmin.monkeybrains.compiler2.ir.values;

/**
 * A symbol operand in the IR, written ":name", or "const :name" when the
 * symbol is used as a constant rather than looked up.
 */
public class SymbolValue extends PrimitiveValue {

    private final String mName;
    private boolean mConstant;

    public SymbolValue(String name) {
        this(name, false);
    }

    public SymbolValue(String name, boolean constant) {
        mName = name;
        mConstant = constant;
    }

    public String getName() {
        return mName;
    }

    public boolean isConstant() {
        return mConstant;
    }

    public void setConstant(boolean constant) {
        mConstant = constant;
    }

    @Override
    public String toString() {
        return (mConstant ? "const :" : ":") + mName;
    }

    @Override
    public Object clone() {
        return new SymbolValue(mName, mConstant);
    }
}
