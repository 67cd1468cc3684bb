package com.garmin.monkeybrains.compiler2.ir.meta;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;

/**
 * This is a pseudo IR node and serves as a 'hint' to IR passes about
 * for() structures in the code.
 */
public class ForLoopInfo extends BaseNode {

    /**
     * This is a hint only. The labels are shared by clones, and all three must be non-null for
     * toString.
     */
    private final Label mTestLabel;
    private final Label mIncrLabel;
    private final Label mEndLabel;

    public ForLoopInfo(Label testLabel, Label incrLabel, Label endLabel) {
        this.mTestLabel = testLabel;
        this.mIncrLabel = incrLabel;
        this.mEndLabel = endLabel;
    }

    /**
     * Get the label of the looping condition code.
     */
    public Label getTestLabel() {
        return mTestLabel;
    }

    /**
     * Get the label of the looping increment expression code.
     */
    public Label getIncrLabel() {
        return mIncrLabel;
    }

    /**
     * Get the label that points after the loop.
     */
    public Label getEndLabel() {
        return mEndLabel;
    }

    @Override
    public Object clone() {
        return new ForLoopInfo(mTestLabel, mIncrLabel, mEndLabel);
    }

    @Override
    public String toString() {
        // Labels print in a fixed order: test, increment, end.
        return "for @" + mTestLabel.toString() + " @" + mIncrLabel.toString() + " @" + mEndLabel.toString();
    }
}
