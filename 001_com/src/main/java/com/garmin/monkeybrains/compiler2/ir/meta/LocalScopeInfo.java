package com.garmin.monkeybrains.compiler2.ir.meta;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;

/**
 * IR meta data holding the beginning and ending label of the lifetime
 * of a local variable.
 */
public class LocalScopeInfo extends BaseNode {

    /**
     * Unlike the other meta nodes, the scope bounds are kept as label name strings rather than
     * Label objects.
     */
    private final String mStartLabel;
    private final String mEndLabel;

    public LocalScopeInfo(String startLabel, String endLabel) {
        this.mStartLabel = startLabel;
        this.mEndLabel = endLabel;
    }

    public String getStartLabel() {
        return mStartLabel;
    }

    public String getEndLabel() {
        return mEndLabel;
    }

    @Override
    public Object clone() {
        return new LocalScopeInfo(mStartLabel, mEndLabel);
    }

    @Override
    public String toString() {
        // Both names print in quotes, so null prints as "null".
        return "[ \"" + mStartLabel + "\" \"" + mEndLabel + "\" ]";
    }
}
