/*
 * Holds the settings for one animation encoding run: the input video and optional alpha file, the
 * output location and name, the frame rate, and the quality and compression options. Values are
 * fixed at construction and read back through getters by AnimationEncoder, which does the range
 * checking.
 */
package com.garmin.monkeybrains.monkeymotion;

import java.io.File;

public class AnimationContext {
	private final File mVideoFile;
	private final File mAlphaChannelFile;
	private final int mFrameRate;
	private final boolean mOverrideFrameRate;
	private final int mColorDepth;
	private final int mImageQuality;
	private final int mImageScalingQuality;

	private final int mCompressionLevel;
	/**
	 * Only printed in AnimationEncoder's log; encoding itself uses mCompressionLevel, so the two
	 * may differ.
	 */
	private final int mShownCompressionLevel;

	private final File mOutputFilePath;
	private final String mOutputFileName;
	
	/**
	 * Argument order differs from field order: the output path and name follow the two input
	 * files.
	 */
	public AnimationContext(File videoFile, File alphaChannelFile, File outputFilePath, String outputFileName,	
			int frameRate, boolean overrideFrameRate, int colorDepth, int imageQuality, int imageScaleQuality,
			int compression, int shownCompression) {
		mVideoFile = videoFile;
		mAlphaChannelFile = alphaChannelFile;
		mFrameRate = frameRate;
		mOverrideFrameRate = overrideFrameRate;
		mColorDepth = colorDepth;
		mImageQuality = imageQuality;
		mImageScalingQuality = imageScaleQuality;
		mCompressionLevel = compression;
		mOutputFilePath = outputFilePath;
		mOutputFileName = outputFileName;
		mShownCompressionLevel = shownCompression;
	}
	
	public File getVideoFile() {
		return mVideoFile;
	}
	
	public File getAlphaChannelFile() {
		return mAlphaChannelFile;
	}
	
	public File getOutputFilePath() {
		return mOutputFilePath;
	}
	
	public String getOutputFileName() {
		return mOutputFileName;
	}
	
	public int getFrameRate() {
		return mFrameRate;
	}
	
	/**
	 * When true, AnimationEncoder uses the frame rate read from the video and falls back to
	 * getFrameRate only if the video reports none.
	 */
	public boolean overrideFrameRate() {
		return mOverrideFrameRate;
	}
	
	public int getColorDepth() {
		return mColorDepth;
	}
	
	public int getImageQuality() {
		return mImageQuality;
	}
	
	public int getImageScalingQuality() {
		return mImageScalingQuality;
	}
	
	public int getCompressionLevel() {
		return mCompressionLevel;
	}
	
	public int getShownCompressionLevel() {
		return mShownCompressionLevel;
	}
}
