package com.garmin.monkeybrains.jungle;

import com.garmin.connectiq.common.antlr.jungle.JungleLexer;
import com.garmin.connectiq.common.antlr.jungle.JungleParser;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.devices.DeviceFamily;
import com.garmin.connectiq.common.jungle.JungleFile;
import com.garmin.connectiq.common.jungle.JungleFileReader;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.languageserver.project.JungleFileContext;
import com.garmin.monkeybrains.resourcecompiler.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Parser;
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

/** The JungleManager class processes the jungle files. */
public class JungleManager {
  public static final String PROJECT_ID = "project";
  public static final String JUNGLE_EXTENSION = ".jungle";
  public static final String PERSONALITY_EXTENSION = ".mss";
  public static final String SOURCE_EXTENSION = ".mc";
  public static final String BASE_DEVICE_ID = "base";

  private static final String SOURCE_FILE = "Source";
  private static final String RESOURCE_FILE = "Resource";
  private static final String RESOURCE_EXTENSION = ".xml";
  private static final String PERSONALITY_FILE = "Personality";
  private static final String BARREL_FILE = "Barrel";
  private static final String BARREL_EXTENSION = ".barrel";
  private static final String JUNGLE_FILE = "Jungle";

  private final DeviceManager mDeviceManager;
  private final HashSet<String> mDefaultJungleQualifiers;
  private final List<File> mJungles;
  private final JungleEvaluator mJungleEvaluator;
  private final Compiler2.BuildType mBuildType;
  private final Map<File, ParseContext> mParseContextMap;
  private final Map<File, JungleFileContext> mJungleFileContexts;

  private HashSet<String> mBarrels;
  private boolean mValidateBarrels;
  private File mJungleFile;
  private File mManifestFile;
  private DefaultJungleFile mDefaultJungleFile;

  // Parsing related
  private CommonTokenStream mTokenStream;
  private JungleLexer mJungleLexer;
  private JungleParser mJungleParser;
  private JungleErrorHandler mErrorHandler;

  // Locals, Qualifiers, and the combined jungle files
  private HashMap<String, RValue> mQualifiers;
  private HashMap<String, RValue> mLocals;
  private JungleFile mCombinedJungle;

  // Type-check and optimization settings
  private Compiler2.TypeCheckLevel mTypeCheckLevel;
  private Optimizer.OptimizationConfiguration mOptimizationConfig;

  /* Error listener that reports syntax errors to the jungle error handler */
  private static class ErrorListener implements ANTLRErrorListener {
    private final File mJungleFile;
    private final JungleParser mJungleParser;
    private final JungleErrorHandler mErrorHandler;

    ErrorListener(File jungleFile, JungleParser jungleParser, JungleErrorHandler errorHandler) {
      mJungleFile = jungleFile;
      mJungleParser = jungleParser;
      mErrorHandler = errorHandler;
    }

    public void syntaxError(
        Recognizer<?, ?> recognizer,
        Object offendingSymbol,
        int line,
        int charPositionInLine,
        String message,
        RecognitionException ex) {
      // only report errors when the jungle file is known
      if (mJungleFile != null) {
        mErrorHandler.error(null, message, mJungleFile, line);
      }
    }

    public void reportAmbiguity(
        Parser recognizer,
        DFA dfa,
        int startIndex,
        int stopIndex,
        boolean exact,
        BitSet ambigAlts,
        ATNConfigSet configs) {}

    public void reportAttemptingFullContext(
        Parser recognizer,
        DFA dfa,
        int startIndex,
        int stopIndex,
        BitSet conflictingAlts,
        ATNConfigSet configs) {}

    public void reportContextSensitivity(
        Parser recognizer,
        DFA dfa,
        int startIndex,
        int stopIndex,
        int prediction,
        ATNConfigSet configs) {}

    /**
     * Takes the line of the parser's current token, not the line the recognizer reported. Returns
     * 0 when there is no parser or token.
     */
    private int getLineNumber() {
      int line = 0;
      if (mJungleParser != null) {
        Token token = mJungleParser.getCurrentToken();
        if (token != null) {
          line = token.getLine();
        }
      }
      return line;
    }
  }

  /**
   * Per-jungle parse result kept between preProcess and process so the file is not parsed twice.
   * The bytes and tokens serve the folding-range visitor.
   */
  private static class ParseContext {
    private final byte[] mBytes;
    private final List<Token> mTokens;
    private final JungleParser.ProgramContext mProgramContext;

    public ParseContext(byte[] bytes, List<Token> tokens, JungleParser.ProgramContext context) {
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

    public JungleParser.ProgramContext getProgramContext() {
      return mProgramContext;
    }
  }

  /**
   * Collects, in walk order, every file whose full path string ends with the given suffix.
   */
  private static class FindFilesVisitor extends SimpleFileVisitor<Path> {
    private final ArrayList<StringValue> mProjectFiles = new ArrayList<StringValue>();
    private final String mEndsWith;

