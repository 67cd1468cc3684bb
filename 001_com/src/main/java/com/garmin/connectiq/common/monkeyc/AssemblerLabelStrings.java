/*
 * Holds fixed text labels as public string constants for other code to reference; the class has no
 * state or methods beyond them. Several labels contain spaces and a few are wrapped in angle
 * brackets, so each must be matched as an exact whole string rather than as a single word-like
 * token.
 */
package com.garmin.connectiq.common.monkeyc;

public class AssemblerLabelStrings {
    /**
     * This label and several others, such as DEVELOPER SIGNATURE and ENTRY POINTS, contain a
     * space, so they are not whitespace-free tokens.
     */
    public static final String APP_STORE_SIGNATURE_BLOCK_LABEL = "APP STORE SIGNATURE";
    public static final String APP_UNLOCK_LABEL = "APP UNLOCK";
    public static final String LINK_TABLE_LABEL = "LINKTABLE";
    public static final String CODE_LABEL = "CODE";
    public static final String EXTENDED_CODE_LABEL = "EXTENDEDCODE";
    public static final String COMPLICATIONS_LABEL = "COMPLICATIONS";
    public static final String COMPLICATION_LABEL = "COMPLICATION";
    public static final String DATA_LABEL = "DATA";
    public static final String DATA_CLASSDEF_LABEL = "CLASSDEF";
    public static final String DATA_APPTYPE_LABEL = "APPTYPE";
    /**
     * This has the same text as PERMISSIONREQUIRED_LABEL below, so the two constants are equal
     * strings and either one matches text built from the other.
     */
    public static final String DATA_PERMISSION_REQUIRED_LABEL = "PERMISSIONREQUIRED";
    public static final String DATA_EXTENDS_LABEL = "EXTENDS";
    public static final String DATA_STATIC_ENTRY_LABEL = "STATICENTRY";
    public static final String DATA_MODULEID_LABEL = "MODULEID";
    public static final String DATA_PARENT_LABEL = "PARENT";
    /**
     * Unlike most labels, this one is enclosed in angle brackets, as are the four <end...> labels
     * near the end of the list.
     */
    public static final String DATA_INIT_LABEL = "<init>";
    public static final String DEBUG_LABEL = "DEBUG";
    public static final String DEVELOPER_SIGNATURE_LABEL = "DEVELOPER SIGNATURE";
    public static final String ENTRY_POINTS_LABEL = "ENTRY POINTS";
    public static final String ENTRY_POINT_LABEL = "ENTRY POINT";
    public static final String EXCEPTIONS_LABEL = "EXCEPTIONS";
    public static final String EXTENDED_EXCEPTIONS_LABEL = "EXTENDED EXCEPTIONS";
    public static final String HEADER_LABEL = "HEADER";
    public static final String PC_TO_LINE_NUMBER_LABEL = "LINENUM";
    public static final String PERMISSIONS_LABEL = "PERMISSIONS";
    public static final String RESOURCE_BLOCK_LABEL = "RESOURCES";
    public static final String RESOURCE_BYTES_LABEL = "BYTES";
    public static final String RESOURCE_FONT_LABEL = "FONT";
    public static final String RESOURCE_ANIMATION_LABEL = "ANIMATION";
    public static final String SETTINGS_LABEL = "SETTINGS";
    public static final String STRING_RESOURCE_SYMBOLS_LABEL = "STRING RESOURCE SYMBOLS";
    public static final String SYMBOLS_LABEL = "SYMBOLS";
    public static final String SYMBOLTABLE_LABEL = "SYMBOLTABLE";
    public static final String SYMBOLTABLE_BACKGROUND_LABEL = "SYMBOLTABLE BACKGROUND";
    public static final String SYMBOLTABLE_GLANCE_LABEL = "SYMBOLTABLE GLANCE";
    public static final String WATCHFACECONFIG_LABEL = "WATCHFACECONFIG";
    public static final String PERMISSIONREQUIRED_LABEL = "PERMISSIONREQUIRED";
    public static final String CLASS_LABEL = "CLASS";
    public static final String METHOD_LABEL = "METHOD";
    public static final String MODULE_LABEL = "MODULE";
    public static final String INT_LABEL = "INT";
    public static final String FLOAT_LABEL = "FLOAT";
    public static final String STRING_LABEL = "STRING";
    public static final String NULL_LABEL = "NULL";
    /**
     * These four labels share the <end...> form with angle brackets, so none of them equals
     * END_LABEL or any other plain upper-case label.
     */
    public static final String END_BACKGROUND_DATA_LABEL = "<endBackgroundData>";
    public static final String END_BACKGROUND_CODE_LABEL = "<endBackgroundCode>";
    public static final String END_GLANCE_DATA_LABEL = "<endGlanceData>";
    public static final String END_GLANCE_CODE_LABEL = "<endGlanceCode>";
    public static final String END_LABEL = "END";

    /**
     * Joining text uses "_" here and "/" in the next constant, so the same parts joined with each
     * give different strings, for example A_B versus A/B.
     */
    public static final String API_LABEL_SEPARATOR = "_";
    public static final String PRG_LABEL_SEPARATOR = "/";



}
