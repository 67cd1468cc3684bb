/*
 * Holds one value per field number for the whole activity; a second value for a field replaces the
 * first.
 */
package com.garmin.monkeybrains.fitgraphs;

import java.util.HashMap;

/**
 * Container holding summary data for the activity.
 */
public class SummaryDataModel {

    private final HashMap<Integer, Object> mData;

    public SummaryDataModel() {
        mData = new HashMap<>();
    }

    public void addData(Integer fieldNum, Object data) {
        mData.put(fieldNum, data);
    }

    public HashMap<Integer, Object> getData() {
        return mData;
    }
}
