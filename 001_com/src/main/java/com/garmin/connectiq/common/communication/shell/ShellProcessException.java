/*
 * Checked exception that ShellProcess.start throws, wrapping any failure to launch the process or
 * start its reader and writer threads.
 */
package com.garmin.connectiq.common.communication.shell;

public class ShellProcessException extends Exception {
    private static final long serialVersionUID = 5057900311943311244L;

    public ShellProcessException(Throwable cause) {
        super(cause);
    }

    public ShellProcessException(String message, Throwable cause) {
        super(message, cause);
    }

    public ShellProcessException(String message) {
        super(message);
    }
}
