/*
 * Models an array type that keeps a separate element type for each position, so the type checker
 * can follow container calls position by position. doOperation is the entry point for set, add,
 * addAll, remove, reverse and slice. For add, reverse, a resolvable set and addAll with tuple
 * arguments it works on a clone and returns the new tuple. When an index or length cannot be known
 * at compile time it falls back to a CollectionType, whose element type is the merged result of
 * getValueType. getTypeFor and addAssignment read and grow the positional list by literal index,
 * and instanceOf compares tuples slot by slot with a three-valued result.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.values.NullValue;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.typechecker.ContainerFunctionMutator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Array type that tracks the type of each element by position.
 */
public class TupleType implements Type, Cycleable {
    /**
     * Method id that doOperation matches for indexed element assignment.
     */
    public static final NamespaceId TUPLE_SET = NamespaceId.parse("set");

    /**
     * Defaults to NamespaceId.ARRAY; clone and slice carry it over to their results.
     */
    private NamespaceId mId;
    /**
     * Element types in index order. The constructor stores the given list without copying and
     * getTypes returns it directly, so changes made through either side are seen by the other.
     */
    private List<Type> mTypes;
    private final Properties mProperties;
    
    /**
     * Only a NumberValue whose Number is an Integer gives an index; any other Number subclass or
     * value kind gives null, which callers treat as an index unknown at compile time.
     */
    public static Integer getIndex(PrimitiveValue value) {
        if (value instanceof NumberValue) {
            Number num = ((NumberValue)value).getValue();
            if (num instanceof Integer) {
                return (Integer)num;
            }
        }
        return null;
    }
    
    public TupleType() {
        this(new ArrayList<Type>());
    }

    /**
     * Each slot starts as NullType, so size 3 gives [Null, Null, Null].
     */
    public TupleType(int size) {
        this(new ArrayList<Type>());
        for (int i = 0; i < size; ++i) {
            mTypes.add(new NullType());
        }
    }

    public TupleType(List<Type> types) {
        mTypes = types;
        mProperties = new Properties();
        mId = NamespaceId.ARRAY;
    }

    /**
     * Results come from clones or new types, and this tuple is left unchanged; an unrecognised
     * method returns this itself.
     */
    public Type doOperation(NamespaceId method, Type argType, PrimitiveValue startIndex, PrimitiveValue endIndex) {
        if (method.equals(TUPLE_SET)) {
            Integer i = getIndex(startIndex);
            if (i != null) {
                TupleType result = clone();
                // An out-of-range literal index makes set return false, so for a tuple of size 2
                // and index 5 the result is null.
                if (result.set(i, argType)) {
                    return result;
                }
                return null;
            }

            // With no literal index any slot could change, so positions are dropped and the value
            // type merges every current element type with argType.
            Type valueType = getValueType(argType);
            return new CollectionType(valueType, true);
        } else if (method.equals(ContainerFunctionMutator.ARRAY_ADD)) {
            // Appends argType as a new last slot, e.g. [Number] plus String gives [Number,
            // String].
            TupleType result = clone();
            result.add(argType);
            return result;
        } else if (method.equals(ContainerFunctionMutator.ARRAY_ADD_ALL)) {
            List<Type> results = new ArrayList<Type>();
            // argType may be a union, so each alternative is handled separately and may produce
            // its own result.
            List<Type> typesToAdd = TypeUtils.getTypeList(argType);
            for (Type typeToAdd : typesToAdd) {
                // A tuple argument is concatenated slot by slot onto a clone of this tuple.
                if (typeToAdd instanceof TupleType) {
                    TupleType result = this.clone();
                    result.addAll(((TupleType) typeToAdd).getTypes());
                    results.add(result);
                } else if (typeToAdd instanceof CollectionType
                        && ((CollectionType)typeToAdd).isArray()) {
                    // An array of unknown length makes positions unknowable, so the result widens
                    // to an array of this tuple's types merged with that array's value type.
                    Type t = ((CollectionType)typeToAdd).getValueType();
                    results.add(new CollectionType(getValueType(t), true));
                } else if (typeToAdd.getId().equals(NamespaceId.ARRAY)) {
                    // Any other array-id type without element information yields a generic
                    // CollectionType; alternatives matching none of the branches add nothing.
                    results.add(new CollectionType());
                }
            }
            // No usable alternative leaves the tuple as it is, one gives that result alone, and
            // several form a PolyType union.
            switch (results.size()) {
            case 0:
                return this;
            case 1:
                return results.get(0);
            default:
                return new PolyType(NamespaceId.UNKNOWN, results);
            }
        } else if (method.equals(ContainerFunctionMutator.ARRAY_REMOVE) 
                || method.equals(ContainerFunctionMutator.ARRAY_REMOVE_ALL)) {
            // Which elements a removal drops depends on runtime values, so no positional
            // information survives.
            return new CollectionType();
        } else if (method.equals(ContainerFunctionMutator.ARRAY_REVERSE)) {
            TupleType result = clone();
            result.reverse();
            return result;
        } else if (method.equals(ContainerFunctionMutator.ARRAY_SLICE)) {
            // Either bound comes back null when it is neither an Integer nor a NullValue, and the
            // result then falls back to a generic collection.
            Integer start = getSliceIndex(startIndex, true);
            Integer end = getSliceIndex(endIndex, false);
            if (start == null || end == null) {
                return new CollectionType();
            }

            // A start past the end gives an empty tuple, e.g. size 4 with start 3 and end 1; equal
            // bounds also reach subList and give an empty tuple.
            if (start > end) {
                return new TupleType();
            }

            // The sublist view is copied into its own list so the slice does not share storage
            // with this tuple.
            TupleType result = new TupleType(new ArrayList<Type>(mTypes.subList(start, end))); 
            result.setId(mId);
            return result;
        } else {
            return this;
        }
    }

