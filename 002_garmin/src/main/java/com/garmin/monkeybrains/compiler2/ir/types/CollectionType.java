/*
 * Describes an Array or Dictionary type with optional key and value types; arrays always use a
 * Number key. instanceOf answers YES, MAYBE or NO depending on the kind of target: another
 * collection, Any, an object instance or class, a poly type, a dictionary literal type or a tuple.
 * The private helpers compare kind, then key, then value. When makeCollectionsEqual is set,
 * element types must match in both directions. setId can rename the type, and toString then shows
 * only that id.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.Properties;

/**
 * CollectionType represents a dictionary or array. If the values of the CollectionType are known,
 * then those are represented here. If the parameterized values are Any, then only Collection matters.
 *
 */
public class CollectionType implements Type, Cycleable
{
    // Array or Dictionary (could be a subclass for Dictionary)
    private NamespaceId mId;
    /**
     * Kind of collection, either ARRAY or DICTIONARY; unlike mId it never changes after
     * construction.
     */
    private final NamespaceId mCollectionTypeId;
    private final Type mKeyType, mValueType;
    private final Properties mProps;
    /**
     * Marks a collection inferred from a tuple; when such a collection is the target, the
     * bidirectional check is switched off.
     */
    private final boolean mIsFromTuple;

    public CollectionType()
    {
        mId = NamespaceId.ARRAY;
        mCollectionTypeId = NamespaceId.ARRAY;
        // default is Array<Any>
        mKeyType = new ObjectInstance(NamespaceId.NUMBER);
        mValueType = new Any();
        mProps = new Properties();
        // The no-argument form is Array<Any> and counts as coming from a tuple.
        mIsFromTuple = true;
    }

    public CollectionType(Type valueType)
    {
        this(valueType, false);
    }

    public CollectionType(Type valueType, boolean isFromTuple)
    {
        mId = NamespaceId.ARRAY;
        mCollectionTypeId = NamespaceId.ARRAY;
        mKeyType = new ObjectInstance(NamespaceId.NUMBER);
        mValueType = valueType;
        mProps = new Properties();
        mIsFromTuple = isFromTuple;
    }

    public CollectionType(Type keyType, Type valueType)
    {
        mId = NamespaceId.DICTIONARY;
        mCollectionTypeId = NamespaceId.DICTIONARY;
        mKeyType = keyType;
        mValueType = valueType;
        mProps = new Properties();
        mIsFromTuple = false;
    }

    public boolean isArray()
    {
        return mCollectionTypeId.equals(NamespaceId.ARRAY);
    }

    public boolean isDictionary()
    {
        return mCollectionTypeId.equals(NamespaceId.DICTIONARY);
    }

    public NamespaceId getCollectionTypeId()
    {
        return mCollectionTypeId;
    }

    public Type getKeyType()
    {
        return mKeyType;
    }

    public Type getValueType()
    {
        return mValueType;
    }

    public boolean isFromTuple()
    {
        return mIsFromTuple;
    }

