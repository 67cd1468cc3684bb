/*
 * Formats a table value as text. Numbers get precision decimals via %.Nf (3.14159 at 2 gives 3.14)
 * unless precision is -1, and other values use toString.
 */
package com.garmin.monkeybrains.fitgraphs.ui;

import java.util.Formatter;

public class UiUtil {

	public static String format(Object value, int precision) {
		if (value instanceof Number) {
			if (precision == -1) {
				return value.toString();
			} else {
				final StringBuilder b = new StringBuilder();
				final Formatter formatter = new Formatter();
				return formatter.format("%." + precision + "f", ((Number) value).doubleValue()).toString();
			}
		} else {
			return value.toString();
		}
	}
}
