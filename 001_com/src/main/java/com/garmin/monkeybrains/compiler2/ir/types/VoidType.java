/*
 * Stands for the absence of a value. It is an instance only of another VoidType, reports the
 * UNKNOWN id, and throws CompilerException on setId or getProperties.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.Properties;

public class VoidType implements Type {

    /**
     * Text returned by toString.
     */
    public static final String LABEL_VOID = "Void";

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x) {
        return instanceOf(namespace, x, false);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
        // Any, PolyType and all other types give NO.
        if (x instanceof VoidType) {
            return QuantumResult.YES;
        }
        return QuantumResult.NO;
    }

    @Override
    public NamespaceId getId() {
        return NamespaceId.UNKNOWN;
    }

    @Override
    public void setId(NamespaceId id) {
        throw new CompilerException("An id cannot be assigned to a Void type");
    }

    @Override
    public Properties getProperties() {
        throw new CompilerException("Properties cannot be assigned to a Void type");
    }

    @Override
    public String toString() {
        return LABEL_VOID;
    }

    @Override
    public boolean equals(Object obj) {
        // All instances compare equal.
        return obj instanceof VoidType;
    }
}