    /**
     * The CollectionType is the same type if the underlying types (collection type, key type, and
     * value type) of the collection are the same
     */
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
        if (x instanceof CollectionType) {
            CollectionType xCollection = (CollectionType)x;
            // Compares against the target's kind, key and value. makeCollectionsEqual is dropped
            // when the target came from a tuple.
            return instanceOfCollection(namespace,
                                        xCollection.getCollectionTypeId(),
                                        xCollection.mKeyType,
                                        xCollection.mValueType,
                                        makeCollectionsEqual && !xCollection.isFromTuple(),
                                        parent);
        } else if  (x instanceof Any) {
            // Any could hold a collection or not, so the result is MAYBE.
            return QuantumResult.MAYBE;
        } else if (x instanceof ObjectInstance || x instanceof Classdef) {
            // Array<Number> instanceof Array
            if (isArray()) {
                // Asks whether x is an Array at all. A typed array such as Array<Number> only gets
                // MAYBE from a plain Array, since x has no element type to check. An Array<Any>
                // passes x's own answer through.
                QuantumResult xIsArray = x.instanceOf(namespace, namespace.find(NamespaceId.ARRAY));
                if (xIsArray == QuantumResult.YES && !(mValueType instanceof Any)) {
                    // x does not have array info, but it might later
                    return QuantumResult.MAYBE;
                } else {
                    // x may or may not have array info
                    return xIsArray;
                }
            } else if (isDictionary()) {
                // Same rule for dictionaries: if either the key or the value is typed, a plain
                // Dictionary is only MAYBE.
                QuantumResult xIsDictionary = x.instanceOf(namespace, namespace.find(NamespaceId.DICTIONARY));
                if (xIsDictionary == QuantumResult.YES && (!(mKeyType instanceof Any) || !(mValueType instanceof Any))) {
                    // x does not have dictionary info, but it might later
                    return QuantumResult.MAYBE;
                } else {
                    // x may or may not have dictionary info
                    return xIsDictionary;
                }
            }
        } else if (x instanceof PolyType) {
            return ((PolyType) x).checkPolyType(namespace, this, makeCollectionsEqual);
        } else if (x instanceof DictionaryType) {
            // Array<number> instanceof {} w/ a [1:{}]
            DictionaryType xDictionary = (DictionaryType)x;
            // A dictionary literal type is compared as a Dictionary, without the bidirectional
            // check.
            return instanceOfCollection(namespace,
                                        NamespaceId.DICTIONARY,
                                        xDictionary.getKeyType(),
                                        xDictionary.getValueType(),
                                        false,
                                        parent);
        } else if (x instanceof TupleType) {
            // Array<number> instanceof Array w/ a [1,2,3]
            return instanceOfTuple(namespace, (TupleType)x, parent);
        }
        return QuantumResult.NO;
    }

    private QuantumResult instanceOfCollection(Namespace namespace, NamespaceId typeId, Type keyType, Type valueType, boolean makeCollectionsEqual, PolyType parent)
    {
        // Kinds must match, so an array is never an instance of a dictionary, and the reverse.
        if (!mCollectionTypeId.equals(typeId)) {
            return QuantumResult.NO;
        } else if ((mKeyType == null || mKeyType instanceof Any) && (mValueType == null || mValueType instanceof Any)) {
            return QuantumResult.YES;
        } else {
            // check that the key type and value type match; check keyType first and return
            // the logical AND of the keyType's result and valueType's result.
            QuantumResult keyResult = QuantumResult.NO;
            QuantumResult valueResult = QuantumResult.NO;

            if (this.isDictionary()) {
                // A null key type on the target is treated as unknown and accepted.
                if (keyType == null) {
                    keyResult = QuantumResult.YES;
                } else {
                    // Nested collections recurse with the flag so equality carries down. Otherwise
                    // a forward YES is rechecked in reverse when the flag is set, so both sides
                    // must accept each other: a forward YES with a reverse NO ends as NO.
                    if (makeCollectionsEqual && mKeyType instanceof CollectionType) {
                        keyResult = mKeyType.instanceOf(namespace, keyType, makeCollectionsEqual, parent);
                    } else {
                        keyResult = mKeyType.instanceOf(namespace, keyType, false, parent);
                        if (makeCollectionsEqual && keyResult == QuantumResult.YES) {
                            keyResult = keyType.instanceOf(namespace, mKeyType, false, parent);
                        }
                    }
                }
            } else {
                // expecting an Array<T>, keyType was not initialized
                keyResult = QuantumResult.YES;
            }

            // A NO on the key stops here without looking at the value.
            if (keyResult == QuantumResult.NO) {
                return keyResult;
            }

            // A null value type on the target is accepted, as for keys.
            if (valueType == null) {
                valueResult = QuantumResult.YES;
            } else {
                if (makeCollectionsEqual && mValueType instanceof CollectionType) {
                    valueResult = mValueType.instanceOf(namespace, valueType, makeCollectionsEqual, parent);
                } else {
                    valueResult = mValueType.instanceOf(namespace, valueType, false, parent);
                    if (makeCollectionsEqual && valueResult == QuantumResult.YES) {
                        valueResult = valueType.instanceOf(namespace, mValueType, false, parent);
                    }
                }
            }

            if (valueResult == QuantumResult.NO) {
                return valueResult;
            }

            // Combines the two results: if either is MAYBE the result is MAYBE, for example a YES
            // key with a MAYBE value gives MAYBE.
            if (keyResult == QuantumResult.MAYBE || valueResult == QuantumResult.MAYBE) {
                return QuantumResult.MAYBE;
            } else {
                return QuantumResult.YES;
            }
        }
    }

    private QuantumResult instanceOfTuple(Namespace namespace, TupleType tuple, PolyType parent)
    {
        // Tuples can only match arrays; a dictionary gives NO.
        if (!mCollectionTypeId.equals(NamespaceId.ARRAY)) {
            return QuantumResult.NO;
        } else if (mValueType == null || mValueType instanceof Any) {
            // An untyped array accepts any tuple.
            return QuantumResult.YES;
        } else {
            QuantumResult result = QuantumResult.YES;

            // make sure the array type is instanceof each tuple type
            for (Type type : tuple.getTypes())
            {
                // Each tuple element is checked against the value type. A NO returns at once and a
                // MAYBE is remembered, so element results YES, MAYBE, YES give MAYBE. An empty
                // tuple gives YES.
                QuantumResult instanceOf = mValueType.instanceOf(namespace, type, false, parent);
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
    public Properties getProperties()
    {
        return mProps;
    }

    @Override
    public String toString()
    {
        // While the id still equals the kind, the type parameters are shown after the id as
        // <value> or <key,value>. After a rename only the id is shown.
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

    @Override
    public String toStringFromPolyType(PolyType parent)
    {
        if (mId.equals(mCollectionTypeId)) {
            // The value type is rendered through the poly helper with the given parent; the key
            // type is added only for dictionaries.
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
    public boolean equals(Object obj)
    {
        if (obj instanceof CollectionType) {
            CollectionType that = (CollectionType) obj;
            // Compares kind, key and value types only; mId and the tuple flag do not take part.
            return this.mCollectionTypeId.equals(that.mCollectionTypeId) &&
                   this.mKeyType.equals(that.mKeyType) &&
                   this.mValueType.equals(that.mValueType);
        } else {
            return false;
        }
    }

    @Override
    public boolean equalsFromPolyType(Type type, PolyType parent)
    {
        if (type instanceof CollectionType) {
            CollectionType that = (CollectionType)type;
            if (!this.mCollectionTypeId.equals(that.mCollectionTypeId)) {
                return false;
            }

            // Cycleable key and value types compare with the poly parent passed along; other types
            // use plain equals.
            if (mKeyType instanceof Cycleable) {
                if (!((Cycleable)mKeyType).equalsFromPolyType(that.mKeyType, parent)) {
                    return false;
                }
            } else if (!this.mKeyType.equals(that.mKeyType)) {
                return false;
            }

            if (mValueType instanceof Cycleable) {
                if (!((Cycleable)mValueType).equalsFromPolyType(that.mValueType, parent)) {
                    return false;
                }
            } else if (!this.mValueType.equals(that.mValueType)) {
                return false;
            }

            return true;
        }
        return false;
    }
}
