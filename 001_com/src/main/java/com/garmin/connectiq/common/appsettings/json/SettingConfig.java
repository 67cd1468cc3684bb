/*
 * Parses the presentation rules for one setting from the same JSON object that defines the
 * setting. These are string keys for title, prompt and error text, a help URL and a config type,
 * followed by fields that apply only to some config types. The config type gates the rest: min and
 * max are read only for numeric and date configs, max length only for text-entry configs, the
 * read-only flag for every type except list, and options only for lists. Min and max are boxed
 * according to the setting's value type, and their getters return them only when asked for that
 * exact class. Every field is final, so a config is fixed once built.
 */
package com.garmin.connectiq.common.appsettings.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Objects;

/**
 * JSON-based configuration for a setting
 */
public class SettingConfig {

    /**
     * Names of the accepted configType values; an unknown name maps to null, which turns off every
     * type-specific field read below.
     */
    public enum Type {
        LIST("list"), BOOLEAN("boolean"), NUMERIC("numeric"),
        ALPHA_NUMERIC("alphaNumeric"), PHONE("phone"),
        EMAIL("email"), URL("url"), DATE("date"), PASSWORD("password");
        private String jsonValue;

        private Type(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        /**
         * Exact, case-sensitive match; a null or unknown input returns null.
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
     * One entry of a list config, pairing a display string key with an integer value.
     */
    public static class Option {

        private static final String KEY_OPTION_DISPLAY = "display";
        private final String mDisplayKey;
        private static final String KEY_OPTION_VALUE = "value";
        /**
         * Holds -1 when the option JSON is null or has no numeric value.
         */
        private final int mValue;

        public Option(ObjectNode optionJson) {

            String displayKey = null;
            int value = -1;

            if (optionJson != null) {

                if (optionJson.has(KEY_OPTION_DISPLAY)) {
                    JsonNode displayNode = optionJson.get(KEY_OPTION_DISPLAY);
                    if (displayNode.isValueNode() &&
                        displayNode.isTextual()) {
                        displayKey = displayNode.asText();
                    }
                }

                if (optionJson.has(KEY_OPTION_VALUE)) {
                    JsonNode valueNode = optionJson.get(KEY_OPTION_VALUE);
                    if (valueNode.isValueNode() &&
                        valueNode.isNumber()) {
                        // asInt truncates fractions, so a value of 2.7 becomes 2.
                        value = valueNode.asInt();
                    }
                }
            }

            mDisplayKey = displayKey;
            mValue = value;
        }

        public String getDisplayKey() {
            return mDisplayKey;
        }

        public int getValue() {
            return mValue;
        }

        @Override
        public boolean equals(Object obj) {

            if (obj == null || !(obj instanceof Option)) {
                return false;
            }

            final Option other = (Option)obj;
            // Equal when both the display key and the value match; a null display key on both
            // sides counts as a match.
            return Objects.equals(this.mDisplayKey, other.mDisplayKey) &&
                   this.mValue == other.mValue;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 43 * hash + Objects.hashCode(this.mDisplayKey);
            // Adds the int value directly; e.g. a null display key and value 4 give 43 * (43 * 3 +
            // 0) + 4 = 5551.
            hash = 43 * hash + this.mValue;
            return hash;
        }
    }

    private static final String KEY_CONFIG_TITLE = "configTitle";
    private final String mTitleKey;
    private static final String KEY_CONFIG_PROMPT = "configPrompt";
    private final String mPromptKey;
    private static final String KEY_CONFIG_ERROR = "configError";
    private final String mErrorKey;
    private static final String KEY_CONFIG_HELP_URL = "configHelpUrl";
    private final String mHelpUrl;
    private static final String KEY_CONFIG_TYPE = "configType";
    private final Type mType;
    private static final String KEY_CONFIG_READONLY = "configReadonly";
    private final boolean mReadonly;
    private static final String KEY_CONFIG_REQUIRED = "configRequired";
    private final boolean mRequired;
    private static final String KEY_CONFIG_OPTIONS = "configOptions";
    private final ArrayList<Option> mOptions;

    private static final String KEY_CONFIG_MIN_VALUE = "configMin";
    /**
     * Boxed as Integer, Long, Float or Double depending on the setting's value type; null for
     * other value types or config types.
     */
    private final Number mMinValue;
    private static final String KEY_CONFIG_MAX_VALUE = "configMax";
    private final Number mMaxValue;
    private static final String KEY_CONFIG_MAX_LENGTH = "configMaxLength";
    /**
     * Integer.MAX_VALUE when no limit is read, but -1 when the JSON object itself was null.
     */
    private final int mMaxLength;

    /**
     * @return minimum value for numeric types, or null otherwise
     */
    public <T extends Number> T getMinValue(Class<T> cls) {
        // Matches the exact runtime class, so for a LONG setting getMinValue(Long.class) returns
        // the value while getMinValue(Integer.class) or Number.class returns null. The unchecked
        // cast relies on that class check.
        return (mMinValue != null && mMinValue.getClass() == cls) ?
                ((T) mMinValue) : null;
    }

    /**
     * @return maximum value for numeric types, or null otherwise
     */
    public <T extends Number> T getMaxValue(Class<T> cls) {
        // Applies the same exact-class rule as getMinValue to the maximum.
        return (mMaxValue != null && mMaxValue.getClass() == cls) ?
                ((T) mMaxValue) : null;
    }

    /**
     * @return if the setting is read-only
     */
    public boolean isReadonly() {
        return mReadonly;
    }

    /**
     * @return if the setting is required
     */
    public boolean isRequired() {
        return mRequired;
    }

    /**
     * @return the title string key
     */
    public String getTitleKey() {
        return mTitleKey;
    }

    /**
     * @return the error string key
     */
    public String getErrorKey() {
        return mErrorKey;
    }

    /**
     * @return the prompt string key
     */
    public String getPromptKey() {
        return mPromptKey;
    }

    /**
     * @return the help URL (could be null)
     */
    public String getHelpUrl() {
        return mHelpUrl;
    }

    /**
     * @return the configuration type
     */
    public Type getType() {
        return mType;
    }

    /**
     * @return the list of options for a LIST
     */
    public ArrayList<Option> getOptions() {
        // Null unless the config type is list and configOptions is an array; an array holding no
        // objects gives an empty list.
        return mOptions;
    }

    /**
     * @return the max-allowed length of a text field as the user types
     */
    public int getMaxLength() {
        return mMaxLength;
    }

    /**
     * The type argument decides how min and max are boxed and may itself be null. When settingJson
     * is null every field keeps the starting value assigned below.
     */
    public SettingConfig(Setting.Type type, ObjectNode settingJson) {

        String titleKey = null;
        String promptKey = null;
        String errorKey = null;
        String helpUrl = null;
        Type configType = null;
        Number minValue = null;
        Number maxValue = null;
        // Stays -1 only when settingJson is null; otherwise it is replaced further down.
        int maxLength = -1;
        boolean readOnly = false;
        boolean required = false;
        ArrayList<Option> options = null;

        if (settingJson != null) {

            if (settingJson.has(KEY_CONFIG_TITLE)) {
                // A non-text value such as a number leaves the key null; prompt, error and help
                // URL below follow the same rule.
                JsonNode titleKeyNode = settingJson.get(KEY_CONFIG_TITLE);
                if (titleKeyNode.isValueNode() &&
                    titleKeyNode.isTextual()) {
                    titleKey = titleKeyNode.asText();
                }
            }

            if (settingJson.has(KEY_CONFIG_PROMPT)) {
                JsonNode promptKeyNode = settingJson.get(KEY_CONFIG_PROMPT);
                if (promptKeyNode.isValueNode() &&
                    promptKeyNode.isTextual()) {
                    promptKey = promptKeyNode.asText();
                }
            }

            if (settingJson.has(KEY_CONFIG_ERROR)) {
                JsonNode errorKeyNode = settingJson.get(KEY_CONFIG_ERROR);
                if (errorKeyNode.isValueNode() &&
                    errorKeyNode.isTextual()) {
                    errorKey = errorKeyNode.asText();
                }
            }

            if (settingJson.has(KEY_CONFIG_HELP_URL)) {
                JsonNode helpUrlNode = settingJson.get(KEY_CONFIG_HELP_URL);
                if (helpUrlNode.isValueNode() &&
                    helpUrlNode.isTextual()) {
                    helpUrl = helpUrlNode.asText();
                }
            }

            // Parsed before the type-specific blocks because each of them tests configType.
            if (settingJson.has(KEY_CONFIG_TYPE)) {
                JsonNode configTypeNode = settingJson.get(KEY_CONFIG_TYPE);
                if (configTypeNode.isValueNode() &&
                    configTypeNode.isTextual()) {

                    configType = Type.convertFromJson(configTypeNode.asText());
                }
            }

            // For a STRING or BOOLEAN setting, or an unknown value type, min and max stay null
            // even when they are present in the JSON.
            if (configType == Type.NUMERIC ||
                configType == Type.DATE) {

                if (settingJson.has(KEY_CONFIG_MIN_VALUE)) {
                    JsonNode minValueNode = settingJson.get(KEY_CONFIG_MIN_VALUE);
                    if (minValueNode.isValueNode() && minValueNode.isNumber()) {
                        // Example: a configMin of 1.5 becomes Integer 1 on a NUMBER setting and
                        // Float 1.5 on a FLOAT setting.
                        if (type == Setting.Type.NUMBER) {
                            minValue = Integer.valueOf(minValueNode.asInt());
                        } else if (type == Setting.Type.LONG) {
                            minValue = Long.valueOf(minValueNode.asLong());
                        } else if (type == Setting.Type.FLOAT) {
                            minValue = Float.valueOf(minValueNode.floatValue());
                        } else if (type == Setting.Type.DOUBLE) {
                            minValue = minValueNode.asDouble();
                        }
                    }
                }

                if (settingJson.has(KEY_CONFIG_MAX_VALUE)) {
                    JsonNode maxValueNode = settingJson.get(KEY_CONFIG_MAX_VALUE);
                    if (maxValueNode.isValueNode() && maxValueNode.isNumber()) {
                         if (type == Setting.Type.NUMBER) {
                            maxValue = maxValueNode.asInt();
                        } else if (type == Setting.Type.LONG) {
                            maxValue = maxValueNode.asLong();
                        } else if (type == Setting.Type.FLOAT) {
                            maxValue = Float.valueOf(maxValueNode.floatValue());
                        } else if (type == Setting.Type.DOUBLE) {
                            maxValue = maxValueNode.asDouble();
                        }
                    }
                }
            }

            // Only text-entry types read a max length; all others are unlimited
            maxLength = Integer.MAX_VALUE;
            if (configType == Type.ALPHA_NUMERIC ||
                configType == Type.PHONE ||
                configType == Type.EMAIL ||
                configType == Type.PASSWORD) {
                if (settingJson.has(KEY_CONFIG_MAX_LENGTH)) {
                    JsonNode maxLengthNode = settingJson.get(KEY_CONFIG_MAX_LENGTH);
                    if (maxLengthNode.isValueNode() && maxLengthNode.isNumber()) {
                        // asInt truncates, so 10.9 gives a limit of 10; a non-number keeps
                        // Integer.MAX_VALUE.
                        maxLength = maxLengthNode.asInt();
                    }
                }
            }

            // List configs always report readOnly as false, whatever the JSON says.
            if (configType != Type.LIST) {
                if (settingJson.has(KEY_CONFIG_READONLY)) {
                    JsonNode readOnlyNode = settingJson.get(KEY_CONFIG_READONLY);
                    if (readOnlyNode.isValueNode() && readOnlyNode.isBoolean()) {
                        readOnly = readOnlyNode.asBoolean();
                    }
                }
            }

            // Read for every config type, including an unknown (null) one.
            if (settingJson.has(KEY_CONFIG_REQUIRED)) {
                JsonNode requiredNode = settingJson.get(KEY_CONFIG_REQUIRED);
                if (requiredNode.isValueNode() && requiredNode.isBoolean()) {
                    required = requiredNode.asBoolean();
                }
            }

            if (configType == Type.LIST) {

                if (settingJson.has(KEY_CONFIG_OPTIONS)) {
                    JsonNode optionsNode = settingJson.get(KEY_CONFIG_OPTIONS);
                    if (optionsNode.isArray()) {
                        // The list is created before the loop, so an empty array, or one with no
                        // objects, yields an empty list rather than null.
                        options = new ArrayList<>();

                        // Array order is kept, and entries that are not objects are skipped
                        // without error.
                        for (JsonNode option : (ArrayNode)optionsNode) {
                            if (option.isObject()) {
                                options.add(new Option((ObjectNode)option));
                            }
                        }
                    }
                }
            }

        }

        mTitleKey = titleKey;
        mPromptKey = promptKey;
        mErrorKey = errorKey;
        mHelpUrl = helpUrl;
        mType = configType;
        mMinValue = minValue;
        mMaxValue = maxValue;
        mMaxLength = maxLength;
        mReadonly = readOnly;
        mRequired = required;
        mOptions = options;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof SettingConfig)) {
            return false;
        }

