package com.garmin.connectiq.common.prgupdater;

import com.garmin.connectiq.common.monkeyc.ResourceType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses and rewrites a resource section. The section holds a main symbol table, a strings table
 * with one language table per entry, the other sub-tables, and then the resource records. All of
 * these are addressed by offsets from the start of the section data.
 */
public class ResourcePrgBlock {
	
	/**
	 * Symbol table that maps symbol IDs to offsets in the data block for each symbol. 
	 */
	private ResourceSymbolTable mMainResourceSymbolTable = new ResourceSymbolTable();
	
	/**
	 * The string secondary symbol table is a special table that defines the symbol(ID,Offset)
	 * pairs for all string resources in each of the subordinate string symbol tables.
	 */
	private ResourceSymbolTable mStringsResourceSymbolTable;
	
	/**
	 * Map that contains the symbol table associated with each resource symbol.
	 * In most cases the resource is of an unknown type/size and thus must be treated
	 * as an opaque blob.  Thus it is necessary to map symobol ID to its details so that
	 * each resource can be updated when the new blob is detected/read in. 
	 */
	private Map<Integer, ResourceSymbolTable> mSymbolIdToSymbolTableMap = new HashMap<Integer, ResourceSymbolTable>();
	
	/**
	 * Map that contains the resource entry for each non-string resource that is
	 * contained within this section.
	 */
	private Map<Integer, ResourceEntryObject> mResourceEntries = new HashMap<Integer, ResourceEntryObject>();
	
	/**
	 * Map that contains the resource entry for each string resource that is
	 * contained within this section.
	 */
	private Map<StringResourceItemKey, ResourceEntryObject> mStringResourceEntries = new HashMap<StringResourceItemKey, ResourceEntryObject>();
	
	/**
	 * List that contains the resource items (emitted into the PRG resource section) in their table ordered form.
	 */
	private List<IResourceItem> mResourceItemsInTableOrder = new ArrayList<IResourceItem>();
	
	/**
	 * This is the symbol ID of the strings sub-resource table group contained within this section.
	 * We need this to determine if we are parsing strings or other resources. 
	 */
	private final int mStringsSymbolId;
	
	public ResourcePrgBlock(int stringsSymbolId) {
		super();
		
		mStringsSymbolId = stringsSymbolId;
	}

	/**
	 * Every offset is recomputed from current sizes, so resources may change length after parse.
	 * The layout is: the main table, then its sub-tables in main-table order, then the language
	 * tables in strings-table order, then the records in table order. This relies on parse having
	 * found a sub-table for every main entry.
	 */
	public void write(DataOutputStream outputStream) throws Exception {
		int curResourceItemOffset = 0;
		mResourceItemsInTableOrder.clear();
		
		// First we'll write the symbol tables which begin with the primary main symbol
		// table at the top. The main resource symbol table contains an index of the other
		// symbol tables which have offsets referencing the data items to real addresses.
		curResourceItemOffset = mMainResourceSymbolTable.getSizeInBytes();
		
		// Assign offsets for the top level resource tables. 
		List<ResourceSymbolTable> tablesInOrder = new ArrayList<ResourceSymbolTable>();
		tablesInOrder.add(mMainResourceSymbolTable);
		for(ResourceSymbolTableEntry entry : mMainResourceSymbolTable) {

			entry.setOffset(curResourceItemOffset);
			
			// The strings table is placed at the position of its own main-table entry.
			if( entry.getSymbolId() == mStringsSymbolId ) {
				curResourceItemOffset += mStringsResourceSymbolTable.getSizeInBytes();
				tablesInOrder.add(mStringsResourceSymbolTable);
			} else {
				ResourceSymbolTable table = mSymbolIdToSymbolTableMap.get(entry.getSymbolId());
				curResourceItemOffset += table.getSizeInBytes();
				tablesInOrder.add(table);
			}
		}
		
		// Language tables follow all the top-level tables.
		if( null != mStringsResourceSymbolTable ) {
			for(ResourceSymbolTableEntry entry : mStringsResourceSymbolTable) {
				entry.setOffset(curResourceItemOffset);
				ResourceSymbolTable table = mSymbolIdToSymbolTableMap.get(entry.getSymbolId());
				curResourceItemOffset += table.getSizeInBytes();
				tablesInOrder.add(table);
			}
		}
		
		// Assign the actual resource item offsets
		for( ResourceSymbolTable table : tablesInOrder ) {
			for(ResourceSymbolTableEntry entry : table) {
				
				ResourceEntryObject curResource = null;
				if( !entry.isString() ) {
					curResource = mResourceEntries.get(entry.getSymbolId());
				} else {
					StringResourceItemKey stringKey = new StringResourceItemKey(table.getTableSymbolId(), entry.getSymbolId());
					curResource = mStringResourceEntries.get(stringKey);
				}
				
				// Entries with no matching record add no bytes and keep the offset already set.
				if( null != curResource ) {
					entry.setOffset(curResourceItemOffset);
					curResourceItemOffset += curResource.getSizeInBytes();
					mResourceItemsInTableOrder.add(curResource);
				}
			}
		}
		
		// Write the tables first
		for( ResourceSymbolTable table : tablesInOrder ) {
			table.write(outputStream);
		}
		
		// Write the resources items associated with each table
		for( IResourceItem resource : mResourceItemsInTableOrder ) {
			resource.write(outputStream);
		}
	}
	
