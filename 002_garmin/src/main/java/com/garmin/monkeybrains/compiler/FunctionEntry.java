/*
 * Immutable record of a function: its symbol, parent, parameter names, documentation text and
 * access mode, all set by the constructor and read back through getters.
 */
package com.garmin.monkeybrains.compiler;

import java.util.List;

public class FunctionEntry {
  private final String mSymbol;
  private final String mParent;
  private final List<String> mParams;
  private final String mDocumentation;
  private final AccessMode mAccessMode;

  public enum AccessMode {
    PUBLIC,
    PROTECTED,
    PRIVATE,
  }

  public FunctionEntry(String aSymbol, String aParent, List<String> aParams, String aDoc, AccessMode aAccessMode) {
    mSymbol = aSymbol;
    mParent = aParent;
    // The list is kept as passed rather than copied, so later changes by the caller show through
    // getParams.
    mParams = aParams;
    mDocumentation = aDoc;
    mAccessMode = aAccessMode;
  }

  public String getSymbol() {
    return mSymbol;
  }

  public String getParent() {
    return mParent;
  }

  public AccessMode getAccessMode() {
    return mAccessMode;
  }

  public List<String> getParams() {
    return mParams;
  }

  public String getDocumentation() {
    return mDocumentation;
  }

}
