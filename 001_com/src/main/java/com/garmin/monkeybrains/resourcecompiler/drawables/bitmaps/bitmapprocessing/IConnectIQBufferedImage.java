/*
 * The image source the bitmap code reads pixel by pixel, with width and height bounding the getRGB
 * coordinates.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing;

import java.awt.image.ColorModel;

public interface IConnectIQBufferedImage
{
    public int getWidth();
    public int getHeight();
    public int getRGB(int x, int y);
    public void scale(int width, int height)
        throws IllegalArgumentException;
    public ColorModel getColorModel();
}
