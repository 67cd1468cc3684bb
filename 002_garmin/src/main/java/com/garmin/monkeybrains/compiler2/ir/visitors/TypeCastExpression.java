package com.garmin.monkeybrains.compiler2.ir.visitors;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.types.Type;

import java.util.Set;

/**
 * An implementation narrows or replaces the type set of an expression under a cast. It resolves
 * typedef names through the namespace it is given.
 */
public interface TypeCastExpression
{
    /**
     * Process the expression that is being casted
     * @param types Current set of types
     * @param namespace typedef namespace
     * @return new set of types after processing the expression
     */
    public Set<Type> process(Set<Type> types, Namespace namespace);
}