	/**
	 * Counts the tables and the non-string records.
	 */
	public int getSizeInBytes() {
		int size = 0;
		
		// Add the main symbol table
		size += mMainResourceSymbolTable.getSizeInBytes();
		
		// Add the strings sub-symbol table
		if( null != mStringsResourceSymbolTable ) {
			size += mStringsResourceSymbolTable.getSizeInBytes();
		}
		
		// Add the value of the sub-symbol tables
		for(ResourceSymbolTable table : mSymbolIdToSymbolTableMap.values() ) {
			size += table.getSizeInBytes();
		}
		
		// Add the size required for the resource items themselves
		for(ResourceEntryObject resource : mResourceEntries.values() ){
			size += resource.getSizeInBytes();
		}
		
		// Add the size required for the string resource items
		for(ResourceEntryObject resource : mStringResourceEntries.values() ){
			size += resource.getSizeInBytes();
		}
		
		return size;
	}
	
	/**
	 * This function parses the resource tables within a PRG resource block. The tables are organized in a top-down 
	 * hierarchy with linked table symbols acting as containers within which individual resource items are linked 
	 * to by symbol ID.
	 * 
	 * The order of the tables are structured in the PRG file as follows:
	 * 1) Main Table - This symbol table contains symbol IDs whose defined behavior is to map to other subordinate symbol table offsets within the section. It is located at the beginning of the section.
	 * 2) Strings Table - Maps each language symbol ID to the offset of that language's string table.
	 * 3) Associated string blocks and remaining symbol tables... 
	 *  
	 * @param resourceBlock
	 * @throws Exception
	 */
	public void parse(PrgBlock resourceBlock) throws Exception {
		
		// Each table and record is read through a fresh stream skipped to its absolute offset.
		// Offsets are therefore measured from the start of the block data, and reading order does
		// not matter.
		DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(resourceBlock.getBlockData()));
		
		// The main symbol table is what we call the parent table which maps additional sub-tables
		// (including the strings table) to their offsets within the block. 
		mMainResourceSymbolTable = readSymbolTable(inputStream, false);
		
