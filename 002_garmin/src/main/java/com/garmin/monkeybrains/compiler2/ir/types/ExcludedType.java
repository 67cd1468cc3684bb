/*
 * Represents an excluded type known only by its NamespaceId, which matches only an excluded type
 * with the same id.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.Properties;

public class ExcludedType implements Type
{
    private NamespaceId mId;

    public ExcludedType(NamespaceId id)
    {
        mId = id;
    }

    @Override
    public NamespaceId getId()
    {
        return mId;
    }

    @Override
    public String toString()
    {
        return mId.toString();
    }

    @Override
    public Properties getProperties()
    {
        // A new empty Properties is built on each call, so properties set on it are not kept.
        return new Properties();
    }

    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof ExcludedType) && getId().equals(((ExcludedType)obj).getId());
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
        // YES only for another ExcludedType with the same id; Any gives MAYBE, a PolyType decides
        // through checkPolyType, and everything else, including null, is NO.
        if (equals(x))
        {
            return QuantumResult.YES;
        } else if (x instanceof Any)
        {
            return QuantumResult.MAYBE;
        } else if (x instanceof PolyType) {
            return ((PolyType) x).checkPolyType(namespace, this, makeCollectionsEqual);
        }
        return QuantumResult.NO;
    }

    @Override
    public void setId(NamespaceId id)
    {
        mId = id;
    }
}
