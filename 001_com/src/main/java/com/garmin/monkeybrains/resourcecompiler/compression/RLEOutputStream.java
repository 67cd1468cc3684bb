/*
 * Writes runs of fixed-width symbols, where the escape symbol followed by a repeatBits count means
 * more copies of the previous symbol. The constructor writes a header first: repeatBits - 1 zero
 * bits and a 1 bit, then symbolBits - 1 in five bits, then the escape symbol itself. A reader
 * therefore learns both widths and the escape before any run.
 */
package com.garmin.monkeybrains.resourcecompiler.compression;

import java.io.IOException;
import java.io.OutputStream;

public class RLEOutputStream extends BitOutputStream {

    private final int symbolBits;
    private final int repeatBits;
    private final int escapeSymbol;
    private final int maxValidRepeat;

    public RLEOutputStream(OutputStream out, int repeatBits, int symbolBits, int escapeSymbol) throws IOException {
        super(out);
        
        if (repeatBits <= 0) {
            throw new IllegalArgumentException("Repeat bits must be >= 1.");
        }
        if (symbolBits <= 0) {
            throw new IllegalArgumentException("Symbol bits must be >= 1.");
        }
        
        this.repeatBits = repeatBits;
        // The count field stores repeats minus one, so repeatBits bits can express up to
        // 2^repeatBits repeats.
        this.maxValidRepeat = 1 << repeatBits;
        this.symbolBits = symbolBits;
        this.escapeSymbol = escapeSymbol;
        
        writeVal(0, repeatBits - 1);
        writeVal(1, 1);
        writeVal(symbolBits - 1, 5);
        
        writeSymbol(escapeSymbol);
    }
    
    /**
     * Example with repeatBits 2 (at most 4 repeats): a run of 7 writes the symbol, then escape
     * with field 3 for four more, then escape with field 1 for the last two.
     */
    public void writeRun(int repeatCount, int symbol) throws IOException {
        if (repeatCount <= 0) {
            throw new IllegalArgumentException("Repeat count must be >= 1.");
        }
        
        writeOneSymbol(symbol);
        repeatCount--;
        while (repeatCount > maxValidRepeat) {
            writeRepeat(maxValidRepeat);
            repeatCount -= maxValidRepeat;
        }
        // A single leftover copy is written literally, which costs no more than an escape plus a
        // count.
        if (repeatCount == 1) {
            writeOneSymbol(symbol);
        } else if (repeatCount > 1) {
            writeRepeat(repeatCount);
        }
    }

    private void writeRepeat(int repeatCount) throws IOException {
        writeSymbol(escapeSymbol);
        writeRepeatCount(repeatCount - 1);
    }

    private void writeOneSymbol(int symbol) throws IOException {
        writeSymbol(symbol);
        // writeRepeat is only reached with at least 2 repeats, so its field is at least 1 and
        // field 0 can only mean a literal escape symbol.
        if (symbol == escapeSymbol) {
            // write repeatCount 0 immediately
            writeRepeatCount(0);
        }
    }
    private void writeSymbol(int symbol) throws IOException {
        writeVal(symbol, symbolBits);
    }

    private void writeRepeatCount(int repeatCount) throws IOException {
        writeVal(repeatCount, repeatBits);
    }
}
