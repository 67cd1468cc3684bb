package com.garmin.monkeybrains.speaknoevil.model.attributes;

import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.ErrorHandler;

import java.util.List;

/**
 * A class which represents a doxygen example attribute in a file, including such items as the summary information.
 */
public class ExampleAttribute extends CommentAttribute {

    public static final String REGEX = "@example";

    /**
     * The summary text for this example
     */
    private String mSummary = null;

    /**
     * Creates a new instance of ExampleAttribute.
     */
    public ExampleAttribute() {
        super();
        setIncludeNewLines(true);
    }

    @Override
    public List<String> processLines(List<String> aLineList, ErrorHandler aErrorHandler) {

        // Take the first line after the doxygen attributes and make that the summary description
        String line = aLineList.remove(0);
        // The first line is removed from the caller's own list, so the list returned holds only
        // the example body. An empty list throws IndexOutOfBoundsException. The text after
        // "@example" on that line, trimmed, becomes the summary.
        mSummary = line.replace(REGEX, "").trim();

        return aLineList;
    }

    /**
     * Replaces HTML entities from inside the example code with their HTML equivalents.
     *
     * @param aStr - The string to process.
     *
     * @return The processed string.
     */
    private String replaceHtmlEntities(String aStr) {
        String result = aStr.replace("<", "&lt;");
        result = result.replace(">", "&gt;");
        return result;
    }

    @Override
    public String getText() {
        // Without an explicit format the example is rendered for HTML, so "<" and ">" are escaped.
        return getText(Context.Format.HTML);
    }

    /**
     * This method returns the actual multi-lined text for this comment. Comment delimeters are not included.
     *
     * @param aFormat The output format that the documentation should be created for.
     *
     * @return The actual multi-lined text for this comment, without the comment delimiters
     */
    public String getText(Context.Format aFormat) {

        List<String> lines = getLines();

        // The preferred format for example code is left justified, so scan the lines for the minimum number of spaces on the left and subtract that
        int minLeadingSpaces = Integer.MAX_VALUE;
        for (String line : lines) {
            if (!line.isEmpty()) {

                // Count the number of leading spaces
                int j;
                // Only spaces are counted, not tabs. Counting stops at the current minimum because
                // a longer run cannot lower it. For example, lines "    a" and "  b" give a
                // minimum of 2.
                for (j = 0; j < line.length() && j != minLeadingSpaces && ' ' == line.charAt(j); ++j) {
                    // Nothing
                }

                if (j < minLeadingSpaces)
                {
                    minLeadingSpaces = j;
                }
            }
        }

        // Left justify all of the lines based on the number of spaces on the left
        for (int i = 0; i < lines.size(); ++i) {
            String line = lines.get(i);
            if (!line.isEmpty()) {
                // This cannot go out of range: every non-empty line has at least minLeadingSpaces
                // leading spaces. If all lines are empty, the minimum stays at Integer.MAX_VALUE,
                // but this branch is never reached.
                line = line.substring(minLeadingSpaces);
                if (aFormat == Context.Format.HTML) {
                    line = replaceHtmlEntities(line);
                }
                // The trimmed, escaped lines are written back into the list from getLines() before
                // super.getText() builds the text.
                lines.set(i, line);
            }
        }

        return super.getText();
    }

    @Override
    public String getSummaryText() {
        return mSummary;
    }
}
