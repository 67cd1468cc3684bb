/*
 * Parses an @option line into an optional name, an optional bracketed type list and an optional
 * ":key", in that order. The rest of the first line stays as description. Lines are merged first,
 * so the first element may already hold continuation text. Any part that is absent leaves its
 * field null.
 */
package com.garmin.monkeybrains.speaknoevil.model.attributes;

import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.ModuleId;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Represents an @option property in a comment block
 * 
 * @detail
 * The following formats are possible:
 * - @option option_name [ optional_type, ...] : key [ description ]
 * - @option [ optional_type, ...] : key [ description ]
 * - @option option_name : key [ description ]
 * - @option : key [ description ]
 */
public class OptionAttribute extends CommentAttribute {

    public static final String REGEX = "@option";

    private List<ModuleId> mOptionTypes;
    private String mOptionName;
    private String mOptionKey;

    public OptionAttribute() {
         setIncludeNewLines(true);
    }

    @Override
    public List<String> processLines(List<String> aLineList, ErrorHandler aErrorHandler) {

        aLineList = CommentAttribute.mergeLines(aLineList);

        String line = aLineList.get(0).replace("@option", "").trim();

        int index = line.indexOf(' ');
        // The empty check guards charAt(0). An empty rest, or one starting with '[' or ':', means
        // the name was left out.
        char charAt = line.isEmpty() ? '\0' : line.charAt(0);
        // An empty line or a leading '[' or ':' means no name is present.
        if (line.isEmpty() || '[' == charAt || ':' == charAt) {
            // no option name present
        } else if (index > 0) {
            mOptionName = line.substring(0, index).trim();
            line = line.substring(index).trim();
        } else {
            // With no space, the whole rest is the name and nothing is left to parse.
            mOptionName = line;
            line = line.substring(0,0);
        }

        if ( line.startsWith("[") ) {
            index = line.indexOf(']');
            // Without a closing bracket the types stay null and the text, bracket included, is
            // kept as description.
            if ( index > 0 ) {
                String typeString = line.substring(1, index).trim();
                line = line.substring(index+1).trim();
                // Commas with any surrounding spaces separate the names, so "Number, String"
                // yields two ids.
                mOptionTypes = Pattern.compile("\\s*,\\s*").splitAsStream(typeString).
                    map(typeName -> ModuleId.parse(typeName)).
                    collect(Collectors.toList());
            }
        }

        if ( line.startsWith(":") ) {
            // The key keeps its leading colon, as in ":key". Anything after the first whitespace
            // is description.
            String [] result = line.split("\\s", 2);
            mOptionKey = result[0];
            if ( result.length > 1 ) {
                line = result[1];
            } else {
                line = "";
            }
        }

        // A description-less first line is dropped. Otherwise it is indented by two spaces, so
        // ":key The key" leaves "  The key".
        if ( line.isEmpty() ) {
            aLineList.remove(0);
        } else {
            aLineList.set(0, "  " + line);
        }
        return aLineList;
    }

    public List<ModuleId> getOptionTypes() {
        return mOptionTypes;
    }

    public String getOptionName() {
        return mOptionName;
    }

    public String getOptionKey() {
        return mOptionKey;
    }

}
