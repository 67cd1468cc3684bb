/*
 * Closes a list. Markdown gets only a newline. Other formats get the closing tag for the list
 * kind, and a definition list also closes its open `<dd>`.
 */
package com.garmin.monkeybrains.speaknoevil.html.parser;

import com.garmin.monkeybrains.speaknoevil.Context;

public class ListEndFragment extends ListBase {
	public ListEndFragment(int margin, ListType listType) {
		super(margin, listType);
	}

	@Override
	public String toHtml(Context.Format format) {
		if (format == Context.Format.MARKDOWN) {
			return "\n";
		}

		switch (getListType()) {
		case DEFINITION:
			return "</dd></dl>";

		case ORDERED:
			return "</ol>";

		case UNORDERED:
			return "</ul>";

		default:
			throw new RuntimeException("Unexpected list fragment type");
		}
	}
}
