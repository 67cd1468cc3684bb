/*
 * Parses the DATA section of a PRG image into class, string and container definitions, and writes
 * them back as assembly text or as raw section bytes. parse reads entries in file order, telling
 * them apart by a leading classdef sentinel or else by a resource type byte. It then sorts every
 * entry into background, glance and foreground groups by comparing its offset with the data
 * offsets held in the PrgContext. resolve names only the classdefs, so it must follow parse and
 * precede write, and the label tables used for writing are copied from the context at the end of
 * parse.
 */
package com.garmin.connectiq.common.prgreader.data;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Data extends PrgSection {

    private final int mLength;

    /**
     * Every entry in file order; the three group holders below refer to the same objects, not
     * copies.
     */
    private final Data.DataEntries mDataEntries;

    /**
     * Snapshots of the context label tables, taken at the end of parse; later changes to the
     * context's tables do not show up here.
     */
    private final HashMap<Integer, String> mMethodCodeLabelTable;
    private final HashMap<Integer, String> mStringdefLabelTable;
    private final HashMap<Integer, String> mContainerdefLabelTable;

    public static class DataEntries {
        private final List<Classdef> mClassdefs = new ArrayList<>();
        private final List<Stringdef> mStringdefs = new ArrayList<>();
        private final List<Containerdef> mContainerdefs = new ArrayList<>();

        void addClassDef(Classdef classDef) {
            mClassdefs.add(classDef);
        }

        public List<Classdef> getClassdefs() {
            return mClassdefs;
        }

        void addStringDef(Stringdef stringDef) {
            mStringdefs.add(stringDef);
        }

        public List<Stringdef> getStringdefs() {
            return mStringdefs;
        }

        public void addContainerdef(Containerdef containerdef) {
            mContainerdefs.add(containerdef);
        }

        public List<Containerdef> getContainerdefs() {
            return mContainerdefs;
        }

        /**
         * True only when all three lists are empty; write uses this to drop a whole group together
         * with its end label.
         */
        boolean isEmpty() {
            return mClassdefs.isEmpty()
                && mStringdefs.isEmpty()
                && mContainerdefs.isEmpty();
        }
    }

    private final Data.DataEntries mBackground;
    private final Data.DataEntries mGlance;
    private final Data.DataEntries mForeground;

    public Data(int length) {
        mLength = length;

        mDataEntries = new DataEntries();

        mBackground = new DataEntries();
        mGlance = new DataEntries();
        mForeground = new DataEntries();

        mMethodCodeLabelTable = new HashMap<>();
        mStringdefLabelTable = new HashMap<>();
        mContainerdefLabelTable = new HashMap<>();
    }

    /**
     * Entries are read until the buffer is empty, so any entry that is neither a classdef sentinel
     * nor a string or JSON resource type makes parse throw. The offset given to each entry is the
     * buffer position before its sentinel or type byte.
     */
    @Override
    public void parse(ByteBuffer buffer, PrgContext prgContext)
            throws PrgReaderException {
        // Keeps the whole backing array of the buffer, not only its remaining bytes; writeBytes
        // later emits it as the section body.
        mBytes = buffer.array();

        // Classdef, Stringdef, Containerdef can be interleaved in data.
        while (buffer.hasRemaining()) {

            // Set a mark.
            buffer.mark();

            // Get the current position in buffer.
            final int currentPosition = buffer.position();

            // Get the next 4 bytes, which should be a data entry sentinel.
            final int sentinel = buffer.getInt();

            // Fixed-size and variable-sized classdef sentinels.
            if (   sentinel == 0xC1A55DEF
                || sentinel == 0xC2A55DEF) {

                // Create a new ClassDef.
                mDataEntries.addClassDef(
                        new Classdef(
                                buffer,
                                currentPosition,
                                prgContext,
                                sentinel));
            } else {

                // Restore the position in the buffer.
                buffer.reset();

                // Get the next byte in the buffer, which should be the next ResourceType.
                final byte rt = buffer.get();

                // Handle this ResourceType.
                if (rt == ResourceType.STRING.getTvmResourceId()) {
                    // Create a new Stringdef.
                    mDataEntries.addStringDef(new Stringdef(buffer, currentPosition, prgContext));
                } else if (rt == ResourceType.JSON.getTvmResourceId()) {
                    // Create a new Containerdef.
                    mDataEntries.addContainerdef(new Containerdef(buffer, currentPosition, prgContext));
                } else {
                    // We do not expect we will ever have bytearray resources here.
                    throw new PrgReaderException("Unsupported data definition found.");
                }
            }
        }

        // An entry below the background offset goes to background, else one below the glance
        // offset goes to glance, and anything else goes to foreground. With offsets 100 and 300,
        // entries at 50, 200 and 400 land in background, glance and foreground respectively.
        final int backgroundDataOffset
            = prgContext.getOffsets(PrgContext.PolyAppType.BACKGROUND).getDataOffset();

        final int glanceDataOffset
            = prgContext.getOffsets(PrgContext.PolyAppType.GLANCE).getDataOffset();

        for (Classdef cd : mDataEntries.getClassdefs()) {
            final int classdefOffset = cd.getClassdefOffset();
            if (classdefOffset < backgroundDataOffset) {
                mBackground.addClassDef(cd);
            } else if (classdefOffset < glanceDataOffset) {
                mGlance.addClassDef(cd);
            } else {
                mForeground.addClassDef(cd);
            }
        }

        for (Stringdef sd : mDataEntries.getStringdefs()) {
            final int stringdefOffset = sd.getStringdefOffset();
            if (stringdefOffset < backgroundDataOffset) {
                mBackground.addStringDef(sd);
            } else if (stringdefOffset < glanceDataOffset) {
                mGlance.addStringDef(sd);
            } else {
                mForeground.addStringDef(sd);
            }
         }

        for (Containerdef sd : mDataEntries.getContainerdefs()) {
            final int stringdefOffset = sd.getContainerdefOffset();
            if (stringdefOffset < backgroundDataOffset) {
                mBackground.addContainerdef(sd);
            } else if (stringdefOffset < glanceDataOffset) {
                mGlance.addContainerdef(sd);
            } else {
                mForeground.addContainerdef(sd);
            }
        }

        // Populate the local hash maps.
        mMethodCodeLabelTable.putAll(prgContext.getMethodCodeLabelTable());
        // Copied after all entries are parsed, so container labels registered during this parse
        // are included.
        mStringdefLabelTable.putAll(prgContext.getStringdefLabelTable());
        mContainerdefLabelTable.putAll(prgContext.getContainerdefLabelTable());
    }

    @Override
    public void resolve(PrgContext prgContext)
            throws PrgReaderException {
        // Only classdefs are resolved here, and the first name that cannot be resolved throws and
        // stops the remaining ones.
        for (Classdef cd : mDataEntries.getClassdefs()) {
            cd.resolve(prgContext);
        }
    }

    @Override
    public void write(PrintWriter pw) {

        pw.println("DATA");

        // The background and glance groups, each followed by its end label, are written only when
        // non-empty; the foreground group is always written, even when empty.
        if (!mBackground.isEmpty()) {

            write(pw, mBackground);

            pw.println("<endBackgroundData>:");
        }

        if (!mGlance.isEmpty()) {

            write(pw, mGlance);

            pw.println("<endGlanceData>:");
        }

        write(pw, mForeground);

        pw.println("END");
    }

    /**
     * Writes by kind rather than file order: all classdefs, then all stringdefs, then all
     * containerdefs. Classdefs get the string and container label tables so their fields can refer
     * to them by label.
     */
    public void write(PrintWriter pw, DataEntries dataEntries) {

        // Data entries
        for (Classdef cd : dataEntries.getClassdefs()) {
            cd.write(
                    pw,
                    mStringdefLabelTable,
                    mContainerdefLabelTable);
        }

        for (Stringdef sd : dataEntries.getStringdefs()) {
            sd.write(pw);
        }

        for (Containerdef cd : dataEntries.getContainerdefs()) {
            cd.write(pw);
        }

        return;
    }

    @Override
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException {
        // Nothing is written if parse has not run. Otherwise the section marker int and the byte
        // count precede the bytes, and an IOException is rethrown as a PrgReaderException naming
        // the DATA section.
        if (mBytes != null) {
            try {
                outputStream.writeInt(0xDA7ABABE);
                outputStream.writeInt(mBytes.length);

                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (IOException ex) {
                String message
                        = String.format("Unable to write '%s' bytes: %s.",
                                        "DATA",
                                        ex.getMessage());
                throw new PrgReaderException(message);
            }
        }
    }

    public int getLength() {
        return mLength;
    }

    /**
     * Returns the holder itself, so callers see and can change the same lists that resolve uses.
     */
    public Data.DataEntries getDataEntries() {
        return mDataEntries;
    }

    public Data.DataEntries getBackgroundDataEntries() {
        return mBackground;
    }

    public Data.DataEntries getGlanceDataEntries() {
        return mGlance;
    }

    public Data.DataEntries getForegroundDataEntries() {
        return mForeground;
    }

    public HashMap<Integer, String> getMethodLabelTable() {
        return mMethodCodeLabelTable;
    }

    public HashMap<Integer, String> getStringdefLabelTable() {
        return mStringdefLabelTable;
    }

    public HashMap<Integer, String> getContainerdefLabelTable() {
        return mContainerdefLabelTable;
    }
}
