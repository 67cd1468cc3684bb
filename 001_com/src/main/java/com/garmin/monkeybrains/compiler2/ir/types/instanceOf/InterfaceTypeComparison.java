/*
 * Records one comparison made while checking a value against an interface: the outcome and the
 * expected and actual types, the kind of check that was made, an optional parameter index and the
 * key of the member checked.
 */
package com.garmin.monkeybrains.compiler2.ir.types.instanceOf;

import com.garmin.monkeybrains.compiler2.ir.types.Type;

public class InterfaceTypeComparison extends TypeComparison {
    public enum InterfaceComparisonType {
        INTERFACE_FUNC_NUM_PARAMS,
        INTERFACE_FUNC_PARAM,
        INTERFACE_FUNC_RETURN,
        INTERFACE_MISSING_MEMBER,
        INTERFACE_VAR
    }
    private final InterfaceComparisonType mComparisonType;
    /**
     * Boxed, so it may be null where no parameter applies.
     */
    private final Integer mParamIndex;
    private final Key mKey;

    public InterfaceTypeComparison(Type.QuantumResult result, Type expectedType, Type actualType,
            InterfaceComparisonType comparisonType, Integer paramIndex, Key key) {
        super(result, expectedType, actualType);
        mComparisonType = comparisonType;
        mParamIndex = paramIndex;
        mKey = key;
    }

    public InterfaceComparisonType getComparisonType() {
        return mComparisonType;
    }

    public Integer getParam() {
        return mParamIndex;
    }

    /**
     * A null key gives an empty string, so a message can be built without a null check; otherwise
     * Key.toString is used, which throws if the key has no field set.
     */
    public String getKeyString() {
        return (mKey == null) ? "" : mKey.toString();
    }
}
