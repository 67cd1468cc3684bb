/*
 * Creates one lap model, one record model, one summary model, one set of developer options and one
 * error log at construction, and hands out those same instances to every caller. State is shared
 * this way: the FIT listener fills the models, the options parser fills the options, and the graph
 * dataset reads both through the same object.
 */
package com.garmin.monkeybrains.fitgraphs;

import com.garmin.monkeybrains.fitgraphs.options.DeveloperOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Structure which holds references to all data models.
 * Used for dependency injection.
 */
public class Context {

    private final LapDataModel mLapModel;
    private final RecordDataModel mRecordModel;
    private final SummaryDataModel mSummaryModel;
    private final DeveloperOptions mDeveloperOptions;
    private final List<String> mErrorLog;

    public Context() {
        mLapModel = new LapDataModel();
        mRecordModel = new RecordDataModel();
        mSummaryModel = new SummaryDataModel();
        mDeveloperOptions = new DeveloperOptions();
        mErrorLog = new ArrayList<>();
    }

    public DeveloperOptions getDeveloperOptions() {
        return mDeveloperOptions;
    }

    public LapDataModel getLapModel() {
        return mLapModel;
    }

    public RecordDataModel getRecordModel() {
        return mRecordModel;
    }

    public SummaryDataModel getSummaryModel() {
        return mSummaryModel;
    }

    /**
     * Messages build up in insertion order and are never removed here; getErrorLog returns this
     * same list, not a copy, so callers see every later entry.
     */
    public void log(String msg) {
        mErrorLog.add(msg);
    }

    public List<String> getErrorLog() {
        return mErrorLog;
    }
}
