package com.garmin.monkeybrains.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A value in the serialized form the device reads: a type byte (the codes of the PRG reader's
 * Fielddef.ValueType) followed by the value's bytes, big-endian.
 *
 * @param <T> the Java type of the value
 */
public abstract class MonkeyType<T> {

    public static final byte NULL = 0;
    public static final byte INT = 1;
    public static final byte FLOAT = 2;
    public static final byte STRING = 3;
    public static final byte ARRAY = 5;
    public static final byte BOOLEAN = 9;
    public static final byte HASH = 11;
    public static final byte LONG = 14;
    public static final byte DOUBLE = 15;
    public static final byte CHAR = 19;
    public static final byte BYTEARRAY = 20;

    public final byte mType;

    protected MonkeyType(byte type) {
        mType = type;
    }

    /**
     * @return the number of bytes serialize gives
     */
    public abstract int getNumBytes();

    /**
     * @return the type byte followed by the value's bytes
     */
    public abstract byte[] serialize();

    /**
     * @return the value as a Java object
     */
    public abstract T toJava();

    /**
     * Adds the strings this value holds to the string block, in order.
     */
    void addStrings(Serializer.StringBlock block) {
    }

    /**
     * Converts parsed JSON data: see fromJava(Object, boolean).
     */
    public static MonkeyType<?> fromJava(Object object) {
        return fromJava(object, true);
    }

    /**
     * Converts a Java value (null, Boolean, Integer, Long, Float, Double, Character, String,
     * byte[], List, Map, and for JSON numbers Short, Byte and BigInteger) to its MonkeyType.
     * JSON has no double type: with isJson a Double becomes a Float, as a decimal literal does in
     * Monkey C. Containers convert their elements the same way.
     *
     * @throws IllegalArgumentException for a value that has no serialized form
     */
    @SuppressWarnings("unchecked")
    public static MonkeyType<?> fromJava(Object object, boolean isJson) {
        if (object == null) {
            return new MonkeyNull();
        } else if (object instanceof MonkeyType) {
            return (MonkeyType<?>) object;
        } else if (object instanceof Boolean) {
            return new MonkeyBoolean((Boolean) object);
        } else if (object instanceof Integer || object instanceof Short || object instanceof Byte) {
            return new MonkeyInt(((Number) object).intValue());
        } else if (object instanceof Long) {
            return new MonkeyLong((Long) object);
        } else if (object instanceof java.math.BigInteger) {
            // Past the range of a long
            throw new IllegalArgumentException("Number " + object + " is too large");
        } else if (object instanceof Float) {
            return new MonkeyFloat((Float) object);
        } else if (object instanceof Double) {
            if (isJson) {
                return new MonkeyFloat(((Double) object).floatValue());
            }
            return new MonkeyDouble((Double) object);
        } else if (object instanceof Character) {
            return new MonkeyChar((Character) object);
        } else if (object instanceof String) {
            return new MonkeyString((String) object);
        } else if (object instanceof byte[]) {
            List<Byte> bytes = new ArrayList<>();
            for (byte b : (byte[]) object) {
                bytes.add(b);
            }
            return new MonkeyByteArray(bytes);
        } else if (object instanceof List) {
            return new MonkeyArray((List<Object>) object, isJson);
        } else if (object instanceof Map) {
            return new MonkeyHash((Map<Object, Object>) object, isJson);
        }
        throw new IllegalArgumentException("Cannot serialize value of type " + object.getClass().getSimpleName());
    }

    /**
     * @return a buffer of getNumBytes bytes with the type byte already put
     */
    protected ByteBuffer allocate() {
        ByteBuffer bb = ByteBuffer.allocate(getNumBytes());
        bb.put(mType);
        return bb;
    }

    /**
     * Converts each element, keeping order.
     */
    static Map<MonkeyType<?>, MonkeyType<?>> convert(Map<Object, Object> map, boolean isJson) {
        Map<MonkeyType<?>, MonkeyType<?>> result = new LinkedHashMap<>();
        for (Map.Entry<Object, Object> e : map.entrySet()) {
            result.put(fromJava(e.getKey(), isJson), fromJava(e.getValue(), isJson));
        }
        return result;
    }
}
