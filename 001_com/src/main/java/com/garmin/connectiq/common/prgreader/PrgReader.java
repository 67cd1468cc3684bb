package com.garmin.connectiq.common.prgreader;

import com.garmin.connectiq.common.debug.DebugXml;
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
 * PrgReader parses a binary code file (sometimes called a 'prg' file because that is how they are saved
 * on device. This reads the raw bytes and any requested sections and parses them into an appropriate
 * corresponding section that represents the data.
 */
public class PrgReader {
    public static final String SYMBOL_LABEL_PREFIX = "sym_";

    /**
     * Each section starts with a 4-byte sentinel and a 4-byte length, both read with readInt, so
     * both are big-endian.
     */
    private static final int SENTINEL_AND_LENGTH_BYTES = 8;
    
    private final DataInputStream mPrgInputStream;
    
    private final PrgContext mPrgContext;
    
    /**
     * As each section of a Prg gets read, they are stored here for later programmatic access.
     * The sections are put into a LinkedHashMap structure, which maintains the same ordering of
     * entries in the map according to their insertion order. This is important for maintaining a
     * constant iteration order when parsing and resolving data across the different program
     * sections.
     */
    private final Map<PrgSectionType, PrgSection> mParsedSections;
    
    /** Byte offset of each encountered section from the start of the input stream. */
    private final Map<PrgSectionType, Integer> mSectionOffsets;
    
    /**
     * Enum to contain information about all possible program sections that could be found in a Prg
     * prg File and the corresponding sentinel value.  These will be used to track the order of the
     * sections as they appeared in the input stream to keep for writing out after reading in final file.
     */
    public enum PrgSectionType {
        /**
         * Resolve order runs from 1 to 22 with no repeats and differs from declaration order,
         * which write uses. The third argument marks the sections written by write(pw, true).
         */
        HEADER( 0xD000D000, 1, false ),
        ENTRY_POINTS( 0x6060C0DE, 13, false ),
        PERMISSIONS(0x6000DB01, 2, true),
        DATA(0xDA7ABABE, 3, true),
        CODE(0xC0DEBABE, 4, true),
        EXTENDED_CODE(0xC0DE10AD, 5, true),
        LINK_TABLE(0xC1A557B1, 6, true),
        PC_TO_LINE_NUM(0xC0DE7AB1, 7, true),
        RESOURCES( 0xF00D600D, 8, true ),
        BACKGROUND_RESOURCES( 0xDEFECA7E, 9, true ),
        GLANCE_RESOURCES( 0xD00DFACE, 10, true),
        COMPLICATIONS( 0xFACEDA7A, 11, true ),
        WATCHFACE_CONFIG( 0xFACE00FF, 12, true ),
        EXCEPTIONS( 0x0ECE7105, 14, true ),
        EXTENDED_EXCEPTIONS(0xEECE7105, 15, true),
        SETTINGS( 0x5E771465, 16, true ),
        SYMBOLS( 0x5717B015, 17, false ),
        STRING_RESOURCE_SYMBOLS( 0xBAADA555, 18, false ),
        APP_UNLOCK( 0xD011AAA5, 19, false ),
        APP_STORE_SIGNATURE(0x00005161, 20, false),
        DEVELOPER_SIGNATURE(0xE1C0DE12, 21, false),
        DEBUG(0xD0000D1E, 22, true);
        
        /**
         * Filled in the static block below. The enum constants are built before that block runs,
         * so values() is complete there.
         */
        private final static Map<Integer, PrgSectionType> sectionMap =
                new HashMap<Integer, PrgSectionType>();
        
        // Load the hashtable so that we can look up program sections via their sentinel value.
        static {
            for (PrgSectionType s : PrgSectionType.values()) {
                sectionMap.put(s.getSentinel(), s);
            }

            // A second sentinel value also identifies the header.
            sectionMap.put(0xD000D00D, PrgSectionType.HEADER);
            
        }
        
        /**
         * Returns null for an unknown sentinel; parse then skips that section's bytes.
         */
        public static PrgSectionType getPrgSection(int sentinel) {
            return sectionMap.get(sentinel);
        }
        
        private final int mSentinel;
        
        /** The order which this section should be resolved */
        private final int mResolveOrder;
        
        private final boolean mDebugSection;
        
        private PrgSectionType(int sentinel, int resolveOrder, boolean debugSection) {
            mSentinel = sentinel;
            mResolveOrder = resolveOrder;
            mDebugSection = debugSection;
        }

        /**
         * Returns only the primary sentinel. The alternate header sentinel exists only in
         * sectionMap.
         */
        private int getSentinel() {
            return mSentinel;
        }
        
        public int getResolveOrder() {
            return mResolveOrder;
        }
        
        public boolean isDebugSection() {
            return mDebugSection;
        }
    }

    /**
     * Writes the bytes of the given sections after the Prg program has been parsed.
     */
    public static void writeBytes(LinkedHashMap<PrgSectionType, PrgSection> parsedSections, DataOutputStream outputStream) throws PrgReaderException {
        // Sections are emitted in the map's iteration order. The instance method passes a copy
        // that is in stream order.
        for (Map.Entry<PrgSectionType, PrgSection> entry : parsedSections.entrySet()) {
            PrgSection section = entry.getValue();
            section.writeBytes(outputStream);
        }
    }

    /**
     * Without debug.xml data, the context holds a null DebugXml.
     */
    public PrgReader(DataInputStream prgInputStream) {
        this(prgInputStream, null);
    }
    
    /**
     * Input stream should represent a Prg file to read.
     * @param prgInputStream representing a Prg file to read
     */
    public PrgReader(DataInputStream prgInputStream, DebugXml debugXml) {
        mPrgInputStream = prgInputStream;
        mPrgContext = new PrgContext(debugXml);
        mParsedSections = new LinkedHashMap<PrgSectionType, PrgSection>();
        mSectionOffsets = new HashMap<PrgSectionType, Integer>();
    }

    /**
     * Parse only the given program section.
     * @param targetSection The Prg program section type
     * @throws PrgReaderException
     */
    public void parse(PrgSectionType targetSection) throws PrgReaderException {
        // Still walks the whole stream; every other section is skipped.
        parse(Collections.singletonList(targetSection));
    }

    /**
     * Parse only program sections which appear in the sections list.
     * Need to generally parse module context so specific section data can be interpreted properly.
     * Other section data can still be parsed specifically and stored.
     * @param targetSections List of targeted program sections to parse
     * @throws PrgReaderException
     */
    public void parse(List<PrgSectionType> targetSections) throws PrgReaderException {
        // Byte position of the current sentinel from the start of the stream. Example: a first
        // section of length 16 takes 8 + 16 bytes, so the next one starts at 24.
        int offset = 0;
        try {
            // Fewer than 8 remaining bytes cannot hold a section header, so trailing bytes of that
            // size are ignored.
            while (mPrgInputStream.available() >= SENTINEL_AND_LENGTH_BYTES) {
                PrgSection prgSection = null;
                boolean updateCodeLabels = false;

                // Read binary sentinel and length and convert to section type.
                int sentinel = mPrgInputStream.readInt();
                PrgSectionType sectionType = PrgSectionType.getPrgSection(sentinel);
                int length = mPrgInputStream.readInt();
                
                // Checked before any allocation or skip, so a negative or oversized length fails
                // here with a clear message rather than a huge array or a negative array size.
                if (length < 0 || length > mPrgInputStream.available()) {
                    throw new PrgReaderException("Invalid PRG file provided: section length " + length
                            + " exceeds remaining data");
                }
                
                if (sectionType != null) {
                    // Recorded for every known section, whether parsed or not. A repeated section
                    // type keeps only its last offset.
                    mSectionOffsets.put(sectionType, offset);

                    // Figure out the section to parse.
                    switch (sectionType) {
                    case ENTRY_POINTS:
                        if (targetSections.contains(PrgSectionType.ENTRY_POINTS)) {
                            prgSection = new EntryPoints();
                        }
                        break;
                    case HEADER:
                        if (targetSections.contains(PrgSectionType.HEADER)) {
                            // The sentinel is passed on because two different sentinel values map
                            // to HEADER.
                            prgSection = new Header(sentinel);
                        }
                        break;
                    case DATA:
                        if (targetSections.contains(PrgSectionType.DATA)) {
                            prgSection = new Data( length );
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
                            // We want to update code labels once the PC to Line resolves giving
                            // name hints about some related code chunks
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
                            // We want to update code labels once the Exceptions resolves giving
                            // name hints about some related code chunks
                            updateCodeLabels = true;
                        }
                        break;
                    case EXTENDED_EXCEPTIONS:
                        if (targetSections.contains(PrgSectionType.EXTENDED_EXCEPTIONS)) {
                            prgSection = new Exceptions(Code.CodeType.EXTENDED);
                            // We want to update code labels once the Exceptions resolves giving
                            // name hints about some related code chunks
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
                        if ( targetSections.contains(PrgSectionType.DEBUG)) {
                            prgSection = new Debug(length);
                        }
                        break;
                    default:
                        break;
                    }
                }//end if
                
                //Read the section data
                if (prgSection != null) {
                    // The buffer wraps only this section's payload; the sentinel and length have
                    // already been consumed.
                    byte[] sectionBytes = new byte[length];
                    mPrgInputStream.read(sectionBytes); // Read once
                    
                    // Parse the bytes.
                    prgSection.parse(ByteBuffer.wrap(sectionBytes), mPrgContext);
                    // A repeated type replaces the earlier section but keeps its first insertion
                    // position in the LinkedHashMap.
                    mParsedSections.put(sectionType, prgSection);

                    // Now process PC to line and exceptions since we have code
                    if (updateCodeLabels) {
                        Code code;
                        ExtendedCode extendedCode;
                        
                        // Add code labels for project code sections calculated in PC to Line after the sections
                        // have been parsed
                        if (mParsedSections.containsKey(PrgSectionType.CODE)) {
                            code = (Code) mParsedSections.get(PrgSectionType.CODE);
                            code.updateCodeLabels(mPrgContext);
                        }
                        
                        // Add x code labels for project code sections calculated in PC to Line after the sections
                        // have been parsed 
                        if (mParsedSections.containsKey(PrgSectionType.EXTENDED_CODE)) {
                            extendedCode = (ExtendedCode) mParsedSections.get(PrgSectionType.EXTENDED_CODE);
                            extendedCode.updateCodeLabels(mPrgContext);
                        }
                    }
                }
                else {
                    // Skip over any data we couldn't parse
                    mPrgInputStream.skipBytes(length);
                }

                offset += SENTINEL_AND_LENGTH_BYTES;
                offset += length;
            } // while (mPrgInputStream.available())
            
            // The stream is closed only after a clean pass; when an exception is thrown it is left
            // open.
            mPrgInputStream.close();
            
        } catch (IOException | BufferUnderflowException ex) {
            throw new PrgReaderException("Invalid PRG file provided: " + ex.getMessage());
        }
    }

    /**
     * Resolve all of the sections after parsing.
     * @throws PrgReaderException
     */
    public void resolve() throws PrgReaderException {

        // Sections run in resolve order, not stream order. Example: ENTRY_POINTS (13) resolves
        // after WATCHFACE_CONFIG (12) even if it appeared first. Later sections can rely on labels
        // that earlier ones put in the context.
        List<PrgSectionType> sections = new ArrayList<PrgSectionType>(mParsedSections.keySet());
        sections.sort(Comparator.comparing(PrgSectionType::getResolveOrder));

        for (PrgSectionType s : sections) {
            mParsedSections.get(s).resolve(mPrgContext);
        }
    }
    
    /**
     * Write out all of the sections in this parsed program file.
     */
    public void write(PrintWriter pw) {
        write(pw, false);
    }

    /**
     * Write out the sections in this parsed program file.
     * Note: When writeDebugSections is set, only debug sections are written.
     */
    public void write(PrintWriter pw, boolean writeDebugSections) {

        List<PrgSectionType> sections = new ArrayList<PrgSectionType>(mParsedSections.keySet());
        // Uses enum declaration order, which differs from both stream order and resolve order.
        sections.sort(Comparator.comparing(Enum::ordinal));
        for (PrgSectionType s : sections ) {
            // In debug mode, non-debug sections are left out entirely.
            if ( writeDebugSections ) {
                if ( s.isDebugSection() ) {
                    mParsedSections.get(s).write(pw);
                }
                continue;
            }
            mParsedSections.get(s).write(pw);
        }
    }


    /**
     * Write out all of the sections in this parsed program file back to the output stream.
     */
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException {
        // The copy keeps stream order, so bytes come out in the order the sections were read.
        // Sections that were skipped are not written.
        writeBytes(new LinkedHashMap<PrgReader.PrgSectionType, PrgSection>(mParsedSections), outputStream);
    }
    
    /**
     * Get the parsed sections from a loaded App.
     * @return The map of parsed sections.
     */
    public Map<PrgSectionType, PrgSection> getParsedSections() {
        // Returns the live map, so changes affect later resolve, write and writeBytes calls.
        return mParsedSections;
    }

    /**
     * Get a parsed section from a loaded App.
     * @param section The section type to get.
     * @return The parsed section.
     */
    public PrgSection getParsedSection(PrgSectionType section) {
        return mParsedSections.get(section);
    }

    /**
     * Get the byte offset of a section within the Prg file.
     * @param section The section type to look up.
     * @return The section offset, or 0 if the section was not encountered.
     */
    public int getSectionOffset(PrgSectionType section) {
        Integer offset = mSectionOffsets.get(section);
        if (offset != null) {
            return offset;
        }
        return 0;
    }
}
