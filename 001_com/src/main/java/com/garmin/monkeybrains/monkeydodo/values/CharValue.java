package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

import java.io.UnsupportedEncodingException;

/**
 * Represent a Char
 */
public class CharValue extends Value {
	/**
	 * Create a CharValue
	 *
	 * @param value monkeyCValue that represent a char
	 */
	public CharValue(MonkeyCValue value) {
		super(value);
	}

	@Override
	public String getTypeString() {
		return "Lang.Char";
	}

	@Override
	public String getValueString() {
		try {
			// The payload must be a byte[] decoded with Java's UTF-32 charset, which reads
			// big-endian when there is no byte order mark. If that charset is unavailable, the raw
			// value's toString is shown without quotes.
			return '\'' + new String((byte[])mValue.getValue(), "UTF-32") + '\'';
		} catch (UnsupportedEncodingException ex) {
			return mValue.toString();
		}
	}

	/**
	 * Get value and type string of value
	 *
	 * @return string containing value and type
	 */
	@Override
	public String getValueWithTypeString() {
		return getValueString() + " (" + getTypeString() + ")";
	}
}
