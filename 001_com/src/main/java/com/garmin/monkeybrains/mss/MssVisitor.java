/*
 * Walks a parsed mss tree and builds a map from style class name to StyleClass, where each
 * property keeps both its raw text and a typed Monkey C literal. visitStyleClass sets the current
 * class and namespace id, then visits each of its property statements. visitPropertyStatement
 * reads that shared state, so it only works when reached through visitStyleClass. getValue picks
 * the value's kind and converts numbers, percentages, colors, resource references and arrays.
 * Duplicates, bad numbers and unknown value types are added as errors on the CompilerContext, and
 * when an MssFileContext is given, defined and referenced symbols are recorded there with their
 * locations.
 */
package com.garmin.monkeybrains.mss;

import com.garmin.connectiq.common.antlr.mss.MssBaseVisitor;
import com.garmin.connectiq.common.antlr.mss.MssParser;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.Utils;
import com.garmin.monkeybrains.compiler2.debuginfo.DebugInfo;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MssFileContext;
import com.garmin.monkeybrains.resourcecompiler.Resource;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * A visitor for an mss file that discovers style classes and their properties.
 */
public class MssVisitor extends MssBaseVisitor<com.garmin.monkeybrains.compiler2.errors.Error> {
  private final CompilerContext mCompilerContext;
  /**
   * Keyed by style class name; a redefined class replaces the earlier entry after the error is
   * added.
   */
  private final Map<String, StyleClass> mStyleClasses;
  private final String mFilename;
  private final MssFileContext mFileContext;
  /**
   * Parent namespace for every style class id: REZ_STYLES, or its barrel-scoped form when a barrel
   * name is given.
   */
  private final NamespaceId mStylesId;

  /**
   * Set by visitStyleClass and read by visitPropertyStatement, so they stay null until the first
   * style class is visited.
   */
  private StyleClass mCurrentClass;
  private NamespaceId mCurrentId;

  public MssVisitor(CompilerContext context, String filename, MssFileContext fileContext, String barrelName) {
    mCompilerContext = context;
    mStyleClasses = new HashMap<>();
    mFilename = filename;
    mFileContext = fileContext;
    if (barrelName == null) {
      mStylesId = NamespaceId.REZ_STYLES;
    } else {
      mStylesId = NamespaceId.getIdInBarrel(NamespaceId.REZ_STYLES, barrelName);
    }
  }

  @Override
  public com.garmin.monkeybrains.compiler2.errors.Error visitStyleClass(MssParser.StyleClassContext ctx) {
    // The class is created before the duplicate check, so a redefinition still replaces the
    // previous entry at the put below.
    mCurrentClass = new StyleClass(mFilename, ctx.start);
    MssParser.StyleIdContext idCtx = ctx.styleId();
    String name = idCtx.getText();
    // Only an error is added here; processing continues and the new definition wins.
    if (mStyleClasses.containsKey(name)) {
      mCompilerContext.addError(new FileInfo(mFilename, ctx.start.getLine()), String.format("Redefinition of style class '%s'.", name));
    }
    mCurrentId = NamespaceId.get(mStylesId, name);
    mStyleClasses.put(name, mCurrentClass);

    // Add the Location of this StyleId
    if (mFileContext != null) {
      // The location uses the style id's start token, so it points at the name rather than at the
      // start of the class.
      Location location = Location.getLocation(new File(mFilename), idCtx.start, name);
      mFileContext.addDefinedSymbol(mCurrentId, location);
    }

    // Only property statements are visited, and each one is visited in order; any other child of
    // the class node is not walked.
    for(MssParser.PropertyStatementContext propCtx : ctx.propertyStatement()) {
      visitPropertyStatement(propCtx);
    }
    return null;
  }

