// Stand-in for com.garmin.fit.RecordMesgListener, part of an outside FIT-decoding library that may not be used:
// only what the FIT graph viewer calls, written from its callers.
package com.garmin.fit;

public interface RecordMesgListener {

    void onMesg(RecordMesg mesg);
}
