/*
 * Types a single enum member. It pairs the EnumType the member belongs to with the type of its
 * underlying value and, optionally, the constant value itself. The id comes from the enum and the
 * properties come from the value type. A match against either the enum or the value type counts,
 * so a member can stand in for its raw value.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;

import java.util.Properties;

public class EnumValueType implements Type {
	public static final String LABEL_ENUM = "Enum";
	
	private final EnumType mEnumType;
	private final Type mValueType;
	private final PrimitiveValue mValue;
	
	public EnumValueType(EnumType enumType, Type valueType) {
		this(enumType, valueType, null);
	}

	public EnumValueType(EnumType enumType, Type valueType, PrimitiveValue value) {
		mEnumType = enumType;
		mValueType = valueType;
		mValue = value;
	}

	public EnumType getEnumType() {
		return mEnumType;
	}

	public Type getValueType() {
		return mValueType;
	}
	
	public PrimitiveValue getValue() {
		return mValue;
	}
	
	@Override
	public QuantumResult instanceOf(Namespace namespace, Type x) {
		return instanceOf(namespace, x, false);
	}
	
	@Override
	public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
		// The enum is tried first, without passing makeCollectionsEqual. Only when that is not YES
		// is the value type asked, and its answer replaces the enum's: an enum MAYBE followed by a
		// value NO gives NO.
		QuantumResult result = mEnumType.instanceOf(namespace, x);
		if (result != QuantumResult.YES) {
			result = mValueType.instanceOf(namespace, x, makeCollectionsEqual);
		}
		return result;
	}

	@Override
	public NamespaceId getId() {
		return mEnumType.getId();
	}

	@Override
	public void setId(NamespaceId id) {
		// the id always comes from the enum type
	}

	@Override
	public Properties getProperties() {
		return mValueType.getProperties();
	}
	
	@Override
	public String toString() {
		// Only the enum id is printed, as Enum<id>. The value type and the constant value are left
		// out.
		return String.format("%s<%s>", LABEL_ENUM, mEnumType.getId().toString());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof EnumValueType) {
			EnumValueType that = (EnumValueType)obj;
			// The constant value is not compared, so two members of the same enum with equal value
			// types are equal.
			return mEnumType.equals(that.mEnumType) && mValueType.equals(that.mValueType);
		}
		
		return false;
	}
}
