/*
 * Walks a Monkey C parse tree and records every name the program declares as a C-style symbol in a
 * shared SymbolVisitorContext. The visitor keeps a stack of enclosing names, so each module,
 * class, function, variable and enum constant gets a full NamespaceId. Declaration flags (native,
 * private, static) and a skip-unit-test flag are reset at each declaration and read by the
 * definition visitors below. The context checks C identifier validity, numbers symbols in the
 * order they are added and reports collisions into caller-owned error and warning lists. Call
 * setFileContext before visiting each file, and read the sorted views only after all symbols are
 * added, because both views are built once and then cached.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.SyntaxAnalyzer.FileType;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * A visitor for the ANTLR parse tree to extract all the symbols of a program.
 *
 */
public class SymbolVisitor extends MonkeyC2020BaseVisitor<Error> {
  /**
   * String.matches needs the whole string to fit: a letter or underscore, then word characters
   * only. For example "Foo_1" passes, while "1foo" and "my-name" fail.
   */
  public static final String C_IDENTIFIER_REGEX = "([a-zA-Z_]){1}(\\w)*";
  public static final String SYMBOL_PREFIX = "symbol_";
  public static final String PRIVATE_SYMBOL_PREFIX = "symbol_private_";
  public static final String SYMBOLS_DIVIDER = "---";
  
  /**
   * Each prefix plus the symbol text forms the key in the symbol map. The keys can overlap: a
   * public symbol "private_Foo_x" gets the key "symbol_private_Foo_x", which is also the key of
   * private symbol "Foo_x". That is why each add method also checks entries of other types stored
   * under the same key.
   */
  public enum SymbolType {
    PUBLIC (SYMBOL_PREFIX),
    PRIVATE (PRIVATE_SYMBOL_PREFIX),
    MODULE ("symbol_module_");
    
    private final String mPrefix;
    
    private SymbolType(String prefix) {
      mPrefix = prefix;
    }
    
    public String getPrefix() {
      return mPrefix;
    }
  }
  
  /**
   * One registered symbol. The value sets its place in getSortedSymbols; the file info gives the
   * location shown in collision messages.
   */
  public static class SymbolContext {
    private final boolean mIsStatic;
    private final SymbolType mSymbolType;
    private final String mSymbol;
    private final NamespaceId mId;
    private final FileInfo mFileInfo;
    private final int mValue;

    /**
     * Used for API symbols. They get the TOYBOX id and a null file info, and a null file info is
     * how the private and module checks recognise an API entry.
     */
    public SymbolContext(SymbolType symbolType, String symbol, int value) {
      this(false, symbolType, symbol, NamespaceId.TOYBOX, null, value);
    }
    
    public SymbolContext(SymbolType symbolType, String symbol, NamespaceId id, FileInfo fileInfo, int value) {
      this(false, symbolType, symbol, id, fileInfo, value);
    }
    
    public SymbolContext(final boolean isStatic, SymbolType symbolType, String symbol, NamespaceId id, FileInfo fileInfo,
        int value) {
      mIsStatic = isStatic;
      mSymbolType = symbolType;
      mSymbol = symbol;
      mId = id;
      mFileInfo = fileInfo;
      mValue = value;
    }
    
    public boolean isStatic() {
      return mIsStatic;
    }
    
    public SymbolType getSymbolType() {
      return mSymbolType;
    }
    
    public String getSymbol() {
      return mSymbol;
    }
    
    public NamespaceId getId() {
      return mId;
    }
    
    public FileInfo getFileInfo() {
      return mFileInfo;
    }
    
    public int getValue() {
      return mValue;
    }
  }

  /**
   * Shared state for a whole compile. It is filled by one or more SymbolVisitor passes and then
   * read through the sorted getters.
   */
  public static class SymbolVisitorContext {
    private final List<Error> mErrors;
    private final List<Warning> mWarnings;
    /**
     * Keyed by type prefix plus symbol text, so one key holds at most one entry, whatever its
     * type.
     */
    private final Map<String, SymbolContext> mSymbols;
    /**
     * Maps a native function's C signature text to its id. Its size is the count checked against
     * the 1024 limit.
     */
    private final Map<String, NamespaceId> mNativeFunctionSignatures;
    /**
     * Records every native function id already seen and where it was defined, so a redefinition
     * can be detected. resetNativeFunctions clears only this map, not the signatures.
     */
    private final Map<NamespaceId, FileInfo> mNativeFunctionIds;
    private String mFileName;
    private FileType mFileType;
    private Device mDevice;
    private int mSymbolCount;
    private int mLibrarySymbolMax;
    /**
     * Caches built on first request. Later additions do not show up in them.
     */
    private List<Map.Entry<String, SymbolContext>> mSortedSymbols;
    private Map<String, NamespaceId> mSortedNativeFunctionSignatures;

