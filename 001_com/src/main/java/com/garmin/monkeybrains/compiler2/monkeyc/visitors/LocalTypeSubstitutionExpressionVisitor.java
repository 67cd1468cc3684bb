/*
 * Turns a condition expression into a `TypeSubstitution` that narrows the type of a variable. Four
 * shapes are recognized: `x == null`, `x != null` (with the variable on either side), `x
 * instanceof T` and `x has :sym`. The variable comes from `LocalTypeSubstitutionLocalsVisitor` and
 * the type text from `LocalTypeSubstitutionTypeVisitor`; the locals table then decides whether the
 * variable is local or a member. Other supported operators give `TypeSubstitution.EMPTY`, while
 * expressions without exactly two operands, or of any other form, throw `CompilerException`.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.monkeyc.LocalsSymbolTable;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution.LocalTypeSubstitution;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution.TypeSubstitution;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution.TypeSubstitutionNode;

import java.util.List;

public class LocalTypeSubstitutionExpressionVisitor extends MonkeyC2020BaseVisitor<TypeSubstitution> {
    private final LocalTypeSubstitutionTypeVisitor mTypeVisitor;
    private final LocalTypeSubstitutionLocalsVisitor mLocalsVisitor;
    private final LocalsSymbolTable mSymbolTable;

    public LocalTypeSubstitutionExpressionVisitor(LocalsSymbolTable locals) {
        mTypeVisitor = new LocalTypeSubstitutionTypeVisitor();
        mLocalsVisitor = new LocalTypeSubstitutionLocalsVisitor();
        mSymbolTable = locals;
    }

    @Override
    public TypeSubstitution visitExpression(MonkeyC2020Parser.ExpressionContext ctx) {
        // The branch is picked by which operator child is present: an equality, simple-expression
        // or term operator.
        if(ctx.expressionOps() != null) {
            return visitEqualityExpression(ctx);
        } else if(ctx.simpleExpressionOps() != null) {
            return visitSimpleExpression(ctx);
        } else if(ctx.termOps() != null) {
            return visitTerm(ctx);
        }

        throw new CompilerException("Unexpected expression found during substitution processing '" +
                ctx.getText() + "'.");
    }

    public TypeSubstitution visitEqualityExpression(MonkeyC2020Parser.ExpressionContext ctx) {
        List<MonkeyC2020Parser.ExpressionContext> expCtx = ctx.expression();
        if(expCtx.size() != 2) {
            throw new CompilerException("Cannot parse unsupported equality expression '"+ctx.getText()+"'.");
        }

        boolean negate = false;
        // Only `==` and `!=` can narrow a type; any other operator in this group yields EMPTY
        // rather than an error.
        switch(ctx.expressionOps().getText()) {
            case "!=":
                negate = true;
                break;
            case "==":
                break;
            default:
                return TypeSubstitution.EMPTY;
        }


        // The left operand is tried as the variable first. For `null == x` the left side is a null
        // literal, which is not a variable, so the operands swap and `x` is paired with the type
        // of `null`. For `x == y` the left side is accepted and no swap happens.
        TypeSubstitution.Variable var = mLocalsVisitor.visitExpression(expCtx.get(0));
        String expr;
        if(var != null) {
            expr = mTypeVisitor.visitExpression(expCtx.get(1));
        } else {
            var = mLocalsVisitor.visitExpression(expCtx.get(1));
            expr = mTypeVisitor.visitExpression(expCtx.get(0));
        }
        // Only comparison with `null` narrows, so `x == y` gives EMPTY because the type visitor
        // returns `y` rather than `Null`.
        if(var == null || expr == null || !expr.equals("Null")) {
            return TypeSubstitution.EMPTY;
        }

        // A symbol missing from the locals table (`getEntry` returns -1) is treated as a member;
        // this replaces whatever scope the locals visitor assigned.
        TypeSubstitution.VariableScope varScope = mSymbolTable.getEntry(var.getVarSymbol()) == -1 ?
                TypeSubstitution.VariableScope.MEMBER :
                TypeSubstitution.VariableScope.LOCAL;

        var.setVariableScope(varScope);

        // `x == null` gives the substitution directly; `x != null` wraps the same substitution in
        // a negated node.
        if(!negate) {
            LocalTypeSubstitution block = new LocalTypeSubstitution(var, expr);
            return block;
        } else {
            TypeSubstitution block = TypeSubstitutionNode.createNegatedTypeSubstitution(
                    new LocalTypeSubstitution(var, expr));
            return block;
        }
    }

    public TypeSubstitution visitSimpleExpression(MonkeyC2020Parser.ExpressionContext ctx) {
        List<MonkeyC2020Parser.ExpressionContext> expCtx = ctx.expression();
        if(expCtx.size() != 2) {
            throw new CompilerException("Cannot parse unsupported simple expression '"+ctx.getText()+"'.");
        }

        // Any other simple-expression operator falls through to EMPTY.
        if(ctx.simpleExpressionOps().getText().equals("instanceof")) {
            TypeSubstitution.Variable var = mLocalsVisitor.visitExpression(expCtx.get(0));
            String expr = mTypeVisitor.visitExpression(expCtx.get(1));

            if(var != null && expr != null) {
                TypeSubstitution.VariableScope varScope = mSymbolTable.getEntry(var.getVarSymbol()) == -1 ?
                        TypeSubstitution.VariableScope.MEMBER :
                        TypeSubstitution.VariableScope.LOCAL;

                var.setVariableScope(varScope);

                LocalTypeSubstitution block = new LocalTypeSubstitution(var, expr);
                return block;
            }
        }

        return TypeSubstitution.EMPTY;
    }

    public TypeSubstitution visitTerm(MonkeyC2020Parser.ExpressionContext ctx) {
        List<MonkeyC2020Parser.ExpressionContext> expCtx = ctx.expression();
        if(expCtx.size() != 2) {
            throw new CompilerException("Cannot parse unsupported term expression '"+ctx.getText()+"'.");
        }

        String op = ctx.termOps().getText();
        if(op.equals("instanceof")) {
            TypeSubstitution.Variable var = mLocalsVisitor.visitExpression(expCtx.get(0));
            String expr = mTypeVisitor.visitExpression(expCtx.get(1));

            if(var != null && expr != null) {
                TypeSubstitution.VariableScope varScope = mSymbolTable.getEntry(var.getVarSymbol()) == -1 ?
                        TypeSubstitution.VariableScope.MEMBER :
                        TypeSubstitution.VariableScope.LOCAL;

                var.setVariableScope(varScope);

                LocalTypeSubstitution block = new LocalTypeSubstitution(var, expr);
                return block;
            }
        } else if(op.equals("has")) {
            TypeSubstitution.Variable var = mLocalsVisitor.visitExpression(expCtx.get(0));
            // The right operand is taken as raw source text, and it must begin with `:` to count
            // as a symbol.
            String expr = expCtx.get(1).getText();

            if(var != null && expr != null && expr.startsWith(":")) {
                // For `x has :foo` the type becomes `interface { var foo; }`, which narrows `x` to
                // a type that declares a member `foo`.
                String type = String.format("interface { var %s; }", expr.substring(1));
                TypeSubstitution.VariableScope varScope = mSymbolTable.getEntry(var.getVarSymbol()) == -1 ?
                        TypeSubstitution.VariableScope.MEMBER :
                        TypeSubstitution.VariableScope.LOCAL;

                var.setVariableScope(varScope);

                LocalTypeSubstitution block = new LocalTypeSubstitution(var, type);
                return block;
            }
        }

        return TypeSubstitution.EMPTY;
    }
}
