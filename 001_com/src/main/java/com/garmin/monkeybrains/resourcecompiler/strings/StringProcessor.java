package com.garmin.monkeybrains.resourcecompiler.strings;

import com.garmin.monkeybrains.asm.Stringdef;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.resourcecompiler.DocumentParser;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps its report sets across calls, so an ID warned about once is not warned about again by the
 * same processor, even for a later barrel or scope.
 */
public class StringProcessor {

    /**
     * Shared by the "undefined" and the "translatable=false" reports, so at most one of the two is
     * ever issued per ID.
     */
    Set<String> mKnownMissingSymbols = new HashSet<String>();
    Set<String> mKnownEmptyValues = new HashSet<String>();

    /**
     * Checks and warns users when string ID's are defined for some languages but not for
     * others. If a string ID is not in the default language, report it as an error.
     */
    private void checkForMissingTranslations(ResourceCompilerContext context,
            Map<String, Map<String, String>> strings,
            Map<String, DocumentParser.DefaultStringInfo> translatableSymbols, Compiler2.ApplicationScope scope) {
        // Gather all string IDs first.
        Set<String> symbols = new HashSet<String>();
        // Union of IDs across every language, default included, so an ID defined only in a
        // translation is also checked against the default.
        for (Map.Entry<String, Map<String, String>> language : strings.entrySet()) {
            for (Map.Entry<String, String> pair : language.getValue().entrySet()) {
                symbols.add(pair.getKey());
            }
        }

        String undefined;
        String untranslated;

        // Positional arguments: the scope is argument 3 in "undefined" and 4 in "untranslated".
        // Application-scope texts omit it, and String.format ignores the unused argument.
        if (scope != Compiler2.ApplicationScope.APPLICATION) {
            untranslated =
                    "String ID '%1$s' translated in scope '%4$s' for language '%2$s', '%3$s=false'"
                            + " attribute will be ignored.";
            undefined = "String ID '%1$s' undefined in scope '%3$s' for language '%2$s'.";
        } else {
            untranslated =
                    "String ID '%1$s' translated for language '%2$s', '%3$s=false' attribute will"
                            + " be ignored.";
            undefined = "String ID '%1$s' undefined for language '%2$s'.";

        }

        // Now check for any missing symbols in the languages
        for (Map.Entry<String, Map<String, String>> language : strings.entrySet()) // For each
                                                                                   // language
        {
            String languageName = language.getKey();
            boolean isDefault = StringResource.isDefaultLanguage(languageName);

            // For each string ID, check that it's defined in the current
            // language.
            for (String symbol : symbols) {
                // If this ID has not already been reported...
                if (!mKnownMissingSymbols.contains(symbol)) {
                    // If current string ID is not defined for current language
                    // then report it as undefined.
                    if (!language.getValue().containsKey(symbol)) {
                        // Marked before the branches below, so even the silent non-translatable
                        // case stops later languages from reporting this ID.
                        mKnownMissingSymbols.add(symbol);
                        // Missing from the default language, or not defined there at all: error.
                        if (isDefault || !translatableSymbols.containsKey(symbol)) {
                            // The error always names the default language, even when the gap was
                            // found while scanning another language.
                            String msg = String.format(undefined, symbol,
                                    StringResource.getDisplayLanguage(StringResource.DEFAULT_LANGUAGE_CODE),
                                    scope.toLowerCase());
                            context.error(msg);
                        } else if (translatableSymbols.containsKey(symbol)
                                && !translatableSymbols.get(symbol).isTranslatable()) {
                            // Do nothing, as it doesn't need to be translated.
                        } else {
                            // Warning only: a translatable ID that exists in the default language
                            // but is missing here.
                            String msg = String.format(undefined, symbol,
                                    StringResource.getDisplayLanguage(languageName),
                                    scope.toLowerCase());
                            context.warning(msg);
                        }
                    } else // Otherwise, if this is not a default language and the string has
                           // been set to translatable false ...
                    if (!isDefault && translatableSymbols.containsKey(symbol) &&
                            !translatableSymbols.get(symbol).isTranslatable()) {
                        // A translation of a translatable=false ID is reported once and then
                        // ignored.
                        mKnownMissingSymbols.add(symbol);
                        String msg = String.format(untranslated, symbol,
                                StringResource.getDisplayLanguage(languageName),
                                StringResource.ATTR_TRANSLATABLE, scope.toLowerCase());
                        context.warning(msg);
                    }
                }
            }
        }
    }

    public List<Resource> processStrings(ResourceCompilerContext context,
            Map<String, Map<String, String>> strings,
            Map<String, DocumentParser.DefaultStringInfo> translatableSymbols,
            Compiler2.ApplicationScope aScope) {
        // Runs before device filtering, so gaps in languages the device does not support are still
        // reported.
        checkForMissingTranslations(context, strings, translatableSymbols, aScope);

        List<Resource> resources = new ArrayList<Resource>();

        for (Map.Entry<String, Map<String, String>> language : strings.entrySet()) // For each
                                                                                   // language
        {
            // Only the part before the first "_" is compared, e.g. "fre_FR" is checked as "fre".
            // With no device every language is kept, and the default language is always kept.
            String languageName = language.getKey();
            // Strip the region from the language code if it exists and check if
            // it's supported by the target device. If not, skip that language.
            if (context.getDevice() != null &&
                    !StringResource.isDefaultLanguage(languageName) &&
                    !Utils.containsIgnoreCase(languageName.split("_")[0],
                            context.getDevice().getSupportedLanguages()))
                continue;

            for (Map.Entry<String, String> string : language.getValue().entrySet()) {
                String symbol = string.getKey();
                String value = string.getValue();

                // Empty strings are reported once per ID as a warning.
                if (value.isEmpty() && !mKnownEmptyValues.contains(symbol)) {
                    mKnownEmptyValues.add(symbol);
                    String msg = String
                            .format("String ID '%s' has an empty string for language '%s'.",
                                    symbol, StringResource.getDisplayLanguage(languageName));
                    context.warning(msg);
                } else {
                    // Test the string for any warning/error flags, such as string length.
                    Stringdef.StringDiagnostics diagnostics = Stringdef
                            .generateStringDiagnostics("\"" + value + "\"");
                    // Oversize is an error. Truncation by a null character is only a warning.
                    if (diagnostics.exceedsSizeLimit()) {
                        String msg = String
                                .format("Resource string with id '%s' exceeds string size limit.",
                                        symbol);
                        context.error(msg);
                    }
                    if (diagnostics.truncatedByNullTerminator()) {
                        String msg = String
                                .format("Resource string with id '%s' truncated by null character.",
                                        symbol);
                        context.warning(msg);
                    }
                }
            }

            // In the case of a default language, we construct the StringResource with the
            // string info of the default string IDs.
            if (StringResource.isDefaultLanguage(languageName)) {
                // Only the default-language resource gets the string info, so getLocations works
                // only on it.
                resources.add(new StringResource(language.getKey(), context.getBarrelName(),
                        language.getValue(), aScope, translatableSymbols));
            } else {
                // Otherwise construct the string resource without string info.
                resources.add(new StringResource(language.getKey(), context.getBarrelName(),
                        language.getValue(), aScope, null));
            }
        }

        return resources;
    }
}
