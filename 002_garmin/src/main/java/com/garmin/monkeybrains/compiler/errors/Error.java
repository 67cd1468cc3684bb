package com.garmin.monkeybrains.compiler.errors;

import com.garmin.connectiq.common.devices.Device;

import java.io.PrintStream;

/**
 * Base class for compiler errors and child classes help catch most
 * generic errors. This class provides generic interface to errors.
 * It defines generic way to build an error message, please
 * refer child classes for specific and custom error construction methods.
 */
public class Error implements ICompilerMessage {

    /**
     * The prefix is added in getMessage and not stored, so contains, equals and hashCode see only
     * the raw message.
     */
    private static final String PREFIX = "ERROR: ";

    public Error(String message) {
        this(null, message);
    }

    public Error(Device device, String message) {
        mMessage = message;
        mDevice = device;
    }

    public Error(Throwable t) {
        this(null, t);
    }

    public Error(Device device, Throwable t) {
        // Only the throwable's message is kept; the cause and stack trace are dropped. A throwable
        // with no message leaves mMessage null.
        this(device, t.getMessage());
    }

    public void setDevice(Device device) {
        mDevice = device;
    }

    @Override
    public String getMessage() {
        // With device id "dev1" and message "bad", this gives "ERROR: dev1: bad". With no device
        // it gives "ERROR: bad".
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
        // Searches the raw message only, not the prefix or device id.
        return mMessage != null && mMessage.contains(anyText);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // We only compare Error objects.
        if (!Error.class.isAssignableFrom(obj.getClass())) {
            return false;
        }

        // Compare messages handling nulls.
        final Error other = (Error)obj;
        if ((this.mMessage == null) ? (other.mMessage != null) : !this.mMessage.equals(other.mMessage)) {
            return false;
        }

        // Compare devices handling nulls.
        if ((this.mDevice == null) ? (other.mDevice != null) : (other.mDevice == null || !this.mDevice.getId().equals(other.mDevice.getId()))) {
            return false;
        }

        // If we get here, we are the same.
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Uses the same fields as equals; keep the two in step.
        hash = 53 * hash + (this.mMessage != null ? this.mMessage.hashCode() : 0);
        hash = 53 * hash + (this.mDevice != null ? this.mDevice.getId().hashCode() : 0);
        return hash;
    }

    protected final String mMessage;
    /**
     * Not final, so setDevice changes equals and hashCode after an error is already stored in a
     * list.
     */
    protected Device mDevice;
}
