/*
 * Generates assembler text for a class or module `<init>` routine by walking declarations in the
 * parse tree. It emits opcodes for variable and enum initializers into an in-memory buffer. The
 * constructor opens a locals scope and increments the context's function id. `addInitializer`
 * first emits a parent-initializer call when there is an extends symbol, then visits the
 * declarations, and in PRG builds of resource modules appends a call into a system module.
 * `writeInitializer` is called afterwards to print the label and dump the buffer. Some
 * single-opcode initializers are written into the class's field definitions instead of producing
 * code.
 */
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
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

public class InitializerBuilder extends MonkeybrainsBaseVisitor<String> {

    private static String TOYBOX_APPLICATION_MODULE = "Toybox_Application";
    private static String TOYBOX_WATCHUI_MODULE = "Toybox_WatchUi";

    private final Context mContext;
    private final ClassProcessor mClassProcessor;
    private final PrintWriter mOut;
    /**
     * Accumulates every emitted line; nothing reaches a stream until `writeInitializer` prints it.
     */
    private final StringWriter mCode;
    private final LocalsSymbolTable mLocals;
    /**
     * Either 4 or 0, set from `aForStatics` in the constructor and again by each `addInitializer`
     * call. `visitVarCheck` and `visitModuleDeclaration` compare declaration flags against it to
     * choose which declarations this pass emits.
     */
    private int mStaticMask;

    /**
     * May be null, in which case `handleVarAssignment` uses symbol text unmangled.
     */
    private final PrivateClassSymbols.PrivateClassContext mPrivateSymbols;

    public InitializerBuilder(ClassProcessor aCp, boolean aForStatics) {
        mContext = aCp.getContext();
        mClassProcessor = aCp;
        mPrivateSymbols = mClassProcessor.getPrivateSymbols();
        mCode = new StringWriter();
        mOut = new PrintWriter(mCode);
        mStaticMask = aForStatics ? 4 : 0;


        // The first push onto an empty table also maps "me" and "self" to slot 0. Expression
        // opcodes built in `handleVarAssignment` resolve locals against this scope.
        mLocals = new LocalsSymbolTable(false, mPrivateSymbols);
        String label = Compiler.createLabel(aCp, "<init>");
        String endLabel = label + "_end";
        mLocals.push(label, endLabel);

        // `addLineNumberTableEntry` later reads the context's current function id for its debug
        // entries.
        mContext.incrementFunctionId();
    }

    public String addInitializer(ParserRuleContext ctx) {
        return addInitializer(ctx, false);
    }

