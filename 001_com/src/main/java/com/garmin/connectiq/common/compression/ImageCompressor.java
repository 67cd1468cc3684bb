/*
 * Packs images into a byte format made of a shared header followed by a payload for one format.
 * The payload is either a planar YUV encoding or a PNG/JPG body from ImageIO. The YUV encoding
 * keeps 6-bit luma per pixel and 4-bit chroma per 2x2 block, and deflates each plane on its own.
 * The public compress first packs each pixel's alpha into a bit stream of 1 or 4 bits per pixel
 * and premultiplies the colors. It then passes the image, the alphas and the alpha depth to the
 * compressor picked by format. Each compressor writes a CommonHeader whose sub-header holds its
 * own payload sizes, and decompress reads that header back to choose the matching compressor.
 */
package com.garmin.connectiq.common.compression;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

public class ImageCompressor {
	
	/**
	 * Each format has a case-insensitive name used by parse(String) and a numeric code that
	 * CommonHeader stores in an 8-bit field and maps back with parse(int).
	 */
	public enum Format {
		DEFAULT("default", 0),
		YUV644("yuv", 1),
		PNG("png", 2),
		JPG("jpg",3); 
		
		private final String mFormat;
		private final int mEnumValue;
		
		private Format(String format, int enumValue) {
			mFormat = format;
			mEnumValue = enumValue;
		}
		
		/**
		 * Matches without regard to case, so "PNG" and "png" both give PNG; an unknown name throws
		 * IllegalArgumentException rather than returning null.
		 */
		public static Format parse(String formatStr) {
			for(Format value : Format.values()) {
				if(value.mFormat.equalsIgnoreCase(formatStr)) {
					return value;
				}
			}
			throw new IllegalArgumentException("Invalid image compression format name: " + formatStr);
		}
		
		public static Format parse(int aFormat) {
			for(Format value : Format.values()) {
				if(value.mEnumValue == aFormat) {
					return value;
				}
			}
			throw new IllegalArgumentException("Invalid image compression format name: " + Integer.toString(aFormat));
		}
		
		public int getEnum() {
			int enumValue = mEnumValue;
			
			return enumValue;
		}
		
		/**
		 * The bit depths below exist only for YUV644: luma is kept at 6 bits and each chroma
		 * channel at 4, and any other format throws.
		 */
		public int getYBits() {
			if(this == Format.YUV644) {
				return 6;
			}
			throw new IllegalArgumentException("Invalid image compression format");	
		}
		
		public int getUBits() {
			if(this == Format.YUV644) {
				return 4;
			}
			throw new IllegalArgumentException("Invalid image compression format");	
		}
		
		public int getVBits() {
			if(this == Format.YUV644) {
				return 4;
			}
			throw new IllegalArgumentException("Invalid image compression format");	
		}
		
		public String getFormatStr() {
			return mFormat;
		}
	}
	
	/**
	 * Clamps to 0..255 and then truncates toward zero, so 255.9 gives 255 and 12.7 gives 12.
	 */
	private static int clip(double value) {
		return (int)(value > 255 ? 255 : (value < 0 ? 0 : value));
	}
	
	/**
	 * Byte layout, in order: 32-bit marker, 16-bit header size, 16-bit width and height, 8-bit
	 * format code, 3-bit alpha depth plus 5 padding bits, a 32-bit compressed alpha size only when
	 * the alpha depth is above zero, a 16-bit sub-header size, the sub-header bytes, then the
	 * deflated alphas.
	 */
	public static class CommonHeader {
		public Format mFormat;
		public int mWidth = 0;
		public int mHeight = 0;
		public int mAlphaBits = 0;
		public byte[] mAlphas = null;
		public byte[] mSubHeader = null;
		
		public CommonHeader(Format format,int w, int h, byte[] alphas, int alphaBits, byte[] subHeader) {
			mFormat = format;
			mWidth = w;
			mHeight = h;
			mAlphas = alphas;
			mAlphaBits = alphaBits;
			mSubHeader = subHeader;
		}
		
