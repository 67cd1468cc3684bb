/*
 * Keeps developer field values per lap, as a map from lap index to a map from field number to
 * value, and can list the known laps in ascending order.
 */
package com.garmin.monkeybrains.fitgraphs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Container for storing data for all laps.
 */
public class LapDataModel {

    private final HashMap<Integer, HashMap<Integer, Object>> mData;

    public LapDataModel() {
        mData = new HashMap<>();
    }

    /**
     * Creates the inner map the first time a lap index appears. A second value for the same lap
     * and field replaces the first.
     */
    public void addData(Integer fieldNum, Integer lap, Object data) {
        if (!mData.containsKey(lap)) {
            mData.put(lap, new HashMap<>());
        }
        mData.get(lap).put(fieldNum, data);
    }

    /**
     * Sorts a fresh copy of the keys, so the order does not depend on HashMap iteration.
     */
    public List<Integer> getLaps() {
        List<Integer> result =  new ArrayList<>(mData.keySet());
        Collections.sort(result);
        return result;
    }

    /**
     * An unknown lap index gives null, as HashMap.get does.
     */
    public HashMap<Integer, Object> getLapData(Integer lap) {
        return mData.get(lap);
    }
}
