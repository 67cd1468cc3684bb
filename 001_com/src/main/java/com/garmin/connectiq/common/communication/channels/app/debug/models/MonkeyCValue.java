/*
 * A typed debugger value: a Type tag plus a Java object decoded from the hex text in a reply. The
 * string constructor parses the tag as hex. The byte constructor maps the tag through
 * Type.fromByte and decodes the value by type. equals and hashCode combine type and value, so
 * instances serve as keys in the object and hash detail maps.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.models;

import java.nio.ByteBuffer;

public class MonkeyCValue
{
    public enum Type
    {
        NULL(0),
        INT(1),
        FLOAT(2),
        STRING(3),
        OBJECT(4),
        ARRAY(5),
        METHOD(6),
        CLASSDEF(7),
        SYMBOL(8),
        BOOLEAN(9),
        MODULEDEF(10),
        HASH(11),
        RESOURCE(12),
        PRIMITIVE_OBJECT(13),
        LONG(14),
        DOUBLE(15),
        WEAK_POINTER(16),
        PRIMITIVE_MODULE(17),
        SYSTEM_POINTER(18),
        CHAR(19),
        BYTE_ARRAY(20),
        SYSTEM_DATA(21),
        RESOURCEID(22);

        public int value;

        Type(int value)
        {
            this.value = value;
        }

        /**
         * Indexes values() by the byte, which works because each constant's value equals its
         * declared position; a byte outside 0–22 throws ArrayIndexOutOfBoundsException.
         */
        public static Type fromByte(byte type)
        {
            return Type.values()[type];
        }

        public byte toByte()
        {
            return (byte) value;
        }
    }

    private final Type mType;
    private final Object mValue;

    public MonkeyCValue(String type, String value)
    {
        // The tag is hex text, so "0e" gives 14, LONG; Byte.parseByte accepts values only up to
        // "7f".
        this(Byte.parseByte(type, 16), value);
    }

    public MonkeyCValue(byte type, String value)
    {
        mType = Type.fromByte(type);
        switch(mType)
        {
            case NULL:
                mValue = null;
                break;
            case INT:
            case SYMBOL:
            case CLASSDEF:
            case RESOURCEID:
                // The value is parsed as a long and then truncated, so a full 32-bit word such as
                // "ffffffff" becomes -1 instead of failing int parsing.
                mValue = Long.valueOf(value,16).intValue();
                break;
            case FLOAT:
                // The hex is the raw IEEE 754 bit pattern, so "3f800000" gives 1.0f.
                mValue = Float.intBitsToFloat(Long.valueOf(value,16).intValue());
                break;
            case BOOLEAN:
                // Only a value that parses to exactly 1 is true; "0" and "2" both give false.
                mValue = Long.parseLong(value,16) == 1;
                break;
            case CHAR:
                int cInt = Long.valueOf(value,16).intValue();
                // The code is stored as four big-endian bytes, so "41" becomes {0, 0, 0, 0x41}.
                mValue = ByteBuffer.allocate(4).putInt(cInt).array();
                break;
            case STRING:
            case OBJECT:
            case ARRAY:
            case HASH:
            case LONG:
            case DOUBLE:
            case BYTE_ARRAY:
            case RESOURCE:
            case PRIMITIVE_OBJECT:
            case WEAK_POINTER:
            case PRIMITIVE_MODULE:
                // For these types the value is kept as the 32-bit number from the reply, not as
                // decoded content.
                mValue = Long.valueOf(value,16).intValue();
                break;
            default:
                // METHOD, MODULEDEF, SYSTEM_POINTER and SYSTEM_DATA fall here and carry no value.
                mValue = null;
                break;
        }
    }

    public MonkeyCValue(Type type, Object value)
    {
        mType = type;
        mValue = value;
    }

    @Override
    public String toString()
    {
        switch(mType)
        {
            case STRING:
            case OBJECT:
            case ARRAY:
            case HASH:
            case LONG:
            case DOUBLE:
            case BYTE_ARRAY:
                // These types show the stored number as uppercase hex, so 26 prints as "OBJECT:
                // <0x1A>".
                return mType.name() + ": " + (mValue != null ? "<0x" + Integer.toHexString((int) mValue).toUpperCase() + ">" : "null");
            default:
                return mType.name() + ": " + (mValue != null ? mValue.toString() : "null");
        }
    }

    public Type getType()
    {
        return mType;
    }

    public Object getValue()
    {
        return mValue;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof MonkeyCValue))
        {
            return false;
        }
        final MonkeyCValue otherVal = (MonkeyCValue) obj;

        boolean typeEqual = mType.equals(otherVal.getType());
        boolean valueEqual;
        if(mValue == null)
        {
            valueEqual = otherVal.getValue() == null;
        }
        else
        {
            valueEqual = mValue.equals(otherVal.getValue());
        }
        return typeEqual && valueEqual;
    }

    @Override
    public int hashCode()
    {
        int hash = 3;
        hash = 53 * hash + mType.hashCode();
        if(mValue != null)
        {
            hash = 53 * hash + mValue.hashCode();
        }
        return hash;
    }
}
