/*
 * Reads application and Monkey Barrel manifest files for the compiler and checks them against the
 * device list, the target device and the project's settings. Each file is parsed by the common
 * manifest readers, and their warnings and errors are copied into the shared CompilerContext;
 * reader errors end in a ManifestException after all have been recorded. The File overload of
 * readAppManifestFile parses and then delegates to the overload that takes an already parsed
 * manifest, which can also be called on its own. For test builds without a launcher icon, a
 * bundled default bitmap is appended to the caller's resource list and set on the manifest. The
 * device, device manager and permission manager are fixed at construction and shared by all calls.
 */
package com.garmin.monkeybrains.compiler2.project;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.devices.DeviceFamily;
import com.garmin.connectiq.common.manifest.AppManifestFile;
import com.garmin.connectiq.common.manifest.AppManifestReader;
import com.garmin.connectiq.common.manifest.BarrelInfo;
import com.garmin.connectiq.common.manifest.BarrelManifestFile;
import com.garmin.connectiq.common.manifest.BarrelManifestReader;
import com.garmin.connectiq.common.manifest.ManifestException;
import com.garmin.connectiq.common.manifest.ManifestReader;
import com.garmin.connectiq.common.manifest.Permission;
import com.garmin.connectiq.common.manifest.PermissionManager;
import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.monkeyc.Symbol;
import com.garmin.connectiq.common.resources.ResourceModule;
import com.garmin.connectiq.common.resources.ResourceReference;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedImage;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.ConnectIQBufferedImage;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.BitmapProcessor;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.IConnectIQBufferedImage;
import com.garmin.monkeybrains.resourcecompiler.strings.StringResource;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;

/**
 * A manifest reader that collects errors for the Monkeybrains project.
 */
public class ProjectManifestReader {

   
    /**
     * Receives warnings and errors from every check, and supplies the target device and part
     * number.
     */
    private final CompilerContext mContext;
    /**
     * Copied from the context once at construction; when null, every target-device check below is
     * skipped.
     */
    private final Device mDevice;
    private final DeviceManager mDeviceManager;
    /**
     * Resolves manifest permission entries into Permission objects for the readers and for the
     * permission checks.
     */
    private final PermissionManager mPermissionManager;

    public ProjectManifestReader(CompilerContext context, DeviceManager deviceManager,
                          PermissionManager permissionManager) {
        mContext = context;
        mDevice = context.getDevice();
        mDeviceManager = deviceManager;
        mPermissionManager = permissionManager;
    }

    /**
     * @param manifestFile
     *            The application manifest file.
     * @param resources
     *            Resources list
     * @param testsBuild
     *            Is this a tests build?
     * @return The manifest file object.
     * @throws ManifestException
     */
    public AppManifestFile readAppManifestFile(File manifestFile,
        List<Resource> resources, boolean testsBuild, boolean nativeLibraryImport) throws ManifestException {
        // The absolute path is used in every message and in the FileInfo that tags recorded
        // warnings and errors.
        String manifestPath = manifestFile.getAbsolutePath();
        if (!manifestFile.getAbsoluteFile().exists()) {
            throw new ManifestException(String.format("Manifest file '%s' does not exist.", manifestPath));
        }

        // Declared outside the try block so its warnings and errors can still be read after the
        // stream is closed.
        ManifestReader reader = null;
        AppManifestFile appManifestFile = null;
        try (InputStream manifestStream = FileUtils.openInputStream(manifestFile)) {
            // The reader gets all known devices, the target device and the part number, so
            // device-related problems can be reported as reader errors.
            reader = new AppManifestReader(manifestStream,
                                                          mPermissionManager,
                                                          mDeviceManager.getDevices(),
                                                          mDevice,
                                                          mContext.getPartNumber());
            appManifestFile = (AppManifestFile) reader.read();
        } catch (Exception ex) {
            String message = String.format("Could not read manifest file '%s': %s",
                                           manifestPath,
                                           ex.getMessage());
            throw new ManifestException(message);
        }

        // check to see that there are no warnings or errors
        FileInfo info = new FileInfo(manifestPath);
        // Warnings are recorded even when errors follow, so none are lost when the method throws.
        for (String warning : reader.getWarnings()) {
            mContext.addWarning(new Warning(null, info, warning));
        }
        // Every reader error is added to the context before the single generic exception is
        // thrown, so the details live in the context and not in the exception text.
        if (!reader.getErrors().isEmpty()) {
            for (String error : reader.getErrors()) {
                mContext.addError(new Error(null, info, error));
            }
            throw new ManifestException(String.format("Errors occurred while reading manifest file '%s'.", manifestPath));
        }

        // finally, check for errors in the manifest itself
        return readAppManifestFile(appManifestFile, info, resources, testsBuild, nativeLibraryImport);
    }

