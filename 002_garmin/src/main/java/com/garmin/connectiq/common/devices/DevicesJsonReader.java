package com.garmin.connectiq.common.devices;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.compression.ImageCompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//! Extracts devices from a JSON devices file.
public class DevicesJsonReader extends DevicesReader {

    // JSON file names.
    private static final String COMPILER_JSON_FILE = "compiler.json";
    /**
     * This is looked up only beside a compiler.json found by read(File).
     */
    private static final String SIMULATOR_JSON_FILE = "simulator.json";
    /**
     * Appended to the device ID to name the debug XML that sits beside compiler.json.
     */
    private static final String DEVICE_API_DEBUG_XML_SUFFIX = ".api.debug.xml";

    // Pointer to the directory where the JSON files live.
    private File mParentJsonFile;

    // Represents device attributes in the SDK defined by the compiler devices file.
    private enum DeviceCompilerKey {
        DEVICE_ID("deviceId"),
        DISPLAY_NAME("displayName"),
        DEVICE_FAMILY("deviceFamily"),
        WORLD_WIDE_PART_NUMBER("worldWidePartNumber"),
        PART_NUMBERS("partNumbers"),
        ORIENTATION("orientation"),
        BITS_PER_PIXEL("bitsPerPixel"),
        RESOLUTION("resolution"),
        PALETTE("palette"),
        APP_TYPES("appTypes"),
        LAUNCHER_ICON("launcherIcon"),
        COMPLICATION_ICON("complicationIcon"),
        PIXEL_FORMAT("pixelFormat"),
        MENU_BAR("menuBar"),
        ANTI_ALIASED_FONT_SUPPORT("antiAliasedFontSupport"),
        SCREEN_ROTATION_SUPPORT("screenRotationSupport"),
        ALPHA_BLENDING_SUPPORT("alphaBlendingSupport"),
        IMAGE_FORMATS("imageFormats"),
        GPU_SUPPORT("gpuSupport"),
        ENHANCED_GRAPHIC_SUPPORT("enhancedGraphicSupport"),
        EXPORT_SUPPORT("exportSupport"),
        CONTROL_BAR_SUPPORT("controlBarSupport"),
        CODE_PAGE_SIZE("codePageSize"),
        DEVICE_VERSION("deviceVersion"),
        OUTPUT_COLOR_SPACE("outputColorSpace"),
        UNSUPPORTED_DEVICE_KEY(""); // Must always be last.

        /**
         * This is filled in the static block below, which runs after every constant has been
         * constructed.
         */
        private static final Map<String, DeviceCompilerKey> keyMap = new HashMap<String, DeviceCompilerKey>();
        private String mKey;

        /**
         * Never returns null, so switching on the result cannot throw for an unknown key; such
         * keys land in the default branch.
         */
        public static DeviceCompilerKey getFromJson(String key) {
            DeviceCompilerKey deviceKey = keyMap.get(key);
            return deviceKey != null ? deviceKey : UNSUPPORTED_DEVICE_KEY;
        }

        DeviceCompilerKey(String key) {
            this.mKey = key;
        }

        static {
            // Key strings must be unique within the enum, because a duplicate would overwrite the
            // earlier constant in the map.
            for (DeviceCompilerKey key : DeviceCompilerKey.values()) {
                keyMap.put(key.getDeviceKey(), key);
            }
        }

        public String getDeviceKey() {
            return mKey;
        }
    }

    // Represents device attributes in the SDK defined by the simulator devices file.
    private enum DeviceSimulatorKey {
        LAYOUTS("layouts"),
        FONTS("fonts"),
        UNSUPPORTED_DEVICE_KEY(""); // Must always be last.

        private static final Map<String, DeviceSimulatorKey> keyMap = new HashMap<String, DeviceSimulatorKey>();
        private String mKey;

        /**
         * Unknown simulator keys map to UNSUPPORTED_DEVICE_KEY rather than null, keeping the
         * switch null-free.
         */
        public static DeviceSimulatorKey getFromJson(String key) {
            DeviceSimulatorKey deviceKey = keyMap.get(key);
            return deviceKey != null ? deviceKey : UNSUPPORTED_DEVICE_KEY;
        }

        DeviceSimulatorKey(String key) {
            this.mKey = key;
        }

        static {
            for (DeviceSimulatorKey key : DeviceSimulatorKey.values()) {
                keyMap.put(key.getDeviceKey(), key);
            }
        }

        public String getDeviceKey() {
            return mKey;
        }
    }

    // Part numbers related keys.
    private enum PartNumbersKey {
        CONNECT_IQ_VERSION("connectIQVersion"),
        NUMBER("number"),
        FIRMWARE_VERSION("firmwareVersion"),
        LANGUAGES("languages"),
        SUPPORTED_API_ANNOTATIONS("supportedAPIAnnotations"),
        UNSUPPORTED_KEY(""); // Must always be last.

        private static final Map<String, PartNumbersKey> keyMap = new HashMap<String, PartNumbersKey>();
        private String mKey;

        /**
         * Unknown part-number keys map to UNSUPPORTED_KEY rather than null.
         */
        public static PartNumbersKey getFromJson(String key) {
            PartNumbersKey partNumbersKey = keyMap.get(key);
            return partNumbersKey != null ? partNumbersKey : UNSUPPORTED_KEY;
        }

        PartNumbersKey(String key) {
            this.mKey = key;
        }

        static {
            for (PartNumbersKey key : PartNumbersKey.values()) {
                keyMap.put(key.getPartNumbersKey(), key);
            }
        }

        public String getPartNumbersKey() {
            return mKey;
        }
    }

    // Languages related keys.
    private enum LanguagesKey {
        FONT_SET("fontSet"),
        CODE("code"),
        UNSUPPORTED_KEY(""); // Must always be last.

        private static final Map<String, LanguagesKey> keyMap = new HashMap<String, LanguagesKey>();
        private String mKey;

        /**
         * Unknown language keys map to UNSUPPORTED_KEY rather than null.
         */
        public static LanguagesKey getFromJson(String key) {
            LanguagesKey languagesKey = keyMap.get(key);
            return languagesKey != null ? languagesKey : UNSUPPORTED_KEY;
        }

