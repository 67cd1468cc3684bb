/*
 * Opens a list item, as "<li>" outside Markdown. In Markdown it writes spaces for the list margin
 * followed by the prefix, which is "- " unless one is given.
 */
package com.garmin.monkeybrains.speaknoevil.html.parser;

import com.garmin.monkeybrains.speaknoevil.Context;

public class ListItemStartFragment extends ListBase {

	private final String mPrefix;
	private final int mListMargin;

	public ListItemStartFragment(int margin, int listMargin, ListBase.ListType listType) {
		this(margin, listMargin, listType, "- ");
	}
	
	public ListItemStartFragment(int margin, int listMargin, ListBase.ListType listType, String prefix) {
		super(margin, listType);
		mPrefix = prefix;
		// A margin of at least 1 loses one space, so 3 gives "  - ". A margin of 0 or below gives
		// no spaces, because the loop never runs.
		mListMargin = (listMargin >= 1) ? listMargin - 1 : listMargin;
	}

	@Override
	public String toHtml(Context.Format format) {
		if (format == Context.Format.MARKDOWN) {
			String result = "";
			for(int i = 0; i < mListMargin; i++) {
				result += " ";
			}
			result += mPrefix;
			return result;
		}

		return "<li>";
	}
}
