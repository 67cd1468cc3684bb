package com.garmin.monkeybrains.speaknoevil;

import com.garmin.monkeybrains.speaknoevil.model.attributes.BodyAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.CommentAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.DeprecatedAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.EnumAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ExampleAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.NoteAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.OptionAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ParamAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ReturnAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.SeeAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.SinceAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ThrowsAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.TodoAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.UnknownAttribute;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The CommentDecomposer class creates a list of individual comment
 * attributes given a list of comment lines.
 */
public class CommentDecomposer {

    /**
     * Stores the type of each comment.
     * Used by the {@link CommentMatcher} to indicate which sort of comment a
     * line matches.
     */
    private enum CommentType {
        /** A {@code @param} parameter comment. */
        PARAM,
        /** A {@code @return} return comment. */
        RETURN,
        /** A {@code @example} example comment. */
        EXAMPLE,
        /** A {@code @see} link comment. */
        SEE,
        /** A {@code @deprecated} deprecation comment. */
        DEPRECATED,
        /** A {@code @since} version comment. */
        SINCE,
        /** A {@code @enum} enumeration comment. */
        ENUM,
        /** A {@code @throws} exception comment. */
        THROWS,
        /** A {@code @option} option comment. */
        OPTION,
        /** A {@code @note} note comment. */
        NOTE,
        /** A {@code @todo} to-do comment. */
        TODO,
        /** A non-successfully-matched comment. */
        UNKNOWN
    }


    /**
     * Matches individual string lines to the comment type.
     * Each {@link CommentMatcher} is responsible for matching a single,
     * specific type of {@code @} comment.
     */
    private static class CommentMatcher {

        /** The regex for matching comments. */
        private static final String REGEX = "^\\s*//!\\s*%s\\b";


        /** The regex pattern for this matcher. */
        private final Pattern mPattern;

        /** The comment type that this matcher matches. */
        private final CommentType mType;


        /**
         * Constructs a {@link CommentMatcher}.
         *
         * @param pattern
         *     A non-null string that identifies the pattern used to match a
         *     comment.
         * @param type
         *     The comment type that this object matches.
         */
        CommentMatcher(final String pattern, final CommentType type) {
            // The tag text is inserted as a regex. \b stops "@param" from matching "@parameter",
            // and ^ means a tag counts only right after "//!" and optional spaces.
            mPattern = Pattern.compile(String.format(REGEX, pattern));
            mType = type;
        }


        /**
         * Determines whether the given string matches this matcher.
         *
         * @param line
         *     A non-null string that should be checked for whether or not it
         *     matches this matcher.
         * @return
         *     {@code true} if the line matches this matcher; {@code false} if
         *     the match fails.
         */
        public boolean matches(final String line) {
            final Matcher matcher = mPattern.matcher(line);
            return matcher.find();
        }


        /**
         * Instantiates this matcher's type.
         *
         * @return
         *     A new, valid {@link CommentAttribute} instance.
         */
        public CommentAttribute instantiate() {
            // Every CommentType has a case here, including UNKNOWN.
            switch (mType) {
                case PARAM:
                    return new ParamAttribute();
                case RETURN:
                    return new ReturnAttribute();
                case EXAMPLE:
                    return new ExampleAttribute();
                case SEE:
                    return new SeeAttribute();
                case DEPRECATED:
                    return new DeprecatedAttribute();
                case SINCE:
                    return new SinceAttribute();
                case ENUM:
                    return new EnumAttribute();
                case THROWS:
                    return new ThrowsAttribute();
                case OPTION:
                    return new OptionAttribute();
                case NOTE:
                    return new NoteAttribute();
                case TODO:
                    return new TodoAttribute();
                case UNKNOWN:
                    return new UnknownAttribute();
                default:
                    return null;
            }
        }

    }


    /** The list of comment matchers. */
    private static final CommentMatcher[] MATCHERS = new CommentMatcher[] {
        // Attribute tags.
        new CommentMatcher("@param", CommentType.PARAM),
        new CommentMatcher("@return", CommentType.RETURN),
        new CommentMatcher("@example", CommentType.EXAMPLE),
        new CommentMatcher("@see", CommentType.SEE),
        new CommentMatcher("@deprecated", CommentType.DEPRECATED),
        new CommentMatcher("@since", CommentType.SINCE),
        new CommentMatcher("@enum", CommentType.ENUM),
        new CommentMatcher("@throws", CommentType.THROWS),
        new CommentMatcher("@option", CommentType.OPTION),
        new CommentMatcher("@note", CommentType.NOTE),
        new CommentMatcher("@todo", CommentType.TODO),

        // Unknown tag.
        new CommentMatcher("@[^\\s]+", CommentType.UNKNOWN),
    };


