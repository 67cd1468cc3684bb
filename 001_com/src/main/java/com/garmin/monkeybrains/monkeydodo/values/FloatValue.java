/*
 * Renders a Monkey C Float held directly in the wrapped debugger value.
 */
package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

/**
 * Represents a Monkey C Float.
 */
public class FloatValue extends Value {
    public FloatValue(MonkeyCValue value) {
        super(value);
    }

    @Override
    public String getTypeString() {
        return "Lang.Float";
    }

    @Override
    public String getValueString() {
        // Casts the stored object to float, so the wrapped value must hold a Float; another boxed
        // type throws ClassCastException.
        return Float.toString((float) mValue.getValue());
    }

    @Override
    public String getValueWithTypeString() {
        return getValueString() + " (" + getTypeString() + ")";
    }
}
