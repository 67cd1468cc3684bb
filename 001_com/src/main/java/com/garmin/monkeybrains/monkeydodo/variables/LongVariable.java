/*
 * Wraps a long value; setLongValue later passes the full number, as a BigInteger, to the
 * LongValue.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.LongValue;

import java.math.BigInteger;

public class LongVariable extends Variable {

    public LongVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    public void setLongValue(BigInteger longValue) {
        ((LongValue) mValue).setLongValue(longValue);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new LongValue(monkeyCVariable.getValue());
    }
}
