/*
 * Turns a "text-area" resource element into Monkey C source that builds a sized, multi-font text
 * area. The constructor requires width and height, reads text, color, background and justification
 * from attributes or overriding params, and collects a font list from the font attribute, a
 * "fonts" attribute list, or nested fonts/font elements. TrueType fonts are parsed as they are
 * read and kept in mTTFonts under the index they occupy in mFonts. buildAttributesHash turns the
 * list into a typed Monkey C array, quotes or resolves the text, and turns
 * left/center/right/top/bottom/percentage positions into locX/locY expressions. preNewInstance
 * calls it before emitting the constructor call, which fills mResources for getResources.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables;

import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.ResourceParam;
import com.garmin.monkeybrains.resourcecompiler.fonts.TTFont;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An area of text with known size.
 *
 */
public class TextArea extends Drawable
{
	/**
	 * Drawable tag name.
	 */
	public static final String TAG = "text-area";
	 
	/**
	 * Text attribute name.
	 */
	protected static final String ATTR_TEXT = "text";
	

	/**
	 * Text color attribute name.
	 */
	protected static final String ATTR_COLOR = "color";
	

	/**
	 * Drawing justification attribute name.
	 */
	protected static final String ATTR_JUSTIFICATION = "justification";
	

	/**
	 * Font resource reference attribute name.
	 */
	protected static final String ATTR_FONT = "font";

	/**
	 * Resource param names; each may not be combined with its associated attribute.
	 */
	private static final String IQ_PROP_TEXT = "text";
	private static final String IQ_PROP_COLOR = "color";
	private static final String IQ_PROP_JUSTIFICATION = "justification";
	private static final String IQ_PROP_FONT = "font";
	/**
	 * Names both the attribute and the nested element that carry a list of fonts.
	 */
	private static final String IQ_PROP_FONTS = "fonts";
	private static final String IQ_PROP_BACKGROUND = "backgroundColor";
	

	/**
	 * The valid attributes for this item.
	 */
	private static final Set<String> VALID_ATTRIBUTES = new HashSet<>(Arrays.asList(
			"x", "y", "width", "height"));

	/**
	 * Font resource references.
	 */
	protected final List<String> mFonts;

	/**
	 * Map of generated resource names to reference strings.
	 */
	protected final Map<String, String> mResources;

	/**
	 * The id-string or reference-string.
	 */
	protected final String mText;

	/**
	 * Color value from the attribute. 
	 */
	protected final String mColor;
	
	/**
	 * Background color value from the attribute. 
	 */
	protected final String mBackgroundColor;

	/**
	 * Justification value from the attribute. 
	 */
	protected final String mJustification;
	
	/**
	 * TrueType Fonts, keyed by their index in the font list.
	 */
	private final Map<Integer, TTFont> mTTFonts;

	/**
	 * Constructor.
	 * 
	 * @param context The compiler context.
	 * @param attributes Attribute values for the resource.
	 * @param xml The XML of this resource.
	 */
	@SuppressWarnings("unchecked")
	public TextArea(ResourceCompilerContext context, Map<String, String> attributes, Element xml) {
		// Width and height are valid here and checked just below; centred and right/bottom
		// positions later use them.
		super(context, attributes, xml.getChildNodes(), VALID_ATTRIBUTES);

		// Error messages name the element by its id, or by the tag name when there is no id.
		String id = (mId != null && !mId.isEmpty()) ? mId : TAG;
		if (!attributes.containsKey("width")) {
			context.error(String.format("Attribute '%s' must appear on element '%s'.", "width", id));
		}

		if (!attributes.containsKey("height")) {
			context.error(String.format("Attribute '%s' must appear on element '%s'.", "height", id));
		}

		List<String> fonts = new ArrayList<>();
		Map<Integer, TTFont> ttFonts = new HashMap<>();
		// A single font attribute becomes entry 0, so a TrueType font parsed from it is stored
		// under key 0 to match its list position.
		if (attributes.containsKey(ATTR_FONT)) {
			String font = attributes.get(ATTR_FONT);
			if (font.startsWith("@")) {
				context.validateResourceReference(ATTR_FONT, font, "Fonts");
			} else if (font.startsWith("#")) {
				TTFont ttfont = TTFont.validateTTFont(font, ATTR_FONT, ResourceCompilerContext.ReferenceType.ATTRIBUTE, context);
				ttFonts.put(0, ttfont);
			} else {
				font = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributes, ATTR_FONT, FONT_REGEXS, FONT_FORMATS);
			}
			fonts.add(font);
		}

