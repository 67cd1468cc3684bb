package com.garmin.monkeybrains.devices;

import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.BitmapProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to describe a device's capabilities and attributes.
 */
public class Device {
    public enum Orientation {
        GFX_ORNTN_0,
        GFX_ORNTN_90,
        GFX_ORNTN_180,
        GFX_ORNTN_270,
        GFX_N_ORNTNS
    }

    /**
     * Holds the resolution of the icon needed for the app store / app launcher.
     */
    public static class LauncherIcon {
        private final Resolution mRes;

        public LauncherIcon(int width, int height) {
            mRes = new Resolution(width, height);
        }

        public int getWidth() {
            return mRes.getWidth();
        }

        public int getHeight() {
            return mRes.getHeight();
        }
    }

    public static class Resolution {
        private final int mWidth;
        private final int mHeight;

        public Resolution(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

    }

    public static class AppType {
        public final static int INVALID_TYPE = -1;
        private final String mAppType;
        private final int mPrgLimit;

        public AppType(String appType, int prgLimit) {
            this.mAppType = appType;
            this.mPrgLimit = prgLimit;
        }

        public String getAppType() {
            return mAppType;
        }

        public int getPrgLimit() {
            return mPrgLimit;
        }
    }

    private final String mId;
    private final String mDeviceFamilyId;
    private final LauncherIcon mLauncherIcon;
    private final HashMap<String, DeviceManager.PartNumberContext> mPartNumbers;

    // Languages has been moved to the partNumber context.
    @Deprecated
    private final List<String> mLanguages;

    private final List<AppType> mSupportedAppTypes;
    /**
     * The only non-final field, because setPalette can replace it after construction.
     */
    private BitmapProcessor.C3[] mPalette;
    private final int mBpp;
    private final Orientation mOrientation;
    private final Resolution mScreenResolution;
    private final String mWorldwidePartNumber;

    /**
     * A Device
     *
     * @param id                  The marketing name of the device
     * @param partNumber          The map of device part numbers to their part number contexts
     * @param orientation         The orientation of the device
     * @param bpp                 The bits per pixel for the device
     * @param palette             The color palette used by the device during initialization
     * @param languages           The list of languages
     * @param launcherIcon        The resolution of the icon needed for the app store / launcher
     * @param supportedAppTypes   The application types supported by this device
     * @param deviceFamilyId      The device family ID for the device this device belongs to
     * @param screenRes           The screen resolution
     * @param worldwidePartNumber The devices worldwide part number
     */
    public Device(String id, HashMap<String, DeviceManager.PartNumberContext> partNumber, Orientation orientation, int bpp,
                  BitmapProcessor.C3[] palette, List<String> languages, LauncherIcon launcherIcon, List<AppType> supportedAppTypes,
                  String deviceFamilyId, Resolution screenRes, String worldwidePartNumber) {
        this.mId = id;
        this.mPartNumbers = new HashMap<String, DeviceManager.PartNumberContext>();

        // The outer map is copied, but each PartNumberContext is the caller's own object. Its
        // language list is replaced in place, so the caller's map sees the change too.
        for (Map.Entry<String, DeviceManager.PartNumberContext> pnCtx : partNumber.entrySet()) {
            ArrayList<String> langs = new ArrayList<String>();
            for (String lang : pnCtx.getValue().getLanguages()) {
                // The alias goes in before the original code and both are kept. Example: ["eng",
                // "zht"] becomes ["eng", "cht", "zht"].
                if (lang.equalsIgnoreCase("zht")) {
                    langs.add("cht");
                } else if (lang.equalsIgnoreCase("zhs")) {
                    langs.add("chs");
                }
                langs.add(lang);
            }
            DeviceManager.PartNumberContext pctx = pnCtx.getValue();
            pctx.setLanguages(langs);
            mPartNumbers.put(pnCtx.getKey(), pctx);
        }

        this.mOrientation = orientation;
        this.mBpp = bpp;
        this.mPalette = palette;
        // The caller's list is used and changed directly, not copied. A null list becomes an empty
        // one.
        this.mLanguages = languages == null ? new ArrayList<String>() : languages;
        // Here the alias replaces the code instead of being added beside it.
        for (int i = 0; i < mLanguages.size(); i++) {
            if (mLanguages.get(i).equalsIgnoreCase("zht")) {
                mLanguages.set(i, "cht");
            } else if (mLanguages.get(i).equalsIgnoreCase("zhs")) {
                mLanguages.set(i, "chs");
            }
        }
        this.mLauncherIcon = launcherIcon;
        this.mSupportedAppTypes = supportedAppTypes;
        this.mDeviceFamilyId = deviceFamilyId;
        this.mScreenResolution = screenRes;
        this.mWorldwidePartNumber = worldwidePartNumber;
    }

    /**
     * A Device
     *
     * @param id                  The marketing name of the device
     * @param partNumber          The set of part numbers and connect versions for the device
     * @param orientation         The orientation of the device
     * @param bpp                 The bits per pixel for the device
     * @param palette             The color palette used by the device during initialization
     * @param launcherIcon        The resolution of the icon needed for the app store / launcher
     * @param supportedAppTypes   The application types supported by this device
     * @param deviceFamilyId      The device family ID for the device this device belongs to
     * @param worldwidePartNumber The devices worldwide part number
     */
    public Device(String id, HashMap<String, DeviceManager.PartNumberContext> partNumber, Orientation orientation, int bpp,
                  BitmapProcessor.C3[] palette, LauncherIcon launcherIcon, List<AppType> supportedAppTypes, String deviceFamilyId,
                  String worldwidePartNumber) {
        // Passes null for both languages and screen resolution, so getScreenResolution returns
        // null for devices built this way.
        this(id, partNumber, orientation, bpp, palette, null, launcherIcon, supportedAppTypes, deviceFamilyId, null,
                worldwidePartNumber);
    }

