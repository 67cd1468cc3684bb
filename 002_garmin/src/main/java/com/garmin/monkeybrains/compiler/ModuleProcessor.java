/*
 * Creates module processors by forwarding to ClassProcessor; the shorter constructor passes
 * seeNoEvil as false.
 */
package com.garmin.monkeybrains.compiler;

import java.io.PrintStream;

public class ModuleProcessor extends ClassProcessor {

	public ModuleProcessor(
			ClassProcessor parent, 
			Context context,
			String symbol,
			String label,
			String xtends,
			PrintStream out
	){
		this(parent, context, symbol, label, xtends, out, false);
	}

	public ModuleProcessor(
			ClassProcessor parent, 
			Context context,
			String symbol,
			String label,
			String xtends,
			PrintStream out,
			Boolean seeNoEvil
	){
		// The sixth and eighth superclass arguments are always null for modules.
		super(parent, context, symbol, label, xtends, null, out, null, seeNoEvil);
	}

}
