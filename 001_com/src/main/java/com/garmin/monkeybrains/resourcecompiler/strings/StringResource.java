package com.garmin.monkeybrains.resourcecompiler.strings;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.resources.ResourceReference;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.resourcecompiler.DocumentParser;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents the resource strings for one language.
 */
public class StringResource extends Resource {
    public static final String TAG_STRINGS = "strings"; // xml tag for string map resources
    public static final String TAG_STRING = "string"; // xml tag for string resources
    /**
     * Matches any single one of the characters double quote, ampersand, apostrophe, less-than or
     * greater-than.
     */
    public static final String APPNAME_REGEX = "[\"&'<>]";
    /**
     * Compared with exact, case-sensitive equals in isDefaultLanguage.
     */
    public static final String DEFAULT_LANGUAGE_CODE = "valyrian";
    public static final String DEFAULT_LANGUAGE_DISPLAY_NAME = "DEFAULT";
    public static final String ATTR_TRANSLATABLE = "translatable";

    // Our language codes differ from what's found in the connect ee. This map bridges that gap.
    private static final HashMap<String, String[]> CIQ_TO_CONNECT_EE_MAP = new HashMap<String, String[]>();
    static {
        // Default language code.
        CIQ_TO_CONNECT_EE_MAP.put("valyrian", new String[] {
                "default"
        });

        // Arabic
        CIQ_TO_CONNECT_EE_MAP.put("ara", new String[] {
                "ar-EG", "ar-IQ", "ar-KW", "ar-LB", "ar-MA", "ar-OM", "ar-QA"
        });

        // Azeri
        CIQ_TO_CONNECT_EE_MAP.put("aze", new String[] {
                "az-AZ"
        });

        // Belarusian
        CIQ_TO_CONNECT_EE_MAP.put("bel", new String[] {
                "be-BY"
        });

        // Bulgarian
        CIQ_TO_CONNECT_EE_MAP.put("bul", new String[] {
                "bg-BG"
        });

        // Chinese (Simplified)
        CIQ_TO_CONNECT_EE_MAP.put("zhs", new String[] {
                "zh-CN", "zh-SG"
        });

        // Chinese (Traditional)
        CIQ_TO_CONNECT_EE_MAP.put("zht", new String[] {
                "zh-TW"
        });

        // Czech
        CIQ_TO_CONNECT_EE_MAP.put("ces", new String[] {
                "cs-CZ"
        });

        // Danish
        CIQ_TO_CONNECT_EE_MAP.put("dan", new String[] {
                "da-DK"
        });

        // German
        CIQ_TO_CONNECT_EE_MAP.put("deu", new String[] {
                "de-DE", "de-AT", "de-CH"
        });

        // Greek
        CIQ_TO_CONNECT_EE_MAP.put("gre", new String[] {
                "el-GR"
        });

        // English
        CIQ_TO_CONNECT_EE_MAP.put("eng", new String[] {
                "en-PH", "en-US", "en-GB", "en-AU", "en-CA", "en-IE", "en-NZ", "en-ZA", "en-IN"
        });

        // Estonian
        CIQ_TO_CONNECT_EE_MAP.put("est", new String[] {
                "et-EE"
        });

        // Finnish
        CIQ_TO_CONNECT_EE_MAP.put("fin", new String[] {
                "fi-FI"
        });

        // French
        CIQ_TO_CONNECT_EE_MAP.put("fre", new String[] {
                "fr-LU", "fr-FR", "fr-BE"
        });

        // Croatian
        CIQ_TO_CONNECT_EE_MAP.put("hrv", new String[] {
                "hr-HR"
        });

        // Hungarian
        CIQ_TO_CONNECT_EE_MAP.put("hun", new String[] {
                "hu-HU"
        });

        // Indonesian
        CIQ_TO_CONNECT_EE_MAP.put("ind", new String[] {
                "id-ID"
        });

        // Italian
        CIQ_TO_CONNECT_EE_MAP.put("ita", new String[] {
                "it-IT"
        });

        // Hebrew
        CIQ_TO_CONNECT_EE_MAP.put("heb", new String[] {
                "he-IL"
        });

        // Japanese
        CIQ_TO_CONNECT_EE_MAP.put("jpn", new String[] {
                "ja-JP"
        });

        // Korean
        CIQ_TO_CONNECT_EE_MAP.put("kor", new String[] {
                "ko-KR"
        });

        // Latvian
        CIQ_TO_CONNECT_EE_MAP.put("lav", new String[] {
                "lv-LV"
        });

        // Lithuanian
        CIQ_TO_CONNECT_EE_MAP.put("lit", new String[] {
                "lt-LT"
        });

        // Malay
        CIQ_TO_CONNECT_EE_MAP.put("zsm", new String[] {
                "ms-MY"
        });

        // Norwegian
        CIQ_TO_CONNECT_EE_MAP.put("nob", new String[] {
                "nb-NO"
        });

        // Dutch
        CIQ_TO_CONNECT_EE_MAP.put("dut", new String[] {
                "nl-NL", "nl-BE"
        });

        // Polish
        CIQ_TO_CONNECT_EE_MAP.put("pol", new String[] {
                "pl-PL"
        });

        // Portuguese
        CIQ_TO_CONNECT_EE_MAP.put("por", new String[] {
                "pt-BR", "pt-PT"
        });

        // Romanian
        CIQ_TO_CONNECT_EE_MAP.put("ron", new String[] {
                "ro-RO"
        });

        // Russian
        CIQ_TO_CONNECT_EE_MAP.put("rus", new String[] {
                "ru-RU"
        });

        // Slovak
        CIQ_TO_CONNECT_EE_MAP.put("slo", new String[] {
                "sk-SK"
        });

        // Slovenian
        CIQ_TO_CONNECT_EE_MAP.put("slv", new String[] {
                "sl-SI"
        });

        // Spanish
        CIQ_TO_CONNECT_EE_MAP.put("spa", new String[] {
                "es-ES", "es-AR", "es-CL", "es-MX", "es-US"
        });

        // Swedish
        CIQ_TO_CONNECT_EE_MAP.put("swe", new String[] {
                "sv-SE"
        });

        // Thai
        CIQ_TO_CONNECT_EE_MAP.put("tha", new String[] {
                "th-TH"
        });

        // Turkish
        CIQ_TO_CONNECT_EE_MAP.put("tur", new String[] {
                "tr-TR"
        });

        // Ukrainian
        CIQ_TO_CONNECT_EE_MAP.put("ukr", new String[] {
                "uk-UA"
        });

        // Vietnamese
        CIQ_TO_CONNECT_EE_MAP.put("vie", new String[] {
                "vi-VN"
        });
    }

