package com.garmin.connectiq.common.prgreader.code;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.monkeyc.AssemblerOpcode;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

/**
 * Represents an opcode instruction from the 'CODE' PRG file section.
 */
public class Opcode {
    
    /**
     * The opcode format.
     */
    private static final String OPCODE_FORMAT = " %s";
    /**
     * The offset of the opcode in the 'CODE' section.
     */
    private final int mOffset;
    
    /**
     * The opcode.
     */
    private final AssemblerOpcode mOpcode;
    
    /**
     * List of int arguments for this opcode.
     */
    private final List<Integer> mArguments;
    
    /**
     * The long argument if applicable.
     */
    private final long mLongArgument;
    
    /**
     * The label argument for instructions that use labels.
     */
    private final String mLabelArgument;
    
    /**
     * The resolved symbol names.
     */
    private String[] mSymbols;
    
    /**
     * Constructor.
     * 
     * @param offset The offset in the 'CODE' PRG file section.
     * @param opcode The opcode.
     * @param labelArg The label argument for instructions that use labels.
     * @param longArg The long argument if applicable.
     * @param args The list of arguments.
     */
    public Opcode(final int offset, final AssemblerOpcode opcode, final String labelArg,
                  final long longArg, final List<Integer> args) {
        // args is stored as given, not copied. mSymbols gets one slot per argument, so symbol
        // indexes must be below the argument count.
        mOffset = offset;
        mOpcode = opcode;
        mLabelArgument = labelArg;
        mLongArgument = longArg;
        mArguments = args;
        mSymbols = new String[args.size()];
    }

    /**
     * Resolves the symbol name for this opcode using the given program context.
     */
    public void resolve(final PrgContext context) throws PrgReaderException {
        // Only opcodes whose arguments are symbol ids are resolved. The indexes are positions in
        // mArguments; for example, GETLOCALV's symbol is the int after its one-byte argument.
        final DebugXml debugXml = context.getDebugXml();

        List<Integer> symbolIndicies = null;
        switch (mOpcode) {
            case GETSV:
            case GETSELFV:
            case SPUSH:
                symbolIndicies = Arrays.asList(0);
                break;
            case GETLOCALV:
                symbolIndicies = Arrays.asList(1);
                break;
            case GETMV:
                symbolIndicies = Arrays.asList(0, 1);
                break;
            default:
                break;
        }

        if (symbolIndicies != null) {
            for (final Integer index : symbolIndicies) {
                String symbol = null;
                // Without debug XML every such opcode fails, because the symbol stays null.
                if (debugXml != null) {
                    symbol = debugXml.getSymbol(mArguments.get(index));
                }

                if (symbol == null) {
                    // getSymbol still returns the placeholder here, since the slot is filled only
                    // after this check.
                    throw new PrgReaderException("Could not resolve '" +
                            mOpcode.toString().toLowerCase() +
                            "' opcode argument: '" + getSymbol(index) + "'.");
                }

                mSymbols[index] = symbol;
            }
        }
    }
    