  @Override
  public com.garmin.monkeybrains.compiler2.errors.Error visitPropertyStatement(MssParser.PropertyStatementContext ctx) {
    // The id token is used before the prop token; a statement with neither is rejected by
    // exception rather than by an added error.
    String id = null;
    if (ctx.id != null) {
      id = ctx.id.getText();
    } else if (ctx.prop != null) {
      id = ctx.prop.getText();
    } else {
      throw new CompilerException("Cannot parse unsupported property statement '" + ctx.getText() + "'.");
    }

    // Add the Location of this property
    if (mFileContext != null) {
      Location location = Location.getLocation(new File(mFilename), ctx.start, id);
      mFileContext.addDefinedSymbol(NamespaceId.get(mCurrentId, id), location);
    }

    // Property statements wrap their value in one of several node kinds, so getValueContext finds
    // it first.
    MssParser.ValueContext valueCtx = getValueContext(ctx);
    String value = valueCtx.getText();

    // Checks the raw-text map, which is filled further down, so this sees only earlier statements
    // in the same class.
    if (mCurrentClass.hasProperty(id)) {
      mCompilerContext.addError(new FileInfo(mFilename, ctx.start.getLine()), String.format("Redefinition of property '%s'.", id));
    }

    // A relative filename is resolved against the directory of the mss file, and the result is
    // always quoted. For example, with mFilename "res/a.mss" and value "img/x.png" in quotes, the
    // value becomes "res/img/x.png" in quotes. Absolute paths keep their original text.
    if (id.equals("filename")) {
      String path = value;
      if (path.startsWith("\"")) {
        path = path.substring(1, path.length() - 1);
      }
      File file = new File(path);
      if (!file.isAbsolute()) {
        value = "\"" + mFilename.substring(0, mFilename.lastIndexOf(File.separator)) + File.separator + file.getPath() + "\"";
      }
    }

    // The raw map gets the path-resolved but unescaped text, together with the statement's
    // location.
    mCurrentClass.addProperty(id, value, ctx.start);

    // Only for string-valued filenames: the quotes are stripped, the path is escaped with
    // DebugInfo.escapeFileString, and the quotes are put back before typing. The raw entry stored
    // above is not changed.
    if (id.equals("filename") && valueCtx.string() != null) {
      value = value.substring(1, value.length() - 1);
      value = String.format("\"%s\"", DebugInfo.escapeFileString(value));
    }

    StyleClass.ValueTypePair valuePair = getValue(valueCtx, value);
    // A null pair means the value kind, or some element of an array, was not recognized; the raw
    // entry stays but no typed entry is added, so nothing is written for it.
    if (valuePair == null) {
      mCompilerContext.addError(new FileInfo(mFilename, ctx.start.getLine()), String.format("Unrecognized value type of property '%s'.", id));
    } else {
      mCurrentClass.addProperty(id, valuePair);
    }
    return null;
  }

