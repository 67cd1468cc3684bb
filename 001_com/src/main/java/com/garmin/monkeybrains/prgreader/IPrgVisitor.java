package com.garmin.monkeybrains.prgreader;

/**
 * Provide processing to be done relative to objects that represent a section
 * of monkeybrains bytecode. This is pretty much an interface to the visitor pattern.
 */
public interface IPrgVisitor {
    /**
     * Called once for each entry points section, after its entries are parsed.
     */
    public void visit(EntryPoints header);
}
