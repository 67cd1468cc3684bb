/*
 * Tracks, over one forward pass through a linear instruction stream, whether each node can be
 * reached. One flag starts true. Returns, throws and gotos clear it, and a label sets it again
 * once an earlier reachable branch or exception region has recorded that label in a set of
 * targets. Nodes must be fed to evaluate in stream order, because the flag and the set carry
 * across calls.
 */
package com.garmin.monkeybrains.compiler2.optimizer.evaluator;

import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Branch;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Return;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Throw;
import com.garmin.monkeybrains.compiler2.ir.meta.ExceptionInfo;

import java.util.HashSet;
import java.util.Set;

public class DeadCodeEvaluator {

    /**
     * Targets of branches, try regions and catch handlers met while reachable. Nothing is ever
     * removed. A label targeted only by a branch later in the stream is not yet here when it is
     * passed.
     */
    private final Set<Label> mBranchLabels;
    private boolean mIsReachable;

    public DeadCodeEvaluator(final CompilerContext context) {
        mBranchLabels = new HashSet<Label>();
        mIsReachable = true;
    }

    /**
     * Evaluates a node and captures the reachability of the node
     * @param node the node to evaluate
     * @return The reachability of the current node is returned. Labels
     * return the state computed by this method, since they are entry
     * points into the instruction stream. All other nodes return the
     * reachable state prior to this node being evaluated.
     */
    public boolean evaluate(final BaseNode node) {
        boolean prevIsReachable = isReachable();
        // A label answers with its state after the update. For goto L; x; L:, the goto returns
        // true, x returns false and L returns true.
        if (node instanceof Label) {
            evaluateLabel((Label) node);
            return mIsReachable;
        } else if (node instanceof Branch) {
            evaluateBranch((Branch) node);
        } else if (node instanceof Throw) {
            evaluateThrow();
        } else if (node instanceof Return) {
            evaluateReturn();
        } else if (node instanceof ExceptionInfo) {
            evaluateExceptionInfo((ExceptionInfo) node);
        }
        return prevIsReachable;
    }

    private boolean isReachable(){
        return mIsReachable;
    }

    private void evaluateLabel(final Label label){
        // An unrecorded label leaves the flag unchanged, so code falling through into it keeps the
        // reachability it already had.
        if(mBranchLabels.contains(label)){
            mIsReachable = true;
        }
    }

    public void evaluateThrow() {
        mIsReachable = false;
    }

    public void evaluateReturn() {
        mIsReachable = false;
    }

    public void evaluateExceptionInfo(final ExceptionInfo node) {
        if (isReachable() == true) {
            final Label catchLabel = node.getCatchLabel();
            // When the try region ends at the catch label itself, nothing is recorded. Otherwise
            // both the try label and the catch label become entry points.
            if (node.getTryEndLabel().equals(catchLabel) == false) {
                mBranchLabels.add(node.getTryLabel());
                mBranchLabels.add(catchLabel);
                mIsReachable = true;
            }
        } else {
            final Label catchLabel = node.getCatchLabel();
            // When unreachable, the catch label is recorded only if the try label was already
            // recorded.
            if (mBranchLabels.contains(node.getTryLabel())) {
                mBranchLabels.add(catchLabel);
            }
        }
    }

    private void evaluateBranch(final Branch node) {
        switch (node.getBranchType()) {
            case BT:
            case BF:
                processConditionalBranch(node.getLabel());
                break;
            case GOTO:
                processGoto(node.getLabel());
                break;
            case JSR: {
                processJsr(node.getLabel());
                break;
            }
            default: {
                throw new CompilerException("Unhandled branch type " + node.getBranchType());
            }
        }
    }

    /**
     * From reachable code the target is recorded, and what follows stays dead until a recorded
     * label. From dead code nothing is recorded.
     */
    private void processGoto(final Label label) {
        if (isReachable() == true) {
            mBranchLabels.add(label);
            mIsReachable = false;
        }
    }

    private void processJsr(final Label label) {
        if (isReachable() == true) {
            mBranchLabels.add(label);
            mIsReachable = true;
        }
    }

    /**
     * Both outcomes are live, so the target is recorded and fall-through stays reachable. JSR is
     * handled the same way. From dead code nothing is recorded.
     */
    private void processConditionalBranch(final Label label) {
        if (isReachable() == true) {
            mBranchLabels.add(label);
            mIsReachable = true;
        }
    }
}
