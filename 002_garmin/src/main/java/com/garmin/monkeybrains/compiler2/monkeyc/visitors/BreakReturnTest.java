/*
 * Visitor that raises a flag once a break or return statement is visited; callers walk a subtree
 * with it, then read getResult.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;

public class BreakReturnTest extends MonkeyC2020BaseVisitor<Boolean>
{
    private boolean mBreakReturnFound = false;

    public boolean getResult()
    {
        return mBreakReturnFound;
    }

    @Override
    public Boolean visitBreakStatement(MonkeyC2020Parser.BreakStatementContext ctx)
    {
        // The flag is never cleared, so a reused instance keeps reporting true.
        mBreakReturnFound = true;
        return true;
    }

    @Override
    public Boolean visitReturnStatement(MonkeyC2020Parser.ReturnStatementContext ctx)
    {
        mBreakReturnFound = true;
        return true;
    }
}
