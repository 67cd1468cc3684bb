/*
 * Computes a complement: the input types that the subexpression did not select. Membership uses
 * `equals`, so a result the subexpression created (for example `{mType}` from a cast to an
 * unrelated interface) removes nothing. With input {A, B} and a subexpression yielding {A}, the
 * result is {B}.
 */
package com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.types.Type;

import java.util.HashSet;
import java.util.Set;

public class Not implements TypeCastExpression {
    private final TypeCastExpression mSubExpr;

    public Not(TypeCastExpression subExpr) {
        mSubExpr = subExpr;
    }

    @Override
    public Set<Type> process(Set<Type> type, Namespace namespace) {
        Set<Type> subExpr = mSubExpr.process(type, namespace);
        Set<Type> result = new HashSet<>();
        // Input order is preserved only as far as the `HashSet` allows. Only exact `equals`
        // matches are removed.
        for (Type t : type) {
            boolean hasType = false;
            for (Type p_t : subExpr) {
                if (p_t.equals(t)) {
                    hasType = true;
                    break;
                }
            }
            if (!hasType) {
                result.add(t);
            }
        }

        return result;
    }

    @Override
    public Set<Type> extractTypes() {
        // Reports the negated expression's named types, the same as without the negation.
        return mSubExpr.extractTypes();
    }

    @Override
    public String toString() {
        return String.format("!%s", mSubExpr.toString());
    }
}
