/*
 * Describes a plain menu item and generates the Monkey C expression that constructs it. Subclasses
 * reuse the stored fields and override newInstanceString. validateAndSanitizeAlignmentParam
 * rewrites an alignment param with the value the context validates against the accepted pattern.
 */
package com.garmin.monkeybrains.resourcecompiler.menus;

import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.ResourceParam;

import java.util.HashMap;
import java.util.List;

public class MenuItem {

	public final static String TAG_ITEM = "menu-item";

	public final static String PARAM_ALIGNMENT = "alignment";

	/**
	 * Matches MENU_ITEM_LABEL_ALIGN_ names with an optional Ui, WatchUi, Toybox.WatchUi or
	 * $.Toybox.WatchUi prefix.
	 */
	public final static String[] ALIGNMENT_REGEXS = {
		"(((\\$\\.)?Toybox\\.)?Watch)?Ui\\.MenuItem\\.MENU_ITEM_LABEL_ALIGN_\\w+"
	};
	public final static String[] ALIGNMENT_FORMATS = {
		"Toybox.WatchUi.MenuItem.MENU_ITEM_LABEL_ALIGN_<alignment id>",
		"WatchUi.MenuItem.MENU_ITEM_LABEL_ALIGN_<alignment id>",
		"Ui.MenuItem.MENU_ITEM_LABEL_ALIGN_<alignment id>"
	};

	protected final String mId;

	protected final String mLabel;

	protected final String mSubLabel;

	protected final String mIconResource;

	protected final List<ResourceParam> mParams;

	public MenuItem(final String id, final String label, final String subLabel, final String iconResource, final List<ResourceParam> params) {
		mId = id;
		mLabel = label;
		mSubLabel = subLabel;
		mIconResource = iconResource;
		mParams = params;
	}

	public String getId() { return mId; }

	public String getLabel() { return mLabel; }

	public String getSubLabel() { return mSubLabel; }

	public String newInstanceString()
	{
		String id = ":" + mId;
		String label = Resource.getStringValue(mLabel);
		String subLabel = Resource.getStringValue(mSubLabel);

		HashMap<String, String> options = new HashMap<>();
		String optionsString;

		if (mIconResource != null) {
			// Create a Bitmap instance from the resource id
			final String icon = mIconResource;
			final String[] split = icon.split("\\.");
			// An icon of Rez.Drawables.arrow keeps only arrow, the part after the last dot. It is
			// wrapped in a centered Bitmap under the module that getBarrelModule returns.
			final String iconRezId = String.format("$.%sRez.Drawables.%s", Resource.getBarrelModule(icon, "Drawables"), split[split.length-1]);
			final String iconInstance = String.format("new $.Toybox.WatchUi.Bitmap({:rezId=>%s, :locX=>$.Toybox.WatchUi.LAYOUT_HALIGN_CENTER, :locY=>$.Toybox.WatchUi.LAYOUT_VALIGN_CENTER})", iconRezId);
			options.put("icon", iconInstance);
		}
		// Params go in after the icon, so a param named icon overrides the generated Bitmap.
		if (mParams != null && !mParams.isEmpty()) {
			for (ResourceParam param : mParams) {
				options.put(param.getName(), param.getValue());
			}
		}

		optionsString = Resource.optionsToMonkeyCHash(options);
		// An empty hash string is replaced by the literal null, so the call keeps four arguments.
		if (optionsString.isEmpty()) {
			optionsString = "null";
		}

		return String.format("new WatchUi.MenuItem(%s, %s, %s, %s)", label, subLabel, id, optionsString);
	}

	public static boolean validateAndSanitizeAlignmentParam(ResourceCompilerContext context, List<ResourceParam> params) {
		for (int p = 0; p < params.size(); p++) {
			ResourceParam param = params.get(p);
			String name = param.getName();
			if (name.equals(PARAM_ALIGNMENT)) {
				// The position is set so that any message from validation points at this param's
				// element. It is cleared afterwards.
				context.setPosition(param.getElement());
				String finalValue = context.validateResourceParam(ResourceCompilerContext.ValidationType.ERROR, PARAM_ALIGNMENT, param.getRawValue(), ALIGNMENT_REGEXS, ALIGNMENT_FORMATS);
				params.set(p, new ResourceParam(context, name, finalValue, param.getElement()));

				context.clearPosition();

				// Only the first param named alignment is validated and replaced in place in the
				// caller's list. The method returns true on both paths.
				return true;
			}
		}
		return true;
	}
}
