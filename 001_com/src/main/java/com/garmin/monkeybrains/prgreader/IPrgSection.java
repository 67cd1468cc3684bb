package com.garmin.monkeybrains.prgreader;

import java.nio.ByteBuffer;

/**
 * Simple interface to define the object that encapsulates a PRG section and
 * define the parse method for all objects that hold section data.
 */
public interface IPrgSection {
    /**
     * @param buffer Buffer with section data
     * @param visitor more complex processing of a section
     */
    public void parse(ByteBuffer buffer, IPrgVisitor visitor);
}
