/*
 * Builds an ellipse drawable with axes a and b from a resource element and emits Monkey C calls
 * that draw it inside a parent box. xmlToEllipse validates attributes, fills in defaults, rejects
 * the width and height attributes and constructs the shape. draw calls determineSizeAndOrigin,
 * which rewrites the fields in place into expressions: first the axes, then the centre. draw then
 * writes the border and fill calls.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables.shapes;

import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.drawables.BasicDrawable;
import com.garmin.monkeybrains.resourcecompiler.drawables.Drawable;

import java.util.Map;

import org.w3c.dom.Element;

public class Ellipse extends BasicDrawable 
{

	public static final String TAG = "ellipse";
	
	/**
	 * The raw element is used only to detect the width and height attributes, which are reported
	 * as errors.
	 */
	public static BasicDrawable xmlToEllipse(ResourceCompilerContext context, Map<String, String> attributes, Element xml) {
		String a, b, x, y;

		// Gather the attributes
		x = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributes, "x", COORDINATE_X_REGEXS, COORDINATE_X_FORMATS, "0");
		y = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributes, "y", COORDINATE_Y_REGEXS, COORDINATE_Y_FORMATS, "0");
		// Both axes default to "fill", which determineSizeAndOrigin later resolves from the
		// position and the parent size.
		a = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributes, "a", Drawable.DIMENSION_REGEXS, Drawable.DIMENSION_FORMATS, "fill");
		b = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributes, "b", Drawable.DIMENSION_REGEXS, Drawable.DIMENSION_FORMATS, "fill");
		
		if (xml.hasAttribute("width")) 
		{
			context.error("Attribute 'width' is deprecated for shape type 'ellipse'.");
		}
		if (xml.hasAttribute("height")) 
		{
			context.error("Attribute 'height' is deprecated for shape type 'ellipse'.");
		}
		
		String fillColor = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributes, "color", Drawable.COLOR_REGEXS, Drawable.COLOR_FORMATS);
		String borderWidth = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributes, "border_width", Drawable.WIDTH_REGEXS, Drawable.WIDTH_FORMATS, "0");
		String borderColor = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributes, "border_color", Drawable.COLOR_REGEXS, Drawable.COLOR_FORMATS);

		String jx = Drawable.parseXJustification(context, attributes, x);
		String jy = Drawable.parseYJustification(context, attributes, y);

		return new Ellipse(x, y, a, b, fillColor, borderWidth, borderColor, jx, jy);
	}
	
	/**
	 * mA is scaled by the parent width and mB by the parent height. Both start as attribute text
	 * and are replaced with expressions. The border fields keep their attribute text.
	 */
	protected String mA;
	protected String mB;
	protected String mBorderWidth;
	protected String mBorderColor;
	
	public Ellipse(String x, String y, String a, String b, String fillColor, String borderWidth, String borderColor, String jx, String jy) {
		super(x, y, fillColor, jx, jy);
		this.mA = a;
		this.mB = b;
		this.mBorderWidth = borderWidth;
		this.mBorderColor = borderColor;
	}

	@Override
	public void determineSizeAndOrigin(String pX, String pY, String pWidth, String pHeight) {
		
		// If any are percents, transform them into the expected value.
		
		// Calculate A / B values (radius)
		if (mA.equals("fill")) {
			// A fill axis is derived from the still-raw position, so this block must run before mX
			// and mY are rewritten below. For width 100: center gives ((100 - (100 / 2)) / 2) =
			// 25, left gives (100 / 2) = 50, right gives 0, and a plain x of 20 gives ((100 - 20)
			// / 2) = 40.
			if (mX.equals("center")) {
				mA = "((" + pWidth + " - (" + pWidth + " / 2)) / 2)"; 
			} else if (mX.equals("left")){ 
				mA = "(" + pWidth + " / 2)";
			} else if (mX.equals("right")) {
				mA = "0";
			} else if (mX.endsWith("%")) {
				String sub = Drawable.extractPercentage(mX);
				mA = "((" + pWidth + " - (" + pWidth + " * " + sub + ")) / 2)";
			} else {
				mA = "((" + pWidth + " - " + mX + ") / 2)";
			}
		} else {
			// An explicit percentage axis becomes "(pWidth * sub)", where sub is what
			// extractPercentage returns. Any other explicit value is kept as given.
			if (mA.endsWith("%")) {
				String sub = Drawable.extractPercentage(mA);
				mA = "(" + pWidth + " * " + sub + ")";			
			}
		}		
		if (mB.equals("fill")) {
			// The vertical axis mirrors the horizontal one, with top, bottom and the parent height
			// in place of left, right and width.
			if (mY.equals("center")) {
				mB = "((" + pHeight + " - (" + pHeight + " / 2)) / 2)"; 
			} else if (mY.equals("top")) {
				mB = "(" + pHeight + " / 2)";
			} else if (mY.equals("bottom")) {
				mB = "0";
			} else if (mY.endsWith("%")) {
				String sub = Drawable.extractPercentage(mY);
				mB = "((" + pHeight + " - (" + pHeight + " * " + sub + ")) / 2)";
			} else {
				mB = "((" + pHeight + " - " + mY + ") / 2)";
			}
		} else {
			if (mB.endsWith("%")) {
				String sub = Drawable.extractPercentage(mB);
				mB = "(" + pHeight + " * " + sub + ")";
			}
		}
		
		// Transform the coordinates if they are not purely a number
		// Calculate origin point X/Y
		if (mX.equals("center")) {
			// The centre is placed as for a circle, with mA used horizontally and mB vertically.
			// For left, with pX "px" and mA "25", mX becomes "(px + 25)".
			mX = "(" + pX + " + (" + pWidth + " / 2))";
		} else if (mX.equals("left")) {
			mX = "(" + pX + " + " + mA + ")";
		} else if (mX.equals("right")){
			mX = "(" + pX + " + (" + pWidth + " - " + mA + " - 1))";
		} else if (mX.endsWith("%")) {
			String sub = Drawable.extractPercentage(mX);
			// Percentages and plain numbers become an offset from the parent origin. That offset
			// is passed to getJustifiedX or getJustifiedY together with the negated axis and the
			// axis.
			mX = getJustifiedX("(" + pX + " + (" + pWidth + " * " + sub + "))", "(-" + mA + ")", mA);
		} else {
			mX = getJustifiedX("(" + pX + " + " + mX + ")", "(-" + mA + ")", mA);
		}	
		if (mY.equals("center")) {
			mY = "(" + pY + " + (" + pHeight + " / 2))"; 
		} else if (mY.equals("top")) {
			mY = "(" + pY + " + " + mB + ")";
		} else if (mY.equals("bottom")) {
			mY = "(" + pY + " + (" + pHeight + " - " + mB + " - 1))"; 
		} else if (mY.endsWith("%")) {
			String sub = Drawable.extractPercentage(mY);
			mY = getJustifiedY("(" + pY + " + (" + pHeight + " * " + sub + "))", "(-" + mB + ")", mB);
		} else {
			mY = getJustifiedY("(" + pY + " + " + mY + ")", "(-" + mB + ")", mB);
		}
	}


	@Override
	public void draw(MonkeyCWriter writer, String pX, String pY,
			String pWidth, String pHeight) {
		
		determineSizeAndOrigin(pX, pY, pWidth, pHeight);
		
		// With a non-zero border and a transparent fill, the outline is stroked at each axis minus
		// half the width. With any other fill, the full ellipse is filled in the border color, and
		// the fill then covers its middle.
		if (!mBorderWidth.equals("0")) {
			if (mBorderColor != null) {
				writer.emitLine("dc.setColor(" + Drawable.convertColorValue(mBorderColor) + ", Graphics.COLOR_TRANSPARENT);");
			}
			if (mColor != null && mColor.endsWith("COLOR_TRANSPARENT")) {
				writer.emitLine(String.format("dc.setPenWidth(%s);", mBorderWidth));
				writer.emitLine(String.format("dc.drawEllipse(%s, %s, %s, %s);", mX, mY, 
						"(" +  mA + " - (" + mBorderWidth + " / 2))", "(" +  mB + " - (" + mBorderWidth + " / 2))"));
			} else {
				writer.emitLine(String.format("dc.fillEllipse(%s, %s, %s, %s);", mX, mY, mA, mB));
			}
		}
		
		// Whenever a fill color is present it is set again, even if it matches the border color.
		if (mColor != null) {
			writer.emitLine("dc.setColor(" + Drawable.convertColorValue(mColor) + ", Graphics.COLOR_TRANSPARENT);");
		}
		// Both axes shrink by the border width. With a = 25 and border 2, the fill uses (25 - 2)
		// and leaves a 2-pixel rim.
		writer.emitLine(String.format("dc.fillEllipse(%s, %s, %s, %s);", mX, mY, "(" +  mA + " - " + mBorderWidth + ")", "(" + mB + " - " + mBorderWidth + ")"));
	}

}
