package com.garmin.monkeybrains.speaknoevil.model.attributes;

import com.garmin.monkeybrains.speaknoevil.ErrorHandler;

import java.util.List;

/**
 * Class designed to handle comment lines that have an @since tag. Replaces
 * the tag in the first comment line with "API Level". In other words,
 *
 * @since 1 becomes "API Level 1"
 *
 */
public class SinceAttribute extends CommentAttribute
{
    public static final String REGEX = "@since";
    private static final String PREFIX = "API Level";

    /**
     * Constructor.
     */
    public SinceAttribute()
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
    public List<String> processLines(final List<String> aLineList, final ErrorHandler aErrorHandler)
    {
        // Only the first line is rewritten, and the list must not be empty. replace is literal and
        // swaps every "@since" on that line, so "@since 1" becomes "API Level 1".
        aLineList.set(0, aLineList.get(0).replace(REGEX, PREFIX).trim());
        return aLineList;
    }

}
