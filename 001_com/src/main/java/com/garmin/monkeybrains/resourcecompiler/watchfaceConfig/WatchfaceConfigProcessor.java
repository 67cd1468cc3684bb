package com.garmin.monkeybrains.resourcecompiler.watchfaceConfig;

import com.garmin.monkeybrains.asm.Color;
import com.garmin.monkeybrains.asm.ComplicationTypes;
import com.garmin.monkeybrains.asm.Style;
import com.garmin.monkeybrains.asm.WatchfaceConfig;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates a watchface config from an XML config file.
 */
public class WatchfaceConfigProcessor {

    /** The root XML tag of the XML watchface config file. */
    public static final String TAG_WATCHFACE_CONFIG = "watchface-config";
    /** The XML tag group for the styles in the watchface config file. */
    public static final String TAG_STYLES = "styles";
    /** The XML tag group for the data in the watchface config file. */
    public static final String TAG_DATA = "data";
    /** The XML tag group for the accent colors in the watchface config file. */
    public static final String TAG_ACCENT_COLORS = "accentColors";
    /** The XML tag group for the data colors in the watchface config file. */
    public static final String TAG_DATA_COLORS = "dataColors";
    /** An individual color tag in the watchface config file. */
    public static final String TAG_COLOR = "color";
    /** An individual data type tag in the watchface config file. */
    public static final String TAG_TYPE = "type";


    /** An individual XML tag for a style. */
    private static final String TAG_STYLE = "style";
    /** An individual XML tag for a complication. */
    private static final String TAG_COMPLICATION = "complication";

    /** Label attribute to differentiate styles, complications, or colors in the selection menu. */
    private static final String ATTR_LABEL = "label";
    /** Default attribute to set the default color, style, or data item. */
    private static final String ATTR_DEFAULT = "default";
    /** Allow any attribute to allow any color or data item to be used. */
    private static final String ATTR_ALLOW_ANY = "allowAny";

    /** The color regex to validate the color fields in the watchface config file. */
    private static final String COLOR_REGEX =
        "((\\$\\.)?Toybox\\.)?Graphics\\.COLOR_\\w+";
    /** The color format to be used in an error message to give an example. */
    private static final String COLOR_FORMAT =
        "Graphics.COLOR_<color id> or a 24-bit integer of the form 0xRRGGBB";

    /** The data type regex to validate the complication items in the watchface config file. */
    private static final String TYPE_REGEX =
        "((\\$\\.)?Toybox\\.)?Complications\\.COMPLICATION_TYPE_\\w+";
    /** The data type format to be used in an error message to give an example. */
    private static final String TYPE_FORMAT =
        "Complications.COMPLICATION_TYPE_<type id>";

    /** The error message to use when an invalid ID is detected. */
    private static final String ERROR_INVALID_ID =
        "Invalid %s id '%d' found. Id must be a number from 0 to 255.";
    /** The error message to use when a duplicate ID is detected. */
    private static final String ERROR_DUPLICATE_ID =
        "Invalid %s id '%d'. This id was already used for a %1$s.";
    /** The error message to use when an element has no value. */
    private static final String ERROR_NO_VALUE =
        "The %s element must have a value in the format: %s.";
    /** The error message to use when an element has an invalid value. */
    private static final String ERROR_INVALID_VALUE =
        "Invalid %s value '%s'. The %1$s value must be in the format: %s.";

    /**
     * The color type enumeration.
     */
    public enum ColorType {
        /** The color is an accent color. */
        COLOR_ACCENT,
        /** The color is a data color. */
        COLOR_DATA
    }

    private final ResourceCompilerContext mContext;
    private final WatchfaceConfig mWatchfaceConfig;


    /**
     * Constructs a WatchfaceConfigProcessor.
     *
     * @param context The resource compiler context.
     */
    public WatchfaceConfigProcessor(final ResourceCompilerContext context) {
        mContext = context;
        // All parse methods add into this one config instance, which getWatchfaceConfig returns.
        mWatchfaceConfig = new WatchfaceConfig();
    }


