package com.garmin.connectiq.common.compression;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Filter input stream that reads arbitrary sized values
 *  written by BitOutputStream
 * Uses least significant bit order
 */
public class BitInputStream extends FilterInputStream 
{
    private long bitBuffer = 0;
    private int bitsHeld = 0;

    public BitInputStream(InputStream in)
    {
        super(in);
    }
    
    /**
     * Returns the next nBits as a value, or -1 when the stream ends first; the bits already
     * fetched are kept for the next read.
     */
    public long readVal(int nBits) throws IOException
    {
        while (bitsHeld < nBits) 
        {
            int b = in.read();
            if (b == -1) 
            {
                return -1;
            }
            bitBuffer |= ((long) b) << bitsHeld;
            bitsHeld += 8;
        }

        long val = bitBuffer & ((1L << nBits) - 1);
        bitBuffer >>>= nBits;
        bitsHeld -= nBits;
        return val;
    }
}
