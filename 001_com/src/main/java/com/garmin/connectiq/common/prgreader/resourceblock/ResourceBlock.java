/*
 * Parses, dumps, re-serializes and edits the resource section of a prg, for the foreground app or
 * for a poly app type (background, glance). parse hands the raw bytes to a ResourceBlockProcessor,
 * and resolve and write delegate to it; the foreground block also stores its bytes in the shared
 * PrgContext, so it must be parsed before any poly block, which reuses that stored block. The
 * update methods swap one resource in the processor's maps, and writeResources rebuilds the whole
 * block. It lays out symbol tables, then jump tables, then language tables, then resource data,
 * and recomputes every offset. parseUpdatedResources then re-parses the new bytes into fresh
 * processor state.
 */
package com.garmin.connectiq.common.prgreader.resourceblock;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReader;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.entrypoints.EntryPoint;
import com.garmin.connectiq.common.prgreader.entrypoints.EntryPoints;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResourceBlock extends PrgSection{

    /**
     * Fixed at construction; decides how parse finds its data and which leading int and error
     * label writeBytes uses.
     */
    private final PrgContext.PolyAppType mAppType;
    /**
     * Holds all parsed tables and resources; parseUpdatedResources replaces it with a new
     * foreground processor before re-parsing.
     */
    private ResourceBlockProcessor mResourceBlockProcessor;
    /**
     * Captured on every parse so that parseUpdatedResources can re-parse later without being
     * passed a context.
     */
    private PrgContext mPrgContext;

    /**
     * The processor is created here and again on each rewrite, so state from an earlier parse
     * never carries into the next one.
     */
    public ResourceBlock(final PrgContext.PolyAppType appType){
        mAppType = appType;
        mResourceBlockProcessor = new ResourceBlockProcessor(appType);
    }

    @Override
    public void parse(final ByteBuffer data, final PrgContext prgContext)
            throws PrgReaderException {
        // mBytes is set only when still null, so a second parse keeps the first bytes unless the
        // caller clears mBytes first, as parseUpdatedResources does for this block.
        mPrgContext = prgContext;
        if(mBytes == null){
            // array() returns the whole backing array, not just the buffer's remaining range, so
            // callers are expected to pass a buffer that wraps exactly one section.
            mBytes = data.array();
        }
        if(mAppType == PrgContext.PolyAppType.FOREGROUND){
            // The foreground block is stored in the shared context so that background and glance
            // sections parsed later can read the same resource data.
            prgContext.addResourceBlock(data.array());
            mResourceBlockProcessor.parse(data);
        }else{
            // Poly app types carry only their own symbol table; the resource data itself comes
            // from the foreground block stored earlier in the context.
            byte[] resourceBlock = prgContext.getResourceBlock();
            if(resourceBlock == null){
                throw new PrgReaderException(
                        "Could not find the main resource data block while parsing a poly app type."
                );
            }
            // The poly symbol table is read from this section's own bytes first, and only then is
            // the shared foreground block parsed, with the processor already holding that table.
            mResourceBlockProcessor.parsePolyAppResourceSymbolTable(data, mAppType);
            mResourceBlockProcessor.parse(ByteBuffer.wrap(resourceBlock));
        }
    }

    @Override
    public void resolve(final PrgContext prgContext) throws PrgReaderException {
        // Resolution is delegated entirely to the processor, which needs the context of a fully
        // parsed prg.
        mResourceBlockProcessor.resolve(prgContext);
    }

    @Override
    public void write(final PrintWriter pw) {
        // The text dump wraps the processor's output between RESOURCES and END marker lines.
        pw.println("RESOURCES");
        mResourceBlockProcessor.write(pw);
        pw.println("END");
    }

    @Override
    public void writeBytes(final DataOutputStream outputStream)
            throws PrgReaderException {
        // A block that was never parsed writes nothing, not even a header.
        if(mBytes == null){
            return;
        }

        // Each branch writes the same layout: a fixed int chosen by app type, the byte length,
        // then the raw bytes; only that leading int and the label in the error message differ.
        switch(mAppType){
            case BACKGROUND: {
                try {
                    outputStream.writeInt(-553727362);
                    outputStream.writeInt(mBytes.length);
                    // The guard skips the write for an empty array, so only the int and a zero
                    // length are emitted.
                    if (mBytes.length > 0) {
                        outputStream.write(mBytes);
                    }
                } catch (IOException ex) {
                    String message = String.format(
                            "Unable to write '%s' bytes: %s.",
                            "SYMBOLTABLE BACKGROUND",
                            ex.getMessage()
                    );
                    // The IOException is rethrown as PrgReaderException, and only its message is
                    // carried over.
                    throw new PrgReaderException(message);
                }
                break;
            }
            case GLANCE:
            {
                try {
                    outputStream.writeInt(-804390194);
                    outputStream.writeInt(mBytes.length);
                    if (mBytes.length > 0) {
                        outputStream.write(mBytes);
                    }
                } catch (IOException ex) {
                    String message = String.format(
                            "Unable to write '%s' bytes: %s.",
                            "SYMBOLTABLE GLANCE",
                            ex.getMessage()
                    );
                    throw new PrgReaderException(message);
                }
                break;
            }
            // Foreground and any other app type take this branch; it has no break because it is
            // the last case.
            default: {
                try {
                    outputStream.writeInt(-267558899);
                    outputStream.writeInt(mBytes.length);
                    if (mBytes.length > 0) {
                        outputStream.write(mBytes);
                    }
                } catch (IOException ex) {
                    String message = String.format(
                            "Unable to write '%s' bytes: %s.",
                            "RESOURCES",
                            ex.getMessage()
                    );
                    throw new PrgReaderException(message);
                }
            }
        }
    }

    /**
     * Update a drawable resource by resource id with the provided data. Automatically writes out
     * all resource data and updates any sections in the prg that need to be kept in sync
     * @param resourceId id for the resource
     * @param data the data that will replace the original resource
     * @param prgSections full list of all PrgSections in the prg
     */
    public void updateDrawableResource(
            final int resourceId,
            final byte[] data,
            final Map<PrgReader.PrgSectionType, PrgSection> prgSections) throws PrgReaderException {
        // This is the processor's live map, so the put below changes the processor's state
        // directly before the rewrite.
        Map<Integer, Resource> resourceEntries = mResourceBlockProcessor.getResourceEntries();
        Resource resource = resourceEntries.get(resourceId);
        if(resource != null){
            // The replacement keeps the old resource's offset and is typed as a bitmap;
            // writeResources recomputes offsets anyway.
            Resource image =
                    new DrawableResource(resource.mOffset, ResourceType.BITMAP);
            image.parse(ByteBuffer.wrap(data));
                // If the id is not found, nothing is replaced, but the block is still rewritten
                // and re-parsed below.
                resourceEntries.put(resourceId, image);

        }

        // Both the drawable map and the string map are passed, because the rebuilt block must
        // contain every resource and not just the changed one.
        Map<PrgContext.PolyAppType, byte[]> resources =
                writeResources(
                        resourceEntries,
                        mResourceBlockProcessor.getStringResourceEntries(),
                        prgSections
                );
        // Re-parsing brings the processor's tables and mBytes in line with the newly written
        // bytes.
        parseUpdatedResources(resources, prgSections);
    }

    /**
     * Update a string resource by resource id and language id with the provided data. Automatically writes out
     * all resource data and updates any sections in the prg that need to be kept in sync
     * @param languageId id of the language
     * @param resourceId id for the resource
     * @param data the data that will replace the original resource
     * @param prgSections full list of all PrgSections in the prg
     */
    public void updateStringResource(
            final int languageId,
            final int resourceId,
            final byte[] data,
            final Map<PrgReader.PrgSectionType, PrgSection> prgSections) throws PrgReaderException {
        Map<Integer, Map<Integer, StringResource>> stringResourceEntries =
                mResourceBlockProcessor.getStringResourceEntries();
        // String resources are keyed first by language id and then by resource id; an unknown
        // language or resource id leaves the maps unchanged, but the rewrite below still runs.
        if(stringResourceEntries.containsKey(languageId)) {
            Map<Integer, StringResource> resourceEntries = stringResourceEntries.get(languageId);
            Resource resource = resourceEntries.get(resourceId);
            if(resource != null){
                StringResource string =
                        new StringResource(resource.mOffset, ResourceType.STRING);
                // Unlike the drawable path, the new bytes are set as data rather than parsed, and
                // the old offset is kept until writeResources recomputes it.
                string.setData(ByteBuffer.wrap(data));
                resourceEntries.put(resourceId, string);
            }
        }

        Map<PrgContext.PolyAppType, byte[]> resources =
                writeResources(
                        mResourceBlockProcessor.getResourceEntries(),
                        stringResourceEntries,
                        prgSections
                );
        parseUpdatedResources(resources, prgSections);
    }

    /**
     *
     * @param resources PolyAppType mapped to byte arrays for each app type
     * @param prgSections full list of all PrgSections in the prg
     * @throws PrgReaderException exception while reading resources
     */
    public void parseUpdatedResources(
            final Map<PrgContext.PolyAppType, byte[]> resources,
            final Map<PrgReader.PrgSectionType, PrgSection> prgSections)
            throws PrgReaderException {
        // Clearing mBytes makes the next parse take the new array; without it, writeBytes would
        // still emit the old section.
        mBytes = null;
        // A fresh foreground processor drops the old parsed maps, which would otherwise mix with
        // entries parsed from the new bytes.
        mResourceBlockProcessor = new ResourceBlockProcessor(PrgContext.PolyAppType.FOREGROUND);
        // This requires a FOREGROUND entry in the map; re-parsing also stores the new array in the
        // context for the poly blocks parsed below.
        parse(ByteBuffer.wrap(resources.get(PrgContext.PolyAppType.FOREGROUND)), mPrgContext);
        if(resources.containsKey(PrgContext.PolyAppType.BACKGROUND)){
            // The background block is re-parsed only if both its bytes and its section exist, and
            // its parse reads the foreground block just stored in the context.
            PrgSection section =
                    prgSections.get(PrgReader.PrgSectionType.BACKGROUND_RESOURCES);
            if(section != null &&
                    section instanceof ResourceBlock) {
                ResourceBlock backgroundResourceBlock =
                        (ResourceBlock) section;
                backgroundResourceBlock.parse(
                            ByteBuffer.wrap(resources.get(PrgContext.PolyAppType.BACKGROUND)),
                            mPrgContext
                    );
            }
        }
        // Glance is handled the same way as background, so both poly sections re-read the updated
        // foreground data.
        if(resources.containsKey(PrgContext.PolyAppType.GLANCE)){
            PrgSection section =
                    prgSections.get(PrgReader.PrgSectionType.GLANCE_RESOURCES);
            if(section != null &&
                    section instanceof ResourceBlock) {
                    ResourceBlock glanceResourceBlock =
                            (ResourceBlock) section;
                    glanceResourceBlock.parse(
                            ByteBuffer.wrap(resources.get(PrgContext.PolyAppType.GLANCE)),
                            mPrgContext
                    );
            }
        }
    }

    /**
     * Write out the resource entries for a resource block. Moves entries offsets and strings
     * resource language ids are not necessarily in order so we sort them to write out in the
     * order they are intended to be read
     * @param resourceEntries map of all resource entries that don't have a language id
     * @param stringResourceEntries map of all language ids to their parsed resource entries
     * @param prgSections full list of all PrgSections in the prg
     * @return PolyAppType mapped to byte arrays for each app type
     * @throws PrgReaderException
     */
    private Map<PrgContext.PolyAppType, byte[]> writeResources(
            final Map<Integer, Resource> resourceEntries,
            final Map<Integer, Map<Integer, StringResource>> stringResourceEntries,
            final Map<PrgReader.PrgSectionType, PrgSection> prgSections)
            throws PrgReaderException {
        // Stays null when no prgSections map is given; icon offsets are then left alone.
        EntryPoints entryPoints = null;
        if(prgSections != null) {
            // A prg that has separate background resources is refused with an exception before
            // anything is written.
            PrgSection section =
                    prgSections.get(PrgReader.PrgSectionType.BACKGROUND_RESOURCES);
            if (section != null &&
                    section instanceof ResourceBlock) {
                String message = String.format(
                        "Unable to write '%s' bytes.",
                        "RESOURCES"
                );
                throw new PrgReaderException(message);
            }

            // A prg that has glance resources is refused in the same way.
            section = prgSections.get(PrgReader.PrgSectionType.GLANCE_RESOURCES);
            if (section != null &&
                    section instanceof ResourceBlock) {
                String message = String.format(
                        "Unable to write '%s' bytes.",
                        "RESOURCES"
                );
                throw new PrgReaderException(message);
            }

            // The entry points section is kept so that the app icon offset can follow its resource
            // when data moves.
            section = prgSections.get(PrgReader.PrgSectionType.ENTRY_POINTS);
            if (section != null &&
                    section instanceof EntryPoints) {
                entryPoints = (EntryPoints) section;
            }
        }

        final Map<ResourceBlockProcessor.JumpTableType, ResourceSymbolTable> jumpTableMap =
                mResourceBlockProcessor.getJumpTableMap();
        // A block that has a barrels jump table is also refused, with the same message.
        if(jumpTableMap.containsKey(ResourceBlockProcessor.JumpTableType.BARRELS)){
            String message = String.format(
                    "Unable to write '%s' bytes.",
                    "RESOURCES"
            );
            throw new PrgReaderException(message);
        }
        // Ordered by insertion: only the foreground table map is added below, and the two loops
        // that follow rely on this order being the byte order of the output.
        final Map<PrgContext.PolyAppType, Map<Integer, ResourceSymbolTable>>  scopeTables =
                new LinkedHashMap<>();
        Map<Integer, ResourceSymbolTable> orderedSymbolTables = new LinkedHashMap<>();

        // foreground app type tables are first and handled seperately from poly
        int offset = sortTables(
                mResourceBlockProcessor,
                orderedSymbolTables,
                0,
                PrgContext.PolyAppType.FOREGROUND
        );
        scopeTables.put(PrgContext.PolyAppType.FOREGROUND, orderedSymbolTables);

        // Only the first entry point is taken; the loop breaks right after the first item.
        EntryPoint entryPoint = null;
        if(entryPoints != null){
            for(EntryPoint ep : entryPoints.getEntryPoints()){
                entryPoint = ep;
                break;
            }
        }
        List<Resource> orderedResources = new ArrayList<>();
        // The first pass assigns each resource its new offset in table order and collects the
        // resources in that order; the second pass writes the bytes in the same order, so offsets
        // and positions match.
        for(Map.Entry<PrgContext.PolyAppType, Map<Integer, ResourceSymbolTable>> orderedTables :
                scopeTables.entrySet()) {
            for (final Map.Entry<Integer, ResourceSymbolTable> table :
                    orderedTables.getValue().entrySet()) {
                Integer key = table.getKey();
                Integer languageId = null;
                // if the key isn't a jump table type it is a language id
                if(key != null &&
                        ResourceBlockProcessor.JumpTableType.getTypeFromId(key) == null) {
                    languageId = key;
                }
                for (ResourceSymbolTableEntry entry : table.getValue()) {
                    int symbolId = entry.getSymbolId();
                    // The plain resource map is checked first; the language's string map is used
                    // only when that finds nothing.
                    Resource resource = resourceEntries.get(symbolId);
                    if(resource == null && languageId != null) {
                        Map<Integer, StringResource> strings = stringResourceEntries.get(languageId);
                        if(strings != null){
                            resource = strings.get(symbolId);
                        }
                    }
                    // Table entries with no resource, such as main table entries pointing to jump
                    // tables, keep the offsets sortTables gave them and add no data.
                    if(resource != null) {
                        // The old offset is compared before entry.setOffset below overwrites it;
                        // in the other order the icon would never match.
                        if(entryPoint != null && entryPoint.getIconOffset() == entry.getOffset()){
                            entryPoint.setIconOffset(offset);
                            // update the entry point offsets after the icon offset offsets change
                            entryPoints.updateEntryPoints();
                        }
                        entry.setOffset(offset);
                        // Example: data starts at 112, and a 300-byte bitmap followed by a 20-byte
                        // string get offsets 112 and 412, leaving offset at 432.
                        offset += (resource.getSizeInBytes());
                        orderedResources.add(resource);
                    }
                }
            }
        }

        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        final DataOutputStream outputStream = new DataOutputStream(byteStream);
        final Map<PrgContext.PolyAppType, byte[]> bytesMap = new HashMap<>();

        for(Map.Entry<PrgContext.PolyAppType, Map<Integer, ResourceSymbolTable>> orderedTables :
                scopeTables.entrySet()) {
            for (Map.Entry<Integer, ResourceSymbolTable> tableMap :
                    orderedTables.getValue().entrySet()) {
                ResourceSymbolTable table = tableMap.getValue();
                try {
                    // Poly app symbol tables are written into their own byte arrays keyed by app
                    // type instead of into the foreground stream.
                    if(table instanceof ResourceBlockProcessor.PolyAppResourceSymbolTable){
                        ResourceBlockProcessor.PolyAppResourceSymbolTable pTable =
                                (ResourceBlockProcessor.PolyAppResourceSymbolTable) table;
                        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
                        DataOutputStream oStream = new DataOutputStream(bStream);
                        pTable.writeBytes(oStream);
                        bytesMap.put(
                                pTable.getAppType(),
                                bStream.toByteArray()
                        );
                    }else {
                        // Main, jump and language tables go into the shared stream in order,
                        // taking exactly the space counted by the offsets that sortTables set.
                        table.writeBytes(outputStream);
                    }
                }catch(IOException ex){
                    String message = String.format(
                            "Unable to write '%s' bytes: %s.",
                            "RESOURCES",
                            ex.getMessage()
                    );
                    throw new PrgReaderException(message);
                }
            }
        }

        // Resource data follows all tables in the order collected in the first pass, so each
        // resource lands at the offset assigned to it.
        for(Resource resource : orderedResources){
            try {
                resource.writeBytes(outputStream);
            }catch(IOException ex){
                String message = String.format(
                        "Unable to write '%s' bytes: %s.",
                        "RESOURCES",
                        ex.getMessage()
                );
                throw new PrgReaderException(message);
            }
        }
        // The foreground entry is always present, as parseUpdatedResources requires.
        bytesMap.put(
                PrgContext.PolyAppType.FOREGROUND,
                byteStream.toByteArray()
        );
        return bytesMap;
    }

    /**
     * sort the tables into the order they should be written out, main resource symbol table
     * followed by jump tables then all the resource entries
     * @param blockProcessor resource block processor for the block
     * @param orderedSymbolTables the final table that will be added to sequentially to maintain
     *                            order
     * @param curResourcesOffset current offset in bytes from the start of the block processor
     * @param appType poly app type for this resource table
     * @return running offset into the data
     * @throws PrgReaderException exception while sorting tables
     */
    private int sortTables(
            final ResourceBlockProcessor blockProcessor,
            final Map<Integer, ResourceSymbolTable> orderedSymbolTables,
            int curResourcesOffset,
            final PrgContext.PolyAppType appType)
            throws PrgReaderException {
        // Delegates with barrels set to false, so for the foreground type the offset is reset to
        // just past the main symbol table.
        return sortTables(
                blockProcessor,
                orderedSymbolTables,
                curResourcesOffset,
                appType,
                false
        );
    }

    private int sortTables(
            final ResourceBlockProcessor blockProcessor,
            final Map<Integer, ResourceSymbolTable> orderedSymbolTables,
            int curResourcesOffset,
            final PrgContext.PolyAppType appType,
            final boolean barrels)
            throws PrgReaderException {
        final ResourceSymbolTable resourcesSymbolTable = blockProcessor.getResourceSymbolTable();

        // Given offset 0 for the foreground, a 24-byte main table puts the first jump table at 24.
        if(appType == PrgContext.PolyAppType.FOREGROUND && !barrels){
            // jump tables start right after the main resource symbol table
            curResourcesOffset = resourcesSymbolTable.getSizeInBytes();
        }

        // use a null key for the main symbol table
        orderedSymbolTables.put(null, resourcesSymbolTable);
        final Map<ResourceBlockProcessor.JumpTableType, ResourceSymbolTable> jumpTableMap =
                blockProcessor.getJumpTableMap();
        // Each main table entry names a jump table type by its symbol id; the entry gets the
        // running offset, which then grows by that jump table's size. Example: jump tables of 32
        // and 16 bytes after a 24-byte main table get offsets 24 and 56, leaving 72.
        for(ResourceSymbolTableEntry entry : resourcesSymbolTable) {
            entry.setOffset(curResourcesOffset);

            final ResourceBlockProcessor.JumpTableType type =
                    ResourceBlockProcessor.JumpTableType.getTypeFromId(entry.getSymbolId());
            final ResourceSymbolTable symbolTable = jumpTableMap.get(type);
            // A main table entry with no parsed jump table of its type stops the write with a
            // message naming the type, with its first letter uppercased and the rest lowercased.
            if(symbolTable == null) {
                final String jumpTableType = type.name();
                String message = String.format(
                        "Unable to write '%s' jump table.",
                        jumpTableType.substring(0,1).toUpperCase()
                        + jumpTableType.substring(1).toLowerCase()
                );
                throw new PrgReaderException(message);
            }
            curResourcesOffset += symbolTable.getSizeInBytes();
            // The jump table is stored under its type id, which writeResources later tells apart
            // from language ids.
            orderedSymbolTables.put(type.getId(), symbolTable);
        }
        // Language tables are placed only after all jump tables, in the order the strings jump
        // table lists them.
        if(jumpTableMap.containsKey(ResourceBlockProcessor.JumpTableType.STRINGS)) {
            final Map<Integer, ResourceSymbolTable> languageJumpTable =
                    blockProcessor.getLanguageJumpTableMap();

            final ResourceSymbolTable stringsJumpTable =
                    jumpTableMap.get(ResourceBlockProcessor.JumpTableType.STRINGS);

            for(ResourceSymbolTableEntry entry : stringsJumpTable) {
                Integer languageId = entry.getSymbolId();
                // Continuing the example, a 40-byte language table starts at 72 and the method
                // returns 112, where resource data begins.
                entry.setOffset(curResourcesOffset);

                // Every language named in the strings jump table must have a parsed table;
                // otherwise an exception names the entry's symbol.
                final ResourceSymbolTable symbolTable = languageJumpTable.get(languageId);
                if(symbolTable == null) {
                    String message = String.format(
                            "Unable to write '%d' lanuage jump table.",
                            entry.getSymbol()
                    );
                    throw new PrgReaderException(message);
                }
                curResourcesOffset += symbolTable.getSizeInBytes();
                // Language tables are keyed by their language id, which writeResources uses to
                // pick the right string map.
                orderedSymbolTables.put(languageId, symbolTable);
            }
        }
        return curResourcesOffset;
    }

    public ResourceBlockProcessor getResourceBlockProcessor(){
        // Returns the current processor; after an update this is the new instance created by
        // parseUpdatedResources.
        return mResourceBlockProcessor;
    }
}
