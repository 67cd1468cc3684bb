/*
 * Holds one exception-table row: the labels for the start and end of a try range and for its
 * handler start. `resolve` replaces each label with its address from the label table and checks
 * that all three lie in the same code section. `write` then emits each address as three big-endian
 * bytes, for nine bytes. `compareTo` orders rows by the three addresses in turn.
 */
package com.garmin.monkeybrains.asm;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Assembler entry of exception table.
 *
 */
public class ExceptionTableEntry implements AssemblerEntry, Comparable<AssemblerEntry> {

    private final String mTryBegin;
    private final String mTryEnd;
    private final String mHandleBegin;
    /**
     * These hold 0 for any label that failed to resolve, since `resolve` reports the error and
     * carries on.
     */
    private int mTryBeginBin;
    private int mTryEndBin;
    private int mHandleBeginBin;

    public ExceptionTableEntry(String tryBegin, String tryEnd, String handleBegin) {
        // Drop the leading prefix character of each label reference
        this.mTryBegin = tryBegin.substring(1);
        this.mTryEnd = tryEnd.substring(1);
        this.mHandleBegin = handleBegin.substring(1);
    }

    @Override
    public int size() {
        // Three 24-bit addresses at three bytes each.
        return 9;
    }

    @Override
    public void write(DataOutput output) throws AssemblerException, IOException {
        write24bitValue(output, mTryBeginBin);
        write24bitValue(output, mTryEndBin);
        write24bitValue(output, mHandleBeginBin);
    }

    @Override
    public void resolve(Assembler assembler, SymbolTable symbolMap, SymbolTable labelMap, int offset) throws AssemblerException {
        if (labelMap.hasEntry(mTryBegin)) {
            mTryBeginBin = labelMap.getEntry(mTryBegin);
        } else {
            assembler.error("Cannot resolve label " + mTryBegin);
        }

        if (labelMap.hasEntry(mTryEnd)) {
            mTryEndBin = labelMap.getEntry(mTryEnd);
        } else {
            assembler.error("Cannot resolve label " + mTryEnd);
        }

        if (labelMap.hasEntry(mHandleBegin)) {
            mHandleBeginBin = labelMap.getEntry(mHandleBegin);
        } else {
            assembler.error("Cannot resolve label " + mHandleBegin);
        }

        // If one is extended, the others need to be extended too.
        if (isExtendedException()) {
            if (!isExtendedException(mTryEndBin) || !isExtendedException(mHandleBeginBin)) {
                String message = "Cannot resolve all exception labels to the same code section";
                throw new AssemblerException(message);
            }
        } else {
            if (isExtendedException(mTryEndBin) || isExtendedException(mHandleBeginBin)) {
                String message = "Cannot resolve all exception labels to the same code section";
                throw new AssemblerException(message);
            }
        }
    }

    private void write24bitValue(DataOutput output, int value) throws AssemblerException, IOException {
        // Rejects an address with any of bits 24-27 set, and then writes bits 0-23 high byte
        // first. For example, 0x50001234 passes (only bits 28-31 are set) and writes 0x00, 0x12,
        // 0x34.
        if ((value & 0xf000000) != 0) {
            throw new AssemblerException("Invalid exception labels.");
        }
        output.writeByte(0xff & (value >> 16));
        output.writeByte(0xff & (value >> 8));
        output.writeByte(0xff & value);
    }

    @Override
    public int compareTo(AssemblerEntry o) {
        // The other entry must also be an ExceptionTableEntry, or the cast throws
        // ClassCastException.
        ExceptionTableEntry other = (ExceptionTableEntry) o;
        // Compares by try start, then try end, then handler start, each as a signed int.
        if (mTryBeginBin < other.mTryBeginBin) {
            return -1;
        }
        if (mTryBeginBin > other.mTryBeginBin) {
            return +1;
        }
        if (mTryEndBin < other.mTryEndBin) {
            return -1;
        }
        if (mTryEndBin > other.mTryEndBin) {
            return +1;
        }
        if (mHandleBeginBin < other.mHandleBeginBin) {
            return -1;
        }
        if (mHandleBeginBin > other.mHandleBeginBin) {
            return +1;
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Shows only the low 24 bits of each address, which is the part `write` emits.
        sb.append(mTryBeginBin & 0xffffff);
        sb.append(" ");
        sb.append(mTryEndBin & 0xffffff);
        sb.append(" ");
        sb.append(mHandleBeginBin & 0xffffff);
        return sb.toString();
    }

    private boolean isExtendedException(int address) {
        // True when the top nibble of the address is 5.
        return ((address & 0xf0000000) == 0x50000000);
    }

    public boolean isExtendedException() {
        return isExtendedException(mTryBeginBin);
    }

}
