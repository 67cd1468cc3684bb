package com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing;

import com.garmin.connectiq.common.compression.Compressor;
import com.garmin.connectiq.common.compression.ImageCompressor;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.utilities.CommonUtils;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.resourcecompiler.ResourceException;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedImage;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedResourceContext;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.ConnectIQBufferedImage;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BitmapProcessor {

  public enum Dithering {
    NONE,
    FLOYD_STEINBERG
  }

  public static class ImageScale {

    public enum RelativeTo {
      IMAGE("image"),
      SCREEN("screen");

      private String mName;

      RelativeTo(String n) {
        mName = n;
      }

      /**
       * n must not be null. Empty maps to SCREEN, and matching is case-insensitive.
       */
      public static RelativeTo parse(String n) {
        if (n.isEmpty() || SCREEN.mName.equalsIgnoreCase(n)) {
          return SCREEN;
        } else if (IMAGE.mName.equalsIgnoreCase(n)) {
          return IMAGE;
        } else {
          String ex = String.format(
              "Invalid scale relative format: '%s'. Only '%s' or '%s' is supported.", n, IMAGE.mName,
              SCREEN.mName);
          throw new IllegalArgumentException(ex);
        }
      }
    }

    private Device.Resolution mScreenRes = null;

    private double mXFactor;
    private double mYFactor;
    private RelativeTo mRelativeTo;

    /**
     * relativeTo empty means screen. For screen, percentages are fractions of the screen size and
     * plain numbers are pixel targets.
     */
    public ImageScale(String dx, String dy, String relativeTo, Device.Resolution res) {
      mRelativeTo = RelativeTo.parse(relativeTo);
      switch (mRelativeTo) {
        case SCREEN: {
          Double xFactor = null;
          Double yFactor = null;
          mXFactor = 0;
          mYFactor = 0;
          boolean noX = (dx == null || dx.isEmpty());
          boolean noY = (dy == null || dy.isEmpty());
          if (!noX && dx.endsWith("%")) {
            xFactor = readFactor(dx);
          }
          if (!noY && dy.endsWith("%")) {
            yFactor = readFactor(dy);
          }

          // With only percentages, the image scales to that fraction of the screen. If one side is
          // empty, its factor stays 0 and getAbsoluteScaleFactor copies the other, keeping the
          // aspect ratio.
          if (xFactor != null && yFactor != null) {
            mXFactor = xFactor;
            mYFactor = yFactor;
            mScreenRes = res;
            validateScaleFactor();
          } else if (xFactor != null && noY) {
            mXFactor = xFactor;
            mScreenRes = res;
            validateScaleFactor();
          } else if (yFactor != null && noX) {
            mYFactor = yFactor;
            mScreenRes = res;
            validateScaleFactor();
          } else {
            // A pixel value becomes the target size on its axis with factor 1, so "50%" with "30"
            // scales x to half the screen width and y to 30 pixels.
            int w = res.getWidth();
            int h = res.getHeight();
            if (xFactor == null && !noX) {
              xFactor = 1d;
              w = readPixel(dx);
              // Zero and negative pixel values are rejected; non-numbers already failed in
              // readPixel.
              if (w <= 0) {
                String ex = String.format(
                    "Invalid scale pixel format: scaleX='%s'. Only non-zero values are allowed.", w);
                throw new IllegalArgumentException(ex);
              }
            }
            if (yFactor == null && !noY) {
              yFactor = 1d;
              h = readPixel(dy);
              if (h <= 0) {
                String ex = String.format(
                    "Invalid scale pixel format: scaleY='%s'. Only non-zero values are allowed.", h);
                throw new IllegalArgumentException(ex);
              }
            }
            if (xFactor != null && yFactor != null) {
              mXFactor = xFactor;
              mYFactor = yFactor;
            } else if (xFactor == null && yFactor != null) {
              // -1 marks an axis with no value, which getAbsoluteScaleFactor leaves at scale 1
              // instead of copying. So "120" with an empty y gives width 120 and the original
              // height.
              mXFactor = -1d;
              mYFactor = yFactor;
            } else if (yFactor == null && xFactor != null) {
              mXFactor = xFactor;
              mYFactor = -1d;
            } else {
              // Reached only when both values are empty.
              String ex = String.format(
                  "Invalid scale pixel format: scaleX='0', scaleY='0'. Only non-zero values are allowed.");
              throw new IllegalArgumentException(ex);
            }
            mScreenRes = new Device.Resolution(w, h);
          }
        }
        break;
        case IMAGE: {
          // Factors multiply the image size directly, and "0.5" and "50%" are equal. An empty side
          // reads as 0 and later copies the other.
          mXFactor = readFactor(dx);
          mYFactor = readFactor(dy);
          mScreenRes = res;
          validateScaleFactor();
        }
        break;
        default: {
          String ex = String.format(
              "Invalid scale relative format: '%s'. Only '%s' or '%s' is supported.", mRelativeTo.mName,
              RelativeTo.IMAGE.mName, RelativeTo.SCREEN.mName);
          throw new IllegalArgumentException(ex);
        }
      }
    }

    /**
     * Factor 1 against a w by h resolution, so apply() yields w by h, after rounding, whatever the
     * source size.
     */
    public ImageScale(int w, int h) {
      mXFactor = 1d;
      mYFactor = 1d;
      mScreenRes = new Device.Resolution(w, h);
      mRelativeTo = RelativeTo.SCREEN;
    }

    /**
     * Passes when either factor is positive. A negative factor next to a positive one is rejected
     * only later, in getAbsoluteScaleFactor.
     */
    public void validateScaleFactor() {
      if (mXFactor > 0 || mYFactor > 0) {
        return;
      }

      String ex = String.format(
          "Invalid scale factor format: scaleX='%s', scaleY='%s'. Only non-zero values are allowed.",
          mXFactor, mYFactor);
      throw new IllegalArgumentException(ex);
    }

    /**
     * Copies through getRGB into 4-byte ABGR when the source has alpha, otherwise into INT_RGB, so
     * scale() gets an image of a predefined type.
     */
    public BufferedImage apply(IConnectIQBufferedImage originalImage) {
      Factor factor = getAbsoluteScaleFactor(originalImage.getWidth(), originalImage.getHeight());

      int colorType = originalImage.getColorModel().hasAlpha() ? BufferedImage.TYPE_4BYTE_ABGR
          : BufferedImage.TYPE_INT_RGB;
      BufferedImage fullColorImage = new BufferedImage(originalImage.getWidth(),
          originalImage.getHeight(), colorType);

      // Copy the pixels into a full color image before scaling.
      int w = originalImage.getWidth();
      int h = originalImage.getHeight();
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          fullColorImage
              .setRGB(x, y, originalImage.getRGB(x, y));
        }
      }

      return scale(fullColorImage, factor);
    }

    /**
     * Draws into ABGR whatever the source type, keeping alpha if present.
     */
    public BufferedImage apply(BufferedImage originalImage) {
      Factor factor = getAbsoluteScaleFactor(originalImage.getWidth(), originalImage.getHeight());

      BufferedImage fullColorImage = new BufferedImage(originalImage.getWidth(),
          originalImage.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
      fullColorImage.getGraphics().drawImage(originalImage, 0, 0, null);

      return scale(fullColorImage, factor);
    }

    /**
     * Sizes round to nearest, so 101 pixels at 0.5 give 51. A size that rounds to 0 makes the
     * BufferedImage constructor throw. The target copies the source's type, which both apply()
     * methods create with a predefined type.
     */
    private BufferedImage scale(BufferedImage image, Factor factor) {
      BufferedImage scaledImg = new BufferedImage((int) ((image.getWidth() * factor.dx) + 0.5),
          (int) ((image.getHeight() * factor.dy) + 0.5), image.getType());

      AffineTransform at = new AffineTransform();
      at.scale(factor.dx, factor.dy);
      AffineTransformOp scaleOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
      return scaleOp.filter(image, scaledImg);
    }

    private class Factor {

      double dx;
      double dy;

      Factor(double x, double y) {
        dx = x;
        dy = y;
      }
    }

    /**
     * For a 240x240 screen, "50%" with empty y, and a 100x50 image, dx = 240 * 0.5 / 100 = 1.2. dy
     * is 0 and takes 1.2, giving 120x60. If both are zero, the check below rejects them.
     */
    private Factor getAbsoluteScaleFactor(int w, int h) {
      double dx = mRelativeTo == RelativeTo.IMAGE ?
          mXFactor : (mXFactor == -1 ? 1 : mScreenRes.getWidth() * mXFactor / w);
      double dy = mRelativeTo == RelativeTo.IMAGE ?
          mYFactor : (mYFactor == -1 ? 1 : mScreenRes.getHeight() * mYFactor / h);
      if (dy == 0) {
        dy = dx;
      } else if (dx == 0) {
        dx = dy;
      }

      if (dx <= 0) {
        String ex = String.format(
            "Invalid 'scaleX' factor format: '%s'. Only non-zero values are allowed.", mXFactor);
        throw new IllegalArgumentException(ex);
      }

      if (dy <= 0) {
        String ex = String.format(
            "Invalid 'scaleY' factor format: '%s'. Only non-zero values are allowed.", mYFactor);
        throw new IllegalArgumentException(ex);
      }

      return new Factor(dx, dy);
    }

    /**
     * Uses the same rounding as scale(), so it predicts the size apply() produces for a w by h
     * source.
     */
    public Device.Resolution getScaledDimension(int w, int h) {
      Factor f = getAbsoluteScaleFactor(w, h);
      return new Device.Resolution((int) ((w * f.dx) + 0.5), (int) ((h * f.dy) + 0.5));
    }

    private int readPixel(String p) {
      try {
        if (p == null || p.isEmpty()) {
          return 0;
        } else {
          return Integer.parseInt(p);
        }
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(String.format("Invalid scale pixel format: '%s'.", p));
      }
    }

    private double readFactor(String f) {
      try {
        if (f == null || f.isEmpty()) {
          return 0d;
        } else if (f.endsWith("%")) {
          return Double.parseDouble(f.replace("%", "")) / 100;
        } else {
          return Double.parseDouble(f);
        }
      } catch (NumberFormatException | NullPointerException e) {
        throw new IllegalArgumentException(String.format(
            "Invalid scale factor format: '%s'. Only float values or percentages (%%) are allowed.",
            f));
      }
    }

    @Override
    public String toString() {
      return mXFactor + " " + mYFactor + " " + mRelativeTo.name() + " " + mScreenRes;
    }
  }

  /**
   * Container class with details of a processed image.
   */
  public static class ProcessedImage {

    private final int mWidth;
    private final int mHeight;
    private final byte[] mImageData;

    /**
     * Creates a processed image.
     */
    public ProcessedImage(int width, int height, byte[] imageData) {
      mWidth = width;
      mHeight = height;
      mImageData = imageData;
    }

    /**
     * Gets the width of the processed image.
     */
    public int getWidth() {
      return mWidth;
    }

    /**
     * Gets the height of the processed image.
     */
    public int getHeight() {
      return mHeight;
    }

    /**
     * Gets the data associated with a processed image.
     */
    public byte[] getImageData() {
      return mImageData;
    }
  }

  /**
   * Pixels are indexed [y][x] with paddedWidth columns per row. A null alpha plane means none is
   * written.
   */
  static class ImageResource {

    private final int mBpp;
    private final int mWidth;
    private final int mHeight;
    private final int mPaddedWidth;
    private final int[][] mPixels;
    private final int[][] mAlpha;

    public ImageResource(int aBpp, int aWidth, int aHeight, int aPaddedWidth, int[][] aPixels, int[][] aAlpha) {
      mBpp = aBpp;
      mWidth = aWidth;
      mHeight = aHeight;
      mPaddedWidth = aPaddedWidth;
      mPixels = aPixels;
      mAlpha = aAlpha;
    }

    public int bpp() {
      return mBpp;
    }

    public int width() {
      return mWidth;
    }

    public int paddedWidth() {
      return mPaddedWidth;
    }

    public int height() {
      return mHeight;
    }

    public int pixel(int y, int x) {
      return mPixels[y][x];
    }

    public int alpha(int y, int x) {
      // default to fully opaque.
      if (hasAlpha()) {
        return mAlpha[y][x];
      }
      return 0;
    }

    public boolean hasAlpha() {
      return mAlpha != null;
    }
  }

  /**
   * Pairs a requested color with the device color shown for it. xformIndex is its transform
   * position. index is what the transform stores: a device palette position, a packed pixel value,
   * or -1 for the default transparent entry.
   */
  static class PaletteMap {

    private C3 mColor;
    private int mXformIndex;
    private C3 mDeviceColor;
    private int mIndex;

    public PaletteMap(C3 color, int xformIndex, C3 deviceColor, int index) {
      mColor = color;
      mXformIndex = xformIndex;
      mDeviceColor = deviceColor;
      mIndex = index;
    }

    @Override
    public String toString() {
      return mXformIndex + " " + mColor.toString() + " " + mIndex + " " + mDeviceColor.toString();
    }

    public C3 getColor() {
      return mColor;
    }

    public int getXformIndex() throws Exception {
      return mXformIndex;
    }

    public C3 getDeviceColor() {
      return mDeviceColor;
    }

    public int getIndex() {
      return mIndex;
    }
  }

  /**
   * Channels are plain ints with no clamping, so add, sub and mul can leave 0..255 or go negative
   * while dithering carries error. equals and hashCode include alpha; diff ignores it.
   */
  public static class C3 {

    int r;
    int g;
    int b;
    int a;

    public int getRed() {
      return r;
    }

    public int getGreen() {
      return g;
    }

    public int getBlue() {
      return b;
    }

    public int getAlpha() {
      return a;
    }

    @Override
    public String toString() {
      return String.format("0x%02x%02x%02x", r, g, b);
    }

    /**
     * ARGB2222 and ARGB1555 take priority over bpp. Any other pixel format, or null, falls back to
     * bpp 16, 24 or 8.
     */
    public int toIndex(int bpp, boolean alpha, Device.PixelFormat pixelFormat, boolean useGpu) throws Exception {
      
      if (pixelFormat != null) {
        switch (pixelFormat) {
          case ARGB2222  : return toARGB2222(useGpu);
          case ARGB1555  : return toARGB1555(alpha);
          default        : break;
        }
      }
      
      if (bpp == 16) {
        return toRGB565(alpha);
      } else if (bpp == 24) {
        return toRGB888(alpha);
      } else if (bpp == 8) {
        return toRGB222();
      }
      throw new CompilerException(
          "Invalid bpp or pixel format! bpp: " + bpp + " format: " + pixelFormat.toString());
    }

    /**
     * With alpha, channels are premultiplied by getPreMulAlpha() over 128: alpha 255 keeps a
     * channel, and alpha 128 halves 200 to 100.
     */
    private int toRGB888(boolean alpha) {
      int red = r;
      int green = g;
      int blue = b;

      if (alpha) {
        red = ((red * getPreMulAlpha()) >> 7);
        green = ((green * getPreMulAlpha()) >> 7);
        blue = ((blue * getPreMulAlpha()) >> 7);
      }

      red = ((red & 0xFF) << 16);
      green = ((green & 0xFF) << 8);
      blue = ((blue & 0xFF) << 0);

      return red | green | blue;
    }

    private int toRGB565(boolean alpha) {
      // Clamp each channel to 0..254.
      int red = r > 254 ? 254 : r;
      int green = g > 254 ? 254 : g;
      int blue = b > 254 ? 254 : b;
      red = red < 0 ? 0 : red;
      green = green < 0 ? 0 : green;
      blue = blue < 0 ? 0 : blue;

      if (alpha) {
        red = ((red * getPreMulAlpha()) >> 7);
        green = ((green * getPreMulAlpha()) >> 7);
        blue = ((blue * getPreMulAlpha()) >> 7);
      }

      // This keeps the top 5, 6 and 5 bits: red 200 (0xC8) becomes 0xC800. White reaches 0xFFFF
      // here and ends as 0xFFDF below.
      red = ((red & 0xF8) << 8);
      green = ((green & 0xFC) << 3);
      blue = ((blue & 0xF8) >> 3);

      int color = red | green | blue;
      
      if (color == 0xFFFF) {
        // 0xFFFF is our transparent pixel value and should not appear in our image data.
        // Ensure that is doesn't happen by clearing the lowest green bit.
        color = color & (0xFFDF);
      }

      return color;
    }

    private int toRGB222() {
      int red = Math.min(Math.max(r, 0), 255);
      int green = Math.min(Math.max(g, 0), 255);
      int blue = Math.min(Math.max(b, 0), 255);

      // Round each channel value to 2 bits
      red = (CommonUtils.applyRounding(red, 8, 2) << 4);
      green = (CommonUtils.applyRounding(green, 8, 2) << 2);
      blue = CommonUtils.applyRounding(blue, 8, 2);

      // Red sits in bits 5-4, green in 3-2 and blue in 1-0, a value from 0 to 63.
      return red | green | blue;
    }

    /*
     * Returns an PixelFormat.ARGB1555 formatted color.
     */
    private int toARGB1555(boolean alpha) {
      int red = r;
      int green = g;
      int blue = b;

      // Alpha below 0x80 encodes as all bits 0. Anything else sets bit 15, with red in bits 14-10,
      // green in 9-5 and blue in 4-0.
      if (a < 0x80) {
        return 0x00000000;
      }

      if (alpha) {
        red = ((red * getPreMulAlpha()) >> 7);
        green = ((green * getPreMulAlpha()) >> 7);
        blue = ((blue * getPreMulAlpha()) >> 7);
      }

      // Round each channel value to 5 bits
      red = (CommonUtils.applyRounding(red, 8, 5) << 10);
      green = (CommonUtils.applyRounding(green, 8, 5) << 5);
      blue = (CommonUtils.applyRounding(blue, 8, 5));

      return 0x00008000 | red | green | blue;
    }

    /**
     * Color is always premultiplied by alpha/255, so red 255 at alpha 128 becomes 128. Without a
     * GPU, the stored alpha in bits 7-6 is 0 or 3, split at 0x80. With a GPU, it is reduced to two
     * bits.
     */
    private int toARGB2222(boolean useGpu) {
      int alpha = Math.min(Math.max(a, 0), 255);
      double factor = alpha / 255.0;

      int red = (int) (Math.min(Math.max(r, 0), 255) * factor);
      int green = (int) (Math.min(Math.max(g, 0), 255) * factor);
      int blue = (int) (Math.min(Math.max(b, 0), 255) * factor);

      // Round each channel value to two bits
      int packedAlpha = 0;
      if (useGpu) {
        packedAlpha = CommonUtils.applyRounding(alpha, 8, 2) << 6;
      } else {
        packedAlpha = this.isTransparent(false) ? 0x00 : 0xC0;
      }
      red = (CommonUtils.applyRounding(red, 8, 2) << 4);
      green = (CommonUtils.applyRounding(green, 8, 2) << 2);
      blue = CommonUtils.applyRounding(blue, 8, 2);

      return packedAlpha | red | green | blue;
    }

    /**
     * This is the 8-bit value a channel has after reduction to bits and back, which is what the
     * device can show.
     */
    int rounding(int v, int bits) {
      // round to the given bit width, then back to 8 bits.
      return CommonUtils.applyRounding(CommonUtils.applyRounding(v, 8, bits), bits, 8);
    }

    /**
     * Returns the color the device shows for bpp, and dithering measures its error against this.
     * At 16 bpp the low bits drop as in toRGB565 and alpha is kept. Other depths throw.
     */
    public C3 convert(int bpp) throws Exception {
      if (bpp == 16) {
        return new C3(r & 0xF8, g & 0xFC, b & 0xF8, a);
      } else if (bpp == 24) {
        return this;
      } else if (bpp == 8) {
        return new C3(rounding(r, 2),
            rounding(g, 2),
            rounding(b, 2),
            rounding(a, 2));
      } else {
        throw new CompilerException(bpp + " bpp devices not supported!");
      }
    }

    /**
     * Reads packed ARGB as returned by getRGB: alpha in bits 31-24, then red, green and blue.
     */
    public C3(int c) {
      r = (c >> 16) & 0xff;
      g = (c >> 8) & 0xff;
      b = (c >> 0) & 0xff;
      a = (c >> 24) & 0xff;
    }

    /**
     * Only the low 32 bits are used, as in the int form.
     */
    public C3(long c) {
      r = (int) (c >> 16) & 0xff;
      g = (int) (c >> 8) & 0xff;
      b = (int) (c >> 0) & 0xff;
      a = (int) (c >> 24) & 0xff;
    }

    public C3(int r, int g, int b, int a) {
      this.r = r;
      this.g = g;
      this.b = b;
      this.a = a;
    }

    /**
     * Accepts hex with an optional 0x prefix. Exactly six digits means opaque; any other length
     * takes alpha from bits 31-24, which is 0 for fewer than seven digits.
     */
    public C3(String colorString) {
      if (colorString.startsWith("0x") || colorString.startsWith("0X")) {
        colorString = colorString.substring(2);
      }
      int color = Integer.parseUnsignedInt(colorString, 16);
      r = (color >> 16) & 0xff;
      g = (color >> 8) & 0xff;
      b = (color >> 0) & 0xff;
      if (colorString.length() == 6) {
        a = 0xff;
      } else {
        a = (color >> 24) & 0xff;
      }
    }

    /**
     * The RGB decoders without an alpha field set alpha to 0.
     */
    static C3 fromRGB88(int pixel) {
      int a = 0;
      int r = (pixel >> 16) & 0xff;
      int g = (pixel >> 8) & 0xff;
      int b = (pixel >> 0) & 0xff;

      return new C3(r, g, b, a);
    }

    static C3 fromRGB565(int pixel) {
      int a = 0;

      // extend the 5bit and 6bit values
      // by 3 and 2 bits respectively.
      int r = ((pixel >> 11) & 0x1f) << 3;
      int g = ((pixel >> 5) & 0x3f) << 2;
      int b = ((pixel >> 0) & 0x1f) << 3;

      return new C3(r, g, b, a);
    }

    static C3 fromARGB1555(int pixel) {
      // Alpha = All bits set, or 0 or 255
      int a = ((pixel >> 15) & 1) * 255;

      // scale each 5bit channel to 0..255.
      int r = ((pixel >> 10) & 0x1f) * 255 / 31;
      int g = ((pixel >> 5) & 0x1f) * 255 / 31;
      int b = ((pixel >> 0) & 0x1f) * 255 / 31;

      return new C3(r, g, b, a);
    }

    static C3 fromRGB222(int pixel) {
      int a = 0;

      // 85 = 255 / 3 spreads each 2bit channel over 0..255.
      int r = ((pixel >> 4) & 0x3) * 85;
      int g = ((pixel >> 2) & 0x3) * 85;
      int b = ((pixel >> 0) & 0x3) * 85;

      return new C3(r, g, b, a);
    }

    /**
     * Red and green have 3 bits, and 7 * 73 / 2 = 255. Blue has 2 bits and uses 85.
     */
    static C3 fromRGB332(int pixel) {
      int a = 0;

      int r = ((pixel >> 5) & 0x7) * 73 / 2;
      int g = ((pixel >> 2) & 0x7) * 73 / 2;
      int b = ((pixel >> 0) & 0x3) * 85;

      return new C3(r, g, b, a);
    }

    /**
     * Each 2-bit field times 85 spans 0, 85, 170 and 255, alpha included.
     */
    static C3 fromARGB2222(int pixel) {
      int a = ((pixel >> 6) & 0x3) * 85;

      int r = ((pixel >> 4) & 0x3) * 85;
      int g = ((pixel >> 2) & 0x3) * 85;
      int b = ((pixel >> 0) & 0x3) * 85;

      return new C3(r, g, b, a);
    }

    public C3 add(C3 o) {
      return new C3(r + o.r, g + o.g, b + o.b, a + o.a);
    }

    public C3 sub(C3 o) {
      return new C3(r - o.r, g - o.g, b - o.b, a - o.a);
    }

    public C3 mul(float d) {
      return new C3((int) (d * r), (int) (d * g), (int) (d * b), (int) (d * a));
    }

    /**
     * Without blending, alpha is binary, split at 0x80, so isTransparent and isOpaque are exact
     * opposites. With blending, only 0 is transparent, only 255 is opaque, and values between are
     * partial.
     */
    public boolean isTransparent(boolean supportsAlphaBlending) {
      if (!supportsAlphaBlending) {
        return (a < 0x80);
      }
      return (a < 0x01);
    }

    public boolean isOpaque(boolean supportsAlphaBlending) {
      if (!supportsAlphaBlending) {
        return (a >= 0x80);
      }
      return (a >= 0xFF);
    }

    /**
     * Maps 0..255 to 0..128: 255 gives 128, 128 gives 64, and 0 gives 0.
     */
    private int getPreMulAlpha() {
      return a * 128 / 255;
    }

    /**
     * Alpha 255 gives 0, alpha 0 gives 0x80, and alpha 85 gives 86.
     */
    public int getFixedAlpha() {
      // 0x00 is opaque
      return 0x80 - getPreMulAlpha();
    }

    public float getAlphaAsFloat() {
      return a / 255f;
    }

    /**
     * Squared RGB distance, so white to black is 3 * 255 * 255 = 195075.
     */
    public int diff(C3 o) {
      int Rdiff = o.r - r;
      int Gdiff = o.g - g;
      int Bdiff = o.b - b;
      int distanceSquared = Rdiff * Rdiff + Gdiff * Gdiff + Bdiff * Bdiff;
      return distanceSquared;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof C3)) {
        return false;
      }
      C3 other = (C3) o;
      return (a == other.a &&
          r == other.r &&
          g == other.g &&
          b == other.b);
    }

    @Override
    public int hashCode() {
      return a << 24 | r << 16 | g << 8 | b;
    }
  }

  /**
   * A color read from a "0xRRGGBB" or "0xAARRGGBB" string, as C3 reads it.
   */
  public static class PixelColor extends C3 {

    public PixelColor(String colorString) {
      super(colorString);
    }

    /**
     * Alpha from 0.0 to 1.0.
     */
    public float getAlphaAsFloat() {
      return getAlpha() / 255f;
    }
  }

  public static final Dithering DEFAULT_DITHERING = Dithering.FLOYD_STEINBERG;
  /**
   * Sentinel compared against transparentIndex to mean transparency is disabled.
   */
  public static final int NO_TRANSPARENCY = Integer.MAX_VALUE;
  /**
   * Means use the pixel format's own transparent pixel. getTransparentIndex returns it when no
   * palette color is transparent.
   */
  public static final int DEFAULT_TRANSPARENCY = -1;
  public static final int FIXED_ALPHA_TRANSPARENT = 0x7f;
  public static final int FIXED_ALPHA_OPAQUE = 0x00;
  private static final int DEFAULT_BPP = 16;
  private static final C3[] DEFAULT_PALETTE = null;
  private static final Device.Orientation DEFAULT_ORIENTATION = Device.Orientation.GFX_ORNTN_0;
  private static final int BITMAP_COMPRESSION_CODE_WIDTH = 8;
  private static final int NUM_BITS_IN_BYTE = 8;

  public static enum ProcessingOptions {
    DISABLE_TRANSPARENCY,
    COMPRESS,
    AUTO_PALETTIZE;

    public static EnumSet<ProcessingOptions> allOpts() {
      return EnumSet.allOf(ProcessingOptions.class);
    }

    public static EnumSet<ProcessingOptions> noOpts() {
      return EnumSet.noneOf(ProcessingOptions.class);
    }
  }

  /**
   * Null or empty selects Floyd-Steinberg, and names match case-insensitively.
   */
  public static Dithering getDithering(String ditheringAttribute) throws ResourceException {
    if (ditheringAttribute == null || ditheringAttribute.isEmpty()) {
      return DEFAULT_DITHERING;
    }
    if (ditheringAttribute.equalsIgnoreCase("none")) {
      return Dithering.NONE;
    }
    if (ditheringAttribute.equalsIgnoreCase("floyd_steinberg")) {
      return Dithering.FLOYD_STEINBERG;
    }
    throw new ResourceException("Unknown dithering attribute \"" + ditheringAttribute + "\"");
  }

  /**
   * Error-diffusion rendering. w and h come from the orientation conversion, and the source is
   * read at converted coordinates. Each opaque pixel's error, the source minus the shown color,
   * spreads to neighbours at 7, 5, 3 and 1 sixteenths. Transparent pixels spread no error, and no
   * alpha plane is produced.
   */
  private ImageResource floydSteinbergDithering(IConnectIQBufferedImage img,
      int bpp,
      PaletteMap[] palette,
      Device.Orientation orientation,
      int transparentIndex,
      boolean useGpu,
      Device.PixelFormat pixelFormat) throws Exception {
    int pnt[] = new int[2];
    int pnt2[] = new int[2];
    int dims[] = new int[]{img.getWidth(), img.getHeight()};
    OrientationConversion conv = new OrientationConversion(orientation, dims[0], dims[1]);
    conv.dimensions(dims, pnt);
    int w = pnt[0];
    int h = pnt[1];

    int paddedWidth = getPaddedImageWidth(w, bpp, useGpu);
    C3[][] d = new C3[h][w];
    int pixels[][] = new int[h][paddedWidth];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        pnt[0] = x;
        pnt[1] = y;
        conv.convert(pnt, pnt2);

        // All working colors must be read first, because the loop below adds error into entries
        // not yet visited.
        d[y][x] = new C3(img.getRGB(pnt2[0], pnt2[1]));
      }
    }

    for (int y = 0; y < h; y++) {

      // if transparency is enabled, then we fill the row with
      // the transparent color first, then fill in the colors
      // of the image.
      if (transparentIndex != NO_TRANSPARENCY) {
        // This prefill also covers the padding columns beyond w, which the pixel loop never
        // writes.
        for (int x = 0; x < paddedWidth; x++) {
          pixels[y][x] = transparentIndex;
        }
      }

      for (int x = 0; x < w; x++) {
        C3 oldColor = d[y][x];
        int index = 0;
        C3 newColor = null;
        if (null != palette) {
          index = findClosestPaletteColor(oldColor, palette, false);
          newColor = palette[index].getDeviceColor();
        } else {
          // Without a palette, the index is the packed pixel value and the shown color comes from
          // convert(), with premultiplication off.
          index = oldColor.toIndex(bpp, false, pixelFormat, useGpu);
          newColor = oldColor.convert(bpp);
        }

        if (oldColor.isTransparent(false)) {
          if (transparentIndex == NO_TRANSPARENCY) {
            throw new ResourceException(
                "Transparency detected in source image while transparency is disabled.");
          } else if (transparentIndex == DEFAULT_TRANSPARENCY) {
            index = pixelFormat.getTransparentPixel();
          } else {
            // There could be an issue if the user sets transparency to:
            // 1. Another color in the palette
            // 2. A color not in the palette
            index = transparentIndex;
          }
        } else {
          C3 err = oldColor.sub(newColor);

          if (x + 1 < w) {
            d[y][x + 1] = d[y][x + 1].add(err.mul(7f / 16f));
          }

          if (y + 1 < h) {
            d[y + 1][x] = d[y + 1][x].add(err.mul(5f / 16f));
            if (x - 1 >= 0) {
              d[y + 1][x - 1] = d[y + 1][x - 1].add(err.mul(3f / 16f));
            }
            if (x + 1 < w) {
              d[y + 1][x + 1] = d[y + 1][x + 1].add(err.mul(1f / 16f));
            }
          }
        }

        pixels[y][x] = index;
      }
    }

    ImageResource image = new ImageResource(bpp, w, h, paddedWidth, pixels, null);

    return image;
  }

  /**
   * Nearest-color rendering with no error diffusion. An alpha plane is kept only when some pixel
   * is partly transparent, there is no palette, and the pixel format cannot blend.
   */
  private ImageResource closestMapping(IConnectIQBufferedImage img,
      int bpp,
      boolean supportsAlphaBlending,
      PaletteMap[] palette,
      Device.Orientation orientation,
      int transparentIndex,
      boolean hasGPU,
      Device.PixelFormat pixelFormat) throws Exception {
    int pnt[] = new int[2];
    int pnt2[] = new int[2];
    int dims[] = new int[]{img.getWidth(), img.getHeight()};
    // A GPU with a pixel format that supports alpha blending also enables alpha blending.
    supportsAlphaBlending = supportsAlphaBlending || (hasGPU && pixelFormat.supportsAlphaBlending());
    OrientationConversion conv = new OrientationConversion(orientation, dims[0], dims[1]);
    conv.dimensions(dims, pnt);
    int w = pnt[0];
    int h = pnt[1];
    int paddedWidth = getPaddedImageWidth(w, bpp, hasGPU);

    C3[][] d = new C3[h][w];
    int pixels[][] = new int[h][paddedWidth];
    int alpha[][] = new int[h][paddedWidth];

    boolean alpha_bitmap = false;
    boolean has_partial_alpha = false;

    // Determine if there are partially transparent pixels. If so,
    // then we need to output alpha data.
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        pnt[0] = x;
        pnt[1] = y;
        conv.convert(pnt, pnt2);
        d[y][x] = new C3(img.getRGB(pnt2[0], pnt2[1]));

        // The check stops after the first partial pixel, but the loop keeps running to fill d.
        if (!has_partial_alpha && !d[y][x].isTransparent(supportsAlphaBlending) && !d[y][x].isOpaque(supportsAlphaBlending)) {
          alpha_bitmap = (null == palette) && !pixelFormat.supportsAlphaBlending();
          has_partial_alpha = true;
        }
      }
    }

    for (int y = 0; y < h; y++) {

      // if transparency is enabled, then we fill the row with
      // the transparent color first, then fill in the colors
      // of the image.
      if (transparentIndex != NO_TRANSPARENCY) {
        for (int x = 0; x < paddedWidth; x++) {
          pixels[y][x] = transparentIndex;
          C3 transparentColor = new C3(transparentIndex);
          alpha[y][x] = transparentColor.getFixedAlpha();
        }
      }

      for (int x = 0; x < w; x++) {
        C3 oldColor = d[y][x];
        int pixel = 0;

        // Pixels that are not opaque require transparency to be enabled.
        if (!oldColor.isOpaque(supportsAlphaBlending) && transparentIndex == NO_TRANSPARENCY) {
          throw new ResourceException(
              "Transparency detected in image while transparency is disabled.");
        }

        if (oldColor.isTransparent(supportsAlphaBlending)) {
          // With an alpha plane, the transparent pixel keeps its color, and its transparency goes
          // into the plane.
          if (alpha_bitmap) {
            pixel = oldColor.toIndex(bpp, alpha_bitmap, pixelFormat, hasGPU);
          } else if (transparentIndex == DEFAULT_TRANSPARENCY) {
            // use the transparent pixel of the pixel format
            pixel = pixelFormat.getTransparentPixel();
          } else {
            // There could be an issue if the user sets transparency to:
            // 1. Another color in the palette
            // 2. A color not in the palette
            pixel = transparentIndex;
          }
        } else {
          if (palette == null) {
            pixel = oldColor.toIndex(bpp, alpha_bitmap, pixelFormat, hasGPU);
          } else {
            // returns the index in the full indexing scheme of the closest index in the palette.
            pixel = findClosestPaletteColor(oldColor, palette, supportsAlphaBlending);
          }
        }

        // Alpha is recorded for every pixel, but the plane is kept only when alpha_bitmap is set.
        alpha[y][x] = oldColor.getFixedAlpha();
        pixels[y][x] = pixel;
      }
    }

    ImageResource image = new ImageResource(bpp, w, h, paddedWidth, pixels, alpha_bitmap ? alpha : null);

    return image;
  }

  // returns the pixel width of an image padded to a 32 bit boundary, or to a
  // bpp-dependent boundary when a GPU is used.
  private static int getPaddedImageWidth(int w, int bpp, boolean useGPU) {
    int alignedBytes = 0;
    // With a GPU, only 1, 2, 4, 8, 16 and 32 bpp are accepted; any other depth throws.
    if(useGPU){
      switch (bpp) {
        case 1  :
          alignedBytes = 8;
          break;
        case 2  :
          alignedBytes = 8;
          break;
        case 4  :
          alignedBytes = 8;
          break;
        case 8  :
          alignedBytes = 16;
          break;
        case 16 :
          alignedBytes = 32;
          break;
        case 32 :
          alignedBytes = 64;
          break;
        default :
          throw new RuntimeException("Unsupported bpp");
      }
    }else{
      alignedBytes = 4;
    }
    // Without a GPU, rows align to 32 bits: 10 pixels at 1 bpp pad to 32, and 3 pixels at 16 bpp
    // pad to 4. With a GPU at 8 bpp, rows align to 128 bits, so 10 pixels pad to 16. The pad is
    // whole pixels by integer division.
    int wordBitSz = alignedBytes * NUM_BITS_IN_BYTE;
    int modWidth = (w * bpp) % wordBitSz;
    int paddedWidth = w;
    if (modWidth != 0) {
      float pad = ((wordBitSz - modWidth) / bpp);
      paddedWidth += (int) Math.floor(pad);
    }

    return paddedWidth;
  }

  // Returns the index within the palette corresponding to the color closest
  // to the given color.
  private static int findClosestPaletteColor(C3 c, C3[] palette) {
    // Ties keep the earlier entry, and the palette must hold at least one color.
    int closestIndex = 0;
    int closestDiff = c.diff(palette[0]);
    for (int i = 1; i < palette.length; i++) {
      int diff = c.diff(palette[i]);
      if (diff < closestDiff) {
        closestDiff = diff;
        closestIndex = i;
      }
    }
    return closestIndex;
  }

  // Returns the transform index of the palette entry whose color is closest
  // to the given color.
  private static int findClosestPaletteColor(C3 c,
      PaletteMap[] palette,
      boolean supportsAlphaBlending)
      throws Exception {
    // Returns the transform index, which getUsablePalette makes equal to the array position. Entry
    // 0 is the starting candidate, and later transparent entries are skipped.
    int closestIndex = 0;
    int closestDiff = c.diff(palette[0].getColor());
    for (int i = 1; i < palette.length; i++) {
      C3 color = palette[i].getColor();
      if (!color.isTransparent(supportsAlphaBlending)) {
        int diff = c.diff(color);
        if (diff < closestDiff) {
          closestDiff = diff;
          closestIndex = i;
        }
      }
    }
    return palette[closestIndex].getXformIndex();
  }

  // returns a palettte which has had its RGB values adjusted by the
  // specified multiplier.
  private C3[] getPalette(C3[] colors, double multiplier) {
    // Empty colors give null, so callers treat an empty palette as absent. RGB is scaled and
    // truncated and alpha is kept, so 255 at 0.9 gives 229.
    if (colors == null || colors.length == 0) {
      return null;
    }

    C3[] palette = new C3[colors.length];
    C3 color;
    int red;
    int green;
    int blue;
    int alpha;

    for (int i = 0; i < colors.length; i++) {
      color = colors[i];
      red = (int) (color.r * multiplier);
      green = (int) (color.g * multiplier);
      blue = (int) (color.b * multiplier);
      alpha = color.a;

      palette[i] = new C3(red, green, blue, alpha);
    }
    return palette;
  }

  // converts a device palette to C3 form.
  private C3[] getC3PaletteFromDevicePalette(List<Device.Color> colors) {
    // An empty list gives an empty array, which getPalette turns into null.
    if (colors == null) {
      return null;
    }

    C3[] palette = new C3[colors.size()];
    for (int i = 0; i < colors.size(); i++) {
      Device.Color c = colors.get(i);
      palette[i] = new C3(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
    }

    return palette;
  }

  // given a device and user palette, if one exists, return a map from the source color
  // to full-index and sparse indexes that correspond to the index as ordered in the palette.
  private PaletteMap[] getUsablePalette(C3[] devicePalette,
      C3[] userPalette,
      int bpp,
      Device device) throws Exception {
    PaletteMap[] palette = null;
    boolean noUserPalette = (userPalette == null || userPalette.length == 0);
    boolean noDevicePalette = (devicePalette == null || devicePalette.length == 0);
    
    // Determine the palette format specified by the device.
    Device.PixelFormat palettePixelFormat = (device == null ? Device.PixelFormat.DEFAULT
        : device.getPixelFormat(true));
    boolean hasGpu = (device == null ? false : device.supportsGPU());

    // A device palette alone maps each entry to itself. With a user palette, each user color snaps
    // to its nearest device color, and index is that device position.
    if (!noDevicePalette) {
      if (noUserPalette) {
        palette = new PaletteMap[devicePalette.length];
        for (int i = 0; i < devicePalette.length; i++) {
          palette[i] = new PaletteMap(devicePalette[i], i, devicePalette[i], i);
        }
      } else {
        palette = new PaletteMap[userPalette.length];
        for (int i = 0; i < userPalette.length; i++) {
          int closestIndex = findClosestPaletteColor(userPalette[i], devicePalette);
          palette[i] = new PaletteMap(userPalette[i], i, devicePalette[closestIndex], closestIndex);
        }
      }
    } else if (!noUserPalette) {
      // Without a device palette, index is the packed pixel value in the device's palette pixel
      // format. With neither palette, null is returned.
      palette = new PaletteMap[userPalette.length];
      for (int i = 0; i < userPalette.length; i++) {
        int closestIndex = userPalette[i].toIndex(bpp, false, palettePixelFormat, hasGpu);
        C3 deviceColor = userPalette[i].convert(bpp);
        palette[i] = new PaletteMap(userPalette[i], i, deviceColor, closestIndex);
      }
    }

    return palette;
  }

  /**
   * Converts an image to a resource processsed byte array for bitmap images.
   * 
   * @param palette
   *      A palette map. Null if no palette.
   * @param image
   *      An {@code ImageResource} instance.
   * @param options
   *      Describes various processing options.
   * @param pixelFormat 
   *      The expected pixel format for the image data.
   * @return
   *      The processed image data.
   * @throws IOException
   *      If an I/O error occurs when converting the image data.
   */
  private byte[] convertBitImageToByteArray(PaletteMap[] palette,
      ImageResource image,
      EnumSet<ProcessingOptions> options,
      Device.PixelFormat pixelFormat) throws IOException {    

    byte[] imagePayloadBytes = writeImagePayload(palette, image, options);
    
    // The bitmap resource is packed with no compression format; resource
    // compression is specified with the compression option below.
    return packImageData(imagePayloadBytes, palette, image,
        options.contains(ProcessingOptions.COMPRESS),
        pixelFormat, ImageCompressor.Format.DEFAULT);
  }
  
  private byte[] packImageData(byte[] imagePayloadBytes,
      PaletteMap[] palette,
      ImageResource image, boolean compressed, Device.PixelFormat pixelFormat,
      ImageCompressor.Format packingFormat)
      throws IOException {

    // DataOutputStream writes the header fields big-endian, while multi-byte pixels in the payload
    // are written least significant byte first.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutput dataOut = new DataOutputStream(baos);
    // This is paddedWidth times bpp over 8, rounded up: 32 pixels at 1 bpp give 4, and 4 pixels at
    // 16 bpp give 8. A resource with paddedWidth 0 writes 0.
    int bytesPerLine = (int) Math.ceil(image.paddedWidth() / (NUM_BITS_IN_BYTE / (double) image.bpp()));
    int paletteCount = (palette != null ? palette.length : 0);
    // size counts the bytes after the size field. Six shorts and one byte make 13, plus the
    // payload, whose length is taken after compression.
    int size = imagePayloadBytes.length + 13;

    // bitmap resource tag
    dataOut.writeInt(0x0C11EE5E);
    dataOut.writeInt(size);
    dataOut.writeShort(image.width());
    dataOut.writeShort(image.height());

    int flags = 0;
    if (image.hasAlpha()) {
      flags |= (1 << 0);
      flags |= (1 << 1);
      flags |= (1 << 2);
      flags |= (1 << 4);
    }
    if (compressed) {
      flags |= (1 << 3);
    }
    if (pixelFormat == Device.PixelFormat.ARGB1555 || 
        pixelFormat == Device.PixelFormat.ARGB2222) {
      flags |= (1 << 5) | (1 << 13);
    }
    // A null packing format counts as DEFAULT.
    if (packingFormat != null && packingFormat != ImageCompressor.Format.DEFAULT) {
      // Mark the data as packed with an image compression format.
      flags |= (1 << 6);
    }

    dataOut.writeShort(0xFFFF);
    dataOut.writeShort(flags);
    dataOut.writeShort(bytesPerLine);
    dataOut.writeByte(image.bpp());
    dataOut.writeShort(paletteCount);

    dataOut.write(imagePayloadBytes);
    return baos.toByteArray();
  }

  /**
   * Converts the palette identifiers from the image into a map used for the de-compression step
   * of the bitmap image.
   * 
   * @param palette
   *      The palette.
   * @return The byte array representation of the map of palette identifiers.
   * @throws IOException
   *      If an I/O error occurs while writing the bits.
   */
  private byte[] paletteToTransform(PaletteMap[] palette) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutput dataOut = new DataOutputStream(baos);
    // Each entry is a 4-byte big-endian int, so the default transparent entry with index -1
    // becomes four 0xFF bytes.
    for (PaletteMap color : palette) {
      dataOut.writeInt(color.getIndex());
    }
    return baos.toByteArray();
  }

  /**
   * The smallest depth that holds colorCount colors: 2 gives 1, 5 gives 4, 17 gives 8. Zero, or
   * more than 65536, is rejected.
   */
  private int determineBpp(int colorCount) throws InvalidParameterException {
    if (colorCount < 1) {
      throw new InvalidParameterException("A usable palette could not be determined.");
    } else if (colorCount <= 2) {
      return 1;
    } else if (colorCount <= 4) {
      return 2;
    } else if (colorCount <= 16) {
      return 4;
    } else if (colorCount <= 256) {
      return 8;
    } else if (colorCount <= 65536) {
      return 16;
    } else {
      throw new InvalidParameterException("Invalid bits per pixel value.");
    }
  }

  /**
   * Gets the index of the transparent color based on the palette.
   *
   * @param disableTransparency
   *      A flag that indicates that transparency must be disabled.
   * @param palette
   *      The palette.
   * @param supportsAlphaBlending
   *      A flag that indicates if alpha blending is supported.
   *
   * @return
   *      {@link #NO_TRANSPARENCY} if transparency is disabled, the index of the first transparent
   *      palette color if there is one, otherwise -1.
   */
  private int getTransparentIndex(boolean disableTransparency,
      PaletteMap[] palette, boolean supportsAlphaBlending) {
    if (disableTransparency) {
      return NO_TRANSPARENCY;
    } else if (palette != null) {
      for (int i = 0; i < palette.length; i++) {
        if (palette[i].getDeviceColor().isTransparent(supportsAlphaBlending)) {
          return i;
        }
      }
    }
    return -1;
  }

  private List<C3> getMedianCutQuantizedPalette(IConnectIQBufferedImage img,
      int bitsPerPixel,
      boolean disableTransparency,
      boolean supportsAlphaBlending,
      int maxColors) throws Exception {
    MedianCutQuantizer quantizer = new MedianCutQuantizer(new Histogram(bitsPerPixel, disableTransparency,
        supportsAlphaBlending, img));
    return quantizer.quantize(maxColors);
  }

  /**
   * Gets a reduced palette based on a given palette and image. The assumption is that the 
   * palette is large (to start with) and that we want a reduced palette based on the images
   * to be rendered to the device.
   *
   * @param devicePalette 
   *      The original device palette.
   * @param disableTransparency 
   *      A flag that indicates if transparency should be disabled.
   * @param supportsAlphaBlending 
   *      A flag that indicates if the device supports alpha blending.
   * @param deviceBpp 
   *      The device bpp.
   * @param img 
   *      The image.
   * @param device
   *      The device information.
   * 
   * @return
   *      The reduced palette.
   * @throws Exception
   *      General Exception.
   */
  private List<C3> getReducedPalette(C3[] devicePalette,
      boolean disableTransparency,
      boolean supportsAlphaBlending,
      int deviceBpp,
      IConnectIQBufferedImage img,
    Device device) throws Exception {
    List<C3> userColors = null;
    if (devicePalette == null) {
      return null;
    }

    // The image is mapped without dithering in the default orientation, since only the set of used
    // colors matters. The map is the identity, so pixel values are device palette positions.
    PaletteMap[] devicePaletteMap = getUsablePalette(devicePalette, null, deviceBpp, device);
    int transparentIndex = getTransparentIndex(disableTransparency, devicePaletteMap, supportsAlphaBlending);
    ImageResource closestImage = closestMapping(img, deviceBpp, supportsAlphaBlending, devicePaletteMap,
        Device.Orientation.GFX_ORNTN_0, transparentIndex, false, Device.PixelFormat.DEFAULT);
    int imageWidth = closestImage.width();
    int imageHeight = closestImage.height();
    Set<Integer> usedIndices = new HashSet<Integer>();
    for (int y = 0; y < imageHeight; y++) {
      for (int x = 0; x < imageWidth; x++) {
        int index = closestImage.pixel(y, x);
        if (index != transparentIndex) {
          usedIndices.add(closestImage.pixel(y, x));
        }
      }
    }
    // The reduced set is kept only when it needs fewer bits: 10 used colors on an 8 bpp device
    // need 4. Otherwise null is returned and the full device palette is used.
    if (determineBpp(usedIndices.size()) < deviceBpp) {
      userColors = new ArrayList<>(usedIndices.size());
      for (Integer index : usedIndices) {
        userColors.add(devicePaletteMap[index].getDeviceColor());
      }
    }

    return userColors;
  }

  /**
   * Process an image for a specific image request. This includes scaling and recalculating with
   * new dimensions after the upscaling/downscaling.
   *
   * @param device 
   *      The device information.
   * @param img 
   *      The reference to the image to process.
   * @param dithering 
   *      The type of dithering to apply to the image indicating the desired quality level.
   * @param userColors 
   *      The mapping of colors to include in the palette.
   * @param options 
   *      A set of processing options that control image processing.
   * @param paletteMultiplier 
   *      A value to apply to the palette to adjust the color tones.
   * @param desiredFormat 
   *      The desired format for packing the image.
   * @param width 
   *      The desired, upscaled/downscaled, image width.
   * @param height 
   *      The desired, upscaled/downscaled, image height.
   * 
   * @return
   *      A struct containing details of the processed image to return to the device.
   * @throws Exception
   *      General Exception.
   */
  public ProcessedImage processImageForImageRequest(Device device,
      IConnectIQBufferedImage img,
      Dithering dithering,
      C3[] userColors, 
      EnumSet<ProcessingOptions> options,
      double paletteMultiplier,
      ImageCompressor.Format desiredFormat,
      int width,
      int height) throws Exception {
    
    // A format the device doesn't support falls back to DEFAULT instead of failing.
    ImageCompressor.Format packingFormat;
    if (device != null && desiredFormat != null
            && device.checkImageFormatSupport(desiredFormat)) {
        packingFormat = desiredFormat;
    } else {
        packingFormat = ImageCompressor.Format.DEFAULT;
    }
    // Scales to exactly width by height, so 100x50 to 50x50 uses 0.5 and 1.0.
    ImageScale scale = new ImageScale(width, height);
    BufferedImage scaledImage = scale.apply(img);
    ConnectIQBufferedImage ciqImage = new ConnectIQBufferedImage(scaledImage);
    byte[] imageData = this.processImage(device, ciqImage, dithering, userColors, options,
        paletteMultiplier, packingFormat);
    int imageWidth = ciqImage.getWidth();
    int imageHeight = ciqImage.getHeight();

    // Wrap the data packed with the requested format in a bitmap header.
    if (ImageCompressor.Format.DEFAULT != packingFormat) {
        int bpp = (device == null) ? 0 : device.getBitsPerPixel();
        // With paddedWidth 0 and no palette or alpha, bytesPerLine and the palette count are
        // written as 0.
        ImageResource dummy = new ImageResource(bpp, imageWidth, imageHeight, 0, null, null);
        imageData = packImageData(imageData, null, dummy, false, Device.PixelFormat.DEFAULT, packingFormat);
    }
    ProcessedImage processsedImage = new ProcessedImage(imageWidth, imageHeight, imageData);
    return processsedImage;
  }

  /**
   * Processes an image.
   * @param device 
   *       The device information.
   * @param img 
   *       The reference to the image to process.
   * @param dithering 
   *       The type of dithering to apply to the image indicating the desired quality level.
   * @param userColors 
   *       The mapping of colors to include in the palette.
   * @param options 
   *       A set of processing options that control image processing.
   * @param paletteMultiplier 
   *       A value to apply to the palette to adjust the color tones.
   * @param format
   *       The desired format used to pack the processed image data.
   * @return 
   *       The raw array with the contents of the image.
   * @throws Exception 
   *       General exception.
   */
  public byte[] processImage(Device device,
      IConnectIQBufferedImage img,
      Dithering dithering,
      C3[] userColors, EnumSet<ProcessingOptions> options,
      double paletteMultiplier,
      ImageCompressor.Format format)
      throws Exception {
    // No scale, output directory or file goes into the cache context.
    CachedImage ci = this.processImage(device, img, dithering, userColors, options,
        paletteMultiplier, format, null, null, null);
    return ci.getCachedBytes();
  }

  /**
   * Processes an image, retrieves it from the cache if available, or caches the generated
   * image.
   * @param device 
   *       The device information
   * @param img 
   *       The reference to the image to process
   * @param dithering 
   *       The type of dithering to apply to the image indicating the desired quality level
   * @param userColors 
   *       The mapping of colors to include in the palette.
   * @param options 
   *       A set of processing options that control image processing
   * @param paletteMultiplier 
   *       A value to apply to the palette to adjust the color tones
   * @param format
   *       The desired format used to pack the processed image data
   * @param scale 
   *       The image scale if it needs to be updated from the original.
   * @param outputDir 
   *       The directory used for this bitmap
   * @param file 
   *       The reference to the image file
   * @return 
   *       The {@link CachedImage} representation of the image
   * @throws Exception 
   *       General exception
   */
  public CachedImage processImage(Device device,
      IConnectIQBufferedImage img,
      Dithering dithering,
      C3[] userColors, EnumSet<ProcessingOptions> options,
      double paletteMultiplier,
      ImageCompressor.Format format,
      ImageScale scale,
      File outputDir,
      File file)
      throws Exception {

    // Formats other than DEFAULT skip palettes, dithering and orientation, and the compressor
    // receives the pixels as they are. device must be non-null on this path, because its support
    // check is called unconditionally.
    if (format != null && format != ImageCompressor.Format.DEFAULT) {
      if (!device.checkImageFormatSupport(format)) {
        throw new IllegalArgumentException(
            "Target device doesn't support image format: " + format.getFormatStr());
      }

      // Copy the pixels into a BufferedImage for the compressor.
      int w = img.getWidth();
      int h = img.getHeight();
      ColorModel model = img.getColorModel();
      BufferedImage image = new BufferedImage(w, h,
          model.hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          image.setRGB(x, y, img.getRGB(x, y));
        }
      }

      boolean supportsAlphaBlending = device.supportsAlphaBlending();
      // The cache key for this path holds only the file, format, scale and blending support.
      CachedResourceContext cachedContext = new CachedResourceContext(outputDir, file,
          format, scale, supportsAlphaBlending);
      CachedImage cachedImage = new CachedImage(cachedContext);
      if (!cachedImage.exists()) {
        byte[] bytes = ImageCompressor.compress(image, format,
            supportsAlphaBlending);
        try {
          cachedImage.cache(bytes);
        } catch (IOException ex) {
          throw new ResourceException("Unable to cache bitmap resource: " + ex.getMessage());
        }
      }

      return cachedImage;
    }

    boolean allowMedianCut = false;

    // Favor output_color_space over the BPP and image format if it exists.
    Device origDevice = device;
    // Substitution happens only when no colors were given. The device built here has its output
    // color space cleared, so a nested call on it cannot substitute again.
    if (origDevice != null && userColors == null) {
      Device.OutputColorSpace outputColorSpace = origDevice.getOutputColorSpace();
      if (outputColorSpace != null && (outputColorSpace.getBpp() != origDevice.getBitsPerPixel() ||
          outputColorSpace.getPixelFormat() != origDevice.getNonPalettePixelFormat())) {
        device = new Device.Builder(origDevice)
            .setBitsPerPixel(outputColorSpace.getBpp())
            .setPixelFormat(outputColorSpace.getPixelFormat())
            .setOutputColorSpace(null)
            .build();
        // Median cut is allowed from the original device's depth, even when the substitute device
        // is 8 bpp or less.
        allowMedianCut |= (origDevice.getBitsPerPixel() > 8);
      }
    }

    boolean doColorSpaceConversion = origDevice != device;

    int deviceBpp = DEFAULT_BPP;
    // With no device the defaults apply: 16 bpp, no palette, no rotation, and alpha blending
    // assumed.
    boolean supportsAlphaBlending = true;
    boolean hasGpu = (device != null && device.supportsGPU());
    C3[] devicePalette = DEFAULT_PALETTE;
    Device.Orientation deviceOrientation = DEFAULT_ORIENTATION;

    if (device != null) {
      deviceBpp = device.getBitsPerPixel();
      // Device supports alpha blending through a GPU, if not determine the nature
      // of the supported pixel format to gather that information.
      if (hasGpu) {
        supportsAlphaBlending = device.getPixelFormat(false).supportsAlphaBlending();
      } else {
        supportsAlphaBlending = device.supportsAlphaBlending();
      }
      devicePalette = getPalette(getC3PaletteFromDevicePalette(device.getPalette()),
          paletteMultiplier);
      deviceOrientation = device.getOrientation();

      allowMedianCut |= (deviceBpp > 8);
    }
    boolean userPaletteProvided = (userColors != null && userColors.length != 0);

    boolean disableTransparency
        = options.contains(ProcessingOptions.DISABLE_TRANSPARENCY);
    boolean autoPalettize
        = options.contains(ProcessingOptions.AUTO_PALETTIZE);

    if (!userPaletteProvided && autoPalettize) {
      List<C3> colorPalette = null;

      // Transparency is disabled for auto-palettizing only when every pixel is opaque. The scan
      // stops at the first pixel that is not.
      disableTransparency = true;
      for (int y = 0; y < img.getHeight(); y++) {
        for (int x = 0; x < img.getWidth(); x++) {
          C3 color = new C3(img.getRGB(x, y));
          if (!color.isOpaque(supportsAlphaBlending)) {
            disableTransparency = false;
            break;
          }
        }

        if (!disableTransparency) {
          break;
        }
      }

      if (devicePalette != null && devicePalette.length != 0) {
        colorPalette = getReducedPalette(devicePalette, disableTransparency,
            supportsAlphaBlending, deviceBpp, img, device);
      } else if (allowMedianCut) {
        // One of the 256 slots is kept free for the transparent entry appended below when the
        // image has non-opaque pixels.
        int maxColors = 256;
        if (!disableTransparency) {
          maxColors -= 1;
        }

        colorPalette = getMedianCutQuantizedPalette(img, deviceBpp, disableTransparency,
            supportsAlphaBlending, maxColors);
        if (!disableTransparency) {
          // Assumption -- the default transparent color is right-most entry
          colorPalette.add(new C3(255, 255, 255, 0));
        }

        // Drop the palette unless the palette plus the image indices stored like an n-bit
        // image take less memory than the image stored with full pixels.
        int pixelCount = img.getWidth() * img.getHeight();
        // Take a 100x100 image at 16 bpp with 256 colors: 512 bytes of palette plus 10000 bytes of
        // 8-bit indices beat 20000 bytes of pixels, so the palette is kept. A 2x2 image needs 8
        // bytes of pixels against 516, so the palette is dropped.
        int paletteBpp = determineBpp(colorPalette.size());
        int paletteSizeInBytes = (colorPalette.size() * deviceBpp + 7) / 8;
        int imageSizeInIndices = (pixelCount * paletteBpp + 7) / 8;
        int imageSizeInPixels = (pixelCount * deviceBpp + 7) / 8;
        if (imageSizeInPixels <= paletteSizeInBytes + imageSizeInIndices) {
          colorPalette = null;
        }
      }

      if (colorPalette != null) {
        userColors = colorPalette.toArray(new C3[colorPalette.size()]);
      }
    }

    // At this point, we know what colors we want. Now render the image using
    // the original device.
    if (origDevice != device && userColors != null && !userPaletteProvided) {
      return this.processImage(origDevice, img, dithering, userColors, options,
          paletteMultiplier, format, scale, outputDir, file);
    }

    // Empty user colors become null here, which makes writeTransform false.
    C3[] userPalette = this.getPalette(userColors, 1.0);
    boolean writeTransform = (userPalette != null && userPalette.length != 0);
    PaletteMap[] palette = getUsablePalette(devicePalette, userPalette, deviceBpp, device);
    Device.PixelFormat pixelFormat = (device == null ? Device.PixelFormat.DEFAULT
        : device.getPixelFormat(writeTransform));

    //Create, or retrieve, the cached image.
    boolean compression = options.contains(ProcessingOptions.COMPRESS);
    CachedResourceContext cachedContext = new CachedResourceContext(outputDir, file,
        paletteMultiplier, dithering, userColors, 
        format, scale, deviceBpp, deviceOrientation, pixelFormat, devicePalette, compression,
        autoPalettize, disableTransparency, hasGpu, supportsAlphaBlending);
    CachedImage cachedImage = new CachedImage(cachedContext);
    // The lookup comes only after the palette, transparency and device are settled, because all of
    // them are part of the cache key. A hit skips rendering entirely.
    if (cachedImage.exists()) {
      // Cached image already exists
      return cachedImage;
    }

    int transparentIndex = getTransparentIndex(disableTransparency, palette, supportsAlphaBlending);
    int colorCount = 0;
    int bpp = 0;

    if (palette != null) {
      if (devicePalette == null && (userPalette == null || userPalette.length == 0)) {
        colorCount = palette.length;
      } else {
        // One extra slot is reserved for the default transparent entry when no palette color is
        // transparent. For example, 15 opaque user colors give 16 slots and 4 bpp, while 16 give
        // 17 slots and 8 bpp.
        colorCount = palette.length + (transparentIndex != -1 ? 0 : 1);
      }
      bpp = determineBpp(colorCount);
    } else {
      bpp = deviceBpp;
      colorCount = 1 << bpp;
    }

    if (bpp > 8) {
      // Dithering is only applied up to 8 bpp.
      dithering = Dithering.NONE;
    }

    PaletteMap[] transform = null;
    if (writeTransform) {
      transform = new PaletteMap[colorCount];
      // With transparency disabled, colorCount equals palette.length, so this copy fills every
      // transform slot.
      for (int i = 0; i < palette.length; i++) {
        transform[i] = palette[i];
      }
      if (!disableTransparency) {
        // The last transform entry holds the default transparent color.
        transform[transform.length - 1] = new PaletteMap(new C3(255, 255, 255, 0),
            transform.length - 1,
            new C3(255, 0, 255, 0),
            -1);
        // Recomputed on the transform because pixels must hold a transform position. The default
        // entry's device color has alpha 0, so a position is always found here.
        transparentIndex = getTransparentIndex(disableTransparency, transform, supportsAlphaBlending);
        transparentIndex = (transparentIndex == -1 ? transform.length - 1 : transparentIndex);
      }
    }

    ImageResource palettized = null;

    // returns an image resource
    switch (dithering) {
      case FLOYD_STEINBERG: {
        palettized = floydSteinbergDithering(img, bpp, palette, deviceOrientation, transparentIndex,
            hasGpu,
            pixelFormat);
        break;
      }
      case NONE: {
        palettized = closestMapping(img, bpp, supportsAlphaBlending, palette, deviceOrientation,
            transparentIndex, hasGpu,
            pixelFormat);
        break;
      }
      default:
        break;
    }
    
    // Converts only when a substitute device was used and no transform was written, because
    // transform indices must stay as they are. The pixel format in the header then follows the
    // original device.
    if (origDevice != device && !writeTransform) {
      Device.PixelFormat origPixelFormat = origDevice.getNonPalettePixelFormat();

      palettized = convertColorSpace(palettized,
                                     bpp,
                                     pixelFormat,
                                     origDevice.getBitsPerPixel(),
                                     origPixelFormat);
      
      pixelFormat = origPixelFormat;
    }
    
    byte[] data = convertBitImageToByteArray(transform, palettized, options, pixelFormat);
    try {
      cachedImage.cache(data);
    } catch (IOException ex) {
      throw new ResourceException("Unable to cache bitmap resource: " + ex.getMessage());
    }

    return cachedImage;
  }
  
  /**
   * Only 8 bpp ARGB2222 to 16 bpp RGB565 is handled; other pairs throw ResourceException.
   */
  private ImageResource convertColorSpace(ImageResource aImageResource,
                                          int aSrcBpp,
                                          Device.PixelFormat aSrcPixelFormat,
                                          int aDstBpp,
                                          Device.PixelFormat aDstPixelFormat)
                                          throws ResourceException {
    if (aSrcBpp == 8 && aSrcPixelFormat == Device.PixelFormat.ARGB2222) {
      return convertColorSpace_ARGB2222(aImageResource, aDstBpp, aDstPixelFormat);
    }                                     
    
    throw new ResourceException("Unexpected source pixel format.");
  }
  
  private ImageResource convertColorSpace_ARGB2222(ImageResource aImageResource,
                                                   int aDstBpp,
                                                   Device.PixelFormat aDstPixelFormat)
                                                   throws ResourceException {
    if (aDstBpp == 16 && aDstPixelFormat == Device.PixelFormat.DEFAULT) {
      return convertColorSpace_ARGB2222_to_RGB565(aImageResource);
    }
    
    throw new ResourceException("Unexpected destination pixel format.");
  }
  
  private ImageResource convertColorSpace_ARGB2222_to_RGB565(ImageResource aImageResource) {
    int height = aImageResource.height();
    int width = aImageResource.width();
    int paddedWidth = aImageResource.paddedWidth();
    
    int[][] dstPixels = new int[height][paddedWidth];
    int[][] dstAlphaPixels = new int[height][paddedWidth];
    boolean dstHasAlpha = true;
    
    for (int y = 0; y < height; y += 1) {
      for (int x = 0; x < width; x += 1) {
        C3 pixel = C3.fromARGB2222(aImageResource.pixel(y, x));
        
        // Values from toARGB2222 are already premultiplied, so toRGB565 runs without alpha.
        // Padding columns stay 0.
        dstPixels[y][x] = pixel.toRGB565(false);
        
        int alpha = pixel.getFixedAlpha();
        
        dstAlphaPixels[y][x] = alpha;
        
        if (alpha != FIXED_ALPHA_OPAQUE) {
          // Enable alpha as soon as anything isn't full opaque.
          dstHasAlpha = true;
        }
      }
    }
    
    return new ImageResource(16,
                             width,
                             height,
                             paddedWidth,
                             dstPixels,
                             dstHasAlpha ? dstAlphaPixels : null);
  }

  /**
   * The payload order is the transform ints, then pixel rows of paddedWidth columns, then one
   * alpha byte per unpadded pixel. With COMPRESS, all of it is compressed together.
   */
  private byte[] writeImagePayload(PaletteMap[] palette, ImageResource image,
      EnumSet<ProcessingOptions> options) throws IOException {
    int paletteCount = (palette != null ? palette.length : 0);
    ByteArrayOutputStream imagePayloadBaos = new ByteArrayOutputStream();
    DataOutput imagePayloadOut = new DataOutputStream(imagePayloadBaos);

    if (paletteCount != 0) {
      imagePayloadOut.write(paletteToTransform(palette));
    }

    // to determine how many bits to write at a time and how to shift bits
    int mask = 0;
    // Low bpp bits set, for example 0x3 at 2 bpp, so each index stays within its own bits of the
    // byte.
    for (int i = 0; i < image.bpp(); i++) {
      mask |= 1 << i;
    }

    // For bpp below 8 this is pixels per byte, rounded down, so 3 bpp packs two pixels and leaves
    // two bits unused.
    int stride = Math.max(NUM_BITS_IN_BYTE / image.bpp(), 1);

    // shift bits and write out palette entry. If a palette entry is wider
    // than a byte in the output stream, then write it out starting at the least
    // significant byte to the most.
    for (int y = 0; y < image.height(); y++) {
      // step by 8 / bpp for < 8bpp otherwise step by 1.
      for (int x = 0; x < image.paddedWidth(); x += stride) {
        if (image.bpp() <= NUM_BITS_IN_BYTE) {
          int value = 0;
          // shift multiple palette indices into a single byte so it can be
          // written out from the buffer at once
          for (int j = 0; j < stride; j++) {
            if (x + j < image.width()) {
              // The first pixel of a group goes into the lowest bits: at 2 bpp, indices 1, 2, 3, 0
              // give 1 | 2<<2 | 3<<4 = 0x39. Padding columns past width add nothing and are
              // written as 0 bits.
              value |= (image.pixel(y, x + j) << j * image.bpp()) & (mask << j * image.bpp());
            }
          }
          imagePayloadOut.writeByte(value);
        } else if (image.bpp() % NUM_BITS_IN_BYTE != 0) {
          throw new IOException("Specified bpp/palette configuration not supported!");
        } else {
          // 0xF81F at 16 bpp is written as 0x1F then 0xF8. Here padding columns are written as
          // stored, including any transparent-index prefill.
          for (int j = 0; j < image.bpp(); j += NUM_BITS_IN_BYTE) {
            imagePayloadOut.writeByte((image.pixel(y, x) >> j) & 0xff);
          }
        }
      }
    }

    // Append one alpha byte per pixel.
    if (image.hasAlpha()) {
      for (int y = 0; y < image.height(); y++) {
        for (int x = 0; x < image.width(); x++) {
          imagePayloadOut.writeByte(image.alpha(y, x));
        }
      }
    }

    byte[] imagePayloadBytes = imagePayloadBaos.toByteArray();

    if (options.contains(ProcessingOptions.COMPRESS)) {
      Compressor compressor = new Compressor();

      ArrayList<Byte> inputBytes = new ArrayList<>(imagePayloadBytes.length);
      for (byte b : imagePayloadBytes) {
        inputBytes.add(b);
      }
      ArrayList<Byte> outputBytes = new ArrayList<>();
      compressor.Compress(inputBytes, outputBytes, BITMAP_COMPRESSION_CODE_WIDTH);
      byte[] compressedBytes = new byte[outputBytes.size()];
      int byteIndex = 0;
      for (Byte b : outputBytes) {
        compressedBytes[byteIndex] = b;
        byteIndex++;
      }
      imagePayloadBytes = compressedBytes;
    }
    
    return imagePayloadBytes;
  }
}
