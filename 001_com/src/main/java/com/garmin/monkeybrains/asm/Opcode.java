/*
 * Models one assembled instruction, an opcode byte plus its operands, built either from parsed
 * values or from a label name. The assembler is expected to lay out code with size(), then call
 * resolve() with the symbol and label tables and the instruction's code offset, and only then call
 * write(). write() uses the argument list, long argument and offset that resolve() stored.
 * resolve() turns each Value into int arguments or one long argument, and rejects opcodes above
 * NEWBA when V2 opcodes are off. write() emits the opcode byte and then an operand encoding whose
 * length matches size() for each case listed there.
 */
package com.garmin.monkeybrains.asm;

import com.garmin.monkeybrains.asm.values.DoubleValue;
import com.garmin.monkeybrains.asm.values.FloatValue;
import com.garmin.monkeybrains.asm.values.IntValue;
import com.garmin.monkeybrains.asm.values.LongValue;
import com.garmin.monkeybrains.asm.values.SymbolValue;
import com.garmin.monkeybrains.asm.values.Value;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents opcode + arguments
 * 
 */
public class Opcode implements AssemblerEntry
{
    /**
     * The values of the opcodes
     */
    public static final int NOP = 0;
    /**
     * Each constant's value is the single byte write() emits first for that instruction, and
     * OpcodeProcessor maps mnemonics to these values.
     */
    public static final int INCSP = 1;
    public static final int POPV = 2;

    public static final int ADD = 3;
    public static final int SUB = 4;
    public static final int MUL = 5;
    public static final int DIV = 6;
    public static final int AND = 7;
    public static final int OR = 8;
    public static final int MOD = 9;
    public static final int SHL = 10;
    public static final int SHR = 11;
    public static final int XOR = 12;

    public static final int GETV = 13;
    public static final int PUTV = 14;
    public static final int INVOKE = 15;

    public static final int AGETV = 16;
    public static final int APUTV = 17;
    public static final int LGETV = 18;
    public static final int LPUTV = 19;

    public static final int NEWA = 20;
    public static final int NEWC = 21;
    public static final int RETURN = 22;
    public static final int RET = 23;
    public static final int NEWS = 24;
    public static final int GOTO = 25;

    public static final int EQ = 26;
    public static final int LT = 27;
    public static final int LTE = 28;
    public static final int GT = 29;
    public static final int GTE = 30;
    public static final int NE = 31;

    public static final int ISNULL = 32;
    public static final int ISA = 33;
    public static final int CANHAZPLZ = 34;
    public static final int JSR = 35;
    public static final int TS = 36;
    public static final int IPUSH = 37;
    public static final int FPUSH = 38;
    public static final int SPUSH = 39;
    public static final int BT = 40;
    public static final int BF = 41;
    public static final int FRPUSH = 42;
    public static final int BPUSH = 43;
    public static final int NPUSH = 44;

    public static final int INV = 45;
    public static final int DUP = 46;
    public static final int NEWD = 47;
    public static final int GETM = 48;
    public static final int LPUSH = 49;
    public static final int DPUSH = 50;
    public static final int THROW = 51;
    public static final int CPUSH = 52;
    public static final int ARGC = 53;
    public static final int NEWBA = 54;
    /**
     * Every constant from here on is greater than NEWBA, so resolve() refuses it unless the
     * instruction was built with V2 opcode support.
     */
    public static final int IPUSHZ = 55;
    public static final int IPUSH1 = 56;
    public static final int IPUSH2 = 57;
    public static final int IPUSH3 = 58;
    public static final int FPUSHZ = 59;
    public static final int LPUSHZ = 60;
    public static final int DPUSHZ = 61;
    public static final int BTPUSH = 62;
    public static final int BFPUSH = 63;
    public static final int APUSH = 64;
    public static final int BAPUSH = 65;
    public static final int HPUSH = 66;
    public static final int GETSELFV = 67;
    public static final int GETSELF = 68;
    public static final int GETMV = 69;
    public static final int GETLOCALV = 70;
    public static final int GETSV = 71;
    public static final int INVOKEMZ = 72;
    public static final int APUTVDUP = 73;
    public static final int ARGCINCSP = 74;
    public static final int ISNOTNULL = 75;
    public static final int LGOTO = 76;
    
    /** The opcode */
    private final int mOpcode;
    
    /** An 8 byte argument */
    private long mLongArgument;
    
    /** The argument that follows the opcode */
    private List<Integer> mArguments;
    
    /** The code offset after resolving */
    private int mCodeOffset;
    
    /** The list of values for the Opcode */
    private final List<Value> mValues;
    
    /** The label that corresponds to the jump offset */
    private final String mLabel;
    
    /** True if we support V2 opcodes */
    private final boolean mSupportsV2Opcodes;
    
