package com.garmin.monkeybrains.prgupdater;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.prgupdater.IResourceItem;
import com.garmin.connectiq.common.prgupdater.PrgBlock;
import com.garmin.connectiq.common.prgupdater.ResourceSymbolTable;
import com.garmin.connectiq.common.prgupdater.ResourceSymbolTableEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class reads/writes the PRG Resource Section of monkeybrains apps.
 * 
 * <p>For a description of the resource section please see PrgBlock documentation.</p>
 */
public class ResourcePrgBlock {
    
    // The file contains a list of symbol table offsets in symbol ID order, 
    //   but there's no way to know from this, the owning library
    private ResourceSymbolTable mMainResourceSymbolTable;
    /**
     * Holds every table named in the main table except the strings table, plus each per-language
     * string table, keyed by symbol id.
     */
    private Map<Integer, ResourceSymbolTable> mSymbolIdToSymbolTableMap;
    
    // special resource symbol table for storing the strings
    private ResourceSymbolTable mStringsResourceSymbolTable;
    
    // Non-string resources by symbol id, and string resources by language and string id
    private Map<Integer, ResourceEntryObject> mResourceEntries;
    /**
     * Keyed by language table id and string id, since one string id appears once per language.
     */
    private Map<StringResourceItemKey, ResourceEntryObject> mStringResourceEntries;
    
    // The strings symbol id
    private final int mStringsSymbolId;
    
    // required for updating string resource symbol tables
    private List<IResourceItem> mResourceItemsInTableOrder;
    
    /**
     * Resource PRG block class constructor.
     */
    public ResourcePrgBlock(int stringsSymbolId) {
        // mStringsResourceSymbolTable stays null until parse meets the strings symbol id.
        mMainResourceSymbolTable = new ResourceSymbolTable();
        mSymbolIdToSymbolTableMap = new HashMap<Integer, ResourceSymbolTable>();
        
        mResourceEntries = new HashMap<Integer, ResourceEntryObject>();
        mStringResourceEntries = new HashMap<StringResourceItemKey, ResourceEntryObject>();
        mResourceItemsInTableOrder = new ArrayList<IResourceItem>();
        
        mStringsSymbolId = stringsSymbolId;
    }
    
