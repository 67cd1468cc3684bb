package com.garmin.monkeybrains.resourcecompiler.fit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garmin.monkeybrains.resourcecompiler.ResourceException;
import com.garmin.monkeybrains.resourcecompiler.StringReference;
import com.garmin.monkeybrains.resourcecompiler.drawables.Drawable;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.BitmapProcessor;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Class for storing the fit contribution data
 */
public class FitContribution {

    /** Tag for the 'fitField' elements */
    public static final String TAG_FIELD = "fitField";

    /** Tag for the 'fitField' id element */
    public static final String ATTR_ID = "id";

    /** Tag for the 'fitField' displayInChart element */
    public static final String ATTR_DISPLAY_IN_CHART = "displayInChart";

    /** Tag for the 'fitField' displayInSummary element */
    public static final String ATTR_DISPLAY_IN_SUMMARY = "displayInActivitySummary";

    /** Tag for the 'fitField' displayInLaps element */
    public static final String ATTR_DISPLAY_IN_LAPS = "displayInActivityLaps";

    /** Tag for the 'fitField' chartTitle element */
    public static final String ATTR_CHART_TITLE = "chartTitle";

    /** Tag for the 'fitField' dataLabel element */
    public static final String ATTR_DATA_LABEL = "dataLabel";

    /** Tag for the 'fitField' unitLabel element */
    public static final String ATTR_UNIT_LABEL = "unitLabel";

    /** Tag for the 'fitField' sortOrder element */
    public static final String ATTR_SORT_ORDER = "sortOrder";

    /** Tag for the 'fitField' precision element */
    public static final String ATTR_PRECISION = "precision";

    /** Tag for the 'fitField' fillColor element */
    public static final String ATTR_FILL_COLOR = "fillColor";

    /** Fit Id of this fit field */
    private final int mFitId;
    /** Sort order of this field */
    private final int mSortOrder;
    /** Whether this value should be shown in a chart */
    private final boolean mDisplayInChart;
    /** mDisplayInSummary should show this value in the summary page */
    private final boolean mDisplayInSummary;
    /** mDisplayInLaps should show this value in a lap's summary */
    private final boolean mDisplayInLaps;
    /** The chart title ID to use when displayed in a chart */
    private final StringReference mChartTitleId;
    /** The data label ID to use for this field */
    private final StringReference mDataLabelId;
    /** The unit Label ID to use for this data */
    private final StringReference mUnitLabelId;
    /** The precision to use for the output field when displayed, null if unspecified */
    private final Integer mPrecision;
    /** The fill color to use for the chart area of this field, null if none */
    private final BitmapProcessor.PixelColor mFillColor;

    /**
     * The constructor
     *
     * @param id                The fit id for this contribution
     * @param sortOrder         The sort order for this contribution
     * @param displayInChart    Whether it should be shown in the chart
     * @param displayInSummary  Whether it should be shown in the summary
     * @param displayInLaps     Whether it should be shown in the laps
     * @param chartTitleId      The chart title ID for this field
     * @param dataLabelId       The chart label ID for this field
     * @param unitLabelId       The unit label ID for this field
     * @param precision         The precision to use for this field, or null if unspecified
     * @param fillColorStr      Color to use for this field, or null if unspecified
     */
    public FitContribution(int id, int sortOrder, boolean displayInChart,
            boolean displayInSummary, boolean displayInLaps, String chartTitleId,
            String dataLabelId, String unitLabelId, Integer precision, String fillColorStr) {
        // Each label ID is wrapped in a StringReference even when the ID is null, so the reference
        // fields themselves are never null.
        mFitId = id;
        mSortOrder = sortOrder;
        mDataLabelId = new StringReference(StringReference.Type.DATA_LABEL, dataLabelId);
        mUnitLabelId = new StringReference(StringReference.Type.UNIT_LABEL, unitLabelId);
        mDisplayInChart = displayInChart;
        mDisplayInSummary = displayInSummary;
        mDisplayInLaps = displayInLaps;
        mPrecision = precision;
        mChartTitleId = new StringReference(StringReference.Type.CHART_TITLE, chartTitleId);
        if (fillColorStr != null) {
            // The fill color is converted through the same color parser the drawables use. A null
            // input leaves no fill color.
            mFillColor = new BitmapProcessor.PixelColor(Drawable.convertColorValue(fillColorStr));
        } else {
            mFillColor = null;
        }
    }

