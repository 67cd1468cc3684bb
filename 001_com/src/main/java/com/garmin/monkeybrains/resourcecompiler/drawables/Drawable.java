/*
 * Parses drawable elements of a resource XML tree and turns them into Monkey C source that builds
 * each drawable at run time. fromXml picks a drawable type by element name. The constructor
 * validates id, x, y, width, height, visible and class from the attributes, then lets child param
 * elements supply or override those values and keeps every param. preNewInstance must run before
 * newInstance: it chooses the local variable name and emits its declaration, and newInstance then
 * writes that name out. The public static helpers rewrite colors, justifications, coordinates and
 * percentages into Monkey C expression text.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables;

import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.ResourceParam;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.Bitmap;
import com.garmin.monkeybrains.resourcecompiler.drawables.selectables.Button;
import com.garmin.monkeybrains.resourcecompiler.drawables.selectables.Selectable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Generic drawable whose identity, position, size, visibility and optional class are fixed in the
 * constructor; only mLocalVarName and the justification fields are left to be set later.
 */
public class Drawable implements IDrawable {

    public static final String TAG_DRAWABLES = "drawables";
    public static final String TAG = "drawable";
    public static final String ITEM_DRAWABLE_LIST = "drawable-list";
    public static final String ITEM_SHAPE = "shape";
    public static final String ITEM_BITMAP = "bitmap";

    public static final String ATTR_CLASS = "class";
    public static final String ATTR_X = "x";
    public static final String ATTR_Y = "y";
    public static final String ATTR_WIDTH = "width";
    public static final String ATTR_HEIGHT = "height";
    public static final String ATTR_A = "a";
    public static final String ATTR_B = "b";
    public static final String ATTR_SHAPE_TYPE = "type";
    public static final String ATTR_RADIUS = "radius";
    public static final String ATTR_COLOR = "color";
    public static final String ATTR_BORDER_COLOR = "border_color";
    public static final String ATTR_BORDER_WIDTH = "border_width";
    public static final String ATTR_CORNER_RADIUS = "corner_radius";
    public static final String ATTR_FOREGROUND = "foreground";
    public static final String ATTR_BACKGROUND = "background";
    public static final String ATTR_VISIBLE = "visible";
    public static final String ATTR_X_JUSTIFICATION = "horizontalJustification";
    public static final String ATTR_Y_JUSTIFICATION = "verticalJustification";

    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_START = "start";
    public static final String ALIGN_TOP = "top";
    public static final String ALIGN_BOTTOM = "bottom";
    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_RIGHT = "right";

    public static final String DIMEN_FILL = "fill";

    public static final String RELATIVE_POSITION = "%";

    /**
     * Accepts a dotted name whose segments each start with a letter and continue with word
     * characters, such as "MyModule.MyDrawable".
     */
    public static final String[] CLASS_REGEXS = { "([a-zA-Z]{1}\\w*)(\\.[a-zA-Z]{1}\\w*)*" };

    /**
     * Regexs for width and height attributes of drawables
     */
    public static final String[] DIMENSION_REGEXS = { "^\\d+(\\.\\d+)?(%)?$", "^(0x)[0-9a-fA-F]+$",
            DIMEN_FILL };

    /**
     * Formats for width and height attributes of drawables
     */
    public static final String[] DIMENSION_FORMATS = { DIMEN_FILL, "a valid pixel value",
            "a valid relative position" };

    /**
     * Regexs for length attributes of drawables
     */
    public static final String[] LENGTH_REGEXS = { "^\\d+(\\.\\d+)?(%)?$", "^(0x)[0-9a-fA-F]+$" };

    /**
     * Formats for length attributes of drawables
     */
    public static final String[] LENGTH_FORMATS = { "a valid pixel value",
            "a valid relative position" };

    /**
     * Regexs for width attributes of drawables
     */
    public static final String[] WIDTH_REGEXS = { "^\\d+$", "^(0x)[0-9a-fA-F]+$" };

    /**
     * Formats for width attributes of drawables
     */
    public static final String[] WIDTH_FORMATS = { "a valid pixel value" };

