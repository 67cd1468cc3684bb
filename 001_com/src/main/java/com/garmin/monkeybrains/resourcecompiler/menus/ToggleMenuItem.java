/*
 * Builds the MonkeyC expression that constructs a WatchUi.ToggleMenuItem for one parsed item,
 * which MenuResource places inside an addItem call. The label, sublabel, symbol id, checked flag
 * and an options hash are each rendered to source text and then formatted as the five constructor
 * arguments, in that order.
 */
package com.garmin.monkeybrains.resourcecompiler.menus;

import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceParam;

import java.util.HashMap;
import java.util.List;

public class ToggleMenuItem extends MenuItem {

    public static final String TAG_ITEM = "toggle-menu-item";

    /**
     * Initial checked state, emitted as the literal true or false.
     */
    private final boolean mDefaultChecked;
    /**
     * When set, it switches the sublabel argument from a plain string to an enabled/disabled hash.
     */
    private final String mDisabledSubLabel;

    /**
     * Constructor
     */
    public ToggleMenuItem(String id, String label, String subLabel, String disabledSubLabel, String iconResource, boolean checked, List<ResourceParam> params) {
        super(id, label, subLabel, iconResource, params);
        mDefaultChecked = checked;
        mDisabledSubLabel = disabledSubLabel;
    }

    /**
     * Create a monkeyc string representing a new instance of the item.
     * @return string instantiating the menu item
     */
    @Override
    public String newInstanceString() {
        String id = ":" + mId;
        String label = Resource.getStringValue(mLabel);
        String subLabelParam;
        // Without a disabled sublabel, the argument is just the sublabel string; otherwise it
        // becomes a hash whose "enabled" and "disabled" keys hold the two strings.
        if (mDisabledSubLabel == null) {
            subLabelParam = Resource.getStringValue(mSubLabel);
        } else {
            HashMap<String, String> options = new HashMap<>();
            options.put("enabled", Resource.getStringValue(mSubLabel));
            options.put("disabled", Resource.getStringValue(mDisabledSubLabel));
            subLabelParam = Resource.optionsToMonkeyCHash(options);
        }

        String checkedValue = mDefaultChecked ? "true" : "false";

        HashMap<String, String> options = new HashMap<>();
        if (mIconResource != null) {
            String icon = mIconResource;

            // Optionally accept the drawable as just the drawable id, or the drawable's fully
            // qualified rez identifier.
            String[] split = icon.split("\\.");
            String iconRezId = String.format(
                                    "$.%sRez.Drawables.%s",
                                    Resource.getBarrelModule(icon, "Drawables"),
                                    split[split.length - 1]);
            icon = String.format("new $.Toybox.WatchUi.Bitmap({:rezId=>%s, :locX=>$.Toybox.WatchUi.LAYOUT_HALIGN_CENTER, :locY=>$.Toybox.WatchUi.LAYOUT_VALIGN_CENTER})", iconRezId);
            options.put("icon", icon);
        }

        // Extra params go into the same map as the icon, so a param named "icon" replaces the
        // generated bitmap, and a later param replaces an earlier one with the same name.
        if (mParams != null && !mParams.isEmpty()) {
            for (ResourceParam param : mParams) {
                options.put(param.getName(), param.getValue());
            }
        }

        String optionsString = Resource.optionsToMonkeyCHash(options);
        // An empty options hash is emitted as null.
        if (optionsString.isEmpty()) {
            optionsString = "null";
        }

        return String.format("new WatchUi.ToggleMenuItem(%s, %s, %s, %s, %s)",
                label, subLabelParam, id, checkedValue, optionsString);
    }
}