		public CommonHeader(BitInputStream input) throws IOException {

			// image parameters
			int sentinel = (int)input.readVal(32);
			// When the marker does not match, nothing else is read and mFormat stays null, so
			// getCompressor later throws "unsupported format".
			if (sentinel==0x1C00001C) {
				int headSz = (int)input.readVal(16);
				// headSz counts the bytes after its own field up to the end of the sub-header;
				// endPos records how much input should remain once that span is consumed.
				long endPos = input.available()-headSz;
				mWidth = (int)input.readVal(16);
				mHeight = (int)input.readVal(16);
				mFormat = Format.parse((int)input.readVal(8));
				mAlphaBits = (int)input.readVal(3);
				@SuppressWarnings("unused")
				int unused=(int)input.readVal(5);
				int alphaSize = 0;
				if (mAlphaBits > 0) {
					alphaSize = (int) input.readVal(32);
				}
				int subHeaderSz = (int) input.readVal(16);
				// Refuses a sub-header longer than the remaining input before the array is
				// allocated.
				checkLength(subHeaderSz, input.available());

				
				// subheader
				mSubHeader = new byte[subHeaderSz];
				input.read(mSubHeader, 0, subHeaderSz);
				
				// skip over padding if any
				long skip = input.available()-endPos ;
				if (skip > 0){
					input.skip(skip);
				}
				else if (skip<0) {
					throw new RuntimeException("Invalid header length when decompressing image!");
				}
				
				// alphas if any
				if (mAlphaBits > 0 && alphaSize>0) {
					checkLength(alphaSize, input.available());
					byte[] compressedAlphas = new byte[alphaSize];
					input.read(compressedAlphas, 0, alphaSize);
					// The inflated alphas are capped at one packed value per pixel; for a 3x3
					// image at 4 bits that is (36+7)/8 = 5 bytes.
					mAlphas = inflate(compressedAlphas, 0, alphaSize, ((long)mWidth*mHeight*mAlphaBits+7)/8);
				}
			}
		}
		
		public void writeOut(BitOutputStream output) throws IOException  {
			
			byte[] compressedAlphas = (mAlphas != null) ? deflate(mAlphas) : null;

			// write start of header
			output.writeVal(0x1C00001C, 32);
			// Mirrors what the reader counts after headSz: width 2, height 2, format 1, alpha bits
			// plus padding 1, sub-header size 2, 4 more when alpha depth is set, plus the
			// sub-header itself; the compressed alphas follow outside this count.
			int headerSz = 2+2+1+1+2+(mAlphaBits > 0 ? 4 : 0)+mSubHeader.length;
			output.writeVal(headerSz, 16);
			output.writeVal(mWidth, 16);
			output.writeVal(mHeight, 16);
			output.writeVal(mFormat.getEnum(), 8);
			output.writeVal(mAlphaBits,3);
			output.writeVal(0,5);

			// write alpha size if needed
			if (mAlphaBits > 0) {
				// With alpha depth set but no alpha bytes, a size of 0 is written, and the reader
				// then skips the alpha block.
				output.writeVal((compressedAlphas != null) ? compressedAlphas.length : 0, 32);
			}
			
			// write subheader size
			output.writeVal((mSubHeader==null) ? 0 : mSubHeader.length, 16);
			
			// write subheader
			if (mSubHeader != null) {
				output.write(mSubHeader);
			}
			if (compressedAlphas != null) {
				output.write(compressedAlphas);
			}
		}
	}
	
	
	/**
	 * Shared PNG/JPG path: the payload is the ImageIO-encoded file, and the sub-header holds only
	 * its 32-bit byte length.
	 */
	static private class CommonCompressor implements ICompressor {
		
		final Format mFormat;

		CommonCompressor(Format format) {
			if (format != Format.JPG && format != Format.PNG) {
				throw new IllegalArgumentException("Invalid image compression format name: " + format.getFormatStr());
			}		

			mFormat = format;
		}
		

		
		public byte[] compress(BufferedImage image, byte[] alphas, int alphaBits) throws IOException {

			// encode with ImageIO in the target format
			ByteArrayOutputStream imgStream = new ByteArrayOutputStream();
			ImageIO.write(image, mFormat.getFormatStr(), imgStream);
			byte[] pngData = imgStream.toByteArray();
			
			
			// prepare sub header size
			ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
			try (BitOutputStream headerOutput = new BitOutputStream(headerStream)) {
				headerOutput.writeVal(pngData.length, 32);
			}
			
			// combine all parts
			ByteArrayOutputStream packedStream = new ByteArrayOutputStream();
			BitOutputStream output = new BitOutputStream(packedStream);
			CommonHeader header = new CommonHeader(mFormat, image.getWidth(), image.getHeight(), alphas, alphaBits, headerStream.toByteArray());
			header.writeOut(output);

			// write png data
			output.write(pngData);
			
			return packedStream.toByteArray();
		}
		

