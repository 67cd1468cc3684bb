/*
 * Represents a call of a method value on an object value with a list of arguments, and records
 * every register among them as a dependency of the node. The replacement clones build new nodes
 * through the constructor, so dependencies are always recomputed from the substituted operands
 * rather than carried over.
 */
package com.garmin.monkeybrains.compiler2.ir.expressions;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InvocationOperation extends BaseNode implements Replaceable {
    private final RegisterValue mObject;
    private final RegisterValue mMethod;
    private final List<PrimitiveValue> mArguments;


    /**
     * Arguments are copied into a new list, so later changes to the caller's list do not affect
     * this node; object and method are registered first, then each register argument in order,
     * while non-register arguments such as constants add no dependency.
     */
    public InvocationOperation(RegisterValue object, RegisterValue method, List<PrimitiveValue> arguments) {
        mArguments = new ArrayList<PrimitiveValue>();
        mMethod = method;
        mObject = object;
        this.addDependency(mObject);
        this.addDependency(mMethod);
        for (PrimitiveValue arg : arguments) {
            mArguments.add(arg);
            if (arg instanceof RegisterValue) {
                this.addDependency((RegisterValue)arg);
            }
        }
    }

    public RegisterValue getObject() {
        return mObject;
    }

    public RegisterValue getMethod() {
        return mMethod;
    }

    public List<PrimitiveValue> getArguments() {
        return mArguments;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("invoke ");
        builder.append(mObject.toString());
        builder.append(' ');
        builder.append(mMethod.toString());
        builder.append(" (");

        // first suppresses the separator before the first argument, giving invoke r0 r1 (r2, 5)
        // for two arguments and invoke r0 r1 () for none.
        boolean first = true;
        for (PrimitiveValue arg : mArguments) {
            if (first) {
                first = false;
            } else {
                builder.append(", ");
            }

            builder.append(arg.toString());
        }

        builder.append(")");

        return builder.toString();
    }

    @Override
    public Object clone() {
        // Passing mArguments directly is enough because the constructor copies it into a fresh
        // list.
        return new InvocationOperation(mObject, mMethod, mArguments);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat) {
        RegisterValue object = mObject;
        RegisterValue method = mMethod;
        ArrayList<PrimitiveValue> arguments = new ArrayList<PrimitiveValue>();

        if (replaceThis.equals(object)) {
            object = withThat;
        }

        if (replaceThis.equals(method)) {
            method = withThat;
        }

        // Every matching argument is replaced, so a register passed twice is substituted at both
        // positions.
        for (PrimitiveValue arg : mArguments) {
            if (replaceThis.equals(arg)) {
                arg = withThat;
            }
            arguments.add(arg);
        }

        return new InvocationOperation(object, method, arguments);
    }

    @Override
    public InvocationOperation cloneWithDependencyReplacement(Map<RegisterValue, RegisterValue> dependencyMap) {
        RegisterValue object = mObject;
        RegisterValue method = mMethod;
        List<PrimitiveValue> args = new ArrayList<PrimitiveValue>();

        if (dependencyMap.containsKey(object)) {
            object = dependencyMap.get(object);
        }
        if (dependencyMap.containsKey(method)) {
            method = dependencyMap.get(method);
        }

        // Arguments with no entry in the map are kept as they are, including non-register values.
        for (PrimitiveValue arg : mArguments) {
            if (dependencyMap.containsKey(arg)) {
                args.add(dependencyMap.get(arg));
            } else {
                args.add(arg);
            }
        }

        return new InvocationOperation(object, method, args);
    }
}
