/*
 * Turns a basic drawable into a resource by casting it to the concrete drawable type and pairing
 * it with its id; the class holds no state.
 */
package com.garmin.monkeybrains.resourcecompiler;

import com.garmin.monkeybrains.resourcecompiler.drawables.BasicDrawable;
import com.garmin.monkeybrains.resourcecompiler.drawables.IBasicDrawable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Simple stand-in worker class for the resource compiler for 'basic drawables'.
 */
public class DrawableProcessor {
	public DrawableProcessor() {
	}

	public Resource processDrawable(IBasicDrawable drawable) throws UnsupportedEncodingException, IOException, Exception
	{
		// Any IBasicDrawable that is not a BasicDrawable fails here with ClassCastException.
		return new DrawableResource(((BasicDrawable)drawable).getId(), (BasicDrawable)drawable);
	}
}
