/*
 * Fallback wrapper that Variable.buildVariable uses for any type it has no case for.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.NotSupportedValue;

public class NotSupportedVariable extends Variable {

    public NotSupportedVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new NotSupportedValue(monkeyCVariable.getValue());
    }

}
