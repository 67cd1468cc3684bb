/*
 * Contract for the per-tile encoders: isViableTile tests the 4x4 tile at x, y against a quality
 * level, packTile encodes it, and getLastDataSize gives the byte length of the last result.
 */
package com.garmin.connectiq.common.video.compressor;

import com.garmin.connectiq.common.video.Channel;

import java.util.Map;

public interface TileAnalyzer {
    enum Quality {
        HIGH_IMAGE_QUALITY,
        MEDIUM_IMAGE_QUALITY,
        LOW_IMAGE_QUALITY,
    }

    boolean isViableTile(Channel channel, int x, int y, Quality aggressiveness);
    byte[] packTile(Channel channel, int x, int y, Quality aggressiveness, Map<Integer, Integer> colorMap);
    int getLastDataSize();
}
