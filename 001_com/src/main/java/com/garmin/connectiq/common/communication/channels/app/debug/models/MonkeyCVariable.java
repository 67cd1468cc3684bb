/*
 * Pairs a variable name with its MonkeyCValue; equality and hashing use both name and value, so
 * two variables match only when both agree.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.models;

public class MonkeyCVariable
{
    private final String mName;
    private final MonkeyCValue mValue;

    public MonkeyCVariable(String name, MonkeyCValue value)
    {
        mName = name;
        mValue = value;
    }

    public String getName()
    {
        return mName;
    }

    public MonkeyCValue getValue()
    {
        return mValue;
    }

    public MonkeyCValue.Type getType()
    {
        // A variable built without a value reports a null type instead of throwing.
        if(mValue != null && mValue.getType() != null)
        {
            return mValue.getType();
        }
        return null;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof MonkeyCVariable))
        {
            return false;
        }
        final MonkeyCVariable otherVar = (MonkeyCVariable) obj;

        return mName.equals(otherVar.getName()) && mValue.equals(otherVar.getValue());
    }

    @Override
    public int hashCode()
    {
        // The hash mixes name and value with the same 3/53 scheme as MonkeyCValue; a null name
        // adds 0.
        int hash = 3;
        hash = 53 * hash + (mName != null ? mName.hashCode() : 0);
        hash = 53 * hash + (mValue.hashCode());
        return hash;
    }
}