		// Now lets iterate over the symbol ID's and read the actual tables
		for(ResourceSymbolTableEntry entry : mMainResourceSymbolTable ) {
			// If this symbol is the strings symbol then treat it differently
			ByteArrayInputStream tableByteStream = new ByteArrayInputStream(resourceBlock.getBlockData());
			tableByteStream.skip(entry.getOffset());
			
			DataInputStream tableInputStream = new DataInputStream(tableByteStream);
			// Only the entry equal to the strings symbol ID given to the constructor is read as
			// the strings table. Its rows are flagged as strings.
			boolean isStrings = (entry.getSymbolId() == mStringsSymbolId);
			
			ResourceSymbolTable table = readSymbolTable(tableInputStream, isStrings);
			table.setTableSymbolId(entry.getSymbolId());
			if( isStrings ) {
				mStringsResourceSymbolTable = table;
			} else {
				mSymbolIdToSymbolTableMap.put(entry.getSymbolId(), table);
			}
		}
		
		// If the main table has no strings entry, the strings table stays null and no language
		// tables are read.
		if( null != mStringsResourceSymbolTable ) {
			// Read in the rest of the string resource tables (These contain
			// the actual string data).
			for( ResourceSymbolTableEntry entry : mStringsResourceSymbolTable ) {
				ByteArrayInputStream tableByteStream = new ByteArrayInputStream(resourceBlock.getBlockData());
				tableByteStream.skip(entry.getOffset());
				
				DataInputStream tableInputStream = new DataInputStream(tableByteStream);
				ResourceSymbolTable table = readSymbolTable(tableInputStream, true);
				table.setTableSymbolId(entry.getSymbolId());
				// Language tables share this map with the other sub-tables and are keyed by
				// language ID, so those IDs must not repeat the main-table IDs.
				mSymbolIdToSymbolTableMap.put(entry.getSymbolId(), table);
			}
		}
		
		// Now read in the actual resource items which are mapped from the symbol tables.
		mResourceEntries = new HashMap<Integer, ResourceEntryObject>();
		
