/*
 * Contract shared by cast-expression nodes: narrow a candidate type set, and list the types named.
 */
package com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.types.Type;

import java.util.Set;

public interface TypeCastExpression {
    Set<Type> process(Set<Type> type, Namespace namespace);
    Set<Type> extractTypes();
}
