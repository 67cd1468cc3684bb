/*
 * Parses a binary resource block into symbol tables, resource records and readable labels for each
 * symbol id. parse reads a top-level table of (symbol id, offset) pairs, then each sub-table it
 * points to, then each per-language string table, and finally the resource record behind every
 * entry. Every read after the first opens a fresh stream over the whole block, so offsets count
 * from the block start. Labels are built from DebugXml symbol names through findSymbol. Entries of
 * the Barrels table recurse into new ResourcePrgBlock instances over the same bytes, and results
 * are read through the getters once parse returns.
 */
package com.garmin.connectiq.common.prgreader.resourceblock;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.SymbolTableEntry;
import com.garmin.connectiq.common.monkeyc.ResourceType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to read a resource block and extract information.
 */
public class ResourcePrgBlock {

    /**
     * Maps CIQ language codes to Connect locale codes.
     */
    private static final HashMap<String,String[]> CIQ_TO_CONNECT_EE_MAP = new HashMap<String,String[]>();
    static {
        // Within this class only the keys are consulted, by removeEnds, to decide whether a
        // bracketed string-table name counts as a language; the locale arrays are never read here.
        CIQ_TO_CONNECT_EE_MAP.put("valyrian", new String[] {"default"});
        CIQ_TO_CONNECT_EE_MAP.put("ara", new String[] {"ar-EG", "ar-IQ", "ar-KW", "ar-LB", "ar-MA", "ar-OM", "ar-QA"});
        CIQ_TO_CONNECT_EE_MAP.put("aze", new String[] {"az-AZ"});
        CIQ_TO_CONNECT_EE_MAP.put("bel", new String[] {"be-BY"});
        CIQ_TO_CONNECT_EE_MAP.put("bul", new String[] {"bg-BG"});
        CIQ_TO_CONNECT_EE_MAP.put("zhs", new String[] {"zh-CN", "zh-SG"});
        CIQ_TO_CONNECT_EE_MAP.put("zht", new String[] {"zh-TW"});
        CIQ_TO_CONNECT_EE_MAP.put("ces", new String[] {"cs-CZ"});
        CIQ_TO_CONNECT_EE_MAP.put("dan", new String[] {"da-DK"});
        CIQ_TO_CONNECT_EE_MAP.put("deu", new String[] {"de-DE", "de-AT", "de-CH"});
        CIQ_TO_CONNECT_EE_MAP.put("gre", new String[] {"el-GR"});
        CIQ_TO_CONNECT_EE_MAP.put("eng", new String[] {"en-PH", "en-US", "en-GB","en-AU","en-CA","en-IE","en-NZ","en-ZA","en-IN"});
        CIQ_TO_CONNECT_EE_MAP.put("est", new String[] {"et-EE"});
        CIQ_TO_CONNECT_EE_MAP.put("fin", new String[] {"fi-FI"});
        CIQ_TO_CONNECT_EE_MAP.put("fre", new String[] {"fr-LU", "fr-FR", "fr-BE"});
        CIQ_TO_CONNECT_EE_MAP.put("hrv", new String[] {"hr-HR"});
        CIQ_TO_CONNECT_EE_MAP.put("hun", new String[] {"hu-HU"});
        CIQ_TO_CONNECT_EE_MAP.put("ind", new String[] {"id-ID"});
        CIQ_TO_CONNECT_EE_MAP.put("ita", new String[] {"it-IT"});
        CIQ_TO_CONNECT_EE_MAP.put("heb", new String[] {"he-IL"});
        CIQ_TO_CONNECT_EE_MAP.put("jpn", new String[] {"ja-JP"});
        CIQ_TO_CONNECT_EE_MAP.put("kor", new String[] {"ko-KR"});
        CIQ_TO_CONNECT_EE_MAP.put("lav", new String[] {"lv-LV"});
        CIQ_TO_CONNECT_EE_MAP.put("lit", new String[] {"lt-LT"});
        CIQ_TO_CONNECT_EE_MAP.put("zsm", new String[] {"ms-MY"});
        CIQ_TO_CONNECT_EE_MAP.put("nob", new String[] {"nb-NO"});
        CIQ_TO_CONNECT_EE_MAP.put("dut", new String[] {"nl-NL", "nl-BE"});
        CIQ_TO_CONNECT_EE_MAP.put("pol", new String[] {"pl-PL"});
        CIQ_TO_CONNECT_EE_MAP.put("por", new String[] {"pt-BR", "pt-PT"});
        CIQ_TO_CONNECT_EE_MAP.put("ron", new String[] {"ro_RO"});
        CIQ_TO_CONNECT_EE_MAP.put("rus", new String[] {"ru-RU"});
        CIQ_TO_CONNECT_EE_MAP.put("slo", new String[] {"sk-SK"});
        CIQ_TO_CONNECT_EE_MAP.put("slv", new String[] {"sl-SI"});
        CIQ_TO_CONNECT_EE_MAP.put("spa", new String[] {"es-ES", "es-AR", "es-CL", "es-MX", "es-US"});
        CIQ_TO_CONNECT_EE_MAP.put("swe", new String[] {"sv-SE"});
        CIQ_TO_CONNECT_EE_MAP.put("tha", new String[] {"th-TH" });
        CIQ_TO_CONNECT_EE_MAP.put("tur", new String[] {"tr-TR"});
        CIQ_TO_CONNECT_EE_MAP.put("ukr", new String[] {"uk-UA"});
        CIQ_TO_CONNECT_EE_MAP.put("vie", new String[] {"vi-VN"});
    }

