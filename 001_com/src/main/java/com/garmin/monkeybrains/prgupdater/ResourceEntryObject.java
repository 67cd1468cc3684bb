package com.garmin.monkeybrains.prgupdater;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.prgupdater.IResourceItem;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ResourceEntryObject is an entry in the resource section.
 */
public class ResourceEntryObject implements IResourceItem {

    // Note: For now, we're simply going to treat each resource as an uninterpretted
    //   blob of data, however more complex resource types could be interpretted and
    //   managed on an individual basis.

    // The type of this resource
    private final ResourceType mResourceType;

    // The sentinel for font, bitmap and animation types
    private final int mResourceSentinal;

    // The raw data for this resource
    private byte[] mData; 

    // Whether the data blob already contains the sentinel header
    private final boolean mBlobIncludesSentinel;
    
    /**
     * Default resource entry object initialization with given resource type and data.
     * @param resourceType
     * @param resourceSentinal
     * @param resourceData
     */
    public ResourceEntryObject(ResourceType resourceType, int resourceSentinal, byte[] resourceData) {
        // The blob is taken to lack the sentinel header, so bitmaps and animations get one written
        // in front of it.
        this(resourceType, resourceSentinal, false, resourceData);
    }
    
    /**
     * Initialize fields with given parameters.
     * 
     * @param resourceType
     * @param resourceSentinal
     * @param blobIncludesSentinel
     * @param resourceData
     */
    public ResourceEntryObject(ResourceType resourceType, int resourceSentinal, boolean blobIncludesSentinel, byte[] resourceData) {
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
        
    @Override
    public int getSizeInBytes() {
        // Resources are serialized as a one-byte resource type id, a type specific
        // header and then the data blob itself
        int size = 1;
        // This must match write byte for byte. Example: a 100-byte bitmap blob without a header is
        // 1 + 4 + 4 + 100 = 109 bytes, and a 10-byte string is 1 + 2 + 10 = 13.
        switch (mResourceType) {
        case STRING: size += 2; break;
        case FONT: {
        	size += 4;
        	break;
        }
        case BITMAP:
        	// hdr only if blob does not contain it
        	if (mBlobIncludesSentinel == false) {
        		size += 4;	// sizeof (int) for sentinel id
            	size += 4;  // sizeof (int) for data len
        	}
        	break;
        case ANIMATION:
        	// hdr only if blob does not contain it
        	if (mBlobIncludesSentinel == false) {
        		size += 4;	// sizeof (int) for sentinel id
            	size += 4;  // sizeof (int) for data len
        	}
        	break;
        default:
        	break;
        }
        size += mData.length;
        return size;
    }
    
    @Override
    public void write(DataOutputStream outputStream) throws IOException {
        // writeByte keeps only the low 8 bits of the id.
        outputStream.writeByte(mResourceType.getTvmResourceId());
        
        // For most resource types we simply take the whole blob, but for strings, we
        // have to be sure to update the size field.
        switch (mResourceType) {
        case STRING:
            // The length comes from the current blob, so a replaced string gets a matching length;
            // writeShort keeps the low 16 bits.
            outputStream.writeShort(mData.length); break;
        case FONT: {
        	// Fonts carry only the sentinel here; the rest of the font header travels inside the
        	// blob.
        	outputStream.writeInt(mResourceSentinal);	// stream out sentinel
            break;
        }
        case BITMAP:
        	// A blob that already holds the sentinel and length is written as is, since writing
        	// them again would repeat the header.
        	if (mBlobIncludesSentinel == false) {
        		outputStream.writeInt(mResourceSentinal);
        		outputStream.writeInt(mData.length);		// we know the data size
        	}
            break;
        case ANIMATION:
        	if (mBlobIncludesSentinel == false) {
        		outputStream.writeInt(mResourceSentinal);
        		outputStream.writeInt(mData.length);
        	}
        	break;
        default:
        	break;
        }

        outputStream.write(mData);        
    }
}
