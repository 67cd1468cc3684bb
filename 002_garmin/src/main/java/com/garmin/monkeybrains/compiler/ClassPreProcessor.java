/*
 * Walks a Monkeybrains parse tree to build scope labels and register declared class, module,
 * function, variable and enum names with the shared Context, without looking at statements. Each
 * instance stands for one scope. When a class or module declaration is met, recurse derives the
 * child label from the current one and hands the declaration's children to a new instance whose
 * mParent points back here, so the parent chain mirrors source nesting. Annotations on
 * declarations drive glance and background scope marking and test-path collection. Using and
 * import statements feed the import table that all instances share, with a push and pop around
 * each nested scope.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ClassDeclarationContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ClassdefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.EnumDeclarationContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.FunctiondefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ImportdefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ModuleDeclarationContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ModuleIdContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.UsingdefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.VariabledefPairContext;
import com.garmin.monkeybrains.compiler.Compiler.PolyAppType;
import com.garmin.monkeybrains.compiler.Context.BuildType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 *
 * This is used as the primary visitor that creates scope labels.
 * It never needs to do statement level work.
 *
 *
 */

public class ClassPreProcessor extends MonkeybrainsBaseVisitor<Void> {

    /**
     * Enclosing scope's instance, or null at the root; walked upward to build extends chains, test
     * paths and poly-app ancestor marks.
     */
    private final ClassPreProcessor mParent;
    /**
     * Bare name of the declaration this instance was created for, used as one segment of a test
     * path; handleTest never reads the root's value.
     */
    private final String mSymbol;
    /**
     * Full label of this scope, formed in recurse from the parent's label, the context's label
     * separator and mSymbol.
     */
    private final String mScope;
    private final Context mContext;
    private final ImportTable mImportTable;
    /**
     * Set for scopes opened by a module declaration; handlePolyAppAnnotations uses it to mark
     * module ancestors as CONTAINS_POLY_APP and class ancestors as PROCESS_CHILDREN.
     */
    private final Boolean mModule;

    /**
     * Scans function bodies and variable initializers to decide whether native getters and setters
     * are needed.
     */
    private final HasCheckVisitor mHasCheckVisitor;

    ClassPreProcessor(
            ClassPreProcessor parent,
            String symbol,
            String scope,
            Context context,
            Boolean module) {
        mParent = parent;
        mSymbol = symbol;
        mScope = scope;
        mContext = context;
        // Taken from the context, so every instance in the tree works on the same table; nesting
        // is expressed by push and pop in recurse rather than by separate tables.
        mImportTable = context.getPreProcessorImportTable();
        mModule = module;

        mHasCheckVisitor = new HasCheckVisitor(mContext);
    }
    private void recurse(ParserRuleContext ctx, String symbol, Boolean module){
        // For example, if the separator were a dot, scope A and symbol B would give the child
        // label A.B.
        String newScope = mScope + mContext.getLabelSeparator() + symbol;
        mContext.addScopedSymbol(newScope);

        // Glance and background marking is inherited: when the current scope is PROCESS_CHILDREN
        // for a type, the new child scope gets the same mark, so nested classes are carried along
        // without an annotation of their own; a CONTAINS_POLY_APP scope passes nothing down.
        HashMap<String, Context.PolyAppScopeType> scopes = mContext.getBackgroundScopes();
        if (scopes.containsKey(mScope) && scopes.get(mScope) == Context.PolyAppScopeType.PROCESS_CHILDREN) {
            mContext.addPolyAppScope(newScope,Context.PolyAppScopeType.PROCESS_CHILDREN,Compiler.PolyAppType.BACKGROUND);
        }
        scopes = mContext.getGlanceScopes();
        if (scopes.containsKey(mScope) && scopes.get(mScope) == Context.PolyAppScopeType.PROCESS_CHILDREN) {
            mContext.addPolyAppScope(newScope,Context.PolyAppScopeType.PROCESS_CHILDREN,Compiler.PolyAppType.GLANCE);
        }


        ClassPreProcessor cpp = new ClassPreProcessor(this, symbol, newScope, mContext, module);
        // The push and pop bracket the nested visit, giving the child's using and import entries
        // their own table level that matches source nesting.
        mImportTable.push();
        cpp.visitChildren(ctx);
        mImportTable.pop();

    }

