/*
 * Holds the parsed content of an XML manifest as mutable fields behind getters and setters; the
 * class is abstract, so a concrete subclass is needed to use it. Devices are kept as a map from
 * device id to product lists, but both device setters leave each list empty, so only the ids carry
 * data here. Permissions are stored as id strings and become permission objects only on request,
 * through a PermissionManager. equals and hashCode cover the same eight fields, and a static block
 * fills LANGUAGE_MAP when the class loads.
 */
package com.garmin.connectiq.common.manifest;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ManifestFile
 *
 * Represents an XML manifest file. 
 * 
 */
public abstract class ManifestFile
{
    private int mManifestVersion;
    private String mId;
    private ConnectIQVersion mMinSdkVersion;
    private List<String> mPermissionIds;
    /**
     * Keyed by device id; the value lists stay empty because setDeviceIds and setDevices add no
     * products, and a repeated id collapses into one key.
     */
    private Map<String, List<Product>> mDevices;
    private List<String> mSupportedLanguages;
    private List<BarrelInfo> mBarrelDependencies;
    /**
     * Set through setVersion, which caps its text form at 20 characters.
     */
    private Version mVersion;
    
    /**
     * Defaults to false and only setUseMinApiLevel changes it; equals and hashCode ignore it, so
     * two manifests differing only here compare equal.
     */
    private boolean mUseMinApiLevel = false;
    
    public static int CURRENT_MANIFEST_VERSION = 3;
    public static int MIN_BARREL_MANIFEST_VERSION = 3;
    public static String MANIFEST_ENCODING = "UTF-8";
    /**
     * Maps three-letter language codes such as "eng" to display names; filled once by the static
     * block at the end of the class and not changed anywhere else in this class.
     */
    public static HashMap<String, String> LANGUAGE_MAP = new HashMap<String, String>();

    /**
     * Returned by the no-argument getMinSdkVersion when no minimum version has been set.
     */
    public static final ConnectIQVersion DEFAULT_MIN_SDK_VERSION
            = new ConnectIQVersion(1, 2, 1);

    /**
     * As a whole-string pattern it accepts a letter followed by any number of letters, digits or
     * underscores: "app_1" matches, "1app" does not.
     */
    public static final String IDENTIFIER_REGEX = "([a-zA-Z]){1}(\\w)*";

    /**
     * ManifestReader.validateAppPermissions compares against this label so that this permission on
     * a widget app yields only a warning instead of an error.
     */
    public static final String PERMISSION_COMPLICATION_PUBLISHER = "ComplicationPublisher";

    public static final String PERMISSION_COMPLICATION_SUBSCRIBER = "ComplicationSubscriber";

    // These are the value in the XML manifest which represent each tag
    protected static final String TAG_MANIFEST                  = "iq:manifest";
    /**
     * The manifest version, app version and barrel version attributes all use the name "version";
     * which one is meant depends on the element it is read from.
     */
    protected static final String ATTR_MANIFEST_VERSION         = "version";
    protected static final String ATTR_IQ_NAMESPACE             = "xmlns:iq";
    protected static final String NAMESPACE_VALUE               = "http://www.garmin.com/xml/connectiq";
    
    protected static final String ATTR_APP_ID                   = "id";
    protected static final String ATTR_MIN_SDK_VERSION           = "minSdkVersion";
    /**
     * Alternative to minSdkVersion; ManifestReader reads it only when minSdkVersion is absent.
     */
    protected static final String ATTR_MIN_API_VERSION           = "minApiLevel";
    protected static final String ATTR_VERSION = "version";
    
    protected static final String TAG_PERMISSIONS               = "iq:permissions";
    protected static final String TAG_USES_PERMISSION           = "iq:uses-permission";
    protected static final String ATTR_PERMISSION_ID             = "id";
    
