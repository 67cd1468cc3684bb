package com.garmin.monkeybrains.compiler2.debuginfo;

import com.garmin.monkeybrains.compiler2.codegen.StringTable;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The line table of one function: the code labels it emits, each with its source line. The
 * function's file name and symbol go into the string table as debug strings, and each entry of
 * the LINENUM section refers to them by their labels.
 */
public class FunctionLineTable {
  private final Functiondef mFunctiondef;
  private final int mFunctionId;
  private final String mFilename;
  private final Map<String, Integer> mLineEntries = new LinkedHashMap<>();
  private String mFileLabel;
  private String mSymbolLabel;

  /**
   * @param functiondef The function
   * @param functionId  The function's number in its DebugInfo
   * @param isApiBuild  Whether this is an API build; the line table is the same either way
   */
  public FunctionLineTable(Functiondef functiondef, int functionId, boolean isApiBuild) {
    mFunctiondef = functiondef;
    mFunctionId = functionId;
    // The file comes from the function's "@file" attribute.
    mFilename = functiondef.getProperties().getProperty(FileInfo.ATTRIBUTE_FILE, "");
  }

  /**
   * Adds the file name and the symbol to the string table, giving their labels.
   */
  public void addToStringTable(StringTable stringTable) {
    mFileLabel = stringTable.addDebugString(mFilename);
    mSymbolLabel = stringTable.addDebugString(getSymbol());
  }

  /**
   * Maps the code label to the line; a label added twice keeps its last line.
   */
  public void addLineEntry(String label, int line) {
    mLineEntries.put(label, line);
  }

  /**
   * @return the code labels and their lines, in the order they were added
   */
  public Map<String, Integer> getLineEntries() {
    return mLineEntries;
  }

  public String getSymbol() {
    return mFunctiondef.getSymbol();
  }

  public NamespaceId getId() {
    return mFunctiondef.getId();
  }

  public NamespaceId getParentId() {
    return mFunctiondef.getId().getParent();
  }

  public int getFunctionId() {
    return mFunctionId;
  }

  public String getFilename() {
    return mFilename;
  }

  public String getFileLabel() {
    return mFileLabel;
  }

  public String getSymbolLabel() {
    return mSymbolLabel;
  }
}
