/*
 * Emits a layout as a Monkey C function named by its id that takes a device context. The function
 * first runs each drawable's preDraw code, then returns an array of their draw expressions
 * separated by commas. An empty layout gives a function with an empty body.
 */
package com.garmin.monkeybrains.resourcecompiler;

import com.garmin.monkeybrains.resourcecompiler.drawables.Drawable;
import com.garmin.monkeybrains.resourcecompiler.drawables.Layout;

public class LayoutResource extends Resource {

	private Layout mLayout;

	public LayoutResource(Layout aLayout) {
		super(Resource.Type.LAYOUT, aLayout.getId(), null);
		mLayout = aLayout;
	}
	
	public Layout getLayout() {
		return mLayout;
	}

	@Override
	public void toRezEntry(StringBuilder sb) {

		sb.append("	using Toybox.WatchUi as Ui;\n");
		sb.append("	using Toybox.Graphics as Gfx;\n\n");
		sb.append("	//! Draw the layout\n");
		sb.append("	//! param The context\n");
		sb.append("	function " + mId + "(dc) {\n");

		if (!mLayout.getDrawables().isEmpty()) {

			for (int i = 0; i < mLayout.getDrawables().size(); i++) {
				// Every entry must be a Drawable or the cast fails.
				sb.append(((Drawable) mLayout.getDrawables().get(i)).preDraw());
			}

			sb.append("		return [\n");

			sb.append(((Drawable) mLayout.getDrawables().get(0)).draw());

			for (int i = 1; i < mLayout.getDrawables().size(); i++) {
				sb.append(", " + ((Drawable) mLayout.getDrawables().get(i)).draw());
			}

			sb.append("\n		];\n");

		}
		
		sb.append("	}\n");

	}

}
