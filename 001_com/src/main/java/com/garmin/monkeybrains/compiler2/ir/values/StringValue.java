/*
 * A string literal in the IR, printed inside double quotes. For example, hi prints as "hi", and
 * the characters inside are not changed.
 */
package com.garmin.monkeybrains.compiler2.ir.values;

public class StringValue extends PrimitiveDataValue<String> {

	public StringValue(String aValue) {
		super(aValue);
	}

	@Override
	public String toString() {
		return "\"" + mValue + "\"";
	}

	@Override
	public Object clone() {
		return new StringValue(mValue);
	}

}