    /**
     * Convert from CIQ Codes e.g. "eng" to the new codes used for the connect
     * ee, eg. "en-US"
     * 
     * @param ciqLanguageCode CIQ code
     * @return connect ee code
     */
    public static String[] convertLanguageCodeToConnectEECodes(String ciqLanguageCode) {
        // Returns null for any code not in the map, including region forms such as "fre_FR". The
        // stored array itself is returned, so changing it changes the map.
        return CIQ_TO_CONNECT_EE_MAP.get(ciqLanguageCode);
    }

    /**
     * Strip module references out of the given string resource id.
     * 
     * @param stringRezId The string resource id (e.g. @Strings.Foo or Rez.Strings.BAR)
     * @return the string resource id with module references removed.
     */
    public static String stripModules(String stringRezId) {
        // Prefix lengths: "@Strings." is 9 characters, "@Rez.Strings." 13, "Rez.Strings." 12. Only
        // the first matching prefix is removed, and "@Strings.Foo" becomes "Foo".
        if (stringRezId.startsWith("@Strings.")) {
            stringRezId = stringRezId.substring(9);
        } else if (stringRezId.startsWith("@Rez.Strings.")) {
            stringRezId = stringRezId.substring(13);
        } else if (stringRezId.startsWith("Rez.Strings.") && stringRezId.length() > 12) {
            stringRezId = stringRezId.substring(12);
        }
        return stringRezId;
    }

