/*
 * A branch whose target is a Label. Its text is the mnemonic, then " @" and the label name, for
 * example "bt @loop".
 */
package com.garmin.monkeybrains.codepaging.instructions;

public class LocalBranchInstruction extends Instruction {

  /**
   * Three bytes, the same size GOTO, BT, BF and JSR declare.
   */
  public static final int SIZE = 3;

  private final Label mLabel;

  public LocalBranchInstruction(Opcode opcode, Label label) {
    super(opcode);
    mLabel = label;
  }

  public Label getLabel() {
    return mLabel;
  }

  public boolean isJsr() {
    return getOpcode() == Opcode.JSR;
  }

  public String toString() {
    return super.toString() + " @" + mLabel.toString();
  }

  @Override
  public boolean equals(Object object) {
    if (object instanceof LocalBranchInstruction) {
      // Matches when opcode and label name render alike, even if the two instructions hold
      // distinct Label objects.
      return toString().equals(object.toString());
    }
    return false;
  }
}
