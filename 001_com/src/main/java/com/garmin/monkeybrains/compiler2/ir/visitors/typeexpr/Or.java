/*
 * Evaluates both operands on the same input and returns the union of their results. Duplicate
 * types collapse in the set, and `extractTypes` likewise unites the types each side names. Each
 * side sees the full input, not what the other side removed, so `Or` never narrows beyond the
 * wider operand.
 */
package com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.types.Type;

import java.util.HashSet;
import java.util.Set;

public class Or implements TypeCastExpression {
    private final TypeCastExpression mLeft;
    private final TypeCastExpression mRight;

    public Or(TypeCastExpression left, TypeCastExpression right) {
        mLeft = left;
        mRight = right;
    }
    @Override
    public Set<Type> process(Set<Type> type, Namespace namespace) {
        Set<Type> left = mLeft.process(type, namespace);
        Set<Type> right = mRight.process(type, namespace);
        Set<Type> result = new HashSet<>();
        result.addAll(left);
        result.addAll(right);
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
        return String.format("%s || %s", mLeft.toString(), mRight.toString());
    }
}
