package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.SetCommandHelper;
import com.garmin.monkeybrains.monkeydodo.variables.ShadowVariable;
import com.garmin.monkeybrains.monkeydodo.variables.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Represent an AnimationResource
 */
public class AnimationResourceValue extends Value {
	/**
	 * height of animation resource
	 */
	private final int mHeight;

	/**
	 * width of animation resource
	 */
	private final int mWidth;

	/**
	 * bits per pixel of animation resource
	 */
	private final int mBpp;

	/**
	 * ms per frame of animation resource
	 */
	private final int mMsPerFrame;

	/**
	 * number of frames of animation resource
	 */
	private final int mFrameCount;

	/**
	 * list of animation resource children
	 */
	private final List<Variable> mChildren;

	/**
	 * create an AnimationResourceValue
	 *
	 * @param value monkeyCValue with animation resource's memory address
	 * @param height animation resource's height
	 * @param width animation resource's width
	 * @param bpp animation resource's bpp
	 * @param frameCount animation resource's frame count
	 * @param msPerFrame animation resource's ms per frame
	 */
	public AnimationResourceValue(MonkeyCValue value, int width, int height, int bpp, int frameCount, int msPerFrame) {
		// Arguments arrive as (width, height), the reverse of the javadoc's order, so callers must
		// pass width first.
		super(value);

		mHeight = height;
		mWidth = width;
		mBpp = bpp;
		mFrameCount = frameCount;
		mMsPerFrame = msPerFrame;

		// Children are fixed snapshots wrapped as ShadowVariables, built from the ints passed in
		// and kept in the same order getChildrenString prints.
		mChildren = new ArrayList<Variable>();
		mChildren.add(new ShadowVariable(new MonkeyCVariable("height",
			new MonkeyCValue(MonkeyCValue.Type.INT, mHeight))));
		mChildren.add(new ShadowVariable(new MonkeyCVariable("width",
			new MonkeyCValue(MonkeyCValue.Type.INT, mWidth))));
		mChildren.add(new ShadowVariable(new MonkeyCVariable("bpp",
			new MonkeyCValue(MonkeyCValue.Type.INT, mBpp))));
		mChildren.add(new ShadowVariable(new MonkeyCVariable("frame count",
			new MonkeyCValue(MonkeyCValue.Type.INT, mFrameCount))));
		mChildren.add(new ShadowVariable(new MonkeyCVariable("ms per frame",
			new MonkeyCValue(MonkeyCValue.Type.INT, mMsPerFrame))));
	}

	public List<Variable> getChildren() {
		return mChildren;
	}

	@Override
	public String getTypeString() {
		return "WatchUi.AnimationResource";
	}

	@Override
	public String getValueString() {
		// The payload must be an Integer address. Integer.toHexString gives unsigned hex, so 4096
		// prints "<0x1000>" and a negative value prints as eight hex digits.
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
	 * Get string of animation resource's height, width, etc. values
	 *
	 * @param depth depth to indent children of animation resource
	 * @param printSettings settings used to determine how to print animation resource
	 *
	 * @return string containing animation resource's height, width, etc. values
	 */
	@Override
	public String getChildrenString(int depth, SetCommandHelper.PrintSettingsContext printSettings) {
		StringBuilder children = new StringBuilder();
		// Fields sit two columns left of the child indent: depth 1 gives 2 spaces and depth 3
		// gives 10.
		int indent = (depth*4)-2;
		String format = "%" + indent + "s%s = %s%n";

		children.append(String.format(format, "", "height", mHeight));
		children.append(String.format(format, "", "width", mWidth));
		children.append(String.format(format, "", "bpp", mBpp));
		children.append(String.format(format, "", "frame count", mFrameCount));
		children.append(String.format(format, "", "ms per frame", mMsPerFrame));

		return children.toString();
	}
}