		public BufferedImage decompress(CommonHeader header,BitInputStream input) throws IOException {

			
			// get encoded sizes
			ByteArrayInputStream subHeaderStream = new ByteArrayInputStream(header.mSubHeader);
			// The stored length is read only to use up the sub-header; ImageIO.read then takes the
			// body straight from the remaining stream.
			try (BitInputStream subHeader = new BitInputStream(subHeaderStream)) {
				@SuppressWarnings("unused")
				int pngSz = (int)subHeader.readVal(32);
			}
			
			
			// read compressed data
			BufferedImage img = ImageIO.read(input);

			return img;
		}
	}
	
	static private class JpgCompressor extends CommonCompressor {
		
		JpgCompressor () {
			super(Format.JPG);
		}
		
		/**
		 * JPG doesn't support Alpha channel. We need a temporary image with fully opaque in order
		 * to use ImageIO to get entire file.
		 */
		@Override
		public byte[] compress(BufferedImage image, byte[] alphas, int alphaBits) throws IOException {
			// The pixels are copied into an RGB image, which drops the alpha channel from the JPG;
			// the separately packed alphas still travel in the header.
			if (image.getColorModel().hasAlpha()) {
				// need to removed alpha here
				BufferedImage noAlphaImage = new BufferedImage(image.getWidth(), image.getHeight(),
						BufferedImage.TYPE_INT_RGB);
				for (int y=0; y<image.getHeight(); ++y) {
					for (int x=0; x<image.getWidth(); ++x) {
						noAlphaImage.setRGB(x, y, image.getRGB(x, y));
					}
				}
				image = noAlphaImage;
			}
			return super.compress(image, alphas, alphaBits);
		}
	}	
	
	/**
	 * PNG keeps alpha inside the file itself, so null alphas are passed on and the header gets an
	 * alpha size of 0 while still recording alphaBits.
	 */
	static private class PngCompressor extends CommonCompressor {
		
		PngCompressor () {
			super(Format.PNG);
		}
		
		/**
		 * We need to convert input image to INT_ARGB as it may already contain alpha values stored separately
		 */
		@Override
		public byte[] compress(BufferedImage image, byte[] alphas, int alphaBits) throws IOException {
	
			// convert to new image with type
			BufferedImage imageWithAlpha = new BufferedImage(image.getWidth(), image.getHeight(),
					BufferedImage.TYPE_INT_ARGB);
			for (int y=0; y<image.getHeight(); ++y) {
				for (int x=0; x<image.getWidth(); ++x) {
					imageWithAlpha.setRGB(x, y, image.getRGB(x, y));
				}
			}

			return super.compress(imageWithAlpha, null, alphaBits);
		}
	}	

	static private class YuvCompressor implements ICompressor {
		
		/**
		 * Holds one pixel in both RGB and YUV form; each constructor derives the other form, with
		 * U and V offset by 128 so they fit in 0..255.
		 */
		private static class Pixel {
			public Pixel(int color, boolean supportAlphaBlending) {
				A = (color & 0xff000000) >> 24 & 0xFF;
				R = (color & 0x00ff0000) >> 16 & 0xFF;
				G = (color & 0x0000ff00) >> 8 & 0xFF;
				B = (color & 0x000000ff) >> 0 & 0xFF;
				
				// Worked example: white (255,255,255) gives Y = 255, while the U and V
				// coefficients each sum to zero, leaving U = V = 128.
				Y = ImageCompressor.clip( 0.299*R + 0.587*G + 0.114*B);
				U = ImageCompressor.clip(-0.169*R - 0.331*G + 0.500*B + 128);
				V = ImageCompressor.clip( 0.500*R - 0.419*G - 0.081*B + 128);
			}
			
			public Pixel(int y, int u, int v, int a) {
				Y = y;
				U = u;
				V = v;
				A = a;
				
				// Inverse conversion back to RGB, clipped to 0..255; Y=255 with U=V=128 gives back
				// white.
				R = ImageCompressor.clip(y+1.4*(v-128));
				G = ImageCompressor.clip(y-0.343*(u-128)-0.711*(v-128));
				B = ImageCompressor.clip(y+1.765*(u-128));
			}
			

