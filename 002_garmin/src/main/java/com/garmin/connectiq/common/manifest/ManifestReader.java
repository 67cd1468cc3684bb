package com.garmin.connectiq.common.manifest;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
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
 * Reads a generic Connect IQ manifest file
 */
public abstract class ManifestReader {
    /**
     * Enum describing if reading a manifest file should explicitly require that Products should be specified in the manifest, and throwing
     * an exception if missing.
     */
    public enum RequireProductsToBeDefined {TRUE, FALSE}
    /**
     * Package-private, unlike RequireProductsToBeDefined, so only callers in this package can
     * choose to warn.
     */
    enum WarnAboutMissingLanguages {TRUE, FALSE}

    protected final InputStream mManifestStream;
    protected final PermissionManager mPermissionManager;
    protected final List<Device> mSupportedDevices;
    /**
     * Warnings and errors accumulate for the life of the reader and are never cleared between
     * reads.
     */
    private List<String> mWarnings;
    private List<String> mErrors;

    /**
     * Verify that the requested permissions are allowed by the given app type
     *
     * @param manifestFile the loaded manifest file
     * @param permissionManager the permission manager
     */
    public static void validateAppPermissions(AppManifestFile manifestFile, PermissionManager permissionManager, List<String> errors, List<String> warnings)
            throws ManifestException, PermissionException {

        AppTypeManager.AppType type = manifestFile.getApplicationType();
        List<PermissionManager.PermissionEntry> validPermissionEntries = permissionManager.getPermissionEntriesForAppType(type);
        // The key is the invalid permission. The value is the permission it depends on, or null
        // when the app type does not allow it at all.
        Map<Permission, Permission> invalidPermissions = new HashMap<Permission, Permission>();
        List<Permission> validPermissions = new ArrayList<Permission>();

        for (PermissionManager.PermissionEntry permissionEntry : validPermissionEntries) {
            validPermissions.add(permissionEntry.getPermission());
        }

        List<Permission> manifestPermissions = manifestFile.getPermissions(permissionManager);
        for (Permission permission : manifestPermissions) {
            // Null entries in the manifest list are skipped.
            if (permission != null) {

                PermissionManager.PermissionEntry foundPermissionEntry = null;
                for (PermissionManager.PermissionEntry permissionEntry : validPermissionEntries) {
                    if (permissionEntry.getPermission().equals(permission)) {
                        foundPermissionEntry = permissionEntry;
                        break;
                    }
                }

                if (foundPermissionEntry == null) {
                    String label = permission.getLabel();

                    // The one exception: for a widget, ComplicationPublisher gives a warning
                    // instead of an error.
                    if (label.equals("ComplicationPublisher") && type == AppTypeManager.AppType.WIDGET) {
                        // Widgets requesting the ComplicationPublisher permission only get a warning

                        String message = String.format("The '%s' permission is invalid for app type '%s'.", label, type.getXmlAppType());
                        warnings.add(message);
                    } else {
                        invalidPermissions.put(permission, null);
                    }
                } else if ((foundPermissionEntry.getDependsOnPermission() != null) && (manifestPermissions.contains(foundPermissionEntry.getDependsOnPermission()) == false)) {
                    invalidPermissions.put(permission, foundPermissionEntry.getDependsOnPermission());
                }
            }
        }

        if (invalidPermissions.isEmpty() == false) {
            // i counts down so no comma follows the last name. Example: two entries, A invalid and
            // B depending on C, give "The following permissions are invalid for app type 'x': 'A',
            // 'B' (unless the 'C' permission is also selected)".
            int i = invalidPermissions.size();
            StringBuilder message = new StringBuilder();
            message.append("The following permission" + ((i == 1) ? " is" : "s are") +  " invalid for app type '" + type.getXmlAppType() + "': ");
            for (Iterator<Map.Entry<Permission, Permission>> iterator = invalidPermissions.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<Permission, Permission> entry = iterator.next();
                i--;
                message.append("'" + entry.getKey().getLabel() + "'");
                if (entry.getValue() != null) {
                    message.append(" (unless the ");
                    message.append("'" + entry.getValue().getLabel() + "'");
                    message.append(" permission is also selected)");
                }
                if (i != 0) {
                    message.append(", ");
                }
            }
            // All invalid permissions are reported as a single error message.
            errors.add(message.toString());
        }
    }

