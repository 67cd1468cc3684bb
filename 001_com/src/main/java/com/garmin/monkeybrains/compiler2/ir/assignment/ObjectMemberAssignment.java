/*
 * Represents an IR store of a value into a named member of an object: an object register, a symbol
 * and a value, where the symbol and value may be registers or other primitives. The three-argument
 * constructor passes the register operands to addDependency, and the four-argument one calls it
 * first and then overwrites mAssignOp. mAssignOp is the only field that is not final, and it
 * changes only the "dup " marker in the printed form. Clones keep the flag, and replacement clones
 * rebuild the node through the four-argument constructor so that the dependencies follow the new
 * operands.
 */
package com.garmin.monkeybrains.compiler2.ir.assignment;

import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.Map;

public class ObjectMemberAssignment extends MemoryAssignment implements Replaceable
{
    public ObjectMemberAssignment(RegisterValue object, PrimitiveValue symbol, PrimitiveValue val)
    {
        mObject = object;
        mSymbol = symbol;
        mValue = val;
        // Defaults to false, so nodes built with this constructor print with the dup marker.
        mAssignOp = false;
        
        addDependency(mObject);
        
        if (mSymbol instanceof RegisterValue)
        {
            addDependency((RegisterValue)mSymbol);
        }

        if (mValue instanceof RegisterValue)
        {
            addDependency((RegisterValue)mValue);
        }
    }
    
    public ObjectMemberAssignment(RegisterValue object, PrimitiveValue symbol, PrimitiveValue val, boolean assignOp)
    {
        this(object, symbol, val);
        // Set after this(...) because Java requires the delegated constructor call to come first,
        // so the flag is applied only once the dependencies are registered.
        mAssignOp = assignOp;
    }
    
    public RegisterValue getObject()
    {
        return mObject;
    }

    public PrimitiveValue getSymbol()
    {
        return mSymbol;
    }

    public PrimitiveValue getValue()
    {
        return mValue;
    }

    public boolean isAssignOp()
    {
        return mAssignOp;
    }
    
    public String toString()
    {
        // Example: object r4, symbol s and value r5 with mAssignOp false print "putv r4 s dup r5";
        // with mAssignOp true the dup marker is dropped.
        return String.format("putv %s %s %s%s", mObject.toString(), mSymbol.toString(), mAssignOp ? "" : "dup ", mValue.toString());
    }

    @Override
    public Object clone()
    {
        return new ObjectMemberAssignment(mObject, mSymbol, mValue, mAssignOp);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat)
    {
        RegisterValue object = replaceThis.equals(mObject) ? withThat : mObject;
        PrimitiveValue symbol = replaceThis.equals(mSymbol) ? withThat : mSymbol;
        PrimitiveValue value = replaceThis.equals(mValue) ? withThat : mValue;
        
        return new ObjectMemberAssignment(object, symbol, value, mAssignOp);
    }

    @Override
    public ObjectMemberAssignment cloneWithDependencyReplacement(Map<RegisterValue,RegisterValue> dependencyMap)
    {
        RegisterValue object = mObject;
        PrimitiveValue symbol = mSymbol;
        PrimitiveValue value = mValue;

        if(dependencyMap.containsKey(object)) {
            object = dependencyMap.get(object);
        }

        if(dependencyMap.containsKey(symbol)) {
            symbol = dependencyMap.get(symbol);
        }

        if(dependencyMap.containsKey(value)) {
            value = dependencyMap.get(value);
        }

        return new ObjectMemberAssignment(object, symbol, value, mAssignOp);
    }


    private final RegisterValue mObject;
    private final PrimitiveValue mSymbol;
    private final PrimitiveValue mValue;
    private boolean mAssignOp;
}
