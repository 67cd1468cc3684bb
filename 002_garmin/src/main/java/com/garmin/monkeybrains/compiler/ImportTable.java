package com.garmin.monkeybrains.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Table of imports, organized by scope
 */
public class ImportTable {

  /**
   * An Entry into the import table
   */
  public class Entry {
    public String module;
    public List<String> moduleList;
    public String filename;
    public int lineNo;

    public Entry(String m, List<String> ml, String f, int l) {
      module = m;
      moduleList = ml;
      filename = f;
      lineNo = l;
    }
  }

  /**
   * One map per nested scope; push and pop must stay balanced with scope entry and exit.
   */
  private final Stack<Map<String, Entry>> mImportTable;
  private final List<Entry> mContextHistory;

  public ImportTable() {
    mImportTable = new Stack<Map<String, Entry>>();
    mContextHistory = new ArrayList<Entry>();
  }

  /**
   * Entry into a new scope
   */
  public void push() {
    mImportTable.push(new HashMap<String, Entry>());
  }

  /**
   * Exit a scope
   */
  public void pop() {
    mImportTable.pop();
  }

  /**
   * Search for the module of an imported symbol
   */
  public String find(String aSymbolName) {
    // Search from the innermost scope outward, so inner imports shadow outer ones.
    for (int i = mImportTable.size() - 1; i >= 0; i--) {
      Map<String, Entry> m = mImportTable.get(i);
      if (m.containsKey(aSymbolName)) {
        return m.get(aSymbolName).module;
      }
    }

    return null;
  }

  /**
   * Search for the module list of an imported symbol
   */
  public List<String> findList(String aSymbolName) {
    for (int i = mImportTable.size() - 1; i >= 0; i--) {
      Map<String, Entry> m = mImportTable.get(i);
      if (m.containsKey(aSymbolName)) {
        return m.get(aSymbolName).moduleList;
      }
    }

    return null;
  }

  /**
   * Add an import to the current scope
   *
   * @param aSymbolName the symbol name
   * @param aModuleName the module.class.symbolName
   * @param aModuleList the original module, class, symbolName list extracted from the import
   * @param aFilename the file from which the import is located
   * @param aLineNo the line no of the import statement with in the file
   */
  public void add(String aSymbolName, String aModuleName, List<String> aModuleList, String aFilename,
      int aLineNo) {
    Entry entry = new Entry(aModuleName, aModuleList, aFilename, aLineNo);
    // Needs a prior push, or peek throws EmptyStackException. A repeated name in one scope
    // replaces the map entry, but the history keeps both.
    mImportTable.peek().put(aSymbolName, entry);
    mContextHistory.add(entry);
  }

  /**
   * Get all imports that were ever added
   */
  public List<Entry> getAllImports() {
    // Returns the live history list, which still holds entries from popped scopes.
    return mContextHistory;
  }
}
