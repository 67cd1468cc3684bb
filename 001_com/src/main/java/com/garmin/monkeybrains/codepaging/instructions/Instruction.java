/*
 * The base for encoded instructions. Each Opcode pairs a mnemonic with a fixed encoded size in
 * bytes. An instruction's size and default text come straight from its opcode, and subclasses add
 * their operand to the text.
 */
package com.garmin.monkeybrains.codepaging.instructions;

public abstract class Instruction implements CodeElement {

  public enum Opcode {
    NOP("nop", 1), POPV("popv", 1), ADD("addv", 1), SUB("subv", 1), MUL("mulv", 1), DIV("divv",
        1), AND("andv", 1), OR("orv", 1), MOD("modv", 1), XOR("xorv", 1), GETV("getv", 1), PUTV(
        "putv", 1), AGETV("agetv", 1), APUTV("aputv", 1), NEWA("newa", 1), NEWC("newc", 1), RETURN(
        "return", 1), RET("ret", 1), EQ("eq", 1), LT("lt", 1), LTE("lte", 1), GT("gt", 1), GTE(
        "gte", 1), NE("ne", 1), ISNULL("isnull", 1), ISA("isa", 1), CANHAZPLZ("canhazplz", 1), FRPUSH(
        "frpush", 1), NPUSH("npush", 1), INV("invv", 1), NEWD("newd", 1), GETM("getm", 1), THROW(
        "throw", 1), NEWBA("newba", 1), IPUSHZ("ipushz", 1), FPUSHZ("fpushz", 1), LPUSHZ(
        "lpushz", 1), DPUSHZ("dpushz", 1), BTPUSH("btpush", 1), BFPUSH("bfpush", 1), GETSELF(
        "getself", 1), INVOKEMZ("invokemz", 1), APUTVDUP("aputvdup", 1), ISNOTNULL("isnotnull", 1), SHR(
        "shrv", 1), SHL("shlv", 1),

    /**
     * Two-byte opcodes: the opcode byte plus one operand byte.
     */
    DUP("dup", 2), BPUSH("bpush", 2), INCSP("incsp", 2), ARGC("argc", 2), INVOKE("invokem", 2), LPUTV(
        "lputv", 2), LGETV("lgetv", 2), IPUSH1("ipush1", 2),

    /**
     * Three-byte branch opcodes. Their size matches LocalBranchInstruction.SIZE.
     */
    GOTO("goto", 3), BT("bt", 3), BF("bf", 3), JSR("jsr", 3),

    LPUSH("lpush", 9), DPUSH("dpush", 9), GETMV("getmv", 9),

    GETLOCALV("getlocalv", 6),

    /**
     * Five-byte opcodes. IPUSH here matches ValuePushInstruction.SIZE_4BYTES.
     */
    IPUSH("ipush", 5), FPUSH("fpush", 5), SPUSH("spush", 5), CPUSH("cpush", 5), NEWS("news", 5), LGOTO(
        "lgoto", 5), BAPUSH("bapush", 5), APUSH("apush", 5), HPUSH("hpush", 5), GETSELFV(
        "getselfv", 5), GETSV("getsv", 5),

    IPUSH3("ipush3", 4),

    IPUSH2("ipush2", 3), ARGCINCSP("argcincsp", 3);

    private final String mName;

    // Encoded size in bytes, opcode plus operands
    private final int mSize;

    private Opcode(String name, int size) {
      mName = name;
      mSize = size;
    }

    public String getName() {
      return mName;
    }

    public int getSize() {
      return mSize;
    }

    /**
     * Does a linear scan over every constant and matches the mnemonic, not the constant name. For
     * example, "addv" finds ADD while "add" returns null, as does any unknown text.
     */
    public static Opcode findByName(String name) {
      for (Opcode op : Opcode.values()) {
        if (op.getName().equals(name)) {
          return op;
        }
      }
      return null;
    }
  }

  private final Opcode mOpcode;

  public Instruction(Opcode opcode) {
    mOpcode = opcode;
  }

  public Opcode getOpcode() {
    return mOpcode;
  }

  @Override
  public int getSize() {
    // The size depends only on the opcode, so the operand's value never changes it.
    return mOpcode.getSize();
  }

  @Override
  public String toString() {
    // This is the bare mnemonic; subclasses append their operand.
    return mOpcode.getName();
  }
}
