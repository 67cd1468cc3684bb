package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.CharValue;

/**
 * Wraps a character value in a CharValue and keeps every default behaviour of Variable.
 */
public class CharVariable extends Variable {

    public CharVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new CharValue(monkeyCVariable.getValue());
    }
}
