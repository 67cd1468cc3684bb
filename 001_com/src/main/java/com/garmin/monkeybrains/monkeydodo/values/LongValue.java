/*
 * Renders a Monkey C Long whose full value is set later as a BigInteger. Before that, the text
 * falls back to the raw value in hex and the JSON form has a blank in place of the number.
 */
package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

import java.math.BigInteger;

/**
 * Represents a Monkey C Long.
 */
public class LongValue extends Value {
    /**
     * Null until setLongValue; BigInteger lets values outside the long range be passed in.
     */
    private BigInteger mLongValue = null;
    public LongValue(MonkeyCValue value) {
        super(value);
    }

    public void setLongValue(BigInteger longValue) {
        mLongValue = longValue;
    }

    @Override
    public String getTypeString() {
        return "Lang.Long";
    }

    @Override
    public String getValueString() {
        if (mLongValue != null) {
            try {
                // longValueExact throws ArithmeticException when the number does not fit in 64
                // bits; values that fit get an "l" suffix, e.g. 5l.
                return Long.toString(mLongValue.longValueExact()) + "l";
            } catch (ArithmeticException ex) {
                // Out of range: longValue keeps only the low 64 bits, so 2^64 + 5 prints as 5, and
                // no suffix is added.
                return Long.toString(mLongValue.longValue());
            }
        }
        return "<0x" + Integer.toHexString((int) mValue.getValue()) + ">";
    }

    @Override
    public String getValueWithTypeString() {
        return getValueString() + " (" + getTypeString() + ")";
    }

    @Override
    public String getValueJsonString(boolean shownInHex) {
        StringBuilder resultString = new StringBuilder();
        if (mLongValue != null) {
            long value;
            try {
                value = mLongValue.longValueExact();
            } catch (ArithmeticException ex) {
                value = mLongValue.longValue();
            }
            if (shownInHex) {
                // Zero-padded to 16 hex digits; negative values show in two's complement, e.g. -1
                // gives 0xffffffffffffffff.
                resultString.append(String.format("0x%016x", value));
            } else {
                resultString.append(value);
            }
        } else {
            // Without a value, a single space stands in for the number before the type.
            resultString.append(" ");
        }
        resultString.append(" (").append(getTypeString()).append(")");
        return resultString.toString();
    }
}