    /**
     * A non-literal index returns the merged element type; a literal index outside 0..size-1
     * returns null.
     */
    public Type getTypeFor(PrimitiveValue index) {
        Integer i = getIndex(index);
        if (i == null) {
            return getValueType();
        }
        if (i < 0 || i >= mTypes.size()) {
            return null;
        }
        return mTypes.get(i);
    }

    /**
     * Reports an out-of-range index as false instead of throwing, so doOperation can return null
     * for it.
     */
    private boolean set(int index, Type type) {
        if (index < 0 || index >= mTypes.size()) {
            return false;
        }
        mTypes.set(index, type);
        return true;
    }

    private void add(Type type) {
        mTypes.add(type);
    }

    private void addAll(List<Type> types) {
        mTypes.addAll(types);
    }

    private void reverse() {
        Collections.reverse(mTypes);
    }

    public List<Type> getTypes() {
        return mTypes;
    }

    public int getSize() {
        return mTypes.size();
    }

    /**
     * A NullValue means an omitted bound, giving 0 for the start and size for the end. Negative
     * values count back from the end and clamp at 0, and values above size clamp to size. For size
     * 5: -2 gives 3, -9 gives 0, and 7 gives 5.
     */
    private Integer getSliceIndex(PrimitiveValue index, boolean isStartIndex) {
        int size = mTypes.size();
        Integer result = getIndex(index); 
        if (result == null) {
            if (index instanceof NullValue) {
                result = isStartIndex ? 0 : size;
            }
        } else {
            if (result < 0) {
                result = size + result;
                if (result < 0) {
                    result = 0;
                }
            } else if (result > size) {
                result = size;
            }
        }
        return result;
    }

    public Type getValueType() {
        return getValueType(null);
    }

