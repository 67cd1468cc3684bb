package com.garmin.monkeybrains.codepaging;

import com.garmin.monkeybrains.codepaging.instructions.CodeElement;
import com.garmin.monkeybrains.codepaging.instructions.Instruction;
import com.garmin.monkeybrains.codepaging.instructions.Label;
import com.garmin.monkeybrains.codepaging.instructions.LocalBranchInstruction;
import com.garmin.monkeybrains.compiler2.CompilerException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A single page of assembly code partitioned from the extended code block.
 */
public class ExtendedCodePage {
  private final int mSize;
  private final List<CodeElement> mCode;

  public ExtendedCodePage(int size, List<CodeElement> code) {
    // Copied because callers pass subList views of mCode. createCandidateLabels later changes
    // mCode structurally, which would invalidate those views.
    mCode = new ArrayList<>(code);
    mSize = size;
  }

  /**
   * Iterates through the list of assembly code instructions and determines if the code has any
   * invalid branches. If the branch instruction has a label as its destination that does not exist
   * in the code, it is invalid.
   */
  public void validate() throws CompilerException {
    for (CodeElement code : mCode) {
      if (code instanceof LocalBranchInstruction) {
        LocalBranchInstruction branch = (LocalBranchInstruction) code;
        Label branchLabel = branch.getLabel();
        // A page is valid only if every local branch targets a label in the same page. Label
        // lookup uses equals.
        if (mCode.indexOf(branchLabel) == -1) {
          throw new CompilerException("Found a branch that jumps outside of the code page.");
        }
      }
    }
  }

  public int getSize() {
    return mSize;
  }

  @Override
  public String toString() {
    StringWriter output = new StringWriter();
    PrintWriter writer = new PrintWriter(output);

    for (CodeElement element : mCode) {
      // Labels are written flush-left with a colon and instructions indented four spaces. Other
      // element kinds are not written.
      if (element instanceof Label) {
        writer.println(String.format("%s:", element.toString()));
      } else if (element instanceof Instruction) {
        writer.println(String.format("    %s", element.toString()));
      }
    }

    writer.flush();
    return output.toString();
  }
}
