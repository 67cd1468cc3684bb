package com.garmin.connectiq.common.prgreader;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.prgreader.activityfilter.ActivityFilter;
import com.garmin.connectiq.common.prgreader.appstoresignature.AppStoreSignatureBlock;
import com.garmin.connectiq.common.prgreader.appunlock.AppUnlock;
import com.garmin.connectiq.common.prgreader.code.Code;
import com.garmin.connectiq.common.prgreader.code.ExtendedCode;
import com.garmin.connectiq.common.prgreader.complications.Complications;
import com.garmin.connectiq.common.prgreader.data.Data;
import com.garmin.connectiq.common.prgreader.debug.Debug;
import com.garmin.connectiq.common.prgreader.developersignature.DeveloperSignatureBlock;
import com.garmin.connectiq.common.prgreader.entrypoints.EntryPoints;
import com.garmin.connectiq.common.prgreader.exceptions.Exceptions;
import com.garmin.connectiq.common.prgreader.header.Header;
import com.garmin.connectiq.common.prgreader.linktable.LinkTable;
import com.garmin.connectiq.common.prgreader.pctolinenumber.PcToLineNumber;
import com.garmin.connectiq.common.prgreader.permissions.Permissions;
import com.garmin.connectiq.common.prgreader.resourceblock.ResourceBlock;
import com.garmin.connectiq.common.prgreader.settings.Settings;
import com.garmin.connectiq.common.prgreader.stringresourcesymbols.StringResourceSymbols;
import com.garmin.connectiq.common.prgreader.symbols.Symbols;
import com.garmin.connectiq.common.prgreader.watchfaceConfig.WatchfaceConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a PRG as a run of sections, each an int sentinel, an int length, then that many bytes.
 * Call parse, then resolve, then write or writeBytes.
 */
public class PrgReader {

    public static final String SYMBOL_LABEL_PREFIX = "sym_";

    /**
     * Size of the sentinel and length fields that precede every section.
     */
    private static final int SENTINEL_AND_LENGTH_BYTES = 8;

    /**
     * DEBUG sections are the only ones kept by write(pw, true).
     */
    public enum WriteType {
        DEBUG,
        HIDDEN,
    }

    /**
     * Sections of a prg. The prg binary is organized by sections, that are marked
     * by a 4 byte sentinel value and the length of this section. The sentinel sits
     * at the very start of the section, which the length sitting immediately
     * succeeding, going into the following block of memory.
     */
    public enum PrgSectionType {

        // Sentinel and visible order of the Header section.
        HEADER(0xD000D000, 1, WriteType.HIDDEN),

        // Hidden PRG sections.
        ENTRY_POINTS(0x6060C0DE, 13, WriteType.HIDDEN),

        // Visible and debuggable PRG sections.
        PERMISSIONS(0x6000DB01, 2, WriteType.DEBUG),
        /**
         * Declaration order sets text output order (write sorts by ordinal). The number sets
         * resolve order. For example, ENTRY_POINTS is written second but resolved thirteenth.
         */
        DATA(0xDA7ABABE, 3, WriteType.DEBUG),
        CODE(0xC0DEBABE, 4, WriteType.DEBUG),
        EXTENDED_CODE(0xC0DE10AD, 5, WriteType.DEBUG),
        LINK_TABLE(0xC1A557B1, 6, WriteType.DEBUG),
        PC_TO_LINE_NUM(0xC0DE7AB1, 7, WriteType.DEBUG),
        RESOURCES(0xF00D600D, 8, WriteType.DEBUG),
        BACKGROUND_RESOURCES(0xDEFECA7E, 9, WriteType.DEBUG),
        GLANCE_RESOURCES(0xD00DFACE, 10, WriteType.DEBUG),
        COMPLICATIONS(0xFACEDA7A, 11, WriteType.DEBUG),
        WATCHFACE_CONFIG(0xFACE00FF, 12, WriteType.DEBUG),
        EXCEPTIONS(0x0ECE7105, 14, WriteType.DEBUG),
        EXTENDED_EXCEPTIONS(0xEECE7105, 15, WriteType.DEBUG),
        SETTINGS(0x5E771465, 16, WriteType.DEBUG),

        // Signature sections
        SYMBOLS(0x5717B015, 17, WriteType.HIDDEN),
        STRING_RESOURCE_SYMBOLS(0xBAADA555, 18, WriteType.HIDDEN),
        APP_UNLOCK(0xD011AAA5, 19, WriteType.HIDDEN),
        APP_STORE_SIGNATURE(0x00005161, 20, WriteType.HIDDEN),
        DEVELOPER_SIGNATURE(0xE1C0DE12, 21, WriteType.HIDDEN),

        // Debug information.
        DEBUG(0xD0000D1E, 22, WriteType.DEBUG),

