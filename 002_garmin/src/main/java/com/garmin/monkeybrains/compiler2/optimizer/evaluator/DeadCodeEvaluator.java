package com.garmin.monkeybrains.compiler2.optimizer.evaluator;

import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Branch;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Return;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Throw;
import com.garmin.monkeybrains.compiler2.ir.meta.ExceptionInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.SwitchInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Walks the nodes once, in program order, and keeps state between calls. A label makes code
 * reachable again only if a reachable branch, try or switch recorded it earlier. Targets recorded
 * while code is unreachable are skipped, so code reached only from dead code stays dead.
 */
public class DeadCodeEvaluator {

    private final Set<Label> mBranchLabels = new HashSet<>();
    private boolean mIsReachable = true;

    public DeadCodeEvaluator(CompilerContext context) {
        super();
    }

    public boolean evaluate(BaseNode node) {
        // Captured before the node is processed, so a reachable Return, Throw or Goto still counts
        // as live itself.
        boolean isReachable = isReachable();
        if (node instanceof Label) {
            evaluateLabel((Label) node);
            // Labels report the state after processing, so a recorded target counts as live even
            // after dead code.
            return mIsReachable;
        } else if (node instanceof Branch) {
            evaluateBranch((Branch) node);
        } else if (node instanceof Throw) {
            evaluateThrow();
        } else if (node instanceof Return) {
            evaluateReturn();
        } else if (node instanceof ExceptionInfo) {
            evaluateExceptionInfo((ExceptionInfo) node);
        } else if (node instanceof SwitchInfo) {
            evaluateSwitchInfo((SwitchInfo) node);
        }

        return isReachable;
    }

    private boolean isReachable() { return mIsReachable; }

    private void evaluateLabel(Label node) {
        if (mBranchLabels.contains(node)) {
            // This is a branch target. We just became reachable again.
            mIsReachable = true;
        }
    }

    public void evaluateThrow() {
        // Can't reach anything after this point.
        mIsReachable = false;
    }

    public void evaluateReturn() {
        // Can't reach anything after this point.
        mIsReachable = false;
    }

    public void evaluateExceptionInfo(ExceptionInfo exceptionInfo) {
        if (isReachable()) {
            // Add a weak label for the catch location - enables dead catch blocks to be
            // detected if the try statement is also dead.
            Label catchLabel = exceptionInfo.getCatchLabel();
            // The try and catch labels are recorded only when the catch label differs from the try
            // end label.
            if (!exceptionInfo.getTryEndLabel().equals(catchLabel)) {
                mBranchLabels.add(exceptionInfo.getTryLabel());
                mBranchLabels.add(catchLabel);
                mIsReachable = true; // We can get to try regardless
            }
        } else {
            // A single statement block keeps its handler when the try label is a branch target.
            Label catchLabel = exceptionInfo.getCatchLabel();
            // Unreachable code records the catch label only when it equals the try end label and
            // the try label is already a target.
            if (exceptionInfo.getTryEndLabel().equals(catchLabel)) {
                if (mBranchLabels.contains(exceptionInfo.getTryLabel())) {
                    mBranchLabels.add(catchLabel);
                }
            }
        }
    }

    private void evaluateSwitchInfo(SwitchInfo switchInfo) {
        if (isReachable()) {
            // Add a weak label for the end of the switch statement - enables dead cases to be
            // detected if the switch statement is also dead.
            mBranchLabels.add(switchInfo.getEndLabel());
        }
    }

    private void evaluateBranch(Branch branch) {
        switch (branch.getBranchType()) {
            case BT:
            case BF:
                processConditionalBranch(branch.getLabel());
                break;
            case GOTO:
                processGoto(branch.getLabel());
                break;
            case JSR:
                processJsr(branch.getLabel());
                break;
            default:
                // Any other branch type stops compilation.
                throw new CompilerException("Unhandled branch type " + branch.getBranchType());
        }
    }

    private void processGoto(Label label) {
        if (isReachable()) {
            mBranchLabels.add(label);
            // Code after a goto stays dead until a recorded target label is reached.
            mIsReachable = false;
        }
    }

    private void processJsr(Label label) {
        if (isReachable()) {
            // The subroutine returns to the code after the jump, so that code stays reachable.
            mBranchLabels.add(label);
            mIsReachable = true;
        }
    }

    private void processConditionalBranch(Label label) {
        if (isReachable()) {
            // conditional is value dependent
            mBranchLabels.add(label);
            // Either outcome is possible, so both the target and the fall-through stay reachable.
            mIsReachable = true;
        }
    }
}
