package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.ClassDefValue;

/**
 * Wraps a class definition value; setClassName later passes the resolved class name to the
 * ClassDefValue.
 */
public class ClassDefVariable extends Variable {

    public ClassDefVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    public void setClassName(String className) {
        ((ClassDefValue)mValue).setClassName(className);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new ClassDefValue(monkeyCVariable.getValue());
    }
}
