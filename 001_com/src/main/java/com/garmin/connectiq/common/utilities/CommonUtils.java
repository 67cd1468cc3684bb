package com.garmin.connectiq.common.utilities;

import java.util.HexFormat;

/**
 * Small helpers shared by the manifest and resource code.
 */
public class CommonUtils
{
    /**
     * Rescales a value from inBits to outBits, rounding to the nearest step, so the largest value
     * of one width maps to the largest of the other: 255 at 8 bits is 3 at 2 bits, and back.
     */
    public static int applyRounding(int value, int inBits, int outBits)
    {
        int inMax = (1 << inBits) - 1;
        int outMax = (1 << outBits) - 1;
        return (int)Math.round((double)value * outMax / inMax);
    }

    /**
     * Two lowercase hex digits per byte.
     */
    public static String byteArrayToHexString(byte[] bytes)
    {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * Reads two hex digits per byte, either case.
     */
    public static byte[] hexStringToByteArray(String hex)
    {
        return HexFormat.of().parseHex(hex);
    }
}
