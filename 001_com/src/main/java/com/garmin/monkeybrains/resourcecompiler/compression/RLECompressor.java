/*
 * Run-length encodes a byte array by reading it as fixed-width symbols and collapsing runs. The
 * runs go out through RLEOutputStream with an escape symbol chosen as one that starts no run, or
 * else the fewest runs. The one-argument compress tries every symbol width from 1 to 32 bits and
 * keeps the shortest output, with the wider width winning ties. For each symbol width, every
 * repeat-field width from the largest needed down to 1 is tried, and the smallest result is kept.
 */
package com.garmin.monkeybrains.resourcecompiler.compression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class RLECompressor {

    public static byte[] compress(byte[] buffer) throws IOException {
        byte[] output = compress(buffer, 1);
        for (int size = 2; size <= 32; size++) {
            byte[] temp = compress(buffer, size);
            if(temp.length <= output.length) {
                output = temp;
            }
        }
        return output;
    }
    public static byte[] compress(byte[] buffer, int symbolBits) throws IOException {
        HashMap<Long, Integer> countMap = new HashMap<Long, Integer>();
        ArrayList<Long> runValues = new ArrayList<Long>();
        ArrayList<Integer> runLengths = new ArrayList<Integer>();

        BitInputStream bitInput = new BitInputStream(new ByteArrayInputStream(buffer));

        // A readVal result of -1 ends the run loop.
        long lastVal = bitInput.readVal(symbolBits);
        int repeatCount = 1;
        while (lastVal != -1) {
            long val = bitInput.readVal(symbolBits);
            if (val == lastVal) {
                repeatCount++;
                continue;
            }
            // Counts runs started by each symbol, not occurrences, since each run adds only 1.
            merge(countMap, lastVal, 1);

            // store new run
            runValues.add(lastVal);
            runLengths.add(repeatCount);

            lastVal = val;
            repeatCount = 1;
        }

        // handle the trailing bits
        for (int tryBits = symbolBits - 1; tryBits > 0; tryBits--) {
            long val = bitInput.readVal(tryBits);
            if (val == -1) {
                continue;
            }

            // see if we can make the extra bits match previous repeat
            if (!runValues.isEmpty()) {
                // For example, tryBits 3 gives the mask 0b111.
                long mask = (1 << tryBits) - 1;
                lastVal = runValues.get(runValues.size() - 1);
                repeatCount = runLengths.get(runLengths.size() - 1);
                if (val == (lastVal & mask)) {
                    runLengths.set(runLengths.size() - 1, repeatCount + 1);
                    break;
                }
            }

            merge(countMap, val, 1);

            // store new run
            runValues.add(val);
            runLengths.add(1);

            break;
        }

        // pick the int value that doesn't show up or has the least # repeats
        bitInput.close();
        long minCountVal = getMinCountVal(countMap, symbolBits);

        // calculate biggest repeat that shows up for # of bits needed to encode it 
        int maxRepeat = Collections.max(runLengths);

        // maxBits is # of bits needed to encode one less than biggest repeat
        int maxBits = 1;
        // Example: a longest run of 5 gives maxBits 3, since 1 << 2 = 4 is below 5 and 1 << 3 = 8
        // is not.
        while ((1 << maxBits) < maxRepeat) {
            maxBits++;
        }

        ByteArrayOutputStream outputBAOS = null;

        for (int repeatBits = maxBits; repeatBits > 0; repeatBits--) {

            ByteArrayOutputStream tempBAOS = new ByteArrayOutputStream();
            RLEOutputStream output = new RLEOutputStream(tempBAOS, repeatBits, symbolBits, (int)minCountVal);
            for (int i = 0; i < runValues.size(); i++) {
                output.writeRun(runLengths.get(i), runValues.get(i).intValue());
            }
            
            output.close();
            if (outputBAOS == null) {
                outputBAOS = tempBAOS;
            } else {
                // Strict comparison keeps the earlier, wider repeat field on ties.
                if (tempBAOS.size() < outputBAOS.size()) {
                    outputBAOS = tempBAOS;
                }
            }
        }

        return outputBAOS.toByteArray();
    }

    private static void merge(HashMap<Long, Integer> countMap, Long key, Integer value) {
        Integer oldValue = countMap.get(key);
        if (oldValue == null) {
            countMap.put(key, value);
        } else {
            countMap.put(key, oldValue + value);
        }
    }
    /**
     * Returns the first symbol in 0 up to 2^symbolBits - 1 that starts no run. If every symbol
     * appears, it returns the one starting the fewest runs, with the lowest symbol winning ties.
     */
    private static long getMinCountVal(HashMap<Long, Integer> countMap, int symbolBits) {
        int minCount = Integer.MAX_VALUE;
        long minCountVal = 0;
        for (long i = 0; i < (1 << symbolBits); i++) {
            Integer count = countMap.get(i);
            if (count == null) {
                return i;
            } else if (count < minCount) {
                minCount = count;
                minCountVal = i;
            }
        }
        return minCountVal;
    }
}
