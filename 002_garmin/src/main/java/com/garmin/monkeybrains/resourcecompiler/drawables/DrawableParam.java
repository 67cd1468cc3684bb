/*
 * Reads one named parameter from an XML element, keeping its text both raw and as a value
 * expression in which a string-resource reference becomes a runtime load call. Validation checks
 * the raw text against patterns and only warns. Identity is by name alone, so a param also equals
 * a plain String holding its name.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables;

import com.garmin.monkeybrains.compiler.errors.Warning;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;

import org.w3c.dom.Element;

public class DrawableParam
{
	public static final String TAG = "param";
	
	protected static final String ATTR_NAME = "name";
	private final String mName;
	private final String mValue;
	private final String mRawValue;
	
	public DrawableParam(ResourceCompilerContext context, Element xml)
	{
		// A missing name is reported as an error, but construction still continues.
		if (!xml.hasAttribute(ATTR_NAME))
		{
			context.error(new com.garmin.monkeybrains.compiler.errors.Error(Drawable.buildMissingAttributeMessage(ATTR_NAME, xml.getNodeName(), "NA")));
		}
		mName = xml.getAttribute(ATTR_NAME);

		mRawValue = xml.getTextContent();
		// String resource references are turned into a runtime resource load
		if(mRawValue.startsWith("@Strings"))
			{
				// Example: "@Strings.title" loses its leading "@" and becomes
				// "Toybox.WatchUi.loadResource(Rez.Strings.title)".
				mValue = "Toybox.WatchUi.loadResource(Rez." + mRawValue.substring(1) + ")";
			}
		else
			{
				mValue = mRawValue;
			}
	}


	/**
	 * Returns the raw text whether or not it matched any pattern.
	 */
	public String validate(ResourceCompilerContext context, String[] regExpressions)
	{
		//Warn if parameter value is invalid, but don't fail.
		if (!Drawable.valueIsValid(mRawValue, regExpressions))
		{
			context.warning(new Warning("Param '" + mName +"' value '" + mRawValue + "' is invalid." ));	
		}
		
		return mRawValue;
	}
	
	public String getName()
	{
		return mName;
	}
	public String getValue()
	{
		return mValue;
	}
	public String getRawValue()
	{
		return mRawValue;
	}
	
	/**
	 * Hashes only the name, matching equals, so two params with the same name but different values
	 * are equal and hash alike.
	 */
	@Override
	public int hashCode()
	{
		return mName.hashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		
		if (obj instanceof String)
		{
			return mName.equals(obj);
		}
		else if (obj instanceof DrawableParam)
		{
			return mName.equals(((DrawableParam)obj).getName());
		}
		
		return false;
	}
}