    /** 
     * Writes out the resource section, to be called after all items have been changed and
     *  you are ready to flush the new section to the new prg file.
     *  
     *  serialized in the following format
     *  {
            global_resource_symbol_table_list
            <foreach entry in resource_symbol_table /> {
                resource_symbol_table
            === for each entry in resource_symbol_table === /> {
            
               non_string_resource
            === end for === />
                
            === for each entry in string_symbol_table === />
            
               string_symbol_table   [  number_of_entries_in_this_symbol_table ] {
                  string_resource
                  }
            === end for === />
            
            === end for === />
            }
     * @throws Exception
     */
    public void write(DataOutputStream outputStream) throws Exception {
        
        // Keep track of the offset as we set item offsets
        int curResourceItemOffset = 0;
        mResourceItemsInTableOrder.clear();
        
        // Set the offset to the main symbol table
        curResourceItemOffset = mMainResourceSymbolTable.getSizeInBytes();
        
        // Maintain a list of tables in order to stream out items the correct way (in order of offsets)
        List<ResourceSymbolTable> tablesInOrder = new ArrayList<ResourceSymbolTable>();
        // The section is laid out as the main table, then the tables it names in main-table order,
        // then the per-language string tables, then all items. Offsets are assigned in the same
        // order the bytes are written.
        tablesInOrder.add(mMainResourceSymbolTable);

        // Set the offset for each symbol table by iterating through the main table and 
        //   keeping track of the sizes of the resource tables pointed to
        for (ResourceSymbolTableEntry entry : mMainResourceSymbolTable) {
            // Example: with an 18-byte main table, the first named table starts at 18; if that
            // table is 26 bytes, the next starts at 44.
            entry.setOffset(curResourceItemOffset);

            if (entry.getSymbolId() == mStringsSymbolId) {
                // update the current offset with the string table
                curResourceItemOffset += mStringsResourceSymbolTable.getSizeInBytes();
                tablesInOrder.add(mStringsResourceSymbolTable);
            } else {
                // Every non-strings entry in the main table needs a table in this map.
                ResourceSymbolTable table = mSymbolIdToSymbolTableMap.get(entry.getSymbolId());
                curResourceItemOffset += table.getSizeInBytes();
                tablesInOrder.add(table);
            }
        }
                
        // update the string resource symbol table
        if (null != mStringsResourceSymbolTable) {
            for (ResourceSymbolTableEntry entry : mStringsResourceSymbolTable) {
                // Language tables come after every table the main table names, and each is found by
                // its language id in the map filled during parse.
                entry.setOffset(curResourceItemOffset);
                
                ResourceSymbolTable table = mSymbolIdToSymbolTableMap.get(entry.getSymbolId());
                curResourceItemOffset += table.getSizeInBytes();
                
                tablesInOrder.add(table);
            }
        }

        // Now we can continue set item offsets for each resource item
        for (ResourceSymbolTable table : tablesInOrder) {
            for (ResourceSymbolTableEntry entry : table) {
                
                ResourceEntryObject curResource = null;
                
                // A string key uses the table's own symbol id, which parse set to the language id,
                // so setTableSymbolId must have run for every language table.
                if (!entry.isString()) {
                    // Set the offset for each non-string item in this table
                    curResource = mResourceEntries.get(entry.getSymbolId());
                } else {
                    // update the offset for each string item in this table
                    StringResourceItemKey stringKey = new StringResourceItemKey(table.getTableSymbolId(), entry.getSymbolId());
                    curResource = mStringResourceEntries.get(stringKey);
                }
                
                // Entries of the strings table name language tables rather than items, so their
                // lookups find nothing. Like any entry without a stored item, they keep their
                // offset and add no bytes.
                if (null != curResource){
                    entry.setOffset(curResourceItemOffset);
                    curResourceItemOffset += curResource.getSizeInBytes();
                    mResourceItemsInTableOrder.add(curResource);
                }
            }
        }
        
        // We should should be positioned to stream out the tables
        // Main Resource Symbol Table
        for (ResourceSymbolTable table : tablesInOrder) {
            // Tables go out only after every offset above has been assigned.
            table.write(outputStream);
        }
        
        // Stream out all of the resource items, in order from lowest offset to highest
        for (IResourceItem resource : mResourceItemsInTableOrder) {
            resource.write(outputStream);
        }
    }

    /** 
     * Returns the size of the resource section, including resource symbol tables,
     *  as well as the resources themselves. 
     *  @return Size of the .prg file resource section, in bytes
     */
    public int getSizeInBytes() {
        // The map already holds the per-language string tables, so only the strings table itself
        // is added separately.
        int size = 0;       
        
        // Symbol Tables
        size += mMainResourceSymbolTable.getSizeInBytes();
        // Add the size of the strings data table
        if (null != mStringsResourceSymbolTable) {
            size += mStringsResourceSymbolTable.getSizeInBytes();
        }
        
        for (ResourceSymbolTable table : mSymbolIdToSymbolTableMap.values()) {
            size += table.getSizeInBytes();
        }
        
        for (ResourceEntryObject resource : mResourceEntries.values()) {
            size += resource.getSizeInBytes();
        }
        
        for (ResourceEntryObject resource : mStringResourceEntries.values()) {
            size += resource.getSizeInBytes();
        }
        
        return size;
    }
    
