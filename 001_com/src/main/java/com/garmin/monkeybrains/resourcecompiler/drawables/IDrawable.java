/*
 * Contract for layout children: emit instance-creation code and report their resources as a string
 * map.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables;

import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;

import java.util.Map;

public interface IDrawable {

	public void newInstance(MonkeyCWriter writer);

	public void preNewInstance(MonkeyCWriter writer);

	public Map<String, String> getResources();
}
