package com.garmin.connectiq.common.prgreader;

import com.garmin.connectiq.common.prgreader.entrypoints.EntryPoints;

/**
 * Visitor interface for the entry points of a PRG file.
 *
 */
public interface IPrgVisitor
{
    /**
     * Entry points are the only section a visitor receives.
     */
    void visit(EntryPoints entryPoints);
}
