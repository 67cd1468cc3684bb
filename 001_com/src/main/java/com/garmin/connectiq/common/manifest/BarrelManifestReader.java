/*
 * Reads a barrel manifest XML stream into a BarrelManifestFile. When a schema is given, the stream
 * is first buffered into bytes so that it can be validated and then parsed. A caller-supplied DOM
 * skips parsing. The barrel tag's own data is read first, then the root version, then permissions,
 * products, languages, dependencies and annotations, through the inherited helpers. Every failure
 * leaves as a ManifestException carrying only the original message.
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
 * The barrel manifest reader.
 *
 */
public class BarrelManifestReader extends ManifestReader {

   /**
    * Element tag to attribute name pairs handed to XmlReader.readXML when parsing. These are the
    * same nodes later turned into XmlValues: the annotation elements and the barrel's module
    * attribute.
    */
   private static final Map<String, String> POSITION_REQ_ELEMENTS = new HashMap<String, String>();

   /**
    * Static initialize for the map..
    */
   static {
      POSITION_REQ_ELEMENTS.put(BarrelManifestFile.TAG_ANNOTATION, null);
      POSITION_REQ_ELEMENTS.put(BarrelManifestFile.TAG_BARREL, BarrelManifestFile.ATTR_MODULE_NAME);
   }

   /**
    * Constructor.
    *
    * @param manifestStream the input stream of the manifest file to read
    */
   public BarrelManifestReader(InputStream manifestStream, PermissionManager permissionManager, List<Device> devices) {
      super(manifestStream, permissionManager, devices);
   }

   @Override
   public ManifestFile read(InputStream schemaFile, Document doc) throws ManifestException {
      return readManifest(schemaFile, doc);
   }

   /**
    * Read the manifest file from the input stream.
    *
    * @return manifest file
    */
   private ManifestFile readManifest(InputStream schemaFile, Document doc) throws ManifestException {
      BarrelManifestFile manifestFile = null;
      InputStream manifestInputStream = null;

      try {
         // A stream can be read only once, so with a schema the bytes are copied into two separate
         // ByteArrayInputStreams, one for validation and one for parsing.
         if (schemaFile != null) {
            byte[] manifestBytes = IOUtils.toByteArray(mManifestStream);

            // The original stream is closed here because in this branch the finally block only
            // closes the byte copy.
            mManifestStream.close();

            InputStream validateInputStream = new ByteArrayInputStream(manifestBytes);

            manifestInputStream = new ByteArrayInputStream(manifestBytes);

            validateManifestFile(schemaFile, validateInputStream);
         } else {
            // Without a schema the original stream is parsed directly and is closed by the finally
            // block.
            manifestInputStream = mManifestStream;
         }

         // A document passed in by the caller is used as is, and the stream is not parsed again.
         if (doc == null) {
            // Read the manifest
            doc = XmlReader.readXML(manifestInputStream, POSITION_REQ_ELEMENTS);
         }

         // Read the barrel description
         manifestFile = readBarrelInformation(doc);

         // Get the root iq:manifest node
         Element manifestElement = (Element) doc.getElementsByTagName("iq:manifest").item(0);

         // Read the manifest version
         if (!manifestElement.hasAttribute("version")) {
            throw new ManifestException("Missing manifest version.");
         }
         // A non-numeric version throws NumberFormatException, which the catch below turns into a
         // ManifestException.
         manifestFile.setManifestVersion(Integer.parseInt(manifestElement.getAttribute("version")));

         // Read permissions section
         manifestFile.setPermissions(readPermissionsFromManifest(doc));

         // Read products section
         manifestFile.setDeviceIds(readDevices(doc, RequireProductsToBeDefined.FALSE));

         // Read languages section
         manifestFile.setSupportedLanguages(readLanguages(doc, WarnAboutMissingLanguages.TRUE));

         // Read dependencies section
         manifestFile.setBarrelDependencies(readBarrelDependencies(doc));

         // Read the supported annotations section
         manifestFile.setSupportedAnnotations(readAnnotations(doc));

      } catch (Exception ex) {
         // The ManifestException thrown above is also rewrapped here, and only its message is
         // carried over, not the cause.
         throw new ManifestException(ex.getMessage());
      } finally {
         try {
            // manifestInputStream is still null if reading the bytes failed, and the resulting
            // exception is swallowed here.
            manifestInputStream.close();
         } catch (Exception e) {
            // continue
         }
      }
      return manifestFile;
   }

