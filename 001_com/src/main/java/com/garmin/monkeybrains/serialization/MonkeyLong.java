/*
 * Holds a 64-bit integer and writes it as the type byte plus eight big-endian bytes.
 */
package com.garmin.monkeybrains.serialization;

/**
 * A 64-bit integer: the type byte, then 8 bytes.
 */
public class MonkeyLong extends MonkeyType<Long> {
    private final Long mValue;

    public MonkeyLong(Long value) {
        super(LONG);
        mValue = value;
    }

    @Override
    public int getNumBytes() {
        // One type byte plus the eight bytes putLong writes.
        return 9;
    }

    @Override
    public byte[] serialize() {
        return allocate().putLong(mValue).array();
    }

    @Override
    public Long toJava() {
        return mValue;
    }
}
