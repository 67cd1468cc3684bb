/*
 * Reads a resource block from a ByteBuffer into a tree of symbol tables, jump tables, resources
 * and per-language strings. It records a label for every byte offset it visits, then resolves
 * those labels against debug symbols and prints the whole tree as a labelled listing. `parse`
 * first reads the top-level table, unless `parsePolyAppResourceSymbolTable` has already stored
 * one. Each top-level entry points to a jump table keyed by `JumpTableType`; the strings jump
 * table leads to one table per language, and the barrels jump table starts one child processor per
 * barrel over the same buffer. `resolve` and `write` both need `parse` to have run first, because
 * they use `mResourceSymbolTable` and the maps it fills; `write` also merges the children's labels
 * into the parent's.
 */
package com.garmin.connectiq.common.prgreader.resourceblock;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The procedure for parsing a resource symbol table is:
 *    1) Parse the main resource symbol table.
 *      a) Parse each entry's jump table. We will parse the jump table and its entries, which could be resources
 *         or jump tables.
 *    2) From the main table, parse the strings jump table.
 *      a) String jump table's entries are offsets to StringResource values.
 *      b) Parse the jump table for each string entry, storing the value temporarily.
 * 
 * For now, we are only interested in printing out the resources, so we will parse all resource data
 * and preserve it, but not do anything with it.
 */
public class ResourceBlockProcessor {
    
    /**
     * Consistent with the compiler's resource entry labels.
     */
    public static final String RESOURCE_COMPILER_LABEL = "resource_cmp_";
    
    /**
     * Resource jump table types.
     */
    public enum JumpTableType {
        /**
         * Each id is compared with the symbol id of a top-level table entry to decide which kind
         * of jump table that entry points to; the second argument is not stored.
         */
        DRAWABLES(0x8000a3, "Drawables"), 
        STRINGS(0x8000a2, "Strings"), 
        FONTS(0x8000a4, "Fonts"), 
        JSON_DATA(0x8005c8, "JsonData"),
        BARRELS(0x80072c, "Barrels");

        private final int mId;
        
        /**
         * Filled once from `values()` so `getTypeFromId` is a single lookup; an id not listed here
         * returns null, which `parse` turns into a `PrgReaderException`.
         */
        private final static Map<Integer, JumpTableType> idMap = new HashMap<Integer, JumpTableType>();
        static {
            for (JumpTableType type : JumpTableType.values()) {
                idMap.put(type.getId(), type);
            }
        }
        
        public static JumpTableType getTypeFromId(int id) {
            return idMap.get(id);
        }
        
        JumpTableType(int id, String symbol) {
            mId = id;
        }
        
        public int getId() {
            return (mId);
        }
    }
    
    /**
     * Resource label definition.
     */
    public static class Label {
        /**
         * `mLabelFormat` is a `String.format` pattern whose `%s` slots are filled with debug
         * symbols; with `mSymbolId` 0 the pattern is used unchanged as the label text.
         */
        protected final String mLabelFormat;
        protected final int mSymbolId;
        protected final int mOffset;
        protected String mResolvedLabel;
        
        /**
         * Passes symbol id 0, so `resolveLabel` takes the text literally and never consults the
         * debug data.
         */
        Label(int offset, String label) {
            this(offset, label, 0);
        }
        
        Label(int offset, String format, int id) {
            mOffset = offset;
            mLabelFormat = format;
            mSymbolId = id;
            mResolvedLabel = null;
        }
        
        /**
         * With format "resource_cmp_%s" and a symbol that resolves to "Foo", the label becomes
         * "resource_cmp_Foo". It returns false when the debug data has no such symbol, leaving
         * `mResolvedLabel` null so `getLabel` keeps its fallback form.
         */
        public boolean resolveLabel(DebugXml debugXml) {
            if (mSymbolId == 0) {
                mResolvedLabel = mLabelFormat;
            } else {
                String symbol = getSanitizedSymbol(debugXml, mSymbolId);
                if (symbol == null) {
                    return false;
                }
                mResolvedLabel = String.format(mLabelFormat, symbol);
            }
            return true;
        }
        
        public int getOffset() {
            return (mOffset);
        }
        
