/*
 * A push instruction whose literal operand is kept as text.
 */
package com.garmin.monkeybrains.codepaging.instructions;

public class ValuePushInstruction extends Instruction {

  /**
   * Each constant is the operand width plus one opcode byte. For example, two bytes give 3
   * (IPUSH2), five give 6 (GETLOCALV) and eight give 9 (LPUSH, DPUSH).
   */
  public static final int SIZE_2BYTES = 3;
  public static final int SIZE_3BYTES = 4;
  public static final int SIZE_4BYTES = 5;
  public static final int SIZE_5BYTES = 6;
  public static final int SIZE_8BYTES = 9;

  private final String mArg;

  public ValuePushInstruction(Opcode opcode, String arg) {
    super(opcode);
    mArg = arg;
  }

  public String toString() {
    return super.toString() + " " + mArg;
  }

  @Override
  public boolean equals(Object object) {
    if (object instanceof ValuePushInstruction) {
      // Equal only to another ValuePushInstruction with identical rendered text.
      return toString().equals(object.toString());
    }
    return false;
  }
}
