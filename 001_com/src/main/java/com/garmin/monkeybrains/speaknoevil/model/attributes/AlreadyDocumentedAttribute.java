/*
 * Strips the @alreadyDocumented tag from the first comment line and trims it, editing the given
 * list in place and returning that same list.
 */
package com.garmin.monkeybrains.speaknoevil.model.attributes;

import com.garmin.monkeybrains.speaknoevil.ErrorHandler;

import java.util.List;

public class AlreadyDocumentedAttribute extends CommentAttribute {
	static public final String REGEX = "@alreadyDocumented";

	@Override
	public List<String> processLines(List<String> aLineList, ErrorHandler aErrorHandler) {
		// Only the first line is edited, and an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		String text = aLineList.get(0);
		text = text.replace("@alreadyDocumented", "");
		text = text.trim();
		
		aLineList.set(0, text);
		
		return aLineList;
	}

}
