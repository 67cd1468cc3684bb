package com.garmin.monkeybrains.asm;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Line number table item
 *
 */
public class LineNumberTableEntry implements AssemblerEntry, Comparable<AssemblerEntry>
{
    /** Label of the pc */
    private final String mPcLabel;
    /** Pc of the line */
    private int mPc;
    /** Filename label */
    private final String mFilenameLabel;
    /** Filename */
    private int mFile;
    /** Symbol */
    private final String mSymbolId;
    /** Symbol id */
    private int mSymbol;
    /** Line number */
    private final int mLineNum;

    /*  DATA LAYOUT
     *  
     *   31  20 19 18 17 16 15 14 13 12 11 10 09 08 07 ... 06 05 04 03 02 01 00  
     *  +------------------------------------------------------------------------+
     *  | PC                                                                     |
     *  +------------------------------------------------------------------------+
     *  | FileId                                                                  |
     *  +------------------------------------------------------------------------+
     *  | SymbolId                                                                   |
     *  +------------------------------------------------------------------------+
     *  | Line Number                                                                   |
     *  +------------------------------------------------------------------------+
     *  
     */
    
    /**
     * Constructor
     * 
     * @param aPcLabel Label identifying PC
     * @param aFilenameLabel Filename label
     * @param aSymbol The symbol's id
     * @param aLineNo Line number
     */
    public LineNumberTableEntry(String aPcLabel, String aFilenameLabel, String aSymbol, int aLineNo)
    {
        // The pc, file and symbol ids stay 0 until resolve() fills them.
        mPcLabel = aPcLabel;
        mFilenameLabel = aFilenameLabel;
        mSymbolId = aSymbol;
        mLineNum = aLineNo;
    }
    
    /**
     * @see AssemblerEntry#size()
     */
    public int size() { return 4 * 4; }
    
    /**
     * @see AssemblerEntry#write(DataOutput)
     */
    public void write(DataOutput aDis) throws IOException
    {      
        // The four words are written in layout order. size() must stay 16 to match.
        aDis.writeInt(mPc);
        aDis.writeInt(mFile);
        aDis.writeInt(mSymbol);
        aDis.writeInt(mLineNum);
    }
    
    /**
     * @see AssemblerEntry#resolve(Assembler, SymbolTable, SymbolTable, int)
     */
    public void resolve(final Assembler aAssembler, final SymbolTable aSymbolMap, final SymbolTable aLabelMap, final int aOffset) throws AssemblerException
    {
        // All three names, including the filename and the symbol, are looked up in the label map,
        // not the symbol map.
        mPc = aLabelMap.getEntry(mPcLabel);
        mFile = aLabelMap.getEntry(mFilenameLabel);
        mSymbol = aLabelMap.getEntry(mSymbolId);
    }

    public int compareTo(AssemblerEntry o) 
    {
        // This assumes only LineNumberTableEntry objects are compared. Any other AssemblerEntry
        // throws ClassCastException. Order is by resolved pc, so sort after resolve().
        final LineNumberTableEntry entry = (LineNumberTableEntry)o;
        // Integer.compareTo avoids the overflow a plain subtraction of two pcs could give.
        final Integer a = Integer.valueOf(mPc);
        final Integer b = Integer.valueOf(entry.mPc);
        return a.compareTo(b);
    }
}
