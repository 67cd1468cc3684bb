/*
 * Builds the DOM for a barrel manifest from a BarrelManifestFile. The barrel element is appended
 * under the root iq:manifest element, then products, permissions, languages, dependencies and
 * annotations. writeBarrelData must run first because getBaseElement, overridden here, finds the
 * barrel element by tag and returns null until it exists.
 */
package com.garmin.connectiq.common.manifest;

import com.garmin.connectiq.common.devices.ConnectIQVersion;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the barrel manifest file.
 */
public class BarrelManifestWriter extends ManifestWriter {

   /**
    * Constructor.
    *
    * @param manifestStream
    */
   public BarrelManifestWriter(OutputStream manifestStream) {
      super(manifestStream);
   }

   @Override
   public void writeManifestContent(ManifestFile manifest, Document manifestDom) throws ParserConfigurationException,
         TransformerException, IOException, ManifestException {

      // instanceof is false for null as well, so a null manifest also gets this exception.
      if (!(manifest instanceof BarrelManifestFile)) {
         throw new ManifestException("Invalid manifest object");
      }

      BarrelManifestFile manifestFile = (BarrelManifestFile) manifest;

      writeBarrelData(manifestFile, manifestDom);

      writeProducts(manifestFile, manifestDom);

      writePermissions(manifestFile, manifestDom);

      writeLanguages(manifestFile, manifestDom);

      writeBarrels(manifestFile, manifestDom);

      writeAnnotations(manifestFile, manifestDom);
   }

   protected void writeBarrelData(BarrelManifestFile manifest, Document manifestDom) {
      Element barrelElement = manifestDom.createElement(BarrelManifestFile.TAG_BARREL);

      barrelElement.setAttribute("id", manifest.getId());
      // The module must be set, and a manifest read with a missing or invalid module name has
      // none.
      barrelElement.setAttribute(BarrelManifestFile.ATTR_MODULE_NAME, manifest.getModule().getName());
      barrelElement.setAttribute("version", manifest.getVersion().toString());

      ConnectIQVersion minSdkVersion = manifest.getMinSdkVersion(null);
      if (minSdkVersion != null) {
         // Mirrors the reader's hasMinApiVersion, so a minimum read as minApiLevel is written back
         // under the same name.
         if (manifest.getUseMinApiLevel()) {
            barrelElement.setAttribute("minApiLevel", minSdkVersion.toString());
         } else {
            barrelElement.setAttribute("minSdkVersion", minSdkVersion.toString());
         }
      } else {
         barrelElement.removeAttribute("minSdkVersion");
         barrelElement.removeAttribute("minApiLevel");
      }

      ((Element) manifestDom.getElementsByTagName("iq:manifest").item(0)).appendChild(barrelElement);
   }

   protected void writeAnnotations(BarrelManifestFile manifest, Document manifestDom) {
      Element annotationsElement = manifestDom.createElement(BarrelManifestFile.TAG_ANNOTATIONS);
      if (manifest.getSupportedAnnotations() != null) {
         List<String> sortedAnnotations = new ArrayList<String>(manifest.getSupportedAnnotations());
         // Sorted by String natural order, not the map's insertion order: "zeta", "Alpha", "beta"
         // become "Alpha", "beta", "zeta", with uppercase before lowercase.
         Collections.sort(sortedAnnotations);
         for (String annotation : sortedAnnotations) {
            Element annotationElement = manifestDom.createElement(BarrelManifestFile.TAG_ANNOTATION);
            annotationElement.setTextContent(annotation);
            annotationsElement.appendChild(annotationElement);
         }
      }

      // The annotations element is appended even with no children, so an empty tag is always
      // written. The reader returns null for an empty tag, leaving the file's map empty.
      getBaseElement(manifestDom).appendChild(annotationsElement);
   }

   @Override
   protected Element getBaseElement(Document manifestDom) {
      // Returns the first barrel element, which only exists after writeBarrelData has appended it.
      return (Element) manifestDom.getElementsByTagName(BarrelManifestFile.TAG_BARREL).item(0);
   }
}
