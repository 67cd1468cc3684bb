/*
 * Packs any 4x4 tile of indexes by splitting each index into r, g and b fields and storing only as
 * many bit planes per field as the tile's value range needs. isViableTile accepts every tile, so
 * packTile always produces output. packTile scans for per-field minimums and maximums and picks
 * the smallest fitting packing type, either absolute values or offsets from a stored base index.
 * It falls back to raw bytes when nothing fits or a pixel maps to the device transparent color.
 * Unlike the solid and multi-color analyzers, it does not write back to the channel, and
 * getLastDataSize reports the length of the last packTile result.
 */
package com.garmin.connectiq.common.video.compressor;

import com.garmin.connectiq.common.video.Channel;

import java.util.Map;

class SortedPalleteAnalyzer implements TileAnalyzer {
    private int mLastDataSize;
    /**
     * Color value that forces raw output when any pixel's colorMap entry equals it; it is set
     * through setDeviceTransparentColor before packing.
     */
    private int mDeviceTransparentColor;

    private boolean processTile(
            int[] data,
            Quality aggressiveness) {
        // Always true, so this analyzer can encode any tile; neither the data nor the quality is
        // examined.
        return true;
    }

    @Override
    public boolean isViableTile(Channel channel, int x, int y, Quality aggressiveness) {
        int[] data = channel.getData(x, y, 4, 4);
        return processTile(data, aggressiveness);
    }

