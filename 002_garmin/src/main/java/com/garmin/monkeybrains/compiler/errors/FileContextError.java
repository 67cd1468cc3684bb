/*
 * An Error whose text is prefixed with the file name, the line and, when positive, the column,
 * built by ErrorHandler.buildFileContextMessage.
 */
package com.garmin.monkeybrains.compiler.errors;

import com.garmin.connectiq.common.devices.Device;

public class FileContextError extends Error {
    /**
     * Passes pos 0, so no column appears in the text.
     */
    public FileContextError(String message, String filename, int line) {
        super(null, ErrorHandler.buildFileContextMessage(message, filename, line, 0));
    }

    public FileContextError(Device device, String message, String filename, int line) {
        super(device, ErrorHandler.buildFileContextMessage(message, filename, line, 0));
    }

    public FileContextError(Device device, String message, String filename, int line, int pos) {
        super(device, ErrorHandler.buildFileContextMessage(message, filename, line, pos));
    }
}
