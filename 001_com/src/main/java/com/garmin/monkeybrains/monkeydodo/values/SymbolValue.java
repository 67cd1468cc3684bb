/*
 * Renders a Monkey C Symbol as :name once setSymbolName provides the name, or as the raw value in
 * hex before that.
 */
package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

/**
 * Represents a Monkey C Symbol.
 */
public class SymbolValue extends Value {
    private String mSymbolName = null;
    public SymbolValue(MonkeyCValue value) {
        super(value);
    }

    public void setSymbolName(String name) {
        mSymbolName = name;
    }

    @Override
    public String getTypeString() {
        return "Lang.Symbol";
    }

    @Override
    public String getValueString() {
        if (mSymbolName != null) {
            // e.g. name foo gives :foo.
            return ":" + mSymbolName;
        }
        return "<0x" + Integer.toHexString((int) mValue.getValue()) + ">";
    }

    @Override
    public String getValueWithTypeString() {
        return getValueString() + " (" + getTypeString() + ")";
    }

    @Override
    public String getValueJsonString(boolean shownInHex) {
        // The JSON form omits the type and ignores shownInHex.
        return getValueString();
    }
}
