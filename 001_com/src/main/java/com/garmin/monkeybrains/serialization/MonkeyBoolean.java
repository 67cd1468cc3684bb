package com.garmin.monkeybrains.serialization;

/**
 * A boolean: the type byte, then 1 for true or 0 for false.
 */
public class MonkeyBoolean extends MonkeyType<Boolean> {
    private final Boolean mValue;

    public MonkeyBoolean(Boolean value) {
        super(BOOLEAN);
        mValue = value;
    }

    @Override
    public int getNumBytes() {
        return 2;
    }

    @Override
    public byte[] serialize() {
        return allocate().put((byte) (mValue ? 1 : 0)).array();
    }

    @Override
    public Boolean toJava() {
        return mValue;
    }
}