    /**
     * Builds the inheritance string handed to ProtectedSymbolAggregator. Without an extends clause
     * the result is Toybox_Lang_Object, or null when this scope is that label itself. With one,
     * the result lists each ancestor's scope label, outermost first, and then the resolved
     * parent-class label, each item prefixed by "!".
     */
    private String getProtectedVarXtends(ModuleIdContext ctx) {
        StringBuilder xtendsChain = new StringBuilder();
        String xtends = "Toybox_Lang_Object";

        if (ctx != null) {
            ModuleIdList moduleIdList =
                    new ModuleIdList(mContext, ctx, ModuleIdList.LabelAction.APPEND_NOTHING,mImportTable);
            xtends = moduleIdList.getLabel();

              xtendsChain.append( "!" + xtends) ;
            // Example: extends label X, parent scope P, and root R above it; the chain starts as
            // "!X", then becomes "!P!X", then "!R!P!X". This instance's own mScope is not part of
            // it.
            ClassPreProcessor parent = mParent;
            while(parent != null){
                xtendsChain.insert(0, "!" + parent.mScope);
                parent = parent.mParent;
            }
        }

        /** We don't want a class to be derived from itself */
        if (mScope.equals(xtends)) {
            xtends = null;
        }
        return ctx != null ? xtendsChain.toString()  : xtends ;
    }
    /**
     *  Add a @test function to the symbol table omitting the leading label when the test is in the global namespace
     * @param annotations
     * @param fctx
     */
    private void handleTest(AnnotationList annotations, FunctiondefContext fctx){
        // Only declarations with a test annotation contribute. For a function f in class C inside
        // module M, the path is [M, C, f]; the loop stops at the instance with no parent, so the
        // root's symbol never enters the path.
        if (annotations != null) {

            if (annotations.findAnnotation("test")) {
                List<String> path = new LinkedList<String>();
                path.add(fctx.functionSignature().id.getText());
                ClassPreProcessor parent = this;
                while (parent.mParent != null) {
                    path.add(0, parent.mSymbol);
                    parent = parent.mParent;
                }

                mContext.getTestPaths().add(path);
            }
        }

    }
    /**
     *
     * Add the current (and any parent) class scopes to the given set of isPolyAppScopes for Glance / Background concats
     * @param ctx
     * @param type poly app type
     */
    private void handlePolyAppAnnotations(ParserRuleContext ctx, PolyAppType type) {
        // Each ancestor of this scope, excluding this one, is marked: module ancestors as
        // CONTAINS_POLY_APP and class ancestors as PROCESS_CHILDREN.
        ClassPreProcessor parent = mParent;
        while (parent != null) {
            mContext.addPolyAppScope(parent.mScope,
                    parent.mModule ? Context.PolyAppScopeType.CONTAINS_POLY_APP :
                            Context.PolyAppScopeType.PROCESS_CHILDREN,
                    type );

            parent = parent.mParent;
        }
        // Inside a class, the current scope becomes PROCESS_CHILDREN. Inside a module, it becomes
        // CONTAINS_POLY_APP. In both cases a declared class or module label, which recurse will
        // use as the child scope, gets PROCESS_CHILDREN before its body is visited.
        if (ctx instanceof ClassDeclarationContext) {

            mContext.addPolyAppScope(mScope,Context.PolyAppScopeType.PROCESS_CHILDREN, type);
            if (((ClassDeclarationContext) ctx).classdef() != null) {
                String decLabel = mScope + mContext.getLabelSeparator() + ((ClassDeclarationContext) ctx).classdef().id.getText();
                mContext.addPolyAppScope(decLabel,Context.PolyAppScopeType.PROCESS_CHILDREN, type);
            }
        } else if (ctx instanceof ModuleDeclarationContext) {
            mContext.addPolyAppScope(mScope,Context.PolyAppScopeType.CONTAINS_POLY_APP, type);
            String decLabel = null;
            if (((ModuleDeclarationContext) ctx).classdef() != null) {
                decLabel = mScope + mContext.getLabelSeparator() + ((ModuleDeclarationContext) ctx).classdef().id.getText();
            } else if (((ModuleDeclarationContext) ctx).moduledef() != null) {
                decLabel = mScope + mContext.getLabelSeparator() + ((ModuleDeclarationContext) ctx).moduledef().id.getText();
            }
            if (decLabel != null) {
                mContext.addPolyAppScope(decLabel,Context.PolyAppScopeType.PROCESS_CHILDREN, type);
            }
        }

    }

