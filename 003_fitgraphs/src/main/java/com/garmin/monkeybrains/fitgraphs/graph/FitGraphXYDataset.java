/*
 * Presents one recorded developer field as a single-series XYDataset for JFreeChart. X is time
 * since the first sample, and Y is the stored value. Keys are sorted once at construction, so each
 * item index maps to one sample in time order. The dataset never changes after construction, which
 * is why listener and group calls do nothing.
 */
package com.garmin.monkeybrains.fitgraphs.graph;

import com.garmin.monkeybrains.fitgraphs.Context;
import com.garmin.monkeybrains.fitgraphs.options.DataFieldDefinitionEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jfree.data.DomainOrder;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.xy.XYDataset;

/**
 * Graph dataset to be presented to the charting API.
 */
public class FitGraphXYDataset implements XYDataset {

    private final Context mContext;
    private final Integer mFitNum;
    private final String mLanguage;
    private final DataFieldDefinitionEntry mDataField;
    private final int mPrecision;
    private final List<Long> mDataKeys;
    private final HashMap<Long, Number> mData;


    /**
     * The field needs an options entry and recorded samples. getEntry throws
     * IndexOutOfBoundsException for an unknown field, and getDataSet returns null when no samples
     * were recorded.
     */
    public FitGraphXYDataset(Context context, Integer fitNum, String language) {
        mContext = context;
        mFitNum = fitNum;
        mLanguage = language;
        mDataField = mContext.getDeveloperOptions().getEntry(mFitNum);
        mData = mContext.getRecordModel().getDataSet(fitNum);
        mPrecision = mDataField.getPrecision();
        // Sorted keys make item order chronological, which matches the ASCENDING domain order
        // reported below.
        List<Long> list = new ArrayList<>(mData.keySet());
        Collections.sort(list);
        mDataKeys = list;
    }

    @Override
    public int getSeriesCount() {
        return 1;
    }

    @Override
    public Comparable getSeriesKey(int series) {
        return "Time";
    }

    @Override
    public int indexOf(Comparable seriesKey) {
        return 0;
    }

    @Override
    public void addChangeListener(DatasetChangeListener listener) {

    }

    @Override
    public void removeChangeListener(DatasetChangeListener listener) {

    }

    @Override
    public DatasetGroup getGroup() {
        return null;
    }

    @Override
    public void setGroup(DatasetGroup group) {

    }

    @Override
    public DomainOrder getDomainOrder() {
        return DomainOrder.ASCENDING;
    }

    /**
     * With zero samples this is 0, so getXValue, which reads index 0, is not reached for an empty
     * series.
     */
    @Override
    public int getItemCount(int series) {
        return mDataKeys.size();
    }

    @Override
    public Number getX(int series, int item) {
        return getXValue(series, item);
    }

    @Override
    public double getXValue(int series, int item) {
        // X is the offset from the earliest timestamp divided by 60.0, which gives minutes for FIT
        // second timestamps. For example, keys 1000 and 1090 give item 1 an X of 1.5.
        long start = mDataKeys.get(0);
        long current = mDataKeys.get(item);
        return (current - start) / 60.0;
    }

    @Override
    public Number getY(int series, int item) {
        // Returns the stored Number as is; getYValue converts the same value to double.
        return mData.get(mDataKeys.get(item));
    }

    @Override
    public double getYValue(int series, int item) {
        return mData.get(mDataKeys.get(item)).doubleValue();
    }
}
