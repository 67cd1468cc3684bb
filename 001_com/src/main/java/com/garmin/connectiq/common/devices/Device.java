/*
 * Describes one device's display, icon, app-type, part-number, font and version capabilities as a
 * serializable record. Builder gathers values over preset defaults, and build() passes them in one
 * fixed order to the Device constructor. The constructor rebuilds the part-number map and adds
 * extra codes to each context's language list in place, so those contexts are the caller's own
 * objects, not copies. Per-part-number queries go through one lookup that falls back to the
 * worldwide part number. Pixel formats and the palette are derived on demand from the stored
 * format, the GPU flag and the bits per pixel, and the palette is cached once built.
 */
package com.garmin.connectiq.common.devices;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.compression.ImageCompressor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * This class is used for creating and storing device records.
 *
 */
public class Device implements Comparable<Device>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String                        mId;    // Unique device id
    private final String                        mName;
    /**
     * Keyed by part number; queries that take a part number resolve here, and an empty or null
     * part number falls back to the entry for mWorldwidePartNumber.
     */
    private final HashMap<String, PartNumberContext> mPartNumbers;
    /**
     * Not final because getPalette fills it lazily for RGB332 devices and setPalette can replace
     * it; it stays null for other formats unless set.
     */
    private List<Color>                         mPalette;
    private final int                           mBpp;
    private final PixelFormat                   mPixelFormat;
    private final Orientation                   mOrientation;
    private final Icon                          mLauncherIcon;
    private final Icon                          mComplicationIcon;
    private final List<AppTypeContext>          mSupportedAppTypeContexts;
    private final String                        mDeviceFamilyId;
    private final Resolution                    mScreenResolution;
    private final String                        mWorldwidePartNumber;
    private final boolean                       mSupportsOrientationChange;
    private final int                           mMenuBarHeight;
    private final boolean                       mSupportsAntiAliasedFonts;
    private final boolean                       mSupportsAlphaBlending;
    /**
     * A null list means no format is supported, so checkImageFormatSupport answers false for every
     * format.
     */
    private       List<ImageCompressor.Format>  mImageFormats;
    private final boolean                       mSupportsGPU;
    private final boolean                       mSupportsExport;
    private final boolean                       mSupportsControlBar;
    private final boolean                       mSupportsActionMenu;
    private final int                           mCodePageSize;
    private final Set<String>                   mSupportedAPIAnnotations;
    private final boolean                       mSupportsMenu2Divider;
    private final String                        mDeviceVersion;
    /**
     * The Builder default is null and OutputColorSpace.fromString returns null on no match, so
     * callers must handle a missing color space.
     */
    private final OutputColorSpace              mOutputColorSpace;


    /**
     * Enumeration of supported color formats, both input and output
     */
    public enum PixelFormat {

        /**
         * Its name is what fromString falls back to when nothing else matches, so it serves as the
         * catch-all format.
         */
        DEFAULT (""),
        RGB332 ("RGB332"),
        ARGB1555 ("ARGB1555"),
        ARGB2222 ("ARGB2222");

        private final String mName;

        PixelFormat(String name) {
            mName = name;
        }

        /**
         * Matching is exact and case sensitive, so "rgb332" does not match RGB332; any unmatched
         * input, including null, yields DEFAULT, since equals on a non-null name returns false for
         * null.
         */
        public static PixelFormat fromString(String format) {
            PixelFormat value = DEFAULT;

            for(PixelFormat pixelFormat : PixelFormat.values()) {
                if (pixelFormat.mName.equals(format)) {
                    value = pixelFormat;
                    break;
                }
            }
            return value;
        }

        public boolean supportsAlphaBlending() {
            return this==ARGB2222;
        }

        /**
         * The two ARGB formats return 0, while DEFAULT and RGB332 return -1.
         */
        public int getTransparentPixel() {
            return (this==ARGB2222 || this==ARGB1555) ? 0 : -1;
        }

        /**
         * For ARGB1555 an alpha of 100 counts as transparent because 100 < 128, while for ARGB2222
         * only alpha 0 does; DEFAULT and RGB332 use the ARGB2222 rule when supportsAlphaArray is
         * true and the ARGB1555 rule otherwise.
         */
        public boolean isTransparent(int alpha, boolean supportsAlphaArray) {
            switch (this) {
                case ARGB2222:
                    return alpha < 1;  // only fully transparent
                case ARGB1555:
                    return alpha < 128;  // <1/2 is transparent
                default:
                    return supportsAlphaArray ? alpha < 1 : alpha < 128;
            }
        }

        /**
         * Paired with isTransparent: under the 128 threshold each alpha is exactly one of
         * transparent or opaque, but under the strict rule alphas 1 to 254 are neither, e.g. alpha
         * 100 with ARGB2222 is partial and left for blending.
         */
        public boolean isOpaque(int alpha, boolean supportsAlphaArray) {
            switch (this) {
                case ARGB2222:
                    return alpha >= 255;  // only fully opaque
                case ARGB1555:
                    return alpha >= 128;  // >= 1/2 opaque
                default:
                    return supportsAlphaArray ? alpha >= 255 : alpha >= 128;
            }
        }
    }

    /**
     * Enumeration of supported output color spaces
     */
    public enum OutputColorSpace {

        /**
         * The only constant; it couples an 8 bit depth with the ARGB2222 pixel format, so getBpp
         * and getPixelFormat stay consistent for it.
         */
        ARGB2222 ("ARGB2222", 8, PixelFormat.ARGB2222);

        private final String mName;
        private final int    mBpp;
        private final PixelFormat mPixelFormat;

        OutputColorSpace(String name, int bpp, PixelFormat pixelFormat) {
            mName = name;
            mBpp = bpp;
            mPixelFormat = pixelFormat;
        }

        public int getBpp() { return mBpp; }
        public PixelFormat getPixelFormat() { return mPixelFormat; }

        /**
         * Unlike PixelFormat.fromString there is no fallback: an unknown or null name returns
         * null.
         */
        public static OutputColorSpace fromString(String format) {
            OutputColorSpace value = null;

            for(OutputColorSpace colorSpace : OutputColorSpace.values()) {
                if (colorSpace.mName.equals(format)) {
                    value = colorSpace;
                    break;
                }
            }
            return value;
        }
    }

    public enum Orientation {
        GFX_ORNTN_0(0),
        GFX_ORNTN_90(90),
        GFX_ORNTN_180(180),
        GFX_ORNTN_270(270),
        GFX_N_ORNTNS(4);

        /**
         * Looks up by degree value rather than by constant name, so valueOf(90) gives
         * GFX_ORNTN_90, valueOf(4) gives GFX_N_ORNTNS because that constant stores 4, and an
         * unlisted value such as 45 gives null.
         */
        public static Orientation valueOf(Integer o) {
            return orientationMap.get(o);
        }

        /**
         * Declared before the static block so the map already exists when the block fills it; enum
         * constants are built first, so getOrientation is valid inside the block.
         */
        private static final Map<Integer, Orientation> orientationMap = new HashMap<>();

        static {
            for (Orientation o : Orientation.values()) {
                orientationMap.put(o.getOrientation(), o);
            }
        }

        private int mOrientation;

        Orientation(int o) {
            mOrientation = o;
        }

        public int getOrientation() {
            return mOrientation;
        }
    }

    /**
     * Class which holds icon dimensions for a device.
     */
    public static class Icon implements Serializable {

        private static final long serialVersionUID = 1L;
        private final Resolution mRes;

        /**
         * Stores the size in a Resolution, so width and height come from that object's getters.
         */
        public Icon(int width, int height) {
            mRes = new Resolution(width, height);
        }

        public int getWidth() {
            return mRes.getWidth();
        }

        public int getHeight() {
            return mRes.getHeight();
        }
    }

    /**
     * Immutable class to store color information.
     */
    public static class Color implements Serializable {

        private static final long serialVersionUID = 1L;
        private final int mAlpha;
        private final int mRed;
        private final int mGreen;
        private final int mBlue;

        public Color(int alpha, int red, int green, int blue) {
            mAlpha = alpha;
            mRed = red;
            mGreen = green;
            mBlue = blue;
        }

        /**
         * Strips an optional 0x or 0X prefix and parses the rest as hex through a long, so an
         * eight-digit value such as FF112233 does not overflow as it would with Integer.parseInt;
         * the int cast keeps only the low 32 bits, and non-hex input throws NumberFormatException.
         */
        public Color(String colorString) {
            if (colorString.startsWith("0x") || colorString.startsWith("0X"))
                colorString = colorString.substring(2);

            // Parses string of hex digits of either format RGB or ARGB
            int color = (int) Long.parseLong(colorString, 16);

            mRed = (color >> 16) & 0xFF;
            mGreen = (color >> 8) & 0xFF;
            mBlue = (color >> 0) & 0xFF;
            // The length is checked after the prefix is removed, so "0x112233" counts as six
            // digits and gets alpha 255, because its parsed top byte is 0; any other length takes
            // alpha from bits 24 to 31, so a short string such as "FF" yields alpha 0.
            if (colorString.length() == 6)
                mAlpha = 255;
            else
                mAlpha = (color >> 24) & 0xFF;
        }

        /**
         * The cast applies to the shifted value and the mask comes after, so only the low 32 bits
         * matter: 0x80FF0000L gives alpha 128, red 255, green 0, blue 0.
         */
        public Color(long color) {
            mRed = (int) (color >> 16) & 0xFF;
            mGreen = (int) (color >> 8) & 0xFF;
            mBlue = (int) (color >> 0) & 0xFF;
            mAlpha = (int) (color >> 24) & 0xFF;
        }

        /**
         * Reads a packed ARGB int with alpha in the top byte; the mask after each shift removes
         * sign extension, so 0xFF000000 gives alpha 255 instead of -1.
         */
        public Color(int color) {
            mRed = (color >> 16) & 0xFF;
            mGreen = (color >> 8) & 0xFF;
            mBlue = (color >> 0) & 0xFF;
            mAlpha = (color >> 24) & 0xFF;
        }

        public int getAlpha() {
            return mAlpha;
        }

        public int getRed() {
            return mRed;
        }

        public int getGreen() {
            return mGreen;
        }

        public int getBlue() {
            return mBlue;
        }
    }

    // Allows the storing of simple dimensions or dimension pairs
    public static class Resolution implements Serializable {

        private static final long serialVersionUID = 1L;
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

        /**
         * Formats as width x height, e.g. a 240 by 260 screen prints as "240x260".
         */
        @Override
        public String toString() {
            return Integer.toString(mWidth) + "x" + Integer.toString(mHeight);
        }

        /**
         * Equal when both width and height match; the instanceof check already rejects null, so
         * the separate null test is redundant but harmless.
         */
        @Override
        public boolean equals (Object o) {
            if ((o == null) || !(o instanceof Resolution))
                return false;
            return ((Resolution) o).getWidth() == mWidth && ((Resolution) o).getHeight() == mHeight;
        }

        /**
         * Built from the same two fields equals compares, so equal resolutions hash alike and work
         * as HashMap or HashSet keys.
         */
        @Override
        public int hashCode(){
            int hash = 3;
            hash = 53 * hash + Integer.hashCode(this.mWidth);
            hash = 53 * hash + Integer.hashCode(this.mHeight);
            return hash;
        }
    }

    /**
     *  Immutable class to store Connect IQ specific device config parameters (prg limit, mem limit)
     */
    public static class AppTypeContext implements Serializable {

        private static final long serialVersionUID = 1L;
        public static final int INVALID_SIZE = -1;

        private final AppTypeManager.AppType mAppType;
        private final int mMemoryLimit;
        private final int mPrgLimit;

        /**
         * Holds the memory and program size limits for one app type; Device.getSupportedAppTypes
         * reads the app type field directly from these contexts.
         */
        public AppTypeContext(AppTypeManager.AppType appType, int memoryLimit, int prgLimit) {
            mAppType = appType;
            mMemoryLimit = memoryLimit;
            mPrgLimit = prgLimit;
        }

        public AppTypeManager.AppType getAppType() {
            return mAppType;
        }

        public int getMemoryLimit() {
            return mMemoryLimit;
        }

        public int getPrgLimit() {
            return mPrgLimit;
        }
    }

    /**
     *  Builder for Device instances
     */
    public static class Builder {

        private String              mId;    // Unique device id
        private String              mName;
        private HashMap<String, PartNumberContext> mPartNumbers;
        private List<Color>         mPalette;
        private int                 mBpp;
        private PixelFormat         mPixelFormat;
        private OutputColorSpace    mOutputColorSpace;
        private Orientation         mOrientation;
        private Icon                mLauncherIcon;
        private Icon                mComplicationIcon;
        private List<AppTypeContext>    mSupportedAppTypeContexts;
        private String              mDeviceFamilyId;
        private Resolution          mScreenResolution;
        private String              mWorldwidePartNumber;
        private boolean             mSupportsOrientationChange;
        private int                 mMenuBarHeight;
        private boolean             mSupportsAntiAliasedFonts;
        private boolean             mSupportsAlphaBlending;
        private List<ImageCompressor.Format> mImageFormats;
        private boolean             mSupportsGPU;
        private boolean             mSupportsExport;
        private boolean             mSupportsControlBar;
        private boolean             mSupportsActionMenu;
        private int                 mCodePageSize;
        private Set<String>         mSupportedAPIAnnotations;
        private boolean             mSupportsMenu2Divider;
        private String              mDeviceVersion;

        /**
         * Presets every optional field: orientation 0, 16 bits per pixel, DEFAULT pixel format, an
         * empty part-number map, export enabled, and null or false elsewhere, so build() works
         * after only the id and name are given.
         */
        public Builder(String aDeviceId, String aDeviceName) {
            mId = aDeviceId;
            mName = aDeviceName;
            mPartNumbers = new HashMap<>();
            mOrientation = Device.Orientation.GFX_ORNTN_0;
            mBpp = 16;
            mPixelFormat = PixelFormat.DEFAULT;
            mPalette = null;
            mLauncherIcon = null;  // null indicates icon unknown, bypass sizing code
            mComplicationIcon = null;  // null indicates icon unknown, bypass sizing code
            mSupportedAppTypeContexts = null;
            mDeviceFamilyId = null;
            mScreenResolution = null;
            mWorldwidePartNumber = null;
            mSupportsOrientationChange = false;
            mMenuBarHeight = 0;
            mSupportsAntiAliasedFonts = false;
            mSupportsAlphaBlending = false;
            mImageFormats = null;
            mSupportsGPU = false;
            // The only boolean flag that defaults to true, so a device supports export unless
            // setSupportsExport(false) is called.
            mSupportsExport = true;
            mSupportsControlBar = false;
            mSupportsActionMenu = false;
            mCodePageSize = 0;
            mSupportedAPIAnnotations = null;
            mSupportsMenu2Divider = false;
            mDeviceVersion = null;
            mOutputColorSpace = null;
        }

        /**
         * Copies references, not contents: the part-number map, palette, app-type contexts, image
         * formats and annotation set are shared with the source device. The palette copied is
         * whatever the source holds now, which is the generated RGB332 palette if getPalette was
         * already called on it.
         */
        public Builder(Device aDevice) {
            mId = aDevice.mId;
            mName = aDevice.mName;
            mPartNumbers = aDevice.mPartNumbers;
            mOrientation = aDevice.mOrientation;
            mBpp = aDevice.mBpp;
            mPixelFormat = aDevice.mPixelFormat;
            mPalette = aDevice.mPalette;
            mLauncherIcon = aDevice.mLauncherIcon;
            mComplicationIcon = aDevice.mComplicationIcon;
            mSupportedAppTypeContexts = aDevice.mSupportedAppTypeContexts;
            mDeviceFamilyId = aDevice.mDeviceFamilyId;
            mScreenResolution = aDevice.mScreenResolution;
            mWorldwidePartNumber = aDevice.mWorldwidePartNumber;
            mSupportsOrientationChange = aDevice.mSupportsOrientationChange;
            mMenuBarHeight = aDevice.mMenuBarHeight;
            mSupportsAntiAliasedFonts = aDevice.mSupportsAntiAliasedFonts;
            mSupportsAlphaBlending = aDevice.mSupportsAlphaBlending;
            mImageFormats = aDevice.mImageFormats;
            mSupportsGPU = aDevice.mSupportsGPU;
            mSupportsExport = aDevice.mSupportsExport;
            mSupportsControlBar = aDevice.mSupportsControlBar;
            mSupportsActionMenu = aDevice.mSupportsActionMenu;
            mCodePageSize = aDevice.mCodePageSize;
            mSupportedAPIAnnotations = aDevice.mSupportedAPIAnnotations;
            mSupportsMenu2Divider = aDevice.mSupportsMenu2Divider;
            mDeviceVersion = aDevice.mDeviceVersion;
            mOutputColorSpace = aDevice.mOutputColorSpace;
        }

        /**
         * Must not be null, because the Device constructor iterates over this map's entries and
         * would throw NullPointerException.
         */
        public Builder setPartNumbers(HashMap<String, PartNumberContext> aPartNumbers) {
            mPartNumbers = aPartNumbers;
            return this;
        }

        public Builder setPalette(List<Color> aPalette) {
            mPalette = aPalette;
            return this;
        }

        public Builder setBitsPerPixel(int aBpp) {
            mBpp = aBpp;
            return this;
        }

        public Builder setPixelFormat(PixelFormat aPixelFormat) {
            mPixelFormat = aPixelFormat;
            return this;
        }

        public Builder setOutputColorSpace(OutputColorSpace aOutputColorSpace) {
            mOutputColorSpace = aOutputColorSpace;
            return this;
        }

        public Builder setOrientation(Device.Orientation aOrientation) {
            mOrientation = aOrientation;
            return this;
        }

        public Builder setLauncherIcon(Icon aLauncherIcon) {
            mLauncherIcon = aLauncherIcon;
            return this;
        }


        public Builder setComplicationIcon(Icon aComplicationIcon) {
            mComplicationIcon = aComplicationIcon;
            return this;
        }

        public Builder setSupportedAppTypeContexts(List<AppTypeContext> aSupportedAppTypeContexts) {
            mSupportedAppTypeContexts = aSupportedAppTypeContexts;
            return this;
        }

        public Builder setDeviceFamilyId(String aDeviceFamilyId) {
            mDeviceFamilyId = aDeviceFamilyId;
            return this;
        }

        public Builder setScreenResolution(Resolution aScreenResolution) {
            mScreenResolution = aScreenResolution;
            return this;
        }

        public Builder setWorldwidePartNumber(String aWorldwidePartNumber) {
            mWorldwidePartNumber = aWorldwidePartNumber;
            return this;
        }

        public Builder setSupportsOrientationChange(boolean aSupportsOrientationChange) {
            mSupportsOrientationChange = aSupportsOrientationChange;
            return this;
        }

        public Builder setMenuBarHeight(int aMenuBarHeight) {
            mMenuBarHeight = aMenuBarHeight;
            return this;
        }

        public Builder setSupportsAntiAliasedFonts(boolean aSupportsAntiAliasedFonts) {
            mSupportsAntiAliasedFonts = aSupportsAntiAliasedFonts;
            return this;
        }

        public Builder setSupportsAlphaBlending(boolean aSupportsAlphaBlending) {
            mSupportsAlphaBlending = aSupportsAlphaBlending;
            return this;
        }

        public Builder setImageFormats(List<ImageCompressor.Format> aImageFormats) {
            mImageFormats = aImageFormats;
            return this;
        }

        public Builder setSupportsGPU(boolean aSupportsGPU) {
            mSupportsGPU = aSupportsGPU;
            return this;
        }

        public Builder setSupportsExport(boolean aSupportsExport) {
            mSupportsExport = aSupportsExport;
            return this;
        }

        public Builder setSupportsControlBar(boolean aSupportsControlBar) {
            mSupportsControlBar = aSupportsControlBar;
            return this;
        }

        public Builder setSupportsActionMenu(boolean aSupportsActionMenu) {
            mSupportsActionMenu = aSupportsActionMenu;
            return this;
        }

        public Builder setCodePageSize(int aCodePageSize) {
            mCodePageSize = aCodePageSize;
            return this;
        }

        public Builder setSupportedAPIAnnotations(Set<String> aSupportedAPIAnnotations) {
            mSupportedAPIAnnotations = aSupportedAPIAnnotations;
            return this;
        }

        public Builder setSupportsMenu2Divider(boolean aSupportsMenu2Divider) {
            mSupportsMenu2Divider = aSupportsMenu2Divider;
            return this;
        }

        public Builder setDeviceVersion(String aDeviceVersion) {
            mDeviceVersion = aDeviceVersion;
            return this;
        }

        /**
         * The arguments are positional and follow the constructor's parameter order, which differs
         * from the field order (orientation comes before bpp, output color space comes last), so a
         * new field must be placed at the same position in both.
         */
        public Device build() {
            return new Device(
                mId,
                mName,
                mPartNumbers,
                mOrientation,
                mBpp,
                mPixelFormat,
                mPalette,
                mLauncherIcon,
                mComplicationIcon,
                mSupportedAppTypeContexts,
                mDeviceFamilyId,
                mScreenResolution,
                mWorldwidePartNumber,
                mSupportsOrientationChange,
                mMenuBarHeight,
                mSupportsAntiAliasedFonts,
                mSupportsAlphaBlending,
                mImageFormats,
                mSupportsGPU,
                mSupportsExport,
                mSupportsControlBar,
                mSupportsActionMenu,
                mCodePageSize,
                mSupportedAPIAnnotations,
                mSupportsMenu2Divider,
                mDeviceVersion,
                mOutputColorSpace
            );
        }
    }

    /**
     * Groups languages with their part numbers
     */
    public static class PartNumberContext implements Serializable {

        private static final long serialVersionUID = 1L;
        private final String        mPartNumber;
        private final List<String>  mLanguages;
        private final Set<String>   mFontSet;
        private final Set<String>   mTTFonts;
        private final Short         mMinFirmwareVersion;
        private final ConnectIQVersion mConnectIQVersion;

        /**
         * Passes a new empty font set, so addTTFonts can never match a key for such a context and
         * its TrueType font set stays empty.
         */
        public PartNumberContext(String partNumber, List<String> languages, Short minFirmware, ConnectIQVersion connectIQVersion) {
            this(partNumber, languages, new HashSet<>(), minFirmware, connectIQVersion);
        }

        public PartNumberContext(String partNumber, List<String> languages, Set<String> fontSet, Short minFirmware, ConnectIQVersion connectIQVersion) {
            mPartNumber = partNumber;
            mLanguages = languages;
            mFontSet = fontSet;
            mMinFirmwareVersion = minFirmware;
            mConnectIQVersion = connectIQVersion;
            // Always starts empty; only addTTFonts fills it, so TrueType support queries return
            // false until that call.
            mTTFonts = new HashSet<>();
        }

        /**
         * Clears and refills the list held since construction, so that list must be modifiable;
         * the argument must be a different list, since clearing the same list first would leave it
         * empty.
         */
        public void setLanguages(ArrayList<String> languages) {
            // Replace existing languages with the given ones
            mLanguages.clear();
            mLanguages.addAll(languages);
        }

        public List<String> getLanguages() {
            return mLanguages;
        }

        public Short getMinFirmwareVersion() {
            return mMinFirmwareVersion;
        }

        public ConnectIQVersion getConnectIQVersion() {
            return mConnectIQVersion;
        }

        public String getPartNumber() {
            return mPartNumber;
        }

        /**
         * True when the stored version's excludeSymbol returns false for the given SDK version.
         */
        public boolean supportsSDKVersion(ConnectIQVersion sdkVersion) {
            return !mConnectIQVersion.excludeSymbol(sdkVersion);
        }

        public boolean containsCIQVersionMajorMinor(ConnectIQVersion sdkVersion) {
            return mConnectIQVersion.equalsMajorMinorOnly(sdkVersion);
        }

        /**
         * Adds the font names listed under each key that is in this part's font set, e.g. font set
         * {A} and map {A:[x,y], B:[z]} add x and y only; a null map does nothing, and repeated
         * calls accumulate.
         */
        public void addTTFonts(Map<String, List<String>> ttfonts) {
            if (ttfonts != null) {
                for (Map.Entry<String, List<String>> font : ttfonts.entrySet()) {
                    if (mFontSet.contains(font.getKey()))
                        mTTFonts.addAll(font.getValue());
                }
            }
        }

        public Set<String> getSupportedTTFonts() {
            return mTTFonts;
        }

        public boolean supportsTTFont(String ttfont) {
            return mTTFonts.contains(ttfont);
        }
    }

    /**
     * Copies the part-number map into a new HashMap but keeps the same context objects, editing
     * their language lists in place; the other arguments are stored as given.
     */
    public Device(
        String                  id,
        String                  name,
        HashMap<String,PartNumberContext> partNumber,
        Orientation             orientation,
        int                     bpp,
        PixelFormat             pixelFormat,
        List<Color>             palette,
        Icon                    launcherIcon,
        Icon                    complicationIcon,
        List<AppTypeContext>    supportedAppTypeContexts,
        String                  deviceFamilyId,
        Resolution              screenRes,
        String                  worldwidePartNumber,
        boolean                 supportsOrientationChange,
        int                     menuBarHeight,
        boolean                 supportsAntiAliasedFonts,
        boolean                 supportsAlphaBlending,
        List<ImageCompressor.Format> imgFormats,
        boolean                 hasGPU,
        boolean                 supportsExport,
        boolean                 supportsControlBar,
        boolean                 supportsActionMenu,
        int                     codePageSize,
        Set<String>             supportedAPIAnnotations,
        boolean                 supportsMenu2Divider,
        String                  deviceVersion,
        OutputColorSpace        outputColorSpace
        ) {
        mId = id;
        mName = name;
        mPartNumbers = new HashMap<>();
        mPixelFormat = pixelFormat;
        mOutputColorSpace = outputColorSpace;

        // Throws NullPointerException if the map is null, which is why the Builder starts from an
        // empty map.
        for(Entry<String,PartNumberContext> entry : partNumber.entrySet()) {
            ArrayList<String> langs = new ArrayList<>();
            for (String language : entry.getValue().getLanguages()) {
                // Matching ignores case, so "CHT" and "cht" both get "zht" added directly before
                // them; e.g. [eng, cht] becomes [eng, zht, cht].
                if (language.equalsIgnoreCase("cht")) {
                    langs.add("zht");             // Add old zht
                } else if (language.equalsIgnoreCase("chs")) {
                    langs.add("zhs");             // and zhs to legacy
                }
                langs.add(language);
            }
            // langs is a new list built before setLanguages clears the context's own list, so no
            // language is lost in the swap.
            PartNumberContext context = entry.getValue();
            context.setLanguages(langs);
            mPartNumbers.put(entry.getKey(), context);
        }

        mOrientation = orientation;
        mBpp = bpp;
        mPalette = palette;
        mLauncherIcon = launcherIcon;
        mComplicationIcon = complicationIcon;
        mSupportedAppTypeContexts = supportedAppTypeContexts;
        mDeviceFamilyId = deviceFamilyId;
        mScreenResolution = screenRes;
        mWorldwidePartNumber = worldwidePartNumber;
        mSupportsOrientationChange = supportsOrientationChange;
        mMenuBarHeight = menuBarHeight;
        mSupportsAntiAliasedFonts = supportsAntiAliasedFonts;
        mSupportsAlphaBlending = supportsAlphaBlending;
        mImageFormats = imgFormats;
        mSupportsGPU = hasGPU;
        mSupportsExport = supportsExport;
        mSupportsControlBar = supportsControlBar;
        mSupportsActionMenu = supportsActionMenu;
        mCodePageSize = codePageSize;
        mSupportedAPIAnnotations = supportedAPIAnnotations;
        mSupportsMenu2Divider = supportsMenu2Divider;
        mDeviceVersion = deviceVersion;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Resolves the part number through getPartNumberContext, so null or empty means the worldwide
     * part number and an unknown one throws IllegalArgumentException.
     */
    public ConnectIQVersion getConnectIQVersion(String partNumber) throws IllegalArgumentException {
        PartNumberContext partNumberContext = getPartNumberContext(partNumber);

        return partNumberContext.getConnectIQVersion();
    }

    /**
     * Falls back to the worldwide part number only when the argument is null or empty; a non-empty
     * but unknown part number is not redirected.
     */
    private PartNumberContext getPartNumberContext(String partNumber) throws IllegalArgumentException {
        PartNumberContext partNumberContext = null;
        if (partNumber == null || partNumber.isEmpty())
            partNumberContext = mPartNumbers.get(mWorldwidePartNumber);
        else
            partNumberContext = mPartNumbers.get(partNumber);

        // Also reached when the fallback fails, e.g. a null worldwide part number with no null key
        // in the map; the message shows the part number as passed, which may be 'null'.
        if (partNumberContext == null) {
            String message = String.format("Invalid part number '%s' provided for device '%s'.", partNumber, mId);
            throw new IllegalArgumentException(message);
        }
        return partNumberContext;
    }

    public HashMap<String, PartNumberContext> getPartNumbers() {
        return mPartNumbers;
    }

    /**
     * Returns a copy, so changes to the result do not touch the context; unlike
     * getPartNumberContext there is no worldwide fallback, and an unknown part number throws
     * NullPointerException.
     */
    public List<String> getLanguagesForPartNumber(String partNumber) {
        return new ArrayList<>(mPartNumbers.get(partNumber).getLanguages());
    }

    /**
     * Auto-unboxes the stored Short, so a null minimum firmware or an unknown part number throws
     * NullPointerException.
     */
    public short getMinFirmwareForPartNumber(String partNumber) {
        return mPartNumbers.get(partNumber).getMinFirmwareVersion();
    }

    /**
     * Union of all part numbers' languages without duplicates, each kept at its first appearance;
     * the order across part numbers follows HashMap iteration and is not fixed.
     */
    public List<String> getSupportedLanguages() {
        List<String> supportedLanguages = new ArrayList<>();
        for(Entry<String,PartNumberContext> entry : mPartNumbers.entrySet())
            for (String l : entry.getValue().getLanguages())
                if (!supportedLanguages.contains(l))
                    supportedLanguages.add(l);
        return supportedLanguages;
    }

    /**
     * Builds and caches a palette only for RGB332; every later call returns that same list, and
     * other formats return null unless setPalette gave one.
     */
    public List<Color> getPalette() {
        if (mPalette == null)
            switch(mPixelFormat) {
                case RGB332:
                    mPalette = getRGB332ColorPalette();
                    break;
            }
        return mPalette;
    }

    /**
     * Red and green step evenly over eight levels (about 255/7 each) and blue over four (255/3 =
     * 0x55 each).
     */
    private List<Color> getRGB332ColorPalette() {
        // Define the number of red, green and blue values in the RGB332 color scheme
        final int redValues[] = { 0x00, 0x24, 0x49, 0x6d, 0x92, 0xb6, 0xdb, 0xff }; //  8 shades of red
        final int greenValues[] = { 0x00, 0x24, 0x49, 0x6d, 0x92, 0xb6, 0xdb, 0xff }; //  8 shades of green
        final int blueValues[] = { 0x00, 0x55, 0xaa, 0xff }; //  4 shades of blue
        // Red and green are 3 bits, blue is only 2 bits. Below is the formula to compute the size of the color palette:
        // NUM_COLORS = 2^(number of red bits + number of green bits + number of blue bits)
        final int NUM_COLORS = (int) Math.pow(2, 3 + 3 + 2); // 2^( #R bits + #G bits + #B bits) - total number of possible colors
        // 8 red × 8 green × 4 blue = 256 entries, which matches NUM_COLORS, so the capacity is
        // exact.
        List<Color> palette = new ArrayList<>(NUM_COLORS);
        // Red is the outer loop and blue the inner, so an entry's index is r*32 + g*4 + b in level
        // indices; e.g. index 5 is red level 0, green level 1, blue level 1, giving (0x00, 0x24,
        // 0x55).
        for (int r : redValues) {
            for (int g : greenValues) {
                for (int b : blueValues) {
                    palette.add(new Color(0xff, r, g, b));
                }
            }
        }
        // Replaces that one slot with a fully transparent color, so 255 opaque entries remain and
        // the list length stays 256.
        palette.set(227, new Color(0, 0, 0, 0)); // Set the given palette entry to transparent
        return palette;
    }

    public int getBitsPerPixel() {
        return mBpp;
    }

    public List<ImageCompressor.Format> getImageFormats() { return mImageFormats; }

    /**
     * A null format list gives false instead of throwing.
     */
    public boolean checkImageFormatSupport( ImageCompressor.Format f ) { return mImageFormats != null && mImageFormats.contains(f); }

    /**
     * With a GPU, the bit depth overrides even a non-DEFAULT stored format: 8 bpp gives ARGB2222,
     * and 16 bpp gives ARGB1555, or DEFAULT when a palette is used. Without a GPU, or with another
     * depth such as 4, the stored format is returned.
     */
    public PixelFormat getPixelFormat(boolean usePalette) {
        PixelFormat format = mPixelFormat;
        if (supportsGPU()) {
            switch (getBitsPerPixel()) {
                case 8:
                    format = PixelFormat.ARGB2222;
                    break;
                case 16:
                    format = usePalette ? PixelFormat.DEFAULT : PixelFormat.ARGB1555;
                    break;
            }
        }
        return format;
    }

    // Get the pixel format to use for simulation of the device graphics functions using standard 32bit RGB pixels
    public PixelFormat getNonPalettePixelFormat() {
        PixelFormat format = mPixelFormat;
        // Unlike getPixelFormat, only a DEFAULT stored format is overridden and the palette choice
        // plays no part, so a device stored as RGB332 keeps RGB332 even with a GPU.
        if (format == PixelFormat.DEFAULT && supportsGPU()) {
            switch (getBitsPerPixel()) {
                case 8:
                    format = PixelFormat.ARGB2222;
                    break;
                case 16:
                    format = PixelFormat.ARGB1555;
                    break;
            }
        }
        return format;
    }

    public boolean supportsGPU() {
        return mSupportsGPU;
    }

    public boolean supportsExport() { return mSupportsExport; }

    public boolean supportsControlBar() { return mSupportsControlBar; }

    public boolean supportsActionMenu() { return mSupportsActionMenu; }

    public Device.Orientation getOrientation() {
        return mOrientation;
    }

    public Icon getLauncherIcon() {
        return mLauncherIcon;
    }

    public Icon getComplicationIcon() {
        return mComplicationIcon;
    }

    // returns a list of all supported app types for a device
    public List<AppTypeManager.AppType> getSupportedAppTypes() {
        List<AppTypeManager.AppType> supportedAppTypes = new ArrayList<>();

        // A null context list gives an empty list, so callers can iterate without a null check; a
        // new list is built on each call and duplicates are kept.
        if (mSupportedAppTypeContexts != null) {
            for (AppTypeContext ap : mSupportedAppTypeContexts) {
                supportedAppTypes.add(ap.mAppType);
            }
        }

        return supportedAppTypes;
    }

    // returns a list of all supported app type contexts for a device
    public List<AppTypeContext> getSupportedAppTypeContexts() {

        // May return null, unlike getSupportedAppTypes, which turns null into an empty list.
        return mSupportedAppTypeContexts;
    }

    /**
     * Compares by identity (==) against each supported type, rebuilding the type list on every
     * call.
     */
    public boolean supportsAppType(AppTypeManager.AppType appType) {

        for (AppTypeManager.AppType type : getSupportedAppTypes()) {
            if (appType == type) return true;
        }

        return false;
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

    public int getMenuBarHeight() {
        return mMenuBarHeight;
    }

    public boolean supportsAntiAliasedFonts() {
        return mSupportsAntiAliasedFonts;
    }

    public boolean supportsAlphaBlending() {
        return mSupportsAlphaBlending;
    }

    /**
     * Overrides the lazy default; setting null lets getPalette regenerate the RGB332 palette on
     * its next call.
     */
    public void setPalette(List<Color> palette) {
        mPalette = palette;
    }

    public boolean supportsOrientationChange() {
        return mSupportsOrientationChange;
    }

    /**
     * True if any part number supports the version; it stops at the first match, and an empty
     * part-number map gives false.
     */
    public boolean supportsSDKVersion(ConnectIQVersion sdkVersion) {
        boolean versionSupported = false;

        for (PartNumberContext partContext : mPartNumbers.values()) {
            versionSupported = partContext.supportsSDKVersion(sdkVersion);
            if (versionSupported) {
                break;
            }
        }

        return versionSupported;
    }

    /**
     * Same any-part-number rule as supportsSDKVersion, but compares only major and minor through
     * equalsMajorMinorOnly.
     */
    public boolean containsCIQVersionMajorMinor(ConnectIQVersion sdkVersion) {
        boolean versionMatched = false;

        for (PartNumberContext partContext : mPartNumbers.values()) {
            versionMatched = partContext.containsCIQVersionMajorMinor(sdkVersion);
            if (versionMatched) {
                break;
            }
        }

        return versionMatched;
    }

    /**
     * Keeps one entry per distinct version by ConnectIQVersion.equals, in HashMap iteration order.
     */
    public List<ConnectIQVersion> getSupportedConnectIQVersions() {
        List<ConnectIQVersion> versions = new ArrayList<>();

        for(Entry<String, PartNumberContext> partNumberEntry : mPartNumbers.entrySet()) {
            if ( ! versions.contains(partNumberEntry.getValue().getConnectIQVersion())) {
                versions.add(partNumberEntry.getValue().getConnectIQVersion());
            }
        }

        return versions;
    }

    /**
     * True only when the resolved part has at least one TrueType font, so it depends on addTTFonts
     * having been called on that context.
     */
    public boolean supportsTTFonts(String partNumber) throws IllegalArgumentException {
        PartNumberContext partNumberContext = getPartNumberContext(partNumber);

        return !partNumberContext.getSupportedTTFonts().isEmpty();
    }

    /**
     * Uses the same lookup and fallback as supportsTTFonts, so an unknown part number throws
     * IllegalArgumentException rather than returning false.
     */
    public boolean supportsTTFont(String partNumber, String ttfont) throws IllegalArgumentException {
        PartNumberContext partNumberContext = getPartNumberContext(partNumber);

        return partNumberContext.supportsTTFont(ttfont);
    }

    public int getCodePageSize() {
        return mCodePageSize;
    }

    public Set<String> getSupportedAPIAnnotations() {
        return mSupportedAPIAnnotations;
    }

    /**
     * The annotations belong to the whole device, so every part number has the same ones.
     */
    public Set<String> getSupportedAPIAnnotations(String partNumber) {
        return mSupportedAPIAnnotations;
    }

    public boolean supportsMenu2Divider() {
        return mSupportsMenu2Divider;
    }

    public String getDeviceVersion() { return mDeviceVersion; }

    public OutputColorSpace getOutputColorSpace() { return mOutputColorSpace; }

    /**
     * Sorts by name, or by id when the name is null, after the same normalization on both sides;
     * the comparison ignores case.
     */
    @Override
    public int compareTo(Device other) {
        String device0name = (mName != null) ? mName : mId;
        String device1name = (other.mName != null) ? other.mName : other.mId;
        // replaceAll takes a regex, but these characters have no special regex meaning, so each is
        // replaced literally: accented letters become plain and trademark marks are dropped.
        device0name = device0name.replaceAll("ē", "e");
        device0name = device0name.replaceAll("í", "i");
        device0name = device0name.replaceAll("™", "");
        device0name = device0name.replaceAll("®", "");
        device1name = device1name.replaceAll("ē", "e");
        device1name = device1name.replaceAll("í", "i");
        device1name = device1name.replaceAll("™", "");
        device1name = device1name.replaceAll("®", "");
        // After normalization "Fēnix™" and "fenix" compare as 0, so distinct devices can sort as
        // equal.
        return device0name.compareToIgnoreCase(device1name);
    }
}
