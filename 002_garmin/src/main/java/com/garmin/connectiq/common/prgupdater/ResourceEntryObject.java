package com.garmin.connectiq.common.prgupdater;

import com.garmin.connectiq.common.monkeyc.ResourceType;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One resource record: a type byte, a header that depends on the type, then the data blob.
 */
public class ResourceEntryObject implements IResourceItem {
	
	private final ResourceType mResourceType;
	private final int          mResourceSentinal;
	private final boolean      mBlobIncludesSentinel;
	
	private byte[] mData;
	
	public ResourceEntryObject(ResourceType resourceType, int resourceSentinal, byte[] resourceData) {
		this(resourceType, resourceSentinal, false, resourceData);
	}
	
	public ResourceEntryObject(
			ResourceType resourceType,
			int resourceSentinal,
			boolean blobIncludesSentinel,
			byte[] resourceData)
	{
		super();
		mResourceType = resourceType;
		mResourceSentinal = resourceSentinal;
		mData = resourceData;
		mBlobIncludesSentinel = blobIncludesSentinel;
	}
	
	public ResourceType getResourceType() {
		return mResourceType;
	}

	public int getResourceSentinal() {
		return mResourceSentinal;
	}

	public byte[] getData() {
		return mData;
	}

	/**
	 * Must match write byte for byte, because section offsets are summed from these sizes. For
	 * example, a bitmap with 100 data bytes and no embedded header is 1+4+4+100 = 109 bytes.
	 */
	@Override
	public int getSizeInBytes() {
		
		// All resource types have the resource type at the beginning of the header
		int size = 1;
		switch(mResourceType) {
			// Bitmap and animation entries are composed of the following items in order:
			//   +-------------+----------+-------------+
			//   | Record Type | Sentinel | Data Length |
			//   |-------------+----------+-------------+
			//   |      1 Byte | 4 Bytes  |   4 Bytes   |
			//   +-------------+----------+-------------+
			//
			case BITMAP:
			case ANIMATION:
				// When the blob already starts with its sentinel and length, nothing extra is
				// counted here or written below.
				if( !mBlobIncludesSentinel ) {
					size += 4;
					size += 4;
				}
				break;
			
			// Font entries carry only a 4 byte sentinel
			case FONT:
				size += 4;
				break;
			
			// String resource entries carry a 2 byte data length
			case STRING:
				size += 2;
				break;
			default:
				break;
		}
		size += mData.length;
		
		return size;
	}
	
	@Override
	public void write(DataOutputStream outputStream) throws IOException {
		outputStream.writeByte(mResourceType.getTvmResourceId());
		
		switch( mResourceType ) {
			case BITMAP:
			case ANIMATION:
				// Bitmap and animation items require a sentinel and a data length.
				if( !mBlobIncludesSentinel ) {
					outputStream.writeInt(mResourceSentinal);
					outputStream.writeInt(mData.length);
				}
				break;
			case FONT:
				outputStream.writeInt(mResourceSentinal);
				break;
			case STRING:
				// The length goes out as 16 bits and the parser reads it back as a signed short,
				// so only string data up to 32767 bytes round-trips.
				outputStream.writeShort(mData.length);
				break;
			default:
				break;
		}
		
		outputStream.write(mData);
	}
}
