/*
 * Turns a "label" resource element into Monkey C source that builds a single-line text drawable.
 * The constructor reads the font, text, color, background and justification from attributes, then
 * lets matching resource params override them, and reports an error when both forms are given.
 * buildAttributesHash converts the stored values into Monkey C expressions, including
 * screen-relative locX/locY. preNewInstance must run that conversion before it emits the "var ...
 * = new ...(" statement, because the conversion fills mResources as a side effect and getResources
 * only returns what it added.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables;

import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.ResourceParam;
import com.garmin.monkeybrains.resourcecompiler.fonts.TTFont;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.NodeList;

/**
 * A single line of text.
 *
 */
public class Text extends Drawable implements IDrawable
{
	/**
	 * Resource tag name.
	 */
	public static final String TAG = "label";
	 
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
	 * Its matching attribute is spelled "background" in the constructor, while buildAttributesHash
	 * looks up this param name in the inherited hash.
	 */
	private static final String IQ_PROP_BACKGROUND = "backgroundColor";
	

	/**
	 * The valid attributes for this item.
	 */
	private static final Set<String> VALID_ATTRIBUTES = new HashSet<>(Arrays.asList(
			"x", "y"));

	/**
	 * Font resource reference.
	 */
	protected final String mFont;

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
	 * TrueType Font.
	 */
	private final TTFont mTTFont;

	/**
	 * Context of this compiler.
	 */
	private final ResourceCompilerContext mContext;
	
	/**
	 * Constructor.
	 * 
	 * @param context The compiler context.
	 * @param attributes Attribute values for the resource.
	 * @param childNodes All child {@link Node} values of this resource.
	 */
	public Text(ResourceCompilerContext context, Map<String, String> attributes, NodeList childNodes) {
		// Only x and y are passed as valid attributes; text, font, color and justification are
		// read directly from the map below.
		super(context, attributes, childNodes, VALID_ATTRIBUTES);

		TTFont ttFont = null;
		String font = attributes.get(ATTR_FONT);
		if (font != null) {
			// Three-way dispatch on the prefix: "@" is checked as a Fonts resource reference and
			// kept raw, "#" is parsed into a TTFont, and anything else is validated against
			// FONT_REGEXS, with the returned value replacing the raw one.
			if (font.startsWith("@")) {
				context.validateResourceReference(ATTR_FONT, font, "Fonts");
			} else if (font.startsWith("#")) {
				ttFont = TTFont.validateTTFont(font, ATTR_FONT, ResourceCompilerContext.ReferenceType.ATTRIBUTE, context);
			} else {
				font = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributes, ATTR_FONT, FONT_REGEXS, FONT_FORMATS);
			}
		}

		String text = attributes.get(ATTR_TEXT);
		// Only "@" text is checked as a Strings reference; plain text is accepted as written.
		if (text != null && text.startsWith("@")) {
			context.validateResourceReference(ATTR_TEXT, text, "Strings");
		}

