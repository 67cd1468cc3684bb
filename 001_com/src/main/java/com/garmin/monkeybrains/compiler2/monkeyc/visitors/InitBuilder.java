/*
 * Emits the initializer body for one class or module: a block named `<init>` (prefixed by `static`
 * in static mode) holding one store into `self` for each initialized member. `process` and
 * `processStatic` each write the block header to the `SyntaxAnalyzer`, walk the children of the
 * given node and close the block. Only member declarations whose static flag matches the current
 * mode are compiled; nested classes, modules and programs are skipped. Each initializer expression
 * is compiled by a fresh `ExpressionVisitor` into a register, which `emitPut` then stores under
 * the member's name.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.monkeybrains.compiler2.SyntaxAnalyzer;
import com.garmin.monkeybrains.compiler2.monkeyc.LocalsSymbolTable;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.RuleNode;

public class InitBuilder extends MonkeyC2020BaseVisitor<String> {
    public static final String INIT = "<init>";

    private final SyntaxAnalyzer mAnalyzer;
    private final LocalsSymbolTable mLocals;
    /**
     * Chooses which members the walk compiles: false keeps only non-static ones, true keeps only
     * static ones. Each entry point resets it, so a single instance can emit both blocks one after
     * the other.
     */
    private boolean mProcessStatic;

    public InitBuilder(SyntaxAnalyzer analyzer) {
        mAnalyzer = analyzer;
        mLocals = new LocalsSymbolTable();
        mProcessStatic = false;
        // Opens one empty scope up front, so every `ExpressionVisitor` created here shares a
        // locals table that has a scope but no entries.
        mLocals.push();
    }

    public void process(RuleNode ctx) {
        mProcessStatic = false;
        mAnalyzer.emit(String.format("%s {", INIT));
        visitChildren(ctx);
        mAnalyzer.emit("}");
    }

    public void processStatic(RuleNode ctx) {
        mProcessStatic = true;
        mAnalyzer.emit("static");
        mAnalyzer.emit(String.format("%s {", INIT));
        visitChildren(ctx);
        mAnalyzer.emit("}");
    }

    /**
     * Writes the line and column of the declaration ahead of its code, so the instructions emitted
     * next are tied to that source position.
     */
    private void buildAnnotation(Token info) {
        mAnalyzer.emitFileInfo(info.getLine(), info.getCharPositionInLine());
    }

    @Override
    public String visitClassdef(MonkeyC2020Parser.ClassdefContext ctx) {
        // Don't generate init code for nested classes.
        return defaultResult();
    }

    @Override
    public String visitClassDeclaration(MonkeyC2020Parser.ClassDeclarationContext ctx) {
        // Only handle variable definitions (and enums which are variable definitions)
        boolean isVariable = ctx.variabledef() != null;
        if(isVariable || ctx.enumdef() != null) {
            boolean isStatic = false;
            if(ctx.flags != null) {
                for (MonkeyC2020Parser.VisibilityLevelsContext flag : ctx.visibilityLevels()) {
                    if (flag.STATIC() != null) {
                        isStatic = true;
                    }
                }
            }

            // A static member is compiled only by `processStatic` and a non-static one only by
            // `process`; a declaration with no flags counts as non-static.
            if(isStatic == mProcessStatic) {
                if(isVariable) {
                    return visitVariabledef(ctx.variabledef());
                } else {
                    return visitEnumdef(ctx.enumdef());
                }
            }
        }
        return defaultResult();
    }

    @Override
    public String visitModuledef(MonkeyC2020Parser.ModuledefContext ctx) {
        // Don't generate init code for nested modules.
        return defaultResult();
    }

    @Override
    public String visitProgram(MonkeyC2020Parser.ProgramContext ctx) {
        // Don't generate init code for nested programs.
        return defaultResult();
    }

    @Override
    public String visitEnumdef(MonkeyC2020Parser.EnumdefContext ctx) {
        for(MonkeyC2020Parser.EnumDeclarationContext enumDecl : ctx.enumDeclaration()) {
            if(enumDecl.id == null ||
               enumDecl.initializer == null ||
               enumDecl.initializer.expression() == null) {
                continue;
            }
            buildAnnotation(enumDecl.start);
            ExpressionVisitor e = new ExpressionVisitor(mAnalyzer, mLocals);
            String register = e.visitExpression(enumDecl.initializer.expression());
            emitPut(enumDecl.id, register);
        }
        return null;
    }

    @Override
    public String visitVariabledef(MonkeyC2020Parser.VariabledefContext ctx) {
        for (MonkeyC2020Parser.VariabledefPairContext var : ctx.variabledefPair()) {
            // If the definition lacks its `type` token, every pair is skipped; otherwise a pair is
            // skipped only when it has no name or no initializer expression, so `var x;` emits
            // nothing while `var y = 5;` emits an annotation, the code for `5` and a store to `y`.
            if(ctx.type == null ||
               var.id == null ||
               var.initializer == null ||
               var.initializer.expression() == null) {
                continue;
            }
            buildAnnotation(var.start);
            ExpressionVisitor e = new ExpressionVisitor(mAnalyzer, mLocals);
            String register = e.visitExpression(var.initializer.expression());
            emitPut(var.id, register);
        }
        return null;
    }

    /**
     * The member name is the declaration's source text, and the target object is always `self`.
     */
    private void emitPut(MonkeyC2020Parser.SymbolDeclarationContext ctx, String register) {
        String symbol = ctx.getText();
        mAnalyzer.emitPut("self", symbol, register, null, false);
    }
}
