/*
 * Parses an @example attribute. The text on the command line becomes the summary, and the rest is
 * kept line by line as code. On output the code is de-indented by the smallest shared indent and
 * has angle brackets escaped for HTML.
 */
package com.garmin.monkeybrains.speaknoevil.model.attributes;

import com.garmin.monkeybrains.speaknoevil.ErrorHandler;

import java.util.List;

public class ExampleAttribute extends CommentAttribute {
    public static final String REGEX = "@example";

    private String mSummary = null;

    public ExampleAttribute() {
        setIncludeNewLines(true);
    }

    @Override
    public List<String> processLines(List<String> aLineList, ErrorHandler aErrorHandler) {
        // Removes the command line from the list, so only the code lines are stored. The list must
        // not be empty.
        String line = aLineList.remove(0);
        mSummary = line.replace("@example", "").trim();

        return aLineList;
    }

    private String replaceHtmlEntities(String aInput) {
        String output = aInput;
        output = aInput.replace("<", "&lt;");
        output = output.replace(">", "&gt;");
        return output;
    }

    @Override
    public String getText() {
        List<String> lines = getLines();

        // Find the smallest indentation among the non-empty lines.
        int minLeadingSpaces = Integer.MAX_VALUE;
        for (String line : lines) {
            if (line.isEmpty()) {
                continue;
            }

            int leadingSpaces = 0;

            // Counting stops at the current minimum, since no line can lower it by having more
            // spaces. A line of only spaces counts its full length.
            for (int i = 0; i < line.length() && (i != minLeadingSpaces); i++, leadingSpaces++) {
                if (' ' != line.charAt(i))
                    break;
            }

            // For example, lines "    a", "  b" and "" give a minimum of 2, so the output is "  a"
            // and "b". If every line is empty the minimum stays at Integer.MAX_VALUE, but the loop
            // below skips empty lines, so substring is never called with it.
            if (leadingSpaces < minLeadingSpaces) {
                minLeadingSpaces = leadingSpaces;
            }
        }

        // Replace the line with the truncated line now.
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (!line.isEmpty()) {
                // Rewrites the stored lines in place. After one call no shared indent or angle
                // bracket is left, so later calls return the same text.
                lines.set(i, replaceHtmlEntities(line.substring(minLeadingSpaces)));
            }
        }

        return super.getText();
    }

    @Override
    public String getSummaryText() {
        return mSummary;
    }
}
