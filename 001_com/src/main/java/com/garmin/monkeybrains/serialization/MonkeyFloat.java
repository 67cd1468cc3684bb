package com.garmin.monkeybrains.serialization;

/**
 * A 32-bit float: the type byte, then its 4 IEEE 754 bytes.
 */
public class MonkeyFloat extends MonkeyType<Float> {
    private final Float mValue;

    public MonkeyFloat(Float value) {
        super(FLOAT);
        mValue = value;
    }

    @Override
    public int getNumBytes() {
        return 5;
    }

    @Override
    public byte[] serialize() {
        return allocate().putFloat(mValue).array();
    }

    @Override
    public Float toJava() {
        return mValue;
    }
}