        ACTIVITY_FILTER(0xBE117011, 23, WriteType.HIDDEN);

        // Map section sentinels to their section types.
        private final static Map<Integer, PrgSectionType> sectionMap = new HashMap<Integer, PrgSectionType>();
        static {
            // Sentinels must be unique. A repeat would make the later constant hide the earlier
            // one in lookups.
            for (PrgSectionType s : values()) {
                sectionMap.put(s.getSentinel(), s);
            }
            // The Header also has an alternate sentinel.
            sectionMap.put(0xD000D00D, HEADER);
        }

        /**
         * Returns null for an unknown sentinel.
         */
        public static PrgSectionType getPrgSection(int sentinel){
            return sectionMap.get(sentinel);
        }

        private final int mSentinel;
        private final int mResolveOrder;
        private final WriteType mWriteType;

        private PrgSectionType(int sentinel, int resolveOrder, WriteType writeType) {
            this.mSentinel = sentinel;
            this.mResolveOrder = resolveOrder;
            this.mWriteType = writeType;
        }

        private int getSentinel() {
            return mSentinel;
        }

        public int getResolveOrder() {
            return mResolveOrder;
        }

        public boolean isDebugSection() {
            return mWriteType == WriteType.DEBUG;
        }
    }

    /**
     * Provide custom byte writer accepting a specific list of PrgReaderSections
     * that might not match a contiguous region of an actual PrgReader.
     */
    public static void writeBytes(LinkedHashMap<PrgSectionType, PrgSection> parsedSections,
                                  DataOutputStream outputStream) throws PrgReaderException {
        // Writes in the map's iteration order. For a LinkedHashMap that is insertion (parse)
        // order, not resolve or declaration order.
        for (Map.Entry<PrgSectionType, PrgSection> e : parsedSections.entrySet()) {
            e.getValue().writeBytes(outputStream);
        }
    }

    private final DataInputStream mPrgInputStream;

    private final PrgContext mPrgContext;

    private final Map<PrgSectionType, PrgSection> mParsedSections;

    private final Map<PrgSectionType, Integer> mSectionOffsets;

    private final List<Integer> mUnknownSentinels;

    /**
     * Initialize the PrgReader with a DataInputStream.
     * @param prg - DataInputStream of prg file or prg album section, starting at offset 0.
     */
    public PrgReader(DataInputStream prg) {
        this(prg, null);
    }

    /**
     * Initialize the PrgReader with a DataInputStream and DebugXml object.
     * @param prg - DataInputStream of prg file or prg album section, starting at offset 0.
     * @param debugXml - DebugXml which contains a mapping of symbol IDs to the symbo names
     */
    public PrgReader(DataInputStream prg, DebugXml debugXml) {
        mPrgInputStream = prg;
        mPrgContext = new PrgContext(debugXml);
        mParsedSections = new LinkedHashMap<>();
        mSectionOffsets = new HashMap<>();
        mUnknownSentinels = new ArrayList<>();
    }

    /**
     * Parse a single target section within the PRG.
     *
     * @param targetSection - PrgReaderSection to exclusively parse.
     * @throws PrgReaderException - Thrown if an error occurs parsing the PRG.
     */
    public void parse(PrgSectionType targetSection) throws PrgReaderException {
        parse(Collections.singletonList(targetSection));
    }

