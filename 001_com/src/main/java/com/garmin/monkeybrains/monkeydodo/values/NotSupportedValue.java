/*
 * Fallback for debugger values whose type has no dedicated class; it names the type's enum
 * constant and prints the raw object.
 */
package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

/**
 * Class that represents values for which there is no supported implementation.
 */
public class NotSupportedValue extends Value {
    public NotSupportedValue(MonkeyCValue value) {
        super(value);
    }

    @Override
    public String getTypeString() {
        // The enum constant's name is shown as is, e.g. a constant FOO gives "Unsupported type:
        // FOO".
        return "Unsupported type: " + mValue.getType().name();
    }

    @Override
    public String getValueString() {
        // Uses the raw object's toString, or the text null when the debugger sent no object.
        return mValue.getValue() != null ? mValue.getValue().toString() : "null";
    }

    @Override
    public String getValueWithTypeString() {
        return getValueString() + " (" + getTypeString() + ")";
    }
}