        LanguagesKey(String key) {
            this.mKey = key;
        }

        static {
            for (LanguagesKey key : LanguagesKey.values()) {
                keyMap.put(key.getLanguagesKey(), key);
            }
        }

        public String getLanguagesKey() {
            return mKey;
        }
    }

    // Size related keys.
    private enum SizeKey {
        WIDTH("width"),
        HEIGHT("height"),
        UNSUPPORTED_KEY(""); // Must always be last.

        private static final Map<String, SizeKey> keyMap = new HashMap<String, SizeKey>();
        private String mKey;

        /**
         * Unknown size keys map to UNSUPPORTED_KEY rather than null.
         */
        public static SizeKey getFromJson(String key) {
            SizeKey sizeKey = keyMap.get(key);
            return sizeKey != null ? sizeKey : UNSUPPORTED_KEY;
        }

        SizeKey(String key) {
            this.mKey = key;
        }

        static {
            for (SizeKey key : SizeKey.values()) {
                keyMap.put(key.getSizeKey(), key);
            }
        }

        public String getSizeKey() {
            return mKey;
        }
    }

    // Palette related keys.
    private enum PaletteKey {
        COLORS("colors"),
        IS_RESOURCE_PALETTE("isResourcePalette"),
        UNSUPPORTED_KEY(""); // Must always be last.

        private static final Map<String, PaletteKey> keyMap = new HashMap<String, PaletteKey>();
        private String mKey;

        /**
         * Unknown palette keys map to UNSUPPORTED_KEY rather than null.
         */
        public static PaletteKey getFromJson(String key) {
            PaletteKey paletteKey = keyMap.get(key);
            return paletteKey != null ? paletteKey : UNSUPPORTED_KEY;
        }

        PaletteKey(String key) {
            this.mKey = key;
        }

        static {
            for (PaletteKey key : PaletteKey.values()) {
                keyMap.put(key.getPaletteKey(), key);
            }
        }

        public String getPaletteKey() {
            return mKey;
        }
    }

    // App types related keys.
    private enum AppTypesKey {
        TYPE("type"),
        MEMORY_LIMIT("memoryLimit"),
        PRG_LIMIT("prgLimit"),
        FIT_SESSION_MEMORY("fitSessionMemory"),
        UNSUPPORTED_KEY(""); // Must always be last.

        private static final Map<String, AppTypesKey> keyMap = new HashMap<String, AppTypesKey>();
        private String mKey;

        /**
         * Unknown app type keys map to UNSUPPORTED_KEY rather than null.
         */
        public static AppTypesKey getFromJson(String key) {
            AppTypesKey appTypesKey = keyMap.get(key);
            return appTypesKey != null ? appTypesKey : UNSUPPORTED_KEY;
        }

        AppTypesKey(String key) {
            this.mKey = key;
        }

        static {
            for (AppTypesKey key : AppTypesKey.values()) {
                keyMap.put(key.getAppTypesKey(), key);
            }
        }

        public String getAppTypesKey() {
            return mKey;
        }
    }

    // Menu bar related keys.
    private enum MenuBarKey {
        LANDSCAPE_IMAGE("landscapeImage"),
        PORTRAIT_IMAGE("portraitImage"),
        LOCATION("location"),
        UNSUPPORTED_KEY(""); // Must always be last.

        private static final Map<String, MenuBarKey> keyMap = new HashMap<String, MenuBarKey>();
        private String mKey;

        /**
         * Unknown menu bar keys map to UNSUPPORTED_KEY rather than null.
         */
        public static MenuBarKey getFromJson(String key) {
            MenuBarKey menuBarKey = keyMap.get(key);
            return menuBarKey != null ? menuBarKey : UNSUPPORTED_KEY;
        }

        MenuBarKey(String key) {
            this.mKey = key;
        }

        static {
            for (MenuBarKey key : MenuBarKey.values()) {
                keyMap.put(key.getMenuBarKey(), key);
            }
        }

        public String getMenuBarKey() {
            return mKey;
        }
    }

    // Area related keys.
    private enum AreaKey {
        X("x"),
        Y("y"),
        WIDTH("width"),
        HEIGHT("height"),
        UNSUPPORTED_KEY(""); // Must always be last.

        private static final Map<String, AreaKey> keyMap = new HashMap<String, AreaKey>();
        private String mKey;

        /**
         * Unknown area keys map to UNSUPPORTED_KEY rather than null.
         */
        public static AreaKey getFromJson(String key) {
            AreaKey areaKey = keyMap.get(key);
            return areaKey != null ? areaKey : UNSUPPORTED_KEY;
        }

        AreaKey(String key) {
            this.mKey = key;
        }

        static {
            for (AreaKey key : AreaKey.values()) {
                keyMap.put(key.getAreaKey(), key);
            }
        }

        public String getAreaKey() {
            return mKey;
        }
    }

    // Layouts-related keys.
    private enum LayoutsKey {
        ACTION_MENU("actionMenu"),
        MENU_2("menu2"),
        UNSUPPORTED_KEY(""); // Must always be last.

        private static final Map<String, LayoutsKey> keyMap = new HashMap<String, LayoutsKey>();
        private String mKey;

        /**
         * Unknown layout keys map to UNSUPPORTED_KEY rather than null.
         */
        public static LayoutsKey getFromJson(String key) {
            LayoutsKey layoutsKey = keyMap.get(key);
            return layoutsKey != null ? layoutsKey : UNSUPPORTED_KEY;
        }

        LayoutsKey(String key) {
            this.mKey = key;
        }

        static {
            for (LayoutsKey key : LayoutsKey.values()) {
                keyMap.put(key.getLayoutsKey(), key);
            }
        }

        public String getLayoutsKey() {
            return mKey;
        }
    }

    // Fonts-related keys.
    private enum FontsKey {
        FONT_SET("fontSet"),
        FONTS("fonts"),
        UNSUPPORTED_KEY(""); // Must always be last.

