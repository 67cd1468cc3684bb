package com.garmin.monkeybrains.compiler2.ir.flowcontrol;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.Map;

/**
 * IR node representing a branch-type Monkey C opcode.  Branches can be unconditional
 * (i.e., a goto) or conditional.
 */
public class Branch extends BaseNode implements Replaceable {

    /**
     * Printed in lower case, so GOTO appears as "goto" and JSR as "jsr" in the IR text.
     */
    public enum BranchType {
        BT,
        BF,
        GOTO,
        JSR;

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    private final BranchType mBranchType;
    private final RegisterValue mArg;
    private final Label mLabel;
    private final boolean mIsBreak;

    public Branch(BranchType branchType,
                  RegisterValue reg,
                  Label label) {
        this(branchType, reg, label, false);
    }

    public Branch(BranchType branchType,
                  RegisterValue reg,
                  Label label,
                  boolean isBreak) {
        this.mBranchType = branchType;
        this.mArg = reg;
        this.mLabel = label;
        this.mIsBreak = isBreak;
        // A null register is allowed for branches that test nothing, such as a goto. Only a real
        // register is recorded as a dependency.
        if (this.mArg != null) {
            this.addDependency(mArg);
        }
    }

    /**
     * Return the type of branch.
     */
    public BranchType getBranchType() {
        return mBranchType;
    }

    /**
     * Return the register that the branch tests, or null for a plain goto.
     */
    public RegisterValue getArg() {
        return mArg;
    }

    /**
     * Get the label that the branch transfers to.
     */
    public Label getLabel() {
        return mLabel;
    }

    /**
     * If true, this branch represents a C-style "break" statement.
     */
    public boolean isBreak() {
        return mIsBreak;
    }

    /**
     * Text form is the type, then the register when there is one, then the target label after "@".
     */
    @Override
    public String toString() {
        if (mArg != null) {
            return mBranchType + " " + mArg.toString() + " @" + mLabel.toString();
        } else {
            return mBranchType + " @" + mLabel.toString();
        }
    }

    @Override
    public Object clone() {
        // The copy shares the same register and label objects with this node.
        return new Branch(mBranchType, mArg, mLabel, mIsBreak);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis,
                                            RegisterValue withThat) {
        // replaceThis must be non-null. A null mArg never equals it, so a branch without a
        // register stays without one.
        RegisterValue newArg = replaceThis.equals(mArg) ? withThat : mArg;
        return new Branch(mBranchType, newArg, mLabel, mIsBreak);
    }


    @Override
    public Branch cloneWithDependencyReplacement(Map<RegisterValue, RegisterValue> dependencyMap) {
        // Returns null, not an unchanged copy, when the tested register has no entry in the map.
        if (dependencyMap.containsKey(mArg)) {
            return new Branch(mBranchType, dependencyMap.get(mArg), mLabel, mIsBreak);
        } else {
            return null;
        }
    }
}