        /**
         * Before resolution, or after it fails, offset 1234 gives "resource_cmp_<1234>"; `resolve`
         * puts this form into its error message.
         */
        public String getLabel() {
            if (mResolvedLabel != null) {
                return (mResolvedLabel);
            }
            return RESOURCE_COMPILER_LABEL + "<" + mOffset + ">";
        }
        
        /**
         * Angle brackets are removed so a symbol "<Foo>" becomes "Foo"; a null symbol is passed
         * through so callers can report the failure.
         */
        protected String getSanitizedSymbol(DebugXml debugXml, int symbolId) {
            String symbol = debugXml.getSymbol(symbolId);
            if (symbol != null) {
                symbol = symbol.replaceAll("<", "").replaceAll(">", "");
            }
            return (symbol);
        }
    }
    
    /**
     * Label built from two symbols.
     */
    public static class Label2 extends Label {
        protected final int mSymbolId2;
        Label2(int offset, String format, int id, int id2) {
            super(offset, format, id);
            mSymbolId2 = id2;
        }

        /**
         * Both symbols must resolve; format "%s_%s" with symbols "a" and "b" gives "a_b".
         */
        @Override
        public boolean resolveLabel(DebugXml debugXml) {
            String symbol = getSanitizedSymbol(debugXml, mSymbolId);
            String symbol2 = getSanitizedSymbol(debugXml, mSymbolId2);
            if (symbol == null || symbol2 == null) {
                return false;
            }
            mResolvedLabel = String.format(mLabelFormat, symbol, symbol2);
            return true;
        }
    }
    
    /**
     * Label built from three symbols, used for string resources within a barrel.
     */
    public static class Label3 extends Label2 {
        /**
         * In `parse` the three ids are, in order, the language, the barrel and the string symbol;
         * for example "x", "y" and "z" give "x_y_z".
         */
        private final int mSymbolId3;
        Label3(int offset, String format, int id, int id2, int id3) {
            super(offset, format, id, id2);
            mSymbolId3 = id3;
        }
        @Override
        public boolean resolveLabel(DebugXml debugXml) {
            String symbol = getSanitizedSymbol(debugXml, mSymbolId);
            String symbol2 = getSanitizedSymbol(debugXml, mSymbolId2);
            String symbol3 = getSanitizedSymbol(debugXml, mSymbolId3);
            if (symbol == null || symbol2 == null || symbol3 == null) {
                return false;
            }
            mResolvedLabel = String.format(mLabelFormat, symbol, symbol2, symbol3);
            return true;
        }
    }
    
    /**
     * Derived resource symbol table for polyApps.
     */
    public static class PolyAppResourceSymbolTable extends ResourceSymbolTable {
        private static final long serialVersionUID = 7257054711233935534L;
        /**
         * Built only by `parseSymbolTable` when a non-null app type is given.
         */
        private final PrgContext.PolyAppType mAppType;
        
        PolyAppResourceSymbolTable(int offset, PrgContext.PolyAppType appType) {
            super(offset);
            mAppType = appType;
        }
        public PrgContext.PolyAppType getAppType() {
            return (mAppType);
        }
    }
    
    /**
     * Picks the label prefix, is handed to every barrel child, and selects the header that `write`
     * prints for an unlabelled top-level table.
     */
    private final PrgContext.PolyAppType mAppType;
    private final String mLabelPrefix;
    /**
     * Keyed by byte offset within the resource block; a later put at the same offset replaces the
     * earlier label.
     */
    private final Map<Integer, Label> mLabelMap;
    /**
     * Null until `parse` or `parsePolyAppResourceSymbolTable` runs; `resolve` and `write`
     * dereference it.
     */
    private ResourceSymbolTable mResourceSymbolTable;
    /**
     * At most one table per type, and a repeated type replaces the earlier table; as a `HashMap`,
     * its iteration order in `parse` and `write` need not match file order.
     */
    private final Map<JumpTableType, ResourceSymbolTable> mJumpTableMap;
    /**
     * Language symbol id mapped to that language's string table, taken from the entries of the
     * strings jump table.
     */
    private final Map<Integer, ResourceSymbolTable> mLanguageJumpTableMap;
    /**
     * Keyed by symbol id across drawables, fonts and JSON data, so the same id in two of them
     * keeps only the later resource.
     */
    private final Map<Integer, Resource> mResourceEntries;
    /**
     * Language id, then string symbol id, to the parsed string.
     */
    private final Map<Integer, Map<Integer, StringResource>> mStringResourceEntries;
    /**
     * Nested resource barrels.
     */
    private final ArrayList<ResourceBlockProcessor> mResourceBlockBarrelProcessor;
    
