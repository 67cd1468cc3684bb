/*
 * Holds the flags gathered for one module: a short name, three flags (private, hidden from
 * documentation, private API), an optional minimum SDK version and a properties set. Each flag
 * starts false, and its setter can only turn it on. getVisibility combines just the private-API
 * and hidden flags into a single Visibility value.
 */
package com.garmin.monkeybrains.symbolsdb;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.symbolsdb.SymbolsDb.Entry.Visibility;

import java.util.Properties;

public class ModuleEntry {
    private final String mName;
    private boolean mPrivate;
    private boolean mIsHiddenFromDocumentation;
    private boolean mPrivateApi;
    private Properties mProperties;
    /**
     * Stays null until setMinSdkVersion is called.
     */
    private ConnectIQVersion mMinSdkVersion;

    public ModuleEntry(String name) {
        mName = name;
        mPrivate = false;
        mIsHiddenFromDocumentation = false;
        mPrivateApi = false;
    }

    public String getShortName() {
        return mName;
    }

    public boolean isPrivate() {
        return mPrivate;
    }

    public void setPrivate() {
        mPrivate = true;
    }

    public boolean isHiddenFromDocumentation() {
        return mIsHiddenFromDocumentation;
    }

    public void setHiddenFromDocumentation() {
        mIsHiddenFromDocumentation = true;
    }

    public boolean isPrivateApi() {
        return mPrivateApi;
    }

    public void setPrivateApi() {
        mPrivateApi = true;
    }

    public ConnectIQVersion getMinSdkVersion() {
        return mMinSdkVersion;
    }

    public void setMinSdkVersion(ConnectIQVersion aMinSdkVersion) {
        mMinSdkVersion = aMinSdkVersion;
    }

    /**
     * Private API takes precedence over hidden; a module that is neither gets the most visible
     * value, PUBLIC_DOCS_API.
     */
    public Visibility getVisibility() {
        Visibility vis;
        if (mPrivateApi) {
            vis = Visibility.PRIVATE_API;
        } else if (mIsHiddenFromDocumentation) {
            // A module that is hidden but not private API ranks one step below PUBLIC_DOCS_API.
            vis = Visibility.PUBLIC_API;
        } else {
            vis = Visibility.PUBLIC_DOCS_API;
        }
        return vis;
    }

    public void setProperties(Properties aProps) {
        mProperties = aProps;
    }

    public Properties getProperties() {
        return mProperties;
    }

}
