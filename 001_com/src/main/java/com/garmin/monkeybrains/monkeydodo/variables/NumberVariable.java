/*
 * Wraps integer values, and resource ids through the same buildVariable case, in a NumberValue.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.NumberValue;

public class NumberVariable extends Variable {

    public NumberVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new NumberValue(monkeyCVariable.getValue());
    }
}
