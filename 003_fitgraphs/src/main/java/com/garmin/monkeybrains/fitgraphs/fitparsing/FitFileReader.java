/*
 * Opens a FIT file and decodes it through a broadcaster wired to a single listener, which writes
 * lap, session and record developer fields into the models of the context given at construction.
 */
package com.garmin.monkeybrains.fitgraphs.fitparsing;

import com.garmin.fit.Decode;
import com.garmin.fit.LapMesgListener;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.SessionMesgListener;
import com.garmin.monkeybrains.fitgraphs.Context;
import com.garmin.monkeybrains.fitgraphs.options.ParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FitFileReader {

    private final FitMesgListener mMesgListener;

    public FitFileReader(Context context) {
        mMesgListener = new FitMesgListener(context);
    }

    /**
     * success is set only after decode.read finishes. Any exception from opening or decoding
     * passes through the finally block to the caller.
     */
    public boolean parse(File file) throws ParseException, IOException {
        Decode decode = new Decode();
        FileInputStream fis = null;
        boolean success = false;
        try {
            fis = new FileInputStream(file);
            MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
            // The listener implements three listener interfaces, so each cast picks the
            // addListener overload that routes one message type to it.
            broadcaster.addListener((LapMesgListener)mMesgListener);
            broadcaster.addListener((SessionMesgListener)mMesgListener);
            broadcaster.addListener((RecordMesgListener)mMesgListener);
            // The broadcaster is passed as both listener arguments, so it receives definitions as
            // well as messages.
            decode.read(fis, broadcaster, broadcaster);
            success = true;
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return success;
    }
}
