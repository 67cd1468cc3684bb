/*
 * Walks class member declarations and records names marked protected or hidden under one class
 * symbol in the context's ProtectedClassSymbols, together with the parent name. In API builds,
 * declarations whose annotations mark them as excluded are skipped, and so are listed enum
 * entries.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;

import java.util.List;

import org.antlr.v4.runtime.tree.ParseTree;

public class ProtectedSymbolAggregator extends MonkeybrainsBaseVisitor<Void> {
  private final String mClassSymbol;
  private final String mXtends;
  private final Context mContext;

  public ProtectedSymbolAggregator(final String symbol, final String xtends, final Context context) {
    super();
    mClassSymbol = symbol;
    mXtends = xtends;
    mContext = context;

    // A class with a parent is registered up front with a null member, so its parent name is
    // recorded even when no member is protected.
    if (xtends != null) {
      mContext.getProtectedClassSymbols().addProtectedClassSymbol(mClassSymbol, mXtends, null);
    }
  }

  private Boolean isProtected(List<ParseTree> aTokens) {
    for (ParseTree token : aTokens) {
      String text = token.getText();
      // Hidden members are treated the same as protected ones.
      if (text.equals("protected") || text.equals("hidden")) {
        return true;
      }
    }
    return false;
  }

  private void addProtectedClassSymbol(final String symbol) {
    mContext.getProtectedClassSymbols().addProtectedClassSymbol(mClassSymbol, mXtends, symbol);
  }

  @Override
  public Void visitClassDeclaration(MonkeybrainsParser.ClassDeclarationContext ctx) {
    AnnotationList annotations = new AnnotationList(mContext);
    // Annotations are parsed only in API builds; other builds go straight to the modifier check.
    if ((mContext.getBuildType() == Context.BuildType.API) && (ctx.annotations() != null)) {
      annotations.parseAnnotations(ctx.annotations(), AnnotationList.PassType.PREPROCESSOR);
      if (annotations.isExcluded()) {
        return defaultResult();
      }
    }

    // Only one of function, variable or enum is handled per declaration, checked in that order.
    if (ctx.flags != null && isProtected(ctx.children)) {
      if (ctx.functiondef() != null) {
        addProtectedClassSymbol(ctx.functiondef().functionSignature().id.getText());
      } else if (ctx.variabledef() != null) {
        for (MonkeybrainsParser.VariabledefPairContext v : ctx.variabledef().variabledefPair()) {
          addProtectedClassSymbol(v.id.getText());
        }
      } else if (ctx.enumdef() != null) {
        for (MonkeybrainsParser.EnumDeclarationContext e : ctx.enumdef().enumDeclaration()) {
          final String symbol = e.id.getText();
          if (!annotations.getApiExcludedEnums().contains(symbol)) {
            addProtectedClassSymbol(symbol);
          }
        }
      }
    }
    return null;
  }
}
