/*
 * Resolves the type of the Monkey C expression at the cursor so completions can be offered for it.
 * getScopeInfo re-parses the program with a CompletionVisitor that stops at the cursor token and
 * returns the ScopeInfo it gathered. getExpressionType takes that scope and either a parse context
 * or a raw expression string through syntax analysis, semantic analysis and type checking,
 * returning the pieces in an ExpressionTypeResult. The namespace, device version and API
 * annotations are read from the workspace context once, in the constructor, and feed every
 * LSSymbolFinder built here. processSignature shortens qualified signatures using the scope's
 * imports and using aliases.
 */
package com.garmin.monkeybrains.languageserver.completion;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.SemanticAnalyzer;
import com.garmin.monkeybrains.compiler2.SyntaxAnalyzer;
import com.garmin.monkeybrains.compiler2.ir.LSSymbolFinder;
import com.garmin.monkeybrains.compiler2.ir.SemanticAnalyzerContext;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.visitors.NamespaceBuilder;
import com.garmin.monkeybrains.compiler2.monkeyc.SyntaxAnalyzerContext;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.CompletionVisitor;
import com.garmin.monkeybrains.compiler2.typechecker.FunctionTypeChecker;
import com.garmin.monkeybrains.compiler2.typechecker.TypeCheckerContext;
import com.garmin.monkeybrains.languageserver.LSClientLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Completion builder class to process Monkey C tokens
 */
public class MonkeyCCompletionBuilder extends CompletionBuilder
{
    /**
     * getSeparatorTokens hands out this same static instance, so any change made through a
     * returned set affects every builder.
     */
    private static final Set<Integer> SEPARATOR_TOKENS = new HashSet<Integer>();
    protected static final Set<Integer> IGNORED_TOKENS = new HashSet<Integer>();
    protected static final Set<Integer> ADD_SPACE_TOKENS = new HashSet<Integer>();
    protected final MonkeyC2020Parser mParser;
    /**
     * Null when there is no workspace context; getExpressionType then gives up, while
     * createLSSymbolFinder falls back to an empty Namespace.
     */
    protected final Namespace mNamespace;
    /**
     * Null when there is no workspace context or no device; it is passed unchanged into every
     * LSSymbolFinder, as is mSupportedAPIAnnotations.
     */
    protected final ConnectIQVersion mDeviceVersion;
    protected final Set<String> mSupportedAPIAnnotations;

    /*
     * Simple tuple class to return a bunch of information needed for processing expressions
     */
    protected static class ExpressionTypeResult
    {
        /**
         * Bundles the objects from one getExpressionType pass, so a caller can keep querying the
         * same type checker and finder about the resolved register.
         */
        private final FunctionTypeChecker mTypeChecker;
        private final RegisterValue mRegister;
        private final LSSymbolFinder mFinder;
        private final Type mType;

        public ExpressionTypeResult(FunctionTypeChecker typechecker, RegisterValue register, LSSymbolFinder finder, Type type)
        {
            mTypeChecker = typechecker;
            mRegister = register;
            mFinder = finder;
            mType = type;
        }

        public FunctionTypeChecker getTypeChecker()
        {
            return mTypeChecker;
        }

        public RegisterValue getRegister()
        {
            return mRegister;
        }

        public LSSymbolFinder getSymbolFinder()
        {
            return this.mFinder;
        }

        public Type getType()
        {
            return mType;
        }
    }