		String text = attributes.get(ATTR_TEXT);
		if (text != null && text.startsWith("@")) {
			context.validateResourceReference(ATTR_TEXT, text, "Strings");
		}

		String color = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributes, ATTR_COLOR, COLOR_REGEXS, COLOR_FORMATS);

		String backgroundColor = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributes, "background", COLOR_REGEXS, COLOR_FORMATS);

		String justification = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributes, ATTR_JUSTIFICATION, JUSTIFICATION_REGEXS, JUSTIFICATION_FORMATS);
		
		// The same override loop as the single-line label, but with no "font" param; fonts are
		// handled after the loop instead.
		for (Iterator<ResourceParam> iterator = mParams.iterator(); iterator.hasNext(); ) {
			ResourceParam param = iterator.next();

			context.setPosition(param.getElement());
			if (param.getName().equals(IQ_PROP_TEXT)) {
				if (attributes.containsKey(ATTR_TEXT))
					context.error("Attribute '" + ATTR_TEXT + "' and '" + IQ_PROP_TEXT + "' param cannot both be defined.");
				text = param.getRawValue();
				iterator.remove();
			} else if (param.getName().equals(IQ_PROP_COLOR)) {
				if (attributes.containsKey(ATTR_COLOR))
					context.error("Attribute '" + ATTR_COLOR + "' and '" + IQ_PROP_COLOR + "' param cannot both be defined.");
				color = context.validateResourceParam(ResourceCompilerContext.ValidationType.ERROR, IQ_PROP_COLOR, param.getRawValue(), COLOR_REGEXS, COLOR_FORMATS);
				iterator.remove();
			} else if (param.getName().equals(IQ_PROP_BACKGROUND)) {
				if (attributes.containsKey("background"))
					context.error("Attribute 'background' and '" + IQ_PROP_BACKGROUND + "' param cannot both be defined.");
				backgroundColor = context.validateResourceParam(ResourceCompilerContext.ValidationType.ERROR, IQ_PROP_BACKGROUND, param.getRawValue(), COLOR_REGEXS, COLOR_FORMATS);
				iterator.remove();
			} else if (param.getName().equals(IQ_PROP_JUSTIFICATION)) {
				if (attributes.containsKey(ATTR_JUSTIFICATION))
					context.error("Attribute '" + ATTR_JUSTIFICATION + "' and '" + IQ_PROP_JUSTIFICATION + "' param cannot both be defined.");
				justification = context.validateResourceParam(ResourceCompilerContext.ValidationType.ERROR, IQ_PROP_JUSTIFICATION, param.getRawValue(), JUSTIFICATION_REGEXS, JUSTIFICATION_FORMATS);
				iterator.remove();
			}
			context.clearPosition();
		}
		
		// getElementsByTagName matches "fonts" elements at any depth under this element. A "fonts"
		// value in the attribute map conflicts with them and with the single font attribute.
		NodeList fontsNodes = xml.getElementsByTagName(IQ_PROP_FONTS);
		if (attributes.containsKey(IQ_PROP_FONTS)) {
			if (fontsNodes.getLength() > 0) {
				context.error(String.format("Attribute '%s' cannot be defined in the personality and as a resource param in '%s'.", IQ_PROP_FONTS, id));
			} else {
				if (attributes.containsKey(ATTR_FONT)) {
					context.error("Attribute '" + ATTR_FONT + "' and '" + IQ_PROP_FONTS + "' cannot both be defined.");
				} else {
					// For example, [@Fonts.a, "Graphics.FONT_TINY"] loses its brackets, is split
					// on commas, trimmed and unquoted, giving @Fonts.a and Graphics.FONT_TINY.
					// fonts.size() before add is the index the entry will take.
					String fontsString = attributes.get(IQ_PROP_FONTS);
					if (fontsString.startsWith("[") && fontsString.endsWith("]")) {
						fontsString = fontsString.substring(1, fontsString.length()-1);
					}
					String[] fontValues = fontsString.split(",");
					for (String fontValue : fontValues) {
						fontValue = fontValue.trim();
						if (fontValue.startsWith("\"") && fontValue.endsWith("\"")) {
							fontValue = fontValue.substring(1, fontValue.length() - 1);
						}
						if (fontValue.startsWith("#")) {
							TTFont ttfont = TTFont.validateTTFont(fontValue, ATTR_FONT, ResourceCompilerContext.ReferenceType.ATTRIBUTE, context);
							ttFonts.put(fonts.size(), ttfont);
						} else {
							validateFont(fontValue, context);
						}
						fonts.add(fontValue);
					}
				}
			}
		} else {
			// Each fonts element errors if the font attribute is also set, then appends the text
			// of every nested font element in document order.
			for (int i = 0; i < fontsNodes.getLength(); ++i) {
				Element fontsNode = (Element) fontsNodes.item(i);
				context.setPosition(fontsNode);
				if (attributes.containsKey(ATTR_FONT)) {
					context.error("Attribute '" + ATTR_FONT + "' and '" + IQ_PROP_FONTS + "' param cannot both be defined.");
				}
				
				NodeList fontNodes = fontsNode.getElementsByTagName("font");
				for (int j = 0; j < fontNodes.getLength(); ++j) {
					Element fontNode = (Element) fontNodes.item(j);
					context.setPosition(fontNode);
					String font = fontNode.getTextContent();
					if (font.startsWith("#")) {
						TTFont ttfont = TTFont.validateTTFont(font, ATTR_FONT, ResourceCompilerContext.ReferenceType.ATTRIBUTE, context);
						ttFonts.put(fonts.size(), ttfont);
					} else {
						validateFont(font, context);
					}
					fonts.add(font);	
					// Cleared after each font and again after each fonts element, so later errors
					// are not attributed to them.
					context.clearPosition();
				}
				
				context.clearPosition();
			}
		}

		mFonts = fonts;
		mTTFonts = ttFonts;
		mText = text;
		mColor = color;
		mBackgroundColor = backgroundColor;
		mJustification = justification;
		
		mResources = new HashMap<>();
	}

	/**
	 * Empty or non-"@" values are checked against FONT_REGEXS, and "@" values as Fonts references.
	 * The result is discarded, so the raw value is what gets stored.
	 */
	private void validateFont(String font, ResourceCompilerContext context) {
		if (font.isEmpty() || !font.startsWith("@")) {
			context.validateResourceParam(ResourceCompilerContext.ValidationType.ERROR, IQ_PROP_FONTS, font, FONT_REGEXS, FONT_FORMATS);
		} else {
			context.validateResourceReference(IQ_PROP_FONTS, font, "Fonts", ResourceCompilerContext.ReferenceType.PARAM);
		}
	}
	
	/**
	 * Rebuild the attributes Hash.
	 */
	@Override
	protected HashMap<String, String> buildAttributesHash() {

		HashMap<String, String> attributes = super.buildAttributesHash();

		List<String> fonts = new ArrayList<String>();
		// When non-empty, fonts is mFonts itself, so the set calls below write the converted names
		// back into mFonts. An empty list becomes the single entry Graphics.FONT_MEDIUM.
		if (mFonts != null && !mFonts.isEmpty()) {
			fonts = mFonts;
		} else {
			fonts.add("Graphics.FONT_MEDIUM");
		}

		for (int i = 0; i < fonts.size(); ++i) {
			String font = fonts.get(i);
			// Converts each entry as the single-line label does, but a "#" entry looks up its
			// TTFont by the same list index.
			if (font.startsWith("@")) {
				String module = Resource.getBarrelModule(font, "Fonts");
				font = font.replace("@" + module, module + "Rez" + ".");
				String fontResourceId = "$." + font;
				font = "local_" + font.replace(".", "_");
				mResources.put(font, fontResourceId);				
				fonts.set(i, font);
			} else if (font.startsWith("#")) {
				TTFont ttfont = mTTFonts.get(i);
				if (ttfont == null) {
					fonts.set(i, "Graphics.FONT_MEDIUM");
				} else {
					fonts.set(i, ttfont.getVectorFont());
				}
			}
		}
		// For example, two entries give "[local_x,Graphics.FONT_TINY] as
		// Array<Graphics.FontType>".
		attributes.put(ATTR_FONT, "[" + String.join(",", fonts) +  "] as Array<Graphics.FontType>");

		String text = null;
		if (mText != null && !mText.isEmpty()) {
			text = mText;
		} else if (attributes.containsKey(ATTR_TEXT)) { 
			text = attributes.get(ATTR_TEXT);
		}

		// Unlike the single-line label, text is always written, as an empty string literal when
		// there is none.
		if (text != null) {
			if (text.startsWith("@")) {
				String module = Resource.getBarrelModule(text, "Strings");
				text = "$." + text.replace("@" + module, module + "Rez" + ".");
			} else if (text.startsWith("\\@")) {
				text = '"' + text.substring(1) + '"';
			} else {
				text = '"' + text + '"';
			}
		} else {
			text = '"' + "" + '"';
		}
		attributes.put(ATTR_TEXT, text);
		
		String color = null;
		if (mColor != null && !mColor.isEmpty()) {
			color = mColor;
		} else if (attributes.containsKey(ATTR_COLOR)) {
			color = attributes.get(ATTR_COLOR);
		}
		if (color != null) {
			attributes.put(ATTR_COLOR, convertColorValue(color));
		}
		
		String backgroundColor = null;
		if (mBackgroundColor != null && !mBackgroundColor.isEmpty()) {
			backgroundColor = mBackgroundColor;
		} else if (attributes.containsKey(IQ_PROP_BACKGROUND)) {
			backgroundColor = attributes.get(IQ_PROP_BACKGROUND);
		}
		if (backgroundColor != null) {
			attributes.put(IQ_PROP_BACKGROUND, convertColorValue(backgroundColor));
		}

		String justification = null;
		if (mJustification != null && !mJustification.isEmpty()) {
			justification = mJustification;
		} else if (attributes.containsKey(ATTR_JUSTIFICATION)) {
			justification = attributes.get(ATTR_JUSTIFICATION);
		}
		if (justification != null) {
			attributes.put(ATTR_JUSTIFICATION, convertJustificationValue(justification));
		}
		
		// The width attribute is pasted verbatim into the expression. With a screen 240 wide and
		// an area 100 wide, center gives 120 - 50 = 70 and right gives 140; unrecognised values
		// add no locX.
		if (mX != null) {
			String alignHorizontal = null;
			if (mX.equalsIgnoreCase("left")) {
				alignHorizontal = "0";
			} else if (mX.equalsIgnoreCase("center")) {
				alignHorizontal = "(dc.getWidth() / 2) - (" + attributes.get("width") + " / 2)";
			} else if (mX.equalsIgnoreCase("right")) {
				alignHorizontal = "(dc.getWidth() - " + attributes.get("width") + ")";
			} else if (mX.endsWith("%")) {
				String percentage = extractPercentage(mX);
				alignHorizontal = "(dc.getWidth() * " + percentage + ")";
			}
			if (alignHorizontal != null) {
				attributes.put("locX", alignHorizontal);
			}
		}
		
		// Mirrors the horizontal case with top, center and bottom, using the height attribute.
		if (mY != null) {
			String alignVertical = null;
			if (mY.equalsIgnoreCase("top")) {
				alignVertical = "0";
			} else if (mY.equalsIgnoreCase("center")) {
				alignVertical = "(dc.getHeight() / 2) - (" + attributes.get("height") + " / 2)";
			} else if (mY.equalsIgnoreCase("bottom")) {
				alignVertical = "(dc.getHeight() - " + attributes.get("height") + ")";
			} else if (mY.endsWith("%")) {
				String percentage = extractPercentage(mY);
				alignVertical = "(dc.getHeight() * " + percentage + ")";
			}
			if (alignVertical != null) {
				attributes.put("locY", alignVertical);
			}
		}
		
		return attributes;
	}
	
	/**
	 * @param writer Writes to the MonkeyC file.
	 */
	@Override
	public void preNewInstance(MonkeyCWriter writer) {
		
		// Must come first, because it fills mResources.
		HashMap<String, String> attributes = buildAttributesHash();
		
		if (mId != null && !mId.isEmpty()) {
			// Same naming rule as the single-line label, with a textarea prefix.
			mLocalVarName = "rez_cmp_local_textarea_" + mId;
		} else {
			mLocalVarName = "rez_cmp_local_textarea_" + mContext.randomString(10);
		}

		if (mClass != null && !mClass.isEmpty()) {
			writer.emitLine("var " + mLocalVarName + " = new " + mClass + "(");
		} else {
			writer.emitLine("var " + mLocalVarName + " = new WatchUi.TextArea(");
		}

		writer.emit(Resource.optionsToMonkeyCHash(attributes));
		writer.emit(");");
	}

	/**
	 * @return The local resource list.
	 */
	@Override
	public Map<String, String> getResources() {
		// Empty until buildAttributesHash has run.
		return mResources;
	}
}
