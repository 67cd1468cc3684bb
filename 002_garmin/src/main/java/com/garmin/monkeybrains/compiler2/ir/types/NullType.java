/*
 * The null type in the compiler's type system. A null value is an instance only of Null itself,
 * gives MAYBE against Any, and leaves a union to decide through PolyType.checkPolyType. It has no
 * id or properties of its own: setId and getProperties throw CompilerException. Every NullType
 * equals every other and all share one hash, so any instance can stand for another.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.Properties;

public class NullType implements Type {

    public static final String LABEL_NULL = "Null";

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
        // x is first passed through TypeUtils.getEnumType, and the checks below apply to whatever
        // that returns.
        x = TypeUtils.getEnumType(x);
        if (x instanceof Any) {
            // Against Any the answer is MAYBE rather than YES.
            return QuantumResult.MAYBE;
        }

        if (x instanceof NullType) {
            return QuantumResult.YES;
        }

        if (x instanceof PolyType) {
            // For a union, the union tests this null type against each of its flattened members
            // and merges the answers.
            return ((PolyType)x).checkPolyType(namespace, this, makeCollectionsEqual);
        }

        return QuantumResult.NO;
    }

    @Override
    public NamespaceId getId() {
        // UNKNOWN is returned rather than null, so PolyType.isTypedef-style checks against UNKNOWN
        // treat Null as unnamed.
        return NamespaceId.UNKNOWN;
    }

    @Override
    public void setId(NamespaceId id) {
        throw new CompilerException("An id cannot be assigned to a Null type");
    }

    @Override
    public Properties getProperties() {
        throw new CompilerException("Properties cannot be assigned to a Null type");
    }

    @Override
    public String toString() {
        return LABEL_NULL;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NullType;
    }

    @Override
    public int hashCode() {
        return LABEL_NULL.hashCode();
    }

}
