/*
 * Converts a video, given as a GIF file, a YUV file or a numbered PNG sequence, into a compressed
 * video.bin in the working directory. main reads the positional arguments, whose count picks the
 * input type, and loads every frame into memory through a FrameReader wrapped in a Video. It then
 * builds the palettes, compresses each frame with FrameCompressor and writes a 30-byte header, a
 * text block and the concatenated frames. Last, it seeks back to patch the total file length into
 * the header and prints byte statistics.
 */
package com.garmin.connectiq.common.video;

import com.garmin.connectiq.common.video.compressor.Configuration;
import com.garmin.connectiq.common.video.compressor.FrameCompressor;
import com.garmin.connectiq.common.video.compressor.TileAnalyzer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class Experiment {

	/**
	 * Layouts: 7 or 8 args are file, colorBits, loop, fps, bits per channel, quality and colors to
	 * pack, plus an optional palette limit. 9, 10 or 12 args are prefix, suffix and skip, then the
	 * same six values, then either a palette limit or an exercise category and name. Any other
	 * count throws, and the outer catch prints it.
	 */
	public static void main(String[] args) {

		try {

			String filename = null;
			int skip = 0;
			String prefix = null;
			String suffix = null;
			int imageQuality = 0;
			int colorsToPack = 2;
			int colorBits;
			int loopVideo;
			int fps;
			int bitsPerRGBchannel;
			int palleteSizeLimit = 256;
			boolean generateHeatMapFile = false;
			int exerciseCategory = 0;
			int exerciseName = 0;

			Video.Type videoType = null;

			// input arguments specify a GIF or YUV file
			if(args.length == 7 || args.length == 8) {
				filename = args[0];
				colorBits = Integer.parseInt(args[1]);
				loopVideo = Integer.parseInt(args[2]);
				fps = Integer.parseInt(args[3]);
				bitsPerRGBchannel = Integer.parseInt(args[4]);
				imageQuality = Integer.parseInt(args[5]);
				colorsToPack = Integer.parseInt(args[6]);

				// Any name not ending in the lowercase ".gif" goes to the YUV reader, so
				// "clip.GIF" is read as YUV.
				if(filename.endsWith(".gif")) {
					videoType = Video.Type.GIF;
				} else {
					videoType = Video.Type.YUV;
				}
			}

			// input arguments specify a PNG sequence
			else if(args.length == 9 || args.length == 10 || args.length == 12) {
				prefix = args[0];
				suffix = args[1];
				skip = Integer.parseInt(args[2]);
				colorBits = Integer.parseInt(args[3]);
				loopVideo = Integer.parseInt(args[4]);
				fps = Integer.parseInt(args[5]);
				bitsPerRGBchannel = Integer.parseInt(args[6]);
				imageQuality = Integer.parseInt(args[7]);
				colorsToPack = Integer.parseInt(args[8]);

				videoType = Video.Type.PNG;
			}

			else {
				throw new RuntimeException("Number of arguments invalid!");
			}

			// With 7 or 9 args the palette limit keeps its default of 256.
			if(args.length == 8) {
				palleteSizeLimit = Integer.parseInt(args[7]);
			} else if(args.length == 10) {
				palleteSizeLimit = Integer.parseInt(args[9]);
			} else if(args.length == 12) {
				exerciseCategory = Integer.parseInt(args[10]);
				exerciseName = Integer.parseInt(args[11]);

				System.out.println("Exercise Category: " + exerciseCategory);
				System.out.println("Exercise Name: " + exerciseName);
			}

			long outputByteCount = 0;

			boolean loopNminusOne = false;
			boolean mip = true;
			// colorBits 16 selects RGB565 with palettes generated from the frames. Every other
			// value uses the fixed RGB222 palette set.
			if(colorBits == 16) {
				mip = false;
			}

			// A positive loop value appends the first frame again after the last one, and the
			// header counts that extra frame.
			if(loopVideo > 0) {
				loopNminusOne = true;
			}

			System.out.println("");
			switch(videoType) {
				case PNG:
				System.out.println("Processing input video file(s): " + prefix + "*" + suffix);
				break;

				default:
				System.out.println("Processing input video file: " + filename);
				break;
			}
			System.out.println();

			System.out.print("Counting Frames: ");
			FrameReader fr = null;
			switch(videoType) {
				case PNG:
				fr = new PngFrameReader(prefix, suffix, skip);
				break;

				case GIF:
				fr = new GifFrameReader(new File(filename));
				break;

				case YUV:
				fr = new YuvFrameReader(new FileInputStream(new File(filename)));
				break;
			}

			Video video = new Video(videoType, fr, null);
			ArrayList<BufferedImage> videoFrames = video.getFrames();

			int frameCount = videoFrames.size();
			System.out.println(frameCount);
			// Integer division, so 30 fps gives 33 ms. fps 0 throws ArithmeticException, and fps
			// above 1000 gives 0.
			int msPerFrame = 1000 / fps;

			// Values other than 0 and 1 give HIGH_IMAGE_QUALITY.
			TileAnalyzer.Quality quality = imageQuality == 0 ? TileAnalyzer.Quality.LOW_IMAGE_QUALITY
					: imageQuality == 1 ? TileAnalyzer.Quality.MEDIUM_IMAGE_QUALITY : TileAnalyzer.Quality.HIGH_IMAGE_QUALITY;
			Configuration config = new Configuration(mip ? EncoderEntry.DevicePixelFormat.RGB222 : EncoderEntry.DevicePixelFormat.RGB565,
					quality, colorsToPack, 15, 1000, palleteSizeLimit, bitsPerRGBchannel, bitsPerRGBchannel, bitsPerRGBchannel);
			config.setOutputDebugImages(true);

			int frames = 0;
			int maxFrame=0;

			System.out.println("");
			System.out.print("Limiting size of each pallete to : " + palleteSizeLimit);
			System.out.println("");
			System.out.print("Generating Pallete(s): ");

			Map<Integer, Integer> colorMap = null;
			Map<Integer, Integer> inverseColorMap = null;
			Map<Integer, Map<Integer, Integer>> palletes = null;
			System.out.println("");
			if(mip) {
				palletes = PalleteGenerator.generatePalleteRGB222();

				System.out.println("");
				System.out.println("Generated " + palletes.keySet().size() + " pallete(s).");
			} else {
				palletes = PalleteGenerator.generatePalletes(config, videoFrames, frameCount);

				System.out.println("");
				System.out.println("Generated " + palletes.keySet().size() + " pallete(s).");
			}

			// Only palette 0 feeds the inverse map, while the whole palette map is passed to the
			// compressor for each frame.
			if(!palletes.containsKey(0)) {
				throw new RuntimeException("Failed to generate pallete(s)!");
			}

			colorMap = palletes.get(0);

			if(colorMap == null || colorMap.isEmpty()) {
				throw new RuntimeException("Failed to generate pallete(s)!");
			} else {
				System.out.println(palletes.keySet().size() + " palletes used.");
			}

			// color map contains color,index
			// store in inverse color map to get index by color
			inverseColorMap = new HashMap<Integer, Integer>();
			// If two keys share a value, only one survives in the inverse map, and HashMap
			// iteration order decides which.
			for(Integer key : colorMap.keySet()) {
				inverseColorMap.put(colorMap.get(key), key);
			}

			BufferedImage firstImage = null;
			BufferedImage image = null;
			// With no frames, image stays null and image.getWidth() below throws
			// NullPointerException, which ends in the outer catch.
			if(video.getFrameCount() > 0) {
				firstImage = videoFrames.get(0);
				image = firstImage;
			}

			System.out.println("");
			System.out.println("Output video file: video.bin");
			System.out.println("Image width = " + image.getWidth());
			System.out.println("Image height = " + image.getHeight());
			System.out.println("Color Bits: " + colorBits);
			System.out.println("Loop value: " + loopVideo);
			System.out.println("Desired FPS: " + fps);
			System.out.println("Bits per R,G,B value: " + bitsPerRGBchannel);
			System.out.println("Colors to pack: " + colorsToPack);

			System.out.println("");
			System.out.println("Encoding video: ");
			System.out.println("");
			FrameCompressor compressor = new FrameCompressor(image.getWidth(), image.getHeight(), config);
			File videoFile = new File("video.bin");
			try {
				// Deleting first matters because RandomAccessFile in "rw" mode does not truncate
				// an existing file. Without it, bytes left from a longer old file would stay at
				// the end and be counted in the length patched into the header.
				Files.deleteIfExists(videoFile.toPath());
			} catch(Exception e) {
				e.printStackTrace();
			}

			RandomAccessFile fos = new RandomAccessFile("video.bin", "rw");
			try {
			// Multi-byte fields are stored low byte first: frame count at 4-7, width 8-9, height
			// 10-11, ms per frame 16-17, exercise values 20-23, file length 24-27 and extra-data
			// length 28-29.
			byte[] header = new byte[30];
			header[0] = 0x20;
			header[1] = 0x01;
			header[2] = 0x60;
			header[3] = 13;

			// For example, 100 frames with looping give a header count of 101.
			int headerFrameCount = loopNminusOne ? (frameCount+1) : frameCount;

			// frame count
			header[4] = (byte) (headerFrameCount & 0xFF);
			header[5] = (byte) ((headerFrameCount >> 8) & 0xFF);
			header[6] = (byte) ((headerFrameCount >> 16) & 0xFF);
			header[7] = (byte) ((headerFrameCount >> 24) & 0xFF);
			// width
			int width = image.getWidth();
			// Only 16 bits are kept, so a width of 70000 would be stored as 4464.
			header[8] = (byte)(width & 0xFF);
			header[9] = (byte)((width >> 8) & 0xFF);
			// height
			int height = image.getHeight();
			header[10] = (byte)(height & 0xFF);
			header[11] = (byte)((height >> 8) & 0xFF);
			// bits per R, G, B channel
			header[12] = (byte)bitsPerRGBchannel;
			header[13] = (byte)bitsPerRGBchannel;
			header[14] = (byte)bitsPerRGBchannel;
			// colors to pack
			header[15] = (byte)colorsToPack;
			// ms per frame
			header[16] = (byte) (msPerFrame & 0xFF);
			header[17] = (byte) ((msPerFrame >> 8) & 0xFF);

			// color bits
			header[18] = (byte)colorBits;
			// loop value
			header[19] = (byte)loopVideo;

			// exercise category
			header[20] = (byte) (exerciseCategory & 0xFF);
			header[21] = (byte) ((exerciseCategory >> 8) & 0xFF);
			// exercise name
			header[22] = (byte) (exerciseName & 0xFF);
			header[23] = (byte) ((exerciseName >> 8) & 0xFF);
			// compressed file size, bytes 24-27 (inclusive)
			header[24] = 0x00;
			header[25] = 0x00;
			header[26] = 0x00;
			header[27] = 0x00;

			// optional extra data
			ByteArrayOutputStream extraData = new ByteArrayOutputStream();
			// args[0] holds the file name or the PNG prefix. getBytes uses the platform default
			// charset, so the stored length counts bytes, not characters.
			String encodingComment = "Input Video File/Prefix: " + args[0];
			extraData.write(encodingComment.getBytes());

			// write content length for extra header content
			int extraDataLength = extraData.size();
			System.out.println("Extra header data length: " + extraDataLength);
			// The length field is two bytes, so text longer than 65535 bytes would wrap.
			header[28] = (byte)(extraDataLength & 0xFF);
			header[29] = (byte)((extraDataLength >> 8) & 0xFF);

			// write header for file
			fos.write(header);

			fos.write(extraData.toByteArray());
			// Only the header is counted, not the extra data, so the percentages printed later
			// leave those bytes out.
			outputByteCount += header.length;

			// Frames are buffered in memory and written in one call after the loop, after the
			// optional repeated first frame.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for(int videoFrameIndex = 0; videoFrameIndex < frameCount; videoFrameIndex++) {
				byte[] result = null;

				image = videoFrames.get(videoFrameIndex);
				// frames runs 0, 1, 2 in step with videoFrameIndex and is passed as the frame
				// number.
				result = compressor.compressFrame(image, config, inverseColorMap, frames, palletes);


				out.write(result);
				frames++;
				maxFrame = Math.max(maxFrame, result.length);

				String anim= "|/-\\";
				System.out.print("|");
				// The bar is scaled by headerFrameCount, so with looping it stays just short of
				// full. For example, frame 10 of 20 gives 20 stars.
				for(int i = 0; i < (40*frames/headerFrameCount); i++) {
					System.out.print("*");
				}
				System.out.print(anim.charAt(frames % anim.length()));
				for(int i = 0; i < 40-(40*frames/headerFrameCount); i++) {
					System.out.print(" ");
				}
				System.out.print("|\r");

			} // for images loop

			// dump the last frame as a png for debug reasons
			if(image != null) {
				if(config.outputDebugImages()) {
					// The compressor's previous frame at this point is the last frame compressed
					// in the loop, rendered to output_pal_last.png through the inverse map.
					FixedPalleteFrame ff = compressor.getmPrevFrame();
					if(ff != null) {
						BufferedImage outputImage = ff.getPalletizedImage(inverseColorMap);
						ImageIO.write(outputImage, "png", new File("output_pal_last.png"));
					}
				}

			}


			System.out.print("|");
			// Prints 41 stars (0 through 40), overwriting the progress line that ended with \r.
			for(int i = 0; i <= 40; i++) {
				System.out.print("*");
			}
			System.out.println("|");

			// repeat the first frame at the end of the video
			if(loopNminusOne) {
				byte[] result = null;
				// The first frame is compressed again after the last one, so the compressor's
				// state at this point is that of the final loop frame.
				result = compressor.compressFrame(firstImage, config, inverseColorMap, 0, palletes);
				out.write(result);
				frames++;
			}

			fos.write(out.toByteArray());
			outputByteCount += out.size();

			// update compressed file size in header
			long contentLength = fos.length();
			fos.seek(0x0018);
			fos.write((byte) (contentLength & 0xFF));
			fos.write((byte) ((contentLength >> 8) & 0xFF));
			fos.write((byte) ((contentLength >> 16) & 0xFF));
			fos.write((byte) ((contentLength >> 24) & 0xFF));
			fos.close();

			int rawCount = compressor.getmRawCount();
			int sortedCount = compressor.getmSortedCount();

			System.out.println("raw count: " + rawCount);
			System.out.println("sorted count: " + sortedCount);

			int headerSize = header.length;
			int palleteSize = 0;
			if(!mip) {
				// Estimated at 2 bytes × 256 entries per palette, so 3 palettes give 1536. It
				// stays 0 for the RGB222 path.
				palleteSize = palletes.keySet().size() * 2 * 256;
			}

			// Percentages divide by header plus frame bytes. With no frames they would divide by
			// the header size alone.
			System.out.println("Header Bytes: " + headerSize + String.format(" %1.1f %%", 100.0 * headerSize/(double)outputByteCount));
			System.out.println("Pallete Bytes: " + palleteSize + String.format(" %1.1f %%", 100.0 * palleteSize/(double)outputByteCount));
			System.out.println("Skip Bytes: " + compressor.getmSkipBytes() + String.format(" %1.1f %%", 100.0 * compressor.getmSkipBytes()/(double)outputByteCount));
			System.out.println("Solid Bytes: " + compressor.getmSolidBytes() + String.format(" %1.1f %%", 100.0 * compressor.getmSolidBytes()/(double)outputByteCount));
			System.out.println("Two Color Bytes: " + compressor.getmTwoColorBytes() + String.format(" %1.2f %%", 100.0 * compressor.getmTwoColorBytes()/(double)outputByteCount));
			System.out.println("Raw Bytes: " + compressor.getmRawBytes() + String.format(" %1.1f %%", 100.0 * compressor.getmRawBytes()/(double)outputByteCount));
			System.out.println("");

			// write heat map image
			if(generateHeatMapFile) {
				// TYPE_USHORT_555_RGB keeps 5 bits per channel, so the 8-bit red and green values
				// are reduced when stored.
				BufferedImage heatMapImage = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_555_RGB);
				// Red scales with heat over 16 × (frames + 1) and green is its complement. For
				// example, with frames 9 and heat 80, r = 255·80/160 = 127 and g = 128.
				long maxHeatMapValue = 16*(frames+1);

				for(int y = 0; y < height; y++) {
					for(int x = 0; x < width; x++) {
						int r = 0;
						int g = 0;
						int b = 0;
						r = (int) ((255L * compressor.getHeatMap()[x][y])/(maxHeatMapValue));
						g = 255 - r;
						int rgb = ((r << 16) & 0xFF0000 | (g << 8) & 0xFF00 | b & 0xFF);
						heatMapImage.setRGB(x, y, rgb);
					}
				}
				ImageIO.write(heatMapImage, "png", new File("heatmap.png"));
			}
			} finally {
				// Runs even when encoding throws, so the file handle is released after a partial
				// write.
				fos.close();
			}
		} catch(Exception e) {
			// Every failure, including bad arguments, only prints a stack trace, and main returns
			// normally.
			e.printStackTrace();
		}

	}

}
