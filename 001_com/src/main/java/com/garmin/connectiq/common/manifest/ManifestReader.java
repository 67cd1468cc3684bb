/*
 * Parses a manifest DOM into values for a ManifestFile and checks them against a permission
 * manager and a list of known devices. The actual parse is left to subclasses through
 * read(InputStream, Document); the two public read overloads load the bundled manifest_v3.xsd
 * schema and hand it over, one of them with a null document. Each protected helper reads one part
 * of the document. Some problems are appended to warning or error lists that accumulate over the
 * reader's life, while others, such as an unknown permission, a missing required products tag or
 * an unresolvable device, throw ManifestException.
 */
package com.garmin.connectiq.common.manifest;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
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

public abstract class ManifestReader {
    
    /**
     * Held for subclasses; this class itself never reads from it.
     */
    protected final InputStream mManifestStream;
    protected final PermissionManager mPermissionManager;
    /**
     * Used only to resolve products given by part number; when it is null, such a product causes a
     * ManifestException.
     */
    protected final List<Device> mSupportedDevices;
    /**
     * Filled by warning and error and returned live by the getters, so messages from every helper
     * call pile up for as long as the reader is used.
     */
    private List<String> mWarnings;
    private List<String> mErrors;

    /**
     * Chooses whether readDevices throws or returns an empty list when the products tag is
     * missing.
     */
    public enum RequireProductsToBeDefined { TRUE, FALSE }

    /**
     * Chooses whether readLanguages records a warning when no languages are found.
     */
    enum WarnAboutMissingLanguages { TRUE, FALSE }
    
    public ManifestReader(final InputStream manifestStream, final PermissionManager permissionManager, final List<Device> devices) { 
        
        mManifestStream = manifestStream;
        mPermissionManager = permissionManager;
        mSupportedDevices = devices;
        mWarnings = new ArrayList<String>();
        mErrors = new ArrayList<String>();
    }
    
    
    public ManifestFile read() throws ManifestException {

        // The schema is looked up relative to ManifestFile's package; a missing resource yields
        // null, which is passed on unchanged.
        final InputStream schemaFile = ManifestFile.class.getResourceAsStream("manifest_v3.xsd");
        return read(schemaFile, null);
    }

    public ManifestFile read(final Document doc) throws ManifestException {

        final InputStream schemaFile = ManifestFile.class.getResourceAsStream("manifest_v3.xsd");
        return read(schemaFile, doc);
    }

    public abstract ManifestFile read(final InputStream schemaFile, final Document doc) throws ManifestException;

    /**
     * Checks the manifest stream against the schema stream and turns every parsing, schema or I/O
     * failure into a ManifestException that carries the cause's message.
     */
    protected void validateManifestFile(final InputStream schemaFile, final InputStream manifestXml) throws ManifestException {

        try {

            final Source manifestSource = new StreamSource(manifestXml);

            // Selects the W3C XML Schema language, the same value as
            // XMLConstants.W3C_XML_SCHEMA_NS_URI.
            final SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            final Schema schema = schemaFactory.newSchema(new StreamSource(schemaFile));
            final Validator validator = schema.newValidator();

            // Do not let the manifest pull in external DTDs or schemas
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

            // Validate the manifest file against the XSD
            validator.validate(manifestSource);
            // The manifest stream is closed only when validation succeeds; when an exception is
            // thrown it stays open for the caller to close.
            manifestXml.close();

        } catch (final MalformedURLException ex) {

            // MalformedURLException extends IOException, so its catch must come before the
            // IOException catch or the code will not compile.
            throw new ManifestException("Manifest filepath is invalid: " + ex.getMessage());

        } catch (final SAXException ex) {

            throw new ManifestException("Problem validating the manifest file: " + ex.getMessage());

        } catch (final IOException ex) {

            throw new ManifestException("Problem validating the manifest file: " + ex.getMessage());
        }
    }

