/*
 * Applies one named type from a type-cast expression to a set of candidate types and returns what
 * the candidates become after the cast. An interface keeps the candidates it relates to, or itself
 * if there are none. `Any` passes the input through. Any other type matches array and dictionary
 * shapes by kind, drops candidates that are definitely not instances of it, and replaces loose
 * candidates (`Any`, class definitions, interfaces, or poly types made only of these) with the
 * cast type itself.
 */
package com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr;

import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.Any;
import com.garmin.monkeybrains.compiler2.ir.types.CollectionType;
import com.garmin.monkeybrains.compiler2.ir.types.DictionaryType;
import com.garmin.monkeybrains.compiler2.ir.types.InterfaceType;
import com.garmin.monkeybrains.compiler2.ir.types.ObjectInstance;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.TupleType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.types.Type.QuantumResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CastType implements TypeCastExpression {
    private final Type mType;

    public CastType(Type type) {
        mType = type;
    }

    @Override
    public Set<Type> process(Set<Type> type, Namespace namespace) {
        Set<Type> result = new HashSet<>();
        // Each candidate `t` with `mType.instanceOf(t)` equal to YES is kept. If none qualify, the
        // interface itself is returned, so this branch never yields an empty set.
        if (mType instanceof InterfaceType) {
            for (Type t : type) {
                QuantumResult instanceOf = mType.instanceOf(namespace, t);
                if (instanceOf == QuantumResult.YES) {
                    result.add(t);
                }
            }
            if (result.isEmpty()) {
                result.add(mType);
            }
        } else if (mType instanceof Any) {
            // Returns the caller's own set object rather than a copy.
            return type;
        } else {
            boolean isArray = false;
            boolean isDictionary = false;
            // With a null id both flags stay false, so every collection, dictionary and tuple
            // candidate is dropped.
            if (mType.getId() != null) {
                isArray = mType.getId().equals(NamespaceId.ARRAY);
                isDictionary = mType.getId().equals(NamespaceId.DICTIONARY);
            }

            for (Type t : type) {
                // Containers match only by kind. For example, a cast to the array id keeps array
                // collections and tuples. A cast to the dictionary id keeps dictionary collections
                // and `DictionaryType`, and every mismatch is silently dropped.
                if (t instanceof CollectionType) {
                    final CollectionType container = (CollectionType)t;
                    if (isArray && container.isArray()) {
                        result.add(container);
                    } else if (isDictionary && container.isDictionary()) {
                        result.add(container);
                    }
                } else if (t instanceof DictionaryType) {
                    if (isDictionary) {
                        result.add(t);
                    }
                } else if (t instanceof TupleType) {
                    if (isArray) {
                        result.add(t);
                    }
                } else {
                    QuantumResult instanceOf = t.instanceOf(namespace, mType);
                    // Only a definite NO discards the candidate; any other answer keeps it in
                    // play.
                    if (instanceOf == QuantumResult.NO) continue;

                    if (t instanceof ObjectInstance) {
                        // An object instance whose id resolves in the namespace is swapped for its
                        // class definition, so the check below treats it as loose and yields the
                        // cast type.
                        Type classdef = namespace.find(t.getId());
                        if (classdef != null) {
                            t = classdef;
                        }
                    }

                    boolean castPolyType = false;
                    // A poly type counts as loose only if every member is `Any`, `Classdef` or
                    // `InterfaceType`; the first other member stops the scan. A poly type with no
                    // members stays loose.
                    if (t instanceof PolyType) {
                        castPolyType = true;
                        Iterator<Type> iterator = ((PolyType) t).getAllTypes().iterator();
                        while(iterator.hasNext()) {
                            Type polyType = iterator.next();
                            if (!(polyType instanceof Any) && !(polyType instanceof Classdef) && !(polyType instanceof InterfaceType)) {
                                castPolyType = false;
                                break;
                            }
                        }
                    }

                    // Loose candidates are narrowed to the cast type. For example, an `Any`
                    // candidate cast to some class becomes that class, while a candidate that is
                    // neither loose nor a container is kept as it is.
                    if ((t instanceof Any || t instanceof Classdef || t instanceof InterfaceType) || castPolyType) {
                        result.add(mType);
                    }
                    else {
                        result.add(t);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public Set<Type> extractTypes() {
        // A single-element set holding just the cast type.
        return new HashSet<>(Arrays.asList(mType));
    }

    @Override
    public String toString() {
        return mType.toString();
    }
}
