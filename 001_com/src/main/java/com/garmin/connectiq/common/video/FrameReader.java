package com.garmin.connectiq.common.video;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Frames are pulled one at a time until null signals the end of the stream.
 */
interface FrameReader {

  // Return the next video frame in the sequence, or null if an EOS condition was reached.
  BufferedImage next() throws IOException;
}
