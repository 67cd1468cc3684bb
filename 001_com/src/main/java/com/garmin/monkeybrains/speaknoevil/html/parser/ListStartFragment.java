/*
 * Opens a list. Only a definition list uses its lines: the first line, if any, is its title,
 * written as "<dl><dt>title</dt><dd>" in HTML or "\n**title**:\n" otherwise.
 */
package com.garmin.monkeybrains.speaknoevil.html.parser;

import com.garmin.monkeybrains.speaknoevil.Context;

import java.util.List;

public class ListStartFragment extends ListBase {
	public ListStartFragment(int margin, ListType listType) {
		super(margin, listType);
	}

	private String getTitle() {
		List<String> lines = getLines();

		if (lines == null || lines.isEmpty()) {
			return null;
		}

		return lines.get(0);
	}

	@Override
	public String toHtml(Context.Format format) {
		switch (getListType()) {
		case DEFINITION: {
			String title = getTitle();

			if (title != null) {
				if(format.isHtml()) {
					return "<dl><dt>" + title + "</dt><dd>";
				} else {
					// Print: **title**:
					String result = String.format("\n%1$s%2$s%1$s:\n", "**",title);
					return result;
				}
			} else {
				if(format.isHtml()) {
					return "<dl><dd>";
				} else {
					return ":\n";
				}
			}
		}

		// Outside HTML, ordered and unordered lists need no opening text, since each item writes
		// its own prefix.
		case ORDERED:
			if (format.isHtml()) {
				return "<ol>";
			} else {
				return "";
			}

		case UNORDERED:
			if (format.isHtml()) {
				return "<ul>";
			} else {
				return "";
			}

		default:
			throw new RuntimeException("Unexpected list fragment type");
		}
	}
}
