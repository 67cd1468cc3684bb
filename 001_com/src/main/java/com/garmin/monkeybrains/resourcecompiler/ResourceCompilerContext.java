/*
 * Holds the shared state for one resource compilation pass: the target device, its part number,
 * the app type, the current file and XML position, the collected errors and warnings, the recorded
 * resource references and the font heights. Callers set a file with setFileInfo, then wrap each
 * element in a setPosition/clearPosition pair, so that error and warning report the current
 * location. The validation helpers check attribute values, param values and resource references
 * against regexes. They record diagnostics instead of throwing. The feature queries ask the
 * device's ConnectIQ version, for either the configured or the worldwide part number, and most of
 * them default to supported when no device is set.
 */
package com.garmin.monkeybrains.resourcecompiler;

import com.garmin.connectiq.common.apps.AppTypeManager.AppType;
import com.garmin.connectiq.common.compression.ImageCompressor.Format;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.devices.Device.Resolution;
import com.garmin.connectiq.common.monkeyc.XmlReader;
import com.garmin.monkeybrains.compiler2.Compiler2.ApplicationScope;
import com.garmin.monkeybrains.compiler2.Compiler2.BuildType;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.mss.MssManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lsp4j.Position;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Context containing data shared across different resource compiler classes. */
public class ResourceCompilerContext {
    /**
     * Names the kind of XML source a reference came from. Its id is spliced into validation
     * messages, giving "in attribute 'x'" or "in param name 'x'".
     */
    public enum ReferenceType {
        ATTRIBUTE("attribute"),
        PARAM("param name");

        private final String mId;

        ReferenceType(String id) {
            mId = id;
        }

        /** Get this ReferenceType's identifier string. */
        public String getId() {
            return mId;
        }
    }

    /**
     * Chooses whether a failed validation is recorded as an error or only as a warning.
     */
    public enum ValidationType {
        ERROR, WARN
    }

    /**
     * mDevice, mPartNumber and mMssManager have setters, so one context can be retargeted. Most
     * feature queries below branch on mDevice being null.
     */
    private Device mDevice;
    private String mPartNumber;
    private AppType mAppType;
    private MssManager mMssManager;

    /**
     * Current source location attached to every error and warning built without an explicit
     * FileInfo. It is null until setFileInfo is called, and null again after clearFileInfo.
     */
    private FileInfo mFileInfo;
    private final List<Error> mErrors;
    private final List<Warning> mWarnings;
    private final String mBarrelName;
    /**
     * Prefixes a resource reference may start with. The list always holds "@", plus "@<module>."
     * for each barrel module added through addBarrelModules.
     */
    private final List<String> mValidModuleStarts;
    private final ResourceReferences mResourceReferences;
    /**
     * Maps a font resource id to its height, filled by addFontResourceHeight. A repeated id keeps
     * the last height.
     */
    private final HashMap<String, Integer> mFontResourceHeights;
    private final File mOutputDir;
    /**
     * Stack of XML positions that mirrors nested setPosition calls. Its bottom is the (-1,-1)
     * entry pushed by setFileInfo.
     */
    private final Stack<Position> mPositions;
    private final boolean mDisableV2Opcodes;
    /**
     * Seeded with a constant, so randomString yields the same sequence for the same series of
     * calls on every run.
     */
    private final Random mRandomGenerator;
    private final BuildType mBuildType;

    public ResourceCompilerContext() {
        // No-argument form: no barrel, device, part number, app type, output dir or style manager,
        // V2 opcodes enabled and a PRG build. Device-dependent checks then take their no-device
        // defaults.
        this(null, null, null, null, null, null, false, BuildType.PRG);
    }

    public ResourceCompilerContext(String barrelName, Device device, String fullPartNumber,
            AppType appType, boolean disableV2Opcodes, BuildType buildType) {
        // The output dir and the MssManager are null here, so getAttributes skips personality
        // lookups until setMssManager is called.
        this(barrelName, device, fullPartNumber, appType, null, null, disableV2Opcodes, buildType);
    }

    public ResourceCompilerContext(String barrelName, Device device, String fullPartNumber,
            AppType appType, File outputDir, MssManager mssManager, boolean disableV2Opcodes,
            BuildType buildType) {
        super();

        mDevice = device;
        mPartNumber = fullPartNumber;
        mAppType = appType;
        mBuildType = buildType;
        mBarrelName = barrelName;
        mOutputDir = outputDir;
        mErrors = new ArrayList<>();
        mWarnings = new ArrayList<>();
        // Wrapped in a new ArrayList because singletonList is immutable and addBarrelModules
        // appends to this list.
        mValidModuleStarts = new ArrayList<>(Collections.singletonList("@"));
        mResourceReferences = new ResourceReferences();
        mFontResourceHeights = new HashMap<>();
        mMssManager = mssManager;
        mFileInfo = null;
        mPositions = new Stack<Position>();
        mDisableV2Opcodes = disableV2Opcodes;
        mRandomGenerator = new Random(100);
    }

