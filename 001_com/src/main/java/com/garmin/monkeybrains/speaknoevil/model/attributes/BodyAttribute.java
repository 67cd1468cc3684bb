package com.garmin.monkeybrains.speaknoevil.model.attributes;

import com.garmin.monkeybrains.speaknoevil.ErrorHandler;

import java.util.List;

/**
 * Represents a comment attribute for body text. This is the default attribute
 * when no command string is present.
 */
public class BodyAttribute extends CommentAttribute {
	/**
	 * Lines are kept untouched and joined by newlines, so line breaks in free text survive into
	 * getText.
	 */
	public BodyAttribute() {
		setIncludeNewLines(true);
	}

	@Override
	public List<String> processLines(List<String> aLineList, ErrorHandler aErrorHandler) {
		return aLineList;
	}
}
