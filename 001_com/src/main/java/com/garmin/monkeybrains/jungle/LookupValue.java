package com.garmin.monkeybrains.jungle;

/**
 * Special expression of the syntax "(..e[start]..)".  It is composed of a start sequence, a body
 * and an end sequence.
 * @see StringValue
 */
public class LookupValue extends StringValue {
	public enum LookupIndex {
		START, LVALUE, PROPERTY, SUBPROPERTY
	};
	/**
	 * The array is indexed by LookupIndex ordinal, so its length must equal the number of enum
	 * constants. Adding a constant without growing the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final String[] mLookup = new String[4];
	/**
	 * This is held outside mLookup because the end part is a StringValue, not a plain string.
	 */
	private final StringValue mEndsWith;
	/**
	 * Construct a LookupValue object.
	 * @param text   The string representation of the expression, including start/end sequences. 
	 * @param start  The start sequence.
	 * @param end    The body and end sequence of the lookup.
	 * @param lvalue  The lvalue for this expression.
	 * @param property      The property key that sits between '.' and '.'.
	 * @param subProperty   The subproperty key that sits after the second '.'.
	 */
	public LookupValue(String text, String start, StringValue end, String lvalue, String property, String subProperty) {
		// The text is passed through as given and is not rebuilt from the parts.
		super(text);
		mLookup[LookupIndex.START.ordinal()] = start;
		mLookup[LookupIndex.LVALUE.ordinal()] = lvalue;
		mLookup[LookupIndex.PROPERTY.ordinal()] = property;
		mLookup[LookupIndex.SUBPROPERTY.ordinal()] = subProperty;
		mEndsWith = end;
	}
	public String getStartsWith() {
		return mLookup[LookupIndex.START.ordinal()];
	}
	public StringValue getEndsWith() {
		return mEndsWith;
	}
	public String getLvalue() {
		return mLookup[LookupIndex.LVALUE.ordinal()];
	}
	public String getProperty() {
		return mLookup[LookupIndex.PROPERTY.ordinal()];
	}
	public String getSubProperty() {
		return mLookup[LookupIndex.SUBPROPERTY.ordinal()];
	}
}
