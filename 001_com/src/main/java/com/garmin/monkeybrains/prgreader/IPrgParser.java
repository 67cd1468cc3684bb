package com.garmin.monkeybrains.prgreader;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Interface to PRG parsing logic.  Allows instances to parse out entire or subsets
 * of section data from a PRG file.
 *
 * Different implementations can choose to only populate contained section
 * objects with data or can choose to do more processing of sections if they can determine
 * from the section header how to further process the data.
 */
public interface IPrgParser {

    /**
     * @param inputStream Stream of data that exclusively represents the PRG data
     * @param visitor processing that needs to happen on a per section basis
     * @throws IOException
     */
    public void parse(DataInputStream inputStream,
                      IPrgVisitor visitor) throws IOException;
}