    public FindFilesVisitor(String endsWith) {
      mEndsWith = endsWith;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attr) {
      if (file.toString().endsWith(mEndsWith)) {
        mProjectFiles.add(new StringValue(file.toString()));
      }
      return FileVisitResult.CONTINUE;
    }

    public ArrayList<StringValue> getFiles() {
      return mProjectFiles;
    }
  }

  /**
   * Parses one jungle without touching any JungleManager state and fills the given context for
   * editor use. Errors go to a local handler and only decide whether folding ranges are computed.
   */
  public static void processFoldingRanges(
      File jungleFile, InputStream jungleStream, JungleFileContext context) {
    List<FoldingRange> foldingRanges = new ArrayList<FoldingRange>();
    try {
      byte[] inputBytes;
      InputStream stream;
      JungleLexer jungleLexer;
      CommonTokenStream tokenStream;
      JungleParser jungleParser;

      JungleErrorHandler errorHandler = new JungleErrorHandler();
      inputBytes = IOUtils.toByteArray(jungleStream);
      stream = new ByteArrayInputStream(inputBytes);
      jungleLexer = new JungleLexer(CharStreams.fromStream(stream));
      tokenStream = new CommonTokenStream(jungleLexer);
      jungleParser = new JungleParser(tokenStream);
      jungleLexer.removeErrorListeners();
      jungleLexer.addErrorListener(new ErrorListener(jungleFile, jungleParser, errorHandler));
      jungleParser.removeErrorListeners();
      // The first attempt uses fast SLL prediction with a bail-out strategy and no parser error
      // listener. A syntax error therefore cancels the parse instead of being reported, and most
      // files parse completely on this pass.
      jungleParser.getInterpreter().setPredictionMode(PredictionMode.SLL);
      jungleParser.setErrorHandler(new BailErrorStrategy());
      AnnotationListener listener = new AnnotationListener(jungleFile);
      jungleParser.addParseListener(listener);
      JungleParser.ProgramContext pc = null;
      try {
        pc = jungleParser.program();
      } catch (ParseCancellationException ex) {
        // Reached when SLL met a real syntax error or could not decide. The consumed token stream
        // cannot be rewound, so a fresh lexer and parser are built from the saved bytes. The file
        // is then reparsed in the default LL mode with normal error recovery, and only this pass
        // reports syntax errors through the listener.
        stream = new ByteArrayInputStream(inputBytes);
        jungleLexer = new JungleLexer(CharStreams.fromStream(stream));
        tokenStream = new CommonTokenStream(jungleLexer);
        jungleParser = new JungleParser(tokenStream);
        jungleLexer.removeErrorListeners();
        jungleLexer.addErrorListener(new ErrorListener(jungleFile, jungleParser, errorHandler));
        jungleParser.removeErrorListeners();
        jungleParser.addErrorListener(new ErrorListener(jungleFile, jungleParser, errorHandler));
        // The annotation listener of the failed attempt holds partial results, so a new one
        // replaces it.
        listener = new AnnotationListener(jungleFile);
        jungleParser.addParseListener(listener);
        pc = jungleParser.program();
      }
      // The parser and annotation data reach the context even when syntax errors were found; only
      // the folding ranges depend on a clean parse.
      context.setParser(jungleParser);
      context.setAnnotations(listener.getAnnotations());
      context.setLocals(listener.getLocals());
      context.setLocations(listener.getLocations());
      jungleParser.removeParseListeners();
      // With syntax errors the context keeps whatever folding ranges it already had, since
      // setFoldingRanges below is never reached.
      if (!errorHandler.getErrors().isEmpty()) {
        return;
      }
      List<Token> tokens = tokenStream == null ? null : tokenStream.getTokens();
      FoldingRangeVisitor visitor = new FoldingRangeVisitor(tokens, inputBytes);
      visitor.visitProgram(pc);
      foldingRanges.addAll(visitor.getFoldingRanges());
    } catch (Exception ex) {
      // Any failure, including an IOException while reading the stream, leaves the context's
      // folding ranges untouched and is not reported.
      return;
    }
    context.setFoldingRanges(foldingRanges);
  }

