/*
 * Applies one operator to a single operand, reusing InfixOperation's operation types, so a node
 * prints like not r3.
 */
package com.garmin.monkeybrains.compiler2.ir.expressions;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.Map;

/**
 * SingleArgumentOperation is a unary expression
 *
 */
public class SingleArgumentOperation extends BaseNode implements Replaceable {
    private final InfixOperation.OperationType mOp;
    private final PrimitiveValue mArg;

    public SingleArgumentOperation(InfixOperation.OperationType operation, PrimitiveValue arg) {
        mOp = operation;
        mArg = arg;
        // Constant operands add no dependency; a register operand is the node's only dependency.
        if (mArg instanceof RegisterValue) {
            this.addDependency((RegisterValue)mArg);
        }
    }

    public InfixOperation.OperationType getOp() {
        return mOp;
    }

    public PrimitiveValue getArg() {
        return mArg;
    }

    @Override
    public String toString() {
        return mOp + " " + mArg.toString();
    }

    @Override
    public Object clone() {
        return new SingleArgumentOperation(mOp, mArg);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat) {
        PrimitiveValue arg = mArg;

        // A non-matching operand keeps its original value, constants included.
        if (mArg.equals(replaceThis)) {
            arg = withThat;
        }

        return new SingleArgumentOperation(mOp, arg);
    }

    @Override
    public SingleArgumentOperation cloneWithDependencyReplacement(Map<RegisterValue, RegisterValue> dependencyMap) {
        // A new node is returned only when the operand has an entry in the map; otherwise the
        // result is null, so callers must treat null as no replacement rather than expect an
        // unchanged copy.
        if (dependencyMap.containsKey(mArg)) {
            return new SingleArgumentOperation(mOp, dependencyMap.get(mArg));
        }

        return null;
    }
}