    /**
     * BACKGROUND gives the prefix "resource_cmp_background_" and GLANCE gives
     * "resource_cmp_glance_"; every other type uses the bare "resource_cmp_".
     */
    public ResourceBlockProcessor(PrgContext.PolyAppType appType) {
        mAppType = appType;
        switch (mAppType) {
            case BACKGROUND:
            case GLANCE:
                mLabelPrefix = RESOURCE_COMPILER_LABEL + mAppType.name().toLowerCase() + "_";
                break;
            case FOREGROUND:
            default:
                mLabelPrefix = RESOURCE_COMPILER_LABEL;
                break;
        }
        mLabelMap = new HashMap<Integer, Label>();
        mJumpTableMap = new HashMap<JumpTableType, ResourceSymbolTable>();
        mLanguageJumpTableMap = new HashMap<Integer, ResourceSymbolTable>();
        mResourceEntries = new LinkedHashMap<Integer, Resource>();  // preserve resource map order
        mStringResourceEntries = new LinkedHashMap<Integer, Map<Integer, StringResource>>();
        mResourceBlockBarrelProcessor = new ArrayList<ResourceBlockProcessor>();
        mResourceSymbolTable = null;
    }

    /**
     * Reads the top-level table from the buffer's current position and tags it with the app type;
     * a later `parse` then finds `mResourceSymbolTable` set and starts from the jump tables.
     */
    public void parsePolyAppResourceSymbolTable(ByteBuffer resourceBlock, PrgContext.PolyAppType appType) {
        mResourceSymbolTable = parseSymbolTable(resourceBlock, resourceBlock.position(), appType);
    }
    
    /**
     * Treats the buffer's current position as the start of the top-level table; barrel id 0 marks
     * a top-level, non-barrel block.
     */
    public void parse(ByteBuffer resourceBlock) throws PrgReaderException {
        parse(resourceBlock, 0, 0);
    }
    