   /**
    * Read the barrel information from the manifest file.
    *
    * @param doc document object
    * @return barrel information
    * @throws DOMException
    * @throws ManifestException
    */
   private BarrelManifestFile readBarrelInformation(Document doc) throws DOMException, ManifestException {
      BarrelManifestFile manifestFile = new BarrelManifestFile();

      // Only the first barrel tag in the document is considered.
      Node barrelNode = doc.getElementsByTagName(BarrelManifestFile.TAG_BARREL).item(0);

      if (barrelNode == null) {
         throw new ManifestException("Bad manifest file. Missing the " + BarrelManifestFile.TAG_BARREL + " tag.");
      }

      // Read module information
      NamedNodeMap attr = barrelNode.getAttributes();
      Node node = attr.getNamedItem(BarrelManifestFile.ATTR_MODULE_NAME);

      // A missing module attribute is reported through error() instead of being thrown, and the
      // module stays unset.
      if (null == node) {
         error("Bad manifest file. Missing the " + BarrelManifestFile.ATTR_MODULE_NAME + " attribute for tag "
               + barrelNode.getNodeName() + ".");

      } else {
         // The attribute's XmlValue is stored even when the name is then rejected as invalid.
         manifestFile.setModuleValue(XmlReader.getXmlValue(node));
         String moduleName = node.getTextContent();

         // The name must be one ASCII letter followed by letters, digits or underscores:
         // "MyBarrel_2" passes, while "_lib" and "2d" fail. This check is stricter than
         // ANNOTATION_REGEX.
         if (!moduleName.matches("([a-zA-Z]){1}(\\w)*")) {
            error("The barrel module" + " (" + moduleName + ") must be a valid Monkey C identifer.");
         } else {
            manifestFile.setModule(new Symbol(moduleName));

         }
      }

      // Read barrel id
      manifestFile.setId(readUuid(barrelNode));

      // Read the SDK version
      manifestFile.setMinSdkVersion(readMinSdkVersion(barrelNode));

      // Records whether the minimum was given as an API level, which decides the attribute name
      // the writer emits.
      manifestFile.setUseMinApiLevel(hasMinApiVersion(barrelNode));

      // Read the barrel version
      manifestFile.setVersion(readVersion(barrelNode));

      return manifestFile;
   }

   /**
    * Returns null when the annotations tag is absent or has no children, and
    * setSupportedAnnotations keeps its existing map for null. A repeated annotation keeps its
    * first position in the LinkedHashMap, but its XmlValue is replaced by the later node's.
    */
   protected LinkedHashMap<String, XmlReader.XmlValue> readAnnotations(Document doc) {
      LinkedHashMap<String, XmlReader.XmlValue> annotations = null;

      Node annotationsNode = doc.getElementsByTagName(BarrelManifestFile.TAG_ANNOTATIONS).item(0);
      // hasChildNodes is also true for whitespace-only content, so an empty map can be returned
      // instead of null.
      if ((annotationsNode != null) && annotationsNode.hasChildNodes()) {
         annotations = new LinkedHashMap<String, XmlReader.XmlValue>();
         // getElementsByTagName searches all descendants, not only direct children.
         NodeList annotationNodes = ((Element) annotationsNode).getElementsByTagName(BarrelManifestFile.TAG_ANNOTATION);
         for (int i = 0; i < annotationNodes.getLength(); i++) {
            Node annotationNode = annotationNodes.item(i);
            String annotation = annotationNode.getTextContent();
            if (annotation.matches(BarrelManifestFile.ANNOTATION_REGEX)) {
               annotations.put(annotation, XmlReader.getXmlValue(annotationNode));
            } else {
               error("Defined annotation value '" + annotation + "' is invalid.");
            }
         }
      }

      return annotations;
   }
}
