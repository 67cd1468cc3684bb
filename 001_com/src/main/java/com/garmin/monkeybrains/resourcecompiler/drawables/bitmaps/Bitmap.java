package com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps;

import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.drawables.Drawable;
import com.garmin.monkeybrains.resourcecompiler.drawables.IBasicDrawable;
import com.garmin.monkeybrains.resourcecompiler.drawables.IDrawable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.NodeList;

/**
 * Represents a bitmap
 * 
 */
public class Bitmap extends Drawable implements IDrawable, IBasicDrawable {
	public final static String TAG = "bitmap";
	public static final String TAG_PALETTE  = "palette";
	public static final String ATTR_DITHERING = "dithering";
	public static final String ATTR_PALETTE_INTENSITY = "paletteIntensity";
	public static final String ATTR_COMPRESS = "compress";
	public static final String ATTR_PALETTE_AUTOMATIC = "automaticPalette";
	public static final String ATTR_OUTPUT_FORMAT = "packingFormat";
	public static final String ATTR_SCALE_RELATIVE_TO = "scaleRelativeTo";
	public static final String ATTR_SCALE_X = "scaleX";
	public static final String ATTR_SCALE_Y = "scaleY";
	public static final String ATTR_DISABLE_TRANSPARENCY = "disableTransparency";
    private final static String IQ_PROP_RESOURCE_ID = "rezId";
	private final static Set<String> VALID_ATTRIBUTES = 
			new HashSet<String>(
					Arrays.asList("x", "y"));
	
	/**
	 * Create and bind a Bitmap instance to image in <code>context</code>. Extract all needed attributes.
	 *
	 * @param context is context of resource compiler
	 * @param xmlDrawableElementAttributes is a list of Bitmap's attributes from XML source.
	 * @param subNodes contains any child nodes
	 */
	public Bitmap(ResourceCompilerContext context, Map<String, String> xmlDrawableElementAttributes, NodeList subNodes) {
		super(context, xmlDrawableElementAttributes, subNodes, VALID_ATTRIBUTES);
		
		// justification
		mXJustification = parseXJustification(context, xmlDrawableElementAttributes, mX);
		mYJustification = parseYJustification(context, xmlDrawableElementAttributes, mY);
	}
	
	/**
	 * Allocate local variable for the image and initialize it with class name, options list and constructor to perform actual initializing of bitmap from file.
	 *
	 * @param writer is a {@link MonkeyCWriter} object
	 */
	@Override
	public void preNewInstance(MonkeyCWriter writer) {
		
		// alignment calculation
		String alignX = null;
		String alignY = null;

		// build copies of attributes list
		HashMap<String, String> attrs = this.buildAttributesHash();

		// if we have an alignment and not a justification, we will have to
		// offset the x/y location with the input
		if (mX != null && !mX.isEmpty()) {
			// translate predefined constants and pure values
			if (mX.equalsIgnoreCase("center")) {
				alignX = "0.5";
			} else if (mX.endsWith("%")) {
				alignX = extractPercentage(mX);
			}
		}

		if (mY != null && !mY.isEmpty()) {
			// translate predefined constants and pure values
			if (mY.equalsIgnoreCase("center")) {
				alignY = "0.5";
			} else if (mY.endsWith("%")) {
				alignY = extractPercentage(mY);
			}
		}

		// setup the rezId for the image
		if (mId != null && !mId.isEmpty()) {
			// This builds the resource path in steps. For example, id "logo" with no barrel gives
			// $.Rez.Drawables.logo, and barrel "B" gives $.B.Rez.Drawables.logo.
			attrs.put(IQ_PROP_RESOURCE_ID, "$." + (mBarrel == null ? "" : mBarrel + ".") + "Rez");
			attrs.put(IQ_PROP_RESOURCE_ID, attrs.get(IQ_PROP_RESOURCE_ID) + ".");

			attrs.put(IQ_PROP_RESOURCE_ID, attrs.get(IQ_PROP_RESOURCE_ID) + "Drawables");
			attrs.put(IQ_PROP_RESOURCE_ID, attrs.get(IQ_PROP_RESOURCE_ID) + ".");

			attrs.put(IQ_PROP_RESOURCE_ID, attrs.get(IQ_PROP_RESOURCE_ID) + mId);
		}

		// set the local variable name
		if (mId != null && !mId.isEmpty()) {
			mLocalVarName = "rez_cmp_local_bitmap_" + mId;
		} else {
			// A random suffix keeps two unnamed bitmaps from sharing one local variable name.
			mLocalVarName = "rez_cmp_local_bitmap_" + mContext.randomString(10);
		}

		// create local var
		if (mClass != null && !mClass.isEmpty()) {
			writer.emitLine("var " + mLocalVarName + " = new " + mClass + "(");
		} else {
			writer.emitLine("var " + mLocalVarName + " = new WatchUi.Bitmap(");
		}

		// writer.emit options hash
		writer.emit(Resource.optionsToMonkeyCHash(attrs));
		
		// end constructor
		writer.emit(");");
		
		// write justification block if we need it
		if (alignX != null || alignY != null || mXJustification != null || mYJustification != null) {
			String x = mLocalVarName + ".locX";
			String y = mLocalVarName + ".locY";
			
			// compute X from input + alignment
			if (alignX != null) {
				String baseX = "dc.getWidth()";
				// Centering subtracts the bitmap width before halving, so the bitmap's middle
				// lands on the screen middle. For example, screen 240 and bitmap 40 give (240 -
				// 40) * 0.5 = 100.
				if (mX.equalsIgnoreCase("center")) {
					// if centered, use target width and arg dependent width
					baseX = "(" + baseX + " - " + mLocalVarName + ".width)";
				} else {
					baseX = "dc.getWidth()";
				}

				x = "(" + baseX + " * " + alignX + ")";
			} 

			// apply justification (if we don't have center alignment)
			if (mX == null || !mX.equalsIgnoreCase("center")) {
				x = getJustifiedX(x, "0", mLocalVarName + ".width");
			}
			
			// compute Y from input + alignment
			if (alignY != null) {
				String baseY = "dc.getHeight()";
				if (mY.equalsIgnoreCase("center")) {
					// if centered, use target height and arg dependent height
					baseY = "(" + baseY + " - " + mLocalVarName + ".height)";
				} else {
					baseY = "dc.getHeight()";
				}

				y = "(" + baseY + " * " + alignY + ")";
			} 

			// apply justification (if we don't have center alignment)
			if (mY == null || !mY.equalsIgnoreCase("center")) {
				y = this.getJustifiedY(y, "0", mLocalVarName + ".height");
			}

			writer.emitLine(mLocalVarName + ".setLocation(" + x + ", " + y + ");");
		}
	}

