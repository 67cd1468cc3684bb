/*
 * Packs values of up to 32 bits into bytes, least significant bit first, keeping a partial byte
 * until eight bits are collected or align pads it with zero bits.
 */
package com.garmin.connectiq.common.compression;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Filter output stream that writes arbitrary sized values
 *  to the underlying output stream
 * Uses least significant bit order
 */
public class BitOutputStream extends FilterOutputStream 
{
    private int bitsLeft = 8;
    private int byteBuffer = 0;

    public BitOutputStream(OutputStream out)
    {
        super(out);
    }
    
    public void writeVal(int val, int nBits) throws IOException
    {
    	// Rejects values with bits above nBits; 32 is exempt because Java shifts an int by nBits
    	// mod 32, so the mask would be zero.
    	if ((nBits != 32) && ((val & (~((1 << nBits) - 1))) != 0))
    	{
    		throw new RuntimeException(String.format("bad value %d bits %d", val, nBits));
    	}
    	
        while (nBits > 0) 
        {
            int bits = Math.min(nBits, bitsLeft);
            // For example, writeVal(5,3) then writeVal(1,1) ORs 1 shifted by 3 into 5, giving 13
            // with 4 bits left.
            byteBuffer |= (val & ((1 << bits) - 1)) << (8 - bitsLeft);
            bitsLeft -= bits;
            nBits -= bits;
            val >>= bits;
            if (bitsLeft == 0) 
            {
                out.write(byteBuffer);
                bitsLeft = 8;
                byteBuffer = 0;
            }
        }
    }

    public void align() throws IOException
    {
        if (bitsLeft < 8)
        {
            out.write(byteBuffer);
            bitsLeft = 8;
            byteBuffer = 0;
        }
    }

    @Override
    public void write(int b) throws IOException
    {
        writeVal(b & 0xFF, 8);
    }

    @Override
    public void flush() throws IOException 
    {
        // Flushing pads the current byte, so later writes start on a new byte.
        this.align();
        super.flush();
    }
}
