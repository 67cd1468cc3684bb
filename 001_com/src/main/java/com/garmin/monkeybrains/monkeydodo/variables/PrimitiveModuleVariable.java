/*
 * Wraps a primitive module value; setModuleSymbolName later passes the resolved module name to the
 * PrimitiveModuleValue.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.PrimitiveModuleValue;

public class PrimitiveModuleVariable extends Variable {

    public PrimitiveModuleVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    public void setModuleSymbolName(String moduleSymbolName) {
        ((PrimitiveModuleValue)mValue).setModuleSymbolName(moduleSymbolName);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new PrimitiveModuleValue(monkeyCVariable.getValue());
    }
}
