/*
 * Holds a value used for display in the debugger that has no counterpart in the Monkey C program.
 * Its type string is empty, so it prints as the bare value, and the JSON form picks decimal or hex
 * according to the wrapped type.
 */
package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

/**
 * Represents a value for a variables that is used in the UI, but not actually in the Monkey C code.
 */
public class ShadowValue extends Value {
    public ShadowValue(MonkeyCValue value) {
        super(value);
    }

    @Override
    public String getTypeString() {
        // Empty, so no type appears next to the value.
        return "";
    }

    @Override
    public String getValueString() {
        // toString of the raw object, or the text null when it is missing.
        return mValue.getValue() != null ? mValue.getValue().toString() : "null";
    }

    @Override
    public String getValueWithTypeString() {
        return getValueString();
    }

    @Override
    public String getValueJsonString(boolean shownInHex) {
        // INT values print as decimal or as 8-digit hex, e.g. 20 gives 0x00000014.
        if (mValue.getType() == MonkeyCValue.Type.INT) {
            if (shownInHex) {
                return String.format("0x%08x", (int) mValue.getValue());
            } else {
                return Integer.toString((int) mValue.getValue());
            }
        } else if (mValue.getType() == MonkeyCValue.Type.BYTE_ARRAY) {
            if (shownInHex) {
                // BYTE_ARRAY values are read as an int and padded to 2 hex digits, e.g. 10 gives
                // 0x0a; larger values print with more digits.
                return String.format("0x%02x", (int) mValue.getValue());
            } else {
                return Integer.toString((int) mValue.getValue());
            }
        }
        // Other types print as the bare value text.
        return getValueWithTypeString();
    }
}
