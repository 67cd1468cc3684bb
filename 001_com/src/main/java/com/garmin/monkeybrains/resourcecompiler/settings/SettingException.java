/*
 * Checked exception carrying the message for a malformed settings element, thrown while Setting
 * and SettingGroup parse XML.
 */
package com.garmin.monkeybrains.resourcecompiler.settings;

public class SettingException extends Exception {
    public SettingException(String message) {
        super(message);
    }
    private static final long serialVersionUID = 3588614420097192479L;
}
