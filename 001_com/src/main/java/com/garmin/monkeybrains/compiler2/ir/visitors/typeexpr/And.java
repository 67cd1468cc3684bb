/*
 * Narrows a set of candidate types to what satisfies both operand expressions. Each operand
 * processes the same input set on its own, and every left/right pair of results is then reduced to
 * one type by `instanceOf`. A pair with no `instanceOf` match is merged if both sides are
 * interfaces.
 */
package com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.types.InterfaceType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.types.Type.QuantumResult;

import java.util.HashSet;
import java.util.Set;

public class And implements TypeCastExpression {
    private final TypeCastExpression mLeft;
    private final TypeCastExpression mRight;

    public And(TypeCastExpression left, TypeCastExpression right) {
        mLeft = left;
        mRight = right;
    }

    @Override
    public Set<Type> process(Set<Type> type, Namespace namespace) {
        Set<Type> left = mLeft.process(type, namespace);
        Set<Type> right = mRight.process(type, namespace);
        Set<Type> result = new HashSet<>();
        for (Type ltype : left) {
            for (Type rtype : right) {
                // The pair is tested in both directions and the first YES decides. So when each
                // type answers YES against the other, `rtype` is kept. A pair with neither YES and
                // not both interfaces adds nothing, and an empty set from either operand gives an
                // empty result.
                QuantumResult instanceOf = ltype.instanceOf(namespace, rtype);
                if (instanceOf == QuantumResult.YES) {
                    result.add(rtype);
                } else {
                    instanceOf = rtype.instanceOf(namespace, ltype);
                    if (instanceOf == QuantumResult.YES) {
                        result.add(ltype);
                    } else if (ltype instanceof InterfaceType && rtype instanceof InterfaceType) {
                        // Neither type is an instance of the other, so two interfaces combine into
                        // one merged interface type rather than being dropped.
                        InterfaceType merged = ((InterfaceType) ltype).merge((InterfaceType)rtype);
                        result.add(merged);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public Set<Type> extractTypes() {
        Set<Type> left = mLeft.extractTypes();
        Set<Type> right = mRight.extractTypes();
        Set<Type> result = new HashSet<>(left);
        result.addAll(right);
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s && %s", mLeft.toString(), mRight.toString());
    }
}
