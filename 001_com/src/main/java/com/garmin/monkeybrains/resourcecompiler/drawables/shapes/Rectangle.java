package com.garmin.monkeybrains.resourcecompiler.drawables.shapes;

import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.drawables.BasicDrawable;
import com.garmin.monkeybrains.resourcecompiler.drawables.Drawable;

import java.util.Map;

/**
 * Representation of a rectangle which can be drawn
 * 
 */
public class Rectangle extends BasicDrawable {

    /** XML tag used to define a drawable rectangle in a drawable resource */
    public static final String TAG = "rectangle";

    /** Width of a rectangle */
    protected String mWidth;

    /** Height of a rectangle */
    protected String mHeight;

    /** Radius of a rounded corner of a rectangle */
    protected String mCornerRadius;

    /** Width of the border of a rectangle */
    protected String mBorderWidth;

    /** Color to give the border of a rectangle */
    protected String mBorderColor;

    /**
     * @param context The context for the current compilation
     * @param attributeMap The mapping of attributes text reps to their actual values
     * @return The BasicDrawable object for this drawable
     */
    public static BasicDrawable xmlToRectangle(ResourceCompilerContext context, Map<String, String> attributeMap) {
        // The fallbacks passed here are "0" for x, y, corner_radius and border_width and "fill"
        // for width and height. color and border_color have no fallback and are checked at ERROR
        // level.
        String x = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributeMap, "x",
                COORDINATE_X_REGEXS, COORDINATE_X_FORMATS, "0");
        String y = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributeMap, "y",
                COORDINATE_Y_REGEXS, COORDINATE_Y_FORMATS, "0");
        String width = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributeMap, "width",
                Drawable.DIMENSION_REGEXS, Drawable.DIMENSION_FORMATS, "fill");
        String height = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributeMap, "height",
                Drawable.DIMENSION_REGEXS, Drawable.DIMENSION_FORMATS, "fill");
        String color = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributeMap, "color",
                Drawable.COLOR_REGEXS, Drawable.COLOR_FORMATS);
        String cornerRadius = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributeMap, "corner_radius",
                Drawable.WIDTH_REGEXS, Drawable.WIDTH_FORMATS, "0");
        String borderWidth = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.WARN, attributeMap, "border_width",
                Drawable.WIDTH_REGEXS, Drawable.WIDTH_FORMATS, "0");
        String borderColor = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR, attributeMap, "border_color",
                Drawable.COLOR_REGEXS, Drawable.COLOR_FORMATS);

        // Justification is parsed against the raw x/y strings before they are resolved into
        // expressions.
        String xJust = Drawable.parseXJustification(context, attributeMap, x);
        String yJust = Drawable.parseYJustification(context, attributeMap, y);

        return new Rectangle(x, y, width, height, color, cornerRadius, borderWidth, borderColor, xJust, yJust);
    }

    /**
     * Constructor for a drawable rectangle
     * @param x Drawable's X coordinate
     * @param y Drawable's Y coordinate
     * @param width Width of the drawable
     * @param height Height of the drawable
     * @param color The color that the drawable will be filled with
     * @param cornerRadius Radius of the drawable's corners
     * @param borderWidth Width of the border of the drawable
     * @param borderColor Color of the border of the drawable
     * @param xJust X justification of the drawable ("left", "center", "right")
     * @param yJust Y justification of the drawable ("top", "bottom", "center")
     */
    public Rectangle(String x, String y, String width, String height, String color, String cornerRadius,
            String borderWidth, String borderColor, String xJust, String yJust) {
        // x, y, color and the justifications are held by the base class; only the
        // rectangle-specific values are stored here.
        super(x, y, color, xJust, yJust);

        mWidth = width;
        mHeight = height;
        mCornerRadius = cornerRadius;
        mBorderWidth = borderWidth;
        mBorderColor = borderColor;
    }

    /**
     * @return The width of the drawable
     */
    public String getWidth() {
        return mWidth;
    }

    /**
     * @return The height of the drawable
     */
    public String getHeight() {
        return mHeight;
    }

    /**
     * @return The corner radius of the drawable
     */
    public String getCornerRadius() {
        return mCornerRadius;
    }

    /**
     * @return The border width of the drawable
     */
    public String getBorderWidth() {
        return mBorderWidth;
    }

    /**
     * @return The border color of the drawable
     */
    public String getBorderColor() {
        return mBorderColor;
    }

    /**
     * Turns keyword, percentage and offset values into expression strings in the parent's
     * coordinate space, overwriting the fields in place. Width and height must be resolved before
     * x and y: the size step reads the x/y keywords, and the origin step for "center" and "right"
     * uses the resolved size.
     */
    @Override
    public void determineSizeAndOrigin(String pX, String pY, String pWidth, String pHeight) {
        // Determine width
        if (mWidth.equals("fill")) {
            // A "fill" width takes what is left of the parent after the x position. For example,
            // pWidth "200" and x "30" give "(200 - 30)". "center" leaves half of the parent,
            // "left" the whole parent width, and "right" nothing.
            if (mX.equals("center")) {
                mWidth = "(" + pWidth + " - (" + pWidth + " / 2))";
            }
            else if (mX.equals("left")) {
                mWidth = pWidth;
            }
            else if (mX.equals("right")) {
                mWidth = "0";
            }
            else if (mX.endsWith("%")) {
                String percentage = Drawable.extractPercentage(mX);
                mWidth = "(" + pWidth + " - (" + pWidth + " * " + percentage + "))";
            }
            else {
                mWidth = "(" + pWidth + " - " + mX + ")";
            }
        }
        else if (mWidth.endsWith("%")) {
            // A percentage width scales the parent width by the value from extractPercentage.
            String percentage = Drawable.extractPercentage(mWidth);
            mWidth = "("+ pWidth + " * " + percentage +  ")";
        }
        // Determine height
        if (mHeight.equals("fill")) {
            // Same rules as the width, along the vertical axis, with "top" and "bottom".
            if (mY.equals("center")) {
                mHeight = "(" + pHeight + " - (" + pHeight + " / 2))";
            }
            else if (mY.equals("top")) {
                mHeight = pHeight;
            }
            else if (mY.equals("bottom")) {
                mHeight = "0";
            }
            else if (mY.endsWith("%")) {
                String percentage = Drawable.extractPercentage(mY);
                mHeight = "(" + pHeight + " - (" + pHeight + " * " + percentage + "))";
            }
            else {
                mHeight = "(" + pHeight + " - " + mY + ")";
            }
        }
        else if (mHeight.endsWith("%")) {
            String percentage = Drawable.extractPercentage(mHeight);
            mHeight = "(" + pHeight + " * " + percentage + ")";
        }
        // Determine x origin
        if (mX.equals("center")) {
            // Centers the rectangle. For example, pX "0", pWidth "200" and a width of "50" place
            // it at 0 + (100 - 25) = 75.
            mX = "(" + pX + " + ((" + pWidth + " / 2) - (" + mWidth + " / 2)))";
        }
        else if (mX.equals("left")) {
            mX = pX;
        }
        else if (mX.equals("right")) {
            mX = "(" + pX + " + (" + pWidth + " - " + mWidth + "))";
        }
        else if (mX.endsWith("%")) {
            String percentage = Drawable.extractPercentage(mX);
            // Percentage and plain offsets are measured from pX and then passed through
            // getJustifiedX with the resolved width.
            mX = getJustifiedX("(" + pX + " + (" + pWidth + " * " + percentage + "))", "0", mWidth);
        }
        else {
            mX = getJustifiedX("(" + pX + " + " + mX + ")", "0", mWidth);
        }
        // Determine y origin
        if (mY.equals("center")) {
            // Same as the x origin, using the height and getJustifiedY.
            mY = "(" + pY + " + ((" + pHeight + " / 2) - (" + mHeight + " / 2)))";
        }
        else if (mY.equals("top")) {
            mY = pY;
        }
        else if (mY.equals("bottom")) {
            mY = "(" + pY + " + (" + pHeight + " - " + mHeight + "))";
        }
        else if (mY.endsWith("%")) {
            String percentage = Drawable.extractPercentage(mY);
            mY = getJustifiedY("(" + pY + " + (" + pHeight + " * " + percentage + "))", "0", mHeight);
        }
        else {
            mY = getJustifiedY("(" + pY + " + " + mY + ")", "0", mHeight);
        }
    }

    @Override
    public void draw(MonkeyCWriter writer, String pX, String pY, String pWidth, String pHeight) {
        // The fields are resolved once more on every call, so draw works on the values left by the
        // previous resolution.
        determineSizeAndOrigin(pX, pY, pWidth, pHeight);

        // Render border
        if (!mBorderWidth.equals("0")) {
            // Set border color
            if (mBorderColor != null) {
                writer.emitLine("dc.setColor(" + Drawable.convertColorValue(mBorderColor) + ", Graphics.COLOR_TRANSPARENT);");
            }
            // String comparison: only the exact text "0" counts as a square-cornered or borderless
            // rectangle.
            if (!mCornerRadius.equals("0")) {
                // With a transparent fill, the border is stroked with the pen. The shape is inset
                // by half the border width and shrunk by the whole border width so the stroke
                // stays inside the bounds. For example, x 10, width 100 and border 4 draw at 12
                // with width 96.
                if (mColor != null && mColor.endsWith("COLOR_TRANSPARENT")) {
                    writer.emitLine(String.format("dc.setPenWidth(%s);", mBorderWidth));
                    writer.emitLine(String.format("dc.drawRoundedRectangle(%s, %s, %s, %s, %s);",
                            "(" + mX + " + (" + mBorderWidth + " / 2))", "(" + mY + " + (" + mBorderWidth + " / 2))",
                            "(" + mWidth + " - " + mBorderWidth + ")", "(" + mHeight + " - " + mBorderWidth + ")",
                            mCornerRadius));
                }
                else {
                    // With an opaque fill, the whole shape is filled with the border color, and
                    // the interior drawn later covers all but a band of the border width.
                    writer.emitLine(String.format("dc.fillRoundedRectangle(%s, %s, %s, %s, %s);", mX, mY,
                            mWidth, mHeight, mCornerRadius));
                }
            }
            // Render rectangle border
            else {
                if (mColor != null && mColor.endsWith("COLOR_TRANSPARENT")) {
                    writer.emitLine(String.format("dc.setPenWidth(%s);", mBorderWidth));
                    writer.emitLine(String.format("dc.drawRectangle(%s, %s, %s, %s);",
                            "(" + mX + " + (" + mBorderWidth + " / 2))", "(" + mY + " + (" + mBorderWidth + " / 2))",
                            "(" + mWidth + " - " + mBorderWidth + ")", "(" + mHeight + " - " + mBorderWidth + ")"));
                }
                else {
                    writer.emitLine(String.format("dc.fillRectangle(%s, %s, %s, %s);", mX, mY, mWidth, mHeight));
                }
            }
        }
        // Render interior
        if (mColor != null) {
            // If mColor is null, no color is set and the interior is filled with whatever color
            // was set last, such as the border color.
            writer.emitLine("dc.setColor(" + Drawable.convertColorValue(mColor) + ", Graphics.COLOR_TRANSPARENT);");
        }
        if (!mCornerRadius.equals("0")) {
            // The interior is inset by the border width on every side. For example, width 100 and
            // border 3 give an interior of 94 starting at x + 3. With no border this is x + 0 and
            // width - (2 * 0).
            writer.emitLine(String.format("dc.fillRoundedRectangle(%s, %s, %s, %s, %s);",
                    mX + " + " + mBorderWidth, mY + " + " + mBorderWidth,
                    mWidth + " - (2 * " + mBorderWidth + ")",
                    mHeight + " - (2 * " + mBorderWidth + ")", mCornerRadius));
        }
        else {
            writer.emitLine(String.format("dc.fillRectangle(%s, %s, %s, %s);",
                    mX + " + " + mBorderWidth, mY + " + " + mBorderWidth,
                    mWidth + " - (2 * " + mBorderWidth + ")",
                    mHeight + " - (2 * " + mBorderWidth + ")"));
        }
    }
}
