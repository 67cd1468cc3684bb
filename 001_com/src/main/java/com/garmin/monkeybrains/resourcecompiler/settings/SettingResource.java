package com.garmin.monkeybrains.resourcecompiler.settings;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.monkeybrains.resourcecompiler.Resource;

/**
 * Represents a Setting as defined on the resources element.
 */
public class SettingResource extends Resource {

    /** The {@link Setting} this resource represents. */
    private final Setting mSetting;

    /**
     * Create a new instance.
     * 
     * @param setting The {@link Setting} this resource contains.
     */
    public SettingResource(Setting setting) {
        // Without a barrel specifier, the setting belongs to the app itself.
        this(setting, null);
    }
    
    /**
     * Create a new instance with a barrel specifier.
     * 
     * @param setting The {@link Setting} this resource contains.
     * @param barrel The barrel specifier of a setting defined in a barrel.
     */
    public SettingResource(Setting setting, String barrel) {
        // The resource id is the property key, so a setting is found by the property it
        // configures, not by an id of its own.
        super(ResourceType.SETTING, setting.getPropertyKey(), barrel);
        mSetting = setting;
    }
    
    /**
     * @return The {@link Setting} contained in this resource.
     */
    public Setting getSetting() {
        return mSetting;
    }
}
