/*
 * Placeholder type for a variable that has not yet been assigned. It never satisfies instanceOf,
 * reports an UNKNOWN id, refuses id assignment and property lookups with a CompilerException, and
 * treats every instance as equal to every other.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.Properties;

/**
 * Stand in type for variable while it is uninitialized.
 */
public class UninitializedType implements Type {
    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x) {
        return instanceOf(namespace, x, false);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
        return instanceOf(namespace, x, makeCollectionsEqual, null);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual,
            PolyType parent) {
        // Always NO, even against Any or another UninitializedType, so a variable in this state
        // never type-checks as any type.
        return QuantumResult.NO;
    }

    @Override
    public NamespaceId getId() {
        return NamespaceId.UNKNOWN;
    }

    @Override
    public void setId(NamespaceId id) {
        // Throws a CompilerException, so callers must not rename this type.
        throw new CompilerException("An id cannot be assigned to an Uninitialized type");
    }

    @Override
    public Properties getProperties() {
        throw new CompilerException("Cannot request properties on Uninitialized");
    }

    @Override
    public String toString() {
        return "Uninitialized";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UninitializedType;
    }

    @Override
    public int hashCode() {
        // One constant hash for the class keeps hashing consistent with equals, which treats all
        // instances as equal.
        return UninitializedType.class.hashCode();
    }
}
