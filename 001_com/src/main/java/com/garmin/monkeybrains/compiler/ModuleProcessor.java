/*
 * Handles a module through the class processor, passing every constructor argument on to
 * ClassProcessor.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.devices.ConnectIQVersion;

import java.io.PrintStream;

/**
 * Module definition processor
 */
public class ModuleProcessor extends ClassProcessor {
  public ModuleProcessor(
    ClassProcessor parent,
    Context context,
    String symbol,
    String label,
    String xtends,
    PrintStream out) {
    // Defaults seeNoEvil to false and the minimum SDK version to null.
    this(parent, context, symbol, label, xtends, out, false, null);
  }

  public ModuleProcessor(
    ClassProcessor parent,
    Context context,
    String symbol,
    String label,
    String xtends,
    PrintStream out,
    Boolean seeNoEvil,
    ConnectIQVersion minSdkVersion) {
    // Passes null for the two superclass arguments this constructor does not take.
    super(parent, context, symbol, label, xtends, null, out, null, seeNoEvil, minSdkVersion);
  }
}
