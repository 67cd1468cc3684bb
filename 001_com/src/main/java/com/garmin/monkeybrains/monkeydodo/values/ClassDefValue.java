package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

/**
 * Represent a ClassDef
 */
public class ClassDefValue extends Value {
	/**
	 * name of class
	 */
	private String mClassName;

	/**
	 * Create a ClassDefValue
	 *
	 * @param value monkeyCValue of class address
	 */
	public ClassDefValue(MonkeyCValue value) {
		super(value);
		// Until setClassName is called, the value shows as its hex address.
		mClassName = null;
	}

	/**
	 * Set class name for the class represented by this value.
	 */
	public void setClassName(String name) {
		mClassName = name;
	}


	@Override
	public String getTypeString() {
		return "Class Definition";
	}

	@Override
	public String getValueString() {
		if (mClassName != null) {
			return mClassName;
		} else {
			return "<0x" + Integer.toHexString((Integer)mValue.getValue()) + ">";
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

	/**
	 * Get value and value string in json format
	 *
	 * @param shownInHex whether the value should be displayed in hex
	 *
	 * @return string containing value and type in json format
	 */
	@Override
	public String getValueJsonString(boolean shownInHex) {
		return getValueString() + " (" + getTypeString() + ")";
	}
}
