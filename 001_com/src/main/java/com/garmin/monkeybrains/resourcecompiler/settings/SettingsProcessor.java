/*
 * Checks each setting against the property it edits and turns the checked settings into one JSON
 * object that describes them. processSetting confirms a setting names a property key, that the
 * property exists, that the setting type is allowed for the property type by VALID_TYPE_MAP, and
 * that growable list entries carry ids, then wraps the setting in a SettingResource;
 * processSettingGroup runs every group member through it. convertSettingsToJson later walks the
 * settings and groups, looks up each setting's property by key, and dispatches through the
 * overloaded toJson methods and putNumber. The type map is filled once in the static initializer
 * and is only read after that.
 */
package com.garmin.monkeybrains.resourcecompiler.settings;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garmin.monkeybrains.resourcecompiler.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Processes settings.
 */
public class SettingsProcessor {

    /**
     * Lists the setting types allowed to edit each property type, and processSetting rejects any
     * pair missing here. For example, a NUMBER property may use LIST, NUMERIC or DATE, while LONG,
     * FLOAT and DOUBLE properties accept only NUMERIC. A property type passed to processSetting
     * needs an entry, because the looked-up list is used directly.
     */
    private static final HashMap<Property.Type, List<Setting.Type>> VALID_TYPE_MAP = new HashMap<>();
    static {
        // Each property type gets its own list, so NUMERIC can appear in several entries without
        // them sharing one list.
        List<Setting.Type> validTypes = new ArrayList<>();
        validTypes.add(Setting.Type.ALPHANUMERIC);
        validTypes.add(Setting.Type.PHONE);
        validTypes.add(Setting.Type.EMAIL);
        validTypes.add(Setting.Type.URL);
        validTypes.add(Setting.Type.PASSWORD);
        VALID_TYPE_MAP.put(Property.Type.STRING, validTypes);

        // A new list is created instead of clearing the old one, because the map still holds the
        // previous list.
        validTypes = new ArrayList<>();
        validTypes.add(Setting.Type.LIST);
        validTypes.add(Setting.Type.NUMERIC);
        validTypes.add(Setting.Type.DATE);
        VALID_TYPE_MAP.put(Property.Type.NUMBER, validTypes);

        validTypes = new ArrayList<>();
        validTypes.add(Setting.Type.NUMERIC);
        VALID_TYPE_MAP.put(Property.Type.LONG, validTypes);

        validTypes = new ArrayList<>();
        validTypes.add(Setting.Type.NUMERIC);
        VALID_TYPE_MAP.put(Property.Type.FLOAT, validTypes);

        validTypes = new ArrayList<>();
        validTypes.add(Setting.Type.NUMERIC);
        VALID_TYPE_MAP.put(Property.Type.DOUBLE, validTypes);

        validTypes = new ArrayList<>();
        validTypes.add(Setting.Type.BOOLEAN);
        VALID_TYPE_MAP.put(Property.Type.BOOLEAN, validTypes);

        validTypes = new ArrayList<>();
        validTypes.add(Setting.Type.ARRAY);
        VALID_TYPE_MAP.put(Property.Type.ARRAY, validTypes);
    }
    
    /**
     * Field names for the top-level JSON object and for each setting; renaming any of them changes
     * the emitted format for whatever reads it.
     */
    private static final String JSON_PROPERTY_KEY = "key";
    private static final String JSON_SETTINGS_KEY = "settings";
    private static final String JSON_SETTING_GROUP_KEY = "group";
    private static final String JSON_LIVE_VALIDATION_KEY = "supportsLiveValidation";
    private static final String JSON_LANGUAGES_KEY = "languages";

    /**
     * Keys that hold the bound property's value type and default value, plus the setting's display
     * and help fields.
     */
    private static final String JSON_PROPERTY_VALUE_TYPE = "valueType";
    private static final String JSON_PROPERTY_DEFAULT_VALUE = "defaultValue";
    private static final String JSON_PROPERTY_CONFIG_TITLE = "configTitle";
    private static final String JSON_PROPERTY_CONFIG_PROMPT = "configPrompt";
    private static final String JSON_PROPERTY_CONFIG_HELP_URL = "configHelpUrl";
    private static final String JSON_PROPERTY_CONFIG_ERROR_MESSAGE = "configError";
    

