/*
 * Models a dictionary type as a map from known constant keys, in insertion order, to the types of
 * their values, plus a flag saying whether those keys are all the keys the dictionary can hold.
 * addAssignment grows the key map or clears that flag, and getTypeFor, getKeyType and getValueType
 * read both the map and the flag to answer lookups. instanceOf matches another dictionary key by
 * key, gives MAYBE for the Dictionary class or instance, Any and, through its own check, PolyType,
 * and NO otherwise. The PolyType-aware string and equality methods mirror toString and equals but
 * send nested types through the enclosing PolyType.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class DictionaryType implements Type, Cycleable
{
    /**
     * Insertion order is kept so toString lists keys in the order they were added; the map passed
     * to the second constructor is stored as is, not copied.
     */
    private final LinkedHashMap<PrimitiveValue, Type> mKeyMap;
    /**
     * True means the map lists every key, so a lookup of an absent key yields null; false means
     * other keys may exist, so absent keys yield Any.
     */
    private boolean mHasAllKeys;
    private NamespaceId mId;
    private final Properties mProperties;

    /**
     * An empty literal has no keys and every key is known, so getKeyType and getValueType return
     * null for it.
     */
    public DictionaryType()
    {
        this(new LinkedHashMap<>());
        mHasAllKeys = true;
    }

    /**
     * Starts with the key set treated as open; callers can mark it complete with setHasAllKeys.
     */
    public DictionaryType(LinkedHashMap<PrimitiveValue, Type> keyMap)
    {
        mKeyMap = keyMap;
        mProperties = new Properties();
        mId = NamespaceId.DICTIONARY;
        mHasAllKeys = false;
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

    /**
     * Keys that x has and this lacks are skipped, and keys only this has are never visited, so {a:
     * T, b: U} checked against {a: T} looks only at a.
     */
    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual, PolyType parent) {
        if (x instanceof DictionaryType) {
            DictionaryType that = (DictionaryType) x;
            if (mKeyMap != null && that.mKeyMap != null) {
                boolean maybe = false;
                for (PrimitiveValue key : that.mKeyMap.keySet()) {
                    Type thisType = mKeyMap.get(key);
                    Type thatType = that.mKeyMap.get(key);

                    if (thisType == null) {
                        continue;
                    }

                    // Nested checks always pass false for makeCollectionsEqual, whatever the
                    // caller gave.
                    QuantumResult result = thisType.instanceOf(namespace, thatType, false, parent);
                    // The first NO ends the check; a MAYBE is kept until every shared key is checked.
                    if (result == QuantumResult.NO) {
                        return result;
                    } else if (result != QuantumResult.YES) {
                        maybe = true;
                    }
                }
                return maybe ? QuantumResult.MAYBE : QuantumResult.YES;
            } else {
                return QuantumResult.NO;
            }
        } else if (x instanceof ObjectInstance || x instanceof Classdef) {
            // MAYBE when x counts as an instance of the Dictionary class by its own instanceOf,
            // since such an object may hold a matching dictionary; any other class or instance
            // falls through to NO.
            boolean isDictionary = x.instanceOf(namespace, namespace.find(NamespaceId.DICTIONARY)) == Type.QuantumResult.YES;
            if (isDictionary) {
                return QuantumResult.MAYBE;
            }
        } else if (x instanceof Any) {
            return QuantumResult.MAYBE;
        } else if (x instanceof PolyType) {
            return ((PolyType) x).checkPolyType(namespace, this, makeCollectionsEqual);
        }
        return QuantumResult.NO;
    }

    /**
     * Both this and getValues return live views of the map, so later assignments show through
     * them.
     */
    public Set<PrimitiveValue> getKeySet() {
        return mKeyMap.keySet();
    }

    public Collection<Type> getValues() {
        return mKeyMap.values();
    }

    /**
     * Callers get null here only after the no-argument constructor or setHasAllKeys(true);
     * otherwise a new Any stands for an unlisted key.
     */
    public Type getTypeFor(PrimitiveValue value) {
        if (!mHasAllKeys) {
            return mKeyMap.getOrDefault(value, new Any());
        }
        return mKeyMap.get(value);
    }

    /**
     * Derives one ObjectInstance per distinct key type id, or Any when TypeUtils finds none,
     * deduplicated with Type.equals; three keys whose values map to two ids give a PolyType of two
     * types, and a single id gives that type alone.
     */
    public Type getKeyType() {
        List<Type> types = new ArrayList<>();
        for (PrimitiveValue key : mKeyMap.keySet()) {
            Type keyType;
            NamespaceId typeId = TypeUtils.getTypeFromValue(key);
            if (typeId != null) {
                keyType = new ObjectInstance(typeId);
            } else {
                keyType = new Any();
            }
            if (!types.contains(keyType)) {
                types.add(keyType);
            }
        }

        // No keys gives null for a dictionary known to be empty and Any when other keys may exist.
        switch (types.size()) {
            case 0:
                if (mHasAllKeys) {
                    return null;
                } else {
                    return new Any();
                }
            case 1:
                return types.get(0);
            default:
                return new PolyType(NamespaceId.UNKNOWN, types);
        }
    }

    /**
     * Distinct value types are collected the same way, so values typed T, T and U give a PolyType
     * of T and U.
     */
    public Type getValueType() {
        List<Type> types = new ArrayList<>();
        for (Type valueType : mKeyMap.values()) {
            if (!types.contains(valueType)) {
                types.add(valueType);
            }
        }

        switch (types.size()) {
            case 0:
                if (mHasAllKeys) {
                    return null;
                } else {
                    return new Any();
                }
            case 1:
                return types.get(0);
            default:
                return new PolyType(NamespaceId.UNKNOWN, types);
        }
    }

    @Override
    public void setId(NamespaceId id) {
        mId = id;
    }

    @Override
    public NamespaceId getId() {
        return mId;
    }

    /**
     * A constant index records or replaces that key's type, with no merge with an earlier type; a
     * null index means some key outside the map may exist, so the key set is marked open.
     */
    public void addAssignment(Namespace namespace, Type indexType, PrimitiveValue index, Type inType) {
        if (index != null) {
            mKeyMap.put(index, inType);
        } else {
            mHasAllKeys = false;
        }
    }

    @Override
    public String toString()
    {
        StringBuilder base = new StringBuilder();
        // Renders as $.Toybox.Lang.Dictionary{key as Type, ...} in insertion order.
        base.append("$.Toybox.Lang.Dictionary");
        base.append('{');

        if (mKeyMap != null)
        {
            boolean first = true;
            for (PrimitiveValue key : mKeyMap.keySet()) {
                if (first) {
                    first = false;
                } else {
                    base.append(", ");
                }

                base.append(key.toString());
                base.append(" as ");
                base.append(mKeyMap.get(key).toString());
            }
        }

        base.append('}');

        return base.toString();
    }

    @Override
    public String toStringFromPolyType(PolyType parent) {
        StringBuilder base = new StringBuilder();
        base.append("$.Toybox.Lang.Dictionary");
        base.append('{');

        if (mKeyMap != null)
        {
            boolean first = true;
            for (PrimitiveValue key : mKeyMap.keySet()) {
                if (first) {
                    first = false;
                } else {
                    base.append(", ");
                }

                base.append(key.toString());
                base.append(" as ");

                Type keyType = mKeyMap.get(key);
                // Value types go through PolyType so they are rendered relative to parent instead
                // of by their own toString.
                String keyString = PolyType.getTypeStringFromPolyType(keyType, parent);
                base.append(keyString);
            }
        }

        base.append('}');

        return base.toString();
    }

    public void setHasAllKeys(boolean hasAllKeys) {
        mHasAllKeys = hasAllKeys;
    }

    @Override
    public Properties getProperties() {
        return mProperties;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only the key maps are compared, in any order; the all-keys flag and the id are ignored.
        if (obj instanceof DictionaryType) {
            DictionaryType that = (DictionaryType) obj;
            return mKeyMap.equals(that.mKeyMap);
        }
        return false;
    }

    @Override
    public boolean equalsFromPolyType(Type type, PolyType parent) {
        if (type instanceof DictionaryType) {
            DictionaryType that = (DictionaryType) type;
            // Equal size plus each key found on the other side means both key sets are the same.
            if (mKeyMap.size() != that.mKeyMap.size()) {
                return false;
            }

            for (Map.Entry<PrimitiveValue, Type> thisEntry : mKeyMap.entrySet())
            {
                PrimitiveValue thisKey = thisEntry.getKey();
                if (!that.mKeyMap.containsKey(thisKey)) {
                    return false;
                }
                Type thisValue = thisEntry.getValue();
                Type thatValue = that.mKeyMap.get(thisKey);

                // Cycleable values compare relative to parent; others fall back to equals.
                if (thisValue instanceof Cycleable) {
                    if (!((Cycleable) thisValue).equalsFromPolyType(thatValue, parent)) {
                        return false;
                    }
                } else if (!thisValue.equals(thatValue)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public DictionaryType clone() {
        // The map is copied so later assignments to either dictionary stay separate, while the
        // value types themselves are shared; the clone gets its own empty Properties.
        DictionaryType clone = new DictionaryType(new LinkedHashMap<>(mKeyMap));
        clone.setId(mId);
        clone.setHasAllKeys(mHasAllKeys);
        return clone;
    }
}
