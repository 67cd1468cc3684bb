/*
 * Types a weak reference by its own id and the type of the object it refers to. instanceOf
 * requires matching ids and then defers to the referenced types, and toString prints both as
 * id<refType>.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.Properties;

public class WeakReferenceType implements Type {

    private NamespaceId mId;
    /**
     * Fixed at construction; setId can change mId but not this.
     */
    private final Type mRefType;
    private final Properties mProps;

    public WeakReferenceType(NamespaceId id, Type refType) {
        mId = id;
        mRefType = refType;
        mProps = new Properties();
    }

    public Type getReferencedObjectType() {
        return mRefType;
    }

    /**
     * Equal only when both the id and the referenced type are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WeakReferenceType) {
            WeakReferenceType that = (WeakReferenceType) obj;
            return mId.equals(that.getId())
                    && mRefType.equals(that.getReferencedObjectType());
        }
        return false;
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x) {
        return instanceOf(namespace, x, false);
    }

    /**
     * For another weak reference with the same id, the answer is the referenced type's own test
     * against the other's referenced type. A differing id falls through to NO. Any, or any type
     * whose id is WEAKREFERENCE, gives MAYBE, and a PolyType decides through checkPolyType.
     */
    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {

        if (x instanceof WeakReferenceType) {
            if (x.getId().equals(mId)) {
                return mRefType.instanceOf(namespace, ((WeakReferenceType) x).getReferencedObjectType(), makeCollectionsEqual);
            }
        } else if (x instanceof Any || x.getId().equals(NamespaceId.WEAKREFERENCE)) {
            return QuantumResult.MAYBE;
        }
        if (x instanceof PolyType) {
            return ((PolyType) x).checkPolyType(namespace, this, makeCollectionsEqual);
        }
        return QuantumResult.NO;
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
        return String.format("%s<%s>", mId.toString(), mRefType.toString());
    }

    @Override
    public Properties getProperties() {
        return mProps;
    }

}
