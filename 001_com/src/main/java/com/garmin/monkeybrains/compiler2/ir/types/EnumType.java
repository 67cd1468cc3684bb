/*
 * Represents a named enum for the type checker, identified only by its id. The type of its member
 * values is built up through setValueType or addValueType. instanceOf first unwraps enum values
 * and variable definitions to reach an enum or plain type, and then matches by id. Any gives
 * MAYBE, and PolyType decides for itself.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;

import java.util.Properties;

public class EnumType implements Type {
	private final Properties mProps = new Properties();
	
	private NamespaceId mId;
	
	/**
	 * Null until a value type is set or added. getValueType reports Any meanwhile.
	 */
	private Type mValueType;
	
	@Override
	public QuantumResult instanceOf(Namespace namespace, Type x) {
		return instanceOf(namespace, x, false);
	}
	
	@Override
	public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
		// An enum member is compared through the enum it belongs to, so any member of this enum
		// gives YES.
		if (x instanceof EnumValueType) {
			x = ((EnumValueType)x).getEnumType();
		}
		
		if (x instanceof EnumType || x instanceof ObjectInstance) {
			// Only ids decide, so an ObjectInstance whose id equals this enum's id also counts as
			// this enum.
			if (x.getId().equals(mId)) {
				return QuantumResult.YES;
			} else {
				return QuantumResult.NO;
			}
		} if (x instanceof Variabledef) {
			Variabledef xVar = (Variabledef)x;
			// A named enum variable is checked through its enum type, and any other variable
			// through its declared type. A variable with no type falls through to NO.
			if (xVar.isNamedEnum()) {
				return instanceOf(namespace, xVar.getEnumType(), makeCollectionsEqual);
			} else {
				Type thatType = xVar.getType();
				if (thatType != null) {
					return instanceOf(namespace, thatType, makeCollectionsEqual);
				}
			}
		} else if (x instanceof PolyType) {
	    	return ((PolyType)x).checkPolyType(namespace, this, makeCollectionsEqual);
		} else if (x instanceof Any) {
			return QuantumResult.MAYBE;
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
	public Properties getProperties() {
		return mProps;
	}

	@Override
	public String toString() {
		return mId.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof EnumType) {
			EnumType that = (EnumType)obj;
			return this.getId().equals(that.getId());
		}
		return false;
	}

	public Type getValueType() {
		if (mValueType == null) {
			return new Any();
		} else {
			return mValueType;
		}
	}

	public void setValueType(Type type) {
		mValueType = type;
	}

	/**
	 * Each added type is merged into the current one with TypeUtils.mergeTypes, so members holding
	 * different types widen the value type. The first call just stores the type.
	 */
	public void addValueType(Type type) {
		if (mValueType != null) {
			mValueType = TypeUtils.mergeTypes(mValueType, type);
		} else {
			mValueType = type;
		}
	}
}
