package com.garmin.monkeybrains.prgreader;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Class that maps to EntryPoints section and contains the enough information about all
 * the applications defined in a monkeybrains PRG.
 */
public class EntryPoints implements IPrgSection {
    Vector<EntryPoint> mEntryPoints;

    @Override
    public void parse(ByteBuffer buffer, IPrgVisitor visitor) {
        // Number of entries in this section is defined by a short
        int len = buffer.getShort();
        mEntryPoints = new Vector<EntryPoint>(len);

        // Read the # of entries and parse out the associated bytes
        for (; len > 0; --len) {
            EntryPoint header = new EntryPoint();
            header.parse(buffer);
            mEntryPoints.add(header);
        }


        // Called only after every entry is read, so the visitor sees the complete list.
        visitor.visit(this); // Now let the visitor process this section
    }

    /**
     * @return Vector of EntryPoint instances.
     */
    public Vector<EntryPoint> getEntryPoints() {
        return mEntryPoints;
    }
}
