package com.garmin.connectiq.common.prgreader.resourceblock;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.Utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Base for one entry of the resource block. Subclasses fill mData with the bytes to emit after the
 * id byte.
 */
public abstract class Resource {
    protected final int mOffset;
    protected final ResourceType mResourceType;
    protected byte[] mData;

    /**
     * Creates a new Resource.
     *
     * @param offset The offset of this resource.
     * @param resourceType The type for this resource block.
     */
    public Resource(int offset, ResourceType resourceType) {
        mOffset = offset;
        mResourceType = resourceType;
        // Starts empty so that write, writeBytes and getSizeInBytes still work when parse stores
        // nothing.
        mData = new byte[0];
    }

    // Implemented for each resource type.
    public abstract void parse(ByteBuffer resourceData) throws PrgReaderException;

    public void write(PrintWriter pw, Map<Integer, ResourceBlockProcessor.Label> labelMap) {
        // Every resource's offset must have a label in labelMap; otherwise get returns null and
        // this line throws.
        pw.println(labelMap.get( mOffset ).getLabel() + ":");
        pw.print("BYTES ");
        pw.println(mResourceType.getTvmResourceId() + " ");
        Utils.writeBytes(pw, mData);
        pw.println(";");
    }

    public void writeBytes(DataOutputStream outputStream) throws IOException {
        // writeByte keeps only the low 8 bits of the id.
        outputStream.writeByte( mResourceType.getTvmResourceId() );
        outputStream.write( mData );
    }

    public int getSizeInBytes() {
        // Must stay in step with writeBytes: one id byte plus mData.
        int size = 1; // One byte for the resource id.
        size += mData.length;
        return size;
    }
}
