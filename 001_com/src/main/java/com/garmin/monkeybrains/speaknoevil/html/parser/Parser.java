package com.garmin.monkeybrains.speaknoevil.html.parser;

import com.garmin.monkeybrains.speaknoevil.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parser for extremely rudimentary parsing of a modified and restricted version of markdown.
 *
 * The parsing is broken up as follows:
 *   - The input markdown is broken into a list of fragments.  Fragment is an abstract class with 3
 *     main concrete variants:
 *       1. Paragraphs: Blocks of text starting at the same margin.  Contents are paragraph markup
 *       2. Lists: Blocks of paragraphs starting at the same margin, with the same bullet point design
 *       3. Verbatim: Blocks of text that are copied word for word. This encompasses indented blocks
 *                    found in the source and the blank lines inside them.
 *   - Lists are represented by start and end fragments for the list and for each list item
 *   - The fragment list is converted to HTML
 */
public class Parser {

    /**
     * Arguments are label, then target.
     */
    public static final String MARKDOWN_BOLD = "**";
    public static final String MARKDOWN_CODE = "`";
    public static final String MARKDOWN_CODE_BLOCK_START = "```monkeyc";
    public static final String MARKDOWN_CODE_BLOCK_END = "```";
    public static final String MARKDOWN_DIVIDER = "---";
    public static final String MARKDOWN_DASH = "&mdash;";
    public static final String MARKDOWN_HEADER = "### ";
    public static final String MARKDOWN_SUB_HEADER = "#### ";
    public static final String MARKDOWN_ITALICS = "*";
    public static final String MARKDOWN_LIST_ITEM = "- ";
    public static final String MARKDOWN_LINK_FORMAT = "[%s](%s)";
    public static final String MARKDOWN_NEW_LINE = "\n";

    /**
     * Arguments are href, then text, which is the reverse of the order in MARKDOWN_LINK_FORMAT.
     */
    public static final String HTML_LINK_FORMAT = "<a href='%s'>%s</a>";

    /**
     * Result of comparing a line's indent with the fragment on top of the stack: equal, deeper, or
     * shallower.
     */
    enum ContinuationType {
        CONTINUATION,
        CLOSE,
        NEW
    }

    public enum FragmentType {
        /**
         * Needs a leading digit 1-9 and a space after the dot, so "0. x" and "1.x" are body text.
         */
        NEW_LIST_ITEM_ORDERED("[1-9][0-9]*\\. "),
        /**
         * Only "* " opens an unordered item, so "- " lines are body text here.
         */
        NEW_LIST_ITEM_UNORDERED("\\* "),
        /**
         * The lazy match stops at the first ']' after the term, so "[a] b [c]" matches only "[a]".
         */
        NEW_LIST_ITEM_DEFINITION("\\[.+?\\]"),
        BODY,
        VERBATIM;

        private final Pattern mPattern;

        /**
         * "." matches any character, so BODY and VERBATIM match every non-empty line.
         * determineFragmentType never tests them.
         */
        FragmentType() {
            mPattern = Pattern.compile(".");
        }

        FragmentType(String prefix) {
            mPattern = Pattern.compile(prefix);
        }

        /**
         * Checks if a string matches the fragment pattern
         *
         * @param line A string
         * @return true if there's a match
         */
        public boolean matches(String line) {
            Matcher matcher = mPattern.matcher(line);
            // find() returns the leftmost match, so checking start() == 0 anchors the pattern to
            // the line start without a '^'.
            return matcher.find() && matcher.start() == 0;
        }

        /**
         * Finds the margin given the type
         * @param line a line to find margin width for
         * @return The additional margin pushed by the fragment itself
         */
        public int findMargin(String line) {
            Matcher matcher = mPattern.matcher(line);
            // Call this after matches(). The end of the match is then the marker width, e.g. 4 for
            // "12. foo".
            if (matcher.find()) {
                return matcher.end();
            }
            return 0;
        }
    }

    /**
     * Holds the open containers, innermost on top. At most one body or verbatim fragment sits on
     * top, because addFragment pops it before pushing anything.
     */
    private final Stack<Fragment> mFragmentStack = new Stack<>();
    /**
     * Holds the output in document order. It is never cleared, so a second processInput call
     * appends to the list returned by the first.
     */
    private final List<Fragment> mFragmentList = new ArrayList<>();

