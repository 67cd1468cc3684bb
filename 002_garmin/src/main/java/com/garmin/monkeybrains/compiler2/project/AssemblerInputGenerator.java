package com.garmin.monkeybrains.compiler2.project;

import com.garmin.connectiq.common.antlr.assembler.AsmLexer;
import com.garmin.connectiq.common.antlr.assembler.AsmParser;
import com.garmin.connectiq.common.manifest.Permission;
import com.garmin.monkeybrains.codepaging.CodePageGenerator;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.codegen.CodeGeneratorContext;
import com.garmin.monkeybrains.compiler2.codegen.FunctionSizeVisitor;
import com.garmin.monkeybrains.compiler2.debuginfo.DebugInfo;
import com.garmin.monkeybrains.compiler2.debuginfo.FunctionLineTable;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.meta.ExceptionInfo;
import com.garmin.monkeybrains.serialization.MonkeyHash;
import com.garmin.monkeybrains.serialization.Serializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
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

/**
 * Generates the input to the assembler.  This input is made up of several tables: <br>
 * <ul>
 * <li>PERMISSIONS</li>
 * <li>BYTECODE</li>
 * <li>LINKTABLE</li>
 * <li>LINENUM</li>
 * <li>RESOURCES</li>
 * <li>EXCEPTIONS</li>
 * <li>SETTINGS</li>
 * </ul>
 */
public class AssemblerInputGenerator {
    private final CompilerContext                      mContext;
    private final DebugInfo                            mDebugInfo;
    private final List<Permission>                     mPermissions;
    private final List<Compiler2.ExternalReference>    mExternalReferences;
    private final StringWriter                         mOutput;
    private final PrintWriter                          mWriter;

    // Generic error listener that pitchforks any errors up as a compiler exception
    private static class ErrorListener implements ANTLRErrorListener {
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String message, RecognitionException ex) {
            // Throw a non-recoverable exception
            String error = String.format("Could not parse Monkey C assembler input at line %d, " +
                "charPosition %d: %s.", line, charPositionInLine, message);
            // Throwing aborts the parse at the first syntax error instead of letting ANTLR
            // recover.
            throw new CompilerException(error);
        }