    public SymbolVisitorContext(List<Error> errors, List<Warning> warnings) {
      mErrors = errors;
      mWarnings = warnings;
      mSymbols = new HashMap<String, SymbolContext>();
      mNativeFunctionSignatures = new HashMap<String, NamespaceId>();
      mNativeFunctionIds = new HashMap<NamespaceId, FileInfo>();
      mFileType = FileType.MONKEY_C;
      mFileName = null;
      mDevice = null;
      // Program symbols take ++mSymbolCount, so the first one gets 2, the next 3, and so on.
      mSymbolCount = 1;
      mLibrarySymbolMax = 0;
    }

    public void setFileContext(FileType fileType, String fileName, Device device) {
      mFileType = fileType;
      mFileName = fileName;
      mDevice = device;
    }
    
    public void resetNativeFunctions() {
      mNativeFunctionIds.clear();
    }
    
    /**
     * Returns false when the key exists and duplicates are not allowed. With allowDuplicates true,
     * the old entry is replaced.
     */
    public boolean addApiSymbol(String symbol, int value, boolean allowDuplicates) {
      String librarySymbol = SymbolType.PUBLIC.getPrefix() + symbol;
      if (mSymbols.containsKey(librarySymbol) && !allowDuplicates) {
        return false;
      }
      // Keeps the smallest value passed so far, and 0 counts as unset. For example, values 50, 30
      // and 40 leave 30. A value of 0 leaves the field looking unset, so the next call replaces
      // it.
      if (mLibrarySymbolMax == 0 || mLibrarySymbolMax > value) {
        mLibrarySymbolMax = value;
      }
      SymbolContext ctx = new SymbolContext(SymbolType.PUBLIC, symbol, value);
      mSymbols.put(librarySymbol, ctx);
      return true;
    }

    /**
     * Registers a name with no namespace (stored as NamespaceId.ANY), such as a symbol constant.
     * Returns true only when a new entry was added.
     */
    public boolean addSymbol(String symbol, FileInfo fileInfo) {
      if (!isValidCIdentifier(symbol, fileInfo)) {
        return false;
      }
      String librarySymbol = SymbolType.PUBLIC.getPrefix() + symbol;
      if (mSymbols.containsKey(librarySymbol)) {
        SymbolContext ctx = mSymbols.get(librarySymbol);
        switch (ctx.getSymbolType()) {
          // Re-adding a public name, for example the same symbol constant used twice, returns
          // false without an error.
          case PUBLIC:
            // duplicate api
            break;
          // A private or module entry found under a public key can only come from the prefix
          // overlap described above. It is reported with its earlier location.
          case PRIVATE:
          case MODULE:
            FileInfo prevFileInfo = ctx.getFileInfo();
            String format = "Detected C identifier collision '%s' with previous definition at %s:%s. " +
                            "Rename one or more of these symbols.";
            String message = String.format(format, librarySymbol, prevFileInfo.getFile(),
                                           getLinePosition(prevFileInfo));
            error(fileInfo, message);
            break;
          default:
            // do nothing
        }
        return false;
      }
      SymbolContext ctx = new SymbolContext(SymbolType.PUBLIC, symbol, NamespaceId.ANY, fileInfo, ++mSymbolCount);
      mSymbols.put(librarySymbol, ctx);
      return true;
    }

