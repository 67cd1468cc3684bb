package com.garmin.monkeybrains.speaknoevil.html;

import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.ErrorHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * To keep the templates simple, a template consists of a set of
 * text replacement tags: #{Tag}
 *
 * In addition, we allow ifdef/else/endif processing:
 * if Key
 *   text included only if present
 *   possibly broken up on multiple lines
 * else
 *   text included only if not present
 * end if
 *
 * In markdown mode, lines consisting only of a list marker or &mdash;
 * are joined with the following line.
 */
public class Template {
    /** Table of markdown replacements for tags. */
    private static final Properties MARKDOWN_PROPS = loadMarkdownProperties();
    
    /** Read template content. */
    private final List<String> mLines;
    
    /** If true, convert template from HTML to markdown. */ 
    private final boolean mIsMarkdown;

    /**
     * Create a static properties set for HTML to Markdown conversion.
     * @return the static properties.
     */
    private static Properties loadMarkdownProperties() {
        Properties props = new Properties();
        props.put("strong", "**");
        props.put("/strong", "**");
        props.put("pre", "```monkeyc");
        props.put("/pre", "```");
        props.put("li", "- ");
        props.put("br", "\n");
        return props;
    }

    /**
     * Construct an instance from the specified input stream and context.
     * @param reader an input reader
     * @param format when HTML format is passed in, basic processing is used.
     */
    public Template(Reader reader, Context.Format format) throws IOException {
        // HTML templates keep lines exactly as read, so if/else/end directives must start in
        // column 0 to match the anchored patterns in ifTest. Markdown templates are trimmed first,
        // which allows indented directives.
        BufferedReader bis = new BufferedReader(reader);
        mLines = new ArrayList<String>();
        mIsMarkdown = !format.isHtml();

        if (mIsMarkdown) {
            processLinesForMarkdown(bis);
        } else {
            String curLine = bis.readLine();
            do {
                mLines.add(curLine);
                curLine = bis.readLine();
            } while (curLine != null);
        }
    }

    /**
     * Template file content is not perfect for masking content to generate markdown.
     * This is mainly because the templates support a crude 'if' and special substitutions.
     * In order to convert to a form that is more faithful to markdown, we want to combine
     * lines into a single conceptual string line, and then process content to format
     * in markdown form. The converted lines are stored in mLines.
     *
     * @param bis the input stream
     */
    private void processLinesForMarkdown(BufferedReader bis) throws IOException {
        // STEP 1: look for open/close tags to do some cleanup.
        // this pattern looks for open or close tags, optionally with key="value" attribute pairs.
        Pattern templatePat = Pattern.compile("<(/?\\w+)( \\w+=\"[^\\\">]+\")*>");
        // matches an anchor whose href and text are both substitution tags
        Pattern fixupPat    = Pattern.compile("<a\\s*href=\"(#\\{\\w+\\})\"\\s*>\\s*(#\\{\\w+\\})\\s*</a>");

        // STEP 2: substitute tags
        StringBuilder concact = new StringBuilder();
        String line = bis.readLine();
        do {
            // strip begin/end spaces
            line = line.trim();
            
            // don't care about empty lines
            if (line.isEmpty()) {
                line = bis.readLine();
                continue;
            }

            // apply to the buffer some tag replacements
            Matcher m = templatePat.matcher(line);
            // Example: <a href="#{Link}">#{Type}</a> becomes [#{Type}](#{Link}). Tags that have no
            // replacement and are not handled below are dropped, and only the surrounding text is
            // kept.
            int cur = 0;
            while (m.find()) {
                // old item, skip.
                if (m.start() < cur) continue;
                
                // insert the text up to the match
                concact.append(line.substring(cur, m.start()));
                
                String tag = m.group(1);
                String newTag = MARKDOWN_PROPS.getProperty(tag, null);

                // if there's a new tag, use it directly
                if (newTag != null) {
                    concact.append(newTag);
                }
                // special case: a p tag with class tag_title starts a new heading
                else if (tag.equals("p")) {
                    String args = m.group(2);
                    if (args != null && args.contains(" class=\"tag_title\"")) {
                        // The empty line places a blank line before the heading.
                        mLines.add("");
                        concact.append("#### ");
                    }
                } 
                // second case: a span with class noteTitle starts a new heading
                else if (tag.equals("span")) {
                    String args = m.group(2);
                    if (args != null && args.contains(" class=\"noteTitle\"")) {
                        mLines.add("");
                        concact.append("#### ");
                    }
                }
                // 3rd case: convert an anchor built from substitution tags
                // into an inline markdown link.
                else if (tag.equals("a")) {
                    int tmpCur = m.start();
                    Matcher fixupMatcher = fixupPat.matcher(line.substring(tmpCur));
                    if (fixupMatcher.find()) {
                        String link = fixupMatcher.group(1);
                        String label = fixupMatcher.group(2);
                        String markdownLink = String.format("[%s](%s)", label, link);
                        concact.append(markdownLink);
                        cur = tmpCur + fixupMatcher.end();
                    }
                }

                // advance to search for next tag
                cur = m.end() > cur ? m.end() : cur;
            }
            concact.append(line.substring(cur));

            // make sure we save the concat buffer
            String buff = concact.toString();
            // Each converted input line stays a separate entry. A line whose conversion leaves
            // nothing, such as one made only of dropped tags, adds no entry.
            if (!buff.isEmpty()) {
                mLines.add(buff);
                concact = new StringBuilder();
            }
            line = bis.readLine();
        } while (line != null);
        mLines.add(concact.toString());
    }


