/*
 * An instruction that carries one operand kept as text. Its text form is the mnemonic, a space and
 * the operand, and equality compares that text.
 */
package com.garmin.monkeybrains.codepaging.instructions;

public class ByteValueInstruction extends Instruction {

  public static final int SIZE = 2;

  private final String mArg;

  public ByteValueInstruction(Opcode opcode, String arg) {
    super(opcode);
    mArg = arg;
  }

  public String getArg() {
    return mArg;
  }

  public String toString() {
    return super.toString() + " " + mArg;
  }

  @Override
  public boolean equals(Object object) {
    if (object instanceof ByteValueInstruction) {
      // Equal only to another ByteValueInstruction that renders the same text, for example "bpush
      // 7". A different subclass with the same text does not match.
      return toString().equals(object.toString());
    }
    return false;
  }
}