    /**
     * Regexs for a color value
     */
    public static final String[] COLOR_REGEXS = { "Gfx\\.COLOR_\\w+", "Graphics\\.COLOR_\\w+",
            "(\\$\\.)?Toybox\\.Graphics\\.COLOR_\\w+", "(#|x|(0[xX]))?[0-9a-fA-F]{6}" };
    /**
     * Human-readable forms reported by validation for a color; the four entries describe the forms
     * COLOR_REGEXS accepts.
     */
    public static final String[] COLOR_FORMATS = { "Gfx.COLOR_<color id>",
            "Graphics.COLOR_<color id>", "Toybox.Graphics.COLOR_<color id>",
            "a 24-bit integer of the form 0xRRGGBB" };

    /**
     * Matches one TEXT_JUSTIFY constant behind a Gfx., Graphics., Toybox.Graphics. or
     * $.Toybox.Graphics. prefix; JUSTIFICATION_REGEXS joins such pieces with "|" and optional
     * spaces, so "Graphics.TEXT_JUSTIFY_LEFT | Graphics.TEXT_JUSTIFY_VCENTER" fits.
     */
    private static final String JUSTIFICATION_PIECE = "(((Gfx\\.)|(Graphics\\.)|((\\$\\.)?Toybox\\.Graphics\\.))TEXT_JUSTIFY_\\w+)";
    /**
     * Regexs for a justification value
     */
    public static final String[] JUSTIFICATION_REGEXS = { JUSTIFICATION_PIECE + "(\\s*\\|\\s*"
            + JUSTIFICATION_PIECE + ")*"

    };
    public static final String[] JUSTIFICATION_FORMATS = {
            "Gfx.TEXT_JUSTIFY_<justification id>",
            "Graphics.TEXT_JUSTIFY_<justification id>",
            "Toybox.Graphics.TEXT_JUSTIFY_<justification id>",
    };

    /**
     * Regexs for a font value
     */
    public static final String[] FONT_REGEXS = { "Gfx\\.FONT_\\w+", "Graphics\\.FONT_\\w+",
            "(\\$\\.)?Toybox\\.Graphics\\.FONT_\\w+" };
    public static final String[] FONT_FORMATS = { "Gfx.FONT_<font id>",
            "Graphics.FONT_<font id>", "Toybox.Graphics.FONT_<font id>",
            "a valid resource reference" };

    /**
     * Anchored on both ends, so only lowercase "true" or "false" passes.
     */
    public static final String[] VISIBLE_REGEXS = { "^(true|false)$" };

    /**
     * Accepts signed integers ("-10"), signed decimal percentages ("12.5%"), signed hex ("0x1A"),
     * Ui or WatchUi LAYOUT_HALIGN constants with an optional Toybox. or $.Toybox. prefix, and the
     * four alignment keywords.
     */
    public static final String[] COORDINATE_X_REGEXS = { "^-?\\d+$",
            "^-?\\d+(\\.\\d+)?%$", "^-?(0x)[0-9a-fA-F]+$", "(((\\$\\.)?Toybox\\.)?Watch)?Ui\\.LAYOUT_HALIGN_\\w+",
            ALIGN_CENTER, ALIGN_START, ALIGN_LEFT, ALIGN_RIGHT };
    /**
     * parseXJustification passes this array both as the patterns and as the format text, so
     * horizontalJustification accepts only center, left or right.
     */
    public static final String[] X_JUSTIFICATION_FORMATS = { ALIGN_CENTER,
            ALIGN_LEFT, ALIGN_RIGHT };

    public static final String[] COORDINATE_Y_REGEXS = { "^-?\\d+$",
            "^-?\\d+(\\.\\d+)?%$", "^-?(0x)[0-9a-fA-F]+$", "(((\\$\\.)?Toybox\\.)?Watch)?Ui\\.LAYOUT_VALIGN_\\w+",
            ALIGN_CENTER, ALIGN_START, ALIGN_TOP, ALIGN_BOTTOM };
    /**
     * Used the same way by parseYJustification, limiting verticalJustification to center, top or
     * bottom.
     */
    public static final String[] Y_JUSTIFICATION_FORMATS = { ALIGN_CENTER,
            ALIGN_TOP, ALIGN_BOTTOM };

    /**
     * Format text reported when an x attribute or locX param fails COORDINATE_X_REGEXS.
     */
    private static final String[] COORDINATE_X_FORMATS = { ALIGN_CENTER, ALIGN_START, ALIGN_LEFT,
            ALIGN_RIGHT, "a valid pixel value", "a valid relative position",
            "WatchUi.LAYOUT_HALIGN_<align id>" };

