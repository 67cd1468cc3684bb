package com.garmin.connectiq.common.devices;

import com.garmin.connectiq.common.apps.AppTypeManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Base of the device file readers: holds the devices read, their families, the languages they
 * support and the per-device API debug XML files.
 */
public abstract class DevicesReader
{
    /** Devices by id, in the order read. */
    protected final Map<String, Device> mDeviceMap = new LinkedHashMap<>();
    /** Families by id, each parent family before its children. */
    protected final Map<String, DeviceFamily> mFamilyIdToDeviceFamilyMap = new LinkedHashMap<>();
    protected final Map<String, File> mDeviceDebugXmlFileMap = new HashMap<>();
    /** Every language code any part number supports, sorted, without repeats. */
    protected final Set<String> mAllSupportedLanguages = new TreeSet<>();

    /**
     * Reads one devices file.
     */
    public abstract void read(InputStream devices) throws DeviceException, IOException, ParserConfigurationException, SAXException;

    public Map<String, Device> getDeviceMap()
    {
        return mDeviceMap;
    }

    public Map<String, DeviceFamily> getFamilyIdToDeviceFamilyMap()
    {
        return mFamilyIdToDeviceFamilyMap;
    }

    public Map<String, File> getDeviceDebugXmlFileMap()
    {
        return mDeviceDebugXmlFileMap;
    }

    public List<String> getAllSupportedLanguages()
    {
        return new ArrayList<>(mAllSupportedLanguages);
    }

    /**
     * A device whose worldwide part number runs a platform version with super app support runs
     * widgets as watch apps, so it also accepts the widget app type, with the watch app's limits.
     */
    public void enableWidgetSupportForSuperAppDevices()
    {
        for (Device device : mDeviceMap.values())
        {
            List<Device.AppTypeContext> contexts = device.getSupportedAppTypeContexts();
            if (contexts == null || device.supportsAppType(AppTypeManager.AppType.WIDGET)
                    || !device.getConnectIQVersion(device.getWorldwidePartNumber()).hasSuperAppSupport())
            {
                continue;
            }
            for (Device.AppTypeContext context : new ArrayList<>(contexts))
            {
                if (context.getAppType() == AppTypeManager.AppType.WATCH_APP)
                {
                    contexts.add(new Device.AppTypeContext(AppTypeManager.AppType.WIDGET, context.getMemoryLimit(), context.getPrgLimit()));
                }
            }
        }
    }
}
