/*
 * Wraps a Java map's keys and values once, at construction, and writes them as key, value pairs
 * after the entry count. addStrings, getNumBytes, serialize and toJava all walk the same mHashMap
 * entries, so the pairs are given offsets, sized, written and rebuilt in one order.
 */
package com.garmin.monkeybrains.serialization;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dictionary: the type byte, the 4-byte entry count, then each key and its value serialized
 * in the map's iteration order.
 */
public class MonkeyHash extends MonkeyType<Map<Object, Object>> {
    private final Map<MonkeyType<?>, MonkeyType<?>> mHashMap;

    public MonkeyHash(Map<Object, Object> map) {
        // The one-argument form converts with isJson false.
        this(map, false);
    }

    public MonkeyHash(Map<Object, Object> map, boolean isJson) {
        super(HASH);
        mHashMap = convert(map, isJson);
    }

    public Map<MonkeyType<?>, MonkeyType<?>> getHashMap() {
        return mHashMap;
    }

    @Override
    void addStrings(Serializer.StringBlock block) {
        // Keys can hold strings too, so both sides of each pair take offsets before serialize.
        for (Map.Entry<MonkeyType<?>, MonkeyType<?>> e : mHashMap.entrySet()) {
            e.getKey().addStrings(block);
            e.getValue().addStrings(block);
        }
    }

    @Override
    public int getNumBytes() {
        // 5 covers the type byte and the entry count, and each pair adds its key's and value's
        // sizes. For example, a MonkeyInt key with a MonkeyLong value gives 5 + 5 + 9 = 19.
        int numBytes = 5;
        for (Map.Entry<MonkeyType<?>, MonkeyType<?>> e : mHashMap.entrySet()) {
            numBytes += e.getKey().getNumBytes() + e.getValue().getNumBytes();
        }
        return numBytes;
    }

    @Override
    public byte[] serialize() {
        ByteBuffer bb = allocate();
        // The count is the number of pairs, not of serialized items.
        bb.putInt(mHashMap.size());
        for (Map.Entry<MonkeyType<?>, MonkeyType<?>> e : mHashMap.entrySet()) {
            bb.put(e.getKey().serialize());
            bb.put(e.getValue().serialize());
        }
        return bb.array();
    }

    @Override
    public Map<Object, Object> toJava() {
        // LinkedHashMap keeps the entries in mHashMap's iteration order.
        Map<Object, Object> result = new LinkedHashMap<>();
        for (Map.Entry<MonkeyType<?>, MonkeyType<?>> e : mHashMap.entrySet()) {
            result.put(e.getKey().toJava(), e.getValue().toJava());
        }
        return result;
    }
}