    /**
     * Only the last part of the id is used. So Foo.bar and Baz.bar both map to "symbol_bar", and
     * the second one is dropped silently as a public duplicate.
     */
    public boolean addSymbol(NamespaceId symbolId, FileInfo fileInfo) {
      String symbol = symbolId.getLastModule();
      if (!isValidCIdentifier(symbol, fileInfo)) {
        return false;
      }
      String librarySymbol = SymbolType.PUBLIC.getPrefix() + symbol;
      if (mSymbols.containsKey(librarySymbol)) {
        SymbolContext ctx = mSymbols.get(librarySymbol);
        switch (ctx.getSymbolType()) {
          case PUBLIC:
            // duplicate api
            break;
          case PRIVATE:
          case MODULE:
            FileInfo prevFileInfo = ctx.getFileInfo();
            String format = "Detected C identifier collision '%s' with previous definition at %s:%s. " +
                            "Rename one or more of these symbols.";
            String message = String.format(format, librarySymbol, prevFileInfo.getFile(),
                                           getLinePosition(prevFileInfo));
            error(fileInfo, message);
            break;
          default:
            // do nothing
        }
        return false;
      }
      SymbolContext ctx = new SymbolContext(SymbolType.PUBLIC, symbol, symbolId, fileInfo, ++mSymbolCount);
      mSymbols.put(librarySymbol, ctx);
      return true;
    }

    /**
     * The C name is the parent's label, an underscore, and the member name. Re-adding the same id
     * with the same static flag returns false silently; any other clash on the key is an error.
     */
    public boolean addPrivateSymbolId(NamespaceId symbolId, FileInfo fileInfo, boolean isStatic) {
      NamespaceId parentId = symbolId.getParent();
      String parentLabel = parentId.getLabel(true);
      String symbol = String.format("%s%s%s", parentLabel, "_", symbolId.getLastModule());
      if (!isValidCIdentifier(symbol, fileInfo)) {
        return false;
      }
      String librarySymbol = SymbolType.PRIVATE.getPrefix() + symbol;
      if (mSymbols.containsKey(librarySymbol)) {
        SymbolContext ctx = mSymbols.get(librarySymbol);
        FileInfo prevFileInfo = ctx.getFileInfo();
        String message = null;
        switch (ctx.getSymbolType()) {
          case PUBLIC:
            String messageSuffix = null;
            // API entries carry no file info, so the message cannot point to a source location for
            // them.
            if (prevFileInfo == null) {
              // collides with an API symbol
              messageSuffix = "API definition. Rename this symbol.";
            } else {
              messageSuffix = String.format("previous definition at %s:%s. Rename one or more of these symbols.",
                                            prevFileInfo.getFile(), getLinePosition(prevFileInfo));
            }
            message = String.format("Detected C identifier collision '%s' with %s", librarySymbol, messageSuffix);
            error(fileInfo, message);
            break;
          case PRIVATE:
            boolean prevIsStatic = ctx.isStatic();
            NamespaceId prevId = ctx.getId();
            // The same private member can be met more than once, for example on a later pass. It
            // counts as a collision only if the id or the static flag differs.
            if (isStatic != prevIsStatic || !symbolId.equals(prevId)) {
              String format = "Detected C identifier collision '%s' with previous definition at %s:%s. " +
              "Rename one or more of these symbols.";
              message = String.format(format, librarySymbol, prevFileInfo.getFile(),
                                      getLinePosition(prevFileInfo));
              error(fileInfo, message);
            }
            break;
          default:
            // do nothing
        }
        return false;
      }
      SymbolContext ctx = new SymbolContext(isStatic, SymbolType.PRIVATE, symbol, symbolId, fileInfo, ++mSymbolCount);
      mSymbols.put(librarySymbol, ctx);
      return true;
    }

