/*
 * Checked exception with a message and an optional cause, thrown when the settings JSON has an
 * invalid shape.
 */
package com.garmin.connectiq.common.appsettings.json;

/**
 * Thrown when the settings JSON is invalid
 */
public class SettingsException extends Exception {

    private final static long serialVersionUID = -6386197060278239544L;

    public SettingsException(String message) {
        super(message);
    }

    public SettingsException(String message, Exception ex) {
        super(message, ex);
    }
}
