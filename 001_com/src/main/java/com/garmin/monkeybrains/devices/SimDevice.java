/*
 * Builds a simulator-side Device by copying another device's properties into a new instance. Most
 * values are read straight from the source, but orientation is fixed to GFX_ORNTN_0, the pixel
 * format is requested with false, and the argument following supportsGPU is the literal false
 * rather than a value taken from the source.
 */
package com.garmin.monkeybrains.devices;

import com.garmin.connectiq.common.devices.Device;

/**
 * Device class for use in the simulator backend.
 * 
 */
public class SimDevice extends Device {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param device A device object to copy
     */
    public SimDevice(Device device) {
        // Arguments are positional and must match the Device constructor's order exactly; shifting
        // one silently swaps two same-typed properties.
        super(device.getId(),
              device.getName(),
              device.getPartNumbers(),
              Device.Orientation.GFX_ORNTN_0,
              device.getBitsPerPixel(),
              device.getPixelFormat(false),
              device.getPalette(),
              device.getLauncherIcon(),
              device.getComplicationIcon(),
              device.getSupportedAppTypeContexts(),
              device.getDeviceFamilyId(),
              device.getScreenResolution(),
              device.getWorldwidePartNumber(),
              device.supportsOrientationChange(),
              device.getMenuBarHeight(),
              device.supportsAntiAliasedFonts(),
              device.supportsAlphaBlending(),
              device.getImageFormats(),
              device.supportsGPU(),
              false,
              device.supportsControlBar(),
              device.supportsActionMenu(),
              device.getCodePageSize(),
              device.getSupportedAPIAnnotations(),
              device.supportsMenu2Divider(),
              device.getDeviceVersion(),
              device.getOutputColorSpace());
    }
}