    /**
     * Uses the full label of the id rather than only the last part, so nested modules with the
     * same short name get different keys.
     */
    public boolean addModuleId(NamespaceId symbolId, FileInfo fileInfo) {
      String symbol = symbolId.getLabel(true);
      if (!isValidCIdentifier(symbol, fileInfo)) {
        return false;
      }
      String librarySymbol = SymbolType.MODULE.getPrefix() + symbol;
      if (mSymbols.containsKey(librarySymbol)) {
        SymbolContext ctx = mSymbols.get(librarySymbol);
        FileInfo prevFileInfo = ctx.getFileInfo();
        String message = null;
        switch (ctx.getSymbolType()) {
          case PUBLIC:
            String messageSuffix = null;
            if (prevFileInfo == null) {
              // collides with an API symbol
              messageSuffix = "API definition. Rename this symbol.";
            } else {
              messageSuffix = String.format("previous definition at %s:%s. Rename one or more of these symbols.",
                                            prevFileInfo.getFile(), getLinePosition(prevFileInfo));
            }
            message = String.format("Detected C identifier collision '%s' with %s", librarySymbol, messageSuffix);
            error(fileInfo, message);
            break;
          case MODULE:
            NamespaceId prevId = ctx.getId();
            if (!symbolId.equals(prevId)) {
              String format = "Detected C identifier collision '%s' with previous definition at %s:%s. " +
                              "Rename one or more of these symbols.";
              message = String.format(format, librarySymbol, prevFileInfo.getFile(),
                                      getLinePosition(prevFileInfo));
              error(fileInfo, message);
            }
            break;
          default:
            // do nothing
        }
        return false;
      }
      SymbolContext ctx = new SymbolContext(SymbolType.MODULE, symbol, symbolId, fileInfo, ++mSymbolCount);
      mSymbols.put(librarySymbol, ctx);
      return true;
    }

    public boolean addNativeFunction(NamespaceId functionId, FileInfo fileInfo, boolean isPrivate, boolean isStatic) {
      // putIfAbsent returns null only the first time this id is seen. That first time, the
      // signature is recorded and the id is also registered as a private or public symbol.
      if (mNativeFunctionIds.putIfAbsent(functionId, fileInfo) == null) {
        // Signatures 1 to 1024 are accepted. The 1025th gets an error but is still registered as a
        // symbol below.
        if (mNativeFunctionSignatures.size() + 1 <= 1024) {
          NamespaceId parentId = functionId.getParent();
          String parentLabel = parentId.getLabel(true);
          String separator = "_";
          // Functions directly in the globals namespace use their bare name as the signature, with
          // no prefix and no underscore.
          if (parentLabel.equals("globals")) {
            parentLabel = "";
            separator = "";
          }
          String signature = String.format("%s%s%s", parentLabel, separator, functionId.getLastModule());
          mNativeFunctionSignatures.put(signature, functionId);
        } else {
          // exceeded max number of native functions
          String format = "Too many native functions defined. Only %d native functions are allowed.";
          String message = String.format(format, 1024);
          error(fileInfo, message);
        }
        boolean success = true;
        if (isPrivate) {
          success = addPrivateSymbolId(functionId, fileInfo, isStatic);
        } else {
          success = addSymbol(functionId, fileInfo);
        }
        return success;
      } else {
        // A second definition of the same id never replaces the first. The error points to the
        // stored first location, and the method returns false.
        FileInfo prevFileInfo = mNativeFunctionIds.get(functionId);
        String format = "Redefinition of native function '%s'. Previous definition at %s:%s. " +
                        "These functions are global to the library and cannot be overridden.";
        String message = String.format(format, functionId.toString(), prevFileInfo.getFile(),
                                       getLinePosition(prevFileInfo));
        error(fileInfo, message);
      }
      return false;
    }

    /**
     * Reports an error and returns false on failure. Every add method calls this first, so an
     * invalid name is never stored.
     */
    public boolean isValidCIdentifier(String symbol, FileInfo fileInfo) {
      if (!symbol.matches(C_IDENTIFIER_REGEX)) {
        String message = String.format("Symbol '%s' generates an invalid C identifier.", symbol);
        error(fileInfo, message);
        return false;
      }
      return true;
    }

    public FileInfo getFileInfo(Token token) {
      return getFileInfo(token, false);
    }
    
    /**
     * Position -1 means the location covers the whole line. getLinePosition then prints only the
     * line number, for example "12" instead of "12,4".
     */
    public FileInfo getFileInfo(Token token, boolean addPosition) {
      int position = -1; // no position specific info for the entire line
      if (addPosition) {
        position = token.getCharPositionInLine();
      }
      return new FileInfo(mFileName, token.getLine(), position);
    }
    
    public FileType getFileType() {
      return mFileType;
    }
    
