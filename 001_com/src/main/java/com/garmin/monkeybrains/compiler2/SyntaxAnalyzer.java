/*
 * Turns Monkey C source into a textual intermediate form. Each file is parsed with ANTLR in a fast
 * SLL pass that stops at the first mismatch; if that fails, it is parsed again in the default mode
 * with an error listener that records syntax errors. A ProgramVisitor then walks the tree and
 * calls back into the emit helpers here, which write indented IR lines to a .mir file under the
 * output directory. Per-file state (label prefix, register counter, using clauses, symbols map) is
 * reset before each file, and successful parses are cached for folding-range requests.
 * buildFunction and buildPrimaryContext reuse the same machinery to produce IR or a parse tree in
 * memory for completion.
 */
package com.garmin.monkeybrains.compiler2;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Lexer;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.connectiq.common.monkeyc.AssemblerOpcode;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.monkeyc.LocalsSymbolTable;
import com.garmin.monkeybrains.compiler2.monkeyc.SyntaxAnalyzerContext;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.AnnotationListener;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.ExpressionVisitor;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.FoldingRangeVisitor;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.FunctionVisitor;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.ProgramVisitor;
import com.garmin.monkeybrains.languageserver.completion.ScopeInfo;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.lsp4j.FoldingRange;

public class SyntaxAnalyzer {

    private static final String LABEL_EXTERNAL_MIR = "external-mir";
    private static final String LABEL_INTERNAL_MIR = "internal-mir";
    public static final String LABEL_MIR = "mir";
    private static final String LABEL_TEMP_REGISTER = "%tmp";

    /**
     * Receives every syntax and me/self error reported by this class.
     */
    private final CompilerContext mCompilerContext;

    private final File mProjectDir;
    private final File mOutputDir;
    /**
     * Gets one entry for every file whose output writer was opened, including files whose parse
     * had a syntax error.
     */
    private final List<IrFileContext> mIrFiles;
    private final Compiler2.BuildType mBuildType;
    private final boolean mDisableV2Opcodes;
    private final FileManager mFileManager;
    /**
     * Keyed by the file name exactly as passed to runSyntaxAnalysis; holds only files that parsed
     * without error.
     */
    private final Map<String, ParseContext> mParseContextMap;

    /**
     * Target of every emit call; null outside runSyntaxAnalysis unless buildFunction or
     * resetOutput has replaced it.
     */
    private PrintWriter mOut;
    private String mFileName;
    private FileType mFileType;
    private String mLabelBase;
    /**
     * Current indent depth, moved by brace counting in emit.
     */
    private int mTabCount;
    private int mRegisterCount;
    /**
     * Maps a short module name or alias to its "$."-qualified module path.
     */
    private Map<String, String> mUsingClauses;
    private Stack<Map<String, String>> mUsingClausesStack;
    private List<String> mExcludedAnnotations;
    private Map<String, Integer> mSymbolsMap;
    private CommonTokenStream mTokenStream;
    private MonkeyC2020Parser mMonkeyCParser;
    /**
     * Cleared by resetParser and set by ErrorListener; once set, the IR visit for the current file
     * is skipped.
     */
    private boolean mHasSyntaxError;

    /**
     * Attached only for the fallback parse. It flags the file and reports the message at the
     * parser's current token; ambiguity and context-sensitivity reports are ignored.
     */
    private class ErrorListener implements ANTLRErrorListener {
        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
            mHasSyntaxError = true;
            mCompilerContext.addError(getFileInfo(), msg);
        }

        @Override
        public void reportAmbiguity(Parser parser, DFA dfa, int i, int i1, boolean b, BitSet bitSet, ATNConfigSet atnConfigSet) {
        }

        @Override
        public void reportAttemptingFullContext(Parser parser, DFA dfa, int i, int i1, BitSet bitSet, ATNConfigSet atnConfigSet) {
        }

