/*
 * Finds compiler.json files under a folder tree and parses each one with Jackson into a Device,
 * which it stores in the inherited device, debug-file, family and language collections. read(File)
 * walks the tree. It stores the folder of each compiler.json in mParentJsonFile before calling
 * read(InputStream), which uses that folder to merge a sibling simulator.json and to find a
 * sibling "<deviceId>.api.debug.xml". Each JSON key is looked up in a private enum through a
 * static string table; unknown keys are skipped. loadDeviceFromElement gathers the values, applies
 * defaults and checks, builds the Device and links it into a two-level family hierarchy.
 */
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

/**
 * Read compiler.json files into device objects.
 */

public class DevicesJsonReader extends DevicesReader
{
    /**
     * Exact file name that read(File) matches; other files in a folder are not parsed.
     */
    private static final String COMPILER_JSON_FILE     = "compiler.json";
    /**
     * Read only from the folder recorded in mParentJsonFile, so a stream passed straight to
     * read(InputStream) never gets simulator data.
     */
    private static final String SIMULATOR_JSON_FILE    = "simulator.json";
    /**
     * Appended to the device id to find the debug XML, so id "x" looks for "x.api.debug.xml" next
     * to compiler.json.
     */
    private static final String DEVICE_API_DEBUG_XML_SUFFIX = ".api.debug.xml";

    /**
     * Set by read(File) only for the duration of one compiler.json parse and cleared after every
     * directory entry. A null value tells read(InputStream) to skip the simulator.json and debug
     * XML lookups.
     */
    private File mParentJsonFile; // compiler.json's parent folder

    /**
     * Top-level compiler.json keys. The switch in loadDeviceFromElement recognises each constant
     * except UNSUPPORTED_DEVICE_KEY; any other key lands in its default branch.
     */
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
        /**
         * The JSON key carries a trailing "2"; a plain "supportedAPIAnnotations" key is treated as
         * unknown.
         */
        SUPPORTED_API_ANNOTATIONS("supportedAPIAnnotations2"),
        DEVICE_VERSION("deviceVersion"),
        OUTPUT_COLOR_SPACE("outputColorSpace"),

        /**
         * Fallback returned for any unrecognised key. Its empty string is also placed in keyMap,
         * so a literal "" key maps here as well.
         */
        UNSUPPORTED_DEVICE_KEY("");

        /**
         * Enum static fields are set up after the constants exist, so this block can safely
         * iterate values(); each lookup is then a single hash probe by JSON key.
         */
        private static final Map<String, DeviceCompilerKey> keyMap = new HashMap<>();
        static
        {
            for (DeviceCompilerKey key : DeviceCompilerKey.values())
            {
                keyMap.put(key.getDeviceKey(), key);
            }
        }

        /**
         * Never returns null, so the switch on its result needs no null check. Switching on a null
         * enum would throw NullPointerException.
         */
        public static DeviceCompilerKey getFromJson(String key)
        {
            DeviceCompilerKey deviceKey = keyMap.get(key);
            return deviceKey != null ? deviceKey : UNSUPPORTED_DEVICE_KEY;
        }

