/*
 * A two-dimensional int grid stored as columns, so cells are addressed (x, y). Single cells are
 * read or written with get and set, and rectangular regions move in or out as flat row-major
 * arrays. Cells past the right or bottom edge read as 0, and writes to them are dropped.
 */
package com.garmin.connectiq.common.video;

public class Channel {
    private int[][] mData;

    private int mWidth, mHeight;

    Channel(int w, int h) {
        mData = new int[w][h];
        mWidth = w;
        mHeight = h;
    }

    @Override
    public Channel clone() {
        Channel clone = new Channel(mWidth, mHeight);

        for (int i = 0; i < mWidth; i++) {
            // Each column array is copied, so the clone and the original share no storage.
            System.arraycopy(mData[i], 0, clone.mData[i], 0, mHeight);
        }
        return clone;
    }

    int get(int x, int y) {
        return mData[x][y];
    }

    void set(int x, int y, int data) {
        mData[x][y] = data;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int[] getData(int x, int y, int width, int height) {
        int[] data = new int[width * height];

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                // Region cell (j, i) lands at i*width+j; e.g. a 4-wide region at x=6 on an 8-wide
                // channel gets zeros in columns 2 and 3.
                if (x + j < mWidth && y + i < mHeight) data[i * width + j] = mData[x + j][y + i];
                else
                    data[i * width + j] = 0;
            }
        }
        return data;
    }

    public void setData(int x, int y, int width, int height, int[] data) {
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                // data must hold at least width*height entries, laid out row by row.
                if (x + j < mWidth && y + i < mHeight) mData[x + j][y + i] = data[i * width + j];
            }
        }
    }
}
