/*
 * Renders a Monkey C null; the type and value strings are both the text null.
 */
package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

/**
 * Represents a Monkey C Null.
 */
public class NullValue extends Value {
    public NullValue(MonkeyCValue value) {
        super(value);
    }

    @Override
    public String getTypeString() {
        return "null";
    }

    @Override
    public String getValueString() {
        return "null";
    }

    @Override
    public String getValueWithTypeString() {
        // The type is not appended, so the output is just null rather than null (null).
        return getValueString();
    }
}
