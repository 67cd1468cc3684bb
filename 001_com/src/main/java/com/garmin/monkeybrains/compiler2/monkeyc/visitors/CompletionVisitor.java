/*
 * Walks a parse tree to gather the scope around the token index where completion is requested,
 * filling one ScopeInfo. Scoping rules such as classes, modules, functions, blocks and loops
 * descend only when their token span covers the index (containsTargetToken), so only the chain of
 * enclosing rules is explored. Imports, usings and local declarations are recorded when they start
 * at or before the index (isBeforeTargetIndex). Both checks share mAfterIndex: once a checked rule
 * starts past the index, the flag is set and every later check returns false, so nothing after the
 * index contributes. The flag is never reset, so one instance serves one walk.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.languageserver.completion.ScopeInfo;

import org.antlr.v4.runtime.ParserRuleContext;

public class CompletionVisitor extends MonkeyC2020BaseVisitor<Void> {

    /**
     * This is a token index, not a character offset, compared against each rule's start and stop
     * token indices.
     */
    private final int mIndex;
    private final ScopeInfo mScopeInfo;
    /**
     * Latches to true the first time a checked rule starts beyond the index.
     */
    private boolean mAfterIndex;

    /**
     * Constructor.
     *
     * @param index Index to look for completions
     */
    public CompletionVisitor(int index) {
        mIndex = index;
        mScopeInfo = new ScopeInfo();
        mAfterIndex = false;
        // Registered before any visit, so the root module "$" precedes any module added from the
        // tree.
        mScopeInfo.addModule("$");
    }

    /**
     * Get the scope information
     *
     * @return ScopeInfo
     */
    public ScopeInfo getScopeInfo() {
        return mScopeInfo;
    }

    @Override
    public Void visitClassDeclaration(MonkeyC2020Parser.ClassDeclarationContext ctx) {
        if (containsTargetToken(ctx)) {
            // A class member is static only when its flags include STATIC; this is set before
            // descending, so a nested classdef can set it back to false.
            mScopeInfo.setStatic(ctx.flags != null && ctx.flags.STATIC() != null);
            visitChildren(ctx);
        }
        return null;
    }

    @Override
    public Void visitModuledef(MonkeyC2020Parser.ModuledefContext ctx) {
        if (containsTargetToken(ctx)) {
            if (ctx.id != null) {
                mScopeInfo.addModule(ctx.id.getText());
            }
            visitChildren(ctx);
        }
        return null;
    }

    @Override
    public Void visitClassdef(MonkeyC2020Parser.ClassdefContext ctx) {
        if (containsTargetToken(ctx)) {
            if (ctx.id != null) {
                mScopeInfo.addModule(ctx.id.getText());
            }
            // Only the last dotted segment of the extends clause is kept: A.B.C gives C, and a
            // plain C stays C.
            if (ctx.extendsValue != null) {
                String superClassWithModule = ctx.extendsValue.getText();
                int index = superClassWithModule.lastIndexOf(".");
                if (index != -1) {
                    superClassWithModule = superClassWithModule.substring(index + 1);
                }
                mScopeInfo.setSuperClassName(superClassWithModule);
            } else {
                // Cleared so that a superclass seen on an enclosing class does not carry over to a
                // nested class without an extends clause.
                mScopeInfo.setSuperClassName(null);
            }
            // Entering a class body resets static to false; a static member declaration inside it
            // sets static again.
            mScopeInfo.setStatic(false);
            mScopeInfo.setInClass();
            visitChildren(ctx);
        }
        return null;
    }

    @Override
    public Void visitFunctiondef(MonkeyC2020Parser.FunctiondefContext ctx) {
        if (containsTargetToken(ctx)) {
            if (ctx.functionSignature() != null) {
                // The function context and name are recorded only when a signature was parsed;
                // without one, children are still visited.
                mScopeInfo.setFunctionContext(ctx);
                if (ctx.functionSignature().id != null) {
                    mScopeInfo.setFunctionName(ctx.functionSignature().id.getText());
                }
            }
            visitChildren(ctx);
        }
        return null;
    }

    @Override
    public Void visitCodeBlock(MonkeyC2020Parser.CodeBlockContext ctx) {
        if (containsTargetToken(ctx)) {
            visitChildren(ctx);
        }
        return null;
    }

    @Override
    public Void visitForStatement(MonkeyC2020Parser.ForStatementContext ctx) {
        if (containsTargetToken(ctx)) {
            // For, while and do statements all mark the scope as in a loop.
            mScopeInfo.setInLoop();
            visitChildren(ctx);
        }
        return null;
    }

    @Override
    public Void visitCatchTypeBlock(MonkeyC2020Parser.CatchTypeBlockContext ctx) {
        if (containsTargetToken(ctx)) {
            visitChildren(ctx);
        }
        return null;
    }

    @Override
    public Void visitCatchBlock(MonkeyC2020Parser.CatchBlockContext ctx) {
        if (containsTargetToken(ctx)) {
            visitChildren(ctx);
        }
        return null;
    }

    @Override
    public Void visitSwitchStatement(MonkeyC2020Parser.SwitchStatementContext ctx) {
        if (containsTargetToken(ctx)) {
            // A switch is flagged with setInLoop in the same way as the loop statements.
            mScopeInfo.setInLoop();
            visitChildren(ctx);
        }
        return null;
    }

    @Override
    public Void visitWhileStatement(MonkeyC2020Parser.WhileStatementContext ctx) {
        if (containsTargetToken(ctx)) {
            mScopeInfo.setInLoop();
            visitChildren(ctx);
        }
        return null;
    }

    @Override
    public Void visitDoStatement(MonkeyC2020Parser.DoStatementContext ctx) {
        if (containsTargetToken(ctx)) {
            mScopeInfo.setInLoop();
            visitChildren(ctx);
        }
        return null;
    }

    @Override
    public Void visitLvalue(MonkeyC2020Parser.LvalueContext ctx) {
        if (containsTargetToken(ctx)) {
            // Set before descending, so a nested lvalue or primary that also covers the index is
            // set after its parent.
            mScopeInfo.setCompletionContext(ctx);
            visitChildren(ctx);
        }
        return null;
    }

    @Override
    public Void visitPrimary(MonkeyC2020Parser.PrimaryContext ctx) {
        if (containsTargetToken(ctx)) {
            mScopeInfo.setCompletionContext(ctx);
            visitChildren(ctx);
        }
        return null;
    }

    @Override
    public Void visitImportdef(MonkeyC2020Parser.ImportdefContext ctx) {
        if (isBeforeTargetIndex(ctx)) {
            // Only imports ended by a semicolon with a non-empty module path are recorded; there
            // is no descent below an import.
            if (ctx.importModule != null && ctx.SEMICOLON() != null) {
                MonkeyC2020Parser.ModuleIdContext moduleIdContext = ctx.importModule.moduleId();
                String moduleId = moduleIdContext.getText();
                if (!moduleId.isEmpty()) {
                    // When the path has no BLING token, "$." is prefixed, so Foo.Bar is parsed as
                    // $.Foo.Bar.
                    if (moduleIdContext.BLING() == null) {
                        moduleId = "$." + moduleId;
                    }
                    NamespaceId namespaceId = NamespaceId.parse(moduleId);
                    mScopeInfo.addImportdef(namespaceId);
                }
            }
        }
        return null;
    }

    @Override
    public Void visitUsingdef(MonkeyC2020Parser.UsingdefContext ctx) {
        if (isBeforeTargetIndex(ctx)) {
            if (ctx.usingModule != null && ctx.SEMICOLON() != null) {
                MonkeyC2020Parser.ModuleIdContext moduleIdContext = ctx.usingModule.moduleId();
                String moduleId = moduleIdContext.getText();
                if (!moduleId.isEmpty()) {
                    if (moduleIdContext.BLING() == null) {
                        moduleId = "$." + moduleId;
                    }
                    NamespaceId namespaceId = NamespaceId.parse(moduleId);
                    String id;
                    // An explicit name given with the using wins; otherwise the name comes from
                    // getLastModule of the parsed path.
                    if (ctx.name != null) {
                        id = ctx.name.getText();
                    } else {
                        id = namespaceId.getLastModule();
                    }
                    mScopeInfo.addUsingdef(id, namespaceId);
                }
            }
        }
        return null;
    }

    @Override
    public Void visitInterfaceType(MonkeyC2020Parser.InterfaceTypeContext ctx) {
        if (containsTargetToken(ctx)) {
            mScopeInfo.setInInterface();
            visitChildren(ctx);
        }
        return null;
    }

    @Override
    public Void visitLocalSymbolDeclaration(MonkeyC2020Parser.LocalSymbolDeclarationContext ctx) {
        if (isBeforeTargetIndex(ctx)) {
            // Locals count only when declared at or before the index, and the declaration's full
            // token text is what is stored.
            mScopeInfo.addLocal(ctx.getText());
        }
        return null;
    }

    /**
     * Whether the completion index is contained in the rule context
     *
     * @param ctx ParserRuleContext
     * @return True, if the rule contains the index, otherwise false.
     */
    private boolean containsTargetToken(ParserRuleContext ctx) {
        // A rule qualifies only when start < index <= stop. With index 10, a rule spanning tokens
        // 4..12 qualifies. A span of 4..9 ends too soon and returns false without latching. A span
        // of 10..15 starts at the index, so it latches mAfterIndex and returns false.
        if (mAfterIndex) {
            return false;
        } else {
            if (ctx.start.getTokenIndex() >= mIndex) {
                mAfterIndex = true;
                return false;
            }
        }
        if (ctx.stop.getTokenIndex() < mIndex) {
            return false;
        }
        return true;
    }

    /**
     * Whether the rule occurs before the completion index
     *
     * @param ctx ParserRuleContext
     * @return True, if the rule occurs before the index, otherwise false.
     */
    private boolean isBeforeTargetIndex(ParserRuleContext ctx) {
        if (mAfterIndex) {
            return false;
        } else {
            // Unlike containsTargetToken, a rule starting exactly at the index still counts; only
            // a strictly later start latches. With index 10, a declaration starting at token 10 is
            // accepted, while one starting at 11 latches the flag and is rejected.
            if (ctx.start.getTokenIndex() > mIndex) {
                mAfterIndex = true;
                return false;
            }
        }
        return true;
    }
}
