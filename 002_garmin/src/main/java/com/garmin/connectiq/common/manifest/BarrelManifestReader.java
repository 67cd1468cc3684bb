/*
 * Parses a barrel manifest into a BarrelManifestFile. readManifest can validate the raw stream
 * against an XSD, and builds a DOM unless one is supplied. It reads the iq:barrel element's
 * module, id, min SDK level and version, then the manifest version and the shared sections:
 * permissions, products, languages, barrel dependencies and annotations. Structural failures throw
 * ManifestException. Content problems such as a bad module name or id only go through error()
 * while parsing continues, so callers must check getErrors afterwards.
 */
package com.garmin.connectiq.common.manifest;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.monkeyc.Symbol;
import com.garmin.connectiq.common.monkeyc.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
 * Reads a Connect IQ barrel manifest file
 */
public class BarrelManifestReader extends ManifestReader {
    /**
     * Element-name to attribute-name map handed to XmlReader.readXML when this reader parses the
     * stream itself. The iq:barrel entry names the module attribute, whose value
     * readBarrelInformation later takes with XmlReader.getXmlValue.
     */
    private static final Map<String, String> POSITION_REQ_ELEMENTS = new HashMap<String, String>();

    static {
        // Barrel specific manifest elements passed to the XML reader
        POSITION_REQ_ELEMENTS.put("iq:annotation", null);
        POSITION_REQ_ELEMENTS.put("iq:barrel", "module");
    }

    public BarrelManifestReader(InputStream manifestStream, PermissionManager permissionManager, List<Device> devices) {
        super(manifestStream, permissionManager, devices);
    }

    @Override
    public ManifestFile read(InputStream schemafile, Document doc) throws ManifestException {
        return readManifest(schemafile, doc);
    }

    /**
     * Read and return the manifest file from the manifest stream
     *
     * @return ManifestFile Return the parsed manifest files
     */
    private ManifestFile readManifest(InputStream schemafile, Document doc) throws ManifestException {

        InputStream manifestInputStream = null;
        BarrelManifestFile manifestFile = null;

        try {

            // A stream can be consumed only once, so with a schema the bytes are buffered and two
            // independent streams are made: one that validateManifestFile reads and closes, one
            // for parsing.
            if (schemafile != null) {
                // we have a schema file so we need to separate the input stream for validation and parsing
                byte[] manifestBytes = IOUtils.toByteArray(mManifestStream);
                mManifestStream.close();

                InputStream validateInputStream = new ByteArrayInputStream(manifestBytes);
                manifestInputStream = new ByteArrayInputStream(manifestBytes);

                validateManifestFile(schemafile, validateInputStream);
            } else {
                manifestInputStream = mManifestStream;
            }

            // When a Document is passed in, the stream is not parsed; with a schema the stream is
            // still validated, but every field comes from the given Document.
            if (doc == null) {
                doc = XmlReader.readXML(manifestInputStream, POSITION_REQ_ELEMENTS);
            }

            // Barrel data is read before the version check, so a missing iq:barrel tag aborts
            // first.
            manifestFile = readBarrelInformation(doc);

            Element manifestElement = (Element) doc.getElementsByTagName("iq:manifest").item(0);
            // A missing version attribute throws. A non-numeric value makes parseInt throw, and so
            // does a document without iq:manifest (the element is null); the catch below turns
            // either into a ManifestException.
            if (!manifestElement.hasAttribute("version")) {
                throw new ManifestException("Missing manifest version.");
            } else {
                manifestFile.setManifestVersion(Integer.parseInt(manifestElement.getAttribute("version")));
            }

            manifestFile.setPermissions(readPermissionsFromManifest(doc));
            // With FALSE, a manifest without iq:products gives an empty device list instead of an
            // exception, and missing languages give null with no warning.
            manifestFile.setDeviceIds(readDevices(doc, ManifestReader.RequireProductsToBeDefined.FALSE));
            manifestFile.setSupportedLanguages(readLanguages(doc, ManifestReader.WarnAboutMissingLanguages.FALSE));
            manifestFile.setBarrelDependencies(readBarrelDependencies(doc));
            manifestFile.setSupportedAnnotations(readAnnotations(doc));

        } catch (Exception ex) {
            // Every failure, including a ManifestException, is rewrapped with only its message, so
            // the original exception type and stack trace are dropped.
            throw new ManifestException(ex.getMessage());
        } finally {
            try {
                // If the failure happened before manifestInputStream was assigned, it is null here
                // and the resulting exception is swallowed by the empty catch.
                manifestInputStream.close();
            } catch (Exception ex) {
                // ignore
            }
        }

        return manifestFile;
    }

