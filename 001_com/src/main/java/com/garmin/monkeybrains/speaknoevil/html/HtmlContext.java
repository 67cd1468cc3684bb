/*
 * Holds the state that HTML documentation rendering shares: a root Module created from the given
 * root id, an optional set of API type ids, and the visibility settings that decide which symbols
 * are hidden. find walks a dotted ModuleId down from that root. normalize hands the root a fresh
 * deque to normalize itself.
 */
package com.garmin.monkeybrains.speaknoevil.html;

import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.model.Module;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry;

import java.util.ArrayDeque;
import java.util.Set;

public class HtmlContext extends Context {

  private final Module mRoot;
  private final Set<ModuleId> mApiTypes;
  private boolean mSecretSymbolsVisible;
  private ModuleEntry.Visibility mSymbolVisibility;

  /**
   * Without an API type set, isApiBuild is true and isApiType always returns false.
   */
  public HtmlContext(ModuleId.Root aRoot, ErrorHandler aErrorHandler) {
    this(aRoot, aErrorHandler, null);
  }

  public HtmlContext(ModuleId.Root aRoot, ErrorHandler aErrorHandler, Set<ModuleId> aApiTypes) {
    super(aErrorHandler);
    mRoot = new Module(null, aRoot.getSymbolName(), null, -1, false);
    mApiTypes = aApiTypes;
    // A TOYBOX root starts at PUBLIC visibility with secret symbols hidden; any other root starts
    // at PROTECTED with secrets shown. The setters can change both later.
    if (aRoot.equals(ModuleId.Root.TOYBOX)) {
      mSymbolVisibility = ModuleEntry.Visibility.PUBLIC;
      mSecretSymbolsVisible = false;
    } else {
      mSymbolVisibility = ModuleEntry.Visibility.PROTECTED;
      mSecretSymbolsVisible = true;
    }
  }

  @Override
  public ModuleEntry find(ModuleId id) {
    if (id.equals(mRoot.getModuleId())) {
      return mRoot;
    }
    ModuleEntry cur = null;
    // An id whose first segment is not the root's name is resolved relative to the root; otherwise
    // the lookup starts at the root itself.
    if (id.decompose().isEmpty() || !mRoot.getShortName().equals(id.decompose().get(0))) {
      cur = mRoot;
    }
    // With root short name R, id R.A.B sets cur to the root on its first segment and then descends
    // to A and B; id A.B starts at the root and descends A then B. A non-module entry partway
    // along yields null.
    for (String name : id.decompose()) {
      if (cur == null && name.equals(mRoot.getShortName())) {
        cur = mRoot;
      } else if (cur == null) {
        return null;
      } else if (cur instanceof Module) {
        cur = ((Module)cur).find(name);
      } else {
        return null;
      }
    }
    return cur;
  }

  @Override
  public boolean isApiType(ModuleId id) {
    return mApiTypes != null && mApiTypes.contains(id);
  }

  public boolean isApiBuild() {
    return mApiTypes == null;
  }

  public ModuleEntry getRootModule() {
    return mRoot;
  }

  public boolean privateSymbolsHidden() {
    // Compares by enum declaration order: private symbols count as hidden whenever the configured
    // visibility is declared after PRIVATE. protectedSymbolsHidden applies the same test against
    // PROTECTED.
    return mSymbolVisibility.ordinal() > ModuleEntry.Visibility.PRIVATE.ordinal();
  }

  public boolean protectedSymbolsHidden() {
    return mSymbolVisibility.ordinal() > ModuleEntry.Visibility.PROTECTED.ordinal();
  }

  public void setSymbolVisibility(ModuleEntry.Visibility aSymbolVisibility) {
    mSymbolVisibility = aSymbolVisibility;
  }

  public boolean secretSymbolsHidden() {
    return !mSecretSymbolsVisible;
  }

  public void setSecretSymbolsVisible(boolean aSecretSymbolsVisible) {
    mSecretSymbolsVisible = aSecretSymbolsVisible;
  }

  @Override
  public Format getFormat() {
    // Always HTML, so code that checks isHtml on this context uses the empty spacing.
    return Format.HTML;
  }

  public void normalize() {
    mRoot.normalize(new ArrayDeque<>());
  }
}
