/*
 * A value whose type is known only by a NamespaceId. Type questions are answered by looking that
 * id up in the Namespace handed to instanceOf on each call. If the id resolves to a Classdef, the
 * check goes to it; anything else makes the instance answer as the null type. Equality and hashing
 * depend only on the id, which setId can change, so the id should not change while the object sits
 * in a hash-based collection. Properties are a per-instance bag that starts empty.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.Objects;
import java.util.Properties;

public class ObjectInstance implements Type {

    private NamespaceId mId;
    private final Properties mProps;

    public ObjectInstance(NamespaceId id) {
        mId = id;
        mProps = new Properties();
    }

    @Override
    public boolean equals(Object obj) {
        // Two ObjectInstances compare by id alone, and two null ids count as equal.
        if (obj instanceof ObjectInstance) {
            return Objects.equals(mId, ((ObjectInstance)obj).getId());
        } else if (obj instanceof Type) {
            Type that = (Type)obj;
            NamespaceId thatId = that.getId();
            if (mId != null && thatId != null) {
                return mId.equals(thatId);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mId);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x) {
        return instanceOf(namespace, x, false);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
        return instanceOf(namespace, x, makeCollectionsEqual, null);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual, PolyType parent) {
        Classdef myclassdef = null;
        // The lookup happens on every call, so the answer follows the namespace's current
        // contents.
        Type classdefType = namespace.find(mId);
        if (classdefType instanceof Classdef) {
            myclassdef = (Classdef)classdefType;
        } else {
            // If find returns null or a type that is not a Classdef, the instance is checked as
            // Null, with the same flag and parent passed on.
            NullType nullType = new NullType();
            return nullType.instanceOf(namespace, x, makeCollectionsEqual, parent);
        }
        return myclassdef.instanceOf(namespace, x, makeCollectionsEqual, parent);
    }

    @Override
    public NamespaceId getId() {
        return mId;
    }

    @Override
    public void setId(NamespaceId id) {
        mId = id;
    }

    @Override
    public String toString() {
        return String.valueOf(mId);
    }

    @Override
    public Properties getProperties() {
        return mProps;
    }
}
