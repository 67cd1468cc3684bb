package com.garmin.monkeybrains.compiler2.monkeyc.visitors;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.SyntaxAnalyzer;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;

import java.util.List;

import org.antlr.v4.runtime.Token;

/**
 * Compiles top-level MonkeyC code.
 */
public class ProgramVisitor extends MonkeyC2020BaseVisitor<Error> {

  /**
   * Declaration contexts supported for block visibility level keywords.
   */
  public enum DeclarationContext {
    WITHIN_CLASS,
    CLASS_WITHIN_CLASS,
  }

  // Declaration annotation constants
  private static final String LABEL_ALIAS = "alias";
  private static final String ANNOTATION_FORMAT = "%s = \"%s\"; %s = %d;%s";

  public static final String SYMBOL_CLASS = "@symbol_classdef";
  public static final String SYMBOL_CONSTANT = "@symbol_constdef";
  public static final String SYMBOL_CLASS_EXTENDS = "@symbol_extends";
  public static final String SYMBOL_ENUM = "@symbol_enumdef";
  public static final String SYMBOL_ENUM_DEC = "@symbol_enumdec";
  public static final String SYMBOL_FUNCTION = "@symbol_functiondef";
  public static final String SYMBOL_IMPORT = "@symbol_importdef";
  public static final String SYMBOL_MODULE = "@symbol_moduledef";
  public static final String SYMBOL_PARAM = "@symbol_param";
  public static final String SYMBOL_RETURN = "@symbol_return";
  public static final String SYMBOL_SYMBOL_CONST = "@symbol_symbolConst";
  public static final String SYMBOL_TYPE = "@symbol_type";
  public static final String SYMBOL_TYPEDEF = "@symbol_typedef";
  public static final String SYMBOL_USING = "@symbol_usingdef";
  public static final String SYMBOL_USING_ALIAS = "@symbol_usingAlias";
  public static final String SYMBOL_VARIABLE = "@symbol_vardef";
  public static final String SYMBOL_PREFIX = "@symbol_";
  public static final String CONST_SUFFIX = "_const";
  public static final String TYPE_SUFFIX = "_type";

  public static final String LABEL_NATIVE = "native";

  public static final String LABEL_STATIC = "static";

  public static final String LABEL_INITIALIZE = "initialize";

  public static final String SYMBOL_ORDER_FORMAT = "%s<%d>";

  /**
   * Build the compiler symbol name value from a grammar context.
   *
   * @param ctx The grammar context.
   *
   * @return The symbol name.
   */
  public static String buildSymbolName(MonkeyC2020Parser.SymbolrefIdContext ctx) {
    if (ctx.symbolrefIdArray() != null) {
      return ctx.symbolrefIdArray().id.getText();
    } else if (ctx.id != null) {
      return ctx.id.getText();
    } else {
      throw new CompilerException("Cannot parse unsupported annotation name '"
              + ctx.getText() + "'.");
    }
  }

  /**
   * Build the compiler symbol value from a grammar context.
   *
   * @param ctx The grammar context.
   *
   * @return The symbol value.
   */
  public static String buildSymbolValue(MonkeyC2020Parser.SymbolrefIdContext ctx) {
    if (ctx.bool() != null) {
      return ctx.bool().getText();

    } else if (ctx.string() != null) {
      return ctx.string().getText();

    } else if (ctx.number() != null) {
      return ctx.number().getText();

    } else if (ctx.nullReference() != null) {
      return ctx.nullReference().getText();

    } else if (ctx.character() != null) {
      return ctx.character().getText();

    } else if (ctx.symbolrefIdArray() != null) {

      List<MonkeyC2020Parser.SymbolOrKeywordContext> symbolValues = ctx
              .symbolrefIdArray().symbolOrKeyword();

      if (symbolValues.size() > 0) {
        // The first entry is the array name, not a value. Example: entries name, a and b give "[
        // a, b ]". A lone name gives "[  ]".
        symbolValues.remove(0); // remove array name

        // add brackets for symbol array
        boolean first = true;
        StringBuilder builder = new StringBuilder("[ ");
        for (MonkeyC2020Parser.SymbolOrKeywordContext sym : symbolValues) {
          if (first) {
            first = false;
          } else {
            builder.append(", ");
          }
          builder.append(sym.getText());
        }
        builder.append(" ]");
        return builder.toString();

      } else {
        throw new CompilerException("Cannot parse unsupported annotation value '"
                + ctx.getText() + "'.");
      }
    } else if (ctx.symbolOrKeyword() != null) {
      int size = ctx.symbolOrKeyword().size();
      // With two entries, the second is the value. Only one or two entries are accepted.
      if (size == 2) {
        return ctx.symbolOrKeyword(1).getText();

      } else if (size != 1) {
        throw new CompilerException("Cannot parse unsupported annotation value '"
                + ctx.getText() + "'.");
      }
    }

    // A single name with no value, such as a bare flag annotation, yields the value "true".
    return "true";
  }

  /**
   * Create and return the compiler symbol location line for symbols.
   * The key returned is one of the SYMBOL_ strings in this class.
   */
  public static String getSymbolProperty(String propertyName, Token token) {
    int startPos = token.getCharPositionInLine();
    // The end column is the start column plus the token length. Example: a token at column 4 with
    // start index 100 and stop index 104 is 5 characters long, so endPos is 9 and the result is
    // `name = [text,line,4,9];`.
    int endPos = startPos + ((token.getStopIndex() - token.getStartIndex()) + 1);
    return String.format("%s = [%s,%d,%d,%d];", propertyName,
            token.getText(), token.getLine(), startPos, endPos);
  }

