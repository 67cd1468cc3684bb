package com.garmin.connectiq.common.manifest;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.monkeyc.Symbol;
import com.garmin.connectiq.common.monkeyc.XmlReader;
import com.garmin.connectiq.common.resources.ResourceModule;
import com.garmin.connectiq.common.resources.ResourceReference;

import java.util.List;

/**
 * This class represents a Connect IQ application's manifest file.
 * <br><br>
 * The following entries are required for applications:
 * <pre>
 * &lt;iq:application
 *          id="00000000-0000-0000-0000-000000000000"
 *          type="watch-app"
 *          version="1.0.0"
 *          name="@Strings.AppName"
 *          entry="MyApplication"&gt;
 * &lt;/iq:application&gt;
 * </pre>
 * <br><br>
 * The following entries are optional for application manifests:
 * <pre>
 * &lt;iq:application
 *          launcherIcon="@Drawables.LauncherIcon"&gt;
 * &lt;/iq:application&gt;
 * </pre>
 */
public class AppManifestFile extends ManifestFile {
	
    /*
     *  The folder inside a barrel where Connect IQ application launcher icons are supposed to be stored.
     */
    public static final String LAUNCHER_ICON_DRAWABLES = "Drawables.";
    /**
     * Equals "@" plus LAUNCHER_ICON_DRAWABLES. The reader tests values against it with
     * startsWith() to tell local drawables from barrel drawables.
     */
    public static final String LAUNCHER_ICON_PREFIX = "@Drawables.";

    /*
     *  The folder inside a barrel where Connect IQ application names are supposed to be stored.
     */
    public static final String APP_NAME_STRINGS = "Strings.";
    /**
     * Equals "@" plus APP_NAME_STRINGS. The reader uses it with startsWith() to tell local strings
     * from barrel strings.
     */
    public static final String APP_NAME_PREFIX = "@Strings.";

    /*
     * The XML tags and attributes in manifest files.
     */
    protected static final String TAG_APPLICATION         = "iq:application";
    /**
     * These names must match the manifest XML exactly, because the reader looks attributes up by
     * them.
     */
    protected static final String ATTR_APP_NAME           = "name";
    protected static final String ATTR_APP_TYPE           = "type";
    protected static final String ATTR_APP_ENTRY          = "entry";
    protected static final String ATTR_LAUNCHER_ICON      = "launcherIcon";
    protected static final String ATTR_AUTHENTICATION     = "supportsPostInstallAuthentication";
    protected static final String TAG_TRIAL_MODE          = "iq:trialMode";
    protected static final String TAG_UNLOCK_URL          = "iq:unlockURL";
    protected static final String ATTR_TRIAL_MODE_ENABLE  = "enable";
    protected static final String TAG_ACTIVITY_FILTER     = "iq:activityFilter";
    protected static final String TAG_ACTIVITY            = "iq:activity";
    public static final String ATTR_SPORT                 = "sport";
    public static final String ATTR_SUBSPORT              = "subsport";

    //! The regex for launcher icon that might not have the "@Drawables." prefix.
    public static final String LAUNCHER_ICON_DRAWABLES_REGEX = "(@Drawables\\.)?";
    //! The regex for app names that might not have the "@Strings." prefix.
    public static final String APP_NAME_STRINGS_REGEX = "(@Strings\\.)?";

    //! The application type for this application.
    private AppTypeManager.AppType mType;

    //! The name of the entry class for this application.
    private String mEntryClass;

    //! The reference to the application name. This comes from the "name" attribute in the "iq:application" tag.
    private ResourceReference mName;

    //! (Optional) The launcher icon for this application.
    private ResourceReference mLauncherIcon;

    //!	This field represents the attributes related to app trial. If not null, then this application supports trial mode.
    private AppTrialModeConfiguration mAppTrialConfig;

    //! (Optional) Whether this application supports post install authentication.
    private Boolean mAuthentication;
    
    //! The XML value read from the manifest for the entry.
    private XmlReader.XmlValue mEntryValue;
    
    //! The list of activity/sub sport constraints defined (valid only for data field applications).
    private List<Activity> mActivities;


