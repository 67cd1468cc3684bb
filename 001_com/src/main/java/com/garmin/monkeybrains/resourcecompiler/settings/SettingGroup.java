/*
 * Builds a group of settings from a `group` element. It requires an id, turns the optional title
 * and description into string ids through Setting.processString, and strips the `@Properties.`
 * prefix from enableIfTrue the same way Setting treats propertyKey. It then parses `setting`
 * elements as top-level settings and rejects a group that ends up with none.
 */
package com.garmin.monkeybrains.resourcecompiler.settings;

import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SettingGroup {
    public static final String TAG_SETTING_GROUP = "group";
    public static final String ATTR_SETTING_GROUP_ID = "id";
    public static final String ATTR_SETTING_GROUP_TITLE = "title";
    public static final String ATTR_SETTING_GROUP_DESCRIPTION = "description";
    public static final String ATTR_SETTING_GROUP_ENABLE_IF_TRUE = "enableIfTrue";

    public SettingGroup(ResourceCompilerContext context, Element group, Map<String, String> stringsMap)
        throws SettingException {
        if (!group.hasAttribute(ATTR_SETTING_GROUP_ID)) {
            throw new SettingException("Group entries must have a group id.");
        }
        mGroupId = group.getAttribute(ATTR_SETTING_GROUP_ID);

        if (group.hasAttribute(ATTR_SETTING_GROUP_TITLE)) {
            mTitleRezId = Setting.processString(context, group, ATTR_SETTING_GROUP_TITLE, stringsMap);
        }
        else {
            mTitleRezId = null;
        }

        if (group.hasAttribute(ATTR_SETTING_GROUP_DESCRIPTION)) {
            mDescriptionRezId = Setting.processString(context, group, ATTR_SETTING_GROUP_DESCRIPTION, stringsMap);
        }
        else {
            mDescriptionRezId = null;
        }

        if (group.hasAttribute(ATTR_SETTING_GROUP_ENABLE_IF_TRUE)) {
            String propertyKey = group.getAttribute(ATTR_SETTING_GROUP_ENABLE_IF_TRUE);

            // "@Properties.flag" is stored as "flag"; a value without the prefix is kept whole and
            // only draws a warning.
            if (!propertyKey.startsWith("@Properties.")) {
                context.warning("The enableIfTrue value '" + propertyKey + "' should be '@Properties." + propertyKey + "'.");
            } else {
                propertyKey = propertyKey.substring(12);
            }

            mEnableIfTrueKey = propertyKey;
        }
        else {
            mEnableIfTrueKey = null;
        }

        mSettings = new ArrayList<Setting>();
        // getElementsByTagName returns every descendant `setting` element in document order, not
        // just direct children, and each one is built with a null parent, so each must have its
        // own propertyKey.
        NodeList groupSettings = group.getElementsByTagName(Setting.TAG_SETTING);
        for (int j = 0; j < groupSettings.getLength(); j++) {
            Element setting = (Element)groupSettings.item(j);
            context.setPosition(setting);

            Setting newSetting = new Setting(context, null, setting, stringsMap);
            mSettings.add(newSetting);

            context.clearPosition();
        }

        // The check runs after the loop, so an error thrown by a single setting is reported first.
        if (mSettings.isEmpty()) {
            throw new SettingException("Group entries must be provided for setting groups.");
        }
    }

    public String getGroupId() {
        return mGroupId;
    }
    public String getTitleRezId() {
        return mTitleRezId;
    }
    public String getDescriptionRezId() {
        return mDescriptionRezId;
    }
    public String getEnableIfTrueKey() {
        return mEnableIfTrueKey;
    }
    public List<Setting> getSettings() {
        return mSettings;
    }

    private final String mGroupId;
    private final String mTitleRezId;
    private final String mDescriptionRezId;
    private final String mEnableIfTrueKey;
    private final List<Setting> mSettings;
}
