package com.garmin.monkeybrains.speaknoevil;

/**
 * A single line of a comment.
 * Used to associate line numbers with lines.
 */
public class CommentLine {

    /** The line number. */
    private final int mLine;

    /** The line text. */
    private final String mText;


    /**
     * Constructs a {@link CommentLine} instance.
     *
     * @param aLine
     *     The line number to associate with the line text.
     * @param aText
     *     The line text to associate with the line number.
     */
    public CommentLine(final int aLine, final String aText) {
        mLine = aLine;
        // The text is stored as given. CommentDecomposer trims it before checking for "//!", and
        // it uses the line number as the attribute's location.
        mText = aText;
    }


    /**
     * Returns the line number to which the line text is associated.
     *
     * @return
     *     An integer indicating the line number to which the line text is
     *     associated.
     */
    public final int getLine() {
        return mLine;
    }


    /**
     * Returns a reference to a non-null string representing the line text.
     *
     * @return
     *     A reference to a non-null string representing the line text.
     */
    public final String getText() {
        return mText;
    }

}