    protected static final String TAG_PRODUCTS            = "iq:products";
    protected static final String TAG_PRODUCT                 = "iq:product";
    protected static final String ATTR_PRODUCT_ID             = "id";
    protected static final String ATTR_PART_NUMBER = "partNumber";
    protected static final String ATTR_FILENAME = "filename";
    protected static final String ATTR_MIN_FIRMWARE = "minFirmwareVersion";
    protected static final String ATTR_SIGNATURE              = "sig";
    protected static final String ATTR_SIGNATURE2             = "sig2";
    protected static final String ATTR_SIGNATURE_FORMAT       = "sigFormat";
    protected static final String ATTR_CONNECT_IQ_VERSION     = "connectIqVersion";
    
    protected static final String TAG_LANGUAGES         = "iq:languages";
    protected static final String TAG_LANGUAGE          = "iq:language";
    
    protected static final String TAG_BARRELS = "iq:barrels";
    protected static final String TAG_DEPENDS = "iq:depends";
    protected static final String ATTR_BARREL_NAME = "name";
    protected static final String ATTR_BARREL_VERSION = "version";

    
    /**
     * Gets the manifest version.
     */
    public int getManifestVersion() {
        return mManifestVersion;
    }
    
    /**
     * Sets the manifest version.
     */
    public void setManifestVersion(int manifestVersion) {
        mManifestVersion = manifestVersion;
    }

    /**
     * Gets the application identifier. 
     */
    public String getId() {
        return mId;
    }
    
    /**
     * Sets the application identifier. 
     * @param id UUID String
     */
    public void setId(String id) { 
        mId = id;    
    }
    
    /**
     * Gets the permissions defined in the manifest. 
     */
    public List<String> getPermissionIds() {
        return mPermissionIds;
    }
    
    /** 
     * Gets the permission objects defined in the manifest.
     */
    public List<Permission> getPermissions(PermissionManager permissionsManager) {
        // Resolves each stored id through the manager's manifest-value lookup, so the result has
        // one entry per id in the same order, duplicates included; whatever the lookup returns for
        // an id is added as is.
        List<Permission> permissions = new ArrayList<Permission>();
        
        for(String permissionId : mPermissionIds) { 
            permissions.add(permissionsManager.getPermissionByManifestValue(permissionId));
        }
        
        return permissions;
    }
    
    /**
     * Sets the permissions. 
     */
    public void setPermissionIds(List<String> permissions) { 
        mPermissionIds = permissions;
    }

    /** Sets the permissions, using each permission's label as its identifier.
     *
     * @param permissions List of permissions.
     */
    public void setPermissions(List<Permission> permissions) {

        // A null list stores an empty id list rather than null, so getPermissionIds then returns
        // an empty list.
        List<String> permissionIds = new ArrayList<String>();

        if(permissions != null) {
            for (Permission permission : permissions) {
                permissionIds.add(permission.getLabel());
            }
        }

        this.setPermissionIds(permissionIds);
    }

    /** 
     * Gets the devices UUIDs defined in the manifest.
     */
    public List<String> getDeviceIds() {
        // Copies the keys into a new list, so edits to it do not touch the manifest; the order
        // follows HashMap iteration, not the order the ids were set in. Expects setDeviceIds or
        // setDevices to have run first.
        return new ArrayList<String>(mDevices.keySet());
    }

    /**
     * Sets the list of supported devices by their identifiers.
     *
     * @param deviceIds
     */
    public void setDeviceIds(List<String> deviceIds) {
        // Replaces any earlier devices rather than merging with them; duplicate ids end up as a
        // single entry.
        mDevices = new HashMap<String, List<Product>>();
        for(String device : deviceIds) {
            // Part numbers are not tracked here.
            mDevices.put(device, new ArrayList<Product>());
        }
    }

    /**
     * Sets the list of supported devices for this project.
     *
     * @param devices The set of {@link Device} objects supported by this project.
     */
    public void setDevices(List<Device> devices) {
        // Works like setDeviceIds but takes each id from Device.getId(); earlier devices are
        // discarded.
        mDevices = new HashMap<String, List<Product>>();
        for (Device device : devices) {
            // Part numbers are not tracked here.
            mDevices.put(device.getId(), new ArrayList<Product>());
        }
    }

