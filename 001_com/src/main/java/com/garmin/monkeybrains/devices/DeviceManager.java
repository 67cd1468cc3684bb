/*
 * Wraps a parsed device catalogue, read from an XML stream or a JSON file, and answers lookups for
 * devices, device families, supported languages and per-device debug XML files. Both the XML and
 * JSON constructors parse first and then delegate to the constructor taking a DevicesReader. That
 * constructor checks that every part number of every device has a Connect IQ version, then enables
 * widget support for super app devices on the reader, so later queries see the adjusted data. The
 * root folder is the one passed in, or the Monkeybrains default when null, which is what the XML
 * constructor passes.
 */
package com.garmin.monkeybrains.devices;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.devices.DeviceException;
import com.garmin.connectiq.common.devices.DeviceFamily;
import com.garmin.connectiq.common.devices.DevicesJsonReader;
import com.garmin.connectiq.common.devices.DevicesReader;
import com.garmin.connectiq.common.devices.DevicesXmlReader;
import com.garmin.monkeybrains.Monkeybrains;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DeviceManager {

    /**
     * Parsing lives in a static helper because the constructors must hand the parsed reader
     * straight to this(...), which has to be their first statement.
     */
    private static DevicesXmlReader readStreamIntoDevicesXmlReader(InputStream devicesXml) throws DeviceException, ParserConfigurationException, IOException, SAXException {
        DevicesXmlReader reader = new DevicesXmlReader();
        reader.read(devicesXml);
        return reader;
    }

    private static DevicesJsonReader readStreamIntoDevicesJsonReader(File devicesJson) throws DeviceException, IOException {
        DevicesJsonReader reader = new DevicesJsonReader();
        reader.read(devicesJson);
        return reader;
    }
    
    private final DevicesReader mReader;
    
    private final File mDevicesRootFolder;

    public DeviceManager(InputStream devicesXml) throws DeviceException, ParserConfigurationException, IOException, SAXException {
        this(readStreamIntoDevicesXmlReader(devicesXml), null);
    }

    public DeviceManager(File devicesJson) throws DeviceException, IOException {
        // The JSON file itself is passed on as the root folder value, so getDevicesRootFolder
        // returns that file for this constructor.
        this(readStreamIntoDevicesJsonReader(devicesJson), devicesJson);
    }

    /**
     * 
     * @param reader The parsed devices file
     * @param devicesRootFolder The root folder for the devices schemas (path to devices.xml) and bitmaps, etc.
     * @throws DeviceException If the reader is missing the Connect IQ version for a device part number
     */
    public DeviceManager(DevicesReader reader, File devicesRootFolder) throws DeviceException {
        mReader = reader;
        // A null folder falls back to the Monkeybrains default, so getDevicesRootFolder does not
        // return null from this path.
        mDevicesRootFolder = devicesRootFolder != null ? devicesRootFolder : Monkeybrains.getDevicesRootFolder();

        // The first part number without a Connect IQ version throws, so the constructor fails and
        // no manager is returned.
        for (Map.Entry<String, Device> entry : mReader.getDeviceMap().entrySet()) {
            final Device device = entry.getValue();
            final Map<String, Device.PartNumberContext> partNumbers = device.getPartNumbers();
            for (Map.Entry<String, Device.PartNumberContext> partNumber : partNumbers.entrySet()) {
                if (partNumber.getValue().getConnectIQVersion() == null) {
                    throw new DeviceException("Missing connect IQ version for part number " + partNumber.getKey());
                }
            }
        }

        // Runs only after every part number passed the check above.
        mReader.enableWidgetSupportForSuperAppDevices();
    }
    
    /**
     * Map lookup, so an unknown device id yields null.
     */
    public Device getDevice(String deviceId) {
        return mReader.getDeviceMap().get(deviceId);
    }
    
    public List<String> getDeviceIds() {
        // A new list is built on each call, so callers can reorder or trim it without touching the
        // reader's map; order follows the map's iteration order.
        return new ArrayList<>(mReader.getDeviceMap().keySet());
    }
    
    public List<Device> getDevices() {
        return new ArrayList<>(mReader.getDeviceMap().values());
    }
    
    public DeviceFamily getDeviceFamily(String familyId) {
        return mReader.getFamilyIdToDeviceFamilyMap().get(familyId);
    }
    
    public List<DeviceFamily> getDeviceFamilies() {
        return new ArrayList<>(mReader.getFamilyIdToDeviceFamilyMap().values());
    }

    public List<String> getAllSupportedLanguages() {
        return mReader.getAllSupportedLanguages();
    }
    
    public File getDeviceDebugXmlFile(String deviceId) {
        return mReader.getDeviceDebugXmlFileMap().get(deviceId);
    }

    /**
     * 
     * @return The root folder for the devices schemas (path to devices.xml) and bitmaps, etc.
     */
    public File getDevicesRootFolder() {
        return mDevicesRootFolder;
    }

}