  /**
   * Create and return the compiler symbol location line for SelfModuleId symbols.
   * The key returned is one of the SYMBOL_ strings in this class.
   */
  public static String getSelfModuleIdProperties(String propertyName,
          MonkeyC2020Parser.SelfModuleIdContext ctx) {
    if (ctx.moduleId() != null) {
      return getModuleIdProperties(propertyName, ctx.moduleId());
    } else {
      // self always takes index 0, so the references after it are numbered from 1.
      int symbolNum = 0;
      String fullName = String.format(SYMBOL_ORDER_FORMAT, propertyName, symbolNum);
      String output = getSymbolProperty(fullName, ctx.self().start) + " ";
      output += getSymbolProperties(propertyName, ctx.symbolReference(), 1);
      return output;
    }
  }

  /**
   * Create and return the compiler symbol location line for ModuleId symbols.
   * The key returned is one of the SYMBOL_ strings in this class.
   */
  public static String getModuleIdProperties(String propertyName,
          MonkeyC2020Parser.ModuleIdContext ctx) {
    int symbolNum = 0;
    String output = "";
    // The BLING token, when present, takes index 0 and shifts the references after it by one.
    // Example: BLING plus two references gives `<0>`, `<1>`, `<2>`.
    if (ctx.BLING() != null) {
      String fullName = String.format(SYMBOL_ORDER_FORMAT, propertyName, symbolNum);
      output += getSymbolProperty(fullName, ctx.BLING().getSymbol()) + " ";
      symbolNum++;
    }
    output += getSymbolProperties(propertyName, ctx.symbolReference(), symbolNum);
    return output;
  }

  /**
   * Build the symbol properties string.
   */
  public static String getSymbolProperties(String propertyName,
                                           List<MonkeyC2020Parser.SymbolReferenceContext> ctx, int startNum) {
    int symbolNum = startNum;
    String output = "";
    for(MonkeyC2020Parser.SymbolReferenceContext symbol: ctx) {
      String fullName = String.format(SYMBOL_ORDER_FORMAT,propertyName,symbolNum);
      output += getSymbolProperty(fullName,symbol.start) + " ";
      symbolNum++;
    }
    // Trims the trailing space left by the loop. An empty list yields "".
    return output.trim();
  }

  // The syntax analyzer.
  private final SyntaxAnalyzer mAnalyzer;

  // The current file info to emit or null.
  private String mFileInfo;

  // The current flags to emit or null.
  private String mFlags;

  /**
   * @param analyzer The syntax analyzer.
   */
  public ProgramVisitor(SyntaxAnalyzer analyzer) {
    mAnalyzer = analyzer;
    mFileInfo = null;
    mFlags = null;
  }

  private void emit(String text) {
    mAnalyzer.emit(text);
  }

  /**
   * Get the file info for the given token.
   * @param info The token.
   * @return The file info.
   */
  private FileInfo getFileInfo(Token info) {
    return new FileInfo(mAnalyzer.getFileName(), info.getLine());
  }

  /**
   * Add an error for the given file info.
   * @param fileInfo The file info.
   * @param errorMsg The error message.
   */
  private void addError(FileInfo fileInfo, String errorMsg) {
    mAnalyzer.getCompilerContext().addError(fileInfo, errorMsg);
  }

  /**
   * Add a warning for the given file info.
   * @param fileInfo The file info.
   * @param warningMsg The warning message.
   */
  private void addWarning(FileInfo fileInfo, String warningMsg) {
    mAnalyzer.getCompilerContext().addWarning(fileInfo, warningMsg);
  }

  /**
   * Build a valid annotation with the given line number.
   * @param lineNo The line number.
   */
  private void buildAnnotation(int lineNo) {
    String output = String.format(ANNOTATION_FORMAT, "@file",
            mAnalyzer.getFileName(), "@line", lineNo, "");
    
    mFileInfo = output;
  }

  /**
   * Build a valid annotation with the given token.
   * @param info The token.
   * @param addPosition True if the position should be added.
   */
  private void buildAnnotation(Token info, boolean addPosition) {
    String positionAnn = "";
    if (addPosition) {
      positionAnn = String.format(" %s = %d;",
              "@position", info.getCharPositionInLine());
    } 

    String output = String.format(ANNOTATION_FORMAT, "@file",
            mAnalyzer.getFileName(), "@line", info.getLine(), positionAnn);
    
    mFileInfo = output;
  }

  /**
   * Build and add the flags for the given set of declaration flags.
   * @param flags The flags.
   * @param declCtx The current declaration context.
   * @param isEnum True if the value is inside an enum.
   */
  private void buildDeclarationFlags(List<MonkeyC2020Parser.VisibilityLevelsContext> flags,
          DeclarationContext declCtx, boolean isEnum) {
    Valuedef.Visibility visibility = null;
    boolean isNative = false;
    boolean isStatic = false;
    String duplicateError = "The '%s' keyword was detected more than once.";
    for (MonkeyC2020Parser.VisibilityLevelsContext token : flags) {
      String tokenText = token.getText();
      Valuedef.Visibility level = Valuedef.Visibility.getVisiblity(tokenText);
      if (level == null) {
        if (tokenText.equals(LABEL_NATIVE)) {
          if (isNative) {
            addError(getFileInfo(token.start), String.format(duplicateError, LABEL_NATIVE));
          }
          // The duplicate check above runs before the support check. When native is unsupported,
          // 'continue' leaves isNative false, so 'native' is never emitted.
          if (!mAnalyzer.processingApi() && !Monkeybrains.hasSdkNativeLibrarySupport()) {
            addError(getFileInfo(token.start), "Native methods are not supported.");
            continue;
          }
          isNative = true;
        } else if (tokenText.equals(LABEL_STATIC)) {
          if (isStatic) {
            addError(getFileInfo(token.start), String.format(duplicateError, LABEL_STATIC));
          }
          isStatic = true;
        } else {
          // Any flag that is neither a visibility level, 'native' nor 'static' stops compilation.
          throw new CompilerException("Cannot parse unsupported declaration flag '"
                  + tokenText + "'.");
        }
      } else {
        if (visibility != null) {
          if (visibility == level) {
            addError(getFileInfo(token.start),
                    String.format(duplicateError, visibility.toString()));
          } else {
            addError(getFileInfo(token.start), "Multiple visibility levels specified.");
          }
        }

        // issue a warning if the visibility is not public and the context is a class in a class
        if (declCtx == DeclarationContext.CLASS_WITHIN_CLASS
          && level != Valuedef.Visibility.PUBLIC) {
          String warning = String.format("Classes are always public. " 
                  + "The '%s' keyword will be ignored.", 
                  level.toString());
          addWarning(getFileInfo(token.start), warning);

        } else {
          visibility = level;
        }
      }
    }
    
    // emit flags
    boolean addSpace = false;
    StringBuilder result = new StringBuilder();
    if (visibility != null) {
      result.append(visibility.toString());
      addSpace = true;
    }
    // The output order is always visibility, then 'static', then 'native', separated by single
    // spaces. An enum always gets 'static' whether or not the keyword was written.
    if (isStatic || isEnum) {
      if (addSpace) {
        result.append(" ");
      }
      result.append(LABEL_STATIC);
      addSpace = true;
    }
    if (isNative) {
      if (addSpace) {
        result.append(" ");
      }
      result.append(LABEL_NATIVE);
    }
    
    // mFlags is set even when no flag survived, for example when 'native' was rejected. In that
    // case it is an empty string, not null, and emitProperties writes an empty line.
    mFlags = result.toString();
  }