    private static final String DEFAULT_LANGUAGE_CODE = "valyrian";

    /**
     * Top-level table of the block (or of the barrel being parsed), replaced by parse with the
     * table read at the start of the stream.
     */
    private ResourceSymbolTable mMainResourceSymbolTable = new ResourceSymbolTable();
    /**
     * Stays null until parse meets the entry whose symbol id equals mStringsSymbolId; its entries
     * point at one string table per language.
     */
    private ResourceSymbolTable mStringsResourceSymbolTable;
    /**
     * Holds every non-string sub-table and every per-language string table, keyed by symbol id.
     * The strings table itself is left out because its branch continues before the put.
     */
    private Map<Integer, ResourceSymbolTable> mSymbolIdToSymbolTableMap = new HashMap<>();
    /**
     * Non-string records keyed by the label symbol id of their table entry.
     */
    private Map<Integer, ResourceEntryObject> mResourceEntries = new HashMap<>();
    /**
     * String records keyed by language table id plus string id, so the same string id in two
     * languages does not collide.
     */
    private Map<StringResourceItemKey, ResourceEntryObject> mStringResourceEntries = new HashMap<>();
    /**
     * Symbol id to label, e.g. "resource_cmp_bitmaps_jump_table" for the Drawables table. The same
     * map also receives hash-code keys for generated table ids.
     */
    private Map<Integer, String> mLabelMap;
    private List<IResourceItem> mResourceItemsInTableOrder = new ArrayList<>();
    private final int mStringsSymbolId;

    /**
     * Starts as DEFAULT_LANGUAGE_CODE and is overwritten by removeEnds each time it strips a
     * bracketed name that is a key of CIQ_TO_CONNECT_EE_MAP.
     */
    private String mLanguage;

    /**
     * One nested instance per entry of the Barrels table, filled only by a top-level parse, where
     * barrelName is null.
     */
    private ArrayList<ResourcePrgBlock> mResourcePrgBlockBarrels;

    /**
     * Constructor
     * @param stringsSymbolId symbol id of the strings table whose string resources will be extracted.
     */
    public ResourcePrgBlock(int stringsSymbolId) {
        mLabelMap = new HashMap<>();
        mStringsSymbolId = stringsSymbolId;
        mLanguage = DEFAULT_LANGUAGE_CODE;
        mResourcePrgBlockBarrels = new ArrayList<>();
    }

