package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;
import com.garmin.monkeybrains.asm.AssemblerEntry;
import com.garmin.monkeybrains.asm.Fielddef;
import com.garmin.monkeybrains.asm.Opcode;
import com.garmin.monkeybrains.asm.values.DoubleValue;
import com.garmin.monkeybrains.asm.values.IntValue;
import com.garmin.monkeybrains.asm.values.LongValue;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Class for creating a module/global variable initializer.
 */
public class InitializerBuilder extends MonkeybrainsBaseVisitor<String> {
  // module names used in creating initializers for the Rez modules for resource initialization.
  private static String TOYBOX_APPLICATION_MODULE = "Toybox_Application";
  private static String TOYBOX_WATCHUI_MODULE = "Toybox_WatchUi";

  private final Context mContext;
  private final StringWriter mCode;
  private final PrintWriter mOut;
  private int mStaticMask;
  private final LocalsSymbolTable mLocals;
  private final PrivateClassSymbols.PrivateClassContext mPrivateSymbols;
  private final ClassProcessor mClassProcessor;

  /**
   * Construct an initializer builder.
   *
   * @param aCp         parent (i.e. class or module) for this builder
   * @param aForStatics Builds either the statics initializer (if true)
   *                    or object vars (if false)
   */
  public InitializerBuilder(ClassProcessor aCp, boolean aForStatics) {
    // The mask is 4 when building the statics initializer and 0 for object vars; visitVarCheck
    // compares it with bit 4 of each declaration's flags.
    mContext = aCp.getContext();
    mClassProcessor = aCp;
    mPrivateSymbols = mClassProcessor.getPrivateSymbols();
    mCode = new StringWriter();
    mOut = new PrintWriter(mCode);
    mStaticMask = (aForStatics ? 4 : 0);

    mLocals = new LocalsSymbolTable(false, mPrivateSymbols);
    // The local scope is bracketed by "<init>" and "<init>_end" labels; writeInitializer prints
    // labels with the same suffix.
    String label = Compiler.createLabel(aCp, "<init>");
    String endLabel = label + "_end";

    mLocals.push(label, endLabel);
  }

  /**
   * Handle the module and class declarations.
   *
   * @param ctx parser context
   * @return the most appropriate initializer label for this class/module
   */
  public String addInitializer(ParserRuleContext ctx) {
    return addInitializer(ctx, false);
  }

