/*
 * Builds one setting from a JSON object. It reads the key, maps the value type name to a Type,
 * then reads the default value only when its JSON kind matches that type. Finally it hands the
 * same JSON object and the parsed type to SettingConfig. Fields that are absent or of the wrong
 * JSON kind stay null, so a null or empty object yields a setting with a null key, type and
 * default. The current value starts null and changes only through setValue, while the default
 * value takes part in equality.
 */
package com.garmin.connectiq.common.appsettings.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Objects;

/**
 * JSON-based setting
 */
public class Setting {

    public enum Type {

        STRING("string"), NUMBER("number"), LONG("long"),
        FLOAT("float"), DOUBLE("double"), BOOLEAN("boolean");
        private final String jsonValue;

        private Type(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        /**
         * Matches the exact, case-sensitive JSON name, so "Number" or a null input both return
         * null rather than throwing.
         */
        public static Type convertFromJson(String json) {

            for (Type type : values()) {
                if (type.jsonValue.equals(json)) {
                    return type;
                }
            }

            return null;
        }
    }
    /**
     * Built from the same JSON object as this setting, and created even when that object is null.
     */
    private final SettingConfig mConfig;
    private static final String KEY_PROPERTY_KEY = "key";
    private final String mKey;
    private static final String KEY_VALUE_TYPE = "valueType";
    private final Type mValueType;
    private static final String KEY_DEFAULT_VALUE = "defaultValue";
    /**
     * Boxed to match mValueType, e.g. Integer for NUMBER, Float for FLOAT, String for STRING; null
     * when absent or of a mismatched JSON kind.
     */
    private Object mDefaultValue;
    /**
     * Runtime value that is not read from JSON; only setValue changes it.
     */
    private Object mValue;

    /**
     * @return the key for the setting
     */
    public String getKey() {
        return mKey;
    }

    /**
     * @return the type of the setting
     */
    public Type getType() {
        return mValueType;
    }

    /**
     * @return the default value (could be null)
     */
    public Object getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * The default value feeds equals and hashCode, so changing it also changes the hash of this
     * setting.
     */
    public void setDefaultValue(Object value) {
        mDefaultValue = value;
    }

    /**
     * @return the configuration for the setting
     */
    public SettingConfig getConfig() {
        return mConfig;
    }

    public void setValue(Object value) {
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }

    /**
     * Creates the setting from its JSON definition
     * @param settingJson Setting as defined by the JSON
     */
    public Setting(ObjectNode settingJson) {
        String key = null;
        Type valueType = null;
        Object defaultValue = null;

        if (settingJson != null) {

            if (settingJson.has(KEY_PROPERTY_KEY)) {
                JsonNode keyNode = settingJson.get(KEY_PROPERTY_KEY);
                // A non-text key such as 5 leaves the key null instead of being converted to text.
                if (keyNode.isValueNode() && keyNode.isTextual()) {
                    key = keyNode.asText();
                }
            }

            if (settingJson.has(KEY_VALUE_TYPE)) {
                JsonNode valueNode = settingJson.get(KEY_VALUE_TYPE);
                if (valueNode.isValueNode() && valueNode.isTextual()) {
                    valueType = Type.convertFromJson(valueNode.asText());
                }
            }

            // Runs after the value type is parsed because the switch below depends on it; without
            // a known type the default is dropped.
            if (settingJson.has(KEY_DEFAULT_VALUE)) {
                JsonNode defaultValueNode = settingJson.get(KEY_DEFAULT_VALUE);
                if (defaultValueNode.isValueNode() && valueType != null) {
                    switch (valueType) {
                        // asInt truncates, so a default of 3.9 with valueType "number" becomes
                        // Integer 3.
                        case NUMBER:
                            if (defaultValueNode.isNumber()) {
                                defaultValue = defaultValueNode.asInt();
                            }
                            break;
                        case FLOAT:
                            if (defaultValueNode.isNumber()) {
                                defaultValue = defaultValueNode.floatValue();
                            }
                            break;
                        case LONG:
                            if (defaultValueNode.isNumber()){
                                defaultValue = defaultValueNode.asLong();
                            }
                            break;
                        case DOUBLE:
                            if (defaultValueNode.isNumber()) {
                                defaultValue = defaultValueNode.asDouble();
                            }
                            break;
                        // Only a JSON boolean is accepted; the string "true" leaves the default
                        // null.
                        case BOOLEAN:
                            if (defaultValueNode.isBoolean()) {
                                defaultValue = defaultValueNode.asBoolean();
                            }
                            break;
                        case STRING:
                            if (defaultValueNode.isTextual()) {
                                defaultValue = defaultValueNode.asText();
                            }
                            break;
                        default:
                            defaultValue = null;
                            break;

                    }
                }
            }
        }

        mKey = key;
        mValueType = valueType;
        mDefaultValue = defaultValue;
        // The config parses the same object again for its own keys; the parsed value type decides
        // how its min and max are boxed.
        mConfig = new SettingConfig(mValueType, settingJson);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof Setting)) {
            return false;
        }

        // Compares key, type, default and config only, so two settings that differ only in their
        // current value are equal.
        final Setting other = (Setting)obj;
        return Objects.equals(this.mKey, other.mKey)  &&
               Objects.equals(this.mValueType, other.mValueType) &&
               Objects.equals(this.mDefaultValue, other.mDefaultValue) &&
               Objects.equals(this.mConfig, other.mConfig);
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares, so equal settings get equal hashes.
        int hash = 3;
        hash = 43 * hash + Objects.hashCode(this.mKey);
        hash = 43 * hash + Objects.hashCode(this.mValueType);
        hash = 43 * hash + Objects.hashCode(this.mDefaultValue);
        hash = 43 * hash + Objects.hashCode(this.mConfig);
        return hash;
    }

}