			private int getColor() {
				int color = 0;
				color |= (A << 24)&0xff000000;
				color |= (R << 16)&0x00ff0000;
				color |= (G << 8)&0x0000ff00;
				color |= (B)&0x000000ff;
				return color;
			}
			
			public int R = 0;
			public int G = 0;
			public int B = 0;
			public int Y = 0;
			public int U = 0;
			public int V = 0;
			public int A = 255;
		}
		
	
		/**
		 * Writes three bit streams in raster order: one byte per pixel holding 6-bit luma, plus
		 * one 4-bit U and one 4-bit V value for each 2x2 block at even x and even y. The streams
		 * are then deflated separately.
		 */
		public byte[] compress(BufferedImage image, byte[] alphas, int alphaBits) throws IOException {
			ByteArrayOutputStream yStream = new ByteArrayOutputStream();
			ByteArrayOutputStream uStream = new ByteArrayOutputStream();
			ByteArrayOutputStream vStream = new ByteArrayOutputStream();
			Format format = Format.YUV644;
			
			Pixel p;
			
			int w = image.getWidth();
			int h = image.getHeight();
			// Only a 4-bit alpha depth counts as blending; a depth of 0 or 1 is recorded in the
			// header as 1 through getAlphaBits.
			boolean supportAlphaBlending = (1<alphaBits);


			try (BitOutputStream yOutput = new BitOutputStream(yStream);
					BitOutputStream uOutput = new BitOutputStream(uStream);
					BitOutputStream vOutput = new BitOutputStream(vStream)) {
						
				for(int y = 0; y < h; y++) {
					for(int x = 0; x < w; x++) {
						int color=image.getRGB(x, y);
						
						p = new Pixel(color, supportAlphaBlending);
	
						// Luma is scaled from 8 to 6 bits but still written in a full byte; for
						// example Y=255 gives round(63.75)=64, which is clamped to 63.
						yOutput.writeVal(ImageCompressor.applyLI(p.Y, 8, format.getYBits()),8);
						
						if(x%2==0 && y%2==0) {
							// Chroma comes from the block average, not from the top-left pixel
							// alone, so that all four pixels share one U/V pair.
							p = getWeightedColor(x, y,image, supportAlphaBlending);
							uOutput.writeVal(ImageCompressor.applyLI(p.U, 8, format.getUBits()),4);
							vOutput.writeVal(ImageCompressor.applyLI(p.V, 8, format.getVBits()),4);
						}
					}
				}
			}

			
			// compress planes separately
			byte[] cya = deflate(yStream.toByteArray());
			byte[] cua = deflate(uStream.toByteArray());
			byte[] cva = deflate(vStream.toByteArray());
			
			
			// prepare sub header size
			ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
			// The sub-header lists the three compressed plane sizes in the order the planes are
			// appended, and decompress relies on that order.
			try (BitOutputStream headerOutput = new BitOutputStream(headerStream)) {
				headerOutput.writeVal(cya.length, 32);
				headerOutput.writeVal(cua.length, 32);
				headerOutput.writeVal(cva.length, 32);
			}
			
			
			// combine all parts
			ByteArrayOutputStream packedStream = new ByteArrayOutputStream();
			try (BitOutputStream output = new BitOutputStream(packedStream)) {
				CommonHeader header = new CommonHeader(format, w,h, alphas,
						getAlphaBits(supportAlphaBlending), headerStream.toByteArray());
				header.writeOut(output);

				// concatenate planes data
				output.write(cya);
				output.write(cua);
				output.write(cva);
			}
			
			return packedStream.toByteArray();
		}
		