    /**
     * Every read jumps with `position(offset)`, so all stored offsets are indices into this same
     * buffer. Barrel children move the shared position too, which is harmless because each later
     * read sets its own position first.
     */
    public void parse(ByteBuffer resourceBlock, int barrelOffset, int barrelId) throws PrgReaderException {
        if (barrelId != 0) {
            // This is a barrel; its symbol table starts at the barrel offset.
            resourceBlock.position(barrelOffset);
            // A barrel whose id resolves to "B" labels its own table
            // "resource_cmp_barrel_B_jump_table" (with the plain prefix).
            mLabelMap.put(barrelOffset, new Label(barrelOffset, mLabelPrefix + "barrel_%s_jump_table", barrelId));
        }
        // Skipped when `parsePolyAppResourceSymbolTable` already stored the top-level table.
        if (mResourceSymbolTable == null) {
            mResourceSymbolTable = parseSymbolTable(resourceBlock, resourceBlock.position());
        }
        // handle the jump tables
        for (ResourceSymbolTableEntry entry : mResourceSymbolTable) {
            int offset = entry.getOffset();
            resourceBlock.position(offset);
            // Each top-level entry's offset is where its jump table starts.
            ResourceSymbolTable symbolTable = parseSymbolTable(resourceBlock, offset);
            JumpTableType type = JumpTableType.getTypeFromId(entry.getSymbolId());
            // One unknown jump table id aborts the whole parse.
            if (type == null) {
                String message = String.format("Could not parse invalid jump table: \'%d\'.", entry.getSymbolId());
                throw new PrgReaderException(message);
            }
            mJumpTableMap.put(type, symbolTable);

            Label label = getJumpTableLabel(type, offset, barrelId);
            mLabelMap.put(offset, label);
        }
        // handle string jump tables by language
        if (mJumpTableMap.containsKey(JumpTableType.STRINGS)) {
            ResourceSymbolTable languageJumpTable = mJumpTableMap.get(JumpTableType.STRINGS);
            for (ResourceSymbolTableEntry entry : languageJumpTable) {
                int offset = entry.getOffset();
                resourceBlock.position(offset);
                ResourceSymbolTable symbolTable = parseSymbolTable(resourceBlock, offset);
                mLanguageJumpTableMap.put(Integer.valueOf(entry.getSymbolId()), symbolTable);
                Label entryLabel = null;
                if (barrelId != 0) {
                    // Inside a barrel the label carries both the barrel and the language symbol,
                    // which keeps it apart from the top-level label for the same language.
                    entryLabel = new Label2(offset, mLabelPrefix + "barrel_%s_%s", barrelId, entry.getSymbolId());
                } else {
                    entryLabel = new Label(offset, mLabelPrefix + "%s", entry.getSymbolId());
                }
                mLabelMap.put(offset, entryLabel);
            }
        }
        
        // Only the top level, with barrel id 0, follows the barrels jump table, so barrels nest
        // just one level deep.
        if (barrelId == 0 && mJumpTableMap.containsKey(JumpTableType.BARRELS)) {
            ResourceSymbolTable barrelJumpTable = mJumpTableMap.get(JumpTableType.BARRELS);
            for (ResourceSymbolTableEntry entry : barrelJumpTable) {
                int offset = entry.getOffset();
                int symbolId = entry.getSymbolId();
                // The child also puts this label at the same offset; in `write` the child's copy
                // is merged last and wins.
                mLabelMap.put(offset, new Label(offset, mLabelPrefix + "barrel_%s_jump_table", symbolId));
                // The child gets the same app type so its labels share this processor's prefix.
                ResourceBlockProcessor rp = new ResourceBlockProcessor(mAppType);
                mResourceBlockBarrelProcessor.add(rp);
                rp.parse(resourceBlock, offset, symbolId);
            }
        }
        
        // parse the resources
        for (Entry<JumpTableType, ResourceSymbolTable> entry : mJumpTableMap.entrySet()) {
            JumpTableType jumpTableType = entry.getKey();
            switch (jumpTableType) {
                case DRAWABLES:
                case FONTS:
                case JSON_DATA:
                    // non-string resources
                    for (ResourceSymbolTableEntry tableEntry : entry.getValue()) {
                        int symbolId = tableEntry.getSymbolId();
                        int offset = tableEntry.getOffset();
                        // `readResource` moves the buffer to the entry's offset and consumes the
                        // whole record.
                        mResourceEntries.put(Integer.valueOf(symbolId), readResource(offset, resourceBlock));

                        Label label = null;
                        if (barrelId != 0) {
                            label = new Label2(offset, mLabelPrefix + "barrel_%s_%s", barrelId, symbolId);
                        } else {
                            label = new Label(offset, mLabelPrefix + "%s", tableEntry.getSymbolId());
                        }
                        mLabelMap.put(offset, label);
                    }
                    break;
                case STRINGS:
                case BARRELS:
                // Strings are read per language in the next loop; barrels were handed to child
                // processors above.
                default:
                    break;
            }
        }
        
        // language resources are parsed now
        for (Entry<Integer, ResourceSymbolTable> entry : mLanguageJumpTableMap.entrySet()) {
            int languageId = entry.getKey().intValue();
            Map<Integer, StringResource> resources = new LinkedHashMap<Integer, StringResource>();
            for (ResourceSymbolTableEntry tableEntry : entry.getValue()) {
                int symbolId = tableEntry.getSymbolId();
                int offset = tableEntry.getOffset();
                // The cast expects every record reached through a language table to be a STRING
                // record; any other type fails with `ClassCastException`.
                resources.put(Integer.valueOf(symbolId), (StringResource) readResource(offset, resourceBlock));
                Label label = null;
                if (barrelId != 0) {
                    // String labels get no prefix and are built only from symbols, ordered
                    // language, barrel, string symbol.
                    label = new Label3(offset, "%s_%s_%s", languageId, barrelId, symbolId);
                } else {
                    label = new Label2(offset, "%s_%s", languageId, tableEntry.getSymbolId());
                }
                mLabelMap.put(offset, label);
            }
            // A repeated language id replaces the earlier language's strings.
            mStringResourceEntries.put(languageId, resources);
        }
    }
    
    private ResourceSymbolTable parseSymbolTable(ByteBuffer data, int offset) {
        return (parseSymbolTable(data, offset, null));
    }
    