    private static final String[] COORDINATE_Y_FORMATS = { ALIGN_CENTER, ALIGN_START, ALIGN_TOP,
            ALIGN_BOTTOM, "a valid pixel value", "a valid relative position",
            "WatchUi.LAYOUT_VALIGN_<align id>" };

    /**
     * Names of the param elements the constructor recognizes, which double as keys in the options
     * hash from buildAttributesHash.
     */
    public static final String IQ_PROP_ID = "identifier";
    public static final String IQ_PROP_X = "locX";
    public static final String IQ_PROP_Y = "locY";
    public static final String IQ_PROP_WIDTH = "width";
    public static final String IQ_PROP_HEIGHT = "height";
    public static final String IQ_PROP_VISIBLE = "visible";

    /**
     * Empty set passed by the three-argument constructor; nothing in this class adds to it, so
     * that constructor reads no x, y, width or height attribute and those values can come only
     * from params.
     */
    private static final Set<String> VALID_ATTRIBUTES = new HashSet<String>();

    /**
     * Returns null when the exclude attribute parses as true or when the element name is unknown
     * (after reporting an error), so callers must handle null. Bitmap elements are read with ids
     * disallowed.
     */
    public static IDrawable fromXml(ResourceCompilerContext context, Element xml) {
        final String name = xml.getNodeName();
        // Bitmap drawables don't allow ids
        final boolean allowIds = !name.equals(Drawable.ITEM_BITMAP);
        Map<String, String> attributes = context.getAttributes(xml, allowIds);
        // parseBoolean yields false for a missing value or anything but "true" in any case, so a
        // drawable without exclude is kept.
        if (Boolean.parseBoolean(attributes.get("exclude")))
            return null;

        // Names are matched exactly and case-sensitively; "label" builds a Text, and TextArea
        // receives the whole element rather than only its children.
        if (name.equals("layout"))
            return new Layout(context, attributes, xml.getChildNodes());
        else if (name.equals("label"))
            return new Text(context, attributes, xml.getChildNodes());
        else if (name.equals("text-area"))
            return new TextArea(context, attributes, xml);
        else if (name.equals(Drawable.ITEM_BITMAP))
            return new Bitmap(context, attributes, xml.getChildNodes());
        else if (name.equals("selectable"))
            return new Selectable(context, attributes, xml.getChildNodes());
        else if (name.equals("button"))
            return new Button(context, attributes, xml.getChildNodes());
        else if (name.equals("drawable"))
            return new Drawable(context, attributes, xml.getChildNodes());
        context.error("Drawable '" + name + "' not supported.");
        return null;
    }

    /**
     * Normalizes a color to Monkey C text: symbolic Graphics constants pass through, "#FF0000" and
     * "xFF0000" both become "0xFF0000", "0X..." is kept, and a bare "FF0000" gets "0x" prepended.
     * The argument must not be null.
     */
    public static String convertColorValue(String color) {
        if (color.startsWith("Gfx.") || color.startsWith("Graphics.") || color.startsWith("Toybox.Graphics.") ||
                color.startsWith("$.Toybox.Graphics."))
            return color;
        else if (color.startsWith("#")) {
            return "0x" + color.substring(1);
        } else if (color.startsWith("x"))
            return "0" + color;
        else if (color.startsWith("0x") || color.startsWith("0X")) {
            return color;
        } else
            return "0x" + color;
    }

    /**
     * Splits on "|", trims each part and rejoins without spaces, so "Graphics.TEXT_JUSTIFY_LEFT |
     * Graphics.TEXT_JUSTIFY_VCENTER" becomes
     * "Graphics.TEXT_JUSTIFY_LEFT|Graphics.TEXT_JUSTIFY_VCENTER". A value with no "|" comes back
     * trimmed.
     */
    public static String convertJustificationValue(String justification) {
        ArrayList<String> justificationValues = new ArrayList<String>();
        if (justification.contains("|")) {
            for (String justificationValue : justification.split("\\|")) {
                justificationValues.add(justificationValue);
            }
        } else {
            justificationValues.add(justification);
        }
        // Each part is trimmed and written back at the same index, so the order of parts is
        // preserved.
        for (int i = 0; i < justificationValues.size(); i++) {
            String justificationValue = justificationValues.get(i).trim();

            if (justificationValue.startsWith("Gfx.")
                    || justificationValue.startsWith("Graphics.")
                    || justificationValue.startsWith("Toybox.Graphics")) {
                justificationValues.set(i, justificationValue);
            } else {
                justificationValues.set(i, justificationValue);
            }
        }
        // The separator is added only once the builder holds text, so no leading "|" appears.
        StringBuilder sb = new StringBuilder();
        for (String justificationValue : justificationValues) {
            if (sb.length() != 0)
                sb.append("|");
            sb.append(justificationValue);
        }
        return sb.toString();
    }

