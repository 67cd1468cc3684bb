package com.garmin.monkeybrains.speaknoevil.model.attributes;

import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.html.parser.Parser.FragmentType;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class serves as the base class for all comment text attributes.
 * 
 * A comment block is composed of a list of comment attributes, beginning
 * with the summary and description block.
 */
public abstract class CommentAttribute {

    /**
     * A line matching any of these starts a new list item and is never merged into the previous
     * line.
     */
    static final FragmentType[] sFragmentTypes = {
        FragmentType.NEW_LIST_ITEM_ORDERED,
        FragmentType.NEW_LIST_ITEM_UNORDERED,
        FragmentType.NEW_LIST_ITEM_DEFINITION,
    };

    // match a period that is not followed by a word character (end of a sentence)
    static final Pattern sSummaryPattern = Pattern.compile("\\.\\B");

	private final List<String> mLines = new ArrayList<String>();

    private boolean mIncludeNewlines = true;

    private File mFile = null;
    /**
     * Stays -1 until setLocation is called.
     */
    private int mLine = -1;

    protected static boolean canMergeLine(String aLine) {
        // Trimmed first, so indented list markers still count.
        aLine = aLine.trim();
        for (FragmentType t : sFragmentTypes) {
            if (t.matches(aLine)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Merge lines in the given list so that consecutive lines are joined into
     * one line, except where a line starts a new list item.
     *
     * @return A new List of merged lines
     */
    protected static List<String> mergeLines(List<String> aLineList) {
        // For example, lines L1, L2, item I, L3 give ["L1 L2", "I L3"]: merged text is trimmed and
        // joined with spaces, while the item line is kept as written. Empty input gives one empty
        // string.
        LinkedList<String> mergedLineList = new LinkedList<String>();

        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (String line : aLineList) {
            if (canMergeLine(line)) {
                if (first) {
                    first = false;
                } else {
                    sb.append(" ");
                }

                sb.append(line.trim());
            } else {
                if (!first) {
                    mergedLineList.add(sb.toString());
                }
                first = false;

                sb = new StringBuilder();
                sb.append(line);
            }
        }

        mergedLineList.add(sb.toString());

        return mergedLineList;
    }

    public abstract List<String> processLines(List<String> aLineList, ErrorHandler aErrorHandler);

    public void addLines(List<String> aLineList, ErrorHandler aErrorHandler) {
	    // Subclasses' processLines may change aLineList in place.
	    mLines.addAll(processLines(aLineList, aErrorHandler));
	}

	public String getText() {
		StringBuilder builder = new StringBuilder();

		boolean first = true;
		for (String line : mLines) {
			if (first)
				first = false;
			else
                builder.append(mIncludeNewlines ? "\n" : " ");

            // Without newlines, each line is trimmed and the lines are joined with spaces into one
            // paragraph.
            if (!mIncludeNewlines) {
                line = line.trim();
            }
			builder.append(line);
		}

		return builder.toString();
	}

	/**
	 * Cuts at the first period followed by a space or the end of the text, then adds the period
	 * back: "Returns 1.5 units. More." gives "Returns 1.5 units.", since the period in "1.5" does
	 * not match. Empty text stays empty.
	 */
	public String getSummaryText() {
        String summaryText = getText().replace('\n', ' ').replaceAll("\\s+", " ");

        Matcher matcher = sSummaryPattern.matcher(summaryText);

        if (matcher.find()) {
            summaryText = summaryText.substring(0, matcher.start());
        }

        return summaryText.isEmpty() ? summaryText : summaryText.trim() + ".";
    }

	protected List<String> getLines() {
		return mLines;
	}

    protected void setIncludeNewLines(boolean aIncludeNewlines) {
        mIncludeNewlines = aIncludeNewlines;
    }

    public void setLocation(File aFile, int aLine){
        mFile = aFile;
        mLine = aLine;
    }

    public File getFile(){
        return mFile;
    }

    public int getLine(){
        return mLine;
    }
}
