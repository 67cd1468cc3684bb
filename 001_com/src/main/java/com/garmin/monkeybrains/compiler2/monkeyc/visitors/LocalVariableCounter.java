/*
 * Counts the local variable slots a code body needs. Each `var` definition adds one, and a try
 * statement adds one more for each typed catch and one for an untyped catch, then walks the try,
 * catch and finally bodies. The count only grows, so a fresh instance is needed for each body.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;

public class LocalVariableCounter extends MonkeyC2020BaseVisitor<Boolean> {
    private int mCount;

    public LocalVariableCounter() {
        mCount = 0;
    }

    public int getCount() {
        return mCount;
    }

    @Override
    public Boolean visitVarDef(MonkeyC2020Parser.VarDefContext ctx) {
        mCount++;
        return true;
    }

    @Override
    public Boolean visitTryStatement(MonkeyC2020Parser.TryStatementContext ctx) {
        // Bodies are visited explicitly so that the catch variables can be counted next to them; a
        // try containing one `var`, with two typed catches and one untyped catch that each hold
        // one `var`, gives 4 + 2 + 1 = 7.
        visitChildren(ctx.tryBlock().codeBlock());

        if(ctx.catchTypeBlock() != null) {
            mCount += ctx.catchTypeBlock().size(); // catch (Foo e)
            for(MonkeyC2020Parser.CatchTypeBlockContext c : ctx.catchTypeBlock()) {
                visitChildren(c.codeBlock());
            }
        }

        if(ctx.catchBlock() != null) {
            mCount++; // catch (e)
            visitChildren(ctx.catchBlock().codeBlock());
        }

        if(ctx.finallyBlock() != null) {
            visitChildren(ctx.finallyBlock().codeBlock());
        }

        return true;
    }
}
