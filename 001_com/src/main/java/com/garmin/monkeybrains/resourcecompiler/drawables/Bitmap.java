/*
 * Turns a bitmap element from resource XML into code text that draws it. The constructor keeps the
 * element's source, x, y, width and height attributes as strings. preDraw emits a statement that
 * builds a Ui.Bitmap from them, plus optional centering calls, and the draw methods then refer
 * back to that result. preDraw must run before draw(), because it sets the local variable name
 * and, when the element has no id, a random id that draw(sb, ...) also uses.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class Bitmap
extends Drawable
implements IBasicDrawable
{
	
	/////////////////////////////////////////////////////////////////////////////
	// Identifiers
	/////////////////////////////////////////////////////////////////////////////
	protected final static String TAG = "bitmap";
	protected final static String REZ_ID = "source";
	protected final static String X = "x";
	protected final static String Y = "y";
		

	/////////////////////////////////////////////////////////////////////////////
	// Variables
	/////////////////////////////////////////////////////////////////////////////
	protected String mRezId;
	/**
	 * Holds either a coordinate expression or the keyword center; preDraw turns center into a
	 * centering call instead of a locX or locY entry, and determineOrigin rewraps the value with
	 * the parent offset.
	 */
	protected String mX;
	protected String mY;
	protected String mWidth;
	protected String mHeight;
	/**
	 * Stays null until preDraw runs, so draw() returns null if it is called first.
	 */
	private String mLocalVarName;

	
	/////////////////////////////////////////////////////////////////////////////
	// Constructor
	/////////////////////////////////////////////////////////////////////////////
	public Bitmap(Element xml)
	throws MissingAttributeException, InvalidAttributeValueException
	{
		super(xml);

		mRezId = xml.getAttribute(REZ_ID);
		// Each value is checked against the coordinate or dimension patterns held by Drawable.
		mX = Drawable.validateResourceAttribute(xml, X, COORDINATE_REGEXS, false);
		mY = Drawable.validateResourceAttribute(xml, Y, COORDINATE_REGEXS, false);
		mWidth = validateResourceAttribute(xml, "width", DIMENSION_REGEXS, false);
		mHeight = validateResourceAttribute(xml, "height", DIMENSION_REGEXS, false);
			
	}
	
	/**
	 * Prefixes each own coordinate with the parent's, so pX "10" and mX "5" become "( 10 + 5 )";
	 * every call wraps the already wrapped value again.
	 */
	private void determineOrigin(String pX, String pY, String pWidth, String pHeight) {

			mX = new StringBuilder("( ")
			.append(pX)
			.append(" + ")
			.append(mX)
			.append(" )")
			.toString();
					
			mY = new StringBuilder("( ")
			.append(pY)
			.append(" + ")
			.append(mY)
			.append(" )")
			.toString();
			
	}

	
	public String preDraw() {
		
	    boolean centerHorizontal = false;
	    boolean centerVertical = false;
	    
		// HashMap keeps no fixed order, so entries in the emitted hash literal may come out in any
		// order.
		HashMap<String, String> attributes = new HashMap<String, String>();
		StringBuilder preDraw = null;
		
        if (mId != null && !mId.isEmpty()) {
            attributes.put("identifier", new StringBuilder().append('"').append(mId).append('"').toString());
        }
        
	    if (mWidth != null && !mWidth.isEmpty()) {
	    	attributes.put("width", translateDimension(mWidth, "dc.getWidth()"));
	    }
	    if (mHeight != null && !mHeight.isEmpty()) {
	    	attributes.put("height", translateDimension(mHeight, "dc.getHeight()"));
	    }
	    if (mX != null && !mX.isEmpty()) {
            if (mX.equalsIgnoreCase("center")) {
                centerHorizontal = true;
            } else {
                attributes.put("locX", mX);
            }
	    }
	    if (mY != null && !mY.isEmpty()) {
            if (mY.equalsIgnoreCase("center")) {
                centerVertical = true;
            } else {
                attributes.put("locY", mY);
            }
        }
	    
	    if (mId != null && !mId.isEmpty()) {
            attributes.put("rezId", new StringBuilder("Rez.Drawables.").append(mId).toString());
        }
	    
        // A missing id is replaced by randomString(10) only after the attributes are built, so
        // identifier and rezId stay out while the variable name still gets a suffix; mId keeps
        // this value for draw(sb, ...).
        if (mId == null || mId.isEmpty()) {
            mId = randomString(10);
        }
        mLocalVarName = new StringBuilder("rez_cmp_local_bitmap_").append(mId).toString();

	    
	    int i = 0;
	    preDraw = new StringBuilder(new StringBuilder()
	    .append("var ")
	    .append(mLocalVarName)
	    .append(" = new Ui.Bitmap({ ")
	    .toString());
	    if (!attributes.isEmpty()) {
	        for (Map.Entry<String, String> entry : attributes.entrySet()) {
                // The first entry gets no leading comma, so two entries give ":width=>W,
                // :height=>H".
                if (i++ == 0) {
                    preDraw.append(String.format(":%s=>%s", entry.getKey(), entry.getValue()));	
                } else {
                    preDraw.append(String.format(", :%s=>%s", entry.getKey(), entry.getValue()));
                }
            }
	    }
	    preDraw.append(" });\n");
	    
	    // Centering runs after construction because it reads the bitmap's own width and height;
	    // when both axes center, the second setLocation reads the locX set by the first.
	    if (centerHorizontal) {
	        preDraw.append(new StringBuilder()
	        .append(mLocalVarName)
	        .append(".setLocation((dc.getWidth()/2) - (")
	        .append(mLocalVarName)
	        .append(".width/2), ")
	        .append(mLocalVarName)
	        .append(".locY);\n")
	        .toString());
	    }
        if (centerVertical) {
            preDraw.append(new StringBuilder()
            .append(mLocalVarName)
            .append(".setLocation(")
            .append(mLocalVarName)
            .append(".locX, (dc.getHeight()/2) - (")
            .append(mLocalVarName)
            .append(".height/2));\n")
            .toString());
        }

	    return preDraw.toString();
	}
	
	public String draw() {
	    return mLocalVarName;
	}

	
	/////////////////////////////////////////////////////////////////////////////
	// Public member functions
	/////////////////////////////////////////////////////////////////////////////
	public void draw(StringBuilder sb, String pX, String pY, String pWidth, String pHeight)
	{
		determineOrigin(pX, pY, pWidth, pHeight);

		// Uses the parent-adjusted mX and mY, so it must come after determineOrigin.
		sb.append(String.format("dc.drawBitmap(%s, %s, image_%s);\n", mX, mY, mId));
	}
	

}
