/*
 * Subclass of Error tied to a device, with no behavior of its own.
 */
package com.garmin.monkeybrains.compiler.errors;

import com.garmin.connectiq.common.devices.Device;

public class AssemblerError extends Error {
    public AssemblerError(Device device, String message) {
        super(device, message);
    }
}
