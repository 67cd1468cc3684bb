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

/**
 * This class represents the reader for an application manifest file.
 */
public class AppManifestReader extends ManifestReader {

    //! This is a map of elements (key) that have attributes that require the position offset inside the file.
	private final static Map<String, String> POSITION_REQ_ELEMENTS = new HashMap<String, String>();
	static {
		// Only the entry attribute of iq:application gets a position offset; getXmlValue() for the
		// entry depends on this.
		POSITION_REQ_ELEMENTS.put(AppManifestFile.TAG_APPLICATION, AppManifestFile.ATTR_APP_ENTRY);
	}

	//! The device to which this manifest corresponds. This can be null.
	private final Device mDevice;
	
	//! The part number for the device. This can be null.
	private final String mPartNumber;

    /**
     * The constructor.
     * @param manifestStream The application manifest file stream to read.
     * @param permissionManager The permission manager.
     * @param deviceList the list of all the known devices.
     */
    public AppManifestReader(InputStream manifestStream, PermissionManager permissionManager, List<Device> deviceList) {
    	// With no device and no part number, a widget is never turned into a watch app.
    	this(manifestStream, permissionManager, deviceList, null, null);
    }

	/**
	 * The constructor.
	 * @param manifestStream The application manifest file stream to read.
	 * @param permissionManager The permission manager.
	 * @param deviceList the list of all the known devices.
	 * @param device The Device whose manifest is being read. This parameter is used to decide whether this application
	 * should support Super Apps (only applies to widget apps). It can be null.
	 * @param partNumber The part number for the device. This parameter is used to decide whether this application
	 * should support Super Apps (only applies to widget apps). It can be null.
	 */	
	public AppManifestReader(InputStream manifestStream, PermissionManager permissionManager, List<Device> deviceList,
			Device device, String partNumber) {
		super(manifestStream, permissionManager, deviceList);
		mDevice = device;
		mPartNumber = partNumber;
	}

    /*
     * (non-Javadoc)
     * @see com.garmin.connectiq.common.manifest.ManifestReader#read(java.io.InputStream, org.w3c.dom.Document)
     */
	@Override
	public ManifestFile read(InputStream schemaFile, Document doc) throws ManifestException {
    	return readManifest(schemaFile, doc);
    }
    
    /**
     * This method reads the specified manifest file stream.
     * @param schemaFile The stream to the schema file for validation or NULL if no validation is required.
     * @param doc The document of the manifest file to read.
     * @return the populated application manifest file element.
     * @throws ManifestException
     */
    private ManifestFile readManifest(InputStream schemaFile, Document doc) throws ManifestException {
		InputStream is = null;
    	AppManifestFile manifestFile = null;

		try {
    		// Read the stream in to a byte array and validate it against the schema.
    		if (schemaFile != null) {
    			// The manifest has to be read twice, once to validate it against the schema and
    			// once to parse it, so it is buffered into bytes. The original stream is closed
    			// here and replaced by a byte stream.
    			byte[] manifestBytes = IOUtils.toByteArray(mManifestStream);
    			mManifestStream.close();
    			
    			// Now validate the manifest file.
    			ByteArrayInputStream validateInputStream = new ByteArrayInputStream(manifestBytes);
    			is = new ByteArrayInputStream(manifestBytes);
    			// Validation runs before parsing. A failure throws and is rewrapped below.
    			validateManifestFile(schemaFile, validateInputStream);
    		}
    		else {
    			is = mManifestStream;
    		}
    		
			// Get the contents of the manifest
    		if (doc == null) {
    			// Have not been given a document, read it from the stream.
    			doc = XmlReader.readXML(is, POSITION_REQ_ELEMENTS);
    		}

    		// Barrels are read first, because the name and icon validators accept barrel-prefixed
    		// references. The trial mode and activity filter are read after the application info,
    		// because both check the app type.
    		List<BarrelInfo> dependentBarrels = readBarrelDependencies(doc);

			// Read the application information.
			manifestFile = readAppInformation(doc, dependentBarrels);

            // Read the version attribute from the <iq:manifest> tag.
            Element manifestElement = (Element)doc.getElementsByTagName("iq:manifest").item(0);
            // A missing version is fatal. A version that is not a number makes parseInt() throw,
            // and that is rewrapped below.
            if (!manifestElement.hasAttribute("version")) {
                throw new ManifestException("Missing manifest version.");
            }
            
            // Parse the version attribute and set the manifest version of the manifest file to the parsed integer version.
            manifestFile.setManifestVersion(Integer.parseInt(manifestElement.getAttribute("version")));

            // Read the trial mode configuration information from the manifest.
        	manifestFile.setAppTrialModeConfig(readAndValidateTrialModeConfig(doc, manifestFile));
        	
            // Read the permissions information from the manifest.
        	manifestFile.setPermissions(readPermissionsFromManifest(doc));

        	// Validate the permission information.
            validateAppPermissions(manifestFile);

            // Read the device information from the manifest.
            List<String> devices = readDevices(doc, ManifestReader.RequireProductsToBeDefined.TRUE);
            // An empty device list only warns.
            if (devices.isEmpty()) {
                warning("No supported devices are defined.");
            }
            manifestFile.setDeviceIds(devices);

            // Read the list of supported languages for a Connect IQ application manifest file.
            manifestFile.setSupportedLanguages(readLanguages(doc, ManifestReader.WarnAboutMissingLanguages.TRUE));
            
            // And set the dependent barrels.
            manifestFile.setBarrelDependencies(dependentBarrels);

            // Read and validate the activity filter configuration information from the manifest.
            manifestFile.setActivities(readAndValidateActivityFilter(doc, manifestFile));            
		}
		catch (Exception ex) {
			// Every failure, including parse and type errors, becomes a ManifestException that
			// keeps only the message.
			throw new ManifestException(ex.getMessage());
		}
		finally {
			try {
				// If buffering failed before is was assigned, is is still null, and the resulting
				// exception is swallowed here.
				is.close();
			}
			catch (Exception ex) {
			}
		}
		return manifestFile;
    }

