// Stand-in for com.garmin.fit.RecordMesg, part of an outside FIT-decoding library that may not be used:
// only what the FIT graph viewer calls, written from its callers.
package com.garmin.fit;

/**
 * A record message (global message number 20): one sample of the activity at a time.
 */
public class RecordMesg extends Mesg {

    static final int NUM = 20;

    RecordMesg() {
        super(NUM);
    }

    /**
     * The record's timestamp field (253), or null when the record has none.
     */
    public DateTime getTimestamp() {
        Object value = mFields.get(TIMESTAMP_FIELD);
        if (value instanceof Number) {
            return new DateTime(((Number) value).longValue());
        }
        return null;
    }
}
