package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.Properties;

/**
 * This class represents metadata about data in variables.
 */
public interface Type {
    /**
     * This enum represents three potential states for additional type checking.
     */
    public enum QuantumResult {
        /**
         * MAYBE means the check can't be decided statically; callers keep it separate from YES and
         * NO.
         */
        NO, YES, MAYBE;
    }

    /**
     * This method returns the result of comparing two types.
     *
     * @param namespace namespace for finding types.
     * @param x the type to test against
     * @return QuantumResult
     */
    public QuantumResult instanceOf(Namespace namespace, Type x);

    /**
     * The shorter overloads are expected to forward with makeCollectionsEqual false and a null
     * parent, as the implementations here do.
     */
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual);

    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual,
            PolyType parent);

    /**
     * Get the id of a type.
     * @return the id of the type.
     */
    public NamespaceId getId();

    /**
     * Assign an id to a type.
     */
    public void setId(NamespaceId id);

    /**
     * Get properties associated with this type.
     * @return the properties of the type.
     */
    public Properties getProperties();
}
