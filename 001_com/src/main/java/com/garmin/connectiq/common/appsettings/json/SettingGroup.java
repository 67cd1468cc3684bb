/*
 * Builds a group of settings from a JSON object. It reads a title key, an optional description key
 * and the setting key named by enableWhenTrue, then turns each object in the entries array into a
 * Setting, keeping array order. Missing or wrongly typed fields stay null and non-object entries
 * are skipped, so a malformed group still builds without an exception. Equality and hashing cover
 * all four fields, including the settings list in order.
 */
package com.garmin.connectiq.common.appsettings.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * JSON-based setting group
 */
public class SettingGroup {

    private static final String KEY_TITLE = "title";
    private final String mTitle;
    private static final String KEY_DESCRIPTION = "description";
    private final String mDescription;
    private static final String KEY_ENABLE_IF_KEY = "enableWhenTrue";
    /**
     * Holds another setting's key as text; it is only stored here and not resolved against any
     * setting.
     */
    private final String mEnableWhenTrue;
    private static final String KEY_ENTRIES = "entries";
    /**
     * Null when entries is missing or not an array; an empty list when the array holds no objects.
     */
    private final List<Setting> mSettings;

    /**
     * @return the string title key
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the string description key (which can be null)
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @return the key of the setting that enables the group when true, or null
     */
    public String getEnableWhenTrue() {
        return mEnableWhenTrue;
    }

    /**
     * @return the list of settings in the group
     */
    public List<Setting> getSettings() {
        return mSettings;
    }

    /**
     * Creates the group from its JSON definition
     * @param settingJson Setting as defined by the JSON
     */
    public SettingGroup(ObjectNode settingJson) {
        String title = null;
        String description = null;
        String enableWhenTrue = null;
        List<Setting> settings = null;

        if (settingJson != null) {

            // Each field below accepts only a JSON string; a number or object in its place leaves
            // the field null.
            if (settingJson.has(KEY_TITLE)) {
                JsonNode titleNode = settingJson.get(KEY_TITLE);
                if (titleNode.isValueNode() && titleNode.isTextual()) {
                    title = titleNode.asText();

                }
            }

            if (settingJson.has(KEY_DESCRIPTION)) {
                JsonNode descriptionNode = settingJson.get(KEY_DESCRIPTION);
                if (descriptionNode.isValueNode() && descriptionNode.isTextual()) {
                    description = descriptionNode.asText();
                }
            }

            if (settingJson.has(KEY_ENABLE_IF_KEY)) {
                JsonNode enableWhenTrueNode = settingJson.get(KEY_ENABLE_IF_KEY);
                if (enableWhenTrueNode.isValueNode() && enableWhenTrueNode.isTextual()) {
                    enableWhenTrue = enableWhenTrueNode.asText();
                }
            }

            if (settingJson.has(KEY_ENTRIES)) {
                JsonNode entriesNode = settingJson.get(KEY_ENTRIES);
                // Example: entries [{"key":"a"}, 7, {"key":"b"}] yield two settings, a then b, and
                // the 7 is dropped.
                if (entriesNode.isArray()) {
                    settings = new ArrayList<>();
                    ArrayNode jsonArray = (ArrayNode)entriesNode;
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonNode jsonNode = jsonArray.get(i);
                        if (jsonNode.isObject()) {
                            // Each Setting also builds its own SettingConfig from this same
                            // object.
                            settings.add(new Setting((ObjectNode)jsonNode));
                        }
                    }
                }
            }
        }

        mTitle = title;
        mDescription = description;
        mEnableWhenTrue = enableWhenTrue;
        mSettings = settings;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof SettingGroup)) {
            return false;
        }

        final SettingGroup other = (SettingGroup)obj;
        // List.equals compares settings pairwise in order, so the same settings in a different
        // order make two groups unequal.
        return Objects.equals(this.mTitle, other.mTitle) &&
               Objects.equals(this.mDescription, other.mDescription) &&
               Objects.equals(this.mEnableWhenTrue, other.mEnableWhenTrue) &&
               Objects.equals(this.mSettings, other.mSettings);
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares, so equal groups share a hash.
        int hash = 3;
        hash = 43 * hash + Objects.hashCode(this.mTitle);
        hash = 43 * hash + Objects.hashCode(this.mDescription);
        hash = 43 * hash + Objects.hashCode(this.mEnableWhenTrue);
        hash = 43 * hash + Objects.hashCode(this.mSettings);
        return hash;
    }

}