    /**
     * A null or empty coordinate becomes "0"; the keywords center, start, left and right, matched
     * case-sensitively, become WatchUi.LAYOUT_HALIGN_* names; any other value, such as "10" or
     * "0x1A", is returned unchanged.
     */
    public static String convertXCoordinateToLayoutConstant(String coord) {
        if (coord == null || coord.isEmpty()) {
            return "0"; // Default X coordinate
        } else if (coord.equals(ALIGN_CENTER)) {
            return "WatchUi.LAYOUT_HALIGN_CENTER";
        } else if (coord.equals(ALIGN_START)) {
            return "WatchUi.LAYOUT_HALIGN_START";
        } else if (coord.equals(ALIGN_LEFT)) {
            return "WatchUi.LAYOUT_HALIGN_LEFT";
        } else if (coord.equals(ALIGN_RIGHT)) {
            return "WatchUi.LAYOUT_HALIGN_RIGHT";
        } else {
            return coord;
        }
    }

    /**
     * Same as the x version, mapping center, start, top and bottom to WatchUi.LAYOUT_VALIGN_*
     * names and a null or empty value to "0".
     */
    public static String convertYCoordinateToLayoutConstant(String coord) {
        if (coord == null || coord.isEmpty()) {
            return "0"; // Default Y coordinate
        } else if (coord.equals(ALIGN_CENTER)) {
            return "WatchUi.LAYOUT_VALIGN_CENTER";
        } else if (coord.equals(ALIGN_START)) {
            return "WatchUi.LAYOUT_VALIGN_START";
        } else if (coord.equals(ALIGN_TOP)) {
            return "WatchUi.LAYOUT_VALIGN_TOP";
        } else if (coord.equals(ALIGN_BOTTOM)) {
            return "WatchUi.LAYOUT_VALIGN_BOTTOM";
        } else {
            return coord;
        }
    }

    /**
     * Drops the last character and divides by 100.0, so "25%" becomes "(25 / 100.0)". Callers
     * check for a trailing "%" first; an empty string would throw.
     */
    public static String extractPercentage(String coord) {
        return "(" + coord.substring(0, coord.length() - 1) + " / 100.0)";
    }

