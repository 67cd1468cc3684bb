/*
 * Reads numbered image files in order, one per next() call, naming each from the prefix, a
 * five-digit zero-padded index and the suffix; a failed read returns null, except at index zero,
 * where it throws.
 */
package com.garmin.connectiq.common.video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

class PngFrameReader implements FrameReader
{
	private int mSkip;
	private String mPrefix;
	private String mSuffix;
	private int mIndex;

	PngFrameReader(String prefix, String suffix, int skip)
	{
		mSkip = skip;
		mPrefix = prefix;
		mSuffix = suffix;

		mIndex = 0;
	}

	@Override
	public BufferedImage next() throws IOException
	{
		try
		{
			File imageFile = new File(mPrefix + String.format("%05d", mIndex) + mSuffix);
			BufferedImage image = ImageIO.read(imageFile);

			// With a skip of 3 the indices run 0, 3, 6; zero or a negative skip steps by one.
			if(mSkip > 0)
			{
				mIndex += mSkip;
			}
			else
			{
				mIndex++;
			}

			return image;
		}
		catch (Exception e)
		{
			if (mIndex == 0)
			{
				throw new RuntimeException("Could not read starting image " + mPrefix + "00000" + mSuffix);
			}

			// Means we've reached the end of the images
			return null;
		}
	}
}