    /**
     * Layout from the current position: a 16-bit count, then count pairs of 32-bit symbol id and
     * 32-bit offset, in the buffer's byte order. Two entries therefore take 2 + 2 × 8 = 18 bytes.
     * The `offset` argument is only stored as the table's own address; it does not move the
     * buffer.
     */
    private ResourceSymbolTable parseSymbolTable(ByteBuffer data, int offset, PrgContext.PolyAppType appType) {
        ResourceSymbolTable symbolTable = null;
        if (appType != null) {
            symbolTable = new PolyAppResourceSymbolTable(offset, appType);
        } else {
            symbolTable = new ResourceSymbolTable(offset);
        }
        int size = data.getShort();
        for (int i = 0; i < size; i++) {
            int symbol = data.getInt();
            int entryOffset = data.getInt();
            symbolTable.add(new ResourceSymbolTableEntry(symbol, entryOffset));
        }
        return (symbolTable);
    }
    
    /**
     * Each of the five types gets a label. BARRELS ignores the barrel id because only the top
     * level holds a barrels table; the others add "barrel_%s_" inside a barrel.
     */
    private Label getJumpTableLabel(JumpTableType type, int offset, int barrelId) {
        Label label = null;
        switch (type) {
            case BARRELS:
                label = new Label(offset, mLabelPrefix + "barrels_jump_table");
                break;
            case DRAWABLES:
                if (barrelId != 0) {
                    label = new Label(offset, mLabelPrefix + "barrel_%s_bitmaps_jump_table", barrelId);
                } else {
                    label = new Label(offset, mLabelPrefix + "bitmaps_jump_table");
                }
                break;
            case FONTS:
                if (barrelId != 0) {
                    label = new Label(offset, mLabelPrefix + "barrel_%s_fonts_jump_table", barrelId);
                } else {
                    label = new Label(offset, mLabelPrefix + "fonts_jump_table");
                }                
                break;
            case JSON_DATA:
                if (barrelId != 0) {
                    label = new Label(offset, mLabelPrefix + "barrel_%s_jsonData_jump_table", barrelId);
                } else {
                    label = new Label(offset, mLabelPrefix + "jsonData_jump_table");
                } 
                break;
            case STRINGS:
                if (barrelId != 0) {
                    label = new Label(offset, mLabelPrefix + "barrel_%s_strings_jump_table", barrelId);
                } else {
                    label = new Label(offset, mLabelPrefix + "strings_jump_table");
                } 
                break;
            default:
                break;    
        }
        return (label);
    }

    /**
     * The record's first byte is its type code. The chosen subclass's `parse` reads the rest from
     * just after that byte. Types other than STRING, FONT, JSON, BITMAP and ANIMATION are
     * rejected, and the buffer is left after the record.
     */
    public Resource readResource(int offset, ByteBuffer resourceData) throws PrgReaderException {
        resourceData.position(offset);
        byte type = resourceData.get();
        ResourceType resourceType = ResourceType.valueOf(type);
        if (resourceType == null) {
            throw new PrgReaderException("Unknown resource record type.");
        }

        Resource resource = null;
        switch (resourceType) {
            case STRING:
                resource = new StringResource(offset, resourceType);
                break;
            case FONT:
                resource = new FontResource(offset, resourceType);
                break;
            case JSON:
                resource = new JsonDataResource(offset, resourceType);
                break;
            case BITMAP:
            case ANIMATION:
                resource = new DrawableResource(offset, resourceType);
                break;
            default:
                String message = "Reading invalid resource type: " + resourceType.toString();
                throw new PrgReaderException(message);
        }
        resource.parse(resourceData);
        return (resource);
    }

    /**
     * Fails on the first label whose symbol is missing, and each resolved label is registered with
     * the context by offset. It then resolves the entry symbols of the top-level, jump and
     * language tables, and finally recurses into each barrel child.
     */
    public void resolve(PrgContext context) throws PrgReaderException {
        DebugXml debugXml = context.getDebugXml();
        if (debugXml == null) {
            throw new PrgReaderException("Could not resolve resource labels.");
        }
        for (Entry<Integer, Label> entry : mLabelMap.entrySet()) {
            Label label = entry.getValue();
            if (!label.resolveLabel(debugXml)) {
                String message = String.format("Could not resolve resource label: \'%s\'.", label.getLabel());
                throw new PrgReaderException(message);
            }
            context.addResourceLabel(label.getOffset(), label.getLabel());
        }
        mResourceSymbolTable.resolve(context);
        for (Entry<JumpTableType, ResourceSymbolTable> entry : mJumpTableMap.entrySet()) {
            entry.getValue().resolve(context);
        }
        for (Entry<Integer, ResourceSymbolTable> entry : mLanguageJumpTableMap.entrySet()) {
            entry.getValue().resolve(context);
        }
        for (ResourceBlockProcessor rp : mResourceBlockBarrelProcessor) {
            rp.resolve(context);
        }
    }
    
