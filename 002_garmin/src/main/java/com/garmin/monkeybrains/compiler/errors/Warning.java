/*
 * A compiler warning holds a message and an optional device. Its text starts with "WARNING: ",
 * followed by the device id when a device is set. Equality and hashing use the message and the
 * device id, not the device object, which lets ErrorHandler drop repeats.
 */
package com.garmin.monkeybrains.compiler.errors;

import com.garmin.connectiq.common.devices.Device;

import java.io.PrintStream;

public class Warning implements ICompilerMessage {

    private static final String PREFIX = "WARNING: ";

    public Warning(String message) {
        this(null, message);
    }

    public Warning(Device device, String message) {
        mMessage = message;
        mDevice = device;
    }

    /**
     * Changing the device alters the results of getMessage, equals and hashCode. A warning already
     * stored by ErrorHandler is not checked for duplicates again.
     */
    public void setDevice(Device device) {
        mDevice = device;
    }

    @Override
    public String getMessage() {
        return PREFIX + (mDevice != null ? mDevice.getId() + ": " : "") + mMessage;
    }

    @Override
    public void print(PrintStream ps) {
        ps.println(getMessage());
    }

    @Override
    public String toString() {
        return getMessage();
    }

    @Override
    public boolean contains(String anyText) {
        // Only the raw message is searched, not the prefix or the device id, so
        // contains("WARNING") is false unless the message text has it.
        return mMessage.contains(anyText);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // We only compare Warning objects.
        if (!Warning.class.isAssignableFrom(obj.getClass())) {
            // isAssignableFrom lets a subclass such as FileContextWarning equal a plain Warning
            // with the same text and device id.
            return false;
        }

        // Compare messages handling nulls.
        final Warning other = (Warning)obj;
        if ((this.mMessage == null) ? (other.mMessage != null) : !this.mMessage.equals(other.mMessage)) {
            return false;
        }

        // Compare devices handling nulls.
        if (this.mDevice == null) {
            // Two null devices match, and a null device never matches a set one.
            return other.mDevice == null;
        }
        // Distinct device objects with the same id count as equal.
        return other.mDevice == null ? false : this.mDevice.getId().equals(other.mDevice.getId());
    }

    @Override
    public int hashCode() {
        // Hashes the device id rather than the device, so it stays consistent with equals.
        int hash = 3;
        hash = 53 * hash + (this.mMessage != null ? this.mMessage.hashCode() : 0);
        hash = 53 * hash + (this.mDevice != null ? this.mDevice.getId().hashCode() : 0);
        return hash;
    }

    protected final String mMessage;
    protected Device mDevice;
}