  /**
   * Visit a program parsing tree element.
   * program   -> module_declaration*
   */
  @Override
  public Error visitProgram(MonkeyC2020Parser.ProgramContext ctx) {
    // The API source is wrapped in the module named by the last part of NamespaceId.TOYBOX. Its
    // declarations, its file annotation and its init builder output all go inside that module.
    if (mAnalyzer.processingApi()) {
      // wrap the api library in its module
      emit(String.format("module %s {", NamespaceId.TOYBOX.getLastModule()));
      for (MonkeyC2020Parser.ModuleDeclarationContext line : ctx.moduleDeclaration()) {
        visitModuleDeclaration(line);
      }
      // The file annotation is built after the declarations, because they consume and clear any
      // pending annotation. It therefore attaches to the init builder output.
      buildAnnotation(ctx.start.getLine());
      emitProperties();
      InitBuilder builder = new InitBuilder(mAnalyzer);
      builder.process(ctx);
      emit("}");
      
    } else {
      // build module level 
      super.visitProgram(ctx);
      buildAnnotation(ctx.start.getLine());
      emitProperties();
      InitBuilder builder = new InitBuilder(mAnalyzer);
      builder.process(ctx);
    }
    return null;
  }

  /**
   * Visit an annotations parsing tree element.
   * annotations   -> annotation+
   */
  @Override
  public Error visitAnnotations(MonkeyC2020Parser.AnnotationsContext ctx) {
    // Top-level annotations are emitted at once, using the location of their own first token.
    visitAnnotations(ctx, ctx.start, false);
    emitProperties();
    return null;
  }

  /**
   * Visit an annotations parsing tree element. This version
   * can be invoked by other visits to annotated elements.
   * annotations   -> annotation+
   * @param ctx The grammar context.
   * @param info The token with location info.
   * @param addPosition True if the position should be added.
   */
  public void visitAnnotations(MonkeyC2020Parser.AnnotationsContext ctx, Token info,
          boolean addPosition) {
    StringBuilder sb = new StringBuilder();
    // When requested, the position comes before the user annotations in the output.
    if (addPosition) {
      sb.append(String.format(" %s = %d;", "@position",
              info.getCharPositionInLine()));
    }
    for (MonkeyC2020Parser.AnnotationContext annotation : ctx.annotation()) {
      MonkeyC2020Parser.SymbolrefIdContext symbolrefCtx =
              annotation.annotationId().symbolrefId();
      String key = buildSymbolName(symbolrefCtx);
      String value = buildSymbolValue(symbolrefCtx);
      // Each annotation is written as `key = value;`, in source order.
      sb.append(String.format(" %s = %s;", key, value));
    }

    String output = String.format(ANNOTATION_FORMAT, "@file",
              mAnalyzer.getFileName(), "@line", info.getLine(),
            sb.toString());
    
    mFileInfo = output;
  }

  /**
   * Visit a module definition parsing tree element.
   */
  @Override
  public Error visitModuledef(MonkeyC2020Parser.ModuledefContext ctx) {
    if (ctx.id != null) {
      String moduleName = ctx.id.getText();
      mAnalyzer.addValidSymbol(moduleName, 4,
              getFileInfo(ctx.id.start));

      // The scope is entered before the body and exited only after the closing brace, so the
      // symbols of nested declarations belong to this module.
      mAnalyzer.enterScope();

      // Write module def annotations
      String symbolInfo = getSymbolProperty(SYMBOL_MODULE, ctx.id.start);
      // The module's own symbol annotation must be written before the "module" line. The wrapper
      // annotation built next is written inside the module.
      emitProperties(symbolInfo);

      emit(String.format("module %s {", moduleName));

      // Write annotation of wrapper module that provides file and line information
      buildAnnotation(ctx.start.getLine());
      emitProperties();

      InitBuilder builder = new InitBuilder(mAnalyzer);
      builder.process(ctx);

      for (MonkeyC2020Parser.ModuleDeclarationContext line : ctx.moduleDeclaration()) {
        visitModuleDeclaration(line);
      }

      emit("}");

      mAnalyzer.exitScope();
    } else {
      throw new CompilerException("Cannot parse unsupported module definition '"
              + ctx.getText() + "'.");
    }
    return null;
  }

