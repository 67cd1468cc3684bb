/*
 * Type for a weak reference that keeps both its own id and the type of the object it refers to.
 * Equality, the instanceOf checks and the string form each combine the id with the referenced
 * type. In each of these the referenced type's own result decides the outcome once the ids agree,
 * and Cycleable referenced types are handed the PolyType parent.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.Properties;

/**
 * Type for weak references.
 */
public class WeakReferenceType implements Cycleable, Type {
    /**
     * Supplied by the constructor and compared in equals and instanceOf, so two weak references to
     * the same type with different ids are not equal.
     */
    private NamespaceId mId;
    private final Type mRefType;
    /**
     * Owned by this instance and returned directly by getProperties.
     */
    private final Properties mProps;
    
    public WeakReferenceType(NamespaceId id, Type refType) {
        mId = id;
        mRefType = refType;
        mProps = new Properties();
    }

    public Type getReferencedObjectType() {
        return mRefType;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WeakReferenceType) {
            WeakReferenceType that = (WeakReferenceType) obj;
            // Equal only when both the id and the referenced type are equal.
            return  mId.equals(that.getId()) &&
                    mRefType.equals(that.getReferencedObjectType());
        }
        return false;
    }

    @Override
    public boolean equalsFromPolyType(Type type, PolyType parent) {
        if (type instanceof WeakReferenceType) {
            WeakReferenceType that = (WeakReferenceType) type;
            if (mId.equals(that.getId())) {
                Type refType = mRefType;
                // A Cycleable referenced type is compared through equalsFromPolyType with parent;
                // any other type falls back to plain equals.
                if (refType instanceof Cycleable) {
                    if (!((Cycleable)refType).equalsFromPolyType(that.getReferencedObjectType(), 
                            parent)) {
                         return false;
                    }
                } else if (!refType.equals(that.getReferencedObjectType())) {
                     return false; 
                }
                return true;
             }
        }
        return false;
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
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual,
            PolyType parent) {
        // Another weak reference with the same id gives the referenced types' result, passing the
        // flags and parent along; a different id gives NO.
        if (x instanceof WeakReferenceType) {
            if (x.getId().equals(mId)) {
                return mRefType.instanceOf(namespace, 
                                           ((WeakReferenceType)x).getReferencedObjectType(), 
                                           makeCollectionsEqual,
                                           parent);
            }
            return QuantumResult.NO;
        } else if (x instanceof Any || x.getId().equals(NamespaceId.WEAKREFERENCE)) {
            return QuantumResult.MAYBE;
        } else if (x instanceof PolyType) {
            // A union decides the match itself, checking this type against its members.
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
        // Formats as id<referenced type>, using each part's toString.
        return String.format("%s<%s>", mId.toString(), mRefType.toString());
    }

    @Override
    public String toStringFromPolyType(PolyType parent) {
        String typeString;
        // A Cycleable referenced type is rendered with parent; any other type uses its plain
        // toString.
        if (mRefType instanceof Cycleable) {
            typeString = ((Cycleable) mRefType).toStringFromPolyType(parent);
        } else {
            typeString = mRefType.toString();
        }
        return String.format("%s<%s>", mId.toString(), typeString);
    }

    @Override
    public Properties getProperties() {
        return mProps;
    }
}
