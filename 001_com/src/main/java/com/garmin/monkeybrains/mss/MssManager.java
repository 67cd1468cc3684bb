/*
 * Parses MSS style sheets with the generated lexer and parser and turns them into style classes,
 * which can be emitted as MonkeyC source and looked up by resource personalities. Each parse runs
 * in two stages: a fast SLL pass that bails on the first syntax error, then, only if it bailed, a
 * fresh full parse that reports errors. readMSS stores each file's classes per namespace and, in
 * language-server builds, an MssFileContext with properties and folding ranges. writeStyleClasses
 * emits one namespace, and getStyleProperties resolves personality strings and records where they
 * are used.
 */
package com.garmin.monkeybrains.mss;

import com.garmin.connectiq.common.antlr.mss.MssLexer;
import com.garmin.connectiq.common.antlr.mss.MssParser;
import com.garmin.connectiq.common.monkeyc.XmlReader;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MssFileContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.apache.commons.io.IOUtils;
import org.eclipse.lsp4j.FoldingRange;

/**
 * Class responsible for parsing .mss files and generating style resource classes
 */
public class MssManager
{
  /**
   * Formatted with the personality entry as written, e.g. mybarrel:title.
   */
  private static final String INVALID_PERSONALITY_WARNING = "Could not find personality style class '%s'.";

  private final CompilerContext mCompilerContext;
  private final Compiler2.BuildType mBuildType;
  /**
   * Namespace, then class name, then the parsed style class; readMSS fills it and both
   * writeStyleClasses and getStyleProperties read it.
   */
  private final Map<String, Map<String, StyleClass>> mStyleClasses;
  /**
   * Holds a file's bytes, tokens and tree only while readMSS runs, because its finally block
   * clears the map.
   */
  private final Map<File, ParseContext> mParseContextMap;
  /**
   * Language-server contexts, one per file, kept across reads; the first read of a file creates
   * its entry.
   */
  private final Map<File, MssFileContext> mMssFileContexts;

  /**
   * Per-read parser state, rebuilt by resetParser and dropped in the finally block of readMSS.
   */
  private MssParser mMssParser;
  private String mFilename;
  private CommonTokenStream mTokenStream;

  // Map from personality values to the locations where they are used.
  private final Map<String, Set<Location>> mRezStyleClasses;

  // Name of current barrel
  private final String mBarrelNamespace;
  // Set of symbol locations for the barrel's name
  private final Set<Location> mBarrelLocations;

  /**
   * Error listener that adds messages to compiler context.
   */
  private static class ErrorListener implements ANTLRErrorListener
  {
    private final String mFilename;
    private final CompilerContext mContext;

    /**
     * Only syntax errors are forwarded, as compiler errors located by file, line and column; the
     * ambiguity and context-sensitivity reports below are ignored.
     */
    ErrorListener(String filename, CompilerContext context)
    {
      mFilename = filename;
      mContext = context;
    }

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String message, RecognitionException e)
    {
      mContext.addError(new FileInfo(mFilename, line, charPositionInLine), message);
    }

