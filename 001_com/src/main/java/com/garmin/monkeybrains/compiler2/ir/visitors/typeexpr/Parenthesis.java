/*
 * A grouping node that passes `process` and `extractTypes` straight to its subexpression. Only
 * `toString` differs, wrapping the text in parentheses so the printed form keeps the grouping.
 */
package com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.types.Type;

import java.util.Set;

public class Parenthesis implements TypeCastExpression {
    private final TypeCastExpression mSubExpr;

    public Parenthesis(TypeCastExpression subExpr) {
        mSubExpr = subExpr;
    }

    @Override
    public Set<Type> process(Set<Type> type, Namespace namespace) {
        return mSubExpr.process(type, namespace);
    }

    @Override
    public Set<Type> extractTypes() {
        return mSubExpr.extractTypes();
    }

    @Override
    public String toString() {
        return String.format("(%s)", mSubExpr.toString());
    }
}