    // Parser token types
    static
    {
        // The sets hold raw token type numbers of MonkeyC2020Parser rather than its named
        // constants, so they only stay correct while the grammar's numbering is unchanged.
        IGNORED_TOKENS.add(37);
        IGNORED_TOKENS.add(92);
        IGNORED_TOKENS.add(84);
        IGNORED_TOKENS.add(94);
        IGNORED_TOKENS.add(105);
        IGNORED_TOKENS.add(80);
        IGNORED_TOKENS.add(81);
        IGNORED_TOKENS.add(90);
        IGNORED_TOKENS.add(88);
        IGNORED_TOKENS.add(85);
        IGNORED_TOKENS.add(102);
        IGNORED_TOKENS.add(83);
        IGNORED_TOKENS.add(100);
        IGNORED_TOKENS.add(46);
        IGNORED_TOKENS.add(103);
        IGNORED_TOKENS.add(99);
        IGNORED_TOKENS.add(82);
        IGNORED_TOKENS.add(86);
        IGNORED_TOKENS.add(78);
        IGNORED_TOKENS.add(49);
        IGNORED_TOKENS.add(101);
        IGNORED_TOKENS.add(79);
        IGNORED_TOKENS.add(89);
        IGNORED_TOKENS.add(93);
        IGNORED_TOKENS.add(87);
        IGNORED_TOKENS.add(77);
        IGNORED_TOKENS.add(91);
        IGNORED_TOKENS.add(104);
        IGNORED_TOKENS.add(1);
        IGNORED_TOKENS.add(2);
        IGNORED_TOKENS.add(3);
        IGNORED_TOKENS.add(4);
        IGNORED_TOKENS.add(5);
        IGNORED_TOKENS.add(6);
        IGNORED_TOKENS.add(7);
        IGNORED_TOKENS.add(8);
        IGNORED_TOKENS.add(9);
        IGNORED_TOKENS.add(10);
        IGNORED_TOKENS.add(11);
        IGNORED_TOKENS.add(12);
        IGNORED_TOKENS.add(13);
        IGNORED_TOKENS.add(14);
        IGNORED_TOKENS.add(15);
        IGNORED_TOKENS.add(16);
        IGNORED_TOKENS.add(17);
        IGNORED_TOKENS.add(18);
        IGNORED_TOKENS.add(19);
        IGNORED_TOKENS.add(20);
        IGNORED_TOKENS.add(21);
        IGNORED_TOKENS.add(22);
        IGNORED_TOKENS.add(23);
        IGNORED_TOKENS.add(24);
        IGNORED_TOKENS.add(25);
        IGNORED_TOKENS.add(26);
        IGNORED_TOKENS.add(27);
        IGNORED_TOKENS.add(28);
        IGNORED_TOKENS.add(29);
        IGNORED_TOKENS.add(30);

        // Every separator type except 95 is also in IGNORED_TOKENS.
        SEPARATOR_TOKENS.add(84);
        SEPARATOR_TOKENS.add(80);
        SEPARATOR_TOKENS.add(81);
        SEPARATOR_TOKENS.add(90);
        SEPARATOR_TOKENS.add(88);
        SEPARATOR_TOKENS.add(85);
        SEPARATOR_TOKENS.add(83);
        SEPARATOR_TOKENS.add(82);
        SEPARATOR_TOKENS.add(86);
        SEPARATOR_TOKENS.add(79);
        SEPARATOR_TOKENS.add(89);
        SEPARATOR_TOKENS.add(87);
        SEPARATOR_TOKENS.add(91);
        SEPARATOR_TOKENS.add(95);

        ADD_SPACE_TOKENS.add(34);
        ADD_SPACE_TOKENS.add(72);
        ADD_SPACE_TOKENS.add(76);
        ADD_SPACE_TOKENS.add(1);
    }

    /**
     * Constructor.
     *
     * @param parser MonkeyC context parser
     * @param compContext completion builder context
     */
    public MonkeyCCompletionBuilder(MonkeyC2020Parser parser, CompletionBuilderContext compContext)
    {
        super(compContext);
        mParser = parser;
        // mWorkspaceContext is inherited and is set by the super constructor, so it can be read
        // only after super(compContext). Both branches assign all three final fields, because Java
        // requires each final field to be assigned exactly once.
        if (mWorkspaceContext != null)
        {
            mNamespace = mWorkspaceContext.getNamespace();
            Device device = mWorkspaceContext.getDevice();
            mDeviceVersion = (device != null) ? device.getConnectIQVersion(null) : null;
            mSupportedAPIAnnotations = (device != null) ? device.getSupportedAPIAnnotations() : null;
        }
        else
        {
            mNamespace = null;
            mDeviceVersion = null;
            mSupportedAPIAnnotations = null;
        }
    }

    /**
     * Gets the scope info object for traversing the entire class
     *
     * @param cursorIndex The index into the token of the scope
     *                    where completions should be given.
     *                    Tokens after this index will be ignored.
     */
    protected ScopeInfo getScopeInfo(int cursorIndex)
    {
        ScopeInfo scopeInfo = null;
        if (mParser != null)
        {
            // ANTLR's reset rewinds the token stream, so program() parses from the first token
            // again instead of resuming where an earlier parse stopped.
            mParser.reset();
            // The visitor is given the cursor index so that scope details after the cursor do not
            // end up in the ScopeInfo.
            CompletionVisitor visitor = new CompletionVisitor(cursorIndex);
            visitor.visitProgram(mParser.program());
            scopeInfo = visitor.getScopeInfo();
        }
        // Null when no parser was supplied.
        return scopeInfo;
    }

