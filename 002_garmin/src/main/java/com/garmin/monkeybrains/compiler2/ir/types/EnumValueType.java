/*
 * Represents the type of a single enum member: the enum it belongs to, the type of its value and,
 * optionally, its constant value. It identifies as its enum and passes type checks either as the
 * enum or as its underlying value type.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;

import java.util.Properties;

public class EnumValueType implements Type
{
    private final EnumType mEnumType;
    private final Type mValueType;
    private final PrimitiveValue mValue;

    public static final String LABEL_ENUM = "Enum";

    public EnumValueType(EnumType enumType, Type valueType)
    {
        this(enumType, valueType, null);
    }

    public EnumValueType(EnumType enumType, Type valueType, PrimitiveValue value)
    {
        mEnumType = enumType;
        mValueType = valueType;
        mValue = value;
    }

    public EnumType getEnumType()
    {
        return mEnumType;
    }

    public Type getValueType()
    {
        return mValueType;
    }

    public PrimitiveValue getValue()
    {
        return mValue;
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x)
    {
        return instanceOf(namespace, x, false);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual)
    {
        return instanceOf(namespace, x, makeCollectionsEqual, null);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual, PolyType parent)
    {
        // The enum is tried first through the two-argument form, so makeCollectionsEqual and
        // parent reach only the fallback; any result other than YES, even MAYBE, is replaced by
        // the value type's answer.
        QuantumResult result = mEnumType.instanceOf(namespace, x);
        if (result != QuantumResult.YES)
        {
            result = mValueType.instanceOf(namespace, x, makeCollectionsEqual, parent);
        }
        return result;
    }

    @Override
    public NamespaceId getId()
    {
        // The id always comes from the enum, which is why setId below has no effect.
        return mEnumType.getId();
    }

    @Override
    public void setId(NamespaceId id)
    {
        // ignore setId
    }

    @Override
    public Properties getProperties()
    {
        // Properties are those of the value type, so changes made through this type land on that
        // shared object.
        return mValueType.getProperties();
    }

    @Override
    public String toString()
    {
        // An enum with id E prints as Enum<E>.
        return String.format("%s<%s>", LABEL_ENUM, mEnumType.getId().toString());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof EnumValueType)
        {
            EnumValueType that = (EnumValueType) obj;
            // The constant value plays no part in equality.
            return mEnumType.equals(that.mEnumType) && mValueType.equals(that.mValueType);
        }
        return false;
    }

}
