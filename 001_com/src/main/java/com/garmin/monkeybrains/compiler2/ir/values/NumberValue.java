/*
 * A numeric literal in the IR. The printed form shows its Java width with a suffix: none for
 * Integer, then l, f or d, so 5L prints "5l" and 2.5f prints "2.5f".
 */
package com.garmin.monkeybrains.compiler2.ir.values;

import com.garmin.monkeybrains.compiler2.CompilerException;

public class NumberValue extends PrimitiveDataValue<Number> {

	public NumberValue(Number aValue) {
		super(aValue);
	}

	@Override
	public String toString() {
		if (mValue instanceof Integer) {
			return mValue.toString();
		} else if (mValue instanceof Long) {
			return mValue.toString() + "l";
		} else if (mValue instanceof Float) {
			Float aValue = mValue.floatValue();
			// NaN and infinity print with no suffix, so Float.NaN gives "NaN" and positive
			// infinity gives "Infinity".
			if (aValue.isNaN() || aValue.isInfinite()) {
				return aValue.toString();
			}
			return aValue.toString() + "f";
		} else if (mValue instanceof Double) {
            Double aValue = mValue.doubleValue();
            if (aValue.isNaN() || aValue.isInfinite()) {
                return aValue.toString();
            }
			return aValue.toString() + "d";
		} else {
			// Other Number types, such as Short or BigDecimal, are accepted by the constructor but
			// throw here when printed.
			throw new CompilerException("Unknown numeric type");
		}
	}

	@Override
	public Object clone() {
		return new NumberValue(mValue);
	}

}
