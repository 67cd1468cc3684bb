/*
 * Turns a product manifest XML into a ProductManifestFile. Both read overloads go through
 * readManifest, which can first check the manifest bytes against a schema. It then builds a DOM
 * (unless one is supplied) and fills the result from the iq:application attributes, barrel
 * dependencies, manifest version, permissions, products, languages and trial mode. Product entries
 * are matched against the SDK device list to fill in device IDs, Connect IQ versions and
 * languages. Exceptions raised while reading come out as ManifestException carrying only the
 * original message.
 */
package com.garmin.connectiq.common.manifest;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.utilities.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides methods for reading Connect IQ product manifests from XML files.
 */
public class ProductManifestReader
    extends AppManifestReader
{
    /**
     * Construct an instance.
     *
     * @param manifestStream InputStream for the manifest XML file to read.
     * @param devices Collection of Device objects describing products supported by
     * the SDK with which this product is associated.
     */
    public ProductManifestReader(
        InputStream manifestStream,
        List<Device> devices)
    {
        super(manifestStream, null, devices);
    }
    
    /**
     * Read the manifest file, parse the data, and return an object representation
     * of the parsed data.  No schema validation is performed.
     *
     * @return An object describing the manifest information.
     * @throws ManifestException Thrown if an error occurs reading or parsing the file.
     */
    @Override
    public ManifestFile read() throws ManifestException 
    {
        // A null schema skips validation, and a null DOM makes readManifest parse mManifestStream
        // itself.
        return readManifest(null, null);
    }

    /**
     * Read the manifest file, parse the data, and return an object representation
     * of the parsed data.  The supplied manifest file is validated against the
     * provided XML schema.
     *
     * @param schemaFile InputStream for the XML schema file to validate against.
     * @param doc Already parsed manifest DOM, or null to parse the manifest stream.
     * @return An object describing the manifest information.
     * @throws ManifestException Thrown if an error occurs reading or parsing the file.
     */
    @Override
    public ManifestFile read(InputStream schemaFile, Document doc) throws ManifestException 
    {
        // A non-null doc means the stream is not parsed. If a schema is also given, the stream is
        // still read in full and validated.
        return readManifest(schemaFile, doc);
    }
    
    /**
     * Builds the ProductManifestFile in a fixed order: validate, parse, read app information, then
     * the remaining sections. The stream held in manifestInputStream is closed in the finally
     * block whether reading succeeds or fails.
     */
    private ManifestFile readManifest(InputStream schemaFile,
                                      Document doc) throws ManifestException 
    {
        InputStream manifestInputStream = null;
        ProductManifestFile manifestFile = null;
        
        try 
        {
            // If a schema is provided, the manifest stream is read twice: once for
            // schema validation and once for building the DOM.
            if (schemaFile != null)
            {
                // The original stream is assigned before it is read, so the finally block still
                // closes it if toByteArray throws.
                manifestInputStream = mManifestStream;
                // An InputStream can only be consumed once, so the whole manifest is buffered.
                // Each ByteArrayInputStream below then starts at position zero over the same
                // bytes.
                byte[] manifestBytes = IOUtils.toByteArray(mManifestStream);
                mManifestStream.close();
                
                ByteArrayInputStream validateInputStream = new ByteArrayInputStream(manifestBytes);
                manifestInputStream = new ByteArrayInputStream(manifestBytes);
                
                // Validation runs before any DOM is built, so a schema failure throws before
                // parsing and reaches the catch below.
                validateManifestFile(schemaFile, validateInputStream);
            }
            else
            {
                // Without a schema, the original stream is parsed directly, in a single pass.
                manifestInputStream = mManifestStream;
            }

            // A caller-supplied DOM is used as is. The stream is then not parsed but is still
            // closed in finally.
            if (doc == null)
            {
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                // These features stop the parser from resolving external general entities,
                // external parameter entities and external DTDs. If the parser implementation
                // rejects a feature, setFeature throws, and the catch turns that into a
                // ManifestException.
                docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                docFactory.setExpandEntityReferences(false);
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                doc = docBuilder.parse(manifestInputStream);
            }
            
            // Barrel dependencies are read first because readAppInformation needs them to validate
            // the app name and launcher icon.
            List<BarrelInfo> barrelDependencies = readBarrelDependencies(doc);
            manifestFile = readAppInformation(doc, barrelDependencies);
            manifestFile.setBarrelDependencies(barrelDependencies);
            
            // item(0) returns null when no iq:manifest element exists; only the first such element
            // is consulted.
            Element manifestElement = (Element)doc.getElementsByTagName("iq:manifest").item(0);
            if (manifestElement == null) {
                throw new ManifestException("Bad manifest file. Missing the iq:manifest tag.");
            }
            if(!manifestElement.hasAttribute("version")) {
                throw new ManifestException("Missing manifest version.");
            }
            // A non-integer value such as "3a" makes parseInt throw NumberFormatException, which
            // the catch rewraps using that exception's message.
            manifestFile.setManifestVersion(Integer.parseInt(manifestElement.getAttribute("version"))); 
            
            manifestFile.setPermissionIds(readPermissionIdsFromManifest(doc));
            manifestFile.setProducts(readPartNumbers(doc));
            // Languages are read with warnings about missing languages turned on.
            manifestFile.setSupportedLanguages(readLanguages(doc, ManifestReader.WarnAboutMissingLanguages.TRUE));
            manifestFile.setAppTrialModeConfig(readTrialModeConfig(doc));
        } 
        catch (Exception ex) 
        {
            // Only the message survives: the original exception type and cause are not attached. A
            // ManifestException thrown inside the try is wrapped again with the same message.
            throw new ManifestException(ex.getMessage());
        } 
        finally
        {
            try {
                // Close failures are swallowed so they cannot replace the returned result or a
                // ManifestException already in flight.
                manifestInputStream.close();
            }
            catch (Exception ex) {}
        }
 
        return manifestFile;
    }

    /**
     * Reads attributes only from the first iq:application element. A missing type, entry or id is
     * reported through error() instead of a throw here, and the matching setter is skipped.
     */
    private ProductManifestFile readAppInformation(Document doc, List<BarrelInfo> barrelDependencies)
        throws DOMException, ManifestException, AppTypeManager.AppTypeException
    {
        ProductManifestFile manifestFile = new ProductManifestFile();
        Node node = null;
        
        Node applicationNode = doc.getElementsByTagName("iq:application").item(0);
        
        if (applicationNode == null) 
        {
            throw new ManifestException("Bad manifest file. Missing the iq:application tag.");
        }

        NamedNodeMap attr = applicationNode.getAttributes();

        if ((node = attr.getNamedItem("type")) == null)
        {
            error("Bad manifest file. Missing the type attribute for tag iq:application.");
        }
        else
        {
            // getAppTypeFromXml can throw AppTypeException, which is declared here and rewrapped
            // by readManifest.
            manifestFile.setApplicationType(AppTypeManager.AppType.getAppTypeFromXml(node.getTextContent()));
        }
        
        if ((node = attr.getNamedItem("entry")) == null)
        {
            error("Bad manifest file. Missing the entry attribute for tag iq:application.");
        }
        else
        {
            manifestFile.setEntryClass(node.getTextContent());
        }
        
        String name = null;
        String launcherIcon = null;
        
        if ((node = attr.getNamedItem("name")) != null)
        {
            name = node.getTextContent();
        }
        
        // The name is passed to validateAppNameValue together with the barrel list even when the
        // attribute is absent and name is still null.
        manifestFile.setAppName(validateAppNameValue(barrelDependencies, name));

        if ((node = attr.getNamedItem("launcherIcon")) != null)
        {
            launcherIcon = node.getTextContent();
        }
        
        manifestFile.setLauncherIcon(validateLauncherIconValue(barrelDependencies, launcherIcon));

        if ((node = attr.getNamedItem("supportsPostInstallAuthentication")) != null)
        {
            manifestFile.setAuthentication(Boolean.parseBoolean(node.getTextContent()));
        }
      
        if ((node = attr.getNamedItem("id")) == null)
        {
            error("Bad manifest file. Missing the id attribute for tag iq:application.");
        }
        else
        {
            String id = node.getTextContent();
            
            // Dashes are stripped so a UUID-style id works. For example, 36 characters in
            // 8-4-4-4-12 groups become 32 hex digits.
            id = id.replaceAll("-", "");
            
            // The pattern needs exactly 32 hex digits, in any letter case. setId below runs
            // whatever the check's outcome, unless error() throws.
            if (!id.matches("^[0-9a-fA-F]{32}+$"))
            {
                error("Bad manifest file. id attribute for tag iq:application must be a 32 character hex string.");
            }
            
            manifestFile.setId(id);
        }
        
        if ((node = attr.getNamedItem("minSdkVersion")) == null)
        {
            // An absent attribute is stored explicitly as null rather than left untouched.
            manifestFile.setMinSdkVersion(null);
        }
        else 
        {
            manifestFile.setMinSdkVersion(new ConnectIQVersion(node.getTextContent()));
        }
        manifestFile.setVersion(readVersion(applicationNode));
        
        return manifestFile;
    }
   
    /**
     * Reads the permission IDs from the manifest file.
     *
     * @param doc DOM containing the manifest XML.
     * @return A list of permission names.
     * @throws ManifestException 
     * @throws DOMException 
     * @throws PermissionException 
     */
    private List<String> readPermissionIdsFromManifest(Document doc)
            throws ManifestException, DOMException, PermissionException {
        // Order follows first appearance in the document, and each ID is kept once.
        List<String> permissions = new ArrayList<String>();
        Node permissionsNode = doc.getElementsByTagName("iq:permissions").item(0);

        if (permissionsNode == null) {
            // Returns null, not an empty list, when there is no iq:permissions section. An empty
            // section instead yields an empty list.
            return null;
        }

        NodeList permissionNodes = permissionsNode.getChildNodes();

        // Find and add all the permissions to the list.
        for (int i = 0; i < permissionNodes.getLength(); i++) {
            Node permissionNode = permissionNodes.item(i);
            if (permissionNode.getNodeType() == Node.ELEMENT_NODE) {
                // The element name is matched case-insensitively. Any other element under
                // iq:permissions only produces a warning.
                if (permissionNode.getNodeName().equalsIgnoreCase("iq:uses-permission")) {
                    // Add it to the list if it isn't already added.
                    NamedNodeMap attr = permissionNode.getAttributes();
                    Node idNode = attr.getNamedItem("id");
                    if (idNode == null) {
                        throw new ManifestException("Permission ID not provided.");
                    }

                    // For an attribute node, getNodeValue returns the attribute's value.
                    String permissionId = idNode.getNodeValue();

                    if (permissionId == null) {
                        throw new ManifestException("Invalid permission provided: " + permissionId);
                    }

                    // contains is a linear scan, so a repeated ID is skipped with a warning
                    // instead of being added twice.
                    if (!permissions.contains(permissionId)) {
                        permissions.add(permissionId);
                    } else {
                        warning("Duplicate permission: " + permissionId);
                    }
                } else {
                    warning("Invalid permission node: " + permissionNode.getNodeName());
                }
            }
        }

        return permissions;
    }

    /**
     * Reads the products and their part numbers from the manifest file.
     *
     * @param doc DOM containing the manifest XML.
     * @return A list of products.
     * @throws ManifestException 
     */
    private List<Product> readPartNumbers(Document doc) 
            throws ManifestException 
    {
        // Unlike permissions, a missing iq:products section is an error and is thrown.
        List<Product> products = new ArrayList<Product>();

        Node devicesNode = doc.getElementsByTagName("iq:products").item(0);
        if (devicesNode == null || devicesNode.getNodeType() != Node.ELEMENT_NODE)
        {
            throw new ManifestException("Bad manifest file. Missing the iq:products tag.");
        }
        else
        {
            // getElementsByTagName searches all descendants of iq:products, not only its direct
            // children.
            NodeList deviceNodes = ((Element)devicesNode).getElementsByTagName("iq:product");

            for (int i = 0; i < deviceNodes.getLength(); i++) 
            {
                Node deviceNode = deviceNodes.item(i);
                if (deviceNode.getNodeType() == Node.ELEMENT_NODE) 
                {
                    Element device = (Element) deviceNode;
    
                    // getAttribute returns an empty string for an absent attribute, which is why
                    // the checks below test isEmpty.
                    String partNumber = device.getAttribute("partNumber");
                    String filename = device.getAttribute("filename");
                    String minFW = device.getAttribute("minFirmwareVersion");
                    String sig = device.getAttribute("sig");
                    String sig2 = device.getAttribute("sig2");
                    String connectIQVersionStr = device.getAttribute("connectIqVersion");
                    String id = device.getAttribute("id");
                    boolean hasId = (id != null && !id.isEmpty());
                    
                    int minFWVersion = 0;
                    byte[] signature = null;
                    byte[] signature2 = null;
                    
                    Device currentDevice = null;
                    // The first SDK device listing this part number wins; if the manifest gives an
                    // id, that device's id must also match. For example, with no id and two
                    // devices sharing a part number, the earlier one in the list is chosen. The
                    // matched device's id then replaces id.
                    if (mSupportedDevices != null)
                    {
                        for (Device aDevice : mSupportedDevices)
                        {
                            if (aDevice.getPartNumbers().containsKey(partNumber))
                            {
                                if (!hasId || aDevice.getId().equals(id))
                                {
                                    currentDevice = aDevice;
                                    id = aDevice.getId();
                                    break;
                                }
                            }
                        }
                    }
                    
                    ConnectIQVersion connectIqVersion = null;
                    // An explicit connectIqVersion attribute takes precedence over the matched
                    // device's value. With neither, the version stays null.
                    if (!connectIQVersionStr.isEmpty())
                    {
                        connectIqVersion = new ConnectIQVersion(connectIQVersionStr);
                    }
                    else if(currentDevice != null)
                    {
                        connectIqVersion = currentDevice.getConnectIQVersion(partNumber);
                    }
                    
                    // The part-number check comes after device matching, so an empty part number
                    // still fails here.
                    if (partNumber == null || partNumber.isEmpty()) 
                    {
                        throw new ManifestException("Device part number not provided.");
                    }
                    
                    if (!minFW.isEmpty()) 
                    {
                        try {
                            // An absent minFirmwareVersion leaves minFWVersion at 0.
                            minFWVersion = Integer.parseInt(minFW);
                        } catch (NumberFormatException ex) {
                            // The product is named as id/partNumber when an id is known, for
                            // example "abc/123", otherwise by the part number alone.
                            String productId = (id == null || id.isEmpty())?(partNumber):(id+"/"+partNumber);
                            throw new ManifestException("Invalid minFirmwareVersion '" + minFW + "' for product " + productId + ".");
                        }
                    }
                    
                    if (!sig.isEmpty()) 
                    {
                        // The sig and sig2 attributes are decoded from hex into raw signature
                        // bytes; an absent attribute leaves the array null.
                        signature = CommonUtils.hexStringToByteArray(sig);
                    }
                    
                    if (!sig2.isEmpty()) 
                    {
                        signature2 = CommonUtils.hexStringToByteArray(sig2);
                    }

                    // An absent filename becomes null instead of an empty string.
                    if (filename.isEmpty()) {
                        filename = null;
                    }

                    List<String> languages = null;

                    // Languages come from the matching SDK device, if one was found.
                    if (currentDevice != null) 
                    {
                        // languages stays null when no SDK device matched the product.
                        languages = currentDevice.getLanguagesForPartNumber(partNumber);
                    }
                    
                    products.add(new Product(partNumber,
                                             filename,
                                             id,
                                             languages,
                                             minFWVersion,
                                             signature,
                                             signature2,
                                             connectIqVersion));
                }
            }
        }

        return products;
    }

    /**
     * Reads trial mode configuration from manifest file
     *
     * @param doc DOM representing the manifest XML.
     * @return AppTrialModeConfiguration object containing unlock url
     */
    private AppTrialModeConfiguration readTrialModeConfig(Document doc) {
        // Returns null when there is no iq:trialMode element, or when that element has no
        // iq:unlockURL.
        AppTrialModeConfiguration trialModeConfig = null;
        
        // Get the application node
        Node applicationNode = doc.getElementsByTagName("iq:application").item(0);
        
        if (applicationNode == null) 
        {
            error("No application tag defined!");            
        } 
        else 
        {
            // Searches the whole document rather than only under the application node, and uses
            // the first match.
            NodeList trialModeNodes = doc.getElementsByTagName("iq:trialMode");
            
            if (trialModeNodes != null && trialModeNodes.getLength() > 0)
            {
                Element trialModeElement = (Element) trialModeNodes.item(0);
                // parseBoolean is true only for "true" in any letter case. A missing enable
                // attribute yields "" and therefore DISABLED.
                boolean enable = Boolean.parseBoolean(trialModeElement.getAttribute("enable"));
                
                NodeList urlNodes = trialModeElement.getElementsByTagName("iq:unlockURL");
                
                if (urlNodes != null && urlNodes.getLength() > 0)
                {
                    Element urlElement = (Element) urlNodes.item(0);
                    // getTextContent joins all descendant text without trimming, so surrounding
                    // whitespace stays in the URL.
                    String unlockUrl = urlElement.getTextContent();

                    AppTrialModeConfiguration.EnabledState enabledState;
                    if (enable) {
                        enabledState = AppTrialModeConfiguration.EnabledState.ENABLED;
                    } else {
                        enabledState = AppTrialModeConfiguration.EnabledState.DISABLED;
                    }
                    
                    trialModeConfig = new AppTrialModeConfiguration(enabledState, unlockUrl);
                }
                else
                {
                    error("Missing unlockURL tag!");
                }
            }
        }

        return trialModeConfig;
    }
}
