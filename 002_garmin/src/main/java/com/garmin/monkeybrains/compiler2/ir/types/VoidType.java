/*
 * Type for a variable that holds no data. It matches only another VoidType under instanceOf and
 * equals, reports an UNKNOWN id, and throws a CompilerException when an id or its properties are
 * requested.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.Properties;

/**
 * Marks a variable as void. Void represents the absence of data.
 *
 */
public class VoidType implements Type {
    public static final String LABEL_VOID = "Void"; 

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
        // YES only against another VoidType; Any, unions and every other type give NO.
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
        // The id is fixed at UNKNOWN and cannot be replaced, so any attempt to set one throws.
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
        // Any two VoidType instances are equal, since the type carries no state.
        return obj instanceof VoidType;
    }
}