    /**
     * Reads the application information from the given document.
     * @param doc The document to read.
     * @param barrelDependencies The list of barrel dependent entries needed to verify drawable id
     * @return the completed AppManifest file.
     * @throws DOMException 
     * @throws ManifestException 
     * @throws AppTypeException 
     */
    private AppManifestFile readAppInformation(Document doc, List<BarrelInfo> barrelDependencies)
    		throws DOMException, ManifestException, AppTypeManager.AppTypeException 
    {
        AppTypeManager.AppType appType;
        ResourceReference appNameReference;
        ResourceReference launcherIconReference;
        
        // Create a new application manifest file.
        AppManifestFile manifestFile = new AppManifestFile();
        
        // Get the attributes for the iq:application element.
        Node applicationNode = doc.getElementsByTagName(AppManifestFile.TAG_APPLICATION).item(0);
        // A missing application tag is fatal, unlike a missing attribute, which is only reported.
        if (applicationNode == null) {
            throw new ManifestException("Bad manifest file. Missing the " + AppManifestFile.TAG_APPLICATION + " tag.");
        }
        NamedNodeMap attr = applicationNode.getAttributes();
        
        // Get the application type:
        Node n = attr.getNamedItem(AppManifestFile.ATTR_APP_TYPE);
        // Without a type, the manifest's application type stays null.
        if (null == n)
        {
            error("Bad manifest file. Missing the " + AppManifestFile.ATTR_APP_TYPE
                                        + " attribute for tag " + AppManifestFile.TAG_APPLICATION + ".");
        }
        else
        {
        	appType = getAppType(n.getTextContent());
            // Set the retrieved application type.
            manifestFile.setApplicationType(appType);
        }
        
        // Get the entry class:
        n = attr.getNamedItem(AppManifestFile.ATTR_APP_ENTRY);
        if (null == n)
        {
            error("Bad manifest file. Missing the " + AppManifestFile.ATTR_APP_ENTRY
                                        + " attribute for tag " + AppManifestFile.TAG_APPLICATION + ".");
        }
        else
        {
            manifestFile.setEntryClass(n.getTextContent());
            // The XmlValue is read in addition to the text so the entry's recorded position stays
            // available.
            manifestFile.setEntryValue(XmlReader.getXmlValue(n));
        }

        String name = null;
        // Get the application Name, this is the name of the string in the assets file:
        n = attr.getNamedItem(AppManifestFile.ATTR_APP_NAME);
        if (null != n)
        {
            name = n.getTextContent();
        }
        // An absent name is passed on as null, so the validator reports it the same way as an
        // empty one.
        appNameReference = validateAppNameValue(barrelDependencies, name);
        manifestFile.setAppName(appNameReference);

        String launcherIcon = null;
        // Get the optional iq:application launcherIcon, this is the name of the drawable resource ID:
        n = attr.getNamedItem(AppManifestFile.ATTR_LAUNCHER_ICON);
        if (null != n)
        {
        	launcherIcon = n.getTextContent();
        }

        // An absent icon is passed on as null, and the validator returns null without an error.
        launcherIconReference = validateLauncherIconValue(barrelDependencies, launcherIcon);
        manifestFile.setLauncherIcon(launcherIconReference);

        // The ID and minAPI attributes are on the application node.
        manifestFile.setId(readUuid(applicationNode));
        manifestFile.setMinSdkVersion(readMinSdkVersion(applicationNode));
        manifestFile.setUseMinApiLevel(hasMinApiVersion(applicationNode));
        
        // Get the version information.
        manifestFile.setVersion(readVersion(applicationNode));
        
        return manifestFile;
    }
    