    private final LinkHandler mLinkHandler;

    /**
     * Creates a parser with an optional custom link handling functionality.
     *
     * @param linkHandler A link handler or null.
     */
    public Parser(LinkHandler linkHandler) {
        mLinkHandler = linkHandler;
    }


    /**
     * One off generator for HTML that doesn't require creating and destroying a parser.
     *
     * @param input      Input text in Enhanced Markdown
     * @param linkHandler A custom interface for handling link clicks
     * @param format     The format for the output
     * @return A string of HTML
     */
    public static String process(String input, LinkHandler linkHandler, Context.Format format) {
        StringBuilder result = new StringBuilder();

        Parser parser = new Parser(linkHandler);
        List<Fragment> fragments = parser.processInput(input);

        for (Fragment fragment : fragments) {
            result.append(fragment.toHtml(format));
            // The separator is added only for HTML. Other formats concatenate fragment output
            // directly.
            if (format.isHtml()) {
                result.append("\n");
            }
        }

        return result.toString();
    }

    public static String process(String input, Context.Format format) {
        return process(input, null, format);
    }

    /**
     * Generates a list of fragments using the parser framework.
     *
     * @param input The text to parse
     * @return A list of fragments, which if concatenated together make up the document
     */
    public List<Fragment> processInput(String input) {
        // split drops trailing empty strings, so trailing blank lines never reach processLine.
        // Empty input still yields one line, "", which produces one empty body fragment.
        for (String line : input.split("\n")) {
            if (!processLine(line)) {
                throw new RuntimeException("Unexpected Parse Error");
            }
        }


        // Pops whatever is still open so every list and list item gets its end fragment.
        closeAll();
        // Returns the internal list, not a copy.
        return mFragmentList;
    }


    /**
     * This method takes one line of a file and matches it up with existing stack of fragments.
     * The goal of this method is to create as many fragments as needed to match the input line.
     *
     * The logic is fairly complex, but the approach is as follows:
     *
     * If the line is blank:
     *   - If its currently inside verbatim the line is added to that fragment as is.
     *   - If its currently inside a body the line is added to that fragment as an empty line.
     *   - Otherwise the line is ignored
     * Else Compute Margin:
     *   If margin > current margin:
     *     - If inside a definition LIST:
     *       - Start a new fragment
     *     - Else:
     *       - Create a new verbatim fragment containing the current line
     *   If margin == current margin:
     *     - if LIST:
     *       - If list style is same:
     *         - Create a new list item
     *       - Else:
     *         - close the current list
     *         - Create a new list
     *         - Create a new list item
     *     - If BODY
     *       - Add the line to the current fragment
     *   If margin < current margin
     *     - Close fragments until a fragment with a margin less than or equal is reached
     *     - Start over
     *
     */
    private boolean processLine(String line) {
        // Get current fragment and compute the margins
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment == null) {
            // The first line, or any line after everything has closed, starts fresh even when
            // blank, giving an empty body fragment.
            return initializeFragment(line);
        }
        String trim = line.trim();
        if (trim.isEmpty()) {
            // Verbatim keeps blank lines with their whitespace and a body keeps an empty line.
            // With a list start on top the line is dropped.
            if (currentFragment instanceof VerbatimFragment) {
                currentFragment.addLine(line);
            }
            else if (currentFragment instanceof BodyFragment) {
                currentFragment.addLine(trim);
            }
            return true;
        }

        int currentMargin = getCurrentMargin();
        int newMargin = Utilities.determineMargin(line);

        ContinuationType continuation = isContinuation(line);

        // If the line is focusing a closed element close all unneeded contexts
        if (continuation == ContinuationType.CLOSE) {
            // Pops every fragment deeper than the line. The stack is non-empty here, which
            // closeUntil needs because it peeks before looping.
            closeUntil(newMargin);
            if (mFragmentStack.isEmpty()) {
                return initializeFragment(line);
            }

            currentFragment = getCurrentFragment();
            currentMargin = currentFragment.getMargin();
            // After closing, the top's margin is at most newMargin. A deeper line is handled as a
            // greater margin and an equal one as a continuation.
            continuation = (newMargin > currentMargin) ?
                ContinuationType.NEW : ContinuationType.CONTINUATION;
        }