    /**
     * Sorts by SymbolContext value, which is the order symbols were added for program symbols. API
     * symbols sort by the value they were given.
     */
    public List<Map.Entry<String, SymbolContext>> getSortedSymbols() {
      if (mSortedSymbols == null) {
        mSortedSymbols = new ArrayList<Map.Entry<String, SymbolContext>>(mSymbols.entrySet());
        Collections.sort(mSortedSymbols, new Comparator<Map.Entry<String, SymbolContext>>() {
          @Override
          public int compare(Map.Entry<String, SymbolContext> o1, Map.Entry<String, SymbolContext> o2) {
            return Integer.valueOf(o1.getValue().getValue()).compareTo(Integer.valueOf(o2.getValue().getValue()));
          }
        });
      }
      return mSortedSymbols;
    }

    /**
     * Orders the signatures by natural String order. The LinkedHashMap keeps that order for
     * callers that iterate it.
     */
    public Map<String, NamespaceId> getSortedNativeFunctionSignatures() {
      if (mSortedNativeFunctionSignatures == null) {
        mSortedNativeFunctionSignatures = new LinkedHashMap<String, NamespaceId>();
        List<String> signatures = new ArrayList<String>(mNativeFunctionSignatures.keySet());
        Collections.sort(signatures);
        for (String signature : signatures) {
          NamespaceId id = mNativeFunctionSignatures.get(signature);
          mSortedNativeFunctionSignatures.put(signature, id);
        }
      }
      return mSortedNativeFunctionSignatures;
    }
    
    public int getLibrarySymbolMax() {
      return mLibrarySymbolMax;
    }
    
    /**
     * Skips adding an Error when the list already contains an equal one, so a problem found twice
     * is reported once.
     */
    public void error(FileInfo fileInfo, String message) {
      Error error = new Error(mDevice, fileInfo, message);
      if (!mErrors.contains(error)) {
        mErrors.add(error);
      }
    }
    
    public void warning(FileInfo fileInfo, String message) {
      Warning warning = new Warning(mDevice, fileInfo, message);
      if (!mWarnings.contains(warning)) {
        mWarnings.add(warning);
      }
    }

    public boolean hasErrors() {
      return !mErrors.isEmpty();
    }
  }
  
  /**
   * Shared with other visitors; this class only adds to it.
   */
  private final SymbolVisitorContext mContext;
  
  /**
   * Holds the names of the enclosing declarations from the root down. Each definition visitor
   * pushes its name and pops it before returning, so sibling declarations get sibling ids.
   */
  private final Stack<String> mCurrentModule;
  
  /**
   * The four flags below describe only the declaration being visited. Both declaration visitors
   * reset them at the start, and the definition visitors read them.
   */
  private boolean mIsNative;
  
  private boolean mIsPrivate;
  
  private boolean mIsStatic;

  private boolean mSkipUnitTest;
  
  private static final String getLinePosition(FileInfo fileInfo) {
    int pos = fileInfo.getPosition();
    String position = "";
    if (pos >= 0) {
      position = String.format(",%d", pos);
    }
    return String.format("%d%s", fileInfo.getLine(), position);
  }

  public SymbolVisitor(SymbolVisitorContext context) {
    mContext = context;
    mCurrentModule = new Stack<String>();
  }
  
  @Override
  public Error visitProgram(MonkeyC2020Parser.ProgramContext ctx) {
    // Clears any names left by an earlier program, then seeds the root marker, so every id this
    // pass builds starts from the same root.
    mCurrentModule.clear();
    mCurrentModule.push("$");
    
    visitChildren(ctx);

    return null;
  }

  /**
   * Module-level declarations have no flags list here, so only the NATIVE token can change a flag.
   * Private and static stay false.
   */
  @Override
  public Error visitModuleDeclaration(MonkeyC2020Parser.ModuleDeclarationContext ctx) {
    mIsNative = false;
    mIsPrivate = false;
    mIsStatic = false;
    mSkipUnitTest = false;
    
    if (ctx.moduledef() != null) {
      visitModuledef(ctx.moduledef());
    } else if (ctx.classdef() != null) {
      visitClassdef(ctx.classdef());
    } else if (ctx.functiondef() != null) {
      if (ctx.NATIVE() != null) {
        mIsNative = true;
      }
      if (ctx.annotations() != null) {
        visitAnnotations(ctx.annotations());
      }
      // A function marked with the test annotation is skipped entirely, so neither it nor its body
      // adds symbols.
      if (!mSkipUnitTest) {
        visitFunctiondef(ctx.functiondef());
      }
    } else if (ctx.variabledef() != null) {
      visitVariabledef(ctx.variabledef());
    } else if (ctx.enumdef() != null) {
      visitEnumdef(ctx.enumdef());
    } else if (ctx.usingdef() != null) {
      // noop
    } else if (ctx.typedef() != null) {
      // noop
    } else if (ctx.importdef() != null) {
      // noop
    } else if (ctx.aliasdef() != null) {
      // noop
    } else {
      // Using, typedef, import and alias declarations add no symbols. Any other form is treated as
      // a parser mismatch and stops compilation with an exception.
      throw new CompilerException("Cannot parse unsupported module declaration '" + ctx.getText() + "'.");
    }
    
    return null;
  }
  