    /**
     * Basic constructor for a Connect IQ Manifest file reader. This will create an object which will read a generic manifest
     * file and it's contents.
     *
     * @param manifestStream the manifest input stream
     * @param permissionManager the permission manager to use while validating permissions
     */
    public ManifestReader(InputStream manifestStream, PermissionManager permissionManager, List<Device> devices) {
        mManifestStream = manifestStream;
        mPermissionManager = permissionManager;
        mSupportedDevices = devices;
        mWarnings = new ArrayList<String>();
        mErrors = new ArrayList<String>();
    }

    /**
     * Read and return the manifest file from the manifest stream
     */
    public ManifestFile read() throws ManifestException {
        // The schema is loaded afresh on every call. If the resource is not found, null is passed,
        // and a subclass may then skip validation.
        InputStream schemafile = ManifestFile.class.getResourceAsStream("manifest_v3.xsd");
        return read(schemafile, null);
    }

    /**
     * Read and return the manifest file from the given document
     */
    public ManifestFile read(Document doc) throws ManifestException {
        InputStream schemafile = ManifestFile.class.getResourceAsStream("manifest_v3.xsd");
        return read(schemafile, doc);
    }

    /**
     * Defined by subclasses
     *
     * @return ManifestFile Return the parsed manifest files
     * @param schemafile The XSD schema file
     * @param doc The manifest document
     */
    public abstract ManifestFile read(InputStream schemafile, Document doc) throws ManifestException;

    /**
     * Validate the manifest XML against the schema file
     *
     * @param schemafile The XSD schema file
     * @param manifest The manifest
     * @throws ManifestException Thrown if the manifest contains any errors
     */
    protected void validateManifestFile(InputStream schemafile, InputStream manifest) throws ManifestException {
        Source xml;
        try {
            xml = new StreamSource(manifest);
            SchemaFactory schemafactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Schema schema = schemafactory.newSchema(new StreamSource(schemafile));
            Validator validator = schema.newValidator();
            // Don't resolve external DTDs referenced by the manifest
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");

            validator.validate(xml);
        } catch (MalformedURLException e) {
            throw new ManifestException("Manifest filepath is invalid: " + e.getMessage());
        } catch (SAXException e) {
            throw new ManifestException("Problem validating the manifest file: " + e.getMessage());
        } catch (IOException e) {
            throw new ManifestException("Problem validating the manifest file: " + e.getMessage());
        } finally {
            // The manifest stream is closed whether or not validation succeeds.
            try {
                manifest.close();
            } catch (IOException e) {
                // Nothing more to do if closing fails.
            }
        }
    }

    /**
     * Read the UUID value from an XML node
     *
     * @param element
     */
    protected String readUuid(Node element) {
        String id = null;
        NamedNodeMap attr = element.getAttributes();
        Node node = attr.getNamedItem("id");
        if (node == null) {
            error("Bad manifest file. Missing the id attribute for tag " + element.getNodeName() + ".");
        } else {
            id = node.getTextContent();
            // Hyphens are removed first, so both the dashed UUID form and 32 plain hex digits are
            // accepted.
            id = id.replaceAll("-", "");

            if (!id.matches("^[0-9a-fA-F]{32}+$")) {
                // The invalid id is still returned; the problem is only recorded as an error.
                error("Bad manifest file. id attribute for tag " + element.getNodeName() + " must be a 32 character hex string.");
            }
        }
        return id;
    }

