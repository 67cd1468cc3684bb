/*
 * Decodes a whole GIF file when constructed, then returns its frames one by one in order, and null
 * after the last. A frame rate is worked out once, from the delay of the first frame.
 */
package com.garmin.connectiq.common.video;

import com.madgag.gif.fmsware.GifDecoder;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class GifFrameReader implements FrameReader {

  private final GifDecoder mGifDecoder = new GifDecoder();
  private final Integer mEncodedFrameRate;
  private final int mFrameCount;
  private int mFrameIndex;

  GifFrameReader(File video) throws IOException {
    int status = mGifDecoder.read(new BufferedInputStream(new FileInputStream(video)));
    // Any status other than OK becomes an IOException that names the file.
    if (status != GifDecoder.STATUS_OK) {
      throw new IOException("Unable to read GIF file " + video + " (status " + status + ")");
    }
    mFrameCount = mGifDecoder.getFrameCount();
    int delay = Integer.valueOf(mGifDecoder.getDelay(0));
    // Integer division: a 40 ms delay gives 25 fps; no frames or a zero delay leaves the rate
    // null.
    mEncodedFrameRate = mFrameCount > 0 && delay > 0 ? (1000 / delay) : null;
    mFrameIndex = 0;
  }

  @Override
  public BufferedImage next() {
    // The index advances only when a frame is returned, so calls after the end keep returning
    // null.
    return mFrameIndex < mFrameCount ? mGifDecoder.getFrame(mFrameIndex++) : null;
  }

  public Integer getFrameRate() {
    return mEncodedFrameRate;
  }
}
