/*
 * Tracks protected member names per class, along with the name of the class's parent. Each class
 * symbol maps to one ProtectedClassContext, created on the first add for that class. Lookups
 * return null or false when the scope is absent.
 */
package com.garmin.monkeybrains.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProtectedClassSymbols {
  public static class ProtectedClassContext {
    private final String mXtends;
    /**
     * This is a list, so adding the same name twice stores it twice, and lookups scan it linearly.
     */
    private final List<String> mProtectedSymbols;

    public ProtectedClassContext(String xtends) {
      mXtends = xtends;
      mProtectedSymbols = new ArrayList<>();
    }

    public List<String> getProtectedSymbols() {
      return mProtectedSymbols;
    }

    public void addProtectedSymbol(final String symbolName) {
      mProtectedSymbols.add(symbolName);
    }

    public boolean hasProtectedSymbol(String symbolName) {
      return mProtectedSymbols.contains(symbolName);
    }

    public String getXtends() {
      return mXtends;
    }
  }

  private final HashMap<String, ProtectedClassContext> mProtectedClassSymbols;

  ProtectedClassSymbols() {
    mProtectedClassSymbols = new HashMap<>();
  }

  public HashMap<String, ProtectedClassContext> getProtectedClassSymbols() {
    return mProtectedClassSymbols;
  }

  /**
   * The parent name is kept only from the call that creates the context; later calls with a
   * different xtends leave it unchanged.
   */
  public void addProtectedClassSymbol(
      final String classSymbol, final String xtends, final String protectedSymbol) {
    ProtectedClassContext protectedSymbols = getProtectedContext(classSymbol);

    if (protectedSymbols == null) {
      protectedSymbols = new ProtectedClassContext(xtends);
      mProtectedClassSymbols.put(classSymbol, protectedSymbols);
    }

    // A null protectedSymbol is stored like any other entry.
    protectedSymbols.addProtectedSymbol(protectedSymbol);
  }

  public void addApiProtectedClassSymbol(ProtectedClassSymbols protectedSymbols) {
    // Stores the other instance's context objects themselves, so both instances share them, and an
    // existing context for the same class is replaced.
    for (String key : protectedSymbols.getProtectedClassSymbols().keySet()) {
      mProtectedClassSymbols.put(key, protectedSymbols.getProtectedClassSymbols().get(key));
    }
  }

  public Boolean containsKey(final String symbolScope) {
    return mProtectedClassSymbols.containsKey(symbolScope);
  }

  public Boolean hasProtectedSymbol(final String symbolScope, final String symbolName) {
    ProtectedClassContext protectedSymbols = getProtectedContext(symbolScope);
    if (protectedSymbols != null) {
      return protectedSymbols.hasProtectedSymbol(symbolName);
    }
    return false;
  }

  public ProtectedClassContext getProtectedContext(final String symbolScope) {
    return mProtectedClassSymbols.get(symbolScope);
  }
}
