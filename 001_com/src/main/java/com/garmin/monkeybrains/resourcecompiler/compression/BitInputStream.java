package com.garmin.monkeybrains.resourcecompiler.compression;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads values packed by BitOutputStream: least significant bit first, each byte from its low bit
 * upward. A read that runs past the end returns -1 and keeps the bits that are left, so a shorter
 * read can still take them.
 */
public class BitInputStream extends FilterInputStream {
    private long bitBuffer;
    private int bitsHeld;

    public BitInputStream(InputStream in) {
        super(in);
        this.bitBuffer = 0;
        this.bitsHeld = 0;
    }

    public long readVal(int nBits) throws IOException {
        while (bitsHeld < nBits) {
            int b = in.read();
            if (b == -1) {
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
