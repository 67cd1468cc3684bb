/*
 * Parses one class definition entry from a PRG data section, keeps its raw ids and offsets, and
 * later turns them into symbolic names for assembly output. The constructor reads the entry in one
 * of two layouts, chosen by the sentinel the caller has already consumed. It creates a Fielddef
 * for each field and records the total bytes read. resolve must run once debug information is in
 * the PrgContext: it replaces placeholder names with labels and symbols, throws on anything it
 * cannot name, then resolves the fields. write prints the entry as a CLASSDEF block and falls back
 * to placeholder names for anything left unresolved.
 */
package com.garmin.connectiq.common.prgreader.data;

import com.garmin.connectiq.common.debug.DataEntryOffsetTable;
import com.garmin.connectiq.common.debug.DataEntryOffsetTableEntry;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.Utils;
import com.garmin.connectiq.common.prgreader.linktable.LinkTableEntry;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class Classdef {
    private final int mOffset;
    /**
     * Bytes the entry spans, including the 4-byte sentinel read before the constructor.
     */
    private final int mSize;

    /**
     * Raw entries as read. Zero means the entry was absent from the variable layout or was stored
     * as zero, and both resolve and write skip every zero entry.
     */
    private final int mExtendsOffset;
    private final int mStaticsEntry;
    private final int mParentModule;
    private final int mModuleId;
    private short mAppTypes;
    private final ArrayList<Fielddef> mFields;
    /**
     * Resolved names stay null until resolve sets them. The exception is mExtends, which the
     * constructor fills with a placeholder label when the extends offset is non-zero.
     */
    private String mLabel = null;
    private String mExtends = null;
    private String mStatics = null;
    private String mParent = null;
    private String mModule = null;
    private boolean mPermissionRequired;

    public static final String DATA_LABEL_PREFIX = "dataLabel_";
    public static final String API_DATA_LABEL_PREFIX = "apiDataLabel_";

    /**
     * Indented name-value line inside a CLASSDEF block; for example, APPTYPE with 1 prints '
     * APPTYPE 1'.
     */
    private static final String CLASSDEF_FIELD_FORMAT = "    %s %s";

    /**
     * Bit masks for the flags byte of the variable layout; each set bit means the matching 4-byte
     * entry is present. For example, flags 0x05 sets EXTENDS_OFFSET and PARENT_MODULE_ID, so only
     * those two ints are read and the statics entry and module id become zero.
     */
    public static enum ClassdefFlags {
        EXTENDS_OFFSET(1 << 0),
        STATICS_OFFSET(1 << 1),
        PARENT_MODULE_ID(1 << 2),
        MODULE_ID(1 << 3);

        private final byte mFlag;

        private ClassdefFlags(int flag) {
            mFlag = (byte) flag;
        }

        public final byte getFlag() {
            return mFlag;
        }

        public static boolean hasExtendsOffset(byte flag) {
            return (flag & EXTENDS_OFFSET.getFlag()) != 0;
        }

        public static boolean hasStaticsOffset(byte flag) {
            return (flag & STATICS_OFFSET.getFlag()) != 0;
        }

        public static boolean hasParentModuleId(byte flag) {
            return (flag & PARENT_MODULE_ID.getFlag()) != 0;
        }

        public static boolean hasModuleId(byte flag) {
            return (flag & MODULE_ID.getFlag()) != 0;
        }
    }

    /**
     * The buffer must sit just past the sentinel. offset is the position of that sentinel and
     * becomes the key resolve uses to look up the label.
     */
    public Classdef(
            ByteBuffer buffer,
            int offset,
            PrgContext prgContext,
            int sentinel) throws PrgReaderException {
        mOffset = offset;
        // Recorded so mSize counts exactly the bytes this constructor consumes.
        final int startPosition = buffer.position();

        mPermissionRequired = false;

        // Boxed so it can stay null in the fixed layout. The has* checks are only reached when
        // flagsPresent is true, because the || short-circuits first.
        Byte flags = null;

        // Variable-sized classdefs carry a flags byte naming the entries that follow.
        final boolean flagsPresent = sentinel == 0xC2A55DEF;
        if (flagsPresent) {
            flags = buffer.get();
        }

        // Offset of the parent class definition.
        if (!flagsPresent || ClassdefFlags.hasExtendsOffset(flags)) {
            mExtendsOffset = buffer.getInt();
            if (mExtendsOffset != 0) {
                // Builds a placeholder label from the section bits without a PrgContext, so an
                // unrecognized section already fails here, during parsing.
                mExtends = getExtends();
            }
        } else {
            mExtendsOffset = 0;
        }

        if (!flagsPresent || ClassdefFlags.hasStaticsOffset(flags)) {
            mStaticsEntry = buffer.getInt();
        } else {
            mStaticsEntry = 0;
        }

        if (!flagsPresent || ClassdefFlags.hasParentModuleId(flags)) {
            mParentModule = buffer.getInt();
        } else {
            mParentModule = 0;
        }

        if (!flagsPresent || ClassdefFlags.hasModuleId(flags)) {
            mModuleId = buffer.getInt();
        } else {
            mModuleId = 0;
        }

        // Determine the classes application type.
        mAppTypes = buffer.getShort();

        // The high bit flags the need for user consent.
        boolean permissionRequired = (mAppTypes & 0x8000) != 0;
        // Example: a raw value of 0x8001 sets mPermissionRequired and leaves mAppTypes as 1.
        // Clearing the bit keeps the APPTYPE value that write prints free of the flag.
        if (permissionRequired) {
            mPermissionRequired = permissionRequired;

            mAppTypes &= ~0x8000;
        }

        // Now read in the field definitions.
        mFields = new ArrayList<Fielddef>();
        // The variable layout stores the field count as an unsigned 16-bit value and the fixed
        // layout as an unsigned byte, so the fixed layout holds at most 255 fields.
        final int numFields
                = flagsPresent
                ? Utils.getUnsignedShort(buffer)
                : Utils.getUnsignedByte(buffer);
        for (int i = 0; i < numFields; ++i) {
            // Each Fielddef receives the sentinel so it can follow the same layout, and it reads
            // from the same buffer; the loop relies on it leaving the position at the next field.
            mFields.add(new Fielddef(buffer, prgContext, sentinel));
        }
        // The 4-byte sentinel was read before this constructor.
        mSize = 4 + buffer.position() - startPosition;
    }

    /**
     * Call after the constructor and before write to get real names. The label comes from the data
     * offset table entry at this classdef's own offset, falling back to the symbol of the module
     * id. Extends, statics, module and parent are then resolved in that order, each only when
     * non-zero and each throwing when no name is found. Finally every field is resolved.
     */
    public void resolve(PrgContext prgContext) throws PrgReaderException {
        DebugXml debugXml = prgContext.getDebugXml();

        DataEntryOffsetTable dataOffsetTable = null;
        if (debugXml != null) {
            dataOffsetTable = debugXml.getDataOffsetTable();
            if (dataOffsetTable != null) {
                DataEntryOffsetTableEntry dataOffsetTableEntry
                        = dataOffsetTable.get(mOffset);

                if (dataOffsetTableEntry != null) {
                    mLabel = dataOffsetTableEntry.getLabel();
                } else if (mModuleId != 0) {
                    mLabel = debugXml.getSymbol(mModuleId);
                }
                // For classdef, labels will be either data entries from the DataEntryOffsetTable,
                //  or the symbol of the module id.
                if (mLabel == null) {
                    throw new PrgReaderException("Could not resolve Classdef label: '"
                                + getClassdefLabel() + "'.");
                }
            }
        }
        // Also reached when there is no DebugXml or no data offset table, so resolution cannot
        // succeed without them.
        if (mLabel == null) {
            throw new PrgReaderException("Could not resolve Classdef label: '"
                    + getClassdefLabel() + "'.");
        }

        // Replaces the constructor's placeholder with a name from the context; on failure the
        // message shows the placeholder form from getExtends().
        if (mExtendsOffset != 0) {
            mExtends = getExtends(prgContext);
            if (mExtends == null) {
                throw new PrgReaderException("Could not resolve Classdef extends: '"
                        + getExtends() + "'.");
            }
        }

        if (mStaticsEntry != 0) {
            // Statics, module and parent ids are each looked up directly as symbols in the debug
            // XML.
            mStatics = debugXml.getSymbol(mStaticsEntry);
            if (mStatics == null) {
                throw new PrgReaderException("Could not resolve Classdef statics: '"
                        + getStatics() + "'.");
            }
        }

        if (mModuleId != 0) {
            mModule = debugXml.getSymbol(mModuleId);
            if (mModule == null) {
                throw new PrgReaderException("Could not resolve Classdef module: '"
                        + getModule() + "'.");
            }
        }

        if (mParentModule != 0) {
            mParent = debugXml.getSymbol(mParentModule);
            if (mParent == null) {
                throw new PrgReaderException("Could not resolve Classdef parent: '"
                        + getParent() + "'.");
            }
        }

        // Fields are resolved last, after every check on this classdef has passed.
        for (final Fielddef fd : mFields) {
            fd.resolve(prgContext);
        }
    }

    /**
     * Writes the classdef as assembly code.
     *
     * @param pw   The PrintWriter in which block will be written as assembly code.
     * @param sl   The HashMap of Stringdef labels and offsets of the context PRG.
     * @param cl   The HashMap of Containerdef labels and offsets of the context PRG.
     */
    public void write(
            PrintWriter pw,
            HashMap<Integer, String> sl,
            HashMap<Integer, String> cl) {
        // Output order is fixed: label, CLASSDEF, APPTYPE, optional PERMISSIONREQUIRED, then
        // EXTENDS, STATICENTRY, MODULEID and PARENT only for non-zero raw entries, then the fields
        // and END. sl and cl are passed unchanged to each Fielddef.
        pw.println(this.getClassdefLabel() + ":");
        pw.println("  CLASSDEF");
        pw.println(String.format(
                CLASSDEF_FIELD_FORMAT,
                "APPTYPE",
                Integer.toString(this.getAppTypes())));
        if (mPermissionRequired) {
            pw.println("    PERMISSIONREQUIRED");
        }
        if (mExtendsOffset != 0) {
            // The parent class is written as a reference with an '@' prefix, for example '
            // EXTENDS @dataLabel_<64>' while still unresolved.
            pw.println(String.format(
                    CLASSDEF_FIELD_FORMAT,
                    "EXTENDS",
                    "@" + mExtends));
        }
        if (mStaticsEntry != 0) {
            pw.println(String.format(
                    CLASSDEF_FIELD_FORMAT,
                    "STATICENTRY",
                    this.getStatics()));
        }
        if (mModuleId != 0) {
            pw.println(String.format(
                    CLASSDEF_FIELD_FORMAT,
                    "MODULEID",
                    this.getModule()));
        }
        if (mParentModule != 0) {
            pw.println(String.format(
                    CLASSDEF_FIELD_FORMAT,
                    "PARENT",
                    this.getParent()));
        }
        for (final Fielddef fd : mFields) {
            fd.write(pw, sl, cl);
        }
        pw.println("  END");
    }

    /**
     * Counts the bytes as read: 4 sentinel plus everything the constructor consumed. In the
     * fixed-size layout that is 4 sentinel + 4 x 4 entries + 2 app types + 1 field count = 23, plus
     * the fields.
     */
    public int getSize() {
        return mSize;
    }

    public int getClassdefOffset() {
        return mOffset;
    }

    /**
     * Before resolve, or after resolve fails, the label is built from the raw offset: offset 120
     * gives 'dataLabel_<120>'. resolve's error messages rely on this form.
     */
    public String getClassdefLabel() {
        if (mLabel == null) {
            return DATA_LABEL_PREFIX + "<" + Integer.toString(mOffset) + ">";
        } else {
            return mLabel;
        }
    }

    // Without a PrgContext, a placeholder label built from the raw offset is returned.
    public String getExtends() throws PrgReaderException {
        return getExtends(null);
    }

    /**
     * Chooses a label by the section value that Utils.getSectionOffset takes from mExtendsOffset.
     * With a context, only two sections can yield a name: section 0 via the data offset table,
     * keyed by the full offset, and 0x40000000 via the link table entry for the low 24 bits,
     * giving module symbol, underscore, class symbol. The other listed sections return null, which
     * resolve turns into an exception. Without a context, each known section gets a prefixed
     * placeholder over the low 24 bits, so a low part of 0x000010 gives '<16>'. A section not
     * listed in the active switch throws.
     */
    private String getExtends(PrgContext prgContext) throws PrgReaderException {
        String extendsLabel = null;
        final int sectionOffset = Utils.getSectionOffset(mExtendsOffset);
        if (prgContext != null) {
            DebugXml debugXml = prgContext.getDebugXml();
            DataEntryOffsetTable dataOffsetTable = debugXml.getDataOffsetTable();
            switch (sectionOffset) {
                case 0x80000000:
                case 0x10000000:
                case 0x20000000:
                case 0x30000000:
                    break;

                case 0:
                    if (dataOffsetTable != null) {
                        DataEntryOffsetTableEntry dataOffsetTableEntry
                                = dataOffsetTable.get(mExtendsOffset);

                        if (dataOffsetTableEntry != null) {
                            extendsLabel = dataOffsetTableEntry.getLabel();
                        }
                    }
                    break;

                case 0x40000000:
                    // If the module and class name for this class can be obtained,
                    // use those.
                    LinkTableEntry linkTableEntry
                            = prgContext.getLinkTableEntry(mExtendsOffset & 0xFFFFFF);

                    // A missing link table entry leaves the label null, which makes resolve throw.
                    if (linkTableEntry != null) {
                        String moduleSymbol = debugXml.getSymbol(linkTableEntry.getModuleId());
                        String classSymbol = debugXml.getSymbol(linkTableEntry.getClassId());
                        extendsLabel = moduleSymbol + "_" + classSymbol;
                    }
                    break;

                default:
                    throw new PrgReaderException("Unrecognized PRG section: "
                            + String.format("0x%08X", sectionOffset));
            }
        } else {
            switch (sectionOffset) {
                case 0x10000000:
                    extendsLabel = "codeLabel_" + "<"
                            + Integer.toString(mExtendsOffset & 0xFFFFFF)
                            + ">";
                    break;
                case 0:
                    extendsLabel = DATA_LABEL_PREFIX + "<"
                            + Integer.toString(mExtendsOffset & 0xFFFFFF)
                            + ">";
                    break;
                case 0x40000000:
                    extendsLabel = "linkTable_" + "<"
                            + Integer.toString(mExtendsOffset & 0xFFFFFF)
                            + ">";
                    break;
                case 0x50000000:
                    extendsLabel = "extendedCodeLabel_" + "<"
                            + Integer.toString(mExtendsOffset & 0xFFFFFF)
                            + ">";
                    break;
                case 0x30000000:
                    extendsLabel = "apiCodeLabel_" + "<"
                            + Integer.toString(mExtendsOffset & 0xFFFFFF)
                            + ">";
                    break;
                case 0x20000000:
                    extendsLabel = API_DATA_LABEL_PREFIX + "<"
                            + Integer.toString(mExtendsOffset & 0xFFFFFF)
                            + ">";
                    break;
                case 0x80000000:
                    extendsLabel = "symbolLabel_" + "<"
                            + Integer.toString(mExtendsOffset & 0xFFFFFF)
                            + ">";
                    break;
                default:
                    throw new PrgReaderException("Unrecognized PRG section: "
                            + String.format("0x%08X", sectionOffset));
            }
        }

        return extendsLabel;
    }

    public int getExtendsOffset() {
        return mExtendsOffset;
    }

    public String getStatics() {
        return getSymbol(mStaticsEntry, mStatics);
    }

    public int getStaticsOffset() {
        return mStaticsEntry;
    }

    public String getModule() {
        return getSymbol(mModuleId, mModule);
    }

    public int getModuleId() {
        return mModuleId;
    }

    public String getParent() {
        return getSymbol(mParentModule, mParent);
    }

    public int getParentId() {
        return mParentModule;
    }

    public short getAppTypes() {
        return mAppTypes;
    }

    /**
     * Returns the internal list itself, so a caller's changes affect later resolve and write
     * calls.
     */
    public ArrayList<Fielddef> getFields() {
        return mFields;
    }

    /**
     * Returns the resolved name, or a placeholder such as 'sym_<7>' for id 7 when resolve has not
     * set it.
     */
    private String getSymbol(int id, String str) {
        if (str == null) {
            return "sym_<" + Integer.toString(id) + ">";
        }
        else{
            return str;
        }
    }
}