    /**
     * @param appManifestFile
     *            The parsed application manifest file.
     * @param info
     *            The manifest file info object.
     * @param testsBuild
     *            Is this a tests build?
     * @return The manifest file object.
     * @throws ManifestException
     */
    public AppManifestFile readAppManifestFile(AppManifestFile appManifestFile, FileInfo info,
           List<Resource> resources, boolean testsBuild, boolean isNativeLibraryImport) throws ManifestException {

        // warn about unsupported devices
        String invalidDeviceError = "Invalid device id found in the application manifest: '%s'.%s";
        // An unknown device id only produces a warning; the build continues and only the target
        // device has to be listed.
        for (String deviceId : appManifestFile.getDeviceIds()) {
            if (mDeviceManager.getDevice(deviceId) == null) {
                StringBuilder suggestedDevices = new StringBuilder("");
                // If the unknown id names a device family, its members are suggested; for a family
                // with devices a and b the message ends in " Did you mean one of the following: a,
                // b".
                DeviceFamily family = mDeviceManager.getDeviceFamily(deviceId);
                if (family != null) {
                    List<Device> possibleDevices = family.getDeviceList();
                    suggestedDevices.append(" Did you mean one of the following: ");
                    suggestedDevices.append(possibleDevices.get(0).getId());
                    for (int i = 1; i < possibleDevices.size(); ++i) {
                        suggestedDevices.append(", ").append(possibleDevices.get(i).getId());
                    }
                }
                String message = String.format(invalidDeviceError, deviceId, suggestedDevices.toString());
                mContext.addWarning(new Warning(null, info, message));
            }
        }

        // The application type is needed below for the device support check, the native library
        // check and the default icon.
        AppTypeManager.AppType appType = appManifestFile.getApplicationType();
        // The checks run in order (device listed, app type supported, minimum API level
        // supported), and the first failure throws without recording an error in the context.
        if (mDevice != null) {
            String deviceId = mDevice.getId();
            if (!appManifestFile.getDeviceIds().contains(deviceId)) {
                throw new ManifestException(String.format("Target device id '%s' is not enabled in the application manifest file.",
                          deviceId));
            }
            if (!mDevice.supportsAppType(appType)) {
                String ex = String.format("Device '%s' does not support application type '%s'.", deviceId, appType.getXmlAppType());
                throw new ManifestException(ex);
            }

            ConnectIQVersion version = appManifestFile.getMinSdkVersion();
            if (!mDevice.supportsSDKVersion(version)) {
                String ex = String.format("Device '%s' does not support API Level '%s'.", deviceId, version.toString());
                String help = " Try updating the device with the Connect IQ SDK Manager, changing the minimum API level, or removing the device from your manifest file.";
                throw new ManifestException(ex + help);
            }
        }

        // The native library checks apply only when the SDK supports native libraries and the
        // caller requests a native library import.
        if (Monkeybrains.hasSdkNativeLibrarySupport()) {
            if (isNativeLibraryImport) {
                switch (appType) {
                    // Watch faces and data fields cannot use native libraries; the error is
                    // recorded in the context and the thrown exception names only the manifest
                    // file.
                    case WATCH_FACE:
                    case DATAFIELD: {
                        String message = String.format("Native libraries are not supported for app type '%s'.",
                                                       appType.getXmlAppType());
                        mContext.addError(new Error(null, info, message));
                        throw new ManifestException(String.format("Errors occurred while reading manifest file '%s'.",
                                                                  info.getFile()));
                    }
                    default:
                        // For every other app type, any permission whose label is exactly
                        // "Background" rejects the native library in the same way.
                        List<Permission> permissions = appManifestFile.getPermissions(mPermissionManager);
                        for (Permission permission : permissions) {
                            if (permission.getLabel().equals("Background")) {
                                String message = "Native libraries are not supported for background applications.";
                                mContext.addError(new Error(null, info, message));
                                throw new ManifestException(String.format("Errors occurred while reading manifest file '%s'.",
                                                                          info.getFile()));
                            }
                        }
                        break;
                }
            }
        }

        // The app name must be a valid resource reference.
        // If it is not valid, throw an exception
        if (!StringResource.isValidAppName(appManifestFile.getAppName())) {
            throw new ManifestException("An app name must be a resource reference of the main application.");
        }

        ResourceReference launcherIcon = appManifestFile.getLauncherIcon();
        // A missing launcher icon is fatal for normal builds; tests builds get a generated default
        // icon instead.
        if (launcherIcon == null) {
            if (!testsBuild) {
                throw new ManifestException("A launcher icon must be specified in the application manifest.");
            } else {
                // If this is a tests app with no icon resource, add a default icon to the manifest
                try {
                    launcherIcon = addDefaultIcon(resources, appType);
                    appManifestFile.setLauncherIcon(launcherIcon);
                } catch (Exception ex) {
                    throw new ManifestException("Error occurred while adding a default launcher icon.");
                }
            }
        }

        // Names are compared as exact strings; a manifest listing barrel "X" twice throws on the
        // second entry, and a null dependency list skips the check.
        HashSet<String> barrelDependencies = new HashSet<String>();
        if (appManifestFile.getBarrelDependencies() != null) {
            for (BarrelInfo b : appManifestFile.getBarrelDependencies()) {
                String barrelName = b.getName();
                if (barrelDependencies.contains(barrelName)) {
                    String ex = String.format("Application depends on more than one '%s' Monkey Barrel.", barrelName);
                    throw new ManifestException(ex);
                }
                barrelDependencies.add(barrelName);
            }
        }

        return appManifestFile;
    }

