/*
 * Detects 4x4 tiles that are one index and encodes them as that single byte. isViableTile counts
 * pixels that differ from the first pixel, allowing 0 at HIGH, 1 at MEDIUM and 2 at LOW. packTile
 * then overwrites all 16 pixels in the channel with the first pixel's value, so any tolerated
 * outliers are lost, and returns one byte.
 */
package com.garmin.connectiq.common.video.compressor;

import com.garmin.connectiq.common.video.Channel;

import java.util.Map;

class SolidColorAnalyzer implements TileAnalyzer {
    public SolidColorAnalyzer() {

    }

    private boolean processTile(
            int[] data,
            Quality aggressiveness) {
        // The reference is pixel 0, not the most common value: a tile whose first pixel is the
        // only odd one gives a count of 15 and fails at every quality.
        int first = data[0];
        int count = 0;

        for (int i = 1; i < data.length; ++i) {
            if (data[i] != first)
                ++count;
        }
        switch (aggressiveness) {
            case MEDIUM_IMAGE_QUALITY:
                return count <= 1;
            case LOW_IMAGE_QUALITY:
                return count <= 2;
            case HIGH_IMAGE_QUALITY:
            default:
                return count == 0;
        }
    }

    @Override
    public boolean isViableTile(Channel channel, int x, int y, Quality aggressiveness) {
        int[] data = channel.getData(x, y, 4, 4);
        return processTile(data, aggressiveness);
    }

    @Override
    public byte[] packTile(
            Channel channel,
            int x,
            int y,
            Quality aggressiveness,
            Map<Integer, Integer> colorMap) {
        int[] data = channel.getData(x, y, 4, 4);
        for (int i = 1; i < data.length; ++i) {
            data[i] = data[0];
        }

        channel.setData(x, y, 4, 4, data);

        // Only the low 8 bits of the index are kept.
        byte[] output = new byte[]{ (byte)(data[0] & 0xff)};

        return output;
    }

    @Override
    public int getLastDataSize() {
        return 1;
    }
}
