/*
 * Contract for drawables that emit drawing code into a parent area given as x, y, width and height
 * expressions.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables;

import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;

public interface IBasicDrawable {

	public void draw(MonkeyCWriter writer, String pX, String pY, String pWidth, String pHeight);
	public void determineSizeAndOrigin(String pX, String pY, String pWidth, String pHeight);
}
