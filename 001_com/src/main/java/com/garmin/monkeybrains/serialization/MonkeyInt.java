/*
 * Holds a 32-bit integer and writes it as the type byte plus four big-endian bytes.
 */
package com.garmin.monkeybrains.serialization;

/**
 * A 32-bit integer: the type byte, then 4 bytes.
 */
public class MonkeyInt extends MonkeyType<Integer> {
    private final Integer mValue;

    public MonkeyInt(Integer value) {
        super(INT);
        mValue = value;
    }

    @Override
    public int getNumBytes() {
        // One type byte plus the four bytes putInt writes.
        return 5;
    }

    @Override
    public byte[] serialize() {
        return allocate().putInt(mValue).array();
    }

    @Override
    public Integer toJava() {
        return mValue;
    }
}
