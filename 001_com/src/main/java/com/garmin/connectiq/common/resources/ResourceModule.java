/*
 * Names the fixed set of resource groups; each constant carries the module name that
 * ResourceReference writes into its formatted references.
 */
package com.garmin.connectiq.common.resources;

public enum ResourceModule
{
	DRAWABLES("Drawables"),
	FONTS("Fonts"),
	JSON_DATA("JsonData"),
	LAYOUTS("Layouts"),
	MENUS("Menus"),
	PROPERTIES("Properties"),
	STRINGS("Strings");

	private final String mModuleName;

	ResourceModule(String moduleName) {
		mModuleName = moduleName;
	}

	public String getModuleName() { return mModuleName; }
}
