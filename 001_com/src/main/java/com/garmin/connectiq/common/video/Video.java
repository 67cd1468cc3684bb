/*
 * Loads every frame from a FrameReader into memory at construction, plus an optional separate list
 * of alpha frames, and records whether any transparency is present. Reading runs until the reader
 * returns null, so the frame count is fixed once construction ends. GIF sources also supply a
 * frame rate, and other types leave it null.
 */
package com.garmin.connectiq.common.video;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

public class Video {

  public enum Type {
    GIF, PNG, YUV;
  }

  private Type mVideoType;
  private Integer mEncodedFrameRate;
  private ArrayList<BufferedImage> mFrames;
  private ArrayList<BufferedImage> mAlphaFrames;
  private boolean mHasAlpha;

  Video(Type videoType, FrameReader frameReader, FrameReader alphaFrameReader) throws IOException {
    mVideoType = videoType;
    mFrames = new ArrayList<BufferedImage>();
    
    if (alphaFrameReader != null) {
      mAlphaFrames = new ArrayList<BufferedImage>();
    }
    
    mHasAlpha = false; // Assume no until otherwise noted
    traverseFrames(frameReader, alphaFrameReader);
    // The cast assumes that a GIF-typed video was built with a GifFrameReader.
    mEncodedFrameRate = (mVideoType == Type.GIF)
        ? ((GifFrameReader) frameReader).getFrameRate()
        : null;
  }

  private void traverseFrames(FrameReader frameReader, FrameReader alphaFrameReader) throws IOException {
    BufferedImage image = frameReader.next();
    
    while (image != null) {
      mFrames.add(image);
      // Once any frame's color model has alpha, the flag stays true; a supplied alpha reader sets
      // it regardless of what its frames contain.
      mHasAlpha = image.getColorModel().hasAlpha() ? true : mHasAlpha;
      
      image = frameReader.next();
    }
    
    if (alphaFrameReader != null) {
      mHasAlpha = true;
      
      image = alphaFrameReader.next();
      
      while (image != null) {
        mAlphaFrames.add(image);
        image = alphaFrameReader.next();
      }
    }
  }
  
  public Type getVideoType() {
    return mVideoType;
  }
  
  public int getFrameCount() {
    return mFrames.size();
  }

  public ArrayList<BufferedImage> getFrames() {
    return mFrames;
  }
  
  public ArrayList<BufferedImage> getAlphaFrames() {
    return mAlphaFrames;
  }

  public boolean hasAlpha() {
    return mHasAlpha;
  }
  
  public Integer getFrameRate() {
    return mEncodedFrameRate;
  }
}
