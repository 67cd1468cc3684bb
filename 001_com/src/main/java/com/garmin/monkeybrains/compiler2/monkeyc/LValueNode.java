/*
 * Describes one target reached while fetching or assigning in parsed source: a fetch kind plus
 * whichever of a symbol name, symbol tokens, constant tokens, source text, expression or
 * invocation context the chosen constructor supplies. Every public constructor delegates to the
 * private one and fills the slots it does not use with null, so which getters return null depends
 * on how the node was built. The getters return the stored values unchanged.
 */
package com.garmin.monkeybrains.compiler2.monkeyc;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;

import java.util.Collections;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

public class LValueNode {
    public enum FetchType {
        MODULE,
        LOCAL,
        OBJECT,
        ARRAY,
        INVOCATION,
        CAST
    }

    private final FetchType mFetchType;
    private final String mSymbol;

    private List<Token> mSymbolTokens;
    private List<Token> mConstTokens;
    private final String mSymbolText;

    private final MonkeyC2020Parser.ExpressionContext mExpression;
    private final MonkeyC2020Parser.InvocationContext mInvocation;

    /**
     * Only this constructor writes the fields; the public ones differ only in which slots they
     * leave null.
     */
    private LValueNode(
        FetchType fetchType,
        String obj,
        List<Token> symbolTokens, List<Token> constTokens,
        String symbolText,
        MonkeyC2020Parser.ExpressionContext expression,
        MonkeyC2020Parser.InvocationContext invocation
    ) {
        this.mFetchType = fetchType;
        this.mSymbol = obj;
        this.mSymbolTokens = symbolTokens;
        this.mConstTokens = constTokens;
        this.mSymbolText = symbolText;
        this.mExpression = expression;
        this.mInvocation = invocation;
    }

    public LValueNode(
            FetchType fetchType,
            String obj,
            ParserRuleContext ctx
    ) {
        // The symbol token is the rule's first token, and the text is the rule's concatenated
        // token text, not the name passed in.
        this(fetchType, obj, Collections.singletonList(ctx.start), null, ctx.getText(), null, null);
    }

    public LValueNode(
            FetchType fetchType,
            String obj,
            Token symbolToken
    ) {
        // The symbol text is the same string as the symbol name.
        this(fetchType, obj, Collections.singletonList(symbolToken), null, obj, null, null);
    }

    public LValueNode(
            FetchType fetchType,
            String obj,
            Token symbolToken,
            MonkeyC2020Parser.InvocationContext invocation
    ) {
        // The invocation node is kept alongside a single symbol token.
        this(fetchType, obj, Collections.singletonList(symbolToken), null, obj, null, invocation);
    }

    public LValueNode(
            FetchType fetchType,
            MonkeyC2020Parser.ExpressionContext expr
    ) {
        // Only the fetch kind and expression are set; the symbol, tokens and text stay null.
        this(fetchType, null, null, null, null, expr, null);
    }

    public LValueNode(FetchType fetchType, MonkeyC2020Parser.InvocationContext inv) {
        // This resolves to the constructor that takes a Token, so the symbol tokens become a
        // one-element list holding null: getSymbolToken returns null while getSymbolTokens does
        // not.
        this(fetchType, null, null, inv);
    }

    public LValueNode(FetchType module, String obj, List<Token> constantTokens, List<Token> fqnTokens) {
        // The third argument is stored as the symbol tokens and the fourth as the constant tokens
        // returned by getSymbolConstantTokens.
        this(module, obj, constantTokens, fqnTokens, null, null, null);
    }

    public LValueNode(FetchType module, String typeString) {
        this(module, typeString, null, null, null, null, null);
    }

    public FetchType getFetchType() {
        return mFetchType;
    }

    public MonkeyC2020Parser.InvocationContext getInvocation() {
        return mInvocation;
    }

    public String getSymbol() {
        return mSymbol;
    }

    /**
     * Returns the first symbol token, or null when there is no list or it is empty.
     */
    public Token getSymbolToken() {
        if (mSymbolTokens == null || mSymbolTokens.isEmpty()) {
            return null;
        }

        return mSymbolTokens.get(0);
    }

    /**
     * Returns all symbol tokens, so a visitor can decide which of them to use.
     *
     * @return the symbol tokens, or null if none were given
     */
    public List<Token> getSymbolTokens() {
        return mSymbolTokens;
    }

    public List<Token> getSymbolConstantTokens() {
        return mConstTokens;
    }

    public String getSymbolText() {
        return mSymbolText;
    }

    public MonkeyC2020Parser.ExpressionContext getExpression() {
        return mExpression;
    }
}
