package com.garmin.monkeybrains.asm;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Link table item
 *
 */
public class LinkTableEntry implements AssemblerEntry
{
    /** The module's symbol */ 
    private final String mModuleSymbol;
    
    /** The class's symbol */
    private final String mClassSymbol;
    
    /** The module's id */ 
    public int mModuleId;
    
    /** The class's id */
    public int mClassId;

    
    /**
     *  DATA LAYOUT
     *  
     *   31  20 19 18 17 16 15 14 13 12 11 10 09 08 07 ... 06 05 04 03 02 01 00  
     *  +------------------------------------------------------------------------+
     *  | Module Id                                                              |
     *  +------------------------------------------------------------------------+
     *  | Class Id                                                               |
     *  +------------------------------------------------------------------------+
     *
     */
    
    /**
     * Constructor
     * 
     * @param aModuleId Module Identifier
     * @param aClassId Class Identifier
     */
    public LinkTableEntry(String aModuleId, String aClassId)
    {
        // The ids stay 0 until resolve(). They are public, so anything that sets them later
        // changes what write() emits.
        mModuleSymbol = aModuleId;
        mClassSymbol = aClassId;
    }
    
    /**
     * @see AssemblerEntry#size()
     */
    public int size() 
    { 
        // Two 32-bit words, matching the two writeInt calls in write().
        return 8; 
    }
    
    /**
     * @see AssemblerEntry#write(DataOutput)
     */
    public void write(DataOutput aDis) throws IOException
    {      
        aDis.writeInt(mModuleId);
        aDis.writeInt(mClassId);
    }
    
    /**
     * @see AssemblerEntry#resolve(Assembler, SymbolTable, SymbolTable, int)
     */
    public void resolve(final Assembler aAssembler, final SymbolTable aSymbolMap, final SymbolTable aLabelMap, final int aOffset) throws AssemblerException
    {
        // Both ids come from the symbol map, unlike the label-map lookups in LineNumberTableEntry.
        mModuleId = aSymbolMap.getEntry(mModuleSymbol);
        mClassId = aSymbolMap.getEntry(mClassSymbol);
    }
}
