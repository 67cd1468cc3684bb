/*
 * Reads and checks an app manifest. read validates the file against a bundled XML schema and adds
 * the iq namespace declaration to the file on disk if it lacks one. It then parses the file and
 * fills the application, permission, device and language fields in that order. Problems in the
 * file's structure throw ManifestException, while softer problems go to the warnings and errors
 * lists, so callers must call read and then inspect getErrors before trusting the getters. The
 * static getProductsToBuildFor parses the product entries on its own and joins them with device
 * data from a DeviceManager to produce build targets.
 */
package com.garmin.monkeybrains.manifest;

import com.garmin.monkeybrains.devices.ConnectIQVersion;
import com.garmin.monkeybrains.devices.Device;
import com.garmin.monkeybrains.devices.DeviceException;
import com.garmin.monkeybrains.devices.DeviceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Tag and attribute names carry the iq prefix because the document builders here are not
 * namespace-aware, so lookups match the literal prefixed names in the manifest.
 */
public class ManifestReader {
	
	// IQ Namespace
	private final static String TAG_MANIFEST = "iq:manifest";
	private final static String ATTR_IQ_NAMESPACE = "xmlns:iq";
	private final static String NAMESPACE_VALUE = "http://www.garmin.com/xml/connectiq";
	
	// Application Information
	private final static String TAG_APPLICATION = "iq:application";
	private final static String ATTR_APP_ID = "id";
	private final static String ATTR_APP_TYPE = "type";
	private final static String ATTR_APP_NAME = "name";
	private final static String ATTR_APP_ENTRY = "entry";
	private final static String ATTR_LAUNCHER_ICON = "launcherIcon";

	// Permissions Information
	private final static String TAG_PERMISSIONS = "iq:permissions";
	private final static String TAG_USES_PERMISSION = "iq:uses-permission";
	private final static String ATTR_PERMISSION_ID = "id";
	
	// Devices
	private final static String TAG_DEVICES = "iq:products";
	private final static String TAG_DEVICE = "iq:product";
	private final static String ATTR_DEVICE_ID = "id";
	private final static String ATTR_PART_NUMBER = "partNumber";
	private final static String ATTR_MIN_FIRMWARE = "minFirmwareVersion";
	private final static String ATTR_MAX_FIRMWARE = "maxFirmwareVersion";
	private final static String ATTR_MIN_SDK_VERSION = "minSdkVersion";
	private final static String ATTR_PRODUCT_CONNECT_IQ_VERSION = "connectIqVersion";
	
	// Languages
	private final static String TAG_LANGUAGES = "iq:languages";
	private final static String TAG_LANGUAGE = "iq:language";
	
	private final static String APP_NAME_REGEX = "(@Strings\\.)?([a-zA-Z]){1}(\\w)*";
	private final static String LAUNCHER_ICON_REGEX = "(@Drawables\\.)?([a-zA-Z]){1}(\\w)*";
		
    /**
     * Build target for one manifest product entry, combining its attributes with languages and,
     * when needed, the Connect IQ version taken from device data. The version may be null when
     * neither source supplies one.
     */
    public static class Product {
    	private final String mId;
    	private final String mPartNumber;
    	private final List<String> mLanguages;
    	private final int mMinFirmwareVersion;
    	private final int mMaxFirmwareVersion;        
    	private final ConnectIQVersion mConnectIqVersion;

        public Product(String id, String partNumber, List<String> languages,
        		int minFirmwareVersion, int maxFirmwareVersion,
        		ConnectIQVersion connectIqVersion) {
        	
        	mId = id;
        	mPartNumber = partNumber;
        	
        	mLanguages = languages;
        	
        	// These will be zero if the attribute in the manifest is not specified.
        	mMinFirmwareVersion = minFirmwareVersion;
        	mMaxFirmwareVersion = maxFirmwareVersion;

        	mConnectIqVersion = connectIqVersion;
        }
        
        public String getId() {
        	return mId;
        }
        
        public String getPartNumber() {
        	return mPartNumber;
        }
        
        public List<String> getLanguages() {
        	return mLanguages;
        }
        
        public int getMinFirmwareVersion() {
        	return mMinFirmwareVersion;
        }
        
        public int getMaxFirmwareVersion() {
        	return mMaxFirmwareVersion;
        }

		public ConnectIQVersion getConnectIqVersion() {
			return mConnectIqVersion;
		}
    }
    
