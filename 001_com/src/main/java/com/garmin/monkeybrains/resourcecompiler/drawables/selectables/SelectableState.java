/*
 * Parses one selectable state element's attribute map into an id plus a single drawable value
 * tagged by kind (color, bitmap or drawable). Bad input is reported through the compiler context
 * rather than thrown, and the constructor keeps going after an error, so the fields may end up
 * null. validate then checks the stored value either as a drawable resource reference or as a
 * color. Equality and hashing use only the id.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables.selectables;

import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.drawables.Drawable;

import java.util.Map;
import java.util.Objects;

public class SelectableState 
{
	public static final String TAG = "state";
	protected static final String STATE_ID = "id";
	protected static final String ATTR_COLOR = "color";
	protected static final String ATTR_BITMAP = "bitmap";
	protected static final String ATTR_DRAWABLE = "drawable";
	
	protected enum DrawableType 
	{
		COLOR,
		BITMAP,
		DRAWABLE,
	}
		
	private final String mId;
	private final String mDrawable;
	private final DrawableType mType;
	
	public SelectableState(ResourceCompilerContext context, Map<String, String> attributes) 
	{
		// A missing id is reported, but construction continues with mId left null.
		mId = attributes.get(STATE_ID);
		
		if (mId == null) 
		{
			context.error(String.format("Attribute '%s' must appear on element '%s'.", STATE_ID, TAG));
		}
		
		String drawable = null;
		DrawableType type = null;
		int numAttributes = 0;
		
		// Each attribute that is present is counted. When several are present, the later checks
		// overwrite the value, so drawable wins over bitmap and bitmap wins over color. That case
		// is still reported as an error below.
		if (attributes.containsKey(ATTR_COLOR))
		{
			numAttributes++;
			drawable = attributes.get(ATTR_COLOR);
			type = DrawableType.COLOR;
		}
		if (attributes.containsKey(ATTR_BITMAP))
		{
			numAttributes++;
			drawable = attributes.get(ATTR_BITMAP);
			type = DrawableType.BITMAP;
		}
		if (attributes.containsKey(ATTR_DRAWABLE))
		{
			numAttributes++;
			drawable = attributes.get(ATTR_DRAWABLE);
			type = DrawableType.DRAWABLE;
		}
		
		if (numAttributes == 0) 
		{
			String options = String.format("%s, %s, or %s", ATTR_COLOR, ATTR_BITMAP, ATTR_DRAWABLE);
			
			context.error("Invalid resource attribute for resource id '" + mId + "'. " +
					"One of the following attributes must be defined: " +
					options + ".");
		} 
		else if (numAttributes > 1) 
		{
			context.error("Selectable state only allows one drawable type!");
		}
		
		mDrawable = drawable;
		mType = type;
	}
	
	public SelectableState validate(ResourceCompilerContext context, String resourceId)
	{
		// A value starting with "@" is checked as a reference into Drawables. Any other non-empty
		// value must match one of the color formats. Null and empty values are not checked.
		if (mDrawable != null)
		{
			if (mDrawable.startsWith("@"))
			{
				context.validateResourceReference(resourceId, mDrawable, "Drawables", ResourceCompilerContext.ReferenceType.PARAM);
			}
			else if (!mDrawable.isEmpty())
			{
				context.validateResourceParam(ResourceCompilerContext.ValidationType.ERROR, resourceId, mDrawable, Drawable.COLOR_REGEXS, Drawable.COLOR_FORMATS);
			}
		}
		// Returns itself so the call can be chained onto construction.
		return this;
	}
	
	public String getId()
	{
		return mId;
	}

	public String getDrawable()
	{
		return mDrawable;
	}

	public DrawableType getType()
	{
		return mType;
	}
	
	@Override
	public int hashCode() 
	{
		return Objects.hashCode(mId);
	}

	@Override
	public boolean equals(Object obj)
	{
		// A state without an id never equals anything, not even itself.
		if (obj == null || mId == null)
		{
			return false;
		}
		// A bare String is compared directly against the id.
		if (obj instanceof String)
		{
			return Objects.equals(mId, obj);
		}
		else if (obj instanceof SelectableState)
		{
			return Objects.equals(mId, ((SelectableState)obj).getId());
		}
		return false;
	}

}
