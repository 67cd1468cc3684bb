/*
 * Holds the YES, MAYBE or NO outcome of an instanceof check, plus a type tag that lets callers
 * tell the plain result apart from subclasses that carry detail.
 */
package com.garmin.monkeybrains.compiler2.ir.types.instanceOf;

import com.garmin.monkeybrains.compiler2.ir.types.Type;

public class InstanceOfResult {
    public enum InstanceOfType {
        DICTIONARY,
        INTERFACE,
        MULTIPLE,
        BASIC,
        TUPLE
    }

    protected Type.QuantumResult mResult;

    public InstanceOfResult(Type.QuantumResult result) {
        mResult = result;
    }

    public Type.QuantumResult getResult() {
        return mResult;
    }

    public InstanceOfType getType() {
        return InstanceOfType.BASIC;
    }

    /**
     * Drops both this result and the argument and keeps only the already-merged combinedResult;
     * subclasses override this to also merge their details.
     */
    public InstanceOfResult combine(InstanceOfResult instanceOfResult, Type.QuantumResult combinedResult) {
        return new InstanceOfResult(combinedResult);
    }

    /**
     * Shared constants for plain results.
     */
    public final static InstanceOfResult YES = new InstanceOfResult(Type.QuantumResult.YES);
    public final static InstanceOfResult MAYBE = new InstanceOfResult(Type.QuantumResult.MAYBE);
    public final static InstanceOfResult NO = new InstanceOfResult(Type.QuantumResult.NO);
}
