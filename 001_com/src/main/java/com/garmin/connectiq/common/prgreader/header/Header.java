package com.garmin.connectiq.common.prgreader.header;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.Utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

/**
 * Header section of a PRG file. Fields are read in a fixed order. Each group after the versions is
 * optional and is read only while bytes remain, so a short header keeps the constructor defaults.
 */
public class Header extends PrgSection {

    /** Header Version string */
    private static final String HEADER_VERSION = "Header Version";

    /** API Version string */
    private static final String API_VERSION = "API Version";

    /** Background Data Offset string */
    private static final String BACKGROUND_DATA_OFFSET = "Background Data Offset";

    /** Background Code Offset string */
    private static final String BACKGROUND_CODE_OFFSET = "Background Code Offset";

    /** Glance Data Offset string */
    private static final String GLANCE_DATA_OFFSET = "Glance Data Offset";

    /** Glance Code Offset string */
    private static final String GLANCE_CODE_OFFSET = "Glance Code Offset";

    /** App Lock Indicator string */
    private static final String APP_LOCK_INDICATOR = "App Lock Indicator";

    /** Glance Support Indicator string */
    private static final String GLANCE_SUPPORT_INDICATOR = "Glance Support Indicator";

    /** Profiling Enabled Indicator string */
    private static final String PROFILING_ENABLED_INDICATOR = "Profiling Enabled Indicator";

    /** Sensor Pairing Indicator string */
    private static final String SENSOR_PAIRING_SUPPORT_INDICATOR = "Sensor Pairing Support Indicator";

    /** "<token>: <value>" */
    private static final String HEADER_FIELD_FORMAT = "  %s: %s";

    /** Flag indicating that this app supports native glances */
    public static final int HEADER_FLAG_SUPPORTS_GLANCE = 1 << 0;

    /** Flag indicating that profiling is enabled for this app */
    public static final int HEADER_FLAG_PROFILING_ENABLED = 1 << 1;

    /** Flag indicating this app supports sensor pairing */
    public static final int HEADER_FLAG_SUPPORTS_SENSOR_PAIRING = 1 << 2;


    /** Magic number of the file */
    private final int mSentinel;

    /** Header Version */
    private int mHeaderVersion;

    /** ConnectIQ version */
    private ConnectIQVersion mApiVersion;

    /** Background Offsets */
    private Offsets mBackgroundOffsets;

    /** Glance Offsets */
    private Offsets mGlanceOffsets;

    /** App Lock enabled indicator */
    private boolean mAppLockIndicator;

    /** Glance support indicator */
    private boolean mGlanceSupportIndicator;

    /** Profiling enabled indicator */
    private boolean mProfilingEnabledIndicator;

    /** Sensor pairing support indicator */
    private boolean mSensorPairingSupportIndicator;


    /**
     * A data/code offset pair. It stays (0, 0) when the header ends before the matching group.
     */
    public static class Offsets {

        /** Data offset */
        private int mDataOffset;

        /** Code offset */
        private int mCodeOffset;

        /**
         * Constructor
         *
         * @param data Data offset
         * @param code Code offset
         */
        public Offsets(int data, int code) {
            // Values are stored as read, with no range check, so they can be negative.
            mDataOffset = data;
            mCodeOffset = code;
        }

        public int getDataOffset() {
            return mDataOffset;
        }

        public int getCodeOffset() {
            return mCodeOffset;
        }
    }

    /**
     * Constructor
     *
     * @param sentinel Magic number used to identify the file.
     */
    public Header(int sentinel) {
        // write() lists the header version only for the versioned sentinel; writeBytes() writes it back.
        mSentinel = sentinel;
        // Defaults keep the offset getters and write() from seeing null when parse() finds no
        // offset groups.
        mBackgroundOffsets = new Offsets(0, 0);
        mGlanceOffsets = new Offsets(0, 0);
        mAppLockIndicator = false;
        mGlanceSupportIndicator = false;
        mProfilingEnabledIndicator = false;
        mSensorPairingSupportIndicator = false;
    }

