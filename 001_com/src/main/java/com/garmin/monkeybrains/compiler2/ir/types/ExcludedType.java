/*
 * Types an entity known only by its id, with no element or member types. It matches only an
 * ExcludedType with an equal id. Any gives MAYBE, and PolyType decides for itself.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.Properties;

public class ExcludedType implements Type {
	private NamespaceId mId;
	
	public ExcludedType(NamespaceId id) {
		mId = id;
	}
	
	@Override
	public NamespaceId getId() {
		return mId;
	}
	
	@Override
	public String toString() {
		return mId.toString();
	}

	@Override
	public Properties getProperties() {
		// A new empty set is returned on every call, so properties added to it are not kept.
		return new Properties();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ExcludedType && getId().equals(((ExcludedType)obj).getId());
	}

	@Override
	public QuantumResult instanceOf(Namespace namespace, Type x) {
		return instanceOf(namespace, x, false);
	}
	
    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
        // equals returns false for any argument that is not an ExcludedType, so an ObjectInstance
        // with the same id still falls through to NO.
        if (equals(x)) {
            return QuantumResult.YES;
        } else if (x instanceof Any) {
            return QuantumResult.MAYBE;
        } else if (x instanceof PolyType) {
            return ((PolyType)x).checkPolyType(namespace, this, makeCollectionsEqual);
        }
        
        return QuantumResult.NO;
    }

    @Override
    public void setId(NamespaceId id) {
    	mId = id;
    }
}
