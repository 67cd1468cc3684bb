package com.garmin.connectiq.common.devices;

import java.io.Serializable;

/***
 * This class provides a container for storing and easily comparing Connect IQ versions. All
 * Connect IQ versions will be of the form major.minor.micro. For beta releases, each beta release
 * number will be appended in a daily-build beta version form. For example: 1.2.54.beta6.
 * A full version description looks something like this:
 * major.minor[2].micro[2].betaN
 * Alternatively, it can look like this:
 * major.minor.micro
 */
public class ConnectIQVersion implements Comparable<ConnectIQVersion>, Serializable {

    private static final long serialVersionUID = 1L;

    // Static Connect IQ versions
    public static final ConnectIQVersion v1_0_0 = new ConnectIQVersion(1,0, 0);
    public static final ConnectIQVersion v1_2_0 = new ConnectIQVersion(1,2, 0);
    /** As of 1.3.0, you can use the Char constructed type */
    public static final ConnectIQVersion v1_3_0 = new ConnectIQVersion(1,3, 0);
    public static final ConnectIQVersion v1_4_4 = new ConnectIQVersion(1,4, 4);
    public static final ConnectIQVersion v2_0_0 = new ConnectIQVersion(2,0, 0);
    // as of 2.1.0, signed applications are supported, compiler Argc is supported, and the runNoEvil annotation is allowed
    public static final ConnectIQVersion v2_1_0 = new ConnectIQVersion(2,1, 0);
    /** The annotations for app trials are allowed */
    public static final ConnectIQVersion v2_3_0 = new ConnectIQVersion(2,3, 0);
    // as of 2.4.0, .jungle support has been added
    public static final ConnectIQVersion v2_4_0 = new ConnectIQVersion(2,4, 0);
    // as of 3.0.0, Smart Menus are supported
    public static final ConnectIQVersion v3_0_0 = new ConnectIQVersion(3,0, 0);
    // as of 3.1.0, Animated Bitmaps, Text Areas, Crash Log Viewer, MonkeyMotion, and Glances are supported
    public static final ConnectIQVersion v3_1_0 = new ConnectIQVersion(3,1, 0);
    // as of 3.2.0, devices.json support was added
    public static final ConnectIQVersion v3_2_0 = new ConnectIQVersion(3,2, 0);
    // as of 3.3.0, CIQ added support for drawable.isVisible()
    public static final ConnectIQVersion v3_3_0 = new ConnectIQVersion(3,3, 0);
    // as of 3.4.0, action menus, subscreen icons and TrueType fonts are supported
    public static final ConnectIQVersion v3_4_0 = new ConnectIQVersion(3,4, 0);
    // as of 4.0.0, CIQ added super app capabilities, data field validation, API levels
    public static final ConnectIQVersion v4_0_0 = new ConnectIQVersion(4,0, 0);
    // Catch block local counts
    public static final ConnectIQVersion v4_0_5 = new ConnectIQVersion(4,0, 5);
    // Float/char equality
    public static final ConnectIQVersion v4_0_7 = new ConnectIQVersion(4,0, 7);
    public static final ConnectIQVersion v4_1_6 = new ConnectIQVersion(4,1, 6);
    public static final ConnectIQVersion v4_1_8 = new ConnectIQVersion(4,1, 8);
    public static final ConnectIQVersion v4_2_0 = new ConnectIQVersion(4,2, 0);
    public static final ConnectIQVersion v5_0_0 = new ConnectIQVersion(5,0, 0);
    public static final ConnectIQVersion v5_1_0 = new ConnectIQVersion(5,1, 0);

    /**
     * A beta number of 0 marks a release version; toString omits the beta part and isBeta returns
     * false.
     */
    public static final short INVALID_BETA_VERSION = 0;

    /**
     * Both constructors keep minor, micro and beta within 0..99 so each fits its two decimal
     * places in toExtendedForm.
     */
    private final short mMajor;
    private final short mMinor;
    private final short mMicro;
    private final short mBeta;



    /***
     * Constructor for constructing a non-beta version of ConnectIQVersion.
     *
     * @param majorField The major field as referenced in the version string
     * @param minorField The minor field as referenced in the version string
     * @param microField The micro field as referenced in the version string
     */
    public ConnectIQVersion(int majorField, int minorField, int microField) {
        this(majorField, minorField, microField, INVALID_BETA_VERSION);
    }

