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
import java.util.List;
import java.util.Map;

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
 * The AssemblerInputGenerator class is used to generate the assembler input for the Monkey Brains assembler (the
 * Monkey Brains "PRG" section).
 */
public class AssemblerInputGenerator
{
  /**
   * Turns every syntax error into a CompilerException, which aborts the parse. Ambiguity and
   * context diagnostics are ignored.
   */
  private static class ErrorListener implements ANTLRErrorListener
  {
    @Override
    public void syntaxError(Recognizer<?,?> recognizer,
                            Object offendingSymbol,
                            int lineNumber,
                            int charPosition,
                            String message,
                            RecognitionException ex)
    {
      String error = String.format(
          "Could not parse Monkey C assembler input at line %d, charPosition %d: %s.",
          lineNumber,
          charPosition,
          message
      );
      throw new CompilerException(error);
    }

    @Override
    public void reportAmbiguity(Parser recognizer,
                                DFA dfa,
                                int startIndex,
                                int stopIndex,
                                boolean exact,
                                BitSet ambigAlts,
                                ATNConfigSet configs)
    {
      // do nothing
    }

    @Override
    public void reportAttemptingFullContext(Parser recognizer,
                                            DFA dfa,
                                            int startIndex,
                                            int stopIndex,
                                            BitSet conflictingAlts,
                                            ATNConfigSet configs)
    {
      // do nothing
    }

    @Override
    public void reportContextSensitivity(Parser recognizer,
                                         DFA dfa,
                                         int startIndex,
                                         int stopIndex,
                                         int prediction,
                                         ATNConfigSet configs)
    {
      // do nothing
    }
  }

  /**
   * Parses Monkey Brains assembly code and emits the size of each function.
   * @param codeGen  The assembly code to check.
   * @param context  The compiler context.
   * @throws CompilerException
   */
  public static void logFunctionSizes(String codeGen, CompilerContext context)
  {
    // The context may already hold errors. Only errors added during this call count as failure.
    int numExistingErrors = context.getErrors().size();

    try
    {
      InputStream stream = new ByteArrayInputStream(codeGen.getBytes(StandardCharsets.UTF_8));
      byte[] inputBytes = IOUtils.toByteArray(stream);
      AsmParser parser = resetParser(inputBytes);

      // Try to do SLL parsing, falling back to LL parsing in case of issues
      parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
      // BailErrorStrategy throws ParseCancellationException at the first problem instead of
      // recovering, which triggers the LL retry below. With no listeners attached, the SLL attempt
      // reports nothing.
      parser.setErrorHandler(new BailErrorStrategy());
      parser.removeErrorListeners();
      AsmParser.ProgramContext programContext = null;
      try
      {
        programContext = parser.program();
      }
      catch(ParseCancellationException ex)
      {
        // retry the parse with full LL
        parser = resetParser(inputBytes);
        // A fresh parser is needed because the failed one has consumed tokens. This pass keeps the
        // default LL mode and reports genuine syntax errors through ErrorListener.
        parser.addErrorListener(new ErrorListener());
        programContext = parser.program();
      }

      // The visitor reports its findings and problems into the context.
      FunctionSizeVisitor visitor = new FunctionSizeVisitor(context);
      visitor.visitProgram(programContext);
    }
    catch(IOException ex)
    {
      throw new CompilerException("Could not log function sizes of generated code.");
    }

    // If there were any errors that weren't there before, bail.
    List<?> errors = context.getErrors();
    // Errors that existed before the call are tolerated. Any error added by parsing or the visitor
    // causes a throw.
    if (!errors.isEmpty() && errors.size() != numExistingErrors)
    {
      throw new CompilerException("Could not log function sizes of generated code.");
    }
  }

