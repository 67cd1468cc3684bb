package com.garmin.connectiq.common.manifest;

import com.garmin.connectiq.common.monkeyc.Symbol;
import com.garmin.connectiq.common.monkeyc.XmlReader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Manifest of a barrel project: adds the module symbol and the supported annotations to the common
 * manifest fields. Both take part in equals and hashCode.
 */
public class BarrelManifestFile extends ManifestFile {

   /**
    * Tag indicating the barrel information.
    */
   public static final String TAG_BARREL = "iq:barrel";

   /**
    * Attribute storing the name of the module created by the barrel project.
    */
   protected static final String ATTR_MODULE_NAME = "module";

   /**
    * Tag indicating the documented annotations.
    */
   protected static final String TAG_ANNOTATIONS = "iq:annotations";

   /**
    * Tag indicating the a single defined annotation.
    */
   protected static final String TAG_ANNOTATION = "iq:annotation";

   /**
    * A Monkey C identifier - without that package portion. For example, if the identifier is "Foo.Bar.Baz", then this
    * value should be "Baz".
    */
   public static final String ANNOTATION_REGEX = "([a-zA-Z_]|[\u0080-\ufffe])([a-zA-Z0-9_]|[\u0080-\ufffe])*";

   /** Name of the module being created. */
   private Symbol mModule = null;

   /** The node containing the module name. */
   private XmlReader.XmlValue mModuleValue = null;

   /**
    * Contains a list of the supported annotations. This should be a String, XmlValue mapping.
    */
   private LinkedHashMap<String, XmlReader.XmlValue> mAnnotations = new LinkedHashMap<String, XmlReader.XmlValue>();

   /**
    * Getter for an array of the expected annotations that are being tracked by this barrel.
    *
    * @return a list of the symbols corresponding to the expected annotations
    */
   public List<String> getSupportedAnnotations() {
      // Returns a new list of the annotation names in manifest order. Changing it does not change
      // this manifest.
      return new ArrayList<String>(mAnnotations.keySet());
   }

   /**
    * Getter for an map of the expected annotations that are being tracked by this barrel. The underlying map contains the
    * annotation and corresponding {@link XmlReader.XmlValue} it was defined at.
    *
    * @return a map of the symbols corresponding to the expected annotations
    */
   public Map<String, XmlReader.XmlValue> getSupportedAnnotationValues() {
      // Returns the live map, not a copy. Changes made through it alter this manifest, including
      // its equals and hashCode.
      return mAnnotations;
   }

   /**
    * Setter for the supported annotations array.
    *
    * @param supportedAnnotations the list of supported annotations to set
    */
   public void setSupportedAnnotations(LinkedHashMap<String, XmlReader.XmlValue> supportedAnnotations) {
      // A null argument leaves the current map in place, so mAnnotations never becomes null. The
      // reader passes null when no annotations are defined.
      if (supportedAnnotations != null) {
         // Stores the caller's map itself. Later changes by the caller show through here.
         mAnnotations = supportedAnnotations;
      }
   }

   /**
    * Setter for the module name.
    *
    * @param module name of the module
    */
   public void setModule(Symbol module) {
      mModule = module;
   }

   /**
    * Getter for the module name.
    *
    * @return module name
    */
   public Symbol getModule() {
      return mModule;
   }

   /**
    * Setter for the module node in the manifest XML.
    *
    * @param value xml value of the module node
    */
   public void setModuleValue(XmlReader.XmlValue value) {
      mModuleValue = value;
   }

   /**
    * Getter for the module node in the manifest XML.
    *
    * @return xml value of the module node
    */
   public XmlReader.XmlValue getModuleValue() {
      return mModuleValue;
   }

   @Override
   public boolean equals(Object other) {
      // Check if null
      if (other == null) {
         return false;
      }

      // Check if wrong type
      if (!(BarrelManifestFile.class.isAssignableFrom(other.getClass()))) {
         return false;
      }

      BarrelManifestFile otherManifest = (BarrelManifestFile) other;

      // Check module
      if (mModule == null ? otherManifest.mModule != null : !mModule.equals(otherManifest.mModule)) {
         return false;
      }

      // Check annotations
      if (!mAnnotations.equals(otherManifest.mAnnotations)) {
         return false;
      }

      return super.equals(other);
   }

   @Override
   public int hashCode() {
      int hash = super.hashCode();
      // Each field folds in as hash = 53 * hash + fieldHash; a null field adds 0.
      hash = 53 * hash + (mModule != null ? mModule.hashCode() : 0);
      hash = 53 * hash + (mAnnotations != null ? new ArrayList<String>(mAnnotations.keySet()).hashCode() : 0);
      return hash;
   }
}
