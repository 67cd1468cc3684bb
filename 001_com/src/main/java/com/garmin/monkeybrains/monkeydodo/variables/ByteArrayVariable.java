package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.ByteArrayValue;

import java.util.List;

/**
 * Wraps a byte array value whose bytes arrive later through setByteArrayValue and whose children
 * come from ByteArrayValue.
 */
public class ByteArrayVariable extends Variable {

    public ByteArrayVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    public void setByteArrayValue(byte[] bytes) {
        ((ByteArrayValue) mValue).setByteArrayValue(bytes);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new ByteArrayValue(monkeyCVariable.getValue());
    }

    @Override
    public boolean canHaveChildren() {
        return true;
    }

    @Override
    public List<Variable> getChildren() {
        return ((ByteArrayValue) mValue).getChildren();
    }

    /**
     * Uses a preview string rather than the full value string, so long listings stay short.
     */
    @Override
    public String getLongVariableString() {
        return mVariable.getName() + " = " +
                ((ByteArrayValue)mValue).getPreviewValueString() +
                " (" + mValue.getTypeString() + ")";
    }
}
