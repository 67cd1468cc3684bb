/*
 * Wraps a boolean value in a BooleanValue and keeps the base class's childless behaviour and
 * string formats.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.BooleanValue;

public class BooleanVariable extends Variable {

    public BooleanVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new BooleanValue(monkeyCVariable.getValue());
    }

}