    /**
     * Gets the languages supported by the manifest.
     */
    public List<String> getSupportedLanguages() {
        return mSupportedLanguages;
    }
    
    public void setSupportedLanguages(List<String> supportedLanguages) {

        // A null list is stored as an empty list, so after this call the getter never returns
        // null.
        if (supportedLanguages == null) {
            mSupportedLanguages = new ArrayList<String>();
        } else {
            mSupportedLanguages = supportedLanguages;
        }
    }

    /**
     * Gets the barrels this manifest depends on.
     */
    public List<BarrelInfo> getBarrelDependencies() {
        return mBarrelDependencies;
    }
    
    /** 
     * Sets the barrels this manifest depends on.
     * @param barrelDependencies
     */
    public void setBarrelDependencies(List<BarrelInfo> barrelDependencies) { 
        mBarrelDependencies = barrelDependencies;
    }

    public ConnectIQVersion getMinSdkVersion() {
        // Delegates with DEFAULT_MIN_SDK_VERSION, so an unset minimum reads as 1.2.1.
        return getMinSdkVersion(DEFAULT_MIN_SDK_VERSION);
    }

    public ConnectIQVersion getMinSdkVersion(ConnectIQVersion defaultValue) {

        // The caller's default is returned only when nothing was set; a stored value always wins.
        if (mMinSdkVersion == null) {
            return defaultValue;
        }

        return mMinSdkVersion;
    }

    public void setMinSdkVersion(ConnectIQVersion minSdkVersion) {
        mMinSdkVersion = minSdkVersion;
    }

    public void setUseMinApiLevel(boolean useMinApiLevel) {
        mUseMinApiLevel = useMinApiLevel;
    }

    public boolean getUseMinApiLevel() {
        return mUseMinApiLevel;
    }

    public Version getVersion() {
        return mVersion;
    }

    public void setVersion(Version version) throws ManifestException {

        // Null is accepted and clears the version. A non-null version is measured by its toString
        // text: 20 characters pass, while 21 throw ManifestException and leave the previous value
        // in place.
        if(version != null && version.toString().length() > 20) {
            throw new ManifestException("Manifest version string must not exceed 20 characters: "
                    + version.toString());
        }

        mVersion = version;
    }
    
    
    