  /**
   * Builds the Monkey C literal and type for a value node. Numbers and percentages are rebuilt
   * from the node itself, while the other kinds start from the given text. Returns null when no
   * branch matches, and also for a number whose boxed type is none of the four checked.
   */
  public StyleClass.ValueTypePair getValue(MssParser.ValueContext valueCtx, String value) {
    if (valueCtx.number() != null) {
      // A number that fails to parse adds an error and falls back to 0, so it still yields a
      // NUMBER pair with the text "0".
      Number num = 0;
      try {
        num = parseNumber(valueCtx.number());
      } catch(NumberFormatException ex) {
        mCompilerContext.addError(ex.getMessage());
      }
      String valueString = num.toString();
      // The boxed type returned by parseNumber selects the Monkey C type. Long gets an "l" suffix
      // and Double a "d" suffix, so "10l" becomes "10l" as LONG and "1.5d" becomes "1.5d" as
      // DOUBLE, while Float and Integer have no suffix.
      if (num instanceof Integer)
        return new StyleClass.ValueTypePair(valueString, StyleClass.ValueType.NUMBER);
      else if (num instanceof Long)
        return new StyleClass.ValueTypePair(valueString + "l", StyleClass.ValueType.LONG);
      else if (num instanceof Float)
        return new StyleClass.ValueTypePair(valueString, StyleClass.ValueType.FLOAT);
      else if(num instanceof Double)
        return new StyleClass.ValueTypePair(valueString + "d", StyleClass.ValueType.DOUBLE);
    } else {
      if (valueCtx.relativeValue() != null) {
        // Percentages become fractions: "50%" gives 0.5, written as "0.5" with type FLOAT.
        float fValue = parseRelativeValue(valueCtx.relativeValue());
        String valueString = Float.toString(fValue);
        return new StyleClass.ValueTypePair(valueString, StyleClass.ValueType.FLOAT);
      } else if (valueCtx.string() != null) {
        return new StyleClass.ValueTypePair(value, StyleClass.ValueType.STRING);
      } else if (valueCtx.bool() != null) {
        return new StyleClass.ValueTypePair(value, StyleClass.ValueType.BOOLEAN);
      } else if(valueCtx.color() != null) {
        // Every "#" is replaced, so "#FF0000" becomes the number literal 0xFF0000.
        value = value.replace("#", "0x");
        return new StyleClass.ValueTypePair(value, StyleClass.ValueType.NUMBER);
      } else if(valueCtx.symbolConstant() != null) {
        // The constant is recorded for the file context, and the text passes through unchanged as
        // a symbol.
        addSymbolConstant(valueCtx.symbolConstant());
        return new StyleClass.ValueTypePair(value, StyleClass.ValueType.SYBMOL);
      } else if(valueCtx.resourceRef() != null) {
        // Each "@" becomes ":" and then only the segment after the last dot is kept. For example
        // "@a.b.c" becomes ":a.b.c" and then ":c", while "@x" becomes ":x".
        value = value.replace("@", ":");
        int pos = value.lastIndexOf(".");
        if (pos != -1) {
          value = ":" + value.substring(pos+1);
        }
        return new StyleClass.ValueTypePair(value, StyleClass.ValueType.SYBMOL);
      } else if (valueCtx.valueKeywords() != null) {
        // Keyword values are wrapped in quotes and emitted as string literals.
        value = String.format("\"%s\"", value);
        return new StyleClass.ValueTypePair(value, StyleClass.ValueType.STRING);
      } else if (valueCtx.apiConstant() != null)  {
        // Only records the references it contains; the text is emitted as written. APICONSTANT has
        // an empty type string, so it is written without an "as" clause.
        parseApiConstant(valueCtx.apiConstant());
        return new StyleClass.ValueTypePair(value, StyleClass.ValueType.APICONSTANT);
      } else if(valueCtx.array() != null) {
        // Each element is converted recursively with its own text, and a single unrecognized
        // element makes the whole array null. For example, 1 and #FF give "[1, 0xFF]".
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for(MssParser.ArrayValueContext arrayValue : valueCtx.array().arrayValue()) {
          StyleClass.ValueTypePair arrayValuePair = getValue(arrayValue.value(), arrayValue.getText());
          if (arrayValuePair == null) {
            return null;
          }
          sb.append(arrayValuePair.getValue());
          sb.append(", ");
        }
        // Remove the final ", ".
        int length = sb.length();
        // Removes the separator left after the last element before the closing bracket.
        sb.delete(length-2, length);
        sb.append("]");
        return new StyleClass.ValueTypePair(sb.toString(), StyleClass.ValueType.ARRAY);
      }
    }
    return null;
  }

  /**
   * Returns the live map itself; changes made by callers affect this visitor's state.
   */
  public Map<String, StyleClass> getStyleClasses() {
    return mStyleClasses;
  }

