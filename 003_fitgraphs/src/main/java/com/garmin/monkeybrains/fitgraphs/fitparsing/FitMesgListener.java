/*
 * Receives decoded FIT messages and copies their developer fields into the context's models.
 * Records go into the time series, sessions into the summary, and laps into the lap model under a
 * counter that numbers laps in arrival order. One instance should handle one file, because the lap
 * counter is never reset.
 */
package com.garmin.monkeybrains.fitgraphs.fitparsing;

import com.garmin.fit.DeveloperField;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapMesgListener;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgListener;
import com.garmin.monkeybrains.fitgraphs.Context;
import com.garmin.monkeybrains.fitgraphs.LapDataModel;
import com.garmin.monkeybrains.fitgraphs.RecordDataModel;
import com.garmin.monkeybrains.fitgraphs.SummaryDataModel;

/**
 * Listener which receives messages from the FIT parser.
 */
public class FitMesgListener implements RecordMesgListener, SessionMesgListener, LapMesgListener {

    private final RecordDataModel mRecordModel;
    private final LapDataModel mLapModel;
    private final SummaryDataModel mSummaryModel;
    /**
     * Index for the next lap message, starting at 0.
     */
    private int mLap;

    public FitMesgListener(Context context) {
        mRecordModel = context.getRecordModel();
        mLapModel = context.getLapModel();
        mSummaryModel = context.getSummaryModel();
        mLap = 0;
    }

    @Override
    public void onMesg(RecordMesg mesg) {
        // Only values that are Numbers are stored. Other developer field values on records are
        // skipped, because the record model holds only numbers.
        for (DeveloperField field : mesg.getDeveloperFields()) {
            if (field.getValue() instanceof Number) {
                Integer fieldNum = field.getNum();
                mRecordModel.addSample(fieldNum, mesg.getTimestamp(), (Number)field.getValue());
            }
        }
    }

    @Override
    public void onMesg(SessionMesg mesg) {
        // Every value is stored whatever its type. If several session messages carry the same
        // field number, the last one wins.
        for (DeveloperField field : mesg.getDeveloperFields()) {
            Integer fieldNum = field.getNum();
            mSummaryModel.addData(fieldNum, field.getValue());
        }
    }

    @Override
    public void onMesg(LapMesg mesg) {
        for (DeveloperField field : mesg.getDeveloperFields()) {
            Integer fieldNum = field.getNum();
            // The lap index comes from message order, not from the message itself. For example,
            // the third lap message is stored under index 2.
            mLapModel.addData(fieldNum, mLap, field.getValue());
        }
        // Incremented after every lap message, even one with no developer fields, so indices stay
        // aligned with the count of lap messages.
        ++mLap;
    }
}
