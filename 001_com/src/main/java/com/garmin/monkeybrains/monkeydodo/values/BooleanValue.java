package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

/**
 * Represent a Boolean
 */
public class BooleanValue extends Value {
	/**
	 * Create a BooleanValue
	 *
	 * @param value monkeyCValue that represents a boolean
	 */
	public BooleanValue(MonkeyCValue value) {
		super(value);
	}

	@Override
	public String getTypeString() {
		return "Lang.Boolean";
	}

	@Override
	public String getValueString() {
		// The payload must be a Boolean. It prints as "true" or "false" without quotes.
		return Boolean.toString((Boolean)mValue.getValue());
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
