package com.garmin.connectiq.common.prgreader.stringresourcesymboltable;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * StringResourceSymbol stores a string from stringresourcesymboltable. stringresourcesymboltable
 * section has a list of these StringResourceSymbol objects.
 */
public class StringResourceSymbol {
	// length of the data
	private int mDataLength;
	
	// the data stored in byte array
	private byte [] mData;
	
	// the processed value of mData
	private String mValue;
	
	/**
	 * parse reads the stringresourcesymboltable section and stores the string in mData and mValue.
	 * @param data
	 */
	public void parse(ByteBuffer data) {
		// The length prefix is read only when more than its 2 bytes remain; otherwise just the
		// prefix is consumed and mData and mValue stay null.
		if (data.remaining() > 2) {
			mDataLength = data.getShort();
			mData = new byte[mDataLength];
			for (int i = 0; i < mDataLength; i++) {
				mData[i] = data.get();
			}
			
			byte nullity = data.get();
			if (nullity == 0 && mDataLength == mData.length) {
				mValue = byteToString(mData);
			} else {
				// Without a trailing zero byte, this steps back over the terminator, the data and
				// the prefix, then rereads only the prefix. The buffer ends up just past the
				// length and mValue stays null.
				data.position(data.position() - (1 + 2 + mDataLength));
				data.getShort();
			}
		} else {
			data.getShort();
		}
	}
	
	/**
	 * byteToString converts a utf8 byte array to a string.
	 * @param b utf8 byte array to be converted
	 * @return String converted from the byte array
	 */
	public String byteToString(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	public int getDataLength() {
		return mDataLength;
	}

	public byte[] getData() {
		return mData;
	}

	public String getValue() {
		return mValue;
	}
}