        /**
         * Ambiguity and context-sensitivity reports are not errors, so they are ignored.
         */
        public void reportAmbiguity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, boolean exact, BitSet ambigAlts, ATNConfigSet configs) {
        }

        public void reportAttemptingFullContext(Parser recognizer, DFA dfa, int startIndex, int stopIndex, BitSet conflictingAlts, ATNConfigSet configs) {
        }

        public void reportContextSensitivity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, int prediction, ATNConfigSet configs) {
        }
    }

    /**
     * Logs the function sizes of the code generator output.
     *
     * @param codeGen - Code generator output
     * @param context - Context object that contains the log file
     */
    public static void logFunctionSizes(String codeGen, CompilerContext context) {

        // Count the errors on entry so the check at the end reacts only to new ones.
        int numExistingErrors = context.getErrors().size();
        try {
            InputStream stream = new ByteArrayInputStream(codeGen.getBytes(StandardCharsets.UTF_8));
            // Keep the raw bytes so resetParser can build a fresh stream for each parse attempt.
            // CharStreams.fromStream decodes them back as UTF-8.
            byte[] inputBytes = IOUtils.toByteArray(stream);

            // Parse the code
            AsmParser parser = resetParser(inputBytes);

            // Disable warnings and bail upon error
            parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
            // The fast pass uses SLL prediction with bail-out and no listeners, so any failure
            // surfaces as ParseCancellationException instead of being reported or recovered.
            parser.setErrorHandler(new BailErrorStrategy());
            parser.removeErrorListeners();

            AsmParser.ProgramContext tree = null;
            try {
                // Try the SLL parsing approach first
                tree = parser.program();
            }
            catch (ParseCancellationException ex) {
                // Reset the lexer and parser
                parser = resetParser(inputBytes);

                // Enable warnings and let the parser try the full LL parsing approach
                parser.addErrorListener(new ErrorListener());
                tree = parser.program();
            }

            // Walk the code to log the function sizes
            FunctionSizeVisitor visitor = new FunctionSizeVisitor(context);
            visitor.visitProgram(tree);
        }
        catch (IOException ex) {
            throw new CompilerException("Could not log function sizes of generated code.");
        }

        // See if any errors were encountered
        List<?> errors = context.getErrors();
        // Throws only when parsing or the visitor added errors during this call. Errors that were
        // already in the context on entry don't cause a throw here.
        if (!errors.isEmpty() && (errors.size() != numExistingErrors)) {
            throw new CompilerException("Could not log function sizes of generated code.");
        }
    }

    // Builds a new instance of the assembler parser
    private static AsmParser resetParser(byte[] inputBytes) throws IOException {
        InputStream stream = new ByteArrayInputStream(inputBytes);
        AsmLexer lexer = new AsmLexer(CharStreams.fromStream(stream));
        CommonTokenStream tokenStream = new CommonTokenStream(lexer);
        AsmParser parser = new AsmParser(tokenStream);

        // Remove the default error listeners
        lexer.getErrorListeners().clear();
        parser.getErrorListeners().clear();

        return parser;
    }

    /**
     * Creates an instance of the input generator
     *
     * @param context - Compiler context
     * @param debugInfo - Debug information for the project
     * @param permissions - Permissions for the project
     * @param references - External class references
     */
    public AssemblerInputGenerator(CompilerContext context, DebugInfo debugInfo, List<Permission> permissions, List<Compiler2.ExternalReference> references) {
        mContext = context;
        mDebugInfo = debugInfo;
        mPermissions = permissions;
        mExternalReferences = references;

        // Every emit call appends to this one buffer. A second generateAssemblerInput call on the
        // same instance returns text that also holds the tables from the first call.
        mOutput = new StringWriter();
        mWriter = new PrintWriter(mOutput);
    }

    /**
     * Provides the assembler input for a completed project. <br>
     *
     * @param projectBuilder - Project builder object
     * @param resourceGenerator - Resource generator object
     * @param pageSize - The size of each page in bytes
     *
     * @return The assembler input for the project
     */
    public String generateAssemblerInput(ProjectBuilder projectBuilder, ResourceGenerator resourceGenerator, int pageSize) {
        // A null builder yields null and writes nothing.
        if (projectBuilder != null) {
            return generateAssemblerInput(
                projectBuilder.getGeneratedCode(),
                projectBuilder.getExceptionInfo(),
                projectBuilder.getProjectScopes(),
                resourceGenerator,
                pageSize,
                false);
        }
        return null;
    }

    /**
     * Provides the assembler input for a completed project. <br>
     * Defaults to Application scoping.
     *
     * @param generatedCode - Generated code
     * @param exceptionInfo - Exception information for the code
     * @param resourceGenerator - Resource generator
     *
     * @return The assembler input for the project
     */
    public String generateAssemblerInput(String generatedCode,
                                         Map<Label, CodeGeneratorContext.ExceptionContext> exceptionInfo,
                                         ResourceGenerator resourceGenerator) {
        return generateAssemblerInput(
            generatedCode,
            exceptionInfo,
            Collections.singleton(Compiler2.ApplicationScope.APPLICATION),
            resourceGenerator,
            0,
            false);
    }

    /**
     * Provides the assembler input for a completed project. <br>
     * Defaults to Application scoping.  Defaults to no page size.
     *
     * @param generatedCode - Generated code
     * @param exceptionInfo - Exception information for the code
     * @param resourceGenerator - Resource generator
     * @param writeApiLineNumTable - Whether the line number table of the native API should be written.
     *
     * @return The assembler input for the project
     */
    public String generateAssemblerInput(String generatedCode,
                                         Map<Label, CodeGeneratorContext.ExceptionContext> exceptionInfo,
                                         ResourceGenerator resourceGenerator,
                                         boolean writeApiLineNumTable) {
        return generateAssemblerInput(
            generatedCode,
            exceptionInfo,
            Collections.singleton(Compiler2.ApplicationScope.APPLICATION),
            resourceGenerator,
            0,
            writeApiLineNumTable);
    }

    /**
     * Provides the assembler input for a completed project. <br>
     *
     * @param generatedCode - Generated code
     * @param exceptionInfo - Exception information
     * @param projectScopes - Scoping requested for the Monkey C project
     * @param resourceGenerator - Resource generator
     * @param pageSize - The size of each page in bytes
     * @param writeApiLineNumTable - Whether the line number table of the native API should be written.
     *
     * @return The assembler input for the project
     */
    public String generateAssemblerInput(String generatedCode,
                                         Map<Label, CodeGeneratorContext.ExceptionContext> exceptionInfo,
                                         Set<Compiler2.ApplicationScope> projectScopes,
                                         ResourceGenerator resourceGenerator,
                                         int pageSize,
                                         boolean writeApiLineNumTable) {
        // A null generatedCode yields null and writes nothing. Otherwise exceptionInfo must not be
        // null, since values() is called on it.
        if (generatedCode != null) {
            String assemblerInput = null;

            // Only build an assembler input if we have generated code
            emitPermissionsTable();
            emitGeneratedCode(generatedCode);
            emitLinkTable();
            emitLineNumberTable(writeApiLineNumTable);
            emitResourceTables(resourceGenerator, projectScopes);
            emitExceptionsTable(exceptionInfo.values());
            emitSettingsTable(resourceGenerator);
            // Flush so that everything printed is in mOutput before it is read.
            mWriter.flush();

            // If the user requested it, write the code generation to the log directory
            assemblerInput = mOutput.toString();
            // The text is logged before the error check, so even output that is then rejected
            // appears in the log.
            mContext.logCodeGen(assemblerInput);
            if (mContext.getErrors().isEmpty()) {

                // If generating a log of the generated code, also generate a log of function sizes
                if (mContext.getLogger() != null) {
                    // This can throw CompilerException when the output cannot be parsed back.
                    logFunctionSizes(assemblerInput, mContext);
                }

                // See if any errors were encountered
                if (mContext.getErrors().isEmpty()) {

                    // If requested, generate code pages and replace the code portion with the page code
                    if (pageSize != 0) {
                        try {
                            CodePageGenerator pageGen = new CodePageGenerator(mContext, exceptionInfo);
                            assemblerInput = pageGen.generatePages(assemblerInput, pageSize);
                        }
                        catch (IOException ex) {
                            String message = String.format("Error occurred while assembling Monkey C project: %s", ex.getMessage());
                            mContext.addError(message);
                        }
                        // If paging threw IOException, the unpaged text is still what gets logged
                        // here. The error check below then discards it.
                        mContext.logCodePageGen(assemblerInput);

                        // See if any errors were encountered
                        if (!mContext.getErrors().isEmpty()) {
                            assemblerInput = null;
                        }
                    }
                }
                else {
                    assemblerInput = null;
                }
            }
            else {
                assemblerInput = null;
            }
            return assemblerInput;
        }
        return null;
    }

    // Writes out the PERMISSIONS table
    private void emitPermissionsTable() {
        // PERMISSIONS is always written, even with an empty list, unlike LINKTABLE.
        mWriter.println("PERMISSIONS");
        for (var permission : mPermissions) {
            mWriter.println(String.format("    %s", permission.getSymbol()));
        }
        mWriter.println("END");
    }

    // Writes out the BYTECODE table
    private void emitGeneratedCode(String generatedCode) {
        if (generatedCode != null) {
            mWriter.print(generatedCode);
        }
    }

    // Writes out the LINKTABLE entries
    private void emitLinkTable() {
        // With no external references the LINKTABLE section is left out entirely.
        if (mExternalReferences.size() > 0) {
            mWriter.println("LINKTABLE");
            for (var ref : mExternalReferences) {
                // For example, module 3 and class 7 give "    : 3 7".
                mWriter.println(String.format("    : %s %s", ref.getModuleId(), ref.getClassId()));
            }
            mWriter.println("END");
        }
    }

    // Writes out the LINENUM table
    private void emitLineNumberTable(boolean writeApiLineNumTable) {

        // Release builds on non-PRG targets won't have internal line numbers
        // and only write out API line numbers for debug-accessible classes.
        boolean isReleaseBuild = mContext.releaseBuild();
        // Release builds write line numbers only for the API table: the target must not be PRG and
        // the caller must ask for it. Debug builds always write the full table.
        boolean writeReleaseApiLineNumTable = isReleaseBuild && (mContext.getBuildType() != Compiler2.BuildType.PRG) && writeApiLineNumTable;

        if (!isReleaseBuild || (writeReleaseApiLineNumTable)) {
            mWriter.println("LINENUM");
            List<FunctionLineTable> functionLineTables = mDebugInfo.getFunctionLineTables();
            for (var table : functionLineTables) {

                // For release API line numbers, filter out line numbers that correspond to non-debug accessible code
                if (writeReleaseApiLineNumTable) {
                    String symbol = table.getSymbol();
                    // "<init>" entries are always kept. Any other table is kept only when its
                    // symbol is visible and its id is among the visible namespace ids.
                    if (!symbol.equals("<init>") && (!mDebugInfo.getVisibleSymbols().contains(symbol) || !mDebugInfo.getVisibleNamespaceIds().contains(table.getId()))) {
                        continue;
                    }
                }

                for (var info : table.getLineEntries().entrySet()) {
                    // Each entry reads "@pcLabel @fileLabel @symbolLabel line", for example "
                    // @L5 @F1 @S2 42".
                    String entry = String.format("    @%s @%s @%s %d", info.getKey(), table.getFileLabel(), table.getSymbolLabel(), info.getValue());

                    mWriter.println(entry);
                }
            }
            mWriter.println("END");
        }
    }

    // Writes out the RESOURCES table
    private void emitResourceTables(ResourceGenerator resourceGenerator, Set<Compiler2.ApplicationScope> projectScopes) {
        // Without a resource generator, neither RESOURCES here nor SETTINGS later is written.
        if (resourceGenerator != null) {
            mWriter.println("RESOURCES");
            mWriter.print(resourceGenerator.writeResources(projectScopes));
            mWriter.println("END");
        }
    }

    // Writes out the EXCEPTIONS table
    private void emitExceptionsTable(Collection<CodeGeneratorContext.ExceptionContext> exceptionInfo) {
        if (exceptionInfo != null) {
            mWriter.println("EXCEPTIONS");
            for (var ctx : exceptionInfo) {
                ExceptionInfo info = ctx.getExceptionInfo();
                String labels = String.format("    @%s @%s @%s", info.getTryLabel(), info.getTryEndLabel(), info.getCatchLabel());
                mWriter.println(labels);
                // A catch block with its own exception info adds a second row after the first.
                info = ctx.getCatchExceptionInfo();
                if (info != null) {
                    labels = String.format("    @%s @%s @%s", info.getTryLabel(), info.getTryEndLabel(), info.getCatchLabel());
                    mWriter.println(labels);
                }
            }
            mWriter.println("END");
        }
    }

    // Writes out the app settings
    private void emitSettingsTable(ResourceGenerator resourceGenerator) {
        if (resourceGenerator != null) {
            MonkeyHash propertiesHash = resourceGenerator.getPropertiesHash();
            // A missing or empty properties hash writes no SETTINGS table.
            if ((propertiesHash != null) && (!propertiesHash.getHashMap().isEmpty())) {
                byte[] settingsBin = null;
                try {
                    settingsBin = Serializer.serialize(propertiesHash);
                }
                catch (Exception ex) {
                    String message = String.format("Could not write SETTINGS table to PRG: %s", ex.getMessage());
                    mContext.addError(message);
                    return;
                }

                if ((settingsBin != null) && (settingsBin.length > 0)) {

                    // Write out the serialized properties as an array of bytes
                    mWriter.println("SETTINGS");

                    // Emit 8 bytes per line
                    mWriter.print(String.format("  BYTES 0x%02X", settingsBin[0]));
                    // Byte 0 is printed with the BYTES prefix and each line holds 8 bytes. The
                    // 7-space indent lines up with "  BYTES". For 10 bytes that gives 8 bytes on
                    // the first line, 2 on the second, then ";".
                    for (int i = 1; i < settingsBin.length; i++) {
                        if ((i % 8) == 0) {
                            mWriter.println();
                            mWriter.print("       ");
                        }
                        mWriter.print(String.format(" 0x%02X", settingsBin[i]));
                    }
                    mWriter.println(";");
                    mWriter.println("END");
                }
            }
        }
    }
}