    /**
     * Process the template with the given properties to a single string.
     *
     * @param props the properties
     * @param errorHandler an error handler to use if there is a problem
     * @return the rendered template
     */
    public String render(Properties props, ErrorHandler errorHandler) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String result = "";
        // The same charset is used to encode and decode, so non-ASCII text round-trips.
        try (PrintStream ps = new PrintStream(baos, false, "UTF-8")) {
            render(ps, props);
            result = baos.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            errorHandler.reportError(com.garmin.monkeybrains.speaknoevil.Error.Code.INTERNAL_ERROR, e.getMessage());
        }

        // trim removes the newline that render(PrintStream, ...) puts before the first line.
        return result.trim();
    }

    /**
     * Render the template, substituting the given properties, to the
     * given output stream.
     *
     * @param ps the stream to receive content
     * @param props the properties to use for substitution
     */
    public void render(PrintStream ps, Properties props) {
        Stack<Boolean> ifStack = new Stack<Boolean>();
        StringBuilder concat = new StringBuilder();
        String lastTag = "- ".trim();
        String continueTag = "&mdash;";
        boolean glued = false;
        // This base entry enables output outside any if block and gives each top-level if an
        // enclosing state to test.
        ifStack.push(true);
        for (String cur : mLines) {

            // test to see if we are in the signature, and we should output
            boolean doOutput = ifTest(cur, props, ifStack);

            if (doOutput) {
                // special case: a lone list marker or dash is joined with the next line.
                if (mIsMarkdown) {
                    // The stored list line is "- " and is compared trimmed against "-". Example:
                    // lines "- " and "Item" render as "- Item". "&mdash;" is padded to " &mdash; "
                    // and joined to both neighbours, giving "A &mdash; B".
                    boolean isTag = cur.trim().equals(lastTag);
                    boolean isCont = cur.equals(continueTag);
                    if (isTag || isCont) {
                        if (isTag) {
                            concat.append(cur);
                        } else {
                            concat.append(" " + cur + " ");
                        }
                        glued = true;
                        continue;
                    }
                }
                // substitution tags:
                String val = substitute(cur, props);

                // recursively feed substitution results into the substitution engine.
                while (!val.equals(cur)) {
                    cur = val;
                    val = substitute(cur, props);
                }

                if (glued) {
                    concat.append(val);
                    glued = false;
                } else { 
                    // Every line that is not glued starts with a newline, so the output always
                    // begins with one.
                    concat.append("\n" + val);
                }
            }
        }
        
        ps.println(concat.toString());
    }

    /**
     * Given a line, substitute tag elements using the given properties.
     * @param line a string containing #{tags}
     * @param props properties used to replace tags.
     * @return the rebuilt line
     */
    private String substitute(String line, Properties props) {
        // substitution tags:
        Pattern substitutePattern = Pattern.compile("\\#\\{[a-zA-Z0-9]*\\}");
        Matcher substituteMatcher = substitutePattern.matcher(line);
        StringBuilder stb = new StringBuilder();

        int cur = 0;
        while (substituteMatcher.find()) {
            // apply immediately text up to start of match
            stb.append(line.substring(cur, substituteMatcher.start()));
            
            String tag = line.substring(substituteMatcher.start() + 2, substituteMatcher.end() - 1);
            
            // apply substitution (if legal) to our simple buffer
            String repl = props.getProperty(tag, null);
            if (repl != null) {
                stb.append(repl);
            } else {
                // An unknown tag is emitted as its bare name: #{Foo} with no Foo property becomes
                // Foo.
                stb.append(tag);
            }
            cur = substituteMatcher.end();
        }

        // apply trailing text
        stb.append(line.substring(cur));

        return stb.toString();
    }

    /**
     * Check the current line to see if it is an if statement, else, or endif,
     * and update the state stack accordingly. If this line is not a match,
     * the current state is returned.
     *
     * @param line the line to check
     * @param properties the properties to be used to determine existence of a key
     * @param ifStack the stack used to maintain state
     * @return true if this line is not an if/else/endif, and output is enabled.
     */
    private boolean ifTest(String line, Properties properties, Stack<Boolean> ifStack) {
        Pattern pattern = Pattern.compile("^if[ ]*[a-zA-Z0-9]*|^else|^end");
        Matcher matcher = pattern.matcher(line);

        if (matcher.find()) {
            // strip to just the "if" or "else" tokens
            String elm = line.substring(matcher.start(), matcher.end());

            if (elm.startsWith("if")) {
                // The key begins after the first three characters, "if" plus one space. Directive
                // lines always return false and are never output.
                String fakeTag = elm.substring(3).trim();
                // Enabled only if the enclosing block is enabled and the property exists.
                boolean was = ifStack.peek().booleanValue();
                boolean now = properties.getProperty(fakeTag, null) != null;
                boolean cur = was && now;
                ifStack.push(Boolean.valueOf(cur));
            } else if (elm.startsWith("else")) {
                // Enabled only if the if branch was disabled and the enclosing block is enabled.
                boolean wasEnabled = ifStack.pop();
                boolean previouslyEnabled = ifStack.peek().booleanValue();
                boolean cur = (!wasEnabled) && previouslyEnabled;
                // else replaces the top entry, so the stack depth is unchanged. Under a disabled
                // enclosing block, both branches stay disabled.
                ifStack.push(Boolean.valueOf(cur));
            } else if (elm.startsWith("end")) {
                ifStack.pop();
            }
            return false;
        } else {
            // output follows the state of the innermost block
            return ifStack.peek().booleanValue();
        }
    }
}