    /**
     * Validates horizontalJustification as a warning and returns it, or null. When x is itself an
     * alignment keyword the justification is dropped with a warning, since x then already fixes
     * the alignment.
     */
    public static String parseXJustification(ResourceCompilerContext context, Map<String, String> attributes,
            String x) {
        String xJustification = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN,
                attributes, ATTR_X_JUSTIFICATION, X_JUSTIFICATION_FORMATS, X_JUSTIFICATION_FORMATS);
        if (xJustification != null) {
            // canJustify is false only for an alignment keyword, so numeric or constant x values
            // keep the justification.
            if (!canJustify(x)) {
                context.warning(
                        "Attribute '" + ATTR_X_JUSTIFICATION + "' can't be used with another x justification: " +
                                ATTR_X + "='" + x + "', " +
                                "attribute ignored.");
                xJustification = null;
            }
        }
        return xJustification;
    }

    public static String parseYJustification(ResourceCompilerContext context, Map<String, String> attributes,
            String y) {
        String yJustification = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN,
                attributes, ATTR_Y_JUSTIFICATION, Y_JUSTIFICATION_FORMATS, Y_JUSTIFICATION_FORMATS);
        if (yJustification != null) {
            if (!canJustify(y)) {
                context.warning(
                        "Attribute '" + ATTR_Y_JUSTIFICATION + "' can't be used with another y justification: " +
                                ATTR_Y + "='" + y + "' , " +
                                "attribute ignored.");
                yJustification = null;
            }
        }
        return yJustification;
    }

    /**
     * True for null and for any value other than the six alignment keywords, compared ignoring
     * case: "Center" gives false, "10" and "WatchUi.LAYOUT_HALIGN_CENTER" give true.
     */
    public static boolean canJustify(String s) {
        return s == null
                || !(s.equalsIgnoreCase(ALIGN_BOTTOM) ||
                        s.equalsIgnoreCase(ALIGN_TOP) ||
                        s.equalsIgnoreCase(ALIGN_LEFT) ||
                        s.equalsIgnoreCase(ALIGN_CENTER) ||
                        s.equalsIgnoreCase(ALIGN_RIGHT) ||
                        s.equalsIgnoreCase(ALIGN_START));
    }

    /**
     * Builds an expression that shifts x by the drawable's extent so the chosen edge or midpoint
     * lands on x. With xJust "center", x "100", left "0" and right "40" the result is "(100 - ((40
     * + 0) / 2))". A null argument or an unknown justification returns x unchanged.
     */
    public static String getJustifiedX(String xJust, String x, String left, String right) {
        if (xJust == null || x == null)
            return x;

        if (xJust.equalsIgnoreCase(ALIGN_LEFT))
            return "(" + x + " - " + left + ")";
        if (xJust.equalsIgnoreCase(ALIGN_RIGHT))
            return "(" + x + " - " + right + ")";
        if (xJust.equalsIgnoreCase(ALIGN_CENTER))
            return "(" + x + " - ((" + right + " + " + left + ") / 2))";

        return x;
    }

    /**
     * Vertical counterpart of getJustifiedX: with yJust "bottom", y "50" and lower "20" the result
     * is "(50 - 20)"; top subtracts upper, center subtracts the midpoint of lower and upper.
     */
    public static String getJustifiedY(String yJust, String y, String upper, String lower) {
        if (yJust == null || y == null)
            return y;

        if (yJust.equalsIgnoreCase(ALIGN_TOP))
            return "(" + y + " - " + upper + ")";
        if (yJust.equalsIgnoreCase(ALIGN_BOTTOM))
            return "(" + y + " - " + lower + ")";
        if (yJust.equalsIgnoreCase(ALIGN_CENTER))
            return "(" + y + " - ((" + lower + " + " + upper + ") / 2))";

        return y;
    }

    /**
     * Applies the stored mXJustification; while it is null, x comes back unchanged.
     */
    public String getJustifiedX(String x, String left, String right) {
        return getJustifiedX(mXJustification, x, left, right);
    }

    public String getJustifiedY(String y, String upper, String lower) {
        return getJustifiedY(mYJustification, y, upper, lower);
    }

    protected final ResourceCompilerContext mContext;

    /**
     * Validated id; when an identifier param is also given an error is reported and the param
     * value is the one kept.
     */
    protected final String mId;

    /**
     * Optional dotted class name; when set, preNewInstance constructs that class with the options
     * hash instead of a generated Rez drawable.
     */
    protected final String mClass;

    /**
     * Every param child in document order, including those whose values were also copied into mId,
     * mX, mY, mWidth or mHeight.
     */
    protected final ArrayList<ResourceParam> mParams;

    /**
     * Validated raw text; percentages and alignment keywords are converted only in
     * buildAttributesHash.
     */
    protected String mX;

    protected String mY;

    protected String mWidth;

    protected String mHeight;

    /**
     * Barrel name taken from the context at construction; null leaves the emitted Rez reference
     * without a barrel prefix.
     */
    protected String mBarrel;

    /**
     * Result of the context's visibility check on the id and visible value; false makes
     * preNewInstance and buildAttributesHash hide the drawable.
     */
    protected boolean mVisible;

    /**
     * Read by the instance getJustifiedX and getJustifiedY; this class never assigns them, so they
     * start null.
     */
    protected String mXJustification;
    protected String mYJustification;

    /**
     * Set by preNewInstance; null makes newInstance emit nothing.
     */
    protected String mLocalVarName;

    /**
     * Source location captured at construction and passed along when preNewInstance records a
     * resource reference.
     */
    protected FileInfo mFileInfo;

    /**
     * Uses the empty VALID_ATTRIBUTES, so position and size can come only from param children.
     */
    public Drawable(ResourceCompilerContext context, Map<String, String> attributes,
            NodeList childNodes) {
        this(context, attributes, childNodes, VALID_ATTRIBUTES);
    }

    /**
     * Attributes are read first and params second, so a param that repeats an attribute can be
     * detected and its value replaces the attribute's.
     */
    public Drawable(ResourceCompilerContext context, Map<String, String> attributes,
            NodeList childNodes, Set<String> validAttributes) {
        mContext = context;
        mFileInfo = mContext.getFileInfo();

        // The id must start with a letter or underscore followed by word characters; a failure is
        // reported as an error rather than a warning.
        String id = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributes, "id",
                "([a-zA-Z_]){1}(\\w)*", null);

        String x = null;
        String y = null;
        String width = null;
        String height = null;

        // Each of x, y, width and height is read only if its name is in validAttributes; otherwise
        // the local stays null.
        if (validAttributes.contains("x")) {
            x = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributes, ATTR_X,
                    COORDINATE_X_REGEXS, COORDINATE_X_FORMATS);
        }

        if (validAttributes.contains("y")) {
            y = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributes, ATTR_Y,
                    COORDINATE_Y_REGEXS, COORDINATE_Y_FORMATS);
        }

        if (validAttributes.contains("width")) {
            width = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributes,
                    ATTR_WIDTH, DIMENSION_REGEXS, DIMENSION_FORMATS);
        }

        if (validAttributes.contains("height")) {
            height = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributes,
                    ATTR_HEIGHT, DIMENSION_REGEXS, DIMENSION_FORMATS);
        }

        // Visible is read whatever validAttributes holds.
        String visible = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributes,
                ATTR_VISIBLE, VISIBLE_REGEXS, null);

        // Read params and update attributes accordingly
        mParams = new ArrayList<ResourceParam>();
        // Only element children named "param" are handled; text, comments and other elements are
        // skipped.
        if (childNodes.getLength() != 0) {
            for (int i = 0; i < childNodes.getLength(); ++i) {
                Node childNode = childNodes.item(i);
                if (childNode.getNodeType() != Element.ELEMENT_NODE)
                    continue;
                Element childElem = (Element) childNode;
                if (childElem.getTagName().equals("param")) {
                    ResourceParam param = new ResourceParam(context, childElem);
                    // Points the context at the param element so any message raised while
                    // validating it carries that location; cleared after the param is stored.
                    context.setPosition(param.getElement()); // Set the position
                                                             // to the param
                                                             // element
                    if (param.getName().equals(IQ_PROP_ID)) {
                        // The id conflict is judged from the attribute map, while the x, y, width
                        // and height conflicts below test the value already read, so they fire
                        // only when that attribute was allowed and validated to a non-null value.
                        if (attributes.containsKey("id"))
                            context.error("Attribute 'id' and '"
                                    + IQ_PROP_ID + "' param cannot both be defined.");
                        // The raw value, not getValue, is what gets validated against the id
                        // pattern.
                        id = context.validateResourceParam(ResourceCompilerContext.ValidationType.ERROR, IQ_PROP_ID,
                                param.getRawValue() // Use raw value
                                , "([a-zA-Z_]){1}(\\w)*", null);
                    } else if (param.getName().equals(IQ_PROP_X)) {
                        if (x != null)
                            context.error("Attribute '" + ATTR_X + "' and '"
                                    + IQ_PROP_X + "' param cannot both be defined.");
                        x = context.validateResourceParam(ResourceCompilerContext.ValidationType.WARN, IQ_PROP_X,
                                param.getRawValue(), COORDINATE_X_REGEXS, COORDINATE_X_FORMATS);
                    } else if (param.getName().equals(IQ_PROP_Y)) {
                        if (y != null)
                            context.error("Attribute '" + ATTR_Y + "' and '"
                                    + IQ_PROP_Y + "' param cannot both be defined.");
                        y = context.validateResourceParam(ResourceCompilerContext.ValidationType.WARN, IQ_PROP_Y,
                                param.getRawValue(), COORDINATE_Y_REGEXS, COORDINATE_Y_FORMATS);
                    } else if (param.getName().equals(IQ_PROP_WIDTH)) {
                        if (width != null)
                            context.error("Attribute '" + ATTR_WIDTH + "' and '"
                                    + IQ_PROP_WIDTH + "' param cannot both be defined.");
                        width = context.validateResourceParam(ResourceCompilerContext.ValidationType.WARN,
                                IQ_PROP_WIDTH, param.getRawValue(), DIMENSION_REGEXS, DIMENSION_FORMATS);
                    } else if (param.getName().equals(IQ_PROP_HEIGHT)) {
                        if (height != null)
                            context.error("Attribute '" + ATTR_HEIGHT + "' and '"
                                    + IQ_PROP_HEIGHT + "' param cannot both be defined.");
                        height = context.validateResourceParam(ResourceCompilerContext.ValidationType.WARN,
                                IQ_PROP_HEIGHT, param.getRawValue(), DIMENSION_REGEXS, DIMENSION_FORMATS);
                    } else if (param.getName().equals(IQ_PROP_VISIBLE)) {
                        if (attributes.containsKey("visible"))
                            context.error("Attribute '" + ATTR_VISIBLE + "' and '"
                                    + IQ_PROP_VISIBLE + "' param cannot both be defined.");
                        visible = context.validateResourceParam(ResourceCompilerContext.ValidationType.ERROR,
                                IQ_PROP_VISIBLE, param.getRawValue(), VISIBLE_REGEXS, null);
                    }
                    // Every param is kept, whether or not its name was recognized above.
                    mParams.add(param);

                    context.clearPosition(); // Clear the position
                }
            }
        }

        mId = id;
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        // Visibility is decided by the context from the final id and visible text, so a visible
        // param already counts here.
        mVisible = context.validateDrawableIsVisibleSupport(id, visible);
        mBarrel = context.getBarrelName();
        // Class is read last and validated as an error against CLASS_REGEXS.
        mClass = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributes,
                ATTR_CLASS, CLASS_REGEXS, null);
    }

    public String getId() {
        return mId;
    }

    public String getBarrel() {
        return mBarrel;
    }

    /**
     * Names the variable after the id, or a 20-character random string when there is none. With a
     * class it emits a constructor call with the options hash; with only an id it instantiates the
     * generated Rez drawable, defaults its identifier and hides it when not visible; with neither,
     * the name is reset to null. For id "logo" and no barrel the emitted line is "var
     * rez_cmp_local_custom_drawable_logo = new $.Rez.Drawables.logo();".
     */
    @Override
    public void preNewInstance(MonkeyCWriter writer) {
        if (mId != null)
            mLocalVarName = "rez_cmp_local_custom_drawable_" + mId;
        else
            mLocalVarName = "rez_cmp_local_custom_drawable_" + mContext.randomString(20);

        // Built before the branch but used only when a class is set.
        final HashMap<String, String> attributes = buildAttributesHash();

        if (mClass != null) {
            writer.emitLine("var " + mLocalVarName + " = new " + mClass + "(" +
                    Resource.optionsToMonkeyCHash(attributes) + ");");
        } else if (mId != null) {
            // Records that this barrel's Drawables entry for the id is referenced from this file.
            mContext.getReferencedResources().addReference(mBarrel, "Drawables", mId,
                    mFileInfo);
            writer.emitLine(
                    "var " + mLocalVarName + " = new $." +
                            ((mBarrel == null) ? "" : (mBarrel + "."))
                            + "Rez" + "."
                            + "Drawables" + "."
                            + mId + "();");

            // Default the identifier to the drawable id
            writer.emitLine("if (" + mLocalVarName + "." + IQ_PROP_ID + " == null) {");
            // Assigns the id as a quoted string literal to the identifier field.
            writer.emitLine(mLocalVarName + "." + IQ_PROP_ID + " = \"" + mId + "\";");
            writer.emitLine("}");

            // The emitted code checks setVisible with "has" at run time, so objects lacking that
            // method are left as they are.
            if (!mVisible) {
                writer.emitLine("if (" + mLocalVarName + " has :setVisible) {");
                writer.emitLine(mLocalVarName + ".setVisible(false);");
                writer.emitLine("}");
            }
        } else
            mLocalVarName = null;
    }

    /**
     * A generic drawable contributes no resources of its own; callers get null.
     */
    @Override
    public Map<String, String> getResources() {
        return null;
    }

    /**
     * Writes only the variable declared by preNewInstance, as an expression, so preNewInstance
     * must have run first.
     */
    @Override
    public void newInstance(MonkeyCWriter writer) {
        if (mLocalVarName != null) {
            writer.emit(mLocalVarName);
        }
    }

    /**
     * Builds the options hash: keys are the IQ_PROP names and params, values are Monkey C
     * expression text that needs a "dc" variable in scope where it is emitted. Width "fill" or
     * empty becomes "dc.getWidth()", width "50%" becomes "(dc.getWidth() * (50 / 100.0))", x
     * "center" becomes "WatchUi.LAYOUT_HALIGN_CENTER" and y "25%" becomes "(dc.getHeight() * (25 /
     * 100.0))".
     */
    protected HashMap<String, String> buildAttributesHash() {
        HashMap<String, String> attributes = new HashMap<String, String>();
        String x = mX;
        String y = mY;
        String width = mWidth;
        String height = mHeight;
        // The id is wrapped in double quotes so it is emitted as a string literal.
        if (mId != null && !mId.startsWith("@")) {
            // Include the identifier attribute only if it's not referencing
            // some other drawable
            attributes.put(IQ_PROP_ID, '"' + mId + '"');
        }

        // Plain pixel and hex widths pass through as written; the same holds for height below.
        if (mWidth != null) {
            if (mWidth.isEmpty() || mWidth.equals(DIMEN_FILL)) {
                width = "dc.getWidth()";
            } else if (mWidth.endsWith(RELATIVE_POSITION)) {
                width = "(dc.getWidth() * " + extractPercentage(mWidth) + ")";
            }
            attributes.put(IQ_PROP_WIDTH, width);
        }

        if (mHeight != null) {
            if (mHeight.isEmpty() || mHeight.equals(DIMEN_FILL)) {
                height = "dc.getHeight()";
            } else if (mHeight.endsWith(RELATIVE_POSITION)) {
                height = "(dc.getHeight() * " + extractPercentage(mHeight) + ")";
            }
            attributes.put(IQ_PROP_HEIGHT, height);
        }

        // Non-percentage x values go through convertXCoordinateToLayoutConstant, so keywords
        // become layout constants and numbers stay as they are.
        if (mX != null) {
            if (mX.endsWith(RELATIVE_POSITION)) {
                x = "(dc.getWidth() * " + extractPercentage(mX) + ")";
            } else {
                x = convertXCoordinateToLayoutConstant(mX);
            }
            attributes.put(IQ_PROP_X, x);
        }

        if (mY != null) {
            if (mY.endsWith(RELATIVE_POSITION)) {
                y = "(dc.getHeight() * " + extractPercentage(mY) + ")";
            } else {
                y = convertYCoordinateToLayoutConstant(mY);
            }
            attributes.put(IQ_PROP_Y, y);
        }

        // Only a false visibility is written; a visible drawable omits the key.
        if (!mVisible) {
            attributes.put(IQ_PROP_VISIBLE, Boolean.toString(false));
        }

        // Add params as attributes
        for (ResourceParam param : mParams) {
            // An identifier param replaces the quoted id put above, since both use the same key; a
            // visible param likewise overwrites the "false" entry through the general case below.
            if (param.getName().equals(IQ_PROP_ID)) {
                attributes.put(param.getName(), '"' + param.getValue() + '"');
            } else if (param.getName().equals(IQ_PROP_X)) {
                // locX, locY, width and height were already converted above from mX, mY, mWidth
                // and mHeight, which hold the param values.
                if (mX == null)
                    attributes.put(param.getName(), convertXCoordinateToLayoutConstant(param.getValue()));
            } else if (param.getName().equals(IQ_PROP_Y)) {
                // locX and locY params are converted here only when the matching field is null;
                // otherwise they were already handled through mX or mY.
                if (mY == null)
                    attributes.put(param.getName(), convertYCoordinateToLayoutConstant(param.getValue()));
            } else if (!(param.getName().equals(IQ_PROP_WIDTH) && mWidth != null)
                    && !(param.getName().equals(IQ_PROP_HEIGHT) && mHeight != null)) {
                // Any other param, including unrecognized names, is copied with its getValue text;
                // a later param with the same name overwrites an earlier one.
                attributes.put(param.getName(), param.getValue());
            }
        }
        return attributes;
    }

    protected String formatRezId(String text) {
        if (text.startsWith("@")) {
            String module = Resource.getBarrelModule(text, "Drawables");
            text = text.replace("@" + module,
                    "$." + module + "Rez" + ".");
        } else if (text.startsWith("\\@")) {
            text = text.substring(1);
        }
        return text;
    }

}