    /**
     * @return The generated {@link WatchfaceConfig}.
     */
    public WatchfaceConfig getWatchfaceConfig() {
        return mWatchfaceConfig;
    }

    /**
     * Parses the styles from the XML watchface config file and adds them to
     * the watchface config.
     *
     * @param stylesGroups The list of styles groups.
     */
    public void parseStyles(final NodeList stylesGroups) {
        // Zero groups or more than one group are ignored without an error, and no styles are added
        // to the config.
        if (stylesGroups.getLength() != 1) {
            return;
        }

        Node stylesGroup = stylesGroups.item(0);
        if (stylesGroup.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }
        // getElementsByTagName matches all descendants in document order, not only direct
        // children.
        NodeList styles = ((Element)stylesGroup).getElementsByTagName(TAG_STYLE);
        List<Style> result = new ArrayList<Style>();
        Integer defaultIndex = null;
        Set<Integer> ids = new HashSet<Integer>();

        for (int i = 0; i < styles.getLength(); ++i) {
            Node styleNode = styles.item(i);
            if (styleNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element style = (Element)styleNode;
            // The position is set before any check so errors point at this element, and it is
            // cleared once the element is done.
            mContext.setPosition(style);
            Integer id = parseId(style, "style");
            if (id == null) {
                mContext.clearPosition();
                continue;
            }

            // Ids must be 0 to 255. An out-of-range id is never put in the set, so repeating it
            // reports "invalid" again rather than "duplicate". Errors do not stop parsing, and the
            // style is still added.
            if ((id < 0) || (id > 255)) {
                mContext.error(String.format(ERROR_INVALID_ID, "style", id));
            } else {
                // Ensure that the ids are unique.
                if (!ids.add(id)) {
                    // The %1$s repeats the first argument, giving for example "Invalid style id
                    // '3'. This id was already used for a style."
                    mContext.error(String.format(ERROR_DUPLICATE_ID, "style", id));
                }
            }

            String label = style.getAttribute(ATTR_LABEL);
            // The label is optional. A non-empty label is checked as a reference into the Strings
            // resources.
            if (!label.isEmpty()) {
                mContext.validateResourceReference(
                    ATTR_LABEL, label, "Strings",
                    ResourceCompilerContext.ReferenceType.ATTRIBUTE, true);
            }

            // The index is taken before the add, so size() is the index this style will get: a
            // default on the third style gives 2. A second default is reported, and the first
            // index is kept.
            if (isDefault(style, defaultIndex)) {
                defaultIndex = result.size();
            }

            result.add(new Style(id, label));
            mContext.clearPosition();
        }

        mWatchfaceConfig.addStyles(result, defaultIndex);
    }

    /**
     * Parses the data from the XML watchface config file and adds them to
     * the watchface config.
     *
     * @param dataList The list of data groups. There should only be a single
     *                 data group.
     */
    public void parseData(final NodeList dataList) {
        // As with styles, zero groups or several groups are ignored without an error.
        if (dataList.getLength() != 1) {
            return;
        }

        Node dataNode = dataList.item(0);
        if (dataNode.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }
        NodeList data =
            ((Element)dataNode).getElementsByTagName(TAG_COMPLICATION);
        List<ComplicationTypes> result = new ArrayList<ComplicationTypes>();
        Set<Integer> ids = new HashSet<Integer>();

        for (int i = 0; i < data.getLength(); ++i) {
            Node complicationNode = data.item(i);
            if (complicationNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element complication = (Element)complicationNode;
            mContext.setPosition(complication);
            // Complication ids use their own set, so a complication may reuse a style id. The 0 to
            // 255 and uniqueness rules match parseStyles.
            Integer id = parseId(complication, "complication");
            if (id == null) {
                mContext.clearPosition();
                continue;
            }
            if ((id < 0) || (id > 255)) {
                mContext.error(String.format(ERROR_INVALID_ID, "complication", id));
            } else {
                // Ensure that the ids are unique.
                if (!ids.add(id)) {
                    mContext.error(String.format(ERROR_DUPLICATE_ID, "complication", id));
                }
            }

            NodeList typesNode = complication.getElementsByTagName(TAG_TYPE);
            int numTypes = typesNode.getLength();
            // If any type elements are present, allowAny is forced to false and a warning is
            // issued.
            boolean allowAny = allowAny(complication, numTypes, TAG_TYPE);
            // The default index is reset for each complication and counts positions in typeIds.
            Integer defaultIndex = null;
            List<NamespaceId> typeIds = new ArrayList<NamespaceId>();

            for (int j = 0; j < numTypes; ++j) {
                Node typeNode = typesNode.item(j);
                if (typeNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                Element type = (Element)typeNode;
                mContext.setPosition(type);

                if (isDefault(type, defaultIndex)) {
                    defaultIndex = typeIds.size();
                }

                String typeValue = type.getTextContent();
                // matches() needs the whole text to fit, so "Complications.COMPLICATION_TYPE_X",
                // "Toybox.Complications.COMPLICATION_TYPE_X" and
                // "$.Toybox.Complications.COMPLICATION_TYPE_X" are accepted. Only the part after
                // the last dot is kept.
                if (typeValue.matches(TYPE_REGEX)) {
                    // Get the index corresponding to the rightmost '.' character.
                    // This is where the type id starts.
                    int index = typeValue.lastIndexOf(".");
                    typeValue = typeValue.substring(index + 1);

                    typeIds.add(NamespaceId.get(NamespaceId.COMPLICATIONS, typeValue));
                } else {
                    String message;
                    // Empty text gives the "must have a value" message. Any other text is echoed
                    // back in the "invalid value" message.
                    if (typeValue.isEmpty()) {
                        message = String.format(ERROR_NO_VALUE, TAG_TYPE, TYPE_FORMAT);
                    } else {
                        message = String.format(ERROR_INVALID_VALUE, TAG_TYPE, typeValue, TYPE_FORMAT);
                    }
                    mContext.error(message);
                }

                mContext.clearPosition();
            }

            result.add(new ComplicationTypes(id, defaultIndex, typeIds, allowAny, mContext.getFileInfo()));
            mContext.clearPosition();
        }

        mWatchfaceConfig.addData(result);
    }

    /**
     * Parses the colors from the XML watchface config file and adds them to
     * the watchface config.
     *
     * @param colorsGroups The lists of the accent or color groups. There
     *                     should only be a single group.
     * @param colorType The type of color group being processed.
     */
    public void parseColors(final NodeList colorsGroups, final ColorType colorType) {
        if (colorsGroups.getLength() != 1) {
            return;
        }

        Node colorGroup = colorsGroups.item(0);
        if (colorGroup.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }
        Element colorGroupElem = (Element)colorGroup;
        // The group element's position is set first so the allowAny warning points at the group.
        mContext.setPosition(colorGroupElem);
        NodeList colors = colorGroupElem.getElementsByTagName(TAG_COLOR);
        List<Color> result = new ArrayList<Color>();
        Integer defaultIndex = null;
        int numColors = colors.getLength();
        boolean allowAny = allowAny(colorGroupElem, numColors, TAG_COLOR);

        for (int i = 0; i < numColors; ++i) {
            Node colorNode = colors.item(i);
            if (colorNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element color = (Element)colorNode;
            mContext.setPosition(color);
            String label = color.getAttribute(ATTR_LABEL);
            if (!label.isEmpty()) {
                mContext.validateResourceReference(
                    ATTR_LABEL, label, "Strings",
                    ResourceCompilerContext.ReferenceType.ATTRIBUTE, true);
            }

            if (isDefault(color, defaultIndex)) {
                defaultIndex = result.size();
            }

            String colorValue = color.getTextContent();
            NamespaceId colorId = null;
            Integer colorInt = null;
            // For "$.Toybox.Graphics.COLOR_BLUE" the last '.' is at index 17, so substring(18)
            // yields "COLOR_BLUE".
            if (colorValue.matches(COLOR_REGEX)) {
                // Get the index corresponding to the rightmost '.' character.
                // This is where the color id starts.
                int index = colorValue.lastIndexOf(".");
                colorValue = colorValue.substring(index + 1);

                colorId = NamespaceId.get(NamespaceId.GRAPHICS, colorValue);
            } else {
                try {
                    // Integer.decode accepts hex with "0x", "0X" or "#", plain decimal, and octal
                    // with a leading 0. For example, "0xFF8000" gives 16744448.
                    colorInt = Integer.decode(colorValue);
                } catch (NumberFormatException ex) {
                    String message;
                    if (colorValue.isEmpty()) {
                        message = String.format(ERROR_NO_VALUE, TAG_COLOR, COLOR_FORMAT);
                    } else {
                        message = String.format(ERROR_INVALID_VALUE, TAG_COLOR, colorValue, COLOR_FORMAT);
                    }
                    mContext.error(message);
                }
            }


            // On success exactly one of colorId and colorInt is non-null. After an error both are
            // null, but the entry is still added, so the list positions keep lining up with
            // defaultIndex.
            result.add(new Color(label, colorId, colorInt, mContext.getFileInfo()));
            mContext.clearPosition();
        }

        // colorType decides whether these colors are stored as accent colors or data colors.
        mWatchfaceConfig.addColors(colorType, result, defaultIndex, allowAny);
    }


    /**
     * Returns the element's id attribute as a number, or reports it and returns null when it is not one.
     */
    private Integer parseId(final Element elem, final String what) {
        try {
            return Integer.parseInt(elem.getAttribute("id"));
        } catch (NumberFormatException ex) {
            mContext.error(String.format(ERROR_INVALID_VALUE, what + " id", elem.getAttribute("id"), "a number from 0 to 255"));
            return null;
        }
    }

    /**
     * Determine whether a given element is set to be default.
     *
     * @param elem The element to check for the default attribute.
     * @param defaultIndex The index of the item that is currently set to be
     *                    default.
     * @return True if the element is set to be default. False if the element
     *         is not set to be default.
     */
    private boolean isDefault(final Element elem, final Integer defaultIndex) {
        final String defaultAttr = elem.getAttribute(ATTR_DEFAULT);
        // Only a case-insensitive "true" counts as default. Any other value, or no attribute,
        // counts as false.
        if ((defaultAttr != null) && Boolean.parseBoolean(defaultAttr)) {
            // Only one element can be set as the default, so if defaultIndex
            // is not null it is an error
            if (defaultIndex == null) {
                return true;
            } else {
                // The message uses the element's tag name, for example "Only one color element can
                // be set as the default."
                mContext.error(
                    String.format(
                        "Only one %s element can be set as the default.",
                        elem.getNodeName()
                    )
                );
            }
        }

        return false;
    }

    /**
     * Determine whether the element has allowAny attribute and that it is set properly.
     * If an attribute is set to true and has subelements, a warning should be printed
     * and the attribute should be ignored.
     *
     * @param elem The element to check for the allowAny attribute.
     * @param numChildren The number of children of this element.
     * @param childName The name of the children of this element.
     * @return True if the element is set to allowAny and it has no subelements.
     *         False in all other cases.
     */
    private boolean allowAny(final Element elem, final int numChildren,
                             final String childName) {
        boolean allowAny = false;
        final String allowAnyValue = elem.getAttribute(ATTR_ALLOW_ANY);
        if (allowAnyValue != null) {
            allowAny = Boolean.parseBoolean(allowAnyValue);
            // allowAny together with child elements is only a warning, not an error, and the
            // attribute is treated as false.
            if (allowAny && (numChildren > 0)) {
                mContext.warning(String.format(
                    "The '%s' attribute cannot be true when %s elements are " +
                    "specified. The '%1$s' attribute will be ignored.",
                    ATTR_ALLOW_ANY,
                    childName
                ));
                allowAny = false;
            }
        }
        return allowAny;
    }

}
