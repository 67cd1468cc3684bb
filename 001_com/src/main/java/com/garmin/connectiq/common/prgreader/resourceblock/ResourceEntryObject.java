package com.garmin.connectiq.common.prgreader.resourceblock;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.monkeyc.ResourceType;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Wraps one resource's type and raw bytes. It reports the resource's encoded size and prints it
 * under its label, either as a hex BYTES list or as a quoted STRING.
 */
public class ResourceEntryObject implements IResourceItem {
	private final ResourceType mResourceType;
	private int mLabel;
	private byte[] mData;
	private final boolean mBlobIncludesSentinel;
	
	public ResourceEntryObject(final ResourceType resourceType, int resourceSentinal, boolean blobIncludesSentinel, final byte[] resourceData) {
		this.mResourceType = resourceType;
		this.mData = resourceData;
		mBlobIncludesSentinel = blobIncludesSentinel;
	}
	
	public byte[] getData() {
		return mData;
	}
	
	@Override
	public int getSizeInBytes() {
		// The size is one byte plus a type-specific header plus the data length. A STRING with 10
		// data bytes gives 1+2+10=13. A BITMAP without an included sentinel and 100 bytes gives
		// 1+4+4+100=109. Other types add no header.
		int size = 1;

		switch (mResourceType) {
			case BITMAP:
			case ANIMATION:
				if (!mBlobIncludesSentinel) {
					size += 4;
					size += 4;
				}
				break;
			case STRING:
				size += 2;
				break;
			case FONT:
				size += 4;
				break;
		}
		if (mData != null) {
			size += mData.length;
		}
		return size;
	}
	
	@Override
	public void write(
	      final PrintWriter pw,
	      final DebugXml mainResource,
	      Map<Integer, String> labelMap)
   {
      // The label comes from labelMap; a label missing from the map prints as "null:".
      pw.println(labelMap.get(mLabel) + ":");
      switch (mResourceType)
      {
      	case BITMAP:
      		printResource(pw, mBlobIncludesSentinel);
      		break;
      	case ANIMATION:
      		printResource(pw, mBlobIncludesSentinel);
      		break;
      	case STRING:
      		printString(pw);
      		break;
      	case FONT:
      		printResource(pw, mBlobIncludesSentinel);
      		break;
      	
     }
   }
   
   private void printResource(PrintWriter pw, boolean blobIncludesSentinel) {
	   byte[] data;
	   int j = 0;
	   // When the blob includes the sentinel, its first four bytes are dropped before printing.
	   // That path needs at least four data bytes.
	   if (blobIncludesSentinel) {
		   data = new byte[mData.length - 4];
		   j = 4;
	   } else {
		   data = new byte[mData.length];
	   }
	   System.arraycopy(mData, j, data, 0, data.length);
	   int count = 0;

		pw.print("BYTES ");
		pw.print(mResourceType.getTvmResourceId() + " ");
		
		if (data.length == 0) {
			pw.println(" ;");
			return;
		}
		// Hex is printed without zero padding, so 5 prints as 0x5. A line break comes after every
		// 16 bytes, so 20 bytes print 16 on the first line and 4 on the next.
		for (final byte b : data) {
			final int bite = b & 0xFF;
			pw.print("0x" + Integer.toHexString(bite) + " ");
			count++;
			if (count % 16 == 0) {
				pw.println();
			}
		}
		pw.println(";");
   }

   private void printString(PrintWriter pw) {
   	// The first four bytes hold the length, and the text starts after them. Data shorter than four
   	// bytes gives an empty string, and the bytes are decoded as UTF-8.
   	final byte[] stringData = new byte[Math.max(mData.length - 4, 0)];
   	if ((mData.length - 4) >= 0) { // length is at beginning of byte data, but string starts after the length.
   		System.arraycopy(mData, 4, stringData, 0, (mData.length - 4));   		
   	}
		pw.println("	STRING \"" + new String(stringData, StandardCharsets.UTF_8) + "\";");
   }
	
	private void buildBitmap() {
		
	}
	private void buildAnimation() {
		
	}

	void setLabel(int label) {
		this.mLabel = label;
	}
}
