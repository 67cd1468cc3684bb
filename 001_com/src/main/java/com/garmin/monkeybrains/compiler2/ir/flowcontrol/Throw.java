/*
 * IR node for a throw instruction that raises the value held in one register. The constructor
 * records that register as a dependency, and each clone method builds a fresh Throw so the
 * dependency is recorded again on the copy.
 */
package com.garmin.monkeybrains.compiler2.ir.flowcontrol;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.Map;

public class Throw extends BaseNode implements Replaceable {

    private RegisterValue mException;

    public Throw(RegisterValue exception) {
        this.mException = exception;
        this.addDependency(mException);
    }

    public RegisterValue getException() {
        return this.mException;
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat) {
        // Only a register equal to replaceThis is swapped; otherwise the copy keeps the same
        // exception register.
        RegisterValue newException = replaceThis.equals(mException) ? withThat : mException;
        return new Throw(newException);
    }

    @Override
    public Object clone() {
        return new Throw(this.mException);
    }

    @Override
    public String toString() {
        return "throw " + mException;
    }

    @Override
    public Throw cloneWithDependencyReplacement(Map<RegisterValue, RegisterValue> dependencyMap) {
        // Returns null rather than a copy when the map has no entry for the exception register.
        if (dependencyMap.containsKey(mException)) {
            return new Throw(dependencyMap.get(mException));
        } else {
            return null;
        }
    }
}
