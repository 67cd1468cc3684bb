/*
 * Packs values of any width from 1 to 32 bits into bytes, filling each byte from its lowest bit
 * upward and writing it to the wrapped stream once all eight bits are used. A partly filled byte
 * stays buffered until align or flush pads it with zero high bits.
 */
package com.garmin.monkeybrains.resourcecompiler.compression;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitOutputStream extends FilterOutputStream {
    /**
     * Free bits remaining in byteBuffer; 8 means the buffer is empty.
     */
    private int bitsLeft;
    private int byteBuffer;

    public BitOutputStream(OutputStream out) {
        super(out);
        this.bitsLeft = 8;
        this.byteBuffer = 0;
    }

    public void writeVal(int val, int nBits) throws IOException {
        // verify that val fits in nBits
        if (nBits != 32 && ((val & ~((1 << nBits) - 1)) != 0)) {
            throw new RuntimeException(String.format("bad value %d bits %d", val, nBits));
        }

        while (nBits > 0) {
            int bits = Math.min(nBits, bitsLeft);
            // Example: with 3 bits free, writing the 5-bit value 0b10110 puts 0b110 into the top
            // three bits and emits the byte; 0b10 then starts the next byte.
            byteBuffer |= ((val & ((1 << bits) - 1)) << (8 - bitsLeft));
            bitsLeft -= bits;
            nBits -= bits;
            val >>= bits;

            if (bitsLeft == 0) {
                out.write(byteBuffer);
                bitsLeft = 8;
                byteBuffer = 0;
            }
        }
    }

    public void align() throws IOException {
        if (bitsLeft < 8) {
            out.write(byteBuffer);
            bitsLeft = 8;
            byteBuffer = 0;
        }
    }

    @Override
    public void write(int b) throws IOException {
        writeVal(b & 0xFF, 8);
    }

    @Override
    public void flush() throws IOException {
        align();
        super.flush();
    }
}
