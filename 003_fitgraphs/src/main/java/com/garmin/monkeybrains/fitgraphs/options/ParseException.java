/*
 * Checked exception that carries only a message, used when option text cannot be parsed.
 */
package com.garmin.monkeybrains.fitgraphs.options;

public class ParseException extends Exception {

    public ParseException(String msg) {
        super(msg);
    }
}
