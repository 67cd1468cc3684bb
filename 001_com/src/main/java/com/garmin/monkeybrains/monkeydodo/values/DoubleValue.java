/*
 * Holds a Monkey C Double whose decoded number arrives later through setDoubleValue; until then
 * both text forms fall back to placeholders.
 */
package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

/**
 * Represents a Monkey C Double.
 */
public class DoubleValue extends Value {
    /**
     * Null until setDoubleValue is called; the boxed type lets the string methods tell a missing
     * value apart from 0.0.
     */
    private Double mDoubleValue = null;
    public DoubleValue(MonkeyCValue value) {
        super(value);
    }

    public void setDoubleValue(double doubleValue) {
        mDoubleValue = doubleValue;
    }

    @Override
    public String getTypeString() {
        return "Lang.Double";
    }

    @Override
    public String getValueString() {
        if (mDoubleValue != null) {
            return Double.toString(mDoubleValue);
        }
        // Without a decoded double, shows the raw integer in hex, as <0x...>.
        return "<0x" + Integer.toHexString((int) mValue.getValue()) + ">";
    }

    @Override
    public String getValueWithTypeString() {
        return getValueString() + " (" + getTypeString() + ")";
    }

    @Override
    public String getValueJsonString(boolean shownInHex) {
        if (mDoubleValue != null) {
            return Double.toString(mDoubleValue) + " (" + getTypeString() + ")";
        }
        // No decoded number yet, so only the type part is returned.
        return "  (" + getTypeString() + ")";
    }

}
