/*
 * Marks a compiler message as an error. Each constructor passes the device, source location and
 * message to the base class, which adds the "ERROR: " prefix when the message is printed.
 */
package com.garmin.monkeybrains.compiler2.errors;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;

/**
 * A compiler error. A throwable gives only its message.
 */
public class Error extends CompilerMessage {

    public Error(String message) {
        this(null, null, message);
    }

    public Error(Throwable t) {
        this(null, null, t);
    }

    public Error(FileInfo fileInfo, String message) {
        this(null, fileInfo, message);
    }

    public Error(Device device, FileInfo fileInfo, String message) {
        super(device, fileInfo, message);
    }

    /**
     * Only the throwable's message is kept. A throwable with no message prints as "null", and a
     * null throwable throws NullPointerException here.
     */
    public Error(Device device, FileInfo fileInfo, Throwable t) {
        super(device, fileInfo, t.getMessage());
    }

    @Override
    protected String getPrefix() {
        return "ERROR: ";
    }
}
