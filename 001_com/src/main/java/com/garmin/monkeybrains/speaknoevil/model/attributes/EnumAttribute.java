/*
 * An @enum attribute that keeps BodyAttribute's newline-joined text and strips the command from
 * the first line only.
 */
package com.garmin.monkeybrains.speaknoevil.model.attributes;

import com.garmin.monkeybrains.speaknoevil.ErrorHandler;

import java.util.List;

/**
 * Represents the @enum property in a comment block
 */
public class EnumAttribute extends BodyAttribute {
    public static final String REGEX = "@enum";

    @Override
    public List<String> processLines(List<String> aLineList, ErrorHandler aErrorHandler) {
        aLineList.set(0, aLineList.get(0).replace("@enum", "").trim());

        return aLineList;
    }
}
