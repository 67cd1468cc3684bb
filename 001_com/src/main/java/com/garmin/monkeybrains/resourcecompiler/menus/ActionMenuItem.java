/*
 * Generates the Monkey C expression that constructs an action menu item from its id, label and
 * extra params.
 */
package com.garmin.monkeybrains.resourcecompiler.menus;

import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceParam;

import java.util.HashMap;
import java.util.List;

public class ActionMenuItem extends MenuItem {
    public final static String TAG_ITEM = "action-menu-item";
    public final static String API_SYMBOL = "ActionMenuItem";

    public ActionMenuItem(String id, String label, List<ResourceParam> params) {
        super(id, label, null, null, params);
    }

    @Override
    public String newInstanceString() {
        String id = ":" + mId;

        HashMap<String, String> options = new HashMap<>();
        String label = Resource.getStringValue(mLabel);
        // The label goes into the options hash rather than being a positional argument. Params are
        // added afterwards, so a param named label replaces it.
        options.put("label", label);
        if (mParams != null && !mParams.isEmpty()) {
            for (ResourceParam param : mParams) {
                options.put(param.getName(), param.getValue());
            }
        }

        String optionsString = Resource.optionsToMonkeyCHash(options);
        // For id save this yields new WatchUi.ActionMenuItem(<options hash>, :save).
        return String.format("new WatchUi.%s(%s, %s)", API_SYMBOL, optionsString, id);
    }
}