    /**
     * parse reads the symbol tables and resources from the resource block of the prg file, reads and stores this data.
     * 
     * @param resourceBlock resource block of the prg file
     * @throws Exception
     */
    public void parse(PrgBlock resourceBlock) throws Exception {
        
        // Every table and item is read through a fresh stream skipped to its offset from the start
        // of the block data. Offsets are therefore block-relative and reading order does not
        // matter.
        DataInputStream inputStream = new DataInputStream(
            new ByteArrayInputStream(resourceBlock.getBlockData()));
        
        // The resource section starts with the main, global symbol table
        mMainResourceSymbolTable = readSymbolTable(inputStream, false);
        
        // Fill up each symbol table now
        for (ResourceSymbolTableEntry entry : mMainResourceSymbolTable) {
            // Set the position to the desired offset
            ByteArrayInputStream tableByteStream = 
                new ByteArrayInputStream(resourceBlock.getBlockData());
            tableByteStream.skip(entry.getOffset());
            
            DataInputStream tableInputStream = new DataInputStream(tableByteStream);

            // create the string resource symbol table            
            boolean isStrings = (entry.getSymbolId() == mStringsSymbolId);
            // Entries of the strings table are marked as strings, and each names a language table
            // rather than a resource.
            ResourceSymbolTable table = readSymbolTable(tableInputStream, isStrings);
                        
            // Re-associate the table with this global id
            // keep track of the table symbol id for updating strings
            table.setTableSymbolId(entry.getSymbolId());
            
            // Add the table to the map
            if (isStrings) {
            	// Assign the special string table
            	mStringsResourceSymbolTable = table;
            } else {
            	mSymbolIdToSymbolTableMap.put(entry.getSymbolId(), table);
            }
        }
        
        // Get the symbol tables for the string resource data
        if(null != mStringsResourceSymbolTable) {
            // The strings table is optional; without it no language tables are read.
            for (ResourceSymbolTableEntry entry : mStringsResourceSymbolTable) {
                ByteArrayInputStream tableByteStream = 
                        new ByteArrayInputStream(resourceBlock.getBlockData());
                tableByteStream.skip(entry.getOffset());

                DataInputStream tableInputStream = new DataInputStream(tableByteStream);

                // read the string table
                ResourceSymbolTable table = readSymbolTable(tableInputStream, true);
                // Language tables are read with string entries, so each item they point to is
                // filed under the language id and string id.
                table.setTableSymbolId(entry.getSymbolId());
                mSymbolIdToSymbolTableMap.put(entry.getSymbolId(), table);
            }
        }
        
        // Now, finally, fill up each resource collection
        mResourceEntries = new HashMap<Integer, ResourceEntryObject>();
        
        // Map of symbol id to symbol table
        for (Map.Entry<Integer, ResourceSymbolTable> tableEntry : mSymbolIdToSymbolTableMap.entrySet()) {
            // Non-string items go into a freshly created map, dropping any set before parse, while
            // mStringResourceEntries keeps earlier keys.
            Integer symbolId = tableEntry.getKey();
            ResourceSymbolTable table = tableEntry.getValue();
            
            // Read each resource 
            for (ResourceSymbolTableEntry entry : table) {
                ByteArrayInputStream resourceStream = new ByteArrayInputStream(resourceBlock.getBlockData());
                resourceStream.skip(entry.getOffset());
                DataInputStream resourceDataInputStream = new DataInputStream(resourceStream);

                // A non-string id listed in two tables keeps only the item read last, in map
                // iteration order.
                ResourceEntryObject resourceObj = readResourceEntry(resourceDataInputStream);

                // need to add the string to the string collection instead
                if (entry.isString()) {
                    StringResourceItemKey stringKey = new StringResourceItemKey(symbolId, entry.getSymbolId());
                    mStringResourceEntries.put(stringKey, resourceObj);
                } else {
                    mResourceEntries.put(entry.getSymbolId(), resourceObj);
                }
            }
        }
    }
    
    /**
     * Set the data for a non-string resource item; pass in the new data bytes,
     *  for this item, and the updated sentinel values (if there are any)
     * @param symbolId symbol id
     * @param type resource type
     * @param sentinel sentinel data (for fonts, bitmaps, and animations)
     * @param blobInlcudesSentinel if the data blob already contains the sentinel
     * @param data resource data
     */
    public void setNonStringResourceItemData(int symbolId, ResourceType type, int sentinel, boolean blobInlcudesSentinel, byte[] data) {
        // This adds or replaces. An id that no table entry lists is never written, because write
        // finds items only through table entries.
        ResourceEntryObject entry = 
            new ResourceEntryObject(type, sentinel, blobInlcudesSentinel, data);
        mResourceEntries.put(symbolId, entry);
    }
    
    /**
     * Set the byte data for a string resource item; pass in the new string byte data
     *  for this item.
     * @param languageSymbolId the symbol id used for the specific language to replace
     * @param stringSymbolId the symbol id for the string 
     * @param stringBytes string data
     * @throws UnsupportedEncodingException 
     */
    public void setStringResourceItemData(int languageSymbolId, int stringSymbolId, byte[] stringBytes) throws UnsupportedEncodingException {
        // Strings are tracked by the language symbol id and the string id
        StringResourceItemKey stringKey = new StringResourceItemKey(languageSymbolId, stringSymbolId);

        ResourceEntryObject stringEntry = 
                new ResourceEntryObject(ResourceType.STRING, 0, false, stringBytes);

        // only replace the entry if it exists
        if (mStringResourceEntries.containsKey(stringKey)) {
            // Unknown keys are ignored, so strings can be replaced but not added. The sentinel 0
            // and the header flag do not affect the string output.
            mStringResourceEntries.put(stringKey, stringEntry);
        }
    }
    
