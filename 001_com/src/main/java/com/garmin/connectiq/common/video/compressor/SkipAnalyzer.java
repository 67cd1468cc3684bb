/*
 * Decides whether a 4x4 tile can be skipped because it matches the same tile of the channel given
 * at construction. It allows no differing pixels at HIGH, one at MEDIUM and two at LOW. A skipped
 * tile carries no payload, so packTile returns an empty array without touching the channel, and
 * getLastDataSize is always 0.
 */
package com.garmin.connectiq.common.video.compressor;

import com.garmin.connectiq.common.video.Channel;

import java.util.Map;

class SkipAnalyzer implements TileAnalyzer {
    private Channel mPreviousChannel;

    SkipAnalyzer(Channel prev) {
        mPreviousChannel = prev;
    }

    private boolean processTile(int[] newData, int[] prevData, Quality aggressiveness) {
        int count = 0;

        // Pixels are compared by exact index at the same position; prevData must be at least as
        // long as newData.
        for (int i = 0; i < newData.length; ++i) {
            if(newData[i] != prevData[i])
                count++;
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
        int[] newData = channel.getData(x, y, 4, 4);
        int[] prevData = mPreviousChannel.getData(x, y, 4, 4);
        return processTile(newData, prevData, aggressiveness);
    }

    @Override
    public byte[] packTile(Channel channel, int x, int y, Quality aggressiveness, Map<Integer, Integer> colorMap) {
        return new byte[] {};
    }

    @Override
    public int getLastDataSize() {
        return 0;
    }
}
