/*
 * Binds an IR operation node to the register that receives its result, and prints as "<result> =
 * <operation>". It registers no dependencies of its own: getDependencies forwards to the wrapped
 * operation, so only the registers the operation reads are counted, and the result register is
 * not.
 */
package com.garmin.monkeybrains.compiler2.ir.assignment;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.List;

public class RegisterAssignment extends BaseNode implements Replaceable
{
    public RegisterAssignment(RegisterValue result, BaseNode operation)
    {
        mResult = result;
        mOperation = operation;
    }

    public RegisterValue getResult()
    {
        return mResult;
    }

    public BaseNode getOperation()
    {
        return mOperation;
    }

    public List<RegisterValue> getDependencies()
    {
        return mOperation.getDependencies();
    }

    public String toString()
    {
        return mResult.toString() + " = " + mOperation.toString();
    }

    @Override
    public Object clone()
    {
        return new RegisterAssignment(mResult, mOperation);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat)
    {
        // Replacement reaches inside the operation only when that operation is Replaceable.
        // mResult is never replaced, and an operation that is not Replaceable is shared unchanged
        // with the new node.
        if (mOperation instanceof Replaceable)
        {
            Replaceable operation = ((Replaceable)mOperation).cloneWithReplacement(replaceThis, withThat);
            return new RegisterAssignment(mResult, (BaseNode)operation);
        }

        return new RegisterAssignment(mResult, mOperation);
    }

    public boolean equals(Object obj)
    {
        if(obj instanceof RegisterAssignment) {
            RegisterAssignment that = (RegisterAssignment) obj;
            // Two assignments are equal when both their operations and their result registers
            // compare equal.
            return (mOperation.equals(that.mOperation) && mResult.equals(that.mResult));
        }

        return false;

    }

    protected final RegisterValue mResult;
    private final BaseNode mOperation;
}
