/*
 * Builds a circle drawable from a resource element's attributes and emits Monkey C drawing calls
 * for it. xmlToCircle validates each attribute, fills in defaults and constructs the circle. draw
 * first calls determineSizeAndOrigin, which rewrites the radius and centre fields in place into
 * Monkey C expressions relative to the parent box. It then writes the border and fill calls using
 * those expressions.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables.shapes;

import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.drawables.BasicDrawable;
import com.garmin.monkeybrains.resourcecompiler.drawables.Drawable;

import java.util.Map;

public class Circle extends BasicDrawable {

	public static final String TAG = "circle";
	
	public static BasicDrawable xmlToCircle(ResourceCompilerContext context, Map<String, String> attributes) {
		
		// Position, radius and border width only raise warnings and fall back to "0". The two
		// colors are validated as errors with no default, so either may come back null.
		String radius, x, y;
		
		// Gather the attributes
		x = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributes, "x", COORDINATE_X_REGEXS, COORDINATE_X_FORMATS, "0");
		y = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributes, "y", COORDINATE_Y_REGEXS, COORDINATE_Y_FORMATS, "0");
		radius = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributes, "radius", Drawable.LENGTH_REGEXS, Drawable.LENGTH_FORMATS, true, "0");
		
		String fillColor = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributes, "color", Drawable.COLOR_REGEXS, Drawable.COLOR_FORMATS);
		String borderWidth = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributes, "border_width", Drawable.WIDTH_REGEXS, Drawable.WIDTH_FORMATS, "0");
		String borderColor = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributes, "border_color", Drawable.COLOR_REGEXS, Drawable.COLOR_FORMATS);
		
		// Justification is parsed from the raw x and y strings and handed to the base class with
		// the position and fill color.
		String jx = Drawable.parseXJustification(context, attributes, x);
		String jy = Drawable.parseYJustification(context, attributes, y);
				
		return new Circle(x, y, radius, fillColor, borderWidth, borderColor, jx, jy);
		
	}
	
	/**
	 * mRadius starts as attribute text and is replaced with an expression by
	 * determineSizeAndOrigin. The border fields keep their attribute text.
	 */
	protected String mRadius;
	protected String mBorderWidth;
	protected String mBorderColor;
	
	public Circle(String x, String y, String radius, String fillColor, String borderWidth, String borderColor, String jx, String jy) 
	{
		super(x, y, fillColor, jx, jy);
		this.mRadius = radius;
		this.mBorderWidth = borderWidth;
		this.mBorderColor = borderColor;
	}

	public String getRadius() 
	{	
		return mRadius;
	}
	
	@Override
	public void determineSizeAndOrigin(String pX, String pY, String pWidth, String pHeight) 
	{	
		// If any are percents, transform them into the expected value.
		if (mRadius.endsWith("%")) {
			// The radius is resolved before the position because the left, right and justified
			// cases below embed it. A percentage becomes "(pWidth * sub)", where sub is what
			// extractPercentage returns.
			String sub = Drawable.extractPercentage(mRadius);
			mRadius = "(" + pWidth + " * " + sub + ")";
		}
		
		// Transform the coordinates if they are not purely a number
		// Calculate origin point X/Y
		if (mX.equals("center")) {
			// The keywords place the centre directly. For left, with pX "px" and radius "10", mX
			// becomes "(px + 10)", so the circle's edge sits on the parent's left side. Right
			// subtracts the radius plus one pixel from the parent's right edge.
			mX = "(" + pX + " + (" + pWidth + " / 2))";
		} else if (mX.equals("left")) {
			mX = "(" + pX + " + " + mRadius + ")";
		} else if (mX.equals("right")){
			mX = "(" + pX + " + (" + pWidth + " - " + mRadius + " - 1))";
		} else if (mX.endsWith("%")) {
			String sub = Drawable.extractPercentage(mX);
			// Percentages and plain numbers become an offset from pX. That offset is passed to
			// getJustifiedX together with a negative-radius offset and the radius.
			mX = getJustifiedX("(" + pX + " + (" + pWidth + " * " + sub + "))", "(-" + mRadius + ")", mRadius);
		} else {
			mX = getJustifiedX("(" + pX + " + " + mX + ")", "(-" + mRadius + ")", mRadius);
		}	
		if (mY.equals("center")) {
			mY = "(" + pY + " + (" + pHeight + " / 2))"; 
		} else if (mY.equals("top")) {
			mY = "(" + pY + " + " + mRadius + ")";
		} else if (mY.equals("bottom")) {
			mY = "(" + pY + " + (" + pHeight + " - " + mRadius + " - 1))"; 
		} else if (mY.endsWith("%")) {
			String sub = Drawable.extractPercentage(mY);
			mY = getJustifiedY("(" + pY + " + (" + pHeight + " * " + sub + "))", "(-" + mRadius + ")", mRadius);
		} else {
			mY = getJustifiedY("(" + pY + " + " + mY + ")", "(-" + mRadius + ")", mRadius);
		}
	}

	@Override
	public void draw(MonkeyCWriter writer, String pX, String pY, String pWidth, String pHeight) {
		determineSizeAndOrigin(pX, pY, pWidth, pHeight);
		
		// A border is drawn only when the width is non-null and not the literal "0".
		if (mBorderWidth != null && !mBorderWidth.equals("0")) {
			if (mBorderColor != null) {
				writer.emitLine("dc.setColor(" + Drawable.convertColorValue(mBorderColor) + ", Graphics.COLOR_TRANSPARENT);");
			}
			// With a transparent fill, the border is stroked instead. The pen width is set and the
			// circle is drawn at the radius minus half the width, so a stroke centred on that line
			// reaches the outer radius. Otherwise the whole disc is filled in the border color,
			// and the fill later covers its middle.
			if (mColor != null && mColor.endsWith("COLOR_TRANSPARENT")) {
				writer.emitLine(String.format("dc.setPenWidth(%s);", mBorderWidth));
				writer.emitLine(String.format("dc.drawCircle(%s, %s, %s);", mX, mY, "(" + mRadius + " - (" + mBorderWidth + " / 2))"));
			} else {
				writer.emitLine(String.format("dc.fillCircle(%s, %s, %s);", mX, mY, mRadius));
			}
		}
		
		// The fill color is set again only when it differs from the border color or there is no
		// border. When the two colors match, the pen already holds that color.
		if (mColor != null && (!mColor.equals(mBorderColor) || mBorderWidth == null || mBorderWidth.equals("0"))) {
			writer.emitLine("dc.setColor(" + Drawable.convertColorValue(mColor) + ", Graphics.COLOR_TRANSPARENT);");
		}
		// The fill is shrunk by the border width
		writer.emitLine(String.format("dc.fillCircle(%s, %s, %s);", mX, mY, "(" + mRadius + " - " + mBorderWidth + ")"));
	}

}
