/*
 * Maps pixel coordinates and image dimensions between an upright image and one turned by 90, 180
 * or 270 degrees, using the width and height given at construction. getRadians gives the matching
 * angle, and any other orientation is handled as no turn.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing;

import com.garmin.connectiq.common.devices.Device;

public class OrientationConversion
{
    private static final int X = 0;
    private static final int Y = 1;

    private final Device.Orientation mOrientation;
    private final int mWidth;
    private final int mHeight;

    public static double getRadians(Device.Orientation orientation)
    {
        double radians;

        switch (orientation)
        {
            case GFX_ORNTN_90:
                radians = Math.toRadians(90.0);
                break;

            case GFX_ORNTN_180:
                radians = Math.toRadians(180.0);
                break;

            case GFX_ORNTN_270:
                radians = Math.toRadians(270.0);
                break;

            default:
                radians = Math.toRadians(0.0);
                break;
        }

        return radians;
    }

    public OrientationConversion(Device.Orientation aOrientation, int width, int height)
    {
        this.mOrientation = aOrientation;
        this.mWidth = width;
        this.mHeight = height;
    }

    /**
     * Writes the mapped point into out[0] and out[1]. In the 90 and 270 cases coord is read after
     * out[X] is written, so the two arrays are expected to be separate.
     */
    public void convert(int[] coord, int[] out)
    {
        switch (this.mOrientation)
        {
            case GFX_ORNTN_90:
                out[X] = coord[Y];
                // With width 10, the point (3, 5) maps to (5, 6): x takes the old y, and y counts
                // back from the last column.
                out[Y] = mWidth - 1 - coord[X];
                break;

            case GFX_ORNTN_180:
                // With width 10 and height 8, (3, 5) maps to (6, 2).
                out[X] = mWidth - 1 - coord[X];
                out[Y] = mHeight - 1 - coord[Y];
                break;

            case GFX_ORNTN_270:
                // With height 8, (3, 5) maps to (2, 3).
                out[X] = mHeight - 1 - coord[Y];
                out[Y] = coord[X];
                break;

            default:
                out[X] = coord[X];
                out[Y] = coord[Y];
                break;
        }
    }

    /**
     * Quarter turns swap the two sizes, so {10, 8} becomes {8, 10} for 90 and 270 and stays {10,
     * 8} otherwise.
     */
    public void dimensions(int[] dims, int[] out)
    {
        switch (this.mOrientation)
        {
            case GFX_ORNTN_90:
            case GFX_ORNTN_270:
                out[X] = dims[1];
                out[Y] = dims[0];
                break;
            
            default:
                out[X] = dims[0];
                out[Y] = dims[1];
                break;
        }
    }
}
