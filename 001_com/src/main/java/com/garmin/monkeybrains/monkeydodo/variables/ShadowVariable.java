/*
 * Wraps a ShadowValue; WeakPointerValue uses it for its isAlive child.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.ShadowValue;

public class ShadowVariable extends Variable {

    public ShadowVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new ShadowValue(monkeyCVariable.getValue());
    }
}