  /**
   * The one-argument overload passes false here, so the mask becomes 0 even if the builder was
   * constructed for statics.
   */
  public String addInitializer(ParserRuleContext ctx, boolean aForStatics) {
    String xtendsLabel = mClassProcessor.getExtendsLabel();
    String xtendsSymbol = mClassProcessor.getExtendsSymbol();

    // Always increment the function ID whenever a new function is added.
    mContext.incrementFunctionId();

    if (!(mClassProcessor instanceof ModuleProcessor) &&
      !aForStatics &&
      (((xtendsLabel == null) && (!mClassProcessor.getLabel().equals("Toybox_Lang_Object"))))) {

    }

    // Classes whose parent label is Toybox_Lang_Object, or with no parent symbol, emit no parent
    // initializer call.
    if ((xtendsSymbol != null) && (!"Toybox_Lang_Object".equals(xtendsLabel))) {
      // The label goes in before the parent call, so that call maps to this declaration's source
      // line.
      addLineNumberTableEntry(ctx);

      // Initialize the base class first
      addCode(new Opcode(18, new IntValue(0), null, null));
      addCode(new Opcode(39, null, null, xtendsSymbol));
      addCode(new Opcode(13, null, null, null));
      addCode(new Opcode(39, null, null, "<init>"));
      addCode(new Opcode(13, null, null, null));
      addCode(new Opcode(18, new IntValue(0), null, null));
      addCode(new Opcode(15, new IntValue(1), null, null));
    }

    // Set the initializer mask.
    mStaticMask = (aForStatics ? 4 : 0);

    // Children are visited after the parent call, so parent fields are initialized before this
    // class's own variables.
    visitChildren(ctx);

    // Resource initialization is only emitted for PRG builds, after all variable initializers.
    if (mContext.getBuildType() == Context.BuildType.PRG) {

      String namespaceLabel = "globals";
      if (mContext.getBarrelNamespace() != null) {
        // With separator "_" and barrel namespace "Util", this gives "globals_Util", so the Rez
        // module label is "globals_Util_Rez".
        namespaceLabel = "globals" + mContext.getLabelSeparator() + mContext.getBarrelNamespace();
      }

      boolean isRezModule = mClassProcessor.getLabel().equals(namespaceLabel + mContext.getLabelSeparator() + "Rez");
      boolean isBackgroundRezModule = mClassProcessor.getLabel().equals(namespaceLabel + mContext.getLabelSeparator() + "BackgroundRez");
      boolean isGlanceRezModule = mClassProcessor.getLabel().equals(namespaceLabel + mContext.getLabelSeparator() + "GlanceRez");

      String rezModuleSymbol = null;
      if (isRezModule) {
        rezModuleSymbol = "Rez";
      } else if (isBackgroundRezModule) {
        rezModuleSymbol = "BackgroundRez";
      } else if (isGlanceRezModule) {
        rezModuleSymbol = "GlanceRez";
      }

      if (rezModuleSymbol != null) {
        // When no device is set, resource scope support is assumed and Toybox_Application is used.
        boolean hasResourceScopeSupport = mContext.getDevice() == null ||
          mContext.getDevice().getConnectIQVersion(mContext.getPartNumber()).hasResourceScopeSupport();
        String initResourcesModule;

        if (hasResourceScopeSupport) {
          initResourcesModule = TOYBOX_APPLICATION_MODULE;
        } else {
          initResourcesModule = TOYBOX_WATCHUI_MODULE;
        }

        addLineNumberTableEntry(ctx);

        // We need to call initResources() method if building the Rez module.
        addCode(new Opcode(39, null, null, initResourcesModule));
        addCode(new Opcode(48, null, null, null));

        // The barrel variant emits one more entry (the namespace) than the plain variant, and its
        // operand is one larger: 4 against 3 for Application, 3 against 2 for WatchUi.
        if (mContext.getBarrelNamespace() != null) {
          addCode(new Opcode(39, null, null, "initBarrelResources"));
          addCode(new Opcode(13, null, null, null));
          addCode(new Opcode(42, null, null, null));

          addCode(new Opcode(18, new IntValue(0), null, null));
          addCode(new Opcode(39, null, null, mContext.getBarrelNamespace()));

          // Only the Application variant emits the Rez module symbol, which is why its operand is
          // one larger than the WatchUi variant's.
          if (initResourcesModule.equals(TOYBOX_APPLICATION_MODULE)) {
            addCode(new Opcode(39, null, null, rezModuleSymbol));
            addCode(new Opcode(15, new IntValue(4), null, null));
          } else {
            addCode(new Opcode(15, new IntValue(3), null, null));
          }
        } else {
          addCode(new Opcode(39, null, null, "initResources"));
          addCode(new Opcode(13, null, null, null));
          addCode(new Opcode(42, null, null, null));

          addCode(new Opcode(18, new IntValue(0), null, null));

          if (initResourcesModule.equals(TOYBOX_APPLICATION_MODULE)) {
            addCode(new Opcode(39, null, null, rezModuleSymbol));
            addCode(new Opcode(15, new IntValue(3), null, null));
          } else {
            addCode(new Opcode(15, new IntValue(2), null, null));
          }
        }

        addCode(new Opcode(2, null, null, null));
      }
    }

    return mClassProcessor.getLabel() + mContext.getLabelSeparator() + "<init>";
  }

  public String writeInitializer(PrintStream ps) {
    String label = mClassProcessor.getLabel() + mContext.getLabelSeparator() + "<init>";
    ps.println(label + ":");
    // This is appended after all generated code, so it always ends the body.
    addCode(new Opcode(22, null, null, null));
    ps.println(mCode.toString());
    ps.println(label + "_end:");

    return label;
  }

  @Override
  public String visitModuleDeclaration(MonkeybrainsParser.ModuleDeclarationContext ctx) {
    if (ctx.annotations() != null) {
      AnnotationList annotations = new AnnotationList(mContext);
      annotations.parseAnnotations(ctx.annotations(), AnnotationList.PassType.PROCESSOR);

      if (annotations.isExcluded()) {
        return defaultResult();
      }
    }

    // Module variables are emitted only into the non-static (mask 0) initializer.
    if ((ctx.variabledef() != null) || (ctx.enumdef() != null)) {
      // Visit the module code only when we're generating the module variable initializer.
      if (mStaticMask == 0) {
        visitChildren(ctx);
      }
    }

    return defaultResult();
  }

