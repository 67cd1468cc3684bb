package com.garmin.monkeybrains.compiler2.ir.types.instanceOf;

import com.garmin.monkeybrains.compiler2.ir.types.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects per-key type comparisons for one kind of instanceof check. The overall answer is
 * derived from these comparisons until combine fixes it.
 */
public class DetailedInstanceOfResult extends InstanceOfResult {
    // One key may be checked against multiple types e.g. value instanceof [String, Number]
    private Map<Key, List<TypeComparison>> mComparisons;
    private InstanceOfType mInstanceOfType;

    public DetailedInstanceOfResult(InstanceOfType instanceOfType) {
        // A null result means getResult derives the answer from the comparisons instead of
        // returning a stored value.
        super(null);
        mInstanceOfType = instanceOfType;
        mComparisons = new HashMap<Key, List<TypeComparison>>();
    }

    public Map<Key, List<TypeComparison>> getComparisons() {
        return mComparisons;
    }

    public void addComparison(Key key, TypeComparison comparison) {
        if (mComparisons.containsKey(key)) {
            List<TypeComparison> comparisonList = mComparisons.get(key);
            comparisonList.add(comparison);
        } else {
            List<TypeComparison> comparisonList = new ArrayList<TypeComparison>();
            comparisonList.add(comparison);
            mComparisons.put(key, comparisonList);
        }
    }

    /**
     * For a new key, the given list itself is stored. Later additions for that key then append to
     * the caller's list.
     */
    public void addComparisons(Key key, List<TypeComparison> comparisons) {
        if (mComparisons.containsKey(key)) {
            List<TypeComparison> comparisonList = mComparisons.get(key);
            comparisonList.addAll(comparisons);
        } else {
            mComparisons.put(key, comparisons);
        }
    }

    /**
     * Merges the other result's comparisons into this one and returns this. A result of another
     * class or another InstanceOfType collapses to a plain InstanceOfResult holding only
     * combinedResult. After a merge, getResult returns combinedResult and no longer recomputes.
     */
    @Override
    public InstanceOfResult combine(InstanceOfResult instanceOfResult, Type.QuantumResult combinedResult) {
        if (!(instanceOfResult instanceof DetailedInstanceOfResult)) {
            // If the InstanceOfResult is not a detailed result, return a new InstanceOfResult
            // with the overall combined result
            return new InstanceOfResult(combinedResult);
        }

        DetailedInstanceOfResult detailedInstanceOfResult = (DetailedInstanceOfResult)instanceOfResult;
        if (detailedInstanceOfResult.getType() != mInstanceOfType) {
            // Detailed results of different types cannot be merged, keep only the combined result
            return new InstanceOfResult(combinedResult);
        }

        // Combine current result and new result
        mResult = combinedResult;

        // Combine current comparisons and new comparisons
        for (Map.Entry<Key, List<TypeComparison>> newComparison : detailedInstanceOfResult.getComparisons().entrySet()) {
            Key key = newComparison.getKey();
            List<TypeComparison> comparisonList = newComparison.getValue();

            if (mComparisons.containsKey(key)) {
                // Comparisons already exist for this key, add the new comparisons to the existing list
                mComparisons.get(key).addAll(comparisonList);
            } else {
                // The key is not present in the current result, add the entire comparison list
                mComparisons.put(key, comparisonList);
            }
        }

        return this;
    }

    public Type.QuantumResult getResult() {
        if (mResult != null) {
            return mResult;
        }

        // An empty map, or a key with an empty list, counts as YES. E.g. key a with [YES, NO]
        // gives MAYBE and key b with [NO] gives NO. The first key that resolves to NO returns NO
        // at once.
        Type.QuantumResult overallResult = Type.QuantumResult.YES;
        for (List<TypeComparison> comparisonList : mComparisons.values()) {
            // If the comparisons for a key do not all agree, the result for that key is MAYBE
            Type.QuantumResult packageResult = null;
            for (TypeComparison comparison : comparisonList) {
                Type.QuantumResult comparisonResult = comparison.getResult();
                if (packageResult == null) {
                    packageResult = comparisonResult;
                } else if (packageResult != comparisonResult) {
                    packageResult = Type.QuantumResult.MAYBE;
                }
            }
            if (packageResult == Type.QuantumResult.NO) {
                return Type.QuantumResult.NO;
            } else if (packageResult == Type.QuantumResult.MAYBE) {
                overallResult = Type.QuantumResult.MAYBE;
            }
        }
        return overallResult;
    }

    public InstanceOfType getType() {
        return mInstanceOfType;
    }
}
