/*
 * A union of types, printed as "A or B". It counts as a named typedef when its id is not
 * NamespaceId.UNKNOWN. Members may be unions themselves, even ones that lead back to an enclosing
 * union. The static helpers therefore walk members breadth-first with a seen set, and the
 * recursive methods pass a parent so they do not re-enter a union already under test. instanceOf
 * asks whether a type fits this union by testing each flattened member of that type against every
 * member here and merging the QuantumResults; checkPolyType asks the same question for another
 * type against each member of this union. The clone methods rebuild the union with dictionary or
 * tuple members replaced.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class PolyType implements Type, Cycleable {

    public static final String LABEL_POLYTYPE = "PolyType";

    private NamespaceId mId;
    /**
     * Members sorted by id with id-less members last. equalsFromPolyType compares positions, so
     * unions listing the same id-bearing members in different orders still line up.
     */
    private List<Type> mTypes;
    /**
     * Snapshot of the members in the order they were given, taken before sorting.
     */
    private List<Type> mOrderedTypes;
    private final Properties mProps;
    /**
     * Set only through setCircular. When true, getAllTypes stops flattening here, and instanceOf
     * skips this union when it is a member of another.
     */
    private boolean mIsCircular;

    /**
     * Breadth-first walk over nested members that returns true as soon as a PolyType is reached
     * that was already seen, the starting one included. Example: with A = [Number, B] and B = [A],
     * B queues A, which is already seen, so the result is true.
     */
    public static boolean isCircular(PolyType type) {
        List<Type> items = new ArrayList<>(type.getTypes());
        Set<PolyType> seenPolyTypes = new HashSet<>();
        seenPolyTypes.add(type);

        while (!items.isEmpty()) {
            Type item = items.remove(0);
            if (item instanceof PolyType) {
                if (seenPolyTypes.contains(item)) {
                    return true;
                }

                PolyType itemPolyType = (PolyType)item;
                items.addAll(itemPolyType.getTypes());
                seenPolyTypes.add(itemPolyType);
            }
        }

        return false;
    }

    /**
     * Flattens nested unions breadth-first into their non-union members, expanding each nested
     * PolyType once so that cycles end. Duplicate leaves are kept: [Number, B] with B = [String,
     * Number] yields Number, String and Number again, in sorted member order.
     */
    public static List<Type> expandPolyType(PolyType type) {
        List<Type> result = new ArrayList<>();
        List<Type> items = new ArrayList<>(type.getTypes());
        Set<PolyType> addedPolyTypes = new HashSet<>();
        addedPolyTypes.add(type);

        while (!items.isEmpty()) {
            Type item = items.remove(0);
            if (item instanceof PolyType) {
                if (addedPolyTypes.contains(item)) {
                    continue;
                }

                PolyType itemPolyType = (PolyType)item;
                items.addAll(itemPolyType.getTypes());
                addedPolyTypes.add(itemPolyType);
            } else {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Text for t when it is printed inside parent. A union that is a typedef, or that forms a
     * cycle with parent, is printed by name, or flattened if unnamed. Other Cycleable types format
     * themselves relative to parent, and everything else falls back to toString.
     */
    public static String getTypeStringFromPolyType(Type t, PolyType parent) {
        String result = null;

        if (parent != null) {
            if (t instanceof PolyType) {
                PolyType valuePoly = (PolyType)t;
                // A temporary unnamed union holding parent and t lets isCircular find out whether
                // either one reaches the other or itself.
                List<Type> poly = Arrays.asList(parent, t);
                if (valuePoly.isTypedef() || PolyType.isCircular(new PolyType(null, poly))) {
                    result = valuePoly.circularTypeToString();
                }
            } else if (t instanceof Cycleable) {
                result = ((Cycleable)t).toStringFromPolyType(parent);
            }
        }

        if (result == null) {
            result = t.toString();
        }

        return result;
    }

    public PolyType(NamespaceId id) {
        this(id, new ArrayList<Type>());
    }

    public PolyType(NamespaceId id, List<Type> types) {
        mId = id;
        // mTypes is the caller's list itself, so sort() below reorders that list in place;
        // mOrderedTypes keeps the original order.
        mTypes = types;
        mProps = new Properties();
        mIsCircular = false;
        mOrderedTypes = new ArrayList<>(types);
        sort();
    }

    /**
     * Orders by NamespaceId with null-id members after all others. Collections.sort is stable, so
     * id-less members keep their relative order.
     */
    public void sort() {
        Collections.sort(mTypes, new Comparator<Type>() {
            @Override
            public int compare(Type type1, Type type2) {
                NamespaceId n1 = type1.getId();
                NamespaceId n2 = type2.getId();
                if (n1 == null) {
                    return n2 == null ? 0 : 1;
                } else if (n2 == null) {
                    return -1;
                } else {
                    return n1.compareTo(n2);
                }
            }
        });
    }

    /**
     * Flattens nested unions recursively. A circular union returns its own member list, not a
     * copy, without descending, so recursion through a cycle stops only if setCircular was called
     * on a union in that cycle.
     */
    public List<Type> getAllTypes() {
        if (mIsCircular) {
            return mTypes;
        }

        List<Type> allTypes = new ArrayList<>();
        for (Type type : mTypes) {
            if (type instanceof PolyType) {
                allTypes.addAll(((PolyType)type).getAllTypes());
            } else {
                allTypes.add(type);
            }
        }

        return allTypes;
    }

    public void setCircular() {
        mIsCircular = true;
    }

    public boolean isCircular() {
        return mIsCircular;
    }

    /**
     * Equal results are kept, and any disagreement becomes MAYBE; for example, YES and NO give
     * MAYBE.
     */
    private QuantumResult test(QuantumResult before, QuantumResult cur) {
        return (before == cur) ? before : QuantumResult.MAYBE;
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x) {
        return instanceOf(namespace, x, false);
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
        return instanceOf(namespace, x, makeCollectionsEqual, null);
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual,
                                    PolyType parent) {
        // Re-entered from itself with a typedef union as x: answer YES at once instead of
        // recursing again.
        if ((this == parent) && (x instanceof PolyType) && ((PolyType)x).isTypedef()) {
            return QuantumResult.YES;
        }
        QuantumResult result = null;

        List<Type> items = new ArrayList<>();
        if (x instanceof ObjectInstance) {
            // An ObjectInstance argument is replaced by the type its id resolves to, so a named
            // union reaches the PolyType branch below.
            x = namespace.find(x.getId());
        }
        if (x instanceof PolyType) {
            //Early exit if comparing two instances of the same PolyType.
            //Even if not found typedef, the PolyType would still be the same
            //so return true. Eg. Simple = Boolean or Number or Object. A
            //local Simple y = true comparing to Simple needs to be true
            //because Simple is the same PolyType (and only isTypedef() ==
            //true when Simple = blah).
            if (equals(x)) {
                return QuantumResult.YES;
            }
            // Every leaf member of x must fit this union, so nested unions in x are flattened
            // first.
            items = PolyType.expandPolyType((PolyType)x);
        } else {
            items.add(x);
        }

        for (Type type : items) {
            QuantumResult testResult = QuantumResult.NO;

            if (type instanceof ObjectInstance) {
                // Members whose id does not resolve are skipped and leave the result untouched.
                type = namespace.find(type.getId());
                if (type == null) {
                    continue;
                }
            }

            if (type instanceof Any) {
                testResult = QuantumResult.MAYBE;

            } else {
                // For one item, the best answer across this union's members wins: any YES gives
                // YES, otherwise any MAYBE gives MAYBE, otherwise NO.
                QuantumResult toTestResult = QuantumResult.NO;
                for (Type toTest : mTypes) {
                    if ((toTest instanceof PolyType) &&
                        (((PolyType)toTest).isCircular() || (toTest == parent))) {
                        continue; // Already recursed. Do not test a second time.
                    }

                    // Passing this as parent makes a member union skip testing back into this one.
                    QuantumResult instanceofResult = toTest.instanceOf(namespace, type, makeCollectionsEqual, this);

                    switch(instanceofResult) {
                        case YES:
                            toTestResult = QuantumResult.YES;
                            break;
                        case MAYBE:
                            toTestResult = (toTestResult != QuantumResult.YES) ?
                                QuantumResult.MAYBE : QuantumResult.YES;
                            break;
                        default:
                            break;
                    }
                }
                testResult = toTestResult;
            }

            // Answers across items must agree. Example: x = Number or String against this = Number
            // gives YES, then NO, which merges to MAYBE.
            result = (result == null) ? testResult : test(result, testResult);
        }

        // result is still null only when x yielded no tested item, for instance an empty union or
        // only unresolved ids.
        if (result == null) {
            return QuantumResult.NO;
        }
        return result;
    }

    /**
     * Tests x as a candidate against each flattened member of this union. Agreeing YES or NO
     * answers are kept, any disagreement or MAYBE becomes MAYBE and stays so, and an Any member
     * forces MAYBE. Example: Null against Number or Null gives NO and YES, so the result is MAYBE.
     * An empty union gives NO.
     */
    public QuantumResult checkPolyType(Namespace namespace, Type x, boolean makeCollectionsEqual) {
        QuantumResult result = null;
        for (Type type : PolyType.expandPolyType(this)) {
            if (type instanceof Any) {
                result = QuantumResult.MAYBE;
                continue;
            }
            QuantumResult instanceOf = x.instanceOf(namespace, type, makeCollectionsEqual);
            switch(instanceOf) {
                case YES:
                case NO:
                    if (result == null) {
                        result = instanceOf;
                        continue;
                    }

                    result = (result != instanceOf) ? QuantumResult.MAYBE : instanceOf;
                    break;

                case MAYBE:
                    result = QuantumResult.MAYBE;
                    break;

                default:
                    break;
            }
        }

        if (result == null) {
            return QuantumResult.NO;
        }
        return result;
    }

    @Override
    public NamespaceId getId() {
        return mId;
    }

    public boolean isTypedef() {
        // The comparison is by reference, so a null id, as given to temporary unions, also counts
        // as a typedef.
        return mId != NamespaceId.UNKNOWN;
    }

    public List<Type> getTypes() {
        return mTypes;
    }

    public List<Type> getOrderedTypes() {
        return mOrderedTypes;
    }

    @Override
    public void setId(NamespaceId id) {
        mId = id;
    }

    /**
     * Like the constructor, this keeps the given list and sorts it in place after taking a
     * snapshot of its original order.
     */
    public void setTypes(List<Type> types) {
        mTypes = types;
        mOrderedTypes = new ArrayList<>(types);
        sort();
    }

    @Override
    public String toString() {
        return toString(false);
    }

    @Override
    public String toStringFromPolyType(PolyType parent) {
        return getTypeStringFromPolyType(this, parent);
    }

    /**
     * Flattens members into unique names joined by " or ", in first-seen order, so [Number,
     * Number] prints "Number". A nested typedef union prints its id instead of expanding when it
     * is circular or when fromCircular is set, which keeps self-referencing unions from expanding
     * forever.
     */
    public String toString(boolean fromCircular) {
        List<Type> types = new ArrayList<>(mTypes);
        Set<String> typeNames = new LinkedHashSet<>();
        while (!types.isEmpty()) {
            Type type = types.remove(0);
            if (type instanceof PolyType) {
                PolyType polyType = (PolyType)type;
                if (polyType.isTypedef() && (polyType.isCircular() || fromCircular)) {
                    typeNames.add(polyType.getId().toString());
                } else {
                    types.addAll(polyType.getTypes());
                }
            } else if (type instanceof Cycleable) {
                typeNames.add(((Cycleable)type).toStringFromPolyType(this));
            } else {
                typeNames.add(type.toString());
            }
        }

        return String.join(" or ", typeNames);
    }

    public String circularTypeToString() {
        // An unnamed union prints flattened with nested typedefs kept by name; a named one prints
        // only its id.
        if (getId() == NamespaceId.UNKNOWN) {
            return toString(true);
        } else {
            return getId().toString();
        }
    }

    @Override
    public Properties getProperties() {
        return mProps;
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Type) {
            return equalsFromPolyType((Type)obj, null);
        } else {
            return false;
        }
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public boolean equalsFromPolyType(Type type, PolyType parent) {
        if (parent == null) {
            parent = this;
        } else {
            if ((this == parent) || (this == type)) {
                return true;
            }
        }

        if (type instanceof PolyType) {
            PolyType that = (PolyType)type;
            if (mTypes.size() == that.mTypes.size()) {
                for (int i = 0; i < mTypes.size(); ++i) {
                    Type a = mTypes.get(i);
                    Type b = that.mTypes.get(i);

                    if (a instanceof Cycleable) {
                        if (!((Cycleable)a).equalsFromPolyType(b, parent)) {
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

    /**
     * Builds a union with the same id in which each direct DictionaryType member is a clone with
     * the key/value assignment added. Other members, nested unions included, are reused as they
     * are, and the circular flag is carried over.
     */
    public PolyType cloneWithUpdatedDictionary(Namespace namespace, PrimitiveValue key, Type value) {
        List<Type> types = new ArrayList<>();
        for (Type type : mTypes) {
            if (type instanceof DictionaryType) {
                DictionaryType dict = ((DictionaryType)type).clone();
                dict.addAssignment(namespace, null, key, value);
                types.add(dict);
            } else {
                types.add(type);
            }
        }

        PolyType newPoly = new PolyType(mId, types);
        if (this.isCircular()) {
            newPoly.setCircular();
        }
        return newPoly;
    }

    /**
     * Return a new PolyType with every TupleType updated with the specified operation.
     * Returns null if an error occurred
     * @param method Method id used to modify tuple
     * @param argType Argument type passed to the operation
     * @param startIndex Tuple lower bound
     * @param endIndex Tuple upper bound
     * @return New PolyType if successful, otherwise null
     */
    public PolyType cloneWithUpdatedTuple(NamespaceId method, Type argType, PrimitiveValue startIndex, PrimitiveValue endIndex){
        List<Type> types = new ArrayList<>();
        for (Type toTest : mTypes) {
            if (toTest instanceof TupleType){
                Type result = ((TupleType)toTest).doOperation(method, argType, startIndex, endIndex);
                if (result == null){
                    // A single failed tuple operation abandons the whole clone; no partial union
                    // is returned.
                    return null;
                } else {
                    types.add(result);
                }
            } else {
                types.add(toTest);
            }
        }
        // Non-tuple members are shared with this union rather than copied, and the id and circular
        // flag carry over.
        PolyType newPoly = new PolyType(mId, types);
        if (this.isCircular()) {
            newPoly.setCircular();
        }
        return newPoly;
    }
}