    /**
     * Keys for a setting's editor behaviour; configMax is shared by numeric settings (maximum
     * value) and array settings (maximum list size).
     */
    private static final String JSON_PROPERTY_CONFIG_TYPE = "configType";
    private static final String JSON_PROPERTY_CONFIG_READONLY = "configReadonly";
    private static final String JSON_PROPERTY_CONFIG_REQUIRED = "configRequired";
    private static final String JSON_PROPERTY_CONFIG_OPTIONS = "configOptions";
    private static final String JSON_PROPERTY_CONFIG_OPTION_DISPLAY = "display";
    private static final String JSON_PROPERTY_CONFIG_OPTION_VALUE = "value";
    private static final String JSON_PROPERTY_CONFIG_MIN = "configMin";
    private static final String JSON_PROPERTY_CONFIG_MAX = "configMax";
    private static final String JSON_PROPERTY_CONFIG_MAX_LENGTH = "configMaxLength";
    /**
     * Keys used only by the setting group serializer.
     */
    private static final String JSON_PROPERTY_CONFIG_GROUP_ID = "id";
    private static final String JSON_PROPERTY_CONFIG_GROUP_TITLE = "title";
    private static final String JSON_PROPERTY_CONFIG_GROUP_DESCRIPTION = "description";
    private static final String JSON_PROPERTY_CONFIG_GROUP_ENABLE_IF_KEY = "enableWhenTrue";
    private static final String JSON_PROPERTY_CONFIG_GROUP_ENTRIES = "entries";

    /**
     * Keys written only for array-typed properties, holding the growable list entries and their
     * default rows.
     */
    private static final String JSON_PROPERTY_ARRAY_ENTRIES = "entry";
    private static final String JSON_PROPERTY_ARRAY_DEFAULTS = "defaults";
    