    /**
     * A Device
     *
     * @param id                  The marketing name of the device
     * @param partNumber          The set of part numbers and connect versions for the device
     * @param orientation         The orientation of the device
     * @param bpp                 The bits per pixel for the device
     * @param palette             The color palette used by the device during initialization
     * @param launcherIcon        The resolution of the icon needed for the app store / launcher
     * @param supportedAppTypes   The application types supported by this device
     * @param deviceFamilyId      The device family ID for the device this device belongs to
     * @param screenRes           The screen resolution
     * @param worldwidePartNumber The devices worldwide part number
     */
    public Device(String id, HashMap<String, DeviceManager.PartNumberContext> partNumber, Orientation orientation, int bpp,
                  BitmapProcessor.C3[] palette, LauncherIcon launcherIcon, List<AppType> supportedAppTypes, String deviceFamilyId,
                  Resolution screenRes, String worldwidePartNumber) {
        // Passes null languages, so getLanguages returns an empty list.
        this(id, partNumber, orientation, bpp, palette, null, launcherIcon, supportedAppTypes, deviceFamilyId,
                screenRes, worldwidePartNumber);
    }

    public String getId() {
        return mId;
    }

    /**
     * @return The Connect IQ version supported by the given part number, or by the worldwide part number if none is given
     */
    public ConnectIQVersion getConnectIQVersion(String partNumber) throws IllegalArgumentException {
        DeviceManager.PartNumberContext ctx = null;
        // A null or empty part number falls back to the worldwide part number. An unknown part
        // number throws instead of falling back.
        if (null != partNumber && 0 != partNumber.length()) {
            ctx = mPartNumbers.get(partNumber);
        } else {
            ctx = mPartNumbers.get(this.mWorldwidePartNumber);
        }

        if (null == ctx) {
            throw new IllegalArgumentException("No part number: " + partNumber + " found for device: " + mId);
        } else {
            return ctx.getConnectIQVersion();
        }
    }

    /**
     * Returns the live map, so changes made by callers affect this device.
     */
    public HashMap<String, DeviceManager.PartNumberContext> getPartNumbers() {
        return mPartNumbers;
    }

    public List<String> getLanguagesForPartNumber(String partNumber) {
        // A copy, so callers cannot change the context's own list. An unknown part number throws
        // NullPointerException because the lookup returns null.
        return new ArrayList<String>(mPartNumbers.get(partNumber).getLanguages());
    }

    public short getMinFirmwareForPartNumber(String partNumber) {
        // An unknown part number throws NullPointerException here and in
        // getMaxFirmwareForPartNumber.
        return mPartNumbers.get(partNumber).getMinFirmwareVersion();
    }

    public short getMaxFirmwareForPartNumber(String partNumber) {
        return mPartNumbers.get(partNumber).getMaxFirmwareVersion();
    }

    /**
     * Union over all part numbers, without duplicates. Order follows HashMap iteration, which is
     * unspecified and may vary between runs.
     */
    public List<String> getSupportedLanguages() {
        List<String> supportedLanguages = new ArrayList<String>();

        for (Map.Entry<String, DeviceManager.PartNumberContext> pnCtx : mPartNumbers.entrySet()) {
            for (String lang : pnCtx.getValue().getLanguages()) {
                if (!supportedLanguages.contains(lang)) {
                    supportedLanguages.add(lang);
                }
            }
        }

        return supportedLanguages;
    }

    public BitmapProcessor.C3[] getPalette() {
        return mPalette;
    }

    public int getBitsPerPixel() {
        return mBpp;
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    @Deprecated
    public List<String> getLanguages() {
        return mLanguages;
    }

    public LauncherIcon getLauncherIcon() {
        return mLauncherIcon;
    }

    public List<String> getSupportedAppTypeIds() {
        List<String> supportedAppTypeIds = new ArrayList<String>();
        // Keeps the order of the supported app types list.
        for (AppType ap : mSupportedAppTypes) {
            supportedAppTypeIds.add(ap.mAppType);
        }
        return supportedAppTypeIds;
    }

    public List<AppType> getSupportedAppTypes() {
        return mSupportedAppTypes;
    }

    public String getDeviceFamilyId() {
        return mDeviceFamilyId;
    }

    public Resolution getScreenResolution() {
        return mScreenResolution;
    }

    public String getWorldwidePartNumber() {
        return mWorldwidePartNumber;
    }

    public void setPalette(BitmapProcessor.C3[] palette) {
        mPalette = palette;
    }

    /**
     * @param version The ConnectIQ version to query
     * @return True if the given version will be supported for any part number
     */
    public boolean supportsSDKVersion(ConnectIQVersion version) {
        // Stops at the first part number that supports the version. A device with no part numbers
        // returns false.
        boolean versionSupported = false;
        for (DeviceManager.PartNumberContext partContext : mPartNumbers.values()) {
            versionSupported = partContext.supportsSDKVersion(version);
            if (versionSupported) {
                break;
            }
        }

        return versionSupported;
    }
}
