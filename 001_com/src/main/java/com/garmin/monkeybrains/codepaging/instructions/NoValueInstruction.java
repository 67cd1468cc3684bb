package com.garmin.monkeybrains.codepaging.instructions;

/**
 * An instruction of the opcode byte alone, with no operand, such as addv or return.
 */
public class NoValueInstruction extends Instruction {

  public NoValueInstruction(Opcode opcode) {
    super(opcode);
  }
}
