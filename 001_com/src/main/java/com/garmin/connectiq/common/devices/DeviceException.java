/*
 * Checked exception carrying only a message, thrown by the device file readers' read method.
 */
package com.garmin.connectiq.common.devices;

public class DeviceException extends Exception {
    private static final long serialVersionUID = 4940016314923194670L;

    public DeviceException(String msg) {
        super(msg);
    }
}
