/*
 * Counts the local variable slots a function needs by walking its parse tree. Each variable
 * definition adds one, and each catch clause adds one for its exception variable, so callers visit
 * the body and then read getCount.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;

/**
 * Simple visitor to count local variables in a function.
 */
public class LocalVariableCounter extends MonkeybrainsBaseVisitor<Boolean> {
  private int mCount = 0;

  /**
   * @return the total number of local variables needed to execute a function
   */
  public int getCount() {
    return mCount;
  }

  @Override
  public Boolean visitVarDef(MonkeybrainsParser.VarDefContext ctx) {
    ++mCount;
    return true;
  }

  @Override
  public Boolean visitTryStatement(MonkeybrainsParser.TryStatementContext ctx) {
    visitChildren(ctx.tryBlock().codeBlock());

    if (ctx.catchTypeBlock() != null) {
      // Each typed catch clause binds its own exception variable; two typed catches add two before
      // their bodies are visited.
      mCount += ctx.catchTypeBlock().size();
      for (MonkeybrainsParser.CatchTypeBlockContext c : ctx.catchTypeBlock()) {
        visitChildren(c.codeBlock());
      }
    }

    if (ctx.catchBlock() != null) {
      // The untyped catch block also binds one variable.
      ++mCount;
      visitChildren(ctx.catchBlock().codeBlock());
    }

    if (ctx.finallyBlock() != null) {
      visitChildren(ctx.finallyBlock().codeBlock());
    }

    return true;
  }
}
