package com.garmin.monkeybrains.asm;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Permission item
 *
 */
public class PermissionEntry implements AssemblerEntry
{
    /** The permission's label */ 
    private final String mPermissionLabel;
    
    /** The resolved symbol id of the permission */
    private int mModuleSymbol;
    
    /**
     *  DATA LAYOUT
     *  
     *   31  20 19 18 17 16 15 14 13 12 11 10 09 08 07 ... 06 05 04 03 02 01 00  
     *  +------------------------------------------------------------------------+
     *  | Module Symbol                                                          |
     *  +------------------------------------------------------------------------+
     *
     */
    
    /**
     * Constructor
     * 
     * @param permissionLabel Permission label
     */
    public PermissionEntry(String permissionLabel)
    {
        // The symbol id stays 0 until resolve() sets it.
        mPermissionLabel = permissionLabel;
    }
    
    /**
     * @see AssemblerEntry#size()
     */
    public int size() 
    { 
        // One 32-bit word, matching the single writeInt in write().
        return 4; 
    }
    
    /**
     * @see AssemblerEntry#write(DataOutput)
     */
    public void write(DataOutput aDis) throws IOException
    {      
        aDis.writeInt(mModuleSymbol);
    }
    
    /**
     * @see AssemblerEntry#resolve(Assembler, SymbolTable, SymbolTable, int)
     */
    public void resolve(final Assembler aAssembler, final SymbolTable aSymbolMap, final SymbolTable aLabelMap, final int aOffset) throws AssemblerException
    {
        // The permission label is looked up in the symbol map, not the label map. Its resolved id
        // is what write() emits.
        mModuleSymbol = aSymbolMap.getEntry(mPermissionLabel);
    }
}
