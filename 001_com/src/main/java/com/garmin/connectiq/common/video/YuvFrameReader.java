/*
 * Decodes a YUV4MPEG2 stream into RGB images, one frame per next() call. The stream header is
 * parsed on the first call to get the width and height and to reject chroma that is not 4:2:0.
 * Each later call reads a FRAME line and then the three planes. If the header fails, the next call
 * tries to read another line as the header, and the error messages are kept in an internal list.
 */
package com.garmin.connectiq.common.video;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class YuvFrameReader implements FrameReader
{
  private BufferedInputStream mInput;
  private boolean mReadHeader;
  private ArrayList<String> mErrors;
  private int mWidth;
  private int mHeight;

  YuvFrameReader(InputStream inputStream)
  {
    mInput = new BufferedInputStream(inputStream);
    mReadHeader = false;
    mErrors = new ArrayList<String>();
  }

  @Override
  public BufferedImage next() throws IOException
  {
    boolean result = true;

    if(!mReadHeader)
    {
      result = readHeader();
      mReadHeader = result;
    }

    if(result)
    {
      return readFrame();
    }
    else
    {
      return null;
    }
  }

  private String readLine() throws IOException
  {
    byte ch;
    StringBuffer buffer = new StringBuffer();
    // Collects bytes up to and including a newline (byte 10), or until available() reports no more
    // bytes, so the returned line keeps its trailing newline.
    do
    {
      ch = (byte) mInput.read();
      buffer.append((char) ch);
    } while (ch != 10 && mInput.available() > 0);

    return buffer.toString();
  }

  private boolean readHeader()
  {
    try
    {
      // <MAGIC> <PARAMS> <\n>
      String header = readLine();

      return parseHeader(header);

    } catch (Exception e)
    {
      log(e.getMessage());
      return false;
    }
  }

  private boolean parseHeader(String header) throws NumberFormatException
  {
    // PARAMS = <PARAM>[ <PARAM>]*
    String[] items = header.split(" ");
    for (String item : items)
    {
      if (!item.equals("YUV4MPEG2"))
      {
        // Each parameter is a one-letter key followed by its value, so W320 sets the width to 320;
        // keys other than W, H and C are ignored.
        char key = item.charAt(0);
        String data = item.substring(1);

        switch (key)
        {
        case 'W':
          mWidth = Integer.parseInt(data);
          break;
        case 'H':
          mHeight = Integer.parseInt(data);
          break;
        case 'C':
          if (!data.startsWith("420"))
          {
            log("Unsupported chroma subsampling");
            return false;
          }
        }
      }
    }

    return true;
  }

  private BufferedImage readFrame() throws IOException
  {
    //Reading Frame header:
    // <MAGIC> <PARAMS> <\n>
    // MAGIC = 'FRAME'
    // PARAMS = <PARAM>[ <PARAM>]*
    // We ignore any parameters so this will just be the magic word
    String header = readLine();

    // Do a (poor) check for header. If we don't find it that means that we've reached the end of our frames.
    if (!header.startsWith("FRAME")) {
      return null;
    }
    
    // For 4:2:0 planes at 320x240, Y holds 76800 bytes, and Cb and Cr hold 19200 each, a quarter
    // of the pixel count.
    byte[] y = new byte[mWidth * mHeight];
    byte[] cb = new byte[mWidth * mHeight / 4];
    byte[] cr = new byte[mWidth * mHeight / 4];

    mInput.readNBytes(y, 0, y.length);
    mInput.readNBytes(cb, 0, cb.length);
    mInput.readNBytes(cr, 0, cr.length);

    return processFrame(y, cb, cr);
  }

  private BufferedImage processFrame(byte[] yChannel, byte[] cbChannel, byte[] crChannel){
    BufferedImage result = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_RGB);
    Color color = new Color();

    for(int y = 0; y < mHeight; y += 1)
    {
      for(int x = 0; x < mWidth; x += 1)
      {
        int yIndex  = y * mWidth + x;
        // Each chroma sample covers a 2x2 block of pixels, so in a 320-wide frame pixel (5, 3)
        // uses chroma index 1*160+2 = 162.
        int cbIndex = (y / 2) * (mWidth / 2) + x / 2;
        int crIndex = (y / 2) * (mWidth / 2) + x / 2;

        // Bytes are read as unsigned values from 0 to 255, and chroma is shifted down by 128 so
        // that it is centred on zero.
        color.setColorYCrCb(yChannel[yIndex] & 0xff, (crChannel[crIndex] & 0xff) - 128d, (cbChannel[cbIndex] & 0xff) - 128d);
        int rgb = color.getRgbSingle();

        result.setRGB(x, y, rgb);
      }
    }

    return result;
  }

  private void log(String error)
  {
    mErrors.add(error);
  }
}
