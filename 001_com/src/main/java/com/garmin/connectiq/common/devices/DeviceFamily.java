package com.garmin.connectiq.common.devices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to describe the family a device belongs to
 */
public class DeviceFamily {
    private final String mFamilyId;
    private Map<String, Device> mDeviceMap;
    /**
     * Null means a leaf family. The list is stored as given, not copied.
     */
    private List<DeviceFamily> mChildren;
    private final DeviceFamily mParent;

    /**
     * Creates a device family without a parent.
     *
     * @param familyId String identifier for the family
     */
    public DeviceFamily(String familyId) {
        this(familyId, null);
    }

    /**
     * Creates a device family.
     *
     * @param familyId String identifier for the family
     * @param parent   the parent family
     */
    public DeviceFamily(String familyId, DeviceFamily parent) {
        this.mFamilyId = familyId;
        this.mDeviceMap = new HashMap<String, Device>();
        this.mParent = parent;
        this.mChildren = null;
    }

    /**
     * Add a device to the family
     *
     * @param newDevice new device to add
     */
    public void addDevice(Device newDevice) {
        if (null != newDevice) {
            // A device with an id already present replaces the earlier one. Null devices are
            // ignored.
            this.mDeviceMap.put(newDevice.getId(), newDevice);
        }
    }

    /**
     * @return the child families, or null for a leaf family
     */
    public List<DeviceFamily> getChildren() {
        return mChildren;
    }

    /**
     * @param children children to set
     */
    public void setChildren(List<DeviceFamily> children) {
        this.mChildren = children;
    }

    /**
     * Post-order: descendants come first and this family last. Example: a root with leaf children
     * A and B gives [A, B, root].
     */
    public List<DeviceFamily> getAllFamiliesInHierarchy() {
        List<DeviceFamily> families = new ArrayList<DeviceFamily>();
        if (mChildren != null) {
            for (int i = 0; i < mChildren.size(); i++) {
                families.addAll(mChildren.get(i).getAllFamiliesInHierarchy());
            }
        }
        families.add(this);
        return families;
    }

    /**
     * Check if a family has a device
     *
     * @param device device to query
     * @return true if the family has the device
     */
    public boolean hasDevice(Device device) {
        // Searches by device id, this family first, then children depth-first, stopping at the
        // first match. A null device throws NullPointerException.
        boolean hasDevice = false;

        if (null != this.mDeviceMap) {
            hasDevice = this.mDeviceMap.containsKey(device.getId());
        }

        if (!hasDevice && null != this.mChildren) {
            for (int i = 0; !hasDevice && i < this.mChildren.size(); i++) {
                hasDevice = this.mChildren.get(i).hasDevice(device);
            }
        }

        return hasDevice;
    }

    /**
     * Get a list of all devices that belong to this family
     *
     * @return list of device objects
     */
    public List<Device> getDeviceList() {
        List<Device> devices = new ArrayList<Device>();

        if (null != mDeviceMap && this.mDeviceMap.size() > 0) {
            devices.addAll(this.mDeviceMap.values());
        }

        // A family with children reports only its descendants' devices; devices added directly to
        // it are dropped. The same device reachable through two children appears twice.
        if (mChildren != null) {
            // Remove the items added
            devices = new ArrayList<Device>();

            for (int i = 0; i < mChildren.size(); i++) {
                List<Device> curDeviceList = mChildren.get(i).getDeviceList();
                if (null != curDeviceList && curDeviceList.size() > 0) {
                    devices.addAll(mChildren.get(i).getDeviceList());
                }
            }
        }

        return devices;
    }

    /**
     * @return the family ID given during creation
     */
    public String getFamilyId() {
        return mFamilyId;
    }

    /**
     * @return the parent family
     */
    public DeviceFamily getParent() {
        return mParent;
    }
}
