/*
 * Reads a local variable held in a register, printed as lgetv with that register, and lists that
 * register as its only dependency.
 */
package com.garmin.monkeybrains.compiler2.ir.expressions;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

public class LocalAccess extends BaseNode implements Replaceable {
    private final RegisterValue mLocal;

    public LocalAccess(RegisterValue local) {
        mLocal = local;

        this.addDependency(mLocal);
    }

    public RegisterValue getLocal() {
        return mLocal;
    }

    @Override
    public String toString() {
        return "lgetv " + mLocal.toString();
    }

    @Override
    public Object clone() {
        // Goes through the constructor so the clone registers its own dependency.
        return new LocalAccess(mLocal);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat) {
        RegisterValue local = mLocal;

        // Only an exact match with replaceThis is swapped; otherwise the clone reads the same
        // local.
        if (replaceThis.equals(local)) {
            local = withThat;
        }

        return new LocalAccess(local);
    }
}
