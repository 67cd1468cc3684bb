package com.garmin.connectiq.common.prgupdater;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One PRG section, written as a 4-byte section ID, a 4-byte length, then the data bytes.
 */
public class PrgBlock {
	private final int mSectionId;
	private byte[] mBlockData;
	
	public PrgBlock(int sectionId) {
		this(sectionId, null);
	}
	
	public PrgBlock(int sectionId, byte[] sectionData) {
		mSectionId = sectionId;
		mBlockData = sectionData;
	}
	
	public int getSectionId() {
		return mSectionId;
	}
	
	public byte[] getBlockData() {
		return mBlockData;
	}
	
	public void setSectionData(byte[] sectionData) {
		mBlockData = sectionData;
	}
	
	public void write(DataOutputStream outputStream) throws IOException {
		
		// It's OK for there to be an empty blob, but the section ID and
		// Section size must still be written out
		if( null != mBlockData ) {
			outputStream.writeInt(mSectionId);
			outputStream.writeInt(mBlockData.length);
			
			if( mBlockData.length > 0 ) {
				outputStream.write(mBlockData);
			}
		}
	}
	

	/**
	 * 8 header bytes plus the data. For example, 100 data bytes give 108.
	 */
	public int getSizeInBytes() {
		if( null == mBlockData ) {
			return 0;
		}
		int size = 8;
		size += mBlockData.length;
		return size;
	}
}
