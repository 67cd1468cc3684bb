/*
 * Parses a drawable-list XML element into a tree of drawables and turns that tree into drawing
 * statements. xmlToDrawableList validates the list's own attributes, then walks the child
 * elements, recursing for nested lists and handing shapes and bitmaps to their own parsers. At
 * draw time, determineSizeAndOrigin rewrites the position and size fields from raw attribute text
 * into expressions over the parent's area. draw then emits the background and color calls, and
 * each child is drawn inside the box this list resolved.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables;

import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext.ValidationType;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.Bitmap;
import com.garmin.monkeybrains.resourcecompiler.drawables.shapes.Circle;
import com.garmin.monkeybrains.resourcecompiler.drawables.shapes.Ellipse;
import com.garmin.monkeybrains.resourcecompiler.drawables.shapes.Polygon;
import com.garmin.monkeybrains.resourcecompiler.drawables.shapes.Rectangle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DrawableList extends BasicDrawable {
	public static final String TAG = "drawable-list";
	private String mId;
	private String mWidth;
	private String mHeight;
	private String mBackground;
	private List<IBasicDrawable> mDrawables;
	/**
	 * Accepted forms for x and y: an optionally negative integer, a percentage with optional
	 * decimals, an optionally negative hex value, or the word center.
	 */
	private static final String[] COORDINATE_REGEXS = { "^-?\\d+$", "^\\d+(\\.\\d+)?%$", "^-?(0x)[0-9a-fA-F]+$", "center" };
	private static final String[] COORDINATE_FORMATS = { "center", "a valid pixel value",
			"a valid relative position" };

	public static DrawableList xmlToDrawableList(ResourceCompilerContext context, Map<String, String> attributes, NodeList childNodes) {
		// The id must start with a letter or underscore followed by word characters; x and y
		// default to "0" and width and height to "fill" when absent.
		String id = context.validateResourceAttribute(ValidationType.ERROR, attributes, "id", "([a-zA-Z_]){1}(\\w)*", null, true);
		String x = context.validateResourceAttribute(ValidationType.WARN, attributes, "x", COORDINATE_REGEXS, COORDINATE_FORMATS, "0");
		String y = context.validateResourceAttribute(ValidationType.WARN, attributes, "y", COORDINATE_REGEXS, COORDINATE_FORMATS, "0");
		String width = context.validateResourceAttribute(ValidationType.WARN, attributes, "width", Drawable.DIMENSION_REGEXS, Drawable.DIMENSION_FORMATS, "fill");
		String height = context.validateResourceAttribute(ValidationType.WARN, attributes, "height", Drawable.DIMENSION_REGEXS, Drawable.DIMENSION_FORMATS, "fill");
		String color = context.validateResourceAttribute(ValidationType.ERROR, attributes, "foreground", Drawable.COLOR_REGEXS, Drawable.COLOR_FORMATS);
		String background = context.validateResourceAttribute(ValidationType.ERROR, attributes, "background", Drawable.COLOR_REGEXS, Drawable.COLOR_FORMATS);
		
		String xJust = Drawable.parseXJustification(context, attributes, x);
		String yJust = Drawable.parseYJustification(context, attributes, y);
		
		DrawableList list = new DrawableList(id, x, y, width, height, color, background,xJust,yJust);
		
		for(int i = 0; i < childNodes.getLength(); i++) {
			Node childNode = childNodes.item(i);
			if(childNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			
			Element e = (Element)childNode;
			
			// The position is set for each child so errors reported while parsing it refer to that
			// element, and every path through the loop clears it again, the exclude skip included.
			context.setPosition(e);
			
			String name = e.getNodeName();
			boolean isBitmap = name.equals("bitmap");
			// The second argument is false only for bitmap elements.
			Map<String, String> childAttributes = context.getAttributes(e, !isBitmap);
			
			// A child whose exclude attribute parses as true is dropped entirely; a missing
			// attribute parses as false, so the child is kept.
			if (Boolean.parseBoolean(childAttributes.get("exclude"))) {
				context.clearPosition();
				continue;
			}
			
			if(name.equals(TAG)) {
				// Nested lists recurse with the child's own attributes and children, so lists can
				// nest to any depth.
				list.addDrawable(xmlToDrawableList(context, childAttributes, e.getChildNodes()));
			} else if(name.equals("shape")) {
				String type = childAttributes.get("type");
				// A shape without a type, or with an unknown one, is reported as an error and adds
				// nothing to the list.
				if(type == null) {
					context.error(String.format("Attribute '%s' must appear on element '%s'.", "type", "shape"));
				} else if(type.equals("rectangle")) {
					list.addDrawable(Rectangle.xmlToRectangle(context, childAttributes));
				} else if(type.equals("ellipse")) {
					list.addDrawable(Ellipse.xmlToEllipse(context, childAttributes, e));
				} else if(type.equals("circle")) {
					list.addDrawable(Circle.xmlToCircle(context, childAttributes));
				} else if(type.equals("polygon")) {
					list.addDrawable(Polygon.xmlToPolygon(context, childAttributes));
				} else {
					context.error("Unrecognized shape type \"" + type + "\"");
				}
			} else if(isBitmap) {
				list.addDrawable(new Bitmap(context, childAttributes, e.getChildNodes()));
			} else {
				context.error("Unrecognized drawable item \"" + name + "\".");
			}
			
			context.clearPosition();
		}
		
		return list;
	}

	public DrawableList(String id, String x, String y, String width, String height, String color, String background,String xJust, String yJust) {
		super(x,y, color,xJust,yJust);
		mId = id;
		mWidth = width;
		mHeight = height;
		mBackground = background;
		mDrawables = new ArrayList<IBasicDrawable>();
	}

	/**
	 * Calculate the size and origin of this list relative to its parent area
	 * 
	 * @param pX parent x expression
	 * @param pY parent y expression
	 * @param pWidth parent width expression
	 * @param pHeight parent height expression
	 */
	@Override
	public void determineSizeAndOrigin(String pX, String pY, String pWidth, String pHeight) {
		// Works on expression strings, not numbers: each branch builds source text over the parent
		// expressions and overwrites the fields in place. Width and height are resolved first
		// because fill reads the raw x and y, and centering needs the resolved size.
		String percentage;
		
		// Example: pWidth "dc.getWidth()", x "10" and width "fill" give "(dc.getWidth() - 10)",
		// the room to the right of the origin. With x center, fill takes the whole parent width,
		// and a width that is neither fill nor a percentage is kept as given.
		if (mWidth.equals("fill")) {
			if (mX.equals("center")) {
				mWidth = pWidth;
			} else if (mX.endsWith("%")) {
				percentage = Drawable.extractPercentage(mX);
				mWidth = "(" + pWidth + " - (" + pWidth + " * " + percentage + "))";
			} else {
				mWidth = "(" + pWidth + " - " + mX + ")";
			}
		} else if (mWidth.endsWith("%")) {
			percentage = Drawable.extractPercentage(mWidth);
			mWidth = "(" + pWidth + " * " + percentage + ")";
		}
		
		if (mHeight.equals("fill")) {
			if (mY.equals("center")) {
				mHeight = pHeight;
			} else if (mY.endsWith("%")) {
				percentage = Drawable.extractPercentage(mY);
				mHeight = "(" + pHeight + " - (" + pHeight + " * " + percentage + "))";
			} else {
				mHeight = "(" + pHeight + " - " + mY + ")";
			}
		} else if (mHeight.endsWith("%")) {
			percentage = Drawable.extractPercentage(mHeight);
			mHeight = "(" + pHeight + " * " + percentage + ")";
		}

		// Centering places the box midway in the parent without the justification helper, while
		// percentage and pixel origins go through getJustifiedX with the resolved width; for
		// example pX "0" and x "10" build "(0 + 10)" before justification.
		if (mX.equals("center")) {
			mX = "(" + pX + " + ((" + pWidth + " / 2) - (" + mWidth + " / 2)))";
		} else if (mX.endsWith("%")) {
			percentage = Drawable.extractPercentage(mX);
			mX = getJustifiedX("(" + pX + " + (" + pWidth + " * " + percentage + "))", "0", mWidth);
		} else {
			mX = getJustifiedX("(" + pX + " + " + mX + ")", "0", mWidth);
		}
		
		if (mY.equals("center")) {
			mY = "(" + pY + " + ((" + pHeight + " / 2) - (" + mHeight + " / 2)))";
		} else if (mY.endsWith("%")) {
			percentage = Drawable.extractPercentage(mY);
			mY = getJustifiedY("(" + pY + " + (" + pHeight + " * " + percentage + "))", "0", mHeight);
		} else {
			mY = getJustifiedY("(" + pY + " + " + mY + ")", "0", mHeight);
		}

	}

	@Override
	public void draw(MonkeyCWriter writer, String pX, String pY, String pWidth, String pHeight) {
		// Sizes and origins are resolved first so the fill rectangle and the children receive
		// expressions rather than raw attribute values.
		determineSizeAndOrigin(pX, pY, pWidth, pHeight);

		// determine background and foreground colors
		if (mColor != null && mBackground == null) {
			writer.emitLine("dc.setColor(" + Drawable.convertColorValue(mColor) + ", Graphics.COLOR_TRANSPARENT);");
		} else if (mColor == null && mBackground != null) {
			writer.emitLine("dc.setColor(" + Drawable.convertColorValue(mBackground) + ", Graphics.COLOR_TRANSPARENT);");
			writer.emitLine(String.format("dc.fillRectangle(%s, %s, %s, %s);", mX, mY, mWidth, mHeight));
			writer.emitLine("dc.setColor(Graphics.COLOR_TRANSPARENT, " + Drawable.convertColorValue(mBackground) + ");");
		} else if (mColor != null && mBackground != null) {
			writer.emitLine("dc.setColor(" + Drawable.convertColorValue(mBackground) + ", Graphics.COLOR_TRANSPARENT);");
			writer.emitLine(String.format("dc.fillRectangle(%s, %s, %s, %s);", mX, mY, mWidth, mHeight));
			writer.emitLine("dc.setColor(" + Drawable.convertColorValue(mColor) + ", " + Drawable.convertColorValue(mBackground) + ");");
		}
		writer.emitNewLine();

		// Children are drawn in insertion order, each given this list's resolved box as its parent
		// area.
		for (IBasicDrawable drawable : mDrawables) {
			drawable.draw(writer, mX, mY, mWidth, mHeight);
		}
	}

	public void addDrawable(IBasicDrawable drawable) {
		mDrawables.add(drawable);
	}

	public List<IBasicDrawable> getDrawables() {
		return mDrawables;
	}

	public String getWidth() {
		return mWidth;
	}

	public String getHeight() {
		return mHeight;
	}

	public String getBackground() {
		return mBackground;
	}
	
	@Override
	public String getId() {
		return mId;
	}
}
