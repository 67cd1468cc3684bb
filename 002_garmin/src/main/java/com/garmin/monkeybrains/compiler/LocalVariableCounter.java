/*
 * Counts variable definitions in a parse tree; each visited `VarDef` node adds one to the total
 * `getCount` reports.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;

public class LocalVariableCounter extends MonkeybrainsBaseVisitor<Boolean> {
    private int mCount;

    public LocalVariableCounter() {
        mCount = 0;
    }
    
    public int getCount() {
        return mCount;
    }
    
    @Override
    public Boolean visitVarDef(MonkeybrainsParser.VarDefContext ctx) {
        mCount++;
        return true;
    }
}
