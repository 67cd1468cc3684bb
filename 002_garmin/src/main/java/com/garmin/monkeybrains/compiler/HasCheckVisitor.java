package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;

import java.util.List;

/**
 * Quick visitor to gather all of the symbols referenced within a has check.
 */
public class HasCheckVisitor extends MonkeybrainsBaseVisitor<Void> {

  private final Context mCompilerContext;
  private boolean mInHasContext;

  public HasCheckVisitor(Context aCompilerContext) {

    mCompilerContext = aCompilerContext;
    mInHasContext = false;
  }

  @Override
  public Void visitTerm(MonkeybrainsParser.TermContext ctx) {
    // factor(0) is the left operand; factor(i) follows the i-th operator.
    int termIndex = 1;

    visitChildren(ctx.factor(0));

    List<MonkeybrainsParser.TermOpsContext> termOpsContexts = ctx.termOps();
    for (MonkeybrainsParser.TermOpsContext tocx : termOpsContexts) {
      if (tocx.HAS() != null) {
        // Flag that we're inside a has expression
        mInHasContext = true;
      }

      // Visit the other half
      visitChildren(ctx.factor(termIndex++));

      mInHasContext = false;
    }

    return null;
  }

  @Override
  public Void visitSymbolref(MonkeybrainsParser.SymbolrefContext ctx) {

    // We're in a has expression so grab the symbol
    if (mInHasContext) {
      // Drops the first character of the reference text before recording it.
      mCompilerContext.addSymbolContext(15, ctx.getText().substring(1));
    }

    return null;
  }
}