    /**
     * readSymbolTable reads a symbol table from the input stream. If isString is true,
     * the entries are marked as string entries.
     * 
     * @param inputStream
     * @param isString
     * @return symbolTable that the data is read
     * @throws IOException
     */
    private ResourceSymbolTable readSymbolTable(DataInputStream inputStream, boolean isString) 
            throws IOException {
        
        ResourceSymbolTable symbolTable = new ResourceSymbolTable();
        
        // Read as a signed short, so a count above 32767 comes out negative and the table is
        // empty.
        int numEntries = inputStream.readShort();
        
        for (int i = 0; i < numEntries; i++) {
            int symbol = inputStream.readInt();
            int offset = inputStream.readInt();
            
            // Store in the list of entries
            symbolTable.add(new ResourceSymbolTableEntry(symbol, offset, isString));
        }        
        return symbolTable;
    }
    
    /**
     * readResourceEntry reads the string, font, bitmap or animation resource from the given input stream, gets sentinel and data
     * from the stream and returns a ResourceEntryObject.
     * 
     * @param inputStream containing the resource
     * @return entryObject entry object of the resource that contains the type, sentinel and data for the resource
     * @throws IllegalArgumentException
     * @throws IOException
     */
    private ResourceEntryObject readResourceEntry(DataInputStream inputStream) throws IllegalArgumentException, IOException {
        
        // A null type is rejected here because a switch on a null enum would throw.
        ResourceType resourceType = 
                ResourceType.valueOf(inputStream.readByte());
        
        if (resourceType == null) {
            throw new IllegalArgumentException("Unknown resource record type.");
        }
        
        // -1 marks fields a type does not carry: strings have no sentinel and fonts have no
        // separate length.
        int resourceSentinel = -1;
        int resourceLength = -1;
        boolean isFont = false;
        
        switch (resourceType) {
        
        // The string length is a signed short, so a value above 32767 reads negative and readBytes
        // rejects it.
        case STRING: {
            // The only relevant field here is the length
            resourceLength = inputStream.readShort();
            break;
        }
        case FONT: {
            resourceSentinel = inputStream.readInt();
            isFont = true;
            break;
        }
        case BITMAP: {
            resourceSentinel = inputStream.readInt();
            resourceLength = inputStream.readInt();
            break;
        }
        case ANIMATION: {
            resourceSentinel = inputStream.readInt();
            resourceLength = inputStream.readInt();        
            break;
        }
        default:
            throw new IllegalArgumentException("Unknown resource record type: " + resourceType.toString());
        }
        
        byte[] data = null;
        // read font blob if it's a font resource, to get the actual resource data
        if(!isFont) {
            // Fonts have no length field, so their size is worked out from the font header fields.
            data = readBytes(inputStream, resourceLength);
        } else {
            data = readFontBlob(inputStream, resourceSentinel);
        }
        
        // Bitmap and animation blobs are read without their sentinel and length, so the flag is
        // false and write puts both back. For strings the flag changes nothing.
        boolean isString = ResourceType.STRING == resourceType;

        ResourceEntryObject entryObject = 
            new ResourceEntryObject(resourceType, resourceSentinel, isString, data);
        return entryObject;
    }

    /**
     * readFontBlob reads the font blob from the inputStream. 
     * 
     * This function just serves as a redirect. It looks at the sentinel value and calls the appropriate
     * readFontBlob implementation.
     * 
     * @param inputStream
     * @param fontSentinel sentinel of the font blob
     * @return fontblob
     * @throws IOException
     * @throws UnsupportedOperationException
     */
    private byte[] readFontBlob(DataInputStream inputStream, int fontSentinel)
            throws IOException, UnsupportedOperationException {
        byte[] fontBlob = null;

        // Any other sentinel gives null data.
        switch (fontSentinel) {
        case 61511:
            // non-unicode font
            fontBlob = readNonUnicodeFontBlob(inputStream);
            break;
        case 62011:
            // unicode font
            fontBlob = readUnicodeFontBlob(inputStream);
            break;
        default:
            break;
        }

        return fontBlob;
    }
    
