/*
 * Stores numeric samples as one time series per field number, each mapping a timestamp value to
 * the sample at that time.
 */
package com.garmin.monkeybrains.fitgraphs;

import com.garmin.fit.DateTime;

import java.util.HashMap;

/**
 * Stores record data as a time series.
 */
public class RecordDataModel {

    private final HashMap<Integer, HashMap<Long, Number>> mData;

    public RecordDataModel() {
        mData = new HashMap<>();
    }

    /**
     * The series key is the long from DateTime.getTimestamp(). Two samples for the same field and
     * timestamp keep only the last one.
     */
    public void addSample(Integer fieldNumber, DateTime timestamp, Number value) {
        if (!mData.containsKey(fieldNumber)) {
            mData.put(fieldNumber, new HashMap<>());
        }
        HashMap<Long, Number> dataSet = mData.get(fieldNumber);
        dataSet.put(timestamp.getTimestamp(), value);
    }

    /**
     * Returns the live inner map, or null when no sample for that field was ever added.
     */
    public HashMap<Long, Number> getDataSet(Integer fieldNumber) {
        if (mData.containsKey(fieldNumber)) {
            return mData.get(fieldNumber);
        }
        return null;
    }
}
