package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.SetCommandHelper;
import com.garmin.monkeybrains.monkeydodo.variables.ShadowVariable;
import com.garmin.monkeybrains.monkeydodo.variables.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Represent a BitmapResource
 */
public class BitmapResourceValue extends Value {
	/**
	 * height of bitmap resource
	 */
	private final int mHeight;

	/**
	 * width of bitmap resource
	 */
	private final int mWidth;

	/**
	 * bits per pixel of bitmap resource
	 */
	private final int mBpp;

	/**
	 * list of bitmap resource children
	 */
	private final List<Variable> mChildren;

	/**
	 * create a BitmapResourceValue
	 *
	 * @param value monkeyCValue with bitmap resource's memory address
	 * @param height bitmap resource's height
	 * @param width bitmap resource's width
	 * @param bpp bitmap resource's bpp
	 */
	public BitmapResourceValue(MonkeyCValue value, int width, int height, int bpp) {
		// Arguments arrive as (width, height), the reverse of the javadoc's order, so callers must
		// pass width first.
		super(value);

		mHeight = height;
		mWidth = width;
		mBpp = bpp;

		// Children are fixed INT snapshots of the fields, kept in the same order getChildrenString
		// prints.
		mChildren = new ArrayList<Variable>();
		mChildren.add(new ShadowVariable(new MonkeyCVariable("height",
			new MonkeyCValue(MonkeyCValue.Type.INT, mHeight))));
		mChildren.add(new ShadowVariable(new MonkeyCVariable("width",
			new MonkeyCValue(MonkeyCValue.Type.INT, mWidth))));
		mChildren.add(new ShadowVariable(new MonkeyCVariable("bpp",
			new MonkeyCValue(MonkeyCValue.Type.INT, mBpp))));
	}

	public List<Variable> getChildren() {
		return mChildren;
	}

	@Override
	public String getTypeString() {
		return "WatchUi.BitmapResource";
	}

	@Override
	public String getValueString() {
		// The payload must be an Integer address. An address of 4096 prints "<0x1000>".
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
	 * Get string of bitmap resource's height, width, etc. values
	 *
	 * @param depth depth to indent children of bitmap resource
	 * @param printSettings settings used to determine how to print bitmap resource
	 *
	 * @return string containing bitmap resource's height, width, etc. values
	 */
	@Override
	public String getChildrenString(int depth, SetCommandHelper.PrintSettingsContext printSettings) {
		StringBuilder children = new StringBuilder();
		// Fields sit two columns left of the child indent, so depth 2 gives 6 spaces.
		int indent = (depth*4)-2;
		String format = "%" + indent + "s%s = %s%n";

		children.append(String.format(format, "", "height", mHeight));
		children.append(String.format(format, "", "width", mWidth));
		children.append(String.format(format, "", "bpp", mBpp));

		return children.toString();
	}
}