    /**
     * Parse the resource block.
     */
    public void parse(PrgBlock resourceBlock, DebugXml mainResource, int barrelOffset, String barrelName) throws Exception
    {
        // getBlockData supplies the whole block. This first stream alone honours barrelOffset,
        // while the sub-table and record streams below always start from the block's beginning.
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(resourceBlock.getBlockData()));
        if (barrelName != null) {
            // When parsing barrels, we will need to jump into the barrel to start where it starts.
            inputStream.skipBytes(barrelOffset);
        }

        // Reads the table at the current position: the block start, or the barrel start when a
        // barrel is parsed.
        mMainResourceSymbolTable = readSymbolTable(inputStream, false);

        // If we parse a barrel, the resource doesn't have a symbolId in the debug.xml, so we generate one.
        if (barrelName != null && mMainResourceSymbolTable.getTableSymbolId() == -1) {
            // A barrel's table has no debug symbol, so its hash code becomes the id, and the same
            // value keys its label in mLabelMap.
            mMainResourceSymbolTable.setTableSymbolId(mMainResourceSymbolTable.hashCode());
            // we can use the hashcode of the resourceSymbolTable as symbol id.
            mLabelMap.put(mMainResourceSymbolTable.hashCode(), "resource_cmp_barrels_jump_table");
        }
        for(ResourceSymbolTableEntry entry : mMainResourceSymbolTable) {

            // A new stream per entry positioned at entry.getOffset(), so the order of reads never
            // matters and each offset is absolute within the block.
            ByteArrayInputStream tableByteStream = new ByteArrayInputStream(resourceBlock.getBlockData());
            tableByteStream.skip(entry.getOffset());
            DataInputStream tableInputStream = new DataInputStream(tableByteStream);
            // The strings table is recognised only by comparing against the id given to the
            // constructor.
            boolean isStrings = entry.getSymbolId() == mStringsSymbolId;
            ResourceSymbolTable table = readSymbolTable(tableInputStream, isStrings);
            table.setTableSymbolId(entry.getSymbolId());
            // if we are not in a barrel.
            if (barrelName == null) {
                // strings are handled differently, we will try to resolve the labels of the resources after parsing the strings table.
                if (isStrings) {
                    // Kept aside because its entries are language tables, not resources; they are
                    // read in the loop after this one.
                    mStringsResourceSymbolTable = table;
                    mLabelMap.put(entry.getSymbolId(), "resource_cmp_strings_jump_table");
                    continue;
                } else {
                    // findSymbol returns the decimal id when no name is found, so label is never
                    // null, and an unnamed table falls to default and gets no label.
                    String label = findSymbol(entry.getSymbolId(), mainResource);
                    switch (label) {
                        case "Drawables":
                            mLabelMap.put(entry.getSymbolId(), "resource_cmp_bitmaps_jump_table");
                            break;
                        case "Fonts":
                            mLabelMap.put(entry.getSymbolId(), "resource_cmp_fonts_jump_table");
                            break;
                        case "JsonData":
                            mLabelMap.put(entry.getSymbolId(), "resource_cmp_jsonData_jump_table");
                            break;
                        case "Barrels":
                            mLabelMap.put(entry.getSymbolId(), "resource_cmp_barrels_jump_table");
                            break;
                        default:
                            break;
                    }
                }
                mSymbolIdToSymbolTableMap.put(entry.getSymbolId(), table);
            } else {
                // if we are parsing a barrel
                if (isStrings) {
                    mStringsResourceSymbolTable = table;
                    // Barrel labels embed barrelName, e.g. barrel "ui" gives
                    // "resource_cmp_barrel_ui_strings_jump_table".
                    mLabelMap.put(entry.getSymbolId(), "resource_cmp_barrel_" + barrelName + "_" + "strings_jump_table");
                    continue;
                } else {
                    String label = findSymbol(entry.getSymbolId(), mainResource);
                    switch (label) {
                        case "Drawables":
                            mLabelMap.put(entry.getSymbolId(), "resource_cmp_barrel_" + barrelName + "_" + "bitmaps_jump_table");
                            break;
                        case "Fonts":
                            mLabelMap.put(entry.getSymbolId(), "resource_cmp_fonts_" + barrelName + "_jump_table");
                            break;
                        case "JsonData":
                            mLabelMap.put(entry.getSymbolId(), "resource_cmp_jsonData_" + barrelName + "_jump_table");
                            break;
                        case "Barrels":
                            mLabelMap.put(entry.getSymbolId(), "resource_cmp_barrels_" + barrelName + "_jump_table");
                            break;
                        default:
                            break;
                    }
                }
                mSymbolIdToSymbolTableMap.put(entry.getSymbolId(), table);
            }
        }

