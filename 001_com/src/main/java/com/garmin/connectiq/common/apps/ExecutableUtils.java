package com.garmin.connectiq.common.apps;

import com.garmin.connectiq.common.prgreader.PrgReader;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.appstoresignature.AppStoreSignatureBlock;
import com.garmin.connectiq.common.prgreader.appunlock.AppUnlock;
import com.garmin.connectiq.common.prgreader.developersignature.DeveloperSignatureBlock;
import com.garmin.connectiq.common.signing.ConnectIQSignature;
import com.garmin.connectiq.common.signing.DeveloperSignature;
import com.garmin.connectiq.common.signing.StoreSignature;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Info/Utils for executable files
 */

public class ExecutableUtils {
    /**
     * The top four bits of an address select its section. SYMBOL_SECTION equals Integer.MIN_VALUE
     * as a Java int, so it is negative.
     */
    public static class PrgSectionOffsets {
        public static final int DATA_SECTION          = 0x00000000;
        public static final int CODE_SECTION          = 0x10000000;
        public static final int API_DATA_SECTION      = 0x20000000;
        public static final int API_CODE_SECTION      = 0x30000000;
        public static final int API_NATIVE_SECTION    = 0x40000000;
        public static final int EXTENDED_CODE_SECTION = 0x50000000;
        public static final int NATIVE_SECTION        = 0x60000000;
        public static final int SYMBOL_SECTION        = 0x80000000;
    }

    /**
     * Each value is a 4-byte marker written with writeInt, most significant byte first. Values at
     * or above 0x80000000 are negative ints, so compare them as ints, not as longs.
     */
    public static class PrgSectionSentinels {
        public static final int HEADER                        = 0xD000D000;
        public static final int HEADER_VERSIONED              = 0xD000D00D;
        public static final int ENTRY_POINTS                  = 0x6060C0DE;
        public static final int PERMISSIONS                   = 0x6000DB01;
        public static final int DATA                          = 0xDA7ABABE;
        public static final int CODE                          = 0xC0DEBABE;
        public static final int EXTENDED_CODE                 = 0xC0DE10AD;
        public static final int DEBUG                         = 0xD0000D1E;
        public static final int PC_TO_LINE_NUM                = 0xC0DE7AB1;
        public static final int CLASS_IMPORT                  = 0xC1A557B1;
        public static final int EXCEPTIONS                    = 0x0ECE7105;
        public static final int EXTENDED_EXCEPTIONS           = 0xEECE7105;
        public static final int SYMBOLS                       = 0x5717B015;
        public static final int SETTINGS                      = 0x5E771465;
        public static final int APP_UNLOCK                    = 0xD011AAA5;
        public static final int RESOURCE_BLOCK                = 0xF00D600D;
        public static final int BACKGROUND_RESOURCE_BLOCK     = 0xDEFECA7E;
        public static final int GLANCE_RESOURCE_BLOCK         = 0xD00DFACE;
        public static final int APP_STORE_SIGNATURE_BLOCK     = 0x00005161;
        public static final int DEVELOPER_SIGNATURE_BLOCK     = 0xE1C0DE12;
        public static final int STRING_RESOURCE_SYMBOLS       = 0xBAADA555;
        public static final int COMPLICATIONS                 = 0xFACEDA7A;
        public static final int WATCHFACE_CONFIG              = 0xFACE00FF;
        public static final int NATIVE_LIBRARY                = 0xE1FFB10B;
    }

    public static class PrgClassdefSentinels {
        public static final int CLASS_DEF           = 0xC1A55DEF;
        public static final int CLASS_DEF_VARIABLE  = 0xC2A55DEF;
    }

    public static class PrgResourceRecordSentinels {
        public static final int ANIMATION               = 0x2001600D;
        public static final int BITMAP                  = 0x0C11EE5E;
        public static final int FONT                    = 0x0000F047;
        public static final int FONT_UNICODE            = 0x0000F23B;
        public static final int ADVANCED_IMAGE_FORMAT   = 0x1C00001C;
    }