		// Records are read only after all tables are known. Every row of every sub-table must
		// point at a readable record.
		for( Map.Entry<Integer, ResourceSymbolTable> tableEntry : mSymbolIdToSymbolTableMap.entrySet() ) {
			Integer symbolId = tableEntry.getKey();
			ResourceSymbolTable table = tableEntry.getValue();
			
			for( ResourceSymbolTableEntry entry : table ) {
				ByteArrayInputStream resourceStream = new ByteArrayInputStream(resourceBlock.getBlockData());
				resourceStream.skip(entry.getOffset());
				
				DataInputStream resourceDataInputStream = new DataInputStream(resourceStream);
				ResourceEntryObject resourceObj = readResourceEntry(resourceDataInputStream);

				if( entry.isString() ) {
					// The key uses the owning language table's ID, not the ID of the table row.
					StringResourceItemKey stringKey = new StringResourceItemKey(symbolId, entry.getSymbolId());
					mStringResourceEntries.put(stringKey, resourceObj);
				} else {
					mResourceEntries.put(entry.getSymbolId(), resourceObj);
				}
			}
		}
	}
	
	/**
	 * Replaces or adds a record. write emits it only if its symbol ID appears as a non-string row
	 * in some table.
	 */
	public void setNonStringResourceItemData(
			int symbolId,
			ResourceType type,
			int sentinel,
			boolean blobInlcudesSentinel,
			byte[] data) 
	{
		// When the flag is true, data must already begin with the sentinel and length, and none
		// are added.
		ResourceEntryObject entry = new ResourceEntryObject(type, sentinel, blobInlcudesSentinel, data);
		mResourceEntries.put(symbolId, entry);
	}

	/**
	 * Sets the string mapped to this language/symbol key to the new string bytes.
	 * 
	 * @param languageSymbolId Symbol ID of the language table (*not* the symbol ID of the string symbol itself)
	 * @param stringSymbolId Symbol ID of the string
	 * @param stringBytes String data as a UTF-8 encoded byte array.   
	 * @throws UnsupportedEncodingException Thrown if there is a problem converting the string bytes
	 */
	public void setStringResourceItemData(int languageSymbolId, int stringSymbolId, byte[] stringBytes) 
			throws UnsupportedEncodingException 
	{
		// The sentinel is not used for strings.
		StringResourceItemKey stringKey = new StringResourceItemKey(languageSymbolId, stringSymbolId);
		ResourceEntryObject stringEntry = new ResourceEntryObject(ResourceType.STRING, 0, false, stringBytes);
		
		// Only an existing language and string pair is replaced. Unknown keys are ignored.
		if( mStringResourceEntries.containsKey(stringKey) ) {
			mStringResourceEntries.put(stringKey, stringEntry);
		}
		// TODO: add new strings to the tables?
	}
	
	/**
	 * Layout: a 16-bit entry count, then one 8-byte symbol and offset pair per entry.
	 */
	private ResourceSymbolTable readSymbolTable(DataInputStream inputStream, boolean isString) throws IOException {
		ResourceSymbolTable symbolTable = new ResourceSymbolTable();
		
		// The number of symbols is stored in 16 bits
		int numEntries = inputStream.readShort();
		for(int i = 0; i < numEntries; ++i) {
			
			// Read the next table entry.
			int symbol = inputStream.readInt();
			int offset = inputStream.readInt();
			symbolTable.add(new ResourceSymbolTableEntry(symbol, offset, isString));
		}
		return symbolTable;
	}
	
	private ResourceEntryObject readResourceEntry(DataInputStream inputStream) throws IllegalArgumentException, IOException {
		
		ResourceType resourceType = ResourceType.valueOf(inputStream.readByte());
		if( null == resourceType ) {
			throw new IllegalArgumentException("Unknown resource record type.");
		}
		
		int resourceSentinel = -1;
		int resourceLength = -1;
		boolean isFont = false;
		
		switch( resourceType )
		{
			case BITMAP: 
				
				resourceSentinel = inputStream.readInt();
				resourceLength   = inputStream.readInt();
				
				break;
				
			case STRING:
				
				// A length above 32767 reads as negative and is rejected by checkLength.
				resourceLength = inputStream.readShort();
				
				break;
				
			case FONT:
				
				// The font sentinel selects how the font blob is read
				resourceSentinel = inputStream.readInt();
				isFont = true;
				
				break;
				
			case ANIMATION:
				
				resourceSentinel = inputStream.readInt();
				resourceLength   = inputStream.readInt();
				
				break;
				
			default:
				
				throw new IllegalArgumentException("Unknown resource record type: " + resourceType.toString());
		}
		
		byte[] data = null;
		if( !isFont ) {
			// The length is checked against the remaining bytes before allocating, so a corrupt
			// length throws IOException instead of allocating a huge array.
			checkLength(inputStream, resourceLength);
			data = new byte[resourceLength];
			inputStream.read(data);
		} else {
			data = readFontBlob(inputStream, resourceSentinel);
		}

		// Bitmap and animation data is kept without its header, so write puts the sentinel and
		// length back. The flag has no effect for the other types.
		boolean isString = ResourceType.STRING == resourceType;
		return new ResourceEntryObject(
				resourceType,
				resourceSentinel,
				isString,
				data);
	}
	
	/**
	 * A sentinel that matches neither constant yields null data. The non-Unicode sentinel throws
	 * UnsupportedOperationException.
	 */
	private byte[] readFontBlob(DataInputStream inputStream, int fontSentinel) throws IOException, UnsupportedOperationException {
		byte[] fontBlob = null;
		
		switch( fontSentinel ) {
			case FONT_SENTINEL_NOUNICODE: fontBlob = readNonUnicodeFontBlob(inputStream); break;
			case FONT_SENTINEL_UNICODE:   fontBlob = readUnicodeFontBlob(inputStream); break;
		}
		
		return fontBlob;
	}
	
	/**
	 * Copies the font bytes unchanged. It reads only the fields needed to find the blob's end: 14
	 * header bytes, glyph count, data size, a 12-byte cmap header, group count, 12 bytes per
	 * group, 4 bytes per glyph, the glyph sentinel, an optional size, and then the data. For
	 * example, 10 groups and 50 glyphs span 120 and 200 bytes.
	 */
	private byte[] readUnicodeFontBlob(DataInputStream inputStream) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(byteStream);
		
		final int FONT_LEADING_FIELDS_NUM_BYTES = 14;
		byte[] headerBuffer = new byte[FONT_LEADING_FIELDS_NUM_BYTES];
		inputStream.read(headerBuffer);
		outputStream.write(headerBuffer);
		
		int glyphCount = inputStream.readInt();
		outputStream.writeInt(glyphCount);
		
		int rawDataSize = inputStream.readInt();
		outputStream.writeInt(rawDataSize);
		
		final int CMAP_HEADER_FIELDS_NUM_BYTES = 12;
		byte[] cmapHeaderBuffer = new byte[CMAP_HEADER_FIELDS_NUM_BYTES];
		inputStream.read(cmapHeaderBuffer);
		outputStream.write(cmapHeaderBuffer);
		
		int numCMapGroups = inputStream.readInt();
		outputStream.writeInt(numCMapGroups);
		
		final int CMAP_GROUP_NUM_BYTES = 12;
		// The multiplication is done in long so that a huge count cannot overflow before the range
		// check. Once the check passes, the int product below cannot overflow.
		checkLength(inputStream, (long) CMAP_GROUP_NUM_BYTES * numCMapGroups);
		byte[] cmapTableBuffer = new byte[CMAP_GROUP_NUM_BYTES * numCMapGroups];
		inputStream.read(cmapTableBuffer);
		outputStream.write(cmapTableBuffer);
		
		final int GLYPH_TABLE_ENTRY_NUM_BYTES = 4;
		checkLength(inputStream, (long) GLYPH_TABLE_ENTRY_NUM_BYTES * glyphCount);
		byte[] glyphTableBuffer = new byte[GLYPH_TABLE_ENTRY_NUM_BYTES * glyphCount];
		inputStream.read(glyphTableBuffer);
		outputStream.write(glyphTableBuffer);
		
		int glyphSentinel = inputStream.readInt();
		outputStream.writeInt(glyphSentinel);
		
		// TODO: Figure out the logic for this! 
		//
		// For now we'll just read in data based on the size advertised in the header
		//
		int dataSize = rawDataSize;
		
		// When the extended encoding sentinel is present, an explicit data size follows it
		// and replaces the size from the header.
		if( glyphSentinel == FONT_EXTENDED_ENCODING_SENTINEL ) {
			dataSize = inputStream.readInt();
			outputStream.writeInt(dataSize);
		}
		
		checkLength(inputStream, dataSize);
		byte[] extraDataBuffer = new byte[dataSize];
		inputStream.read(extraDataBuffer);
		outputStream.write(extraDataBuffer);
		
		return byteStream.toByteArray();
	}
	
	/**
	 * Rejects lengths that are negative or larger than the bytes remaining. Over an in-memory byte
	 * stream, available is exactly the number of remaining bytes.
	 */
	private static void checkLength(DataInputStream inputStream, long length) throws IOException {
		if( length < 0 || length > inputStream.available() ) {
			throw new IOException("Resource length out of range: " + length);
		}
	}
	
	private byte[] readNonUnicodeFontBlob(DataInputStream inputStream) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("PRGUpdater does not support non-unicode fonts!");
	}
	
	private static final int FONT_SENTINEL_UNICODE   = 0x0000f23b;
	private static final int FONT_SENTINEL_NOUNICODE = 0x0000f047;
	
	private static final int FONT_EXTENDED_ENCODING_SENTINEL = -855638003;
}
