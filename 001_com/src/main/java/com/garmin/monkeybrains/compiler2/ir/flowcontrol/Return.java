package com.garmin.monkeybrains.compiler2.ir.flowcontrol;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.TBD;

import java.util.Map;

/**
 * IR node representing a Monkey C RET opcode instruction.
 */
public class Return extends BaseNode implements Replaceable {

    /**
     * May hold a plain primitive value rather than a register. A TBD value is held but not tracked
     * as a dependency.
     */
    private PrimitiveValue mRetVal;

    public Return(PrimitiveValue returnValue) {
        this.mRetVal = returnValue;
        // The return value is not necessarily a register; only real
        // registers become dependencies.
        if (mRetVal instanceof RegisterValue && !(mRetVal instanceof TBD)) {
            addDependency((RegisterValue) mRetVal);
        }
    }

    /**
     * Return the value that is returned from this function.
     */
    public PrimitiveValue getReturnValue() {
        return mRetVal;
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat) {
        // Unless it equals replaceThis, mRetVal is kept as is, whether or not it is a RegisterValue.
        PrimitiveValue newRetVal = replaceThis.equals(mRetVal) ? withThat : mRetVal;
        return new Return(newRetVal);
    }

    @Override
    public Return cloneWithDependencyReplacement(Map<RegisterValue, RegisterValue> dependencyMap) {
        // The 'dependencyMap' maps "old" to "new"
        if (dependencyMap.containsKey(mRetVal)) {
            // The old dependency that we want to replace is in the map.
            return new Return(dependencyMap.get(mRetVal));
        } else {
            // Returns null, not a copy, when the return value has no entry in the map.
            return null;
        }
    }

    @Override
    public Object clone() {
        return new Return(mRetVal);
    }

    @Override
    public String toString() {
        return "ret " + mRetVal;
    }
}