		// These validated values are defaults, and a matching param in the loop below overrides
		// them.
		String color = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributes, ATTR_COLOR, COLOR_REGEXS, COLOR_FORMATS);

		String backgroundColor = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributes, "background", COLOR_REGEXS, COLOR_FORMATS);

		String justification = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributes, ATTR_JUSTIFICATION, JUSTIFICATION_REGEXS, JUSTIFICATION_FORMATS);
		
		// Each param sets the error position to its own element, errors if the paired attribute is
		// also present, then replaces the value. iterator.remove consumes it so that only
		// unrecognised params stay in mParams.
		for (Iterator<ResourceParam> iterator = mParams.iterator(); iterator.hasNext(); ) {
			ResourceParam param = iterator.next();

			context.setPosition(param.getElement());
			if (param.getName().equals(IQ_PROP_TEXT)) {
				if (attributes.containsKey(ATTR_TEXT))
					context.error("Attribute '" + ATTR_TEXT + "' and '" + IQ_PROP_TEXT + "' param cannot both be defined.");
				text = param.getRawValue();
				iterator.remove();
			} else if (param.getName().equals(IQ_PROP_FONT)) {
				if (attributes.containsKey(ATTR_FONT))
					context.error("Attribute '" + ATTR_FONT + "' and '" + IQ_PROP_FONT + "' param cannot both be defined.");
				font = param.getRawValue();
				// Uses the same font dispatch as the attribute, but reports against the param.
				if (font != null) {
					if (font.startsWith("@")) {
						context.validateResourceReference(IQ_PROP_FONT, font, "Fonts", ResourceCompilerContext.ReferenceType.PARAM);
					} else if (font.startsWith("#")) {
						ttFont = TTFont.validateTTFont(font, IQ_PROP_FONT, ResourceCompilerContext.ReferenceType.PARAM, context);
					} else {
						font = context.validateResourceParam(ResourceCompilerContext.ValidationType.ERROR, IQ_PROP_FONT, param.getRawValue(), FONT_REGEXS, FONT_FORMATS);
					}
				}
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
			// Runs for every param, including those not recognised here, so the position never
			// leaks into later errors.
			context.clearPosition();
		}

		mFont = font;
		mTTFont = ttFont;
		mText = text;
		mColor = color;
		mBackgroundColor = backgroundColor;
		mJustification = justification;
		
		mResources = new HashMap<>();
		mContext = context;
	}
	
	/**
	 * Rebuild the attributes Hash.
	 */
	@Override
	protected HashMap<String, String> buildAttributesHash() {

		// Set when the font reference has a known height in the context, so vertical centering can
		// use a literal number instead of a runtime call.
		boolean usingCustomFont = false;

		String alignHorizontal = null;
		String alignVertical = null;

		HashMap<String, String> attributes = super.buildAttributesHash();

		// "center" maps to the fraction 0.5, and a value ending in "%" goes through
		// extractPercentage. Any other x value adds no locX here.
		if (mX != null && !mX.isEmpty()) {
			if (mX.equalsIgnoreCase("center")) {
				alignHorizontal = "0.5";
			} else if (mX.endsWith("%")) {
				alignHorizontal = extractPercentage(mX);
			}
		}

		if (mY != null && !mY.isEmpty()) {
			if (mY.equalsIgnoreCase("center")) {
				alignVertical = "0.5";
			} else if (mY.endsWith("%")) {
				alignVertical = extractPercentage(mY);
			}
		}
		
		// Precedence: the stored field, then the inherited hash, then Graphics.FONT_MEDIUM.
		String font = "Graphics.FONT_MEDIUM";
		if (mFont != null && !mFont.isEmpty()) {
			font = mFont;
		} else if (attributes.containsKey(ATTR_FONT)) { 
			font = attributes.get(ATTR_FONT);
		}

		if (font != null) {
			if (font.startsWith("@")) {
				// With module M, the "@M" prefix becomes "MRez.". The height lookup uses that
				// dotted form, and the dots then turn into underscores to form a local variable
				// name that mResources maps to "$." plus the dotted form.
				String module = Resource.getBarrelModule(font, "Fonts");
				font = font.replace("@" + module, module + "Rez" + ".");
				if (mContext.getFontResourceHeights().containsKey(font)) {
					usingCustomFont = true; 
				}
				String fontResourceId = "$." + font;
				font = "local_" + font.replace(".", "_");
				mResources.put(font, fontResourceId);				
			} else if (font.startsWith("#")) {
				// A "#" font that produced no TTFont falls back to Graphics.FONT_MEDIUM.
				if (mTTFont == null) {
					font = "Graphics.FONT_MEDIUM";
				} else {
					font = mTTFont.getVectorFont();
				}
			}
		}
		attributes.put(ATTR_FONT, font);

		String text = null;
		if (mText != null && !mText.isEmpty()) {
			text = mText;
		} else if (attributes.containsKey(ATTR_TEXT)) { 
			text = attributes.get(ATTR_TEXT);
		}

		if (text != null) {
			// "@" becomes a "$." resource path. The "\@" escape drops the backslash and quotes the
			// rest, so \@home becomes "@home"; other text is simply quoted. With no text,
			// ATTR_TEXT is not written.
			if (text.startsWith("@")) {
				String module = Resource.getBarrelModule(text, "Strings");
				text = "$." + text.replace("@" + module, module + "Rez" + ".");
			} else if (text.startsWith("\\@")) {
				text = '"' + text.substring(1) + '"';
			} else {
				text = '"' + text + '"';
			}
			attributes.put(ATTR_TEXT, text);
		} else {
			text = '"' + "" + '"';
		}
		
		String color = null;
		// Color, background and justification all follow the same precedence: the field if
		// non-empty, else the inherited hash, then conversion by the Drawable helper.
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
		
		if (alignHorizontal != null) {
			// For example, x="center" yields "(dc.getWidth() * 0.5)".
			String setHorizontalLocation = "(dc.getWidth() * " + alignHorizontal + ")";
			attributes.put("locX", setHorizontalLocation);
		}
		
		if (alignVertical != null) {
			String setVerticalLocation = null;
			// Centering subtracts the font height, so with a height of 240 and a font of 40 the
			// result ((240 - 40) * 0.5) is 100. The "$." prefix is stripped from the mResources
			// entry to match the height-table key; otherwise dc.getFontHeight is emitted.
			if (mY.equalsIgnoreCase("center")) {
				String fontResource = mResources.get(font);
				if (fontResource != null) {
					fontResource = fontResource.substring(2, fontResource.length());
				}
				String fontHeight = null;
				if (usingCustomFont && fontResource != null && 
						mContext.getFontResourceHeights().containsKey(fontResource)) {
					fontHeight = Integer.toString(
							mContext.getFontResourceHeights().get(fontResource));
				} else {
					fontHeight = "dc.getFontHeight(" + font + ")";
				}
				setVerticalLocation = "((dc.getHeight() - " + fontHeight + ") * " + alignVertical + ")";
			} else {
				// Percentages and non-centred values scale the full height without a font-height
				// correction.
				setVerticalLocation = "(dc.getHeight() * " + alignVertical + ")";
			}
			attributes.put("locY", setVerticalLocation);
		}
		
		return attributes;
	}
	
	/**
	 * @param writer Writes to the MonkeyC file.
	 */
	@Override
	public void preNewInstance(MonkeyCWriter writer) {
		
		// Must come first, because it also fills mResources.
		HashMap<String, String> attributes = buildAttributesHash();
		
		if (mId != null && !mId.isEmpty()) {
			// The id gives a stable variable name; without one, ten random characters from the
			// context are used.
			mLocalVarName = "rez_cmp_local_text_" + mId;
		} else {
			mLocalVarName = "rez_cmp_local_text_" + mContext.randomString(10);
		}
		
		if (mClass != null && !mClass.isEmpty()) {
			// A custom class replaces WatchUi.Text, and the options hash is the single constructor
			// argument.
			writer.emitLine("var " + mLocalVarName + " = new " + mClass + "(");
		} else {
			writer.emitLine("var " + mLocalVarName + " = new WatchUi.Text(");
		}
		
		writer.emit(Resource.optionsToMonkeyCHash(attributes));
		writer.emit(");");
	}

	/**
	 * @return The local resource list.
	 */
	@Override
	public Map<String, String> getResources() {
		// Empty until buildAttributesHash has run, which preNewInstance triggers.
		return mResources;
	}
}