  /** Parse a number literal, honoring its sign, radix and long/double suffix. */
  private Number parseNumber(MssParser.NumberContext ctx) {
    String num = ctx.getText();
    int sign = 1;
    // Only a leading "-" is stripped from the text and carried as the sign; any other sign token
    // leaves the text as it is.
    if (ctx.signValue != null) {
      if (ctx.signValue.getText().equals("-")) {
        sign = -1;
        num = num.substring(1);
      }
    }
    if (ctx.integerLiteral() != null) {
      MssParser.IntegerLiteralContext intCtx = ctx.integerLiteral();
      if (intCtx.INTNUMBER() != null) {
        try {
          // A trailing "l" or "L" selects a Long. Decimal values pass the sign to Utils, while hex
          // and octal multiply by it after parsing. The int results box to Integer and the long
          // results to Long, which decides the type in getValue.
          if (num.toLowerCase().endsWith("l")) {
            num = num.substring(0, num.length() - 1);
            return Utils.parseLongValue(num, sign, 10);
          } else {
            return Utils.parseIntegerValue(num, sign, 10);
          }
        } catch(Utils.IntegerOverflowException ex) {
          // Overflow is rethrown as NumberFormatException so that the catch in getValue reports it
          // as an error.
          throw new NumberFormatException(ex.getMessage());
        }
      } else if (intCtx.HEXNUMBER() != null) {
        try {
          if (num.toLowerCase().endsWith("l")) {
            num = num.substring(0, num.length() - 1);
            return Utils.parseLongValue(num, 16) * sign;
          } else {
            return Utils.parseIntegerValue(num, 16).intValue() * sign;
          }
        } catch(Utils.IntegerOverflowException ex) {
          throw new NumberFormatException(ex.getMessage());
        } catch (NumberFormatException ex) {
          // Any format failure from the hex parse is reported with the literal text, without its
          // sign.
          throw new NumberFormatException(String.format("Invalid hexadecimal value provided: '%s'.", num));
        }
      } else if (intCtx.OCTALNUMBER() != null) {
        try {
          if (num.toLowerCase().endsWith("l")) {
            num = num.substring(0, num.length() - 1);
            return Utils.parseLongValue(num, 8) * sign;
          } else {
            return Utils.parseIntegerValue(num, 8).intValue() * sign;
          }
        } catch(Utils.IntegerOverflowException ex) {
          throw new NumberFormatException(ex.getMessage());
        } catch (NumberFormatException ex) {
          throw new NumberFormatException(String.format("Invalid octal value provided: '%s'.", num));
        }
      }
    } else if (ctx.floatLiteral() != null) {
      // A trailing "d" or "D" makes a Double; otherwise the value is a Float. For example "-2.5"
      // parses "2.5" and returns Float -2.5.
      if (num.toLowerCase().endsWith("d")) {
        try {
          Double number = Double.parseDouble(num.substring(0, num.length() - 1));
          return number * sign;
        }  catch (NumberFormatException ex) {
          throw new NumberFormatException(String.format("Invalid double value provided: '%s'.", num));
        }
      } else {
        try {
          Float number = Float.parseFloat(num);
          return number * sign;
        }  catch (NumberFormatException ex) {
          throw new NumberFormatException(String.format("Invalid float value provided: '%s'.", num));
        }
      }
    }
    // Reached when the node is neither literal kind, or when an integer literal matches none of
    // the three token kinds.
    throw new CompilerException("Cannot parse unsupported number '" + ctx.getText() + "'.");
  }

  /**
   * Records references only, and only when a file context exists. Each module id starts at
   * GLOBALS; an rvalue symbol, or a "$" that stays at GLOBALS, comes first, and each following
   * symbol extends the id built so far.
   */
  private void parseApiConstant(MssParser.ApiConstantContext ctx) {
    // Add API reference
    if (mFileContext != null) {
      List<MssParser.ModuleIdContext> moduleIdCtx = ctx.moduleId();
      for (MssParser.ModuleIdContext idCtx : moduleIdCtx) {
        NamespaceId curId = NamespaceId.GLOBALS;
        if (idCtx.rvalueSymbol() != null) {
          curId = addNamespaceIdReference(idCtx.rvalueSymbol(), curId);
        } else if (idCtx.BLING() != null) {
          // Global namespace
          TerminalNode bling = idCtx.BLING();
          Location location = Location.getLocation(new File(mFilename), bling.getSymbol(), bling.getText());
          mFileContext.addReferencedSymbol(curId, location);
        }
        for(MssParser.SymbolContext symbol : idCtx.symbol()) {
          curId = addNamespaceIdReference(symbol, curId);
        }
      }
    }
  }