  /**
   * Visit a class definition parsing tree element.
   */
  @Override
  public Error visitClassdef(MonkeyC2020Parser.ClassdefContext ctx) {
    if (ctx.id != null) {
      String className = ctx.id.getText();
      mAnalyzer.addValidSymbol(className, 2,
              getFileInfo(ctx.id.start));

      mAnalyzer.enterScope();

      // Write class def annotations
      String symbolInfo = getSymbolProperty(SYMBOL_CLASS, ctx.id.start);
      String output = "class " + className;
      if (ctx.extendsValue != null) {
        // Symbols in the extends clause are added to the same annotation as the class name.
        symbolInfo += " " + getSelfModuleIdProperties(SYMBOL_CLASS_EXTENDS,
                ctx.extendsValue.selfModuleId());
        output += " extends " + ctx.extendsValue.getText();
      }
      output += " {";
      emitProperties(symbolInfo);
      
      emit(output);

      // Write the init and static init builders
      buildAnnotation(ctx.start.getLine());
      emitProperties();
      InitBuilder builder = new InitBuilder(mAnalyzer);
      builder.process(ctx);

      buildAnnotation(ctx.start.getLine());
      emitProperties();
      builder.processStatic(ctx);

      for (MonkeyC2020Parser.ClassDeclarationContext c : ctx.classDeclaration()) {
        visitClassDeclaration(c);
      }

      emit("}");

      mAnalyzer.exitScope();
    } else {
      throw new CompilerException("Cannot parse unsupported class definition '"
              + ctx.getText() + "'.");
    }

    return null;
  }

  /**
   * Visit a class declaration parsing tree element.
   */
  @Override
  public Error visitClassDeclaration(MonkeyC2020Parser.ClassDeclarationContext ctx) {
    mAnalyzer.emitCommentBlock(ctx);

    MonkeyC2020Parser.ClassdefContext classCtx = null;
    MonkeyC2020Parser.FunctiondefContext functionCtx = null;
    MonkeyC2020Parser.VariabledefContext variableCtx = null;
    MonkeyC2020Parser.EnumdefContext enumCtx = null;
    MonkeyC2020Parser.UsingdefContext usingCtx = null;
    MonkeyC2020Parser.ImportdefContext importCtx = null;
    MonkeyC2020Parser.TypedefContext typeCtx = null;
    MonkeyC2020Parser.AliasdefContext aliasCtx = null;
    Token positionInfo = null;
    boolean isVarDef = false;
    boolean isFunction = false;
    boolean isEnum = false;
    boolean isNative = false;
    boolean flagsExist = ctx.flags != null;

    if (ctx.classdef() != null) {
      classCtx = ctx.classdef();
      positionInfo = classCtx.start;

    } else if (ctx.functiondef() != null) {
      isFunction = true;
      functionCtx = ctx.functiondef();
      positionInfo = functionCtx.start;
      if (flagsExist) {
        // Detected by a substring match on the combined flag text.
        isNative = ctx.flags.getText().contains(LABEL_NATIVE);
      }

    } else if (ctx.variabledef() != null) {
      isVarDef = true;
      variableCtx = ctx.variabledef();
      // A multi-name variable declaration takes its position from its first pair. For variables,
      // the annotation also carries @position.
      positionInfo = variableCtx.variabledefPair().get(0).start;

    } else if (ctx.enumdef() != null) {
      isEnum = true;
      enumCtx = ctx.enumdef();
      positionInfo = enumCtx.start;

    } else if (ctx.usingdef() != null) {
      usingCtx = ctx.usingdef();
      positionInfo = usingCtx.start;

    } else if (ctx.typedef() != null) {
      typeCtx = ctx.typedef();
      positionInfo = typeCtx.start;

    } else if (ctx.importdef() != null) {
      importCtx = ctx.importdef();
      positionInfo = importCtx.start;

    } else if (ctx.aliasdef() != null) {
      aliasCtx = ctx.aliasdef();
      positionInfo = aliasCtx.start;

    } else {
      throw new CompilerException("Cannot parse unsupported module declaration '"
              + ctx.getText() + "'.");
    }

    // output annotation and flags
    MonkeyC2020Parser.AnnotationsContext annotations = null;
    if (ctx.annotations() == null) {
      buildAnnotation(positionInfo, isVarDef);
    } else {
      annotations = ctx.annotations();
      visitAnnotations(annotations, positionInfo, isVarDef);
    }
    // Cleared first so that flags left over from an earlier declaration cannot be emitted with
    // this one. When non-null, they are written by the emitProperties call inside the definition
    // visit below.
    mFlags = null;
    if (flagsExist) {
      DeclarationContext declCtx = classCtx != null ? 
              DeclarationContext.CLASS_WITHIN_CLASS : DeclarationContext.WITHIN_CLASS;
      // Flags are built only when present. A class inside a class gets the class-specific
      // visibility rules.
      buildDeclarationFlags(ctx.visibilityLevels(), declCtx, isEnum);
    }

    // output the main definition
    if (classCtx != null) {
      visitClassdef(classCtx);

    } else if (isFunction) {
      visitFunctiondef(functionCtx, isNative, true);

    } else if (isVarDef) {
      visitVariabledef(variableCtx, annotations);

    } else if (isEnum) {
      // This only covers the case with no flags. When flags exist, passing isEnum to
      // buildDeclarationFlags has already added 'static'.
      if (mFlags == null) {
        // enums should always emit the 'static' label
        mFlags = LABEL_STATIC; 
      }
      visitEnumdef(enumCtx);
      
    } else if (usingCtx != null) {
      visitUsingdef(usingCtx);

    } else if (typeCtx != null) {
      visitTypedef(typeCtx);

    } else if (importCtx != null) {
      visitImportdef(importCtx);

    } else if (aliasCtx != null) {
      visitAliasdef(aliasCtx);
    }

    return null;
  }