  @Override
  public Error visitClassDeclaration(MonkeyC2020Parser.ClassDeclarationContext ctx) {
    mIsNative = false;
    mIsPrivate = false;
    mIsStatic = false;
    mSkipUnitTest = false;
    
    boolean isClass = ctx.classdef() != null;
    boolean isFunction = ctx.functiondef() != null;
    
    // Flags are read before the definition is visited, because the add calls below depend on
    // mIsPrivate, mIsStatic and mIsNative.
    if (ctx.flags != null) {
      getDeclarationFlags(ctx.visibilityLevels(), isClass, isFunction);
    }

    if (isClass) {
      visitClassdef(ctx.classdef());
    } else if (isFunction) {
      if (ctx.annotations() != null) {
        visitAnnotations(ctx.annotations());
      }
      if (!mSkipUnitTest) {
        visitFunctiondef(ctx.functiondef());
      }
    } else if (ctx.variabledef() != null) {
      visitVariabledef(ctx.variabledef());
    } else if (ctx.enumdef() != null) {
      visitEnumdef(ctx.enumdef());
    } else if (ctx.usingdef() != null) {
      // noop
    } else if (ctx.typedef() != null) {
      // noop
    } else if (ctx.importdef() != null) {
      // noop
    } else if (ctx.aliasdef() != null) {
      // noop
    } else {
      throw new CompilerException("Cannot parse unsupported class declaration '" + ctx.getText() + "'.");
    }
    
    return null;
  }

  /**
   * Only an annotation named test has an effect: it sets mSkipUnitTest and adds a warning at the
   * annotation's position. Other named annotations are ignored, and an annotation with no id
   * throws.
   */
  @Override
  public Error visitAnnotations(MonkeyC2020Parser.AnnotationsContext ctx) {
    for (MonkeyC2020Parser.AnnotationContext annotation : ctx.annotation()) {
      if (annotation.annotationId() != null) {
        if (annotation.annotationId().symbolrefId() != null) {
          MonkeyC2020Parser.SymbolrefIdContext symbolrefCtx = annotation.annotationId().symbolrefId();
          if (symbolrefCtx.id != null) {
            String id = symbolrefCtx.id.getText();
            if (id.equals("test")) {
              mSkipUnitTest = true; // do not add unit tests to library
              String message = "Unit tests are not supported for native libraries.";
              mContext.warning(mContext.getFileInfo(symbolrefCtx.start, true), message);
            }
          }
        } else {
          throw new CompilerException("Cannot parse unsupported annotation name '" + ctx.getText() + "'.");
        }
      } else {
        throw new CompilerException("Cannot parse unsupported annotation name '" + ctx.getText() + "'.");
      }
    }
    return null;
  }
  
  @Override
  public Error visitModuledef(MonkeyC2020Parser.ModuledefContext ctx) {
    if (ctx.id != null) {
      String name = ctx.id.getText();
      mCurrentModule.push(name);
      NamespaceId moduleId = getCurrentNamespaceId();
      // Modules with the REZ_STYLES id, and modules under Toybox, add no symbols and their
      // contents are not visited. The name is still popped below, so the stack stays balanced.
      if (!moduleId.equals(NamespaceId.REZ_STYLES) && isValidNamespace(moduleId, ctx)) {
        // A module is stored twice: under its short name as a public symbol, and under its full
        // label as a module symbol.
        mContext.addSymbol(moduleId, mContext.getFileInfo(ctx.start));
        mContext.addModuleId(moduleId, mContext.getFileInfo(ctx.start));
        visitChildren(ctx);
      }
      mCurrentModule.pop();
    } else {
      throw new CompilerException("Cannot parse unsupported module definition '" + ctx.getText() + "'.");
    }
    return null;
  }
  