		public BufferedImage decompress(final CommonHeader header,BitInputStream input) throws IOException {
			BufferedImage result = null;
			Format format = Format.YUV644;
			
			// get encoded sizes
			ByteArrayInputStream subHeaderStream = new ByteArrayInputStream(header.mSubHeader);
			int ySz, uSz, vSz;
			try (BitInputStream subHeader = new BitInputStream(subHeaderStream)) {
				ySz = (int)subHeader.readVal(32);
				uSz = (int)subHeader.readVal(32);
				vSz = (int)subHeader.readVal(32);
			}
			
			
			// expected plane sizes
			long yPlaneSize = (long)header.mWidth*header.mHeight;
			long uvCount = (long)((header.mWidth+1)/2)*((header.mHeight+1)/2);
			long uvPlaneSize = (uvCount*4+7)/8;
			
			// get compressed planes
			byte ya[], ua[], va[];
			// Each plane size is checked against the remaining input before it is read, so a
			// corrupt sub-header raises IOException instead of overreading.
			checkLength(ySz, input.available());
			byte[] cya = new byte[ySz];
			input.read(cya, 0, ySz);
			ya = inflate(cya, 0, ySz, yPlaneSize);

			checkLength(uSz, input.available());
			byte[] cua = new byte[uSz];
			input.read(cua, 0, uSz);
			ua = inflate(cua, 0, uSz, uvPlaneSize);
			
			checkLength(vSz, input.available());
			byte[] cva = new byte[vSz];
			input.read(cva, 0, vSz);
			va = inflate(cva, 0, vSz, uvPlaneSize);
			
			int A=255;
			int Y=0, U=0, V=0, yIdx=0;
			Pixel p;
			
			try (BitInputStream uInput = new BitInputStream(new ByteArrayInputStream(ua));
					BitInputStream vInput = new BitInputStream(new ByteArrayInputStream(va))) {
				
				BitInputStream aInput = null;
				if (header.mAlphas != null) {
					aInput = new BitInputStream(new ByteArrayInputStream(header.mAlphas));
				}

				int w = header.mWidth;
				int h = header.mHeight;
				result =  new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				// Row cache of chroma for each column pair: even rows read new samples into it,
				// and odd rows reuse the row above, matching the 2x2 order of the encoder.
				int[] uref = new int[(w+1)/2];
				int[] vref = new int[uref.length];
				
				int uvIdx = 0;
				for(int y = 0; y < h; y++) {
					for(int x = 0; x < w; x++) {
						uvIdx = x/2;
						// Rescales 6-bit luma back to 8 bits by shifting, so 63 becomes 252.
						Y = (ya[yIdx++]<<(8-format.getYBits()));
						Y = 0xff& Y;
	
						if (aInput != null) {
							// Alphas are read per pixel in raster order, the same order the public
							// compress packed them in.
							A = ImageCompressor.unpackAlpha(aInput.readVal(header.mAlphaBits), header.mAlphaBits);
						}
						
						if(x%2==0 && y%2==0) {
							// Four-bit chroma is scaled to 8 bits, so a stored 8 becomes 128 and
							// 15 becomes 240.
							U = ImageCompressor.applyLI(uInput.readVal(4), format.getUBits(), 8);
							V = ImageCompressor.applyLI(vInput.readVal(4), format.getVBits(), 8);
							uref[uvIdx] = U;
							vref[uvIdx] = V;
						} else {
							U = uref[uvIdx];
							V = vref[uvIdx];
						}
						
						// reconstruct colors
						p = new Pixel(Y,U,V, A);

						// write pixel
						result.setRGB(x, y, p.getColor());
					}
				
				}
				
			}
			return result;
		}
		
		
		/**
		 * Averages Y, U, V and A over the 2x2 block starting at (sX,sY), skipping cells past the
		 * right or bottom edge. Since (sX,sY) lies inside the image, numP is at least 1; a corner
		 * pixel of an odd-sized image averages only itself.
		 */
		private Pixel getWeightedColor(int sX, int sY, BufferedImage image, boolean supportAlphaBlending) {
		
			int Y = 0;
			int U = 0;
			int V = 0;
			int A = 0;
			Pixel p;
			int numP = 0;
			
			for (int y=sY; y<sY+2;++y) {
				for (int x=sX; x<sX+2;++x) {
					if (x<image.getWidth() && y<image.getHeight()) {
						p = new Pixel(image.getRGB(x, y), supportAlphaBlending);
						++numP;
						Y += p.Y;
						U += p.U;
						V += p.V;
						A += p.A;
					}
				}
			}
			p = new Pixel(Y/numP, U/numP, V/numP, A/numP);
			return p;
		}
	}
	
	/**
	 * Picks a fresh compressor for each call; DEFAULT, or a null format from an unrecognized
	 * header, throws RuntimeException.
	 */
	private static ICompressor getCompressor(Format format) {
		ICompressor compressor = null;
		if(format == Format.YUV644) {
			compressor = new YuvCompressor();
		} else if (format == Format.JPG) {
			compressor = new JpgCompressor();
		} else if (format == Format.PNG) {
			compressor = new PngCompressor();
		} else {
			throw new RuntimeException("unsupported format");
		}
		return compressor;		
	}
	
