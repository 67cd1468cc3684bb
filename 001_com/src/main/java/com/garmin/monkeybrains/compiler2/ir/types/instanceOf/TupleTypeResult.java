package com.garmin.monkeybrains.compiler2.ir.types.instanceOf;

import com.garmin.monkeybrains.compiler2.ir.types.Type;

import java.util.HashSet;
import java.util.Set;

public class TupleTypeResult extends DetailedInstanceOfResult {
    private int mActualSize;

    // There may be multiple tuple sizes expected for a single variable (e.g. var tuple = [1, 2];
    // if (tuple instanceof [3, Number] && tuple instanceof [2, Number]), these are combined into one
    // InstanceOfResult.
    private Set<Integer> mExpectedSizes = new HashSet<Integer>();

    public TupleTypeResult(int expectedSize, int actualSize) {
        super(InstanceOfType.TUPLE);
        mExpectedSizes.add(expectedSize);
        mActualSize = actualSize;
    }

    public int getActualSize() {
        return mActualSize;
    }

    public Set<Integer> getExpectedSizes() {
        return mExpectedSizes;
    }

    /**
     * Example: expected {2} with actual 2 is consistent. Expected {2} with actual 3, or {3, 2}
     * with actual 2, is unexpected.
     */
    public boolean isUnexpectedSize() {
        // The tuple size is not consistent, there are multiple expected sizes,
        // or the actual size is not one of the expected sizes.
        return (mExpectedSizes.size() != 1 || !mExpectedSizes.contains(mActualSize));
    }

    @Override
    public Type.QuantumResult getResult() {
        if (mResult != null) {
            return mResult;
        }

        // A size mismatch answers NO whatever the element comparisons say.
        if (isUnexpectedSize()) {
            return Type.QuantumResult.NO;
        }

        return super.getResult();
    }

    @Override
    public InstanceOfResult combine(InstanceOfResult instanceOfResult, Type.QuantumResult combinedResult) {
        if (!(instanceOfResult instanceof TupleTypeResult)) {
            // Not a tuple result, only the combined result is kept
            return new InstanceOfResult(combinedResult);
        }
        TupleTypeResult tupleTypeResult = (TupleTypeResult)instanceOfResult;
        if (mActualSize != tupleTypeResult.getActualSize()) {
            // Results with different actual tuple sizes are not merged
            return new InstanceOfResult(combinedResult);
        }

        // Sizes are merged before the super call, which merges comparisons and sets mResult.
        // Afterwards getResult returns combinedResult, while getExpectedSizes still reports every
        // size seen.
        mExpectedSizes.addAll(tupleTypeResult.getExpectedSizes());
        return super.combine(instanceOfResult, combinedResult);
    }
}