    /**
     * @param manifestFile
     *            The barrel manifest file.
     * @param appPermissions
     *            List of permissions required by the application.
     * @return The manifest file object.
     * @throws ManifestException
     */
    public BarrelManifestFile readBarrelManifestFile(File manifestFile, List<Permission> appPermissions,
                                              List<String> appLanguages) throws ManifestException {
        // Unlike the application method, the path is computed only after this check, and parse
        // failures below wrap the original exception as the cause.
        if (!manifestFile.getAbsoluteFile().exists()) {
            throw new ManifestException(String.format("Manifest file '%s' does not exist.", manifestFile.getAbsolutePath()));
        }

        ManifestReader reader = null;
        BarrelManifestFile barrelManifestFile = null;

        String manifestPath = manifestFile.getAbsolutePath();
        try (InputStream manifestStream = FileUtils.openInputStream(manifestFile)) {
            // The barrel reader gets no target device or part number, so target checks are done
            // here rather than by the reader.
            reader = new BarrelManifestReader(manifestStream, mPermissionManager, mDeviceManager.getDevices());
            barrelManifestFile = (BarrelManifestFile) reader.read();
        } catch (Exception ex) {
            throw new ManifestException(ex);
        }

        // check to see that there are no warnings or errors
        FileInfo info = new FileInfo(manifestPath);
        for (String warning : reader.getWarnings()) {
            mContext.addWarning(new Warning(null, info, warning));
        }
        if (!reader.getErrors().isEmpty()) {
            for (String error : reader.getErrors()) {
                mContext.addError(new Error(null, info, error));
            }
            throw new ManifestException(String.format("Errors occurred while reading manifest file '%s'.", manifestPath));
        }

        // An empty device list means the barrel names no devices, and both the device-id warnings
        // and the target device check are skipped.
        List<String> barrelDeviceIds = barrelManifestFile.getDeviceIds();
        String barrelName = barrelManifestFile.getModule().getName();
        if (!barrelDeviceIds.isEmpty()) {

            // warn about unsupported devices
            String invalidDeviceError = "Invalid device id found in the '%s' Monkey Barrel manifest: '%s'.%s";
            // Unknown ids produce warnings with family suggestions, as for the application
            // manifest, plus the barrel name.
            for (String deviceId : barrelDeviceIds) {
                if (mDeviceManager.getDevice(deviceId) == null) {

                    StringBuilder suggestedDevices = new StringBuilder("");
                    DeviceFamily family = mDeviceManager.getDeviceFamily(deviceId);
                    if (family != null) {
                        List<Device> possibleDevices = family.getDeviceList();
                        suggestedDevices.append(" Did you mean one of the following: ");
                        suggestedDevices.append(possibleDevices.get(0).getId());
                        for (int i = 1; i < possibleDevices.size(); ++i) {
                            suggestedDevices.append(", ").append(possibleDevices.get(i).getId());
                        }
                    }
                    String message = String.format(invalidDeviceError, barrelName, deviceId, suggestedDevices.toString());
                    mContext.addWarning(new Warning(null, info, message));
                }
            }

            // check to see if barrel device list contains target device or not
            if (mDevice != null) {
                String deviceId = mDevice.getId();
                if (!barrelDeviceIds.contains(deviceId)) {
                    String ex = String.format("The '%s' Monkey Barrel does not support device id '%s'.", barrelName, deviceId);
                    throw new ManifestException(ex);
                }
            }
        }

        // Check that required permissions are defined in the application manifest
        for (Permission p : barrelManifestFile.getPermissions(mPermissionManager)) {
            if (!appPermissions.contains(p)) {
                String ex = String.format("The '%s' permission is not supported by the project and cannot be requested for the '%s' Monkey Barrel.", p.getLabel(), barrelName);
                throw new ManifestException(ex);
            }
        }

        // Check that the language of resources in the Monkey Barrel are supported
        for (String l : barrelManifestFile.getSupportedLanguages()) {
            if (!appLanguages.contains(l)) {
                String warning = String.format("The '%s' language is not supported by the project and any language-specific resources within the '%s' Monkey Barrel will be ignored.", l, barrelName);
                mContext.addWarning(warning);
            }
        }

        return barrelManifestFile;
    }

