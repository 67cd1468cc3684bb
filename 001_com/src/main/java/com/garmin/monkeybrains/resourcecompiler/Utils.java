package com.garmin.monkeybrains.resourcecompiler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.devices.DeviceException;
import com.garmin.connectiq.common.devices.DeviceFamily;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.resourcecompiler.settings.SettingException;
import com.garmin.monkeybrains.resourcecompiler.strings.StringResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    
    // the maximum number of qualifiers a resource directory may have
    private static final int MAX_NUMBER_OF_QUALIFERS = 3;
    
    /**
     * Get the qualifiers of this resource filename.
     *
     * The "qualifiers" are the hyphen-separated terms following "resources" in the name of
     * the nearest enclosing directory whose name starts with "resources",
     * i.e. given "resources-fr-zs-fenix5x/some-resource.ext", the qualifiers are the
     * returned list of (lowercase) Strings,
     * such as { "fr", "zs", "fenix5x" }.
     * @param filename the resource filename
     * @return the qualifiers of this resource filename, in lowercase, or an empty list
     *         if there were none.
     */
    public static List<String> getQualifiers(String filename) {
        // find the resource folder
        File file = new File(filename);
        String parentfolder;
        while (true) {
            // The walk starts at the parent, so the file's own name is never treated as the
            // resources folder.
            file = file.getParentFile();
            if (file == null) {
                // no identifiable resources folder was found; we have no qualifiers
                return new ArrayList<String>(0);
            }
            parentfolder = file.getName();
            // This test is case-sensitive, and only the lowercased name is split below.
            // "resourcesXYZ-fr" is accepted, and its first term is dropped like "resources".
            if (parentfolder.startsWith("resources")) {
                break;
            }
        }
        
        parentfolder = parentfolder.toLowerCase();
        List<String> qualifiers = new ArrayList<String>(Arrays.asList(parentfolder.split("-")));
        // Example: "resources-fr-zs-fenix5x" splits to [resources, fr, zs, fenix5x], and
        // subList(1, 4) keeps [fr, zs, fenix5x]. A folder named just "resources" yields an empty
        // list. The sublist is a view backed by the ArrayList, so set() below writes through.
        qualifiers = qualifiers.subList(1, qualifiers.size()); // remove the "resources" at the front
        
        // map the "chs" and "cht" qualifiers to "zhs" and "zht"
        for (int i = 0; i < qualifiers.size(); i++) {
            if (qualifiers.get(i).equalsIgnoreCase("chs")) {
                qualifiers.set(i, "zhs");
            } else if (qualifiers.get(i).equalsIgnoreCase("cht")) {
                qualifiers.set(i, "zht");
            }
        }
        
        return qualifiers;
    }
    
    public static enum QualifierFormat {
        QUALIFIER_FORMAT_UNKNOWN,
        /**
         * NONE means there were no qualifiers or no device; UNKNOWN means qualifiers were present
         * but no pattern matched.
         */
        QUALIFIER_FORMAT_NONE,
        QUALIFIER_FORMAT_LOCALE,
        QUALIFIER_FORMAT_FAMILY,
        QUALIFIER_FORMAT_DEVICE
    }
    
    public static class QualifierValidationInfo {
        private boolean           mValidForDevice;
        private QualifierFormat   mQualifierFormat;
        private String            mLocale;

        QualifierValidationInfo() {
            // The default is UNKNOWN with no locale and not valid for the device.
            this(null, false, QualifierFormat.QUALIFIER_FORMAT_UNKNOWN);
        }

        QualifierValidationInfo(String locale, boolean validForDevice, QualifierFormat format) {
            mLocale = locale;
            mValidForDevice = validForDevice;
            mQualifierFormat = format;
        }

        boolean isValidForDevice() {
            return mValidForDevice;
        }

        QualifierFormat getFormat() {
            return mQualifierFormat;
        }

        /**
         * An empty locale string counts as no locale.
         */
        boolean hasLocale() { return null != mLocale && !mLocale.isEmpty(); }

        String getLocale() {
            return mLocale;
        }
    }

    /**
     * Returns validation information regarding the given qualifiers. The qualifiers must be
     * ordered from least specific to most specific. If a locale qualifier is present, it must
     * be the last qualifier in the list.
     *
     * @param qualifiers the specified qualifiers to validate.
     * @return a {@link QualifierValidationInfo} object representing the qualifier validation
     *         result.
     */
    public static QualifierValidationInfo validateQualifiers(List<String> qualifiers,
                                                             DeviceManager dm,
                                                             Device device,
                                                             List<String> validLocaleQualifiers) {
        // initialize to a non-existing locale
        String localeStr = null;

        // default to unknown with no preference
        QualifierFormat format = QualifierFormat.QUALIFIER_FORMAT_UNKNOWN;

        // an unknown resource format is invalid for the current device, for the sake of continuing
        // parsing, we still set this to true though since we don't want to continue reporting
        // errors against this resource. Not checking against an unknow format will assist in
        // finding the matching resource for the device
        boolean validForDevice = true;

        // we must at least have one qualifier and at most 3 qualifiers
        if (qualifiers == null || qualifiers.isEmpty() || device == null) {
            // A null device also lands here, even when qualifiers are present.
            format = QualifierFormat.QUALIFIER_FORMAT_NONE;
        }
        else {
            switch (qualifiers.size()) {
                case 1:
                    // we either have a locale qualifier, device qualifier or family
                    localeStr = getValidLocaleQualifier(qualifiers.get(0),
                                                        device,
                                                        validLocaleQualifiers);
                    // A locale match is tried first, so a term that is both a locale and a device
                    // id is classified as a locale.
                    if (null != localeStr) {
                        format = QualifierFormat.QUALIFIER_FORMAT_LOCALE;
                    }
                    else if (isDeviceQualifierValid(qualifiers.get(0), device)) {
                        format = QualifierFormat.QUALIFIER_FORMAT_DEVICE;
                    }
                    else if (isFamilyQualifierValid(qualifiers.get(0),
                                                    dm,
                                                    device)) {
                        format = QualifierFormat.QUALIFIER_FORMAT_FAMILY;
                    }
                    break;
                case 2:
                    // we either have family and locale or device id and locale
                    if (isFamilyQualifierValid(qualifiers.get(0),
                                               dm,
                                               device)) {
                        localeStr = getValidLocaleQualifier(qualifiers.get(1),
                                                            device,
                                                            validLocaleQualifiers);
                        // The second term is either a subfamily ("parent-child" is a known family)
                        // or a locale. In the subfamily case the format is FAMILY while localeStr
                        // may still be null.
                        if (isFamilyQualifierValid(
                                buildParentChildFamilyId(qualifiers.get(0), qualifiers.get(1)),
                                dm,
                                device) || null != localeStr) {
                            format = QualifierFormat.QUALIFIER_FORMAT_FAMILY;
                        }
                    }
                    else if (isDeviceQualifierValid(qualifiers.get(0), device)) {
                        localeStr = getValidLocaleQualifier(qualifiers.get(1),
                                                            device,
                                                            validLocaleQualifiers);
                        if (null != localeStr) {
                            format = QualifierFormat.QUALIFIER_FORMAT_DEVICE;
                        }
                    }
                    break;
                case 3:
                    // we have a family and a locale qualifier
                    boolean validFamily =
                            isFamilyQualifierValid(buildParentChildFamilyId(qualifiers.get(0),
                                                                            qualifiers.get(1)),
                                                   dm,
                                                   device);
                    if (validFamily) {
                        localeStr = getValidLocaleQualifier(qualifiers.get(2),
                                                            device,
                                                            validLocaleQualifiers);
                        if (null != localeStr) {
                            format = QualifierFormat.QUALIFIER_FORMAT_FAMILY;
                        }
                    }
                    break;
                default:
                    // Only more than three qualifiers are marked invalid for the device.
                    validForDevice = false;
                    format = QualifierFormat.QUALIFIER_FORMAT_UNKNOWN;
                    break;
            }
        }

        // hasLocale() is false whenever no branch found a valid locale.
        QualifierValidationInfo validationInfo = new QualifierValidationInfo(localeStr,
                                                                             validForDevice,
                                                                             format);
        return validationInfo;
    }

    /**
     * Retrieve the base locale of the qualifier if it is supported by the device and, when a
     * list of valid locale qualifiers is given, also contained in that list.
     *
     * @param qualifier The qualifier.
     * @param device The device we're compiling for.
     * @param validLocaleQualifiers The set of known locale qualifiers. This may be null.
     * @return Returns the qualifier without any variants if it is valid; otherwise null.
     */
    public static String getValidLocaleQualifier(String qualifier,
                                                 Device device,
                                                 List<String> validLocaleQualifiers) {
        // The device must be non-null; it is dereferenced below without a check. The base locale
        // is returned, not the input: "abc_def" yields "abc" when "abc" passes.
        String sanitizedQualifier = sanitizeLocaleQualifier(qualifier);

        // the base language must be supported by the device
        boolean validLocaleQualifier =
                device.getSupportedLanguages().contains(sanitizedQualifier);

        // if a set of known locales is passed in, then validate against it as well
        if (null != validLocaleQualifiers) {
            validLocaleQualifier = validLocaleQualifier &&
                    validLocaleQualifiers.contains(sanitizedQualifier);
        }

        // perfect, we have a locale specified and it's valid for the device
        return validLocaleQualifier ? sanitizedQualifier : null;
    }

    /**
     * Determines if the given {@code qualifier} is a valid device qualifier for the specified
     * {@code device}.
     * @param qualifier the qualifier to validate.
     * @param device the device we are compiling against.
     * @return true if the given {@code qualifier} is valid.
     */
    public static boolean isDeviceQualifierValid(String qualifier, Device device) {
        // we need a valid device in order to be able to determine if the qualifier is valid
        if (device == null) {
            return false;
        }

        // the simulator suffix is removed from the device id before comparing
        boolean validDeviceQualifier = sanitizeDeviceId(device.getId()).equalsIgnoreCase(qualifier);

        return validDeviceQualifier;
    }

    /**
     * Determines if the given family {@code qualifier} is valid for the specified
     * {@code device}.
     * @param qualifier the qualifier to validate.
     * @param device the device we are compiling against.
     * @return true if the qualifier represents a valid device family; otherwise false.
     */
    public static boolean isFamilyQualifierValid(String qualifier, DeviceManager dm, Device device) {
        boolean isValidFamily = false;

        // dm must be non-null. The qualifier is looked up as a family name, so a subfamily must be
        // passed in its joined "parent-child" form.
        DeviceFamily family = dm.getDeviceFamily(qualifier);
        isValidFamily =  family != null && family.hasDevice(device);

        return isValidFamily;
    }

    /**
     * Constructs the qualifier ID for a sub family
     * @param parentFamily Parent family name.
     * @param childFamily Child family name.
     * @return The valid qualifier id for the given device family.
     */
    public static String buildParentChildFamilyId(String parentFamily, String childFamily) {
        // The terms are rejoined with the hyphen that getQualifiers split on: "a" and "b" give
        // "a-b".
        StringBuilder builder = new StringBuilder();
        builder.append(parentFamily);
        builder.append('-');
        builder.append(childFamily);

        return builder.toString();
    }

    /**
     * Local helper that we use in case any of our normal qualifier parsing and validation gets
     * broken. Simply validating the order, number of qualifiers, locale/device validity.
     * @param device                The device to check validity against.
     * @param qualifiers            The set of qualifiers.
     * @param validLocaleQualifiers The set of valid locales. This may be null.
     * @return Returns true if the qualifiers are considered valid.
     */
    public static boolean areQualifiersValid(Device device,
                                             List<String> qualifiers,
                                             List<String> validLocaleQualifiers) {
        // qualifiers must be non-null.
        if (qualifiers.size() <= MAX_NUMBER_OF_QUALIFERS) {
            if (qualifiers.size() == 0) {
                // no qualifiers is valid
                return true;
            }
            else if (device == null) {
                // Without a device nothing can be checked, so any count up to three is accepted.
                return true;
            }

            boolean valid = true;

            // if we have either only the device qualifier or only the language qualifier
            if (qualifiers.size() == 1) {
                String localeQualifier = sanitizeLocaleQualifier(qualifiers.get(0));
                // One term must be either this device's id or a locale that the device supports
                // and that appears in validLocaleQualifiers when that list is given.
                valid = qualifiers.get(0).equalsIgnoreCase(sanitizeDeviceId(device.getId())) ||
                        (device.getSupportedLanguages().contains(localeQualifier) &&
                         ((validLocaleQualifiers == null) || (validLocaleQualifiers.contains(localeQualifier))));
            }
            // if we have both the device and language qualifier make sure the language qualifier
            // is supported as well
            else if (qualifiers.size() == 2) {
                String localeQualifier = sanitizeLocaleQualifier(qualifiers.get(1));
                // Two terms must be this device's id followed by a supported locale; family names
                // are not recognised here.
                valid = qualifiers.get(0).equalsIgnoreCase(sanitizeDeviceId(device.getId())) &&
                        (device.getSupportedLanguages().contains(localeQualifier) &&
                         ((validLocaleQualifiers == null) || (validLocaleQualifiers.contains(localeQualifier))));
            }

            return valid;
        }
        else {
            return false;
        }
    }

    /**
     * Determines if the first of the given {@code qualifiers} refers to a valid device id.
     * @param dm the DeviceManager for this project.
     * @param qualifiers the list of qualifiers to check.
     * @return true if the first qualifier refers to a valid device id; otherwise false.
     * @throws DeviceException if there is an issue retrieving the devices from the
     *         {@code DeviceManager}.
     */
    public static boolean containsDeviceQualifier(DeviceManager dm,
                                                  List<String> qualifiers) throws DeviceException {
       // qualifiers must be non-null. Only the first term is examined, with any "_sim" suffix
       // removed before comparing.
       if (qualifiers.isEmpty()) return false;
        return containsIgnoreCase(sanitizeDeviceId(qualifiers.get(0)), new ArrayList(dm.getDeviceIds()));
    }

    /**
     * Given a list of qualifiers, determines if one of the qualifiers refers to the given
     * device or to a device family containing it.
     * @param device the current device being compiled against.
     * @param dm the DeviceManager for this project.
     * @param qualifiers the list of qualifiers to check.
     * @return true if there are no qualifiers or any of the given qualifiers refer to the
     *         device or a valid device family; otherwise false.
     */
    public static boolean containsQualiferForDeviceOrFamily(Device device, DeviceManager dm,
                                                            List<String> qualifiers) {
        boolean hasDevice = false;
        boolean hasFamily = false;
        if (qualifiers != null && !qualifiers.isEmpty()) {
            int i = 0;
            // The loop stops at the first term that names the device or a family containing it.
            while (i < qualifiers.size() && !hasDevice && !hasFamily) {
                hasDevice = isDeviceQualifierValid(qualifiers.get(i), device);
                hasFamily = isFamilyQualifierValid(qualifiers.get(i), dm, device);
                i++;
            }
        } else {
            // if there are no qualifiers then it's valid for all devices, so we
            // will return true
            hasDevice = true;
            hasFamily = true;
        }

        return hasDevice || hasFamily;
    }

    /**
     * Checks a List of qualifiers to see if it includes a locale qualifier.
     * @param qualifiers the list of qualifiers to check.
     * @return the first qualifier that refers to a supported language; otherwise "valyrian".
     */
    public static String containsLocaleQualifier(DeviceManager dm, List<String> qualifiers) {
        if(null != qualifiers && qualifiers.size() > 0) {
            for (String qualifier: qualifiers) {
                // Each qualifier is compared after sanitising, but the unsanitised qualifier is
                // returned: "abc_def" comes back intact when "abc" is supported.
                List<String> lgs = dm.getAllSupportedLanguages();
                for (String language: lgs) {
                    if (sanitizeLocaleQualifier(qualifier).equalsIgnoreCase(language)) return qualifier;
                }
            }
        }
        // This sentinel is returned when qualifiers is null or empty, or when nothing matches,
        // instead of null.
        return "valyrian";
    }

    /**
     * When we allow more complex locales, we may get in variants in the locale. We'll simply cut
     * from the _ on and keep the base.
     *
     * @param qualifier The qualifier to sanitize.
     * @return Returns a sanitized version of the qualifier. If nothing needs to be done or it
     *         is not a normal locale qualifier, then either null or the same input string is
     *         returned. Otherwise, a modified version is returned.
     */
    public static String sanitizeLocaleQualifier(String qualifier) {
        // keep only the part before the first underscore
        if ((qualifier != null) && qualifier.contains("_")) {
            // Everything from the first underscore on is dropped: "abc_def_ghi" gives "abc". A
            // qualifier made only of underscores splits to an empty array, and indexing it throws
            // ArrayIndexOutOfBoundsException.
            return qualifier.split("_")[0];
        }
        return qualifier;
    }

    /**
     * Removes the simulator suffix from a device id.
     * @param qualifier id for the device.
     * @return the modified device id.
     */
    public static String sanitizeDeviceId(String qualifier) {
        if ((qualifier != null) && qualifier.endsWith("_sim")) {
            // 4 is the length of "_sim": "fenix5x_sim" gives "fenix5x". Only one trailing suffix
            // is removed.
            return qualifier.substring(0, qualifier.length() - 4);
        }
        return qualifier;
    }

    /**
     * Checks if a string is contained within another list of strings. This
     * is a case insensative comparison.
     */
    public static boolean containsIgnoreCase(String stringToCompare, List<String> strings) {
        if (stringToCompare == null || strings == null) return false;

        for (String string : strings) {
            // A null element in the list would throw NullPointerException here.
            if (string.equalsIgnoreCase(stringToCompare)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Static literal ID. We reuse same literals throughout the build.
     */
    private static int sLiteralId = 0;

    /**
     * Processes the given {@code original} value into a valid string ID or generates a new literal.
     * @param context the ResourceCompilerContext for the current compilation step.
     * @param original the original value to process.
     * @param strings a Map containing the string ID keys and string values.
     * @return the modified string.
     * @throws SettingException if the given {@code original} value includes a resource reference
     *         which does not exist in the {@code Strings} Map.
     */
    public static String processString(ResourceCompilerContext context,
                                       String attribute,
                                       String original,
                                       Map<String, String> strings) throws SettingException {

        List<com.garmin.monkeybrains.compiler2.errors.Error> dummyErrors = new ArrayList<com.garmin.monkeybrains.compiler2.errors.Error>();
        List<Warning> dummyWarnings = new ArrayList<Warning>();
        // Because isSetting is true, a bad reference throws SettingException instead of being
        // added to the error list. The barrel check is also skipped, so in practice only warnings
        // are forwarded.
        String result = processString(dummyErrors, dummyWarnings, attribute, original, strings, true);
        for(com.garmin.monkeybrains.compiler2.errors.Error curErr : dummyErrors) {
            context.error(curErr.getMessage());
        }
        for(Warning curWarn : dummyWarnings) {
            context.warning(curWarn.getMessage());
        }
        return result;
    }

    /**
     * Processes the given {@code original} value into a valid string ID or generates a new literal.
     * @param errors the list of errors to add to if we find incorrect string IDs
     * @param warnings the list of warnings to add to if we have an incorrect string reference
     * @param attributeOrSetting the name of the attribute or setting used in messages
     * @param original the original value to process.
     * @param strings a Map containing the string ID keys and string values.
     * @param isSetting whether the string being processed is a setting or not
     * @return the modified string.
     */
    public static String processString(List<com.garmin.monkeybrains.compiler2.errors.Error> errors,
                                       List<Warning> warnings,
                                       String attributeOrSetting,
                                       String original,
                                       Map<String, String> strings,
                                       boolean isSetting) throws SettingException {
        // if we have a plain ID that points to a string, then return
        if (strings.containsKey(original)) {
            // A bare key that already names a string is accepted, with a warning asking for the
            // "@Strings." form.
            warnings.add(new Warning("The " + attributeOrSetting + " value '" + original + "' should be '@Strings." + original + "'."));
            return original;
        }
        // if referenced a string with the @Strings. tag, then simply strip this off and carry on
        else {
            String stripped = StringResource.stripModules(original);
            if (strings.containsKey(stripped)) {
                // The lookup succeeded after stripping; the warning is skipped only when the text
                // was already written as "@Strings.".
                if (!original.startsWith("@Strings.")) {
                    warnings.add(new Warning("The " + attributeOrSetting + " value '" + original + "' should be '@Strings." + stripped + "'."));
                }
                return stripped;
            }
            // if we have not referenced a valid string then throw an error
            else if (stripped != original) {
                String error = "The given " + attributeOrSetting + " resource ID '" + original + "' couldn't be found in the Rez.Strings resources.";
                if(isSetting) {
                    throw new SettingException(error);
                } else {
                    errors.add(new com.garmin.monkeybrains.compiler2.errors.Error(error));
                    return stripped;
                }
            }
            // make sure that we are not referencing a barrel string resource
            else {
                if (!isSetting) {
                    // This matches a module-qualified reference such as "@Foo.Strings."; those may
                    // not be used outside settings.
                    Pattern p = Pattern.compile("@\\w+\\.Strings\\.");
                    Matcher m = p.matcher(stripped);
                    if (m.find()) {
                        errors.add(new com.garmin.monkeybrains.compiler2.errors.Error(String.format("The given %s resource ID '%s' cannot reference a barrel resource.", attributeOrSetting, original)));
                        return stripped;
                    }
                }
            }
        }

        // check to see if there's an existing literal for this value
        for (Map.Entry<String, String> entry : strings.entrySet()) {
            String value = entry.getValue();
            if (original.equals(value)) {
                return entry.getKey();
            }
        }

        // generate a new literal
        String key = String.format("$literal%d$", sLiteralId);
        sLiteralId++;
        // The caller's map is changed here. Later calls find this value in the scan above and
        // return the same key.
        strings.put(key, original);

        return key;
    }

    public static ObjectNode buildStringTable(List<StringReference> stringIds,
                                              Map<String, Map<String, String>> strings,
                                              List<Warning> warnings) {
        final ObjectMapper objectMapper = new ObjectMapper();
        final ObjectNode stringsJson = objectMapper.createObjectNode();

        // create the map of language -> string entries
        for (Map.Entry<String, Map<String, String>> languageEntries : strings.entrySet()) {
            ObjectNode languageMap = null;
            String[] connectEECodes =
                    StringResource.convertLanguageCodeToConnectEECodes(languageEntries.getKey());

            if (connectEECodes != null) {
                // look for enabled IDs in this language
                for (StringReference stringRef : stringIds) {
                    String stringId = stringRef.getId();
                    Map<String, String> languageValues = languageEntries.getValue();
                    if (languageValues.containsKey(stringId)) {
                        // dynamically create the key/value pair object
                        if (languageMap == null) {
                            languageMap = objectMapper.createObjectNode();
                        }
                        String value = languageValues.get(stringId);
                        if (stringRef.hasLengthLimit()) {
                            StringReference fitString = stringRef;

                            // The stored value is truncated, but the warning below is built from
                            // the untruncated value.
                            languageMap.put(stringId, fitString.truncateValue(value));
                            Warning warning =
                                    fitString.buildWarning(languageEntries.getKey(), value);
                            if (warning != null) {
                                warnings.add(warning);
                            }
                        } else {
                            languageMap.put(stringId, value);
                        }
                    }
                }
            } else {
                // we were unable to generate a language string table properly. add this to our
                // warnings so the user can be made aware
                warnings.add(new Warning(
                        "Unrecognized language detected while generating string JSON data: '" +
                        languageEntries.getKey() + "'."));
            }

            // languageMap stays null whenever connectEECodes is null, so this loop never iterates
            // a null array.
            if (languageMap != null) {
                for (String connectEECode : connectEECodes) {
                    // we have our language object, add this to our total object using the connectEE
                    // locale string representation
                    stringsJson.set(connectEECode, languageMap);
                }
            }
        }

        return stringsJson;
    }
}
