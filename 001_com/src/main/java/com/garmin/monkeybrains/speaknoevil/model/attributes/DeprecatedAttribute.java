/*
 * Parses a @deprecated comment attribute. Lines are not merged, and newlines are turned off, so
 * getText trims each line and joins them with single spaces.
 */
package com.garmin.monkeybrains.speaknoevil.model.attributes;

import com.garmin.monkeybrains.speaknoevil.ErrorHandler;

import java.util.List;

/**
 * Represents the @deprecated property in a comment block
 */
public class DeprecatedAttribute extends CommentAttribute {
    public static final String REGEX = "@deprecated";

    public DeprecatedAttribute() {
        setIncludeNewLines(false);
    }

    @Override
    public List<String> processLines(List<String> aLineList, ErrorHandler aErrorHandler) {
        // Only the first line holds the command, so only that line is stripped. The list must have
        // at least one element, and it is changed in place.
        aLineList.set(0, aLineList.get(0).replace("@deprecated", "").trim());

        return aLineList;
    }
}
