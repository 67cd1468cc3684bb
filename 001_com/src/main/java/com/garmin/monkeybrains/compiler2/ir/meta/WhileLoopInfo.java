package com.garmin.monkeybrains.compiler2.ir.meta;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;

/**
 * This is a pseudo IR node and serves as a 'hint' to IR passes about
 * while() structures in the code.
 */
public class WhileLoopInfo extends BaseNode {

    /**
     * This is a hint only. Clones share both labels, and toString needs both to be non-null.
     */
    private final Label mTestLabel;
    private final Label mEndLabel;

    public WhileLoopInfo(Label testLabel, Label endLabel) {
        this.mTestLabel = testLabel;
        this.mEndLabel = endLabel;
    }

    public Label getTestLabel() {
        return mTestLabel;
    }

    public Label getEndLabel() {
        return mEndLabel;
    }

    @Override
    public Object clone() {
        return new WhileLoopInfo(mTestLabel, mEndLabel);
    }

    @Override
    public String toString() {
        // Labels print in a fixed order: test first, then end.
        return "while @" + mTestLabel.toString() + " @" + mEndLabel.toString();
    }
}