    /**
     * A widget becomes a WATCH_APP only when a device is given, that device lists a watch-app
     * context, and its Connect IQ version supports super apps.
     */
    private AppTypeManager.AppType getAppType(String type) throws AppTypeManager.AppTypeException {
        AppTypeManager.AppType appType;
        appType = AppTypeManager.AppType.getAppTypeFromXml(type);
        
    	// If this is a widget app, check whether it should turn into a super app for this device.
    	if ((appType == AppTypeManager.AppType.WIDGET) &&
    		(mDevice != null)) {
    		boolean isSuperAppSupportAvailable = false;
    		for (Device.AppTypeContext atc : mDevice.getSupportedAppTypeContexts()) {
    			if (atc.getAppType() == AppTypeManager.AppType.WATCH_APP) {
    				// The device supports watchapps so this may become a super app.
    				isSuperAppSupportAvailable = true;
    				break;
    			}
    		}
    		if (isSuperAppSupportAvailable) {
    			// Now check whether the version has super app support.
    			ConnectIQVersion ciqVersion = mDevice.getConnectIQVersion(mPartNumber);
    			if (ciqVersion.hasSuperAppSupport()) {
    				// Now make it a super app.
    	    		appType = AppTypeManager.AppType.WATCH_APP;
    			}
    		}
    	}
    	return appType;
    }

    /*
     ***************************************************************************
     *
     * This private method reads the trial mode configuration information from the manifest and validates it.
     * @param doc The document from which to read.
     * @param manifest The manifest file object for this application.
     * @return The trial mode configuration information if valid or null if no such information found.
     */
	private AppTrialModeConfiguration readAndValidateTrialModeConfig(Document doc, AppManifestFile manifest) {
		AppTrialModeConfiguration trialModeConfig = null;

    	// Read the "iq:trialMode" tag information.
        Node applicationNode = doc.getElementsByTagName(AppManifestFile.TAG_APPLICATION).item(0);
        if(applicationNode == null) {                    
    		// With no application tag, no trial configuration is returned.
    		error("No application tag defined!");
        }
        else {
            NodeList nodes = doc.getElementsByTagName(AppManifestFile.TAG_TRIAL_MODE);

            // Found the trial mode tag:
            if(nodes != null && nodes.getLength() > 0) {
                // Only the first trialMode tag is used, and the search covers the whole document.
                Element trialMode = (Element) (nodes.item(0));
                // getAttribute() returns "" for a missing attribute, so a missing enable, or any
                // value other than "true" in any case, gives false.
                boolean enable = Boolean.parseBoolean(trialMode.getAttribute(AppManifestFile.ATTR_TRIAL_MODE_ENABLE));

                // Watch faces do NOT support the app trial mode.
                if(enable && manifest.getApplicationType() == AppTypeManager.AppType.WATCH_FACE) {                    
                    // The error is reported, but a configuration is still built below.
                    error("App trial mode is not supported for watchfaces.");
                }
                
                // See if unlockURL tag was also specified.
                String unlockUrl = null;
                // The search is limited to children of this trialMode element.
                nodes = trialMode.getElementsByTagName(AppManifestFile.TAG_UNLOCK_URL);
                
                // Found and validate the tag:
                if(nodes != null && nodes.getLength() > 0) {
                    Element unlockURLElement = (Element) (nodes.item(0));
                    unlockUrl = unlockURLElement.getTextContent();

                    // And finally create the trial mode configuration object.
                    trialModeConfig = new AppTrialModeConfiguration(enable ? AppTrialModeConfiguration.EnabledState.ENABLED
                                                                           : AppTrialModeConfiguration.EnabledState.DISABLED,
                    										        unlockUrl);
                }
                else {
                    // Without unlockURL, null is returned even when enable is true.
                    error("Missing unlockURL tag!");
                }
            }
        }
        return trialModeConfig;
    }

