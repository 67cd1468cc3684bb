package com.garmin.monkeybrains.serialization;

/**
 * A character: the type byte, then its code as 4 bytes.
 */
public class MonkeyChar extends MonkeyType<Character> {
    private final Character mValue;

    public MonkeyChar(Character value) {
        super(CHAR);
        mValue = value;
    }

    @Override
    public int getNumBytes() {
        return 5;
    }

    @Override
    public byte[] serialize() {
        return allocate().putInt(mValue).array();
    }

    @Override
    public Character toJava() {
        return mValue;
    }
}
