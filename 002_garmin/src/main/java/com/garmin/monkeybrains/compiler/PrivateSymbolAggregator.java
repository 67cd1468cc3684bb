/*
 * Walks class member declarations and records the private ones. Each private function, variable or
 * enum entry name is mangled with this visitor's label and stored in the context's
 * PrivateClassSymbols, with that same label as the scope.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;

import java.util.List;

import org.antlr.v4.runtime.tree.ParseTree;

public class PrivateSymbolAggregator extends MonkeybrainsBaseVisitor<Void> {
    private final Context mContext;
    private final String mLabel;

    public PrivateSymbolAggregator(String label, Context context) {
        super();
        mLabel = label;
        mContext = context;
    }

    private void addPrivateSymbol(String symbol) {
        String mangledName =
                PrivateClassSymbols.mangleSymbol(
                        symbol, mLabel, mContext.getBuildType() == Context.BuildType.API);
        mContext.getPrivateClassSymbols().addPrivateClassSymbol(mLabel, symbol, mangledName);
    }

    /**
     * Matches on exact child text, so a child counts only if its text is exactly private.
     */
    private Boolean isPrivate(List<ParseTree> aTokens) {
        for (ParseTree token : aTokens) {
            String text = token.getText();
            if (text.equals("private")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Void visitClassDeclaration(MonkeybrainsParser.ClassDeclarationContext ctx) {
        // Declarations without flags are never checked for the private keyword.
        if (ctx.flags != null && isPrivate(ctx.children)) {
            if (ctx.functiondef() != null) {
                addPrivateSymbol(ctx.functiondef().functionSignature().id.getText());
            }
            // This branch runs independently of the function check above, while the variable and
            // enum cases exclude each other.
            if (ctx.variabledef() != null) {
                for (MonkeybrainsParser.VariabledefPairContext v :
                        ctx.variabledef().variabledefPair()) {
                    addPrivateSymbol(v.id.getText());
                }
            } else if (ctx.enumdef() != null) {
                for (MonkeybrainsParser.EnumDeclarationContext e :
                        ctx.enumdef().enumDeclaration()) {
                    addPrivateSymbol(e.id.getText());
                }
            }
        }
        // Children are not visited, so only this declaration node is inspected.
        return null;
    }
}
