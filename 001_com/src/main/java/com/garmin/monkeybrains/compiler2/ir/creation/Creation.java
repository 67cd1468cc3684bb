/*
 * Represents an IR node that creates one of four creation kinds (NEWA, NEWBA, NEWD, NEWC) from a
 * primary value, an optional argument list and initial type information. The constructor passes
 * the primary value and each register argument to addDependency. After construction,
 * setContainerValue can attach a container value, which changes how the node prints. SymbolInfo
 * entries can be appended in order to a deque that callers read back. The replacement clones
 * rebuild the node through the full constructor so that the dependencies match the new operands.
 */
package com.garmin.monkeybrains.compiler2.ir.creation;

import com.garmin.connectiq.common.monkeyc.AssemblerOpcode;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.SymbolInfoTypes;
import com.garmin.monkeybrains.compiler2.ir.meta.SymbolInfo;
import com.garmin.monkeybrains.compiler2.ir.types.Any;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Creation extends BaseNode implements Replaceable, SymbolInfoTypes
{
    /**
     * Each kind pairs the mnemonic used when the node prints with a container value and its
     * assembler opcode. NEWC has an empty mnemonic, so it never prints in container form.
     */
    public enum CreationType
    {
        NEWA("apush", AssemblerOpcode.NEWA),
        NEWBA("bapush", AssemblerOpcode.NEWBA),
        NEWD("hpush", AssemblerOpcode.NEWD),
        NEWC("", AssemblerOpcode.NEWC);

        private CreationType(String containerOp, AssemblerOpcode assemblerOp)
        {
            mContainerOp = containerOp;
            mAssemblerOp = assemblerOp;
        }

        public String getContainerOp()
        {
            return mContainerOp;
        }

        public AssemblerOpcode getAssemblerOp()
        {
            return mAssemblerOp;
        }

        private final String mContainerOp;
        private final AssemblerOpcode mAssemblerOp;
    }

    public Creation(CreationType type, PrimitiveValue value)
    {
        // The short form uses an Any initial type, no type prefix and an empty argument list, so
        // only the primary value can become a dependency.
        this(type, value, new Any(), null, new ArrayList<PrimitiveValue>());
    }
    
    public Creation(CreationType type, PrimitiveValue value, Type initialType, Type initialTypePrefix, List<PrimitiveValue> arguments)
    {
        mCreationType = type;
        mValue = value;
        if (mValue instanceof RegisterValue)
        {
            addDependency((RegisterValue)mValue);
        }
        
        mInitialType = initialType;
        mInitialTypePrefix = initialTypePrefix;
        mArguments = arguments;
        
        // Arguments that are not registers are skipped, so constant arguments never appear among
        // the dependencies.
        for (PrimitiveValue v : mArguments)
        {
            if (v instanceof RegisterValue)
                addDependency((RegisterValue)v);
        }
        
        mContainerValue = null;
        // Starts empty and is filled only through addSymbolInfo, which appends at the tail.
        mSymbolInfo = new LinkedList<>();
    }
    
    public CreationType getCreationType()
    {
        return mCreationType;
    }

    public PrimitiveValue getArgument()
    {
        return mValue;
    }

    public Type getInitialType()
    {
        return mInitialType;
    }

    public Type getInitialTypePrefix()
    {
        return mInitialTypePrefix;
    }

    public List<PrimitiveValue> getArguments()
    {
        return mArguments;
    }

    public void setContainerValue(PrimitiveValue value)
    {
        mContainerValue = value;
    }

    public PrimitiveValue getContainerValue()
    {
        return mContainerValue;
    }

    public void addSymbolInfo(SymbolInfo info)
    {
        mSymbolInfo.add(info);
    }

    public Deque<SymbolInfo> getSymbolInfo()
    {
        return mSymbolInfo;
    }

    public String toString()
    {
        // Container form is used only when a container value is set and the kind has a non-empty
        // mnemonic; e.g. NEWA with container r7 prints "apush r7", while NEWC with the same
        // container falls back to "newc <value>".
        if (mContainerValue != null)
        {
            String containerOp = mCreationType.getContainerOp();
            if (!containerOp.isEmpty())
            {
                return containerOp + " " + mContainerValue.toString();
            }
        }

        return mCreationType.toString().toLowerCase() + " " + mValue.toString();
    }

    @Override
    public Object clone()
    {
        Creation c = new Creation(mCreationType, mValue);
        c.setContainerValue(mContainerValue);
        return c;
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat)
    {
        PrimitiveValue value = replaceThis.equals(mValue) ? withThat : mValue;
        // The container value is not a constructor parameter, so it is swapped here and attached
        // after construction with setContainerValue.
        PrimitiveValue containerValue = replaceThis.equals(mContainerValue) ? withThat : mContainerValue;
        List<PrimitiveValue> args = new ArrayList<>();
        for (PrimitiveValue arg : mArguments)
            args.add(replaceThis.equals(arg) ? withThat : arg);

        Creation c = new Creation(mCreationType, value, mInitialType, mInitialTypePrefix, args);
        c.setContainerValue(containerValue);
        return c;
    }

    public Creation cloneWithDependencyReplacement(Map<RegisterValue,RegisterValue> depMap)
    {
        PrimitiveValue value = mValue;
        List<PrimitiveValue> args = new ArrayList<>();

        // Only register operands are looked up in the map; other primitives are copied across
        // unchanged.
        if (mValue instanceof RegisterValue)
        {
            if (depMap.containsKey(value))
                value = depMap.get(value);
        }

        for (PrimitiveValue arg : mArguments)
        {
            if (arg instanceof RegisterValue)
            {
                if (depMap.containsKey(arg))
                    args.add(depMap.get(arg));
                else
                    args.add(arg);
            }
            else
            {
                args.add(arg);
            }
        }

        return new Creation(mCreationType, value, mInitialType, mInitialTypePrefix, args);

    }

    private final CreationType mCreationType;
    private final PrimitiveValue mValue;

    private final Type mInitialType;
    private final Type mInitialTypePrefix;
    private final List<PrimitiveValue> mArguments;

    private final Deque<SymbolInfo> mSymbolInfo;
    private PrimitiveValue mContainerValue;
}
