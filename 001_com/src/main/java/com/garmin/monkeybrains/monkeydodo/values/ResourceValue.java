/*
 * Renders a Monkey C Resource as its raw integer in hex with the type Resource; it has no children
 * and keeps the base class's empty JSON form.
 */
package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

/**
 * Represents a Monkey C Resource.
 */
public class ResourceValue extends Value {
    public ResourceValue(MonkeyCValue value) {
        super(value);
    }

    @Override
    public String getTypeString() {
        return "Resource";
    }

    @Override
    public String getValueString() {
        // e.g. 16 gives <0x10>.
        return "<0x" + Integer.toHexString((int) mValue.getValue()) + ">";
    }

    @Override
    public String getValueWithTypeString() {
        return getValueString() + " (" + getTypeString() + ")";
    }
}