  @Override
  public Error visitClassdef(MonkeyC2020Parser.ClassdefContext ctx) {
    if (ctx.id != null) {
      String name = ctx.id.getText();
      mCurrentModule.push(name);
      NamespaceId classId = getCurrentNamespaceId();
      // Classes register only their short name. Private does not apply to them, because
      // getDeclarationFlags ignores it with a warning.
      if (isValidNamespace(getCurrentNamespaceId(), ctx)) {
        mContext.addSymbol(classId, mContext.getFileInfo(ctx.start));
        visitChildren(ctx);
      }
      mCurrentModule.pop();
    } else {
      throw new CompilerException("Cannot parse unsupported class definition '" + ctx.getText() + "'.");
    }
    return null;
  }

  @Override
  public Error visitFunctiondef(MonkeyC2020Parser.FunctiondefContext ctx) {
    if (ctx.functionSignature() != null) {
      MonkeyC2020Parser.FunctionSignatureContext funcCtx = ctx.functionSignature();
      if (funcCtx.id != null) {
        String funcName = funcCtx.id.getText();
        mCurrentModule.push(funcName);
        NamespaceId functionId = getCurrentNamespaceId();
        if (mIsNative) {
          String invalidSource = null;
          FileType type = mContext.getFileType();
          // GENERATED falls through into BARREL on purpose. Both report the same error and differ
          // only in the source name. The function is still registered after the error.
          switch(type) {
            case GENERATED: {
              invalidSource = "the generated Rez module";
            }
            case BARREL: {
              if (invalidSource == null) {
                invalidSource = "Monkey Barrels";
              }
              String message = String.format("The '%s' keyword is not supported for %s.", "native", invalidSource);
              mContext.error(mContext.getFileInfo(ctx.start), message);
            }
            default:
              // valid
          }
          // check for valid function arguments 
          List<MonkeyC2020Parser.ParamDeclPairContext> params = funcCtx.paramDecl().paramDeclPair();
          // Up to 64 parameters are accepted. With 65, the error is reported, the name is popped
          // to keep the stack balanced, and the function body is not visited.
          if (params.size() > 64) {
            String format = "Too many arguments passed to native function '%s'. Only %d arguments are allowed.";
            String message = String.format(format, functionId.toString(), 64);
            mContext.error(mContext.getFileInfo(ctx.start), message);
            mCurrentModule.pop();
            return null; // fatal error
          }
          mContext.addNativeFunction(functionId, mContext.getFileInfo(ctx.start), mIsPrivate, mIsStatic);
        } else {
          if (mIsPrivate) {
            mContext.addPrivateSymbolId(functionId, mContext.getFileInfo(ctx.start), mIsStatic);
          } else {
            mContext.addSymbol(functionId, mContext.getFileInfo(ctx.start));
          }
        }
        // Visiting the body lets symbol constants inside the function register while the
        // function's name is still on the stack.
        visitChildren(ctx);
        mCurrentModule.pop();
      } else {
        throw new CompilerException("Cannot parse unsupported function definition '" + ctx.getText() + "'.");
      }
    } else {
      throw new CompilerException("Cannot parse unsupported function definition '" + ctx.getText() + "'.");
    }
    return null;
  }
  
  @Override
  public Error visitVariabledef(MonkeyC2020Parser.VariabledefContext ctx) {
    // for each pair, try retrieve id and type
    for (int i = 0; i < ctx.variabledefPair().size(); ++i) {
      MonkeyC2020Parser.VariabledefPairContext var = ctx.variabledefPair(i);
      // The type check applies to the whole definition, so a missing type throws on the first
      // pair.
      if (ctx.type == null || var.id == null) {
        throw new CompilerException("Cannot parse unsupported variable definition '" + ctx.getText() + "'.");
      }
      // Add Symbol to stack
      String varName = var.id.getText();
      mCurrentModule.push(varName);
      NamespaceId varId = getCurrentNamespaceId();
      if (mIsPrivate) {
        // Private entries record the character position, while public ones record only the line.
        // Both use the start of the whole definition, not of the single pair.
        mContext.addPrivateSymbolId(varId, mContext.getFileInfo(ctx.start, true), mIsStatic);
      } else {
        mContext.addSymbol(varId, mContext.getFileInfo(ctx.start));
      }
      
      // The whole definition is visited again for each pair. Any symbol constants in it are then
      // registered more than once, and the repeats return false without an error.
      visitChildren(ctx);
      mCurrentModule.pop();
    }
    return null;
  }

