/*
 * Wraps a parsed SettingGroup as a SETTING_GROUP compiler Resource whose id is the group id, and
 * keeps the SettingResource list given for its settings; the two-argument constructor passes a
 * null barrel.
 */
package com.garmin.monkeybrains.resourcecompiler.settings;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.monkeybrains.resourcecompiler.Resource;

import java.util.List;

public class SettingGroupResource extends Resource {

    public SettingGroupResource(SettingGroup settingGroup, List<SettingResource> settingResources, String barrel) {
        super(ResourceType.SETTING_GROUP, settingGroup.getGroupId(), barrel);
        mSettingResources = settingResources;
        mSettingGroup = settingGroup;
    }

    public SettingGroupResource(SettingGroup settingGroup, List<SettingResource> settingResources) {
       this(settingGroup, settingResources, null);
    }

    public SettingGroup getSettingGroup() {
        return mSettingGroup;
    }

    public List<SettingResource> getResources() {
        return mSettingResources;
    }

    private final List<SettingResource> mSettingResources;
    private final SettingGroup mSettingGroup;
}
