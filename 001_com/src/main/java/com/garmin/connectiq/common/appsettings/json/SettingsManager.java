package com.garmin.connectiq.common.appsettings.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides settings from a strings development file
 */
public class SettingsManager {

    private static final String KEY_LANGUAGES = "languages";
    /**
     * Maps each language code to that language's map of string key to text.
     */
    private final HashMap<String, HashMap<String, String>> mStrings = new HashMap<>();
    private static final String KEY_SETTINGS = "settings";
    /**
     * Holds Setting and SettingGroup objects in JSON order. Callers tell them apart with
     * instanceof.
     */
    private final ArrayList<Object> mSettings;

    /**
     * @return the map of strings defining the supported languages
     */
    public HashMap<String, HashMap<String, String>> getStrings() {
        return mStrings;
    }

    /**
     * @return the list of settings: there are two types, a Setting and SettingGroup
     */
    public ArrayList<Object> getSettings() {
        return mSettings;
    }

    /**
     * Convenience constructor
     * @param stream stream containing the UTF-8 encoded JSON
     * @throws SettingsException the JSON contained in the stream is invalid
     * @throws IOException there was a general exception reading the stream
     */
    public SettingsManager(InputStream stream) throws SettingsException, IOException {
        this(new InputStreamReader(stream, "UTF-8"));
    }

    /**
     * Convenience constructor
     * @param reader the reader from which the JSON is read
     * @throws SettingsException the JSON contained in the stream is invalid
     * @throws IOException there was a general exception reading the stream
     */
    public SettingsManager(Reader reader) throws SettingsException, IOException {
        // Malformed JSON fails here with Jackson's JsonProcessingException, an IOException, not
        // with SettingsException.
        this(new ObjectMapper().readTree(reader));
    }

    /**
     * Main constructor for the SettingsManager
     * @param settingsJson The JSON node representing the JSON settings
     * @throws SettingsException this is an invalid JSON format
     */
    public SettingsManager(JsonNode settingsJson) throws SettingsException {

        // Strings are parsed first. A SettingsException from them means no settings are read.
        parseStrings(settingsJson.get(KEY_LANGUAGES));

        mSettings = new ArrayList<>();
        parseSettings(settingsJson.get(KEY_SETTINGS));
    }

    private void parseStrings(JsonNode node) throws SettingsException {

        // A non-object "languages" member is ignored and leaves the strings map empty.
        if (node != null && node.isObject()) {

            ObjectNode stringsJson = (ObjectNode)node;

            Iterator<Map.Entry<String, JsonNode>> fields = stringsJson.fields();
            while (fields.hasNext()) {

                // Get the language and entries
                Map.Entry<String, JsonNode> entry = fields.next();
                String key = entry.getKey();
                JsonNode value = entry.getValue();

                // Check for duplicates
                if (mStrings.containsKey(key)) {
                    throw new SettingsException("Bad settings JSON: duplicate language keys");
                }

                // Each language must map to an object, otherwise the whole parse fails.
                if (!(value instanceof ObjectNode)) {
                    throw new SettingsException("Bad settings JSON: invalid format");
                }
                ObjectNode languageObject = (ObjectNode)value;

                String languageCode = key;

                // Pull the strings for the given language, and add to the list
                Iterator<Map.Entry<String, JsonNode>> fields2 = languageObject.fields();
                HashMap<String, String> stringEntries = new HashMap<>();
                while (fields2.hasNext()) {

                    Map.Entry<String, JsonNode> entry2 = fields2.next();
                    String key2 = entry2.getKey();
                    JsonNode value2 = entry2.getValue();

                    // Check for duplicates
                    if (stringEntries.containsKey(key2)) {
                        throw new SettingsException(
                                "Bad settings JSON: duplicate string entires for '" +
                                languageCode + "'");
                    }

                    // Every string value must be JSON text. Numbers, booleans and null are
                    // rejected.
                    if (!value2.isValueNode() || !value2.isTextual()) {
                        throw new SettingsException("Bad settings JSON: invalid format");
                    }

                    String val = value2.asText();
                    stringEntries.put(key2, val);

                }

                // A language with no entries still gets an empty map.
                mStrings.put(languageCode, stringEntries);
            }
        }
    }

    private static final String KEY_GROUP = "group";

    private void parseSettings(JsonNode node) throws SettingsException {

        // A non-array "settings" member is ignored and leaves the list empty.
        if (node != null && node.isArray()) {

            ArrayNode settingsJson = (ArrayNode)node;
            for (JsonNode settingJson : settingsJson) {

                if (!settingJson.isObject()) {
                    throw new SettingsException("Bad settings JSON: invalid format");
                }

                ObjectNode jsonObject = (ObjectNode)settingJson;

                // If "group" is part of the entry, this is a SettingGroup
                if (jsonObject.has(KEY_GROUP)) {
                    JsonNode jsonNode = jsonObject.get(KEY_GROUP);
                    if (jsonNode.isObject()) {
                        mSettings.add(new SettingGroup((ObjectNode)jsonNode));
                    } else {
                        throw new SettingsException("Bad settings JSON: invalid format");
                    }
                } else {
                    // Otherwise it's an individual Setting
                    mSettings.add(new Setting(jsonObject));
                }
            }
        }
    }
}
