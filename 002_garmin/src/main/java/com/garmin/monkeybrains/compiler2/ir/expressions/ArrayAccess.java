/*
 * Represents an IR expression that reads one element of an array held in a register, printed as
 * "agetv array index". The constructor records the array register as a dependency of the node, and
 * the index too when it is a register. The clone methods build a new access with some registers
 * swapped. A set of substitution variables can be attached to the node for the type checker.
 */
package com.garmin.monkeybrains.compiler2.ir.expressions;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.typechecker.SubstitutionVariable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ArrayAccess extends BaseNode implements Replaceable, Substitutable {
    private final RegisterValue mArray;
    private final PrimitiveValue mIndex;
    // Substitution variables of member variables tied to this access
    private Set<SubstitutionVariable> mMemberVariables;

    public ArrayAccess(RegisterValue array, PrimitiveValue index) {
        mArray = array;
        mIndex = index;
        mMemberVariables = new HashSet<SubstitutionVariable>();

        addDependency(array);
        // A constant index is not a RegisterValue, so only a register index is recorded as a
        // dependency.
        if (index instanceof RegisterValue) {
            addDependency((RegisterValue) index);
        }
    }

    public RegisterValue getArray() {
        return mArray;
    }

    public PrimitiveValue getIndex() {
        return mIndex;
    }

    @Override
    public void addMemberVariable(SubstitutionVariable var) {
        mMemberVariables.add(var);
    }

    @Override
    public Set<SubstitutionVariable> getMemberVariables() {
        return mMemberVariables;
    }

    @Override
    public String toString() {
        return "agetv " + mArray.toString() + " " + mIndex.toString();
    }

    @Override
    public Object clone() {
        // The new node starts with an empty member-variable set; substitution variables attached
        // to this one are not carried over.
        return new ArrayAccess(mArray, mIndex);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat) {
        RegisterValue array = replaceThis.equals(mArray) ? withThat : mArray;
        // One register may be both array and index, as in agetv r1 r1, and then both operands are
        // replaced.
        PrimitiveValue index = replaceThis.equals(mIndex) ? withThat : mIndex;
        return new ArrayAccess(array, index);
    }

    @Override
    public ArrayAccess cloneWithDependencyReplacement(Map<RegisterValue,RegisterValue> dependencyMap){
        RegisterValue array = mArray;
        PrimitiveValue index = mIndex;
        if(dependencyMap.containsKey(array)) {
            array = dependencyMap.get(array);
        }
        // A key absent from the map leaves that operand unchanged.
        if(dependencyMap.containsKey(index)) {
            index = (PrimitiveValue)dependencyMap.get(index);
        }
        return new ArrayAccess(array, index);
    }
}
