/*
 * Represents a named enum type identified only by its NamespaceId, together with the merged type
 * of its members' values. instanceOf unwraps enum values and variable definitions to reach a
 * comparable type, then matches by id, with Any giving MAYBE and PolyType deciding through its own
 * check.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;

import java.util.Properties;

public class EnumType implements Type
{
    /**
     * Starts null and is set only through setId; getId, equals and toString need it set first.
     */
    private NamespaceId mId;
    private final Properties mProps  = new Properties();
    private Type mValueType;

    public EnumType() {
        mValueType = null;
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
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual, PolyType parent) {
        // An enum value is checked as its enum, so a value of enum E matches E.
        if (x instanceof EnumValueType) {
            x = ((EnumValueType) x).getEnumType();
        }

        if (x instanceof EnumType || x instanceof ObjectInstance) {
            // Ids alone decide the match, so an ObjectInstance carrying the enum's id also gives
            // YES.
            if (x.getId().equals(mId)) {
                return QuantumResult.YES;
            } else {
                return QuantumResult.NO;
            }
        } else if (x instanceof Variabledef) {
            Variabledef xVar = (Variabledef) x;
            // A named enum variable is checked through its enum type; otherwise its declared type
            // is used, and a variable with no type falls through to NO.
            if (xVar.isNamedEnum())
            {
                return instanceOf(namespace, xVar.getEnumType(), makeCollectionsEqual, parent);
            } else {
                Type thatType = xVar.getType();
                if (thatType != null) {
                    return instanceOf(namespace, thatType, makeCollectionsEqual, parent);
                }
            }
        } else if (x instanceof PolyType) {
            return ((PolyType) x).checkPolyType(namespace, this, makeCollectionsEqual);
        } else if (x instanceof Any) {
            return QuantumResult.MAYBE;
        }

        return QuantumResult.NO;
    }

    @Override
    public NamespaceId getId()
    {
        return mId;
    }

    @Override
    public void setId(NamespaceId id)
    {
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
            EnumType that = (EnumType) obj;
            return getId().equals(that.getId());
        }
        return false;
    }

    /**
     * A fresh Any is returned while no value type has been recorded.
     */
    public Type getValueType() {
        if (mValueType == null) {
            return new Any();
        }
        return mValueType;
    }

    public void setValueType(Type type) {
        mValueType = type;
    }

    /**
     * Each call widens the value type with TypeUtils.mergeTypes, whereas setValueType replaces it.
     */
    public void addValueType(Type type) {
        if (mValueType != null) {
            mValueType = TypeUtils.mergeTypes(mValueType, type);
        } else {
            mValueType = type;
        }
    }

}
