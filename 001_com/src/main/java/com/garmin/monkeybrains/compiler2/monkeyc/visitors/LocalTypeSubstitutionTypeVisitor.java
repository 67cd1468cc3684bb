package com.garmin.monkeybrains.compiler2.monkeyc.visitors;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;

/**
 * Turns an operand into a type-name string. A dotted name becomes text like "a.b.c", the null
 * literal becomes "Null", and anything with indexing or calls gives null.
 */
public class LocalTypeSubstitutionTypeVisitor extends MonkeyC2020BaseVisitor<String> {
    private String expandLValue(MonkeyC2020Parser.PrimaryContext ctx) {
        MonkeyC2020Parser.PrimaryFirstContext pFCtx = ctx.primaryFirst();
        String result = "";
        if(pFCtx.literal() == null) {
            // No literal to start off with.
            return null;
        } else {
            if(pFCtx.literal().symbolReference() != null) {
                result = pFCtx.literal().symbolReference().getText();
            } else if(pFCtx.literal().BLING() != null) {
                // The global-scope marker is kept as "$", so "$.Foo" expands to "$.Foo".
                result = "$";
            } else {
                // Try the remaining literal forms (null, self).
                result = visitLiteral(pFCtx.literal());
                if(result == null) {
                    // Couldn't expand it.
                    return null;
                }
            }
        }

        // Array access, not supported in this case.
        if(!ctx.arrayAccess().isEmpty()) {
            return null;
        }

        // Parse the suffixes and get the scoped name
        for(MonkeyC2020Parser.PrimarySuffixContext suffix : ctx.primarySuffix()) {
            // Array access, not supported in this case.
            if(!suffix.arrayAccess().isEmpty()) {
                return null;
            }
            // Function invocation or initialization, not supported in this case.
            if(suffix.invocation() != null) {
                return null;
            }

            // Example: for a.b.c, the result starts as "a" and the suffixes append ".b" and then
            // ".c".
            result += "." + suffix.symbolReference().getText();
        }

        return result;
    }

    @Override
    public String visitPrimary(MonkeyC2020Parser.PrimaryContext ctx) {
        return expandLValue(ctx);
    }

    @Override
    public String visitLiteral(MonkeyC2020Parser.LiteralContext ctx) {
        if(ctx.nullReference() != null) {
            // visitEqualityExpression compares against this exact string.
            return "Null";
        } else if(ctx.symbolReference() != null) {
            // Assume it will be a symbol representing a type.
            return ctx.symbolReference().getText();
        } else if(ctx.self() != null) {
            return "self";
        }

        return null;
    }
}
