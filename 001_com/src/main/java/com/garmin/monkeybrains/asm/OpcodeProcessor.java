/*
 * Turns parsed assembler operations into Opcode objects and hands them to the Assembler in the
 * order the parser finishes each operation. When the parse-tree walker leaves an operation, the
 * mnemonic text is looked up in a static name table to get the opcode number. A switch on that
 * number decides how to read operands from the parse context: as ints, floats, longs, doubles,
 * symbols or a label. The resulting Opcode is passed to addOpcodeEntry. The same table also turns
 * an opcode number back into its name for error messages and toString.
 */
package com.garmin.monkeybrains.asm;

import com.garmin.connectiq.common.antlr.assembler.AsmBaseListener;
import com.garmin.connectiq.common.antlr.assembler.AsmParser;
import com.garmin.monkeybrains.asm.values.DoubleValue;
import com.garmin.monkeybrains.asm.values.FloatValue;
import com.garmin.monkeybrains.asm.values.IntValue;
import com.garmin.monkeybrains.asm.values.LongValue;
import com.garmin.monkeybrains.asm.values.SymbolValue;
import com.garmin.monkeybrains.asm.values.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the ANTLR-generated base listener, so only exitOperation is overridden and every other
 * parse event keeps the base class's behaviour.
 */
public class OpcodeProcessor extends AsmBaseListener
{
    /**
     * Receives both the finished opcodes and any error about an unknown mnemonic.
     */
    private final Assembler mAsm;
    /**
     * Passed into every Opcode built here; the processor itself does not reject V2 opcodes, and
     * Opcode.resolve does that later.
     */
    private final boolean mSupportsV2Opcodes;
    
