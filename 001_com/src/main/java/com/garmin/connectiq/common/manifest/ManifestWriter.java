/*
 * Builds a manifest as a DOM document and serializes it to an output stream. save creates the root
 * element with its namespace and version attributes, hands the document to the subclass's
 * writeManifestContent, then transforms it with indentation and the manifest encoding, closing the
 * stream even when the transform fails. The shared write methods each create one container
 * element, fill it from the manifest and append it to whatever getBaseElement returns, so the
 * order in which they are called sets the order of elements in the output. A null list still
 * produces its container, left empty.
 */
package com.garmin.connectiq.common.manifest;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a manifest file as XML. The base writes the iq:manifest root and the parts every
 * manifest shares (products, permissions, languages, barrel dependencies); subclasses write their
 * own content under the element getBaseElement returns.
 */
public abstract class ManifestWriter {

    /**
     * save closes this stream in its finally block, so after the first save the stream is closed.
     */
    private final OutputStream mManifestStream;

    public ManifestWriter(OutputStream manifestStream) {
        mManifestStream = manifestStream;
    }

    /**
     * Builds the manifest DOM, writes it to the stream and closes the stream.
     */
    public void save(ManifestFile manifest) throws ParserConfigurationException, TransformerException, IOException,
            ManifestException {
        Document manifestDom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        manifestDom.setXmlStandalone(true);

        Element manifestElement = manifestDom.createElement(ManifestFile.TAG_MANIFEST);
        // The namespace is declared as an ordinary attribute because the document is built with
        // non-namespace-aware createElement calls.
        manifestElement.setAttribute(ManifestFile.ATTR_IQ_NAMESPACE, ManifestFile.NAMESPACE_VALUE);
        // The version is written as decimal text, so 3 becomes "3".
        manifestElement.setAttribute(ManifestFile.ATTR_MANIFEST_VERSION, Integer.toString(manifest.getManifestVersion()));
        manifestDom.appendChild(manifestElement);

        // The root is appended before the subclass runs, so getBaseElement can reach it through
        // the document.
        writeManifestContent(manifest, manifestDom);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, ManifestFile.MANIFEST_ENCODING);
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // INDENT alone does not fix the width; this Apache xslt property, understood by the JDK's
        // built-in transformer, sets it to four spaces.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        try {
            transformer.transform(new DOMSource(manifestDom), new StreamResult(mManifestStream));
        } finally {
            // Runs even when transform throws, so the stream is never left open by a failed save.
            mManifestStream.close();
        }
    }

    /**
     * Writes the manifest's own content into the DOM, whose iq:manifest root already exists.
     */
    public abstract void writeManifestContent(ManifestFile manifest, Document manifestDom) throws ParserConfigurationException,
            TransformerException, IOException, ManifestException;

    /**
     * The element the shared parts are added to.
     */
    protected abstract Element getBaseElement(Document manifestDom);

    /**
     * Writes iq:products with one iq:product per device id, sorted.
     */
    protected void writeProducts(ManifestFile manifest, Document manifestDom) {
        Element productsElement = manifestDom.createElement(ManifestFile.TAG_PRODUCTS);
        // Sorting a copy leaves the manifest's own collection in its order; natural String order
        // puts uppercase first, so "b", "a", "A" are written as A, a, b.
        List<String> deviceIds = new ArrayList<String>(manifest.getDeviceIds());
        Collections.sort(deviceIds);
        for (String deviceId : deviceIds) {
            Element productElement = manifestDom.createElement(ManifestFile.TAG_PRODUCT);
            productElement.setAttribute(ManifestFile.ATTR_PRODUCT_ID, deviceId);
            productsElement.appendChild(productElement);
        }
        getBaseElement(manifestDom).appendChild(productsElement);
    }

    protected void writePermissions(ManifestFile manifest, Document manifestDom) {
        Element permissionsElement = manifestDom.createElement(ManifestFile.TAG_PERMISSIONS);
        // With no permission list the empty iq:permissions element is still appended.
        if (manifest.getPermissionIds() != null) {
            for (String permissionId : manifest.getPermissionIds()) {
                Element permissionElement = manifestDom.createElement(ManifestFile.TAG_USES_PERMISSION);
                permissionElement.setAttribute(ManifestFile.ATTR_PERMISSION_ID, permissionId);
                permissionsElement.appendChild(permissionElement);
            }
        }
        getBaseElement(manifestDom).appendChild(permissionsElement);
    }

    protected void writeLanguages(ManifestFile manifest, Document manifestDom) {
        Element languagesElement = manifestDom.createElement(ManifestFile.TAG_LANGUAGES);
        if (manifest.getSupportedLanguages() != null) {
            for (String language : manifest.getSupportedLanguages()) {
                Element languageElement = manifestDom.createElement(ManifestFile.TAG_LANGUAGE);
                // Each language code goes in as element text, not as an attribute as product and
                // permission ids do.
                languageElement.setTextContent(language);
                languagesElement.appendChild(languageElement);
            }
        }
        getBaseElement(manifestDom).appendChild(languagesElement);
    }

    protected void writeBarrels(ManifestFile manifest, Document manifestDom) {
        Element barrelsElement = manifestDom.createElement(ManifestFile.TAG_BARRELS);
        if (manifest.getBarrelDependencies() != null) {
            for (BarrelInfo barrel : manifest.getBarrelDependencies()) {
                Element dependsElement = manifestDom.createElement(ManifestFile.TAG_DEPENDS);
                dependsElement.setAttribute(ManifestFile.ATTR_BARREL_NAME, barrel.getName());
                dependsElement.setAttribute(ManifestFile.ATTR_BARREL_VERSION, barrel.getVersion().toString());
                barrelsElement.appendChild(dependsElement);
            }
        }
        // The container is appended only after it is filled, after whatever earlier calls appended
        // to the same base element.
        getBaseElement(manifestDom).appendChild(barrelsElement);
    }
}
