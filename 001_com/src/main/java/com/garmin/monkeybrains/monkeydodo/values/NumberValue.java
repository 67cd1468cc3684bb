/*
 * Renders a Monkey C Number, an int stored in the wrapped value, as decimal text or, in the JSON
 * form, optionally as hex.
 */
package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

/**
 * Represents a Monkey C Number.
 */
public class NumberValue extends Value {
    public NumberValue(MonkeyCValue value) {
        super(value);
    }

    @Override
    public String getTypeString() {
        return "Lang.Number";
    }

    @Override
    public String getValueString() {
        // Unboxes the stored object as an int, so the wrapped value must hold an Integer.
        return Integer.toString((int) mValue.getValue());
    }

    @Override
    public String getValueWithTypeString() {
        return getValueString() + " (" + getTypeString() + ")";
    }

    @Override
    public String getValueJsonString(boolean shownInHex) {
        StringBuilder resultString = new StringBuilder();
        if (shownInHex) {
            // Zero-padded to 8 hex digits: 255 gives 0x000000ff and -1 gives 0xffffffff.
            resultString.append(String.format("0x%08x", (int) mValue.getValue()));
        } else {
            resultString.append(Integer.toString((int) mValue.getValue()));
        }
        resultString.append(" (" + getTypeString() + ")");
        return resultString.toString();
    }
}
