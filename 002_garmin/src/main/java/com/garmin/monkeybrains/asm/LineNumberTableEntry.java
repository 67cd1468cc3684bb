/*
 * Maps one bytecode position to a source file, symbol and line number as a 16-byte record of four
 * ints. resolve looks up the pc, file and symbol labels in the label map and throws on the first
 * one missing; write then emits pc, file, symbol and line in that order.
 */
package com.garmin.monkeybrains.asm;

import java.io.DataOutput;
import java.io.IOException;

public class LineNumberTableEntry implements AssemblerEntry, Comparable<AssemblerEntry> {
    private final String mPcLabel;
    private final String mFilenameLabel;
    private final String mSymbolId;
    private final int mLineNum;
    private int mPc;
    private int mFile;
    private int mSymbol;

    public LineNumberTableEntry(String aPcLabel, String aFilenameLabel, String aSymbol, int aLineNo) {
        mPcLabel = aPcLabel;
        mFilenameLabel = aFilenameLabel;
        mSymbolId = aSymbol;
        mLineNum = aLineNo;
    }

    @Override
    public int size() {
        // Four 4-byte ints.
        return 16;
    }

    @Override
    public void write(DataOutput aDis) throws IOException {
        aDis.writeInt(mPc);
        aDis.writeInt(mFile);
        aDis.writeInt(mSymbol);
        aDis.writeInt(mLineNum);
    }

    @Override
    public void resolve(Assembler aAssembler, SymbolTable aSymbolMap, SymbolTable aLabelMap, int aOffset) throws AssemblerException {
        if (aLabelMap.hasEntry(mPcLabel)) {
            mPc = aLabelMap.getEntry(mPcLabel);
        } else {
            throw new AssemblerException("Cannot resolve symbol " + mPcLabel);
        }

        if (aLabelMap.hasEntry(mFilenameLabel)) {
            mFile = aLabelMap.getEntry(mFilenameLabel);
        } else {
            throw new AssemblerException("Cannot resolve symbol " + mFilenameLabel);
        }

        if (aLabelMap.hasEntry(mSymbolId)) {
            mSymbol = aLabelMap.getEntry(mSymbolId);
        } else {
            throw new AssemblerException("Cannot resolve symbol " + mSymbolId);
        }
    }

    @Override
    public int compareTo(AssemblerEntry o) {
        // The cast means comparing with any other AssemblerEntry type throws ClassCastException.
        // The ordering is by resolved pc, so it only makes sense after resolve.
        LineNumberTableEntry other = (LineNumberTableEntry)o;
        return Integer.valueOf(mPc).compareTo(Integer.valueOf(other.mPc));
    }
}