    /**
     * Read the min SDK version from the xml node
     *
     * @param element
     */
    protected ConnectIQVersion readMinSdkVersion(Node element) {
        NamedNodeMap attr = element.getAttributes();
        Node node = attr.getNamedItem("minSdkVersion");
        // If both attributes are present, minSdkVersion takes precedence.
        if (node == null) {
            node = attr.getNamedItem("minApiLevel");
        }

        if (node == null) {
            // Null means no minimum version was declared.
            return null;
        }

        return new ConnectIQVersion(node.getTextContent());
    }

    /**
     * Does the element use the minApiLevel attribute?
     */
    protected boolean hasMinApiVersion(Node element) {
        NamedNodeMap attr = element.getAttributes();
        // True whenever minApiLevel is present, whether or not minSdkVersion is also set.
        return attr.getNamedItem("minApiLevel") != null;
    }

    /**
     * Read the version string from an xml node
     *
     * @param element
     */
    protected Version readVersion(Node element) {
        NamedNodeMap attr = element.getAttributes();
        Node node = attr.getNamedItem("version");
        if (node == null) {
            return null;
        }

        return new Version(node.getTextContent());
    }

    /**
     * Extract the permissions listed in the manifest and verify that they are valid permissions
     *
     * @param doc
     */
    protected List<Permission> readPermissionsFromManifest(Document doc) throws ManifestException, DOMException, PermissionException {
        List<Permission> permissions = new ArrayList<Permission>();

        Node permissionsNode = doc.getElementsByTagName("iq:permissions").item(0);

        if (permissionsNode == null) {
            // Null, unlike an empty list, means the manifest has no iq:permissions element.
            return null;
        }

        NodeList permissionNodes = permissionsNode.getChildNodes();

        for (int i=0; i<permissionNodes.getLength(); ++i) {
            Node permissionNode = permissionNodes.item(i);
            // Whitespace text and comment nodes between the permission elements are skipped.
            if (permissionNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // The tag name is compared without regard to case.
            if (permissionNode.getNodeName().equalsIgnoreCase("iq:uses-permission")) {
                NamedNodeMap attr = permissionNode.getAttributes();
                Node idNode = attr.getNamedItem("id");
                if (idNode == null) {
                    // A missing or unknown permission id is fatal, unlike duplicates and
                    // unexpected tags, which only give warnings.
                    throw new ManifestException("Permission ID not provided.");
                }
                Permission permission = mPermissionManager.isValidPermission(idNode.getNodeValue());
                if (permission == null) {
                    throw new ManifestException("Invalid permission provided: " + idNode.getNodeValue());
                }
                // The first occurrence keeps its place in the list; later copies only produce a
                // warning.
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                } else {
                    warning("Duplicate permission: " + permission.getLabel());
                }
            } else {
                warning("Invalid permission node: " + permissionNode.getNodeName());
            }
        }

        return permissions;
    }

    protected void validateAppPermissions(AppManifestFile manifestFile) throws ManifestException, PermissionException {
        // Reports into this reader's own error and warning lists.
        validateAppPermissions(manifestFile, mPermissionManager, mErrors, mWarnings);
    }


