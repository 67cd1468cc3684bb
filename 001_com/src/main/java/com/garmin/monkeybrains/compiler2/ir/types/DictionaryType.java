/*
 * Types a dictionary whose keys are constant values, mapping each literal key to the type stored
 * under it, in insertion order. addAssignment fills the map as assignments are found. An
 * assignment through a non-constant index clears mHasAllKeys, and getTypeFor then answers Any for
 * keys that are not in the map. getKeyType and getValueType collapse the map into a single key
 * type and a single value type, which CollectionType uses when comparing itself with a
 * DictionaryType. instanceOf compares key by key against another DictionaryType and falls back to
 * the namespace's Dictionary class for plain instances.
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
import java.util.Properties;
import java.util.Set;

public class DictionaryType implements Type {

	private NamespaceId mId;
	private boolean mHasAllKeys; // whether every key of the dictionary is known
	/**
	 * Insertion order decides the order of toString output and the member order of the PolyTypes
	 * built by getKeyType and getValueType.
	 */
	private final LinkedHashMap<PrimitiveValue, Type> mKeyMap;
	private final Properties mProperties;

	public DictionaryType() {
		this(new LinkedHashMap<PrimitiveValue, Type>());
		// The delegated constructor sets mHasAllKeys to false, so this line must come after it. An
		// empty dictionary literal starts with every key known.
		mHasAllKeys = true;
	}

	public DictionaryType(LinkedHashMap<PrimitiveValue, Type> map) {
		// The given map is stored, not copied, so the caller and this type share it. clone makes a
		// copy instead.
		mKeyMap = map;
		mProperties = new Properties();
		mId = NamespaceId.DICTIONARY;
		mHasAllKeys = false;
	}

	@Override
	public QuantumResult instanceOf(Namespace namespace, Type x) {
		return instanceOf(namespace, x, false);
	}

	@Override
	public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
		if (x instanceof DictionaryType) {
			DictionaryType that = (DictionaryType)x;
			if (mKeyMap == null || that.mKeyMap == null) return QuantumResult.NO;
			// Only keys present in both maps are compared. Keys x has that this lacks are skipped,
			// and keys this has that x lacks are never checked. The first NO is returned, else a
			// MAYBE once every shared key is checked.
			QuantumResult combinedResult = QuantumResult.YES;
			for (PrimitiveValue key : that.mKeyMap.keySet()) {
			    Type thisType = mKeyMap.get(key);
				Type thatType = that.mKeyMap.get(key);
				
				if (thisType == null) {
					continue;
				}
					
				QuantumResult result = thisType.instanceOf(namespace, thatType);
				
				if (result == QuantumResult.NO) {
					return result;
				} else if (result != QuantumResult.YES) {
					combinedResult = result;
				}
					
			}
			return combinedResult;
		} else if (x instanceof ObjectInstance || x instanceof Classdef) {
		    // A plain Dictionary instance has no per-key types, so it gives MAYBE at best. Any
		    // other class gives NO.
		    boolean isDictionary = x.instanceOf(namespace, namespace.find(NamespaceId.DICTIONARY)) == QuantumResult.YES;
		    return isDictionary ? QuantumResult.MAYBE : QuantumResult.NO;
		} else if (x instanceof Any) {
			return QuantumResult.MAYBE;
		} else if (x instanceof PolyType) {
        	return ((PolyType)x).checkPolyType(namespace, this, makeCollectionsEqual);
        }

		return QuantumResult.NO;
	}

	public Set<PrimitiveValue> getKeySet() {
		return mKeyMap.keySet();
	}

	public Collection<Type> getValues() {
		return mKeyMap.values();
	}

	/**
	 * While some keys are unknown, a key that is not in the map may still have been written
	 * through a non-constant index, so it maps to Any. Once all keys are known, a missing key
	 * gives null.
	 */
	public Type getTypeFor(PrimitiveValue value) {
		if(!mHasAllKeys) {
			return mKeyMap.getOrDefault(value, new Any());
		}
		return mKeyMap.get(value);
	}

	/**
	 * Each key is mapped to a type id by TypeUtils.getTypeFromValue, or to Any when there is none,
	 * and duplicates are dropped by equals. No types give Any and one type is returned as is. More
	 * give a PolyType with an UNKNOWN id: for example, three keys that map to two ids give a
	 * two-member PolyType.
	 */
	public Type getKeyType() {
		List<Type> types = new ArrayList<>();
		for (PrimitiveValue key : mKeyMap.keySet()) {
			NamespaceId typeId = TypeUtils.getTypeFromValue(key);
			Type keyType;
			if (typeId != null) {
				keyType = new ObjectInstance(typeId);
			} else {
				keyType = new Any();
			}
			if (!types.contains(keyType)) {
				types.add(keyType);
			}
		}

		switch(types.size()) {
			case 0:
				return new Any();
			case 1:
				return types.get(0);
			default:
				return new PolyType(NamespaceId.UNKNOWN, types);
		}
	}

	/**
	 * Collapses the stored value types the same way. An empty map yields Any, and a single
	 * distinct type is returned itself.
	 */
	public Type getValueType() {
		List<Type> types = new ArrayList<>();
		for (Type valueType : mKeyMap.values()) {
			if (!types.contains(valueType)) {
				types.add(valueType);
			}
		}

		switch(types.size()) {
			case 0:
				return new Any();
			case 1:
				return types.get(0);
			default:
				return new PolyType(NamespaceId.UNKNOWN, types);
		}
	}

	@Override
	public void setId(NamespaceId mId) {
		this.mId = mId;
	}

	@Override
	public NamespaceId getId() {
		return mId;
	}

	/**
	 * A constant index records that key's type, replacing any earlier one, so the last write wins.
	 * A null index means any key could have been written, so the dictionary no longer has all
	 * keys.
	 */
	public void addAssignment(Namespace namespace, Type indexType, PrimitiveValue index, Type inType) {
		if(index != null) {
			mKeyMap.put(index, inType);
		} else {
			mHasAllKeys = false;
		}
	}

	@Override
	public String toString() {
		StringBuilder base = new StringBuilder();
		base.append("$.Toybox.Lang.Dictionary");
		base.append('{');

		if (mKeyMap != null) {
			boolean first = true;
			// Prints each key with its stored type in insertion order, for example
			// $.Toybox.Lang.Dictionary{k1 as T1, k2 as T2}. mId is not used.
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

	public String toStringFromPolyType(PolyType parent) {
        StringBuilder base = new StringBuilder();
        base.append("$.Toybox.Lang.Dictionary");
        base.append('{');

        if (mKeyMap != null) {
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
	public boolean equals(Object obj) {
		if (obj instanceof DictionaryType) {
			DictionaryType that = (DictionaryType)obj;
			return mKeyMap.equals(that.mKeyMap);
		}
		return false;
	}
	
	@Override
	public DictionaryType clone() {
	    DictionaryType clone = new DictionaryType(new LinkedHashMap<>(mKeyMap));
	    clone.setId(mId);
	    clone.setHasAllKeys(mHasAllKeys);
	    
	    return clone;
	}
}
