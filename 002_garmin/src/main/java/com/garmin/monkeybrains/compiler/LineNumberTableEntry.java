/*
 * Holds one debug line-table record linking a code label to a file, a symbol, a line number and a
 * function id. The filename is escaped first. In release builds the file and symbol labels are the
 * raw strings; otherwise they are the labels returned when the context registers those strings for
 * the app type. `print` writes the record as a single assembler line.
 */
package com.garmin.monkeybrains.compiler;

import java.io.PrintStream;

public class LineNumberTableEntry {
    private final int                                   mLineNum;
    private final int                                   mFunctionId;
    private final String                                mPcLabel;
    private final String                                mFileLabel;
    private final String                                mSymbolLabel;
    private final String                                mFilename;
    private final String                                mSymbolId;
    
    public LineNumberTableEntry(Context aContext, String aLabel, String aFilename, String aSymbol, int aLineNum, int aFunctionId, Compiler.PolyAppType appType) {
        aFilename = Compiler.escapeString(aFilename);
        mFilename = aFilename;
        mPcLabel = aLabel;
        mSymbolId = aSymbol;
        mLineNum = aLineNum;
        mFunctionId = aFunctionId;
        if (aContext.isReleaseBuild()) {
          mFileLabel = aFilename;
          mSymbolLabel = aSymbol;
        } else {
          mFileLabel = aContext.addString(aFilename, appType);
          mSymbolLabel = aContext.addString(aSymbol, appType);
        }
    }
              
    public void print(PrintStream ps) {
        ps.println("\t@" + mPcLabel + " @" + mFileLabel + " @" + mSymbolLabel + " " + mLineNum);
    }
    
    public String getPcLabel() {
        return mPcLabel;
    }

    public String getFilename() {        
        return mFilename;
    }
    
    public int getLineNum() {
        return mLineNum;
    }
    
    public String getSymbol() {
        return mSymbolId;
    }
    
    public int getFunctionId() {
        return mFunctionId;
    }
}
