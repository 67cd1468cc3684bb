/*
 * Walks an assembler parse tree and passes only the instructions and label definitions inside the
 * extended code section to an ExtendedCodeBlock, in source order. visitExtendedCode raises a flag
 * while its children are visited, and the opcode and label visitors do nothing while the flag is
 * off. Each opcode's instruction type is chosen by its size: size one takes no operand, size two
 * takes a number, size three with a label reference becomes a local branch, and anything else
 * keeps its operand text. Unknown opcodes or missing operands raise a CompilerException.
 */
package com.garmin.monkeybrains.codepaging;

import com.garmin.connectiq.common.antlr.assembler.AsmBaseVisitor;
import com.garmin.connectiq.common.antlr.assembler.AsmParser;
import com.garmin.monkeybrains.codepaging.instructions.ByteValueInstruction;
import com.garmin.monkeybrains.codepaging.instructions.Instruction;
import com.garmin.monkeybrains.codepaging.instructions.Label;
import com.garmin.monkeybrains.codepaging.instructions.LocalBranchInstruction;
import com.garmin.monkeybrains.codepaging.instructions.NoValueInstruction;
import com.garmin.monkeybrains.codepaging.instructions.ValuePushInstruction;
import com.garmin.monkeybrains.compiler2.CompilerException;

import org.antlr.v4.runtime.tree.TerminalNode;

public class ExtendedCodeVisitor extends AsmBaseVisitor<Void> {

  private final ExtendedCodeBlock mCodeBlock;
  /**
   * Cleared again after the section is visited, so code outside it is never added.
   */
  private boolean mInExtendedCode = false;

  public ExtendedCodeVisitor(ExtendedCodeBlock codeBlock) {
    mCodeBlock = codeBlock;
  }

  @Override
  public Void visitExtendedCode(AsmParser.ExtendedCodeContext ctx) {
    mInExtendedCode = true;

    // Visit all children of the extended code section.
    visitChildren(ctx);

    mInExtendedCode = false;

    return null;
  }

  @Override
  public Void visitOpcode(AsmParser.OpcodeContext ctx) {
    if (!mInExtendedCode) {
      return null;
    }

    Instruction instruction = null;
    // The opcode name is the node's first child; a null lookup means the name is not a known
    // opcode.
    Instruction.Opcode opcode = Instruction.Opcode.findByName(ctx.getChild(0).getText());
    if (opcode == null) {
      throw new CompilerException("Cannot parse unsupported statement '" + ctx.getText() + "'.");
    }

    int size = opcode.getSize();

    // If the opcode only has a size of one (i.e., there is not value arguments), add a NoValueInstruction
    if (size == 1) {
      instruction = new NoValueInstruction(opcode);
    } else if (size == 2) {
      // Create ByteValueInstruction with a number arg
      if (ctx.numbervalue() == null || ctx.numbervalue().isEmpty()) {
        throw new CompilerException("Cannot parse unsupported statement '" + ctx.getText() + "'.");
      }

      instruction = new ByteValueInstruction(opcode, ctx.numbervalue().get(0).getText());
    } else if (size == 3 && ctx.labelref() != null) {
      // Create LocalBranchInstruction
      TerminalNode labelId = ctx.labelref().Idref();
      if (labelId == null) {
        throw new CompilerException("Cannot parse unsupported statement '" + ctx.getText() + "'.");
      }

      // The reference's first character is dropped so the name matches the label's own definition.
      Label label = new Label(labelId.getText().substring(1));
      instruction = new LocalBranchInstruction(opcode, label);
    } else {
      // Add ValuePushInstruction
      String text = ctx.getChild(1).getText();
      // A two-part operand is rejoined with one space.
      if (ctx.getChildCount() == 3) {
        text += " " + ctx.getChild(2).getText();
      }

      instruction = new ValuePushInstruction(opcode, text);
    }

    mCodeBlock.addCode(instruction);
    return null;
  }

  @Override
  public Void visitLabeldef(AsmParser.LabeldefContext ctx) {
    if (mInExtendedCode) {
      String labelText = ctx.getText();
      // Drops the trailing colon, so "loop:" becomes the label "loop".
      labelText = labelText.substring(0, labelText.length() - 1);
      mCodeBlock.addCode(new Label(labelText));
    }

    return null;
  }
}
