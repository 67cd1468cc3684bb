/*
 * Marks a value that has no type yet. It matches no type, reports the UNKNOWN id, and throws
 * CompilerException if an id is assigned or properties are requested.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.Properties;

public class UninitializedType implements Type {

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x) {
        return instanceOf(namespace, x, false);
    }

    /**
     * Returns NO against every type, including another UninitializedType and Any.
     */
    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
        return QuantumResult.NO;
    }

    @Override
    public NamespaceId getId() {
        return NamespaceId.UNKNOWN;
    }

    @Override
    public void setId(NamespaceId id) {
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

    /**
     * All instances are equal, and hashCode agrees by hashing the class object.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof UninitializedType;
    }

    @Override
    public int hashCode() {
        return UninitializedType.class.hashCode();
    }
}
