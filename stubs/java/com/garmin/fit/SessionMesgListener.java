// Stand-in for com.garmin.fit.SessionMesgListener, part of an outside FIT-decoding library that may not be used:
// only what the FIT graph viewer calls, written from its callers.
package com.garmin.fit;

public interface SessionMesgListener {

    void onMesg(SessionMesg mesg);
}
