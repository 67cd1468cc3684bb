package com.garmin.monkeybrains;

/**
 * Constant known at compile time for enabling/disabling functionality
 * 
 */
public class BuildOptions {
	/**
	 * This is a compile-time constant, so Java inlines it into the classes that read it. Changing
	 * it only takes effect once those classes are recompiled.
	 */
	public final static boolean SUPPORTS_EXPORTING = true;
}