    /**
     * Extract the barrel data from the manifest
     *
     * @param doc
     * @return BarrelManifestFile
     */
    private BarrelManifestFile readBarrelInformation(Document doc) throws DOMException, ManifestException {
        BarrelManifestFile manifestFile = new BarrelManifestFile();

        // Only the first iq:barrel element is read; any others are ignored.
        Node barrelNode = doc.getElementsByTagName("iq:barrel").item(0);
        if (barrelNode == null) {
            throw new ManifestException("Bad manifest file. Missing the iq:barrel tag.");
        }

        // module
        NamedNodeMap attr = barrelNode.getAttributes();
        Node node = attr.getNamedItem("module");
        if (null == node) {
            error("Bad manifest file. Missing the module attribute for tag " + barrelNode.getNodeName() + ".");
        } else {

            manifestFile.setModuleValue(XmlReader.getXmlValue(node));

            String moduleName = node.getTextContent();
            // The name must start with an ASCII letter followed by letters, digits or underscores.
            // "MyBarrel_2" passes, while "2Bar" and "_util" are recorded as errors and leave the
            // module symbol unset. The raw XmlValue is stored above in either case.
            if (!moduleName.matches("([a-zA-Z]){1}(\\w)*")) {
                error("The barrel module (" + moduleName + ") must be a valid Monkey C identifer.");
            } else {
                manifestFile.setModule(new Symbol(moduleName));
            }
        }

        // UUID
        manifestFile.setId(readUuid(barrelNode));

        // minSdkVersion
        manifestFile.setMinSdkVersion(readMinSdkVersion(barrelNode));
        // The flag records which attribute name supplied the version, since readMinSdkVersion
        // accepts either one and prefers minSdkVersion.
        manifestFile.setUseMinApiLevel(hasMinApiVersion(barrelNode));

        // version
        manifestFile.setVersion(readVersion(barrelNode));

        return manifestFile;
    }

    /**
     * Extract and record all of the annotations defined within in the manifest file for this barrel
     *
     * @param doc
     */
    protected LinkedHashMap<String, XmlReader.XmlValue> readAnnotations(Document doc) {
        LinkedHashMap<String, XmlReader.XmlValue> annotations = null;

        // Returns null, not an empty map, when iq:annotations is absent or has no child nodes.
        Node annotationsNode = doc.getElementsByTagName("iq:annotations").item(0);
        if (annotationsNode != null && annotationsNode.hasChildNodes()) {

            annotations = new LinkedHashMap<String, XmlReader.XmlValue>();

            // getElementsByTagName matches iq:annotation at any depth below iq:annotations, in
            // document order.
            NodeList annotationNodes = ((Element) annotationsNode).getElementsByTagName("iq:annotation");
            for (int i = 0; i < annotationNodes.getLength(); i++) {
                Node annotationNode = annotationNodes.item(i);
                String annotation = annotationNode.getTextContent();

                // Validate that the defined value is a Monkey C identifier
                if (annotation.matches("[a-zA-Z_\\u0080-\\uFFFE][a-zA-Z0-9_\\u0080-\\uFFFE]*")) {
                    // Names like "_debug" or ones using non-ASCII letters pass; "9x" or text with
                    // surrounding whitespace fails and becomes an error. The LinkedHashMap keeps
                    // first-seen order, and a repeated name replaces its value without moving
                    // position.
                    annotations.put(annotation, XmlReader.getXmlValue(annotationNode));
                } else {
                    error("Defined annotation value '" + annotation + "' is invalid.");
                }
            }
        }

        return annotations;
    }
}