        @Override
        public void reportContextSensitivity(Parser parser, DFA dfa, int i, int i1, int i2, ATNConfigSet atnConfigSet) {
        }
    }

    public enum FileType {
        MONKEY_C,
        BARREL,
        GENERATED
    }

    /**
     * Keeps the raw bytes, tokens and tree of a parsed file so folding ranges can be computed
     * later without parsing again.
     */
    private static class ParseContext {
        private final byte[] mBytes;
        private final List<Token> mTokens;
        private final MonkeyC2020Parser.ProgramContext mProgramContext;

        public ParseContext(byte[] bytes, List<Token> tokens, MonkeyC2020Parser.ProgramContext context) {
            mBytes = bytes;
            mTokens = tokens;
            mProgramContext = context;
        }

        public byte[] getBytes() {
            return mBytes;
        }

        public List<Token> getTokens() {
            return mTokens;
        }

        public MonkeyC2020Parser.ProgramContext getProgramContext() {
            return mProgramContext;
        }
    }

    /**
     * Links a written .mir file to its source and to the exclusion list and symbols map that were
     * current when the file was opened. The map is the same object the visitors fill in, so it
     * holds the file's symbols once the visit ends.
     */
    public static class IrFileContext {

        private final File mIrFile;
        private final File mSourceFile;
        private final List<String> mExcludedAnnotations;
        private final Map<String, Integer> mSymbolsMap;

        public IrFileContext(File irFile, File sourceFile, List<String> excludes, Map<String, Integer> symbolsMap) {
            mIrFile = irFile;
            mSourceFile = sourceFile;
            mExcludedAnnotations = excludes;
            mSymbolsMap = symbolsMap;
        }

        public File getIrFile() {
            return mIrFile;
        }

        public File getSourceFile() {
            return mSourceFile;
        }

        public List<String> getExcludedAnnotations() {
            return mExcludedAnnotations;
        }

        public Map<String, Integer> getSymbolsMap() {
            return mSymbolsMap;
        }

    }

    /**
     * Pairs generated IR text with the register holding the value of interest, such as the
     * completion target.
     */
    public static class IrResult {

        private final String mIr;
        private final String mRegister;

        public IrResult(String ir, String resultReg) {
            mIr = ir;
            mRegister = resultReg;
        }

        public String getIr() {
            return mIr;
        }

        public String getRegister() {
            return mRegister;
        }
    }

    public SyntaxAnalyzer(SyntaxAnalyzerContext context) {
        mCompilerContext = context.getCompilerContext();
        mBuildType = mCompilerContext.getBuildType();
        mDisableV2Opcodes = context.disableV2Opcodes();
        mProjectDir = context.getProjectDir();
        mOutputDir = context.getOutputDir();
        mFileManager = context.getFileManager();
        mParseContextMap = new HashMap<>();
        mIrFiles = new ArrayList<>();
        mHasSyntaxError = false;
    }

    public void runSyntaxAnalysis(String fileName, InputStream is) throws IOException {
        runSyntaxAnalysis(fileName, is, FileType.MONKEY_C, new ArrayList<>());
    }

    public void runSyntaxAnalysis(String fileName, InputStream is, FileType fileType) throws IOException {
        runSyntaxAnalysis(fileName, is, fileType, new ArrayList<>());
    }

    /**
     * Reads the whole stream up front so the bytes can feed both parse attempts and the
     * folding-range cache.
     */
    public void runSyntaxAnalysis(String fileName, InputStream is, FileType fileType, List<String> excludes) throws IOException {
        byte[] bytes = IOUtils.toByteArray(is);
        // Reset file context
        resetFileContext(fileName, fileType);
        resetParser(bytes);

        // Prediction mode only uses the simple linear mode and bails as soon as something doesn't match
        mMonkeyCParser.getInterpreter().setPredictionMode(PredictionMode.SLL);
        // BailErrorStrategy turns the first mismatch into a ParseCancellationException instead of
        // recovering, which is what sends control to the fallback below.
        mMonkeyCParser.setErrorHandler(new BailErrorStrategy());
        mMonkeyCParser.removeErrorListeners();

        AnnotationListener annotationListener = null;
        if (mFileManager != null) {
            annotationListener = new AnnotationListener(new File(mFileName));
            mMonkeyCParser.addParseListener(annotationListener);
        }

        // If the fast parse fails, restart the parse and use the standard mode which handles
        // complex grammar patterns
        MonkeyC2020Parser.ProgramContext pc = null;
        try {
            pc = mMonkeyCParser.program();
        } catch (ParseCancellationException ex) {
            // A fresh lexer and parser use the default prediction mode and error strategy, so this
            // second pass recovers from errors and reports them instead of throwing.
            resetParser(bytes);
            if (mFileManager != null) {
                annotationListener = new AnnotationListener(new File(mFileName));
                mMonkeyCParser.addParseListener(annotationListener);
            }

            // Add back in the error listener
            ErrorListener el = new ErrorListener();
            mMonkeyCParser.addErrorListener(el);
            pc = mMonkeyCParser.program();
        }

        // Must be set before getOutputWriter, which stores this list in the file's IrFileContext.
        mExcludedAnnotations = excludes;

        // The .mir file is created or truncated even when the parse failed, leaving it empty in
        // that case.
        try (PrintWriter output = getOutputWriter(fileName, fileType)) {
            mOut = output;
            if (!mHasSyntaxError) {
                ProgramVisitor visitor = new ProgramVisitor(this);
                visitor.visitProgram(pc);

                List<Token> tokens = mTokenStream == null ? null : mTokenStream.getTokens();
                mParseContextMap.put(fileName, new ParseContext(bytes, tokens, pc));
            }
            // The file manager is given the parser and annotations even when the file had syntax
            // errors.
            if (mFileManager != null) {
                mFileManager.addMonkeyCFile(new File(fileName), mMonkeyCParser,
                        annotationListener.getAnnotations(), annotationListener.getLocations());
                mMonkeyCParser.removeParseListeners();

            }
        } finally {
            // Clearing these ensures later calls cannot write to or read tokens from a file that
            // is already finished; emitCommentBlock checks for the null token stream.
            mOut = null;
            mTokenStream = null;

            if (mMonkeyCParser != null) {
                mMonkeyCParser.removeParseListeners();
                mMonkeyCParser.removeErrorListeners();
                mMonkeyCParser = null;
            }
        }
    }

    /**
     * The cache lookup uses the absolute path, so it finds a file only if runSyntaxAnalysis was
     * given that same absolute name. A file with no cached parse, for example one that failed to
     * parse, gets an empty list, which replaces any earlier ranges.
     */
    public void runFoldingRangeAnalysis(File file, boolean isLineFoldingOnly) {
        if (mFileManager != null) {
            MonkeyCFileContext fileCtx = mFileManager.getContextForMonkeyCFile(file);
            ParseContext parseCtx = mParseContextMap.get(file.getAbsolutePath());
            if (fileCtx != null) {
                if (parseCtx != null) {
                    FoldingRangeVisitor visitor = new FoldingRangeVisitor(parseCtx.getTokens(),
                            parseCtx.getBytes(), isLineFoldingOnly);
                    visitor.visitProgram(parseCtx.getProgramContext());

                    List<FoldingRange> ranges = visitor.getFoldingRanges();
                    fileCtx.setFoldingRanges(ranges);
                }
                else {
                    fileCtx.setFoldingRanges(new ArrayList<>());
                }
            }
        }
    }

    /**
     * The label prefix is taken from the name after ".mcgen" is appended, so a generated
     * "gen/Res.mc" labels as "gen/Res.mc.mcgen" while its output path is built from the original
     * name.
     */
    private void resetFileContext(String fileName, FileType fileType) {
        mFileName = fileName;
        mFileType = fileType;

        if ((fileType == FileType.GENERATED) && !mFileName.endsWith(".mcgen")) {
            mFileName += ".mcgen";
        }

        mLabelBase = Utils.fileNameToLabel(mFileName);
        mTabCount = 0;
        mRegisterCount = 0;
        mUsingClauses = new HashMap<>();
        mUsingClausesStack = new Stack<>();
        mSymbolsMap = new HashMap<>();
    }

    /**
     * Also clears mHasSyntaxError, so each parse attempt starts clean.
     */
    private void resetParser(byte[] inputStream) throws IOException {
        InputStream is = new ByteArrayInputStream(inputStream);
        MonkeyC2020Lexer lexer = new MonkeyC2020Lexer(CharStreams.fromStream(is));
        mTokenStream = new CommonTokenStream(lexer);
        mMonkeyCParser = new MonkeyC2020Parser(mTokenStream);

        lexer.getErrorListeners().clear();
        mMonkeyCParser.getErrorListeners().clear();

        mHasSyntaxError = false;
    }

    /**
     * Chooses one of three output trees. Generated files go flat under internal-mir by base name,
     * e.g. "x/Res.mc" gives out/internal-mir/Res.mir. Project files keep their path relative to
     * the project, e.g. /p/source/App.mc in project /p gives out/mir/source/App.mir. Other files
     * are placed under external-mir by their full path, with ':' removed from the root, so
     * C:\lib\Foo.mc gives out\external-mir\C\lib\Foo.mir.
     */
    private PrintWriter getOutputWriter(String fileName, FileType fileType) throws IOException {
        File irFile = null;
        String outputFileName = null;

        File sourceFile = new File(fileName);

        if (fileType == FileType.GENERATED) {
            Path outputPath = Paths.get(mOutputDir.getAbsolutePath(), LABEL_INTERNAL_MIR);
            String name = FilenameUtils.removeExtension(sourceFile.getName());
            outputFileName = Paths.get(outputPath.toString(), name).toString();
        } else if (inProject(sourceFile)) {
            Path outputPath = Paths.get(mOutputDir.getAbsolutePath(), LABEL_MIR);
            // toRealPath resolves links so both paths are in the same form before relativize; it
            // throws IOException if the source does not exist.
            Path sourcePath = Paths.get(sourceFile.getAbsolutePath()).toRealPath();
            Path projectPath = Paths.get(mProjectDir.getAbsolutePath()).toRealPath();
            Path relativePath = projectPath.relativize(sourcePath);
            outputFileName = FilenameUtils.removeExtension(Paths.get(outputPath.toString(), relativePath.toString()).toString());
        } else {
            Path outputPath = Paths.get(mOutputDir.getAbsolutePath(), LABEL_EXTERNAL_MIR);
            Path sourcePath = Paths.get(sourceFile.getAbsolutePath()).toRealPath();
            Path rootPath = sourcePath.getRoot();
            outputFileName = FilenameUtils.removeExtension(
                    Paths.get(outputPath.toString(), rootPath.toString().replace(":", ""), rootPath.relativize(sourcePath).toString()).toString());
        }

        irFile = new File(outputFileName + "." + LABEL_MIR);
        irFile.getParentFile().mkdirs();
        if (!irFile.exists()) {
            irFile.createNewFile();
        }
        // Registers the file before any IR is written, so the list order follows the order files
        // were analyzed.
        mIrFiles.add(new IrFileContext(irFile, sourceFile, mExcludedAnnotations, mSymbolsMap));
        return new PrintWriter(irFile, StandardCharsets.UTF_8);
    }

    /**
     * Only the fast SLL parse is tried, with no fallback. Any I/O or parse failure returns null.
     * The parser and token stream are left pointing at this fragment.
     */
    public MonkeyC2020Parser.PrimaryContext buildPrimaryContext(String primaryString) {
        // The fragment is parsed in isolation, replacing this object's parser and token stream.
        byte[] bytes = primaryString.getBytes(StandardCharsets.UTF_8);

        try {
            resetParser(bytes);
        }
        catch (IOException ex) {
            return null;
        }

        // Prediction mode only uses the simple linear mode and bails as soon as something doesn't match
        mMonkeyCParser.getInterpreter().setPredictionMode(PredictionMode.SLL);
        mMonkeyCParser.setErrorHandler(new BailErrorStrategy());
        mMonkeyCParser.removeErrorListeners();

        MonkeyC2020Parser.PrimaryContext pc = null;
        try {
            // Parses only the primary rule.
            pc = mMonkeyCParser.primary();
        }
        catch (ParseCancellationException ex) {
            return null;
        }

        return pc;
    }

    /**
     * Reuses the per-file state under the fixed name "test.mc", so labels and registers restart
     * and the completion scope's aliases become the using clauses. Output goes to a string buffer,
     * and mOut keeps pointing at it after return.
     */
    public IrResult buildFunction(ScopeInfo info, ParserRuleContext completionCtx,
                                  MonkeyC2020Parser.FunctiondefContext fCtx, int tokenIndex) {
        resetFileContext("test.mc", FileType.MONKEY_C);

        LocalsSymbolTable table = new LocalsSymbolTable();
        table.push();

        // Add all the using clauses
        for (Map.Entry<String, NamespaceId> e : info.getUsingAliasMap().entrySet()) {
            mUsingClauses.put(e.getKey(), e.getValue().toString());
        }

        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        mOut = writer;

        FunctionVisitor funcVisitor = null;

        try {
            if (fCtx != null) {
                ProgramVisitor prog = new ProgramVisitor(this);
                // The signature text is emitted with "{" appended so emit raises the indent for
                // the body. The closing brace is appended to the returned string rather than
                // emitted.
                String output = prog.visitFunctionSignature(fCtx.functionSignature(), false);
                out.flush();
                emit(output + "{");
                funcVisitor = new FunctionVisitor(this, completionCtx, tokenIndex);
                funcVisitor.visitFunctiondef(fCtx);
                String ir = out.toString() + "}";
                return new IrResult(ir, funcVisitor.getResult());
            } else {
                // A bare expression is wrapped in a placeholder function so the IR has the same
                // shape as the function case.
                emit("function foo() {");
                ExpressionVisitor visitor = new ExpressionVisitor(this, table, true);
                String resultReg = visitor.visit(completionCtx);
                emit("}");
                return new IrResult(out.toString(), resultReg);
            }
        } catch (Exception ex) {
            /* On failure, return the partial function IR if there is any */
            if (funcVisitor != null) {
                String resultReg = funcVisitor.getCompletionRegister();
                String ir = out.toString() + "}";
                return new IrResult(ir, resultReg);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Walks up the ancestors comparing absolute paths with the project root. For /p/source/App.mc
     * and project /p, it matches at the second ancestor. A bare name such as "App.mc" starts from
     * the working directory.
     */
    private boolean inProject(File file) {
        File projectDir = mProjectDir.getAbsoluteFile();
        File parent = file.getParentFile();

        // No parent.  Assume we are in the '.' directory
        if (parent == null) {
            parent = new File(".");
        }

        // Search each parent directory looking for project root
        while (parent != null) {
            if (parent.getAbsoluteFile().equals(projectDir)) {
                return true;
            }

            parent = parent.getParentFile();
        }

        return false;
    }

    private FileInfo getFileInfo() {
        int line = 0;
        int position = 0;

        if (mMonkeyCParser != null) {
            Token token = mMonkeyCParser.getCurrentToken();
            if (token != null) {
                line = token.getLine();
                position = token.getCharPositionInLine();
            }
        }

        return new FileInfo(mFileName, line, position);
    }

    /**
     * Braces drive indentation. A line that closes without opening is dedented before printing,
     * e.g. "}". A line that opens without closing raises the indent for the lines after it, e.g.
     * "function foo() {". Lines with both braces leave the depth unchanged, as do register
     * assignments starting "%tmp.".
     */
    public void emit(String text) {
        boolean isRegisterAssignment = text.startsWith("%tmp" + ".");
        boolean hasOpenBracket = text.contains("{");
        boolean hasCloseBracket = text.contains("}");
        if (!isRegisterAssignment && hasCloseBracket && !hasOpenBracket) {
            mTabCount--;
        }

        for (int i = 0; i < mTabCount; i++) {
            mOut.print("    ");
        }
        mOut.println(text);
        if (!isRegisterAssignment && hasOpenBracket && !hasCloseBracket) {
            mTabCount++;
        }
    }

    public void emitPut(String object, String symbol, String value, Token symbolToken, boolean assignOp) {
        emitInfo(symbol, "?", symbolToken);

        // Writes "<opcode> object :symbol value;" with " dup" inserted after the symbol when
        // assignOp is set; the symbol record is emitted first with "?" as its register.
        emit(String.format("%s %s :%s%s %s;", AssemblerOpcode.PUTV.getOpcodeId(), object, symbol, assignOp ? " dup" : "", value));
    }

    public void emitGetModule(String module, String result, String symbol, Token start) {
        emitInfo(symbol, result, start);
        emit(String.format("%s = %s %s;", result, AssemblerOpcode.GETM.getOpcodeId(), module));
    }

    /**
     * Unlike the other getters, the symbol record follows the load and is skipped when no token is
     * given.
     */
    public void emitLocalGet(String result, String localRegister, String symbol, Token symbolToken) {
        emit(String.format("%s = %s %s;", result, AssemblerOpcode.LGETV.getOpcodeId(), localRegister));
        if (symbolToken != null) {
            emitInfo(symbol, result, symbolToken);
        }
    }

    public void emitGet(String result, String object, String symbol, Token symbolToken, boolean isFunction) {
        emitInfo(symbol, result, symbolToken);
        String func = isFunction ? "function " : "";
        emit(String.format("%s = %s %s%s :%s;", result, AssemblerOpcode.GETV.getOpcodeId(), func, object, symbol));
    }

    public void emitInfo(String symbol, String register, Token start) {
        emitInfo(symbol, register, start, false);
    }

    public void emitInfo(String symbol, String register, Token start, boolean isConst) {
        if (processingApi() || (start == null)) {
            return;
        }

        int startPos = start.getCharPositionInLine();
        int endPos = startPos + (start.getStopIndex() - start.getStartIndex() + 1);
        String position = String.format("%d %d %d", start.getLine(), startPos, endPos);
        final String constVal = isConst ? " const" : "";
        emit(String.format("symbol [ %s %s %s%s ];", symbol, register, position, constVal));
    }

    /**
     * Regular symbols are written before constant ones, and every token gets the same register.
     */
    public void emitInfo(String register, List<Token> symbolTokens, List<Token> constTokens) {
        emitInfo(register, symbolTokens, false);
        emitInfo(register, constTokens, true);
    }

    public void emitInfo(String register, List<Token> tokens, boolean isConst) {
        for (Token token : tokens) {
            emitInfo(token.getText(), register, token, isConst);
        }
    }

    /**
     * Labels and file markers bypass emit, so they are written at column zero and never change the
     * indent.
     */
    public void emitLabel(String label) {
        mOut.println(label + ":");
    }

    public void emitFileInfo(int lineNum) {
        // Writes, for example, [ "source/App.mc" 12 ] using the current file name, including any
        // ".mcgen" suffix.
        mOut.println("[ \"" + mFileName + "\" " + lineNum + " ]");
    }

    public void emitFileInfo(int lineNum, int position) {
        mOut.println("[ \"" + mFileName + "\" " + lineNum + " " + position + " ]");
    }

    /**
     * Later emits go to a new in-memory buffer instead of the current writer; the buffer is not
     * exposed by this class.
     */
    public void resetOutput() {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        mOut = writer;
    }

    /**
     * Built from the rule's start and stop line and column, e.g. base_12_4_15_8, so two labels
     * made from the same rule span are the same.
     */
    public String newLabel(ParserRuleContext ctx) {
        Token start = ctx.start;
        Token stop = ctx.stop;
        return String.format("%s_%d_%d_%d_%d", mLabelBase, start.getLine(), start.getCharPositionInLine(),
                stop.getLine(), stop.getCharPositionInLine());
    }

    public String newRegister() {
        // Pre-increment means the first register after a reset is %tmp.1.
        return LABEL_TEMP_REGISTER + "." + (++mRegisterCount);
    }

    /**
     * Prefixes unrooted modules with "$.". Without an alias, the last path segment is the key, so
     * "Toybox.WatchUi" maps WatchUi to "$.Toybox.WatchUi". A later clause with the same key
     * replaces the earlier one.
     */
    public void addUsingClause(String moduleId, String as) {
        String moduleName = null;
        String usingModule = moduleId;
        if (!usingModule.startsWith("$")) {
            usingModule = "$." + usingModule;
        }

        if (as != null) {
            moduleName = as;
        } else {
            String[] modules = usingModule.split("[.]");
            moduleName = modules[modules.length - 1];
        }

        mUsingClauses.put(moduleName, usingModule);
    }

    /**
     * Returns null for a name with no using clause in the current scope.
     */
    public String resolveModuleId(String parent) {
        return mUsingClauses.get(parent);
    }

    public void resetRegisterCount() {
        mRegisterCount = 0;
    }

    public String getFileName() {
        return mFileName;
    }

    public FileType getFileType() {
        return mFileType;
    }

    public CompilerContext getCompilerContext() {
        return mCompilerContext;
    }

    public List<IrFileContext> getIrFiles() {
        return mIrFiles;
    }

    public boolean processingApi() {
        return mBuildType.isApiBuild();
    }

    public boolean disableV2Opcodes() {
        return mDisableV2Opcodes;
    }

    /**
     * The me/self check only reports an error; the symbol is still added to the map.
     */
    public void addValidSymbol(String symbol, Integer context, FileInfo info) {
        checkIfMeSelf(symbol, info);
        Utils.addSymbolToMap(symbol, context, mSymbolsMap);
    }

    public boolean checkIfMeSelf(String symbol, FileInfo info) {
        return checkIfMeSelf(symbol, info, true);
    }

    /**
     * Returns true for "me" or "self". A definition gets the "cannot be defined" message, and any
     * other use gets a syntax error.
     */
    public boolean checkIfMeSelf(String symbol, FileInfo info, boolean definition) {
        if (symbol.equals("me") || symbol.equals("self")) {
            if (definition) {
                mCompilerContext.addError(info, "The symbol '" + symbol + "' cannot not be defined.");
            }
            else {
                mCompilerContext.addError(info, "Syntax error on symbol '" + symbol + "', valid identifier expected.");
            }

            return true;
        }

        return false;
    }

    public void emitCommentBlock(ParserRuleContext ctx) {
        if (ctx != null && (mTokenStream != null)) {
            // Hidden-channel tokens immediately before the rule's first token are the candidates;
            // only block comments are copied, trimmed, into the IR.
            List<Token> tokens = mTokenStream.getHiddenTokensToLeft(ctx.start.getTokenIndex());

            if (tokens != null && (tokens.size() > 0)) {
                for (Token token : tokens) {
                    // Token type of block comments
                    if (token.getType() == 96) {
                        emit(token.getText().trim());
                    }
                }
            }
        }
    }

    /**
     * Pushes a copy, so clauses added inside the scope do not leak into the saved map.
     */
    public void enterScope() {
        mUsingClausesStack.push(new HashMap<>(mUsingClauses));
    }

    /**
     * Restores the saved map and drops clauses added since the matching enterScope. Calls must
     * pair up, since popping an empty stack throws EmptyStackException.
     */
    public void exitScope() {
        mUsingClauses = mUsingClausesStack.pop();
    }
}
