/*
 * Models a typed array or dictionary for the type checker. It has a key type, a value type and a
 * collection kind that is fixed at construction. Through instanceOf it answers three-valued type
 * queries with YES, MAYBE or NO. Other collections and DictionaryType arguments go to
 * instanceOfCollection, which compares key types and then value types. TupleType arguments go to
 * instanceOfTuple, which checks every element, and plain object instances are checked against the
 * namespace's Array or Dictionary class. setId can change the reported id while the kind stays the
 * same.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.Properties;

public class CollectionType implements Type {
	/**
	 * The kind, ARRAY or DICTIONARY, that every comparison and isArray/isDictionary use. Unlike
	 * mId it never changes after construction.
	 */
	private final NamespaceId mCollectionTypeId;
	/**
	 * Returned by getId and printed by toString. Once setId replaces it with an id other than the
	 * kind, toString prints only that id.
	 */
	private NamespaceId mId; 
	
	private final Type mKeyType;
	private final Type mValueType;
	
	//Whether or not the type is based on a tuple; if it is and we have a collection to compare it
	//to, make sure that best-guessed type is correct; otherwise, both best-guessed types must match
	private final boolean mIsFromTuple;
	
	/**
	 * Each instance gets its own empty set, returned by getProperties.
	 */
	private final Properties mProps;
    // constructor for untyped collections
	public CollectionType() {
		mId = NamespaceId.ARRAY;
		mCollectionTypeId = NamespaceId.ARRAY;
		mKeyType = new ObjectInstance(NamespaceId.NUMBER);
		mValueType = new Any();
		mProps = new Properties();
		// Marked as from a tuple, so when this type is the argument x, instanceOf drops the
		// reverse value check that makeCollectionsEqual would ask for.
		mIsFromTuple = true;
	}
	
	public CollectionType(Type valueType) {
        this(valueType, false);
    }
	
	/**
	 * Array keys are always Number. isFromTuple only matters when this type is later passed as the
	 * argument of another collection's instanceOf.
	 */
	public CollectionType(Type valueType, boolean isFromTuple) {
		mId = NamespaceId.ARRAY;
		mCollectionTypeId = NamespaceId.ARRAY;
		mKeyType = new ObjectInstance(NamespaceId.NUMBER);
		mValueType = valueType;
		mProps = new Properties();
		mIsFromTuple = isFromTuple;
	}
	
	/**
	 * The two-argument form always builds a dictionary and is never marked as from a tuple.
	 */
	public CollectionType(Type keyType, Type valueType) {
		mId = NamespaceId.DICTIONARY; 
		mCollectionTypeId = NamespaceId.DICTIONARY;
		mKeyType = keyType;
		mValueType = valueType;
		mProps = new Properties();
		mIsFromTuple = false;
	}
	
	public boolean isArray() {
		return mCollectionTypeId.equals(NamespaceId.ARRAY);
	}
	
	public boolean isDictionary() {
		return mCollectionTypeId.equals(NamespaceId.DICTIONARY);
	}

	public NamespaceId getCollectionTypeId() {
		return mCollectionTypeId;
	}
	
	public Type getKeyType() {
		return mKeyType;
	}
	
	public Type getValueType() {
		return mValueType;
	}
	
	public boolean isFromTuple() {
        return mIsFromTuple;
    }

    @Override
	public QuantumResult instanceOf(Namespace namespace, Type x) {
		return instanceOf(namespace, x, false);
	}

	@Override
	public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
		if (x instanceof CollectionType) {
			CollectionType xCollection = (CollectionType)x;
			// The tuple flag of x turns off the two-way check, so a collection built from a tuple
			// only has to match one way even when equality is requested.
			return instanceOfCollection(namespace, xCollection.getCollectionTypeId(), xCollection.mKeyType, xCollection.mValueType, makeCollectionsEqual && !xCollection.isFromTuple());
		} else if (x instanceof Any) {
			return QuantumResult.MAYBE;
		} else if (x instanceof ObjectInstance || x instanceof Classdef) {
			// A plain Array or Dictionary instance matches the kind but carries no element types.
			// A YES is therefore weakened to MAYBE unless this type's elements are Any. For
			// example, Array<Number> against a plain Array gives MAYBE, while Array<Any> gives
			// YES.
			if (this.isArray()) {
				QuantumResult xIsArray = x.instanceOf(namespace, namespace.find(NamespaceId.ARRAY));
				return xIsArray == QuantumResult.YES && !(mValueType instanceof Any) ? QuantumResult.MAYBE : xIsArray;
			} else if (this.isDictionary()) {
				QuantumResult xIsDictionary = x.instanceOf(namespace, namespace.find(NamespaceId.DICTIONARY));
				return xIsDictionary == QuantumResult.YES && (!(mKeyType instanceof Any) || !(mValueType instanceof Any)) ? QuantumResult.MAYBE : xIsDictionary;
			}
		} else if (x instanceof PolyType) {
        	return ((PolyType)x).checkPolyType(namespace, this, makeCollectionsEqual);
        } else if (x instanceof DictionaryType) {
            DictionaryType xDictionary = (DictionaryType)x;
            // A DictionaryType argument is reduced to its merged key and value types from
            // getKeyType and getValueType, and is always compared one way only.
            return instanceOfCollection(namespace, NamespaceId.DICTIONARY, xDictionary.getKeyType(), xDictionary.getValueType(), false);
        } else if (x instanceof TupleType) {
            return instanceOfTuple(namespace, (TupleType)x);
        }
		
		return QuantumResult.NO;
	}
	
	/**
	 * The kinds must match first. For dictionaries the key types are then compared, while arrays
	 * count keys as YES. The value types are compared next. Any NO ends the check at once.
	 * Otherwise a MAYBE from either step makes the result MAYBE: keys YES and values MAYBE give
	 * MAYBE.
	 */
	private QuantumResult instanceOfCollection(Namespace namespace, NamespaceId typeId, Type keyType, Type valueType, boolean makeCollectionsEqual) {
		if (!mCollectionTypeId.equals(typeId)) {
			return QuantumResult.NO;
		} else if ((mKeyType == null || mKeyType instanceof Any) && (mValueType == null || mValueType instanceof Any)) {
			return QuantumResult.YES;
		} else {
			QuantumResult keyResult = QuantumResult.NO;
			QuantumResult valueResult = QuantumResult.NO;
			
			if (this.isDictionary()) {
				//key types may differ (e.g. one may be typed, one may not be) so compare the
				//provided types to the currently-held types
				keyResult = mKeyType.instanceOf(namespace, keyType);
				// The reverse check asks for mutual compatibility, not one-way compatibility. It
				// runs only after a forward YES, so a forward MAYBE is kept unchanged.
				if (makeCollectionsEqual && keyResult == QuantumResult.YES) {
					keyResult = keyType.instanceOf(namespace, mKeyType);
				}
			} else {
				keyResult = QuantumResult.YES;
			}
				
			if (keyResult == QuantumResult.NO) {
				return keyResult;
			}
				
			valueResult = mValueType.instanceOf(namespace, valueType);
			if (makeCollectionsEqual && valueResult == QuantumResult.YES) {
				valueResult = valueType.instanceOf(namespace, mValueType);
			}
			
			if (valueResult == QuantumResult.NO) {
				return valueResult;
			}
				
			if (keyResult == QuantumResult.MAYBE || valueResult == QuantumResult.MAYBE) {
				return QuantumResult.MAYBE;
			} else {
				return QuantumResult.YES;
			}
		}
	}
	
	/**
	 * Only arrays accept tuples, and each tuple element must fit mValueType. The first NO is
	 * returned at once, and a MAYBE on any element makes the whole result MAYBE. An empty tuple
	 * gives YES.
	 */
	private QuantumResult instanceOfTuple(Namespace namespace, TupleType tuple) {
        if (!mCollectionTypeId.equals(NamespaceId.ARRAY)) {
            return QuantumResult.NO;
        } else if (mValueType == null || mValueType instanceof Any) {
            return QuantumResult.YES;
        } else {
            QuantumResult result = QuantumResult.YES;
            
            for (Type type : tuple.getTypes()) {
                QuantumResult instanceOf = mValueType.instanceOf(namespace, type);
                switch (instanceOf) {
                case MAYBE:
                    result = instanceOf;
                    break;
                case NO:
                    return instanceOf;
                default:
                    break;
                }
            }
            
            return result;
        }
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
	    // When mId still equals the kind, arrays print as id<value> and dictionaries as
	    // id<key,value>. After a rename only the new id is printed.
	    if (mId.equals(mCollectionTypeId)) {
    		if (isArray()) {
    			return mId.toString() + "<" + mValueType.toString() + ">";
    		} else {
    			return mId.toString() + "<" + mKeyType.toString() + "," + mValueType.toString() + ">";
    		}
	    } else {
	        return mId.toString();
	    }
	}

	/**
	 * Same layout as toString, but each element type is rendered relative to parent through
	 * PolyType.getTypeStringFromPolyType.
	 */
	public String toStringFromPolyType(PolyType parent) {
        if (mId.equals(mCollectionTypeId)) {
            String value = PolyType.getTypeStringFromPolyType(mValueType, parent);
            if (isArray()) {
                return String.format("%s<%s>", mId.toString(), value);
            } else {
                String key = PolyType.getTypeStringFromPolyType(mKeyType, parent);
                return String.format("%s<%s,%s>", mId.toString(), key, value);
            }
        } else {
            return mId.toString();
        }
	    
	}
	

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CollectionType) {
			CollectionType that = (CollectionType)obj;
			return mCollectionTypeId.equals(that.mCollectionTypeId) && mKeyType.equals(that.mKeyType) && mValueType.equals(that.mValueType);
		}
		
		return false;
	}

}
