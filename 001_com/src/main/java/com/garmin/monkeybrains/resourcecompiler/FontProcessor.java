/*
 * Builds a binary font resource from a BMFont, optionally limited to the characters of one string.
 * processFont writes a header, then a table with an offset and width for each code in the range,
 * then the glyph bitmaps. convertGlyph packs each glyph at one bit per pixel in the device
 * orientation. Table and glyph bytes are gathered in separate buffers, since each offset depends
 * on the glyph bytes before it, and both are then copied into the output.
 */
package com.garmin.monkeybrains.resourcecompiler;

import com.garmin.connectiq.common.devices.Device;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FontProcessor {

	private boolean mError;
	private final Device mDevice;

	public FontProcessor(Device aDevice) {
		mDevice = aDevice;
		mError = false;
	}

	public Resource processFont(BMFont aFont, String aId, String aString) throws IOException {
		ByteArrayOutputStream glyphData = new ByteArrayOutputStream();
		ByteArrayOutputStream fontData = new ByteArrayOutputStream();
		ByteArrayOutputStream allData = new ByteArrayOutputStream();

		int firstChar, lastChar;
		if (aString == null || aString.equals("")){
			firstChar = aFont.getMinChar();
			// The range is half-open, so adding one keeps the highest character.
			lastChar = aFont.getMaxChar() + 1;
		} else {
			firstChar = Integer.MAX_VALUE;
			lastChar = 0;
			for(char ch : aString.toCharArray()){
				if (ch < firstChar) firstChar = (int) ch;
				if (ch > lastChar) lastChar = (int) ch;
			}
			// Example: "AC" gives firstChar 65 and lastChar 68, so codes 65 to 67 are visited.
			lastChar++;
		}
		
		if (firstChar == Integer.MAX_VALUE || lastChar == 0){
			mError = true;
		}

		// Despite its name, this stream writes the final output buffer, allData.
		DataOutputStream glyphDataStream = new DataOutputStream(allData);
		DataOutputStream fontDataStream = new DataOutputStream(fontData);

		//File meta data
		// Magic number.
		glyphDataStream.writeInt(61511);
		glyphDataStream.writeInt(aFont.getLineHeight());

		// Character metadata
		glyphDataStream.writeInt(lastChar - firstChar + 1);
		// Count and start cover one extra slot before firstChar, which the zero entry written next
		// fills; for "AC" that is 4 entries starting at 64.
		glyphDataStream.writeInt(firstChar - 1);
		
		fontDataStream.writeShort(glyphData.size());
		fontDataStream.writeByte(0);
		for(int c = firstChar; c < lastChar; c++){	
			
			BufferedImage g = aFont.getGlyph(c);
			
			if (aString != null && !aString.equals("")){
				int idx = aString.indexOf((char)c);
				if(idx == -1){
					// Codes inside the range but absent from the string, like B for "AC", get an
					// empty entry.
					g = null;
				}
			}
			
			if (g != null) {
				fontDataStream.writeShort(glyphData.size());
				fontDataStream.writeByte(g.getWidth());
				convertGlyph(g, 128, glyphData);
			} else {
				fontDataStream.writeShort(0);
				fontDataStream.writeByte(0);
			}
		}
		
		glyphDataStream.writeShort(glyphData.size()); // size of the glyph data.
		glyphDataStream.write(fontData.toByteArray());
		glyphDataStream.writeInt(-805306355);
		glyphDataStream.write(glyphData.toByteArray());
		
		return new Resource(Resource.Type.FONT, aId, allData.toByteArray());
	}

	private void convertGlyph(BufferedImage aGlyph, int aThreshold, OutputStream aGlyphData) throws IOException {

		int[] coordinate = new int[2];
		int[] destination = new int[2];

		OrientationConversion cnv = new OrientationConversion(mDevice.getOrientation(), aGlyph.getWidth(),aGlyph.getHeight());

		coordinate[0] = aGlyph.getWidth();
		coordinate[1] = aGlyph.getHeight();	

		cnv.dimensions(coordinate, destination); 
		
		int rowSize = (int) Math.ceil((double)destination[0] / (double)8);				
		int glyphSize = rowSize * destination[1];		
		byte[] g = new byte[glyphSize];
		
		for (int h = 0; h < aGlyph.getHeight(); h++) {
			for (int w = 0; w < aGlyph.getWidth(); w++) {
				coordinate[0] = w;
				coordinate[1] = h;

				cnv.convert(coordinate, destination);

				// w, h refers to the font image,
				// x, y refers to the converted font image that matches the
				// requested string
				int x = destination[0];
				int y = destination[1];

				// Rows are padded to whole bytes and bits fill from the low end: with width 10,
				// rowSize is 2, so pixel (9,1) sets bit 1 of byte 3.
				int pos = (x / 8)+(y * rowSize);
				int bit = x % 8;
				int b = 1 << bit;

				int rgb = aGlyph.getRGB(w, h);
				rgb &= 0xFF; // pull out red component

				if (rgb > aThreshold) {
					g[pos] = (byte) (((int)g[pos]) | b);
				}
			}
		}
		
		aGlyphData.write(g);
	}
	
	
	/**
	 * Once processFont sets the flag, nothing clears it.
	 */
	boolean errorOccurred(){
		return mError;
	}

}