    @Override
    public boolean equals(final Object other) {
       
        // isAssignableFrom accepts any ManifestFile subclass, so instances of two different
        // subclasses with the same eight fields compare equal; this method compares no subclass
        // fields.
        if(other == null || !ManifestFile.class.isAssignableFrom(other.getClass())) {
            return false;
        }
        
        final ManifestFile otherManifest = (ManifestFile)other;
        
        if(mManifestVersion != otherManifest.mManifestVersion) {
            return false;
        }
        // Each field test treats two nulls as equal and a null against a non-null as different.
        if(mId == null ? otherManifest.mId != null : ! mId.equals(otherManifest.mId)) {
            return false;
        }
        if(mMinSdkVersion == null ? otherManifest.mMinSdkVersion != null : !mMinSdkVersion.equals(otherManifest.mMinSdkVersion)) {
            return false;
        }
        if(mPermissionIds == null ? otherManifest.mPermissionIds != null : ! mPermissionIds.equals(otherManifest.mPermissionIds)) {
            return false;
        }
        // Map equality compares ids and their product lists; since both device setters store empty
        // lists, this amounts to comparing the id sets.
        if(mDevices == null ? otherManifest.mDevices != null : !mDevices.equals(otherManifest.mDevices)) {
            return false;
        }

        if(mSupportedLanguages == null ? otherManifest.mSupportedLanguages != null : !mSupportedLanguages.equals(otherManifest.mSupportedLanguages)) {
            return false;
        }
        
        if(mBarrelDependencies == null ? otherManifest.mBarrelDependencies != null : ! mBarrelDependencies.equals(otherManifest.mBarrelDependencies)) {
            return false;
        }
        
        if(mVersion == null ? otherManifest.mVersion != null : !mVersion.equals(otherManifest.mVersion)) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public int hashCode() {
        // Combines the same eight fields as equals, multiplying by 53 from a seed of 3 and using 0
        // for a null field, so equal manifests get equal hashes; integer overflow simply wraps.
        int hash = 3;
        
        hash = 53 * hash + Integer.valueOf(mManifestVersion).hashCode();
        hash = 53 * hash + ((mId != null) ? mId.hashCode() : 0);
        hash = 53 * hash + ((mMinSdkVersion != null) ? mMinSdkVersion.hashCode() : 0);
        hash = 53 * hash + ((mPermissionIds != null) ? mPermissionIds.hashCode() : 0);
        hash = 53 * hash + ((mDevices != null) ? mDevices.hashCode() : 0);
        hash = 53 * hash + ((mSupportedLanguages != null) ? mSupportedLanguages.hashCode() : 0);
        hash = 53 * hash + ((mBarrelDependencies != null) ? mBarrelDependencies.hashCode() : 0);
        hash = 53 * hash + ((mVersion != null) ? mVersion.hashCode() : 0);
        
        return hash;
    }


    static {

        // Runs once when the class loads; keys are three-letter codes and values are the names
        // shown for them.
        LANGUAGE_MAP.put("alb", "Albanian");
        LANGUAGE_MAP.put("ara", "Arabic");
        LANGUAGE_MAP.put("aze", "Azerbaijani");
        LANGUAGE_MAP.put("bel", "Belarusian");
        LANGUAGE_MAP.put("bos", "Bosnian");
        LANGUAGE_MAP.put("bul", "Bulgarian");
        LANGUAGE_MAP.put("zhs", "Chinese (Simplified)");
        LANGUAGE_MAP.put("zht", "Chinese (Traditional)");
        LANGUAGE_MAP.put("hrv", "Croatian");
        LANGUAGE_MAP.put("ces", "Czech");
        LANGUAGE_MAP.put("dan", "Danish");
        LANGUAGE_MAP.put("dut", "Dutch");
        LANGUAGE_MAP.put("deu", "German");
        LANGUAGE_MAP.put("gre", "Greek");
        LANGUAGE_MAP.put("eng", "English");
        LANGUAGE_MAP.put("est", "Estonian");
        LANGUAGE_MAP.put("fin", "Finnish");
        LANGUAGE_MAP.put("fre", "French");
        LANGUAGE_MAP.put("heb", "Hebrew");
        LANGUAGE_MAP.put("hun", "Hungarian");
        LANGUAGE_MAP.put("ind", "Indonesian");
        LANGUAGE_MAP.put("ita", "Italian");
        LANGUAGE_MAP.put("jpn", "Japanese");
        LANGUAGE_MAP.put("kor", "Korean");
        LANGUAGE_MAP.put("lav", "Latvian");
        LANGUAGE_MAP.put("lit", "Lithuanian");
        LANGUAGE_MAP.put("mac", "Macedonian");
        LANGUAGE_MAP.put("zsm", "Standard (Bahasa) Malay");
        LANGUAGE_MAP.put("mlt", "Maltese");
        LANGUAGE_MAP.put("nob", "Norwegian");
        LANGUAGE_MAP.put("per", "Persian");
        LANGUAGE_MAP.put("pol", "Polish");
        LANGUAGE_MAP.put("por", "Portuguese");
        LANGUAGE_MAP.put("ron", "Romanian");
        LANGUAGE_MAP.put("rus", "Russian");
        LANGUAGE_MAP.put("slo", "Slovak");
        LANGUAGE_MAP.put("slv", "Slovenian");
        LANGUAGE_MAP.put("spa", "Spanish");
        LANGUAGE_MAP.put("srp", "Serbian");
        LANGUAGE_MAP.put("swe", "Swedish");
        LANGUAGE_MAP.put("tha", "Thai");
        LANGUAGE_MAP.put("tur", "Turkish");
        LANGUAGE_MAP.put("ukr", "Ukrainian");
        LANGUAGE_MAP.put("vie", "Vietnamese");
    }
}
