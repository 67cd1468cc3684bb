package com.garmin.monkeybrains.speaknoevil.model.attributes;

import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.ModuleId;

import java.util.List;

/**
 * The ThrowsAttribute class is intended to describe any comments from a
 * method, variable, or value that appear after the @throws tag. In so
 * doing, it identifies the type that the symbol will throw, if it's
 * indicated.
 *
 */
public class ThrowsAttribute extends CommentAttribute
{
    public static final String REGEX = "@throws";
    private ModuleId mReturnType;

    /**
     * Constructor.
     */
    public ThrowsAttribute()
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
    public List<String> processLines(List<String> aLineList, ErrorHandler aErrorHandler )
    {
        aLineList = mergeLines(aLineList);

        // Parse the line to look for details on the type of the thing that is returned
        // after the @throws word like:
        // @throws [Number] Any calculations in milliseconds.
        String aLine = aLineList.get(0).replace(REGEX, "").trim();
        // A type is taken only when the text starts with "[" and a "]" follows. Otherwise the
        // brackets stay in the text and mReturnType stays null. Example: "@throws [Number] Bad
        // input" yields type "Number" and the remaining text " Bad input".
        if ( aLine.startsWith("[") )
        {
            final int index = aLine.indexOf(']');
            if (index > 0)
            {
                final String typeName = aLine.substring(1, index).trim();
                aLine = aLine.substring(index + 1);
                mReturnType = ModuleId.parse(typeName);
            }
        }

        // A line holding only the tag and type is dropped. Any other text is kept, indented by two
        // spaces.
        if ( aLine.isEmpty() )
        {
            aLineList.remove(0);
        }
        else
        {
            aLineList.set(0, "  " + aLine);
        }

        return aLineList;
    }

    /**
     * Returns the type, if any, that the thing throws. If nothing is thrown
     * this will be null.
     *
     * @return The return type of this entry or null if it doesn't.
     */
    public ModuleId getReturnType()
    {
        return mReturnType;
    }

}