  @Override
  public String visitClassDeclaration(MonkeybrainsParser.ClassDeclarationContext ctx) {
    if (ctx.annotations() != null) {
      AnnotationList annotations = new AnnotationList(mContext);
      annotations.parseAnnotations(ctx.annotations(), AnnotationList.PassType.PROCESSOR);

      if (annotations.isExcluded()) {
        return defaultResult();
      }
    }

    if ((ctx.variabledef() != null) || (ctx.enumdef() != null)) {
      boolean doVisit;
      // Visit the class variable definitions only if they're static or not static
      // depending on the initializer mask.
      doVisit = visitVarCheck(ctx.flags);

      if (doVisit) {
        visitChildren(ctx);
      }
    }

    return defaultResult();
  }

  @Override
  public String visitVariabledef(MonkeybrainsParser.VariabledefContext ctx) {
    for (MonkeybrainsParser.VariabledefPairContext pair : ctx.variabledefPair()) {
      handleVarAssignment(pair.symbol(), pair.initializer, pair);
    }
    return defaultResult();
  }

  @Override
  public String visitClassdef(MonkeybrainsParser.ClassdefContext ctx) {
    // Nested classes are not initialized here.
    return defaultResult();
  }

  @Override
  public String visitModuledef(MonkeybrainsParser.ModuledefContext ctx) {
    // Nested modules are not initialized here.
    return defaultResult();
  }

  @Override
  public String visitVariabledefPair(MonkeybrainsParser.VariabledefPairContext ctx) {
    // Nothing to do here, handled in visitVariabledef() above
    return defaultResult();
  }

  /**
   * Filters visiting class vars based on whether "static" keyword is present.
   *
   * @param ctx the visibility flags of the declaration, may be null
   */
  private boolean visitVarCheck(MonkeybrainsParser.VisibilityLevelsContext ctx) {
    int flags = 0;
    // A declaration with no visibility flags counts as flags 0, so it goes to the object-var
    // initializer, not the statics one.
    if (ctx != null) {
      flags =
        mClassProcessor.tokensToFlags(
          ctx.children,
          ClassProcessor.DeclarationContext.WITHIN_CLASS,
          ctx.getStart().getLine(),
          ClassProcessor.ErrorReporting.OFF);
    }

    return (flags & 4) == mStaticMask;
  }

  /**
   * Handle an enum declaration.
   *
   * @param ctx the parser context
   */
  @Override
  public String visitEnumDeclaration(MonkeybrainsParser.EnumDeclarationContext ctx) {
    // Enum values use the same path as variable definitions, including constant folding into the
    // field.
    handleVarAssignment(ctx.symbol(), ctx.initializer, ctx);
    return defaultResult();
  }

