/*
 * A barrel dependency's name and BarrelVersion. equals needs an exact match on both fields;
 * isSatisfiedBy needs an equal name and passes the version check to BarrelVersion.isSatisfiedBy.
 */
package com.garmin.connectiq.common.manifest;

public class BarrelInfo {
    private final String mName;
    private final BarrelVersion mVersion;

    public BarrelInfo(String name, BarrelVersion version) {
        mName = name;
        mVersion = version;
    }

    public String getName() {
        return mName;
    }

    public BarrelVersion getVersion() {
        return mVersion;
    }

    /**
     * Two null names match. A null version here matches only a null version. Otherwise this
     * version's isSatisfiedBy is given the other's version, so swapping the two sides can change
     * the result.
     */
    public boolean isSatisfiedBy(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!BarrelInfo.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final BarrelInfo other = (BarrelInfo) obj;
        if ((this.mName == null)
                ? (other.mName != null)
                : !this.mName.equals(other.mName)) {
            return false;
        }
        if (this.mVersion == null
                ? (other.mVersion != null)
                : !this.mVersion.isSatisfiedBy(other.mVersion)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Subclass instances can compare equal.
        if (!BarrelInfo.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final BarrelInfo other = (BarrelInfo) obj;
        if ((this.mName == null)
                ? (other.mName != null)
                : !this.mName.equals(other.mName)) {
            return false;
        }
        if ((this.mVersion == null)
                ? (other.mVersion != null)
                : !this.mVersion.equals(other.mVersion)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects hash alike. Matches found by
        // isSatisfiedBy are not reflected in the hash.
        int hash = 3;
        hash = 53 * hash + ((this.mName != null) ? this.mName.hashCode() : 0);
        hash = 53 * hash + ((this.mVersion != null) ? this.mVersion.hashCode() : 0);
        return hash;
    }
}
