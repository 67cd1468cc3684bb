/*
 * Models a push, pop or dup of the value stack, with an optional register operand that becomes the
 * node's only dependency when present. Both clone paths rebuild through the constructor, so the
 * operand and its dependency stay in step.
 */
package com.garmin.monkeybrains.compiler2.ir.expressions;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.Map;

public class StackOperation extends BaseNode implements Replaceable {
    private final Operation mOperation;
    private final RegisterValue mArg;

    public static enum Operation {
        PUSH,
        POP,
        DUP
    }

    /**
     * Used for operations without an operand; mArg stays null and no dependency is added.
     */
    public StackOperation(Operation op) {
        this(op, null);
    }

    public StackOperation(Operation op, RegisterValue arg) {
        mOperation = op;
        mArg = arg;

        if (mArg != null) {
            this.addDependency(mArg);
        }
    }

    public Operation getOperation() {
        return mOperation;
    }

    public RegisterValue getArgument() {
        return mArg;
    }

    @Override
    public Object clone() {
        return new StackOperation(mOperation, mArg);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat) {
        RegisterValue arg = mArg;

        if (replaceThis.equals(arg)) {
            arg = withThat;
        }

        return new StackOperation(mOperation, arg);
    }

    @Override
    public StackOperation cloneWithDependencyReplacement(Map<RegisterValue, RegisterValue> dependencyMap) {
        // Yields null instead of a copy when the operand has no entry in the map.
        if (dependencyMap.containsKey(mArg)) {
            return new StackOperation(mOperation, dependencyMap.get(mArg));
        }

        return null;
    }

    @Override
    public String toString() {
        String result;

        switch (mOperation) {

            // push and dup print their operand after the lowercased name, as push r4, while pop
            // prints the name alone.
            case PUSH:
            case DUP:
                result = String.format("%s %s", mOperation.name().toLowerCase(), mArg.toString());
            break;

            case POP:
            default:
                result = mOperation.name().toLowerCase();
            break;
        }

        return result;
    }
}
