/*
 * Renders body-text lines as HTML or Markdown. Each line first has its `*`, `+` and `_` markers
 * turned into strong, code and emphasis markup, then goes through the link handler. A line that is
 * empty after this becomes a paragraph break. Paragraph tags depend on whether the handler is an
 * `HtmlLinkHandler`, not on the format.
 */
package com.garmin.monkeybrains.speaknoevil.html.parser;

import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.html.HtmlLinkHandler;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link Fragment} for regular body text. In contrast to other
 * {@link Fragment} implementations, this class implements link and basic text
 * formatting in {@link #toHtml(Context.Format)}, making it suitable for most
 * non-specialized longform text.
 */
public class BodyFragment extends Fragment {
	private final LinkHandler mLinkHandler;
	/**
	 * A marker may not follow a backslash or a word character, and its content must start and end
	 * with a non-space character. The closing marker must be followed by whitespace, end of line
	 * or punctuation, so "a *bold* word" matches but "snake_case_name" does not.
	 */
	private static Pattern sTagPattern = Pattern
			.compile("(?<!\\\\|\\w)(?<tag>[_+*])(?<content>(\\S|\\S.*?\\S))(?<!\\\\)\\k<tag>(?=\\s|$|[,.;?!])");

	public BodyFragment(int margin, LinkHandler handler) {
		super(margin);
		mLinkHandler = handler;
	}

	@Override
	public String toHtml(Context.Format format) {
		StringBuilder result = new StringBuilder();
		// A null handler also gives false, so the output then has no `<p>` tags.
		boolean addTags = mLinkHandler instanceof HtmlLinkHandler;
		List<String> lines = getLines();

		if (addTags) {
			result.append("<p>\n");
		}

		for (String line : lines) {
			line = processLine(line, format);

			// With tags, a blank line closes the open paragraph and opens a new one, giving
			// "</p><p>\n".
			if (line.isEmpty()) {
				if (addTags) {
					result.append("</p><p>");
				}

				result.append("\n");
				continue;
			}

			result.append(line).append('\n');
		}

		if (addTags) {
			result.append("</p>\n");
		}

		return result.toString();
	}

	private String processLine(String line, Context.Format format) {
		String result = replaceTags(line, format);

		if (mLinkHandler != null) {
			result = mLinkHandler.replaceLinks(result, format);
		}

		return result;
	}

	private String replaceTags(String line, Context.Format format) {
		Matcher matcher = sTagPattern.matcher(line);
		StringBuilder result = new StringBuilder();

		int startIndex = 0;

		boolean isHtml = format.isHtml();

		while (matcher.find()) {
			String tag = matcher.group("tag");
			// Content is processed recursively, so nested markers work: "*+x+*" in HTML becomes
			// `<strong><code>x</code></strong>`.
			String content = replaceTags(matcher.group("content"), format);

			result.append(line.substring(startIndex, matcher.start()));

			if ("*".equals(tag)) {
				if (isHtml) {
					result.append("<strong>").append(content).append("</strong>");
				} else {
					result.append("**").append(content).append("**");
				}
			}

			else if ("+".equals(tag)) {
				if (isHtml) {
					result.append("<code>").append(content).append("</code>");
				} else {
					result.append("`").append(content).append("`");
				}
			}

			else if ("_".equals(tag)) {
				if (isHtml) {
					result.append("<em>").append(content).append("</em>");
				} else {
					result.append("*").append(content).append("*");
				}
			}

			else {
				result.append(matcher.group(0));
			}

			startIndex = matcher.end();
		}

		if (startIndex != line.length()) {
			result.append(line.substring(startIndex));
		}

		String output = result.toString();
		// Unescaping runs only after matching, so an escaped marker such as "\*" never starts a
		// tag and shows as a literal "*".
		output = output.replaceAll("\\\\\\*", "*");
		output = output.replaceAll("\\\\\\+", "+");
		output = output.replaceAll("\\\\\\_", "_");

		return output;
	}
}
