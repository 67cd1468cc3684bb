package com.garmin.connectiq.common.communication.channels.app.debug;

/**
 * Generic Exception thrown by the Debug Protocol
 */
public class DebugProtocolException extends Exception {

    /**
     * Fixed so serialized forms stay compatible while the class's fields do not change.
     */
    private static final long serialVersionUID = 6935582776143659648L;

    /**
     * Constructs a new exception with the specified detail message and cause.
     * 
     * @param message the detail message.
     * @param cause the cause.
     */
    public DebugProtocolException(String message, Throwable cause) {
        // Keeps both a message and the underlying cause.
        super(message, cause);
    }

    /**
     * Constructs a new exception with the specified cause and a detail message of (cause==null ? 
     * null : cause.toString()) (which typically contains the class and detail message of cause).
     * 
     * @param cause the cause.
     */
    public DebugProtocolException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new exception with the specified detail message.
     * 
     * @param message the detail message.
     */
    public DebugProtocolException(String message) {
        super(message);
    }
}
