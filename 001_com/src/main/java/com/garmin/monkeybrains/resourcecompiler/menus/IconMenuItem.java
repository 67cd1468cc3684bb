/*
 * Generates the Monkey C call that constructs an icon menu item. The icon is a positional argument
 * here, not an option.
 */
package com.garmin.monkeybrains.resourcecompiler.menus;

import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceParam;

import java.util.HashMap;
import java.util.List;

public class IconMenuItem extends MenuItem {
	public final static String TAG_ITEM = "icon-menu-item";

	public IconMenuItem(final String id, final String label, final String sublabel, final String iconResource, final List<ResourceParam> params) {
		super(id, label, sublabel, iconResource, params);
	}

	@Override
	public String newInstanceString()
	{
		final String id = ":" + mId;
		final String label = Resource.getStringValue(mLabel);
		final String subLabel = Resource.getStringValue(mSubLabel);

		// Create a Bitmap instance from the resource id
		String icon = mIconResource;
		if (icon != null) {
			final String[] split = icon.split("\\.");
			// As in MenuItem, only the last dot-separated part of the icon name is kept as the
			// drawable name.
			final String iconRezId = String.format("$.%sRez.Drawables.%s", Resource.getBarrelModule(icon, "Drawables"), split[split.length-1]);
			icon = String.format("new $.Toybox.WatchUi.Bitmap({:rezId=>%s, :locX=>$.Toybox.WatchUi.LAYOUT_HALIGN_CENTER, :locY=>$.Toybox.WatchUi.LAYOUT_VALIGN_CENTER})", iconRezId);
		}
		else {
			// Without an icon resource, the literal null is passed in the icon position.
			icon = "null";
		}

		// Merge all params into a hash
		HashMap<String, String> options = null;
		// The options map stays null unless there are params. The icon never enters this map, so a
		// param named icon does not replace it.
		if (mParams != null && !mParams.isEmpty()) {
			options = new HashMap<>();
			for (ResourceParam param : mParams) {
				options.put(param.getName(), param.getValue());
			}
		}

		String optionsString = Resource.optionsToMonkeyCHash(options);
		// An empty hash string becomes null, so the generated call still has five arguments.
		if (optionsString.isEmpty()) {
			optionsString = "null";
		}

		return String.format("new WatchUi.IconMenuItem(%s, %s, %s, %s, %s)", label, subLabel, id, icon, optionsString);
	}
}
