// Stand-in for com.garmin.fit.MesgBroadcaster, part of an outside FIT-decoding library that may not be used:
// only what the FIT graph viewer calls, written from its callers.
package com.garmin.fit;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each message Decode delivers to the listeners added for its type, in the order they were
 * added.
 */
public class MesgBroadcaster {

    private final List<RecordMesgListener> mRecordListeners = new ArrayList<>();
    private final List<LapMesgListener> mLapListeners = new ArrayList<>();
    private final List<SessionMesgListener> mSessionListeners = new ArrayList<>();

    /**
     * The decoder is the one that will deliver the messages, through Decode.read.
     */
    public MesgBroadcaster(Decode decode) {
    }

    public void addListener(RecordMesgListener listener) {
        mRecordListeners.add(listener);
    }

    public void addListener(LapMesgListener listener) {
        mLapListeners.add(listener);
    }

    public void addListener(SessionMesgListener listener) {
        mSessionListeners.add(listener);
    }

    void onMesg(Mesg mesg) {
        if (mesg instanceof RecordMesg) {
            for (RecordMesgListener listener : mRecordListeners) {
                listener.onMesg((RecordMesg) mesg);
            }
        } else if (mesg instanceof LapMesg) {
            for (LapMesgListener listener : mLapListeners) {
                listener.onMesg((LapMesg) mesg);
            }
        } else if (mesg instanceof SessionMesg) {
            for (SessionMesgListener listener : mSessionListeners) {
                listener.onMesg((SessionMesg) mesg);
            }
        }
    }
}
