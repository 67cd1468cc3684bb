/*
 * Selects the elements of a list that are instances of a given class and returns them, cast to
 * that type, in their original order.
 */
package com.garmin.monkeybrains.speaknoevil;

import java.util.ArrayList;
import java.util.List;

public class Filter<T> {

	public static <T> List<T> getFilteredList(List<?> aList, Class<T> aClass) {
		Filter<T> filter = new Filter<T>();
		return filter.filter(aList, aClass);
	}

	public List<T> filter(List<?> list, Class<T> filter) {
		List<T> result = new ArrayList<T>();

		for (Object attrib : list) {
			if (filter.isInstance(attrib)) {
				result.add(filter.cast(attrib));
			}
		}

		return result;
	}

}
