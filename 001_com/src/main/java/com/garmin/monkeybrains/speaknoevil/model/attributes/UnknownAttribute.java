package com.garmin.monkeybrains.speaknoevil.model.attributes;

import com.garmin.monkeybrains.speaknoevil.ErrorHandler;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The UnknownAttribute class is a "processor of unknown attributes". If the parser
 * sees an attribute that it doesn't understand, it will hand it to an instance of this class
 * for reporting. This class just spits out an error that an attribute wasn't understood.
 *
 */
public class UnknownAttribute extends CommentAttribute
{
    public static final String REGEX = "@[^\\s]+";

    private static final Pattern sPattern = Pattern.compile(REGEX);

    /**
     * Reports an unknown attribute in the parsed code.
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
        final String aLine = aLineList.get(0);
    	final Matcher match = sPattern.matcher(aLine.trim());
    	
    	// Only the first line is searched. The first tag found is reported, and with no tag the
    	// whole line is reported instead. The list is returned unchanged either way.
    	if (match.find())
    	{
    		aErrorHandler.reportError(getFile(), getLine(),
    		        com.garmin.monkeybrains.speaknoevil.Error.Code.UNABLE_TO_PARSE_TAG, match.group());
    	}
    	else
    	{
            aErrorHandler.reportError(getFile(), getLine(),
                    com.garmin.monkeybrains.speaknoevil.Error.Code.UNABLE_TO_PARSE_LINE, aLine);
    	}
        return aLineList;
    }
}