  /**
   * Creates a new assembly lexer and parser over the given input.
   * @param inputStream  The input source.
   * @return A new parser with a lexer attached ready to parse Monkey Brains assembly code.
   * @throws IOException
   */
  private static AsmParser resetParser(byte[] inputStream) throws IOException
  {
    // Each call builds a new lexer, token stream and parser over the same bytes, so a retry
    // restarts from the first character.
    InputStream stream = new ByteArrayInputStream(inputStream);
    AsmLexer lexer = new AsmLexer(CharStreams.fromStream(stream));
    CommonTokenStream tokenStream = new CommonTokenStream(lexer);
    AsmParser parser = new AsmParser(tokenStream);

    // The default console listeners are removed. Callers attach their own listener where errors
    // must surface.
    lexer.getErrorListeners().clear();
    parser.getErrorListeners().clear();

    return parser;
  }

  private final CompilerContext                                   mContext;
  private final DebugInfo                                         mDebugInfo;
  private final List<Permission>                                  mPermissions;
  private final List<Compiler2.ExternalReference>                 mExternalReferences;
  private final StringWriter                                      mOutput;
  private final PrintWriter                                       mWriter;

  /**
   * All output builds up in one StringWriter that is never reset. A second generateAssemblerInput
   * call on the same instance appends after the first call's text.
   */
  public AssemblerInputGenerator(CompilerContext context,
                                 DebugInfo debugInfo,
                                 List<Permission> permissions,
                                 List<Compiler2.ExternalReference> references)
  {
    this.mContext = context;
    this.mDebugInfo = debugInfo;
    this.mPermissions = permissions;
    this.mExternalReferences = references;
    this.mOutput = new StringWriter();
    this.mWriter = new PrintWriter(mOutput);
  }

  /**
   * Generate the assembler input from the project builder output, including LINKTABLE, PERMISSIONS,
   * CODE, EXCEPTIONS, RESOURCES, and LINENUM sections.
   *
   * @param projectBuilder  The ProjectBuilder used to create the generated code
   * @param resourceGenerator  The ResourceGenerator used to write out the resources for this project (if any)
   * @param pageSize  Desired code page size in bytes; or 0 for no PAGE sections
   * @return Assembler input suitable for the Monkey Brains linker.
   */
  public String generateAssemblerInput(ProjectBuilder projectBuilder,
                                       ResourceGenerator resourceGenerator,
                                       int pageSize)
  {
    if (projectBuilder == null)
    {
      return null;
    }

    return generateAssemblerInput(projectBuilder.getGeneratedCode(), projectBuilder.getExceptionInfo(),
        resourceGenerator, pageSize, false);
  }

  /**
   * Generate the assembler input from the specified code generation string.
   *
   * @param generatedCode  The code generation string
   * @param exceptionInfo  Exception info, as gathered by the ProjectBuilder
   * @param resourceGenerator  The ResourceGenerator used to write out the resources for this project (if any)
   * @return Assembler input suitable for the Monkey Brains linker.
   */
  public String generateAssemblerInput(String generatedCode,
                                       Map<Label, CodeGeneratorContext.ExceptionContext> exceptionInfo,
                                       ResourceGenerator resourceGenerator)
  {
    return generateAssemblerInput(generatedCode, exceptionInfo, resourceGenerator, 0, false);
  }

  public String generateAssemblerInput(String generatedCode,
                                       Map<Label, CodeGeneratorContext.ExceptionContext> exceptionInfo,
                                       ResourceGenerator resourceGenerator,
                                       boolean writeApiLineNumTable)
  {
    return generateAssemblerInput(generatedCode, exceptionInfo, resourceGenerator, 0, writeApiLineNumTable);
  }