    /**
     * Processes the function signature for this completion
     *
     * @param signature The function signature taken from SymbolItem object
     *        in the form: moduleName[.className.methodName]
     * @param imports The set of imports in the class where this signature
     *        is being used
     * @param usingAliases A map of all using alias maps to NamespaceIds
     */
    protected String processSignature(String signature, Set<NamespaceId> imports, Map<String, NamespaceId> usingAliases)
    {
        // Each alias either removes its namespace prefix or replaces the namespace with the alias
        // name. Example: with an id printing as Toybox.Graphics, "Toybox.Graphics.Dc.clear"
        // becomes "Dc.clear" if that id is imported, or "G.Dc.clear" under a using alias "G".
        // Imports reach this map because ScopeInfo.addImportdef also records them as aliases. Each
        // rewrite applies to the string as left by earlier entries.
        for (Map.Entry<String, NamespaceId> usingAlias : usingAliases.entrySet())
        {
            NamespaceId id = usingAlias.getValue();
            if (imports.contains(id))
            {
                // Pattern.LITERAL makes the dots match only literal dots; the trailing dot is part
                // of the pattern so that no leading separator is left behind.
                Pattern p = Pattern.compile(id.toString() + ".", Pattern.LITERAL);
                signature = p.matcher(signature).replaceAll("");
            }
            else
            {
                Pattern p = Pattern.compile(id.toString(), Pattern.LITERAL);
                signature = p.matcher(signature).replaceAll(usingAlias.getKey());
            }
        }
        return signature;
    }

    /**
     * Processes the expression string that we are trying to get
     * completions on and returns an ExpressionTypeResult
     * object containing all of the necessary information needed for
     * traversing the expression IR tree
     *
     * @param scopeInfo The ScopeInfo object representing the current
     *                  Scope being visited.
     * @param completionContext The parser context of the expression
     * @param tokenIndex the index of the current token
     */
    protected ExpressionTypeResult getExpressionType(ScopeInfo scopeInfo, ParserRuleContext completionContext,
            String expressionString, int tokenIndex)
    {
        // Every failure path in this method logs a message and returns null, so callers must
        // handle a null result.
        if (mNamespace == null)
        {
            LSClientLogger.getInstance().logInfoMessage("Could not build expression without a valid namespace.");
            return null;
        }
        // Each call gets a fresh compiler context. Its error list is checked after both the syntax
        // pass and the semantic pass, so errors from one expression never carry over to another.
        CompilerContext compilerCtx = new Compiler2Context(Compiler2.BuildType.LANGUAGE_SERVER, null);
        SyntaxAnalyzerContext syntaxCtx = new SyntaxAnalyzerContext(compilerCtx, null, null, false);
        SyntaxAnalyzer syntax = new SyntaxAnalyzer(syntaxCtx);

        // With no parse context, the expression text is parsed into a primary context instead.
        if (completionContext == null)
        {
            if (expressionString == null)
            {
                LSClientLogger.getInstance().logInfoMessage("Could not find primary string to process.");
                return null;
            }

            //If the primary string ends in a period, we can ignore it for the primary pass
            if (expressionString.endsWith("."))
            {
                // Example: "System." becomes "System", which can still be parsed as a primary
                // expression.
                expressionString = expressionString.substring(0, expressionString.length() - 1);
            }

            completionContext = syntax.buildPrimaryContext(expressionString);

            if (!compilerCtx.getErrors().isEmpty())
            {
                LSClientLogger.getInstance().logInfoMessage("Syntax analyzer errored while parsing expression string: " + expressionString);
                return null;
            }

            if (completionContext == null)
            {
                LSClientLogger.getInstance().logInfoMessage("Could not build expression context from input: " + expressionString);
                return null;
            }
        }

        MonkeyC2020Parser.FunctiondefContext fCtx = scopeInfo.getFunctionCtx();

        // We only want to pass down the function context for local variables so
        // they will register in the syntax analyzer
        String first = expressionString.split("\\.")[0];
        // Only the part before the first dot decides this. For "myVar.length", the function
        // context is kept only if myVar was seen as a local; a parenthesised start such as "(a +
        // b).x" also keeps it. Otherwise the analysis runs without the function's body.
        if (fCtx != null && !scopeInfo.getLocals().contains(first) && !first.startsWith("("))
        {
            fCtx = null;
        }

        SyntaxAnalyzer.IrResult result = syntax.buildFunction(scopeInfo, completionContext, fCtx, tokenIndex);
        if (result == null || result.getRegister() == null)
        {
            LSClientLogger.getInstance().logInfoMessage("Syntax analyzer could not parse expression context: " + completionContext.getText());
            return null;
        }

        SemanticAnalyzerContext semanticCtx = new SemanticAnalyzerContext(compilerCtx);
        SemanticAnalyzer semantic = new SemanticAnalyzer(semanticCtx);

        // The same finder resolves symbols during the semantic pass and is returned in the result,
        // so later lookups use the same scope view.
        LSSymbolFinder finder = createLSSymbolFinder(scopeInfo, MonkeyCCompletionItemBuilder.CompletionType.PRIMARY, scopeInfo.getId());
        Functiondef function = semantic.buildFunction(result.getIr(), scopeInfo, mNamespace, finder);

        // The semantic analyzer reports into the same compiler context, so errors are checked a
        // second time here.
        if (!compilerCtx.getErrors().isEmpty())
        {
            LSClientLogger.getInstance().logInfoMessage("Semantic analyzer errored while parsing expression context.");
            return null;
        }

        if (function == null)
        {
            LSClientLogger.getInstance().logInfoMessage("Semantic analyzer could not parse expression context.");
            return null;
        }

        String functionName = scopeInfo.getFunctionName();
        boolean isInit = false;

        // Outside of a named function, use the initializer
        if (functionName == null)
        {
            // Code outside any named function, such as a class-level initializer, is type checked
            // as the "<init>" function of the scope's module.
            functionName = "<init>";
            isInit = true;
        }
        NamespaceId functionId = NamespaceId.get(scopeInfo.getId(), functionName);

        // Type checking is set to OFF with empty sets; the checker is used here only to find the
        // type of a register, not to report diagnostics.
        TypeCheckerContext tCtx = new TypeCheckerContext(compilerCtx, mNamespace, Compiler2.TypeCheckLevel.OFF, new HashSet<>(), new HashSet<>());
        RegisterValue reg = new RegisterValue(result.getRegister());

        // The FunctionTypeChecker is built for the functionId and isInit chosen above, so its
        // lookups are made in the context of that function or of the initializer.
        FunctionTypeChecker typeChecker = new FunctionTypeChecker(tCtx, functionId, isInit, new HashMap<>(), true);

        Type t = typeChecker.getTypeForRegister(function, scopeInfo, reg, functionId);
        if (t == null)
        {
            LSClientLogger.getInstance().logInfoMessage("Type checker could not find type for expression context.");
            return null;
        }

        return new ExpressionTypeResult(typeChecker, reg, finder, t);
    }