        private static final Map<String, FontsKey> keyMap = new HashMap<String, FontsKey>();
        private String mKey;

        /**
         * Unknown font keys map to UNSUPPORTED_KEY rather than null.
         */
        public static FontsKey getFromJson(String key) {
            FontsKey fontsKey = keyMap.get(key);
            return fontsKey != null ? fontsKey : UNSUPPORTED_KEY;
        }

        FontsKey(String key) {
            this.mKey = key;
        }

        static {
            for (FontsKey key : FontsKey.values()) {
                keyMap.put(key.getFontsKey(), key);
            }
        }

        public String getFontsKey() {
            return mKey;
        }
    }

    // Fonts-fonts-related keys.
    private enum FontsFontsKey {
        FILENAME("filename"),
        NAME("name"),
        TYPE("type"),
        UNSUPPORTED_KEY(""); // Must always be last.

        private static final Map<String, FontsFontsKey> keyMap = new HashMap<String, FontsFontsKey>();
        private String mKey;

        /**
         * Unknown per-font keys map to UNSUPPORTED_KEY rather than null.
         */
        public static FontsFontsKey getFromJson(String key) {
            FontsFontsKey fontsFontsKey = keyMap.get(key);
            return fontsFontsKey != null ? fontsFontsKey : UNSUPPORTED_KEY;
        }

        FontsFontsKey(String key) {
            this.mKey = key;
        }

        static {
            for (FontsFontsKey key : FontsFontsKey.values()) {
                keyMap.put(key.getFontsFontsKey(), key);
            }
        }

        public String getFontsFontsKey() {
            return mKey;
        }
    }

    // Class to hold information from the layouts.
    private static class LayoutInfo {
        // Whether or not the device supports the action menu.
        private boolean mSupportsActionMenu = false;
        // Whether or not the device supports the second-tier menu divider.
        private boolean mSupportsMenu2Divider = false;

        public LayoutInfo() {}

        /**
         * These setters are one-way: the flags start false and can be set but never cleared.
         */
        public void setSupportsActionMenu() {
            mSupportsActionMenu = true;
        }

        public void setSupportsMenu2Divider() {
            mSupportsMenu2Divider = true;
        }

        public boolean supportsActionMenu() {
            return mSupportsActionMenu;
        }

        public boolean supportsMenu2Divider() {
            return mSupportsMenu2Divider;
        }
    }

    //! Reads the top level JSON devices file, looking for devices from there, as well as sub-JSON
    //! devices files.
    //! @param jsonDevicesFolder The JSON devices folder.
    public void read(File jsonDevicesFolder) throws DeviceException, IOException {
        // Check to see if the directory exists first. Because we are recursing through the file
        // structure, we check to see if it points to a directory directly.
        if (jsonDevicesFolder.exists()) {
            // For each file in the directory:
            for (File f : jsonDevicesFolder.listFiles()) {
                // If this is a directory, read its files.
                if (f.isDirectory()) {
                    // The recursive call shares mParentJsonFile with this one. Because it is reset
                    // after each entry, the nesting depth does not matter.
                    read(f);
                }
                // Otherwise, we're looking for the compiler JSON file. This is the
                // nameplate device definition. When we find this, set the parent to the
                // directory this is in.
                else if (f.getName().equals(COMPILER_JSON_FILE)) {
                    // Set the parent JSON file to the directory we are in.
                    mParentJsonFile = f.getAbsoluteFile().getParentFile();
                    // Parse the JSON data.
                    try (InputStream stream = new FileInputStream(f)) {
                        read(stream);
                    }
                }
                // We're finished with this directory, so reset the parent location to null.
                mParentJsonFile = null;
            }
        }
    }

    //! Reads the JSON from the input stream.
    //! @param deviceJson A JSON InputStream.
    @Override
    public void read(InputStream deviceJson) throws DeviceException, IOException {

        // Get source JSON objects.
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode compilerJsonNode = objectMapper.readTree(deviceJson);
        ObjectNode compilerJsonObject = null;
        // A root that is not a JSON object, such as an array or a scalar, is ignored: no device is
        // added and no exception is raised.
        if (compilerJsonNode.isObject()) {
            compilerJsonObject = (ObjectNode)compilerJsonNode;
        }
        JsonNode simulatorJsonNode = null;
        ObjectNode simulatorJsonObject = null;
        // This is only set during read(File), so a stream passed in directly gets no simulator
        // data and no debug XML entry.
        if (mParentJsonFile != null) {
            File file = new File(mParentJsonFile, SIMULATOR_JSON_FILE);
            if (file.exists()) {
                try (InputStream stream = new FileInputStream(file)) {
                    simulatorJsonNode = objectMapper.readTree(stream);
                    if (simulatorJsonNode.isObject()) {
                        simulatorJsonObject = (ObjectNode)simulatorJsonNode;
                    }
                }
            }
        }
        // The caller's stream is closed here. In read(File) it is closed again by
        // try-with-resources, and a second close of a FileInputStream has no effect.
        deviceJson.close();
        if (compilerJsonObject != null) {
            Device device = loadDeviceFromElement(compilerJsonObject, simulatorJsonObject, true);
            String deviceId = device.getId();
            // A later file with the same deviceId replaces the earlier device here. The earlier
            // device stays added to its family, since loadDeviceFromElement already registered it.
            mDeviceMap.put(deviceId, device);
            if (mParentJsonFile != null) {
                // For example, deviceId "dev1" looks for "dev1.api.debug.xml" in the same
                // directory as compiler.json.
                File deviceDebugXmlFile = new File(mParentJsonFile, deviceId + DEVICE_API_DEBUG_XML_SUFFIX);
                if (deviceDebugXmlFile.exists()) {
                    mDeviceDebugXmlFileMap.put(deviceId, deviceDebugXmlFile);
                }
            }
        }
    }