    /**
     * Writes the opcode instruction to the given {@link PrintWriter}.
     */
    public void write(final PrintWriter pw) {
        // Every branch ends the line, so each opcode takes exactly one output line.
        pw.print(String.format(OPCODE_FORMAT, mOpcode.getOpcodeId()));
        switch (mOpcode) {
            case IPUSH1:
            case IPUSH2:
            case IPUSH3:
            case IPUSH:
            case INVOKE:
            case LGETV:
            case LPUTV:
            case INCSP:
            case ARGC:
            case BPUSH:
            case CPUSH:
            case DUP:
                pw.println(String.format(OPCODE_FORMAT, Integer.toString(mArguments.get(0))));
                break;
            case FPUSH:
                // The int argument holds raw IEEE 754 bits and is reinterpreted, not converted.
                final float floatArg = Float.intBitsToFloat(mArguments.get(0));
                pw.println(String.format(OPCODE_FORMAT, Float.toString(floatArg)));
                break;
            case LPUSH:
                pw.println(String.format(OPCODE_FORMAT, Long.toString(mLongArgument)));
                break;
            case DPUSH:
                // DPUSH's long argument is likewise reinterpreted as raw double bits.
                final double doubleArg = Double.longBitsToDouble(mLongArgument);
                pw.println(String.format(OPCODE_FORMAT, Double.toString(doubleArg)));
                break;
            case NEWS:
            case GOTO:
            case LGOTO:
            case BT:
            case BF:
            case JSR:
            case APUSH:
            case BAPUSH:
            case HPUSH:
                // Label opcodes print their label, not the raw displacement or index.
                pw.println(String.format(OPCODE_FORMAT, "@" + mLabelArgument));
                break;
            case GETSV:
            case GETSELFV:
            case SPUSH:
                pw.println(String.format(OPCODE_FORMAT, getSymbol(0)));
                break;
            case GETLOCALV:
                pw.print(String.format(OPCODE_FORMAT, Integer.toString(mArguments.get(0))));
                pw.println(String.format(OPCODE_FORMAT, getSymbol(1)));
                break;
            case GETMV:
                pw.print(String.format(OPCODE_FORMAT, getSymbol(0)));
                pw.println(String.format(OPCODE_FORMAT, getSymbol(1)));
                break;
            case ARGCINCSP:
                pw.print(String.format(OPCODE_FORMAT, Integer.toString(mArguments.get(0))));
                pw.println(String.format(OPCODE_FORMAT, Integer.toString(mArguments.get(1))));
                break;
            default:
                pw.println();
                break;
        }
    }
    
    /**
     * Gets the opcode offset.
     */
    public int getOffset() { return mOffset; }
    
    /**
     * Gets the opcode.
     */
    public AssemblerOpcode getOpcode() { return mOpcode; }

    /**
     * Gets the arguments (if any) for this opcode.
     */
    public List<Integer> getArguments() { return mArguments; }
    
    /**
     * Gets the long integer argument for this opcode (if any).
     */
    public long getLongArgument() { return mLongArgument; }

    /**
     * Gets the label string for this label opcode (if applicable, null otherwise).
     */
    public String getLabelArgument() { return mLabelArgument; }

    /**
     * Gets the resolved symbol name, or a placeholder if it was not resolved.
     */
    public String getSymbol(final int index) {
        // The index must be within the argument list, or the array access throws.
        final String symbol = mSymbols[index];
        if (symbol != null) { return symbol; }
        return "sym_<" + Integer.toString(mArguments.get(index)) + ">";
    }

    /**
     * Gets size of the opcode in bytes.
     */
    public int getSize() {
        // The count includes the one opcode byte. It must match what Code.getOpcode and
        // ExtendedCode.parse read, since offsets, mSize and page sizes are all summed from it. For
        // example, GETLOCALV is 1 + 1 + 4 = 6.
        int size = 1;
        switch (mOpcode) {
            case GETSV:
            case GETSELFV:
            case CPUSH:
            case IPUSH:
            case FPUSH:
            case SPUSH:
            case LGOTO:
            case NEWS:
            case HPUSH:
            case BAPUSH:
            case APUSH:
                size += 4;
                break;
            case INVOKE:
            case LGETV:
            case LPUTV:
            case INCSP:
            case BPUSH:
            case DUP:
            case ARGC:
                size += 1;
                break;
            case IPUSH3:
                // IPUSH3 has three argument bytes: this 1 plus the 2 from the shared case below.
                size += 1;
                // Fall through
            case IPUSH2:
            case GOTO:
            case BT:
            case BF:
            case JSR:
            case ARGCINCSP:
                size += 2;
                break;
            case GETLOCALV:
                size += 5;
                break;
            case LPUSH:
            case DPUSH:
            case GETMV:
                size += 8;
                break;
            case IPUSH1:
                size += 1;
                break;
            default:
                break;
        }
        
        return size;
    }
}
