package com.garmin.monkeybrains.serialization;

/**
 * A 64-bit float: the type byte, then its 8 IEEE 754 bytes.
 */
public class MonkeyDouble extends MonkeyType<Double> {
    private final Double mValue;

    public MonkeyDouble(Double value) {
        super(DOUBLE);
        mValue = value;
    }

    @Override
    public int getNumBytes() {
        return 9;
    }

    @Override
    public byte[] serialize() {
        return allocate().putDouble(mValue).array();
    }

    @Override
    public Double toJava() {
        return mValue;
    }
}
