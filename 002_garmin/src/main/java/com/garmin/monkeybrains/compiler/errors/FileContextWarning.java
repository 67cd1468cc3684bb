/*
 * A Warning whose text is prefixed with the file name, the line and, when positive, the column,
 * built by ErrorHandler.buildFileContextMessage.
 */
package com.garmin.monkeybrains.compiler.errors;

import com.garmin.connectiq.common.devices.Device;

public class FileContextWarning extends Warning {
    /**
     * Passes pos 0, so the text has no ",pos" part.
     */
    public FileContextWarning(String message, String filename, int line) {
        super(null, ErrorHandler.buildFileContextMessage(message, filename, line, 0));
    }

    public FileContextWarning(Device device, String message, String filename, int line) {
        super(device, ErrorHandler.buildFileContextMessage(message, filename, line, 0));
    }

    public FileContextWarning(Device device, String message, String filename, int line, int pos) {
        super(device, ErrorHandler.buildFileContextMessage(message, filename, line, pos));
    }
}
