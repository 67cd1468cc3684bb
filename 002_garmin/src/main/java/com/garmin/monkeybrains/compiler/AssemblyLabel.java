/*
 * A label as an assembler entry that takes up no space: it writes no bytes, has nothing to resolve
 * and shows as its name plus a colon in text listings.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.monkeybrains.asm.Assembler;
import com.garmin.monkeybrains.asm.AssemblerEntry;
import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

import java.io.DataOutput;
import java.io.IOException;

public class AssemblyLabel
    implements AssemblerEntry
{
    private final String mLabel;

    public AssemblyLabel(
        final String aLabel )
    {
        mLabel = aLabel;
    }

    @Override
    public String toString()
    {
        // For a label named loop this returns "loop:".
        return (mLabel + ":");
    }

    @Override
    public int size()
    {
        // Reports zero bytes, matching write, which emits nothing.
        return 0;
    }

    @Override
    public void write(
        final DataOutput aDis )
        throws IOException
    {
    }

    @Override
    public void resolve( final Assembler aAssembler , 
                         final SymbolTable aSymbolMap,
                         final SymbolTable aLabelMap,
                         final int aOffset )
        throws AssemblerException
    {
    }
}
