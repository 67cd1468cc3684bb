/*
 * Metadata node for a switch statement that pairs the register holding the switch expression with
 * the label after the switch. Its constructor records no dependency, so the register is carried
 * only as data.
 */
package com.garmin.monkeybrains.compiler2.ir.meta;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

public class SwitchInfo extends BaseNode {

    private final RegisterValue mExpressionReg;
    private final Label mEndLabel;

    public SwitchInfo(RegisterValue reg, Label endLabel) {
        this.mExpressionReg = reg;
        this.mEndLabel = endLabel;
    }

    public RegisterValue getExpressionReg() {
        return mExpressionReg;
    }

    public Label getEndLabel() {
        return mEndLabel;
    }

    @Override
    public Object clone() {
        return new SwitchInfo(mExpressionReg, mEndLabel);
    }

    @Override
    public String toString() {
        // Both fields must be non-null here.
        return "switch " + mExpressionReg.toString() + " @" + mEndLabel.toString();
    }
}
