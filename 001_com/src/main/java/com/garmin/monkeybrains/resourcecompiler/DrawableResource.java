/*
 * Turns a drawable whose root is a DrawableList into Monkey C source: a Ui.Drawable subclass named
 * by the resource id, with one field per Bitmap child loaded in initialize, and a draw method that
 * hands the full device-context area to drawComplex. The body of drawComplex comes from the list's
 * own draw, which is given the parameter names as strings so its output refers to the generated
 * variables.
 */
package com.garmin.monkeybrains.resourcecompiler;

import com.garmin.monkeybrains.resourcecompiler.drawables.BasicDrawable;
import com.garmin.monkeybrains.resourcecompiler.drawables.Bitmap;
import com.garmin.monkeybrains.resourcecompiler.drawables.DrawableList;
import com.garmin.monkeybrains.resourcecompiler.drawables.IBasicDrawable;

import java.util.ArrayList;
import java.util.List;

public class DrawableResource extends Resource {

	private BasicDrawable mDrawable;

	public DrawableResource(String aId, BasicDrawable aDrawable) {
		// No binary payload is passed; the output comes from toRezEntry instead.
		super(Resource.Type.DRAWABLE, aId, null);
		mDrawable = aDrawable;
	}

	public BasicDrawable getDrawable() {
		return mDrawable;
	}

	@Override
	public void toRezEntry(StringBuilder sb) {
		
		// Any other drawable type appends nothing.
		if (mDrawable instanceof DrawableList) {	
			
			// Gather up the list of bitmap images
			List<Bitmap> bitmaps = new  ArrayList<Bitmap>();
			for (IBasicDrawable drawable : ((DrawableList)mDrawable).getDrawables()) {
				// Non-bitmap children get no field, but the list's draw call still emits them.
				if (drawable instanceof Bitmap) {
					bitmaps.add((Bitmap)drawable);
				}
			}
						
			// Write the Monkey C drawable class.
			
			sb.append("	using Toybox.Graphics as Gfx;\n");
			sb.append("	using Toybox.WatchUi as Ui;\n\n");
			sb.append("	class " + mId + " extends Ui.Drawable {\n\n");
			
			if (!bitmaps.isEmpty()) {
				// Bitmaps a and b give "var image_a, image_b;".
				sb.append("		var image_" + bitmaps.get(0).getId());
				for (int i=1; i < bitmaps.size(); i++) {
					sb.append(", image_" + bitmaps.get(i).getId());
				}
				sb.append(";\n\n");
			}
			
			sb.append("		function initialize() {\n");
			for (Bitmap bitmap : bitmaps) {
				sb.append("			image_" + bitmap.getId() + " = Ui.loadResource(Rez.Drawables." + bitmap.getId() + ");\n");
			}
			sb.append("		}\n\n");
			
			sb.append("		function draw(dc) {\n");
			sb.append("			var pX = 0;\n");
			sb.append("			var pY = 0;\n");
			sb.append("			var pWidth = dc.getWidth();\n");
			sb.append("			var pHeight = dc.getHeight();\n");
			sb.append("			drawComplex(dc, pX, pY, pWidth, pHeight);\n");
			sb.append("		}\n\n");
			
			sb.append("		function drawComplex(dc, pX, pY, pWidth, pHeight) {\n");
			mDrawable.draw(sb, "pX", "pY", "pWidth", "pHeight");
			sb.append("		}\n\n");
			
			sb.append("	}\n\n");

		}
		
	}

}
