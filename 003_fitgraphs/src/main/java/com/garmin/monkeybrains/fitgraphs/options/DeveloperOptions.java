/*
 * Loads data field definitions and translated strings from a JSON stream. The stream holds a
 * "datafields" array of entry objects and a "strings" object mapping each language to key/string
 * pairs. The strings are loaded first, and entries are then built against that same language map.
 * On failure the earlier contents are put back. Lookups give definitions by field id, and field
 * ids can be listed in ascending order.
 */
package com.garmin.monkeybrains.fitgraphs.options;

import com.garmin.monkeybrains.fitgraphs.Context;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser for the JSON options file.
 */
public class DeveloperOptions {

    /**
     * Keyed by each entry's id, so a later entry with the same id replaces an earlier one.
     */
    private final HashMap<Integer, DataFieldDefinitionEntry> mDataFields;
    private final HashMap<String, HashMap<String, String>> mLanguages;

    public DeveloperOptions() {
        mDataFields = new HashMap<>();
        mLanguages = new HashMap<>();
    }

    public List<Integer> getFieldNums() {
        ArrayList<Integer> result = new ArrayList<>(mDataFields.keySet());
        Collections.sort(result);
        return result;
    }

    /**
     * An id with no definition throws IndexOutOfBoundsException instead of returning null.
     */
    public DataFieldDefinitionEntry getEntry(Integer fieldNum) {
        if (mDataFields.containsKey(fieldNum)) {
            return mDataFields.get(fieldNum);
        }
        throw new IndexOutOfBoundsException();
    }

    public void parseDatabase(Context context, InputStream is) throws ParseException, FileNotFoundException {
        Reader reader = new InputStreamReader(is);
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(reader);
        JsonObject object = element.getAsJsonObject();
        JsonArray datafields = object.get("datafields").getAsJsonArray();
        // Fields are cleared only after the datafields array is read, so a missing array fails
        // before the existing fields are lost. Later failures restore the previous contents.
        HashMap<Integer, DataFieldDefinitionEntry> oldDataFields = new HashMap<>(mDataFields);
        // Both copies are shallow: they hold the same entry objects and inner string maps.
        HashMap<String, HashMap<String, String>> oldLanguages = new HashMap<>(mLanguages);
        try {
            mDataFields.clear();

            // Each language value must be a JSON object, and each of its values must be readable
            // with getAsString.
            JsonObject strings = object.get("strings").getAsJsonObject();
            mLanguages.clear();
            for (Map.Entry<String, JsonElement> entry : strings.entrySet()) {
                String language = entry.getKey();
                JsonObject languageObject = entry.getValue().getAsJsonObject();
                HashMap<String,String> stringSet = new HashMap<>();
                for (Map.Entry<String, JsonElement> languageEntry : languageObject.entrySet()) {
                    stringSet.put(languageEntry.getKey(), languageEntry.getValue().getAsString());
                }
                mLanguages.put(language, stringSet);
            }

            for (int i = 0; i < datafields.size(); ++i) {
                JsonObject entry = datafields.get(i).getAsJsonObject();
                // Every entry gets mLanguages itself, not a copy, so all entries share the
                // language table filled just above.
                DataFieldDefinitionEntry dataField = new DataFieldDefinitionEntry(entry, context, mLanguages);
                mDataFields.put(dataField.getId(), dataField);
            }
        } catch (Exception e) {
            // The maps are refilled in place, so entries holding mLanguages see the restored
            // languages again. The rethrow keeps the original exception.
            mDataFields.clear();
            mDataFields.putAll(oldDataFields);
            mLanguages.clear();
            mLanguages.putAll(oldLanguages);
            throw e;
        }
    }
}
