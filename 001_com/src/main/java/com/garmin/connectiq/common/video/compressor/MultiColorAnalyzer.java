/*
 * Encodes a 4x4 tile of palette indexes as a small local palette plus one bit plane per bit of the
 * slot number, and the palette holds up to eight of the tile's most frequent indexes. isViableTile
 * changes nothing: it checks whether the top mCount indexes cover all but a quality-dependent
 * number of the 16 pixels. packTile repeats the histogram and keeps as few of those indexes as
 * pass the same test. It maps every pixel to the nearest kept entry by color distance, writes the
 * quantized pixels back into the channel and returns the bytes. Its byte count is stored for
 * getLastDataSize, which is only meaningful after packTile.
 */
package com.garmin.connectiq.common.video.compressor;

import com.garmin.connectiq.common.video.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class MultiColorAnalyzer implements TileAnalyzer {
    /**
     * Upper limit on palette size, clamped to 8 by the constructor because three bit planes can
     * address slots 0 through 7 only.
     */
    private int mCount;
    /**
     * Byte length of the array the last packTile call returned; 0 until packTile has run.
     */
    private int mLastDataSize;

    MultiColorAnalyzer(int count) {
        mCount = count;
        if (mCount > 8) {
            mCount = 8;
        }
    }

    /**
     * Counts each index in the tile, sums the counts of the mCount most frequent ones and compares
     * the uncovered remainder with the quality limit. Indexes must lie in 0..255 or the histogram
     * write throws. Example with mCount 2 and counts 10, 5, 1: the top two cover 15 of 16, leaving
     * 1, which passes MEDIUM and LOW but not HIGH.
     */
    private boolean processTile(int[] data, Quality aggressiveness) {
        int[] buffer = new int[256];
        // A count below 2 rejects every tile, in line with packTile, which only emits palettes of
        // 2 to 8 entries.
        if (mCount < 2) {
            return false;
        }
        for (int i = 0; i < data.length; ++i) {
            buffer[data[i]]++;
        }
        TreeMap<Integer, Integer> sortedCountsMap = new TreeMap<>();
        for (int i = 0; i < 256; ++i) {
            sortedCountsMap.put(i, buffer[i]);
        }
        // Sort to find out if the top n colors cover the tile
        List<Map.Entry<Integer, Integer>> sortedCounts = new ArrayList<>(sortedCountsMap.entrySet());
        // A stable ascending sort by count, then reversed, gives most to least frequent; ties come
        // out with the higher index first because the TreeMap supplied them in ascending index
        // order.
        sortedCounts.sort(Map.Entry.comparingByValue());
        Collections.reverse(sortedCounts);
        int topNcount = 0;

        // All 256 entries, zero counts included, are in the list, so reading mCount of them never
        // runs past the end.
        for(int i = 0; i < mCount; i++) {
            Map.Entry<Integer, Integer> entry = sortedCounts.get(i);
            if(entry != null) {
                Integer count = entry.getValue();
                if (count != null) {
                    topNcount += count;
                }
            }
        }

        // Pixels left outside the chosen colors may number 0 for HIGH, at most 1 for MEDIUM and at
        // most 5 for LOW; packTile snaps those pixels to the nearest chosen color.
        switch (aggressiveness) {
            case MEDIUM_IMAGE_QUALITY:
                return (data.length - topNcount <= 1);
            case LOW_IMAGE_QUALITY:
                return (data.length - topNcount <= 5);
            case HIGH_IMAGE_QUALITY:
            default:
                return (data.length - topNcount == 0);
        }
    }

    @Override
    public boolean isViableTile(Channel channel, int x, int y, Quality aggressiveness) {
        int[] data = channel.getData(x, y, 4, 4);
        return processTile(data, aggressiveness);
    }

    /**
     * Keeps up to min(distinct indexes, mCount) of the most frequent indexes and looks up each
     * one's color in colorMap. Every index in the tile needs a colorMap entry, or a
     * RuntimeException is thrown.
     */
    @Override
    public byte[] packTile(Channel channel, int x, int y, Quality aggressiveness, Map<Integer, Integer> colorMap) {
        int[] data = channel.getData(x, y, 4, 4);
        int[] modifiedData = new int[data.length];
        int[] buffer = new int[256];
        for (int i = 0; i < data.length; ++i) {
            buffer[data[i]]++;
        }
        TreeMap<Integer, Integer> sortedCountsMap = new TreeMap<>();
        int uniqueColors = 0;
        for (int i = 0; i < 256; ++i) {
            sortedCountsMap.put(i, buffer[i]);

            if(buffer[i] > 0)
                uniqueColors++;
        }

        // Capping at the number of distinct indexes means zero-count indexes are never chosen; a
        // tile with 3 distinct indexes and mCount 8 uses at most 3 slots.
        int colorCountToUse = uniqueColors;

        if (colorCountToUse > mCount)
            colorCountToUse = mCount;

        // Sort to find out top n colors
        List<Map.Entry<Integer, Integer>> sortedCounts = new ArrayList<>(sortedCountsMap.entrySet());
        sortedCounts.sort(Map.Entry.comparingByValue());
        Collections.reverse(sortedCounts);
        int topNcount = 0;
        Integer colors[] = new Integer[colorCountToUse];
        int finalNumOfColors = 0;
        int[] palleteInts = new int[colorCountToUse];

        for(int i = 0; i < colorCountToUse; i++) {
            Map.Entry<Integer, Integer> entry = sortedCounts.get(i);
            if(entry != null) {
                Integer count = entry.getValue();
                if (count != null) {
                    finalNumOfColors++;
                    topNcount += count;
                    int key = entry.getKey();
                    palleteInts[i] = key;
                    colors[i] = colorMap.get(key);

                    // The finalNumOfColors > 1 guard keeps at least two entries even when one
                    // color already covers the tile. Example at LOW with counts 9, 4, 2, 1: after
                    // two entries 3 pixels remain, which is at most 5, so the loop stops with two
                    // colors.
                    if(finalNumOfColors > 1 && ((aggressiveness == Quality.HIGH_IMAGE_QUALITY && (data.length - topNcount == 0)) ||
                                (aggressiveness == Quality.MEDIUM_IMAGE_QUALITY  && (data.length - topNcount <= 1)) ||
                                (aggressiveness == Quality.LOW_IMAGE_QUALITY  && (data.length - topNcount <= 5))
                        ))
                        break;
                }
            }
        }

        for(int i = 0; i < finalNumOfColors; i++)
        {
            if(colors[i] == null)
                throw new RuntimeException("Failed to find color in pallete!");
        }

        int[] outputs = new int[3];
        int curColor;
        int curIdx = 0;

        // Each pixel takes the slot whose color has the smallest getColorDistance to its own. On
        // equal distance the earlier, more frequent slot wins, because only a strictly smaller
        // distance replaces it.
        for(int idx = 0; idx < data.length; idx++) {
            curColor = data[idx];
            Integer currentColor = colorMap.get(curColor);

            if(currentColor == null)
                throw new RuntimeException("Failed to find color in pallete!");

            int diff = Integer.MAX_VALUE;
            curIdx = 0;

            for(int i = 0; i < finalNumOfColors; i++) {
                int tmpdiff = FrameCompressor.getColorDistance(currentColor, colors[i]);
                if(tmpdiff < diff) {
                    curIdx = i;
                    diff = tmpdiff;
                }
            }

            // Shifting before OR-ing leaves pixel 0 in bit 15 of each plane after 16 pixels, and
            // plane k holds bit k of the slot number. Example: slot 5 (binary 101) sets this
            // pixel's bit in planes 0 and 2.
            outputs[0] = outputs[0] << 1;
            outputs[1] = outputs[1] << 1;
            outputs[2] = outputs[2] << 1;
            outputs[0] |= ((curIdx) & 0x01);
            outputs[1] |= ((curIdx >> 1) & 0x01);
            outputs[2] |= ((curIdx >> 2) & 0x01);

            modifiedData[idx] = palleteInts[curIdx];
        }

        // The channel is overwritten with the chosen palette indexes, so it holds exactly the
        // pixels the returned bytes describe.
        channel.setData(x, y, 4, 4, modifiedData);
        byte[] output;


        // The layout is an optional count byte, then the palette indexes in slot order, then the
        // needed planes, each high byte first. Two colors need one plane, 3 and 4 colors need two,
        // and 5 to 8 need three. Example for 4 colors: 1 + 4 + 2*2 = 9 bytes.
        if(finalNumOfColors == 2) {
            // The two-color form drops the count byte unless the first palette index is between 2
            // and 8, the same values the other branches write as a leading count byte.
            if(palleteInts[0] <= 8 && palleteInts[0] >= 2) {
                mLastDataSize = 5;
                output = new byte[]{(byte) (finalNumOfColors & 0xff), (byte) (palleteInts[0] & 0xff), (byte) (palleteInts[1] & 0xff), (byte) ((outputs[0] >> 8) & 0xff), (byte) (outputs[0] & 0xff)};
            } else {
                mLastDataSize = 4;
                output = new byte[]{(byte) (palleteInts[0] & 0xff), (byte) (palleteInts[1] & 0xff), (byte) ((outputs[0] >> 8) & 0xff), (byte) (outputs[0] & 0xff)};
            }
        } else if(finalNumOfColors == 3) {
            mLastDataSize = 8;
            output = new byte[]{(byte) (finalNumOfColors & 0xff), (byte) (palleteInts[0] & 0xff), (byte) (palleteInts[1] & 0xff), (byte) (palleteInts[2] & 0xff), (byte) ((outputs[0] >> 8) & 0xff), (byte) (outputs[0] & 0xff), (byte) ((outputs[1] >> 8) & 0xff), (byte) (outputs[1] & 0xff)};
        } else if(finalNumOfColors == 4) {
            mLastDataSize = 9;
            output = new byte[]{(byte) (finalNumOfColors & 0xff), (byte) (palleteInts[0] & 0xff), (byte) (palleteInts[1] & 0xff), (byte) (palleteInts[2] & 0xff), (byte) (palleteInts[3] & 0xff), (byte) ((outputs[0] >> 8) & 0xff), (byte) (outputs[0] & 0xff), (byte) ((outputs[1] >> 8) & 0xff), (byte) (outputs[1] & 0xff)};
        } else if(finalNumOfColors == 5) {
            mLastDataSize = 12;
            output = new byte[]{(byte) (finalNumOfColors & 0xff), (byte) (palleteInts[0] & 0xff), (byte) (palleteInts[1] & 0xff), (byte) (palleteInts[2] & 0xff), (byte) (palleteInts[3] & 0xff), (byte) (palleteInts[4] & 0xff), (byte) ((outputs[0] >> 8) & 0xff), (byte) (outputs[0] & 0xff), (byte) ((outputs[1] >> 8) & 0xff), (byte) (outputs[1] & 0xff), (byte) ((outputs[2] >> 8) & 0xff), (byte) (outputs[2] & 0xff)};
        } else if(finalNumOfColors == 6) {
            mLastDataSize = 13;
            output = new byte[]{(byte) (finalNumOfColors & 0xff), (byte) (palleteInts[0] & 0xff), (byte) (palleteInts[1] & 0xff), (byte) (palleteInts[2] & 0xff), (byte) (palleteInts[3] & 0xff), (byte) (palleteInts[4] & 0xff), (byte) (palleteInts[5] & 0xff), (byte) ((outputs[0] >> 8) & 0xff), (byte) (outputs[0] & 0xff), (byte) ((outputs[1] >> 8) & 0xff), (byte) (outputs[1] & 0xff), (byte) ((outputs[2] >> 8) & 0xff), (byte) (outputs[2] & 0xff)};
        } else if(finalNumOfColors == 7) {
            mLastDataSize = 14;
            output = new byte[]{(byte) (finalNumOfColors & 0xff), (byte) (palleteInts[0] & 0xff), (byte) (palleteInts[1] & 0xff), (byte) (palleteInts[2] & 0xff), (byte) (palleteInts[3] & 0xff), (byte) (palleteInts[4] & 0xff), (byte) (palleteInts[5] & 0xff), (byte) (palleteInts[6] & 0xff), (byte) ((outputs[0] >> 8) & 0xff), (byte) (outputs[0] & 0xff), (byte) ((outputs[1] >> 8) & 0xff), (byte) (outputs[1] & 0xff), (byte) ((outputs[2] >> 8) & 0xff), (byte) (outputs[2] & 0xff)};
        } else if(finalNumOfColors == 8) {
            mLastDataSize = 15;
            output = new byte[]{(byte) (finalNumOfColors & 0xff), (byte) (palleteInts[0] & 0xff), (byte) (palleteInts[1] & 0xff), (byte) (palleteInts[2] & 0xff), (byte) (palleteInts[3] & 0xff), (byte) (palleteInts[4] & 0xff), (byte) (palleteInts[5] & 0xff), (byte) (palleteInts[6] & 0xff), (byte) (palleteInts[7] & 0xff), (byte) ((outputs[0] >> 8) & 0xff), (byte) (outputs[0] & 0xff), (byte) ((outputs[1] >> 8) & 0xff), (byte) (outputs[1] & 0xff), (byte) ((outputs[2] >> 8) & 0xff), (byte) (outputs[2] & 0xff)};
        }
        else {
            // A result of fewer than two colors, as for a tile of a single index, ends up here and
            // leaves mLastDataSize unchanged.
            throw new RuntimeException("Failed to pack tile!");
        }

        return output;
    }

    @Override
    public int getLastDataSize() {
        return mLastDataSize;
    }
}