        // Read each language's string table and label it.
        if (null != mStringsResourceSymbolTable) {
            // Each entry is one language's string table. Reading it with isString true marks its
            // entries as strings for the record loop below.
            for (ResourceSymbolTableEntry entry : mStringsResourceSymbolTable) {
                ByteArrayInputStream tableByteStream = new ByteArrayInputStream(resourceBlock.getBlockData());
                tableByteStream.skip(entry.getOffset());
                DataInputStream tableInputStream = new DataInputStream(tableByteStream);
                ResourceSymbolTable table = readSymbolTable(tableInputStream, true);
                table.setTableSymbolId(entry.getSymbolId());
                mSymbolIdToSymbolTableMap.put(entry.getSymbolId(), table);
                if (barrelName != null) {
                    // removeEnds both strips the brackets and may update mLanguage, e.g. symbol
                    // "<deu>" gives "resource_cmp_deu" here and sets mLanguage to "deu".
                    mLabelMap.put(entry.getSymbolId(), "resource_cmp_barrel_" + barrelName + "_" + removeEnds(findSymbol(entry.getSymbolId(), mainResource)));
                } else {
                    mLabelMap.put(entry.getSymbolId(), "resource_cmp_" + removeEnds(findSymbol(entry.getSymbolId(), mainResource)));
                }
            }
        }