    /**
     * @return All of the string IDs used in this contribution
     */
    public ArrayList<StringReference> getStringKeys() {
        // Order is chart title, data label, unit label. The list may hold references whose ID is
        // null.
        ArrayList<StringReference> stringKeys = new ArrayList<>();
        if (mChartTitleId != null) {
            stringKeys.add(mChartTitleId);
        }
        stringKeys.add(mDataLabelId);
        stringKeys.add(mUnitLabelId);
        return stringKeys;
    }

    /**
     * This returns the JSON for this field contribution.
     *
     * @param mapper The mapper to use to build JSON nodes
     * @return An object node representing this contribution.
     */
    public ObjectNode toJson(ObjectMapper mapper) {
        ObjectNode fieldJson = mapper.createObjectNode();
        fieldJson.put("id", mFitId);
        fieldJson.put("chart-visible", mDisplayInChart);
        fieldJson.put("activity-visible", mDisplayInSummary);
        fieldJson.put("lap-visible", mDisplayInLaps);
        fieldJson.put("chart-title-key", mChartTitleId.getId());
        fieldJson.put("label-key", mDataLabelId.getId());
        fieldJson.put("unit-label-key", mUnitLabelId.getId());
        fieldJson.put("sort-order", mSortOrder);

        // Add on the precision (or null) and fill color (or null)
        fieldJson.put("precision", mPrecision);
        if (mFillColor != null) {
            // Locale.ROOT keeps '.' as the decimal separator on every machine. Alpha is rounded to
            // one decimal, so red 255, green 0, blue 0 and alpha 0.5 give "rgba(255, 0, 0, 0.5)".
            fieldJson.put("fill-color", String.format(
                    Locale.ROOT, "rgba(%d, %d, %d, %.1f)",
                    mFillColor.getRed(), mFillColor.getGreen(),
                    mFillColor.getBlue(), mFillColor.getAlphaAsFloat()));
        } else {
            // The cast selects the String overload of put; a bare null would be ambiguous between
            // the overloads. The key is always written.
            fieldJson.put("fill-color", (String)null);
        }

        return fieldJson;
    }

    /**
     * This validates all of the string IDs used in this contribution against the given language
     * strings map.
     *
     * @param defaultStringsMap The strings map to validate against;
     *                          must contain the default language strings
     * @throws ResourceException This will occur if a string ID was not defined
     *                           in the given map
     */
    public void validateStringIds(Map<String,String> defaultStringsMap) throws ResourceException {
        // Only the default-language map is consulted. References with a null ID are skipped, and
        // the first missing ID throws, checked in the order chart title, data label, unit label.
        if (mChartTitleId.getId() != null && !defaultStringsMap.containsKey(mChartTitleId.getId())) {
            throw new ResourceException("Fit contribution id=" + mFitId + "'s '" +
                    ATTR_CHART_TITLE + "' references non existent string ID '" +
                    mChartTitleId.getId() + "'");
        }
        if (mDataLabelId.getId() != null && !defaultStringsMap.containsKey(mDataLabelId.getId())) {
            throw new ResourceException("Fit contribution id=" + mFitId + "'s '" +
                    ATTR_DATA_LABEL + "' references non existent string ID '" +
                    mDataLabelId.getId() + "'");
        }
        if (mUnitLabelId.getId() != null && !defaultStringsMap.containsKey(mUnitLabelId.getId())) {
            throw new ResourceException("Fit contribution id=" + mFitId + "'s '" +
                    ATTR_UNIT_LABEL + "' references non existent string ID '" +
                    mUnitLabelId.getId() + "'");
        }
    }

    /**
     * Kept consistent with equals: contributions with the same fit ID get the same hash.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 89 * hash + (this.mFitId ^ (this.mFitId >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also rejects null.
        if (!(obj instanceof FitContribution)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        FitContribution rhs = (FitContribution)obj;
        // Identity is the fit ID alone, so two contributions with the same ID are equal even when
        // every other setting differs.
        return this.mFitId == rhs.mFitId;
    }
}