    public void setDevice(Device device) {
        mDevice = device;
    }

    public void setPartNumber(String fullPartNumber) {
        mPartNumber = fullPartNumber;
    }

    public void setMssManager(MssManager mssManager) {
        mMssManager = mssManager;
    }

    public void setFileInfo(String filename) {
        // Starting a new file discards the positions left from the previous file.
        mFileInfo = new FileInfo(filename);
        mPositions.clear();
        // The (-1,-1) sentinel lets a clearPosition that returns to file level still find an entry
        // to peek.
        mPositions.push(new Position(-1,-1));
    }

    public FileInfo getFileInfo() {
        return mFileInfo;
    }

    public void setPosition(Element element) {
        // Reads the line and column that the XML loader stored as user data on the element.
        // Missing values become -1 in the overload below.
        setPosition(
                (Integer)element.getUserData("lineNumber"),
                (Integer)element.getUserData("charPos")
                );
    }

    public void setPosition(Integer line, Integer charPos) {
        if(line == null) {
            line = -1;
        }
        if(charPos == null) {
            charPos = -1;
        }
        // Requires setFileInfo first, because the file name is taken from the current mFileInfo.
        // Each call pushes a position, so each must be matched by one clearPosition.
        mFileInfo = new FileInfo(mFileInfo.getFile(), line, charPos);
        mPositions.push( new Position(line,charPos));
    }

    public void clearPosition() throws CompilerException {
        try {
            mPositions.pop();
            final Position pos = mPositions.peek();
            mFileInfo = new FileInfo(mFileInfo.getFile(), pos.getLine(), pos.getCharacter());
        } catch( EmptyStackException ex ) {
            throw new CompilerException( "Could not get resource line number: " + ex.getMessage() );
        }
    }

    public void clearFileInfo() {
        // Drops both the positions and the file, so setFileInfo must run again before setPosition.
        mPositions.clear();
        mFileInfo = null;
    }

    public void addBarrelModules(List<String> modules) {
        for (String m : modules) {
            // For example, module "MyBarrel" adds the prefix "@MyBarrel.".
            // validateResourceReference extends it to "@MyBarrel.Drawables." and later strips it
            // back to the barrel name.
            mValidModuleStarts.add("@" + m + ".");
        }
    }

    public void addFontResourceHeight(String fontResourceId, int height) {
        mFontResourceHeights.put(fontResourceId, height);
    }

    public Device getDevice() {
        return mDevice;
    }

    public AppType getAppType() {
        return mAppType;
    }

    public void error(String message) {
        // Attaches the current device and location. The overloads below differ only in whether
        // they take an explicit location, a Throwable or a ready-made Error.
        mErrors.add(new Error(mDevice, mFileInfo, message));
    }

    public void error(FileInfo info, String message) {
        mErrors.add(new Error(mDevice, info, message));
    }

    public void error(Throwable ex) {
        mErrors.add(new Error(mDevice, mFileInfo, ex));
    }

    public void error(Error error) {
        mErrors.add(error);
    }

    public List<Error> getErrors() {
        // Returns the live list, so clearErrors also empties what a caller holds.
        return mErrors;
    }

    public String getPartNumber() {
        return mPartNumber;
    }

    public String getBarrelName() {
        return mBarrelName;
    }

    public File getOutputDir() {
        return mOutputDir;
    }

    public boolean disableV2Opcodes() {
        return mDisableV2Opcodes;
    }

