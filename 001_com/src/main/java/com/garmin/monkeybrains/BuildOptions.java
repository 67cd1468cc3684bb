/*
 * Compile-time flags: exporting is enabled, native library support is disabled.
 */
package com.garmin.monkeybrains;

public class BuildOptions
{
    public static final boolean SUPPORTS_EXPORTING = true;
    public static final boolean SUPPORTS_NATIVE_LIBRARY = false;
}