  /**
   * Constructor.
   *
   * @param devices The DeviceManager
   * @param jungles The jungle files
   * @param defaultJungle The default jungle file
   * @param buildType The build type
   */
  private JungleManager(
      DeviceManager devices,
      List<File> jungles,
      DefaultJungleFile defaultJungle,
      Compiler2.BuildType buildType)
      throws IOException {
    mDeviceManager = devices;
    mJungles = jungles;
    mJungleEvaluator = new JungleEvaluator(this);
    mParseContextMap = new HashMap<File, ParseContext>();
    mJungleFileContexts = new HashMap<File, JungleFileContext>();

    mDefaultJungleFile = defaultJungle;
    mBuildType = buildType;
    mManifestFile = null;

    mJungleParser = null;
    mCombinedJungle = null;

    // Set optimization and barrel validation defaults
    mOptimizationConfig = null;
    mValidateBarrels = true;

    // Default as invalid until explicitly set.
    mTypeCheckLevel = Compiler2.TypeCheckLevel.INVALID;

    // Initialize the error handler and all required data structures
    mErrorHandler = new JungleErrorHandler();
    mBarrels = new HashSet<String>();
    mDefaultJungleQualifiers = new HashSet<String>();

    // Create the pre-lookup environment.
    mQualifiers = new HashMap<String, RValue>(); // Stores values for all qualifiers
    // "base", every known device id and every family id start with an empty Qualifier, so the
    // pre-processor can resolve them before any jungle assigns to them. A family id equal to a
    // device id shares that single key.
    mQualifiers.put(BASE_DEVICE_ID, new Qualifier());
    for (String deviceId : mDeviceManager.getDeviceIds()) {
      mQualifiers.put(deviceId, new Qualifier());
    }
    for (DeviceFamily family : mDeviceManager.getDeviceFamilies()) {
      mQualifiers.put(family.getFamilyId(), new Qualifier());
    }

    // Gather all necessary definition and build information
    if (jungles != null) {
      // Jungles are pre-processed in list order, and each one's parse result is cached for
      // process(File).
      for (File j : jungles) {
        preProcess(j);
      }
    }
  }

  public JungleManager(
      DeviceManager devices,
      List<File> jungles,
      InputStream defaultJungleStream,
      Compiler2.BuildType buildType)
      throws IOException {
    this(devices, jungles, new DefaultJungleFile(defaultJungleStream), buildType);
  }

  public JungleManager(DeviceManager devices, List<File> jungles)
      throws IOException {
    this(devices, jungles, new DefaultJungleFile(), Compiler2.BuildType.PRG);
  }

  public JungleManager(DeviceManager devices, Compiler2.BuildType buildType) throws IOException {
    this(devices, null, new DefaultJungleFile(), buildType);
  }

  public JungleManager(DeviceManager devices) throws IOException {
    this(devices, null, new DefaultJungleFile(), Compiler2.BuildType.PRG);
  }

  /**
   * Indicates that an error command has been encountered.
   *
   * @param msg The message of the error
   * @param file The jungle file containing the error
   * @param line The line number when the error occurred
   */
  public void error(String msg, File file, int line) {
    error(null, msg, file, line);
  }

  /**
   * Indicates that an error command has been encountered.
   *
   * @param deviceId The device ID that produced the error (can be null)
   * @param msg The message of the error
   * @param file The jungle file containing the error
   * @param line The line number when the error occurred
   */
  public void error(String deviceId, String msg, File file, int line) {
    Device device = (deviceId == null) ? null : mDeviceManager.getDevice(deviceId);
    mErrorHandler.error(device, msg, file, line);
  }

  /**
   * Indicates that a warning command has been encountered.
   *
   * @param msg The message of the warning
   * @param file The jungle file that triggered the warning
   * @param line The line number when the warning occurred
   */
  public void warning(String msg, File file, int line) {
    warning(null, msg, file, line);
  }

  /**
   * Indicates that a warning command has been encountered.
   *
   * @param deviceId The deviceId that is triggering the warning (can be null)
   * @param msg The message of the warning
   * @param file The jungle file that triggered the warning
   * @param line The line number when the warning occurred
   */
  public void warning(String deviceId, String msg, File file, int line) {
    // Warnings raised by the default jungle are suppressed; its errors are still reported.
    if (!mDefaultJungleFile.equals(file)) {
      Device device = (deviceId == null) ? null : mDeviceManager.getDevice(deviceId);
      mErrorHandler.warning(device, msg, file, line);
    }
  }

  /**
   * Error accessor.
   *
   * @return A list of errors
   */
  public List<com.garmin.monkeybrains.compiler2.errors.Error> getErrors() {
    return mErrorHandler.getErrors();
  }

  /**
   * Warning accessor.
   *
   * @return A list of warnings
   */
  public List<Warning> getWarnings() {
    return mErrorHandler.getWarnings();
  }

  /**
   * Queries the validity of the given qualifier.
   *
   * @param qualifier The query qualifier
   * @return True if the qualifier is valid
   */
  public Boolean validQualifier(String qualifier) {
    boolean valid =
        qualifier.equals(BASE_DEVICE_ID)
            || mDeviceManager.getDevice(qualifier) != null
            || mDeviceManager.getDeviceFamily(qualifier) != null;
    if (valid) {
      // Side effect: every valid qualifier seen is recorded. processJungles treats any device id
      // missing from this set as a sign that the default jungle is stale. The set is never
      // cleared.
      mDefaultJungleQualifiers.add(qualifier);
    }
    return valid;
  }