    /**
     * readUnicodeFontBlob reads the unicode font blob from the inputStream. 
     * 
     * @param inputStream
     * @return fontblob
     * @throws IOException
     */
    private byte[] readUnicodeFontBlob(DataInputStream inputStream) throws IOException {
        // Copy the font definition field by field into a new blob

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The blob is rebuilt field by field because its length follows from counts inside it.
        // Example: 2 cmap groups, 10 glyphs and dataSize 100 give 14 + 4 + 4 + 12 + 4 + 24 + 40 +
        // 4 + 100 = 206 bytes.
        DataOutputStream outputStream = new DataOutputStream(byteStream);
        
        // The font header fields up to the size of the cmap table are 14 bytes in size
        final int FONT_LEADING_FIELDS_NUM_BYTES = 14;
        byte[] headerBuffer = new byte[FONT_LEADING_FIELDS_NUM_BYTES]; 
        
        inputStream.read(headerBuffer);
        outputStream.write(headerBuffer);
        
        // Get the glyph count from the stream, as well as the size of the other data (later)
        int glyphCount = inputStream.readInt();
        outputStream.writeInt(glyphCount);
        int dataSize = inputStream.readInt();
        outputStream.writeInt(dataSize);
        
        // The fields for the CMAP are 12 bytes in size
        final int CMAP_HEADER_FIELDS_NUM_BYTES = 12;
        byte[] cmapHeaderBuffer = new byte[CMAP_HEADER_FIELDS_NUM_BYTES]; 
        
        inputStream.read(cmapHeaderBuffer);
        outputStream.write(cmapHeaderBuffer);
        
        // Get the number of cmap groups and stream out 
        int numCMapGroups = inputStream.readInt();
        outputStream.writeInt(numCMapGroups);
        
        // Read in and write out the cmap table, which is the number of cmap groups, and 3 4-byte groups in each
        final int CMAP_GROUP_NUM_BYTES = 3 * 4;
        // The product is taken as a long so a large count cannot wrap around before readBytes
        // checks it.
        byte[] cmapTableBuffer = readBytes(inputStream, (long) numCMapGroups * CMAP_GROUP_NUM_BYTES);
        outputStream.write(cmapTableBuffer);
        
        // Also read in and stream out the glyph table, which are 4-byte entries
        final int GLYPH_TABLE_ENTRY_NUM_BYTES = 4;
        byte[] glyphTableBuffer = readBytes(inputStream, (long) glyphCount * GLYPH_TABLE_ENTRY_NUM_BYTES);
        outputStream.write(glyphTableBuffer);
        
        // Read in and stream out the glyph sentinel
        int glyphSentinel = inputStream.readInt();
        outputStream.writeInt(glyphSentinel);
        
        // And finally, the remaining data
        byte[] extraDataBuffer = readBytes(inputStream, dataSize);
        outputStream.write(extraDataBuffer);
        
        return byteStream.toByteArray();
    }

    /**
     * readBytes reads the given number of bytes from the inputStream, after checking that
     * the length is not negative and does not exceed the data left in the stream.
     *
     * @param inputStream
     * @param length number of bytes to read
     * @return the bytes read
     * @throws IOException
     */
    private static byte[] readBytes(DataInputStream inputStream, long length) throws IOException {
        // For the byte-array streams used here, available() is exactly the number of bytes left,
        // so readFully cannot run short.
        if (length < 0 || length > inputStream.available()) {
            throw new EOFException("Invalid data length in resource section: " + length);
        }
        // The cast cannot truncate, because length is at most available(), which is an int.
        byte[] buffer = new byte[(int) length];
        inputStream.readFully(buffer);
        return buffer;
    }
    
    /**
     * readNonUnicodeFontBlob reads the non-unicode font blob from the inputStream. 
     * 
     * Non-unicode fonts are currently not supported.
     * 
     * @param inputStream
     * @return fontblob
     * @throws UnsupportedOperationException
     */
    private byte[] readNonUnicodeFontBlob(DataInputStream inputStream) throws UnsupportedOperationException {
        // For now, going to throw an exception
        throw new UnsupportedOperationException("PRGUpdater does not support non-unicode fonts!");
    }
}
