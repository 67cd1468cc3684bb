/*
 * Turns an application manifest XML into an AppManifestFile. When a schema is given, the stream is
 * buffered so it can be validated and then parsed. Barrel dependencies are read before the
 * application attributes, because the name and launcher icon checks accept prefixes built from
 * those barrel names. Bad attribute values are reported through the inherited error and warning
 * calls, while missing structure throws ManifestException. The optional device and part number
 * given to the constructor only affect how a widget type is resolved.
 */
package com.garmin.connectiq.common.manifest;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.monkeyc.Symbol;
import com.garmin.connectiq.common.monkeyc.XmlReader;
import com.garmin.connectiq.common.resources.ResourceModule;
import com.garmin.connectiq.common.resources.ResourceReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppManifestReader extends ManifestReader {

    /**
     * Passed to XmlReader.readXML; maps iq:application to its entry attribute, the one
     * readAppInformation later reads back with XmlReader.getXmlValue.
     */
    private static final Map<String, String> POSITION_REQ_ELEMENTS = new HashMap<String, String>();
    /**
     * Both stay null with the three-argument constructor, and then getAppType returns the parsed
     * type unchanged.
     */
    private final Device mDevice;
    private final String mPartNumber;

    static {
        POSITION_REQ_ELEMENTS.put("iq:application", "entry");
    }


    /**
     * Has no target device, so a widget type is never remapped to a watch app.
     */
    public AppManifestReader(InputStream manifestStream, PermissionManager permissionManager, List<Device> devices) {
        this(manifestStream, permissionManager, devices, null, null);
    }

    /**
     * @param manifestStream
     */
    public AppManifestReader(InputStream manifestStream, PermissionManager permissionManager, List<Device> devices, Device device, String partNumber) {
        super(manifestStream, permissionManager, devices);
        mDevice = device;
        mPartNumber = partNumber;
    }

    /**
     * Read app manifest file and return appropriate manifest object.
     */
    @Override
    public ManifestFile read(InputStream schemaFile, Document doc) throws ManifestException {
    	return readManifest(schemaFile, doc);
    }

    /**
     * Reads the main manifest from the stream specified in the constructor,
     * validating it against the schema first if one is given.
     */
    private ManifestFile readManifest(InputStream schemaFile, Document doc) throws ManifestException {
        InputStream manifestInputStream = null;
        AppManifestFile manifestFile = null;

        try {
        	// The stream is read fully into bytes and closed, then two independent streams are
        	// made over the same bytes: validation uses one and parsing uses the other. Without
        	// this, validation would use up the stream before parsing.
        	if (schemaFile != null) {
        		byte[] manifestBytes = IOUtils.toByteArray(mManifestStream);
        		mManifestStream.close();
        		ByteArrayInputStream validateInputStream = new ByteArrayInputStream(manifestBytes);
        		manifestInputStream = new ByteArrayInputStream(manifestBytes);
        		validateManifestFile(schemaFile, validateInputStream);
        	} else {
        		manifestInputStream = mManifestStream;
        	}
            // A Document from the caller skips parsing; manifestInputStream is then never read but
            // is still closed in finally.
            if (doc == null) {
                doc = XmlReader.readXML(manifestInputStream, POSITION_REQ_ELEMENTS);
            }
            
            // Read barrel dependencies
            List<BarrelInfo> dependentBarrels = readBarrelDependencies(doc);

            /*
             * Parse the application information
             */
            manifestFile = readAppInformation(doc, dependentBarrels);
            // Only the first iq:manifest element is used. If there is none, item(0) is null and
            // the exception that follows is rewrapped by the catch below.
            Element manifestElement = (Element) doc.getElementsByTagName("iq:manifest").item(0);
            if (!manifestElement.hasAttribute("version")) {
                throw new ManifestException("Missing manifest version.");
            }
            // For example, version="3" gives 3; a non-numeric value makes parseInt throw, and the
            // catch turns that into a ManifestException.
            manifestFile.setManifestVersion(Integer.parseInt(manifestElement.getAttribute("version")));

            /*
             * Parse trial mode info
             */
            manifestFile.setAppTrialModeConfig(readAndValidateTrialModeConfig(doc, manifestFile));

            /*
             * Parse permissions info
             */
            manifestFile.setPermissions(readPermissionsFromManifest(doc));

            // Validate the app's permissions
            validateAppPermissions(manifestFile);

            // Parse the list of devices which are valid for this application
            List<String> devices = readDevices(doc, RequireProductsToBeDefined.TRUE);
            // An empty device list is only a warning, and the manifest is still returned.
            if (devices.isEmpty()) {
                warning("No supported devices are defined.");
            }
            manifestFile.setDeviceIds(devices);
            manifestFile.setSupportedLanguages(readLanguages(doc, WarnAboutMissingLanguages.TRUE));
            // This is the same list that validateAppNameValue and validateLauncherIconValue used
            // to build their barrel prefixes.
            manifestFile.setBarrelDependencies(dependentBarrels);
        }
        catch (Exception ex) {
            // Every exception, including the ManifestException thrown above, is rewrapped with its
            // message only, so the original type and stack trace are lost.
            throw new ManifestException(ex.getMessage());
        }
        finally {
            // If an exception happens before manifestInputStream is assigned, it is null here; the
            // failure that follows is swallowed along with any close error.
            try {
                manifestInputStream.close();
            } catch (Exception closeException) {
                // ignored
            }
        }

        // Reached only when no exception was thrown, so manifestFile is non-null here.
        return manifestFile;
    }

    /**
     * Reads the iq:application element into a new manifest object.
     */
    private AppManifestFile readAppInformation(Document doc, List<BarrelInfo> barrelDependencies)
            throws DOMException, ManifestException, AppTypeManager.AppTypeException {
        AppManifestFile manifestFile = new AppManifestFile();
        // Only the first iq:application element is read.
        Node applicationNode = doc.getElementsByTagName(AppManifestFile.TAG_APPLICATION).item(0);

        if (applicationNode == null) {
            throw new ManifestException("Bad manifest file. Missing the iq:application tag.");
        }

        NamedNodeMap attr = applicationNode.getAttributes();

        // type
        Node node = attr.getNamedItem(AppManifestFile.ATTR_APP_TYPE);
        // A missing type leaves the application type null. readAndValidateTrialModeConfig later
        // compares against it, and AppManifestWriter.writeAppData dereferences it.
        if (null == node) {
            error("Bad manifest file. Missing the type attribute for tag iq:application.");
        } else {
            // Any AppTypeException from the lookup propagates to readManifest, which rewraps it.
            AppTypeManager.AppType appType = getAppType(node.getTextContent());
            manifestFile.setApplicationType(appType);
        }

        // entry
        node = attr.getNamedItem(AppManifestFile.ATTR_APP_ENTRY);
        if (null == node) {
            error("Bad manifest file. Missing the entry attribute for tag iq:application.");
        } else {
            manifestFile.setEntryClass(node.getTextContent());
            // The entry is kept both as plain text and as an XmlValue taken from the same
            // attribute node.
            manifestFile.setEntryValue(XmlReader.getXmlValue(node));
        }

        // name
        node = attr.getNamedItem(AppManifestFile.ATTR_APP_NAME);
        // A missing name becomes null, which validateAppNameValue reports as an error, so the app
        // name can end up null.
        String name = ((node != null) ? node.getTextContent() : null);
        manifestFile.setAppName(validateAppNameValue(barrelDependencies, name));

        // launcherIcon
        node = attr.getNamedItem(AppManifestFile.ATTR_LAUNCHER_ICON);
        // A missing launcherIcon is allowed; validateLauncherIconValue returns null for it.
        String launcherIcon = ((node != null) ? node.getTextContent() : null);
        manifestFile.setLauncherIcon(validateLauncherIconValue(barrelDependencies, launcherIcon));

        // id
        manifestFile.setId(readUuid(applicationNode));

        // min SDK version
        manifestFile.setMinSdkVersion(readMinSdkVersion(applicationNode));
        // Records which form the minimum version was given in; AppManifestWriter reads this flag
        // to choose between writing minApiLevel and minSdkVersion.
        manifestFile.setUseMinApiLevel(hasMinApiVersion(applicationNode));

        // version
        manifestFile.setVersion(readVersion(applicationNode));

        return manifestFile;
    }

    /**
     * Only WIDGET with a target device can change. It becomes WATCH_APP when the device lists a
     * WATCH_APP context and its Connect IQ version for mPartNumber has super app support. Any
     * other type, or a widget without both conditions, is returned as parsed.
     */
    private AppTypeManager.AppType getAppType(String type) throws AppTypeManager.AppTypeException {
        AppTypeManager.AppType appType = AppTypeManager.AppType.getAppTypeFromXml(type);

        if (appType == AppTypeManager.AppType.WIDGET && mDevice != null) {
            // widgets are treated as watch apps on devices with watch app and super app support
            boolean watchAppSupportAvailable = false;
            // Stops at the first WATCH_APP context, since one is enough.
            for(Device.AppTypeContext app : mDevice.getSupportedAppTypeContexts()) {
                if (app.getAppType() == AppTypeManager.AppType.WATCH_APP) {
                    watchAppSupportAvailable = true;
                    break;
                }
            }
            if (watchAppSupportAvailable) {
                // The version lookup happens only after watch app support has been found.
                ConnectIQVersion version = mDevice.getConnectIQVersion(mPartNumber);
                if (version.hasSuperAppSupport()) {
                    return AppTypeManager.AppType.WATCH_APP;
                }
            }
            return appType;
            
        } else {
            return appType;
        }
    }

    /**
     * Returns null when there is no iq:trialMode element, when iq:application is missing (reported
     * as an error) or when unlockURL is missing. The trial element is searched across the whole
     * document, not only under iq:application.
     */
    private AppTrialModeConfiguration readAndValidateTrialModeConfig(Document doc, AppManifestFile manifest) {
        AppTrialModeConfiguration trialModeConfig = null;
        Node applicationNode = doc.getElementsByTagName(AppManifestFile.TAG_APPLICATION).item(0);
        if (applicationNode == null) {
            error("No application tag defined!");
        } else {
            NodeList trialModeNodes = doc.getElementsByTagName(AppManifestFile.TAG_TRIAL_MODE);
            if (trialModeNodes == null || trialModeNodes.getLength() <= 0) {
                return null;
            }

            Element trialModeElement = (Element) trialModeNodes.item(0);
            // Any value other than a case-insensitive "true", including a missing attribute, gives
            // a disabled trial.
            boolean enable = Boolean.parseBoolean(trialModeElement.getAttribute(AppManifestFile.ATTR_TRIAL_MODE_ENABLE));
            // Only an enabled trial is rejected for watch faces; a disabled trial block on a watch
            // face is accepted. The type checked here is the one set by readAppInformation, after
            // any widget remapping.
            if (enable && manifest.getApplicationType() == AppTypeManager.AppType.WATCH_FACE) {
                error("App trial mode is not supported for watchfaces.");
            }
            // Only the first unlockURL inside the trial element is used. Its text may be empty,
            // because the constructor rejects only null.
            NodeList urlNodes = trialModeElement.getElementsByTagName(AppManifestFile.TAG_UNLOCK_URL);
            if (urlNodes == null || urlNodes.getLength() <= 0) {
                error("Missing unlockURL tag!");
            } else {
                Element urlElement = (Element) urlNodes.item(0);
                String unlockUrl = urlElement.getTextContent();
                trialModeConfig = new AppTrialModeConfiguration(
                        enable ? AppTrialModeConfiguration.EnabledState.ENABLED
                               : AppTrialModeConfiguration.EnabledState.DISABLED, unlockUrl);
            }
        }
        return trialModeConfig;
    }

    /**
     * Verify that the app name is a valid Monkey C symbol and build its string resource reference.
     */
    protected ResourceReference validateAppNameValue(List<BarrelInfo> dependentBarrels, String appNameValue) {
        // Null and empty both report an error and return null.
        if (null == appNameValue || appNameValue.isEmpty()) {
            error("No app name value was provided.");
            return null;
        }

        ResourceReference appNameReference = null;
        boolean validAppName = false;
        // The optional @Strings. prefix always comes first, then one @<barrel>.Strings. pattern
        // for each dependency.
        ArrayList<String> validPrefixRegexs = new ArrayList<String>(Collections.singletonList(AppManifestFile.APP_NAME_STRINGS_REGEX));
        if (dependentBarrels != null) {
            for(BarrelInfo b : dependentBarrels) {
                validPrefixRegexs.add("(@" + b.getName() + "\\.Strings\\.)");
            }
        }

        // Check that it's a valid Monkey C identifier
        for(String validPrefix : validPrefixRegexs) {
            // matches needs the whole string to fit: a letter followed by word characters. With a
            // barrel named Lib, "AppName", "@Strings.AppName" and "@Lib.Strings.Title" all pass,
            // while "@Strings.9x" fails.
            if (appNameValue.matches(validPrefix + "([a-zA-Z]){1}(\\w)*")) {
                validAppName = true;
                break;
            }
        }

        if (!validAppName) {
            String errorMessage = "The app name must be a valid Monkey C identifier.";
            // The format hint is added only for values that do not start with "@".
            if (!appNameValue.startsWith("@")) {
                errorMessage += " Use formats '@Strings.<resource id>' or '@<barrel name>.Strings.<resource id>' to specify the app name.";
            }
            error(errorMessage);
        } else {
            Symbol barrel = null;
            Symbol resource = null;

            // A bare identifier matched the empty optional prefix; it is accepted with a warning
            // and has no barrel.
            if (!appNameValue.startsWith("@")) {
                warning("The app name should reference a string resource using @Strings." + appNameValue);
                resource = new Symbol(appNameValue);
            } else if (appNameValue.startsWith(AppManifestFile.APP_NAME_PREFIX)) {
                // "@Strings.AppName" splits into ["@Strings", "AppName"], so index 1 is the
                // resource id.
                resource = new Symbol(appNameValue.split("\\.")[1]);
            } else {
                // Only the barrel patterns reach this branch. "@Lib.Strings.Title" splits into
                // ["@Lib", "Strings", "Title"], and substring(1) drops the "@" to give barrel Lib
                // and resource Title.
                String splitValue[] = appNameValue.split("\\.");
                barrel = new Symbol(splitValue[0].substring(1));
                resource = new Symbol(splitValue[2]);
            }

            appNameReference = new ResourceReference(barrel, ResourceModule.STRINGS, resource);
        }
        // This is null when the value did not match any prefix.
        return appNameReference;
    }

    /**
     * Verify that the launcher icon is a valid Monkey C symbol and build its drawable resource reference.
     */
    protected ResourceReference validateLauncherIconValue(List<BarrelInfo> dependentBarrels, String launcherIconValue) {
        // Follows the same steps as validateAppNameValue, except that an empty value is not an
        // error here.
        if (null == launcherIconValue || launcherIconValue.isEmpty()) {
        	//Launch icons are optional
            return null;
        }

        ResourceReference launcherIconReference = null;
        boolean validLauncherIcon = false;

        // The optional @Drawables. prefix comes first, then one @<barrel>.Drawables. pattern for
        // each dependency.
        ArrayList<String> validPrefixRegexs = new ArrayList<String>(Collections.singletonList(AppManifestFile.LAUNCHER_ICON_DRAWABLES_REGEX));
        if (dependentBarrels != null) {
            for(BarrelInfo b : dependentBarrels) {
                validPrefixRegexs.add("(@" + b.getName() + "\\.Drawables\\.)");
            }
        }

    // Check that it's a valid Monkey C identifier
    for(String validPrefix : validPrefixRegexs) {
        if (launcherIconValue.matches(validPrefix + "([a-zA-Z]){1}(\\w)*")) {
            validLauncherIcon = true;
            break;
        }
    }

        if (!validLauncherIcon) {
            String errorMessage = "The launcher icon must be a valid Monkey C identifier.";
            if (!launcherIconValue.startsWith("@")) {
                errorMessage += " Use formats '@Drawables.<resource id>' or '@<barrel name>.Drawables.<resource id>' to specify the launcher icon.";
            }
            error(errorMessage);
        } 
       else {
            Symbol barrel = null;
            Symbol resource = null;

            if (!launcherIconValue.startsWith("@")) {
                warning("The launcher icon should reference a Drawable resource using @Drawables." + launcherIconValue);
                resource = new Symbol(launcherIconValue);
            } else if (launcherIconValue.startsWith(AppManifestFile.LAUNCHER_ICON_PREFIX)) {
                // "@Drawables.Icon" splits into ["@Drawables", "Icon"], so the resource is Icon.
                resource = new Symbol(launcherIconValue.split("\\.")[1]);
            } else {
                // "@Lib.Drawables.Icon" gives barrel Lib from index 0 without its "@", and
                // resource Icon from index 2.
                String splitValue[] = launcherIconValue.split("\\.");
                barrel = new Symbol(splitValue[0].substring(1));
                resource = new Symbol(splitValue[2]);
            }

            launcherIconReference = new ResourceReference(barrel, ResourceModule.DRAWABLES, resource);
        }
        return launcherIconReference;
    }
}