  public Boolean isLanguageQualifier(String language) {
    return mDeviceManager.getAllSupportedLanguages().contains(language);
  }

  public Boolean validLanguageForQualifier(String qualifier, String language) {
    // Don't bother checking for valid device families.
    if (mDeviceManager.getDevice(qualifier) != null) {
      return mDeviceManager.getDevice(qualifier).getSupportedLanguages().contains(language);
    }
    return true;
  }

  public List<String> getSupportedLanguages() {
    return mDeviceManager.getAllSupportedLanguages();
  }

  /**
   * Add barrel dependencies to be used with barrel validation.
   *
   * @param barrels The list of barrels
   */
  public void addBarrelDependencies(HashSet<String> barrels) {
    mBarrels.addAll(barrels);
  }

  /**
   * Barrel validation query.
   *
   * @param barrel The query barrel name
   * @return True if the query barrel is a valid barrel.
   */
  public Boolean validBarrel(String barrel) {
    // When validation is off, every barrel name is accepted.
    return !mValidateBarrels || mBarrels.contains(barrel);
  }

  /**
   * Barrels accessor.
   *
   * @return A list of barrels
   */
  public HashSet<String> getBarrels() {
    return mBarrels;
  }

  /**
   * Project path resolver accessor.
   *
   * @return A string containing the project path of the current jungle file
   */
  public String getProjectPath() {
    return getProjectPath(mJungleFile);
  }

  /**
   * Project path resolver accessor.
   *
   * @param file Jungle file used to resolve the project path
   * @return A string containing the project path of the current jungle file
   */
  public String getProjectPath(File file) {
    // The default jungle and a null file resolve against the manifest's folder, so setManifestFile
    // must have been called first or this throws a NullPointerException.
    if ((file == null) || (mDefaultJungleFile.equals(file))) {
      return mManifestFile.getParentFile().getAbsolutePath();
    }
    File parent = file.getParentFile();
    // A bare name such as "monkey.jungle" has no parent and resolves against the working
    // directory.
    if (parent == null) {
      parent = new File(".");
    }
    return parent.getAbsolutePath();
  }

  /** Jungle file mutator. */
  public void setJungleFile(File jungleFile) {
    mJungleFile = jungleFile;
  }

  /**
   * Jungle file accessor.
   *
   * @return The current jungle file.
   */
  public File getJungleFile() {
    if (mJungleFile != null) {
      return mJungleFile;
    }
    return null;
  }

  public List<File> getJungleFiles() {
    return mJungles;
  }

  /**
   * Combine the jungle files.
   *
   * @return The combined jungle file.
   * @throws IOException
   */
  public JungleFile combineJungleFiles() throws IOException {
    // Built once and cached, so later calls return the same object even if the files change. Files
    // are read into one JungleFile in list order. Returns null when there are no jungles.
    if (mCombinedJungle == null && mJungles != null && !mJungles.isEmpty()) {
      mCombinedJungle = new JungleFile();
      for (File jungleFile : mJungles) {
        JungleFileReader jungleReader = new JungleFileReader();
        jungleReader.read(jungleFile, mCombinedJungle);
      }
    }
    return mCombinedJungle;
  }

  /** Manifest file mutator. */
  protected void setManifestFile(File manifestFile) {
    mManifestFile = manifestFile;
  }

  /**
   * Manifest file accessor.
   *
   * @return The manifest file
   */
  public File getManifestFile() {
    return mManifestFile;
  }

  /** TypeCheckLevel mutator. */
  protected void setTypeCheckLevel(Compiler2.TypeCheckLevel level) {
    mTypeCheckLevel = level;
  }

  /**
   * TypeCheckLevel accessor.
   *
   * @return The type check level
   */
  public Compiler2.TypeCheckLevel getTypeCheckLevel() {
    return mTypeCheckLevel;
  }

  /** Optimization configuration mutator. */
  protected void setOptimizationConfig(Optimizer.OptimizationConfiguration config) {
    mOptimizationConfig = config;
  }

  /**
   * Optimization configuration accessor.
   *
   * @return The optimization configuration.
   */
  public Optimizer.OptimizationConfiguration getOptimizationConfig() {
    return mOptimizationConfig;
  }

  public Map<File, JungleFileContext> getJungleFileContexts() {
    return mJungleFileContexts;
  }

  /**
   * Builds a fresh lexer, token stream and parser over the bytes. The lexer reports to the error
   * handler for the current mJungleFile. The parser is left without error or parse listeners, so
   * each caller decides what to attach.
   */
  private void resetParser(byte[] inputBytes) throws IOException {
    try (InputStream stream = new ByteArrayInputStream(inputBytes)) {
      mJungleLexer = new JungleLexer(CharStreams.fromStream(stream));
      mTokenStream = new CommonTokenStream(mJungleLexer);
      mJungleParser = new JungleParser(mTokenStream);

      mJungleLexer.removeErrorListeners();
      mJungleLexer.addErrorListener(new ErrorListener(mJungleFile, mJungleParser, mErrorHandler));
      mJungleParser.removeErrorListeners();

      mJungleParser.removeParseListeners();
    }
  }

