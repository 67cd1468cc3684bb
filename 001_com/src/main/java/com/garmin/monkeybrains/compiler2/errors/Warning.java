/*
 * Marks a compiler message as a warning. Each constructor passes the device, source location and
 * message to the base class, which adds the "WARNING: " prefix when the message is printed.
 */
package com.garmin.monkeybrains.compiler2.errors;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;

/**
 * A compiler warning. A throwable gives only its message.
 */
public class Warning extends CompilerMessage {

    public Warning(String message) {
        this(null, null, message);
    }

    public Warning(Throwable t) {
        this(null, null, t);
    }

    public Warning(FileInfo fileInfo, String message) {
        this(null, fileInfo, message);
    }

    public Warning(Device device, FileInfo fileInfo, String message) {
        super(device, fileInfo, message);
    }

    /**
     * The throwable's cause and stack are dropped. A message-less throwable prints as "null", and
     * a null throwable throws NullPointerException.
     */
    public Warning(Device device, FileInfo fileInfo, Throwable t) {
        super(device, fileInfo, t.getMessage());
    }

    @Override
    protected String getPrefix() {
        return "WARNING: ";
    }
}
