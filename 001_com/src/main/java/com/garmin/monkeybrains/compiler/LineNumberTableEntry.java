package com.garmin.monkeybrains.compiler;

import java.io.PrintStream;

/**
 * Line number table methods.
 */
public class LineNumberTableEntry {
  private final String mFilename;
  private final String mSymbolId;
  private final String mFileLabel;    // File label (a string id) or actual filename if doing a release build
  private final String mSymbolLabel;  // Symbol label (a string id) or actual symbol if doing a release build
  private final String mParentLabel;  // Fully qualified name of parent class/module where line table entry was declared.
  private final String mPcLabel;
  private final int mLineNum;
  private final int mFunctionId;

  public LineNumberTableEntry(
    Context aContext,
    String aLabel,
    String aFilename,
    String aSymbol,
    int aLineNum,
    int aFunctionId,
    String aParentLabel) {
    // Escape the filename
    aFilename = Compiler.escapeString(aFilename);

    mFilename = aFilename;
    mPcLabel = aLabel;
    mSymbolId = aSymbol;
    mParentLabel = aParentLabel;
    mLineNum = aLineNum;
    mFunctionId = aFunctionId;

    // Release builds keep the raw file and symbol names; other builds store the string IDs
    // returned by addString for the parent's app type.
    if (aContext.isReleaseBuild()) {
      mFileLabel = aFilename;
      mSymbolLabel = aSymbol;
    } else {
      Compiler.PolyAppType appType = ClassProcessor.getPolyAppType(aContext, aParentLabel);
      mFileLabel = aContext.addString(aFilename, appType);
      mSymbolLabel = aContext.addString(aSymbol, appType);
    }
  }

  /**
   * Helper method for printing a properly formatted line number table entry.
   *
   * @param ps a print stream
   */
  public void print(PrintStream ps) {
    // E.g. pc label "app_12_4", file label "s3", symbol label "s4", line 12 prints "\t@app_12_4
    // @s3 @s4 12".
    ps.println("\t"
      + "@" + mPcLabel + " "
      + "@" + mFileLabel + " "
      + "@" + mSymbolLabel + " "
      + mLineNum);
  }

  public String getPcLabel(){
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

  public String getParent() {
    return mParentLabel;
  }

  public int getFunctionId() {
    return mFunctionId;
  }
}