  /**
   * Pre-process the jungle file with the JunglePreProcessor.
   *
   * @param jungleFile The jungle to pre-process
   * @throws IOException
   */
  private void preProcess(File jungleFile) throws IOException {
    mJungleFile = jungleFile; // Set jungle file
    try (InputStream stream = new FileInputStream(mJungleFile)) {
      preProcess(stream);
    }
  }

  /**
   * Results are keyed by mJungleFile. When this is called without a current file, syntax errors
   * are not recorded and the results are stored under a null key.
   */
  public void preProcess(InputStream jungleFileStream) throws IOException {
    byte[] inputBytes = IOUtils.toByteArray(jungleFileStream);

    resetParser(inputBytes);
    // Same two-pass parse as processFoldingRanges: SLL with bail-out first, then a full reparse
    // that reports syntax errors, run only if the first pass fails.
    mJungleParser.getInterpreter().setPredictionMode(PredictionMode.SLL);
    mJungleParser.setErrorHandler(new BailErrorStrategy());
    AnnotationListener annotationListener = null;

    if (mBuildType == Compiler2.BuildType.LANGUAGE_SERVER) {
      annotationListener = new AnnotationListener(mJungleFile);
      mJungleParser.addParseListener(annotationListener);
    }

    JungleParser.ProgramContext pc = null;
    try {
      pc = mJungleParser.program();
    } catch (ParseCancellationException ex) {
      resetParser(inputBytes);
      mJungleParser.addErrorListener(new ErrorListener(mJungleFile, mJungleParser, mErrorHandler));
      if (mBuildType == Compiler2.BuildType.LANGUAGE_SERVER) {
        annotationListener = new AnnotationListener(mJungleFile);
        mJungleParser.addParseListener(annotationListener);
      }
      pc = mJungleParser.program();
    }

    // The error handler is shared by all jungles, so a syntax error in any earlier jungle also
    // skips pre-processing of this one.
    if (mErrorHandler.getErrors().isEmpty()) {
      // Pre-process jungles
      JunglePreProcessor processor = new JunglePreProcessor(this);
      processor.visitProgram(pc);
    }

    // capture token stream for later
    List<Token> tokens = mTokenStream == null ? null : mTokenStream.getTokens();
    // The parse result is stored even when it has errors, so process can find a context for every
    // jungle in the constructor list. The program context may then be incomplete.
    mParseContextMap.put(mJungleFile, new ParseContext(inputBytes, tokens, pc));

    if (annotationListener != null) {
      JungleFileContext jungleCtx =
          new JungleFileContext(
              mJungleParser,
              annotationListener.getAnnotations(),
              annotationListener.getLocals(),
              annotationListener.getLocations());
      mJungleFileContexts.put(mJungleFile, jungleCtx);
    }

    // Listeners are detached and the parser fields cleared so the next parse starts from
    // resetParser. mJungleFile is null afterwards, so getProjectPath() falls back to the manifest
    // folder.
    mJungleLexer.removeErrorListeners();
    mJungleParser.removeParseListeners();
    mJungleParser.removeErrorListeners();
    mTokenStream = null;
    mJungleLexer = null;
    mJungleParser = null;
    mJungleFile = null;
  }

  /**
   * Process the given jungle file.
   *
   * @param jungleFile The jungle file to process
   * @throws IOException
   */
  public void process(File jungleFile) throws IOException {
    mJungleFile = jungleFile;
    ParseContext parseCtx = mParseContextMap.get(mJungleFile);
    if (parseCtx == null) {
      // Only jungles passed to the constructor were pre-processed, so any other file fails here.
      throw new CompilerException(
          "Could not find parse context for jungle file: " + mJungleFile.getAbsolutePath());
    }
    process(parseCtx);
  }

  private void process(ParseContext parseCtx) throws IOException {
    // Locals are scoped to one jungle file, while qualifiers accumulate across files.
    mLocals = new HashMap<String, RValue>();
    boolean isDefaultJungle = mJungleFile instanceof DefaultJungleFile;
    JungleParser.ProgramContext pc = parseCtx.getProgramContext();
    // Skipped entirely when any jungle has recorded an error so far.
    if (mErrorHandler.getErrors().isEmpty()) {
      // Process the visitor
      JungleProcessor processor = new JungleProcessor(this);
      processor.visitProgram(pc);
      // Folding ranges serve only the language server and are never built for the default jungle.
      // preProcess creates the file context only for LANGUAGE_SERVER builds, so the lookup below
      // matches this condition.
      if (!isDefaultJungle && (mBuildType == Compiler2.BuildType.LANGUAGE_SERVER)) {
        List<FoldingRange> foldingRanges = processFoldingRanges(parseCtx);
        JungleFileContext ctx = mJungleFileContexts.get(mJungleFile);
        if (ctx == null) {
          throw new CompilerException(
              "Could not find jungle file context for jungle file: "
                  + mJungleFile.getAbsolutePath());
        }
        ctx.setFoldingRanges(foldingRanges);
      }
    }
  }