  /**
   * Visit a module declaration parsing tree element.
   */
  @Override
  public Error visitModuleDeclaration(MonkeyC2020Parser.ModuleDeclarationContext ctx) {
    mAnalyzer.emitCommentBlock(ctx);

    MonkeyC2020Parser.ModuledefContext moduleCtx = null;
    MonkeyC2020Parser.ClassdefContext classCtx = null;
    MonkeyC2020Parser.FunctiondefContext functionCtx = null;
    MonkeyC2020Parser.VariabledefContext variableCtx = null;
    MonkeyC2020Parser.EnumdefContext enumCtx = null;
    MonkeyC2020Parser.UsingdefContext usingCtx = null;
    MonkeyC2020Parser.ImportdefContext importCtx = null;
    MonkeyC2020Parser.TypedefContext typeCtx = null;
    MonkeyC2020Parser.AliasdefContext aliasCtx = null;
    Token positionInfo = null;
    boolean isVarDef = false;
    boolean isFunction = false;
    boolean isNative = false;

    if (ctx.moduledef() != null) {
      moduleCtx = ctx.moduledef();
      positionInfo = moduleCtx.start;

    } else if (ctx.classdef() != null) {
      classCtx = ctx.classdef();
      positionInfo = classCtx.start;

    } else if (ctx.functiondef() != null) {
      isFunction = true;
      functionCtx = ctx.functiondef();
      positionInfo = functionCtx.start;
      if (ctx.NATIVE() != null) {
        isNative = true;
      }

    } else if (ctx.variabledef() != null) {
      isVarDef = true;
      variableCtx = ctx.variabledef();
      positionInfo = variableCtx.variabledefPair().get(0).start;

    } else if (ctx.enumdef() != null) {
      enumCtx = ctx.enumdef();
      positionInfo = enumCtx.start;

    } else if (ctx.usingdef() != null) {
      usingCtx = ctx.usingdef();
      positionInfo = usingCtx.start;

    } else if (ctx.typedef() != null) {
      typeCtx = ctx.typedef();
      positionInfo = typeCtx.start;

    } else if (ctx.importdef() != null) {
      importCtx = ctx.importdef();
      positionInfo = importCtx.start;

    } else if (ctx.aliasdef() != null) {
      aliasCtx = ctx.aliasdef();
      positionInfo = aliasCtx.start;

    } else {
      throw new CompilerException("Cannot parse unsupported module declaration '"
              + ctx.getText() + "'.");
    }

    // output annotation
    MonkeyC2020Parser.AnnotationsContext annotations = null;
    if (ctx.annotations() == null) {
      buildAnnotation(positionInfo, isVarDef);
    } else {
      annotations = ctx.annotations();
      visitAnnotations(annotations, positionInfo, isVarDef);
    }

    // output the main definition
    if (moduleCtx != null) {
      visitModuledef(moduleCtx);

    } else if (classCtx != null) {
      visitClassdef(classCtx);

    } else if (isFunction) {
      // When native is unsupported, an error is reported and the function is still emitted,
      // without the 'native' flag.
      if (isNative) {
        if (!mAnalyzer.processingApi() && !Monkeybrains.hasSdkNativeLibrarySupport()) {
          addError(getFileInfo(ctx.start), "Native methods are not supported.");
        } else {
          mFlags = LABEL_NATIVE;
        }
      }
      visitFunctiondef(functionCtx, isNative);

    } else if (isVarDef) {
      visitVariabledef(variableCtx, annotations);

    } else if (enumCtx != null) {
      visitEnumdef(enumCtx);

    } else if (usingCtx != null) {
      visitUsingdef(usingCtx);

    } else if (typeCtx != null) {
      visitTypedef(typeCtx);

    } else if (importCtx != null) {
      visitImportdef(importCtx);

    } else if (aliasCtx != null) {
      visitAliasdef(aliasCtx);
    }

    return null;
  }

  /**
   * Visit an enum definition parsing tree element.
   */
  @Override
  public Error visitEnumdef(MonkeyC2020Parser.EnumdefContext ctx) {
    String enumId = null;
    if (ctx.id != null) {
      enumId = ctx.id.getText();
      // The enum name and every constant name below are checked or registered before any output
      // for them.
      mAnalyzer.checkIfMeSelf(enumId, getFileInfo(ctx.id.start));
      
      // output annotations
      String symbolInfo = getSymbolProperty(SYMBOL_ENUM, ctx.id.start);
      emitProperties(symbolInfo);

    } else {
      emitProperties();
    }
    
    String result = String.format("enum %s{", (enumId != null) ? enumId + " " : "");
    emit(result);
    
    if (ctx.enumDeclaration() != null) {
      int size = ctx.enumDeclaration().size();
      for (int i = 0; i < size; i++) {
        MonkeyC2020Parser.EnumDeclarationContext enumDecl = ctx.enumDeclaration().get(i);
        
        String enumConstant = null;
        if (enumDecl.id != null) {
          enumConstant = enumDecl.id.getText();

          // add enum constant 
          mAnalyzer.emitCommentBlock(enumDecl);
          mAnalyzer.addValidSymbol(enumConstant, 8,
                  getFileInfo(enumDecl.start));
          if (enumDecl.annotations() == null) {
            // Each constant gets its own annotation, always with its column position.
            buildAnnotation(enumDecl.start, true);
          } else {
            visitAnnotations(enumDecl.annotations(), enumDecl.start, true);
          }
          
          // output annotations
          String symbolInfo = getSymbolProperty(SYMBOL_ENUM_DEC, enumDecl.id.start);
          result = enumConstant;
          if (enumDecl.initializer != null) {
            result += " = ";
            // Only a non-expression initializer is copied as text. A symbol constant initializer
            // also gets its own location key.
            if (enumDecl.initializer.expression() == null) {
              result += enumDecl.initializer.getText();
              MonkeyC2020Parser.SymbolConstantContext symbolCtx = 
                      enumDecl.initializer.symbolConstant();
              if (symbolCtx != null) {
                symbolInfo += " " + getSymbolProperty(SYMBOL_SYMBOL_CONST, 
                        symbolCtx.symbolConstantId().start);
              }
            }
          }
          // The constant's annotation line is written before the constant itself.
          emitProperties(symbolInfo);
        } else {
          throw new CompilerException("Cannot parse unsupported enum declaration '"
                  + enumDecl.getText() + "'.");
        }

        // Every constant except the last is followed by a comma.
        if (i < size - 1) {
          result += ",";
        }
        emit(result);
      }
      emit("}");
    } else {
      throw new CompilerException("Cannot parse unsupported enum definition '"
              + ctx.getText() + "'.");
    }

    return null;
  }

