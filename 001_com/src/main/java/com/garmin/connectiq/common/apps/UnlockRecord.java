package com.garmin.connectiq.common.apps;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Model representing the unlock information associated with a .prg
 * This is the info gathered from the Unlock block of a .prg
 */
public class UnlockRecord {

    /**
     * Bytes after the sentinel and size words: 4 for the flags and 4 for the unit id. The full
     * record is 16 bytes.
     */
    public static final int RECORD_LENGTH = 8;

    private final long mUnitId;

    /**
     * Kept as a long so unsigned 32-bit ids fit. Only the low 32 bits are serialized.
     */
    public UnlockRecord(long unitId) {
        mUnitId = unitId;
    }

    public long getUnitId() {
        return mUnitId;
    }

    /**
     * Transforms the UnlockRecord into a byte array for the unlock record
     */
    byte[] toByteArray() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);
        // Write the header in network byte order - Big Endian.
        daos.writeInt(ExecutableUtils.PrgSectionSentinels.APP_UNLOCK);
        daos.writeInt(RECORD_LENGTH);

        int flags = 0;
        // The (int) cast keeps the low 32 bits, so 4294967295L becomes -1 and is written as FF FF
        // FF FF.
        int unitId = (int) (mUnitId & 0xffffffff);

        // Now convert the variables to Little Endian
        ByteArrayOutputStream byteReversalBaos = new ByteArrayOutputStream();
        DataOutputStream byteReversalDaos = new DataOutputStream(byteReversalBaos);

        // Each value is written big-endian and then copied out in reverse, which gives
        // little-endian. getUnlockRecord undoes this reversal when reading.
        byteReversalDaos.writeInt(flags);
        byte[] flagsBytes = byteReversalBaos.toByteArray();

        for(int i = flagsBytes.length - 1; i >= 0; i--) {
            daos.writeByte(flagsBytes[i]);
        }

        byteReversalBaos = new ByteArrayOutputStream();
        byteReversalDaos = new DataOutputStream(byteReversalBaos);
        byteReversalDaos.writeInt(unitId);
        byte[] unitIDBytes = byteReversalBaos.toByteArray();

        for(int i = unitIDBytes.length - 1; i >= 0; i--) {
            daos.writeByte(unitIDBytes[i]);
        }

        return baos.toByteArray();
    }
}
