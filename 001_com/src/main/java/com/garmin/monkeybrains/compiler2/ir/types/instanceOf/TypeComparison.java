package com.garmin.monkeybrains.compiler2.ir.types.instanceOf;

import com.garmin.monkeybrains.compiler2.ir.types.Type;

/**
 * Contains the result of a type comparison, the expected type and the actual type.
 */
public class TypeComparison {
    private Type.QuantumResult mResult;
    private final Type mExpectedType;
    private final Type mActualType;

    /**
     * Values are stored unchecked. DetailedInstanceOfResult.getResult reads the result to decide
     * whether the comparisons for a key agree.
     */
    public TypeComparison(Type.QuantumResult result, Type expectedType, Type actualType) {
        mResult = result;
        mExpectedType = expectedType;
        mActualType = actualType;
    }

    public Type.QuantumResult getResult() {
        return mResult;
    }

    public Type getExpectedType() {
        return mExpectedType;
    }

    public Type getActualType() {
        return mActualType;
    }
}
