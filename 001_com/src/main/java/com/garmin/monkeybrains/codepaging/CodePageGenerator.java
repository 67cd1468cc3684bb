package com.garmin.monkeybrains.codepaging;

import com.garmin.connectiq.common.antlr.assembler.AsmLexer;
import com.garmin.connectiq.common.antlr.assembler.AsmParser;
import com.garmin.monkeybrains.codepaging.instructions.Instruction;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.codegen.CodeGeneratorContext;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Our goal of this class is to take as input assembly code and generate a new .masm file whose code
 * has been partitioned into pages.
 */
public class CodePageGenerator {
  /**
   * Page i starts at label <page_break i> and ends at <page_break_end i>. Labels are numbered from
   * 0 in page order, so the names stay unique within one output.
   */
  public static final String FORMAT_PAGE_BREAK = "<page_break%d>";
  public static final String FORMAT_PAGE_BREAK_END = "<page_break_end%d>";

  private final CompilerContext mCompilerContext;
  private final Map<Label, CodeGeneratorContext.ExceptionContext> mExceptionInfo;

  private AsmParser mParser;
  private CommonTokenStream mTokenStream;

  /**
   * Only syntax errors reach the compiler context. Ambiguity and full-context reports from the LL
   * pass are deliberately ignored.
   */
  class ErrorListener implements ANTLRErrorListener {
    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                            int charPositionInLine, String message, RecognitionException ex) {
      mCompilerContext.addError(message);
    }

    @Override
    public void reportAmbiguity(
        Parser parser, DFA dfa, int startIndex, int stopIndex, boolean exact,
        BitSet ambigAlts, ATNConfigSet configs) {
    }

    @Override
    public void reportAttemptingFullContext(
        Parser parser, DFA dfa, int startIndex, int stopIndex,
        BitSet conflictingAlts, ATNConfigSet configs) {
    }

