/*
 * Wraps a parsed Layout in a LayoutResource that uses the layout's id.
 */
package com.garmin.monkeybrains.resourcecompiler;

import com.garmin.monkeybrains.resourcecompiler.drawables.Layout;

public class LayoutProcessor {

	public Resource processLayout(Layout aLayout) {
		return new LayoutResource(aLayout);
	}
}