    /*
     ***************************************************************************
     *
     * This private method reads the activity filter configuration information from the manifest and validates it.
     * @param doc The document from which to read.
     * @param manifest The manifest file object for this application.
     * @return The activity filter configuration information if valid or null if no such information found.
     */
    private List<Activity> readAndValidateActivityFilter(Document doc, AppManifestFile manifest) {
    	
    	List<Activity> activities = null;
    	
    	// Read the "iq:activityFilter" tag information.
        Node activityFilterNode = doc.getElementsByTagName(AppManifestFile.TAG_ACTIVITY_FILTER).item(0);
        // An absent tag and a tag with no children both give null.
        if((activityFilterNode != null) &&
        	activityFilterNode.hasChildNodes()) {
        	
        	activities = new ArrayList<>();
        	
        	// Activity filtering is only supported for data fields.
            AppTypeManager.AppType appType = manifest.getApplicationType();
            // For any app type other than a data field, the filter is rejected with an error and
            // null.
            if(appType != AppTypeManager.AppType.DATAFIELD) {                    
                String message = String.format("'%s' tag is not supported for app type '%s'.",
                							   	   	   AppManifestFile.TAG_ACTIVITY_FILTER,
                							   	   	   appType.getXmlAppType());
                error(message);
                return null;
            }
            
	        NodeList activityNodes = ((Element)activityFilterNode).getElementsByTagName(AppManifestFile.TAG_ACTIVITY);
	        for(int i = 0; i < activityNodes.getLength() ; i++) {
	        	
	        	Element activity = (Element) (activityNodes.item(i));
	        	String sport = activity.getAttribute(AppManifestFile.ATTR_SPORT);
	        	String subsport = activity.getAttribute(AppManifestFile.ATTR_SUBSPORT);
	        	// getAttribute() returns "" for a missing attribute, so an empty subsport becomes
	        	// null, meaning no sub sport. A missing sport stays "".
	        	if ((subsport != null) && subsport.isEmpty()) {
	        		subsport = null;
	        	}
	        	Activity activityObj = new Activity(sport, subsport);
	        	activities.add(activityObj);
	        }
        }
        return activities;
    }

    /*
     ***************************************************************************
     *
     * This method validates the given app name reference and if valid, then creates and returns
     * a new resource reference object.
     * 
     * @param dependentBarrels The list of dependent barrels this module has.
     * @param appNameValue The app name value to use.
     * @return The app name resource reference if the app name value passed in is valid. Otherwise, NULL is returned.
     */
    protected ResourceReference validateAppNameValue(List<BarrelInfo> dependentBarrels, String appNameValue) {
        ResourceReference appNameReference = null;
        boolean validAppName = false;

        if ((appNameValue != null) && (!appNameValue.isEmpty()))
        {
        	// The base regex makes "@Strings." optional, so a bare identifier such as "AppName"
        	// also matches.
        	ArrayList<String> validPrefixRegexs = new ArrayList<String>(Collections.singletonList(AppManifestFile.APP_NAME_STRINGS_REGEX));
        	
        	// This appNameValue might need a prefix from one of the dependent barrels.
        	if (dependentBarrels != null) {
				for (BarrelInfo b : dependentBarrels) {
					// The barrel name goes into the regex as it stands.
					validPrefixRegexs.add("(@" + b.getName() + "\\.Strings\\.)");
				}
			}

            for (String validPrefix: validPrefixRegexs) {
            	// matches() must cover the whole value: the prefix, then a letter, then word
            	// characters. So "@Strings.AppName" passes and "@Strings.1Name" fails.
            	if (appNameValue.matches(validPrefix + "([a-zA-Z]){1}(\\w)*")) {
                    validAppName = true;
                    break;
            	}
            }
                
            if (!validAppName) {
                String errorMessage = "The app name must be a valid Monkey C identifier.";
                // The format hint is added only when the value lacks "@".
                if (!appNameValue.startsWith("@")) {
                    errorMessage += " Use formats '@"
                        + AppManifestFile.APP_NAME_STRINGS + "<resource id>' or '@<barrel name>."
                            + AppManifestFile.APP_NAME_STRINGS + "<resource id>' to specify the app name.";
                }
                error(errorMessage);
            }
            else {
                // Build the resource reference that we will pass back.
                Symbol barrel;
                Symbol resource;
            	
                // The provided App Name value has no resource/barrel specified, default to a local string resource.
                if (!appNameValue.startsWith("@")) {
                    // Issue a warning about not specifying a resource.
                    warning("The app name should reference a string resource using @" + AppManifestFile.APP_NAME_STRINGS + appNameValue);
                    // A bare identifier is taken as a string of this application, with a warning.
                    barrel = null;
                    resource = new Symbol(appNameValue);
                }
                else
                {
                	// Check if it's local to this module.
                	if (appNameValue.startsWith(AppManifestFile.APP_NAME_PREFIX)) {
                		barrel = null;
                		// "@Strings.AppName" splits into ["@Strings", "AppName"]; index 1 is the
                		// resource.
                		resource = new Symbol(appNameValue.split("\\.")[1]);
                	}
                	else {
	                	// "@Lib.Strings.AppName" splits into ["@Lib", "Strings", "AppName"]. The
	                	// barrel is "Lib" once the "@" is dropped, and the resource is "AppName".
	                	String[] splitValue = appNameValue.split("\\.");
                		barrel = new Symbol(splitValue[0].substring(1));
                		resource = new Symbol(splitValue[2]);
                }
                }
                appNameReference = new ResourceReference(barrel, ResourceModule.STRINGS, resource);
                }
        }
        // We got a name resource with no value.
        else
        {
            // A null or empty name reports an error and returns null.
            error("No app name value was provided.");
        }
        return appNameReference;
    }

