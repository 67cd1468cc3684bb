/*
 * Turns one `setting` XML element into a Setting with final fields: property key, string ids for
 * title, prompt and error text, a help URL, and checks read from at most one `settingConfig` child
 * element. The constructor reads the plain attributes first, then the config block, then the array
 * data. In the config block, mType is set before the min, max, maxLength and list checks that test
 * it. For array settings it recurses into child `setting` elements, passing itself as parent.
 * Errors either throw SettingException or go through context.error/warning, and
 * setPosition/clearPosition bracket each element being read.
 */
package com.garmin.monkeybrains.resourcecompiler.settings;

import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Setting {
    /**
     * XML names read by the parsers below. Both `setting` and `settingConfig` use `maxLength`, and
     * `type` means a Property.Type on `setting` but a Setting.Type on `settingConfig`.
     */
    public static final String TAG_SETTINGS = "settings";
    public static final String ATTR_SETTING_LIVE_VALIDATION = "liveValidation";
    public static final String TAG_SETTING = "setting";
    public static final String ATTR_SETTING_PROPERTY_KEY = "propertyKey";
    public static final String ATTR_SETTING_TITLE = "title";
    public static final String ATTR_SETTING_PROMPT = "prompt";
    public static final String ATTR_SETTING_HELP_URL = "helpUrl";
    public static final String ATTR_SETTING_MAX_ARRAY_LENGTH = "maxLength";
    public static final String ATTR_SETTING_MONKEYC_TYPE = "type";
    public static final String TAG_SETTING_CONFIG = "settingConfig";
    public static final String ATTR_SETTING_CONFIG_ARRAY_ELEMENT_ID = "id";
    public static final String ATTR_SETTING_CONFIG_TYPE = "type";
    public static final String ATTR_SETTING_CONFIG_READONLY = "readonly";
    public static final String ATTR_SETTING_CONFIG_REQUIRED = "required";
    public static final String ATTR_SETTING_CONFIG_ERROR_MESSAGE = "errorMessage";
    public static final String ATTR_SETTING_CONFIG_MIN = "min";
    public static final String ATTR_SETTING_CONFIG_MAX = "max";
    public static final String ATTR_SETTING_CONFIG_MAX_LENGTH = "maxLength";
    public static final String TAG_LIST_ENTRY = "listEntry";
    public static final String ATTR_LIST_ENTRY_VALUE = "value";
    public static final String TAG_SETTING_DEFAULTS = "defaults";
    public static final String TAG_SETTING_DEFAULTS_ENTRY = "entry";
    public static final String TAG_SETTING_DEFAULTS_VALUE = "default";

    /**
     * Kinds a `settingConfig` type attribute may name; each carries the spelling that getJsonValue
     * returns and the error messages below quote.
     */
    public static enum Type {
        LIST("list"),
        BOOLEAN("boolean"),
        NUMERIC("numeric"),
        ALPHANUMERIC("alphaNumeric"),
        PHONE("phone"),
        EMAIL("email"),
        URL("url"),
        DATE("date"),
        PASSWORD("password"),
        ARRAY("array");

        private final String mJsonValue;

        private Type(String jsonValue) {
            mJsonValue = jsonValue;
        }

        public String getJsonValue() {
            return mJsonValue;
        }

        public static Type fromString(String string)
            throws IllegalArgumentException {
            if (string == null) {
                throw new IllegalArgumentException("Property type can't be null");
            }
            // Upper-casing makes the match case-insensitive, so "alphaNumeric" finds ALPHANUMERIC;
            // an unknown name makes valueOf throw IllegalArgumentException, which is unchecked and
            // passes straight out of the constructor.
            return valueOf(string.toUpperCase());
        }
    }

    /**
     * Reads the attribute named by key and hands both the name and its raw value, with the strings
     * map, to Utils.processString; SettingGroup calls this for its title and description too.
     */
    public static String processString(ResourceCompilerContext context, Element xml, String key, Map<String, String> stringMap) throws SettingException {
        return Utils.processString(context, key, xml.getAttribute(key), stringMap);
    }

    /**
     * parent is null for a top-level setting and is the enclosing array setting for a nested one;
     * nested settings read parent.mType and parent.mPropertyKey.
     */
    public Setting(ResourceCompilerContext context, Setting parent, Element xml, Map<String, String> stringsMap) throws SettingException {
        mPropertyKey                = parsePropertyKey(context, xml);
        mTitleRezId                 = parseTitle(context, xml, stringsMap);
        mPromptRezId                = parsePromptRezId(context, xml, stringsMap);
        mHelpUrl                    = parseHelpUrl(xml);

        // Only nested settings may leave out propertyKey.
        if (mPropertyKey == null && parent == null) {
            throw new SettingException(String.format("Setting is missing attribute '%s'.", ATTR_SETTING_PROPERTY_KEY));
        }
        // Example: a nested setting with no propertyKey under "@Properties.items" uses "items"
        // here for lookups and messages, but its own mPropertyKey stays null, so getPropertyKey
        // returns null and findProperty finds nothing for it.
        String propertyKey = mPropertyKey != null ? mPropertyKey : parent.mPropertyKey;

        Element settingConfigXml = getSettingConfigElement(propertyKey, xml);
        if (settingConfigXml != null) {
            context.setPosition(settingConfigXml);
            // Must come first: the min, max, maxLength and list parsers all test mType. With no
            // type attribute mType stays null, and any of those attributes then throws.
            mType                       = parseConfigType(settingConfigXml);
            Boolean readonly            = parseConfigReadonly(settingConfigXml);
            // A missing readonly or required attribute means false.
            mReadonly                   = readonly == null ? false : readonly;
            Boolean required            = parseConfigRequired(settingConfigXml);
            mRequired                   = required == null ? false : required;
            mMinValue                   = parseConfigMinValue(propertyKey, settingConfigXml);
            mMaxValue                   = parseConfigMaxValue(propertyKey, settingConfigXml);
            mMaxLengthValue             = parseConfigMaxLength(propertyKey, settingConfigXml);
            mErrorRezId                 = parseConfigErrorRezId(context, settingConfigXml, stringsMap);
            mListEntries                = parseListEntries(context ,propertyKey,settingConfigXml, stringsMap);
            mGrowableListIdentifier     = parseGrowableListIdentifier(parent, settingConfigXml);

            context.clearPosition();
        }
        else {
            // With no settingConfig the setting counts as an array, so parseGrowableListSettings
            // below throws unless it has child `setting` elements.
            mType = Type.ARRAY;
            mReadonly = false;
            mRequired = false;
            mMinValue = null;
            mMaxValue = null;
            mMaxLengthValue = null;
            mErrorRezId = null;
            mListEntries = null;
            mGrowableListIdentifier = null;
        }

        // Order matters: these methods read final fields set earlier. mMaxGrowableListSize must be
        // set before the nested-settings count check, and mGrowableSettingsList before
        // parseGrowableListDefaults iterates it; read any earlier, they would still be null.
        mGrowableListPropertyType   = parseGrowableListPropertyType(propertyKey, parent, xml);
        mMaxGrowableListSize        = parseMaxArrayLength(xml);
        mGrowableSettingsList       = parseGrowableListSettings(context, propertyKey, xml, stringsMap);
        mGrowableListDefaults       = parseGrowableListDefaults(context, propertyKey, xml);
    }

    /**
     * Converts a stored min or max string only when a getter asks, so bad text fails here with
     * NumberFormatException, not during parsing. Long.decode accepts "0x10" or "#10" as 16 and
     * "010" as 8. For NUMBER the long is cut to int, so "4294967297" gives 1. A null value gives
     * null. Any other type hits the assert and returns null when assertions are off.
     */
    private Number getValue(Property.Type propertyType,  String value) {
        Number num = null;

        if (value != null) {
            switch (propertyType) {
                case DOUBLE: {
                    num = Double.valueOf(value);
                    break;
                }
                case FLOAT: {
                    num = Float.valueOf(value);
                    break;
                }
                case NUMBER: {
                    num = (int)Long.decode(value).longValue();
                    break;
                }
                case LONG: {
                    num = Long.decode(value);
                    break;
                }
                default: {
                    assert(false);
                    break;
                }
            }
        }

        return num;
    }

    public Type getType() {
        return mType;
    }
    public String getPropertyKey() {
        return mPropertyKey;
    }
    public String getTitleRezId() {
        return mTitleRezId;
    }
    public String getPromptRezId() {
        return mPromptRezId;
    }
    public String getHelpUrl() {
        return mHelpUrl;
    }
    public String getErrorRezId() {
        return mErrorRezId;
    }
    public boolean getReadonly() {
        return mReadonly;
    }
    public boolean getRequired() {
        return mRequired;
    }
    public Map<Integer, String> getListEntries() {
        return mListEntries;
    }
    /**
     * The caller picks the numeric type, so the same stored text can yield a Double, Float,
     * Integer or Long.
     */
    public Number getMinValue(Property.Type propertyType) {
        return getValue(propertyType, mMinValue);
    }
    public Number getMaxValue(Property.Type propertyType) {
        return getValue(propertyType, mMaxValue);
    }
    public Integer getMaxLengthValue() {
        return mMaxLengthValue;
    }
    public Integer getMaxGrowableListSize() {
        return mMaxGrowableListSize;
    }
    public List<Setting> getGrowableListSettings() {
        return mGrowableSettingsList;
    }
    public String getGrowableListIdentifier() {
        return mGrowableListIdentifier;
    }
    public Property.Type getGrowableListPropertyType() {
        return mGrowableListPropertyType;
    }
    public List<Map<String,Object>> getGrowableListDefaults() {
        return mGrowableListDefaults;
    }

    /**
     * Returns the first PropertyResource whose property id equals the stripped key; other resource
     * kinds are skipped, and null means no match.
     */
    public Property findProperty(List<Resource> propertyResources) {
        for (Resource resource : propertyResources) {
            if (resource instanceof PropertyResource) {
                Property property = ((PropertyResource)resource).getProperty();
                if (property.getId().equals(mPropertyKey)) {
                    return property;
                }
            }
        }
        return null;
    }

    /**
     * Looks only at direct children, unlike Element.getElementsByTagName, which searches all
     * descendants; this keeps a parent from picking up a nested setting's `settingConfig`,
     * `listEntry` or `setting` elements.
     */
    private List<Element> getChildElementsByTagName(Element parent, String tagName) {
        List<Element> entries = new ArrayList<>();

        Node node = parent.getFirstChild();
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element)node;
                final String name = element.getTagName();
                if (name.equals(tagName)) {
                    entries.add(element);
                }
            }
            node = node.getNextSibling();
        }

        return entries;
    }

    private String parsePropertyKey(ResourceCompilerContext context, Element xml) {
        String propertyKey = null;

        if (xml.hasAttribute(ATTR_SETTING_PROPERTY_KEY)) {
            propertyKey = xml.getAttribute(ATTR_SETTING_PROPERTY_KEY);

            if (!propertyKey.startsWith("@Properties.")) {
                context.warning("The propertyKey value '" + propertyKey + "' should be '@Properties." + propertyKey + "'.");
            } else {
                propertyKey = propertyKey.substring(12);
            }
        }

        return propertyKey;
    }

    private String parseTitle(ResourceCompilerContext context, Element xml, Map<String, String> stringMap)
        throws  SettingException {
        String titleRezId = null;
        if (xml.hasAttribute(ATTR_SETTING_TITLE)) {
            titleRezId =  processString(context, xml, ATTR_SETTING_TITLE, stringMap);
        }

        return titleRezId;
    }

    private String parsePromptRezId(ResourceCompilerContext context, Element xml, Map<String, String> stringMap)
        throws  SettingException {
        String promptRezId = null;
        if (xml.hasAttribute(ATTR_SETTING_PROMPT)) {
            promptRezId = processString(context, xml, ATTR_SETTING_PROMPT, stringMap);
        }

        return promptRezId;
    }

    /**
     * Stored as written; no string lookup is done.
     */
    private String parseHelpUrl(Element xml) {
        String url = null;
        if (xml.hasAttribute(ATTR_SETTING_HELP_URL)) {
            url = xml.getAttribute(ATTR_SETTING_HELP_URL);
        }

        return url;
    }

    /**
     * The `maxLength` on `setting` itself bounds the array size and is rejected unless mType is
     * ARRAY, which is already set. The decoded long is cut to int.
     */
    private Integer parseMaxArrayLength(Element xml)
        throws SettingException {
        Integer maxLength = null;
        if (xml.hasAttribute(ATTR_SETTING_MAX_ARRAY_LENGTH)) {
            if (mType != Type.ARRAY) {
                final String msg = String.format("Setting attribute '%s' is only valid for setting type '%s'.",
                    ATTR_SETTING_MAX_ARRAY_LENGTH,
                    Type.ARRAY.getJsonValue());
                throw new SettingException(msg);
            }

            maxLength = (int)Long.decode(xml.getAttribute(ATTR_SETTING_MAX_ARRAY_LENGTH)).longValue();
        }

        return maxLength;
    }



    /**
     * The `type` attribute on a `setting` is allowed only when the parent is an array, and is
     * parsed as a Property.Type, not a Setting.Type.
     */
    private Property.Type parseGrowableListPropertyType(String propertyKey, Setting parent,  Element xml)
        throws SettingException {
        Property.Type propertyType = null;

        if (xml.hasAttribute(ATTR_SETTING_MONKEYC_TYPE)) {
            if ( parent != null && parent.mType == Type.ARRAY ) {
                propertyType = Property.Type.fromString(xml.getAttribute(ATTR_SETTING_MONKEYC_TYPE));
            } else {
                final String msg = String.format("Setting for '%s' has attribute '%s' which is only valid for nested '%s' settings.", 
                    propertyKey,
                    ATTR_SETTING_MONKEYC_TYPE,
                    Type.ARRAY.getJsonValue());
                throw new SettingException(msg);
            }
        }

        return propertyType;
    }

    /**
     * Zero `settingConfig` children gives null, which the constructor treats as an array setting;
     * two or more throw.
     */
    private Element getSettingConfigElement(String propertyKey, Element xml)
        throws SettingException {
        Element settingConfig = null;
        List<Element> entries = getChildElementsByTagName(xml, TAG_SETTING_CONFIG);

        if (entries.size() == 0) {
            return null;
        }
        if (entries.size() > 1) {
            final String msg = String.format("Setting for property '%s' has multiple '%s' elements.",
                propertyKey,
                TAG_SETTING_CONFIG);
            throw new SettingException(msg);
        }

        settingConfig = entries.get(0);

        return settingConfig;
    }


    /**
     * Kept as raw text and allowed only for NUMERIC and DATE; getValue converts it later.
     */
    private String parseConfigMinValue(String propertyKey, Element xml)
        throws SettingException {
        String min = null;
        if (xml.hasAttribute(ATTR_SETTING_CONFIG_MIN)) {
            if (mType != Type.NUMERIC && mType != Type.DATE) {
                final String msg = String.format("Setting for property '%s' has attribute '%s' which is only valid for setting types '%s' and '%s'.",
                    propertyKey,
                    ATTR_SETTING_CONFIG_MIN,
                    Type.NUMERIC.getJsonValue(),
                    Type.DATE.getJsonValue());
                throw new SettingException(msg);
            }

            min = xml.getAttribute(ATTR_SETTING_CONFIG_MIN);
        }

        return min;
    }

    private String parseConfigMaxValue(String propertyKey, Element xml)
        throws SettingException {
        String max = null;
        if (xml.hasAttribute(ATTR_SETTING_CONFIG_MAX)) {
            if (mType != Type.NUMERIC && mType != Type.DATE) {
                final String msg = String.format("Setting for property '%s' has attribute '%s' which is only valid for setting types '%s' and '%s'.",
                    propertyKey,
                    ATTR_SETTING_CONFIG_MAX,
                    Type.NUMERIC.getJsonValue(),
                    Type.DATE.getJsonValue());
                throw new SettingException(msg);
            }

            max = xml.getAttribute(ATTR_SETTING_CONFIG_MAX);
        }

        return max;
    }

    private Type parseConfigType(Element xml) throws SettingException {
        Type type = null;
        if (xml.hasAttribute(ATTR_SETTING_CONFIG_TYPE)) {
        type = Type.fromString(xml.getAttribute(ATTR_SETTING_CONFIG_TYPE));
        }

        return type;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" read as false.
     */
    private Boolean parseConfigReadonly(Element xml) throws SettingException {
        Boolean readonly = null;
        if (xml.hasAttribute(ATTR_SETTING_CONFIG_READONLY)) {
            readonly = Boolean.parseBoolean(xml.getAttribute(ATTR_SETTING_CONFIG_READONLY));
        }

        return readonly;
    }

    private Boolean parseConfigRequired(Element xml)  throws SettingException {
        Boolean required = null;
        if (xml.hasAttribute(ATTR_SETTING_CONFIG_REQUIRED)) {
            required = Boolean.parseBoolean(xml.getAttribute(ATTR_SETTING_CONFIG_REQUIRED));
        }

        return required;
    }

    /**
     * The number is decoded before the type check, so bad text throws NumberFormatException even
     * when the type would also be rejected. Allowed types are ALPHANUMERIC, PHONE, EMAIL and
     * PASSWORD.
     */
    private Integer parseConfigMaxLength(String propertyKey, Element xml)
        throws SettingException {
        Integer maxLengthValue = null;
        if (xml.hasAttribute(ATTR_SETTING_CONFIG_MAX_LENGTH)) {
            maxLengthValue = (int)Long.decode(xml.getAttribute(ATTR_SETTING_CONFIG_MAX_LENGTH)).longValue();
        }

        if (maxLengthValue != null) {
            if (  mType != Type.ALPHANUMERIC && mType != Type.PHONE && mType != Type.EMAIL && mType != Type.PASSWORD) {
                final String msg = String.format("Setting for property '%s' has attribute '%s' which is not valid for type '%s'.",
                    propertyKey,
                    ATTR_SETTING_CONFIG_MAX_LENGTH,
                    mType == null ? null : mType.getJsonValue());
                throw new SettingException(msg);
            }
        }

        return maxLengthValue;
    }

    private String parseConfigErrorRezId(ResourceCompilerContext context, Element xml, Map<String, String> stringMap) throws SettingException {
        String errorMessageRezId = null;
        if (xml.hasAttribute(ATTR_SETTING_CONFIG_ERROR_MESSAGE)) {
            errorMessageRezId = processString(context, xml, ATTR_SETTING_CONFIG_ERROR_MESSAGE, stringMap);
        }

        return errorMessageRezId;
    }

    /**
     * Maps each entry's numeric value to the string id of its text. LinkedHashMap keeps document
     * order.
     */
    private Map<Integer, String> parseListEntries(ResourceCompilerContext context, String propertyKey, Element xml, Map<String, String> stringMap)
        throws SettingException {
        List<Element> listEntries = getChildElementsByTagName(xml, TAG_LIST_ENTRY);
        if (listEntries.size() == 0) {
            return null;
        }
        if (mType != Type.LIST) {
            final String msg = String.format("List entries are only valid for setting type '%s'.",
                Type.LIST.getJsonValue());
            throw new SettingException(msg);
        }

        LinkedHashMap<Integer, String> list = new LinkedHashMap<Integer, String>();
        for (Element entry : listEntries) {
            context.setPosition(entry);

            // A missing value attribute reads as "", which makes Long.decode throw. Values are
            // compared after decoding, so "1" and "0x1" count as duplicates.
            int value = (int)Long.decode(entry.getAttribute(ATTR_LIST_ENTRY_VALUE)).longValue();
            if (list.containsKey(value)) {
                final String msg = String.format("Duplicate value entries for '%s' list setting entry.",
                    propertyKey);
                throw new SettingException(msg);
            }

            String displayRezId = Utils.processString(context, "listEntry", entry.getTextContent(), stringMap);
            list.put(value, displayRezId);

            context.clearPosition();
        }

        return list;
    }

    /**
     * The `id` on `settingConfig` names a field of an array element and needs an array parent.
     */
    private String parseGrowableListIdentifier(Setting parent, Element xml)
        throws SettingException {
        String identifier = null;
        if (xml.hasAttribute(ATTR_SETTING_CONFIG_ARRAY_ELEMENT_ID)) {
            if (parent == null || parent.mType != Type.ARRAY) {
                 final String msg = String.format("Attribute '%s' is only valid for setting type '%s'.",
                    ATTR_SETTING_CONFIG_ARRAY_ELEMENT_ID,
                    Type.ARRAY.getJsonValue());
                throw new SettingException(msg);
            }
            identifier = xml.getAttribute(ATTR_SETTING_CONFIG_ARRAY_ELEMENT_ID);
        }

        return identifier;
    }

    /**
     * Returns null for a non-array setting with no children. An array needs at least one child
     * setting and no more than mMaxGrowableListSize, for example at most 3 when maxLength="3".
     */
    private List<Setting> parseGrowableListSettings(ResourceCompilerContext context, String propertyKey, Element xml, Map<String, String> stringMap)
        throws SettingException {
        List<Element> entries = getChildElementsByTagName(xml, TAG_SETTING);
        if (entries.size() == 0) {
            if (mType == Type.ARRAY) {
                final String msg = String.format("Setting for '%s' is type '%s', but has no settings.",
                    propertyKey,
                    Type.ARRAY.getJsonValue());
                throw new SettingException(msg);
            }

            return null;
        }
        if (mType != Type.ARRAY) {
            final String msg = String.format("Setting for '%s' has nested settings which are only valid for setting type '%s'.",
                propertyKey,
                Type.ARRAY.getJsonValue());
            throw new SettingException(msg);
        }
        if (mMaxGrowableListSize != null && entries.size() > mMaxGrowableListSize) {
            final String msg = String.format("Setting for '%s' has %d entries, but should have no more than %d.",
                propertyKey, entries.size(), mMaxGrowableListSize);
            throw new SettingException(msg);
        }

        List<Setting> list = new ArrayList<>();
        for (Element entry : entries) {
            context.setPosition(entry);

            // Passing this while still in the constructor works because the child reads only mType
            // and mPropertyKey, both already assigned.
            Setting newSetting = new Setting(context, this, entry, stringMap);
            list.add(newSetting);

            context.clearPosition();
        }

        return list;
    }


    /**
     * Builds one map per `entry` under a single `defaults` element, keyed by nested setting id and
     * holding values converted by Property.getValueForType. Most problems go to context.error
     * instead of throwing, so parsing continues and the list is still returned.
     */
    private List<Map<String,Object>> parseGrowableListDefaults(ResourceCompilerContext context, String propertyKey, Element xml)
        throws SettingException {
        List<Element> settingDefaultsXml = getChildElementsByTagName(xml, TAG_SETTING_DEFAULTS);
        if (settingDefaultsXml.size() == 0) {
            return null;
        }

        if (mType != Type.ARRAY) {
            final String msg = String.format("Setting defaults for property '%s' not valid for setting type '%s'.",
                propertyKey, mType == null ? null : mType.getJsonValue());
            throw new SettingException(msg);
        }
        if (settingDefaultsXml.size() != 1) {
            final String msg = String.format("Setting defaults for property '%s' has more than one entry.",
                propertyKey);
            throw new SettingException(msg);
        }

        Element settingDefault = settingDefaultsXml.get(0);

        context.setPosition(settingDefault);

        List<Element> entries = getChildElementsByTagName(settingDefault, TAG_SETTING_DEFAULTS_ENTRY);
        // Unlike the nested-settings count check, an excess here is reported, not thrown.
        if (mMaxGrowableListSize != null && entries.size() > mMaxGrowableListSize) {
            final String msg = String.format("Setting defaults for property '%s' has %d entries, but should have no more than %d.",
                propertyKey, entries.size(), mMaxGrowableListSize);
            context.error(msg);
        }

        Map<String, Property.Type> settingConfigIdToPropertyTypeMap = new HashMap<>();
        for (Setting setting : mGrowableSettingsList) {
            // A nested setting without an id is keyed as "", which a `default` element without an
            // id attribute also reads, since getAttribute returns "" when the attribute is absent.
            settingConfigIdToPropertyTypeMap.put(setting.mGrowableListIdentifier == null ? "" : setting.mGrowableListIdentifier, setting.mGrowableListPropertyType);
        }

        List<Map<String, Object>> defaultGrowableListValues = new ArrayList<>();
        for (Element entry : entries) {
            Map<String, Object> defaultValues = new HashMap<>();
            Set<String> processedConfigIdSet = new HashSet<>();
            List<Element> defaults = getChildElementsByTagName(entry, TAG_SETTING_DEFAULTS_VALUE);
            for (Element defaultXml : defaults) {
                context.setPosition(defaultXml);
                String id = defaultXml.getAttribute(ATTR_SETTING_CONFIG_ARRAY_ELEMENT_ID);

                if (!settingConfigIdToPropertyTypeMap.containsKey(id)) {
                    final String msg = String.format("Setting default for property '%s' has entry for unknown setting '%s'.",
                        propertyKey, id);
                    context.error(msg);
                }

                // After reporting a repeat, the later value overwrites the earlier one in
                // defaultValues.
                if (processedConfigIdSet.contains(id)) {
                    final String msg = String.format("Setting default for property '%s' has multiple entries for '%s'.",
                        propertyKey, id);
                    context.error(msg);
                }
                processedConfigIdSet.add(id);

                String value = defaultXml.getTextContent();
                Property.Type type = settingConfigIdToPropertyTypeMap.get(id);
                // A nested setting with no `type` attribute has a null type; its default is
                // skipped but still counts as given.
                if (type == null) {
                    context.clearPosition();
                    continue;
                }

                Object typedValue = Property.getValueForType(context, type, value);
                defaultValues.put(id, typedValue);

                context.clearPosition();
            }

            context.setPosition(entry);
            // Example: nested ids "name" and "age" with an entry holding only a "name" default
            // reports "age" as missing.
            for (String id : settingConfigIdToPropertyTypeMap.keySet()) {
                 if (!processedConfigIdSet.contains(id)) {
                    final String msg = String.format("Setting default for property '%s' does not have an entry for '%s'.",
                        propertyKey, id);
                    context.error(msg);
                }
            }
            context.clearPosition();

            defaultGrowableListValues.add(defaultValues);
        }

        context.clearPosition();

        return defaultGrowableListValues;
    }

    private final Type mType;
    private final String mPropertyKey;
    private final String mTitleRezId;
    private final String mPromptRezId;
    private final String mHelpUrl;
    private final String mErrorRezId;
    private final boolean mReadonly;
    private final boolean mRequired;
    /**
     * Raw attribute text; getMinValue and getMaxValue convert it by the type the caller asks for.
     */
    private final String mMinValue;
    private final String mMaxValue;
    private final Integer mMaxLengthValue;
    /**
     * Decoded list value mapped to the display string id, in document order; null when there are
     * no entries.
     */
    private final Map<Integer, String> mListEntries;
    private final String mGrowableListIdentifier;
    private final Integer mMaxGrowableListSize;
    private final Property.Type mGrowableListPropertyType;
    private final List<Setting> mGrowableSettingsList;
    /**
     * One map per defaults entry, from nested setting id to typed value; null when there is no
     * `defaults` element.
     */
    private final List<Map<String,Object>> mGrowableListDefaults;
}