  public String generateAssemblerInput(String generatedCode,
                                       Map<Label, CodeGeneratorContext.ExceptionContext> exceptionInfo,
                                       ResourceGenerator resourceGenerator,
                                       int pageSize,
                                       boolean writeApiLineNumTable)
  {
    // Null code returns null before anything is written. exceptionInfo must not be null, because
    // values() is called on it directly.
    if (generatedCode == null)
    {
      return null;
    }

    // Sections are emitted in a fixed order: permissions, code, link table, line numbers,
    // resources, exceptions, settings. Page generation later works on this whole text.
    emitPermissionsTable();
    emitGeneratedCode(generatedCode);
    emitLinkTable();
    emitLineNumberTable(writeApiLineNumTable);
    emitResourceTables(resourceGenerator);
    emitExceptionsTable(exceptionInfo.values());
    emitSettingsTable(resourceGenerator);

    mWriter.flush();
    String assemblerInput = mOutput.toString();
    // The text is logged before the error check, so it is still available when settings
    // serialization failed.
    mContext.logCodeGen(assemblerInput);

    // If an error occurred during settings table generation, bail.
    if (!mContext.getErrors().isEmpty())
    {
      return null;
    }

    // If the log is active, log the function sizes.
    if (mContext.getLogger() != null)
    {
      // This runs only when a logger exists. It may throw CompilerException as well as add errors.
      AssemblerInputGenerator.logFunctionSizes(assemblerInput, mContext);
    }

    // If an error occurred during function size logging, bail.
    if (!mContext.getErrors().isEmpty())
    {
      return null;
    }

    // Generate and emit code page sections (PAGE ... END for each code page)
    if (pageSize != 0)
    {
      try
      {
        CodePageGenerator pageGen = new CodePageGenerator(mContext, exceptionInfo);
        // Paging replaces the whole assembler text. An IOException leaves the unpaged text and
        // records an error, which makes the method return null.
        assemblerInput = pageGen.generatePages(assemblerInput, pageSize);
      }
      catch (IOException ex)
      {
        String message =
            String.format(
                "Error occurred while assembling Monkey C project: %s",
                ex.getMessage()
            );
        mContext.addError(message);
      }

      mContext.logCodePageGen(assemblerInput);

      // If an error occurred during page generation, bail.
      if (!mContext.getErrors().isEmpty())
      {
        return null;
      }
    }

    return assemblerInput;
  }

  /**
   * Emit the PERMISSIONS section from the permissions list
   */
  private void emitPermissionsTable()
  {
    // Write permissions
    mWriter.println("PERMISSIONS");
    for (Permission permission : mPermissions)
    {
      mWriter.println(String.format("    %s", permission.getSymbol()));
    }
    mWriter.println("END");
  }

  /**
   * Emit the generated code for the module.
   * @param generatedCode  The code to emit.
   */
  private void emitGeneratedCode(String generatedCode)
  {
    if (generatedCode != null)
    {
      mWriter.print(generatedCode);
    }
  }

  /**
   * Emit the LINKTABLE section based on the external classes referenced by the module
   */
  private void emitLinkTable()
  {
    // LINKTABLE is omitted when there are no references. PERMISSIONS, by contrast, is written even
    // when empty.
    if (mExternalReferences.size() > 0)
    {
      mWriter.println("LINKTABLE");

      for (Compiler2.ExternalReference ref : mExternalReferences)
      {
        mWriter.println(String.format("    : %s %s", ref.getModuleId(), ref.getClassId()));
      }

      mWriter.println("END");
    }
  }

  /**
   * Generate the line number entries into the LINENUM section
   * @param writeApiLineNumTable  If true, the line number table will be written for a release build
   */
  private void emitLineNumberTable(boolean writeApiLineNumTable)
  {
    boolean isReleaseBuild = mContext.releaseBuild();
    // Debug builds write every function. Release builds write nothing unless the build type is not
    // PRG and the flag is set; then only visible functions are written.
    boolean writeReleaseApiLineNumTable =
      isReleaseBuild && mContext.getBuildType() != Compiler2.BuildType.PRG && writeApiLineNumTable;
    if (isReleaseBuild && !writeReleaseApiLineNumTable)
    {
      return;
    }

    mWriter.println("LINENUM");
    for(FunctionLineTable lineTable : mDebugInfo.getFunctionLineTables())
    {
      if (writeReleaseApiLineNumTable)
      {
        String symbol = lineTable.getSymbol();
        // "<init>" is always written. Other functions need both a visible symbol and a visible
        // namespace id.
        if (symbol.equals("<init>") ||
            (
              mDebugInfo.getVisibleSymbols().contains(symbol) &&
              mDebugInfo.getVisibleNamespaceIds().contains(lineTable.getId())
            )
        )
        {
          writeLineNumberFunctionEntries(lineTable);
        }
      }
      else
      {
        writeLineNumberFunctionEntries(lineTable);
      }
    }

    mWriter.println("END");
  }