	/**
	 * Calculate position of the image (determine X and Y).
	 */
	@Override 
	public void determineSizeAndOrigin(String parentX, String parentY, String parentWidth, String parentHeight) {
		// These are expressions in the generated code, not numbers. They read the size of the
		// image_ variable at run time.
		String width = "(image_" + mId + ".getWidth())";
		String height = "(image_" + mId + ".getHeight())";
		
		// determine actual x placement 
		if (mX != null && !mX.isEmpty() && !mX.equalsIgnoreCase("left")) {
			if (mX.equalsIgnoreCase("center")) {
				// mX is overwritten with a generated expression, so the raw attribute is gone
				// after this call. Example: parent width 200 and image width 50 give ((200 / 2) -
				// (50 / 2)) = 75 for center and 150 for right.
				mX = "(" + parentX + " + ((" + parentWidth + " / 2) - (" + width + " / 2)))";
			} else if (mX.equalsIgnoreCase("right")) {
				mX = "(" + parentX + " + (" + parentWidth + " - " + width + "))";
			} else if (mX.endsWith("%")) {
				String multiplier = extractPercentage(mX);
				mX = "(" + parentX + " + (" + parentWidth + " * " + multiplier + " ))";
				mX = getJustifiedX(mX, "0", width); // justify the x according to the width (if needed)
			} else {
				// A plain value is an offset from the parent origin. For example, "10" becomes (
				// parentX + 10 ) before justification.
				mX = "( " + parentX + " + " + mX + " )";
				mX = getJustifiedX(mX, "0", width); // justify the x according to the width (if needed)
			}
		} else { // right at edge of parent
			// Null, empty and "left" all pin the image to parentX, with no offset and no
			// justification.
			mX = parentX;
		}

		// determine actual y placement
		if (mY != null && !mY.isEmpty() && !mY.equalsIgnoreCase("top")) {
			if (mY.equalsIgnoreCase("center")) {
				mY = "(" + parentY + " + ((" + parentHeight + " / 2) - (" + height + " / 2)))";
			} else if (mY.equalsIgnoreCase("bottom")) {
				mY = "(" + parentY + " + (" + parentHeight + " - " + height + "))";
			} else if (mY.endsWith("%")) {
				String multiplier = extractPercentage(mY);
				mY = "(" + parentY + " + (" + parentHeight + " * " + multiplier + " ))";
				mY = getJustifiedY(mY, "0", height); // justify the y according to the height (if needed)
			} else {
				mY = "( " + parentY + " + " + mY + " )";
				mY = getJustifiedY(mY, "0", height); // justify the y according to the height (if needed)
			}
		} else { // right at edge of parent
			mY = parentY;
		}
	}
	
	/**
	 * Calculate position of the image (determine X and Y) and perform image draw command.
	 */
	@Override
	public void draw(MonkeyCWriter writer, String parentX, String parentY, String parentWidth, String parentHeigh) {
		determineSizeAndOrigin(parentX, parentY, parentWidth, parentHeigh);
		
		// perform drawing of image defined by it's name, x and y location
		writer.emitLine(String.format("dc.drawBitmap(%s, %s, image_%s);", mX, mY, mId));
	}
}
