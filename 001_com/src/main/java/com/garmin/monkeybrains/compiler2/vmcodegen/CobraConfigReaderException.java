package com.garmin.monkeybrains.compiler2.vmcodegen;

import java.io.IOException;

/**
 * This exception is thrown when there is a parsing error
 */
public class CobraConfigReaderException extends IOException {
    /**
     * Extends IOException, so any catch of IOException also catches this, including the one in
     * CobraConfigReader.parse.
     */
    private static final long serialVersionUID = 2099973879054928110L;

    public CobraConfigReaderException(String message) {
        super(message);
    }

	public CobraConfigReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
