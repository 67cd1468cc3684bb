/*
 * Walks a Monkeybrains parse tree and records whether any break or return statement appears in it;
 * callers visit a subtree, then read getResult.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;

public class BreakReturnTest extends MonkeybrainsBaseVisitor<Boolean>
{

       /**
        * Once set it is never cleared, so reusing an instance carries over earlier finds.
        */
       private boolean mBreakReturnFound = false;        
        
       public boolean getResult() {
                return mBreakReturnFound;
       }
         
       @Override
       public Boolean visitBreakStatement(MonkeybrainsParser.BreakStatementContext aContext) {
                 mBreakReturnFound = true;
                 return true;
       }

       @Override
       public Boolean visitReturnStatement(MonkeybrainsParser.ReturnStatementContext aContext) {
                 mBreakReturnFound = true;
                 return true;
       }
}
