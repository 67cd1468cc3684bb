package com.garmin.monkeybrains.compiler2.ir.flowcontrol;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;

/**
 * IR node representing a named label.  Its text is the bare name: references
 * print it after "@" and definitions after it add ":".
 */
public class Label extends BaseNode {

    private final String mName;

    public Label(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public Object clone() {
        return new Label(mName);
    }
}
