/*
 * Holds the string names of annotations as public constants, plus one suffix joined onto several
 * disable names and a prefix stored with its length. Every member is static and final, so the
 * class has no state and needs no call order. Each String value is a compile-time constant, so
 * Java copies it into any code that reads it, and changing a value means recompiling those
 * readers.
 */
package com.garmin.monkeybrains;

/**
 * Used only through its static fields; it declares no constructor, so Java supplies a public
 * default one, though an instance adds nothing.
 */
public class Annotations
{
    public static final String ANNOTATION_MINSDK                        = "minSdk";
    public static final String ANNOTATION_API_SYMBOLS                   = "apiSymbols";
    public static final String ANNOTATION_HIDE_FROM_DOCUMENTATION       = "hideFromDocumentation";
    public static final String ANNOTATION_PRIVATE_API                    = "privateApi";
    /**
     * The bare prefixes has and disable are not joined to any name in this class; only the version
     * suffix below is.
     */
    public static final String ANNOTATION_PREFIX_HAS                     = "has";
    public static final String ANNOTATION_PREFIX_DISABLE                 = "disable";
    /**
     * Appended to each of the seven disable names below: for example, disableWatchFace plus
     * BeforeVersion gives disableWatchFaceBeforeVersion. Joining two constants is itself a
     * constant expression, so the results can still serve as switch case labels.
     */
    public static final String ANNOTATION_SUFFIX_DISABLE_VERSION         = "BeforeVersion";
    public static final String ANNOTATION_DISABLE_WATCHFACE              = "disableWatchFace";
    public static final String ANNOTATION_DISABLE_DATAFIELD              = "disableDataField";
    public static final String ANNOTATION_DISABLE_WIDGET                 = "disableWidget";
    public static final String ANNOTATION_DISABLE_WATCHAPP               = "disableWatchApp";
    public static final String ANNOTATION_DISABLE_BACKGROUND             = "disableBackground";
    /**
     * Unlike the names around it, this value keeps the full wording disableAudioContentProvider,
     * so its version form is disableAudioContentProviderBeforeVersion.
     */
    public static final String ANNOTATION_DISABLE_AUDIO                  = "disableAudioContentProvider";
    public static final String ANNOTATION_DISABLE_GLANCE                 = "disableGlance";
    public static final String ANNOTATION_DISABLE_WATCHFACE_VERSION      = ANNOTATION_DISABLE_WATCHFACE+ANNOTATION_SUFFIX_DISABLE_VERSION;
    public static final String ANNOTATION_DISABLE_DATAFIELD_VERSION      = ANNOTATION_DISABLE_DATAFIELD+ANNOTATION_SUFFIX_DISABLE_VERSION;
    public static final String ANNOTATION_DISABLE_WIDGET_VERSION         = ANNOTATION_DISABLE_WIDGET+ANNOTATION_SUFFIX_DISABLE_VERSION;
    public static final String ANNOTATION_DISABLE_WATCHAPP_VERSION       = ANNOTATION_DISABLE_WATCHAPP+ANNOTATION_SUFFIX_DISABLE_VERSION;
    public static final String ANNOTATION_DISABLE_BACKGROUND_VERSION     = ANNOTATION_DISABLE_BACKGROUND+ANNOTATION_SUFFIX_DISABLE_VERSION;
    public static final String ANNOTATION_DISABLE_AUDIO_VERSION          = ANNOTATION_DISABLE_AUDIO+ANNOTATION_SUFFIX_DISABLE_VERSION;
    public static final String ANNOTATION_DISABLE_GLANCE_VERSION         = ANNOTATION_DISABLE_GLANCE+ANNOTATION_SUFFIX_DISABLE_VERSION;
    public static final String ANNOTATION_REQUIRES_PERMISSION            = "requiresPermission";
    public static final String ANNOTATION_PRIMITIVE_OBJECT               = "primitiveClass";

    public static final String ANNOTATION_DEPRECATED                    = "deprecated";
    public static final String ANNOTATION_DEBUG                         = "debug";
    public static final String ANNOTATION_RELEASE                       = "release";
    public static final String ANNOTATION_TEST                          = "test";
    public static final String ANNOTATION_GLANCE                        = "glance";
    public static final String ANNOTATION_BACKGROUND                    = "background";
    public static final String ANNOTATION_EXTENDED_CODE                 = "extendedCode";
    public static final String ANNOTATION_TYPECHECK                     = "typecheck";
    public static final String ANNOTATION_DISABLE_BACKGROUND_CHECK      = "disableBackgroundCheck";
    public static final String ANNOTATION_DISABLE_GLANCE_CHECK          = "disableGlanceCheck";
    public static final String ANNOTATION_UNUSED_VARIABLE               = "unused";
    public static final String ANNOTATION_INITIALIZED                   = "initialized";
    public static final String ANNOTATION_TYPECHECK_INTERNAL            = "internal";
    public static final String ANNOTATION_OPTIMIZER                     = "optimizer";
    /**
     * Written as lowercase words joined by underscores, unlike the camelCase values around it, so
     * any comparison must use this exact spelling; the same holds for do_not_complete.
     */
    public static final String ANNOTATION_OPTIMIZER_DO_NOT_REMOVE       = "do_not_remove";
    public static final String ANNOTATION_LANGUAGE_SERVER               = "languageServer";
    public static final String ANNOTATION_LANGUAGE_SERVER_DO_NOT_COMPLETE = "do_not_complete";

    public static final String PROP_API_ANNOTATION_PREFIX = "@annotation_";
    public static final int PROP_API_ANNOTATION_PREFIX_LENGTH = PROP_API_ANNOTATION_PREFIX.length();
}
