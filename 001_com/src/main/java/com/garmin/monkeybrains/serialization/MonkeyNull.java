/*
 * Stands for null: it writes only its type byte and gives back null from toJava.
 */
package com.garmin.monkeybrains.serialization;

/**
 * The null value: the type byte alone.
 */
public class MonkeyNull extends MonkeyType<Object> {

    public MonkeyNull() {
        super(NULL);
    }

    @Override
    public int getNumBytes() {
        // Only the type byte, so no payload follows it.
        return 1;
    }

    @Override
    public byte[] serialize() {
        return allocate().array();
    }

    @Override
    public Object toJava() {
        return null;
    }
}
