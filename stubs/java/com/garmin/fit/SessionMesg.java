// Stand-in for com.garmin.fit.SessionMesg, part of an outside FIT-decoding library that may not be used:
// only what the FIT graph viewer calls, written from its callers.
package com.garmin.fit;

/**
 * A session message (global message number 18).
 */
public class SessionMesg extends Mesg {

    static final int NUM = 18;

    SessionMesg() {
        super(NUM);
    }
}