    /**
     * Ensure the reference is valid and log a warning if it is an invalid format.
     *
     * @param context Context from instantiating class
     * @param reference Reference from being looked up
     * @param filterReference Whether module references should be stripped from the result
     * @return the reference, with module references removed if requested
     */
    public static String checkValidStringReferenceFormat(final ResourceCompilerContext context,
            final String reference, final boolean filterReference) {
        // Any other form, including "@Rez.Strings.Foo", is only warned about and still returned.
        // The hint shows the id with modules stripped.
        if (!reference.startsWith("@Strings.")) {
            context.warning("String reference '" + reference + "' should use the format '@Strings.<id>' (@Strings."
                    + StringResource.stripModules(reference) + ")");
        }
        return filterReference ? StringResource.stripModules(reference) : reference;
    }

    /**
     * Validate the application name by ensuring there are no modules declared such as Rez.Strings.
     * 
     * @param appNameReference the application name reference.
     * @return true if the application name does not contain any modules.
     */
    public static boolean isValidAppName(ResourceReference appNameReference) {
        // Any barrel module on the reference makes the name invalid.
        if (appNameReference.getBarrelModule() != null) {
            return false;
        }
        return true;
    }

    public static boolean isDefaultLanguage(final String languageCode) {
        return DEFAULT_LANGUAGE_CODE.equals(languageCode);
    }

    /**
     * Non-default codes are shown as given, e.g. "eng" stays "eng".
     */
    public static String getDisplayLanguage(final String languageCode) {
        if (isDefaultLanguage(languageCode)) {
            return DEFAULT_LANGUAGE_DISPLAY_NAME;
        } else {
            return languageCode;
        }
    }

    private Map<String, String> mStrings;
    private Map<String, DocumentParser.DefaultStringInfo> mInfo;

    public StringResource(String aId, String aBarrel, Map<String, String> aStrings,
            Compiler2.ApplicationScope aScope, Map<String, DocumentParser.DefaultStringInfo> info) {
        // No byte data is passed, because the strings are written as text by print.
        super(ResourceType.STRING, aId, aBarrel, null, aScope, null);
        mStrings = aStrings;

        // Null for non-default languages as built by StringProcessor. getLocations must only be
        // called when info was given.
        mInfo = info;
    }

    @Override
    @Deprecated
    public byte[] getData() {
        return null;
    }

    public Map<String, String> getStrings() {
        return mStrings;
    }

    /**
     * Returns null when the id has no recorded info.
     */
    public Set<Location> getLocations(String id) {
        if (!mInfo.containsKey(id)) {
            return null;
        }

        DocumentParser.DefaultStringInfo info = mInfo.get(id);
        return info.getLocations();
    }

    @Override
    public void print(PrintStream ps) {
        ps.println(mLabel + ":");

        ps.println("  SYMBOLTABLE");
        for (String key : mStrings.keySet()) {
            // Each key maps to label "@<id>_<barrel>_<key>", e.g. id "eng", barrel "B", key "Hi"
            // gives "    Hi @eng_B_Hi". With no barrel it gives "@eng_Hi".
            ps.println("    " + key + " @" + mId + "_" + ((mBarrel != null) ? mBarrel + "_" : "")
                    + key);
        }
        ps.println("  END");

        // String bodies are written only for application scope. Other scopes emit just the symbol
        // table.
        if (mScope == Compiler2.ApplicationScope.APPLICATION) {
            for (Map.Entry<String, String> entry : mStrings.entrySet()) {
                ps.println(mId + "_" + ((mBarrel != null) ? mBarrel + "_" : "") + entry.getKey()
                        + ":");
                // The value is written between quotes exactly as stored, with no escaping here.
                ps.println("\tSTRING \"" + entry.getValue() + "\";");
            }
        }

    }
}
