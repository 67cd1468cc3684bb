package com.garmin.connectiq.common.video.compressor;

import com.garmin.connectiq.common.video.Channel;

import java.util.Map;

/**
 * Stores a tile's values as they are: the low 8 bits of each of its 16 channel values.
 */
class RawTileAnalyzer implements TileAnalyzer {
    public RawTileAnalyzer() {

    }

    /**
     * Always viable, so any tile can be stored raw.
     */
    @Override
    public boolean isViableTile(Channel channel, int x, int y, Quality aggressiveness) {
        return true;
    }

    @Override
    public byte[] packTile(
            Channel channel,
            int x,
            int y,
            Quality aggressiveness,
            Map<Integer, Integer> colorMap) {
        int[] data = channel.getData(x, y, 4, 4);
        byte[] output = new byte[data.length];

        for (int i = 0; i < data.length; ++i) {
            output[i] = (byte) (data[i] & 0xff);
        }

        return output;
    }

    @Override
    public int getLastDataSize() {
        return 16;
    }
}