    /***
     * Constructor for constructing a Beta Version of ConnectIQVersion. Note that all upgradeable beta
     * formats will follow the format of major.minor.micro.betaN where betaN is the string "beta".
     * That portion of the string is ignored, and N is used as an integer that holds the beta version
     * number. If the N value is 0 then this will be considered a non-beta version.
     *
     * @param majorField The major field as referenced in the version string
     * @param minorField The minor field as referenced in the version string
     * @param microField The micro field as referenced in the version string
     * @param betaNumber The number in the beta string (betaN)
     */
    public ConnectIQVersion(int majorField, int minorField, int microField, int betaNumber) {
        if (majorField < 0 ||
                minorField < 0 || minorField > 99 ||
                microField < 0 || microField > 99 ||
                betaNumber < 0 || betaNumber > 99) {
            throw new IllegalArgumentException("The minor, micro, and beta fields must be non-negative and less than 100");
        }

        this.mMajor = (short) majorField;
        this.mMinor = (short) minorField;
        this.mMicro = (short) microField;
        this.mBeta = (short) betaNumber;
    }

    /***
     * Constructor for constructing a version from a String. The string must follow the format of
     * major.minor.micro.betaN where major, minor, and micro are valid integers and the optional betaN
     * is the string "beta" followed immediately by the beta number. Anything after a '-' is ignored.
     *
     * @param versionString The full version string.
     */
    public ConnectIQVersion(String versionString) {
        // Everything from the first '-' on is dropped, so 3.1.0-rc1 parses as 3.1.0.
        String version = versionString.split("-")[0];

        // Minor, micro and the beta number are limited to one or two digits, matching the 0..99
        // range of the int constructor. Major has no digit limit here, but Short.parseShort throws
        // NumberFormatException above 32767.
        if (!version.matches("\\d+[.]\\d{1,2}[.]\\d{1,2}(\\.beta\\d{1,2})?")) {
            throw new IllegalArgumentException("Connect IQ version string must be in the format " + 
                                               "major.minor.micro.betaN where each field is a " +
                                               "non-negative integer except for the betaN field, " +
                                               "which is a string, and optional. The minor and " +
                                               "micro fields must be less than 100 and the N " +
                                               "value in the betaN field must be less than 100");
        }

        String []numberFields = version.split("\\.");
        this.mMajor = Short.parseShort(numberFields[0]);
        this.mMinor = Short.parseShort(numberFields[1]);
        this.mMicro = Short.parseShort(numberFields[2]);

        // After the regex check a fourth field can only be betaN; substring(4) skips the word
        // beta, so beta6 gives 6 and beta0 reads as a release.
        if (numberFields.length > 3) {
            String betaNumberStr = numberFields[3];
            this.mBeta = Short.parseShort(betaNumberStr.substring(4, betaNumberStr.length()));
        } else {
            this.mBeta = INVALID_BETA_VERSION;
        }
    }

    @Override
    public int compareTo(ConnectIQVersion aOtherVersion) {
        // Null is rejected explicitly, as Comparable requires.
        if (aOtherVersion == null) {
            throw new NullPointerException();
        }

        return toExtendedForm() - aOtherVersion.toExtendedForm();
    }

