/*
 * Represents an IR store of a value into an array element: an array register, an index and a
 * value, where the index and value may each be a register or another primitive. The constructor
 * passes every register operand to addDependency, so later passes can see which registers the
 * store reads. The two replacement clones build a fresh node with the swapped operands, so the
 * constructor runs again and the dependencies follow the new operands.
 */
package com.garmin.monkeybrains.compiler2.ir.assignment;

import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.Map;

public class ArrayAssignment extends MemoryAssignment
{
    public ArrayAssignment(RegisterValue object, PrimitiveValue index, PrimitiveValue val, boolean assignOp, boolean isInitializing)
    {
        mObject = object;
        mIndex = index;
        mValue = val;
        mAssignOp = assignOp;
        mIsInitializing = isInitializing;
        
        // The array object is always a register, so it is added unconditionally; the index and
        // value are added only when they are registers, which keeps constant operands out of the
        // dependency list.
        addDependency(mObject);
        
        if (mIndex instanceof RegisterValue)
        {
            addDependency((RegisterValue)mIndex);
        }

        if (mValue instanceof RegisterValue)
        {
            addDependency((RegisterValue)mValue);
        }
    }
    
    public RegisterValue getObject()
    {
        return mObject;
    }

    public PrimitiveValue getIndex()
    {
        return mIndex;
    }

    public PrimitiveValue getValue()
    {
        return mValue;
    }

    public boolean isAssignOp()
    {
        return mAssignOp;
    }

    public boolean isInitializing()
    {
        return mIsInitializing;
    }
    
    public String toString()
    {
        // Prints the array, index and value, with a "dup " marker before the value when mAssignOp
        // is false; e.g. object r1, index r2 and value r3 with mAssignOp false give "aputv r1 r2
        // dup r3".
        return String.format("aputv %s %s %s%s", mObject.toString(), mIndex.toString(), mAssignOp ? "" : "dup ", mValue.toString());
    }

    @Override
    public Object clone()
    {
        return new ArrayAssignment(mObject, mIndex, mValue, mAssignOp, mIsInitializing);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat)
    {
        // Each operand is compared on its own, so a register used as both index and value is
        // replaced in both places.
        RegisterValue object = replaceThis.equals(mObject) ? withThat : mObject;
        PrimitiveValue index = replaceThis.equals(mIndex) ? withThat : mIndex;
        PrimitiveValue val = replaceThis.equals(mValue) ? withThat : mValue;

        return new ArrayAssignment(object, index, val, mAssignOp, mIsInitializing);
    }

    @Override
    public ArrayAssignment cloneWithDependencyReplacement(Map<RegisterValue,RegisterValue> dependencyMap)
    {
        RegisterValue object = mObject;
        PrimitiveValue index = mIndex;
        PrimitiveValue value = mValue;

        if(dependencyMap.containsKey(object)) {
            object = dependencyMap.get(object);
        }

        if(dependencyMap.containsKey(index)) {
            index = dependencyMap.get(index);
        }

        if(dependencyMap.containsKey(value)) {
            value = dependencyMap.get(value);
        }

        return new ArrayAssignment(object, index, value, mAssignOp, mIsInitializing);
    }


    private final RegisterValue mObject;
    private final PrimitiveValue mIndex;
    private final PrimitiveValue mValue;
    private final boolean mAssignOp;
    private final boolean mIsInitializing;
}
