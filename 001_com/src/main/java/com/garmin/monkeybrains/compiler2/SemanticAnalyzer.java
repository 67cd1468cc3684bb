/*
 * Parses Monkey C IR text with ANTLR and feeds the resulting trees into the namespace and into the
 * semantic and symbol visitors. buildNamespace is called once per IR input: it parses the input,
 * hands the tree to the shared NamespaceBuilder, and merges the builder's symbols, exclusions,
 * imported modules and new unit test paths into the namespace and context. runSemanticAnalysis
 * must follow all of those calls, since it visits each stored tree with a ModuleVisitor and then
 * drops the list. runSymbolAnalysis uses a separate file-to-tree map that is kept. buildFunction
 * parses a lone function string for the language server and builds a Functiondef from it.
 */
package com.garmin.monkeybrains.compiler2;

import com.garmin.connectiq.common.antlr.ir.IrLexer;
import com.garmin.connectiq.common.antlr.ir.IrParser;
import com.garmin.monkeybrains.compiler2.ir.NamespaceContext;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.SemanticAnalyzerContext;
import com.garmin.monkeybrains.compiler2.ir.SymbolFinder;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NameTypePair;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.visitors.FunctionVisitor;
import com.garmin.monkeybrains.compiler2.ir.visitors.ModuleVisitor;
import com.garmin.monkeybrains.compiler2.ir.visitors.NamespaceBuilder;
import com.garmin.monkeybrains.compiler2.ir.visitors.SymbolVisitor;
import com.garmin.monkeybrains.compiler2.ir.visitors.TypeVisitor;
import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.completion.ScopeInfo;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;
import com.garmin.monkeybrains.languageserver.project.MonkeyCSymbolContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.apache.commons.io.IOUtils;

public class SemanticAnalyzer {
    /**
     * Recreated by resetParser for every parse and set to null afterwards, so each parse must
     * start with resetParser.
     */
    private IrParser mIrParser;
    private final SemanticAnalyzerContext mContext;
    private final CompilerContext mCompilerContext;
    /**
     * Trees waiting for runSemanticAnalysis; the list is emptied once that runs.
     */
    private final List<IrParserContext> mIrParserContext;
    /**
     * Only inputs that have a source file are recorded here. This map is never cleared, so
     * runSymbolAnalysis can still run after runSemanticAnalysis.
     */
    private final Map<File, IrParserContext> mSourceFileToContext;
    private final HashSet<String> mImportedModules;
    private final Namespace mNamespace;
    private final NamespaceBuilder mBuilder;
    /**
     * Accumulated over every buildNamespace call and only pushed into the namespace at the start
     * of runSemanticAnalysis.
     */
    private final Set<String> mTemporarySymbols;
    /**
     * Name of the current input, used only in syntax error messages.
     */
    private String mFileName;

    /**
     * Installed only for the fallback full parse. Any syntax error becomes a CompilerException,
     * which must be unchecked because syntaxError declares no exceptions, so it leaves
     * buildNamespace directly. Ambiguity and context-sensitivity reports are ignored.
     */
    private class ErrorListener implements ANTLRErrorListener {

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String message, RecognitionException ex) {
            String error = String.format("Could not parse Monkey C IR in file %s, at line %d, charPosition %d: %s.", mFileName, line, charPositionInLine, message);

            throw new CompilerException(error);
        }


        @Override
        public void reportAmbiguity(Parser parser, DFA dfa, int startIndex, int stopIndex, boolean exact, BitSet ambigAlts, ATNConfigSet configs) { }

        @Override
        public void reportAttemptingFullContext(Parser parser, DFA dfa, int startIndex, int stopIndex, BitSet conflictingAlts, ATNConfigSet configs) { }

