/*
 * Encodes a 4x4 tile of palette indices as two indices plus a per-pixel selection mask.
 * isViableTile counts how often each index occurs and uses the quality mode to decide whether the
 * two most frequent indices cover enough pixels. packTile repeats the same count and snaps each
 * pixel to whichever of the two palette colours is nearer. It then writes the snapped tile back
 * into the channel and returns the four-byte code whose size getLastDataSize reports.
 */
package com.garmin.connectiq.common.video.compressor;

import com.garmin.connectiq.common.video.Channel;

import java.util.Map;

/**
 * This analyze/pack 4x4 tiles into the two most common palette colors per tile,
 * plus a 16-bit mask choosing one of them for each pixel
 */
class TwoColorAnalyzer implements TileAnalyzer {
    public TwoColorAnalyzer() {}

    /**
     * Pixel values index a 256-entry counter, so every value must lie in 0..255. The loop keeps a
     * running top two: when a value overtakes the leader, the old leader drops to second place, so
     * after 10 of A, 5 of B and 1 of C the slots hold A and B.
     */
    private boolean processTile( int[] data, Quality qualityMode)
    {
        int nCommonColor1Idx = -1;
        int nCommonColor1Count = -1;
        int nCommonColor2Idx = -1;
        int nCommonColor2Count = -1;
        int [] aCount = new int[256];

        for( int i = 0; i < data.length; i++)
        {
            aCount[data[i]]++;
            if( aCount[data[i]] > nCommonColor1Count)
            {
                if(  nCommonColor1Idx != -1 && data[i] != nCommonColor1Idx)
                {
                    if( nCommonColor1Idx != nCommonColor2Idx)
                    {
                        nCommonColor2Count = nCommonColor1Count;
                        nCommonColor2Idx = nCommonColor1Idx;
                    }
                }
                nCommonColor1Count = aCount[data[i]];
                nCommonColor1Idx = data[i];
            }
            else if( aCount[data[i]] > nCommonColor2Count)
            {
                nCommonColor2Count= aCount[data[i]];
                nCommonColor2Idx = data[i];
            }

        }

        // MEDIUM accepts at most 1 pixel outside the two colours, LOW at most 5, and any other
        // mode none. If the tile has one colour, the second slot keeps index -1 and count -1,
        // and the tile is not viable in any mode.
        if( nCommonColor2Idx == -1)
        {
            return false;
        }
        switch(qualityMode){
            case MEDIUM_IMAGE_QUALITY:
                // With the 10/5/1 tile, 16 - (10 + 5) = 1 stray pixel, so MEDIUM accepts the tile
                // while the default case rejects it.
                return data.length - (nCommonColor1Count + nCommonColor2Count) <= 1;
            case LOW_IMAGE_QUALITY:
                return data.length - (nCommonColor1Count + nCommonColor2Count) <= 5;
            default:
                return data.length - (nCommonColor1Count + nCommonColor2Count) == 0;
        }
    }

    @Override
    public boolean isViableTile( Channel bitmap, int nStartX, int nStartY, Quality qualityMode) {
        // Reads the 4x4 block whose top-left corner is at the given position.
        final int [] data  = bitmap.getData( nStartX, nStartY, 4, 4);
        return processTile( data, qualityMode);
    }

    @Override
    public byte[] packTile( Channel bitmap, int nStartX, int nStartY, Quality qualityMode, Map<Integer, Integer> palette) {
        int nCommonColor1Idx = -1;
        int nCommonColor1Count = -1;
        int nCommonColor2Idx = -1;
        int nCommonColor2Count = -1;
        final int [] data  = bitmap.getData( nStartX, nStartY, 4, 4);
        int [] newData = new int[data.length];
        int [] aCount = new int[256];

        for( int i = 0; i < data.length; i++)
        {
            aCount[data[i]]++;
            if( aCount[data[i]] > nCommonColor1Count)
            {
                if(  nCommonColor1Idx != -1 && data[i] != nCommonColor1Idx)
                {
                    if( nCommonColor1Idx != nCommonColor2Idx)
                    {
                        nCommonColor2Count = nCommonColor1Count;
                        nCommonColor2Idx = nCommonColor1Idx;
                    }
                }
                nCommonColor1Count = aCount[data[i]];
                nCommonColor1Idx = data[i];
            }
            else if( aCount[data[i]] > nCommonColor2Count)
            {
                nCommonColor2Count= aCount[data[i]];
                nCommonColor2Idx = data[i];
            }

        }

        // The same top-two count as processTile picks these two indices as the tile's colours.
        int palleteInt1 = nCommonColor1Idx;
        int palleteInt2 = nCommonColor2Idx;
        // The palette maps an index to the colour value that getColorDistance compares; any index
        // missing from it aborts packing with an exception.
        Integer color1 = palette.get( palleteInt1);
        Integer color2 = palette.get( palleteInt2);
        if( color1 == null || color2 == null)
        {
            throw new RuntimeException("Failed to find color in pallete!");
        }
        int colorIdx = 0;

        for( int i = 0; i < data.length; i++)
        {
            int palleteInt = data[i];
            Integer currentColor = palette.get(palleteInt);
            if (currentColor == null) {
                throw new RuntimeException("Failed to find color in pallete!");
            }
            int diff1 = FrameCompressor.getColorDistance(currentColor, color1);
            int diff2 = FrameCompressor.getColorDistance(currentColor, color2);

            // Shifting before setting the bit builds the mask most-significant first: with 16
            // pixels, pixel 0 ends in bit 15 and the last pixel in bit 0. A tie in distance picks
            // the second colour and sets the bit.
            colorIdx = colorIdx << 1;

            if( diff1 < diff2)
            {
                newData[i] = palleteInt1;
            }
            else
            {
                colorIdx |= 1;
                newData[i] = palleteInt2;
            }
        }
        // The tile in the channel is overwritten with the snapped indices, so later reads of this
        // area see the two-colour version rather than the source pixels.
        bitmap.setData( nStartX, nStartY, 4, 4, newData);
        // Each index byte keeps only the low 8 bits, so index 200 is stored as the byte -56 with
        // the same bit pattern. The mask follows, high byte first.
        return new byte[]{ (byte) palleteInt1, (byte) palleteInt2, (byte) ((colorIdx >> 8) & 0xFF), (byte) (colorIdx & 0xFF)};

    }

    @Override
    public int getLastDataSize() {
        // Matches the four bytes that packTile returns.
        return 4;
    }
}