    @Override
    public Void visitClassdef(ClassdefContext ctx) {

        // When reached through recurse, mScope here is the class's own label, so protected and
        // private member aggregation is keyed to that class; both run before visitChildren opens
        // any inner class scopes.
        ProtectedSymbolAggregator protectedSymbols =
                new ProtectedSymbolAggregator(mScope, getProtectedVarXtends(ctx.extendsValue), mContext);
        protectedSymbols.visitChildren(ctx);
        PrivateSymbolAggregator privateSymbols =
                new PrivateSymbolAggregator(mScope, mContext);
        privateSymbols.visitChildren(ctx);

        // Visit the children here so that any inner classes will be
        // handled by a new ClassPreProcessor.
        visitChildren(ctx);

        return null;
    }

    @Override
    public Void visitClassDeclaration(ClassDeclarationContext ctx) {
        String symbol = null;

        // Add the new scoped symbol to the appropriate PropertyTable
        if (ctx.classdef() != null) {
            // Names are registered before annotations are read, so an excluded declaration still
            // has its own name added; the exclusion only stops the annotation handling,
            // using/import processing and recursion further down. The numeric argument differs by
            // declaration kind, and variables and enum values share one.
            mContext.addSymbolContext(2, ctx.classdef().id.getText());
        } else if (ctx.functiondef() != null) {
            mContext.addSymbolContext(1, ctx.functiondef().functionSignature().id.getText());
            // Visit to find out if we need to use the native getters/setters
            mHasCheckVisitor.visitFunctiondef(ctx.functiondef());
        } else if (ctx.variabledef() != null) {
            for (VariabledefPairContext pair : ctx.variabledef().variabledefPair()) {
                mContext.addSymbolContext(8, pair.id.getText());

                // We do this here because this function returns if the identifier is excluded,
                // which prevents it from having its assignment examined for certain functions which
                // much be scanned for the native getters and setters
                if (pair.initializer != null && pair.initializer.expression() != null)
                    mHasCheckVisitor.visitExpression(pair.initializer.expression());
            }
        } else if (ctx.enumdef() != null) {
            for (EnumDeclarationContext enumDec : ctx.enumdef().enumDeclaration()) {
                mContext.addSymbolContext(8, enumDec.id.getText());
            }
        }


        // Add to the isPolyAppScopes for glance / background concats
        if (ctx.annotations() != null) {
            // do not grab symbols from excluded regions
            AnnotationList annotations = new AnnotationList(mContext);
            annotations.parseAnnotations(ctx.annotations(), AnnotationList.PassType.PREPROCESSOR);
            if (annotations.isExcluded()) {
                // Returning here also skips recurse, so no name inside an excluded class body is
                // registered.
                return defaultResult();
            }
            if(annotations.isBackgroundCode()){
                handlePolyAppAnnotations(ctx, Compiler.PolyAppType.BACKGROUND);
            }
            if(annotations.isGlanceCode()){
                handlePolyAppAnnotations(ctx, Compiler.PolyAppType.GLANCE);
            }
            if (ctx.functiondef() != null) {
                handleTest(annotations,ctx.functiondef());
            }
        }



        // Within a class body, only a nested class opens a new scope. Using and import statements
        // go into the shared import table at the current level, and functions, variables and enums
        // need nothing further.
        if (ctx.classdef() != null) {
            symbol = ctx.classdef().id.getText();
        } else if (ctx.usingdef() != null) {
            visitUsingdef(ctx.usingdef());
        } else if (ctx.importdef() != null) {
            visitImportdef(ctx.importdef());
        }


        if (symbol != null) {
            recurse(ctx, symbol, false);
            return null;
        }

        return null;
    }

