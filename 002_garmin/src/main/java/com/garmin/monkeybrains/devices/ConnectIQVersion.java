package com.garmin.monkeybrains.devices;

/**
 * This class encapsulates a Connect IQ version number comprised of a major, minor and micro number.
 * For the purpose of comparison the class will convert the representation to an integer of 10000*mMajor + 100*mMinor + mMicro.
 */
public class ConnectIQVersion implements Comparable<ConnectIQVersion> {

    /**
     * The value used for version 2.0.0
     */
    public static final ConnectIQVersion v2_0_0 = new ConnectIQVersion(2, 0, 0);

    /**
     * Stored as short. The int constructor casts without checks, so values above 32767 wrap
     * around.
     */
    private final short mMajor;
    private final short mMinor;
    private final short mMicro;

    /**
     * No range check here. Keep minor and micro below 100, as the string constructor does, or
     * compareTo and equals can disagree (1.100.0 and 2.0.0 both give 20000).
     */
    public ConnectIQVersion(int major, int minor, int micro) {
        this.mMajor = (short) major;
        this.mMinor = (short) minor;
        this.mMicro = (short) micro;
    }

    /**
     * @param versionString The string must match the expression for "\d+[.]\d{1,2}[.]\d{1,2}".
     */
    public ConnectIQVersion(String versionString) {

        // The string can end with a modifier (ex: -dev, -alpha etc) but we want to drop that here
        String version = versionString.split("-")[0];

        if (version.matches("\\d+[.]\\d{1,2}[.]\\d{1,2}")) {
            String[] number = version.split("\\.");
            mMajor = Short.parseShort(number[0]);
            mMinor = Short.parseShort(number[1]);
            mMicro = Short.parseShort(number[2]);
        } else {
            throw new IllegalArgumentException("Connect IQ version string must be in the format major.minor.micro "
                    + "where each field is an integer and the minor and micro fields are less than 100.");
        }

    }

    @Override
    public int compareTo(ConnectIQVersion other) {
        if (other == null) {
            throw new NullPointerException();
        }

        if (this.equals(other)) {
            return 0;
        }

        // Example: 2.1.0 gives 20100 and 1.3.0 gives 10300, so the result is 9800 and 2.1.0 sorts
        // after. Short fields keep each form within about ±330 million, so the subtraction cannot
        // overflow an int.
        return this.toExtendedForm() - other.toExtendedForm();
    }

    private int toExtendedForm() {
        return mMajor * 10000 + mMinor * 100 + mMicro;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ConnectIQVersion)) {
            return false;
        }

        return (this.mMajor == ((ConnectIQVersion) other).mMajor) &&
                (this.mMinor == ((ConnectIQVersion) other).mMinor) &&
                (this.mMicro == ((ConnectIQVersion) other).mMicro);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal versions always hash alike.
        int hash = 3;
        hash = 53 * hash + this.mMajor;
        hash = 53 * hash + this.mMinor;
        hash = 53 * hash + this.mMicro;

        return hash;
    }

    @Override
    public String toString() {
        // No zero padding, so 2.1.5 prints as "2.1.5". The string constructor parses it back only
        // while minor and micro stay below 100.
        StringBuilder builder = new StringBuilder();

        builder.append(this.mMajor);
        builder.append('.');
        builder.append(this.mMinor);
        builder.append('.');
        builder.append(this.mMicro);

        return builder.toString();
    }

    /**
     * Check if only the major and minor are equal because the micro version is allowed to be different.
     */
    public boolean equalsMajorMinorOnly(ConnectIQVersion other) {
        // Unlike compareTo, there is no explicit null check; a null argument fails on field
        // access.
        return (this.mMajor == other.mMajor) && (this.mMinor == other.mMinor);
    }

    /**
     * Determines if the current object is greater than the version we are comparing
     *
     * @param version The version you are comparing
     * @return True if the current version is greater than the comparison
     */
    public boolean greaterThan(ConnectIQVersion version) {
        return this.compareTo(version) > 0;
    }

    /**
     * Determines if the current object is greater than or equal to the version we are comparing
     *
     * @param version The version you are comparing
     * @return True if the current version is greater than or equal to the comparison
     */
    public boolean greaterThanOrEqualTo(ConnectIQVersion version) {
        return this.compareTo(version) >= 0;
    }

    /**
     * Determines if the current object is less than the version we are comparing
     *
     * @param version The version you are comparing
     * @return True if the current version is less than the comparison
     */
    public boolean lessThan(ConnectIQVersion version) {
        return this.compareTo(version) < 0;
    }

    /**
     * Determines if the current object is less than or equal to the version we are comparing
     *
     * @param version The version you are comparing
     * @return True if the current version is less than or equal to the comparison
     */
    public boolean lessThanOrEqualTo(ConnectIQVersion version) {
        return this.compareTo(version) <= 0;
    }

    /**
     * @return the mMajor
     */
    public short getMajor() {
        return mMajor;
    }

    /**
     * @return the mMinor
     */
    public short getMinor() {
        return mMinor;
    }

    /**
     * @return the mMicro
     */
    public short getMicro() {
        return mMicro;
    }
}