  private List<FoldingRange> processFoldingRanges(ParseContext parseCtx) throws IOException {
    List<FoldingRange> foldingRanges = new ArrayList<FoldingRange>();
    if (parseCtx != null) {
      FoldingRangeVisitor visitor = new FoldingRangeVisitor(parseCtx.getTokens(), parseCtx.getBytes());
      visitor.visitProgram(parseCtx.getProgramContext());
      foldingRanges.addAll(visitor.getFoldingRanges());
    }
    return foldingRanges;
  }

  /**
   * Process the default jungle file.
   *
   * @throws IOException
   */
  public void processDefaultJungle() throws IOException {
    InputStream defaultJungleStream = null;
    ParseContext parseCtx = null;

    // The default jungle is not in the parse context map. It is parsed anew on every call and gets
    // no annotation listener.
    mJungleFile = mDefaultJungleFile;
    try {
      defaultJungleStream = mDefaultJungleFile.getInputStream();
      byte[] inputBytes = IOUtils.toByteArray(defaultJungleStream);

      resetParser(inputBytes);
      // Set the parsing options
      mJungleParser.getInterpreter().setPredictionMode(PredictionMode.SLL);
      mJungleParser.setErrorHandler(new BailErrorStrategy());

      JungleParser.ProgramContext pc = null;
      try {
        pc = mJungleParser.program();
      } catch (ParseCancellationException ex) {
        resetParser(inputBytes);
        mJungleParser.addErrorListener(
            new ErrorListener(mJungleFile, mJungleParser, mErrorHandler));
        pc = mJungleParser.program();
      }
      List<Token> tokens = mTokenStream == null ? null : mTokenStream.getTokens();
      parseCtx = new ParseContext(inputBytes, tokens, pc);
      process(parseCtx);
      evaluateLocals();
    } finally {
      // Runs on success and failure alike, so a failed parse leaves no parser state behind. Errors
      // while closing the stream are ignored.
      mTokenStream = null;
      if (mJungleLexer != null) {
        mJungleLexer.removeErrorListeners();
        mJungleLexer = null;
      }
      if (mJungleParser != null) {
        mJungleParser.removeParseListeners();
        mJungleParser.removeErrorListeners();
        mJungleParser = null;
      }
      try {
        if (defaultJungleStream != null) {
          defaultJungleStream.close();
        }
      } catch (IOException ex) {
      }
    }
  }

  /**
   * Process the set of jungle files.
   *
   * @throws IOException
   */
  public void processJungles() throws IOException {
    processJungles(true);
  }

  public void processJungles(boolean validateBarrels) throws IOException {
    mValidateBarrels = validateBarrels;
    // Any error left by this pass forces regeneration. The later checks run only while no reason
    // to regenerate has been found yet.
    processDefaultJungle();

    // Check if the default jungle needs to be regenerated
    boolean regenerateDefaultJungle = !getErrors().isEmpty();

    // Check if the set of device ids have changed
    if (!regenerateDefaultJungle) {
      for (String device : mDeviceManager.getDeviceIds()) {
        if (!mDefaultJungleQualifiers.contains(device)) {
          regenerateDefaultJungle = true;
          break;
        }
      }
    }

    // Check if the default jungle needs to be regenerated based on the SDK directory.
    if (!regenerateDefaultJungle) {
      // mLocals holds the default jungle's locals here, because process resets it per file and no
      // project jungle has been processed yet. The entry must hold exactly one path equal to the
      // device manager's root, or the default jungle is regenerated; a list of two paths always
      // regenerates.
      RValue devicesPath = mLocals.get("devicesPath");
      if (devicesPath == null) {
        regenerateDefaultJungle = true;
      } else {
        ArrayList<StringValue> rValue = devicesPath.getRValue();
        if (rValue.size() == 1) {
          String actualPath = rValue.get(0).toString();
          String expectedPath = mDeviceManager.getDevicesRootFolder().getAbsolutePath();
          regenerateDefaultJungle = !actualPath.equals(expectedPath);
        } else {
          regenerateDefaultJungle = true;
        }
      }
    }

    //  Regenerate if required
    if (regenerateDefaultJungle) {
      // The new handler drops every error and warning recorded so far, including those from
      // pre-processing the project jungles, so the stale default jungle's errors do not carry
      // over.
      mErrorHandler = new JungleErrorHandler();
      File sdkPath = Monkeybrains.getSdkPath();
      // Without an SDK path nothing is generated, and the same default jungle is processed again.
      if (sdkPath != null) {
        DefaultJungleGenerator generator =
            new DefaultJungleGenerator(mDeviceManager, sdkPath.getAbsolutePath());
        generator.generate();
        mDefaultJungleFile = new DefaultJungleFile();
      }
      processDefaultJungle();
    }

    // Process the project jungles.
    if (mJungles != null) {
      // Project jungles run after the default jungle and in list order. Evaluating after each one
      // folds its locals into the qualifiers before the next file replaces mLocals.
      for (File j : mJungles) {
        process(j);
        evaluateLocals();
      }
    }
  }