    /**
     * Constructor
     * 
     * @param aOpcode The opcode
     * @param aValues Opcode arguments
     * @param aLabel The label that the opcode jumps to
     */
    public Opcode(int aOpcode, List<Value> aValues, String aLabel, boolean supportsV2Opcodes)
    {
        // Callers pass either a value list or a label; resolve() and toString() check mValues
        // first and look at the label only when the list is null.
        mOpcode = aOpcode;
        mValues = aValues;
        mLabel = aLabel;
        // Starts empty and is filled by resolve(), so write() must not run before resolve() for
        // any opcode that has operands.
        mArguments = new ArrayList<Integer>();
        mCodeOffset = 0;
        mSupportsV2Opcodes = supportsV2Opcodes;
    }
    
    /**
     * @see AssemblerEntry#size()
     */
    public int size() 
    { 
        // The count includes the opcode byte itself, so each case is one more than the operand
        // bytes that write() emits for that opcode.
        switch (mOpcode)
        {
            // Two Byte values
            case INCSP:
            case INVOKE:
            case LGETV:
            case LPUTV:
            case BPUSH:
            case DUP:
            case ARGC:
            case IPUSH1:
                // One operand byte.
                return 2;
                
            // Two byte and jumps
            case GOTO:
            case JSR:
            case BT:
            case BF:
            case IPUSH2:
            case ARGCINCSP:
                // Two operand bytes: a 16-bit jump offset, a 16-bit IPUSH2 value, or the two bytes
                // of ARGCINCSP.
                return 3;

            // Three bytes
            case IPUSH3:
                // Three operand bytes: the low three bytes of the IPUSH3 value.
                return 4;
                
            // 4 Byte values
            case NEWS:
            case IPUSH:
            case FPUSH:
            case SPUSH:
            case CPUSH:
            case APUSH:
            case BAPUSH:
            case HPUSH:
            case GETSELFV:
            case GETSV:
            case LGOTO:
                // One 4-byte operand, which is a symbol index, an int, float bits or a label
                // value.
                return 5;
                
            // 9 Byte values
            case LPUSH:
            case DPUSH:
            case GETMV:
                // Eight operand bytes: the long of LPUSH or DPUSH, or the two 4-byte symbol
                // indexes of GETMV.
                return 9;
                
            // 6 Byte values
            case GETLOCALV:
                // A 1-byte local index followed by a 4-byte symbol index.
                return 6;
               
                
            // Opcodes not listed, including the V2 ones INVOKEMZ, APUTVDUP and ISNOTNULL, take no
            // operands.
            default:
                return 1;
        }
    }
    
    /**
     * @see AssemblerEntry#resolve(Assembler, SymbolTable, SymbolTable, int)
     */
    public void resolve(final Assembler aAssembler, final SymbolTable aSymbolMap, final SymbolTable aLabelMap, final int aOffset) throws AssemblerException
    {
        // Kept for write(), where jump offsets are measured from this position.
        mCodeOffset = aOffset;
        
        // The check uses the opcode number, so every constant above NEWBA (IPUSHZ and later) fails
        // here on a pre-V2 target.
        if (!mSupportsV2Opcodes && mOpcode > NEWBA)
        {
            final String errorMessage = String.format("Cannot resolve opcode '%s' without V2 opcodes support.", OpcodeProcessor.getNameForOpcode(this));
            throw new AssemblerException(errorMessage);
        }
        
        // Values are turned into arguments in list order, and write() reads them by position, so
        // GETLOCALV must hold its int before its symbol.
        if (mValues != null)
        {
            for (Value value: mValues)
            {
                if (value instanceof IntValue)
                {
                    mArguments.add(Integer.valueOf(((IntValue)value).getValue()));
                }
                else if (value instanceof FloatValue)
                {
                    // The int that FloatValue's getValue returns is stored, and write() emits it
                    // as 4 bytes.
                    mArguments.add(Integer.valueOf(((FloatValue)value).getValue()));
                }
                else if (value instanceof LongValue)
                {
                    // Long and double operands go into the single long field rather than the list,
                    // so a second such value would overwrite the first.
                    mLongArgument = ((LongValue)value).getLongValue();
                }
                else if (value instanceof DoubleValue)
                {
                    mLongArgument = ((DoubleValue)value).getLongValue();
                }
                else if (value instanceof SymbolValue)
                {
                    // The symbol's text is the key into the symbol table, and its index becomes
                    // the argument.
                    String symbol = value.toString();
                    if (aSymbolMap.hasEntry(symbol))
                    {
                        final int symbolIndex = aSymbolMap.getEntry(symbol);
                        mArguments.add(Integer.valueOf(symbolIndex));
                    }
                    else
                    {
                        // An unknown symbol is reported through the assembler and does not throw,
                        // so no argument is added for it.
                        aAssembler.error("Cannot resolve symbol " + symbol);
                    }
                }
            }
        }
        else if (mLabel != null)
        {
            // Label operands become the label table's value; jumps turn it into a relative offset
            // in write(), while LGOTO, NEWS, APUSH, BAPUSH and HPUSH write it unchanged.
            if (aLabelMap.hasEntry(mLabel))
            {
                final int labelIndex = aLabelMap.getEntry(mLabel);
                mArguments.add(Integer.valueOf(labelIndex));
            }
            else
            {
                // As with symbols, a missing label is reported to the assembler and resolution
                // goes on.
                aAssembler.error("Cannot resolve label " + mLabel);
            }
        }
    }

