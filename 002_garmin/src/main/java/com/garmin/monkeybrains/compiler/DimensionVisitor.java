/*
 * Reduces a dimension expression from the Monkeybrains grammar to one constant node. The visit
 * methods flatten the parse tree into a postfix stack: operands are pushed before their operator,
 * and a unary sign becomes a 0, then the operand, then the sign operator. toConstantNode gives the
 * context and this stack to ConstantProcessor.preValuate, adopts the stack it returns, and yields
 * a node only when exactly one remains. Numbers that fail to parse are reported through the
 * resource compiler context and replaced by integer 0.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;
import com.garmin.monkeybrains.compiler.primitiveops.ConstantProcessor;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;

import java.util.Stack;

import org.antlr.v4.runtime.ParserRuleContext;

public class DimensionVisitor extends MonkeybrainsBaseVisitor<ExpressionNode>
{
    private ResourceCompilerContext mContext;
    /**
     * Shared by every visit method and replaced by the stack preValuate returns.
     */
    private Stack<ExpressionNode> mPostfixTree;

    public DimensionVisitor(ResourceCompilerContext context)
    {
        mContext = context;
        mPostfixTree = new Stack<ExpressionNode>();
    }

    public ExpressionNode toConstantNode(ParserRuleContext ctx)
    {
        ConstantProcessor cp = new ConstantProcessor(null, mPostfixTree, null);
        mPostfixTree = cp.preValuate(ctx);
        // One node means the expression reduced fully; an empty stack or several leftover nodes
        // give null. Popping leaves the stack empty.
        if (mPostfixTree.size() == 1)
        {
            return mPostfixTree.pop();
        }
        return null;
    }

    @Override
    public ExpressionNode visitExpression(MonkeybrainsParser.ExpressionContext ctx)
    {
        return super.visitExpression(ctx);
    }

    /**
     * The parsed Number's boxed type picks the node type, so a Long yields a LONG node. On a parse
     * error an INT 0 is still pushed, keeping the stack balanced for the operators that follow.
     */
    @Override
    public ExpressionNode visitNumber(MonkeybrainsParser.NumberContext ctx)
    {
        ExpressionNode node = new ExpressionNode();

        try
        {
            Number num = Context.parseNumber(ctx);
            if (num instanceof Integer)
            {
                node.mType = ExpressionNode.Type.INT;
                node.mIntValue = (Integer) num;
            }
            else if (num instanceof Long)
            {
                node.mType = ExpressionNode.Type.LONG;
                node.mLongValue = (Long) num;
            }
            else if (num instanceof Float)
            {
                node.mType = ExpressionNode.Type.FLOAT;
                node.mFloatValue = (Float) num;
            }
            else if (num instanceof Double)
            {
                node.mType = ExpressionNode.Type.DOUBLE;
                node.mDoubleValue = (Double) num;
            }
        }
        catch (Context.ParseNumberException ex)
        {
            mContext.error(new com.garmin.monkeybrains.compiler.errors.Error(String.format("Could not parse dimension constant '%s'.", ctx.getText())));
            node.mType = ExpressionNode.Type.INT;
            node.mIntValue = 0;
        }
        mPostfixTree.push(node);

        return node;
    }

    @Override
    public ExpressionNode visitPrimary(MonkeybrainsParser.PrimaryContext ctx)
    {
        if (ctx.literal() != null)
        {
            return visitLiteral(ctx.literal());
        }
        else if (ctx.expression() != null)
        {
            return visitExpression(ctx.expression());
        }
        // A primary that is neither a literal nor a parenthesized expression pushes nothing.
        return defaultResult();
    }

    @Override
    public ExpressionNode visitFactor(MonkeybrainsParser.FactorContext ctx)
    {
        if (ctx.primary() != null)
        {
            // A leading sign is rewritten as a binary operation with zero; -5 is pushed as 0, 5, -
            // and so evaluates as 0 - 5.
            if (ctx.pn != null)
            {
                ExpressionNode zero = new ExpressionNode();
                zero.mType = ExpressionNode.Type.INT;
                zero.mIntValue = 0;
                mPostfixTree.push(zero);

            }
            ExpressionNode primary = visitPrimary(ctx.primary());
            if (ctx.pn != null)
            {
                ExpressionNode op = new ExpressionNode();
                op.mType = ExpressionNode.Type.OPERATION;
                op.mOperation = ctx.pn.getText();
                mPostfixTree.push(op);
            }
            return primary;
        }

        return defaultResult();
    }

    @Override
    public ExpressionNode visitLiteral(MonkeybrainsParser.LiteralContext ctx)
    {
        return super.visitLiteral(ctx);
    }

    @Override
    public ExpressionNode visitTerm(MonkeybrainsParser.TermContext ctx)
    {
        // Operators are pushed after their right factor, which keeps them left associative: a*b/c
        // becomes a b * c /. Only the first factor's node is returned; the full term lives on the
        // stack.
        ExpressionNode f1 = visitFactor(ctx.factor(0));
        int index = 1;
        for (MonkeybrainsParser.TermOpsContext operation : ctx.termOps())
        {
            visitFactor(ctx.factor(index));
            index += 1;
            ExpressionNode op = new ExpressionNode();
            op.mType = ExpressionNode.Type.OPERATION;
            op.mOperation = operation.getText();
            mPostfixTree.push(op);
        }
        return f1;
    }

    @Override
    public ExpressionNode visitSimpleExpression(MonkeybrainsParser.SimpleExpressionContext ctx)
    {
        // Additive operators follow the same postfix order as in visitTerm; the result is on the
        // stack, not in the return value.
        visitTerm(ctx.term(0));
        int index = 1;
        for (MonkeybrainsParser.SimpleExpressionOpsContext ctx2 : ctx.simpleExpressionOps())
        {
            visitTerm(ctx.term(index));
            index += 1;
            ExpressionNode op = new ExpressionNode();
            op.mType = ExpressionNode.Type.OPERATION;
            op.mOperation = ctx2.getText();
            mPostfixTree.push(op);
        }
        return defaultResult();
    }

}
