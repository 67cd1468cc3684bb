/*
 * Parses a @return line: an optional leading bracketed list of return types, then a description,
 * after merging continuation lines. mReturnTypes stays null when no complete bracket pair starts
 * the text.
 */
package com.garmin.monkeybrains.speaknoevil.model.attributes;

import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.ModuleId;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Represents a @return property in a comment block
 */
public class ReturnAttribute extends CommentAttribute {
    public static final String REGEX = "@return";

    private List<ModuleId> mReturnTypes = null;

    public ReturnAttribute() {
        setIncludeNewLines(true);
    }

    @Override
    public List<String> processLines(List<String> aLineList, ErrorHandler aErrorHandler) {

        aLineList = CommentAttribute.mergeLines(aLineList);
        String line = aLineList.get(0).replace("@return", "").trim();
        // For "[Number, Null] The result", the types are Number and Null and the first line
        // becomes "  The result".
        if (line.startsWith("[")) {
            int index = line.indexOf(']');
            if ( index > 0 ) {
                String typeString = line.substring(1, index).trim();
                line = line.substring(index + 1).trim();

                mReturnTypes = Pattern.compile("\\s*,\\s*").splitAsStream(typeString).map(typeName -> ModuleId.parse(typeName)).collect(Collectors.toList());
            }
        }
        // A first line with only types, or nothing at all, is removed, leaving just any merged-off
        // list items.
        if ( line.isEmpty() ) {
            aLineList.remove(0);
        } else {
            aLineList.set(0, "  " + line);
        }
        return aLineList;
    }

    public List<ModuleId> getReturnTypes() {
        return mReturnTypes;
    }
}