    public static class PrgBlockSizes {
        public static final int DEVELOPER_SIGNATURE = 1036;
        public static final int STORE_SIGNATURE     = 520;
        public static final int STORE_ID            = 28;
    }

    public static class PrgFontResourceSentinels {
        public static final int GLYPH_SENTINEL = 0xD000000D;
        public static final int COMPRESSED_GLYPH_SENTINEL = 0xCD00000D;
    }

    // Constant written at the end of a .prg file [length of 8 bytes]
    public static final byte[] TERMINATOR = new byte[8];

    /**
     * Reads the developer signature block of a .prg
     * @param prgBytes Byte array of the .prg to read contents of
     * @return PrgReader with only the developer signature block read
     * @throws ConnectIQSignature.InvalidSignatureFormatException thrown if there is an issue parsing the dev. sig. block
     */
    public static PrgReader readDeveloperSignature(byte[] prgBytes) throws
            ConnectIQSignature.InvalidSignatureFormatException {
        PrgReader reader = null;
        // Only the developer signature section is parsed. The stream closes on return, so the
        // reader is used only for what it has already parsed.
        try (DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(prgBytes))) {
            reader = new PrgReader(inputStream);
            reader.parse(PrgReader.PrgSectionType.DEVELOPER_SIGNATURE);
        } catch (IOException | PrgReaderException e) {
            // Read and parse failures both become a format error, and the original cause is not
            // kept.
            throw new ConnectIQSignature.InvalidSignatureFormatException();
        }
        return reader;
    }

    /**
     * Reads the developer signature information from a .prg
     * @param prgFile .prg file to read developer signature from
     * @return DeveloperSignature parsed from the .prg file
     * @throws IOException thrown if the .prg file cannot be read
     * @throws ConnectIQSignature.InvalidSignatureFormatException thrown if there is an issue parsing the dev. sig. block
     */
    public static DeveloperSignature getDeveloperSignatureFromPrg(File prgFile) throws IOException,
            ConnectIQSignature.InvalidSignatureFormatException {
        byte[] prgBytes = FileUtils.readFileToByteArray(prgFile);

        PrgReader reader = readDeveloperSignature(prgBytes);

        // Null when the .prg has no developer signature section; the cast then passes null through
        // and the overload below returns null.
        PrgSection section = reader.getParsedSection(PrgReader.PrgSectionType.DEVELOPER_SIGNATURE);
        DeveloperSignatureBlock devSigBlock = (DeveloperSignatureBlock) section;

        return getDeveloperSignatureFromPrg(devSigBlock);
    }

    /**
     * Reads the developer signature information from a DeveloperSignatureBlock from a .prg
     * @param devSig DeveloperSignatureBlock from a .prg file to read developer signature from
     * @return DeveloperSignature parsed from the .prg file
     * @throws IOException thrown if the .prg file cannot be read
     * @throws ConnectIQSignature.InvalidSignatureFormatException thrown if there is an issue parsing the dev. sig. block
     */
    public static DeveloperSignature getDeveloperSignatureFromPrg(DeveloperSignatureBlock devSig) throws
            IOException, ConnectIQSignature.InvalidSignatureFormatException {
        // A missing block gives null rather than an exception.
        if (devSig == null) { return null; }

        byte[] signature = devSig.getSignature();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(baos);

        // Rebuilds the block as a big-endian sentinel, a 4-byte length and the raw signature, so n
        // signature bytes give an array of n + 8 bytes.
        outputStream.writeInt(PrgSectionSentinels.DEVELOPER_SIGNATURE_BLOCK);
        outputStream.writeInt(signature.length);
        outputStream.write(signature);
        // The byte array stays available after close.
        outputStream.close();

        return new DeveloperSignature(baos.toByteArray());
    }

    /**
     * Reads the app store signature block of a .prg
     * @param prgBytes Byte array of the .prg to read contents of
     * @return PrgReader with only the app store signature block read
     * @throws ConnectIQSignature.InvalidSignatureFormatException if there is an issue parsing the app store signature block
     */
    public static PrgReader readAppStoreSignature(byte[] prgBytes) throws
            ConnectIQSignature.InvalidSignatureFormatException {
        PrgReader reader = null;
        try (DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(prgBytes))) {
            reader = new PrgReader(inputStream);
            reader.parse(PrgReader.PrgSectionType.APP_STORE_SIGNATURE);
        } catch (IOException | PrgReaderException e) {
            throw new ConnectIQSignature.InvalidSignatureFormatException();
        }
        return reader;
    }

    /**
     * Reads the store signature information from a .prg
     * @param prgFile .prg file to read store signature from
     * @return StoreSignature parsed from the .prg file
     * @throws ConnectIQSignature.InvalidSignatureFormatException if there is an issue parsing the app store signature block
     * @throws IOException thrown when the prg cannot be read
     */
    public static StoreSignature getStoreSignatureFromPrg(File prgFile) throws ConnectIQSignature.InvalidSignatureFormatException,
            IOException {
        byte[] prgFileBytes = FileUtils.readFileToByteArray(prgFile);
        PrgReader reader = readAppStoreSignature(prgFileBytes);

        // Null when no store signature section is present, which makes the overload below return
        // null.
        PrgSection section = reader.getParsedSection(PrgReader.PrgSectionType.APP_STORE_SIGNATURE);
        AppStoreSignatureBlock storeSigBlock = (AppStoreSignatureBlock) section;

        return getStoreSignatureFromPrg(storeSigBlock);
    }

    /**
     * Reads the store signature information from a AppStoreSignatureBlock from a .prg
     * @param storeSig AppStoreSignatureBlock from a .prg file to read store signature from
     * @return StoreSignature parsed from the .prg file
     * @throws IOException thrown if the signature bytes cannot be written
     * @throws ConnectIQSignature.InvalidSignatureFormatException thrown if the store signature is invalid
     */
    public static StoreSignature getStoreSignatureFromPrg(AppStoreSignatureBlock storeSig) throws
            IOException, ConnectIQSignature.InvalidSignatureFormatException {
        if (storeSig == null) { return null; }

        byte[] signature = storeSig.getSignature();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(baos);

        outputStream.writeInt(PrgSectionSentinels.APP_STORE_SIGNATURE_BLOCK);
        outputStream.writeInt(signature.length);
        outputStream.write(signature);
        outputStream.close();

        return new StoreSignature(baos.toByteArray());
    }

    /**
     * Removes the signature from a .prg and ends it with the TERMINATOR sequence
     * @param prgBytes - prg byteArray to modify
     * @param indexOfSignature - index of the beginning of the signature to strip
     * @return unsigned .prg as raw bytes
     */
    public static byte[] stripSignatureFromPrg(byte[] prgBytes, int indexOfSignature) {
        // Everything from indexOfSignature onward is dropped, the old terminator included. For
        // example, index 1000 gives a 1008-byte result. The index must lie between 0 and
        // prgBytes.length.
        byte[] strippedPrg = new byte[indexOfSignature + TERMINATOR.length];
        System.arraycopy(prgBytes, 0, strippedPrg, 0, indexOfSignature);
        System.arraycopy(TERMINATOR, 0, strippedPrg, indexOfSignature, TERMINATOR.length);
        return strippedPrg;
    }

    /**
     * Reads the unlock record of a .prg if present
     * @param prgBytes Byte array of the .prg to read contents of
     * @return PrgReader with only the app unlock block read
     * @throws Exception if the unlock record cannot be parsed
     */
    public static PrgReader readUnlockRecord(byte[] prgBytes) throws
            Exception {
        PrgReader reader = null;
        try (DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(prgBytes))) {
            reader = new PrgReader(inputStream);
            reader.parse(PrgReader.PrgSectionType.APP_UNLOCK);
        } catch (IOException | PrgReaderException e) {
            // Read and parse failures both become one generic Exception, and the original cause is
            // not kept.
            throw new Exception("Invalid unlock on PRG!");
        }
        return reader;
    }

    /**
     * Adds an unlock record for a device to a PRG file
     * @param prgBytes Byte array of the .prg to read contents of
     * @param unitId - ID of the device to unlock the PRG for
     * @return byte[] containing the new PRG file bytes with the unlock record
     * @throws Exception if there is an issue parsing the app unlock block or an unlock record already exists
     */
    public static byte[] unlockPrg(byte[] prgBytes, long unitId) throws
            Exception {
        PrgReader reader = readUnlockRecord(prgBytes);
        PrgSection section = reader.getParsedSection(PrgReader.PrgSectionType.APP_UNLOCK);
        AppUnlock appUnlock = (AppUnlock) section;
        
        // A .prg may hold at most one unlock record.
        if(appUnlock != null) {
            throw new Exception("Attempting to add an unlock to a PRG that already has an unlock record!");
        }

        UnlockRecord unlock = new UnlockRecord(unitId);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The last 8 bytes are taken to be the terminator. The 16-byte record goes in front of it
        // and the terminator is written again: a 2000-byte .prg becomes 1992 + 16 + 8 = 2016
        // bytes. Input shorter than 8 bytes throws.
        baos.write(prgBytes, 0, prgBytes.length - TERMINATOR.length);
        baos.write(unlock.toByteArray());
        baos.write(TERMINATOR);

        byte[] unlockBytes = baos.toByteArray();
        baos.close();
        return unlockBytes;
    }

    /**
     * Get the unlock for a PRG if present
     * @param prgBytes Byte array of the .prg to read contents of
     * @return new UnlockRecord with unlock record information, or null if the PRG has no unlock
     * @throws Exception if the unlock is invalid
     */
    public static UnlockRecord getUnlockRecord(byte[] prgBytes) throws Exception {
        PrgReader reader = readUnlockRecord(prgBytes);
        PrgSection section = reader.getParsedSection(PrgReader.PrgSectionType.APP_UNLOCK);
        AppUnlock appUnlock = (AppUnlock) section;
        // An offset of 0 is treated as no record, the same as a null section.
        int indexOfUnlockRecord = reader.getSectionOffset(PrgReader.PrgSectionType.APP_UNLOCK);

        UnlockRecord unlock = null;
        if(appUnlock != null && indexOfUnlockRecord != 0) {
            // Reading starts at the record's own sentinel, not at the start of the file.
            ByteArrayInputStream bais = new ByteArrayInputStream(prgBytes, indexOfUnlockRecord, prgBytes.length - indexOfUnlockRecord);
            DataInputStream dis = new DataInputStream(bais);

            int sentinel = dis.readInt();
            if (sentinel != PrgSectionSentinels.APP_UNLOCK) { throw new Exception("Invalid unlock record sentinel!"); }
            int size = dis.readInt();
            // The size field counts only the flags and the unit id, not the sentinel and size
            // words in front of it.
            if (size != UnlockRecord.RECORD_LENGTH) { throw new Exception("Invalid unlock record size!"); }

            int flags = dis.readInt();
            // Only zero flags are accepted, so their byte order never matters here.
            if (flags != 0) { throw new Exception("Unknown unlock record flags encountered!"); }

            byte[] unitIdBytes = new byte[4];
            // The unit id is stored little-endian. Reversing the bytes lets readInt decode it, so
            // stored bytes 78 56 34 12 read as 0x12345678.
            for(int i = unitIdBytes.length - 1; i >= 0; i--) {
                unitIdBytes[i] = dis.readByte();
            }

            ByteArrayInputStream unitIdBais = new ByteArrayInputStream(unitIdBytes, 0, unitIdBytes.length);
            DataInputStream unitIdDais = new DataInputStream(unitIdBais);
            // The mask keeps the id unsigned: bytes FF FF FF FF read as -1 and become 4294967295.
            long unitID = (unitIdDais.readInt() & 0xffffffffL);

            unlock = new UnlockRecord(unitID);
        }

        return unlock;
    }
}
