/*
 * Lists assembler instructions as enum constants, each pairing a text mnemonic with the ordered
 * kinds of operand it takes, from none to two. A static table built when the class loads maps each
 * constant's ordinal back to the constant, so getOpcodeFromOrdinal turns an integer code into an
 * instruction. Because that integer is the constant's declaration position, the order of the
 * constants is itself part of the mapping.
 */
package com.garmin.connectiq.common.monkeyc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Constant names and mnemonics differ in places; for example, ADD has the mnemonic "addv" and INV
 * has "invv". Ordinals run from 0 for NOP to 76 for LGOTO, so inserting or moving a constant
 * renumbers every constant after it.
 */
public enum AssemblerOpcode {
    NOP("nop"),
    INCSP("incsp", ArgumentType.ARGUMENT_NUMBER),
    POPV("popv"),
    ADD("addv"),
    SUB("subv"),
    MUL("mulv"),
    DIV("divv"),
    AND("andv"),
    OR("orv"),
    MOD("modv"),
    SHL("shlv"),
    SHR("shrv"),
    XOR("xorv"),
    GETV("getv"),
    PUTV("putv"),
    INVOKE("invokem", ArgumentType.ARGUMENT_NUMBER),
    AGETV("agetv"),
    APUTV("aputv"),
    LGETV("lgetv", ArgumentType.ARGUMENT_NUMBER),
    LPUTV("lputv", ArgumentType.ARGUMENT_NUMBER),
    NEWA("newa"),
    NEWC("newc"),
    RETURN("return"),
    RET("ret"),
    NEWS("news", ArgumentType.ARGUMENT_LABEL),
    GOTO("goto", ArgumentType.ARGUMENT_LABEL),
    EQ("eq"),
    LT("lt"),
    LTE("lte"),
    GT("gt"),
    GTE("gte"),
    NE("ne"),
    ISNULL("isnull"),
    ISA("isa"),
    CANHAZPLZ("canhazplz"),
    JSR("jsr", ArgumentType.ARGUMENT_LABEL),
    TS("ts"),
    IPUSH("ipush", ArgumentType.ARGUMENT_NUMBER),
    FPUSH("fpush", ArgumentType.ARGUMENT_NUMBER),
    SPUSH("spush", ArgumentType.ARGUMENT_SYMBOL),
    BT("bt", ArgumentType.ARGUMENT_LABEL),
    BF("bf", ArgumentType.ARGUMENT_LABEL),
    FRPUSH("frpush"),
    BPUSH("bpush", ArgumentType.ARGUMENT_NUMBER),
    NPUSH("npush"),
    INV("invv"),
    DUP("dup", ArgumentType.ARGUMENT_NUMBER),
    NEWD("newd"),
    GETM("getm"),
    LPUSH("lpush", ArgumentType.ARGUMENT_NUMBER),
    DPUSH("dpush", ArgumentType.ARGUMENT_NUMBER),
    THROW("throw"),
    CPUSH("cpush", ArgumentType.ARGUMENT_NUMBER),
    ARGC("argc", ArgumentType.ARGUMENT_NUMBER),
    NEWBA("newba"),
    IPUSHZ("ipushz"),
    IPUSH1("ipush1", ArgumentType.ARGUMENT_NUMBER),
    IPUSH2("ipush2", ArgumentType.ARGUMENT_NUMBER),
    IPUSH3("ipush3", ArgumentType.ARGUMENT_NUMBER),
    FPUSHZ("fpushz"),
    LPUSHZ("lpushz"),
    DPUSHZ("dpushz"),
    BTPUSH("btpush"),
    BFPUSH("bfpush"),
    APUSH("apush", ArgumentType.ARGUMENT_LABEL),
    BAPUSH("bapush", ArgumentType.ARGUMENT_LABEL),
    HPUSH("hpush", ArgumentType.ARGUMENT_LABEL),
    GETSELFV("getselfv", ArgumentType.ARGUMENT_SYMBOL),
    GETSELF("getself"),
    /**
     * Constants with two operands keep them in the order written: symbol then symbol here, and
     * number then symbol for GETLOCALV.
     */
    GETMV("getmv", ArgumentType.ARGUMENT_SYMBOL, ArgumentType.ARGUMENT_SYMBOL),
    GETLOCALV("getlocalv", ArgumentType.ARGUMENT_NUMBER, ArgumentType.ARGUMENT_SYMBOL),
    GETSV("getsv", ArgumentType.ARGUMENT_SYMBOL),
    INVOKEMZ("invokemz"),
    APUTVDUP("aputvdup"),
    ARGCINCSP("argcincsp", ArgumentType.ARGUMENT_NUMBER, ArgumentType.ARGUMENT_NUMBER),
    ISNOTNULL("isnotnull"),
    LGOTO("lgoto", ArgumentType.ARGUMENT_LABEL);

    /**
     * Gives the kind of each operand position, and getArguments lists one entry per operand.
     */
    public enum ArgumentType {
        ARGUMENT_NUMBER,
        ARGUMENT_LABEL,
        ARGUMENT_SYMBOL,
    }

    private final String mOpcodeId;

    /**
     * The constructors fill this list in declaration order, and it stays empty for opcodes
     * declared with only a mnemonic.
     */
    private final List<ArgumentType> mArguments;

    /**
     * Keyed by ordinal, so the map holds one entry per constant; the static block fills it after
     * all constants exist.
     */
    private static Map<Integer, AssemblerOpcode> ordinalMap = new HashMap<>();

    static {
        for (AssemblerOpcode o : AssemblerOpcode.values()) {
            ordinalMap.put(o.ordinal(), o);
        }
    }

    /**
     * Returns null for any ordinal outside 0 to 76; for example, 1 gives INCSP, 37 gives IPUSH and
     * 77 gives null.
     */
    public static AssemblerOpcode getOpcodeFromOrdinal(int ordinal) {
        return ordinalMap.get(ordinal);
    }

    /**
     * Calls the one-argument constructor first, which creates the empty list that the two adds
     * then extend.
     */
    private AssemblerOpcode(String opcodeId, ArgumentType arg1, ArgumentType arg2) {
        this(opcodeId);
        mArguments.add(arg1);
        mArguments.add(arg2);
    }

    private AssemblerOpcode(String opcodeId, ArgumentType arg) {
        this(opcodeId);
        mArguments.add(arg);
    }

    private AssemblerOpcode(String opcodeId) {
        mOpcodeId = opcodeId;
        mArguments = new ArrayList<>();
    }

    public String getOpcodeId() {
        return mOpcodeId;
    }

    /**
     * Returns the constant's own list rather than a copy, so any change made through it is seen by
     * every later caller.
     */
    public List<ArgumentType> getArguments() {
        return mArguments;
    }

}