  /**
   * Parses the manifest on its own, without schema validation or namespace rewriting, and turns
   * each iq:product under the first iq:products element into a Product. A missing id or part
   * number, a non-integer firmware bound, or a manifest without iq:products aborts the whole call
   * with ManifestException. An empty products element yields an empty list.
   */
  public static List<Product> getProductsToBuildFor(String manifestPath, DeviceManager devicesXml) throws ParserConfigurationException, SAXException, IOException, ManifestException, DeviceException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external DTDs or entities
        docFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(new File(manifestPath));
        
        List<Product> products = new ArrayList<Product>();

        // Products
		Node devicesNode = doc.getElementsByTagName(TAG_DEVICES).item(0);
		if (devicesNode != null && devicesNode.getNodeType() == Node.ELEMENT_NODE) {
			// Iterate through the devices/products.
			NodeList deviceNodes = ((Element)devicesNode).getElementsByTagName(TAG_DEVICE);
			
	        for (int i = 0; i < deviceNodes.getLength(); ++i) {        	
				Node deviceNode = deviceNodes.item(i);

				if (deviceNode.getNodeType() == Node.ELEMENT_NODE) {
               		Element device = (Element)deviceNode;

               		// Ids.
               		String id = device.getAttribute(ATTR_DEVICE_ID);
               		String partNumber = device.getAttribute(ATTR_PART_NUMBER);
               		
               		// Firmware versions.
               		String minFW = device.getAttribute(ATTR_MIN_FIRMWARE);
               		String maxFW = device.getAttribute(ATTR_MAX_FIRMWARE);
               		device.getAttribute(ATTR_MIN_SDK_VERSION);
               		String connectIQVersionStr = device.getAttribute(ATTR_PRODUCT_CONNECT_IQ_VERSION);
  
               		// The product's own connectIqVersion attribute wins. Otherwise the version is
               		// looked up for this part number on the matching device in devicesXml, and it
               		// stays null when devicesXml returns no device for the id.
               		ConnectIQVersion connectIqVersion = null;
               		if(!connectIQVersionStr.isEmpty()){
	               		// There is a connect IQ version directly specified for this product.
               			connectIqVersion = new ConnectIQVersion(connectIQVersionStr);
               		} else {
               			// The connect IQ version is specified for the SKU in the devices file...
               			Device curDevice = devicesXml.getDevice(id);
               			if(null != curDevice){
               				connectIqVersion = curDevice.getConnectIQVersion(partNumber);
               			}
               		}
               		
               		if (id.isEmpty()) {
               			throw new ManifestException("Device ID not provided.");
               		}
               		
               		if (partNumber.isEmpty()) {
               			throw new ManifestException("Device part number not provided.");
               		}
               		
               		// An absent bound stays 0. A present one must parse as a decimal int, so
               		// minFirmwareVersion 250 gives 250 while 2.50 throws, naming the product as
               		// id/partNumber.
               		int minFWVersion = 0;               		
               		if(!minFW.isEmpty()) {
                   		try {
                   			minFWVersion = Integer.parseInt(minFW);
                   		} catch (NumberFormatException ex) {
                   			throw new ManifestException("Invalid minFirmwareVersion '" + minFW +
                   					"' for product " + id + "/" + partNumber + ".");
                   		}
               		}
               		
               		int maxFWVersion = 0;               		
               		if(!maxFW.isEmpty()) {
                   		try {
                   			maxFWVersion = Integer.parseInt(maxFW);
                   		} catch (NumberFormatException ex) {
                   			throw new ManifestException("Invalid maxFirmwareVersion '" + maxFW +
                   					"' for product " + id + "/" + partNumber + ".");
                   		}
               		}

               		// Languages come from the device data for this part number, not from the
               		// manifest's iq:languages element.
               		products.add(new Product(id, partNumber,
               				devicesXml.getDevice(id).getLanguagesForPartNumber(partNumber),
               				minFWVersion, maxFWVersion, connectIqVersion));
               	}
	        }
		} else {
			throw new ManifestException("Bad manifest file. Missing the " + TAG_DEVICES + " tag.");
		}
		  