    private int toExtendedForm() {
        // Packs the fields into one decimal number: 1.2.54.beta6 gives 1000000 + 20000 + 5400 + 6
        // = 1025406. Because beta is added, 1.2.54.beta6 compares greater than 1.2.54.
        int extendedVersion = mMajor * 1000000;
        extendedVersion += mMinor * 10000;
        extendedVersion += mMicro * 100;
        extendedVersion += mBeta;
        return extendedVersion;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConnectIQVersion)) {
            return false;
        }

        // Compares the packed form, so equals agrees with compareTo.
        return this.toExtendedForm() == ((ConnectIQVersion) obj).toExtendedForm();
    }

    @Override
    public int hashCode() {
        // Uses the same four fields that make up the packed form, so equal versions hash equally.
        int hash = 3;
        hash = 53 * hash + this.mMajor;
        hash = 53 * hash + this.mMinor;
        hash = 53 * hash + this.mMicro;
        hash = 53 * hash + this.mBeta;

        return hash;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // Always insert valid fields for the major, minor, and micro properties.
        builder.append(mMajor);
        builder.append('.');
        builder.append(mMinor);
        builder.append('.');
        builder.append(mMicro);

        // Add the beta version string if this is a beta release.
        if (mBeta != INVALID_BETA_VERSION) {
            // Same form the string constructor accepts, e.g. 1.2.54.beta6.
            builder.append(".beta");
            builder.append(mBeta);
        }

        return builder.toString();
    }

    /***
     * This function returns true if the major and minor version fields are equal.
     *
     * @param rhsVersion The version to check the  major/minor fields against.
     * @return true if the major and minor fields are equal, otherwise false.
     */
    public boolean equalsMajorMinorOnly(ConnectIQVersion rhsVersion) {
        // Micro and beta are ignored, so 3.1.0 and 3.1.5.beta2 match here.
        return this.mMajor == rhsVersion.mMajor && this.mMinor == rhsVersion.mMinor;
    }

    /***
     * This function creates a display string that only supports the major and minor fields of the
     * version, and replaces the micro with the character 'x'.  It is intended to be used for places
     * in the GUI where the micro version does not apply.
     *
     * @return A string in major.minor.x format.
     */
    public String getMajorMinorDisplayString() {
        // For 3.1.4 this gives 3.1.x.
        StringBuilder versionStr = new StringBuilder();
        versionStr.append(getMajor());
        versionStr.append('.');
        versionStr.append(getMinor());
        versionStr.append('.');
        versionStr.append('x');

        return versionStr.toString();
    }
    
    public boolean greaterThan(ConnectIQVersion aOtherVersion) {
        // Each comparison helper goes through compareTo and throws NullPointerException for a null
        // argument.
        return (this.compareTo(aOtherVersion) > 0);
    }

    public boolean greaterThanOrEqualTo(ConnectIQVersion aOtherVersion) {
        return (this.compareTo(aOtherVersion) >= 0);
    }

    public boolean lessThan(ConnectIQVersion aOtherVersion) {
        return (this.compareTo(aOtherVersion) < 0);
    }

    public boolean lessThanOrEqualTo(ConnectIQVersion aOtherVersion) {
        return (this.compareTo(aOtherVersion) <= 0);
    }

    /***
     * This function returns the major portion of the version.
     *
     * @return This version's major field.
     */
    public short getMajor() {
        return this.mMajor;
    }

    /***
     * This function returns the minor portion of the version.
     *
     * @return This version's minor field.
     */
    public short getMinor() {
        return this.mMinor;
    }

    /***
     * This function returns the micro portion of the version.
     *
     * @return This version's micro field.
     */
    public short getMicro() {
        return this.mMicro;
    }

    /***
     * This function returns the beta portion of the version.
     *
     * @return This version's beta field.
     */
    public short getBeta() {
        return this.mBeta;
    }

    /***
     * Returns true if this ConnectIQVersion describes a beta release of the Connect IQ SDK.
     */
    public boolean isBeta() {
        return this.mBeta != INVALID_BETA_VERSION;
    }

    /**
     * Utility function to check whether a certain feature is supported within a given range.
     * Versions at or above maxVersion are supported, as are versions of an earlier major
     * release that are at or above minVersion.
     */
    private boolean checkVersion(ConnectIQVersion minVersion, ConnectIQVersion maxVersion) {
        // With 1.4.4 and 2.4.0: 1.4.4 and 1.9.0 pass the second branch, 2.4.0 and 3.0.0 pass the
        // first, and 2.0.0 fails both because its major is not below 2.
        if(this.greaterThanOrEqualTo(maxVersion)) {
            return true;
        } else if((this.getMajor() < maxVersion.getMajor()) && this.greaterThanOrEqualTo(minVersion)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * As of 1.3.0, the Char type is supported.
     */
    public boolean hasCharSupport() {
        // With this range 1.3.0 and 2.1.0 return true while 2.0.0 returns false; the same range is
        // used by the other 1.3.0 checks below.
        return this.checkVersion(v1_3_0, v2_1_0);
    }

    /**
     * As of 1.3.0, the compiler adds support for app signing.
     */
    public boolean hasAppSigningSupport() {
        return this.checkVersion(v1_3_0, v2_1_0);
    }

    /**
     * As of 2.3.0 the compiler adds support for trial apps.
     */
    public boolean hasAppTrialsSupport() {
        return this.greaterThanOrEqualTo(v2_3_0);
    }

    /**
     * As of 1.3.0, the compiler adds support for the minSdkVersion argument.
     */
    public boolean hasMinSDKVersionSupport() {
        return this.checkVersion(v1_3_0, v2_1_0);
    }

    /***
     * As of 2.1.3, the compiler adds support for the sdkVersion=""build flag.
     *
     * @return true if the sdkVersion build flag is supported, false otherwise.
     */
    public boolean hasSdkVersionBuildOptionSupport() {
        return this.greaterThanOrEqualTo(new ConnectIQVersion(2,1, 3));
    }

    /**
     * As of 2.1.0, the SDK argument is optional.
     */
    public boolean hasOptionalSdkArgumentSupport() {
        return this.greaterThanOrEqualTo(v2_1_0);
    }

    /**
     * As of 2.1.0, monkeygraphs are supported. This is only for monkeygraphs, not monkeybarrel support
     */
    public boolean hasMonkeygraphsSupport() {
        return this.greaterThanOrEqualTo(v2_1_0);
    }

    /**
     * As of 1.3.0, rle compression in bitmaps is supported.
     */
    public boolean hasRleCompressionSupport() {
        return this.checkVersion(v1_3_0, v2_1_0);
    }

    /**
     * As of 1.3.0, the compiler Argc is supported
     */
    public boolean hasArgcSupport() {
        return this.checkVersion(v1_3_0, v2_1_0);
    }

    /**
     * As of 2.1.0, the compiler will allow the runNoEvil annotation
     */
    public boolean hasRunNoEvilSupport() {
        return this.greaterThanOrEqualTo(v2_1_0);
    }
    
    /**
     * As of 2.3.0 Bitmap compression was added
     */
    public boolean hasCompressedBitmapSupport() {
        return this.greaterThanOrEqualTo(v2_3_0);
    }


    /**
     * As of 2.3.0 the ability to self-profile was added.
     */
    public boolean hasModuleSelfInjectionSupport() {
        return this.greaterThanOrEqualTo(v2_3_0);
    }
    
    /**
     * As of 4.0.0 the advanced image API was added.
     */
     public boolean hasAdvancedImageSupport() {
        return this.greaterThanOrEqualTo(v4_0_0);
     }

    /**
     * As of 2.3.0 the Background annotation was added.
     */
    public boolean hasBackgroundSupport() {
        return this.greaterThanOrEqualTo(v2_3_0);
    }

    /**
     * As of 2.3.0, debugging was added
     */
    public boolean hasDebuggingSupport() {
        return this.greaterThanOrEqualTo(v2_3_0);
    }
    
    /**
     * As of 2.4.0, .jungle files were added to the compiler
     */
    public boolean hasJungleFileSupport() {
        return this.greaterThanOrEqualTo(v2_4_0);
    }
    
    /**
     * Monkey barrels are supported from 1.4.4 in the 1.x line and from 2.4.0 onward.
     */
    public boolean hasMonkeyBarrelSupport() {
        return this.checkVersion(v1_4_4, v2_4_0);
    }
    
    /**
     * As of 3.0.0, smart menus are supported.
     */
    public boolean hasMenu2Support() {
        return this.greaterThanOrEqualTo(v3_0_0);
    }
    
    /**
     * As of 2.3.0, JSON resources were added.
     */
    public boolean hasJsonResourceSupport() {
        return this.greaterThanOrEqualTo(v2_3_0);
    }
    
    /**
     * As of 2.1.0, the compiler added support for ANT+FIT.
     */
    public boolean hasFitContributionSupport() {
        return this.greaterThanOrEqualTo(v2_1_0);
    }
    
    public boolean hasByteArraySupport() {
        return this.greaterThanOrEqualTo(v3_0_0);
    }
    
    /**
     * As of 3.1.0 the compiler supports animated bitmaps.
     */
    public boolean hasAnimationSupport() {
        return this.greaterThanOrEqualTo(new ConnectIQVersion(3,1, 0));
    }
    
    /**
     * As of 3.1.0 the compiler supports multi-line text areas.
     */
    public boolean hasTextAreaSupport() {
        return this.greaterThanOrEqualTo(new ConnectIQVersion(3,1, 0));
    }

    /**
     * As of 3.1.0, applications can access the on-device crash log viewer.
     */
    public boolean hasCrashLogViewerSupport() {
        return this.greaterThanOrEqualTo(v3_1_0);
    }
    
    /**
     * As of 3.1.0, applications can access the MonkeyMotion API
     */
    public boolean hasMonkeyMotionSupport() {
        return this.greaterThanOrEqualTo(v3_1_0);
    }

    /**
     * As of 3.1.0, applications can access the API for glances
     */
    public boolean hasGlanceSupport() {
        return this.greaterThanOrEqualTo(v3_1_0);
    }
    
    /**
     * As of 3.1.3, the compiler will allow resource scopes of application
     */
    public boolean hasResourceScopeSupport() {
        return this.greaterThanOrEqualTo(new ConnectIQVersion(3,1, 3));
    }
    
    /**
     * As of 3.2.0, devices.json was added to the SDK
     */
    public boolean hasDeviceJsonSupport() {
        return this.greaterThanOrEqualTo(v3_2_0);
    }

    /**
     * As of 3.3.0, drawable.isVisible() is supported
     */
    public boolean hasDrawableIsVisibleSupport() {
        return this.greaterThanOrEqualTo(v3_3_0);
    }

    public boolean hasSuperAppSupport() {
        return this.greaterThanOrEqualTo(v4_0_0);
    }
    
    public boolean hasLiveValidationSupport() {
        return this.greaterThanOrEqualTo(v4_0_0);
    }
    
    public boolean hasMinApiLevelSupport() {
        return this.greaterThanOrEqualTo(v4_0_0);
    }
    
    public boolean hasCatchBlockLocalCountSupport() {
        return this.greaterThanOrEqualTo(v4_0_5);
    }
    
    /**
     * As of 4.0.7, equality checks between floats and chars are supported.
     */
    public boolean hasFloatCharEqualsSupport() {
        return this.greaterThanOrEqualTo(v4_0_7);
    }
    
    /**
     * As of 4.1.6, applications have the API to launch other apps.
     * @return true if the SDK has support for launching apps
     */
    public boolean hasAppLauchingSupport() {
        return this.greaterThanOrEqualTo(v4_1_6);
    }
    
    /**
     * As of 4.2.0, applications have the API to work onto the complications ring
     */
    public boolean hasComplicationsSupport() {
        return this.greaterThanOrEqualTo(v4_2_0);
    }
    
    /**
     * As of 4.2.0, apps can have sprites in their action menus
     */
    public boolean hasActionMenuSupport() {
        // 3.4.0 up to the end of 3.x and 4.2.0 onward pass; 4.0.0 and 4.1.x return false.
        return this.checkVersion(v3_4_0, v4_2_0);
    }
    
    /**
     * As of 4.2.0, there is an API for checking whether a subscreen will have an icon
     */
    public boolean hasSubscreenIconSupport() {
        return this.checkVersion(v3_4_0, v4_2_0);
    }
    
    /**
     * As of 4.2.0, TrueType fonts are supported
     */
    public boolean hasTTFontSupport() {
        return this.checkVersion(v3_4_0, v4_2_0);
    }
    
    public boolean hasMenuThemeSupport() {
        return this.greaterThanOrEqualTo(v4_1_8);
    }
    
    public boolean hasOpcodesV2Support() {
        return this.greaterThanOrEqualTo(v5_0_0);
    }
    
    public boolean hasCodePagingSupport() {
        return this.greaterThanOrEqualTo(v5_1_0);
    }
    
    public boolean hasMoreThan9ArgumentsSupport() {
        return this.greaterThanOrEqualTo(v5_0_0);
    }
    
    public boolean hasResourceIdSupport() {
        return this.greaterThanOrEqualTo(v5_0_0);
    }
    
    public boolean hasLongCharAdditionSupport() {
        return this.greaterThanOrEqualTo(v5_0_0);
    }
    
    public boolean hasWatchfaceConfigSupport() {
        return this.greaterThanOrEqualTo(v5_1_0);
    }
    
    public boolean hasNativeLibrarySupport() {
        return this.greaterThanOrEqualTo(v5_1_0);
    }
    
    public boolean hasSensorPairingSupport() {
        return this.greaterThanOrEqualTo(v5_1_0);
    }
        
    
    /**
     * Utility function to check whether or not a symbol is excluded from the installation device.
     * Compares the device version to the symbol version along with taking into account that
     * 2.0 symbols on 1.x devices are a special case.
     * @param minVersion: The minimum version for the symbol.
     */
    public boolean excludeSymbol(ConnectIQVersion minVersion) {
        // The beta number of minVersion is dropped before comparing, so a symbol marked
        // 3.0.0.beta2 is kept on a 3.0.0 device. Only the local copy is replaced; the caller's
        // object is not changed.
        minVersion = new ConnectIQVersion(minVersion.getMajor(), minVersion.getMinor(), minVersion.getMicro());
        if(this.greaterThanOrEqualTo(minVersion)) {
            return false;
        } else if(minVersion.getMajor() == 2 && minVersion.getMinor() == 0 && this.getMajor() == 1){
            return this.lessThan(v1_2_0);
        } else {
            // Any other symbol newer than the device is excluded.
            return true;
        }
    }

}
