/*
 * Describes a checkbox menu item, remembers whether it starts checked, and generates the Monkey C
 * constructor call for it. CheckboxMenu reads isSelectedByDefault so that at most one item is
 * checked by default.
 */
package com.garmin.monkeybrains.resourcecompiler.menus;

import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceParam;

import java.util.HashMap;
import java.util.List;

public class CheckboxMenuItem extends MenuItem {
	public final static String TAG_ITEM = "checkbox-menu-item";

	private final boolean mDefaultChecked;

	public CheckboxMenuItem(final String id, final String label, final String sublabel, final String iconResource, final boolean checked, final List<ResourceParam> params) {
		super(id, label, sublabel, iconResource, params);
		mDefaultChecked = checked;
	}

	/**
	 * Returns true if the checkbox item is checked by default.
	 * @return
	 */
	public boolean isSelectedByDefault() { return mDefaultChecked; }

	@Override
	public String newInstanceString()
	{
		final String id = ":" + mId;
		final String label = Resource.getStringValue(mLabel);
		final String subLabel = Resource.getStringValue(mSubLabel);
		final String checkedValue = mDefaultChecked ? "true" : "false";

		HashMap<String, String> options = new HashMap<>();
		String optionsString;
		String icon = mIconResource;

		if (icon != null) {
			final String[] split = icon.split("\\.");
			// Only the text after the last dot names the drawable, so an icon of
			// Rez.Drawables.check keeps check. The module prefix comes from getBarrelModule.
			final String iconRezId = String.format("$.%sRez.Drawables.%s", Resource.getBarrelModule(icon, "Drawables"), split[split.length-1]);
			icon = String.format("new $.Toybox.WatchUi.Bitmap({:rezId=>%s, :locX=>$.Toybox.WatchUi.LAYOUT_HALIGN_CENTER, :locY=>$.Toybox.WatchUi.LAYOUT_VALIGN_CENTER})", iconRezId);
			options.put("icon", icon);
		}

		// Params are put in after the icon, so a param named icon replaces the generated Bitmap.
		if (mParams != null && !mParams.isEmpty()) {
			for (ResourceParam param : mParams) {
				options.put(param.getName(), param.getValue());
			}
		}

		optionsString = Resource.optionsToMonkeyCHash(options);
		if (optionsString.isEmpty()) {
			optionsString = "null";
		}

		// The label, sublabel, symbol id and checked flag are positional arguments. Everything
		// else goes in the options hash, or null when that hash is empty.
		return String.format("new WatchUi.CheckboxMenuItem(%s, %s, %s, %s, %s)", label, subLabel, id, checkedValue, optionsString);
	}
}