  /**
   * Visit an function definition parsing tree element.
   * functiondef   -> FUNCTION functionSignature (codeBlock | SEMICOLON)
   */
  @Override
  public Error visitFunctiondef(MonkeyC2020Parser.FunctiondefContext ctx) {
    return visitFunctiondef(ctx, false);
  }
  
  /**
   * Visit an function definition parsing tree element.
   * functiondef   -> FUNCTION functionSignature (codeBlock | SEMICOLON)
   * @param ctx The grammar context.
   * @param isNative True if the function is native. 
   */
  private Error visitFunctiondef(MonkeyC2020Parser.FunctiondefContext ctx, boolean isNative) {
    visitFunctiondef(ctx, isNative, false);
    return null;
  }

  /**
   * Visit an function definition parsing tree element.
   * functiondef   -> FUNCTION functionSignature (codeBlock | SEMICOLON)
   * @param ctx The grammar context.
   * @param isNative True if the function is native.
   * @param isClassFunction True if the function is in a class.
   */
  private void visitFunctiondef(MonkeyC2020Parser.FunctiondefContext ctx, boolean isNative,
          boolean isClassFunction) {
    if (ctx.functionSignature() != null) {
      MonkeyC2020Parser.FunctionSignatureContext funcCtx = ctx.functionSignature();
      
      if (funcCtx.id != null) {
        String funcId = funcCtx.id.getText();
        // Only the class-member path passes true here. An 'initialize' function in a module is
        // therefore not treated as a constructor and keeps any return type it declares.
        boolean isConstructor = isClassFunction && funcId.equals(LABEL_INITIALIZE);
        mAnalyzer.addValidSymbol(funcId, 1,
                getFileInfo(funcCtx.id.start));

        // output function signature 
        List<MonkeyC2020Parser.ParamDeclPairContext> params = funcCtx.paramDecl().paramDeclPair();
        // visitFunctionSignature emits the annotation line itself, so that line always comes
        // before the signature emitted below.
        String output = visitFunctionSignature(funcCtx, isConstructor);

        if (ctx.codeBlock() != null && !isNative) {
          // check argument count limit for function definition (code block not null)
          int paramsCount = params.size();
          // The 9-argument limit applies only to functions with a body that are not native. When
          // there is no device, or the device supports more than 9, the limit becomes 254 instead.
          if (paramsCount > 9) {
            CompilerContext context = mAnalyzer.getCompilerContext();
            Device device = context.getDevice();
            if (device != null
                    && !device.getConnectIQVersion(
                            context.getPartNumber()).hasMoreThan9ArgumentsSupport()) {
              String error = "Too many arguments passed to method '%s'. Only %d arguments are allowed.";
              error = String.format(error, funcId, 9);
              addError(getFileInfo(ctx.start), error);
            } else {
              if (paramsCount > 254) {
                String error = "Too many arguments passed to method '%s'. Only %d arguments are allowed.";
                error = String.format(error, funcId, 254);
                addError(getFileInfo(ctx.start), error);
              }
            }
          }

          output += " {";
          emit(output);
        
          // The body is written between the braces by a separate visitor that shares the same
          // analyzer.
          FunctionVisitor fv = new FunctionVisitor(mAnalyzer);
          fv.visitFunctiondef(ctx);
          
          emit("}");
        } else {
          if (ctx.SEMICOLON() != null || isNative) {
            if (mAnalyzer.processingApi()) {
              // Bodiless or native API functions are checked against their own limit of 10
              // parameters.
              if (params.size() > 10) {
                addError(getFileInfo(ctx.start),
                        ("Too many arguments passed to native method '" 
                        + funcId + "'."));
              }
            } else if (Monkeybrains.hasSdkNativeLibrarySupport()) {
              // Outside the API, 'native' is rejected only for the generated Rez module and for
              // barrels. Other file types pass with no message.
              String invalidSource = null;
              SyntaxAnalyzer.FileType type = mAnalyzer.getFileType();
              switch (type) {
                case GENERATED:
                  invalidSource = "the generated Rez module";
                  break;
                case BARREL:
                  invalidSource = "Monkey Barrels";
                  break;
                default:
                  break;
              }

              if (invalidSource != null) {
                String message = String.format("The '%s' keyword is not supported for %s.",
                        LABEL_NATIVE, invalidSource);
                addError(getFileInfo(ctx.start), message);
              }
            }

            output += ";";
            emit(output);
          } else {
            throw new CompilerException("Cannot parse unsupported function definition '"
                    + ctx.getText() + "'.");
          }
        }
      }
      else {
        throw new CompilerException("Cannot parse unsupported function definition '"
              + ctx.getText() + "'.");
      }
    } else {
      throw new CompilerException("Cannot parse unsupported function definition '"
              + ctx.getText() + "'.");
    }
  }
  