  /**
   * Compute the qualifiers from the local lookup table.
   */
  public void evaluateLocals() {
    // The evaluator's result replaces the whole qualifier map.
    mQualifiers = mJungleEvaluator.evaluateLocals(mLocals, mQualifiers);
  }

  public Qualifier evaluateDevice(String device) {
    // A null device means the "base" qualifier. Other ids pass through Utils.sanitizeDeviceId
    // before lookup.
    device = device == null ? BASE_DEVICE_ID : device;
    return mJungleEvaluator.evaluateDevice(Utils.sanitizeDeviceId(device), mQualifiers);
  }

  // Update and Resolve the locals
  public void setLvalue(String lvalue, RValue rvalue) {
    // Qualifier values go to the qualifier map; everything else goes to the current file's locals.
    if (rvalue instanceof Qualifier) {
      mQualifiers.put(lvalue, rvalue);
    } else {
      mLocals.put(lvalue, rvalue);
    }
  }

  public RValue lookupLvalue(String lvalue) {
    // A qualifier hides a local of the same name.
    if (mQualifiers.containsKey(lvalue)) {
      return mQualifiers.get(lvalue);
    } else {
      return mLocals.get(lvalue);
    }
  }

  public List<StringValue> getValidPaths(
      String lvalue,
      JungleProcessor.Property propertySet,
      List<StringValue> possiblePaths,
      AssignmentContext ctx)
      throws IOException {

    List<StringValue> resolvedFiles = new ArrayList<StringValue>();

    HashSet<String> extension = new HashSet<String>();
    String validFileType, validExtension;
    // The property picks the accepted extensions. Any other property accepts both barrels and
    // jungles, and its warnings name both types.
    switch (propertySet) {
      case SOURCE:
        validFileType = SOURCE_FILE;
        validExtension = SOURCE_EXTENSION;
        extension.add(SOURCE_EXTENSION);
        break;
      case PERSONALITY:
        validFileType = PERSONALITY_FILE;
        validExtension = PERSONALITY_EXTENSION;
        extension.add(PERSONALITY_EXTENSION);
        break;
      case RESOURCE:
      case LANGUAGE_RESOURCE:
        validFileType = RESOURCE_FILE;
        validExtension = RESOURCE_EXTENSION;
        extension.add(RESOURCE_EXTENSION);
        break;
      default:
        validFileType = BARREL_FILE + " or " + JUNGLE_FILE;
        validExtension = BARREL_EXTENSION + " or " + JUNGLE_EXTENSION;
        extension.add(BARREL_EXTENSION);
        extension.add(JUNGLE_EXTENSION);
    }

    for (StringValue s : possiblePaths) {
      // A value without its own assignment context uses the context of the whole assignment.
      AssignmentContext stringCtx = s.getContext();
      if (stringCtx == null) {
        stringCtx = ctx;
      }

      if (s instanceof GroupValue) {
        ArrayList<StringValue> resolvedGroupFiles = new ArrayList<StringValue>();
        for (StringValue gs : ((GroupValue)s).getGroupValues()) {
          resolvedGroupFiles.addAll(processFiles(gs, lvalue, extension, validExtension, validFileType, stringCtx));
        }
        // Each group is resolved as a unit, and a group that matches no files is dropped rather
        // than kept empty.
        if (!resolvedGroupFiles.isEmpty()) {
          resolvedFiles.add(new GroupValue(resolvedGroupFiles));
        }
      } else {
        resolvedFiles.addAll(processFiles(s, lvalue, extension, validExtension, validFileType, stringCtx));
      }
    }

    return resolvedFiles;
  }

