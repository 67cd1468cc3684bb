/*
 * Type that accepts everything: every instanceOf overload ends in a method that returns YES
 * whatever the argument is. Each instance carries a reachability flag for control-flow processing.
 * The flag is ignored by equals, which treats any two Any instances as equal. The id is fixed to
 * ANY and setId has no effect. Asking for properties throws.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.typechecker.ControlFlowProcessor;

import java.util.Properties;

/**
 * Any is a special type that can apply to all types.
 *
 */
public class Any implements Type
{
    private final ControlFlowProcessor.ReachableType mReachableType;

    public Any()
    {
        // The default instance is marked reachable.
        this(ControlFlowProcessor.ReachableType.REACHABLE);
    }

    public Any(ControlFlowProcessor.ReachableType reachableType)
    {
        mReachableType = reachableType;
    }

    public boolean isReachable()
    {
        // True only for REACHABLE; any other ReachableType value counts as unreachable.
        return mReachableType == ControlFlowProcessor.ReachableType.REACHABLE;
    }

    /**
     * Any is a special type and always returns YES.
     */
    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x)
    {
        return instanceOf(namespace, x, false);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual)
    {
        return instanceOf(namespace, x, makeCollectionsEqual, null);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual, PolyType parent)
    {
        // Every overload lands here, so neither the namespace, the collection flag nor the parent
        // affects the answer.
        return QuantumResult.YES;
    }

    @Override
    public NamespaceId getId()
    {
        return NamespaceId.ANY;
    }

    @Override
    public void setId(NamespaceId id)
    {
        /* do nothing */
    }

    @Override
    public String toString()
    {
        return "Any";
    }

    @Override
    public Properties getProperties()
    {
        // Any has no property table, so callers must not ask it for one.
        throw new CompilerException("Properties are invalid for the Any type");
    }

    @Override
    public boolean equals(Object obj)
    {
        // Reachability is not compared, so a reachable and an unreachable Any are equal.
        return obj instanceof Any;
    }
}