  private void handleVarAssignment(
    MonkeybrainsParser.SymbolContext symbolCtx,
    MonkeybrainsParser.VariabledefInitializersContext varDefCtx,
    ParserRuleContext parserRuleCtx) {

    // Private symbols are mangled, so the field search below must use the mangled name to find the
    // field.
    String symbol = mPrivateSymbols != null ? mPrivateSymbols.getMangledName(symbolCtx.getText()) : symbolCtx.getText();

    // Generate opcodes for this var assignment.
    List<AssemblerEntry> opCodes = new ArrayList<AssemblerEntry>();

    if (varDefCtx != null) {
      // Assignment from an expression.
      if (varDefCtx.expression() != null) {
        ExpressionProcessor exp =
          new ExpressionProcessor(mClassProcessor, mContext,
            ClassProcessor.getPolyAppType(mContext, mClassProcessor.getLabel()));

        // See if the expression is just a constant.
        MonkeybrainsParser.ExpressionContext expressionCtx = varDefCtx.expression();
        exp.visitExpression(expressionCtx);
        List<AssemblerEntry> expOpcodes = exp.toOpcodes(mLocals, mContext.getImportTable(), parserRuleCtx);

        // If the expression opcodes just push the symbol, check if the symbol
        // is a constant. If it is a constant, then we won't generate initialization
        // code, but we will change the field definition to store the constant.
        boolean generateInitCode = true;

        // A single-opcode expression using opcode 37 or 38 is folded: the field definition takes
        // the opcode's value and no init code is emitted.
        if (expOpcodes.size() == 1) {
          Opcode op = (Opcode) expOpcodes.get(0);
          int opValue = op.getOpcodeValue();
          List<Fielddef> fields = mClassProcessor.getClassdef().getFields();

          if ((37 == opValue) || (38 == opValue)) {
            // Search all fields for the right match
            for (int i = 0; i < fields.size(); i++) {
              Fielddef f = fields.get(i);

              if (f.getSymbol().equals(symbol)) {
                mClassProcessor.getClassdef().replaceField(i, new Fielddef(symbol, f.getFlags(), op.getValue()));
                generateInitCode = false;
              }
            }
          }

        }

        if (generateInitCode) {
          opCodes.add(new Opcode(18, new IntValue(0), null, null));
          opCodes.add(new Opcode(39, null, null, symbol));
          opCodes.addAll(expOpcodes);
          opCodes.add(new Opcode(14, null, null, null));
        }
      }
      // Assignment using a constant number initializer.
      else if (varDefCtx.number() != null) {
        String value = varDefCtx.number().getText();
        // Only l-suffixed integer and d-suffixed float literals emit code here; other integer or
        // float literals add nothing.
        if ((varDefCtx.number().integerLiteral() != null) && (value.toLowerCase().endsWith("l"))) {
          try {
            Long l = (Long) Context.parseNumber(varDefCtx.number());
            opCodes.add(new Opcode(18, new IntValue(0), null, null));
            opCodes.add(new Opcode(39, null, null, symbol));
            opCodes.add(new Opcode(49, new LongValue(l), null, null));
            opCodes.add(new Opcode(14, null, null, null));
          } catch (Context.ParseNumberException ex) {
            // After a parse error, opCodes stays empty, so no line entry or code is written for
            // this variable.
            mContext.error(ex.getMessage(), varDefCtx.start.getLine());
          }
        } else if ((varDefCtx.number().floatLiteral() != null) && (value.toLowerCase().endsWith("d"))) {
          try {
            Double d = (Double) Context.parseNumber(varDefCtx.number());
            opCodes.add(new Opcode(18, new IntValue(0), null, null));
            opCodes.add(new Opcode(39, null, null, symbol));
            opCodes.add(new Opcode(50, new DoubleValue(d), null, null));
            opCodes.add(new Opcode(14, null, null, null));
          } catch (Context.ParseNumberException ex) {
            mContext.error(ex.getMessage(), varDefCtx.start.getLine());
          }
        } else if ((varDefCtx.number().integerLiteral() == null) && (varDefCtx.number().floatLiteral() == null)) {
          mContext.error(
            "Cannot parse unsupported number '"
              + varDefCtx.getText() + "'.",
            varDefCtx.start.getLine());
        }
      }
    }

    // Folded constants and literals that emit no code also get no line-table entry or label.
    if (!opCodes.isEmpty()) {
      addLineNumberTableEntry(parserRuleCtx);
      addCode(opCodes);
    }
  }

  private void addCode(List<AssemblerEntry> aEntries) {
    for (AssemblerEntry entry : aEntries) {
      addCode(entry);
    }
  }

  private void addCode(AssemblerEntry aEntry) {
    if (aEntry instanceof AssemblyLabel) {
      // Don't indent the labels
      mOut.println(aEntry.toString());
    } else {
      // OK, use a tab indent
      mOut.println("\t" + aEntry.toString());
    }
  }

  /**
   * Generates a line number table entry for source code debugging purposes.
   *
   * @param ctx parser rule context
   */
  private void addLineNumberTableEntry(ParserRuleContext ctx) {
    // The label is built from the source position, so this entry and the code that follows share
    // it.
    String codeLabel = createLabel(ctx);
    int lineNum = ctx.start.getLine();
    String filename = mContext.getFileInfo().getFilename();
    String symbol = "<init>";
    int functionId = mContext.getFunctionId();

    LineNumberTableEntry l = new LineNumberTableEntry(mContext, codeLabel, filename, symbol, lineNum, functionId, mClassProcessor.getLabel());
    mContext.getDebugInfo().addLineNumberTableEntry(l);

    mOut.println(codeLabel + ":");
  }

  /**
   * Creates a code label for a line number entry.
   *
   * @param ctx The parser rule context.
   * @return a well-formed code label
   */
  private String createLabel(ParserRuleContext ctx) {
    // E.g. sanitized filename "app", line 12, column 4 gives "app_12_4"; with no file info,
    // "unknown_label_12_4".
    StringBuffer stb = new StringBuffer();
    if (mContext.getFileInfo() != null) {
      stb.append(mContext.getFileInfo().getSanitizedFilename());
    } else {
      stb.append("unknown_label");
    }
    stb.append('_');
    stb.append(ctx.start.getLine());
    stb.append('_');
    stb.append(ctx.start.getCharPositionInLine());
    return stb.toString();
  }
}
