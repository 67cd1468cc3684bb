/*
 * Represents a group of values whose text is the members sorted by their text, separated by
 * semicolons and wrapped in brackets.
 */
package com.garmin.monkeybrains.jungle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Encapsulates group expresions of the form "[e1;e2..]".
 * @see StringValue
 */
public class GroupValue extends StringValue {
	private final List<StringValue> mValues;

	private static String buildString(List<StringValue> values) {
		StringBuilder sb = new StringBuilder();
		// Sorts the caller's list in place, so b and a give "[a;b]" and the copy kept in mValues
		// has that order.
		Collections.sort(values, Comparator.comparing(StringValue::toString));
		int i=1;
		sb.append("[");
		for (StringValue v : values) {
			sb.append(v.toString()+(i++ < values.size() ? ";" : ""));
		}
		sb.append("]");
		return sb.toString();
	}
	public GroupValue(List<StringValue> values) {
		super(buildString(values));
		mValues = new ArrayList<>(values);
	}

	public List<StringValue> getGroupValues() {
		return mValues;
	}
}
