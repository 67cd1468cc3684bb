package com.garmin.connectiq.common.barrels;

import com.garmin.connectiq.common.debug.DataEntryOffsetTableEntry;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.manifest.BarrelManifestFile;
import com.garmin.connectiq.common.manifest.BarrelManifestReader;
import com.garmin.connectiq.common.manifest.ManifestException;
import com.garmin.connectiq.common.manifest.PermissionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Monkey Barrel File Reader
 */
public class MonkeyBarrelReader {

    ///////////////////////////////// Instance Variables //////////////////////////////////////////

    private final PermissionManager mPermissionManager;
    /**
     * Handed to every BarrelManifestReader built in read, together with the permission manager.
     */
    private final List<Device> mSupportedDevices;


    ///////////////////////////////// Public Methods //////////////////////////////////////////////

    /**
     * Constructor
     * @param permissionManager the manager that figures out which permissions are supported
     * @param supportedDevices The devices supported by the SDK.
     */
    public MonkeyBarrelReader(PermissionManager permissionManager, List<Device> supportedDevices) {
        mPermissionManager = permissionManager;
        mSupportedDevices = supportedDevices;
    }

    /**
     * Reads a Barrel file and returns a MonkeyBarrel containing the file data.
     * Throws a ZipException if the file is not make up of a valid Zip Archive.
     *
     * @param barrelFile A Barrel (.iqb) file
     * @return A data structure representing the contents of the Barrel file
     * @throws ZipException the file is not encoded as a valid ZIP archive
     * @throws IOException there were problems reading the file from disk
     * @throws ManifestException there is a problem with the manifest file
     * @throws ParserConfigurationException parser is not correctly configured
     * @throws SAXException there transient problems getting the file read
     * @throws com.garmin.connectiq.common.debug.DataEntryOffsetTableEntry.InvalidTypeException
     *                                      this exception should never occur
     */
    public MonkeyBarrel read(File barrelFile) throws ZipException, IOException,
            ManifestException, ParserConfigurationException, SAXException,
            DataEntryOffsetTableEntry.InvalidTypeException {
        // All entries are read from this one open archive. The manifest stream comes from it, so
        // every read must finish before close.
        ZipFile openedBarrel = new ZipFile(barrelFile);
        try {
            BarrelManifestFile manifest = readManifestFile(openedBarrel);
            // The jungle and contents are read after the manifest, from the same open archive.
            byte[] jungleFile = readJungleFile(openedBarrel);
            List<File> contents = readContentsFolder(openedBarrel);
            return new MonkeyBarrel(manifest, jungleFile, contents);
        } finally {
            // Closed only after all three reads have returned or one of them has failed.
            openedBarrel.close();
        }
    }


    ///////////////////////////////// Private Methods /////////////////////////////////////////////

    /**
     * Extracts the Manifest for the Barrel.
     *
     * @param barrelFile The zip file that makes up the barrel
     * @return the barrel manifest file
     * @throws ManifestException an error parsing the manifest file
     * @throws IOException error occurred reading up the entry
     */
    private BarrelManifestFile readManifestFile(ZipFile barrelFile) throws ManifestException,
                                                                           IOException {
        // The manifest is looked up by the fixed name "manifest.xml" at the archive root.
        ZipEntry entry = barrelFile.getEntry("manifest.xml");
        InputStream manifestStream = barrelFile.getInputStream(entry);
        BarrelManifestReader reader = new BarrelManifestReader(manifestStream, mPermissionManager,
                                                               mSupportedDevices);
        // read() is cast to BarrelManifestFile, the type this reader stores in the barrel.
        return (BarrelManifestFile) reader.read();
    }

    /**
     * Extracts the Jungle for the Barrel.
     *
     * @param barrelFile The zip file that makes up the barrel
     * @return the jungle file as a byte array
     */
    private byte[] readJungleFile(ZipFile barrelFile) {
        // TODO: Implement
        return new byte[0];
    }

    /**
     * Extracts the contents of the barrel.
     *
     * @param barrelFile The zip file that makes up the barrel
     * @return the files/folders that make up the barrel
     */
    private List<File> readContentsFolder(ZipFile barrelFile) {
        // TODO: Implement
        return new ArrayList<File>(0);
    }
}
