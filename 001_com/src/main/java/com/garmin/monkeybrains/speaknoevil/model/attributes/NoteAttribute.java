/*
 * Parses a @note attribute: continuation lines are merged into paragraphs, and the command word is
 * dropped from the first line.
 */
package com.garmin.monkeybrains.speaknoevil.model.attributes;

import com.garmin.monkeybrains.speaknoevil.ErrorHandler;

import java.util.List;

/**
 * Represents the @note property in a comment block
 */
public class NoteAttribute extends CommentAttribute {
	public static final String REGEX = "@note";

	public NoteAttribute() {
		setIncludeNewLines(true);
	}

	@Override
	public List<String> processLines(List<String> aLineList, ErrorHandler aErrorHandler) {
	    // mergeLines returns a new list, so the caller's list is left unchanged and the set below
	    // edits the merged copy.
	    aLineList = CommentAttribute.mergeLines(aLineList);
		aLineList.set(0, aLineList.get(0).replace("@note", "  ").trim());
		return aLineList;
	}
}
