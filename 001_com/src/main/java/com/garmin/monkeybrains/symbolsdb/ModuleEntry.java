package com.garmin.monkeybrains.symbolsdb;

import com.garmin.connectiq.common.devices.ConnectIQVersion;

import java.util.Properties;

/**
 * Class representing a module entry
 */
public class ModuleEntry
{
    private final String mName;

    private boolean mPrivate;
    private boolean mSeeNoEvil;
    private boolean mHideSpotifyApi;
    /**
     * Null until setProperties is called.
     */
    private Properties mProperties;
    /**
     * Null until setMinSdkVersion is called.
     */
    private ConnectIQVersion mMinSdkVersion;

    /**
     * Constructor.
     *
     * @param aName the short name of the module
     */
    public ModuleEntry( final String aName )
    {
        // All flags start false and the setters only ever set them true, so a flag cannot be
        // cleared once set.
        mName = aName;
        mPrivate = false;
        mSeeNoEvil = false;
        mHideSpotifyApi = false;
    }

    /**
     * Returns the short name for this module
     *
     * @return the short name
     */
    public String getShortName()
    {
        return mName;
    }

    /**
     * Returns true if this module is private (not to be published).
     *
     * @return true if the module is private
     */
    public boolean isPrivate()
    {
        return mPrivate;
    }

    /**
     * Sets the private flag for this module.
     */
    public void setPrivate()
    {
        mPrivate = true;
    }

    /**
     * Returns true if the module should be see-no-evil (published but hidden from normal view)
     *
     * @return true if the module is see-no-evil
     */
    public boolean isSeeNoEvil()
    {
        return mSeeNoEvil;
    }

    /**
     * Sets the see-no-evil flag on this module.
     */
    public void setSeeNoEvil()
    {
        mSeeNoEvil = true;
    }

    /**
     * Returns true if this module is marked as a Spotify API.
     *
     * @return true if the Spotify API flag is set
     */
    public boolean isHideSpotifyApi()
    {
        return mHideSpotifyApi;
    }

    /**
     * Sets the Spotify API flag on this module.
     */
    public void setHideSpotifyApi()
    {
        mHideSpotifyApi = true;
    }

    /**
     * Returns the minimum SDK version that supports this module.
     *
     * @return the minimum SDK version
     */
    public ConnectIQVersion getMinSdkVersion()
    {
        return mMinSdkVersion;
    }

    /**
     * Sets the minimum SDK version for this module.
     *
     * @param aMinSdkVersion the minimum SDK version
     */
    public void setMinSdkVersion( final ConnectIQVersion aMinSdkVersion )
    {
        mMinSdkVersion = aMinSdkVersion;
    }

    /**
     * Returns the visibility of this module which will be:
     * <ul>
     * <li>SPOTIFY_API if the Spotify API flag is set</li>
     * <li>HIDDEN_API if the see-no-evil flag is set</li>
     * <li>PUBLIC_API otherwise</li>
     * </ul>
     *
     * @return The value indicating what they are wishing for this interface.
     */
    public SymbolsDb.Entry.Visibility getVisibility()
    {
        // mHideSpotifyApi is checked first, so SPOTIFY_API wins when mSeeNoEvil is also set.
        if (mHideSpotifyApi )
        {
            return SymbolsDb.Entry.Visibility.SPOTIFY_API;
        }
        if ( mSeeNoEvil )
        {
            return SymbolsDb.Entry.Visibility.HIDDEN_API;
        }
        // mPrivate does not affect the result. A private module still reports PUBLIC_API unless
        // one of the other two flags is set.
        return SymbolsDb.Entry.Visibility.PUBLIC_API;
    }

    /**
     * Sets the properties for this module.
     *
     * @param aProps the properties
     */
    public void setProperties(Properties aProps)
    {
        mProperties = aProps;
    }

    /**
     * Returns the properties for this module.
     *
     * @return the properties
     */
    public Properties getProperties()
    {
        return mProperties;
    }

}