    /**
     * Parse the target sections within the PRG.
     *
     * @param targetSections - PrgReaderSections to exclusively parse.
     * @throws PrgReaderException - Thrown if an error occurs parsing the PRG.
     */
    public void parse(List<PrgSectionType> targetSections) throws PrgReaderException {
        // Reads the stream to its end and closes it, so a reader is meant to be parsed only once.
        // Pass every wanted section in a single call.
        try {
            // Track number of bytes read to map section offsets relative to the PRG stream.
            int streamOffset = 0;

            // Minimum section will always be 8 bytes.
            while (mPrgInputStream.available() >= SENTINEL_AND_LENGTH_BYTES) {

                // Track if we should rebuild the labels for the code sections.
                PrgSection prgSection = null;
                boolean updateCodeLabels = false;

                // Retrieve the Section sentinel and length and parse that number of bytes
                // after.
                int sentinel = mPrgInputStream.readInt();
                PrgSectionType sectionType = PrgSectionType.getPrgSection(sentinel);
                int length = mPrgInputStream.readInt();

                // Only sections about to be parsed are range-checked, because only their bytes are
                // allocated and read. A negative length would make the byte array throw.
                if (sectionType != null && targetSections.contains(sectionType)
                        && (length < 0 || length > mPrgInputStream.available())) {
                    throw new PrgReaderException("Invalid PRG file provided: section length " + length
                            + " is out of range");
                }

                if (sectionType != null) {

                    // Record the offset of every known section within the stream.
                    mSectionOffsets.put(sectionType, streamOffset);

                    switch (sectionType) {
                        case ENTRY_POINTS:

                            if (targetSections.contains(PrgSectionType.ENTRY_POINTS)) {
                                prgSection = new EntryPoints();
                            }
                            break;
                        case HEADER:

                            if (targetSections.contains(PrgSectionType.HEADER)) {
                                // Header takes the sentinel because two sentinels both map to
                                // HEADER.
                                prgSection = new Header(sentinel);
                            }
                            break;
                        case DATA:

                            if (targetSections.contains(PrgSectionType.DATA)) {
                                prgSection = new Data(length);
                            }
                            break;
                        case CODE:

                            if (targetSections.contains(PrgSectionType.CODE)) {
                                prgSection = new Code();
                            }
                            break;
                        case EXTENDED_CODE:

                            if (targetSections.contains(PrgSectionType.EXTENDED_CODE)) {
                                prgSection = new ExtendedCode();
                            }
                            break;
                        case RESOURCES:

                            if (targetSections.contains(PrgSectionType.RESOURCES)) {
                                prgSection = new ResourceBlock(PrgContext.PolyAppType.FOREGROUND);
                            }
                            break;
                        case BACKGROUND_RESOURCES:

                            if (targetSections.contains(PrgSectionType.BACKGROUND_RESOURCES)) {
                                prgSection = new ResourceBlock(PrgContext.PolyAppType.BACKGROUND);
                            }
                            break;
                        case GLANCE_RESOURCES:

                            if (targetSections.contains(PrgSectionType.GLANCE_RESOURCES)) {
                                prgSection = new ResourceBlock(PrgContext.PolyAppType.GLANCE);
                            }
                            break;
                        case COMPLICATIONS:
                            if (targetSections.contains(PrgSectionType.COMPLICATIONS)) {
                                prgSection = new Complications();
                            }
                            break;
                        case WATCHFACE_CONFIG:
                            if (targetSections.contains(PrgSectionType.WATCHFACE_CONFIG)) {
                                prgSection = new WatchfaceConfig();
                            }
                            break;
                        case PC_TO_LINE_NUM:
                            if (targetSections.contains(PrgSectionType.PC_TO_LINE_NUM)) {
                                prgSection = new PcToLineNumber();
                                // These sections add labels at code offsets. CODE and
                                // EXTENDED_CODE sections already parsed are relabelled below. Ones
                                // that come later in the stream are not touched here.
                                updateCodeLabels = true;
                            }
                            break;
                        case LINK_TABLE:
                            if (targetSections.contains(PrgSectionType.LINK_TABLE)) {
                                prgSection = new LinkTable();
                            }
                            break;
                        case PERMISSIONS:
                            if (targetSections.contains(PrgSectionType.PERMISSIONS)) {
                                prgSection = new Permissions();
                            }
                            break;
                        case EXCEPTIONS:
                            if (targetSections.contains(PrgSectionType.EXCEPTIONS)) {
                                prgSection = new Exceptions(Code.CodeType.TRADITIONAL);
                                updateCodeLabels = true;
                            }
                            break;
                        case EXTENDED_EXCEPTIONS:
                            if (targetSections.contains(PrgSectionType.EXTENDED_EXCEPTIONS)) {
                                prgSection = new Exceptions(Code.CodeType.EXTENDED);
                                updateCodeLabels = true;
                            }
                            break;
                        case SYMBOLS:
                            if (targetSections.contains(PrgSectionType.SYMBOLS)) {
                                prgSection = new Symbols();
                            }
                            break;
                        case STRING_RESOURCE_SYMBOLS:
                            if (targetSections.contains(PrgSectionType.STRING_RESOURCE_SYMBOLS)) {
                                prgSection = new StringResourceSymbols();
                            }
                            break;
                        case SETTINGS:
                            if (targetSections.contains(PrgSectionType.SETTINGS)) {
                                prgSection = new Settings();
                            }
                            break;
                        case APP_UNLOCK:
                            if (targetSections.contains(PrgSectionType.APP_UNLOCK)) {
                                prgSection = new AppUnlock();
                            }
                            break;
                        case APP_STORE_SIGNATURE:
                            if (targetSections.contains(PrgSectionType.APP_STORE_SIGNATURE)) {
                                prgSection = new AppStoreSignatureBlock();
                            }
                            break;
                        case DEVELOPER_SIGNATURE:
                            if (targetSections.contains(PrgSectionType.DEVELOPER_SIGNATURE)) {
                                prgSection = new DeveloperSignatureBlock();
                            }
                            break;
                        case DEBUG:
                            if (targetSections.contains(PrgSectionType.DEBUG)) {
                                prgSection = new Debug(length);
                            }
                            break;
                        case ACTIVITY_FILTER:
                            if (targetSections.contains(PrgSectionType.ACTIVITY_FILTER)) {
                                prgSection = new ActivityFilter();
                            }
                            break;
                    }
                } else if (sentinel != 0 && length != 0) {
                    // Unknown non-empty sections are recorded and skipped. Zero sentinels or
                    // lengths are treated as padding.
                    mUnknownSentinels.add(sentinel);
                }

                if (prgSection != null) {
                    // Each section parses from its own buffer of exactly length bytes, so it
                    // cannot read into the next section. Over-reading raises
                    // BufferUnderflowException, which is reported below as an invalid PRG.
                    byte[] sectionBytes = new byte[length];
                    mPrgInputStream.readFully(sectionBytes);
                    prgSection.parse(ByteBuffer.wrap(sectionBytes), mPrgContext);
                    // A second section of the same type replaces the first. LinkedHashMap keeps
                    // the original insertion position.
                    mParsedSections.put(sectionType, prgSection);
                    if (updateCodeLabels) {
                        if (mParsedSections.containsKey(PrgSectionType.CODE)) {
                            Code code = (Code) mParsedSections.get(PrgSectionType.CODE);
                            code.updateCodeLabels(mPrgContext);
                        }
                        if (mParsedSections.containsKey(PrgSectionType.EXTENDED_CODE)) {
                            ExtendedCode code = (ExtendedCode) mParsedSections.get(PrgSectionType.EXTENDED_CODE);
                            code.updateCodeLabels(mPrgContext);
                        }
                    }
                } else {
                    mPrgInputStream.skipBytes(length);
                }
                // Offsets count the 8-byte header plus the body. A section of length 100 at offset
                // 0 puts the next sentinel at 108.
                streamOffset += SENTINEL_AND_LENGTH_BYTES;
                streamOffset += length;
            }
            mPrgInputStream.close();
        } catch (IOException | BufferUnderflowException e) {
            throw new PrgReaderException("Invalid PRG file provided: " + e.getMessage());
        }
    }