    /**
     * Opcode enty map
     */
    private static final OpcodeMapEntry[] mEntries =
        new OpcodeMapEntry[] { 
            new OpcodeMapEntry(Opcode.NOP,"nop"),
            new OpcodeMapEntry(Opcode.INCSP,"incsp"),
            new OpcodeMapEntry(Opcode.POPV,"popv"),
            new OpcodeMapEntry(Opcode.ADD,"addv"),
            new OpcodeMapEntry(Opcode.SUB,"subv"),
            new OpcodeMapEntry(Opcode.MUL,"mulv"),
            new OpcodeMapEntry(Opcode.DIV,"divv"),
            new OpcodeMapEntry(Opcode.AND,"andv"),
            new OpcodeMapEntry(Opcode.OR,"orv"),
            new OpcodeMapEntry(Opcode.MOD,"modv"),
            new OpcodeMapEntry(Opcode.SHL,"shlv"),
            new OpcodeMapEntry(Opcode.SHR,"shrv"),
            new OpcodeMapEntry(Opcode.XOR,"xorv"),
            new OpcodeMapEntry(Opcode.INV,"invv"),
            new OpcodeMapEntry(Opcode.GETV,"getv"),
            new OpcodeMapEntry(Opcode.PUTV,"putv"),
            new OpcodeMapEntry(Opcode.GETM,"getm"),
            new OpcodeMapEntry(Opcode.INVOKE,"invokem"),
            new OpcodeMapEntry(Opcode.ARGC,"argc"),
            new OpcodeMapEntry(Opcode.AGETV,"agetv"),
            new OpcodeMapEntry(Opcode.APUTV,"aputv"),
            new OpcodeMapEntry(Opcode.LGETV,"lgetv"),
            new OpcodeMapEntry(Opcode.LPUTV,"lputv"),
            new OpcodeMapEntry(Opcode.NEWA,"newa"),
            new OpcodeMapEntry(Opcode.NEWBA,"newba"),
            new OpcodeMapEntry(Opcode.NEWC,"newc"),
            new OpcodeMapEntry(Opcode.NEWD,"newd"),
            new OpcodeMapEntry(Opcode.RETURN,"return"),
            new OpcodeMapEntry(Opcode.RET,"ret"),
            new OpcodeMapEntry(Opcode.NEWS,"news"),
            new OpcodeMapEntry(Opcode.GOTO,"goto"),
            new OpcodeMapEntry(Opcode.EQ,"eq"),
            new OpcodeMapEntry(Opcode.LT,"lt"),
            new OpcodeMapEntry(Opcode.LTE,"lte"),
            new OpcodeMapEntry(Opcode.GT,"gt"),
            new OpcodeMapEntry(Opcode.GTE,"gte"),
            new OpcodeMapEntry(Opcode.NE,"ne"),
            new OpcodeMapEntry(Opcode.ISNULL,"isnull"),
            new OpcodeMapEntry(Opcode.ISA,"isa"),
            new OpcodeMapEntry(Opcode.CANHAZPLZ,"canhazplz"),
            new OpcodeMapEntry(Opcode.JSR,"jsr"),
            new OpcodeMapEntry(Opcode.TS,"ts"),
            new OpcodeMapEntry(Opcode.IPUSH,"ipush"),
            new OpcodeMapEntry(Opcode.CPUSH,"cpush"),
            new OpcodeMapEntry(Opcode.FPUSH,"fpush"),
            new OpcodeMapEntry(Opcode.SPUSH,"spush"),
            new OpcodeMapEntry(Opcode.FRPUSH,"frpush"),
            new OpcodeMapEntry(Opcode.BPUSH,"bpush"),
            new OpcodeMapEntry(Opcode.NPUSH,"npush"),
            new OpcodeMapEntry(Opcode.BT,"bt"),
            new OpcodeMapEntry(Opcode.BF,"bf"),
            new OpcodeMapEntry(Opcode.DUP,"dup"),
            new OpcodeMapEntry(Opcode.LPUSH,"lpush"),
            new OpcodeMapEntry(Opcode.DPUSH,"dpush"),
            new OpcodeMapEntry(Opcode.THROW,"throw"),
            new OpcodeMapEntry(Opcode.IPUSHZ,"ipushz"),
            new OpcodeMapEntry(Opcode.IPUSH1,"ipush1"),
            new OpcodeMapEntry(Opcode.IPUSH2,"ipush2"),
            new OpcodeMapEntry(Opcode.IPUSH3,"ipush3"),
            new OpcodeMapEntry(Opcode.FPUSHZ,"fpushz"),
            new OpcodeMapEntry(Opcode.LPUSHZ,"lpushz"),
            new OpcodeMapEntry(Opcode.DPUSHZ,"dpushz"),
            new OpcodeMapEntry(Opcode.BTPUSH,"btpush"),
            new OpcodeMapEntry(Opcode.BFPUSH,"bfpush"),
            new OpcodeMapEntry(Opcode.BAPUSH,"bapush"),
            new OpcodeMapEntry(Opcode.APUSH,"apush"),
            new OpcodeMapEntry(Opcode.HPUSH,"hpush"),
            new OpcodeMapEntry(Opcode.GETSELFV,"getselfv"),
            new OpcodeMapEntry(Opcode.GETSELF,"getself"),
            new OpcodeMapEntry(Opcode.GETMV, "getmv"),
            new OpcodeMapEntry(Opcode.GETLOCALV, "getlocalv"),
            new OpcodeMapEntry(Opcode.GETSV, "getsv"),
            new OpcodeMapEntry(Opcode.INVOKEMZ, "invokemz"),
            new OpcodeMapEntry(Opcode.APUTVDUP, "aputvdup"),
            new OpcodeMapEntry(Opcode.ARGCINCSP, "argcincsp"),
            new OpcodeMapEntry(Opcode.ISNOTNULL, "isnotnull"),
            new OpcodeMapEntry(Opcode.LGOTO, "lgoto"),
        };

    
    /**
     * Converts the opcode identifier to a name
     * @param opp opcode to convert
     * @return The string name of the opcode
     */
    public static String getNameForOpcode(Opcode opp)
    {
        // A linear scan that returns the first entry with a matching number, so the table's order
        // does not need to follow the numeric order of the constants.
        for (OpcodeMapEntry entry:mEntries)
        {
            if (opp.getOpcodeValue() == entry.mOp)
            {
                return entry.mName;
            }
        }
        // An unknown number yields an empty name rather than null, which keeps string formatting
        // and toString free of "null".
        return "";
    }
    
