package com.garmin.monkeybrains.compiler2.ir.namespace;

import com.garmin.monkeybrains.compiler2.ir.types.Type;

/**
 * A named, typed function argument, with the documentation text the doc
 * generator attaches to it (null when there is none).
 */
public class NameTypePair {

    private final String mName;
    private Type mType;
    private String mDocumentation;

    public NameTypePair(String name, Type type) {
        mName = name;
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    public String getDocumentation() {
        return mDocumentation;
    }

    public void setDocumentation(String documentation) {
        mDocumentation = documentation;
    }
}
