package com.garmin.monkeybrains.speaknoevil.model.attributes;

import com.garmin.monkeybrains.speaknoevil.ErrorHandler;

import java.util.List;

/**
 * Handles comment lines with an @todo tag by stripping the tag from the
 * first line.
 *
 */
public class TodoAttribute extends CommentAttribute
{

    public static final String REGEX = "@todo";

    /**
     * Constructor.
     */
    public TodoAttribute()
    {
        setIncludeNewLines(false);
    }

    /**
     * Called with a block of comment lines that need processing per the set of rules
     * delivered by the doc attribute.
     *
     * @param aLineList the lines to be processed.
     * @param aErrorHandler handles reporting of parsing errors.
     *
     * @return The full list of comment lines that produced as an output of executing
     * the attribute.
     */
    @Override
    public List<String> processLines(List<String> aLineList, ErrorHandler aErrorHandler)
    {
        aLineList.set(0, aLineList.get(0).replace(REGEX, "").trim());
        return aLineList;
    }
}
