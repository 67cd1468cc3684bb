/*
 * Walks the children of a class definition and reports whether any function signature is named
 * initialize.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;

public class HasInitializeMethodCheck extends MonkeyC2020BaseVisitor<Boolean>
{
    private static final String LABEL_INITIALIZE = "initialize";

    private boolean mHasInitialize= false;

    public boolean hasInitialize(MonkeyC2020Parser.ClassdefContext ctx)
    {
        visitChildren(ctx);

        return mHasInitialize;
    }

    @Override
    public Boolean visitFunctionSignature(MonkeyC2020Parser.FunctionSignatureContext ctx)
    {
        // The name match is case-sensitive, and since the flag is never reset, a reused instance
        // stays true after one match.
        if (ctx.id.getText().equals(LABEL_INITIALIZE))
        {
            mHasInitialize = true;
        }
        return new Boolean(mHasInitialize);
    }
}
