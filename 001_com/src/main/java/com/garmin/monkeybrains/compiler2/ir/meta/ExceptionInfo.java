package com.garmin.monkeybrains.compiler2.ir.meta;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;

/**
 * IR node containing information about try/catch/finally code blocks and
 * includes a mapping between the labels associated with the various
 * blocks.
 */
public class ExceptionInfo extends BaseNode {

    // Labels used with exceptions
    public static final String LABEL_BEGIN_TRY  = "_beginTry";
    public static final String LABEL_END_TRY    = "_endTry";
    public static final String LABEL_CATCH      = "_catch";
    public static final String LABEL_FINALLY    = "_finally";
    public static final String LABEL_END        = "_end";

    /**
     * All four labels must be non-null. toString and cloneWithLabelReplacement call methods on
     * each one and would throw NullPointerException.
     */
    private final Label mTryLabel;
    private final Label mTryEndLabel;
    private final Label mCatchLabel;
    private final Label mFinallyLabel;

    public ExceptionInfo(Label tryLabel, Label tryEndLabel, Label catchLabel, Label finallyLabel) {
        this.mTryLabel = tryLabel;
        this.mTryEndLabel = tryEndLabel;
        this.mCatchLabel = catchLabel;
        this.mFinallyLabel = finallyLabel;
    }

    /**
     * Returns the start label of the try block.
     */
    public Label getTryLabel() {
        return mTryLabel;
    }

    /**
     * Returns the end label of the try block.
     */
    public Label getTryEndLabel() {
        return mTryEndLabel;
    }

    /**
     * Returns the label to the catch block.
     */
    public Label getCatchLabel() {
        return mCatchLabel;
    }

    /**
     * Returns the label to the finally block.
     */
    public Label getFinallyLabel() {
        return mFinallyLabel;
    }

    /**
     * Returns a clone of this node with another label potentially replacing one
     * of the labels in our label mapping.
     */
    public ExceptionInfo cloneWithLabelReplacement(Label replaceThis, Label withThat) {
        // Each role is checked on its own. A label that fills several roles, for example both
        // catch and finally, is replaced in all of them. A null replaceThis matches none.
        Label newTryLabel = mTryLabel.equals(replaceThis) ? withThat : mTryLabel;
        Label newTryEndLabel = mTryEndLabel.equals(replaceThis) ? withThat : mTryEndLabel;
        Label newCatchLabel = mCatchLabel.equals(replaceThis) ? withThat : mCatchLabel;
        Label newFinallyLabel = mFinallyLabel.equals(replaceThis) ? withThat : mFinallyLabel;
        return new ExceptionInfo(newTryLabel, newTryEndLabel, newCatchLabel, newFinallyLabel);
    }

    @Override
    public Object clone() {
        // The copy shares the same four label objects.
        return new ExceptionInfo(mTryLabel, mTryEndLabel, mCatchLabel, mFinallyLabel);
    }

    @Override
    public String toString() {
        // Labels print in a fixed order: try start, try end, catch, finally.
        return "try @" + mTryLabel.toString()
                + " @" + mTryEndLabel.toString()
                + " @" + mCatchLabel.toString()
                + " @" + mFinallyLabel.toString();
    }
}