  /**
   * Visit a function signature parsing tree element.
   * functionSignature   -> id=functionName  LPAREN paramDecl RPAREN returndecl?
   * @param funcCtx The grammar context.
   * @param isConstructor True if function signature is a constructor.
   * @return The function signature.
   */
  public String visitFunctionSignature(MonkeyC2020Parser.FunctionSignatureContext funcCtx, 
          boolean isConstructor) {
    String funcId = funcCtx.id.getText();
    String output = String.format("function %s(", funcId);
    // Write function annotations
    String symbolInfo = getSymbolProperty(SYMBOL_FUNCTION, funcCtx.id.start);

    int count = 0;
    for (MonkeyC2020Parser.ParamDeclPairContext param : 
            funcCtx.paramDecl().paramDeclPair()) {
      if (count != 0) {
        output += ", ";
      }
      output += param.arg.getText();

      // Write parameter annotations
      String paramProperty = String.format(SYMBOL_ORDER_FORMAT, SYMBOL_PARAM, count);
      symbolInfo += " " + getSymbolProperty(paramProperty, param.arg.start);

      if (param.typedecl() != null) {
        // Type keys are nested under the parameter key. Example: `@symbol_param<0>_type<0>`.
        paramProperty += TYPE_SUFFIX;
        TypeVisitor typeVisitor = new TypeVisitor();
        output += typeVisitor.visitTypedecl(param.typedecl());
        
        // Write type annotations
        symbolInfo += getTypeProperties(paramProperty, typeVisitor);
      }

      count++;
    }
    output += ")";

    MonkeyC2020Parser.ReturndeclContext retDeclCtxt = funcCtx.returndecl();
    if (retDeclCtxt != null) {
      // A return type on a constructor is reported and left out of the output. A constructor with
      // no return type gets " as Void".
      if (isConstructor) {
        addError(getFileInfo(retDeclCtxt.start), 
                "A return type cannot be specified for constructors.");
      } else {
        TypeVisitor typeVisitor = new TypeVisitor();
        output += typeVisitor.visitReturndecl(retDeclCtxt);
        symbolInfo += getTypeProperties(SYMBOL_RETURN, typeVisitor);
      }

    } else if (isConstructor) {
      // constructors always return Void
      output += " as Void";
    }
    
    // Emit the annotations
    emitProperties(symbolInfo);

    return output;
  }

  /**
   * Visit an using definition parsing tree element.
   * usingdef   -> USING usingModule=moduleId (AS name=symbolDeclaration)?
   */
  @Override
  public Error visitUsingdef(MonkeyC2020Parser.UsingdefContext ctx) {
    if (ctx.usingModule != null) {
      String moduleName = null;
      String usingModule = ctx.usingModule.getText();
      String usingString = "using " + usingModule;

      // Write using annotations
      String symbolInfo = getModuleIdProperties(SYMBOL_USING, ctx.usingModule.moduleId());
                 
      if (ctx.name != null) {
        moduleName = ctx.name.getText();
        mAnalyzer.checkIfMeSelf(moduleName, getFileInfo(ctx.name.start));
        
        // The alias is written as a symbol, prefixed with ':'.
        usingString += " as :" + moduleName;
        symbolInfo += " " + getSymbolProperty(SYMBOL_USING_ALIAS, ctx.name.start);
        
      } else {
        // With no alias, the name is the last dotted segment. Example: "Toybox.Lang" gives "Lang".
        // A name with no dot gives lastIndexOf -1, so the whole name is kept.
        moduleName = usingModule.substring(usingModule.lastIndexOf('.') + 1);
      }
      
      // Emit annotations
      emitProperties(symbolInfo);
          
      // Registered after the annotation is emitted and before the using line itself.
      mAnalyzer.addUsingClause(usingModule, moduleName);
      
      emit(usingString + ";");
    } else {
      throw new CompilerException("Cannot parse unsupported using definition '"
              + ctx.getText() + "'.");
    }
    return null;
  }

  /**
   * Visit an alias definition parsing tree element.
   * aliasdef   -> ALIAS fromName=symbolReference DOT toName=symbolDeclaration
   */
  @Override
  public Error visitAliasdef(MonkeyC2020Parser.AliasdefContext ctx) {
    // A well-formed alias is always reported as an error and never emitted. Only a malformed one
    // stops compilation.
    if (ctx.fromName != null && ctx.toName != null) {
      String message = String.format("The '%s' keyword is not supported.", LABEL_ALIAS);
      addError(getFileInfo(ctx.start), message);
    } else {
      throw new CompilerException("Cannot parse unsupported alias definition '"
              + ctx.getText() + "'.");
    }
    return null;
  }

  /**
   * Visit an import definition parsing tree element.
   * importdef   -> IMPORT importModule=moduleId
   */
  @Override
  public Error visitImportdef(MonkeyC2020Parser.ImportdefContext ctx) {
    if (ctx.importModule != null) {
      MonkeyC2020Parser.ModuleIdContext moduleId = ctx.importModule.moduleId();
          
      // Write import annotations
      String symbolInfo = getModuleIdProperties(SYMBOL_IMPORT, moduleId);
      emitProperties(symbolInfo);
          
      emit(String.format("import %s;", moduleId.getText()));
          
      // add to using map
      String importModule = moduleId.getText();
      // Registered the same way as a using without an alias, so the imported module can be
      // referenced by its last segment.
      String moduleName = importModule.substring(importModule.lastIndexOf('.') + 1);
      mAnalyzer.addUsingClause(importModule, moduleName);
          
    } else {
      throw new CompilerException("Cannot parse unsupported import definition '"
              + ctx.getText() + "'.");
    }
    return null;
  }

  /**
   * Visit a type definition parsing tree element.
   * typedef   -> TYPEDEF name=symbolDeclaration typedecl
   */
  @Override
  public Error visitTypedef(MonkeyC2020Parser.TypedefContext ctx) {
    if (ctx.name != null && ctx.typedecl() != null) {
      // Write typedef annotations
      String symbolInfo = getSymbolProperty(SYMBOL_TYPEDEF, ctx.name.start);
      String name = ctx.name.getText();
      mAnalyzer.checkIfMeSelf(name, getFileInfo(ctx.name.start));

      TypeVisitor typeVisitor = new TypeVisitor();
      // Example: a name T with a type visitor result " as Number" gives "type T as Number;".
      String typeString = String.format("type %s%s;", name, typeVisitor.visitTypedecl(
              ctx.typedecl()));
      
      // Write type annotations and emit the annotations
      symbolInfo += getTypeProperties(SYMBOL_TYPE, typeVisitor);
      emitProperties(symbolInfo);

      emit(typeString);
    } else {
      throw new CompilerException("Cannot parse unsupported type definition '"
              + ctx.getText() + "'.");
    }
    return null;
  }

