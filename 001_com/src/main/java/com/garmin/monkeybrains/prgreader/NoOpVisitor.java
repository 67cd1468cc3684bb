/*
 * Visitor whose visit does nothing, so parsed sections only keep their data.
 */
package com.garmin.monkeybrains.prgreader;

public class NoOpVisitor implements IPrgVisitor {
    @Override
    public void visit(EntryPoints header) {}
}
