/*
 * Gives the list start, item and end fragments one fixed list kind: ordered, unordered or
 * definition.
 */
package com.garmin.monkeybrains.speaknoevil.html.parser;

public abstract class ListBase extends Fragment {
	public enum ListType {
		ORDERED, UNORDERED, DEFINITION
	}

	private final ListType mListType;

	protected ListBase(int margin, ListType listType) {
		super(margin);
		mListType = listType;
	}

	public ListType getListType() {
		return mListType;
	}
}