    /**
     * Appends a bitmap resource built from the bundled default icon to the given list and returns
     * a reference to it in the drawables module under the same id.
     */
    private ResourceReference addDefaultIcon(List<Resource> resources, AppTypeManager.AppType appType) throws Exception {
        // Source the default icon from the bundled resources
        String id = "_launcherIcon";
        // The id is "_launcherIcon" followed by 20 characters picked from 62 values (digits, upper
        // case, lower case).
        Random random = new Random();
        // Append 20 random characters on the to end of the icon name so the default icon doesn't
        // conflict with any resources from the unit tests
        for (int i = 0; i < 20; ++i) {
            int rand = random.nextInt(26 + 26 + 10); // charset contains a-z, A-Z, 0-9
            // Values 0 to 9 map to '0' to '9'; for example 7 becomes 55, which is '7'.
            if (rand <= 9)  { // ASCII for digits 0-9 start at 48
                id += Character.toChars(rand + 48)[0];
            } else {
                rand -= 10;
                // Values 10 to 35 are reduced by 10 and map to 'A' to 'Z'; for example 12 becomes
                // 2 and then 67, which is 'C'.
                if (rand <= 25) { // ASCII for upper case chars start at 65
                    id += Character.toChars(rand + 65)[0];
                } else {
                    // Values 36 to 61 are reduced by 36 in total and map to 'a' to 'z'; for
                    // example 40 becomes 4 and then 101, which is 'e'.
                    rand -= 26;
                    id += Character.toChars(rand + 97)[0]; // after the first 36 values are done, the remaining values are lower case chars (97 is a)
                }
            }
        }

        // The bundled PNG is read as a class resource next to Monkeybrains, and try-with-resources
        // closes the stream once the image has been processed.
        try (InputStream defaultIconFile = Monkeybrains.loadSupplementaryFile(null, Monkeybrains.class.getResourceAsStream("connect_iq_small.png"))) {
            BitmapProcessor bp = new BitmapProcessor();
            IConnectIQBufferedImage img = new ConnectIQBufferedImage(defaultIconFile, null);
            // A separate resource context is built for the target device, part number and app
            // type, with the PRG build type, so the icon is processed as it would be for that
            // device.
            ResourceCompilerContext rezContext = new ResourceCompilerContext(null, mDevice, mContext.getPartNumber(), appType, false, Compiler2.BuildType.PRG);
            // The same bundled PNG is also passed as a File built from the resource URL, alongside
            // the already opened stream.
            CachedImage cachedImage = ConnectIQBufferedImage.processIconImage(rezContext, bp, img,
                                                                              BitmapProcessor.DEFAULT_DITHERING,
                                                                              null, BitmapProcessor.ProcessingOptions.noOpts(), null, null,
                                                                              new File(Monkeybrains.class.getResource("connect_iq_small.png").getFile()));
            // This changes the caller's list in place; the resource id and the Symbol in the
            // returned reference are the same string, which is what ties the manifest icon to this
            // bitmap.
            resources.add(new Resource(ResourceType.BITMAP, id, cachedImage));
            return  new ResourceReference(null, ResourceModule.DRAWABLES, new Symbol(id));
        }

    }

}