    /**
     * @return The application type for this application.
     */
    public AppTypeManager.AppType getApplicationType() {
        // Null when the manifest had no type attribute, since the reader then reports an error and
        // never calls the setter.
        return mType;
    }
    
    /**
     * @param type The application type for this application.
     */
    public void setApplicationType(AppTypeManager.AppType type) {
        mType = type;
    }

    /**
     * @return The application trial related attributes or null if no such information.
     */
    public AppTrialModeConfiguration getAppTrialConfiguration() {
    	// The reader returns null when there is no trialMode tag or when its unlockURL tag is
    	// missing.
    	return mAppTrialConfig;
    }

    /**
     * Null means the application has no trial mode.
     */
    public void setAppTrialModeConfig(AppTrialModeConfiguration config) {
    	mAppTrialConfig = config;
    }

    /**
     * @return The name of the entry class for this application.  May be null if not yet parsed.
     */
    public String getEntryClass() {
        return mEntryClass;
    }

    /**
     * @param entryClass The name of the entry class for this application.
     */
    public void setEntryClass(String entryClass) {
        mEntryClass = entryClass;
    }
    
    /**
     * @param value The XML value read from the manifest for the entry.
     */
    public void setEntryValue(XmlReader.XmlValue value) {
    	// The entry attribute is the one registered for position tracking, so its XmlValue is kept
    	// next to the plain class name.
    	mEntryValue = value;
    }
    
    /**
     * @return The XML value read from the manifest for the entry.
     */
    public XmlReader.XmlValue getEntryValue() {
    	return mEntryValue;
    }

    /**
     * @return The launcher icon for this application.  May be null if the application does not have a launcher icon.
     */
    public ResourceReference getLauncherIcon() {
        return mLauncherIcon;
    }

    /**
     * @param barrel The external barrel which contains the launcher icon or NULL in case of internal drawables.
	 * @param icon The launcher icon for this application.
     */
    public void setLauncherIcon(Symbol barrel, Symbol icon) {
        // The reference is always in the DRAWABLES module; a null barrel means a drawable of this
        // application itself.
        mLauncherIcon = new ResourceReference(barrel,
        									  ResourceModule.DRAWABLES,
        									  icon);
    }

    /**
     * @param resourceReference The reference to the launcher icon for this app.
     */
    public void setLauncherIcon(ResourceReference resourceReference) {
        // Null means no launcher icon.
        mLauncherIcon = resourceReference;
    }

    /**
     * @return The reference for the application name set in this manifest.
     */
    public ResourceReference getAppName() {
        return mName;
    }

    /**
     * @param barrel The external barrel to get the string from or NULL in case of internal strings.
     * @param stringId The symbol identifying the application name for this application.
     */
    public void setAppName(Symbol barrel, Symbol stringId) {
        // The reference is always in the STRINGS module; a null barrel means a string of this
        // application itself.
        mName = new ResourceReference(barrel,
        							  ResourceModule.STRINGS,
        							  stringId);
    }

    /**
     * @param resourceReference The reference to the application name for this application.
     */
    public void setAppName(ResourceReference resourceReference) {
        mName = resourceReference;
    }

    /**
     * @return The authentication choice for this application.  May be null if not set.
     */
    public Boolean getAuthentication() {
        return mAuthentication;
    }

    /**
     * @param authentication The authentication choice for this application.
     */
    public void setAuthentication(Boolean authentication) {
        mAuthentication = authentication;
    }
    
    /**
     * Reads the activity list for this application.
     * @return The activity list for this application. This will return null if the application does not support the filtering for
     * activities.
     */
	public List<Activity> getActivities() {
		// Null when there is no activityFilter tag, when the tag has no child nodes, or when the
		// app type is not a data field. A tag holding only whitespace yields an empty list instead
		// of null.
		return mActivities;
	}

	/**
	 * Sets the activity list for this application.
	 * @param activities The activity list for this application. Set to null if the application does not support the filtering for
     * activities.
	 */
	public void setActivities(List<Activity> activities) {
		mActivities = activities;
	}
}