        @Override
        public void reportContextSensitivity(Parser parser, DFA dfa, int startIndex, int stopIndex, int prediction, ATNConfigSet configs) { }
    }

    /**
     * Pairs a parse tree with the properties handler and API flag it was built with, so the later
     * ModuleVisitor gets the same inputs the builder did.
     */
    public static class IrParserContext {
        private final IrParser.TopLevelContext mTopLevelContext;
        private final PropertiesHandler mPropertiesHandler;
        private final boolean mIsApiMir;

        public IrParserContext(IrParser.TopLevelContext ctx, PropertiesHandler propertiesHandler, boolean isApiMir) {
            mTopLevelContext = ctx;
            mPropertiesHandler = propertiesHandler;
            mIsApiMir = isApiMir;
        }

        public IrParser.TopLevelContext getTopLevelContext() {
            return mTopLevelContext;
        }

        public PropertiesHandler getPropertiesHandler() {
            return mPropertiesHandler;
        }

        public boolean isApiMir() {
            return mIsApiMir;
        }
    }

    public SemanticAnalyzer (SemanticAnalyzerContext context) {
        mContext = context;
        mCompilerContext = context.getCompilerContext();
        mIrParserContext = new ArrayList<>();
        mSourceFileToContext = new HashMap<>();
        mImportedModules = new HashSet<>();

        mNamespace = context.getNamespace();
        mBuilder = context.getNamespaceBuilder();
        mTemporarySymbols = new HashSet<>();
    }

    public void buildNamespace(NamespaceContext namespaceCtx) throws IOException {
        // The input is read fully into memory so it can be lexed a second time if the fast parse
        // fails; a stream could only be read once.
        byte[] is = IOUtils.toByteArray(namespaceCtx.getInputStream());
        mFileName = namespaceCtx.getFileName();

        resetParser(is);

        // first try the faster SLL prediction mode, bailing out on the first error
        mIrParser.getInterpreter().setPredictionMode(PredictionMode.SLL);
        mIrParser.setErrorHandler(new BailErrorStrategy());
        mIrParser.removeErrorListeners();

        IrParser.TopLevelContext tlc = null;
        // With the bail strategy, a syntax error throws ParseCancellationException instead of
        // being reported. The catch therefore handles both real errors and input that SLL cannot
        // predict.
        try {
            tlc = mIrParser.topLevel();
        } catch (ParseCancellationException ex) {
            // unable to parse code with SLL, reset the parser and
            // parse again in the default mode
            resetParser(is);

            // add an error listener that reports syntax errors
            mIrParser.addErrorListener(new ErrorListener());
            // The new parser uses the default prediction mode and error handler, so this second
            // parse either succeeds or throws through ErrorListener.
            tlc = mIrParser.topLevel();
        } finally {
            // Runs on both paths and also when a CompilerException is thrown, leaving mIrParser
            // null between parses.
            if (mIrParser != null) {
                mIrParser.removeParseListeners();
                mIrParser.removeErrorListeners();
                mIrParser = null;
            }
        }

        // get the properties handler from the namespace context
        PropertiesHandler propertiesHandler = namespaceCtx.getPropertiesHandler();

        // fall back to an empty properties handler
        if (propertiesHandler == null) {
            // An empty handler lets the tree be visited and its API symbols merged without a null
            // check.
            propertiesHandler = new PropertiesHandler(new ArrayList<>(), mCompilerContext);
        }

        boolean isApiMir = namespaceCtx.isApiMir();

        // maintain a list of parser contexts so we can run the visitor later
        IrParserContext ctx = new IrParserContext(tlc, propertiesHandler, isApiMir);
        // The builder is queried below only after this tree has been added to it; its unit test
        // paths grow with each tree, so only this tree's new ones are added to the context.
        int unitTestCount = mBuilder.getUnitTestPaths().size();
        mBuilder.add(ctx, isApiMir);
        mIrParserContext.add(ctx);

        File sourceFile = namespaceCtx.getSourceFile();
        if (sourceFile != null) {
            mSourceFileToContext.put(sourceFile, ctx);
        }

        mNamespace.addApiSymbols(propertiesHandler.getApiSymbols());

        Map<String, Integer> validSymbols = mBuilder.getValidSymbolsMap();
        // prefer the symbols map supplied by the namespace context, otherwise use the valid symbols
        Map<String, Integer> symbolsMap = namespaceCtx.getSymbolsMap();
        // A null map and an empty map both fall back to the builder's valid symbols. The valid
        // symbols are also recorded separately in either case.
        if (symbolsMap != null && !symbolsMap.isEmpty()){
            mNamespace.addAllSymbols(symbolsMap);
        } else {
            mNamespace.addAllSymbols(validSymbols);
        }
        mNamespace.addValidSymbols(validSymbols);
        mTemporarySymbols.addAll(mBuilder.getTemporarySymbols());
        mNamespace.addExcludedMap(mBuilder.getExcludedMap());
        mNamespace.addExcludedVarInfo(mBuilder.getExcludedVarInfo());
        mImportedModules.addAll(mBuilder.getImportedModules());
        List<List<String>> unitTestPaths = mBuilder.getUnitTestPaths();
        // Example: 3 paths before this tree and 5 after it means subList(3, 5) copies only the two
        // that came from this tree.
        mContext.getUnitTestPaths().addAll(unitTestPaths.subList(unitTestCount, unitTestPaths.size()));
    }

    /**
     * Builds a fresh lexer, token stream and parser over a stream of the bytes. Clearing the
     * default listeners keeps ANTLR from printing errors to the console.
     */
    private void resetParser(byte[] inputStream) throws IOException {
        // wrap the IR bytes in a stream
        InputStream is = new ByteArrayInputStream(inputStream);

        IrLexer lexer = new IrLexer(CharStreams.fromStream(is));
        CommonTokenStream tokenStream = new CommonTokenStream(lexer);
        mIrParser = new IrParser(tokenStream);

        // remove the default error listeners from the lexer and parser
        lexer.getErrorListeners().clear();
        mIrParser.getErrorListeners().clear();
    }

    public Namespace getNamespace() {
        return mNamespace;
    }

    public NamespaceBuilder getNamespaceBuilder() {
        return mBuilder;
    }

    public List<List<String>> getUnitTestPaths() {
        return mContext.getUnitTestPaths();
    }

    public List<String> getApiSymbols() {
        // Returns a new list, so a caller can change it without touching the namespace's API
        // symbols.
        return new ArrayList<>(mNamespace.getApiSymbols());
    }

    public Set<String> getImportedModules() { return mImportedModules; }

    public Set<Compiler2.ApplicationScope> getProjectScopes() { return mContext.getProjectScopes(); }

    public Map<Compiler2.ApplicationScope, Set<NamespaceId>> getScopeNamespaceIds() {
        return mContext.getScopeNamespaceIds();
    }

    public void runSemanticAnalysis() { runSemanticAnalysis(null); }

    /**
     * The tracker's total is the number of stored trees, and one step is recorded per tree
     * visited. A second call visits nothing, because the list is cleared at the end.
     */
    public void runSemanticAnalysis(LSClientLogger.ProgressTracker progressTracker) {
        // update the namespace with the temporary and private-only symbols collected by the builder
        mNamespace.addTemporaryGlobalSymbols(mTemporarySymbols);
        mNamespace.addPrivateOnlySymbols(mBuilder.getPrivateOnlySymbols());

        // Visit each parser context
        boolean hasProgressTracker = (progressTracker != null);

        if (hasProgressTracker) {
            progressTracker.setNumToProcess(mIrParserContext.size());
        }

        for (IrParserContext ctx: mIrParserContext) {
            // A new visitor is made for each tree, carrying that tree's own properties handler and
            // API flag; all of them share mContext.
            ModuleVisitor visitor = new ModuleVisitor(mContext, ctx.getPropertiesHandler(), ctx.isApiMir());
            visitor.visitTopLevel(ctx.getTopLevelContext());

            if (hasProgressTracker) {
                progressTracker.recordProgress();
            }
        }

        // release resources
        mIrParserContext.clear();
    }

    public void runSymbolAnalysis(FileManager manager, Map<NamespaceId, Set<Location>> resourceLocations) {
        // symbol ctx contains the symbols used within the namespace being
        // visited
        Map <NamespaceId, MonkeyCSymbolContext> symbolContextMap = new HashMap<>();

        // visit files again to locate definitions, declarations and usage of symbols
        for (Map.Entry<File, IrParserContext> entry : mSourceFileToContext.entrySet()) {
            File file = entry.getKey();
            IrParserContext parseCtx = entry.getValue();
            MonkeyCFileContext fileCtx = manager.getContextForMonkeyCFile(file);

            // skip files without a file context
            if (fileCtx != null && parseCtx != null) {
                SymbolVisitor visitor = new SymbolVisitor(mContext, fileCtx, file.getAbsolutePath(), symbolContextMap, resourceLocations);
                visitor.visitTopLevel(parseCtx.getTopLevelContext());
            }
        }
        
    }

    /**
     * Returns null when the text does not parse as a single function. It also returns null when
     * the compiler context holds any error after the signature types are resolved, and that check
     * covers every error held there.
     */
    public Functiondef buildFunction(String contents, ScopeInfo info, Namespace namespace, SymbolFinder finder) {
        IrParser.FunctionContext pc = null;

        byte[] is = contents.getBytes(StandardCharsets.UTF_8);
        // Reset so that no earlier input name carries over into this parse.
        mFileName = "";

        try {
            resetParser(is);

            // parse in SLL prediction mode, bailing out on the first error
            mIrParser.getInterpreter().setPredictionMode(PredictionMode.SLL);
            mIrParser.setErrorHandler(new BailErrorStrategy());
            mIrParser.removeErrorListeners();

            // Parses only the function rule, in SLL mode with no fallback, so any input that SLL
            // rejects yields null.
            pc = mIrParser.function();
        } catch (ParseCancellationException | IOException ex) {
            // parsing errors are not accepted for a function context
            return null;
        } finally {
            if (mIrParser != null) {
                mIrParser.removeParseListeners();
                mIrParser.removeErrorListeners();
                mIrParser = null;
            }
        }

        IrParser.FunctionSignatureContext signatureCtx = pc.functionSignature();

        // collect function return type and argument types
        TypeVisitor typeVisitor = new TypeVisitor(mCompilerContext, mNamespace, info.getId(), finder,
                new FileInfo("test.mc", 1), Compiler2.BuildType.LANGUAGE_SERVER);
        Type returnType = ModuleVisitor.getReturnType(signatureCtx, typeVisitor);
        List<NameTypePair> args = ModuleVisitor.getArgumentTypes(signatureCtx, typeVisitor);

        if (mCompilerContext.getErrors().isEmpty() == false)
            return null;

        // The body is visited in the scope given by info's id and superclass.
        FunctionVisitor.FunctionVisitorContext visitorCtx = new FunctionVisitor.FunctionVisitorContext(
                mCompilerContext,
                namespace,
                info.getId(),
                info.getSuperClass(),
                finder,
                null,
                true,
                null);
        FunctionVisitor visitor =  new FunctionVisitor(visitorCtx);

        visitor.visitFunction(pc, new FileInfo(""));

        // Combines the types taken from the signature with the function the visitor built.
        Functiondef result = new Functiondef(args, returnType);
        result.setFunction(visitor.getFunction());
        return result;
    }
}
