package com.garmin.connectiq.common.prgreader;

import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;

public class Utils {
    
    private static final String BYTE_FORMAT = "0x%02X";

    /**
     * Get the next unsigned byte from a byte buffer.
     * @param bb ByteBuffer to be extracted
     * @return The unsigned byte value as an integer
     */
    public static int getUnsignedByte(ByteBuffer bb) {
        // The mask drops sign extension: byte -1 gives 255.
        return bb.get() & 0xFF;
    }
    
    /**
     * Get the next unsigned short from a byte buffer.
     * @param bb ByteBuffer to be extracted
     * @return The unsigned short value as an integer
     */
    public static int getUnsignedShort(ByteBuffer bb) {
        // Short -1 gives 65535.
        return bb.getShort() & 0xFFFF;
    }
    
    /**
     * Get the next unsigned int from a byte buffer.
     * @param bb ByteBuffer to be extracted
     * @return The unsigned int value as a long
     */
    public static long getUnsignedInt(ByteBuffer bb) {
        // A long mask keeps all 32 bits unsigned: 0xFFFFFFFF gives 4294967295.
        return bb.getInt() & 0xFFFFFFFFL;
    }
    
    /**
     * Get the next unsigned long from a byte buffer.
     * @param bb ByteBuffer to be extracted
     * @return The unsigned long value as a BigInteger
     */
    public static BigInteger getUnsignedLong(ByteBuffer bb) {
        BigInteger ubVal = BigInteger.valueOf(bb.getLong());
        if (ubVal.compareTo(BigInteger.ZERO) < 0) {
            // Negative values wrap by adding 2^64: -1 becomes 18446744073709551615.
            ubVal = ubVal.add(BigInteger.ONE.shiftLeft(64));
        }
        return ubVal;
    }
    
    /**
     * Write the bytes from a byte array to a PrintWriter in hexadecimal format.
     * Bytes are separated by single spaces, lines are separated by new line characters.
     * @param pw PrintWriter to write out to
     * @param bytes byte array to be printed
     */
    public static void writeBytes(PrintWriter pw, byte[] bytes) {
        int byteCount = 0;
        
        for (byte b : bytes) {
            // %02X prints a byte as unsigned, so -1 prints as 0xFF.
            pw.printf(BYTE_FORMAT, b);
            
            byteCount++;
            
            // Sixteen bytes per line. A partial last line ends with a space and no newline.
            if (byteCount % 16 == 0) {
                pw.println();
            }
            else {
                pw.print(" ");
            }
        }
    }
    
    public static int getSectionOffset(int address) {
        // Keeps only the top four bits: 0x30001234 gives 0x30000000.
        return address & 0xF0000000;
    }
}
