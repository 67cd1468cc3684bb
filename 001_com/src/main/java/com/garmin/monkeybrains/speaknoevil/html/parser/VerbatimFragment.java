package com.garmin.monkeybrains.speaknoevil.html.parser;

import com.garmin.monkeybrains.speaknoevil.Context;

/**
 * A set of lines that represent a verbatim group such as a code block
 */
public class VerbatimFragment extends Fragment {
    public VerbatimFragment(int margin) {
        super(margin);
    }

    @Override
    public String toHtml(Context.Format format) {
        boolean isHtml = format.isHtml();
        StringBuilder result = new StringBuilder();
        // Every stored line, including kept blank ones, ends with a newline. The pre wrapper is
        // added only for HTML.
        if (isHtml) {
            result.append("<pre>\n");
        }
        for (String line : getLines()) {
            result.append(line).append('\n');
        }

        if (isHtml) {
            result.append("</pre>\n");
        }
        return result.toString();
    }
}
