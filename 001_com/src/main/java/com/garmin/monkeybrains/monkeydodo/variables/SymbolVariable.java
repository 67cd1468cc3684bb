/*
 * Wraps a symbol value; setSymbolName later passes the resolved name to the SymbolValue.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.SymbolValue;

public class SymbolVariable extends Variable {

    public SymbolVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    public void setSymbolName(String symbolName) {
        ((SymbolValue) mValue).setSymbolName(symbolName);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new SymbolValue(monkeyCVariable.getValue());
    }
}