        // Min and max compare by class and value, so Integer 5 and Long 5 are not equal; options
        // compare element by element in order.
        final SettingConfig other = (SettingConfig)obj;
        return Objects.equals(mTitleKey, other.mTitleKey) &&
               Objects.equals(mPromptKey, other.mPromptKey) &&
               Objects.equals(mErrorKey, other.mErrorKey) &&
               Objects.equals(mHelpUrl, other.mHelpUrl) &&
               Objects.equals(mType, other.mType) &&
               Objects.equals(mMinValue, other.mMinValue) &&
               Objects.equals(mMaxValue, other.mMaxValue) &&
               Objects.equals(mMaxLength, other.mMaxLength) &&
               Objects.equals(mReadonly, other.mReadonly) &&
               Objects.equals(mRequired, other.mRequired) &&
               Objects.equals(mOptions, other.mOptions);
    }

    @Override
    public int hashCode() {
        // Mixes the same eleven fields that equals compares, so equal configs hash alike.
        int hash = 3;
        hash = 53 * hash + Objects.hashCode(this.mTitleKey);
        hash = 53 * hash + Objects.hashCode(this.mPromptKey);
        hash = 53 * hash + Objects.hashCode(this.mErrorKey);
        hash = 53 * hash + Objects.hashCode(this.mHelpUrl);
        hash = 53 * hash + Objects.hashCode(this.mType);
        hash = 53 * hash + Objects.hashCode(this.mMinValue);
        hash = 53 * hash + Objects.hashCode(this.mMaxValue);
        hash = 53 * hash + Objects.hashCode(this.mMaxLength);
        // True maps to 0 and false to 1; this is consistent with equals because equal flags give
        // equal terms.
        hash = 53 * hash + (this.mReadonly ? 0 : 1);
        hash = 53 * hash + (this.mRequired ? 0 : 1);
        hash = 53 * hash + Objects.hashCode(this.mOptions);
        return hash;
    }

}