    /**
     * Children's labels are merged over the parent's so that entries pointing into barrels find
     * their labels. Output is grouped by kind rather than by barrel: top-level tables, jump
     * tables, language tables, non-string resources, then strings, with the parent before its
     * children in each group.
     */
    public void write(PrintWriter pw) {
        Map<Integer, Label> allLabels = new HashMap<Integer, ResourceBlockProcessor.Label>(mLabelMap);
        for (ResourceBlockProcessor rp : mResourceBlockBarrelProcessor) {
            allLabels.putAll(rp.getLabelMap());
        }
        // The top-level table normally has no label at its own offset, so `mAppType` chooses its
        // SYMBOLTABLE header.
        mResourceSymbolTable.write(pw, allLabels, mAppType);
        for (ResourceBlockProcessor rp : mResourceBlockBarrelProcessor) {
            rp.getResourceSymbolTable().write(pw, allLabels);
        }
        for (Entry<JumpTableType, ResourceSymbolTable> entry : mJumpTableMap.entrySet()) {
            entry.getValue().write(pw, allLabels);
        }
        for (ResourceBlockProcessor rp : mResourceBlockBarrelProcessor) {
            for (Entry<JumpTableType, ResourceSymbolTable> entry : rp.getJumpTableMap().entrySet()) {
                entry.getValue().write(pw, allLabels);
            }
        }        
        for (Entry<Integer, ResourceSymbolTable> entry : mLanguageJumpTableMap.entrySet()) {
            entry.getValue().write(pw, allLabels);
        }
        for (ResourceBlockProcessor rp : mResourceBlockBarrelProcessor) {
            for (Entry<Integer, ResourceSymbolTable> entry : rp.getLanguageJumpTableMap().entrySet()) {
                entry.getValue().write(pw, allLabels);
            }
        }
        for (Entry<Integer, Resource> resource : mResourceEntries.entrySet()) {
            resource.getValue().write(pw, allLabels);
        }
        for (ResourceBlockProcessor rp : mResourceBlockBarrelProcessor) {
            for (Entry<Integer, Resource> resource : rp.getResourceEntries().entrySet()) {
                resource.getValue().write(pw, allLabels);
            }
        }
        for (Entry<Integer, Map<Integer, StringResource>> langResources : mStringResourceEntries.entrySet()) {
            for (Entry<Integer, StringResource> resource : langResources.getValue().entrySet()) {
                resource.getValue().write(pw, allLabels);
            }
        }
        for (ResourceBlockProcessor rp : mResourceBlockBarrelProcessor) {
            for (Entry<Integer, Map<Integer, StringResource>> langResources : rp.getStringResourceEntries().entrySet()) {
                for (Entry<Integer, StringResource> resource : langResources.getValue().entrySet()) {
                    resource.getValue().write(pw, allLabels);
                }
            }
        }
    }
    
    public ResourceSymbolTable getResourceSymbolTable() {
        return (mResourceSymbolTable);
    }
    
    /**
     * Returns the live map rather than a copy, as do the other getters here, so callers' changes
     * reach later `resolve` and `write` calls.
     */
    public Map<Integer, Label> getLabelMap() {
        return (mLabelMap);
    }
    
    public Map<JumpTableType, ResourceSymbolTable> getJumpTableMap() {
        return (mJumpTableMap);
    }
    
    public Map<Integer, ResourceSymbolTable> getLanguageJumpTableMap() {
        return (mLanguageJumpTableMap);
    }
    
    public Map<Integer, Resource> getResourceEntries() {
        return (mResourceEntries);
    }
    
    public Map<Integer, Map<Integer, StringResource>> getStringResourceEntries() {
        return (mStringResourceEntries);
    }
    
    public List<ResourceBlockProcessor> getResourceBlockBarrelProcessors() {
        return mResourceBlockBarrelProcessor;
    }
}