    /**
     * Check to see if the property list contains a property with the specified key.
     * 
     * @param propertyKey The property key to search for.
     * @param properties The property list to search.
     * @return True if the property key matches a key in the property list.
     */
    public static boolean containsPropertyKey(String propertyKey, List<Resource> properties) {
        // Linear scan in list order; entries that are not PropertyResource are skipped, and the
        // first matching id ends the search.
        for (Resource property : properties) {
            if (property instanceof PropertyResource) {
                if (((PropertyResource)property).getProperty().getId().equals(propertyKey)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get the matching property from the property list or null if not found.
     * 
     * @param propertyKey The property key to search for.
     * @param properties The property list to search.
     * @return The property that matches the property key or null if not found.
     */
    public static Property getPropertyFromList(String propertyKey, List<Resource> properties) {
        // Same scan as containsPropertyKey but returns the property itself; when two properties
        // share an id, the one earlier in the list wins.
        for (Resource property : properties) {
            if (property instanceof PropertyResource) {
                if (((PropertyResource)property).getProperty().getId().equals(propertyKey)) {
                    return ((PropertyResource)property).getProperty();
                }
            }
        }

        return null;
    }

    /**
     * Builds the object {settings: [...], supportsLiveValidation: boolean, languages: {...}}.
     * Settings and groups keep their list order, each setting's property is resolved from
     * properties by key, and strings must be non-null whenever settings is non-empty, because it
     * is iterated.
     */
    public static ObjectNode convertSettingsToJson(List<Resource> properties, List<Resource> settings, Boolean liveValidation,
            Map<String, Map<String, String>> strings) {
        // No settings yields null rather than an empty object, and in that case strings is not
        // read.
        if (settings == null || settings.isEmpty()) {
            return null;
        }

        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode json = objectMapper.createObjectNode();
        ArrayNode settingsJson = objectMapper.createArrayNode();
        // Plain settings go into the array directly, while groups are wrapped as {"group": {...}};
        // list entries of any other resource type are dropped without error.
        for (Resource settingResource : settings) {
            if (settingResource instanceof SettingResource) {
                Setting setting = ((SettingResource)settingResource).getSetting();
                settingsJson.add(toJson(objectMapper, setting, properties));
            } else if (settingResource instanceof SettingGroupResource) {
                SettingGroup settingGroup = ((SettingGroupResource)settingResource).getSettingGroup();
                ObjectNode group = objectMapper.createObjectNode();
                group.set(JSON_SETTING_GROUP_KEY, toJson(objectMapper, settingGroup, properties));
                settingsJson.add(group);
            }
        }
        json.set(JSON_SETTINGS_KEY, settingsJson);
        // A null flag is written as false, so only Boolean.TRUE produces true.
        json.put(JSON_LIVE_VALIDATION_KEY, liveValidation != null && liveValidation.booleanValue());

        // Copies the language table as is: each outer key becomes a field whose value is an object
        // mapping string ids to their text, e.g. a language with one entry "Title" -> "Title"
        // becomes {"Title": "Title"} under that language key.
        ObjectNode stringsJson = objectMapper.createObjectNode();
        for (Entry<String, Map<String, String>> language : strings.entrySet()) {
            ObjectNode languageJson = objectMapper.createObjectNode();
            for (Entry<String, String> string : language.getValue().entrySet()) {
                languageJson.put(string.getKey(), string.getValue());
            }
            stringsJson.set(language.getKey(), languageJson);
        }
        json.set(JSON_LANGUAGES_KEY, stringsJson);

        return json;
    }

    /**
     * Serializes a top-level or grouped setting together with its bound property. The default
     * value is cast to the boxed type matching the property type, so a property value of another
     * class makes the cast throw ClassCastException. ARRAY properties write the entry list and
     * size limit instead of a default value.
     */
    private static ObjectNode toJson(ObjectMapper objectMapper, Setting setting, Property property) {
        ObjectNode json = objectMapper.createObjectNode();
        json.put(JSON_PROPERTY_KEY, setting.getPropertyKey());
        // valueType comes from the property, while configType below comes from the setting, so the
        // two describe different things.
        json.put(JSON_PROPERTY_VALUE_TYPE, property.getType().getJsonValue());
        switch (property.getType()) {
            case BOOLEAN:
                json.put(JSON_PROPERTY_DEFAULT_VALUE, (Boolean)property.getValue());
                break;
            case DOUBLE:
                json.put(JSON_PROPERTY_DEFAULT_VALUE, (Double)property.getValue());
                break;
            case FLOAT:
                json.put(JSON_PROPERTY_DEFAULT_VALUE, (Float)property.getValue());
                break;
            case LONG:
                json.put(JSON_PROPERTY_DEFAULT_VALUE, (Long)property.getValue());
                break;
            // NUMBER defaults are held as Integer, unlike LONG, which uses Long.
            case NUMBER:
                json.put(JSON_PROPERTY_DEFAULT_VALUE, (Integer)property.getValue());
                break;
            case ARRAY:
                // When the setting passed processSetting, an ARRAY property is paired only with an
                // ARRAY setting, so the else branch below runs and this configMax is not
                // overwritten by putNumber.
                json.set(JSON_PROPERTY_ARRAY_ENTRIES, toJson(objectMapper, setting.getGrowableListSettings()));
                json.put(JSON_PROPERTY_CONFIG_MAX, setting.getMaxGrowableListSize());
                break;
            // Every remaining property type, including STRING, is written as a String default.
            default:
                json.put(JSON_PROPERTY_DEFAULT_VALUE, (String)property.getValue());
        }
        json.put(JSON_PROPERTY_CONFIG_TITLE, setting.getTitleRezId());
        json.put(JSON_PROPERTY_CONFIG_PROMPT, setting.getPromptRezId());
        json.put(JSON_PROPERTY_CONFIG_TYPE, setting.getType().getJsonValue());
        json.put(JSON_PROPERTY_CONFIG_ERROR_MESSAGE, setting.getErrorRezId());
        // Chooses the branch by setting type, not property type; the two agree only because of the
        // pairing checked in processSetting.
        if (setting.getType() != Setting.Type.ARRAY) {
            json.put(JSON_PROPERTY_CONFIG_HELP_URL, setting.getHelpUrl());
            json.put(JSON_PROPERTY_CONFIG_READONLY, setting.getReadonly());
            json.put(JSON_PROPERTY_CONFIG_REQUIRED, setting.getRequired());
            // With no list entries, configOptions stays null and set stores a JSON null, so the
            // key is always present.
            ArrayNode configOptions = null;
            Map<Integer, String> listEntries = setting.getListEntries();
            if (listEntries != null) {
                configOptions = objectMapper.createArrayNode();
                // Each map entry becomes {display: text, value: key}, in the order the map
                // iterates its entries.
                for (Entry<Integer, String> entry : listEntries.entrySet()) {
                    ObjectNode configOption = objectMapper.createObjectNode();
                    configOption.put(JSON_PROPERTY_CONFIG_OPTION_DISPLAY, entry.getValue());
                    configOption.put(JSON_PROPERTY_CONFIG_OPTION_VALUE, entry.getKey());
                    configOptions.add(configOption);
                }
            }
            json.set(JSON_PROPERTY_CONFIG_OPTIONS, configOptions);
            // Min and max are asked for in the property's type so that putNumber writes the
            // matching numeric kind.
            putNumber(json, JSON_PROPERTY_CONFIG_MIN, setting.getMinValue(property.getType()));
            putNumber(json, JSON_PROPERTY_CONFIG_MAX, setting.getMaxValue(property.getType()));
            json.put(JSON_PROPERTY_CONFIG_MAX_LENGTH, setting.getMaxLengthValue());
        } else {
            // Each default row map becomes an object whose values are all stringified with
            // toString, e.g. {"count": 3} becomes {"count": "3"}. No defaults still writes an
            // empty array.
            ArrayNode defaultEntriesJson = objectMapper.createArrayNode();
            List<Map<String, Object>> growableListDefaults = setting.getGrowableListDefaults();
            if (growableListDefaults != null) {
                for (Map<String, Object> defaultEntries : growableListDefaults) {
                    ObjectNode defaultEntryJson = objectMapper.createObjectNode();
                    for (Entry<String, Object> defaultEntry : defaultEntries.entrySet()) {
                        String key = defaultEntry.getKey();
                        Object val = defaultEntry.getValue();
                        defaultEntryJson.put(key, val.toString());
                    }
                    defaultEntriesJson.add(defaultEntryJson);
                }
            }
            json.set(JSON_PROPERTY_ARRAY_DEFAULTS, defaultEntriesJson);
        }
        return json;
    }

    /**
     * Resolves the bound property by key from the resource list, then delegates to the Property
     * overload.
     */
    private static ObjectNode toJson(ObjectMapper objectMapper, Setting setting, List<Resource> properties) {
        Property property = getPropertyFromList(setting.getPropertyKey(), properties);
        return toJson(objectMapper, setting, property);
    }

    /**
     * Serializes growable list entries in their list order, using the entry form that has no bound
     * Property.
     */
    private static ArrayNode toJson(ObjectMapper objectMapper, List<Setting> settings) {
        ArrayNode jsonArray = objectMapper.createArrayNode();
        for (Setting setting : settings) {
            jsonArray.add(toJson(objectMapper, setting));
        }
        return jsonArray;
    }

    /**
     * Serializes one entry of a growable list. The key is the entry's growable list identifier,
     * and the value type comes from the entry's own property type rather than from a Property
     * resource, so no defaultValue is written. The option, min, max and length fields match the
     * non-array branch of the property-based overload.
     */
    private static ObjectNode toJson(ObjectMapper objectMapper, Setting setting) {
        ObjectNode json = objectMapper.createObjectNode();
        json.put(JSON_PROPERTY_KEY, setting.getGrowableListIdentifier());
        json.put(JSON_PROPERTY_VALUE_TYPE, setting.getGrowableListPropertyType().getJsonValue());
        json.put(JSON_PROPERTY_CONFIG_TITLE, setting.getTitleRezId());
        json.put(JSON_PROPERTY_CONFIG_PROMPT, setting.getPromptRezId());
        json.put(JSON_PROPERTY_CONFIG_TYPE, setting.getType().getJsonValue());
        json.put(JSON_PROPERTY_CONFIG_ERROR_MESSAGE, setting.getErrorRezId());
        json.put(JSON_PROPERTY_CONFIG_HELP_URL, setting.getHelpUrl());
        json.put(JSON_PROPERTY_CONFIG_READONLY, setting.getReadonly());
        json.put(JSON_PROPERTY_CONFIG_REQUIRED, setting.getRequired());
        ArrayNode configOptions = null;
        Map<Integer, String> listEntries = setting.getListEntries();
        if (listEntries != null) {
            configOptions = objectMapper.createArrayNode();
            for (Entry<Integer, String> entry : listEntries.entrySet()) {
                ObjectNode configOption = objectMapper.createObjectNode();
                configOption.put(JSON_PROPERTY_CONFIG_OPTION_DISPLAY, entry.getValue());
                configOption.put(JSON_PROPERTY_CONFIG_OPTION_VALUE, entry.getKey());
                configOptions.add(configOption);
            }
        }
        json.set(JSON_PROPERTY_CONFIG_OPTIONS, configOptions);
        putNumber(json, JSON_PROPERTY_CONFIG_MIN, setting.getMinValue(setting.getGrowableListPropertyType()));
        putNumber(json, JSON_PROPERTY_CONFIG_MAX, setting.getMaxValue(setting.getGrowableListPropertyType()));
        json.put(JSON_PROPERTY_CONFIG_MAX_LENGTH, setting.getMaxLengthValue());
        return json;
    }

    /**
     * Writes the group's id, title, description and enableWhenTrue key, then serializes every
     * member with the same property lookup as top-level settings, so grouped and ungrouped
     * settings share one form.
     */
    private static ObjectNode toJson(ObjectMapper objectMapper, SettingGroup settingGroup, List<Resource> properties) {
        ObjectNode json = objectMapper.createObjectNode();
        json.put(JSON_PROPERTY_CONFIG_GROUP_ID, settingGroup.getGroupId());
        json.put(JSON_PROPERTY_CONFIG_GROUP_TITLE, settingGroup.getTitleRezId());
        json.put(JSON_PROPERTY_CONFIG_GROUP_DESCRIPTION, settingGroup.getDescriptionRezId());
        json.put(JSON_PROPERTY_CONFIG_GROUP_ENABLE_IF_KEY, settingGroup.getEnableIfTrueKey());
        ArrayNode jsonArray = objectMapper.createArrayNode();
        for (Setting setting : settingGroup.getSettings()) {
            jsonArray.add(toJson(objectMapper, setting, properties));
        }
        json.set(JSON_PROPERTY_CONFIG_GROUP_ENTRIES, jsonArray);
        return json;
    }

    /**
     * Writes the number using the JSON numeric kind that matches its boxed class. A Number of any
     * other class, such as Short, leaves the key absent.
     */
    private static void putNumber(ObjectNode objectNode, String key, Number number) {
        if (number == null) {
            // Null is stored explicitly, so the key appears as JSON null instead of being left
            // out.
            objectNode.set(key, null);
        } else {
            if (number instanceof Integer) {
                objectNode.put(key, (Integer)number);
            } else if (number instanceof Float) {
                objectNode.put(key, (Float)number);
            } else if (number instanceof Long) {
                objectNode.put(key, (Long)number);
            } else if (number instanceof Double) {
                objectNode.put(key, (Double)number);
            }
        }
    }

    /**
     * Process the specified property resource.
     * 
     * @param property The property to be processed.
     * @return The Resource that represents the processed property.
     */
    public Resource processProperty(Property property) {
        // The property is wrapped with no checks, unlike settings.
        return new PropertyResource(property);
    }

    /**
     * Process the specified setting group resource.
     * 
     * @param settingGroup The setting group to be processed.
     * @param properties A list of {@link Property} resources to be referenced by the setting group.
     * @param strings The strings used in the settings.
     * @return The Resource that represents the processed setting.
     * @throws SettingException if the group is invalid.
     */
    public Resource processSettingGroup(SettingGroup settingGroup, List<Resource> properties, Map<String, String> strings) throws SettingException {
        // Members are checked in order, and the first failure throws and abandons the whole group.
        // The cast holds because processSetting either returns a SettingResource or throws.
        List<SettingResource> settingResources = new ArrayList<>();
        for (Setting setting : settingGroup.getSettings()) {
            settingResources.add((SettingResource) processSetting(setting, properties, strings));
        }

        return new SettingGroupResource(settingGroup, settingResources);
    }

    /**
     * Process the specified setting.
     * 
     * @param setting The setting resource to be processed.
     * @param properties A list of {@link Property} resources to be referenced by the setting.
     * @param strings The strings used in the settings.
     * @return The Resource that represents the processed setting.
     * @throws SettingException if the setting is invalid.
     */
    public Resource processSetting(Setting setting, List<Resource> properties, Map<String, String> strings) throws SettingException {
        // Checks run in this order: key present, property found, type pairing allowed, growable
        // list ids present. The first failure throws with a message naming the problem.
        if (setting.getPropertyKey() == null) {
            String msg = String.format("Setting elements must have a '%s' attribute.", "propertyKey");
            throw new SettingException(msg);
        }

        Property property = setting.findProperty(properties);
        if (property == null) {
            throw new SettingException("Property not found for the property key '" + setting.getPropertyKey() + "'.");
        }

        // For example, a BOOLEAN property edited by a NUMERIC setting fails here, since BOOLEAN
        // maps only to BOOLEAN; the message names both types by their JSON values.
        if (!VALID_TYPE_MAP.get(property.getType()).contains(setting.getType())) {
            String msg = String.format("The setting defined for property '%s' is an invalid setting type (%s) for the property type '%s'."
                                    , setting.getPropertyKey(), setting.getType().getJsonValue(), property.getType().getJsonValue());
            throw new SettingException(msg);
        }

        // Ids are required only when an array has more than one growable entry, so a single entry
        // may omit its id; the entry list must be non-null for array properties.
        if (property.getType() == Property.Type.ARRAY) {
            List<Setting> growableListSettings = setting.getGrowableListSettings();
            if (growableListSettings.size() > 1) {
                for (Setting growableSetting : growableListSettings) {
                    if (growableSetting.getGrowableListIdentifier() == null) {
                        String msg = String.format("Settings for property '%s' must have an '%s' attribute.", property.getId(),
                                                    "id");
                        throw new SettingException(msg);
                    }
                }
            }
        }

        // The setting is wrapped without a barrel, using the one-argument constructor.
        return new SettingResource(setting);
    }
}
