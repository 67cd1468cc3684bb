/*
 * Parses an object description reply into a class-definition value and an ordered map from member
 * symbol to member value. The text before the first comma is the class definition in hex. The rest
 * is a colon-separated list of members, each written as "symbol type value" in hex.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.models;

import com.garmin.connectiq.common.communication.channels.app.debug.DebugProtocolException;

import java.util.LinkedHashMap;
import java.util.Map;

public class MonkeyCObjectDetails
{
    private final MonkeyCValue mClassDef;
    private final Map<MonkeyCValue, MonkeyCValue> mSymbols;

    public MonkeyCObjectDetails(String protocolString) throws DebugProtocolException
    {
        mSymbols = new LinkedHashMap<>();

        String classDefValue = protocolString;
        String[] symbolEntries;
        // Without a comma, the whole string is the class definition and the map stays empty; the
        // LinkedHashMap keeps members in reply order.
        if(protocolString.contains(","))
        {
            classDefValue = protocolString.substring(0, protocolString.indexOf(","));
            symbolEntries =  protocolString.substring(classDefValue.length() + 1).split(":");
            for(String symbolEntry : symbolEntries)
            {
                // Empty pieces, such as the one a trailing colon leaves, are skipped.
                if(!symbolEntry.isEmpty())
                {
                    String[] entry = symbolEntry.split(" ");
                    MonkeyCValue symbol = new MonkeyCValue((byte)MonkeyCValue.Type.SYMBOL.ordinal(), entry[0]);
                    MonkeyCValue monkeyValue = new MonkeyCValue(entry[1], entry[2]);
                    mSymbols.put(symbol, monkeyValue);
                }
            }
        }
        mClassDef = new MonkeyCValue(MonkeyCValue.Type.CLASSDEF.toByte(), classDefValue);
    }

    public MonkeyCValue getClassDef()
    {
        return mClassDef;
    }

    public Map<MonkeyCValue, MonkeyCValue> getSymbols()
    {
        return mSymbols;
    }
}