    /**
     * Each element type is flattened, typedefs included, into a list of distinct types, and
     * typeToAdd is merged in the same way. Meeting Any anywhere returns Any at once. For example
     * [Number, String, Number] gives a PolyType of Number and String.
     */
    private Type getValueType(Type typeToAdd) {
        List<Type> allTypes = new ArrayList<Type>();
        for (Type type : mTypes) {
            List<Type> valueTypes = TypeUtils.getTypeListWithTypedefs(type);
            for (Type valueType : valueTypes) {
                if (valueType instanceof Any) {
                    return new Any();
                }
                if (!allTypes.contains(valueType)) {
                    allTypes.add(valueType);
                }
            }
        }

        if (typeToAdd != null) {
            List<Type> typesToAdd = TypeUtils.getTypeListWithTypedefs(typeToAdd);
            for (Type valueType : typesToAdd) {
                if (valueType instanceof Any) {
                    return new Any();
                }
                if (!allTypes.contains(valueType)) {
                    allTypes.add(valueType);
                }
            }
        }

        switch (allTypes.size()) {
        case 0:
            // An empty tuple with nothing to add has no element evidence, so the element type is
            // Any.
            return new Any();
        case 1:
            return allTypes.get(0);
        default:
            return new PolyType(NamespaceId.UNKNOWN, allTypes);
        }
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x) {
        return instanceOf(namespace, x, false);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
        return instanceOf(namespace, x, makeCollectionsEqual, null);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual,
            PolyType parent) {
        // Sizes must match. Each slot is checked without makeCollectionsEqual: the first NO ends
        // the check with NO, any MAYBE downgrades the result, and otherwise the result stays YES.
        if (x instanceof TupleType) {
            List<Type> thatTypes = ((TupleType)x).getTypes();
            int thisSize = mTypes.size();
            if (thisSize != thatTypes.size()) {
                return QuantumResult.NO;
            }

            QuantumResult result = QuantumResult.YES;
            for (int i = 0; i < thisSize; ++i) {
                Type thisType = mTypes.get(i);
                Type thatType = thatTypes.get(i);
                QuantumResult instanceOf = thisType.instanceOf(namespace, 
                        thatType, false, parent);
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
        } else if (x instanceof ObjectInstance || x instanceof Classdef) {
            // An object or class that is an Array might be this tuple at runtime, so the answer is
            // MAYBE; anything else falls through to NO.
            boolean isArray = x.instanceOf(namespace, namespace.find(NamespaceId.ARRAY), false,
                    parent) == QuantumResult.YES; 
            if (isArray) {
                return QuantumResult.MAYBE;
            }
        } else if (x instanceof Any) {
            return QuantumResult.MAYBE;
        } else if (x instanceof PolyType) {
            // For a union the check is handed to the PolyType, which sees this tuple as the
            // candidate member.
            return ((PolyType) x).checkPolyType(namespace, this, makeCollectionsEqual);
        }
        return QuantumResult.NO;
    }

    @Override
    public void setId(NamespaceId mId) {
        this.mId = mId;
    }

    @Override
    public NamespaceId getId() {
        return this.mId;
    }

    public void addAssignment(Namespace namespace, Type indexType, PrimitiveValue index,
            Type inType) {
        // Grows the tuple in place only when the literal index equals the current size. For
        // example, index 2 on a size-2 tuple adds a third slot, while other or non-literal indexes
        // change nothing.
        if (index != null) {
            Integer i = getIndex(index);
            if (i != null && i == mTypes.size()) {
                mTypes.add(inType);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder base = new StringBuilder();
        // Renders as the Array type followed by the bracketed slot types, e.g.
        // "$.Toybox.Lang.Array[A, B]".
        base.append("$.Toybox.Lang.Array");
        base.append('[');
        if (mTypes != null) {
            boolean first = true;
            for (Type type : mTypes) {
                if (first) {
                    first = false;
                } else {
                    base.append(", ");
                }
                base.append(type.toString());
            }
        }
        base.append(']');
        return base.toString();
    }

    @Override
    public Properties getProperties() {
        return mProperties;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TupleType) {
            TupleType that = (TupleType)obj;
            // Equality looks only at the slot types; the id is not compared.
            return mTypes.equals(that.mTypes);
        }
        return false;
    }

    /**
     * Compares slot by slot, passing parent to Cycleable elements so nested types are compared
     * through their own equalsFromPolyType; ids are ignored here too.
     */
    @Override
    public boolean equalsFromPolyType(Type type, PolyType parent) {
        if (type instanceof TupleType) {
            TupleType that = (TupleType) type;
            if (mTypes.size() == that.mTypes.size()){
                 for (int i = 0; i < mTypes.size(); i++) {
                     Type a = mTypes.get(i);
                     Type b = that.mTypes.get(i);
                     if (a instanceof Cycleable) {
                         if (!((Cycleable) a).equalsFromPolyType(b, parent)) {
                             return false;
                         }
                     } else if (!a.equals(b)) {
                         return false;
                     } 
                 }
                 return true;
            }
        }
        return false;
    }

    @Override
    public TupleType clone() {
        // The list is new but the element Type objects are shared, so set, add and reverse on the
        // clone leave this tuple intact. Properties start empty rather than copied.
        TupleType clone = new TupleType(new ArrayList<Type>(mTypes));
        clone.setId(mId);
        return clone;
    }

    @Override
    public String toStringFromPolyType(PolyType parent) {
        StringBuilder base = new StringBuilder();
        base.append("$.Toybox.Lang.Array");
        base.append('[');
        if (mTypes != null) {
            boolean first = true;
            for (Type type : mTypes) {
                if (first) {
                    first = false;
                } else {
                    base.append(", ");
                }
                // Slot text is built through PolyType with parent, instead of each element's plain
                // toString.
                String typeString = PolyType.getTypeStringFromPolyType(type, parent);
                base.append(typeString);
            }
        }
        base.append(']');
        return base.toString();
    }
}