	/**
	 * The caller's image is changed in place: each pixel is replaced by its premultiplied color
	 * while its alpha is packed, before the format compressor sees it. Alphas are extracted only
	 * when the color model has alpha; otherwise null alphas and a depth of 0 are passed on.
	 */
	public static byte[] compress(BufferedImage image, Format format,boolean supportAlphaBlending) {
		try {
			ByteArrayOutputStream aStream = null;
			BitOutputStream aOutput = null;
			
			// encode alphas
			ColorModel colorModel = image.getColorModel();
			boolean hasAlpha = colorModel.hasAlpha();
			int w = image.getWidth();
			int h = image.getHeight();
			if (hasAlpha) {
				aStream = new ByteArrayOutputStream();
				aOutput = new BitOutputStream(aStream);
				int a =0;
				for(int y = 0; y < h; y++) {
					for(int x = 0; x < w; x++) {
						a = (image.getRGB(x, y) & 0xff000000) >> 24 & 0xFF;
						packAlpha(aOutput, a , supportAlphaBlending);				
						image.setRGB(x, y, ImageCompressor.preMultiplyAlphaColor(image.getRGB(x, y)));
					}
				}
				// Flushing makes sure any partly filled final byte of packed alphas reaches
				// aStream before toByteArray is called.
				aOutput.flush();
			}			
			return getCompressor(format).compress(image, (aStream!=null) ? aStream.toByteArray() : null, hasAlpha ? getAlphaBits(supportAlphaBlending) : 0);
		} catch (IOException e) {
			throw new RuntimeException("Failed to encode in " + format.getFormatStr() + " format");
		}
	}

	/**
	 * Scales each color channel by alpha/255 and keeps alpha unchanged; for example r=200 with
	 * a=128 becomes 200*128/255 = 100.
	 */
	static int preMultiplyAlphaColor(int color) {
		// v(r,g,b) = v(r,g,b)*a/255
		int a = (color & 0xff000000) >> 24 & 0xFF;
		int r = (color & 0x00ff0000) >> 16 & 0xFF;
		int g = (color & 0x0000ff00) >> 8 & 0xFF;
		int b = (color & 0x000000ff) >> 0 & 0xFF;
		
		r = premultiply(r, a);
		g = premultiply(g, a);
		b = premultiply(b, a);
		
		int preMultipliedColor = 0;
		preMultipliedColor |= (a << 24)&0xff000000;
		preMultipliedColor |= (r << 16)&0x00ff0000;
		preMultipliedColor |= (g << 8)&0x0000ff00;
		preMultipliedColor |= (b)&0x000000ff;

		return preMultipliedColor;
	}
	
	/**
	 * Integer division truncates, so a=255 leaves v unchanged and a=0 gives 0.
	 */
	static int premultiply(int v, int a) {
		if (a>255 || a<0) {
			throw new RuntimeException("Invalid alpha");
		}
		return v*a/255;
	}
	
	/**
	 * Reads the common header first and lets its format code choose the compressor, which then
	 * reads the rest of the same stream; IOException is rethrown as RuntimeException.
	 */
	public static BufferedImage decompress(byte[] encoded) {
		try {
			ByteArrayInputStream encodedStream = new ByteArrayInputStream(encoded);
			BitInputStream input = new BitInputStream(encodedStream);
			
			// decode start of header
			CommonHeader header = new CommonHeader(input);
			
			return getCompressor(header.mFormat).decompress(header, input);
		} catch (IOException e) {
			throw new RuntimeException("Failed to decode YUV image");
		}
	}
	
	/**
	 * A width or height of zero or less keeps that axis at scale 1; for example a 100x50 image
	 * with w=50, h=0 becomes 50x50. Both zero returns the original object untouched.
	 */
	public static BufferedImage scale(BufferedImage original,int w, int h) {
		if(w==0 && h==0) {
			return original;
		}
			
		
		double dx =1;
		double dy =1;
		if(w>0) {
			dx= (double)w/original.getWidth();
		}
		
		if(h>0) {
			dy= (double)h/original.getHeight();
		}

		BufferedImage result = new BufferedImage((int)(original.getWidth()*dx), (int)(original.getHeight()*dy), original.getType());    
		AffineTransform at = new AffineTransform();
        at.scale(dx,dy);
        AffineTransformOp scaleOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
        result = scaleOp.filter(original, result);

        return result;
	}
	
