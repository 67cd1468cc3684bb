package com.garmin.monkeybrains.resourcecompiler.drawables;

import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.Bitmap;
import com.garmin.monkeybrains.resourcecompiler.drawables.shapes.Circle;
import com.garmin.monkeybrains.resourcecompiler.drawables.shapes.Ellipse;
import com.garmin.monkeybrains.resourcecompiler.drawables.shapes.Polygon;
import com.garmin.monkeybrains.resourcecompiler.drawables.shapes.Rectangle;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * IBasicDrawable implementation/base class which composed and leaf drawable classes inherit from.
 */
public abstract class BasicDrawable implements IBasicDrawable
{

	public static class BasicDrawableException extends Exception
	{
		private static final long serialVersionUID = -1990250671464966610L;

		public BasicDrawableException(String message)
		{
	        super(message);
        }
	}

	/**
	 * Each entry is either an anchored regex (signed decimal, signed percentage with optional
	 * fraction, or signed 0x hex) or a literal keyword. Examples: "-12", "12.5%", "0x1F",
	 * "center".
	 */
	protected static final String[] COORDINATE_X_REGEXS = { "^-?\\d+$", "^-?\\d+(\\.\\d+)?%$", "^-?(0x)[0-9a-fA-F]+$", "center", "left", "right" };
	/**
	 * These are descriptions for messages and are not index-aligned with the regex array: there
	 * are five descriptions for six patterns.
	 */
	protected static final String[] COORDINATE_X_FORMATS = { "center", "left", "right", "a valid pixel value", "a valid relative position" };
	protected static final String[] COORDINATE_Y_REGEXS = { "^-?\\d+$", "^-?\\d+(\\.\\d+)?%$", "^-?(0x)[0-9a-fA-F]+$", "center", "top", "bottom" };
	protected static final String[] COORDINATE_Y_FORMATS = { "center", "top", "bottom", "a valid pixel value", "a valid relative position" };

	protected static final String ITEM_SHAPE = "shape";
	private static final String ATTR_TYPE = "type";

	protected String mX;
	protected String mY;
	protected String mColor;
	protected String mXJustification;
	protected String mYJustification;

	public static IBasicDrawable fromXml(ResourceCompilerContext context, Element xml)
	{

		String name = xml.getNodeName();

		boolean isBitmap = name.equals("bitmap");
		// Bitmaps pass false as the second argument and every other element passes true.
		Map<String, String> attributes = context.getAttributes(xml, !isBitmap);
		// Boolean.parseBoolean treats a missing attribute as false, so only "true" in any letter
		// case excludes the element. Excluded items return null, the same result as an error.
		if (Boolean.parseBoolean(attributes.get("exclude"))) {
			return null;
		}

		if (name.equals("drawable-list")) {
			return DrawableList.xmlToDrawableList(context, attributes, xml.getChildNodes());
		} else if (name.equals(ITEM_SHAPE)) {
			String type = attributes.get(ATTR_TYPE);
			if (type == null) {
				context.error(String.format("Attribute '%s' must appear on element '%s'.", ATTR_TYPE, ITEM_SHAPE));
				return null;
			}
			if (type.equals("rectangle")) {
				return Rectangle.xmlToRectangle(context, attributes);
			} else if (type.equals("ellipse")) {
				return Ellipse.xmlToEllipse(context, attributes, xml);
			} else if (type.equals("circle")) {
				return Circle.xmlToCircle(context, attributes);
			} else if (type.equals("polygon")) {
				return Polygon.xmlToPolygon(context, attributes);
			} else {
				// After this error, control falls through to the final null return.
				context.error("Unrecognized shape type \"" + type + "\"");
			}
		} else if (isBitmap) {
			return new Bitmap(context, attributes, xml.getChildNodes());
		} else {
			context.error("Unrecognized drawable item \"" + name + "\".");
		}

		return null;
	}

	/**
	 * Get a tranlated version of a position.
	 * 
	 * @param coordinate
	 *            the position value, possibly null or empty.
	 * @return the position value, or "0" if none is given
	 */
	public static String translatePosition(String coordinate)
	{
		// Both null and the empty string give "0", so an unset position becomes the origin.
		if ((coordinate == null) || (coordinate.isEmpty())) {
			return "0";
		}
		return coordinate;
	}

	/**
	 * Get a tranlated version of a size.
	 * 
	 * @param size
	 *            the size value, possibly null or empty.
	 * @return the size value, or "fill" if none is given
	 */
	public static String translateSize(String size)
	{
		if ((size == null) || (size.isEmpty())) {
			return "fill";
		}
		return size;
	}
	
	/**
	 * Get a tranlated version of a color or null if there isn't a color yet.
	 * 
	 * @param color
	 *            the color value, possibly null or empty.
	 * @return the color value, or null if none is given
	 */
	public static String translateColor(String color)
	{
		// An empty color becomes null rather than staying an empty string, so a missing color
		// always reads as null.
		if ((color == null) || (color.isEmpty())) {
			return null;
		}
		return color;
	}

	/*
	 * (non-Javadoc)
	 * @see com.garmin.monkeybrains.resourcecompiler.drawables.IBasicDrawable#getJustifiedX(java.lang.String, java.lang.String,
	 * java.lang.String)
	 */
	public String getJustifiedX(String x, String left, String right)
	{
		return Drawable.getJustifiedX(mXJustification, x, left, right);
	}

	public String getJustifiedY(String y, String upper, String lower)
	{
		return Drawable.getJustifiedY(mYJustification, y, upper, lower);
	}

	/**
	 * Values are stored unchanged, so any defaults from the translate methods must be applied
	 * before calling.
	 */
	public BasicDrawable(String x, String y, String colorIn, String xJust, String yJust)
	{
		mX = x;
		mY = y;
		mColor = colorIn;
		mXJustification = xJust;
		mYJustification = yJust;
	}
	
	public String getId() throws BasicDrawableException
	{
		// Subclasses that carry an ID must override this method.
		throw new BasicDrawableException("This drawable object doesn't support the ID field.");
	}	

	public String getX()
	{
		return mX;
	}

	public String getY()
	{
		return mY;
	}

	public String getColor()
	{
		return mColor;
	}
}
