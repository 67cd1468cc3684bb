package com.garmin.monkeybrains.asm;

import com.garmin.monkeybrains.asm.values.Value;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Holds a field definition item
 *
 */
public class Fielddef implements Comparable<Fielddef>
{
    /** Constant fielddef flag */
    public static final int FLAG_CONST = 1;
    /** Hidden fielddef flag */
    public static final int FLAG_HIDDEN = 2;
    /** Static fielddef flag */
    public static final int FLAG_STATIC = 4;
    
    /** Name cross-reference index   */
    private int mSymbolValue;
    /** Symbol name */
    private final String mSymbol;
    /** Value */
    private final Value mValue;
    /** Flags bit field */
    private final int mFlags;
    /** The version of the TVM that our compiler is targeting supports V2 opcodes. */
    private final boolean mSupportsV2Opcodes;

    /*  DATA LAYOUT
     *  
     *   31 ................... 08 07 ...... 04 03 ...... 00
     *  +-------------------------+------------+------------+
     *  | name Idx                | flags      | type       |
     *  +-------------------------+------------+------------+
     *  | value                                             |
     *  +---------------------------------------------------+
     *  
     *  With V2 opcodes the type bits are zero and the type is
     *  written as a separate byte between the two words.
     */
    
    /**
     * Constructor
     * 
     * @param aSymbol            Symbol
     * @param aFlags             Fielddef flags
     * @param aValue             Value
     */
    public Fielddef(String aSymbol, int aFlags, Value aValue, boolean supportsV2Opcodes)
    {
        // mSymbolValue is not set here. It stays 0 until resolve() succeeds, so write() and
        // compareTo() are only meaningful after that.
        mSupportsV2Opcodes = supportsV2Opcodes;
        mSymbol = aSymbol;
        mValue = aValue;
        mFlags = aFlags;
    }
    
    /**
     * Writes entry to output stream
     * @param aDataOut output stream to write to
     */
    public void write(DataOutput aDataOut) throws IOException
    {
        // With V2 the entry is 9 bytes: the packed word with zero type bits, one type byte, then
        // the value word. Without V2 it is 8 bytes.
        if (mSupportsV2Opcodes)
        {
            final int value = mValue.getValue();
            int packed = 0;
            // The name index fills the top 24 bits, and any higher bits are shifted out. For
            // example, index 5 with flags FLAG_CONST|FLAG_STATIC (5) packs to 0x00000550.
            packed |= (mSymbolValue << 8) & 0xFFFFFF00;
            // Only 4 flag bits fit, so flag values above 15 lose their high bits.
            packed |= (mFlags << 4) & 0xF0;
            aDataOut.writeInt(packed);
            aDataOut.writeByte((byte) mValue.getType().getTvmValue());
            aDataOut.writeInt(value);
        }
        else
        {
            final int value = mValue.getValue();
            // The type shares the low nibble, so only type values 0..15 survive the mask. For
            // example, index 5, flags 1 and type 3 pack to 0x00000513.
            final int packed = ((mSymbolValue << 8) & 0xFFFFFF00) | ((mFlags << 4) & 0xF0) | (mValue.getType().getTvmValue() & 0xF);
            aDataOut.writeInt(packed);
            aDataOut.writeInt(value);
        }
    }
    
    /**
     * Resolves all values for entry.
     * @throws AssemblerException Thrown if there is an error in resolving the 
     * values.
     */    
    public void resolve(SymbolTable aSymbolMap, SymbolTable aLabelMap) throws AssemblerException
    {
        // This must run before write() and before any sort by compareTo(), since both use the
        // resolved name index.
        if (aSymbolMap.hasEntry(mSymbol))
        {
            mSymbolValue = aSymbolMap.getEntry(mSymbol);
            // The value is resolved first, so the type check below sees the resolved value.
            mValue.resolve(aSymbolMap, aLabelMap);
            
            final int fieldType = mValue.getType().getTvmValue();
            
            // Without V2 the type must fit the 4-bit field written by write(), so types past
            // MODULEDEF are rejected here instead of reaching the output.
            if (!mSupportsV2Opcodes && fieldType > Value.Type.MODULEDEF.getTvmValue())
            {
                final String errorMessage = String.format("Cannot resolve fielddef type '%d' without V2 opcodes support.", fieldType);
                throw new AssemblerException(errorMessage);
            }
        }
        else
        {
            // When the symbol is missing, nothing is assigned and the whole resolve fails.
            throw new AssemblerException("Cannot resolve symbol " + mSymbol);
        }
    }
    
    /**
     * @return character string symbol value
     */
    public int getSymbolValue() { return mSymbolValue; }
    
    public String getSymbol() { return mSymbol; }
    
    public Value getValue() { return mValue; }
    
    public int getFlags()
    {
        return mFlags;
    }
    
    /**
     * Fielddefs are ordered by resolved name index only. Two entries with the same index compare
     * as 0 even if their symbols or values differ.
     */
    public int compareTo(Fielddef that)
    {
        if (this.mSymbolValue < that.mSymbolValue)
        {
            return -1;
        }
        else if (this.mSymbolValue == that.mSymbolValue)
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }
};