    @Override
    public void reportContextSensitivity(
        Parser parser, DFA dfa, int startIndex, int stopIndex, int prediction, ATNConfigSet configs) {
    }
  }

  public CodePageGenerator(
      CompilerContext context,
      Map<Label, CodeGeneratorContext.ExceptionContext> exceptionInfo) {
    mCompilerContext = context;
    mExceptionInfo = exceptionInfo;
  }

  /**
   * Returns true only when the label names a finally branch in the exception map. The error is
   * then reported at that location. On false the caller throws a generic exception.
   */
  public boolean addJsrError(com.garmin.monkeybrains.codepaging.instructions.Label label) {
    Label irLabel = new Label(label.toString());
    if (mExceptionInfo.containsKey(irLabel)) {
      CodeGeneratorContext.ExceptionContext ctx = mExceptionInfo.get(irLabel);

      final String message = "Could not partition code. Try-catch-finally branch exceeds code page size.";
      mCompilerContext.addError(ctx.getFinallyFileInfo(), message);
      return true;
    }

    return false;
  }

  /**
   * Given existing assembly code, generate a new version partitioned into pages.
   *
   * @param input The input assembly code.
   * @param pageSize The expected code page size.
   * @return The new assembly code.
   * @throws IOException Occurs if we cannot read the assembly input.
   */
  public String generatePages(String input, int pageSize) throws IOException {
    // Partition the code.
    ExtendedCodeBlock codeBlock = parseInput(input, pageSize);
    // Null means a JSR needed a long jump and an error is already reported, so the input passes
    // through unpaged.
    List<ExtendedCodePage> pageBlocks = codeBlock.partition();
    if (pageBlocks == null) {
      return input;
    }

    // Find the extended code section to replace.
    Pattern p = Pattern.compile("^EXTENDEDCODE$", Pattern.MULTILINE);
    Matcher m = p.matcher(input);
    if (!m.find()) {
      return input;
    }

    int start = m.start();
    // END is searched only after EXTENDEDCODE, so an earlier END line is never taken. Offsets in
    // the substring are relative, hence the added start.
    p = Pattern.compile("^END$", Pattern.MULTILINE);
    m = p.matcher(input.substring(start));
    if (!m.find()) {
      throw new CompilerException("Could not find end of extended code section.");
    }
    int end = m.end() + start;

    // Replace the extended code section with paged code.
    StringWriter output = new StringWriter();
    PrintWriter writer = new PrintWriter(output);

    writer.println("EXTENDEDCODE");

    int i = 0;
    // Every page except the last ends with an LGOTO to the next page's start label. That LGOTO is
    // counted in the logged page size.
    String pageBreak = String.format(FORMAT_PAGE_BREAK, i);

    // Loop over the partitioned blocks.
    for (ExtendedCodePage block : pageBlocks) {
      String pageBreakEnd = String.format(FORMAT_PAGE_BREAK_END, i);
      writer.println(String.format("%s:", pageBreak));   // Define the page start label.
      writer.append(block.toString());                   // Add the new code.
      i++;
      pageBreak = String.format(FORMAT_PAGE_BREAK, i);   // Define the next label.

      // Add a long jump to the beginning of the next code page.
      int size = block.getSize();
      if (i != pageBlocks.size()) {
        writer.println(String.format(
            "    %s", Instruction.Opcode.LGOTO.getName() + " @" + pageBreak));
        // This cannot overflow the page. The block was partitioned with the LGOTO size already
        // reserved in parseInput.
        size += Instruction.Opcode.LGOTO.getSize();
      }

      // Define a label for the end of the page.
      writer.println(String.format("%s:", pageBreakEnd));
      mCompilerContext.logCodePage(size);

      // Pad the code page with NOPs.
      for (int j = size; j < pageSize; j++) {
        writer.println(Instruction.Opcode.NOP.getName());
      }
    }

    // The matched span ended right after END, so the line break that follows comes from
    // inputAfterExtended.
    writer.print("END"); // No newline at the end.
    writer.flush();

    String extendedCode = output.toString();

    // Replace extended code section with transformed code.
    String inputBeforeExtended = input.substring(0, start);
    String inputAfterExtended = input.substring(end);
    return inputBeforeExtended + extendedCode + inputAfterExtended;
  }

  /**
   * Parses the program text and builds a list of code elements.
   *
   * @param input The assembly input.
   * @param pageSize The expected code page size.
   * @return The block containing all instructions and labels.
   * @throws IOException Occurs if we cannot read the assembly input.
   */
  private ExtendedCodeBlock parseInput(String input, int pageSize) throws IOException {
    InputStream stream = new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8));
    // Kept as bytes because resetParser may run twice and each run needs a fresh stream.
    byte[] bytes = IOUtils.toByteArray(stream);

    resetParser(bytes);
    // Fast first attempt: SLL prediction, and the bail strategy throws ParseCancellationException
    // on the first error without reporting it.
    mParser.getInterpreter().setPredictionMode(PredictionMode.SLL);
    mParser.setErrorHandler(new BailErrorStrategy());
    mParser.removeErrorListeners();

    AsmParser.ProgramContext programContext = null;
    try {
      programContext = mParser.program();
    } catch(ParseCancellationException ex) {
      // The retry uses a fresh parser with default LL prediction and error recovery. Only this
      // pass reports errors to the compiler context.
      resetParser(bytes);
      mParser.addErrorListener(new ErrorListener());
      programContext = mParser.program();
    }

    // The LGOTO size is reserved so the jump generatePages appends to each page still fits. For
    // example, a page size of 100 leaves 100 minus the LGOTO size for code.
    ExtendedCodeBlock block = new ExtendedCodeBlock(this, pageSize - Instruction.Opcode.LGOTO.getSize());
    ExtendedCodeVisitor visitor = new ExtendedCodeVisitor(block);
    visitor.visitProgram(programContext);

    return block;
  }

  /**
   * Resets the assembly parser with a new input.
   *
   * @param inputStream The assembly input stream.
   * @throws IOException Occurs if we cannot read the assembly input.
   */
  private void resetParser(byte[] inputStream) throws IOException {
    InputStream stream = new ByteArrayInputStream(inputStream);

    AsmLexer lexer = new AsmLexer(CharStreams.fromStream(stream));
    mTokenStream = new CommonTokenStream(lexer);
    mParser = new AsmParser(mTokenStream);
    // The default console listeners are removed so parse errors are not printed.
    lexer.getErrorListeners().clear();
    mParser.getErrorListeners().clear();
  }
}
