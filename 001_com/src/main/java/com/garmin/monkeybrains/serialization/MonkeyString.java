package com.garmin.monkeybrains.serialization;

/**
 * A string: the type byte, then the 4-byte offset of its text in the string block that
 * Serializer writes ahead of the data.
 */
public class MonkeyString extends MonkeyType<String> {
    private final String mValue;
    private int mOffset;

    public MonkeyString(String value) {
        super(STRING);
        mValue = value;
    }

    @Override
    void addStrings(Serializer.StringBlock block) {
        mOffset = block.add(mValue);
    }

    @Override
    public int getNumBytes() {
        return 5;
    }

    @Override
    public byte[] serialize() {
        return allocate().putInt(mOffset).array();
    }

    @Override
    public String toJava() {
        return mValue;
    }
}
