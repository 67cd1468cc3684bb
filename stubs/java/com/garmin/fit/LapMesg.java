// Stand-in for com.garmin.fit.LapMesg, part of an outside FIT-decoding library that may not be used:
// only what the FIT graph viewer calls, written from its callers.
package com.garmin.fit;

/**
 * A lap message (global message number 19).
 */
public class LapMesg extends Mesg {

    static final int NUM = 19;

    LapMesg() {
        super(NUM);
    }
}
