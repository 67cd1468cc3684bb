/*
 * Represents an IR store of a value into a local variable slot, where the local is a register and
 * the value may be a register or another primitive. Register operands are passed to addDependency
 * in the constructor, and both replacement clones build a fresh node, so the dependencies are
 * worked out again for the swapped operands.
 */
package com.garmin.monkeybrains.compiler2.ir.assignment;

import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.Map;

public class LocalAssignment extends MemoryAssignment
{
    public LocalAssignment(RegisterValue local, PrimitiveValue value)
    {
        mLocal = local;
        mValue = value;
        
        // The local itself always counts as a dependency; the value counts only when it is a
        // register, so constants add nothing.
        addDependency(mLocal);
        
        if (mValue instanceof RegisterValue)
        {
            addDependency((RegisterValue)mValue);
        }
    }
    
    public RegisterValue getLocal()
    {
        return mLocal;
    }
    
    public PrimitiveValue getValue()
    {
        return mValue;
    }

    public String toString()
    {
        // Renders as "lputv <local> <value>" with no dup marker, since this node has no assign-op
        // flag.
        return "lputv " + mLocal.toString() + " " + mValue.toString();
    }

    @Override
    public Object clone()
    {
        return new LocalAssignment(mLocal, mValue);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat)
    {
        RegisterValue local = replaceThis.equals(mLocal) ? withThat : mLocal;
        PrimitiveValue value = replaceThis.equals(mValue) ? withThat : mValue;
        return new LocalAssignment(local, value);
    }

    @Override
    public LocalAssignment cloneWithDependencyReplacement(Map<RegisterValue,RegisterValue> dependencyMap)
    {
        // The local and the value are each remapped when the map has an entry for them; anything
        // without an entry is kept as it is.
        RegisterValue local = dependencyMap.containsKey(mLocal) ? dependencyMap.get(mLocal) : mLocal;
        PrimitiveValue value = dependencyMap.containsKey(mValue) ? dependencyMap.get(mValue) : mValue;

        return new LocalAssignment(local, value);
    }

    private final RegisterValue mLocal;
    private final PrimitiveValue mValue;
}