    /**
     * Removes every hyphen before checking, so a dashed UUID of 8-4-4-4-12 hex digits becomes 32
     * digits and passes. Problems go to the error list instead of throwing: a missing attribute
     * returns null, and a malformed id is still returned in its hyphen-free form.
     */
    protected String readUuid(final Node element) {
        String id = null;
        final NamedNodeMap attr = element.getAttributes();
        final Node node = attr.getNamedItem(ManifestFile.ATTR_APP_ID);
        if (node == null) {
            error("Bad manifest file. Missing the id attribute for tag "
                  + element.getNodeName() + ".");
        }
        else {
            id = node.getTextContent();
            id = id.replaceAll("-", "");
            if (!id.matches("^[0-9a-fA-F]{32}+$")) {
                error("Bad manifest file. id attribute for tag "
                      + element.getNodeName() + " must be a 32 character hex string.");
            }
        }
        return id;
    }

    protected ConnectIQVersion readMinSdkVersion(final Node element) {

        final NamedNodeMap attr = element.getAttributes();
        // minSdkVersion takes precedence; minApiLevel is read only when minSdkVersion is absent,
        // and null is returned when neither exists.
        Node node = attr.getNamedItem(ManifestFile.ATTR_MIN_SDK_VERSION);

        if(node == null) {
            node = attr.getNamedItem(ManifestFile.ATTR_MIN_API_VERSION);
        }

        if(node == null) {
            return null;
        }

        return new ConnectIQVersion(node.getTextContent());
    }

    /**
     * Tests only minApiLevel, so an element carrying minSdkVersion alone gives false even though
     * readMinSdkVersion finds a value for it.
     */
    protected boolean hasMinApiVersion(final Node element) {

        final NamedNodeMap attr = element.getAttributes();
        Node node = attr.getNamedItem(ManifestFile.ATTR_MIN_API_VERSION);

        return (node != null);
    }

    /**
     * Returns null when the version attribute is absent.
     */
    protected Version readVersion(final Node element) {

        final NamedNodeMap attr = element.getAttributes();
        final Node node = attr.getNamedItem(ManifestFile.ATTR_VERSION);

        if(node == null) {
            return null;
        }

        return new Version(node.getTextContent());
    }

    /**
     * Reads only the first permissions element. Returning null when that element is missing lets
     * callers tell an absent tag from an empty one, which yields an empty list.
     */
    protected List<Permission> readPermissionsFromManifest(final Document doc)
        throws ManifestException, DOMException, PermissionException {

        final List<Permission> permissions = new ArrayList<Permission>();

        Node permissionsNode = doc.getElementsByTagName(ManifestFile.TAG_PERMISSIONS).item(0);

        if(permissionsNode == null) {
            return null;
        }

        final NodeList childNodes = permissionsNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node permissionNode = childNodes.item(i);

            // Whitespace and comment nodes are skipped; element names are compared ignoring case,
            // and any other element only triggers a warning.
            if (permissionNode.getNodeType() == Node.ELEMENT_NODE) {
                if (permissionNode.getNodeName().equalsIgnoreCase(ManifestFile.TAG_USES_PERMISSION)) {

                    final NamedNodeMap attr = permissionNode.getAttributes();

                    final Node idNode = attr.getNamedItem(ManifestFile.ATTR_PERMISSION_ID);

                    // A missing id, or one the manager does not recognise, stops the read with
                    // ManifestException.
                    if(idNode == null) {
                        throw new ManifestException("Permission ID not provided.");
                    }

                    final Permission permission = mPermissionManager.isValidPermission(idNode.getNodeValue());
                    if(permission == null) {
                        throw new ManifestException("Invalid permission provided: "
                                + idNode.getNodeValue());
                    }

                    // A duplicate is dropped with a warning, so the permission keeps the position
                    // of its first occurrence.
                    if(!permissions.contains(permission)) {
                        permissions.add(permission);
                    }
                    else {
                        warning("Duplicate permission: " + permission.getLabel());
                    }
                }
                else {
                    warning("Invalid permission node: " + permissionNode.getNodeName());
                }
            }
        }