        // Process the input line assuming a margin greater or equal to the one before
        if (continuation == ContinuationType.CONTINUATION) {
            return processSameMargin(line, currentMargin, newMargin);
        }

        return processGreaterMargin(line, currentMargin, newMargin);
    }

    /**
     * Handles the cases where the current line exceeds the current margin
     */
    private boolean processGreaterMargin(String line, int currentMargin, int newMargin) {
        Fragment currentFragment = getCurrentFragment();
        // A definition list start on top means the term had no text on its own line. Its indented
        // text then starts a body or list instead of a verbatim block.
        if (currentFragment instanceof ListStartFragment
            && ((ListStartFragment)currentFragment).getListType() == ListBase.ListType.DEFINITION) {
            return initializeFragment(line);
        }
        // The verbatim margin includes any list marker width. The line is stored with its indent
        // intact.
        int margin = determineMargin(line);
        VerbatimFragment fragment = new VerbatimFragment(margin);
        fragment.addLine(line);

        return addFragment(fragment);
    }

    /**
     * Handles the case where the current line resets the margin.
     */
    private boolean processSameMargin(String line, int currentMargin, int newMargin) {
        Fragment currentFragment = getCurrentFragment();

        FragmentType fragmentType = determineFragmentType(line);
        int margin = determineMargin(line);

        // If we're currently inside a list item and the line starts a new list item, replace the
        // current active list item. Body lines stay in the current list item.
        if (insideListItem() && fragmentType != FragmentType.BODY) {
            closeCurrentListItem();
            return initializeFragment(line);
        }

        // If the current item is a list decide whether to open a new list item/new list or not
        if (currentFragment instanceof ListStartFragment) {
            // Each definition item gets its own list, because the term is stored on the
            // ListStartFragment and only a new list takes it.
            if (isSameType((ListBase)currentFragment, fragmentType)
                && fragmentType != FragmentType.NEW_LIST_ITEM_DEFINITION) {
                return initializeFragment(line, false);
            }
            // A different marker style closes the current list and opens a new one at the same
            // margin.
            closeFragment();
            return initializeFragment(line);
        }

        // If the line is body text, add the line to the current fragment
        if (fragmentType == FragmentType.BODY) {
            // Verbatim lines are kept unstripped so indentation inside the block survives.
            if (currentFragment instanceof VerbatimFragment) {
                currentFragment.addLine(line);
                return true;
            }

            String strippedLine = line.substring(margin);
            currentFragment.addLine(strippedLine);
            return true;
        }

        // Otherwise start a new fragment
        return initializeFragment(line);
    }

    /**
     * Convenience method for comparing the two list types in a reasonable way
     *
     * @param list A list fragment
     * @param type The type of the comparison string
     * @return If the list types look the same
     */
    private boolean isSameType(ListBase list, FragmentType type) {
        // Guards getListType, which throws for BODY.
        if (type == FragmentType.BODY) {
            return false;
        }

        ListBase.ListType listType = list.getListType();
        ListBase.ListType fragmentType = getListType(type);

        return listType == fragmentType;
    }

    /**
     * Converts a fragment type to a list type
     *
     * @param type Some list type, such as ordered list
     * @return An equivalent list type
     */
    private ListBase.ListType getListType(FragmentType type) {
        switch (type) {
            case NEW_LIST_ITEM_DEFINITION:
                return ListBase.ListType.DEFINITION;
            case NEW_LIST_ITEM_ORDERED:
                return ListBase.ListType.ORDERED;
            case NEW_LIST_ITEM_UNORDERED:
                return ListBase.ListType.UNORDERED;
            case VERBATIM:
            case BODY:
            default:
                // Only list marker types are valid here, and callers rule out BODY first.
                throw new RuntimeException("Illegal list type");
        }
    }

    /**
     * Adds a fragment to the manager
     *
     * @param fragment A fragment
     * @return true if the fragment was added to the fragment list
     */
    private boolean addFragment(Fragment fragment) {
        if (!mFragmentStack.isEmpty()) {
            Fragment currentFragment = mFragmentStack.peek();
            // Body and verbatim fragments are leaves, and any new fragment replaces them on the
            // stack. They were already appended to the list, so nothing is lost.
            if (currentFragment instanceof BodyFragment || currentFragment instanceof VerbatimFragment) {
                mFragmentStack.pop();
            }
        }

        // End markers are only appended, never pushed.
        if (!(fragment instanceof ListEndFragment) && !(fragment instanceof ListItemEndFragment)) {
            mFragmentStack.push(fragment);
        }

        return addToFragmentList(fragment);
    }

    private boolean addToFragmentList(Fragment fragment) {
        return mFragmentList.add(fragment);
    }

    /**
     * Starts a fragment by creating the appropriate fragment and adding it to the manager
     */
    private boolean initializeFragment(String line, boolean makeNewList) {
        // Follow the margin of the line
        int margin = Utilities.determineMargin(line);

        String title = null;
        Fragment fragment = null;
        FragmentType type = determineFragmentType(line);
        switch (type) {
            // There is no break: definition items fall through to the same list and item handling,
            // with the term added to the list start.
            case NEW_LIST_ITEM_DEFINITION:
                // Special parsing to pull out the list term
                int startTitle = line.indexOf('[');
                int endTitle = line.indexOf(']');
                // The term runs from the first '[' to the first ']', e.g. "[key] value" gives
                // "key".
                title = line.substring(startTitle + 1, endTitle);
            case NEW_LIST_ITEM_ORDERED:
            case NEW_LIST_ITEM_UNORDERED:
                // The text of the list item starts after the list marker
                int textMargin = determineMargin(line);

                // Add a list
                if (makeNewList) {
                    ListStartFragment listStart = new ListStartFragment(margin, getListType(type));

                    if (title != null) {
                        listStart.addLine(title);
                    }
                    addFragment(listStart);
                }

                // A marker with no text, e.g. "[term]" alone, opens the list but no item or body.
                // The list start then stays on top.
                String testLine = line.substring(textMargin).trim();
                if (testLine.isEmpty()) {
                    return true;
                }

                // Add a list item
                ListBase.ListType listType = getListType(type);
                if (listType == ListBase.ListType.ORDERED) {
                    // Keeps the marker text, e.g. "  12. foo" gives margin 2, textMargin 6 and
                    // order "12. ".
                    String order = line.substring(margin, textMargin);
                    addFragment(new ListItemStartFragment(textMargin, margin, listType, order));
                }
                else {
                    addFragment(new ListItemStartFragment(textMargin, margin, listType));
                }

                // The item's body starts at the text column, so lines indented to that column
                // continue it.
                margin = textMargin;
                break;
            case BODY:
            default:
                break;
        }
        // Created even when the stripped line is empty, so a body fragment is pushed unless the
        // method returned above.
        fragment = new BodyFragment(margin, mLinkHandler);
        String strippedLine = line.substring(margin);
        if (!strippedLine.trim().isEmpty()) {
            fragment.addLine(strippedLine);
        }

        return addFragment(fragment);
    }

    /**
     * Starts a fragment by creating the appropriate fragment and adding it to the manager
     */
    private boolean initializeFragment(String line) {
        return initializeFragment(line, true);
    }

    /**
     * Close all open fragments
     */
    private boolean closeAll() {
        while (!mFragmentStack.isEmpty()) {
            if (!closeFragment()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Close fragments until one with a margin less than or equal to the given margin is reached
     */
    private boolean closeUntil(int margin) {
        Fragment fragment = mFragmentStack.peek();

        // Stops at the first fragment whose margin is at most the given margin, and may empty the
        // stack.
        while (!mFragmentStack.isEmpty() && fragment.getMargin() > margin) {
            closeFragment();
            fragment = (mFragmentStack.isEmpty())? null : mFragmentStack.peek();
        }
        return true;
    }

    /**
     * Close the current fragment and determine whether to add post fix fragments
     */
    private boolean closeFragment() {
        Fragment fragment = mFragmentStack.pop();

        if (fragment instanceof ListStartFragment) {
            // End fragments are appended in pop order, so nested lists close innermost first. Body
            // and verbatim fragments add nothing on close.
            return addToFragmentList(new ListEndFragment(0, ((ListStartFragment)fragment).getListType()));
        }
        else if (fragment instanceof ListItemStartFragment) {
            return addToFragmentList(
                new ListItemEndFragment(0, ((ListItemStartFragment)fragment).getListType()));
        }
        return true;
    }

    // Convenience methods for the current fragment and margin
    private Fragment getCurrentFragment() {
        if (mFragmentStack.isEmpty()) {
            return null;
        }
        return mFragmentStack.peek();
    }

    private int getCurrentMargin() {
        Fragment f = getCurrentFragment();
        // Returns -1 when nothing is open.
        return (f == null) ? -1 : f.getMargin();
    }

    /**
     * Computes the type of line, first a definition list item, then an ordered list item, then an
     * unordered list item, then other
     *
     * @param line Some input
     * @return A type of fragment to create
     */
    private FragmentType determineFragmentType(String line) {
        // Trim it for an easy comparison
        String trimmedLine = line.trim();

        // Match against different types of elements that start each line.  Right now the
        // only cases are definition, ordered and unordered list elements.
        if (FragmentType.NEW_LIST_ITEM_DEFINITION.matches(trimmedLine)) {
            return FragmentType.NEW_LIST_ITEM_DEFINITION;
        }
        else if (FragmentType.NEW_LIST_ITEM_ORDERED.matches(trimmedLine)) {
            return FragmentType.NEW_LIST_ITEM_ORDERED;
        }

        else if (FragmentType.NEW_LIST_ITEM_UNORDERED.matches(trimmedLine)) {
            return FragmentType.NEW_LIST_ITEM_UNORDERED;
        }

        // Default to body
        return FragmentType.BODY;
    }

    /**
     * Convenience method to get the margin of the current line
     *
     * @param line Some input
     * @return A margin
     */
    private int determineMargin(String line) {
        // The reason for all of the trimming and other hackery is to account for differences between
        // formatting options
        int margin = Utilities.determineMargin(line);
        // Markers are matched on the trimmed line, so the result is indent plus marker width, e.g.
        // "  * x" gives 2 + 2 = 4.
        String trimmedLine = line.trim();

        // Match against different types of elements that start each line.  Right now the
        // only cases are definition, ordered and unordered list elements.
        if (FragmentType.NEW_LIST_ITEM_DEFINITION.matches(trimmedLine)) {
            return margin + FragmentType.NEW_LIST_ITEM_DEFINITION.findMargin(trimmedLine);
        }
        else if (FragmentType.NEW_LIST_ITEM_ORDERED.matches(trimmedLine)) {
            return margin + FragmentType.NEW_LIST_ITEM_ORDERED.findMargin(trimmedLine);
        }

        else if (FragmentType.NEW_LIST_ITEM_UNORDERED.matches(trimmedLine)) {
            return margin + FragmentType.NEW_LIST_ITEM_UNORDERED.findMargin(trimmedLine);
        }

        return margin;
    }

    /**
     * Determines if the string represents a new fragment, one that closes open fragments, or a
     * continuation.
     *
     * @param line Input to parse
     * @return A type of continuation
     */
    private ContinuationType isContinuation(String line) {
        // The stack must be non-empty here, and processLine returns earlier when it is empty.
        Fragment block = mFragmentStack.peek();
        int pastMargin = block.getMargin();

        int currentMargin = Utilities.determineMargin(line);
        if (currentMargin == pastMargin) {
            return ContinuationType.CONTINUATION;
        }
        else if (currentMargin > pastMargin ){
            return ContinuationType.NEW;
        }
        return ContinuationType.CLOSE;
    }

    /**
     * Uses the previous fragments to determine if there is a containing list item
     *
     * @return boolean
     */
    private boolean insideListItem() {
        // Scans from the top. Reaching a list start first means the nearest list has no open item.
        for (int i = mFragmentStack.size() - 1; i >= 0; i--) {
            if (mFragmentStack.get(i) instanceof ListItemStartFragment) {
                return true;
            }
            else if (mFragmentStack.get(i) instanceof ListStartFragment) {
                return false;
            }
        }
        return false;
    }

    /**
     * Closes the current list item
     *
     * @return Under normal operation true
     */
    private boolean closeCurrentListItem() {
        if (!mFragmentStack.isEmpty()) {
            Fragment fragment = null;
            // Relies on insideListItem having found an item below. Closes the leaf above it, then
            // the item itself, appending its end marker.
            do {
                fragment = mFragmentStack.peek();
                closeFragment();
            } while (!(fragment instanceof ListItemStartFragment));
        }
        return true;
    }
}
