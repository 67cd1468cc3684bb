package com.garmin.monkeybrains.prgreader;

import java.nio.ByteBuffer;

import javax.xml.bind.DatatypeConverter;

public class EntryPoint {

    /**
     * Enumeration of all possible App types.
     */
    public enum AppType {
        WATCH_FACE(0),
        WATCH_APP(1),
        DATA_FIELD(2),
        WIDGET(3),
        BACKGROUND(4),
        AUDIO_CONTENT_PROVIDER(5),
        UNKNOWN(0xFF);

        private final int value;

        AppType(int value) {
            this.value = value;
        }

        /**
         * @param value integer value of App type
         * @return AppType from the given int
         */
        public static AppType convertToAppType(int value) {
            // Any value with no matching constant, such as 6, falls through to UNKNOWN.
            for (AppType type : AppType.values()) {
                if (value == type.value) {
                    return type;
                }
            }

            return UNKNOWN;
        }
    }

    /** Hex string of UUID */
    String mUuid;

    /** The monkeybrains module that houses the app definition */
    int mModule;

    /** String table index of the app's class name */
    int mSymbol;

    /** String table index of the app's screen label */
    int mLabel;


    int mIconOffset;
    int mFlags;

    /**
     * Reads one fixed 36-byte record in this order: 16 UUID bytes, then module, symbol, label,
     * icon offset and flags as ints in the buffer's byte order. Changing the order shifts every
     * later field.
     */
    void parse(ByteBuffer buffer) {
        byte[] uuidBytes = new byte[16]; // UUID is 16 bytes long
        buffer.get(uuidBytes);
        // Two uppercase hex characters per byte, so always 32 characters.
        mUuid = DatatypeConverter.printHexBinary(uuidBytes);
        mModule = buffer.getInt();
        mSymbol = buffer.getInt();
        mLabel = buffer.getInt();
        mIconOffset = buffer.getInt();
        mFlags = buffer.getInt();
    }

    /**
     * @return UUID of App as a hex string value.
     */
    public String getUuid() {
        return mUuid;
    }

    /**
     * @return int representing the monkeybrains module that houses the app definition
     */
    public int getModule() {
        return mModule;
    }

    /**
     * @return int representing String table index of the app's class name
     */
    public int getSymbol() {
        return mSymbol;
    }

    /**
     * @return int representing String table index of the app's screen label
     */
    public int getLabel() {
        return mLabel;
    }

    /**
     * @return offset into icon table for app's icon
     */
    public int getIconOffset() {
        return mIconOffset;
    }

    public int getFlags() {
        return mFlags;
    }

    /**
     * Extracts the App Type from the flags int (lowest byte).
     */
    public AppType getAppType() {
        // Only the low byte selects the type; flags 0x0102 give 0x02, DATA_FIELD.
        int masked = (mFlags & 0xFF);
        return AppType.convertToAppType(masked);
    }
}