        // A fresh map is assigned before records are collected. mStringResourceEntries is not
        // reassigned.
        mResourceEntries = new HashMap<>();
        // Iteration follows HashMap order, not block order, so any label that depends on mLanguage
        // sees whatever value removeEnds last left.
        for(Map.Entry<Integer, ResourceSymbolTable> tableEntry : mSymbolIdToSymbolTableMap.entrySet()) {
            Integer symbolId = tableEntry.getKey();
            ResourceSymbolTable table = tableEntry.getValue();

            for(ResourceSymbolTableEntry entry : table) {
                if (mainResource != null) {
                    // Entries of the Barrels table are barrels, which are parsed as nested resource blocks.
                    SymbolTableEntry symbolTableEntry = mainResource.getSymbolTable().getSymbolNameToSymbolTable().get("Barrels");
                    // Only a top-level parse expands barrels. A nested parse has barrelName set
                    // and reads the Barrels entries as ordinary records instead.
                    if (symbolTableEntry != null && symbolId == symbolTableEntry.getId() && barrelName == null) {
                        String tempBarrelName = findSymbol(entry.getSymbolId(), mainResource);
                        mLabelMap.put(tableEntry.hashCode(), "resource_cmp_barrels_jump_table");
                        mLabelMap.put(entry.getSymbolId(), "resource_cmp_barrel_" + tempBarrelName);
                        table.setTableSymbolId(tableEntry.hashCode());
                        mResourcePrgBlockBarrels.add(new ResourcePrgBlock(mStringsSymbolId));
                        // The nested instance gets this entry's offset as its barrelOffset and
                        // fills its own maps, not this instance's.
                        mResourcePrgBlockBarrels.get(mResourcePrgBlockBarrels.size() - 1).parse(resourceBlock, mainResource, entry.getOffset(), tempBarrelName);
                        // The barrel's bytes are a nested resource block, not a record, so
                        // readResourceEntry must not run on them.
                        continue;
                    }
                }

                ByteArrayInputStream resourceStream = new ByteArrayInputStream(resourceBlock.getBlockData());
                resourceStream.skip(entry.getOffset());
                DataInputStream resourceDataInputStream = new DataInputStream(resourceStream);
                // Throws IllegalArgumentException for an unknown record type, and IOException for
                // a bad size or a short stream, ending the whole parse.
                ResourceEntryObject resourceObj = readResourceEntry(resourceDataInputStream);
                resourceObj.setLabel(entry.getSymbolId());
                // Hook up the symbolID to the labels; strings are labelled with the current language.
                if (entry.isString()) {
                    // symbolId is the id of the language table being walked, so each language's
                    // copy of a string gets its own key.
                    StringResourceItemKey stringKey = new StringResourceItemKey(symbolId, entry.getSymbolId());
                    if (barrelName != null) {
                        // The label is prefixed with mLanguage, e.g. language "eng" and symbol
                        // "AppName" give "eng_AppName", or "eng_ui_AppName" inside barrel "ui".
                        mLabelMap.put(entry.getSymbolId(), mLanguage + "_" + barrelName + "_" + findSymbol(entry.getSymbolId(), mainResource));
                    } else {
                        mLabelMap.put(entry.getSymbolId(), mLanguage + "_" + findSymbol(entry.getSymbolId(), mainResource));
                    }
                    mStringResourceEntries.put(stringKey, resourceObj);
                } else {
                    if (barrelName != null) {
                        mLabelMap.put(entry.getSymbolId(), "resource_cmp_barrel_" + barrelName + "_" + findSymbol(entry.getSymbolId(), mainResource));
                    } else {
                        mLabelMap.put(entry.getSymbolId(), "resource_cmp_" + findSymbol(entry.getSymbolId(), mainResource));
                    }
                    mResourceEntries.put(entry.getSymbolId(), resourceObj);
                }
            }
        }
    }

    /**
     * Find the symbol for the symbolId in the debug.xml.
     */
    public String findSymbol(int symbolID, DebugXml mainResource) {
        // A null DebugXml, or an id it does not know, falls back to the decimal id, e.g. 42 gives
        // "42".
        if (mainResource != null) {
            String s = mainResource.getSymbol(symbolID);
            if (s != null){
                return s;
            }
        }
        return Integer.toString(symbolID);
    }

    /**
     * Remove '&lt;' and '&gt;' from string labels and store the language.
     */
    public String removeEnds (String label) {
        // Only a label that both starts with "<" and ends with ">" is stripped. For example
        // "<eng>" returns "eng" and sets mLanguage, "<xyz>" returns "xyz" and leaves mLanguage
        // alone, and "Fonts" comes back unchanged.
        String language = label;
        if (language.startsWith("<") && language.endsWith(">")) {
            language = language.substring(1, language.length()-1);
            if (CIQ_TO_CONNECT_EE_MAP.containsKey(language)) {
                mLanguage = language;
            }
        }
        return language;
    }

    /**
     * Read a symbol table.
     * @param inputStream - stream will be positioned at the beginning of a symbol table.
     */
    public ResourceSymbolTable readSymbolTable(DataInputStream inputStream, boolean isString) throws IOException
    {
        ResourceSymbolTable symbolTable = new ResourceSymbolTable();
        // The layout is a signed 16-bit count followed by 8 bytes per entry, so 3 entries span 2 +
        // 3 × 8 = 26 bytes. A count read as negative makes the loop run zero times.
        int numEntries = inputStream.readShort();
        for(int i = 0; i < numEntries; ++i) {
            int symbol = inputStream.readInt();
            int offset = inputStream.readInt();

            symbolTable.add(new ResourceSymbolTableEntry(symbol, offset, isString));
        }
        return symbolTable;
    }

    /**
     * Read a resource.
     */
    public ResourceEntryObject readResourceEntry(DataInputStream inputStream) throws IllegalArgumentException, IOException {
        // The first byte of a record selects its type and therefore which header fields follow.
        ResourceType resourceType = ResourceType.valueOf(inputStream.readByte());
        if (resourceType == null) {
            throw new IllegalArgumentException("Unknown resource record type.");
        }

        // -1 marks a header field that this type does not have, and the copy below skips it.
        int resourceSentinel = -1;
        int resourceLength = -1;
        boolean isFont = false;
        switch (resourceType) {
            case STRING: {
                resourceLength = inputStream.readShort();
                break;
            }
            case FONT: {
                // Fonts carry no length field. Their size is worked out from the counts inside the
                // blob by readFontBlob.
                resourceSentinel = inputStream.readInt();
                isFont = true;
                break;
            }
            case BITMAP:
            case ANIMATION: {
                resourceSentinel = inputStream.readInt();
                resourceLength = inputStream.readInt();
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown resource record type: " + resourceType.toString());
            }
        }

        byte[] data;

        if (!isFont) {
            // Rejects a negative length or one longer than the bytes left, before the array is
            // allocated.
            checkedSize(inputStream, resourceLength);
            // The 8 extra bytes hold the re-encoded header. A 100-byte bitmap gives 108 bytes:
            // sentinel, length, payload. A 10-byte string has no sentinel, so it gets 18 bytes
            // with the payload at index 4 and the last 4 bytes left zero.
            data = new byte[resourceLength + 8];
            int i = 0;
            if (resourceSentinel != -1) {
                // Writes the sentinel big-endian, the same byte order DataInputStream used to read
                // it.
                data[i++] = (byte)((resourceSentinel & 0xff000000) >> 24);
                data[i++] = (byte)((resourceSentinel & 0x00ff0000) >> 16);
                data[i++] = (byte)((resourceSentinel & 0x0000ff00) >> 8);
                data[i++] = (byte)(resourceSentinel & 0x000000ff);
            }

            if (resourceLength != -1) {
                data[i++] = (byte)((resourceLength & 0xff000000) >> 24);
                data[i++] = (byte)((resourceLength & 0x00ff0000) >> 16);
                data[i++] = (byte)((resourceLength & 0x0000ff00) >> 8);
                data[i++] = (byte)(resourceLength & 0x000000ff);
            }

            inputStream.read(data, i, resourceLength);
        } else {
            data = readFontBlob(inputStream, resourceSentinel);
        }

        // Only STRING records are flagged as strings. Bitmaps, animations and fonts are not.
        boolean isString = ResourceType.STRING == resourceType ? true : false;

        // The returned object holds resourceSentinel, which is -1 for strings.
        return new ResourceEntryObject(resourceType, resourceSentinel, isString, data);
    }

    /**
     * Read font blob.
     */
    public byte[] readFontBlob(DataInputStream inputStream, int fontSentinel) throws IOException, UnsupportedOperationException {
        byte[] fontBlob = null;
        // 0xF23B selects the unicode reader and 0xF047 the non-unicode reader, which always
        // throws. Any other sentinel leaves the result null.
        switch(fontSentinel) {
            case 0xF047: {
                fontBlob = readNonUnicodeFontBlob(inputStream);
                break;
            }
            case 0xF23B: {
                fontBlob = readUnicodeFontBlob(inputStream);
                break;
            }

        }
        return fontBlob;
    }

    /**
     * Read unicode font blob.
     */
    public byte[] readUnicodeFontBlob(DataInputStream inputStream) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(byteStream);

        // Every field is copied through unchanged. The counts are read only to size the variable
        // parts that follow.
        final int FONT_LEADING_FIELDS_NUM_BYTES = 14;
        byte[] headerBuffer = new byte[FONT_LEADING_FIELDS_NUM_BYTES];
        inputStream.read(headerBuffer);
        outputStream.write(headerBuffer);

        // glyphCount sets the glyph table size (4 bytes each), and dataSize the trailing data
        // size.
        int glyphCount = inputStream.readInt();
        outputStream.writeInt(glyphCount);

        int dataSize = inputStream.readInt();
        outputStream.writeInt(dataSize);

        final int CMAP_HEADER_FIELDS_NUM_BYTES = 12;
        byte[] cmapHeaderBuffer = new byte[CMAP_HEADER_FIELDS_NUM_BYTES];
        inputStream.read(cmapHeaderBuffer);
        outputStream.write(cmapHeaderBuffer);

        int numCMapGroups = inputStream.readInt();
        outputStream.writeInt(numCMapGroups);

        final int CMAP_GROUP_NUM_BYTES = 12;
        // Multiplying in long before checking keeps a huge count from wrapping int. For example,
        // 0x20000000 groups × 12 is 6442450944, which exceeds available() and throws rather than
        // turning into a small or negative size.
        byte[] cmapTableBuffer = new byte[checkedSize(inputStream, (long) CMAP_GROUP_NUM_BYTES * numCMapGroups)];
        inputStream.read(cmapTableBuffer);
        outputStream.write(cmapTableBuffer);

        final int GLYPH_TABLE_ENTRY_NUM_BYTES = 4;
        byte[] glyphTableBuffer = new byte[checkedSize(inputStream, (long) GLYPH_TABLE_ENTRY_NUM_BYTES * glyphCount)];
        inputStream.read(glyphTableBuffer);
        outputStream.write(glyphTableBuffer);

        // A 4-byte field between the glyph table and the trailing data, copied as is.
        int glyphSentinel = inputStream.readInt();
        outputStream.writeInt(glyphSentinel);

        // The blob's total length is 14 + 4 + 4 + 12 + 4 + 12g + 4n + 4 + d. With g = 2 groups, n
        // = 10 glyphs and d = 50, that is 156 bytes.
        byte[] extraDataBuffer = new byte[checkedSize(inputStream, dataSize)];
        inputStream.read(extraDataBuffer);
        outputStream.write(extraDataBuffer);

        return byteStream.toByteArray();
    }

    /**
     * Ensure a size read from the resource data is non-negative and fits in the remaining data.
     */
    private static int checkedSize(DataInputStream inputStream, long size) throws IOException {
        // available() on a stream over a byte array gives the bytes still unread, so a size equal
        // to the remainder passes and one byte more throws.
        if (size < 0 || size > inputStream.available()) {
            throw new IOException("Invalid size in resource data: " + size);
        }
        return (int) size;
    }

    private byte[] readNonUnicodeFontBlob(DataInputStream inputStream) throws UnsupportedOperationException {
        // Non-unicode fonts always end the parse with this exception.
        throw new UnsupportedOperationException("PRGUpdater does not support non-unicode fonts!");
    }

    /**
     * Returns "valyrian" until a parse has stripped a bracketed name found in
     * CIQ_TO_CONNECT_EE_MAP.
     */
    public String getLanguage() {
        return mLanguage;
    }

    public ResourceSymbolTable getMainResourceSymbolTable() {
        return mMainResourceSymbolTable;
    }

    public ResourceSymbolTable getStringsResourceSymbolTable() {
        return mStringsResourceSymbolTable;
    }

    public Map<Integer, ResourceSymbolTable> getSymbolIdToSymbolTableMap() {
        // Getters hand back the instance's own maps and lists, so changes made through them affect
        // this object.
        return mSymbolIdToSymbolTableMap;
    }

    public Map<Integer, ResourceEntryObject> getResourceEntries() {
        return mResourceEntries;
    }

    public Map<StringResourceItemKey, ResourceEntryObject> getStringResourceEntries() {
        return mStringResourceEntries;
    }

    public Map<Integer, String> getLabelMap() {
        return mLabelMap;
    }

    public List<IResourceItem> getResourceItemsInTableOrder() {
        return mResourceItemsInTableOrder;
    }

    public int getStringsSymbolId(){
        return mStringsSymbolId;
    }

    public ArrayList<ResourcePrgBlock> getResourcePrgBlockBarrels() {
        return mResourcePrgBlockBarrels;
    }

}