    /**
     * Extracts comment attributes from comment lines.
     *
     * @param commentLines
     *     A list of {@link CommentLine} objects extracted from the source
     *     files.
     * @param aFile
     *     The {@link File} that provides the original source for all of the
     *     comments.
     * @param aErrorHandler
     *     The {@link ErrorHandler} to which any errors should be reported.
     * @return
     *     A list of {@link CommentAttribute} objects representing all of the
     *     extracted comment attributes.
     */
    public List<CommentAttribute> decompose(
        final List<CommentLine> commentLines,
        final File aFile,
        final ErrorHandler aErrorHandler) {

        // Start the result list and current item.
        final List<CommentAttribute> result = new ArrayList<CommentAttribute>();
        // Stays null until the first "//!" line that starts an attribute. Before that, nothing is
        // collected.
        CommentAttribute attribute = null;
        List<String> lines = new ArrayList<String>();

        // Loop through all of the lines to decompose the comments.
        for (final CommentLine commentLine : commentLines) {
            // Examine the line for whether it is part of a comment we are
            // interested in building.
            final String text = commentLine.getText().trim();
            // Lines without "//!" are skipped without ending the current attribute, so "//!" lines
            // on either side of them still join.
            if (!text.startsWith("//!")) {
                continue;
            }

            // Determine whether or not the line is part of a previous comment
            // or a new one.
            if ((attribute == null) || !this.isContinuation(attribute, text)) {
                // Parse the lines. If there was any existing, previous
                // attribute, parse it with the lines we've been holding onto.
                if (null != attribute) {
                    // The held lines belong to the previous attribute. They must be cleared here
                    // so they are not added to the next one as well.
                    attribute.addLines(lines, aErrorHandler);
                    lines.clear();
                }

                // Start a new comment.
                attribute = this.getAttribute(text, aErrorHandler);
                // getAttribute never returns null for these inputs, since every path creates an
                // attribute.
                if (attribute == null) {
                    continue;
                }

                // Inject some additional information into the attribute.
                attribute.setLocation(aFile, commentLine.getLine());

                // Save the comment for parsing and tallying.
                result.add(attribute);
            }

            // Append the line to the existing comment.
            // If we made it to here, we are still only assembling the lines
            // for a given comment. Once the loop finishes, the lines we
            // built will be parsed.
            lines.add(text.substring(3));
        }

        // Add the last one.
        if (null != attribute) {
            // The last attribute has no following start line to flush it, so its lines are parsed
            // here.
            attribute.addLines(lines, aErrorHandler);
        }

        // Return all of the material that we learned.
        return result;
    }


    /**
     * Given the first line of a comment, creates a {@link CommentAttribute}
     * instance of an appropriate type and returning it.
     *
     * @param line
     *     A non-null string representing the comment. The line should already
     *     be trimmed and left-justified.
     * @param aErrorHandler
     *     The {@link ErrorHandler} to which any errors should be reported.
     * @return
     *     A valid {@link CommentAttribute} matching the comment.
     */
    private CommentAttribute getAttribute(final String line, final ErrorHandler aErrorHandler) {
        final String trimmed = line.trim();
        // The first matching matcher wins. The catch-all UNKNOWN pattern comes last so the known
        // tags match first.
        for (CommentMatcher matcher : MATCHERS) {
            if (matcher.matches(trimmed)) {
                return matcher.instantiate();
            }
        }

        // A "//!" line with no tag starts a body attribute.
        return new BodyAttribute();
    }


    /**
     * Determines whether the given line belongs to the same comment as the
     * given attribute or if a new comment should be created based on the line.
     *
     * @param prev
     *     A non-null reference to a {@link CommentAttribute} representing
     *     previously-collected lines that go into a comment.
     * @param line
     *     A non-null string presumably representing the line that might be a
     *     continuation of the comment.
     * @return
     *     {@code true} if the line is a continuation of a comment;
     *     {@code false} if a new comment should be started.
     */
    private boolean isContinuation(final CommentAttribute prev, final String line) {
        // A line starting with '//! @' always begins a new attribute.
        if (line.startsWith("//! @") == true) {
            // After "//! @param x The x.", the line "//!  value" (two spaces) continues it. The
            // line "//! value" (one space) starts a new body attribute instead.
            return false;
        } else if ((line.equals("//!") == true) || (line.startsWith("//!  ") == true)) {
            // An empty '//!' line or one indented by at least two spaces
            // continues the previous comment.
            return true;
        } else if (prev instanceof BodyAttribute) {
            // If the previous attribute is a body entry, then anything can be added
            // to that entry.
            return true;
        }

        // Anything else starts a new comment.
        return false;
    }

}
