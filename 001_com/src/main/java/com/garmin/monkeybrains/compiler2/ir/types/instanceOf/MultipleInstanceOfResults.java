/*
 * Pairs an overall instanceof outcome with a list of detailed results under the MULTIPLE tag;
 * combining never merges the list.
 */
package com.garmin.monkeybrains.compiler2.ir.types.instanceOf;

import com.garmin.monkeybrains.compiler2.ir.types.Type;

import java.util.List;

public class MultipleInstanceOfResults extends InstanceOfResult {
    private List<DetailedInstanceOfResult> mInstanceOfResults;

    /**
     * Keeps the caller's list itself, so later changes to it show through getInstanceOfResults.
     */
    public MultipleInstanceOfResults(Type.QuantumResult result, List<DetailedInstanceOfResult> instanceOfResults) {
        super(result);
        mInstanceOfResults = instanceOfResults;
    }

    public List<DetailedInstanceOfResult> getInstanceOfResults() {
        return mInstanceOfResults;
    }

    @Override
    public InstanceOfType getType() {
        return InstanceOfType.MULTIPLE;
    }

    @Override
    public InstanceOfResult combine(InstanceOfResult instanceOfResult, Type.QuantumResult combinedResult) {
        // When a MultipleInstanceOfResults object is combined, return an InstanceOfResult with
        // the combined result
        return new InstanceOfResult(combinedResult);
    }
}