    /**
     * Reads one compiler JSON with no simulator data and no world-wide part number check. The
     * action menu, menu2 divider and TT fonts stay at their defaults, but the device is still
     * added to its family. The stream is closed here.
     */
    public void readSingleDevice(InputStream deviceJson) throws DeviceException, IOException {
        // Get source JSON object from the device file.
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode compilerJsonNode = objectMapper.readTree(deviceJson);
        ObjectNode compilerJsonObject = null;
        if (compilerJsonNode.isObject()) {
            compilerJsonObject = (ObjectNode)compilerJsonNode;
        }
        deviceJson.close();
        if (compilerJsonObject != null) {
            Device device = loadDeviceFromElement(compilerJsonObject,
                                                  null,
                                                  false);
            mDeviceMap.put(device.getId(), device);
        }

    }

    //! Loads the compiler and simulator devices from the JSON object and builds the resulting
    //! device.
    //! @param deviceCompilerObject The compiler JSON object representing the device.
    //! @param deviceSimulatorObject The simulator JSON object representing the device.
    //! @param verifyWorldWidePartNumber Whether or not to verify that the world wide part number
    //! is in the part numbers list.
    private Device loadDeviceFromElement(ObjectNode deviceCompilerObject,
                                         ObjectNode deviceSimulatorObject,
                                         boolean verifyWorldWidePartNumber) throws DeviceException {
        // Defaults for absent keys: anti-aliased fonts and export are true, pixel format is
        // DEFAULT, the ints are 0, and everything else is false or null. Unrecognised keys fall to
        // the default branch and are ignored.
        String deviceId = null;
        String displayName = null;
        String deviceFamilyId = null;
        String wwPartNumber = null;
        HashMap<String, Device.PartNumberContext> partNumbers = null;
        Device.Orientation orientation = null;
        Integer bpp = null;
        Device.Resolution resolution = null;
        List<Device.Color> palette = null;
        List<Device.AppTypeContext> supportedAppTypeContexts = null;
        Device.Icon launcherIcon = null;
        Device.Icon complicationIcon = null;
        Device.PixelFormat pixelFormat = Device.PixelFormat.DEFAULT;
        Device.OutputColorSpace outputColorSpace = null;
        int menuBarHeight = 0;
        int codePageSize = 0;
        String deviceVersion = null;
        boolean supportsAntiAliasedFonts = true;
        boolean supportsScreenRotation = false;
        Boolean supportsAlphaBlending = null;  // If null, default based on bpp.
        List<ImageCompressor.Format> supportedImageFormats = null;
        boolean hasGPU = false;
        boolean supportsExport = true;
        boolean supportsControlBar = false;
        boolean supportsActionMenu = false;
        boolean supportsMenu2Divider = false;
        Map<String, List<String>> supportedTTFonts = null;

        // Iterate through JSON object node compiler elements and pull out the values associated
        // with our keys.
        for (Iterator<Map.Entry<String, JsonNode>> fields = deviceCompilerObject.fields();
             fields.hasNext();) {

            Map.Entry<String, JsonNode> entry = fields.next();
            JsonNode value = entry.getValue();
            // Get the attributes that we care about.
            DeviceCompilerKey deviceKey = DeviceCompilerKey.getFromJson(entry.getKey());
            switch (deviceKey) {
                case DEVICE_ID:
                    deviceId = value.asText();
                    break;
                case DISPLAY_NAME:
                    displayName = value.asText();
                    break;
                case DEVICE_FAMILY:
                    deviceFamilyId = value.asText();
                    break;
                case WORLD_WIDE_PART_NUMBER:
                    wwPartNumber = value.asText();
                    break;
                case PART_NUMBERS:
                    partNumbers = parsePartNumbers(value);
                    break;
                case ORIENTATION:
                    orientation = Device.Orientation.valueOf(value.asInt());
                    break;
                case BITS_PER_PIXEL:
                    // asInt yields 0 for a value that is not numeric, so a malformed bitsPerPixel
                    // reads as 0 rather than failing.
                    bpp = value.asInt();
                    break;
                case RESOLUTION:
                    resolution = parseResolution(value);
                    break;
                case PALETTE:
                    palette = parsePalette(value);
                    break;
                case APP_TYPES:
                    supportedAppTypeContexts = parseSupportedAppTypeContexts(value);
                    break;
                case LAUNCHER_ICON:
                    {
                        // The value must be a JSON object, because parseResolution returns null
                        // otherwise and getWidth would then throw.
                        Device.Resolution launcherResolution = parseResolution(value);
                        launcherIcon = new Device.Icon(launcherResolution.getWidth(),
                                                       launcherResolution.getHeight());
                    }
                    break;
                case COMPLICATION_ICON:
                    {
                        // The same rule applies as for the launcher icon: a non-object value makes
                        // getWidth throw.
                        Device.Resolution complicationResolution = parseResolution(value);
                        complicationIcon = new Device.Icon(complicationResolution.getWidth(),
                                                           complicationResolution.getHeight());
                    }
                    break;
                case PIXEL_FORMAT:
                    pixelFormat = Device.PixelFormat.fromString(value.asText());
                    break;
                case OUTPUT_COLOR_SPACE:
                    outputColorSpace = Device.OutputColorSpace.fromString(value.asText());
                    break;
                case MENU_BAR:
                    menuBarHeight = parseMenuBarHeight(value);
                    break;
                case ANTI_ALIASED_FONT_SUPPORT:
                    supportsAntiAliasedFonts = value.asBoolean();
                    break;
                case SCREEN_ROTATION_SUPPORT:
                    supportsScreenRotation = value.asBoolean();
                    break;
                case ALPHA_BLENDING_SUPPORT:
                    supportsAlphaBlending = value.asBoolean();
                    break;
                case IMAGE_FORMATS:
                    supportedImageFormats = parseImageFormats(value);
                    break;
                // If both keys appear, the one later in the object wins, because fields() iterates
                // in document order.
                case GPU_SUPPORT:
                    // Fall through, both keys set GPU support.
                case ENHANCED_GRAPHIC_SUPPORT:
                    hasGPU = value.asBoolean();
                    break;
                case EXPORT_SUPPORT:
                    supportsExport = value.asBoolean();
                    break;
                case CONTROL_BAR_SUPPORT:
                    supportsControlBar = value.asBoolean();
                    break;
                case CODE_PAGE_SIZE:
                    codePageSize = value.asInt();
                    break;
                case DEVICE_VERSION:
                    deviceVersion = value.asText();
                    break;
                default:
                    break;
            }
        }
        // if there is a simulator object, also pull from here.
        if (deviceSimulatorObject != null) {
            // iterate through JSON object node simulator elements and pull out the values
            // associated with our keys.
            for (Iterator<Map.Entry<String, JsonNode>> fields = deviceSimulatorObject.fields();
                fields.hasNext();) {
                Map.Entry<String, JsonNode> entry = fields.next();
                JsonNode value = entry.getValue();
                // Get the attributes that we care about.
                DeviceSimulatorKey deviceKey = DeviceSimulatorKey.getFromJson(entry.getKey());
                switch (deviceKey) {
                    case LAYOUTS:
                        LayoutInfo layoutInfo = parseLayouts(value);
                        // Layout flags come only from the simulator file, so they stay false when
                        // it is missing.
                        supportsActionMenu = layoutInfo.supportsActionMenu();
                        supportsMenu2Divider = layoutInfo.supportsMenu2Divider();
                        break;
                    case FONTS:
                        supportedTTFonts = parseTTFonts(value);
                        break;
                    default:
                        break;
                }
            }
        }
        // Fill in any attributes that need to be derived.
        if (supportsAlphaBlending == null) {
            // bpp is unboxed here, so a device that omits alphaBlendingSupport must give
            // bitsPerPixel or this throws NullPointerException. Blending defaults to true from 16
            // bits up: 8 gives false and 16 gives true.
            supportsAlphaBlending = (bpp.intValue() >= 16);
        }
        // An explicit alphaBlendingSupport of false short-circuits before bpp is read, so
        // bitsPerPixel may then be absent and null reaches the builder. An explicit true with,
        // say, 8 bits is rejected.
        if (supportsAlphaBlending && bpp.intValue() < 16) {
            throw new DeviceException("Invalid bits per pixel for a device that supports alpha blending");
        }
        // If we're supposed to verify the ww part number make sure it is in the list.
        if (verifyWorldWidePartNumber && !partNumbers.containsKey(wwPartNumber)) {
            throw new DeviceException("Invalid world wide part number \"" + wwPartNumber +
                                            "\" for device '" + deviceId + "'.");
        }
        // Add in the fonts for all the part numbers.
        for (Map.Entry<String, Device.PartNumberContext> pn : partNumbers.entrySet()) {
            pn.getValue().addTTFonts(supportedTTFonts);
        }
        // Build the resulting device.
        Device device = new Device.Builder(deviceId, displayName)
                .setPartNumbers(partNumbers)
                .setOrientation(orientation)
                .setBitsPerPixel(bpp)
                .setPixelFormat(pixelFormat)
                .setPalette(palette)
                .setLauncherIcon(launcherIcon)
                .setComplicationIcon(complicationIcon)
                .setSupportedAppTypeContexts(supportedAppTypeContexts)
                .setDeviceFamilyId(deviceFamilyId)
                .setScreenResolution(resolution)
                .setWorldwidePartNumber(wwPartNumber)
                .setSupportsOrientationChange(supportsScreenRotation)
                .setMenuBarHeight(menuBarHeight)
                .setSupportsAntiAliasedFonts(supportsAntiAliasedFonts)
                .setSupportsAlphaBlending(supportsAlphaBlending)
                .setImageFormats(supportedImageFormats)
                .setSupportsGPU(hasGPU)
                .setSupportsExport(supportsExport)
                .setSupportsControlBar(supportsControlBar)
                .setSupportsActionMenu(supportsActionMenu)
                .setCodePageSize(codePageSize)
                .setSupportsMenu2Divider(supportsMenu2Divider)
                .setDeviceVersion(deviceVersion)
                .setOutputColorSpace(outputColorSpace)
                .build();
        // First, check and see if we already have a family map for this. If not, create one and
        // associate it with the family ID, creating an entry for the parent family and a new
        // entry under that map for the sub-family if there is one.
        // If the family ID is not in the device map we need to make it.
        if (!mFamilyIdToDeviceFamilyMap.containsKey(deviceFamilyId)) {
            // Look for a parent device family. Note that parent device family may be the same as
            // this family if there are no sub-families. If the parent doesn't exist, we'll be
            // making a device family map for this family ID. If it does exist, we already have a
            // device family map that we will be adding the new sub-family to.
            String deviceFamilyParentId = deviceFamilyId.split("-")[0];
            DeviceFamily deviceFamilyParentMap = null;
            if (mFamilyIdToDeviceFamilyMap.containsKey(deviceFamilyParentId)) {
                deviceFamilyParentMap = mFamilyIdToDeviceFamilyMap.get(deviceFamilyParentId);
            }
            // If the parent family device map doesn't exist, make one and initialize the children
            // list. Otherwise, get the existing children.
            else {
                deviceFamilyParentMap = new DeviceFamily(deviceFamilyParentId);
                deviceFamilyParentMap.setChildren(new ArrayList<DeviceFamily>());
                mFamilyIdToDeviceFamilyMap.put(deviceFamilyParentId, deviceFamilyParentMap);
            }
            // Make a list exactly like the current list. Create a new device family map using
            // the device family ID and put that id/map pair in the actual device family map.
            List<DeviceFamily> childFamilies = new ArrayList<>(deviceFamilyParentMap.getChildren());
            DeviceFamily deviceFamilyChildMap = new DeviceFamily(deviceFamilyId, deviceFamilyParentMap);
            // Add the new child map to the new list.
            childFamilies.add(deviceFamilyChildMap);
            // Set the new list to the existing parent list.
            deviceFamilyParentMap.setChildren(childFamilies);
            // Stash the new family member under its family ID.
            mFamilyIdToDeviceFamilyMap.put(deviceFamilyChildMap.getFamilyId(), deviceFamilyChildMap);
        }
        // At this point it doesn't matter whether the family device map is new or not, it exists.
        // Add the device to this family device map.
        DeviceFamily deviceFamilyMap = mFamilyIdToDeviceFamilyMap.get(deviceFamilyId);
        deviceFamilyMap.addDevice(device);
        // Return the device we created.
        return device;
    }

