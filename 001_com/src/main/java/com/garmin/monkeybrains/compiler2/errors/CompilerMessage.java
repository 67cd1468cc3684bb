package com.garmin.monkeybrains.compiler2.errors;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;

import java.io.PrintStream;
import java.util.Objects;

/**
 * Common base of compiler errors and warnings: a raw message, the device it was
 * found for and the source location it points at (each may be null).
 *
 * getMessage gives the raw message only; toString and print give the prefixed
 * form, e.g. "ERROR: dev1: a.mc:12,5: bad".
 */
public abstract class CompilerMessage implements Comparable<CompilerMessage> {

    protected final Device mDevice;
    protected final FileInfo mFileInfo;
    protected final String mMessage;

    protected CompilerMessage(Device device, FileInfo fileInfo, String message) {
        mDevice = device;
        mFileInfo = fileInfo;
        mMessage = message;
    }

    /**
     * The prefix of the printed form, e.g. "ERROR: ".
     */
    protected abstract String getPrefix();

    /**
     * Gives "deviceId: message", or the message alone when there is no device.
     */
    public static String buildLanguageServerMessage(String message, String deviceId) {
        return (deviceId != null ? deviceId + ": " : "") + message;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getDeviceId() {
        return mDevice != null ? mDevice.getId() : null;
    }

    public String getFile() {
        return mFileInfo != null ? mFileInfo.getFile() : null;
    }

    /**
     * The line of the source location, or -1 when there is none.
     */
    public int getLine() {
        return mFileInfo != null ? mFileInfo.getLine() : -1;
    }

    /**
     * The column of the source location, or -1 when there is none.
     */
    public int getPosition() {
        return mFileInfo != null ? mFileInfo.getPosition() : -1;
    }

    public void print(PrintStream ps) {
        ps.println(toString());
    }

    /**
     * A line or position of 0 or less is left out: "a.mc:12,5: ", "a.mc:12: ", "a.mc: ".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getPrefix());
        if (mDevice != null) {
            sb.append(mDevice.getId()).append(": ");
        }
        if (getFile() != null) {
            sb.append(getFile());
            if (getLine() > 0) {
                sb.append(':').append(getLine());
                if (getPosition() > 0) {
                    sb.append(',').append(getPosition());
                }
            }
            sb.append(": ");
        }
        sb.append(mMessage);
        return sb.toString();
    }

    /**
     * Orders by file, line, position, then message; messages without a file come first.
     */
    @Override
    public int compareTo(CompilerMessage o) {
        String file = getFile() != null ? getFile() : "";
        String otherFile = o.getFile() != null ? o.getFile() : "";
        int result = file.compareTo(otherFile);
        if (result == 0) {
            result = Integer.compare(getLine(), o.getLine());
        }
        if (result == 0) {
            result = Integer.compare(getPosition(), o.getPosition());
        }
        if (result == 0) {
            result = String.valueOf(mMessage).compareTo(String.valueOf(o.mMessage));
        }
        return result;
    }

    /**
     * Equal when of the same class with the same message, device id and location.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CompilerMessage other = (CompilerMessage) obj;
        return Objects.equals(mMessage, other.mMessage)
                && Objects.equals(getDeviceId(), other.getDeviceId())
                && Objects.equals(getFile(), other.getFile())
                && getLine() == other.getLine()
                && getPosition() == other.getPosition();
    }

    @Override
    public int hashCode() {
        return Objects.hash(mMessage, getDeviceId(), getFile(), getLine(), getPosition());
    }
}