  /**
   * Write the function entries for the LINENUM table.
   * @param lineTable  The line table to write.
   */
  private void writeLineNumberFunctionEntries(FunctionLineTable lineTable)
  {
    for(Map.Entry<String, Integer> info : lineTable.getLineEntries().entrySet())
    {
      // Example: key L1, file label F, symbol label S, value 12 gives "    @L1 @F @S 12".
      String entry = String.format(
          "    @%s @%s @%s %d",
          info.getKey(),
          lineTable.getFileLabel(),
          lineTable.getSymbolLabel(),
          info.getValue()
      );
      mWriter.println(entry);
    }
  }

  /**
   * Generate the RESOURCES table using the ResourceGenerator
   *
   * @param resourceGenerator Resource generator containing all of the project's resources
   */
  private void emitResourceTables(ResourceGenerator resourceGenerator)
  {
    if (resourceGenerator == null)
    {
      return;
    }

    // Write the raw resources
    mWriter.println("RESOURCES");
    // The resource text is printed as is. It must end with its own line break, or END joins its
    // last line.
    mWriter.print(resourceGenerator.writeResources());
    mWriter.println("END");
  }

  /**
   * Emit the EXCEPTIONS section with the try, try-end and catch labels of each try/catch block.
   * @param exceptionInfo  Exception info, as gathered by the ProjectBuilder
   */
  private void emitExceptionsTable(Collection<CodeGeneratorContext.ExceptionContext> exceptionInfo)
  {
    // A null collection omits the section. An empty one writes EXCEPTIONS followed directly by
    // END.
    if (exceptionInfo != null)
    {
      mWriter.println("EXCEPTIONS");
      for (CodeGeneratorContext.ExceptionContext ctx : exceptionInfo)
      {
        ExceptionInfo info;

        // Write try/catch block
        info = ctx.getExceptionInfo();
        String labels = String.format(
            "    @%s @%s @%s",
            info.getTryLabel(),
            info.getTryEndLabel(),
            info.getCatchLabel()
        );
        mWriter.println(labels);

        // Write try/catch block for complex catch statement
        info = ctx.getCatchExceptionInfo();
        // A complex catch adds a second label triple, written right after its block's own triple.
        if (info != null)
        {
          labels = String.format(
              "    @%s @%s @%s",
              info.getTryLabel(),
              info.getTryEndLabel(),
              info.getCatchLabel()
          );
          mWriter.println(labels);
        }
      }
      mWriter.println("END");
    }
  }

  /**
   * Writes the serialized properties hash as hex bytes. Nothing is written with no generator, an
   * empty hash, or an empty serialization.
   */
  private void emitSettingsTable(ResourceGenerator resourceGenerator)
  {
    if (resourceGenerator == null)
    {
      return;
    }

    MonkeyHash propertiesHash = resourceGenerator.getPropertiesHash();

    if (propertiesHash == null || propertiesHash.getHashMap().isEmpty())
    {
      return;
    }

    byte[] settingsBin = null;
    try
    {
      settingsBin = Serializer.serialize(propertiesHash);
    }
    catch(Exception ex)
    {
      String message =
          String.format(
              "Could not write SETTINGS table to PRG: %s",
              ex.getMessage()
          );
      // The failure is recorded in the context, and generateAssemblerInput then returns null.
      mContext.addError(message);
      return;
    }

    if (settingsBin == null || settingsBin.length == 0)
    {
      return;
    }

    mWriter.println("SETTINGS");
    // The first byte is printed before the loop so each later byte can carry a leading space. %02X
    // prints a negative byte as two hex digits, for example -1 as "FF".
    mWriter.print(String.format("  BYTES 0x%02X", settingsBin[0]));
    for (int i = 1; i < settingsBin.length; ++i)
    {
      // Eight bytes go on each line, and the continuation is indented under the first value.
      // Example: 10 bytes give bytes 0–7 on the first line and bytes 8–9 on the second.
      if ((i % 8) == 0)
      {
        mWriter.println();
        mWriter.print("       ");
      }
      mWriter.print(String.format(" 0x%02X", settingsBin[i]));
    }

    mWriter.println(";");
    mWriter.println("END");
  }
}
