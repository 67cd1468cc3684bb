package com.garmin.connectiq.common.manifest;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.monkeyc.Symbol;
import com.garmin.connectiq.common.monkeyc.XmlReader;
import com.garmin.connectiq.common.resources.ResourceModule;
import com.garmin.connectiq.common.resources.ResourceReference;

/**
 * Holds the application data of an app manifest. AppManifestReader fills it, and AppManifestWriter
 * turns it back into iq:application XML.
 */
public class AppManifestFile extends com.garmin.connectiq.common.manifest.ManifestFile {
    public static final String LAUNCHER_ICON_DRAWABLES = "Drawables.";
    public static final String LAUNCHER_ICON_PREFIX = "@" + LAUNCHER_ICON_DRAWABLES;
    public static final String APP_NAME_STRINGS = "Strings.";
    public static final String APP_NAME_PREFIX = "@" + APP_NAME_STRINGS;

    protected static final String TAG_APPLICATION = "iq:application";
    protected static final String ATTR_APP_NAME = "name";

    protected static final String ATTR_APP_TYPE = "type";
    protected static final String ATTR_APP_ENTRY = "entry"; // name of the class
    protected static final String ATTR_LAUNCHER_ICON = "launcherIcon";
    protected static final String ATTR_AUTHENTICATION = "supportsPostInstallAuthentication";
    protected static final String TAG_TRIAL_MODE = "iq:trialMode";
    protected static final String TAG_UNLOCK_URL = "iq:unlockURL";
    protected static final String ATTR_TRIAL_MODE_ENABLE = "enable";

    /**
     * The prefix group is optional, so a bare identifier also matches. The reader adds one
     * barrel-qualified prefix for each dependent barrel.
     */
    public static final String LAUNCHER_ICON_DRAWABLES_REGEX = "(@Drawables\\.)?";
    public static final String APP_NAME_STRINGS_REGEX = "(@Strings\\.)?";

    private AppTypeManager.AppType mType;
    private String mEntryClass;
    private ResourceReference mName;
    private ResourceReference mLauncherIcon;
    private AppTrialModeConfiguration mAppTrialConfig;

    /**
     * A boxed Boolean, so null means the attribute was absent. The writer omits the attribute in
     * that case.
     */
    private Boolean mAuthentication;
    /**
     * Holds the XmlReader value of the entry attribute next to the plain class name in
     * mEntryClass.
     */
    private XmlReader.XmlValue mEntryValue;

    /**
     * @return the type
     */
    public AppTypeManager.AppType getApplicationType() {
        return mType;
    }

    /**
     * @param type the type to set
     */
    public void setApplicationType(AppTypeManager.AppType type) {
        mType = type;
    }

    /**
     * @return the trial mode configuration
     */
    public AppTrialModeConfiguration getAppTrialConfiguration() {
        return mAppTrialConfig;
    }

    /**
     * @param config the trial mode configuration to set
     */
    public void setAppTrialModeConfig(AppTrialModeConfiguration config) {
        mAppTrialConfig = config;
    }

    /**
     * @return the entry class
     */
    public String getEntryClass() {
        return mEntryClass;
    }

    /**
     * @param entryClass the entry class to set
     */
    public void setEntryClass(String entryClass) {
        mEntryClass = entryClass;
    }

    /**
     * @param value the entry value to set
     */
    public void setEntryValue(XmlReader.XmlValue value) {
        mEntryValue = value;
    }

    /**
     * @return the entry value
     */
    public XmlReader.XmlValue getEntryValue() {
        return mEntryValue;
    }

    /**
     * @return the launcherIcon reference
     */
    public ResourceReference getLauncherIcon() {
        return mLauncherIcon;
    }

    /**
     * @param barrel the optional barrel symbol
     * @param icon the required launcherIcon symbol
     */
    public void setLauncherIcon(Symbol barrel, Symbol icon) {
        // barrel is null for a drawable in the app's own resources. Otherwise it names the barrel
        // that provides the resource.
        mLauncherIcon = new ResourceReference(barrel, ResourceModule.DRAWABLES, icon);
    }

    /**
     * @param resourceReference the app launch icon resource to set
     */
    public void setLauncherIcon(ResourceReference resourceReference) {
        mLauncherIcon = resourceReference;
    }

    /**
     * @return the app name reference
     */
    public ResourceReference getAppName() {
        return mName;
    }

    /**
     * @param barrel the optional barrel symbol
     * @param stringId the string ResourceReference
     */
    public void setAppName(Symbol barrel, Symbol stringId) {
        // barrel is null for a string in the app's own resources. Otherwise it names the barrel
        // that provides the resource.
        mName = new ResourceReference(barrel, ResourceModule.STRINGS, stringId);
    }

    /**
     * @param resourceReference the app name resource to set
     */
    public void setAppName(ResourceReference resourceReference) {
        mName = resourceReference;
    }
    
    /**
     * @return the value of the supportsPostInstallAuthentication attribute
     */
    public Boolean getAuthentication() {
    	return mAuthentication;
    }
    
    /**
     * @param authentication the supportsPostInstallAuthentication value to set
     */
    public void setAuthentication(Boolean authentication) {
    	mAuthentication = authentication;
    }
}