  /**
   * Visit a variable definition parsing tree element.
   * variabledef   -> (type=VAR | type=CONST) variabledefPair (COMMA variabledefPair)*
   */
  @Override
  public Error visitVariabledef(MonkeyC2020Parser.VariabledefContext ctx) {
    return visitVariabledef(ctx, null);
  }

  /**
   * Visit a variable definition parsing tree element.
   * variabledef   -> (type=VAR | type=CONST) variabledefPair (COMMA variabledefPair)*
   * @param ctx The grammar context.
   * @param annotations The variable annotations or null for no variable annotations.
   */
  public Error visitVariabledef(MonkeyC2020Parser.VariabledefContext ctx, 
          MonkeyC2020Parser.AnnotationsContext annotations) {
    // emitProperties clears mFlags once it has written them, so they are saved here and put back
    // before each later pair. That way every name in a single declaration, such as `var a, b`,
    // gets the same flags.
    String flags = mFlags;
    String propertyName = ctx.VAR() != null ? SYMBOL_VARIABLE : SYMBOL_CONSTANT;
    
    for (int i = 0; i < ctx.variabledefPair().size(); i++) {
      MonkeyC2020Parser.VariabledefPairContext var = ctx.variabledefPair(i);
      if (i != 0) {
        // emit the annotations for the next variables
        mFlags = flags;
        if (annotations != null) {
          // Later variables repeat the shared annotations but take their own line and position
          // from their own pair.
          visitAnnotations(annotations, var.start, true);
        } else {
          buildAnnotation(var.start, true);
        }
      }
      
      // A missing var/const keyword or name stops compilation.
      if (ctx.type != null && var.id != null) {
        // check to see if the variable id is valid
        String varName = var.id.getText();
        mAnalyzer.addValidSymbol(varName, 8,
                getFileInfo(var.id.start));

        // Write variable annotations
        String result = String.format("%s %s", ctx.type.getText(), varName);
        String symbolInfo = getSymbolProperty(propertyName, var.id.start);
        
        if (var.typedecl() != null) {
          TypeVisitor typeVisitor = new TypeVisitor();
          String typeString = typeVisitor.visitTypedecl(var.typedecl());
          result += typeString;
          
          // Write type annotations
          symbolInfo += getTypeProperties(SYMBOL_TYPE, typeVisitor);
        }

        // Only literal and symbol initializers are written here. An expression initializer adds
        // nothing to this line, and any other form stops compilation.
        if (var.initializer != null) {
          if (var.initializer.number() != null) {
            result += " = " + var.initializer.number().getText();
          } else if (var.initializer.string() != null) {
            result += " = " + var.initializer.string().getText();
          } else if (var.initializer.character() != null) {
            result += " = " + var.initializer.character().getText();
          } else if (var.initializer.bool() != null) {
            result += " = " + var.initializer.bool().getText();
          } else if (var.initializer.symbolConstant() != null) {
            MonkeyC2020Parser.SymbolConstantContext symbolCtx = 
                    var.initializer.symbolConstant();
            result += " = " + symbolCtx.getText();
            symbolInfo += " " + getSymbolProperty(SYMBOL_SYMBOL_CONST, 
                    symbolCtx.symbolConstantId().start);
          } else if (var.initializer.nullReference() != null) {
              // Written as the literal "null" rather than the source text.
              result += " = null";
          } else if (var.initializer.expression() == null) {
            throw new CompilerException("Cannot parse unsupported variable initialization '"
                + ctx.getText() + "'.");
          }
        }
        
        // Emit the annotations
        emitProperties(symbolInfo);

        result += ";";

        emit(result);
      } else {
        throw new CompilerException("Cannot parse unsupported variable definition '"
                + ctx.getText() + "'.");
      }
    }

    return null;
  }
  
  /**
   * Emit the symbol properties with no symbol info.
   */
  private void emitProperties() {
    emitProperties(null);
  }
  
  /**
   * Emit the symbol properties.
   * @param symbolInfo The symbol info to emit or null.
   */
  private void emitProperties(String symbolInfo) {
    // mFileInfo and mFlags hold pending output. Each is written at most once, at the next
    // emitProperties call, and then cleared, so a builder call must come directly before the
    // emitProperties that is meant to use it. Example with both set: `[ @file = "a.mc"; @line = 3;
    // @symbol_vardef = [x,3,4,5]; ]`, followed by the flags on their own line.
    if (mFileInfo != null) {
      // When processing the API, symbol location info is always dropped and only the file and line
      // annotation is written.
      if (mAnalyzer.processingApi() || symbolInfo == null) {
        emit(String.format("[ %s ]", mFileInfo));
      } else {
        emit(String.format("[ %s %s ]", mFileInfo, symbolInfo));
      }
      mFileInfo = null;
    }
    
    if (mFlags != null) {
      emit(mFlags);
      mFlags = null;
    }
  }
  
  /**
   * Create and return the compiler symbol location line for type symbols.
   * @param propertyName The key
   * @param typeVisitor The type visitor.
   * @return The property string or empty string.
   */
  private String getTypeProperties(String propertyName, TypeVisitor typeVisitor) {
    // Each entry begins with a space so the result can be appended directly. The result is "" when
    // there are no tokens.
    int symbolNum = 0;
    String output = "";
    for (Token token : typeVisitor.getSymbolTokens()) {
      String fullName = String.format(SYMBOL_ORDER_FORMAT, propertyName, symbolNum);
      output += " " + getSymbolProperty(fullName, token);
      symbolNum++;
    }
    
    // Constant tokens restart at 0 under a "_const" key. Example: `@symbol_type_const<0>`.
    symbolNum = 0;
    propertyName += CONST_SUFFIX;
    for (Token token : typeVisitor.getSymbolConstantTokens()) {
      String fullName = String.format(SYMBOL_ORDER_FORMAT, propertyName, symbolNum);
      output += " " + getSymbolProperty(fullName, token);
      symbolNum++;
    }
    return output;
  }
}