	static byte[] deflate(byte[] data) throws IOException {
		Deflater compresser = new Deflater();
		compresser.setInput(data);
		compresser.finish();
		
		// compressed output may be larger than the input, so drain until finished
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The buffer is at least 64 bytes, so empty or tiny inputs still leave room for the
		// deflate stream's header and trailer.
		byte[] buf = new byte[Math.max(data.length, 64)];
		while (!compresser.finished()) {
			int compressedDataLength = compresser.deflate(buf);
			outputStream.write(buf, 0, compressedDataLength);
		}
		compresser.end();
		
		return outputStream.toByteArray();
	}
	
	/**
	 * Rejects negative sizes, which can arise when a 32-bit field is cast to int, and sizes larger
	 * than the remaining input.
	 */
	private static int checkLength(int size, long available) throws IOException {
		if (size < 0 || size > available) {
			throw new IOException("Invalid data length when decompressing image!");
		}
		return size;
	}
	
	static byte[] inflate(byte[] data, int offset, int len) throws IOException {
		return inflate(data, offset, len, Long.MAX_VALUE);
	}
	
	/**
	 * Inflates in 100-byte chunks and never emits more than maxLen bytes. The loop ends once a
	 * call returns fewer bytes than the buffer holds, for example when the input runs out. With
	 * maxLen 250 the calls ask for 100, 100 and then 50 bytes, and the last call ends the loop.
	 */
	private static byte[] inflate(byte[] data, int offset, int len, long maxLen) throws IOException {
		Inflater decompresser = new Inflater();
		decompresser.setInput(data, offset, len);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buf = new byte[100];
		
		int resultLength = buf.length ; 
		
		try {
		while (resultLength == buf.length && outputStream.size() < maxLen) {
			try {
				resultLength = decompresser.inflate(buf, 0, (int)Math.min(buf.length, maxLen - outputStream.size()));
			} catch (DataFormatException e) {
				e.printStackTrace();
				// A corrupt deflate stream ends in an unchecked RuntimeException rather than
				// IOException, so decompress's IOException wrapper does not catch it.
				throw new RuntimeException("Fail to deflate channel!");
			}
			if (resultLength>0) {
				outputStream.write(buf,0,resultLength);
			}
		} 

		} finally {
			decompresser.end();
		}
		return outputStream.toByteArray();
	}
	
	static int getAlphaBits(boolean supportAlphaBlending) {
		return supportAlphaBlending ? 4 : 1;
	}
	
	/**
	 * With blending, alpha is inverted and scaled to 0..15: a=255 stores 0, a=0 stores 15 and
	 * a=128 stores 7. Without blending, one bit marks pixels with alpha below 127 as transparent.
	 */
	static void packAlpha(BitOutputStream alphaOutput, int a, boolean supportAlphaBlending) throws IOException {
		if (supportAlphaBlending) {
			a = 255-a; // alpha is stored inverted
			a = (a*15)/255;
			alphaOutput.writeVal(a, getAlphaBits(supportAlphaBlending));
		} else  {
			a = a<127 ? 1 : 0;

			alphaOutput.writeVal(a, 1);
		}
	}
	
	
	
	/**
	 * Undoes packAlpha: at 4 bits a stored 0 gives 255 and 15 gives 15; at 1 bit a stored 0 gives
	 * 255 and 1 gives 127.
	 */
	static int unpackAlpha(long value, int alphaBits) {
		return 255-ImageCompressor.applyLI(value, alphaBits, 8); // undo the stored inversion
	}
	
	/**
	 * Rescales a value between bit depths. The input is clamped to 0..2^inBits-1 and multiplied by
	 * 2^outBits/2^inBits. The result is rounded and clamped to 2^outBits-1, then masked to 8 bits.
	 */
	static int applyLI(long value, int inBits, int outBits) {
		double inMax = (1<<inBits);
		int outMax = (1<<outBits);
		value = Math.max(0, Math.min((int)(inMax-1), value));
		int result = (int)Math.round(value*outMax/inMax);
		return (0xff&((result>=outMax) ? outMax-1 : result));
		
	}
	
	/**
	 * Each implementation reads back exactly the payload it wrote after the CommonHeader, using
	 * the sizes it placed in mSubHeader.
	 */
	private interface ICompressor {
		byte[] compress(BufferedImage image, byte[] alphas, int alphaBits) throws IOException;
		BufferedImage decompress(CommonHeader header,BitInputStream input) throws IOException;
	}
}
