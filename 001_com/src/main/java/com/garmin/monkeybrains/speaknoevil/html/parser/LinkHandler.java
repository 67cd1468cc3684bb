package com.garmin.monkeybrains.speaknoevil.html.parser;

import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class handles both link parsing and link formatting.
 */
public abstract class LinkHandler {

	public static final Set<String> VALID_NON_LINKS = new HashSet<>();

	/**
	 * Link target of the globals module.
	 */
	protected static final String GLOBALS_MODULE_LINK = "index";

	static {
		VALID_NON_LINKS.add("e.g");
		VALID_NON_LINKS.add("e.x");
		VALID_NON_LINKS.add("i.e");
	}

	/**
	 * This matches "{...}" with no nested braces or semicolon inside. "{a;b}" stays as plain text.
	 */
	private static Pattern sLinkPattern = Pattern.compile("\\{[^\\}\\{\\;]*\\}");
	private static Pattern sMonkeyCPattern = Pattern
			.compile("(?<=^|\\s)[_a-zA-Z]\\w*((::|#|\\.)[_a-zA-Z]\\w*)+(\\*)?");

	private boolean mAllowObjectRefLinks = true;

	/**
	 * Creates the appropriate path from the document root to the provided module
	 *
	 * @param module The module to link to
	 * @return a relative URL to the provided module
	 */
	public abstract String linkTo(ModuleEntry module);

	/**
	 * This is intended as a helper for formatting links in generated output
	 *
	 * @param memberSource The qualified member name
	 * @param text         The body text and/or alias of the link
	 * @param format       The output format
	 * @return The parsed link for the provided body
	 */
	protected abstract String getLinkToMember(String memberSource, String text, Context.Format format);

	/**
	 * Replaces markup-specific link content in the provided input line with links in the format
	 * prescribed by the current context.
	 *
	 * For example, javadoc in HTML format could be converted to
	 * {@code <a href="java/lang/Object.html">Object</a>}
	 *
	 * @param input The input line containing markup-specific link data
	 * @param format	The output format
	 * @return The input line, with link data replaced according to the current context
	 */
	public String replaceLinks(String input, Context.Format format) {
		// Brace links are resolved first. Object-reference scanning then runs over that result.
		String process = replaceAllBracketLinks(input, format);

		if (mAllowObjectRefLinks) {
			process = replaceObjectReferences(process, format);
		}

		return process;
	}

	/**
	 * Toggles linkage for object references, including member references like
	 * {@code Module.Member}.
	 * <p>
	 * Linking for javadoc-style link references is always enabled.
	 *
	 * @param allowObjectLinks {@code true} to allow linkage to object members, {@code false} to
	 *                         allow only inherent javadoc-style links (those in curly braces)
	 */
	public void setAllowObjectRefLinks(boolean allowObjectLinks) {
		mAllowObjectRefLinks = allowObjectLinks;
	}

	/**
	 * Disable intelligent linking on a particular object (
	 * {@link #setAllowObjectRefLinks(boolean)}), only leaving the
	 * javadoc-style link references, i.e: {LinkText linkParameter}
	 */
	public void resetBracketLinksOnly() {
		// This has the same effect as setAllowObjectRefLinks(false). Nothing here turns it back
		// on.
		mAllowObjectRefLinks = false;
	}

	/**
	 * Parses out the link text and bodies in javadoc-style link references. For example, the text
	 * fragment "{LinkText linkDescription}" would return a link parsing the text "LinkDescription"
	 * and aliased as "LinkText".
	 * <p>
	 * When object reference links are disabled, references containing " as " are left unchanged.
	 *
	 * @param input The input line to target
	 * @param format The output format
	 * @return The line with MonkeyC identifiers linked according to the current context
	 */
	protected String replaceAllBracketLinks(String input, Context.Format format) {
		Matcher matcher = sLinkPattern.matcher(input);
		int startIndex = 0;
		StringBuilder result = new StringBuilder();

		while (matcher.find()) {
			result.append(input.substring(startIndex, matcher.start()));
			String linkText = null;
			String body = input.substring(matcher.start() + 1, matcher.end() - 1);

			// When object links are off, a body with " as " is re-emitted verbatim, braces
			// included.
			if (!mAllowObjectRefLinks && body.contains(" as ")) {
				result.append("{" + body + "}");
			} else {
				// The first word becomes the member source and the rest becomes the link text.
				// "{Foo.bar the bar}" links "Foo.bar" with text "the bar".
				int spaceIndex = body.indexOf(' ');

				// A body with no space, or one starting with a space, is used as both member
				// source and text.
				if (spaceIndex > 0) {
					linkText = body.substring(0, spaceIndex);
					body = body.substring(spaceIndex + 1);
				} else {
					linkText = body;
				}

				String link = getLink(linkText, body, format);
				result.append(link);
			}

			startIndex = matcher.end();
		}

		result.append(input.substring(startIndex, input.length()));

		return result.toString();
	}

	/**
	 * Replaces MonkeyC object references (such as xyz.something, var.name, etc.) in the
	 * provided input with links in the format prescribed by the current context.
	 *
	 * @param input The input line containing MonkeyC references to link
	 * @param format The output format
	 * @return The input line, with MonkeyC references linked according to the current context
	 */
	protected String replaceObjectReferences(String input, Context.Format format) {
		Matcher matcher = sMonkeyCPattern.matcher(input);
		int startIndex = 0;
		StringBuilder result = new StringBuilder();

		while (matcher.find()) {
			result.append(input.substring(startIndex, matcher.start()));

			String body = input.substring(matcher.start(), matcher.end());
			// A bare reference like "Foo.bar" is both the member source and its displayed text.
			String link = getLink(body, body, format);
			result.append(link);

			startIndex = matcher.end();
		}

		result.append(input.substring(startIndex, input.length()));

		return result.toString();
	}

	/**
	 * Parses a member name and descriptive text into a properly-formatted link.
	 *
	 * @param memberSource The qualified name of the member to reference
	 * @param text         The member's name to use in the link body
	 * @param format       The output format
	 *
	 * @return The link for the member represented by {@code memberSource}
	 */
	private String getLink(String memberSource, String text, Context.Format format) {
		return getLinkToMember(memberSource, text, format);
	}
}
