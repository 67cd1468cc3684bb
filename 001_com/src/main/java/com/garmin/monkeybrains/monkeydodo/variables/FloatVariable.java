/*
 * Wraps a float value in a FloatValue and keeps every default behaviour of Variable.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.FloatValue;

public class FloatVariable extends Variable {

    public FloatVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new FloatValue(monkeyCVariable.getValue());
    }
}