    /**
     * @see AssemblerEntry#write(DataOutput)
     */
    public void write(DataOutput aDos) throws IOException, AssemblerException
    {
        // Write the opcode
        aDos.writeByte(mOpcode);

        // Write arguments 
        switch (mOpcode)
        {
            case IPUSH3:
            {
                // ByteBuffer is big-endian by default, so bytes 1 to 3 are the low 24 bits; for
                // 0x00123456 the bytes written are 12 34 56.
                final ByteBuffer buffer = ByteBuffer.allocate(4);
                buffer.putInt(mArguments.get(0));
                final byte[] bytes = buffer.array();
                aDos.writeByte(bytes[1]);
                aDos.writeByte(bytes[2]);
                aDos.writeByte(bytes[3]);
                break;
            }
               
            // Write 1 byte
            case INCSP:
            case INVOKE:
            case LGETV:
            case LPUTV:
            case BPUSH:
            case DUP:
            case ARGC:
            case IPUSH1:
            {
                // writeByte keeps only the low 8 bits, so for 300 it writes 44.
                aDos.writeByte(mArguments.get(0).intValue());
                break;
            }
                
            // Write 4 Bytes
            case NEWS:
            case IPUSH:
            case FPUSH:
            case APUSH:
            case BAPUSH:
            case HPUSH:
            case SPUSH:
            case CPUSH:
            case GETSELFV:
            case GETSV:
            case LGOTO:
            {
                // Four bytes, big-endian, as DataOutput writes an int.
                aDos.writeInt(mArguments.get(0).intValue());
                break;
            }
            
            // Write 2 Bytes
            case IPUSH2:
            {
                // writeShort keeps the low 16 bits of the parsed int.
                aDos.writeShort(mArguments.get(0).intValue());
                break;
            }
            
            // Write 2 Bytes
            case ARGCINCSP:
            {
                // The argc value first and the incsp value second, each cut to one byte.
                aDos.writeByte(mArguments.get(0).intValue());
                aDos.writeByte(mArguments.get(1).intValue());
                break;
            }
            
            case GETLOCALV:
            {
                // The local slot as one byte, then the resolved symbol index as 4 bytes, which is
                // 6 bytes with the opcode.
                aDos.writeByte(mArguments.get(0));
                aDos.writeInt(mArguments.get(1));
                break;
            }
            
            case LPUSH:
            case DPUSH:
            {
                // The eight bytes come from resolve()'s long argument, not from the list.
                aDos.writeLong(mLongArgument);
                break;
            }

            case GETMV:
            {
                // Two symbol indexes, in the order the processor added them.
                aDos.writeInt(mArguments.get(0));
                aDos.writeInt(mArguments.get(1));
                break;
            }
            
            // Jumps: 2 byte offset relative to the end of the instruction
            case GOTO:
            case JSR:
            case BT:
            case BF:
            {
                // The offset is counted from the end of the 3-byte jump instruction; with target
                // 100 at offset 40 it is 100 - 40 - 3 = 57, and a backward jump to 10 gives -33.
                final int jumpTarget = mArguments.get(0);
                // The range check uses the target with its top four bits cleared.
                final int jumpMask = jumpTarget & 0x0FFFFFFF;
                final int offset = jumpMask - mCodeOffset - 3;
                // Offsets outside the signed 16-bit range cannot be encoded, so assembly stops
                // with an exception rather than writing a wrapped value.
                if ((offset > Short.MAX_VALUE) || (offset < Short.MIN_VALUE))
                {
                    throw new AssemblerException("Invalid jump offset.");
                }
                // The written value is computed from the target as resolved and is cut to 16 bits
                // by writeShort.
                aDos.writeShort(jumpTarget - mCodeOffset - 3);
                break;
            }
            
            // Opcodes without operands write only the opcode byte.
            default:
                break;
        }
    }
    
    public List<Value> getValues()
    {
        return mValues;
    }
    
    public int getOpcodeValue()
    {
        return mOpcode;
    }
    
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        // The mnemonic comes from OpcodeProcessor's table, or is empty when the number has no
        // entry there.
        result.append(OpcodeProcessor.getNameForOpcode(this));

        result.append(' ');
        if (mValues != null)
        {
            for (Value val:mValues)
            {
                result.append(val.toString());
                result.append(' ');
            }
        }
        else if (mLabel != null)
        {
            // Labels are shown with an "@" prefix, the form the processor strips when it parses a
            // label reference.
            result.append("@" + mLabel);
        }
        // trim drops the trailing space after the last value, or the lone space when there are no
        // operands.
        return result.toString().trim();
    }
}
