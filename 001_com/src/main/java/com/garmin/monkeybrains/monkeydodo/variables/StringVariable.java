/*
 * Wraps a string value; setStringValue later passes the full text to the StringValue.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.StringValue;

public class StringVariable extends Variable {

    public StringVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    public void setStringValue(String string) {
        ((StringValue) mValue).setStringValue(string);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new StringValue(monkeyCVariable.getValue());
    }

    @Override
    public boolean canHaveChildren() {
        return true;
    }

    /**
     * Uses a preview string rather than the full value string, which keeps long strings short in
     * listings.
     */
    @Override
    public String getLongVariableString() {
        return mVariable.getName() + " = " + ((StringValue) mValue).getPreviewValueString() +
                " (" + mValue.getTypeString() + ")";
    }
}
