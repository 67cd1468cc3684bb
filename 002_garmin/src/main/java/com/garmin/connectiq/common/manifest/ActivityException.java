package com.garmin.connectiq.common.manifest;

/**
 * Exception class for errors with the Activity user resource configuration.
 */
public class ActivityException extends Exception {

    // The serial version.
    private static final long serialVersionUID = 7193632450386755152L;

    /**
     * The constructor.
     * @param msg The message to wrap.
     */
    public ActivityException(String msg) {
        // Only the message is kept; no cause is attached.
        super(msg);
    }
}