    /**
     * Constructor
     * 
     * @param aAsm Asm being used
     * @param supportsV2Opcodes True when V2 opcodes are supported
     */
    public OpcodeProcessor(final Assembler aAsm, boolean supportsV2Opcodes)
    {
        // Both are fixed for the life of the listener, so one processor serves one assembly run
        // with one target setting.
        mAsm = aAsm;
        mSupportsV2Opcodes = supportsV2Opcodes;
    }

    /**
     * Running on exit rather than on entry means the operation's child contexts are already built
     * when operands are read.
     */
    @Override
    public void exitOperation(AsmParser.OperationContext ctx)
    {
        // Each operation is turned into one Opcode, or none if its mnemonic is unknown.
        processOpcode(ctx.opcode());
    }
    
    
    /**
     * Process the opcodes
     * @param aContext context containing the opcode
     */
    private void processOpcode(AsmParser.OpcodeContext aContext)
    {
        // A fresh list for each operation, owned afterwards by the Opcode that receives it.
        List<Value> values = new ArrayList<>();
        Opcode opp = null;
        
        // Returns -1 for an unknown mnemonic, which falls to the default case below and produces
        // no opcode.
        int opcode = getOpcodeFromContext(aContext);
        
        switch(opcode)
        {
            // One decimal operand parsed as a full int; narrowing to 1, 2 or 3 bytes happens only
            // when Opcode writes it. Text that is not a valid int makes parseInt throw
            // NumberFormatException out of the listener.
            case Opcode.INCSP:
            case Opcode.BPUSH:
            case Opcode.CPUSH:
            case Opcode.ARGC:
            case Opcode.DUP:
            case Opcode.INVOKE:
            case Opcode.LGETV:
            case Opcode.LPUTV:
            case Opcode.IPUSH1:
            case Opcode.IPUSH2:
            case Opcode.IPUSH3:
            case Opcode.IPUSH:
            {
                // Integer constant value param
                values.add(new IntValue(Integer.parseInt((aContext.numbervalue().get(0)).getText())));
                opp = new Opcode(opcode, values, null, mSupportsV2Opcodes);
                break;
            }
            
            // The operand comes from the float literal rule, not numbervalue.
            case Opcode.FPUSH:
            {
                // The float value
                values.add(new FloatValue(Float.parseFloat(aContext.floatLiteral().getText())));
                opp = new Opcode(opcode, values, null, mSupportsV2Opcodes);
                break;
            }
            
            // A long literal goes into a LongValue, which Opcode keeps in its separate 8-byte
            // field.
            case Opcode.LPUSH:
            {
                // The long value
                values.add(new LongValue(Long.parseLong((aContext.numbervalue().get(0)).getText())));
                opp = new Opcode(opcode, values, null, mSupportsV2Opcodes);
                break;
            }
            
            // Doubles are parsed from the float literal rule, like FPUSH, but are kept at double
            // precision.
            case Opcode.DPUSH:
            {
                // The double value
                values.add(new DoubleValue(Double.parseDouble(aContext.floatLiteral().getText())));
                opp = new Opcode(opcode, values, null, mSupportsV2Opcodes);
                break;
            }
            
            // Symbol based opcodes
            case Opcode.SPUSH:
            {
                // the symbol
                values.add(new SymbolValue(aContext.symbol().get(0).getText()));
                // The symbol is stored by name and becomes a symbol-table index only when the
                // Opcode is resolved.
                opp = new Opcode(opcode, values, null, mSupportsV2Opcodes);
                break;
            }
            
            // Symbol Based Opcodes
            case Opcode.GETSV:
            // These share SPUSH's handling and are kept as a separate case only as their own
            // group; each takes one symbol.
            case Opcode.GETSELFV:
            {
                // the symbol value
                values.add(new SymbolValue(aContext.symbol().get(0).getText()));            
                opp = new Opcode(opcode, values, null, mSupportsV2Opcodes);
                break;
            }
            
            
            // Opcodes that take a special argc
            case Opcode.ARGCINCSP:
            {
                // Two numbers are expected; the first is written as the argc byte and the second
                // as the incsp byte.
                List<AsmParser.NumbervalueContext> numberValues = aContext.numbervalue();
                
                // the first int value
                values.add(new IntValue(Integer.parseInt(numberValues.get(0).getText())));

                // the second int value
                values.add(new IntValue(Integer.parseInt(numberValues.get(1).getText())));
                
                opp = new Opcode(opcode, values, null, mSupportsV2Opcodes);
                break;
            }         
                

            // These take a label reference instead of a value list, so the Opcode is built with a
            // null list and resolves the name through the label table.
            case Opcode.NEWS:
            case Opcode.GOTO:
            case Opcode.JSR:
            case Opcode.BF:
            case Opcode.BT:
            case Opcode.LGOTO:
            case Opcode.BAPUSH:
            case Opcode.APUSH:
            case Opcode.HPUSH:
            {
                // The reference text includes a one-character prefix before the name.
                String label = aContext.labelref().getText();
                // Dropping the first character turns "@loop" into "loop", the form used as the
                // label table key and the one Opcode.toString prints with the prefix put back.
                label = label.substring(1, label.length());
                opp = new Opcode(opcode, null, label, mSupportsV2Opcodes);
                break;
            }
            
            // The int (local slot) must be added before the symbol, because Opcode writes its
            // first argument as a byte and its second as an int.
            case Opcode.GETLOCALV:
            {
                // get the integer value of the local v
                values.add(new IntValue(Integer.parseInt((aContext.numbervalue().get(0)).getText())));
                
                // the symbol
                values.add(new SymbolValue((aContext.symbol().get(0)).getText()));
                
                opp = new Opcode(opcode, values, null, mSupportsV2Opcodes);
                break;
            }
        
            // Two Symbol Values
            case Opcode.GETMV:
            {
                // the BaseClass::Symbol
                values.add(new SymbolValue((aContext.symbol().get(0)).getText()));
                
                // the Symbol
                values.add(new SymbolValue((aContext.symbol().get(1)).getText()));
                
                // Both symbols are resolved to indexes and written as two 4-byte values in this
                // order.
                opp = new Opcode(opcode, values, null, mSupportsV2Opcodes);
                break;
            }
            
            // Opcodes without arguments
            default:
            {
                // Every recognised mnemonic not listed above is treated as having no operands,
                // with null for both value list and label.
                if (opcode != -1)
                {
                    opp = new Opcode(opcode, null, null, mSupportsV2Opcodes);
                }
                break;
            }
        }     
        
        // Unknown mnemonics were already reported, so nothing is added for them and processing of
        // later operations continues.
        if (opp != null)
        {
            mAsm.addOpcodeEntry(opp);
        }
    }
    
    /**
     * Gets the operation code from symbol
     *
     * @param aC       Context containing the opcode
     * @return opcode value, or -1 if no match found
     */
    private int getOpcodeFromContext(AsmParser.OpcodeContext aC)
    {
        // The first token of the opcode rule is taken as the mnemonic and matched case-sensitively
        // against the table names.
        final String code = aC.getStart().getText();
        
        for (OpcodeMapEntry entry:mEntries)
        {
            if (entry.mName.equals(code))
            {
                return entry.mOp;
            }
        }
        // The error goes through the assembler rather than an exception, so one bad mnemonic does
        // not stop the tree walk.
        mAsm.error("Cannot recognize opcode " + code);
        
        // -1 matches none of the opcode constants, so the caller can treat it as "no opcode".
        return -1;
    }
}
