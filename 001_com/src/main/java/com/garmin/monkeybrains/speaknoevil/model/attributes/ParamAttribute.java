/*
 * Parses a @param line into the parameter name, an optional bracketed type list and a description,
 * after merging continuation lines. OptionAttributes can be attached afterwards through addOption.
 */
package com.garmin.monkeybrains.speaknoevil.model.attributes;

import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.ModuleId;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Repesents an @param property in a comment block.
 */
public class ParamAttribute extends CommentAttribute {
    public static final String REGEX = "@param";

    private String mParamName;
    private List<ModuleId> mParamTypes;
    private List<OptionAttribute> mOptions;

    public ParamAttribute() {
        setIncludeNewLines(true);
    }

    @Override
    public List<String> processLines(List<String> aLineList, ErrorHandler aErrorHandler) {

        aLineList = CommentAttribute.mergeLines(aLineList);

        String line = aLineList.get(0).replace("@param", "").trim();

        int index = line.indexOf(' ');
        // Unlike OptionAttribute, the first token is always taken as the name. For "x [Number] The
        // x value", the name is "x", the types are [Number] and the description is "The x value".
        if (index > 0) {
            mParamName = line.substring(0, index).trim();
            line = line.substring(index).trim();
        } else {
            // With no space, the whole rest is the name, and a lone "@param" gives an empty name.
            mParamName = line;
            line = line.substring(0,0);
        }

        if ( line.startsWith("[") ) {
            index = line.indexOf(']');
            // Without a closing ']' the types stay null and the bracketed text is kept as
            // description.
            if ( index > 0 ) {
                String typeString = line.substring(1, index).trim();
                line = line.substring(index+1).trim();

                mParamTypes = Pattern.compile("\\s*,\\s*").splitAsStream(typeString).
                    map(typeName -> ModuleId.parse(typeName)).
                    collect(Collectors.toList());
            }
        }
        // An empty rest removes the first line, so only continuation lines stay. Otherwise it gets
        // a two-space indent.
        if ( line.isEmpty() ) {
            aLineList.remove(0);
        } else {
            aLineList.set(0, "  " + line);
        }
        return aLineList;
    }

    /**
     * Add an option associated with the parameter.
     */
    public void addOption(OptionAttribute aOption) {
        // Created on first use, so getOptions returns null until at least one option has been
        // added.
        if ( null == mOptions ) {
            mOptions = new ArrayList<OptionAttribute>();
        }
        mOptions.add(aOption);
    }

    public List<ModuleId> getParamTypes() {
        return mParamTypes;
    }

    public String getParamName() {
        return mParamName;
    }

    public List<OptionAttribute> getOptions(){
        return mOptions;
    }

}
