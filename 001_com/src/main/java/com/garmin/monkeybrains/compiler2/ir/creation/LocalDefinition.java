/*
 * Marks the definition of a local or an argument in the IR, keeping the start and end labels taken
 * from a LocalScopeInfo at construction along with a flag for arguments. The symbol name and stack
 * id are filled in later by setLocalInfo; until then the symbol is null and the id is 0. The node
 * prints as "local" and has no register operands, so the replacement clone ignores its parameters.
 */
package com.garmin.monkeybrains.compiler2.ir.creation;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.meta.LocalScopeInfo;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

public class LocalDefinition extends BaseNode implements Replaceable
{
    public LocalDefinition(LocalScopeInfo localScope, boolean isArg)
    {
        mStartLabel = localScope.getStartLabel();
        mEndLabel = localScope.getEndLabel();
        mIsArg = isArg;
    }

    public void setLocalInfo(String symbol, int id) {
        mSymbol = symbol;
        mStackId = id;
    }

    public String getStartLabel()
    {
        return mStartLabel;
    }

    public String getEndLabel()
    {
        return mEndLabel;
    }

    public String getSymbol()
    {
        return mSymbol;
    }

    /**
     * Boxes the int field, so it returns 0 rather than null when setLocalInfo has not been called.
     */
    public Integer getStackId(){
        return mStackId;
    }

    public boolean isArg()
    {
        return mIsArg;
    }

    public String toString()
    {
        return "local";
    }

    @Override
    public Object clone()
    {
        return new LocalDefinition(new LocalScopeInfo(mStartLabel, mEndLabel), mIsArg);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat)
    {
        return new LocalDefinition(new LocalScopeInfo(mStartLabel, mEndLabel), mIsArg);
    }

    private final String mStartLabel;
    private final String mEndLabel;
    private final boolean mIsArg;
    private String mSymbol;
    private int mStackId;
}
