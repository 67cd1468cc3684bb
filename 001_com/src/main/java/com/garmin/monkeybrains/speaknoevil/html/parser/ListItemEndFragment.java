/*
 * Ends a list item with "</li>" in every format except Markdown, which needs no closing marker and
 * gets an empty string.
 */
package com.garmin.monkeybrains.speaknoevil.html.parser;

import com.garmin.monkeybrains.speaknoevil.Context;

public class ListItemEndFragment extends ListBase {
	public ListItemEndFragment(int margin, ListBase.ListType listType) {
		super(margin, listType);
	}

	@Override
	public String toHtml(Context.Format format) {
		if (format == Context.Format.MARKDOWN) {
			return "";
		}

		return "</li>";
	}
}