    @Override
    public void reportAmbiguity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, boolean exact, BitSet ambigAlts, ATNConfigSet configs)
    {
    }

    @Override
    public void reportAttemptingFullContext(Parser recognizer, DFA dfa, int startIndex, int stopIndex, BitSet conflictingAlts, ATNConfigSet configs)
    {
    }

    @Override
    public void reportContextSensitivity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, int prediction, ATNConfigSet configs)
    {
    }
  }

  /**
   * Class that holds information from parsing an MSS file.
   */
  private static class ParseContext
  {
    /**
     * Bundles exactly the inputs FoldingRangeVisitor needs: the raw bytes for line text, the
     * tokens and the parse tree.
     */
    private final byte[] mBytes;
    private final List<Token> mTokens;
    private final MssParser.TopLevelContext mTopLevelContext;

    public ParseContext(byte[] bytes, List<Token> tokens, MssParser.TopLevelContext topLevelContext)
    {
      mBytes = bytes;
      mTokens = tokens;
      mTopLevelContext = topLevelContext;
    }

    public byte[] getBytes()
    {
      return mBytes;
    }

    public List<Token> getTokens()
    {
      return mTokens;
    }

    public MssParser.TopLevelContext getTopLevelContext()
    {
      return mTopLevelContext;
    }
  }

  /**
   * Parses one stream for the language server without a manager and stores the parser, properties
   * and folding ranges on the given context. If the retry parse reports errors, the parser and
   * properties are still set but the folding ranges are not, and any exception leaves the
   * context's ranges unset.
   */
  public static void processFoldingRanges(File mssFile, InputStream mssStream, MssFileContext mssFileContext) {
    List<FoldingRange> foldingRanges = new ArrayList<>();
    try {
      CompilerContext compilerContext = new Compiler2Context(Compiler2.BuildType.LANGUAGE_SERVER,
            null);
      // Need to read the stream into a byte array first so we can reset
      // the stream if the SLL-only parse fails.
      byte[] bytes = IOUtils.toByteArray(mssStream);
      InputStream stream = new ByteArrayInputStream(bytes);

      MssLexer lexer = new MssLexer(CharStreams.fromStream(stream));
      CommonTokenStream tokenStream = new CommonTokenStream(lexer);
      MssParser parser = new MssParser(tokenStream);
      lexer.removeErrorListeners();
      // First-stage lexer errors go to a separate context, so only errors from the retry can stop
      // folding.
      lexer.addErrorListener(new ErrorListener(mssFile.getAbsolutePath(), new Compiler2Context(
                Compiler2.BuildType.LANGUAGE_SERVER, null)));
      // With no parser listeners and the bail strategy, the first syntax error throws
      // ParseCancellationException instead of being reported.
      parser.removeErrorListeners();
      PredictionMode predictionMode = PredictionMode.SLL;
      parser.getInterpreter().setPredictionMode(predictionMode); //use two-stage parsing
      parser.setErrorHandler(new BailErrorStrategy());

      PropertyListener propertyListener = new PropertyListener();
      parser.addParseListener(propertyListener);

      MssParser.TopLevelContext topLevel = null;
      try {
        topLevel = parser.topLevel();
      } catch (ParseCancellationException pce) {
          // Retry the parse with the next stage of the ALL(*) parser: full-context parsing.
          stream = new ByteArrayInputStream(bytes);
          lexer = new MssLexer(CharStreams.fromStream(stream));
          tokenStream = new CommonTokenStream(lexer);
          parser = new MssParser(tokenStream);
          lexer.removeErrorListeners();
          lexer.addErrorListener(new ErrorListener(mssFile.getAbsolutePath(), compilerContext));
          parser.removeErrorListeners();
          parser.addErrorListener(new ErrorListener(mssFile.getAbsolutePath(), compilerContext));

          propertyListener = new PropertyListener();
          parser.addParseListener(propertyListener);
          topLevel = parser.topLevel();
      }

      // Listeners are removed before the parser is handed to the file context.
      parser.removeParseListeners();
      mssFileContext.setParser(parser);
      mssFileContext.setProperties(propertyListener.getProperties());

      // Only the retry's listeners write to compilerContext, so a first-stage parse that succeeds
      // always goes on to folding.
      if(!compilerContext.getErrors().isEmpty())
      {
        return;
      }
      // Uses the tokens of whichever stream produced topLevel, so the token scan and the tree
      // agree.
      List<Token> tokens = (tokenStream == null) ? null : tokenStream.getTokens();
      FoldingRangeVisitor mssVisitor = new FoldingRangeVisitor(tokens, bytes);
      mssVisitor.visitTopLevel(topLevel);
      foldingRanges.addAll(mssVisitor.getFoldingRanges());
    }
    catch (Exception e) {
      return;
    }
    mssFileContext.setFoldingRanges(foldingRanges);
  }

  /**
   * All maps start empty; the build type is read once here and decides in readMSS whether
   * language-server data is collected.
   */
  public MssManager(CompilerContext context, String barrelNamespace)
  {
    mCompilerContext = context;
    mBuildType = context.getBuildType();
    mStyleClasses = new HashMap<>();
    mParseContextMap = new HashMap<>();
    mMssFileContexts = new HashMap<>();
    mRezStyleClasses = new HashMap<>();
    mBarrelNamespace = barrelNamespace;
    mBarrelLocations = new HashSet<>();
  }

  /**
   * Parses one file into the given namespace's style classes, in this order: fresh parser, SLL
   * bail parse, retry with an error listener on cancellation, language-server context setup, and a
   * visit only when the compiler context holds no errors. Lexer errors never reach the compiler
   * context here, because resetParser strips the lexer's listeners. Any exception becomes a
   * compiler error, and the finally block always drops per-read state.
   */
  public void readMSS(String namespace, File mssFile, String devicesRoot)
  {
    // Set first because the error listener and MssVisitor both report against this path.
    mFilename = mssFile.getAbsolutePath();
    try(InputStream stream = new FileInputStream(mssFile))
    {
      byte[] bytes = IOUtils.toByteArray(stream);
      resetParser(bytes);
      PropertyListener propertyListener = null;
      PredictionMode predictionMode = PredictionMode.SLL;
      // The first stage adds no error listener, so its syntax errors only trigger the retry and
      // are never reported.
      mMssParser.getInterpreter().setPredictionMode(predictionMode); //use two-stage parsing
      mMssParser.setErrorHandler(new BailErrorStrategy());
      if (mBuildType == Compiler2.BuildType.LANGUAGE_SERVER) {
        propertyListener = new PropertyListener();
        mMssParser.addParseListener(propertyListener);
      }

      MssParser.TopLevelContext topLevel = null;
      try {
        topLevel = mMssParser.topLevel();
      } catch (ParseCancellationException pce) {
        // Retry the parse with the next stage of the ALL(*) parser: full-context parsing.
        resetParser(bytes);
        // Listeners are attached after resetParser, because resetParser removes them.
        mMssParser.addErrorListener(new ErrorListener(mFilename, mCompilerContext));

        if (mBuildType == Compiler2.BuildType.LANGUAGE_SERVER) {
          propertyListener = new PropertyListener();
          mMssParser.addParseListener(propertyListener);
        }

        topLevel = mMssParser.topLevel();
      }

      MssFileContext mssFileContext = null;
      if (mBuildType == Compiler2.BuildType.LANGUAGE_SERVER) {
        // Properties are copied into a new map before the parse listeners are removed; when the
        // file already has a context, that context is reused as it is.
        Map<String, PropertyListener.PropertyContext> properties = new HashMap<>();
        if (propertyListener != null) {
          properties.putAll(propertyListener.getProperties());
        }
        mMssParser.removeParseListeners();
        if (mMssFileContexts.containsKey(mssFile)) {
          mssFileContext = mMssFileContexts.get(mssFile);
        } else {
          // A file counts as a device style when its absolute path starts with devicesRoot; a null
          // root means never.
          boolean isDeviceStyle = (devicesRoot == null) ? false
              : mFilename.startsWith(devicesRoot);
          mssFileContext = new MssFileContext(mssFile, mMssParser, isDeviceStyle);
          mssFileContext.setProperties(properties);
          mMssFileContexts.put(mssFile, mssFileContext);
        }
      }
      // Any error in the compiler context skips the visit, so no classes, parse context or folding
      // ranges are recorded for this file.
      if(mCompilerContext.getErrors().isEmpty())
      {
        MssVisitor mssVisitor = new MssVisitor(mCompilerContext, mFilename, mssFileContext, namespace);
        mssVisitor.visitTopLevel(topLevel);

        List<Token> tokens = (mTokenStream == null) ? null : mTokenStream.getTokens();
        ParseContext parseContext = new ParseContext(bytes, tokens, topLevel);
        // Must be stored before the processFoldingRanges call below, which reads it back by file.
        mParseContextMap.put(mssFile, parseContext);

        Map<String, StyleClass> classesInNamespace;
        if(!mStyleClasses.containsKey(namespace))
        {
          classesInNamespace = new HashMap<>();
          mStyleClasses.put(namespace, classesInNamespace);
        }
        else
        {
          classesInNamespace = mStyleClasses.get(namespace);
        }

        // putAll lets a class in this file replace a class of the same name read earlier into the
        // namespace.
        classesInNamespace.putAll(mssVisitor.getStyleClasses());
        if (mssFileContext != null) {
          List<FoldingRange> foldingRanges = processFoldingRanges(mssFile);
          mssFileContext.setFoldingRanges(foldingRanges);
        }
      }
    }
    catch (Exception e)
    {
      String message = String.format("Error occurred while reading MSS file: %s", e.getMessage());
      mCompilerContext.addError(message);
    }
    finally
    {
      // Runs whether the read succeeded or not, so the manager keeps no parser, tokens or file
      // bytes between reads.
      mTokenStream = null;
      if (mMssParser != null) {
        mMssParser.removeErrorListeners();
        mMssParser.removeParseListeners();
        mMssParser = null;
      }
      if (mParseContextMap != null) {
        mParseContextMap.clear();
      }
    }
  }

  /**
   * Returns an empty list when no parse context is stored for the file, which is the case outside
   * a readMSS call.
   */
  private List<FoldingRange> processFoldingRanges(File file) {
    List<FoldingRange> foldingRanges = new ArrayList<>();
    ParseContext parseContext = mParseContextMap.get(file);
    if (parseContext != null) {
      FoldingRangeVisitor mssVisitor = new FoldingRangeVisitor(parseContext.getTokens(), parseContext.getBytes());
      mssVisitor.visitTopLevel(parseContext.getTopLevelContext());
      foldingRanges.addAll(mssVisitor.getFoldingRanges());
    }
    return foldingRanges;
  }

  /**
   * Same as the four-argument form with no metadata line.
   */
  public void writeStyleClasses(String namespace, MonkeyCWriter writer, NamespaceId parentSymbolTableId)
  {
    writeStyleClasses(namespace, writer, parentSymbolTableId, null);
  }

  /**
   * Emits nothing unless the namespace has at least one class. Otherwise it writes the optional
   * metadata line, opens module Styles, lets each StyleClass write itself under its map key, and
   * closes the module. Class order follows HashMap iteration.
   */
  public void writeStyleClasses(String namespace, MonkeyCWriter writer, NamespaceId parentSymbolTableId, String metadata)
  {
    if(mStyleClasses.containsKey(namespace))
    {
      Map<String, StyleClass> styleClasses = mStyleClasses.get(namespace);

      if(!styleClasses.isEmpty())
      {
        if(metadata != null && !metadata.isEmpty())
        {
          writer.emitLine(metadata);
        }

        String symbolTableIdName = "Styles";
        // Reassigned so each class is registered under the Styles child id rather than the
        // caller's id.
        parentSymbolTableId = NamespaceId.get(parentSymbolTableId, symbolTableIdName);
        writer.emitLine(String.format("module %s {", symbolTableIdName));

        for(Map.Entry<String, StyleClass> entry : styleClasses.entrySet())
        {
          String moduleName = entry.getKey();
          StyleClass styleClass = entry.getValue();
          styleClass.write(moduleName, writer, parentSymbolTableId);
        }
        writer.emitLine(String.format("} // %s", symbolTableIdName));
      }
    }
  }

  /**
   * Merges the properties of each whitespace-separated personality into one map, and a later
   * personality overwrites the keys of an earlier one. Entries with two or more colons, unknown
   * barrels and unknown classes each add a warning and are skipped. When xmlLocations has the
   * entry, it records the class-name span and, if the barrel prefix equals this barrel, the
   * barrel-name span.
   */
  public Map<String, String> getStyleProperties(String personality, FileInfo fileInfo, Map<String, XmlReader.XmlValue> xmlLocations)
  {
    String[] personalities = personality.trim().split("\\s+");

    Map<String, String> props = new HashMap<>();
    File xmlFile = new File(fileInfo.getFile());
    for(String property : personalities)
    {
      String[] parts = property.split(":");

      String module;
      String styleClass;

      if(parts.length == 1)
      {
        // <style class> with no barrel name (barrel = null)
        module = null;
        styleClass = property;
      }
      else if(parts.length == 2)
      {
        // <barrel name>:<style class>
        module = parts[0];
        styleClass = parts[1];
      } else
      {
        String message = String.format("Could not find personality style class '%s'. Must be in the format '<style class>' or '<barrel name>:<style class>'.", property);
        mCompilerContext.addWarning(fileInfo, message);
        continue;
      }

      // HashMap accepts a null key, so a personality without a barrel name looks among the classes
      // stored under namespace null.
      if(mStyleClasses.containsKey(module))
      {
        Map<String, StyleClass> moduleStyleClasses = mStyleClasses.get(module);

        StyleClass styleClassProps = moduleStyleClasses.get(styleClass);
        if(styleClassProps != null)
        {
          Map<String, String> styleClassProps_ = styleClassProps.getProperties();
          for(Map.Entry<String, String> entry : styleClassProps_.entrySet())
          {
            String value = entry.getValue();
            // A value starting with a quote loses its first and last characters, so "red" becomes
            // red.
            if(value.startsWith("\""))
            {
              value = value.substring(1, value.length() - 1);
            }
            props.put(entry.getKey(), value);
          }
          // Mapping from personality value -> xml locations and
          // xml locations -> styleclass symbol locations
          if (xmlLocations != null && xmlLocations.containsKey(property)) {
            XmlReader.XmlValue xmlValue = xmlLocations.get(property);
            int line = xmlValue.getLine();
            int start = xmlValue.getStartChar();
            if (module != null) {
              // Example: mybarrel:title starting at column 10 gives a barrel span from 10 to 18,
              // and the class span starts at 19 and ends at the XML value's end.
              int cur = start + module.length();
              // Register the barrel's name if it matches this barrel
              if (module.equals(mBarrelNamespace)) {
                Location location = new Location(xmlFile, line, start, cur);
                mBarrelLocations.add(location);
              }
              start = cur + 1; // move past the ":"
            }
            Location location = new Location(xmlFile, line, start, xmlValue.getEndChar());
            // Each personality string keeps a set, so the same XML location seen twice is stored
            // once.
            if(mRezStyleClasses.containsKey(property)) {
              // If we've seen this styleclass before, add to our list of usages.
              mRezStyleClasses.get(property).add(location);
            } else {
              Set<Location> locations = new HashSet<>();
              locations.add(location);
              mRezStyleClasses.put(property, locations);
            }
          }
        }
        else
        {
          mCompilerContext.addWarning(fileInfo, String.format(INVALID_PERSONALITY_WARNING, property));
        }
      }
      else
      {
        mCompilerContext.addWarning(fileInfo, String.format(INVALID_PERSONALITY_WARNING, property));
      }
    }
    return props;
  }

  /**
   * Returns the live map, not a copy.
   */
  public Map<File, MssFileContext> getMssFileContexts() {
    return mMssFileContexts;
  }

  public Map<String, Set<Location>> getRezStyleClasses() {
    return mRezStyleClasses;
  }
  public Set<Location> getBarrelLocations() {
    return mBarrelLocations;
  }

  /**
   * Builds a fresh lexer, token stream and parser over the bytes and strips their error and parse
   * listeners. Callers set the prediction mode, error strategy and listeners afterwards, and
   * re-reading the bytes lets the retry start from the beginning.
   */
  private void resetParser(byte[] bytes) throws IOException {
    InputStream stream = new ByteArrayInputStream(bytes);
    MssLexer lexer = new MssLexer(CharStreams.fromStream(stream));
    mTokenStream = new CommonTokenStream(lexer);
    mMssParser = new MssParser(mTokenStream);
    lexer.removeErrorListeners();
    mMssParser.removeErrorListeners();
    mMssParser.removeParseListeners();
  }
}