  /**
   * Resolves one path or pattern to files with an accepted extension. Warnings are emitted only
   * when the assigned name is a device id, so bad paths under "base", a family or a plain local
   * yield nothing silently. Extension checks use String.endsWith and are case-sensitive, so
   * "App.MC" is not a source file.
   */
  private List<StringValue> processFiles(
      StringValue s,
      String lvalue,
      HashSet<String> extension,
      String validExtension,
      String validFileType,
      AssignmentContext ctx)
      throws IOException {
    File file = ctx.getFile();
    List<StringValue> files = new ArrayList<StringValue>();
    File path =
        (s instanceof PatternValue)
            ? getPath(((PatternValue) s).getStartsWith(), file)
            : getPath(s.toString(), file);

    if (path != null) {
      if (path.isDirectory()) {
        for (String ext : extension) {
          // By default, search the directory recursively.
          boolean searchPattern = true;
          boolean recursiveSearch = true;
          String pattern = ext; /* Extension to add .xml, .mc, etc. */
          if (s instanceof PatternValue) {
            // Check if the pattern exists in the list of extensions, and we
            // should search if this path is valid.
            boolean invalidPattern = true;
            PatternValue value = (PatternValue) s;
            recursiveSearch = value.isRecursivePattern();
            pattern = value.getPattern();
            // The result does not depend on ext. A pattern ending in ".txt" for sources is invalid
            // on the first pass and never yields files.
            for (String e : extension) {
              if (pattern.endsWith(e)) {
                invalidPattern = false;
              }
            }
            // Returns during the first extension pass, before anything is added, so the result is
            // empty.
            if (mDeviceManager.getDevice(lvalue) != null && invalidPattern) {
              warning(
                  "The pattern '"
                      + pattern
                      + "' does not match with the pattern for "
                      + validExtension
                      + " files. No matching files will be compiled as a "
                      + validFileType.toLowerCase()
                      + " file.",
                  file,
                  ctx.getLine());
              return files;
            }

            // Only search the pattern under the extension it ends with.
            if (!pattern.endsWith(ext)) {
              // For barrel and jungle paths, a pattern ending in ".barrel" is searched only on the
              // ".barrel" pass, so matches are not collected twice.
              searchPattern = false;
            }
          }
          if (searchPattern) {
            // Search the directory for files ending with the pattern.
            if (recursiveSearch) {
              // The visitor matches on the full path suffix, while the non-recursive branch
              // matches on the file name only.
              FindFilesVisitor visitor = new FindFilesVisitor(pattern);
              Files.walkFileTree(path.toPath(), visitor);
              files.addAll(visitor.getFiles());
            } else {
              for (File f : path.listFiles()) {
                if (f.getName().endsWith(pattern)) {
                  files.add(new StringValue(f.getAbsolutePath()));
                }
              }
            }
          }
        }
      } else if (path.isFile()) {
        // path is a file.
        Boolean invalidExtension = true;
        for (String e : extension) {
          if (path.getName().endsWith(e)) {
            invalidExtension = false;
          }
        }
        if (invalidExtension) {
          if (mDeviceManager.getDevice(lvalue) != null) {
            warning(
                "'"
                    + path.getAbsolutePath()
                    + "' is not a "
                    + validExtension
                    + " file and will not be compiled as a "
                    + validFileType.toLowerCase()
                    + " file.",
                file,
                ctx.getLine());
          }
        } else {
          // The path comes from getPath, so it is canonical when that could be computed.
          files.add(new StringValue(path.getAbsolutePath()));
        }
      }
    } else {
      if (mDeviceManager.getDevice(lvalue) != null) {
        // The message shows where the relative path was looked for, even though nothing exists
        // there.
        warning(
            validFileType
                + " path '"
                + new File(getProjectPath(file) + File.separator + FilenameUtils.separatorsToSystem(s.toString()))
                    .getAbsolutePath()
                + "' cannot be resolved to a valid path.",
            file,
            ctx.getLine());
      }
    }
    return files;
  }

  // Resolves a path either as absolute or relative to the project path of the
  // jungle file. Returns null if the resolved path does not exist.
  protected File getPath(String path, File jungleFile) {
    File file = new File(FilenameUtils.separatorsToSystem(path));

    // A relative path is resolved against the project path of the jungle file
    if (!file.isAbsolute()) {
      // Falls back to the current jungle; if that is null too, the manifest folder is used.
      if (jungleFile == null) {
        jungleFile = mJungleFile;
      }
      file = new File(getProjectPath(jungleFile) + File.separator + file.getPath());
    }
    // The canonical form resolves ".." and symbolic links, so one file reached two ways gives
    // equal paths; if that fails, the absolute path is used. Only existing paths are returned.
    if (file.exists()) {
      try {
        return file.getCanonicalFile();
      } catch (IOException ex) {
        return file.getAbsoluteFile();
      }
    }
    return null;
  }

  public void print(PrintStream out) {
    printQualifiers(out);
    printLocals(out);
  }

  private void printQualifiers(PrintStream out) {
    // The cast relies on every entry being a Qualifier, as setLvalue and the constructor store
    // them.
    for (Map.Entry<String, RValue> e : mQualifiers.entrySet()) {
      out.println("Qualifier: " + e.getKey());
      ((Qualifier) e.getValue()).print(out);
      out.println();
    }
  }

  private void printLocals(PrintStream out) {
    // mLocals is null until the first jungle has been processed, so print must not run before
    // that.
    for (Map.Entry<String, RValue> e : mLocals.entrySet()) {
      out.println("Local variable: " + e.getKey());
      e.getValue().print(out);
      out.println();
    }
  }
}