    @Override
    public Void visitModuleDeclaration(ModuleDeclarationContext ctx)
    {
        String symbol = null;
        // Decides the child instance's mModule, which later controls how handlePolyAppAnnotations
        // marks that scope when it is an ancestor.
        Boolean isModule = false;

        if (ctx.moduledef() != null) {
            mContext.addSymbolContext(4, ctx.moduledef().id.getText());
        } else if (ctx.classdef() != null) {
            mContext.addSymbolContext(2, ctx.classdef().id.getText());
        } else if (ctx.functiondef() != null) {
            mContext.addSymbolContext(1, ctx.functiondef().functionSignature().id.getText());

            // Visit to find out if we need to use the native getters/setters
            mHasCheckVisitor.visitFunctiondef(ctx.functiondef());
        } else if (ctx.variabledef() != null) {
            for (VariabledefPairContext pair : ctx.variabledef().variabledefPair()) {
                mContext.addSymbolContext(8, pair.id.getText());

                // We do this here because this function returns if the identifier is excluded,
                // which prevents it from having its assignment examined for certain functions which
                // much be scanned for the native getters and setters
                if (pair.initializer != null && pair.initializer.expression() != null)
                    mHasCheckVisitor.visitExpression(pair.initializer.expression());
            }
        }
        else if (ctx.enumdef() != null) {
            for (EnumDeclarationContext enumDec : ctx.enumdef().enumDeclaration()) {
                mContext.addSymbolContext(8, enumDec.id.getText());
            }
        }

        // Add to the isPolyAppScopes for glance / background concats
        if (ctx.annotations() != null) {
            // do not grab symbols from excluded regions
            AnnotationList annotations = new AnnotationList(mContext);
            annotations.parseAnnotations(ctx.annotations(), AnnotationList.PassType.PREPROCESSOR);
            if (annotations.isExcluded()) {
                return defaultResult();
            }
            if(annotations.isBackgroundCode()){
                handlePolyAppAnnotations(ctx, Compiler.PolyAppType.BACKGROUND);
            }
            if(annotations.isGlanceCode()){
                handlePolyAppAnnotations(ctx, Compiler.PolyAppType.GLANCE);
            }
            if (ctx.functiondef() != null) {
                handleTest(annotations,ctx.functiondef());
            }
        }

        if (ctx.classdef() != null) {
            symbol = ctx.classdef().id.getText();
        } else if (ctx.moduledef() != null) {
            // Only module declarations recurse with the module flag set; classes declared inside a
            // module recurse with it false.
            isModule = true;
            symbol = ctx.moduledef().id.getText();
        } else if (ctx.usingdef() != null) {
            visitUsingdef(ctx.usingdef());
        } else if (ctx.importdef() != null) {
            visitImportdef(ctx.importdef());
        }

        if (symbol != null) {
            recurse(ctx, symbol, isModule);
            return null;
        }

        return null;
    }

    @Override
    public Void visitUsingdef(UsingdefContext ctx) {
        // When the using statement gives an alias, the alias is the name entered in the import
        // table; otherwise the module id's own symbol is used.
        String symbol = (ctx.name != null) ? ctx.symbol().getText() : ctx.usingModule.symbol().getText();
        return handleModuleImport(ctx.usingModule, symbol);
    }

    @Override
    public Void visitImportdef(ImportdefContext ctx) {
        // An import statement has no alias form, so it is always entered under the module id's
        // symbol.
        return handleModuleImport(ctx.importModule, ctx.importModule.symbol().getText());
    }

    public Void handleModuleImport(ModuleIdContext ctx, String symbol) {
        // The prefix used to resolve the module path depends on the build type: API builds use
        // APPEND_TOYBOX, all others APPEND_GLOBALS.
        ModuleIdList moduleIdList =
                new ModuleIdList(mContext, ctx, mContext.getBuildType() == BuildType.API ?
                        ModuleIdList.LabelAction.APPEND_TOYBOX : ModuleIdList.LabelAction.APPEND_GLOBALS, mImportTable);
                // The entry records the visible name, the resolved label, the id list, an empty
                // string and the line where the statement starts.
                mImportTable.add(symbol,moduleIdList.getLabel(),moduleIdList.getList(),"",ctx.getStart().getLine());

        return null;
    }
}
