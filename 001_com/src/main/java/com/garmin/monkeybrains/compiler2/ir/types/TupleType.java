/*
 * Models an array whose element types are tracked position by position, so the type checker can
 * give a precise type for each constant index of a fixed-shape array. doOperation maps a container
 * method call to the type the receiver has afterwards. Set, add, add-all and reverse work on a
 * clone, so the receiver's list is left as it is. Calls that lose positional knowledge fall back
 * to a CollectionType built from getValueType, which folds every element type into one. instanceOf
 * compares two tuples element by element, and otherwise answers by the array class, Any or a
 * PolyType.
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

public class TupleType implements Type {

    /**
     * Method id for an indexed store; doOperation handles it with the array mutators, reading the
     * index from startIndex.
     */
    public static final NamespaceId TUPLE_SET = NamespaceId.parse("set");
    /**
     * Starts as NamespaceId.ARRAY; clone and slice copy it, so derived tuples keep the same id.
     */
    private NamespaceId mId;
    /**
     * One entry per array position, in order; the same list is handed out by getTypes.
     */
    private List<Type> mTypes;
    private final Properties mProperties;

    /**
     * Only a NumberValue holding an Integer counts as a known index. Longs, floats, other values
     * and null give null, which callers read as an index not known at compile time.
     */
    public static Integer getIndex(PrimitiveValue value) {
        if (value instanceof NumberValue) {
            Number num = ((NumberValue) value).getValue();
            if (num instanceof Integer) {
                return (Integer) num;
            }
        }
        return null;
    }

    public TupleType() {
        this(new ArrayList<>());
    }

    /**
     * Builds a tuple with size positions, each holding a new NullType; a size of zero or less
     * gives an empty tuple.
     */
    public TupleType(int size) {
        this(new ArrayList<>());
        for (int i = 0; i < size; i++) {
            mTypes.add(new NullType());
        }
    }

    public TupleType(List<Type> types) {
        // The list is kept, not copied, so later changes by the caller show up in this tuple.
        mTypes = types;
        mProperties = new Properties();
        mId = NamespaceId.ARRAY;
    }

    /**
     * Returns the array's type after method runs with an argument of type argType; startIndex and
     * endIndex carry constant index arguments when they are known. Methods not handled here return
     * this unchanged, and null means a set at a known index outside the tuple.
     */
    public Type doOperation(NamespaceId method, Type argType, PrimitiveValue startIndex, PrimitiveValue endIndex) {
        if (method.equals(TUPLE_SET)) {
            Integer i = getIndex(startIndex);
            if (i != null) {
                // Cloning keeps the receiver's positions intact; for example, setting index 1 of
                // [A, B] to C yields [A, C].
                TupleType result = clone();
                if (!result.set(i.intValue(), argType)) {
                    return null;
                }
                return result;
            }
            // With an unknown index any position could change, so the result is an array of the
            // union of all element types and argType.
            Type valueType = getValueType(argType);
            return new CollectionType(valueType, true);
        }
        if (method.equals(ContainerFunctionMutator.ARRAY_ADD)) {
            TupleType result = clone();
            result.add(argType);
            return result;
        }
        if (method.equals(ContainerFunctionMutator.ARRAY_ADD_ALL)) {
            List<Type> results = new ArrayList<>();
            // A PolyType argument is expanded, and each alternative yields its own candidate
            // result.
            List<Type> typesToAdd = TypeUtils.getTypeList(argType);
            for (Type typeToAdd : typesToAdd) {
                // Appending another tuple keeps positions: [A] plus [B, C] gives [A, B, C].
                if (typeToAdd instanceof TupleType) {
                    TupleType result = clone();
                    result.addAll(((TupleType) typeToAdd).getTypes());
                    results.add(result);
                } else if (typeToAdd instanceof CollectionType && ((CollectionType) typeToAdd).isArray()) {
                    Type t = ((CollectionType) typeToAdd).getValueType();
                    results.add(new CollectionType(getValueType(t), true));
                } else if (typeToAdd.getId().equals(NamespaceId.ARRAY)) {
                    results.add(new CollectionType());
                }
            }
            // No array alternative leaves the type as it was; several alternatives are combined
            // into a PolyType.
            switch (results.size()) {
            case 0:
                return this;
            case 1:
                return results.get(0);
            default:
                return new PolyType(NamespaceId.UNKNOWN, results);
            }
        }
        if (method.equals(ContainerFunctionMutator.ARRAY_REMOVE) ||
                method.equals(ContainerFunctionMutator.ARRAY_REMOVE_ALL)) {
            // Removal can drop any position, so no per-index types are kept.
            return new CollectionType();
        }
        if (method.equals(ContainerFunctionMutator.ARRAY_REVERSE)) {
            TupleType result = clone();
            result.reverse();
            return result;
        }
        if (method.equals(ContainerFunctionMutator.ARRAY_SLICE)) {
            // For size 5, start -2 becomes 3 and a null end becomes 5, so positions 3 and 4 are
            // kept.
            Integer start = getSliceIndex(startIndex, true);
            Integer end = getSliceIndex(endIndex, false);
            // A non-constant bound makes the length unknown.
            if (start == null || end == null) {
                return new CollectionType();
            }
            // An inverted range, such as start 4 and end 2, yields an empty tuple.
            if (start.intValue() > end.intValue()) {
                return new TupleType();
            }
            // Copies the sublist so the result does not share storage with this tuple.
            TupleType result = new TupleType(new ArrayList<>(mTypes.subList(start, end)));
            result.setId(mId);
            return result;
        }
        return this;
    }

    /**
     * A constant index gives that position's type, and a non-constant index gives the union from
     * getValueType. A constant out of range, negatives included, gives null.
     */
    public Type getTypeFor(PrimitiveValue index) {
        Integer i = getIndex(index);
        if (i == null) {
            return getValueType();
        }
        if (i.intValue() < 0 || i.intValue() >= mTypes.size()) {
            return null;
        }
        return mTypes.get(i);
    }

    /**
     * Returns false without changing anything when index is outside 0..size-1, so a set never
     * grows the tuple.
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
     * Clamps slice bounds into 0..size. Negative values count from the end and stop at 0, so -7
     * with size 5 becomes 0, and values past the end become size. A NullValue is an open bound: 0
     * for start, size for end. Any other non-integer gives null.
     */
    private Integer getSliceIndex(PrimitiveValue index, boolean isStartIndex) {
        int size = mTypes.size();
        Integer result = getIndex(index);
        if (result == null) {
            if (index instanceof NullValue) {
                return isStartIndex
                        ? Integer.valueOf(0)
                        : Integer.valueOf(size);
            }
        } else if (result < 0) {
            result = size + result;
            if (result < 0) {
                result = 0;
            }
        } else if (result > size) {
            result = size;
        }
        return result;
    }

    public Type getValueType() {
        return getValueType(null);
    }

    /**
     * Builds the union of the element types and typeToAdd, expanding non-typedef PolyTypes and
     * dropping duplicates by equals. If any of them is Any, the result is Any. An empty tuple with
     * nothing to add gives Any, and a single distinct type, as in [Number, Number], gives that
     * type. Otherwise the result is a PolyType.
     */
    private Type getValueType(Type typeToAdd) {
        List<Type> allTypes = new ArrayList<>();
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
        if (x instanceof TupleType) {
            List<Type> thatTypes = ((TupleType) x).getTypes();
            int thisSize = mTypes.size();
            if (thisSize != thatTypes.size()) {
                return QuantumResult.NO;
            }
            QuantumResult result = QuantumResult.YES;
            for (int i = 0; i < thisSize; i++) {
                Type thisType = mTypes.get(i);
                Type thatType = thatTypes.get(i);
                QuantumResult q = thisType.instanceOf(namespace, thatType);
                switch (q) {
                case NO:
                    return q;
                case MAYBE:
                    result = q;
                }
            }
            return result;
        }
        if (x instanceof ObjectInstance || x instanceof Classdef) {
            // An object or class is MAYBE only when the namespace says it is itself an array.
            boolean isArray = x.instanceOf(namespace, namespace.find(NamespaceId.ARRAY)) == QuantumResult.YES;
            if (isArray) {
                return QuantumResult.MAYBE;
            }
        } else if (x instanceof Any) {
            return QuantumResult.MAYBE;
        } else if (x instanceof PolyType) {
            return ((PolyType) x).checkPolyType(namespace, this, makeCollectionsEqual);
        }
        return QuantumResult.NO;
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
     * Only an assignment to a constant index equal to the current size grows the tuple. For
     * example, index 2 on a tuple of size 2 appends inType; other assignments leave the types
     * unchanged.
     */
    public void addAssignment(Namespace namespace, Type indexType, PrimitiveValue index, Type inType) {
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
        // Compares only the element types, not the id.
        if (obj instanceof TupleType) {
            TupleType that = (TupleType) obj;
            return mTypes.equals(that.mTypes);
        }
        return false;
    }

    @Override
    public TupleType clone() {
        // Copies the list, so mutating the clone leaves this tuple alone; the element Type objects
        // themselves are shared.
        TupleType clone = new TupleType(new ArrayList<>(mTypes));
        clone.setId(mId);
        return clone;
    }

    /**
     * Same text as toString, but each element is rendered relative to parent through
     * PolyType.getTypeStringFromPolyType.
     */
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
                String typeString = PolyType.getTypeStringFromPolyType(type, parent);
                base.append(typeString);
            }
        }
        base.append(']');

        return base.toString();
    }

}