  @Override
  public Error visitEnumdef(MonkeyC2020Parser.EnumdefContext ctx) {
    if (ctx.enumDeclaration() != null) {
      int i = 0;
      int size = ctx.enumDeclaration().size();
      
      while(i < size) {
        MonkeyC2020Parser.EnumDeclarationContext v = ctx.enumDeclaration().get(i);
        
        String enumConstant = null;
        if (v.id != null) {
          enumConstant = v.id.getText();
        } else {
          throw new CompilerException("Cannot parse unsupported enum declaration '" + v.getText() + "'.");
        }
        
        mCurrentModule.push(enumConstant);
        NamespaceId enumId = getCurrentNamespaceId();
        if (mIsPrivate) {
          // Each constant's location is taken from the start of the enum definition, so every
          // constant in one enum reports the same line.
          mContext.addPrivateSymbolId(enumId, mContext.getFileInfo(ctx.start, true), mIsStatic);
        } else {
          mContext.addSymbol(enumId, mContext.getFileInfo(ctx.start));
        }
        visitChildren(ctx);
        mCurrentModule.pop();
        
        ++i;
      }
    } else {
      throw new CompilerException("Cannot parse unsupported enum definition '" + ctx.getText() + "'.");
    }
    
    return null;
  }
  
  @Override
  public Error visitSymbolConstant(MonkeyC2020Parser.SymbolConstantContext ctx) {
    if (ctx.symbolConstantId() != null) {
      String symbolConstant = ctx.symbolConstantId().getText();
      mContext.addSymbol(symbolConstant, mContext.getFileInfo(ctx.start));
    } else {
      throw new CompilerException("Cannot parse unsupported symbol constant '" + ctx.getText() + "'.");
    }
    return null;
  }

  /**
   * Sets the flag fields from the modifier tokens. Private is ignored with a warning on classes,
   * native is an error on anything but a function, and an unknown token throws. Visibility values
   * other than PRIVATE leave the flags unchanged.
   */
  private void getDeclarationFlags(final List<MonkeyC2020Parser.VisibilityLevelsContext> flags,
      boolean isClass, boolean isFunction) {
    for (MonkeyC2020Parser.VisibilityLevelsContext token : flags) {
      String tokenText = token.getText();
      Valuedef.Visibility v = Valuedef.Visibility.getVisiblity(tokenText);
      if (v != null) {
        if (v == Valuedef.Visibility.PRIVATE) {
          if (!isClass) {
            mIsPrivate = true;
          } else {
            String warning = String.format("Classes are always public. The '%s' keyword will be ignored.", v.toString());
            mContext.warning(mContext.getFileInfo(token.start), warning);
          }
        }
      } else if (tokenText.equals("native")) {
        if (isFunction) {
          mIsNative = true;
        } else {
          String message = String.format("The '%s' keyword is not supported for non-function defintions.", "native");
          mContext.error(mContext.getFileInfo(token.start), message);
        }
      } else if (tokenText.equals("static")) {
        mIsStatic = true;
      } else  {
        throw new CompilerException("Cannot parse unsupported declaration flag '" + tokenText + "'.");
      }
    }
  }
  
  /**
   * Programs may not declare names inside the Toybox namespace. Such an id gets an error, and the
   * caller skips that module's or class's contents.
   */
  private boolean isValidNamespace(final NamespaceId id, ParserRuleContext ctx) {
    if (id.startsWith(NamespaceId.TOYBOX)) {
      String message = String.format("'%s' is an invalid Monkey C namespace.", id.toString());
      mContext.error(mContext.getFileInfo(ctx.start), message);
      return false;
    }
    return true;
  }
  
  /**
   * Builds the id from the whole stack, including the root marker pushed in visitProgram.
   */
  private NamespaceId getCurrentNamespaceId() {
    return NamespaceId.get(mCurrentModule);
  }
}