    /**
     * Reads the devices which the app will compiled for by default.
     *
     * @param doc               The manifest document.
     * @param requireProducts   if true, then this will throw an exception if the manifest
     *                          doesn't explicitly list which products are intended.
     * @return list of valid products from the manifest
     *
     * @throws ManifestException if requireProducts is true, and no products are defined in the
     *                           manifest file
     */
    public List<String> readDevices(Document doc, RequireProductsToBeDefined requireProducts) throws ManifestException {
        List<String> devices = new ArrayList<String>();

        // Only products under the first iq:products element are read.
        Node devicesNode = doc.getElementsByTagName("iq:products").item(0);

        if (devicesNode != null && devicesNode.getNodeType() == Node.ELEMENT_NODE) {
            NodeList deviceNodes = ((Element)devicesNode).getElementsByTagName("iq:product");
            for (int i = 0; i < deviceNodes.getLength(); i++) {
                Node deviceNode = deviceNodes.item(i);

                if (deviceNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element device = (Element)deviceNode;
                    String id = device.getAttribute("id");
                    String partNumber = device.getAttribute("partNumber");
                    // An id takes precedence. A partNumber is used only when id is absent;
                    // getAttribute returns an empty string for a missing attribute.
                    if (id.isEmpty()) {
                        if (partNumber.isEmpty() || mSupportedDevices == null) {
                            throw new ManifestException("Device ID not provided.");
                        } else {
                            // The first supported device that lists the part number supplies the
                            // id. A part number that matches no device is skipped without an
                            // error.
                            for (Device d : mSupportedDevices) {
                                if (d.getPartNumbers().containsKey(partNumber)) {
                                    id = d.getId();
                                    // Duplicate ids are dropped, whether given directly or through
                                    // a part number; first-seen order is kept.
                                    if (!devices.contains(id)) {
                                        devices.add(id);
                                    }
                                    break;
                                }
                            }
                        }
                    } else if (!devices.contains(id)) {
                        devices.add(id);
                    }
                }
            }
        } else if (requireProducts == RequireProductsToBeDefined.TRUE) {
            // Without a products tag the result is an empty list, unless products are required.
            throw new ManifestException("Bad manifest file. Missing the iq:products tag.");
        }

        return devices;
    }

    /**
     * Extract the supported languages from the manifest
     *
     * @param doc
     */
    protected List<String> readLanguages(Document doc, WarnAboutMissingLanguages warnAboutMissingLanguages) {
        List<String> languages = null;

        Node languagesNode = doc.getElementsByTagName("iq:languages").item(0);
        // Returns null when there is no iq:languages element or it has no children. Repeated
        // languages are kept.
        if (languagesNode != null && languagesNode.hasChildNodes()) {
            languages = new ArrayList<String>();

            NodeList languageNodes = ((Element)languagesNode).getElementsByTagName("iq:language");
            for (int i = 0; i < languageNodes.getLength(); i++) {
                Node languageNode = languageNodes.item(i);
                String language = languageNode.getTextContent();
                languages.add(language);
            }
        } else {
            if (warnAboutMissingLanguages == WarnAboutMissingLanguages.TRUE) {
                String message = "No supported languages are defined. Language-specific resources will be ignored unless language support is added to the manifest file.";
                warning(message);
            }
        }

        return languages;
    }

    /**
     * Extract and record all of the barrel dependencies listed in the manifest
     *
     * @param doc
     */
    protected List<BarrelInfo> readBarrelDependencies(Document doc) {
        List<BarrelInfo> barrels = null;

        Node barrelsNode = doc.getElementsByTagName("iq:barrels").item(0);
        // Returns null when iq:barrels is missing or has no children.
        if (barrelsNode != null && barrelsNode.hasChildNodes()) {
            barrels = new ArrayList<BarrelInfo>();
            Element barrelsElement = (Element)barrelsNode;

            NodeList dependsNodes = barrelsElement.getElementsByTagName("iq:depends");
            for (int i=0; i<dependsNodes.getLength(); i++) {
                Element dependElement = (Element)dependsNodes.item(i);
                String name = dependElement.getAttribute("name");
                // A missing version attribute reaches BarrelVersion as an empty string.
                BarrelVersion version = new BarrelVersion(dependElement.getAttribute("version"));

                barrels.add(new BarrelInfo(name, version));
            }
        }

        return barrels;
    }

    /**
     * A problem has caused a warning to be generated
     *
     * @param warning
     */
    protected void warning(String warning) {
        mWarnings.add(warning);
    }

    /**
     * A problem has caused an error to be generated
     *
     * @param error
     */
    protected void error(String error) {
        mErrors.add(error);
    }

    public List<String> getWarnings() {
        // Returns the reader's own list, not a copy.
        return mWarnings;
    }

    public List<String> getErrors() {
        return mErrors;
    }
}
