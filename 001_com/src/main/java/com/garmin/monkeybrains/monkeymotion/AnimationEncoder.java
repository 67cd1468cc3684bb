/*
 * Turns an input video (GIF, or YUV with an optional alpha video) into an encoded byte array for a
 * device resolution and pixel format. The constructor does all the input work: processVideo checks
 * the files and the numeric options, reads the frames through EncoderEntry and settles the frame
 * rate, storing the results in fields. encode then reuses that Video, so it can be called once per
 * target resolution. Each call scales mismatched frames, builds palettes, writes a header,
 * compresses the frames and patches the total length into the header. Warnings from both stages
 * collect in mWarnings for the caller to read.
 */
package com.garmin.monkeybrains.monkeymotion;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.video.EncoderEntry;
import com.garmin.connectiq.common.video.Video;
import com.garmin.connectiq.common.video.compressor.Configuration;
import com.garmin.connectiq.common.video.compressor.TileAnalyzer;
import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnimationEncoder {
	public final static String COLOR_DEPTH_STRING = "color depth";
	public final static String IMAGE_QUALITY_STRING = "image quality";
	public final static String IMAGE_SCALING_STRING = "image scaling quality";
	public final static String COMPRESSION_LEVEL_STRING = "compression level";
	public final static String FRAME_RATE_STRING = "frame rate";
		
	private final static int MINIMUM_SCALE_VALUE = 1;
	private final static int MAXIMUM_COLOR_DEPTH = 6;
	/**
	 * validateOption accepts options in the range 1 to their maximum, but the frame rate maximum
	 * only raises a warning.
	 */
	private final static int MAXIMUM_FRAME_RATE = 10;
	private final static int MAXIMUM_IMAGE_QUALITY = 3;
	private final static int MAXIMUM_SCALE_QUALITY = 3;
	private final static int MAXIMUM_COMPRESSION_LEVEL = 9;

	/**
	 * The settings below are assigned by processVideo during construction, from context values
	 * that have already passed validation.
	 */
	private EncoderEntry mEncoderEntry;
	private Video mVideo;
	private int mFrameRate;
	private int mColorDepth;
	private int mImageQuality;
	private int mImageScalingQuality;
	private int mCompressionLevel;
	private final List<Error> mErrors;
	private final List<Warning> mWarnings;
	private final AnimationContext mAnimationContext;
	private final PrintStream mOutputStream;

	/*
	 * Maps internal values used to UI/option strings
	 */
	public static enum ImageQuality {
		LOW_IMAGE_QUALITY(1, TileAnalyzer.Quality.LOW_IMAGE_QUALITY, "Low"),
		MEDIUM_IMAGE_QUALITY(2, TileAnalyzer.Quality.MEDIUM_IMAGE_QUALITY, "Medium"),
		HIGH_IMAGE_QUALITY(3, TileAnalyzer.Quality.HIGH_IMAGE_QUALITY, "High");
		
		private int mQualityId;
		private TileAnalyzer.Quality mMappedQualityId;
		private String mQualityString;
		private static Map<Integer, ImageQuality> map = new HashMap<Integer, ImageQuality>();
		
		static {
			for (ImageQuality qualityEnum : ImageQuality.values()) {
				map.put(qualityEnum.mQualityId, qualityEnum);
			}
		}
		
		/**
		 * Overloads the enum's valueOf(String) with a lookup by id and returns null for an id
		 * outside 1 to 3; callers rely on validateOption having limited the id first.
		 */
		public static ImageQuality valueOf(int type) {
			return map.get(type);
		}
		
		private ImageQuality(int qualityId, TileAnalyzer.Quality mappedQualityId, String qualityString) {
			   this.mQualityId = qualityId;
			   this.mMappedQualityId = mappedQualityId;
			   this.mQualityString = qualityString;
		}
		
		public int getQualityId() {
			return this.mQualityId;
		}
		
		public TileAnalyzer.Quality getMappedQualityId() {
			return this.mMappedQualityId;
		}
		
		public String getQualityString() {
			return this.mQualityString;
		}
	};
	
	/*
	 * Maps internal values used to UI/option strings
	 */
	public static enum ImageScaleQuality {
		/**
		 * The mapped ids are AWT Image scaling hints passed to getScaledInstance: 2 is SCALE_FAST,
		 * 1 is SCALE_DEFAULT and 4 is SCALE_SMOOTH.
		 */
		LOW_IMAGE_SCALE_QUALITY(1, 2, "Low"),
		MEDIUM_IMAGE_SCALE_QUALITY(2, 1, "Medium"),
		HIGH_IMAGE_SCALE_QUALITY(3, 4, "High");
		
		private int mQualityId;
		private int mMappedQualityId;
		private String mQualityString;
		private static Map<Integer, ImageScaleQuality> map = new HashMap<Integer, ImageScaleQuality>();
		
		static {
			for (ImageScaleQuality qualityEnum : ImageScaleQuality.values()) {
				map.put(qualityEnum.mQualityId, qualityEnum);
			}
		}
		
		public static ImageScaleQuality valueOf(int type) {
			return map.get(type);
		}
		
		private ImageScaleQuality(int qualityId, int mappedQualityId, String qualityString) {
			   this.mQualityId = qualityId;
			   this.mMappedQualityId = mappedQualityId;
			   this.mQualityString = qualityString;
		}
		
		public int getQualityId() {
			return this.mQualityId;
		}
		
		public int getMappedQualityId() {
			return this.mMappedQualityId;
		}
		
		public String getQualityString() {
			return this.mQualityString;
		}
	};

	public static class EncoderException extends Exception {
		private static final long serialVersionUID = -2182956315581448302L;

		public EncoderException(String message, Throwable cause) {
			super(message, cause);
		}
		
		public EncoderException(String message) {
			super(message);
		}
	}

	/**
	 * Reading and validation happen here, so a constructed encoder always holds frames and
	 * in-range options; a missing file or a bad option throws before encode can run.
	 */
	public AnimationEncoder(PrintStream outputStream, AnimationContext ctx) throws Exception {
		mOutputStream = outputStream;
		mAnimationContext = ctx;
		mErrors = new ArrayList<Error>();
		mWarnings = new ArrayList<Warning>();
		mEncoderEntry = new EncoderEntry();
		mVideo = processVideo();
	}
	
	public byte[] encode(Device.Resolution resolution, EncoderEntry.DevicePixelFormat devicePixelFormat) 
			throws EncoderException {
		mOutputStream.println("Encoding video for device resolution " 
				+ resolution.toString() + "...");
		
		ArrayList<BufferedImage> videoFrames = mVideo.getFrames();
		ArrayList<BufferedImage> videoAlphaFrames = mVideo.getAlphaFrames();		
		
		int frameCount = videoFrames.size();
		// Alpha frames are paired one to one with colour frames, and both lists are scaled and
		// compressed by the same frameCount.
		if (videoAlphaFrames != null && 
				frameCount != videoAlphaFrames.size()) {
			throw new EncoderException(
					"Failed to encode video with an alpha channel. "
					+ "The frame count of the video files is inconsistent.");
		}
		
		int imageWidth = resolution.getWidth();
		int imageHeight = resolution.getHeight();
		// Integer division: at 3 frames per second this gives 333 ms. processVideo guarantees
		// mFrameRate is at least 1, so this cannot divide by zero.
		int msPerFrame = 1000 / mFrameRate;
		
		// Do scaling of the input frames 
		ImageScaleQuality scale = ImageScaleQuality.valueOf(mImageScalingQuality);
		ArrayList<BufferedImage> scaledFrames = 
				scaleImages(videoFrames, frameCount, imageWidth, imageHeight, scale);			
		ArrayList<BufferedImage> scaledAlphaFrames = null;
		if (videoAlphaFrames != null) {
			scaledAlphaFrames = 
					scaleImages(videoAlphaFrames, frameCount, imageWidth, imageHeight, scale);	
		}
		// scaleImages returns null when every frame already matches, so the warning and the list
		// swap happen only if at least one frame was resized.
		if (scaledFrames != null || scaledAlphaFrames != null) {
			// Issue a warning that the input frames have been scaled
			this.warning(new Warning("The video provided contains frames that are not " +
					"scaled to the resolution: " + resolution.toString() + 
					". The MonkeyMotion '" + scale.getQualityString() + 
					"' scaling quality option was applied."));
			
			if (scaledFrames != null) {
				videoFrames = scaledFrames;
			}
			
			if (scaledAlphaFrames != null) {
				videoAlphaFrames = scaledAlphaFrames;
			}
		}
		
		// Perform the actual encoding
		Configuration config = 
				mEncoderEntry.configurePalette(devicePixelFormat, 
											   mapImageQualityToEncoderQuality(mImageQuality), 
											   mColorDepth, mCompressionLevel);
		// Palettes are built from the colour frames after scaling, so they reflect the pixels that
		// will actually be compressed.
		Map<Integer, Map<Integer, Integer>> palettes = 
				mEncoderEntry.generatePalettes(devicePixelFormat, config, videoFrames);

		// Videos without an alpha channel get one extra header flag byte
		byte[] extraHeaderData = new byte[0];
		if (!mVideo.hasAlpha()) {
			extraHeaderData = new byte[1];
			extraHeaderData[0] = 1;
		}
		
		byte[] header = 
				mEncoderEntry.createVideoHeader(devicePixelFormat, 
						frameCount, imageWidth, 
						imageHeight, mColorDepth, 
						mCompressionLevel, msPerFrame, 
						extraHeaderData);
		// The total length is not known until the frames are compressed. It starts at the header
		// size and grows by the compressed size, for instance 20 + 1000 = 1020, and is then
		// written into the header.
		long outputByteCount = header.length;
		
		ByteArrayOutputStream compressedFrames = null;
		try {
			compressedFrames =
					mEncoderEntry.compressFrames(videoFrames,
								 			     videoAlphaFrames,
									  			 imageWidth, 
									  			 imageHeight,
									  			 config,
									  			 palettes);
		} catch (IOException ex) {
			throw new EncoderException("Failed to compress frame(s): " + ex.getMessage());
		}
		
		// Set the actual video file length in the header
		outputByteCount += compressedFrames.size();
		header = mEncoderEntry.setHeaderVideoFileLength(header, outputByteCount);
				
		// Write the data 
		ByteArrayOutputStream encodedVideo = new ByteArrayOutputStream();
		try {
			// The header must be written before the frame data so that the length recorded in it
			// covers both parts.
			encodedVideo.write(header);
			encodedVideo.write(compressedFrames.toByteArray());
		} catch (IOException ex) {
			throw new EncoderException("Failed to write encoded video file: " + ex.getMessage());
		}
		
		mOutputStream.println("Video encoding completed.");
		mOutputStream.println();
		
		return encodedVideo.toByteArray();	
	}
	
	public List<Error> getErrors() {
		return mErrors;
	}
	
	public List<Warning> getWarnings() {
		return mWarnings;
	}
	
	/**
	 * Uses List.contains, so a warning equal to one already held, by Warning's equals, is dropped;
	 * repeated encode calls with the same resolution add no duplicates.
	 */
	private void warning(Warning warning) {
		if (!mWarnings.contains(warning)) {
			mWarnings.add(warning);
		} 
	}
		
	/**
	 * The order matters: the file type is needed before the alpha check, and the frame rate is
	 * decided only after the frames are read, because the video may supply its own rate.
	 */
	private Video processVideo() throws Exception {
		File videoFile = mAnimationContext.getVideoFile();
		mOutputStream.println("Processing input video file: " + videoFile.getAbsolutePath());
		
		// Validate the input video
		Video.Type videoType = validateVideoFile(videoFile);
		
		mColorDepth = validateOption(COLOR_DEPTH_STRING,
									 mAnimationContext.getColorDepth(), 
									 MAXIMUM_COLOR_DEPTH);
		
		mImageQuality = validateOption(IMAGE_QUALITY_STRING,
									   mAnimationContext.getImageQuality(), 
					                   MAXIMUM_IMAGE_QUALITY);
		
		mImageScalingQuality = validateOption(IMAGE_SCALING_STRING,
				  				mAnimationContext.getImageScalingQuality(), 
				  				MAXIMUM_SCALE_QUALITY);
		
		mCompressionLevel = validateOption(COMPRESSION_LEVEL_STRING,
										   mAnimationContext.getCompressionLevel(), 
										   MAXIMUM_COMPRESSION_LEVEL);
		
		// Validate the alpha channel video
		File alphaChannelVideo = validateAlphaChannelFile(videoType);

		// Info
		if (alphaChannelVideo != null) {
			mOutputStream.println("Video alpha channel file: " 
					+ alphaChannelVideo.getAbsolutePath());
		}
		mOutputStream.println("Color depth: " + Integer.toString(this.mColorDepth));
		// This logs the shown compression level from the context, not the mCompressionLevel value
		// that encode passes to the encoder.
		mOutputStream.println("Compression level: " + 
				Integer.toString(mAnimationContext.getShownCompressionLevel()));
		// valueOf finds a constant here because mImageQuality and mImageScalingQuality were
		// validated to 1 to 3 just above.
		mOutputStream.println("Image quality: " + 
				ImageQuality.valueOf(this.mImageQuality).getQualityString());
		mOutputStream.println("Image scaling quality: " + 
				ImageScaleQuality.valueOf(this.mImageScalingQuality).getQualityString());
		mOutputStream.println("Target output path: " + 
				mAnimationContext.getOutputFilePath().getAbsolutePath());
		mOutputStream.println();
				
		// Process the video
		mOutputStream.println("Reading frames...");
		Video video = null;
		try {
			video = mEncoderEntry.getVideo(mAnimationContext.getVideoFile(), 
										   alphaChannelVideo,
				 						   videoType);		
		} catch (IOException ex) {
			throw new EncoderException("Failed to read frame(s): " + ex.getMessage());
		}
		mOutputStream.println("Number of frames read: " + video.getFrameCount());
				
		// Validate the frame rate
		Integer frameRate = video.getFrameRate();
		// For example, with override on and a video that reports 15, mFrameRate becomes 15 and the
		// check below warns. With override off, or if the video reports null, the context's rate
		// is used.
		mFrameRate = (mAnimationContext.overrideFrameRate() 
					  && frameRate != null) 
							? frameRate : mAnimationContext.getFrameRate();

		// A rate below 1 is a hard error, and it also protects the division in encode; a rate
		// above the maximum only warns.
		if (mFrameRate < 1) {
			throw new ParameterException("The provided frame rate of " + mFrameRate 
					+ " is less than the minimum frame rate of " 
					+ 1 + ".");
		}
		if (mFrameRate > MAXIMUM_FRAME_RATE) {
			warning(new Warning("The provided frame rate of " + mFrameRate
					+ " is larger than the suggested maximum frame rate of " 
					+ MAXIMUM_FRAME_RATE + ".")) ;
		}
		mOutputStream.println("Frame rate: " + Integer.toString(mFrameRate));
		mOutputStream.println();
		
		return video;
	}
	
	private Video.Type validateVideoFile(File videoFile) throws ParameterException {
		String videoFilePath = videoFile.getAbsolutePath();
		if (!videoFile.exists()) {
			throw new ParameterException("Could not resolve video file: " + videoFilePath);
		}
		
		// The type comes from a case-sensitive suffix check: "clip.gif" is GIF, while "clip.GIF"
		// or any other name is treated as YUV.
		return videoFilePath.endsWith(".gif") ? Video.Type.GIF : Video.Type.YUV;
	}
	
	private File validateAlphaChannelFile(Video.Type videoType) throws ParameterException {
		// An alpha channel is only supported for the YUV video format
		File alphaChannelFile = mAnimationContext.getAlphaChannelFile();
		// No alpha file is a normal case; returning null makes getVideo read the colour video
		// alone.
		if (alphaChannelFile == null) {
			return null;
		}
		
		if (videoType != Video.Type.YUV) {
			throw new ParameterException(
					"An alpha channel video file is not supported for the provided video format.");
		}
		
		String alphaChannelFilePath = alphaChannelFile.getAbsolutePath();
		if (!alphaChannelFile.exists()) {
			throw new ParameterException("Could not resolve alpha channel video file: " + 
					alphaChannelFilePath);
		}
		
		return alphaChannelFile;
	}
	
	/**
	 * Inclusive range from 1 to maximum. For example, with maximum 9: 0 throws the "less than"
	 * message, 10 throws the "larger than" message, and 9 is returned unchanged.
	 */
	public static int validateOption(String optionString, int option, int maximum) 
			throws ParameterException {
		if (option < 1) {
			throw new ParameterException("The provided " + optionString + " of " + option
					+ " is less than the minimum " + optionString + " of " 
					+ 1 + ".");
		}
		if (option > maximum) {
			throw new ParameterException("The provided " + optionString + " of " + option
					+ " is larger than the maximum " + optionString + " of " 
					+ maximum + ".");
		}
		
		return option;
	}

	/**
	 * The id has already been limited to 1 to 3 by processVideo, so the lookup finds a constant.
	 */
	private TileAnalyzer.Quality mapImageQualityToEncoderQuality(int imageQuality) throws EncoderException {
		ImageQuality quality = ImageQuality.valueOf(imageQuality);  
		return quality.getMappedQualityId();
	}
	
	/*
	 * returns null if the video did not require scaling
	 */
	private ArrayList<BufferedImage> scaleImages(ArrayList<BufferedImage> videoFrames,
			int frameCount, int imageWidth, int imageHeight, ImageScaleQuality scale) {
		// Frames that already match the target size are reused as they are, and mismatched ones
		// are redrawn. If any frame needed scaling, the whole list is returned, mixing originals
		// and scaled frames. With 240x240 and 320x240 frames at 240x240, only the second is
		// redrawn.
		boolean requiredScaling = false;
		ArrayList<BufferedImage> scaledFrames = new ArrayList<BufferedImage>();
		for (int videoFrameIndex = 0; 
				videoFrameIndex < frameCount; videoFrameIndex++) {
			BufferedImage image = videoFrames.get(videoFrameIndex);
			if (image.getWidth() != imageWidth || image.getHeight() != imageHeight) {
				requiredScaling = true;
				BufferedImage scaledImage = 
						new BufferedImage(imageWidth, imageHeight, 
								BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = scaledImage.createGraphics();					
				// getScaledInstance does the resampling with the chosen hint, and drawImage copies
				// the result onto the new canvas at the origin.
				g.drawImage(
						image.getScaledInstance(imageWidth, imageHeight, 
								scale.getMappedQualityId()), 0, 0, imageWidth, 
								imageHeight, null);			
				// Frees the Graphics2D created for this one frame before moving to the next.
				g.dispose();
				image = scaledImage;
			} 
			
			scaledFrames.add(image);
		}
		
		// A null result tells encode to keep the original list and skip the scaling warning.
		return requiredScaling ? scaledFrames : null;
	}
}