    /**
     * Code is only appended to `mCode` here, nothing is printed. The returned label equals the one
     * `writeInitializer` prints.
     */
    public String addInitializer(ParserRuleContext ctx, boolean aForStatics) {
        String xtendsLabel = mClassProcessor.getExtendsLabel();
        String xtendsSymbol = mClassProcessor.getExtendsSymbol();
        if ( !(mClassProcessor instanceof ModuleProcessor) &&
             !aForStatics &&
             (xtendsLabel == null) &&
             (mClassProcessor.getLabel().equals("Toybox_Lang_Object") == false)
           ) {
        }
        // Call the parent class initializer first
        if (xtendsSymbol != null) {
            // Emitted before `visitChildren` so the parent's `<init>` runs ahead of this class's
            // field assignments. The sequence names `xtendsSymbol` and then "<init>".
            // `xtendsLabel` plays no part in this decision.
            addCode(new Opcode(18, new IntValue(0), null, null));
            addCode(new Opcode(39, null, null, xtendsSymbol));
            addCode(new Opcode(13, null, null, null));
            addCode(new Opcode(39, null, null, "<init>"));
            addCode(new Opcode(13, null, null, null));
            addCode(new Opcode(18, new IntValue(0), null, null));
            addCode(new Opcode(15, new IntValue(1), null, null));
        }

        // Overrides the constructor's mask for this call, so the same builder can run a pass with
        // a different `aForStatics`.
        mStaticMask = aForStatics ? 4 : 0;
        visitChildren(ctx);

        // Example: with barrel namespace X, the Rez module label must equal
        // "globals"+separator+"X"+separator+"Rez". Without a namespace it is just
        // "globals"+separator+"Rez".
        if (mContext.getBuildType() == Context.BuildType.PRG) {
            String namespaceLabel = "globals";
            if (mContext.getBarrelNamespace() != null) {
                namespaceLabel = "globals" + mContext.getLabelSeparator() + mContext.getBarrelNamespace();
            }
            boolean isRezModule = mClassProcessor.getLabel().equals(namespaceLabel + mContext.getLabelSeparator() + "Rez");
            boolean isBackgroundRezModule = mClassProcessor.getLabel().equals(namespaceLabel + mContext.getLabelSeparator() + "BackgroundRez");
            boolean isGlanceRezModule = mClassProcessor.getLabel().equals(namespaceLabel + mContext.getLabelSeparator() + "GlanceRez");
            String rezModuleSymbol = null;

            if (isRezModule) {
                rezModuleSymbol = "Rez";
            } else if(isBackgroundRezModule) {
                rezModuleSymbol = "BackgroundRez";
            } else if(isGlanceRezModule) {
                rezModuleSymbol = "GlanceRez";
            }

            // Resource modules call the resource initialization function of the system module
            if (rezModuleSymbol != null) {
                // A null device counts as supporting resource scope and selects
                // `Toybox_Application`. Otherwise the device's Connect IQ version for the part
                // number decides.
                boolean hasResourceScopeSupport = mContext.getDevice() == null
                    || mContext.getDevice().getConnectIQVersion(mContext.getPartNumber()).hasResourceScopeSupport();

                String initResourcesModule;
                if (hasResourceScopeSupport) {
                    initResourcesModule = TOYBOX_APPLICATION_MODULE;  
                } else {
                    initResourcesModule = TOYBOX_WATCHUI_MODULE;
                    
                }
                // The branch on barrel namespace picks "initBarrelResources" (with the namespace
                // symbol) or "initResources". In each case, the `Toybox_Application` path also
                // emits `rezModuleSymbol`, and its integer on opcode 15 is one higher (4 vs 3, 3
                // vs 2).
                addCode(new Opcode(39, null, null, initResourcesModule));
                addCode(new Opcode(48, null, null, null));
                if (mContext.getBarrelNamespace() != null) {
                    addCode(new Opcode(39, null, null, "initBarrelResources"));
                    addCode(new Opcode(13, null, null, null));
                    addCode(new Opcode(42, null, null, null));
                    addCode(new Opcode(18, new IntValue(0), null, null));
                    addCode(new Opcode(39, null, null, mContext.getBarrelNamespace()));

                    if(initResourcesModule.equals(TOYBOX_APPLICATION_MODULE)) {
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
                    if(initResourcesModule.equals(TOYBOX_APPLICATION_MODULE)) {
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

    /**
     * Appends opcode 22 to the buffer before printing it, so calling this twice would append it
     * twice. Call it after `addInitializer` has filled the buffer.
     */
    public String writeInitializer(PrintStream ps) {
        String label = mClassProcessor.getLabel() + mContext.getLabelSeparator() + "<init>";
        ps.println(label + ":");
        addCode(new Opcode(22, null, null, null));
        ps.println(mCode.toString());

        return label;
    }

    @Override
    public String visitModuleDeclaration(MonkeybrainsParser.ModuleDeclarationContext ctx) {
        // Excluded declarations, judged with error reporting in the PROCESSOR pass, contribute
        // nothing.
        if (ctx.annotations() != null) {
            AnnotationList annotations = new AnnotationList(mContext);
            annotations.parseAnnotations(ctx.annotations(), AnnotationList.PassType.PROCESSOR);
            if (annotations.isExcluded())
                return defaultResult();
        }

        // Module-level variables and enums are visited only when the mask is 0, so a pass with
        // `aForStatics` true emits nothing for them.
        if (((ctx.variabledef() != null) || (ctx.enumdef() != null)) &&
            (mStaticMask == 0)) {
            visitChildren(ctx);
        }

        return defaultResult();
    }

    @Override
    public String visitClassdef(MonkeybrainsParser.ClassdefContext ctx) {
        return defaultResult();
    }

    @Override
    public String visitModuledef(MonkeybrainsParser.ModuledefContext ctx) {
        return defaultResult();
    }

    @Override
    public String visitClassDeclaration(MonkeybrainsParser.ClassDeclarationContext ctx) {
        if (ctx.annotations() != null) {
            AnnotationList annotations = new AnnotationList(mContext);
            annotations.parseAnnotations(ctx.annotations(), AnnotationList.PassType.PROCESSOR);
            if (annotations.isExcluded())
                return defaultResult();
        }

        // A declaration with no flags yields 0 in `visitVarCheck`, so it is emitted only in a pass
        // whose mask is 0.
        if ((ctx.variabledef() != null || ctx.enumdef() != null) && visitVarCheck(ctx.flags)) {
            visitChildren(ctx);
        }
        return defaultResult();
    }

    @Override
    public String visitVariabledef(MonkeybrainsParser.VariabledefContext ctx) {
        // At most one line-table entry is recorded per declaration, for the first pair that
        // reports emitted code. Its label is printed after that pair's opcodes.
        boolean addLineNumEntry = true;
        for (MonkeybrainsParser.VariabledefPairContext pair : ctx.variabledefPair()) {
            if(handleVarAssignment(pair.symbol(), pair.initializer, pair) && addLineNumEntry) {
                addLineNumberTableEntry(ctx);
                addLineNumEntry = false;
            }
        }
        return defaultResult();
    }

    @Override
    public String visitVariabledefPair(MonkeybrainsParser.VariabledefPairContext ctx) {
        return defaultResult();
    }

    /**
     * Errors are suppressed because declarations are reported elsewhere. Example: flags 5 with
     * mask 4 gives 4 == 4, true; flags 1 with mask 4 gives 0, false.
     */
    private boolean visitVarCheck(MonkeybrainsParser.VisibilityLevelsContext ctx) {
        int flags = 0;
        if (ctx != null) {
            flags = mClassProcessor.tokensToFlags(ctx.children,
                                                  ClassProcessor.DeclarationContext.WITHIN_CLASS,
                                                  ctx.getStart().getLine(),
                                                  ClassProcessor.ErrorReporting.OFF);
        }
        return ((flags & 4) == mStaticMask);
    }

    @Override
    public String visitEnumDeclaration(MonkeybrainsParser.EnumDeclarationContext ctx) {
        // The return value is ignored, so enum values get no line-table entry.
        handleVarAssignment(ctx.symbol(), ctx.initializer, ctx);
        return defaultResult();
    }

    /**
     * Returns `generateInitCode`. It becomes false when there is no initializer, when the
     * initializer is a number without a long or double suffix, or when an expression's value was
     * written into a field definition.
     */
    private boolean handleVarAssignment(MonkeybrainsParser.SymbolContext symbolCtx, MonkeybrainsParser.VariabledefInitializersContext varDefCtx, ParserRuleContext parserRuleCtx) {
        boolean generateInitCode = true;
        // The mangled name is used both to match fields and as the emitted symbol.
        String symbol = mPrivateSymbols != null ? mPrivateSymbols.getMangledName(symbolCtx.getText()) : symbolCtx.getText();
        if (varDefCtx != null) {
            if (varDefCtx.expression() != null) {
                ExpressionProcessor exp = new ExpressionProcessor(mClassProcessor, mContext, ClassProcessor.getPolyAppType(mContext, mClassProcessor.getLabel()));
                MonkeybrainsParser.ExpressionContext expressionCtx = varDefCtx.expression();
                exp.visitExpression(expressionCtx);
                List<AssemblerEntry> expOpcodes =
                    exp.toOpcodes(mLocals, mContext.getImportTable(), parserRuleCtx);
                // A single literal push is stored directly as the field's value
                if (expOpcodes.size() == 1) {
                    Opcode op = (Opcode)expOpcodes.get(0);
                    int op_value = op.getOpcodeValue();
                    List<Fielddef> fields = mClassProcessor.getClassdef().getFields();
                    // Only opcodes 37 and 38 qualify. Every field with a matching symbol is
                    // replaced, keeping its flags and taking `op.getValue()`. If no field matches,
                    // code is still emitted below.
                    if ((37 == op_value) ||
                        (38 == op_value)) {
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
                    // The expression's opcodes sit between the target symbol and the closing
                    // opcode 14.
                    addCode(new Opcode(18, new IntValue(0), null, null));
                    addCode(new Opcode(39, null, null, symbol));
                    addCode(expOpcodes);
                    addCode(new Opcode(14, null, null, null));
                }
            } else if (varDefCtx.number() != null) {
                /* handle long and double literals */
                String value = varDefCtx.number().getText();
                // The suffix test is case-insensitive, so "5l" and "5L" both take this path. A
                // parse failure reports an error at the initializer's line and emits nothing.
                if ((varDefCtx.number().integerLiteral()!= null) && value.toLowerCase().endsWith("l")) {
                    try {
                        Long l = (Long)Context.parseNumber(varDefCtx.number());
                        addCode(new Opcode(18, new IntValue(0), null, null));
                        addCode(new Opcode(39, null, null, symbol));
                        addCode(new Opcode(49, new LongValue(l.longValue()), null, null));
                        addCode(new Opcode(14, null, null, null));
                    } catch (Context.ParseNumberException ex) {
                        mContext.error(ex.getMessage(), varDefCtx.start.getLine());
                    }
                }
                else if ((varDefCtx.number().floatLiteral() != null) && value.toLowerCase().endsWith("d")) {
                    try {
                        Double d = (Double)Context.parseNumber(varDefCtx.number());
                        addCode(new Opcode(18, new IntValue(0), null, null));
                        addCode(new Opcode(39, null, null, symbol));
                        addCode(new Opcode(50, new DoubleValue(d.doubleValue()), null, null));
                        addCode(new Opcode(14, null, null, null));
                    } catch (Context.ParseNumberException ex) {
                        mContext.error(ex.getMessage(), varDefCtx.start.getLine());
                    }
                }
                else if ((varDefCtx.number().integerLiteral()== null) && (varDefCtx.number().floatLiteral() == null)) {
                    mContext.error("Cannot parse unsupported number '" + varDefCtx.getText() + "'.", varDefCtx.start.getLine());
                }
                else {
                    // Plain integer or float literals without a suffix emit no code here.
                    generateInitCode = false;
                }
            }
            else {
                generateInitCode = false;
            }
        } else {
            generateInitCode = false;
        }

        return generateInitCode;
    }

    private void addCode(List<AssemblerEntry> aEntries) {
        for (AssemblerEntry entry : aEntries) {
            addCode(entry);
        }
    }

    private void addCode(AssemblerEntry aEntry) {
        // Labels are printed flush left; all other entries are tab-indented.
        if (aEntry instanceof AssemblyLabel)
            mOut.println(aEntry.toString());
        else
            mOut.println("\t" + aEntry.toString());

    }

    /**
     * Records a debug entry tying the generated label, file, "<init>" and source line together. It
     * then prints the label into the buffer so the entry's pc label resolves to this point in the
     * code.
     */
    private void addLineNumberTableEntry(ParserRuleContext ctx) {
        /* store in debug information the line location and label */
        String codeLabel = createLabel(ctx);
        int lineNum = ctx.start.getLine();
        String filename = mContext.getFileInfo().getFilename();
        int functionId = mContext.getFunctionId();
        LineNumberTableEntry l =
            new LineNumberTableEntry(mContext, codeLabel, filename, "<init>", lineNum, functionId, ClassProcessor.getPolyAppType(mContext, mClassProcessor.getLabel()));
        mContext.getDebugInfo().addLineNumberTableEntry(l);
        mOut.println(codeLabel + ":");
    }

    private String createLabel(ParserRuleContext ctx) {
        StringBuffer stb = new StringBuffer();
        if (mContext.getFileInfo() != null) {
            stb.append(mContext.getFileInfo().getSanitizedFilename());
                }
        else {
            stb.append("unknown_label");
        }
        stb.append('_');
        stb.append(ctx.start.getLine());
        stb.append('_');
        stb.append(ctx.start.getCharPositionInLine());

        return stb.toString();
    }
}