    /**
     * Resolve all the parsed sections within the PRG, ordered by their resolve order.
     *
     * @throws PrgReaderException - Thrown if an error occurs resolving the PRG.
     */
    public void resolve() throws PrgReaderException {
        // Sections resolve by resolve order, not parse order, so labels added to the context by
        // earlier resolves are there for later ones. The order numbers are unique, so no ties
        // arise.
        List<PrgSectionType> sections = new ArrayList<>(mParsedSections.keySet());
        sections.sort(Comparator.comparing(PrgSectionType::getResolveOrder));
        for (PrgSectionType s : sections) {
            mParsedSections.get(s).resolve(mPrgContext);
        }
    }

    /**
     * Write PrgReader section to a text printWriter object.
     *
     * @param pw - PrintWriter to write to.
     */
    public void write(PrintWriter pw) {
        write(pw, false);
    }

    /**
     * Write PrgReader section to a text printWriter object.
     *
     * @param pw - PrintWriter to write to.
     * @param writeDebugSections - If true, only debug sections are written.
     */
    public void write(PrintWriter pw, boolean writeDebugSections) {
        List<PrgSectionType> sections = new ArrayList<>(mParsedSections.keySet());
        sections.sort(Comparator.comparing(PrgSectionType::ordinal));
        for (PrgSectionType s : sections) {
            // With the flag set, HIDDEN sections such as HEADER and the signatures are left out.
            if (writeDebugSections) {
                if (s.isDebugSection()) {
                    mParsedSections.get(s).write(pw);
                }
            } else {
                mParsedSections.get(s).write(pw);
            }
        }
    }

    /**
     * Write PrgReader section to a dataOutputStream object.
     *
     * @param outputStream - stream to write PrgReaderSections to.
     */
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException {
        // Writes in parse order, through a copy of the section map.
        writeBytes(new LinkedHashMap<>(mParsedSections), outputStream);
    }

    /**
     * Returns the live map. Changes made by the caller affect later resolve and write calls.
     */
    public Map<PrgSectionType, PrgSection> getParsedSections() {
        return mParsedSections;
    }

    public PrgSection getParsedSection(PrgSectionType section) {
        return mParsedSections.get(section);
    }

    /**
     * Returns 0 both for a section at the start of the stream and for one never seen. Use
     * getParsedSections or the unknown list to tell these apart.
     */
    public int getSectionOffset(PrgSectionType section) {
        Integer offset = mSectionOffsets.get(section);
        if (offset != null) {
            return offset.intValue();
        }
        return 0;
    }

    /**
     * Holds sentinels that matched no section type, in stream order, repeats included. Zero-length
     * and zero-sentinel padding is not listed.
     */
    public List<Integer> getUnknownSentinels() {
        return mUnknownSentinels;
    }
}
