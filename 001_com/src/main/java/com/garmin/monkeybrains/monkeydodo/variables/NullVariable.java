/*
 * Wraps a null value in a NullValue and keeps every default behaviour of Variable.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.NullValue;

public class NullVariable extends Variable {

    public NullVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new NullValue(monkeyCVariable.getValue());
    }
}
