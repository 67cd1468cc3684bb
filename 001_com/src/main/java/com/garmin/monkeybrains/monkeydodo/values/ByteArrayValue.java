package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.SetCommandHelper;
import com.garmin.monkeybrains.monkeydodo.variables.ShadowVariable;
import com.garmin.monkeybrains.monkeydodo.variables.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Represent a byte array
 */
public class ByteArrayValue extends Value {
	// number of array elements to print in preview string
	private static final int PREVIEW_ELEMENTS = 5;

	// number of array elements to print on a single line
	private static final int ELEMENTS_PER_LINE = 10;

	/**
	 * array's size
	 */
	private int mSize;

	/**
	 * array's byte values
	 */
	private byte[] mByteArrayValue;

	/**
	 * array's child variables
	 */
	private final List<Variable> mChildren;

	/**
	 * Create an ByteArrayValue
	 *
	 * @param value monkeyCValue with array's memory address
	 */
	public ByteArrayValue(MonkeyCValue value) {
		super(value);
		mSize = 0;
		mByteArrayValue = null;
		mChildren = new ArrayList<Variable>();
	}

	/**
	 * Set byte array values and child variables
	 *
	 * @param value array's byte values
	 */
	public void setByteArrayValue(byte[] value) {
		mByteArrayValue = value;
		// A null array leaves the size at 0 and adds no children.
		if (mByteArrayValue != null) {
			mSize = value.length;
			for (int i = 0; i < value.length; i++) {
				// Masking with 0xff turns Java's signed byte into 0..255, so (byte)0xF0 shows as
				// 240, not -16.
				int byteVal = ((int)value[i]) & 0xff;
				mChildren.add(new ShadowVariable(new MonkeyCVariable(
					'[' + Integer.toString(i) + ']',
					new MonkeyCValue(MonkeyCValue.Type.BYTE_ARRAY, byteVal))));
			}
		}
	}

	public List<Variable> getChildren() {
		return mChildren;
	}

	/**
	 * Get preview value string for current value
	 *
	 * @return string containing preview value for byte array
	 */
	public String getPreviewValueString() {
		if (mByteArrayValue != null) {
			StringBuilder stringBuilder = new StringBuilder(ELEMENTS_PER_LINE);
			stringBuilder.append("[");
			int i = 0;
			// The preview shows at most PREVIEW_ELEMENTS values. Seven bytes 1..7 give
			// "[1,2,3,4,5,...]b".
			while ((i < mSize) && (i < PREVIEW_ELEMENTS)) {
				stringBuilder.append(((int)mByteArrayValue[i]) & 0xff);
				i++;
				if (i < mSize) stringBuilder.append(",");
			}
			if (i < mSize) stringBuilder.append("...");
			stringBuilder.append("]b");
			return stringBuilder.toString();
		}
		return getValueString();
	}

	@Override
	public String getTypeString() {
		return "Lang.ByteArray";
	}

	@Override
	public String getValueString() {
		return "<0x" + Integer.toHexString((Integer)mValue.getValue()) + ">";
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
	 * Get string of array's children
	 *
	 * @param depth depth to indent children of array
	 * @param printSettings settings used to determine how to print array
	 *
	 * @return string containing array's children
	 */
	@Override
	public String getChildrenString(int depth, SetCommandHelper.PrintSettingsContext printSettings) {
		StringBuilder children = new StringBuilder();
		int childIndent = depth*4;
		int detailsIndent = childIndent-2;
		String detailsFormat = "%" + detailsIndent + "s%s";
		String childFormat = "%" + childIndent + "s%s";
		int printMaxElements = mSize;

		if (!printSettings.printUnlimitedElements()) {
			int max = printSettings.getPrintElements();
			if (max < printMaxElements) {
				printMaxElements = max;
			}
		}

		children.append(String.format(detailsFormat, "",
				"size = " + mSize + "\n"));
		children.append(String.format(detailsFormat, "", "[\n"));

		if (mByteArrayValue != null) {
			int i = 0;
			while (i < printMaxElements) {
				// Each pass fills one row of up to ELEMENTS_PER_LINE values, and only the row's
				// first value carries the indent.
				for (int j = 0; (j < ELEMENTS_PER_LINE) &&
						(i < mSize) && (i < printMaxElements); j++) {
					int byteVal = ((int)mByteArrayValue[i]) & 0xff;
					i++;
					if (j == 0) {
						children.append(String.format(childFormat, "", byteVal));
					} else {
						children.append(byteVal);
					}
					if (i < mSize) children.append(",");
				}
				// A newline ends a full row or the last byte. A partial row cut short by the print
				// limit stays open.
				if ((i % ELEMENTS_PER_LINE == 0) || (i >= mSize)) {
					children.append("\n");
				}
			}
			if (i < mSize) {
				// "..." starts its own indented line after a full row and otherwise continues the
				// open row. With 25 bytes and a limit of 13, the second row holds three values and
				// then "...".
				if (i % ELEMENTS_PER_LINE == 0) {
					children.append(String.format(childFormat, "", "..."));
				} else {
					children.append("...");
				}
				children.append("\n");

			}
			children.append(String.format(detailsFormat, "", "]b"));
		}

		return children.toString();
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
		StringBuilder children = new StringBuilder();
		children.append("{");
		children.append("size: " + mSize);
		// Bytes print as one run of two-digit hex whatever shownInHex says. Bytes 10, 11 and 255
		// give "{size: 3, 0x0a0bff}", and an empty array gives "{size: 0}".
		if ((mByteArrayValue !=  null) && (mSize > 0)) {
			children.append(", 0x");
			for (int i=0; i<mSize; i++) {
				int byteVal = ((int)mByteArrayValue[i]) & 0xff;
				children.append(String.format("%02x", byteVal));
			}
		}
		children.append("}");
		return children.toString();
	}
}
