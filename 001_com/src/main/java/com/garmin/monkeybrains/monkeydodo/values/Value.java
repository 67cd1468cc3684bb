/*
 * Abstract base for the typed views of a debugger MonkeyCValue. Each subclass supplies its value
 * string, type string and combined string. Containers such as dictionaries and objects also
 * override getChildrenString. Their renderers treat an empty result as having no nested block, so
 * that entry stays on one line. getValueJsonString likewise returns an empty string for types that
 * do not override it.
 */
package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.SetCommandHelper;

/**
 * Represents a Monkey C type to be contained within a Variable.
 */
public abstract class Value {
    /**
     * The wrapped debugger value; subclasses read its raw object and type to build their text.
     */
    protected final MonkeyCValue mValue;

    /**
     * Public label names for detail entries; FontResourceValue writes its height, ascent and
     * decent labels as literals with the same text.
     */
    public static final String SIZE_VARIABLE = "size";
    public static final String WIDTH_VARIABLE = "width";
    public static final String HEIGHT_VARIABLE = "height";
    public static final String POINTING_AT_VARIABLE = "pointing at";
    public static final String ALIVE_VARIABLE = "alive";
    public static final String BPP_VARIABLE = "bpp";
    public static final String FRAME_COUNT_VARIABLE = "frame count";
    public static final String MS_PER_FRAME_VARIABLE = "ms per frame";
    public static final String ASCENT_VARIABLE = "ascent";
    public static final String DECENT_VARIABLE = "decent";


    protected Value(MonkeyCValue value) {
        mValue = value;
    }
    public abstract String getValueString();
    public abstract String getTypeString();
    public abstract String getValueWithTypeString();
    /**
     * Overriding classes indent by depth*4 spaces and take their depth and element limits from the
     * settings.
     */
    public String getChildrenString(int depth, SetCommandHelper.PrintSettingsContext printSettings) {
        return "";
    }
    /**
     * The default ignores shownInHex; each overriding subclass decides how it is used.
     */
    public String getValueJsonString(boolean shownInHex) {
        return "";
    }
    /**
     * Returns the wrapped field itself, not a copy.
     */
    public MonkeyCValue getMonkeyValue() {
        return mValue;
    }
}
