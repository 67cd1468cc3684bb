/*
 * Wraps a double value; setDoubleValue later passes the full double to the DoubleValue.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.DoubleValue;

public class DoubleVariable extends Variable {

    public DoubleVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    public void setDoubleValue(double value) {
        ((DoubleValue) mValue).setDoubleValue(value);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new DoubleValue(monkeyCVariable.getValue());
    }
}
