/*
 * Turns a Java list into element wrappers once, at construction, then writes them in list order
 * after the element count. Serializer calls addStrings first so nested strings get their offsets,
 * then serialize.
 */
package com.garmin.monkeybrains.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An array: the type byte, the 4-byte element count, then each element serialized in turn.
 */
public class MonkeyArray extends MonkeyType<List<Object>> {
    private final List<MonkeyType<?>> mList = new ArrayList<>();

    public MonkeyArray(List<Object> list, boolean isJson) {
        super(ARRAY);
        for (Object obj : list) {
            // fromJava picks each element's wrapper, and isJson is passed unchanged to every
            // element.
            mList.add(fromJava(obj, isJson));
        }
    }

    @Override
    void addStrings(Serializer.StringBlock block) {
        // Each nested MonkeyString takes its block offset here, so this must run before serialize
        // writes it.
        for (MonkeyType<?> value : mList) {
            value.addStrings(block);
        }
    }

    @Override
    public int getNumBytes() {
        // 5 covers the type byte and the element count, and each element adds its own size. For
        // example, a MonkeyInt and a MonkeyBoolean give 5 + 5 + 2 = 12.
        int numBytes = 5;
        for (MonkeyType<?> value : mList) {
            numBytes += value.getNumBytes();
        }
        return numBytes;
    }

    @Override
    public byte[] serialize() {
        ByteBuffer bb = allocate();
        bb.putInt(mList.size());
        for (MonkeyType<?> value : mList) {
            bb.put(value.serialize());
        }
        return bb.array();
    }

    @Override
    public List<Object> toJava() {
        List<Object> result = new ArrayList<>();
        for (MonkeyType<?> value : mList) {
            result.add(value.toJava());
        }
        return result;
    }
}