        return permissions;
    }

    /**
     * Checks every permission of the app against the entries the manager allows for its app type,
     * then records one combined error, not an exception, that lists every failure.
     */
    protected void validateAppPermissions(final AppManifestFile manifestFile)
        throws ManifestException, PermissionException {

        final AppTypeManager.AppType type = manifestFile.getApplicationType();

        final List<PermissionManager.PermissionEntry> validPermissionEntries
                = mPermissionManager.getPermissionEntriesForAppType(type);

        final Map<Permission, Permission> invalidPermissions = new HashMap<Permission, Permission>();

        final List<Permission> validPermissions = new ArrayList<Permission>();

        for(PermissionManager.PermissionEntry permissionEntry : validPermissionEntries) {
            validPermissions.add(permissionEntry.getPermission());
        }

        for(final Permission permission : manifestFile.getPermissions(mPermissionManager)) {

            PermissionManager.PermissionEntry foundPermissionEntry = null;

            for(PermissionManager.PermissionEntry permissionEntry : validPermissionEntries) {
                if(permissionEntry.getPermission().equals(permission)) {
                    foundPermissionEntry = permissionEntry;
                    break;
                }
            }

            // Not allowed for this type: ComplicationPublisher on a widget is only warned about,
            // while any other permission becomes invalid with no dependency noted.
            if(foundPermissionEntry == null) {

                final String label = permission.getLabel();

                if(label.equals(ManifestFile.PERMISSION_COMPLICATION_PUBLISHER)
                        && type == AppTypeManager.AppType.WIDGET) {
                    final String message = String.format("The '%s' permission is invalid for app type '%s'.",
                            label,
                            type.getXmlAppType());

                    warning(message);

                } else {
                    invalidPermissions.put(permission, null);
                }
            }
            else if (foundPermissionEntry.getDependsOnPermission() != null) {

                // An allowed permission that depends on another is invalid unless the manifest
                // also lists that other one; the dependency is stored as the map value so the
                // message can name it.
                if(! manifestFile.getPermissions(mPermissionManager)
                    .contains(foundPermissionEntry.getDependsOnPermission())) {

                    invalidPermissions.put(permission, foundPermissionEntry.getDependsOnPermission());
                }
            }
        }

        if(! invalidPermissions.isEmpty()) {

            // i counts down over the entries so that no comma follows the last one. With two
            // entries, one of them with a dependency, the result reads "The following permissions
            // are invalid for app type 'x': 'A', 'B' (unless the 'C' permission is also
            // selected)". Entries appear in HashMap iteration order.
            int i = invalidPermissions.size();
            final StringBuilder message = new StringBuilder();

            message.append("The following permission"
                    + (i == 1? " is" : "s are")
                    + " invalid for app type '" + type.getXmlAppType() + "': ");

            for(Map.Entry<Permission, Permission> entry : invalidPermissions.entrySet()) {

                i--;

                message.append("'" + entry.getKey().getLabel() + "'");

                if(entry.getValue() != null) {
                    message.append(" (unless the ");
                    message.append("'" + entry.getValue().getLabel() + "'");
                    message.append(" permission is also selected)");
                }

                if(i != 0) {
                    message.append(", ");
                }
            }

            error(message.toString());
        }
    }

    /**
     * Collects device ids from the first products element, in first-seen order and without
     * duplicates.
     */
    public List<String> readDevices(final Document doc, final RequireProductsToBeDefined requireProducts) throws ManifestException {

        final List<String> devices = new ArrayList<String>();
        
        final Node product = doc.getElementsByTagName(ManifestFile.TAG_PRODUCTS).item(0);

        // A missing products tag throws only when products are required; otherwise an empty list
        // is returned.
        if (product == null || product.getNodeType() != Node.ELEMENT_NODE) {

            if(requireProducts == RequireProductsToBeDefined.TRUE) {
                throw new ManifestException("Bad manifest file. Missing the " + ManifestFile.TAG_PRODUCTS + " tag.");
            } else {
                return devices;
            }
        }

        final Element fstElmnt = (Element) product;
        // getElementsByTagName searches all descendants, so product elements nested at any depth
        // are included.
        final NodeList products = fstElmnt.getElementsByTagName("iq:product");
        
        for (int i = 0; i < products.getLength(); i++) {
            
            Node planet = products.item(i);

            if (planet.getNodeType() == Node.ELEMENT_NODE) {

                final Element productElem = (Element) planet;
                // getAttribute returns an empty string for an absent attribute, which is why these
                // values are tested for emptiness rather than null.
                String id = productElem.getAttribute(ManifestFile.ATTR_PRODUCT_ID);
                String partNumber = productElem.getAttribute(ManifestFile.ATTR_PART_NUMBER);

                if(id.isEmpty()) {

                    // Without an id, resolve the device through its part number;
                    // unknown part numbers are skipped.
                    if(partNumber.isEmpty() || mSupportedDevices == null) {
                        throw new ManifestException("Device ID not provided.");
                    }

                    // The first device whose part-number map contains the key supplies the id; if
                    // none matches, the product is skipped without a warning. For example, a
                    // product with only a part number known for device X adds X's id, and a later
                    // product naming X by id adds nothing.
                    for(Device d : mSupportedDevices) {
                        if (d.getPartNumbers().containsKey(partNumber)) {
                            id = d.getId();
                            if(!devices.contains(id)) {
                                devices.add(id);
                            }
                            break;

                        }
                    }
                }
                else {
                    if(!devices.contains(id)) {
                        devices.add(id);
                    }
                }
            }
        }
        
        return devices;
    }
    
    
    /**
     * Returns null, with an optional warning, when the languages element is missing or has no
     * child nodes; otherwise the text of each language element is added as is, untrimmed and with
     * no check for duplicates.
     */
    protected List<String> readLanguages(final Document doc, final WarnAboutMissingLanguages warnAboutMissingLanguages) { 
        
        List<String> languages = null;
        
        final Node languagesNode = doc.getElementsByTagName(ManifestFile.TAG_LANGUAGES).item(0);
        
        // hasChildNodes also counts whitespace text, so a languages element that holds only
        // whitespace yields an empty list and no warning.
        if (languagesNode != null && languagesNode.hasChildNodes()) {
            
            languages = new ArrayList<String>();
            
            final Element fstElmnt = (Element) languagesNode;
            final NodeList languageNodes = fstElmnt.getElementsByTagName(ManifestFile.TAG_LANGUAGE);
            
            for (int i = 0; i < languageNodes.getLength(); i++) {
                
               final String language = languageNodes.item(i).getTextContent();
               
               languages.add(language);
            }
        }
        else if(warnAboutMissingLanguages == WarnAboutMissingLanguages.TRUE) {                  

            final String message = "No supported languages are defined. "
                  + "Language-specific resources will be ignored unless language support is added to "
                  + "the manifest file.";

            warning(message);
        }
        
        return languages;
    }


    /**
     * Returns null when the barrels element is missing or has no child nodes; otherwise it returns
     * one BarrelInfo per depends element below it, in document order, built from that element's
     * name and version attributes.
     */
    protected List<BarrelInfo> readBarrelDependencies(final Document doc){

        List<BarrelInfo> barrels = null;
        final Node barrelsNode = doc.getElementsByTagName(ManifestFile.TAG_BARRELS).item(0);

        if (barrelsNode != null && barrelsNode.hasChildNodes()){
            barrels = new ArrayList<BarrelInfo>();
            final Element barrelsElement = (Element) barrelsNode;
            final NodeList dependNodeList = barrelsElement.getElementsByTagName(ManifestFile.TAG_DEPENDS);

            for (int i = 0; i < dependNodeList.getLength(); ++i){
                Element dependElement = (Element) dependNodeList.item(i);
                String name = dependElement.getAttribute(ManifestFile.ATTR_BARREL_NAME);
                BarrelVersion version = new BarrelVersion(dependElement.getAttribute(ManifestFile.ATTR_BARREL_VERSION));

                barrels.add(new BarrelInfo(name, version));
            }
        }

        return barrels;
    }

    /**
     * Messages are only collected, so recording a warning or an error never stops the current
     * read.
     */
    protected void warning(final String message) {
        
        mWarnings.add(message);
    }
    
    protected void error(final String message) {

        mErrors.add(message);
    }


    /**
     * Returns the live list, not a copy, so adding to it or clearing it changes the reader's
     * state.
     */
    public List<String> getWarnings() {
        return mWarnings;
    }
    
    public List<String> getErrors() {
        return mErrors;
    }
}