		return products;
    }
    
    /**
     * Used when the application element has no minSdkVersion attribute; one instance is shared by
     * every reader.
     */
    private final static ConnectIQVersion DEFAULT_SDK_VERSION = new ConnectIQVersion(1, 2, 1);
    
    private String mId;
	private AppType mType;
	private String mEntryClass;
	private String mName;
	private String mLauncherIcon;
	private ConnectIQVersion mMinSDKVersion;
	private List<Permission> mPermissions;
	private List<String> mDevices;
	private List<String> mSupportedLanguages;
	
	/**
	 * The app type manager resolves the type attribute. The permission manager checks permission
	 * ids and which permissions each app type allows.
	 */
	private final AppTypeManager mAppTypeManager;
	private final PermissionManager mPermissionManager;	
	
	/**
	 * Both lists are created once in the constructor and never cleared, so a second read on the
	 * same instance appends to the first read's messages. Entries in mErrors do not stop read;
	 * callers decide whether they are fatal.
	 */
	private List<String> mWarnings;
	private List<String> mErrors;
	
	/**
	 * Ids that, when the permission manager rejects them, are removed from the manifest file with
	 * a warning instead of failing the read.
	 */
	private static final List<String> DEPRECATED_PERMISSIONS;
	
	static {
		DEPRECATED_PERMISSIONS = new ArrayList<String>();
		DEPRECATED_PERMISSIONS.add("Steps");
	}
	
	public ManifestReader(AppTypeManager appTypeManager, PermissionManager permissionManager) {
		mAppTypeManager = appTypeManager;
		mPermissionManager = permissionManager;
		mWarnings = new ArrayList<String>();
		mErrors = new ArrayList<String>();
	}
	
	private void warning(String message) {
		mWarnings.add(message);
	}
	
	private void error(String message) {
		mErrors.add(message);
	}
	
	/**
	 * Validation and the namespace rewrite act on the file itself, so they must finish before the
	 * parse for the document to reflect the saved file. validateAppPermissions needs the type and
	 * permissions read just before it.
	 */
	public void read(String manifestXmlFileName) throws ManifestException {
		try {
			validateManifestFile(manifestXmlFileName);
			addNamespaceAttribute(manifestXmlFileName);
			
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external DTDs or entities
			docFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(new File(manifestXmlFileName));
			
			readAppInformation(doc);
			readPermissionsFromManifest(doc, manifestXmlFileName);
			validateAppPermissions();
			readDevices(doc);
			readLanguages(doc);						
		} catch (Exception e) {
			throw new ManifestException(e.getMessage());
		}
	}
	
	private void validateManifestFile(String manifestXmlFilePath) throws ManifestException {
		try {
			// The name is relative, so the schema is loaded from this class's package on the
			// classpath.
			InputStream schemaFile = ManifestReader.class.getResourceAsStream("manifest.xsd");
			File manifestFile = new File(manifestXmlFilePath);
			Source manifestSource = new StreamSource(manifestFile);
			SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			Schema schema = schemaFactory.newSchema(new StreamSource(schemaFile));
			Validator validator = schema.newValidator();
			// Do not resolve external DTDs or entities in the manifest
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			// A schema violation surfaces as SAXException, so read stops before the file is
			// rewritten or parsed.
			validator.validate(manifestSource);
		} catch (MalformedURLException ex) {
			throw new ManifestException("Manifest filepath is invalid: " + ex.getMessage());
		} catch (SAXException ex) {
			throw new ManifestException("Problem validating the manifest file: " + ex.getMessage());
		} catch (IOException ex) {
			throw new ManifestException("Problem validating the manifest file: " + ex.getMessage());
		}
	}
	
	/**
	 * Parses the file. If the first iq:manifest element lacks xmlns:iq, it adds the attribute and
	 * overwrites the file in place; a file that already has it is left untouched. A manifest
	 * without iq:manifest throws ManifestException.
	 */
	private void addNamespaceAttribute(String filepath) throws ParserConfigurationException, SAXException, IOException, ManifestException, TransformerException {
		boolean needToSave = false;
		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external DTDs or entities
		docFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(new File(filepath));
        
        Node manifestNode = doc.getElementsByTagName(TAG_MANIFEST).item(0);
        if (manifestNode != null && manifestNode.getNodeType() == Node.ELEMENT_NODE) {
        	Element manifestTag = (Element)manifestNode;
        	Node namespaceNode = manifestTag.getAttributeNode(ATTR_IQ_NAMESPACE);
        	if (null == namespaceNode) {
        		// The attribute is missing, so add it
        		manifestTag.setAttribute(ATTR_IQ_NAMESPACE, NAMESPACE_VALUE);
        		needToSave = true;
        	}
        	
        	if (needToSave) {
        		// Set up the output transformer
        		TransformerFactory transformerFactory = TransformerFactory.newInstance();
        		Transformer transformer = transformerFactory.newTransformer();
	            // Saved output drops the XML declaration and indents by four spaces; indent-amount
	            // is an Apache serializer output key.
	            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
	            DOMSource source = new DOMSource(doc);
	            StreamResult result = new StreamResult(filepath);
	            // save it
        		transformer.transform(source, result);
        		docBuilder.reset();
        		transformer.reset();
        	}
        } else {
        	throw new ManifestException("Bad manifest file. Missing the " + TAG_MANIFEST + " tag.");
        }
	}
	
	/**
	 * Rewrites the manifest without deprecated permission entries. It removes each direct child of
	 * the first iq:permissions element whose id is in DEPRECATED_PERMISSIONS, and saves with the
	 * same output settings as addNamespaceAttribute only if something was removed. It is reached
	 * only from readPermissionsFromManifest, after a permissions element was found in this file.
	 */
	private void removeDeprecatedPermissions(String filepath) throws ParserConfigurationException, SAXException, IOException, TransformerException {
		boolean needToSave = false;
		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external DTDs or entities
		docFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(new File(filepath));
        
				
		Node permissionsNode = doc.getElementsByTagName(TAG_PERMISSIONS).item(0);		
		Node childNode = permissionsNode.getFirstChild();
		while (childNode != null) {
			// The next sibling is taken before any removal, because a detached node has no
			// siblings and the walk would stop early.
			Node nextChild = childNode.getNextSibling();
			// Text and comment nodes have no attributes and are passed over.
			if (childNode.hasAttributes() && (childNode.getAttributes().getNamedItem(ATTR_PERMISSION_ID) != null)) {
				String id = childNode.getAttributes().getNamedItem(ATTR_PERMISSION_ID).getTextContent();
				if (DEPRECATED_PERMISSIONS.contains(id)) {
					childNode.getParentNode().removeChild(childNode);
					needToSave = true;
				}
			}
			childNode = nextChild;
		}
        
        if (needToSave) {
    		// Set up the output transformer
    		TransformerFactory transformerFactory = TransformerFactory.newInstance();
    		Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(filepath);
            // save it
    		transformer.transform(source, result);
    		docBuilder.reset();
    		transformer.reset();
    	}
	}
	
	/**
	 * Reads the first iq:application element's attributes into the fields. A missing application
	 * element throws, and an unknown type throws AppTypeException from the manager. Malformed
	 * name, icon, id and minSdkVersion values are recorded with error, and reading continues.
	 */
	private void readAppInformation(Document doc) throws DOMException, ManifestException, AppTypeException {
		Node applicationNode = doc.getElementsByTagName(TAG_APPLICATION).item(0);
		if (applicationNode == null) {
			throw new ManifestException("Bad manifest file. Missing the " + TAG_APPLICATION + " tag.");
		}
		
		NamedNodeMap attr = applicationNode.getAttributes();
		
		// Application Type
		Node node = attr.getNamedItem(ATTR_APP_TYPE);
		if (null == node) {
			error("Bad manifest file. Missing the " + ATTR_APP_TYPE + " attribute for tag " + TAG_APPLICATION + ".");
		}
		mType = mAppTypeManager.getAppType(node.getTextContent());
		
		// Entry Point
		node = attr.getNamedItem(ATTR_APP_ENTRY);
		if (null == node) {
			error("Bad manifest file. Missing the " + ATTR_APP_ENTRY + " attribute for tag " + TAG_APPLICATION + ".");
		}
		mEntryClass = node.getTextContent();
		
		// Application Name
		node = attr.getNamedItem(ATTR_APP_NAME);
		if (null == node) {
			error("Bad manifest file. Missing the " + ATTR_APP_NAME + " attribute for tag " + TAG_APPLICATION + ".");
		} else {
			mName = node.getTextContent();
			// @Strings.AppName passes and keeps only AppName below. AppName passes with a warning
			// to use a resource. @Text.AppName fails with the extra format hint because it starts
			// with @.
			if (!mName.matches(APP_NAME_REGEX)) {
				String errorMessage = "The app name must be a valid Monkey C identifer.";
				if (mName.startsWith("@")) {
					errorMessage += " Use format '@Strings.<resource id>' to sepcify the app name.";
				}
				
				error(errorMessage);
			} else {
				if (mName.startsWith("@Strings.")) {
					mName = mName.substring(9); // from length of the "@Strings.";
				} else {
					warning("The app name should reference a string resource using @Strings." + mName);					
				}				
			}
		}
		
		// Launcher Icon
		node = attr.getNamedItem(ATTR_LAUNCHER_ICON);
		// No error or warning is recorded, so the icon is optional.
		if (null == node) {
			// The launcher icon isn't specified
			mLauncherIcon = null;
		} else {
			mLauncherIcon = node.getTextContent();
			if (!mLauncherIcon.matches(LAUNCHER_ICON_REGEX)) {
				String errorMessage = "The launcher icon must be a valid Monkey C identifier.";
				if (mLauncherIcon.startsWith("@")) {
					errorMessage = errorMessage + " Use format '@Drawables.<resource id>' to specify the launcher icon.";
				}
				
				error(errorMessage);
			} else {
				if (mLauncherIcon.startsWith("@Drawables.")) {
					// For example, @Drawables.LauncherIcon is stored as LauncherIcon, while a bare
					// LauncherIcon is kept as given with a warning.
					mLauncherIcon = mLauncherIcon.substring(11); // from length of the "@Drawables.";
				} else {
					warning("The launcher icon should reference a bitmap resource using @Drawables." + mLauncherIcon);
				}
			}			
			
		}
		
		// ID
		node = attr.getNamedItem(ATTR_APP_ID);
		if (null == node) {
			error("Bad manifest file. Missing the " + ATTR_APP_ID + " attribute for tag " + TAG_APPLICATION + ".");
		}
		mId = node.getTextContent();
		
		// Check for standard UUID presentation... dash separated is acceptable.
		mId = mId.replaceAll("-", "");
		if (!mId.matches("^[0-9a-fA-F]{32}+$")) {
			error("Bad manifest file. " + ATTR_APP_ID + " attribute for tag " + TAG_APPLICATION + " must be a 32 character hex string.");
		}
		
		// Version
		node = attr.getNamedItem(ATTR_MIN_SDK_VERSION);
		if (null == node) {
			mMinSDKVersion = DEFAULT_SDK_VERSION;// If it's not specified, we'll just set to 1.2.1
		} else {
			// parse the attribute.						
			try {					
				mMinSDKVersion = new ConnectIQVersion(node.getTextContent());
			} catch (IllegalArgumentException ex) {
				// When parsing throws, mMinSDKVersion keeps its previous value, which is null on a
				// first read.
				error("Bad manifest file. Parse error for attribute " + ATTR_MIN_SDK_VERSION + ": " + ex.getMessage() + " in tag " + TAG_APPLICATION);
			}
		}
	}
	
	/**
	 * Collects permissions listed as direct children of the first iq:permissions element; without
	 * that element the list stays empty. Element names are compared ignoring case, and other
	 * elements only warn. A missing id throws, and an unknown id throws unless it is deprecated,
	 * in which case the file is rewritten and the entry skipped. A repeated permission, judged by
	 * Permission's equals, is kept once with a warning.
	 */
	private void readPermissionsFromManifest(Document doc, String manifestFilePath) throws ManifestException, DOMException, PermissionException {		
		mPermissions = new ArrayList<Permission>();
		
		// Permissions
		Node permissionsNode = doc.getElementsByTagName(TAG_PERMISSIONS).item(0);
		if (permissionsNode == null) {
			// No permissions for this app
			return;
		}
				
		NodeList permissionNodes = permissionsNode.getChildNodes();
		for (int i = 0; i < permissionNodes.getLength(); ++i) {
			Node permissionNode = permissionNodes.item(i);
			
			if (permissionNode.getNodeType() == Node.ELEMENT_NODE) {
                
				if (permissionNode.getNodeName().equalsIgnoreCase(TAG_USES_PERMISSION)) {
					NamedNodeMap attr = permissionNode.getAttributes();
					Node idNode = attr.getNamedItem(ATTR_PERMISSION_ID);
					if (idNode == null) {
						throw new ManifestException("Permission ID not provided.");
					}

					// A null result means the permission manager does not recognise this id.
					Permission permission = mPermissionManager.isValidPermission(idNode.getNodeValue());
					if (permission == null) {

						if (DEPRECATED_PERMISSIONS.contains(idNode.getNodeValue())) {
							try {
								// Only the file on disk changes; the loop keeps walking the
								// already parsed document. A second deprecated entry triggers
								// another pass that finds nothing left to remove.
								removeDeprecatedPermissions(manifestFilePath);
								warning("The '" + idNode.getNodeValue() +
									    "' permission is no longer valid. It has been removed from your project.");
								continue;
							} catch (Exception ex) {}
						}
						// Reached for any other unknown id, and also for a deprecated one whose
						// file rewrite threw, since that exception is dropped.
						throw new ManifestException("Invalid permission provided: " + idNode.getNodeValue());
					}

					if (!mPermissions.contains(permission)) {
						mPermissions.add(permission);
					} else {
						warning("Duplicate permission: " + permission.getLabel());
					}
				} else {
					warning("Invalid permission node: " + permissionNode.getNodeName());
				}
			}
		}
	}
	
	/**
	 * Checks each collected permission against the list the permission manager allows for mType,
	 * and reports all offenders in one error rather than throwing. With labels A and B the message
	 * uses the plural form and ends in ': A, B'.
	 */
	private void validateAppPermissions() throws ManifestException, PermissionException {
		List<Permission> validPermissions = mPermissionManager.getPermissionsForAppType(mType);
		
		List<Permission> invalidPermissions = new ArrayList<Permission>();
		
		for (Permission permission : mPermissions) {
			if (!validPermissions.contains(permission)) {
				// collect to report as an error
				invalidPermissions.add(permission);
			}
		}
		
		if (!invalidPermissions.isEmpty()) {
			String message = "The following permission" +
						(invalidPermissions.size() == 1 ? " is" : "s are") +
						" invalid for a " +
						mType.getName() +
						": " +
						invalidPermissions.get(0).getLabel();
						
			for (int i = 1; i < invalidPermissions.size(); i++) {
				message += ", " + invalidPermissions.get(i).getLabel();
			}
			
			error(message);
		}		
	}
	
	/**
	 * Collects the id of every iq:product under the first iq:products element, without duplicates
	 * and in first-seen order. Two entries with the same id but different part numbers yield one
	 * id. A missing products element or an empty id throws, which aborts read.
	 */
	private void readDevices(Document doc) throws ManifestException {
		mDevices = new ArrayList<String>();
		
		Node devicesNode = doc.getElementsByTagName(TAG_DEVICES).item(0);
		
		if (devicesNode != null && devicesNode.getNodeType() == Node.ELEMENT_NODE) {
			 NodeList deviceNodes = ((Element)devicesNode).getElementsByTagName(TAG_DEVICE);
			 
	         for (int i = 0; i < deviceNodes.getLength(); ++i) {        	
					Node deviceNode = deviceNodes.item(i);

					if (deviceNode.getNodeType() == Node.ELEMENT_NODE) {
	               		Element device = (Element)deviceNode;
	
	               		String id = device.getAttribute(ATTR_DEVICE_ID);
	               		
	               		if (id.isEmpty()) {
	               			throw new ManifestException("Device ID not provided.");
	               		}
	               		
	               		if (!mDevices.contains(id)) {
		               		mDevices.add(id);
	               		}
	               	}
	         }		 
		} else {
			throw new ManifestException("Bad manifest file. Missing the " + TAG_DEVICES + " tag.");
		}
	}	
	
	/**
	 * Collects the text of every iq:language descendant, keeping duplicates. A missing languages
	 * element, or one with no child nodes, only warns. Whitespace between tags counts as a child
	 * node, so such an element with no language entries gives an empty list and no warning.
	 */
	private void readLanguages(Document doc) {
		mSupportedLanguages = new ArrayList<String>();
		
		// Supported Languages
		Node languagesNode = doc.getElementsByTagName(TAG_LANGUAGES).item(0);
		
		if (languagesNode != null && languagesNode.hasChildNodes()) {
			NodeList languageNodes = ((Element)languagesNode).getElementsByTagName(TAG_LANGUAGE);
			
			for (int i = 0; i < languageNodes.getLength(); ++i) {
				String language = languageNodes.item(i).getTextContent();
				mSupportedLanguages.add(language);
			}
		} else {
			warning("No supported languages are defined. It's a good idea to indicate which languages you are supporting.");
		}
	}

	/**
	 * Getters return null before read, and the list getters hand out the reader's own lists rather
	 * than copies.
	 */
	public AppType getApplicationType() { return mType; }
	
	public String getEntryClass() {
		return mEntryClass;
	}
	
	public String getApplicationName() { return mName; }
	public String getLauncherIcon() { return mLauncherIcon; }	
	public String getId() { return mId; }	
	public ConnectIQVersion getMinSDKVersion() { return mMinSDKVersion; }	
	public List<Permission> getPermissions() { return mPermissions; }	
	public List<String> getDevices() { return mDevices; }	
	public List<String> getSupportedLanguages() { return mSupportedLanguages; }
	
	public List<String> getWarnings() { return mWarnings; }
	public List<String> getErrors() { return mErrors; }	
}
