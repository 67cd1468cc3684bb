// Stand-in for com.garmin.fit.DateTime, part of an outside FIT-decoding library that may not be used:
// only what the FIT graph viewer calls, written from its callers.
package com.garmin.fit;

/**
 * A FIT time: seconds since the FIT epoch, 1989-12-31 00:00:00 UTC.
 */
public class DateTime {

    private final long mTimestamp;

    public DateTime(long timestamp) {
        mTimestamp = timestamp;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