        private String mKey;
        private DeviceCompilerKey(String key)
        {
            mKey = key;
        }
        public String getDeviceKey()
        {
            return mKey;
        }
    }

    /**
     * Top-level simulator.json keys. Only layouts and fonts feed the Device; all other simulator
     * keys map to the fallback and are ignored.
     */
    private enum DeviceSimulatorKey {
        LAYOUTS("layouts"),
        FONTS("fonts"),

        // Returned when a key/value is not found.
        UNSUPPORTED_DEVICE_KEY("");

        /**
         * Built the same way as the compiler key table: JSON key string to constant.
         */
        private static final Map<String, DeviceSimulatorKey> keyMap = new HashMap<>();
        static
        {
            for (DeviceSimulatorKey key : DeviceSimulatorKey.values())
            {
                keyMap.put(key.getDeviceKey(), key);
            }
        }

        public static DeviceSimulatorKey getFromJson(String key)
        {
            DeviceSimulatorKey deviceKey = keyMap.get(key);
            return deviceKey != null ? deviceKey : UNSUPPORTED_DEVICE_KEY;
        }

        private String mKey;
        private DeviceSimulatorKey(String key)
        {
            mKey = key;
        }
        public String getDeviceKey()
        {
            return mKey;
        }
    }

    /**
     * Keys of one object in the partNumbers array.
     */
    private enum PartNumbersKey {
        CONNECT_IQ_VERSION("connectIQVersion"),
        NUMBER("number"),
        FIRMWARE_VERSION("firmwareVersion"),
        LANGUAGES("languages");

        private static final Map<String, PartNumbersKey> keyMap = new HashMap<>();
        static
        {
            for (PartNumbersKey key : PartNumbersKey.values())
            {
                keyMap.put(key.getPartNumbersKey(), key);
            }
        }

        /**
         * Unlike the top-level lookups, this returns null for unknown keys. parsePartNumbers must
         * therefore test for null before its switch.
         */
        public static PartNumbersKey getFromJson(String key)
        {
            return keyMap.get(key);
        }

        private String mKey;
        private PartNumbersKey(String key)
        {
            mKey = key;
        }
        public String getPartNumbersKey()
        {
            return mKey;
        }
    }

    /**
     * Keys of one object in a part number's languages array: the language code and the font set
     * that goes with it.
     */
    private enum LanguagesKey {
        FONT_SET("fontSet"),
        CODE("code");

        private static final Map<String, LanguagesKey> keyMap = new HashMap<>();
        static
        {
            for (LanguagesKey key : LanguagesKey.values())
            {
                keyMap.put(key.getLanguagesKey(), key);
            }
        }

        /**
         * Returns null for unknown keys; parseLanguages skips those entries before switching.
         */
        public static LanguagesKey getFromJson(String key)
        {
            return keyMap.get(key);
        }

        private String mKey;
        private LanguagesKey(String key)
        {
            mKey = key;
        }
        public String getLanguagesKey()
        {
            return mKey;
        }
    }

    /**
     * Keys of a {width, height} object, used for the screen resolution and both icon sizes.
     */
    private enum SizeKey {
        WIDTH,
        HEIGHT;

        private static final Map<String, SizeKey> keyMap = new HashMap<>();
        static
        {
            for (SizeKey key : SizeKey.values())
            {
                // The JSON key is the lower-cased constant name, so only "width" and "height"
                // match; "Width" returns null.
                keyMap.put(key.toString().toLowerCase(), key);
            }
        }

        public static SizeKey getFromJson(String key)
        {
            return keyMap.get(key);
        }
    }

    /**
     * Keys of the palette object.
     */
    private enum PaletteKey {
        COLORS("colors"),
        IS_RESOURCE_PALETTE("isResourcePalette");

        private static final Map<String, PaletteKey> keyMap = new HashMap<>();
        static
        {
            for (PaletteKey key : PaletteKey.values())
            {
                keyMap.put(key.getPaletteKey(), key);
            }
        }

        /**
         * Returns null for unknown keys, which parsePalette skips.
         */
        public static PaletteKey getFromJson(String key)
        {
            return keyMap.get(key);
        }

        private String mKey;
        private PaletteKey(String key)
        {
            mKey = key;
        }
        public String getPaletteKey()
        {
            return mKey;
        }
    }

    /**
     * Keys of one object in the appTypes array.
     */
    private enum AppTypesKey {
        TYPE("type"),
        MEMORY_LIMIT("memoryLimit"),
        PRG_LIMIT("prgLimit"),
        FIT_SESSION_MEMORY("fitSessionMemory");

        private static final Map<String, AppTypesKey> keyMap = new HashMap<>();
        static
        {
            for (AppTypesKey key : AppTypesKey.values())
            {
                keyMap.put(key.getAppTypesKey(), key);
            }
        }

        /**
         * Returns null for unknown keys, which parseSupportedAppTypeContexts skips.
         */
        public static AppTypesKey getFromJson(String key)
        {
            return keyMap.get(key);
        }

        private String mKey;
        private AppTypesKey(String key)
        {
            mKey = key;
        }
        public String getAppTypesKey()
        {
            return mKey;
        }
    }

    /**
     * Keys of the menuBar object.
     */
    private enum MenuBarKey {
        LANDSCAPE_IMAGE("landscapeImage"),
        PORTRAIT_IMAGE("portraitImage"),
        LOCATION("location");

        private static final Map<String, MenuBarKey> keyMap = new HashMap<>();
        static
        {
            for (MenuBarKey key : MenuBarKey.values())
            {
                keyMap.put(key.getMenuBarKey(), key);
            }
        }

        public static MenuBarKey getFromJson(String key)
        {
            return keyMap.get(key);
        }

        private String mKey;
        private MenuBarKey(String key)
        {
            mKey = key;
        }
        public String getMenuBarKey()
        {
            return mKey;
        }
    }

    /**
     * Keys of a rectangle object, matched as lower-cased names "x", "y", "width" and "height".
     * parseMenuBarHeight reads only the height from a menu bar location.
     */
    private enum AreaKey {
        X,
        Y,
        WIDTH,
        HEIGHT;

        private static final Map<String, AreaKey> keyMap = new HashMap<>();
        static
        {
            for (AreaKey key : AreaKey.values())
            {
                keyMap.put(key.toString().toLowerCase(), key);
            }
        }

        public static AreaKey getFromJson(String key)
        {
            return keyMap.get(key);
        }
    }

    /**
     * Keys inside one entry of the simulator layouts array; parseLayouts reacts to these two names
     * only.
     */
    private enum LayoutsKey {
        ACTION_MENU("actionMenu"),
        MENU_2("menu2"),
        // Returned when a key/value is not found.
        UNSUPPORTED_DEVICE_KEY("");

        private static final Map<String, LayoutsKey> keyMap = new HashMap<>();
        static
        {
            for (LayoutsKey key : LayoutsKey.values())
            {
                keyMap.put(key.getLayoutsKey(), key);
            }
        }

        /**
         * Never returns null, so parseLayouts switches on the result directly.
         */
        public static LayoutsKey getFromJson(String key)
        {
            LayoutsKey deviceKey = keyMap.get(key);
            return deviceKey != null ? deviceKey : UNSUPPORTED_DEVICE_KEY;
        }

        private String mKey;
        private LayoutsKey(String key)
        {
            mKey = key;
        }
        public String getLayoutsKey()
        {
            return mKey;
        }
    }

    /**
     * Keys of one entry in the simulator fonts array: the font set name and its list of fonts.
     */
    private enum FontsKey {
        FONT_SET("fontSet"),
        FONTS("fonts");

        private static final Map<String, FontsKey> keyMap = new HashMap<>();
        static
        {
            for (FontsKey key : FontsKey.values())
            {
                keyMap.put(key.getFontsKey(), key);
            }
        }

        /**
         * Returns null for unknown keys, which parseTTFonts skips.
         */
        public static FontsKey getFromJson(String key)
        {
            return keyMap.get(key);
        }

        private String mKey;
        private FontsKey(String key)
        {
            mKey = key;
        }
        public String getFontsKey()
        {
            return mKey;
        }
    }

    /**
     * Keys of one font inside a font set. parseTTFonts reads only name and type.
     */
    private enum FontsFontsKey {
        FILENAME("filename"),
        NAME("name"),
        TYPE("type"),
        // Returned when a key/value is not found.
        UNSUPPORTED_KEY("");

        private static final Map<String, FontsFontsKey> keyMap = new HashMap<>();
        static
        {
            for (FontsFontsKey key : FontsFontsKey.values())
            {
                keyMap.put(key.getFontsFontsKey(), key);
            }
        }

        /**
         * Falls back to UNSUPPORTED_KEY instead of null, so the innermost switch in parseTTFonts
         * needs no null check.
         */
        public static FontsFontsKey getFromJson(String key)
        {
            FontsFontsKey fontsFontsKey = keyMap.get(key);
            return fontsFontsKey != null ? fontsFontsKey : UNSUPPORTED_KEY;
        }

        private String mKey;
        private FontsFontsKey(String key)
        {
            mKey = key;
        }
        public String getFontsFontsKey()
        {
            return mKey;
        }
    }

    /**
     * Result of parseLayouts. Both flags start false and only have setters that turn them on, so
     * once any layout entry sets a flag it stays set.
     */
    private static class LayoutInfo
    {
        private boolean mSupportsActionMenu = false;
        private boolean mSupportsMenu2Divider = false;

        public LayoutInfo()
        {
        }

        public void setSupportsActionMenu()
        {
            mSupportsActionMenu = true;
        }

        public void setSupportsMenu2Divider()
        {
            mSupportsMenu2Divider = true;
        }

        public boolean supportsActionMenu()
        {
            return mSupportsActionMenu;
        }

        public boolean supportsMenu2Divider()
        {
            return mSupportsMenu2Divider;
        }
    }

    /**
     * Read Devices from a JSON Device folder
     */
    public void read(File jsonDevicesFolder) throws DeviceException, IOException
    {
        // A missing folder adds nothing and raises no error.
        if (jsonDevicesFolder.exists())
        {
            // Depth-first: each subdirectory is fully read before the loop moves to the next
            // entry. The order of entries is whatever listFiles returns.
            for (File f : jsonDevicesFolder.listFiles())
            {
                if (f.isDirectory())
                {
                    // The recursive call clears mParentJsonFile per entry as well, so returning
                    // from it leaves the field null, as this loop expects.
                    read(f);
                }
                else if (f.getName().equals(COMPILER_JSON_FILE))
                {
                    // Taking the absolute file first gives a non-null parent even when the folder
                    // was passed as a bare relative name.
                    mParentJsonFile = f.getAbsoluteFile().getParentFile();
                    // try-with-resources closes the stream again after read(stream) has already
                    // closed it. For a FileInputStream a second close has no effect.
                    try(InputStream stream = new FileInputStream(f))
                    {
                        read(stream);
                    }
                }

                // Reset parent folder
                mParentJsonFile = null;
            }
        }
    }

    /**
     * @see DevicesReader#read(InputStream)
     */
    @Override
    public void read(InputStream deviceJson) throws DeviceException, IOException
    {
        // A new ObjectMapper per call; it parses the whole compiler.json into a tree before any
        // field is read.
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode compilerJsonNode = objectMapper.readTree(deviceJson);
        ObjectNode compilerJsonObject = null;
        // A root that is not a JSON object leaves compilerJsonObject null, so nothing is
        // registered and no error is raised.
        if (compilerJsonNode.isObject())
        {
            compilerJsonObject = (ObjectNode)compilerJsonNode;
        }

        JsonNode simulatorJsonNode = null;
        ObjectNode simulatorJsonObject = null;
        // simulator.json is looked up only when read(File) has set the parent folder, and only if
        // the file exists. A non-object root is ignored in the same way as for compiler.json.
        if (mParentJsonFile != null)
        {
            File file = new File(mParentJsonFile, SIMULATOR_JSON_FILE);
            if (file.exists())
            {
                try (InputStream stream = new FileInputStream(file)) {
                    simulatorJsonNode = objectMapper.readTree(stream);
                    if (simulatorJsonNode.isObject()) {
                        simulatorJsonObject = (ObjectNode) simulatorJsonNode;
                    }
                }
            }
        }

        // The caller's stream is closed here, before the device is built, whether or not a device
        // results.
        deviceJson.close();

        if (compilerJsonObject != null)
        {
            // Passing true makes loadDeviceFromElement require the world-wide part number to be
            // one of the listed part numbers.
            Device device = loadDeviceFromElement(compilerJsonObject, simulatorJsonObject, true);

            String deviceId = device.getId();
            // Devices are keyed by the deviceId value from compiler.json, not by folder name.
            mDeviceMap.put(deviceId, device);
            if (mParentJsonFile != null)
            {
                // If the parent folder path is set then attempt to find an api.debug.xml file in
                // said folder.
                File deviceDebugXmlFile = new File(mParentJsonFile, deviceId + DEVICE_API_DEBUG_XML_SUFFIX);
                // The debug XML is recorded only when the file is actually present, so
                // mDeviceDebugXmlFileMap may hold fewer ids than mDeviceMap.
                if (deviceDebugXmlFile.exists())
                {
                    mDeviceDebugXmlFileMap.put(deviceId, deviceDebugXmlFile);
                }
            }
        }
    }

    /**
     * Lighter variant of read(InputStream) for a single compiler.json stream. It merges no
     * simulator data, skips the world-wide part number check and records no debug XML. It also
     * closes the caller's stream.
     */
    public void readSingleDevice(InputStream deviceJson) throws DeviceException, IOException
    {
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode compilerJsonNode = objectMapper.readTree(deviceJson);
        ObjectNode compilerJsonObject = null;
        if (compilerJsonNode.isObject())
        {
            compilerJsonObject = (ObjectNode)compilerJsonNode;
        }

        deviceJson.close();

        if (compilerJsonObject != null)
        {
            // A null simulator object leaves the action menu and divider flags false and the
            // TrueType font map null.
            Device device = loadDeviceFromElement(compilerJsonObject, null, false);
            mDeviceMap.put(device.getId(), device);
        }
    }

    /**
     * Builds a Device from compiler.json fields plus optional simulator.json fields, then
     * registers it with its device family. Keys may come in any order, and keys not listed are
     * skipped. When a key is absent, anti-aliased fonts and export default to true, pixel format
     * to DEFAULT, orientation to 0°, menu bar height and code page size to 0, and the other flags to false.
     */
    private Device loadDeviceFromElement(ObjectNode deviceCompilerObject, ObjectNode deviceSimulatorObject, boolean verifyWorldWidePartNumber) throws DeviceException
    {
        String deviceId = null;
        String displayName = null;
        String deviceFamilyId = null;
        String wwPartNumber = null;
        HashMap<String, Device.PartNumberContext> partNumbers = null;
        Device.Orientation orientation = Device.Orientation.GFX_ORNTN_0;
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
        Set<String> supportedAPIAnnotations = null;
        String deviceVersion = null;
        boolean supportsAntiAliasedFonts = true;
        boolean supportsScreenRotation = false;
        // Kept as a Boolean so that null can mean the key was absent; in that case the value is
        // derived from bits per pixel after parsing.
        Boolean supportsAlphaBlending = null;
        List<ImageCompressor.Format> supportedImageFormats = null;
        boolean hasGPU = false;
        boolean supportsExport = true;
        boolean supportsControlBar = false;
        boolean supportsActionMenu = false;
        boolean supportsMenu2Divider = false;
        Map<String, List<String>> supportedTTFonts = null;

        // Fields are handled in document order, so for keys that share a variable the later key
        // wins.
        Iterator<Map.Entry<String, JsonNode>> fields = deviceCompilerObject.fields();
        while(fields.hasNext())
        {
            Map.Entry<String, JsonNode> entry = fields.next();
            JsonNode value = entry.getValue();
            // Unknown keys come back as UNSUPPORTED_DEVICE_KEY and reach the default branch.
            DeviceCompilerKey deviceKey = DeviceCompilerKey.getFromJson(entry.getKey());
            switch (deviceKey)
            {
                case DEVICE_ID:
                    // asText turns numbers and booleans into their text form, so a numeric id such
                    // as 5 is stored as "5".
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
                    // Icon sizes use the same {width, height} object shape as the screen
                    // resolution. Only the two numbers are kept in the Icon.
                    Device.Resolution launcherResolution = parseResolution(value);
                    launcherIcon = new Device.Icon(launcherResolution.getWidth(), launcherResolution.getHeight());
                    break;
                case COMPLICATION_ICON:
                    Device.Resolution complicationResolution = parseResolution(value);
                    complicationIcon = new Device.Icon(complicationResolution.getWidth(), complicationResolution.getHeight());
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
                case GPU_SUPPORT:
                // Both keys write the same flag, so the later one in the file wins. For example,
                // gpuSupport true followed by enhancedGraphicSupport false gives false.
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
                case SUPPORTED_API_ANNOTATIONS:
                    supportedAPIAnnotations = parseSupportedAPIAnnotations(value);
                    break;
                case DEVICE_VERSION:
                    deviceVersion = value.asText();
                    break;
                default:
                    // Ignore unknown keys
                    break;
            }
        }

        // Simulator fields are applied after all compiler fields. They only set the layout flags
        // and the TrueType font map, so they never override a compiler.json value.
        if (deviceSimulatorObject != null)
        {
            fields = deviceSimulatorObject.fields();
            while(fields.hasNext())
            {
                Map.Entry<String, JsonNode> entry = fields.next();
                JsonNode value = entry.getValue();
                // Unknown simulator keys map to UNSUPPORTED_DEVICE_KEY and are ignored by the
                // default branch.
                DeviceSimulatorKey deviceKey = DeviceSimulatorKey.getFromJson(entry.getKey());
                switch (deviceKey)
                {
                    case LAYOUTS:
                        LayoutInfo layoutInfo = parseLayouts(value);
                        supportsActionMenu = layoutInfo.supportsActionMenu();
                        supportsMenu2Divider = layoutInfo.supportsMenu2Divider();
                        break;
                    case FONTS:
                        supportedTTFonts = parseTTFonts(value);
                        break;
                    default:
                        // Ignore unknown keys
                        break;
                }
            }
        }

        // Derivation when alphaBlendingSupport is absent: 8 bits per pixel gives false and 16
        // gives true. bpp is unboxed here, so bitsPerPixel must then be present.
        if (supportsAlphaBlending == null)
        {
            supportsAlphaBlending = bpp >= 16;
        }

        // Rejects an explicit alphaBlendingSupport true on a device with fewer than 16 bits per
        // pixel, for example true with 8.
        if (supportsAlphaBlending && bpp < 16)
        {
            throw new DeviceException("Invalid bits per pixel for a device that supports alpha blending");
        }

        // Only the folder-based read checks this. For example, worldWidePartNumber "A" with part
        // numbers "B" and "C" throws, naming the device id.
        if (verifyWorldWidePartNumber)
        {
            if (!partNumbers.containsKey(wwPartNumber))
            {
                throw new DeviceException("Invalid world wide part number \"" + wwPartNumber + "\" for device '" + deviceId + "'.");
            }
        }

        // Every part number of the device gets the same TrueType font map, which is null when no
        // simulator fonts were read.
        for (Map.Entry<String, Device.PartNumberContext> pn : partNumbers.entrySet())
        {
            pn.getValue().addTTFonts(supportedTTFonts);
        }

        // All gathered values, including null for absent optional keys, go into the builder in one
        // chain.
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
                .setSupportedAPIAnnotations(supportedAPIAnnotations)
                .setSupportsMenu2Divider(supportsMenu2Divider)
                .setDeviceVersion(deviceVersion)
                .setOutputColorSpace(outputColorSpace)
                .build();

        // Setting Devices and Family Relationship for convenience. Let's see if we have this
        // family ID in our map already. If it doesn't we must construct the parent and child
        // DeviceFamily and add them both to the map.
        if (!mFamilyIdToDeviceFamilyMap.containsKey(deviceFamilyId))
        {
            // The parent family id is the text before the first '-', so family "a-b" gets parent
            // "a". The full id is kept for the child.
            String deviceFamilyParentId = deviceFamilyId.split("-")[0];
            DeviceFamily deviceFamilyParentMap = null;
            // A parent may already exist because another child family with the same prefix was
            // registered earlier.
            if (mFamilyIdToDeviceFamilyMap.containsKey(deviceFamilyParentId))
            {
                deviceFamilyParentMap = mFamilyIdToDeviceFamilyMap.get(deviceFamilyParentId);
            }
            else
            {
                deviceFamilyParentMap = new DeviceFamily(deviceFamilyParentId);
                // A new parent starts with an empty child list, so the copy below always has a
                // list to start from.
                deviceFamilyParentMap.setChildren(new ArrayList<>());
                mFamilyIdToDeviceFamilyMap.put(deviceFamilyParentId, deviceFamilyParentMap);
            }

            // Builds a new list from the current children, appends the new child and sets it back,
            // rather than adding to the list returned by getChildren.
            List<DeviceFamily> childFamilies = new ArrayList<>(deviceFamilyParentMap.getChildren());
            DeviceFamily deviceFamilyChildMap = new DeviceFamily(deviceFamilyId, deviceFamilyParentMap);
            childFamilies.add(deviceFamilyChildMap);
            deviceFamilyParentMap.setChildren(childFamilies);
            // Registered under its full id, so later devices of the same family skip this block
            // and are added to the existing family.
            mFamilyIdToDeviceFamilyMap.put(deviceFamilyChildMap.getFamilyId(), deviceFamilyChildMap);
        }
        // At this point the family id is always in the map, either from an earlier device or from
        // the block above.
        DeviceFamily deviceFamilyMap = mFamilyIdToDeviceFamilyMap.get(deviceFamilyId);
        deviceFamilyMap.addDevice(device);
        return device;
    }

    /**
     * Returns null, not an empty list, when imageFormats is not an array. The builder can
     * therefore tell an absent list from an empty one.
     */
    private List<ImageCompressor.Format> parseImageFormats(JsonNode node)
    {
        if (node.isArray())
        {
            ArrayNode imageFormatsArray = (ArrayNode)node;
            List<ImageCompressor.Format> supportedImageFormats = new ArrayList<>();
            for (JsonNode f : imageFormatsArray)
            {
                // Each entry is read as text and converted by ImageCompressor.Format.parse; the
                // list keeps the JSON order.
                supportedImageFormats.add(ImageCompressor.Format.parse(f.asText()));
            }
            return supportedImageFormats;
        }
        return null;
    }

    private HashMap<String, Device.PartNumberContext> parsePartNumbers(JsonNode node) throws DeviceException
    {
        // Part number contexts keyed by their number. Non-array input gives an empty map, which
        // fails the world-wide check whenever that check runs.
        HashMap<String, Device.PartNumberContext> mPartNumbers = new HashMap<>();

        if (node.isArray())
        {
            ArrayNode partNumbersArray = (ArrayNode)node;
            for (JsonNode p : partNumbersArray)
            {
                // Entries that are not objects are skipped without error.
                if (p.isObject()) {
                    ObjectNode partNumbersObject = (ObjectNode) p;

                    ConnectIQVersion ciqVersion = null;
                    String partNumber = null;
                    Short minFirmware = null;
                    // Fresh per part number, so languages and font sets never leak between part
                    // numbers. They do accumulate if a languages key appears more than once in one
                    // object.
                    List<String> languages = new ArrayList<>();
                    Set<String> fontSet = new HashSet<>();

                    Iterator<Map.Entry<String, JsonNode>> fields = partNumbersObject.fields();
                    while (fields.hasNext()) {
                        Map.Entry<String, JsonNode> entry = fields.next();
                        JsonNode value = entry.getValue();
                        PartNumbersKey partNumbersKey = PartNumbersKey.getFromJson(entry.getKey());
                        // Unknown keys return null from the lookup and are skipped here, because a
                        // switch on null would throw.
                        if (partNumbersKey == null) continue;
                        switch (partNumbersKey) {
                            case CONNECT_IQ_VERSION:
                                ciqVersion = new ConnectIQVersion(value.asText());
                                break;
                            case NUMBER:
                                partNumber = value.asText();
                                break;
                            case FIRMWARE_VERSION:
                                // Narrowed to a short, so values above 32767 wrap. For example,
                                // 40000 becomes 40000 - 65536 = -25536.
                                minFirmware = Integer.valueOf(value.asInt()).shortValue();
                                break;
                            case LANGUAGES:
                                parseLanguages(value, languages, fontSet);
                                break;
                            default:
                                // Ignore unknown keys
                                break;
                        }
                    }
                    // An entry without "number" is stored under a null key. A repeated number
                    // replaces the earlier context, since HashMap.put overwrites.
                    mPartNumbers.put(partNumber,
                            new Device.PartNumberContext(partNumber, languages, fontSet,
                                    minFirmware, ciqVersion));
                }
            }
        }
        return mPartNumbers;
    }

    /**
     * Adds to the caller's lists instead of returning new ones, so one call can fill both the
     * language codes and the font sets of a part number.
     */
    private void parseLanguages(JsonNode node, List<String> languages, Set<String> fontSet)
    {
        if (node.isArray()) {
            ArrayNode languagesArray = (ArrayNode) node;
            // Non-object entries are skipped. An object may carry only a code or only a font set,
            // and each is added on its own.
            for (JsonNode l : languagesArray) {
                if (l.isObject()) {
                    ObjectNode languagesObject = (ObjectNode) l;

                    Iterator<Map.Entry<String, JsonNode>> fields = languagesObject.fields();
                    while (fields.hasNext()) {
                        Map.Entry<String, JsonNode> entry = fields.next();
                        JsonNode value = entry.getValue();
                        LanguagesKey partNumbersKey = LanguagesKey.getFromJson(entry.getKey());
                        if (partNumbersKey == null) continue;
                        switch (partNumbersKey) {
                            case CODE:
                                languages.add(value.asText());
                                break;
                            case FONT_SET:
                                // fontSet is a HashSet, so a font set shared by several languages
                                // is kept once.
                                fontSet.add(value.asText());
                                break;
                        }
                    }
                }
            }
        }
        // Runs even when node is not an array, adding whatever codes the caller's list already
        // holds to the reader-wide language collection.
        mAllSupportedLanguages.addAll(languages);
    }

    /**
     * Returns null for a non-object node; callers that read the size from the result need an
     * object here.
     */
    private Device.Resolution parseResolution(JsonNode node)
    {
        if (node.isObject())
        {
            ObjectNode resolutionObject = (ObjectNode)node;

            Integer width = null;
            Integer height = null;

            Iterator<Map.Entry<String, JsonNode>> fields = resolutionObject.fields();
            while(fields.hasNext())
            {
                Map.Entry<String, JsonNode> entry = fields.next();
                JsonNode value = entry.getValue();
                SizeKey sizeKey = SizeKey.getFromJson(entry.getKey());
                if (sizeKey == null) continue;
                switch (sizeKey)
                {
                    case WIDTH:
                        // Going through asText then parseInt accepts both 240 and "240", giving
                        // 240. Non-numeric text throws NumberFormatException.
                        width = Integer.parseInt(value.asText());
                        break;
                    case HEIGHT:
                        height = Integer.parseInt(value.asText());
                        break;
                    default:
                        // Ignore unknown keys
                        break;
                }
            }
            // A missing width or height is passed on as null.
            return new Device.Resolution(width, height);
        }
        return null;
    }

    private List<Device.Color> parsePalette(JsonNode node) throws DeviceException
    {
        // LinkedHashSet keeps the palette in first-seen order while dropping entries the Color
        // type treats as equal.
        LinkedHashSet<Device.Color> colors = new LinkedHashSet<>();

        if (node.isObject())
        {
            ObjectNode paletteObject = (ObjectNode)node;

            Iterator<Map.Entry<String, JsonNode>> fields = paletteObject.fields();
            while(fields.hasNext())
            {
                Map.Entry<String, JsonNode> entry = fields.next();
                JsonNode value = entry.getValue();
                PaletteKey paletteKey = PaletteKey.getFromJson(entry.getKey());
                // Only COLORS is read; an unrecognised key returns null and is skipped.
                if (paletteKey == null) continue;
                switch (paletteKey)
                {
                    case COLORS:
                        if (value.isArray())
                        {
                            ArrayNode colorsArray = (ArrayNode)value;
                            for (JsonNode c : colorsArray)
                            {
                                String colorStr = c.asText();
                                // The exact word TRANSPARENT is stored as color value 0 instead of
                                // being parsed as a color string.
                                if (colorStr.equals("TRANSPARENT")) {
                                    colors.add(new Device.Color(0));
                                } else if (colorStr.length() == 8) {
                                    // Color string is too long so alpha values present.
                                    throw new DeviceException("Alpha values in color palettes not supported.");
                                } else {
                                    // Any other length is handed to the Device.Color string
                                    // constructor, which does its own parsing.
                                    colors.add(new Device.Color(colorStr));
                                }
                            }
                        }
                        break;
                    default:
                        // Ignore unknown keys
                        break;
                }
            }
        }

        // Copied to a list in insertion order. A non-object palette node gives an empty list, not
        // null.
        return new ArrayList<>(colors);
    }

    /**
     * Each object in the appTypes array becomes one context. Non-object entries are skipped, and a
     * non-array node gives an empty list.
     */
    private List<Device.AppTypeContext> parseSupportedAppTypeContexts(JsonNode node) throws DeviceException
    {
        List<Device.AppTypeContext> supportedAppTypes = new ArrayList<>();

        if (node.isArray())
        {
            ArrayNode appTypesArray = (ArrayNode)node;
            for (JsonNode a : appTypesArray)
            {
                if (a.isObject())
                {
                    ObjectNode appTypesObject = (ObjectNode)a;

                    AppTypeManager.AppType appType = null;
                    Integer memoryLimit = null;
                    // The -1 stands in for an absent prgLimit, while an absent memoryLimit stays
                    // null.
                    Integer prgLimit = -1; // prgLimit may be omitted in compiler.json

                    Iterator<Map.Entry<String, JsonNode>> fields = appTypesObject.fields();
                    while(fields.hasNext())
                    {
                        Map.Entry<String, JsonNode> entry = fields.next();
                        JsonNode value = entry.getValue();
                        AppTypesKey appTypesKey = AppTypesKey.getFromJson(entry.getKey());
                        if (appTypesKey == null) continue;
                        switch (appTypesKey)
                        {
                            case TYPE:
                                try
                                {
                                    // An unrecognised type name aborts the whole device. Only the
                                    // original exception's message is carried into the
                                    // DeviceException.
                                    appType = AppTypeManager.AppType.getAppTypeFromJson(value.asText());
                                }
                                catch (AppTypeManager.AppTypeException ex)
                                {
                                    throw new DeviceException(ex.getMessage());
                                }
                                break;
                            case MEMORY_LIMIT:
                                memoryLimit = value.asInt();
                                break;
                            case PRG_LIMIT:
                                prgLimit = value.asInt();
                                break;
                            default:
                                // Ignore unknown keys
                                break;
                        }
                    }

                    // A context is added even when type is missing, with appType left null.
                    Device.AppTypeContext appTypeCtx = new Device.AppTypeContext(appType, memoryLimit, prgLimit);
                    supportedAppTypes.add(appTypeCtx);
                }
            }
        }

        return supportedAppTypes;
    }

    /**
     * Reads only menuBar.location.height. A height outside location and the image keys are
     * ignored, and 0 is returned when no such height exists.
     */
    private int parseMenuBarHeight(JsonNode node)
    {
        Integer menuBarHeight = 0; // No menu bar
        if (node.isObject())
        {
            ObjectNode menuBarObject = (ObjectNode)node;

            Iterator<Map.Entry<String, JsonNode>> fields = menuBarObject.fields();
            while(fields.hasNext())
            {
                Map.Entry<String, JsonNode> entry = fields.next();
                JsonNode value = entry.getValue();
                MenuBarKey menuBarKey = MenuBarKey.getFromJson(entry.getKey());
                if (menuBarKey == null) continue;
                switch (menuBarKey)
                {
                    case LOCATION:
                        // A location that is not an object leaves the height unchanged.
                        if (value.isObject()) {
                            ObjectNode locationObject = (ObjectNode) value;
                            Iterator<Map.Entry<String, JsonNode>> fields2 = locationObject.fields();
                            while (fields2.hasNext()) {
                                Map.Entry<String, JsonNode> entry2 = fields2.next();
                                JsonNode value2 = entry2.getValue();
                                AreaKey areaKey = AreaKey.getFromJson(entry2.getKey());
                                if (areaKey == null) continue;
                                switch (areaKey) {
                                    case HEIGHT:
                                        // If height appears more than once, the last value wins.
                                        menuBarHeight = value2.asInt();
                                        break;
                                    default:
                                        // Ignore
                                        break;
                                }
                            }
                        }
                        break;
                    default:
                        // Ignore unknown keys
                        break;
                }
            }
        }

        return menuBarHeight;
    }

    /**
     * Sets flags from the simulator layouts array. Because LayoutInfo flags only turn on, any
     * matching entry in any array element is enough.
     */
    private LayoutInfo parseLayouts(JsonNode node)
    {
        LayoutInfo result = new LayoutInfo();

        if (node.isArray())
        {
            ArrayNode layoutsArray = (ArrayNode)node;
            for (JsonNode a : layoutsArray)
            {
                if (a.isObject())
                {
                    ObjectNode layoutsObject = (ObjectNode)a;
                    Iterator<Map.Entry<String, JsonNode>> fields = layoutsObject.fields();
                    while(fields.hasNext())
                    {
                        Map.Entry<String, JsonNode> entry = fields.next();
                        LayoutsKey layoutsKey = LayoutsKey.getFromJson(entry.getKey());
                        // ACTION_MENU marks action menu support and then falls through, so the
                        // same entry is also checked for the divider.
                        switch (layoutsKey)
                        {
                            case ACTION_MENU:
                                result.setSupportsActionMenu();
                                // fall through
                            case MENU_2:
                                // Needs items.item to be an object holding xOffsetIconDivider. A
                                // missing items or item node returns null from get and is skipped.
                                JsonNode items = entry.getValue().get("items");
                                if (items != null) {
                                    JsonNode item = items.get("item");
                                    if (item != null && item.has("xOffsetIconDivider")) {
                                        result.setSupportsMenu2Divider();
                                    }
                                }
                                break;
                            default:
                                // Ignore unknown keys
                                break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds a map from font set name to the system TrueType font names listed for it. A non-array
     * node gives an empty map.
     */
    private Map<String, List<String>> parseTTFonts(JsonNode node)
    {
        Map<String, List<String>> ttfonts = new HashMap<>();
        if (node.isArray())
        {
            ArrayNode fontsArray = (ArrayNode)node;
            for (JsonNode f : fontsArray)
            {
                if (f.isObject())
                {
                    ObjectNode fontsObject = (ObjectNode)f;
                    String fontSet = null;
                    // Fresh per font set entry, so fonts from one entry never land under another
                    // set's name.
                    List<String> fonts = new ArrayList<>();
                    Iterator<Map.Entry<String, JsonNode>> fields = fontsObject.fields();
                    while(fields.hasNext())
                    {
                        Map.Entry<String, JsonNode> entry = fields.next();
                        JsonNode value = entry.getValue();
                        FontsKey fontsKey = FontsKey.getFromJson(entry.getKey());
                        if (fontsKey == null) continue;
                        switch (fontsKey)
                        {
                            case FONT_SET:
                                fontSet = value.asText();
                                break;
                            case FONTS:
                                if (value.isArray())
                                {
                                    for (JsonNode font : (ArrayNode)value)
                                    {
                                        if (font.isObject())
                                        {
                                            ObjectNode fontObject = (ObjectNode)font;
                                            String name = null;
                                            String type = null;
                                            Iterator<Map.Entry<String, JsonNode>> fields2 = fontObject.fields();
                                            while(fields2.hasNext())
                                            {
                                                Map.Entry<String, JsonNode> entry2 = fields2.next();
                                                JsonNode value2 = entry2.getValue();
                                                FontsFontsKey fontsFontsKey = FontsFontsKey.getFromJson(entry2.getKey());
                                                // Unknown font keys, including filename, map to
                                                // UNSUPPORTED_KEY and fall into the default branch.
                                                switch(fontsFontsKey)
                                                {
                                                    case NAME:
                                                        name = value2.asText();
                                                        break;
                                                    case TYPE:
                                                        type = value2.asText();
                                                        break;
                                                    default:
                                                        // Ignore unknown keys
                                                        break;
                                                }
                                            }
                                            // Fonts missing either a name or a type, or having an
                                            // empty one, are dropped before the type is checked.
                                            if ((name != null && (!name.isEmpty())) && ((type != null) && (!type.isEmpty())))
                                            {
                                                // Only the exact type "system_ttf" is kept. For
                                                // example, fonts n (system_ttf) and m (any other
                                                // type) under set A give A -> [n].
                                                if (type.equals("system_ttf")) {
                                                    fonts.add(name);
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                // Ignore unknown keys
                                break;
                        }
                    }
                    // A set is stored only with a non-empty name and at least one kept font. A
                    // later entry with the same name replaces the earlier list.
                    if ((fontSet != null && (!fontSet.isEmpty())) && (!fonts.isEmpty()))
                    {
                        ttfonts.put(fontSet, fonts);
                    }
                }
            }
        }
        return ttfonts;
    }

    /**
     * Returns null when the node is not an array. Duplicate annotation names collapse into one set
     * entry.
     */
    private Set<String> parseSupportedAPIAnnotations(JsonNode node)
    {
        if (node.isArray())
        {
            ArrayNode annotationsArray = (ArrayNode)node;

            Set<String> annotations = new HashSet<>();
            for (JsonNode annotation : annotationsArray)
            {
                annotations.add(annotation.asText());
            }
            return annotations;
        }
        return null;
    }
}