    @Override
    public void parse(ByteBuffer data, PrgContext prgContext) {

        // This keeps the whole backing array, not only the remaining bytes, and writeBytes()
        // re-emits all of it. array() throws for buffers with no accessible array.
        mBytes = data.array();

        // Parse version stuff
        mHeaderVersion = Utils.getUnsignedByte(data);
        // get() returns signed bytes, so a version component of 0x80 or above is passed on as a
        // negative value.
        mApiVersion = new ConnectIQVersion(data.get(), data.get(), data.get());

        // Parse bg data & code offsets
        if (data.hasRemaining()) {
            // Both ints are read together, 8 bytes in all. The bytes must follow the version bytes
            // directly.
            mBackgroundOffsets = new Offsets(data.getInt(), data.getInt());
        }

        // Parse app lock
        if (data.hasRemaining()) {
            // Any nonzero byte counts as locked, not only 1.
            mAppLockIndicator = data.get() != 0;
        }

        // Skip two ints, then read the glance offsets, if present
        if (data.hasRemaining()) {
            // These two ints are read only to advance to the glance offsets, and their values are
            // dropped. The whole group is 16 bytes.
            data.getInt();
            data.getInt();
            mGlanceOffsets = new Offsets(data.getInt(), data.getInt());
        }

        // Parse flags if needed
        if (data.hasRemaining()) {
            // Only bits 0 to 2 are examined and other bits are ignored. For example, flags 0x5
            // sets glance support and sensor pairing but not profiling. Indicators are only ever
            // set to true here, so an absent flags word leaves them false.
            int flags = data.getInt();
            if ((flags & HEADER_FLAG_SUPPORTS_GLANCE) != 0) {
                mGlanceSupportIndicator = true;
            }

            if ((flags & HEADER_FLAG_PROFILING_ENABLED) != 0) {
                mProfilingEnabledIndicator = true;
            }

            if ((flags & HEADER_FLAG_SUPPORTS_SENSOR_PAIRING) != 0) {
                mSensorPairingSupportIndicator = true;
            }
        }

        // Pass the offsets on to the context
        prgContext.setOffsets(mBackgroundOffsets, mGlanceOffsets);
    }

    @Override
    public void write(PrintWriter pw) {
        pw.println("HEADER");

        // The header version is only listed for this sentinel
        if (mSentinel == 0xD000D00D) {
            pw.println(String.format(HEADER_FIELD_FORMAT, HEADER_VERSION, Integer.toString(mHeaderVersion)));
        }

        // mApiVersion is null until parse() runs, so calling write() before parse() fails here.
        pw.println(String.format(HEADER_FIELD_FORMAT, API_VERSION, mApiVersion.toString()));
        // Offsets are formatted with %s and print as signed decimal.
        pw.println(String.format(HEADER_FIELD_FORMAT, BACKGROUND_DATA_OFFSET, mBackgroundOffsets.getDataOffset()));
        pw.println(String.format(HEADER_FIELD_FORMAT, BACKGROUND_CODE_OFFSET, mBackgroundOffsets.getCodeOffset()));
        pw.println(String.format(HEADER_FIELD_FORMAT, GLANCE_DATA_OFFSET, mGlanceOffsets.getDataOffset()));
        pw.println(String.format(HEADER_FIELD_FORMAT, GLANCE_CODE_OFFSET, mGlanceOffsets.getCodeOffset()));
        pw.println(String.format(HEADER_FIELD_FORMAT, APP_LOCK_INDICATOR, Boolean.toString(mAppLockIndicator)));
        pw.println(String.format(HEADER_FIELD_FORMAT, GLANCE_SUPPORT_INDICATOR, Boolean.toString(mGlanceSupportIndicator)));
        pw.println(String.format(HEADER_FIELD_FORMAT, PROFILING_ENABLED_INDICATOR, Boolean.toString(mProfilingEnabledIndicator)));
        pw.println(String.format(HEADER_FIELD_FORMAT, SENSOR_PAIRING_SUPPORT_INDICATOR, Boolean.toString(mSensorPairingSupportIndicator)));
        pw.println("END");
    }

    @Override
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException {
        if (mBytes != null) {
            try {
                // Output is the section tag, then the byte length, then the raw bytes. Nothing is
                // written if parse() never ran.
                outputStream.writeInt(mSentinel);
                outputStream.writeInt(mBytes.length);
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (IOException ex) {
                // The IOException is rewrapped with the section name. Only its message is kept.
                String message = String.format("Unable to write '%s' bytes: %s.", "HEADER", ex.getMessage());
                throw new PrgReaderException(message);
            }
        }
    }

    /**
     * Get the API version parsed from the header.
     *
     * @return API version, or null if none was parsed.
     */
    public ConnectIQVersion getApiVersion() {
        return mApiVersion;
    }

    /**
     * Get the background offsets
     *
     * @return Offsets object
     */
    public Offsets getBackgroundOffsets() {
        return mBackgroundOffsets;
    }

    /**
     * Get the glance offsets
     *
     * @return Offsets object
     */
    public Offsets getGlanceOffsets() {
        return mGlanceOffsets;
    }

    /**
     * Get the app lock
     *
     * @return app lock indicator
     */
    public boolean getAppLockIndicator() {
        return mAppLockIndicator;
    }

    /**
     * Get the glance support state
     *
     * @return whether this app supports native glances
     */
    public boolean getGlanceSupportIndicator() {
        return mGlanceSupportIndicator;
    }

    /**
     * Get the profiling enabled state
     *
     * @return whether this app is profiling enabled
     */
    public boolean getProfilingEnabledIndicator() {
        return mProfilingEnabledIndicator;
    }

    /**
     * Get the sensor pairing support state
     *
     * @return whether sensor pairing is supported on this app
     */
    public boolean getSensorPairingSupportIndicator() {
        return mSensorPairingSupportIndicator;
    }
}
