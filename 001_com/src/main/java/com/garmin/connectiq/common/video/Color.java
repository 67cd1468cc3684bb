/*
 * Holds one colour both as 8-bit RGB and as BT.601 luma/chroma, and each setter fills both forms.
 * The colour can be read back packed as 24-bit RGB or as 16-bit RGB565. getBinaryColor turns it
 * into one bit by thresholding the luma.
 */
package com.garmin.connectiq.common.video;

public class Color {

    private int[] mRgb;
    private double[] mYCrCb;

    public static final int R = 0, G = 1, B = 2;

    public Color() {
        setColorRgb(0, 0, 0);
    }

    public Color(int rgb) {
        // The top byte is ignored, so 0x80FF8000 gives r=255, g=128, b=0.
        setColorRgb((rgb & 0x00ff0000) >> 16, (rgb & 0x0000ff00) >> 8, rgb & 0x000000ff);
    }

    void setColorRgb(int r, int g, int b) {
        mRgb = new int[3];
        mRgb[R] = r;
        mRgb[G] = g;
        mRgb[B] = b;
        
        mYCrCb = new double[3];
        // Luma weights sum to 1, so a grey such as (200,200,200) gives Ey=200 with Cr and Cb near
        // 0.
        double Ey = 0.299 * r + 0.587 * g + 0.114 * b;
        mYCrCb[0] = Ey;
        mYCrCb[1] = 0.713 * (r - Ey);
        mYCrCb[2] = 0.564 * (b - Ey);
    }

    // ITU-R BT.601 conversion
    void setColorYCrCb(double y, double cr, double cb) {
        mRgb = new int[3];
        // Each channel is truncated toward zero, then clamped to 0..255, so out-of-range inputs
        // saturate, while mYCrCb keeps the unclamped inputs.
        mRgb[R] = (int) (y + 1.403 * cr);
        if (mRgb[R] < 0)
            mRgb[R] = 0;
        else if (mRgb[R] > 255)
            mRgb[R] = 255;

        mRgb[G] = (int) (y - 0.344 * cb - 0.714 * cr);
        if (mRgb[G] < 0)
            mRgb[G] = 0;
        else if (mRgb[G] > 255)
            mRgb[G] = 255;

        mRgb[B] = (int) (y + 1.770 * cb);
        if (mRgb[B] < 0)
            mRgb[B] = 0;
        else if (mRgb[B] > 255)
            mRgb[B] = 255;

        mYCrCb = new double[3];
        mYCrCb[0] = y;
        mYCrCb[1] = cr;
        mYCrCb[2] = cb;
    }

    public int[] getRgb() {
        // The internal array is returned, so writing to it changes this colour's RGB but not its
        // luma.
        return mRgb;
    }

    public int getRgbSingle() {
        return ((mRgb[R] << 16) & 0x00FF0000) | ((mRgb[G] << 8) & 0x0000FF00) | (mRgb[B] & 0x000000FF);
    }

    public int getRgbSingle16() {
        // Keeps the top 5/6/5 bits of R/G/B; e.g. (255,128,0) packs to 0xF800|0x0400|0 = 0xFC00.
        return ((mRgb[R] & 0x000000F8) << 8) | ((mRgb[G] & 0x000000FC) << 3) | ((mRgb[B] & 0x000000F8) >> 3) & 0x0000FFFF;
    }

    public double getLuminance() {
        return mYCrCb[0];
    }

    public int getBinaryColor() {
        // Luma of 127 or more gives 1, below gives 0; e.g. grey 128 → 1, grey 100 → 0.
        return getLuminance() < 127 ? 0 : 1;
    }
}
