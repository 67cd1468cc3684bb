package com.garmin.monkeybrains.devices;

public class FeatureVerifier {
    private Device mDevice;

    public FeatureVerifier(Device device) {
        this.mDevice = device;
    }

    /**
     * A feature is supported if curVersion >= maxVersion, or if curVersion has a lower major
     * number than maxVersion and curVersion >= minVersion.
     *
     * @param curVersion The version to check
     * @param minVersion The minimum version allowing for feature within older major versions
     * @param maxVersion The version from which the feature is always allowed
     * @return True if the feature is supported by curVersion
     */
    private boolean checkVersion(ConnectIQVersion curVersion, ConnectIQVersion minVersion, ConnectIQVersion maxVersion) {
        // Example with min 1.3.0 and max 2.1.0: 1.4.0 passes, because major 1 is below 2 and it is
        // at least 1.3.0. 2.0.0 fails, because its major is not lower and it is below 2.1.0. A
        // null version always fails.
        return ((curVersion != null) &&
                (curVersion.greaterThanOrEqualTo(maxVersion) ||
                        (curVersion.getMajor() < maxVersion.getMajor() && curVersion.greaterThanOrEqualTo(minVersion))));
    }

    public boolean useRleCompression(String partNumber) {
        // Requires a device, unlike useArgc. An unknown part number makes getConnectIQVersion
        // throw IllegalArgumentException.
        ConnectIQVersion version = mDevice.getConnectIQVersion(partNumber);
        return checkVersion(version, new ConnectIQVersion(1, 3, 0), new ConnectIQVersion(2, 1, 0));
    }

    public boolean useArgc(String partNumber) {

        // If no device is specified, argc is assumed to be supported
        if (mDevice != null) {
            ConnectIQVersion version = mDevice.getConnectIQVersion(partNumber);
            return checkVersion(version, new ConnectIQVersion(1, 3, 0), new ConnectIQVersion(2, 1, 0));
        } else return true;
    }
}