    /**
     * Creates an LSSymbolFinder
     *
     * @param scopeInfo Scope info object
     * @param idType The completion type
     * @param parentModule The parent module to use, eg. the class where we are
     */
    protected LSSymbolFinder createLSSymbolFinder(ScopeInfo scopeInfo, MonkeyCCompletionItemBuilder.CompletionType idType, NamespaceId parentModule)
    {
        // The static flag comes from the scope, so this overload needs a non-null scopeInfo,
        // unlike the overload it calls.
        return createLSSymbolFinder(scopeInfo, idType, parentModule, scopeInfo.isStatic());
    }

    /**
     * Creates an LSSymbolFinder
     *
     * @param scopeInfo Scope info object
     * @param idType The completion type
     * @param parentModule The parent module to use, eg. the class where we are
     * @param isStatic Whether or not we are in a static context
     */
    protected LSSymbolFinder createLSSymbolFinder(ScopeInfo scopeInfo, MonkeyCCompletionItemBuilder.CompletionType idType, NamespaceId parentModule, boolean isStatic)
    {
        Namespace namespace = mNamespace;
        NamespaceBuilder builder = (mWorkspaceContext != null) ? mWorkspaceContext.getNamespaceBuilder() : null;

        // Without a workspace namespace, an empty Namespace is used, so the finder can be built
        // but has nothing from the workspace to resolve against.
        if (namespace == null)
        {
            namespace = new Namespace();
        }

        // Without a workspace builder, a standalone NamespaceBuilder with a fresh language-server
        // context is created for each call.
        if (builder == null)
        {
            CompilerContext ctx = new Compiler2Context(Compiler2.BuildType.LANGUAGE_SERVER, null);
            builder = new NamespaceBuilder(ctx, null, null);
        }

        Map<String, NamespaceId> usingMap;
        Set<NamespaceId> importSet;
        // A null scope gives empty alias and import collections, so no alias rewriting or
        // imported-module lookup takes place.
        if (scopeInfo != null)
        {
            usingMap = scopeInfo.getUsingAliasMap();
            importSet = scopeInfo.getImportdefs();
        }
        else
        {
            usingMap = new HashMap<>();
            importSet = new HashSet<>();
        }
        // The device version and API annotations may be null here when no device is known.
        LSSymbolFinder finder = new LSSymbolFinder(namespace, builder, usingMap, importSet,
                mDeviceVersion, mSupportedAPIAnnotations, idType, isStatic, parentModule);

        return finder;
    }

    /**
     * Tokens are not processed one by one here; completion works through getScopeInfo and
     * getExpressionType instead.
     */
    @Override
    public void processToken(String token, TerminalNode node, boolean inRule) {}

    @Override
    public ParserRuleContext getStartContext()
    {
        // Each call runs program() on the parser again and returns a new tree rather than a cached
        // one.
        return mParser.program();
    }

    @Override
    public Set<Integer> getSeparatorTokens()
    {
        return SEPARATOR_TOKENS;
    }

    @Override
    public Integer getEqualsToken()
    {
        // Returns -1 rather than one of the parser's token types.
        return -1;
    }

}