    /**
     * colorMap is used only for the transparency test; when it is null, or has no entry for an
     * index, that pixel cannot trigger the raw form.
     */
    @Override
    public byte[] packTile(
            Channel channel,
            int x,
            int y,
            Quality aggressiveness,
            Map<Integer, Integer> colorMap) {
        int[] data = channel.getData(x, y, 4, 4);
        // Minimums start at Integer.MAX_VALUE and maximums at 0, so the first pixel sets both.
        int minR = Integer.MAX_VALUE, minG = Integer.MAX_VALUE, minB = Integer.MAX_VALUE;
        int maxR = 0, maxG = 0, maxB = 0;
        int packingType = 0;
        int diffR2 = 0, diffG2 = 0, diffB2 = 0;
        int minColorIdx = 0;
        boolean hasTransparentColor = false;


        // Find the maximums and minimums
        for (int colorIdx : data) {

            if (colorMap != null
                && colorMap.get(colorIdx) != null
                && colorMap.get(colorIdx).equals(mDeviceTransparentColor)) {
                hasTransparentColor = true;
            }
            // The index layout is r + 4*g + 32*b, with r in 0..3 and, for indexes below 256, g and
            // b in 0..7. Example: 77 gives b 2, g (77 - 64) / 4 = 3 and r 77 - 64 - 12 = 1.
            int b = (colorIdx)/32;
            int g = (colorIdx - (32 * b))/4;
            int r = colorIdx - (32 * b) - (4 * g);

            if(minR > r)
                minR = r;
            if(minG > g)
                minG = g;
            if(minB > b)
                minB = b;

            if(maxR < r)
                maxR = r;
            if(maxG < g)
                maxG = g;
            if(maxB < b)
                maxB = b;
        }

        // Base index rebuilt from the per-field minimums; only the offset types 8 to 11 write it
        // out.
        minColorIdx =  minR + (minG *4) + (minB *32);
        // Find the differences
        diffR2 = maxR - minR;
        diffG2 = maxG - minG;
        diffB2 = maxB - minB;

        // Determine what packing type we are going to use. Or if any.
        if (hasTransparentColor) {
            // A transparent pixel forces the raw form whatever the value ranges are.
            packingType = 17;
            minColorIdx = 0;
        } else if((maxR < 2) && (maxG < 2) && (maxB < 2)) { // 1/1/1 bits, 8 colors
            // The tests run from the smallest output to the largest (7, 8, 9 and so on up to 15
            // bytes), so the first match gives the smallest result. Each absolute form comes
            // before its offset form because the offset form costs one more byte for the base
            // index.
            packingType = 0;
        } else if((diffR2 < 2) && (diffG2 < 2) && (diffB2 < 2)) { // 1/1/1 bits, 8 colors with differentiation
            // Example: r 2..3, g 4..5 and b 6..7 fail the absolute test, but every range is 1, so
            // each field minus its minimum fits one plane, with base 2 + 4*4 + 32*6 = 210.
            packingType = 8;
        } else if((maxR < 2) && (maxG < 2) && (maxB < 4)) { // 1/1/2 bits, 16 colors
            packingType = 1;
        } else if((diffR2 < 2) && (diffG2 < 2) && (diffB2 < 4)) { // 1/1/2 bits, 16 colors with differentiation
            packingType = 9;
        } else if((maxR < 2) && (maxG < 4) && (maxB < 4)) { // 1/2/2 bits, 32 colors
            packingType = 2;
        } else if((diffR2 < 2) && (diffG2 < 4) && (diffB2 < 4)) { // 1/2/2 bits, 32 colors with differentiation
            packingType = 10;
        } else if((maxR < 4) && (maxG < 4) && (maxB < 4)) {  // 2/2/2 bits, 64 colors
            packingType = 3;
        } else if((diffR2 < 4) && (diffG2 < 4) && (diffB2 < 4)) { // 2/2/2 bits, 64 colors with differentiation
            packingType = 11;
       } else if((maxR < 4) && (maxG < 4) && (maxB < 8)) { // 2/2/3 bits, 128 colors
            packingType = 4;
        } else {
            // For indexes below 256, r never exceeds 3 and b never exceeds 7, so reaching this
            // branch means some green value is 4 or more.
            minColorIdx = 0;
            packingType = 17;
        }

        if(packingType < 8) {
            minColorIdx = 0;
        }

        // Each plane collects one bit per pixel, with pixel 0 in bit 15 after the 16 shifts. All
        // planes are filled, but only those the chosen type needs are written out.
        int[] outputR = new int[2];
        int[] outputG = new int[2];
        int[] outputB = new int[3];

        // Perform Packing
        if(packingType < 8) {
            for(int idx = 0; idx < data.length; idx++) {
                int colorIdx = data[idx];
                int b = (colorIdx)/32;
                int g = (colorIdx - (32 * b))/4;
                int r = colorIdx - (32 * b) - (4 * g);
                outputR[0] = outputR[0] << 1;
                outputR[1] = outputR[1] << 1;
                outputR[0] |= r & 0x01;
                outputR[1] |= (r >> 1) & 0x01;

                outputG[0] = outputG[0] << 1;
                outputG[1] = outputG[1] << 1;
                outputG[0] |= g & 0x01;
                outputG[1] |= (g >> 1) & 0x01;

                outputB[0] = outputB[0] << 1;
                outputB[1] = outputB[1] << 1;
                outputB[2] = outputB[2] << 1;
                outputB[0] |= b & 0x01;
                outputB[1] |= (b >> 1) & 0x01;
                outputB[2] |= (b >> 2) & 0x01;

            }
        }  else if (packingType < 17) {
            for(int idx = 0; idx < data.length; idx++) {
                int colorIdx = data[idx];
                int b = (colorIdx)/32;
                int g = (colorIdx - (32 * b))/4;
                int r = colorIdx - (32 * b) - (4 * g);

                // Offsets are non-negative and no larger than the field's range, so they fit in
                // the planes chosen for the type.
                r = r - minR;
                g = g - minG;
                b = b - minB;

                outputR[0] = outputR[0] << 1;
                outputR[1] = outputR[1] << 1;
                outputR[0] |= r & 0x01;
                outputR[1] |= (r >> 1) & 0x01;

                outputG[0] = outputG[0] << 1;
                outputG[1] = outputG[1] << 1;
                outputG[0] |= g & 0x01;
                outputG[1] |= (g >> 1) & 0x01;

                outputB[0] = outputB[0] << 1;
                outputB[1] = outputB[1] << 1;
                outputB[2] = outputB[2] << 1;
                outputB[0] |= b & 0x01;
                outputB[1] |= (b >> 1) & 0x01;
                outputB[2] |= (b >> 2) & 0x01;
            }
        }

        // Each form is the packing type byte, then the base index for types 8 to 11, then the
        // planes, high byte first. 1/1/1 writes R0 G0 B0; 1/1/2 adds B1; 1/2/2 adds G1; 2/2/2 adds
        // R1; 2/2/3 adds B2. The planes are always ordered R0 R1 G0 G1 B0 B1 B2.
        byte[] output = null;

        if(packingType == 0) {
            mLastDataSize = 7;

            output = new byte[]{(byte) (packingType & 0xff),
                    (byte) ((outputR[0] >> 8) & 0xff), (byte) (outputR[0] & 0xff),
                    (byte) ((outputG[0] >> 8) & 0xff), (byte) (outputG[0] & 0xff),
                    (byte) ((outputB[0] >> 8) & 0xff), (byte) (outputB[0] & 0xff)};
        } else if(packingType ==  8) {
            mLastDataSize = 8;

            output = new byte[]{(byte) (packingType & 0xff),
                    (byte) minColorIdx,
                    (byte) ((outputR[0] >> 8) & 0xff), (byte) (outputR[0] & 0xff),
                    (byte) ((outputG[0] >> 8) & 0xff), (byte) (outputG[0] & 0xff),
                    (byte) ((outputB[0] >> 8) & 0xff), (byte) (outputB[0] & 0xff)};

        } else if (packingType == 1) {
            mLastDataSize = 9;

            output = new byte[]{(byte) (packingType & 0xff),
                    (byte) ((outputR[0] >> 8) & 0xff), (byte) (outputR[0] & 0xff),
                    (byte) ((outputG[0] >> 8) & 0xff), (byte) (outputG[0] & 0xff),
                    (byte) ((outputB[0] >> 8) & 0xff), (byte) (outputB[0] & 0xff),
                    (byte) ((outputB[1] >> 8) & 0xff), (byte) (outputB[1] & 0xff)};
        } else if (packingType == 9) {
            mLastDataSize = 10;

            output = new byte[]{(byte) (packingType & 0xff),
                    (byte) minColorIdx,
                    (byte) ((outputR[0] >> 8) & 0xff), (byte) (outputR[0] & 0xff),
                    (byte) ((outputG[0] >> 8) & 0xff), (byte) (outputG[0] & 0xff),
                    (byte) ((outputB[0] >> 8) & 0xff), (byte) (outputB[0] & 0xff),
                    (byte) ((outputB[1] >> 8) & 0xff), (byte) (outputB[1] & 0xff)};
        } else if (packingType == 2) {
            mLastDataSize = 11;

            output = new byte[]{(byte) (packingType & 0xff),
                    (byte) ((outputR[0] >> 8) & 0xff), (byte) (outputR[0] & 0xff),
                    (byte) ((outputG[0] >> 8) & 0xff), (byte) (outputG[0] & 0xff),
                    (byte) ((outputG[1] >> 8) & 0xff), (byte) (outputG[1] & 0xff),
                    (byte) ((outputB[0] >> 8) & 0xff), (byte) (outputB[0] & 0xff),
                    (byte) ((outputB[1] >> 8) & 0xff), (byte) (outputB[1] & 0xff)};
        } else if (packingType == 10) {
            mLastDataSize = 12;

            output = new byte[]{(byte) (packingType & 0xff),
                    (byte) minColorIdx,
                    (byte) ((outputR[0] >> 8) & 0xff), (byte) (outputR[0] & 0xff),
                    (byte) ((outputG[0] >> 8) & 0xff), (byte) (outputG[0] & 0xff),
                    (byte) ((outputG[1] >> 8) & 0xff), (byte) (outputG[1] & 0xff),
                    (byte) ((outputB[0] >> 8) & 0xff), (byte) (outputB[0] & 0xff),
                    (byte) ((outputB[1] >> 8) & 0xff), (byte) (outputB[1] & 0xff)};
        } else if (packingType == 3) {
            mLastDataSize = 13;

            output = new byte[]{(byte) (packingType & 0xff),
                    (byte) ((outputR[0] >> 8) & 0xff), (byte) (outputR[0] & 0xff),
                    (byte) ((outputR[1] >> 8) & 0xff), (byte) (outputR[1] & 0xff),
                    (byte) ((outputG[0] >> 8) & 0xff), (byte) (outputG[0] & 0xff),
                    (byte) ((outputG[1] >> 8) & 0xff), (byte) (outputG[1] & 0xff),
                    (byte) ((outputB[0] >> 8) & 0xff), (byte) (outputB[0] & 0xff),
                    (byte) ((outputB[1] >> 8) & 0xff), (byte) (outputB[1] & 0xff)};
        } else if (packingType == 11) {
            mLastDataSize = 14;

            output = new byte[]{(byte) (packingType & 0xff),
                    (byte) minColorIdx,
                    (byte) ((outputR[0] >> 8) & 0xff), (byte) (outputR[0] & 0xff),
                    (byte) ((outputR[1] >> 8) & 0xff), (byte) (outputR[1] & 0xff),
                    (byte) ((outputG[0] >> 8) & 0xff), (byte) (outputG[0] & 0xff),
                    (byte) ((outputG[1] >> 8) & 0xff), (byte) (outputG[1] & 0xff),
                    (byte) ((outputB[0] >> 8) & 0xff), (byte) (outputB[0] & 0xff),
                    (byte) ((outputB[1] >> 8) & 0xff), (byte) (outputB[1] & 0xff)};
        } else if (packingType == 4) {
            mLastDataSize = 15;

            output = new byte[]{(byte) (packingType & 0xff),
                    (byte) ((outputR[0] >> 8) & 0xff), (byte) (outputR[0] & 0xff),
                    (byte) ((outputR[1] >> 8) & 0xff), (byte) (outputR[1] & 0xff),
                    (byte) ((outputG[0] >> 8) & 0xff), (byte) (outputG[0] & 0xff),
                    (byte) ((outputG[1] >> 8) & 0xff), (byte) (outputG[1] & 0xff),
                    (byte) ((outputB[0] >> 8) & 0xff), (byte) (outputB[0] & 0xff),
                    (byte) ((outputB[1] >> 8) & 0xff), (byte) (outputB[1] & 0xff),
                    (byte) ((outputB[2] >> 8) & 0xff), (byte) (outputB[2] & 0xff)};
        } else {
            // Example: a first index of 200 gives the 16-byte form, while a first index of 3 gives
            // 17 bytes starting with 17.
            byte[] rawBytes = toBytes(data);

            if(data[0] > 17) { // Actual color index, so no need to write packing byte
                mLastDataSize = 16;
                output = rawBytes;
            }
            else { // Color index 17 or less, so color is clashing, need packing byte
                mLastDataSize = 17;
                packingType = 17;

                output = new byte[mLastDataSize];
                output[0] = (byte) (packingType & 0xff);

                for (int i=0; i<16; i++) {
                    output[i+1] = rawBytes[i];
                }
            }

        }

        return output;
    }


    /**
     * Narrows each int to a byte by keeping its low 8 bits; the result has the input's length.
     */
    private static byte[] toBytes(int[] data)
    {
        byte[] result = new byte[data.length];

        for (int i=0; i<data.length; i++) {
            result[i] = (byte) data[i];
        }

        return  result;
    }

    @Override
    public int getLastDataSize() {
        return mLastDataSize;
    }

    public int getDeviceTransparentColor() {
        return mDeviceTransparentColor;
    }

    /**
     * Takes effect on the next packTile call.
     */
    public void setDeviceTransparentColor(int mTransparentColor) {
        this.mDeviceTransparentColor = mTransparentColor;
    }
}
