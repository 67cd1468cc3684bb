/*
 * Common contract for compiler types: a three-valued instance test, an identifying namespace id
 * and a property bag.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.Properties;

public interface Type {
    public QuantumResult instanceOf(Namespace namespace, Type x);
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual);
    public NamespaceId getId();
    public void setId(NamespaceId id);
    public Properties getProperties();

    /**
     * MAYBE is the answer when the static types cannot decide the test either way.
     */
    enum QuantumResult {
        NO,
        YES,
        MAYBE
    };
}
