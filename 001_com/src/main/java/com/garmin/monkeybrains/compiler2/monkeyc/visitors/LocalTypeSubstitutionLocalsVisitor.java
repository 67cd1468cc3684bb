/*
 * Picks the variable out of one operand of a condition, returning null when the operand is not a
 * plain variable reference. Accepted forms are a bare symbol, `self`, or `self.sym` with exactly
 * one suffix and no call or indexing. A bare symbol or `self` is tagged LOCAL and `self.sym` is
 * tagged MEMBER under the name `sym`. A null result tells the caller to try the other operand or
 * to give up.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution.TypeSubstitution;

import java.util.List;

public class LocalTypeSubstitutionLocalsVisitor extends MonkeyC2020BaseVisitor<TypeSubstitution.Variable> {
    @Override
    public TypeSubstitution.Variable visitExpression(MonkeyC2020Parser.ExpressionContext ctx) {
        // Compound expressions have no direct factor child and always return null.
        if(ctx.factor() != null) {
            return visitFactor(ctx.factor());
        }

        return null;
    }

    @Override
    public TypeSubstitution.Variable visitFactor(MonkeyC2020Parser.FactorContext ctx) {
        List<MonkeyC2020Parser.FactorPrefixContext> prefixCtx = ctx.factorPrefix();
        // A prefixed factor, or one carrying a type declaration, is not a plain reference.
        if(prefixCtx != null && !prefixCtx.isEmpty()) {
            return null;
        }

        List<MonkeyC2020Parser.TypedeclContext> typeCtx = ctx.typedecl();
        if(typeCtx != null && !typeCtx.isEmpty()) {
            return null;
        }

        // A signed operand such as `-x` is rejected; only an unsigned primary goes on.
        if(ctx.sign() == null) {
            return visitPrimary(ctx.primary());
        }

        return null;
    }

    @Override
    public TypeSubstitution.Variable visitPrimary(MonkeyC2020Parser.PrimaryContext ctx) {
        MonkeyC2020Parser.LiteralContext literalCtx = ctx.primaryFirst().literal();
        if(literalCtx != null) {
            // Indexing such as `a[0]` names an element rather than the variable itself.
            if(!ctx.arrayAccess().isEmpty()) {
                return null;
            }
            List<MonkeyC2020Parser.PrimarySuffixContext> suffixCtx = ctx.primarySuffix();
            if(suffixCtx == null || suffixCtx.isEmpty()) {
                return visitLiteral(literalCtx);
            }

            // Special case for self.symbol
            if(suffixCtx.size() == 1 && literalCtx.self() != null) {
                MonkeyC2020Parser.PrimarySuffixContext selfSuffixCtx = suffixCtx.get(0);
                if (selfSuffixCtx.invocation() == null && selfSuffixCtx.arrayAccess().isEmpty()) {
                    return new TypeSubstitution.Variable(selfSuffixCtx.symbolReference().getText(),
                            TypeSubstitution.VariableScope.MEMBER);
                }
            }
            return null;
        }

        return null;
    }

    @Override
    public TypeSubstitution.Variable visitLiteral(MonkeyC2020Parser.LiteralContext ctx) {
        MonkeyC2020Parser.SymbolReferenceContext symbol = ctx.symbolReference();
        // A null literal matches neither branch and returns null, which is how the equality check
        // tells the `null` side from the variable side.
        if(symbol != null) {
            return new TypeSubstitution.Variable(symbol.getText(),
                    TypeSubstitution.VariableScope.LOCAL);
        } else if(ctx.self() != null) {
            return new TypeSubstitution.Variable("self",
                    TypeSubstitution.VariableScope.LOCAL);
        }

        return null;
    }
}
