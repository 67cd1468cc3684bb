/*
 * Shared contract of Error and Warning: formatted text, printing to a stream, and a substring
 * test.
 */
package com.garmin.monkeybrains.compiler.errors;

import java.io.PrintStream;

public interface ICompilerMessage {
    public abstract String getMessage();
    public abstract void print(PrintStream ps);    
    public abstract boolean contains(String anyText);
}
