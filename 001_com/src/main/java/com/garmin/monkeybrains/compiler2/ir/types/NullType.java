/*
 * Represents the Null type: it is an instance only of itself (YES), of Any (MAYBE) and, through
 * checkPolyType, of unions. It has no id or properties, and every NullType equals every other with
 * the same hash.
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
		
		// The checks below apply to whatever TypeUtils.getEnumType returns for x, not to x itself.
		x = TypeUtils.getEnumType(x);
		
		if (x instanceof Any) {
			return QuantumResult.MAYBE;
		} else if (x instanceof NullType) {
			return QuantumResult.YES;
		} else if (x instanceof PolyType) {
			return ((PolyType)x).checkPolyType(namespace, this, makeCollectionsEqual);
		}
		return QuantumResult.NO;
	}

	@Override
	public NamespaceId getId() {
		return NamespaceId.UNKNOWN;
	}

	@Override
	public void setId(NamespaceId id) {
		// Callers must not give a NullType an id; doing so fails with a CompilerException.
		throw new CompilerException("An id cannot be assigned to a Null type");
	}

	@Override
	public Properties getProperties() {
		// Unlike the other types, no Properties object exists here, so any caller reading
		// properties gets a CompilerException.
		throw new CompilerException("Properties cannot be assigned to a Null type");
	}

	@Override
	public String toString() {
		return LABEL_NULL;
	}
	
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof NullType);
	}

	@Override
	public int hashCode() {
		return LABEL_NULL.hashCode();
	}
}