    //! Builds a list of supported image format types from the JSON node.
    //! @param JsonNode A JSON node object taken from the source JSON devices tree.
    //!
    //! @return A List of supported image format types or null if the node is not an array.
    private List<ImageCompressor.Format> parseImageFormats(JsonNode node) {
        // It should be an array node.
        if (node.isArray()) {
            // Returns null, not an empty list, for a non-array, so an absent key and a malformed
            // one both reach the builder as null. An empty array gives an empty list.
            ArrayNode imageFormatsArray = (ArrayNode)node;
            // Get each image format.
            List<ImageCompressor.Format> supportedImageFormats = new ArrayList<>();
            for (JsonNode f : imageFormatsArray) {
                supportedImageFormats.add(ImageCompressor.Format.parse(f.asText()));
            }
            return supportedImageFormats;
        }
        return null;
    }

    //! Builds a map of part number objects from the JSON node.
    //! @param JsonNode A JSON node object taken from the source JSON devices tree.
    //!
    //! @return A map of part number strings and context objects.
    private HashMap<String, Device.PartNumberContext> parsePartNumbers(JsonNode node)
        throws DeviceException {

        // The map is empty when the node is not an array, and array elements that are not objects
        // are skipped.
        HashMap<String, Device.PartNumberContext> mPartNumbers = new HashMap<>();

        // It should be an array node.
        if (node.isArray()) {
            ArrayNode partNumbersArray = (ArrayNode)node;
            // For each part number object in the array...
            for (JsonNode p : partNumbersArray) {
                // ... if it is an object.
                if (p.isObject()) {
                    // Cast to object node and get the elements associated with...
                    ObjectNode partNumbersObject = (ObjectNode)p;
                    // Our inner-scope local variables.
                    ConnectIQVersion ciqVersion = null;
                    // An entry without "number" is stored under a null key, and HashMap keeps only
                    // one such key, so later ones replace earlier ones. Repeated numbers likewise
                    // keep the last entry.
                    String partNumber = null;
                    Short minFirmware = null;
                    // These are fresh for each part number, so languages and font sets do not
                    // carry over between entries.
                    List<String> languages = new ArrayList<>();
                    Set<String> fontSet = new HashSet<>();
                    Set<String> supportedAPIAnnotations = null;

                    // ... our keys.
                    for (Iterator<Map.Entry<String, JsonNode>> fields = partNumbersObject.fields();
                         fields.hasNext();) {

                        Map.Entry<String, JsonNode> entry = fields.next();
                        JsonNode value = entry.getValue();
                        // Determine which are the keys we care about.
                        PartNumbersKey partNumbersKey = PartNumbersKey.getFromJson(entry.getKey());
                        switch (partNumbersKey) {
                            case CONNECT_IQ_VERSION:
                                ciqVersion = new ConnectIQVersion(value.asText());
                                break;
                            case NUMBER:
                                partNumber = value.asText();
                                break;
                            case FIRMWARE_VERSION:
                                // The int is cut to 16 bits: 70000 becomes 4464 and 40000 becomes
                                // -25536. Values from -32768 to 32767 pass unchanged. An absent
                                // key leaves null.
                                minFirmware = Integer.valueOf(value.asInt()).shortValue();
                                break;
                            case LANGUAGES:
                                // Languages are represented in an array of objects.
                                parseLanguages(value, languages, fontSet);
                                break;
                            case SUPPORTED_API_ANNOTATIONS:
                                supportedAPIAnnotations = parseSupportedAPIAnnotations(value);
                                break;
                            default:
                                break;
                        }
                    }
                    mPartNumbers.put(partNumber,
                        new Device.PartNumberContext(partNumber,
                                                     languages,
                                                     fontSet,
                                                     minFirmware,
                                                     ciqVersion,
                                                     supportedAPIAnnotations));
                }

            }
        }

        return mPartNumbers;
    }

