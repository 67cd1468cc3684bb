/*
 * An immutable pair of a trial-mode enabled flag and an unlock URL, with equals and hashCode both
 * based on the two fields.
 */
package com.garmin.connectiq.common.manifest;

public class AppTrialModeConfiguration {

    public enum EnabledState {
        ENABLED,
        DISABLED,
    }

    private final String mUnlockUrl;
    private final boolean mEnable;

    public AppTrialModeConfiguration(EnabledState enableState, String aUnlockUrl) {
        // After this check mUnlockUrl is never null; an empty string is still allowed.
        if (null == aUnlockUrl) {
            throw new IllegalArgumentException("Unlock URL cannot be null");
        }
        this.mUnlockUrl = aUnlockUrl;
        // A null enableState throws NullPointerException here.
        this.mEnable = enableState.equals(EnabledState.ENABLED);
    }

    public String getUnlockUrl() {
        return mUnlockUrl;
    }

    public boolean isEnabled() {
        return mEnable;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Subclass instances can compare equal.
        if (!AppTrialModeConfiguration.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final AppTrialModeConfiguration other = (AppTrialModeConfiguration) obj;
        if (this.mEnable != other.mEnable) {
            return false;
        }
        // Given the constructor check, only the equals branch runs in practice.
        if ((this.mUnlockUrl == null)
                ? (other.mUnlockUrl != null)
                : !this.mUnlockUrl.equals(other.mUnlockUrl)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + Boolean.valueOf(this.mEnable).hashCode();
        hash = 53 * hash + ((this.mUnlockUrl != null) ? this.mUnlockUrl.hashCode() : 0);
        return hash;
    }
}
