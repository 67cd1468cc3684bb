/*
 * Base for parsed text pieces. It holds an indentation margin and the lines added in order, and
 * subclasses render them for a given format. `getLines` returns the live list, so callers can
 * change it.
 */
package com.garmin.monkeybrains.speaknoevil.html.parser;

import com.garmin.monkeybrains.speaknoevil.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class Fragment {
	private final int mMargin;
	private final List<String> mLines;

	public Fragment(int margin) {
		mMargin = margin;
		mLines = new ArrayList<>();
	}

	public int getMargin() {
		return mMargin;
	}

	public void addLine(final String line) {
		mLines.add(line);
	}

	public List<String> getLines() {
		return mLines;
	}

	public boolean isEmpty() {
		return mLines.isEmpty();
	}

	public abstract String toHtml(Context.Format format);
}