    /**
     * Check whether the value matches a valid resource reference, without
     * recording the reference or reporting errors.
     */
    public boolean matchesResourceReference(String reference, String resourceModule) {
        // Uses the same prefix test as validateResourceReference, but only the first prefix the
        // reference starts with is tried. If that id part fails the identifier pattern, the result
        // is false even when a later prefix would match.
        for (String s : mValidModuleStarts) {
            String start = s + resourceModule + ".";
            if (reference.startsWith(start)) {
                final String id = reference.substring(start.length());
                // The identifier pattern is a letter or underscore followed by word characters, so
                // "logo_2" passes while "2logo" and an empty id fail.
                if (id.matches("([a-zA-Z_]){1}(\\w)*")) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Helper method to validate that the given reference is a valid barrel reference, or a resource
     * reference. If it's a valid resource reference, store it.
     * @return True if the reference is a valid resource reference, false otherwise.
     */
    public boolean validateResourceReference(String attribute, String reference,
            String resourceModule) {
        // Attribute references accept barrel prefixes as well as the plain "@".
        return validateResourceReference(attribute, reference, resourceModule,
                ReferenceType.ATTRIBUTE, true);
    }

    public boolean validateResourceReference(String attribute, String reference,
            String resourceModule, ReferenceType type) {
        return validateResourceReference(attribute, reference, resourceModule, type, true);
    }

    public boolean validateResourceReference(String attribute, String reference,
            String resourceModule, ReferenceType type, boolean allowBarrels) {
        // Without barrels only the local "@" prefix is tried.
        final List<String> validStarts =
                allowBarrels ? mValidModuleStarts : Arrays.asList(new String[] { "@" });

        for (String s : validStarts) {
            // With resourceModule "Drawables", the prefix "@" gives "@Drawables.", so
            // "@Drawables.logo" yields id "logo". The prefix "@MyBarrel." gives
            // "@MyBarrel.Drawables.".
            String start = s + resourceModule + ".";
            if (reference.startsWith(start)) {
                final String id = reference.substring(start.length());
                if (id.matches("([a-zA-Z_]){1}(\\w)*")) {
                    // The barrel name is the prefix without its leading "@" and trailing ".", so
                    // "@MyBarrel." gives "MyBarrel". The plain "@" prefix gives null, which marks
                    // a local resource. The reference is stored with the current location.
                    mResourceReferences.addReference(s.length() > 1 ?
                            s.substring(1, s.length() - 1) : null,
                            resourceModule, id, mFileInfo);
                    return true;
                }
                // A matching prefix with a bad id reports this specific error and returns at once,
                // without trying later prefixes.
                final String format = "Id '%s' of the resource reference '%s' in %s '%s' is "
                        + "an invalid Monkey C identifier.";

                final String message = String
                        .format(format, id, reference, type.getId(), attribute);
                error(message);
                return false;
            }
        }

        // Reached only when no prefix matched. The message names the expected form, and the barrel
        // hint is appended only when barrels are allowed; otherwise the sentence just ends with a
        // period.
        final String format = "Invalid %s%s resource reference '%s' in %s '%s'. "
                + "Use formats: '@%s.<resource id>'";
        final String message = String.format(format, (allowBarrels ? "" : "Rez."),
                resourceModule, reference, type.getId(), attribute, resourceModule);

        final String barrelMessage = String.format(" or '@<barrel name>.%s.<resource id>' "
                + "(if the Monkey Barrel dependency is defined).", resourceModule);

        error(String.format("%s%s", message, (allowBarrels ? barrelMessage : ".")));
        return false;
    }

    public String validateResourceAttribute(
            ValidationType strictness,
            Map<String, String> attributes,
            String attribute,
            String regexs,
            String[] validFormats) {
        // These overloads wrap a single regex into an array and fill in required=false and/or
        // defaultValue=null before calling the full form.
        return validateResourceAttribute(strictness,attributes,attribute, new String[] { regexs },
                validFormats, false, null);
    }

    public String validateResourceAttribute(
            ValidationType strictness,
            Map<String, String> attributes,
            String attribute,
            String[] regexs,
            String[] validFormats) {
        return validateResourceAttribute(strictness,attributes,attribute, regexs, validFormats,
                false, null);
    }

    public String validateResourceAttribute(
            ValidationType strictness,
            Map<String, String> attributes,
            String attribute,
            String regexs,
            String[] validFormats,
            boolean required) {
        return validateResourceAttribute(strictness,attributes,attribute, new String[]{regexs},
                validFormats, required, null);
    }

    public String validateResourceAttribute(
            ValidationType strictness,
            Map<String, String> attributes,
            String attribute,
            String[] regexs,
            String[] validFormats,
            boolean required) {
        return validateResourceAttribute(strictness,attributes,attribute, regexs, validFormats,
                required, null);
    }

    public String validateResourceAttribute(
            ValidationType strictness,
            Map<String, String> attributes,
            String attribute,
            String regexs,
            String[] validFormats,
            String defaultValue) {
        return validateResourceAttribute(strictness,attributes,attribute, new String[]{regexs},
                validFormats, false, defaultValue);
    }

    public String validateResourceAttribute(
            ValidationType strictness,
            Map<String, String> attributes,
            String attribute,
            String[] regexs,
            String[] validFormats,
            String defaultValue) {
        return validateResourceAttribute(strictness,attributes,attribute, regexs, validFormats,
                false, defaultValue);
    }

    public String validateResourceAttribute(
            ValidationType strictness,
            Map<String, String> attributes,
            String attribute,
            String[] regexs,
            String[] validFormats,
            boolean required,
            String defaultValue) {
        // Returned unchanged when the attribute is absent, so callers get defaultValue, possibly
        // null, in that case.
        String resource = defaultValue;
        // The element's id is used only to name the resource in messages. It is skipped when the
        // attribute being checked is the id itself.
        final String id = attribute.equals("id") ? "" : attributes.getOrDefault("id", "");

        final String errorMessageFormat = "Invalid resource '%s' in " +
                "attribute '%s'%s";
        final String warningMessageFormat = "The resource expression '%s' in " +
                "attribute '%s'%s could not be validated.";
        // Identifier validation is detected by the identifier pattern appearing among the regexes.
        // Only then are reserved keywords rejected and the identifier hint added.
        final boolean validatingId = regexs.length > 0
                && Arrays.asList(regexs).contains("([a-zA-Z_]){1}(\\w)*");

        if (attributes.containsKey(attribute)) {
            resource = attributes.get(attribute);
            if (regexs != null) {
                for (String r : regexs) {
                    // The first matching regex wins and the value is returned. A reserved keyword
                    // still matches the identifier pattern, so it is reported as an error but
                    // returned anyway.
                    if (resource.matches(r)) {
                        if (validatingId &&
                                Resource.RESERVED_KEYWORDS.contains(resource)) {
                            final String errorMessage = String
                                    .format(errorMessageFormat, resource, attribute,
                                            (id.isEmpty() ? "." : 
                                                    " for resource id '" + id + "'."));

                            error(errorMessage + " This is a reserved keyword and is not a valid "
                                    + "Monkey C identifier.");
                        }
                        return resource;
                    }
                }
                if (validFormats != null) {
                    // Builds the format list with a leading space and comma separators. For
                    // example, {"#RRGGBB", "0xRRGGBB"} becomes " #RRGGBB, 0xRRGGBB", and the
                    // message then ends " Use formats: #RRGGBB, 0xRRGGBB.".
                    StringBuilder validResources = new StringBuilder();
                    for (String f : validFormats) {
                        validResources.append(
                                ((validResources.toString().length() > 0) ? ", " : " ") + f);
                    }

                    // With ERROR a mismatch is recorded as an error; with WARN it is only a
                    // warning that the expression could not be validated. Either way, the
                    // unmatched value is still returned below.
                    if (strictness == ValidationType.ERROR) {
                        final String errorMessage = String
                                .format(errorMessageFormat, resource, attribute,
                                        (id.isEmpty() ? "." : 
                                                " for resource id '" + id + "'."));

                        error(errorMessage + ((validFormats.length > 0) ? " Use formats:" +
                                validResources.toString() + "." : ""));
                    } else {
                        final String warningMessage = String
                                .format(warningMessageFormat, resource, attribute,
                                        (id.isEmpty() ? "" : 
                                                " for resource id '" + id + "'"));

                        warning(warningMessage + ((validFormats.length > 0) ? " Consider using "
                                + "formats:" + validResources.toString() + "." : ""));
                    }
                } else {
                    // With no format list, the error text gets the identifier hint only when
                    // identifier validation was requested.
                    if (strictness == ValidationType.ERROR) {
                        final String errorMessage = String
                                .format(errorMessageFormat, resource, attribute,
                                        (id.isEmpty() ? "." : 
                                                " for resource id '" + id + "'."));

                        if (validatingId) {
                            error(errorMessage + " Please use a valid Monkey C identifier.");
                        } else {
                            error(errorMessage);
                        }
                    } else {
                        final String warningMessage = String
                                .format(warningMessageFormat, resource, attribute,
                                        (id.isEmpty() ? "" : 
                                                " for resource id '" + id + "'"));

                        warning(warningMessage);
                    }
                }
            }
        } else if (required) {
            // A missing required attribute is an error whatever the strictness. Here resource
            // still holds defaultValue, so the message shows it, printed as "null" when there is
            // no default.
            final String errorMessage = String.format(errorMessageFormat, resource, attribute,
                    (id.isEmpty() ? "." : " for resource id '" + id + "'."));
            error(errorMessage + " This attribute must be defined.");
        }
        return resource;
    }

    public String validateResourceParam(
            ValidationType strictness,
            String name,
            String value,
            String regexs,
            String[] validFormats) {
        // Single-regex form of the param check below.
        return validateResourceParam(strictness, name, value,new String[] { regexs }, validFormats);
    }

    public String validateResourceParam(
            ValidationType strictness,
            String name,
            String value,
            String[] regexs,
            String[] validFormats) {

        // A param carries its value directly, so unlike validateResourceAttribute there is no
        // absent or required case and no id context. The messages name the param instead.
        final String errorMessage = "Invalid value '" + value + "' in param name '"
                + name + "'.";
        final String warningMessage = "The value '" + value + "' in param name '"
                + name + "' could not be validated.";
        final boolean validatingId = regexs.length > 0
                && Arrays.asList(regexs).contains("([a-zA-Z_]){1}(\\w)*");

        if (regexs != null) {
            for (String r : regexs) {
                // As with attributes, the first matching regex returns the value, and a reserved
                // keyword is reported but still returned.
                if (value.matches(r)) {
                    if (validatingId &&
                            Resource.RESERVED_KEYWORDS.contains(value)) {
                        error(errorMessage + " This is a reserved keyword and is not a valid "
                                + "Monkey C identifier.");
                    }
                    return value;
                }
            }
            if (validFormats != null) {
                StringBuilder validResources = new StringBuilder();
                for (String f : validFormats) {
                    validResources.append(
                            ((validResources.toString().length() > 0) ? ", " : " ") + f);
                }
                // The strictness chooses between an error and a warning; the format list is
                // appended only when it is non-empty.
                if (strictness == ValidationType.ERROR) {
                    error(errorMessage + ((validFormats.length > 0) ? " Use formats:" +
                            validResources.toString() + "." : ""));
                } else {
                    warning(warningMessage + ((validFormats.length > 0) ? " Consider using " +
                            "formats:" + validResources.toString() +  "." : ""));
                }
            } else {
                if (strictness == ValidationType.ERROR) {
                    if (validatingId) {
                        error(errorMessage + " Please use a valid Monkey C identifier.");
                    } else {
                        error(errorMessage);
                    }
                } else {
                    warning(warningMessage);
                }
            }
        }
        // The value is returned whether or not it matched. Callers learn about failures only
        // through the recorded errors and warnings.
        return value;
    }

    /**
     * Validate that drawable visibility is supported.
     * @param aRezId resource identifier to use in any validation message
     * @param aVisible 'visible' attribute value in drawable
     * @return the drawable's visibility: false only when it is marked not visible and that is supported,
     *         or no device is set.
     */
    public boolean validateDrawableIsVisibleSupport(String aRezId, String aVisible) {
        // A missing value, or "true" in any letter case, means visible and needs no check. Any
        // other string parses as false.
        if (aVisible == null || Boolean.valueOf(aVisible)) return true;
        final boolean hasIsVisibleSupport = hasDrawableIsVisibleSupport();
        // On a known device without support, the method warns and treats the drawable as visible
        // by returning true. The worldwide check only picks the wording of the warning.
        if (!hasIsVisibleSupport && mDevice != null) {
            final boolean hasWorldWideDrawableIsVisibleSupport = hasWorldWideDrawableIsVisibleSupport();
            String format = null;
            if (hasWorldWideDrawableIsVisibleSupport) {
                // Drawable visibility is not supported by this part number, but is supported by
                // the worldwide part number of the device.
                format = "Layout element '%s' specifies a drawable that is not visible, but " +
                        "drawable visibility is not supported by device '%s' with part number '%s'.";
            } else {
                // Drawable visibility is supported neither by this part number nor by the
                // worldwide part number of the device.
                format = "Layout element '%s' specifies a drawable that is not visible, but " +
                        "drawable visibility is not supported by device '%s'.";
            }
            // The shorter format has only two placeholders, so String.format ignores the extra
            // part-number argument.
            String message = String.format(format, aRezId, getDevice().getId(), getPartNumber());
            warning(message);
            return true;
        }
        // Reached when the part number supports visibility, or when no device is set, so the
        // drawable stays hidden.
        return false;
    }

    /** Utility method for checking for Menu2 support. */
    public boolean hasMenu2Support() {
        // Like most queries below, support defaults to true when no device is set, so compiles
        // without a device are not blocked.
        boolean hasMenu2Support = true;

        if (mDevice != null) {
            // Audio content provider devices count as supporting Menu2 whatever their ConnectIQ
            // version.
            hasMenu2Support = mDevice.supportsAppType(AppType.AUDIO_CONTENT_PROVIDER)
                    || mDevice.getConnectIQVersion(mPartNumber).hasMenu2Support();
        }

        return hasMenu2Support;
    }

    /** Utility method for checking for Action menu support. */
    public boolean hasActionMenuSupport() {
        boolean hasActionMenuSupport = true;

        if (mDevice != null) {
            // Both the version and the device itself must support action menus.
            hasActionMenuSupport = mDevice.getConnectIQVersion(mPartNumber).hasActionMenuSupport()
                    && mDevice.supportsActionMenu();
        }

        return hasActionMenuSupport;
    }

    /** Utility method for checking for Subscreen icon support. */
    public boolean hasSubscreenIconSupport() {
        boolean hasSubscreenIconSupport = true;

        if (mDevice != null) {
            hasSubscreenIconSupport = mDevice.getConnectIQVersion(mPartNumber)
                    .hasSubscreenIconSupport();
        }

        return hasSubscreenIconSupport;
    }

    /** Utility method for checking for Menu theme support. */
    public boolean hasMenuThemeSupport() {
        boolean hasMenuThemeSupport = true;

        if (mDevice != null) {
            hasMenuThemeSupport =
                    mDevice.getConnectIQVersion(mPartNumber).hasMenuThemeSupport();
        }

        return hasMenuThemeSupport;
    }

    /** Utility method for checking for Menu2 Divider support. */
    public boolean hasMenu2DividerSupport() {
        boolean hasMenu2DividerSupport = true;
        if (mDevice != null) {
            // Decided by the device alone, not by a ConnectIQ version.
            hasMenu2DividerSupport = mDevice.supportsMenu2Divider();
        }
        return hasMenu2DividerSupport;
    }

    /** Utility method for checking for JSON resource support. */
    public boolean hasJsonResourceSupport() {
        boolean hasJsonResourceSupport = true;
        if (mDevice != null) {
            hasJsonResourceSupport = mDevice.getConnectIQVersion(mPartNumber)
                    .hasJsonResourceSupport();
        }

        return hasJsonResourceSupport;
    }

    /** Utility method for checking for compressed bitmap resource support. */
    public boolean hasCompressedBitmapSupport() {
        boolean hasCompressedBitmapSupport = true;
        if (mDevice != null) {
            hasCompressedBitmapSupport =
                    mDevice.getConnectIQVersion(mPartNumber).hasCompressedBitmapSupport();
        }

        return hasCompressedBitmapSupport;
    }

    /** Utility method for checking if a format is supported. */
    public boolean isImageFormatSupported(Format format) {
        // Unlike the other queries, this defaults to false without a device, so no format, not
        // even DEFAULT, is reported as supported then.
        boolean hasSupport = false;
        if (mDevice != null) {
            if (format == Format.DEFAULT) {
                hasSupport = true;
            } else {
                // check the version first, then the device's support for the format
                hasSupport = mDevice.getConnectIQVersion(mPartNumber).hasAdvancedImageSupport();
                // Because && short-circuits, the device's format check runs only when the version
                // supports advanced images.
                hasSupport = hasSupport && mDevice.checkImageFormatSupport(format);
            }
        }
        return hasSupport;
    }

    /** Utility method for checking for animation resource support. */
    public boolean hasAnimationSupport() {
        boolean hasAnimationSupport = true;
        if (mDevice != null) {
            hasAnimationSupport = mDevice.getConnectIQVersion(mPartNumber)
                    .hasAnimationSupport();
        }
        return hasAnimationSupport;
    }

    /** Utility method for checking the worldwide device for animation resource support. */
    public boolean hasWorldWideAnimationSupport() {
        boolean hasAnimationSupport = true;
        if (mDevice != null) {
            // The WorldWide variants query the version for the device's worldwide part number
            // instead of mPartNumber.
            hasAnimationSupport = mDevice.getConnectIQVersion(
                    mDevice.getWorldwidePartNumber())
                    .hasAnimationSupport();
        }
        return hasAnimationSupport;
    }

    /** Utility method for checking for text area support. */
    public boolean hasTextAreaSupport() {
        boolean hasTextAreaSupport = true;
        if (mDevice != null) {
            hasTextAreaSupport = mDevice.getConnectIQVersion(mPartNumber)
                    .hasTextAreaSupport();
        }
        return hasTextAreaSupport;
    }

    /** Utility method for checking for resource scope support. */
    public boolean hasResourceScopeSupport() {
        boolean hasResourceScopeSupport = true;
        if (mDevice != null) {
            hasResourceScopeSupport = mDevice.getConnectIQVersion(mPartNumber)
                    .hasResourceScopeSupport();
        }
        return hasResourceScopeSupport;
    }

    /** Utility method for checking the worldwide device for resource scope support. */
    public boolean hasWorldWideResourceScopeSupport() {
        boolean hasResourceScopeSupport = true;
        if (mDevice != null) {
            hasResourceScopeSupport = mDevice.getConnectIQVersion(
                    mDevice.getWorldwidePartNumber())
                    .hasResourceScopeSupport();
        }
        return hasResourceScopeSupport;
    }

    /** Utility method for checking for advanced image support. */
    public boolean hasAdvancedImageSupport() {
        boolean hasAdvancedImageSupport = true;
        if(mDevice != null) {
            // Queries the worldwide part number, not mPartNumber, despite having no WorldWide in
            // its name.
            hasAdvancedImageSupport = mDevice.getConnectIQVersion(
                    mDevice.getWorldwidePartNumber())
                    .hasAdvancedImageSupport();
        }
        return hasAdvancedImageSupport;
    }

    /** Utility method for checking for glance support. */
    public boolean hasWorldWideGlanceSupport() {
        // Check for glances support
        if (mDevice == null) {
            return true;
        }
        // A device without the glance app type never supports glances, whatever the app type.
        if (!mDevice.supportsAppType(AppType.GLANCE)) {
            return false;
        } else {
            // Some widget devices do not support glances.
            final ConnectIQVersion version = mDevice.getConnectIQVersion(mDevice.getWorldwidePartNumber());
            // Widgets need glance support, and watch apps need super-app support, in the worldwide
            // version. Any other app type, including null, gets false.
            if (mAppType == AppType.WIDGET) {
                return version.hasGlanceSupport();
            } else if (mAppType == AppType.WATCH_APP) {
                return version.hasSuperAppSupport();
            }
            return false;
        }
    }

    /** Utility method for checking for live validation support. */
    public boolean hasLiveValidationSupport() {
        boolean hasLiveValidationSupport = true;
        if(mDevice != null) {
            hasLiveValidationSupport = mDevice.getConnectIQVersion(
                    mDevice.getWorldwidePartNumber()).hasLiveValidationSupport();
        }
        return hasLiveValidationSupport;
    }

    /** Utility method for checking for drawable visibility support. */
    public boolean hasDrawableIsVisibleSupport() {
        // Defaults to false with no device, unlike most queries here.
        // validateDrawableIsVisibleSupport relies on this to keep drawables hidden when there is
        // no device.
        return mDevice != null && mDevice.getConnectIQVersion(mPartNumber)
                .hasDrawableIsVisibleSupport();
    }

    /** Utility method for checking for drawable visibility support with the worldwide
     * part number of the device.
     */
    public boolean hasWorldWideDrawableIsVisibleSupport() {
        return mDevice != null && mDevice.getConnectIQVersion(mDevice.getWorldwidePartNumber())
                .hasDrawableIsVisibleSupport();
    }

    /** Utility method for checking for complications support. */
    public boolean hasComplicationsSupport() {
        boolean hasComplicationsSupport = true;
        if (mDevice != null) {
            // Requires a device that supports the watch face app type in addition to version
            // support.
            hasComplicationsSupport = mDevice.supportsAppType(AppType.WATCH_FACE)
                    && mDevice.getConnectIQVersion(mPartNumber)
                    .hasComplicationsSupport();
        }

        return hasComplicationsSupport;
    }

    /** Utility method for checking for complications support on the
     * worldwide part number of the device.
     */
    public boolean hasWorldWideComplicationsSupport() {
        // Returns false without a device, whereas hasComplicationsSupport returns true.
        return mDevice != null && mDevice.supportsAppType(AppType.WATCH_FACE)
                && mDevice.getConnectIQVersion(mDevice.getWorldwidePartNumber())
                .hasComplicationsSupport();
    }

    /**
     * Utility method for checking for watchface config support.
     */
    public boolean hasWatchfaceConfigSupport() {
        // Because || short-circuits, no device means supported and the version is never queried.
        return mDevice == null
                || mDevice.getConnectIQVersion(mPartNumber).hasWatchfaceConfigSupport();
    }

    /**
     * Utility method for checking for the worldwide device for watchface config support.
     */
    public boolean hasWorldWideWatchfaceConfigSupport() {
        return mDevice == null || mDevice.getConnectIQVersion(mDevice.getWorldwidePartNumber())
                .hasWatchfaceConfigSupport();
    }

    /**
     * Utility method for checking for native library support.
     */
    public boolean hasNativeLibrarySupport() {
        return mDevice == null
                || mDevice.getConnectIQVersion(mPartNumber).hasNativeLibrarySupport();
    }

    /**
     * Utility method for checking the worldwide device for native library support.
     */
    public boolean hasWorldWideNativeLibrarySupport() {
        return mDevice == null || mDevice.getConnectIQVersion(mDevice.getWorldwidePartNumber())
                .hasNativeLibrarySupport();
    }

    /**
     * Utility method to check for TrueType Fonts support.
     * @return true if TrueType fonts are supported for the current device, false otherwise
     */
    public boolean hasTTFontSupport() throws IllegalArgumentException {
        boolean hasTTFontSupport = true;

        if (mDevice != null) {
            // Both the version and the device's own TrueType capability for this part number must
            // agree.
            hasTTFontSupport = mDevice.getConnectIQVersion(mPartNumber)
                    .hasTTFontSupport()
                    && mDevice.supportsTTFonts(mPartNumber);
        }

        return hasTTFontSupport;
    }

    public boolean validateDrawableSupport(String drawableTag) {
        // Only "text-area" is checked; every other tag passes. mDevice is non-null whenever the
        // error branch runs, because hasTextAreaSupport returns true when there is no device.
        if (drawableTag.equals("text-area")) {
            if (!hasTextAreaSupport()) {
                error("TextArea is not supported by device '" + mDevice.getId() + "'.");
                return false;
            }
        }

        return true;
    }

    public ResourceReferences getReferencedResources() {
        return mResourceReferences;
    }

    public HashMap<String,Integer> getFontResourceHeights() {
        return mFontResourceHeights;
    }

    public void clearErrors() {
        mErrors.clear();
    }

    public void warning(String message) {
        // Tagged with the current device and location, like error(String).
        mWarnings.add(new Warning(mDevice, mFileInfo, message));
    }

    public List<Warning> getWarnings() {
        return mWarnings;
    }

    public void clearWarnings() {
        mWarnings.clear();
    }

    public BuildType getBuildType() {
        return mBuildType;
    }

    /**
     * Convert some draw expressions to constants and
     * also create local variables for dc.getWidth and dc.getHeight if needed,
     * then emit the code.
     *
     * @param rezCode      the monkeyc code to parse
     * @param appScope     the application scope
     * @param writer       the writer to use
     */
    public void optimizeDraw(
            String rezCode,
            ApplicationScope appScope,
            MonkeyCWriter writer) {

        boolean optimized = false;

        // Constant folding is skipped when the screen size is unknown or may change at runtime: no
        // device, orientation changes, a control bar, data fields or glance scope.
        if(mDevice == null ||
            mDevice.supportsOrientationChange() ||
            mDevice.supportsControlBar() ||
            (mAppType != null && mAppType == AppType.DATAFIELD) ||
            appScope.equals(ApplicationScope.GLANCE) ) {
            // settings known only at runtime, or have been compensated for
        } else {
            final Resolution resolution = mDevice.getScreenResolution();

            if (resolution != null) {
                // The usable height subtracts the menu bar. For example, a 240x240 screen with a 0
                // menu bar turns every dc.getWidth() and dc.getHeight() into 240.
                String height = Integer.toString(resolution.getHeight() - mDevice.getMenuBarHeight() );
                String width = Integer.toString(resolution.getWidth());
                rezCode = rezCode.replaceAll("dc.getWidth\\(\\)", width);
                rezCode = rezCode.replaceAll("dc.getHeight\\(\\)", height);
                optimized = true;
            }
            // else fall back to calls to getWidth or getHeight if device settings are missing
        }

        // On the unfolded path, a call used two or more times is moved into a local declared
        // before the code, so it is evaluated once.
        if (!optimized) {

            final Map<String,String> replacements = new HashMap<String,String>();
            // Keys are regex patterns; values are the literal calls to move into locals.
            replacements.put("dc\\.getWidth\\(\\)","dc.getWidth()");
            replacements.put("dc\\.getHeight\\(\\)","dc.getHeight()");

            // HashMap order is unspecified, so when both locals are emitted, their order may vary.
            for (Entry<String,String> replacement : replacements.entrySet()) {

                final Pattern pattern = Pattern.compile(replacement.getKey());
                final Matcher matcher = pattern.matcher(rezCode);

                int count = 0;
                while (matcher.find()) {
                    // Only a second match triggers this; a call used once stays direct. The name
                    // comes from the call, so "dc.getWidth()" becomes
                    // rez_cmp_local_var_dc_getWidth.
                    if (++count == 2) {

                        String variableName = "rez_cmp_local_var_" + replacement.getValue();
                        variableName = variableName.replace(".", "_");
                        variableName = variableName.replaceAll("[\\(\\)]","");
                        writer.emitLine("var " + variableName + " = " + replacement.getValue() + ";");
                        writer.emitNewLine();
                        // replaceAll resets the matcher and rewrites every occurrence, including
                        // the first, so all uses refer to the local. The break ends the scan for
                        // this call.
                        rezCode = matcher.replaceAll(variableName);
                        break;
                    }
                }
            }
        }

        // Emitted after any local declarations, so those declarations come before their uses.
        writer.emit(rezCode);
    }

    public Map<String,String> getAttributes(Element xml) {
        return getAttributes(xml, true);
    }

    public Map<String,String> getAttributes(Element xml, boolean warn) {
        final String elementName = xml.getTagName();
        // getAttribute returns an empty string, not null, when the attribute is absent, so isEmpty
        // covers the no-personality case.
        final String personality = xml.getAttribute("personality");

        Map<String, String> mergeHash = new HashMap<String, String>();

        if (!personality.isEmpty() && mMssManager != null) {

            // Get the node of the personality attribute (needed by MssManager
            // to access the line number and char position of the attribute)
            final Node attrNode = xml.getAttributeNode("personality");
            final Map<String, XmlReader.XmlValue> attrLocations = XmlReader.getXmlValues(attrNode);
            // Style properties from the personality form the base map, and the element's own
            // attributes are layered on top below.
            mergeHash = mMssManager.getStyleProperties(personality, mFileInfo,
                    attrLocations);

            if (warn) {
                // A personality may set id only on state elements and may never set scope. With
                // warn set, both are dropped with a warning; without it, they are kept silently.
                if (mergeHash.containsKey("id") && !elementName.equals("state")) 
                {
                    warning(String.format("Attribute '%s' cannot be defined in a personality and won't be applied to element '%s'.", "id", elementName));
                    mergeHash.remove("id");
                }
                if (mergeHash.containsKey("scope")) {
                    warning(String.format("Attribute '%s' cannot be defined in a personality and won't be applied to element '%s'.", "scope", elementName));
                    mergeHash.remove("scope");
                }
            }
        }

        final NamedNodeMap attributes = xml.getAttributes();

        for (int i = 0; i < attributes.getLength(); i++) {
            Node attr = attributes.item(i);
            final String attrName = attr.getNodeName();

            // With warn set, an attribute given both by the personality and on the element is an
            // error, and the personality value is kept. Without warn, the element value overwrites
            // it.
            if (mergeHash.containsKey(attrName) && warn) {
                error(String.format("Attribute '%s' cannot be defined in the personality and as a resource attribute in '%s'.", attrName, elementName));
            } else {
                mergeHash.put(attrName, attr.getNodeValue());
            }
        }

        return mergeHash;
    }

    public String randomString(int length) {

        final StringBuilder sb = new StringBuilder();
        // Appends the absolute values of random ints until the text is long enough, then truncates
        // it. For example, length 4 after appending 123456789 returns "1234"; length 0 returns "".
        while(sb.toString().length() < length) {
            sb.append(Math.abs(mRandomGenerator.nextInt()));
        }
        return sb.toString().substring(0,length);
    }
}
