/*
 * Holds the settings for one developer field as read from one JSON object: visibility flags,
 * translation keys, precision, sort order and fill color. It resolves the translation keys against
 * a language table shared with the options parser. Absent keys make Gson's get return null, so
 * every key must be present. Only chart-title-key, precision and fill-color may be JSON null.
 */
package com.garmin.monkeybrains.fitgraphs.options;

import com.garmin.monkeybrains.fitgraphs.Context;
import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * Represents all information about how the application should handle a particular data type.
 */
public class DataFieldDefinitionEntry {

    /**
     * Used when a fill color string cannot be parsed. A JSON-null fill color leaves the field at
     * the int default of 0 instead.
     */
    static final int COLOR_DEFAULT = -1;

    private final int mId;
    private final boolean mChartVisible;
    private final boolean mActivityVisible;
    private final boolean mLapVisible;
    private String mChartTitleKey;
    private final String mLabelKey;
    private final String mUnitLabelKey;
    private final int mPrecision;
    private final int mSortOrder;
    private int mFillColor;
    private final HashMap<String, HashMap<String, String>> mLanguages;

    public DataFieldDefinitionEntry(JsonObject source, Context context, HashMap<String, HashMap<String, String>> languages) throws ParseException {
        mId = source.get("id").getAsInt();
        mChartVisible = source.get("chart-visible").getAsBoolean();
        mActivityVisible = source.get("activity-visible").getAsBoolean();
        mLapVisible = source.get("lap-visible").getAsBoolean();
        if (!source.get("chart-title-key").isJsonNull()) {
            mChartTitleKey = source.get("chart-title-key").getAsString();
        }
        mLabelKey = source.get("label-key").getAsString();
        mUnitLabelKey = source.get("unit-label-key").getAsString();
        if (source.get("precision").isJsonNull()) {
            // -1 marks a missing precision.
            mPrecision = -1;
        } else {
            mPrecision = source.get("precision").getAsInt();
        }
        mSortOrder = source.get("sort-order").getAsInt();
        if (!source.get("fill-color").isJsonNull()) {
            // A ParseException is logged to the context instead of thrown, so a bad color does not
            // reject the entry. NumberFormatException or ArrayIndexOutOfBoundsException from a
            // malformed rgba body is not caught and leaves the constructor.
            try {
                mFillColor = parseFillColor(source.get("fill-color").getAsString());
            } catch (ParseException e) {
                mFillColor = COLOR_DEFAULT;
                context.log(e.getMessage());
            }
        }
        // The map is held by reference, so lookups see whatever the options parser currently keeps
        // in it.
        mLanguages = languages;
    }

    /**
     * Packs an "rgba(r, g, b, a)" string into an ARGB int. Alpha is a fraction scaled by 255 and
     * truncated. For example, "rgba(255, 128, 0, 0.5)" gives a=127, so the result is 0x7FFF8000.
     * An alpha of 1.0 sets the top byte to 0xFF, which makes the int negative.
     */
    private int parseFillColor(String input) throws ParseException {
        if (input.startsWith("rgba(")) {
            // Drops the five-character prefix and the last character of the string.
            input = input.substring(5, input.length() - 1);
            String[] entries = input.split(",");
            int r = Integer.parseInt(entries[0].trim());
            int g = Integer.parseInt(entries[1].trim());
            int b = Integer.parseInt(entries[2].trim());
            int a = (int)(Float.parseFloat(entries[3].trim()) * 255);
            return ((b & 0xFF)) | ((g & 0xFF) << 8) | ((r & 0xFF) << 16) | ((a & 0xFF) << 24);
        }
        throw new ParseException("Could not parse color " + input);
    }

    private String getChartTitleKey() {
        return mChartTitleKey;
    }

    /**
     * Returns null when no title key was set, or when the chosen language map has no entry for the
     * key.
     */
    public String getChartTitleTranslation(String language) {
        HashMap<String, String> translations = getLanguage(language);
        if (mChartTitleKey != null) {
            return translations.get(mChartTitleKey);
        }
        return null;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public int getId() {
        return mId;
    }

    private String getLabelKey() {
        return mLabelKey;
    }

    public String getLabelTranslation(String language) {
        HashMap<String, String> translations = getLanguage(language);
        if (mLabelKey != null) {
            return translations.get(mLabelKey);
        }
        return null;
    }

    public int getPrecision() {
        return mPrecision;
    }

    public int getSortOrder() {
        return mSortOrder;
    }

    private String getUnitLabelKey() {
        return mUnitLabelKey;
    }

    public String getUnitLabelTranslation(String language) {
        HashMap<String, String> translations = getLanguage(language);
        if (mUnitLabelKey != null) {
            return translations.get(mUnitLabelKey);
        }
        return null;
    }

    public boolean isActivityVisible() {
        return mActivityVisible;
    }

    public boolean isChartVisible() {
        return mChartVisible;
    }

    public boolean isLapVisible() {
        return mLapVisible;
    }

    /**
     * A null or unknown language falls back to the map stored under "default".
     */
    private HashMap<String, String> getLanguage(String language) {
        if (language != null && mLanguages.containsKey(language)) {
            return mLanguages.get(language);
        }
        return mLanguages.get("default");
    }

}