  /** Add the NamespaceId reference to our FileContext. */
  private NamespaceId addNamespaceIdReference(ParserRuleContext ctx, NamespaceId prefixId) {
    if (mFileContext != null) {
      String name = ctx.getText();
      Location location = Location.getLocation(new File(mFilename), ctx.start, name);

      // Symbol alias support for language server
      NamespaceId id;
      if (prefixId.equals(NamespaceId.GLOBALS) && Resource.REZ_IMPORT_ALIASES.containsKey(name)) {
        id = Resource.REZ_IMPORT_ALIASES.get(name);
      } else {
        id = NamespaceId.get(prefixId, name);
      }
      mFileContext.addReferencedSymbol(id, location);
      return id;
    }
    return null;
  }

  /** Add the Symbol Constant to our FileContext. */
  private void addSymbolConstant(MssParser.SymbolConstantContext ctx) {
    if (mFileContext != null) {
      MssParser.SymbolConstantIdContext idCtx = ctx.symbolConstantId();
      String name = idCtx.getText();
      Location location = Location.getLocation(new File(mFilename), idCtx.start, name);
      mFileContext.addSymbolConstant(name, location);
    }
  }

  /**
   * The first wrapper that is present wins, and a bare value is checked last; with none present, a
   * CompilerException is thrown.
   */
  private MssParser.ValueContext getValueContext(MssParser.PropertyStatementContext ctx) {
    MssParser.ValueContext valueCtx = null;
    if (ctx.boolKeywordValue() != null) {
      valueCtx = ctx.boolKeywordValue().value();
    } else if (ctx.ditheringPropertyValue() != null) {
      valueCtx = ctx.ditheringPropertyValue().value();
    } else if (ctx.scalePropertyValue() != null) {
      valueCtx = ctx.scalePropertyValue().value();
    } else if (ctx.packingPropertyValue() != null) {
      valueCtx = ctx.packingPropertyValue().value();
    } else if (ctx.hJustificationPropertyValue() != null) {
      valueCtx = ctx.hJustificationPropertyValue().value();
    } else if (ctx.vJustificationPropertyValue() != null) {
      valueCtx = ctx.vJustificationPropertyValue().value();
    } else if (ctx.typePropertyValue() != null) {
      valueCtx = ctx.typePropertyValue().value();
    } else if (ctx.xPropertyValue() != null) {
      valueCtx = ctx.xPropertyValue().value();
    } else if (ctx.yPropertyValue() != null) {
      valueCtx = ctx.yPropertyValue().value();
    } else if (ctx.fillKeywordValue() != null) {
      valueCtx = ctx.fillKeywordValue().value();
    } else if (ctx.drawablesRefValue() != null) {
      valueCtx = ctx.drawablesRefValue().value();
    } else if (ctx.stringsRefValue() != null) {
      valueCtx = ctx.stringsRefValue().value();
    } else if (ctx.fontValue() != null) {
      valueCtx = ctx.fontValue().value();
    } else if (ctx.fontArrayValue() != null) {
      valueCtx = ctx.fontArrayValue().value();
    } else if (ctx.colorValue() != null) {
      valueCtx = ctx.colorValue().value();
    } else if (ctx.textJustifyValue() != null) {
      valueCtx = ctx.textJustifyValue().value();
    } else if (ctx.dividerTypeValue() != null) {
      valueCtx = ctx.dividerTypeValue().value();
    } else if (ctx.menuThemeValue() != null) {
      valueCtx = ctx.menuThemeValue().value();
    } else if (ctx.value() != null) {
      valueCtx = ctx.value();
    } else {
      throw new CompilerException("Cannot parse unsupported property statement '" + ctx.getText() + "'.");
    }
    return valueCtx;
  }

  /**
   * Turns a percentage-style node into a fraction. Any sign character is stripped (not only "-"),
   * the last character is dropped, and the rest is divided by 100. For example "-25%" gives "25",
   * then 0.25, then -0.25.
   */
  private Float parseRelativeValue(MssParser.RelativeValueContext ctx) {
    String value = ctx.getText();
    int sign = 1;
    if (ctx.signValue != null) {
      value = value.substring(1);
      if (ctx.signValue.getText().equals("-")) {
        sign = -1;
      }
    }
    value = value.substring(0, value.length()-1);
    float fValue = Float.parseFloat(value)/100.0f;
    return fValue * sign;
  }
}