    /*
     ***************************************************************************
     *
     * This method validates the given launcher icon reference and if valid, then creates and returns
     * a new resource reference object.
     * 
     * @param dependentBarrels The list of dependent barrels this module has.
     * @param launcherIconValue The launcher icon value to use.
     * @return The launcher icon resource reference if the launcher icon value passed in is valid. Otherwise, NULL is returned.
     */
        protected ResourceReference validateLauncherIconValue(List<BarrelInfo> dependentBarrels, String launcherIconValue) {
        ResourceReference launcherIconReference = null;
        boolean validLauncherIcon = false;

        if ((launcherIconValue != null) && (!launcherIconValue.isEmpty()))
        {
        	// The base regex makes "@Drawables." optional, so a bare identifier also matches.
        	ArrayList<String> validPrefixRegexs = new ArrayList<String>(Collections.singletonList(AppManifestFile.LAUNCHER_ICON_DRAWABLES_REGEX));
        	
        	// This launcherIconValue might need a prefix from one of the dependent barrels.
			if (dependentBarrels != null) {
				for (BarrelInfo b : dependentBarrels) {
					// The barrel name goes into the regex as it stands.
					validPrefixRegexs.add("(@" + b.getName() + "\\.Drawables\\.)");
				}
			}
			
			for (String validPrefix: validPrefixRegexs) {
            	// The whole value must match: the prefix, then a letter, then word characters.
            	if (launcherIconValue.matches(validPrefix + "([a-zA-Z]){1}(\\w)*")) {
				validLauncherIcon = true;
				break;
            }
            }
            if (!validLauncherIcon) {
                String errorMessage =
                    "The launcher icon must be a valid Monkey C identifier.";
                if (!launcherIconValue.startsWith("@")) {
                    errorMessage += " Use formats '@"
                            + AppManifestFile.LAUNCHER_ICON_DRAWABLES + "<resource id>' or '@<barrel name>."
                                + AppManifestFile.LAUNCHER_ICON_DRAWABLES + "<resource id>' to specify the launcher icon.";
                }
                error(errorMessage);
            }
            else {
	            // Build the resource reference that we will pass back.
                Symbol barrel;
                Symbol resource;
	                        	
                // The provided Launcher icon value has no resource/barrel specified, default to a local drawable resource.
                if (!launcherIconValue.startsWith("@")) {
	                // Issue a warning about not specifying a resource.
                    warning("The launcher icon should reference a Drawable resource using @" + AppManifestFile.LAUNCHER_ICON_DRAWABLES + launcherIconValue);
                    // A bare identifier is taken as a drawable of this application, with a
                    // warning.
                    barrel = null;
                    resource = new Symbol(launcherIconValue);
	                }
	                else
	                {
	                	// Check if it's local to this module.
                	if (launcherIconValue.startsWith(AppManifestFile.LAUNCHER_ICON_PREFIX)) {
                		barrel = null;
                		// "@Drawables.LauncherIcon" splits into ["@Drawables", "LauncherIcon"];
                		// index 1 is the resource.
                		resource = new Symbol(launcherIconValue.split("\\.")[1]);
                	}
                	else {
	                	// "@Lib.Drawables.Icon" splits into ["@Lib", "Drawables", "Icon"], giving
	                	// barrel "Lib" and resource "Icon".
	                	String[] splitValue = launcherIconValue.split("\\.");
                		barrel = new Symbol(splitValue[0].substring(1));
                		resource = new Symbol(splitValue[2]);
                }
	                }
                launcherIconReference = new ResourceReference(barrel, ResourceModule.DRAWABLES, resource);
	            }
	        }
        
        // Launcher icons are optional, don't report an error if it was specified with an empty string.
        return launcherIconReference;
    }
}
