package com.garmin.monkeybrains.resourcecompiler;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.devices.DeviceManager;

import java.util.Comparator;
import java.util.List;

/**
 * A comparator that orders loadable resource files by their qualifiers. Files are ordered by
 * qualifier format (none, locale, family, device), then by qualifier count, with locale
 * qualified files before others of the same count.
 */
public class ResourceFileComparator implements Comparator<ResourceFile> {

    private final DeviceManager mDeviceManager;

    private final Device mDevice;

    /**
     * Creates a new object with specified deviceManager and device.
     *
     * @param deviceManager device manager used to validate qualifiers
     * @param device device the qualifiers are validated against
     */
    public ResourceFileComparator(final DeviceManager deviceManager, final Device device) {
        mDeviceManager = deviceManager;
        mDevice = device;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(final ResourceFile file1, final ResourceFile file2) {
        // Validation runs again on every comparison, so sorting n files costs about n log n
        // validations.
        final Utils.QualifierValidationInfo validationInfoFile1 = Utils.validateQualifiers(file1.getQualifiers(), mDeviceManager, mDevice, null);
        final Utils.QualifierValidationInfo validationInfoFile2 = Utils.validateQualifiers(file2.getQualifiers(), mDeviceManager, mDevice, null);

        final List<String> file1Qualifiers = file1.getQualifiers();
        final List<String> file2Qualifiers = file2.getQualifiers();
        int compare = 0;
        // Different qualifier formats, so compare based on the format (like device vs. family)
        if (validationInfoFile1.getFormat() != validationInfoFile2.getFormat()) {

            // Formats sort NONE < LOCALE < FAMILY < DEVICE, so device-specific files come last.
            if(validationInfoFile1.getFormat() == Utils.QualifierFormat.QUALIFIER_FORMAT_DEVICE) {
                compare = 1;
            } else if (validationInfoFile1.getFormat() == Utils.QualifierFormat.QUALIFIER_FORMAT_FAMILY) {
                if (validationInfoFile2.getFormat() == Utils.QualifierFormat.QUALIFIER_FORMAT_DEVICE) {
                    compare = -1;
                } else {
                    compare = 1;
                }
            } else if (validationInfoFile1.getFormat() == Utils.QualifierFormat.QUALIFIER_FORMAT_LOCALE) {
                if (validationInfoFile2.getFormat() == Utils.QualifierFormat.QUALIFIER_FORMAT_DEVICE) {
                    compare = -1;
                } else if (validationInfoFile2.getFormat() == Utils.QualifierFormat.QUALIFIER_FORMAT_FAMILY) {
                    compare = -1;
                } else {
                    compare = 1;
                }
            } else if (validationInfoFile1.getFormat() == Utils.QualifierFormat.QUALIFIER_FORMAT_NONE) {
                compare = -1;
            } else {
                // A format not listed above sorts before every other format.
                compare = -1;
            }

        } else if (file1Qualifiers.size() == file2Qualifiers.size()) {

            // At equal count, a locale-qualified file sorts first. Otherwise the joined keys
            // compare as strings, e.g. "en-round" against "fr-round".
            if (validationInfoFile1.hasLocale() != validationInfoFile2.hasLocale()) {
                if (validationInfoFile1.hasLocale()) {
                    compare = -1;
                } else {
                    compare = 1;
                }
            } else {
                // If all qualifiers are the same size, we just compare the entire key.
                final String qualifiers1 = String.join("-", file1Qualifiers);
                final String qualifiers2 = String.join("-", file2Qualifiers);
                compare = qualifiers1.compareTo(qualifiers2);
            }

        // If the number of qualifiers differs, but the formats are the same, the one with
        // more qualifiers sorts later
        } else {
            // Fewer qualifiers sort first: 1 against 2 gives -1. Both sizes are non-negative, so
            // the subtraction cannot overflow.
            compare = file1Qualifiers.size() - file2Qualifiers.size();
        }

        return compare;

    }
}