    //! Collects languages and font sets.
    //! @param JsonNode A JSON node object taken from the source JSON devices tree.
    //! @param languages A List that will get populated with language strings.
    //! @param fontSet A Set that will get populated with font set strings.
    private void parseLanguages(JsonNode node, List<String> languages, Set<String> fontSet) {
        // It should be an array node.
        if (node.isArray()) {
            ArrayNode languagesArray = (ArrayNode)node;
            // For each language object in the array...
            for (JsonNode l : languagesArray) {
                // ...if it is an object.
                if (l.isObject()) {
                    // Cast to an object node and get the elements associated with...
                    ObjectNode languagesObject = (ObjectNode)l;
                    // Our keys.
                    for (Iterator<Map.Entry<String, JsonNode>> fields = languagesObject.fields();
                         fields.hasNext();) {

                        Map.Entry<String, JsonNode> entry = fields.next();
                        JsonNode value = entry.getValue();
                        // Determine which are the keys we care about.
                        LanguagesKey partNumbersKey = LanguagesKey.getFromJson(entry.getKey());
                        switch (partNumbersKey) {
                            case CODE:
                                // Code and font set are collected independently, so an entry
                                // without a code still adds its font set. languages keeps
                                // duplicates, while fontSet drops them.
                                languages.add(value.asText());
                                break;
                            case FONT_SET:
                                fontSet.add(value.asText());
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // Add any missing languages into the master all languages set.
        mAllSupportedLanguages.addAll(languages);
    }

    //! Builds a resolution from the JSON node.
    //! @param JsonNode A JSON node object taken from the source JSON devices tree.
    //!
    //! @return A resolution object.
    private Device.Resolution parseResolution(JsonNode node) {
        // It should be an object node.
        if (node.isObject()) {
            // Cast to an object node and get the elements associated with...
            ObjectNode resolutionObject = (ObjectNode)node;
            // Our keys.
            Integer width = null;
            Integer height = null;
            for (Iterator<Map.Entry<String, JsonNode>> fields = resolutionObject.fields();
                 fields.hasNext();) {

                Map.Entry<String, JsonNode> entry = fields.next();
                JsonNode value = entry.getValue();
                // Determine which are the keys we care about.
                SizeKey sizeKey = SizeKey.getFromJson(entry.getKey());
                switch (sizeKey) {
                    case WIDTH:
                        // The value goes through text, so both 240 and "240" parse. A non-numeric
                        // value throws NumberFormatException, not DeviceException.
                        width = Integer.parseInt(value.asText());
                        break;
                    case HEIGHT:
                        height = Integer.parseInt(value.asText());
                        break;
                    default:
                        break;
                }
            }
            // A missing width or height is passed on as null.
            return new Device.Resolution(width, height);
        }
        // Could not create.
        return null;
    }

    //! Builds a color map from the JSON node.
    //! @param JsonNode A JSON node object taken from the source JSON devices tree.
    //!
    //! @return A List of Device.Color objects representing the device palette.
    private List<Device.Color> parsePalette(JsonNode node) throws DeviceException {
        // Build our resultant list from a set to strip out duplicates.
        LinkedHashSet<Device.Color> colors = new LinkedHashSet<>();
        // A non-object node yields an empty list, not null. isResourcePalette is recognised but
        // not used.
        if (node.isObject()) {
            // Cast to an object node and get the elements associated with...
            ObjectNode paletteObject = (ObjectNode)node;
            // Our map keys...
            for (Iterator<Map.Entry<String, JsonNode>> fields = paletteObject.fields();
                 fields.hasNext();) {

                Map.Entry<String, JsonNode> entry = fields.next();
                JsonNode value = entry.getValue();
                // Determine which are the keys we care about.
                PaletteKey paletteKey = PaletteKey.getFromJson(entry.getKey());
                switch (paletteKey) {
                    case COLORS:
                        // The colors are represented in an array of strings.
                        if (value.isArray()) {
                            ArrayNode colorsArray = (ArrayNode)value;
                            for (JsonNode c : colorsArray) {
                                String colorStr = c.asText();
                                // This is an exact, case-sensitive match, stored as colour value
                                // 0.
                                if (colorStr.equals("TRANSPARENT")) {
                                    colors.add(new Device.Color(0));
                                } else {
                                    // Check that this isn't a value with alpha since we
                                    // explicitly don't support that.
                                    if (colorStr.length() == 8) {
                                        throw new DeviceException("Alpha values in color palettes not supported.");
                                    }
                                    // The set keeps first-seen order and drops repeats as judged
                                    // by Device.Color equality.
                                    colors.add(new Device.Color(colorStr));
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return new ArrayList<>(colors);
    }

    //! Builds a list of supported app types from the JSON node.
    //! @param node A JSON node object taken from the source JSON devices tree.
    //!
    //! @return A List of supported app type contexts, empty if the node is not an array.
    private List<Device.AppTypeContext> parseSupportedAppTypeContexts(JsonNode node) throws DeviceException {
        List<Device.AppTypeContext> supportedAppTypes = new ArrayList<>();
        // It should be an array node.
        if (node.isArray()) {
            ArrayNode appTypesArray = (ArrayNode)node;
            // For each app type object in the array...
            for (JsonNode a : appTypesArray) {
                // ... if it is an object.
                if (a.isObject()) {
                    // Cast to object node and get the elements associated with...
                    ObjectNode appTypesObject = (ObjectNode)a;
                    // Our inner-scope local variables.
                    AppTypeManager.AppType appType = null;
                    // memoryLimit stays null when absent. fitSessionMemory is recognised but never
                    // stored.
                    Integer memoryLimit = null;
                    Integer prgLimit = -1;

                    // ... our keys.
                    for (Iterator<Map.Entry<String, JsonNode>> fields = appTypesObject.fields();
                         fields.hasNext();) {

                        Map.Entry<String, JsonNode> entry = fields.next();
                        JsonNode value = entry.getValue();
                        // Determine which are the keys we care about.
                        AppTypesKey appTypesKey = AppTypesKey.getFromJson(entry.getKey());
                        switch (appTypesKey) {
                            case TYPE:
                                try {
                                    appType = AppTypeManager.AppType.getAppTypeFromJson(value.asText());
                                } catch (AppTypeManager.AppTypeException ex) {
                                    // Only the message carries over; the original exception is not
                                    // attached as the cause.
                                    throw new DeviceException(ex.getMessage());
                                }
                                break;
                            case MEMORY_LIMIT:
                                memoryLimit = value.asInt();
                                break;
                            case PRG_LIMIT:
                                // Without this key the limit stays at -1.
                                prgLimit = value.asInt();
                                break;
                            default:
                                break;
                        }
                    }
                    // An entry without a type still produces a context with a null app type.
                    Device.AppTypeContext appTypeCtx = new Device.AppTypeContext(appType, memoryLimit, prgLimit);
                    supportedAppTypes.add(appTypeCtx);
                }

            }
        }
        return supportedAppTypes;
    }

    //! Parses menu bar height.
    //! @param JsonNode A JSON node object taken from the source JSON devices tree.
    //!
    //! @return The menu bar height, or 0 if none was found.
    private int parseMenuBarHeight(JsonNode node) {
        // Only location.height is read, and the images are ignored. The result is 0 when menuBar
        // is not an object or has no height.
        Integer menuBarHeight = 0;
        // It should be an object node.
        if (node.isObject()) {
            ObjectNode menuBarObject = (ObjectNode)node;
            // For each item in the object.
            for (Iterator<Map.Entry<String, JsonNode>> fields = menuBarObject.fields();
                 fields.hasNext();) {

                Map.Entry<String, JsonNode> entry = fields.next();
                JsonNode value = entry.getValue();
                // Determine which are the keys we care about.
                MenuBarKey menuBarKey = MenuBarKey.getFromJson(entry.getKey());
                switch (menuBarKey) {
                    case LOCATION:
                        // The location is in an object.
                        if (value.isObject()) {
                            ObjectNode locationObject = (ObjectNode)value;
                            // The height will be in a key named "height".
                            for (Iterator<Map.Entry<String, JsonNode>> fields2 = locationObject.fields();
                                 fields2.hasNext();) {

                                Map.Entry<String, JsonNode> entry2 = fields2.next();
                                JsonNode value2 = entry2.getValue();
                                // Determine which are the keys we care about.
                                AreaKey areaKey = AreaKey.getFromJson(entry2.getKey());
                                switch (areaKey) {
                                    case HEIGHT:
                                        // asInt gives 0 for a non-numeric height.
                                        menuBarHeight = value2.asInt();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return menuBarHeight;
    }

    //! Parses layouts. In particular we care about whether or not the device supports action menus
    //! and second-tier menu form factors. This means the form factor must exist in the layout and
    //! must have information about the divider.
    //! @param JsonNode A JSON node object taken from the simulator JSON tree.
    //!
    //! @return A LayoutInfo object.
    private LayoutInfo parseLayouts(JsonNode node) {
        // Flags only ever go from false to true, so one matching layout in the array is enough and
        // a later one cannot clear it.
        LayoutInfo result = new LayoutInfo();
        // It should be an array node.
        if (node.isArray()) {
            ArrayNode layoutsArray = (ArrayNode)node;
            // For each layout object in the array...
            for (JsonNode a : layoutsArray) {
                // ... if it is an object.
                if (a.isObject()) {
                    // Cast to object node and get the elements associated with...
                    ObjectNode layoutsObject = (ObjectNode)a;

                    // ... our keys.
                    for (Iterator<Map.Entry<String, JsonNode>> fields = layoutsObject.fields();
                         fields.hasNext();) {

                        Map.Entry<String, JsonNode> entry = fields.next();
                        // Determine which are the keys we care about.
                        LayoutsKey layoutsKey = LayoutsKey.getFromJson(entry.getKey());
                        switch (layoutsKey) {
                            case ACTION_MENU:
                                // Note that the action menu might not have the divider attribute, so
                                // the action menu just has to exist here.
                                result.setSupportsActionMenu();
                                // Fall through. Divider logic is the same as for menu2.
                            case MENU_2:
                                // This is more complicated. The devices file has to explicitly have
                                // an item/xOffsetIconDivider to collect this information.
                                {
                                    // get returns null when the value is not an object or lacks
                                    // "items", so a differently shaped layout leaves the divider
                                    // flag unset. Only the presence of xOffsetIconDivider is
                                    // tested; its value is never read.
                                    JsonNode items = entry.getValue().get("items");
                                    if (items != null) {
                                        JsonNode item = items.get("item");
                                        if (item != null) {
                                            if (item.has("xOffsetIconDivider")) {
                                                result.setSupportsMenu2Divider();
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

            }
        }
        return result;
    }

    //! Parses TTF Fonts. Builds a map of the font set to a list of supported TTF fonts.
    //! @param node A JSON node object taken from the simulator JSON tree.
    //! @return A map of font set strings to a list of TTF fonts.
    private Map<String, List<String>> parseTTFonts(JsonNode node) {
        // Returns an empty map, not null, for a non-array node.
        Map<String, List<String>> ttfonts = new HashMap<>();
        // It should be an array node.
        if (node.isArray()) {
            ArrayNode fontsArray = (ArrayNode)node;
            // For each item in the array...
            for (JsonNode f : fontsArray) {
                // ... if it is an object.
                if (f.isObject()) {
                    // Cast to object node and get the elements associated with...
                    ObjectNode fontsObject = (ObjectNode)f;
                    // Font set key.
                    String fontSet = null;
                    // List of fonts for this font set.
                    List<String> fonts = new ArrayList<>();
                    // ... our keys.
                    for (Iterator<Map.Entry<String, JsonNode>> fields = fontsObject.fields();
                         fields.hasNext();) {

                        Map.Entry<String, JsonNode> entry = fields.next();
                        JsonNode value = entry.getValue();
                        // Determine which are the keys we care about.
                        FontsKey fontsKey = FontsKey.getFromJson(entry.getKey());
                        switch (fontsKey) {
                            case FONT_SET:
                                fontSet = value.asText();
                                break;
                            case FONTS:
                                // This is an array of JSON objects representing a font.
                                if (value.isArray()) {
                                    for (JsonNode font : (ArrayNode)value) {
                                        // Collect the font name from the font-specific map.
                                        if (font.isObject()) {
                                            ObjectNode fontObject = (ObjectNode)font;
                                            String name = null;
                                            String type = null;
                                            for (Iterator<Map.Entry<String, JsonNode>> fields2 = fontObject.fields();
                                                 fields2.hasNext();) {

                                                Map.Entry<String, JsonNode> entry2 = fields2.next();
                                                JsonNode value2 = entry2.getValue();
                                                FontsFontsKey fontsFontsKey = FontsFontsKey.getFromJson(entry2.getKey());
                                                switch (fontsFontsKey) {
                                                    case NAME:
                                                        name = value2.asText();
                                                        break;
                                                    case TYPE:
                                                        type = value2.asText();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            // If the name is valid and the type is "system_ttf",
                                            // then add the name to the list.
                                            if ((name != null) && ! name.isEmpty()
                                                && (type != null) && ! type.isEmpty()
                                                && type.equals("system_ttf")) {
                                                fonts.add(name);
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // If we have a valid font set and a list of fonts, stash the result.
                    if ((fontSet != null) && !fontSet.isEmpty()) {
                        if (!fonts.isEmpty()) {
                            ttfonts.put(fontSet, fonts);
                        }
                    }
                }

            }
        }
        return ttfonts;
    }

    /**
     * Returns null for a non-array but an empty set for an empty array. Repeated annotations
     * collapse to one, and elements are read as text.
     */
    private Set<String> parseSupportedAPIAnnotations(JsonNode node) {
        if (node.isArray()) {
            ArrayNode annotationsArray = (ArrayNode)node;
            Set<String> annotations = new HashSet<>();
            for (JsonNode annotation : annotationsArray) {
                annotations.add(annotation.asText());
            }
            return annotations;
        }

        return null;
    }
}
